/*
 * Supplies the entries of a date dropdown. On tablets the entries are the five fixed Time values,
 * with their ordinal as id. On other devices they are 14 consecutive days starting today, each
 * given as epoch millis at local noon. getView labels the first three days as today, tomorrow and
 * the day after tomorrow, and later days as a weekday abbreviation followed by day and month.
 */
package de.evlator.tvdirekt.model;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.evlator.gong.app.AbstractApplication;
import de.evlator.gong.model.Time;
import de.evlator.ui.util.ViewUtil;
import de.evlator.tvdirekt.util.CalendarUtil;

import dalvodex.tvdirekt.R;

import java.util.Calendar;

public class DateAdapter extends BaseAdapter {
  /**
   * This order sets each tablet entry's position and id.
   */
  private static final Time[] values = new Time[] {
    Time.Today,
    Time.Tomorrow,
    Time.DayAfterTomorrow,
    Time.Yesterday,
    Time.OtherDate
  };
  private final boolean isTablet;
  /**
   * The leading space separates the date from the weekday abbreviation; 5 March becomes " 5.3.".
   */
  public static final String FORMAT_DAY = " d.M.";
  public DateAdapter(final Context context) {
    isTablet = AbstractApplication.isTabletApp(context);
  }
  /**
   * {@inheritDoc}
   * @see android.widget.Adapter#getCount()
   */
  @Override
  public int getCount() {
    if (isTablet) {
      return values.length;
    }
    else {
      // Positions 0 to 13 stand for today to today + 13 days.
      return 14;
    }
  }
  /**
   * {@inheritDoc}
   * @see android.widget.Adapter#getItem(int)
   */
  @Override
  public Object getItem(final int position) {
    if (isTablet) {
      return values[position];
    }
    else {
  	  // Setting the time to 12:00:00.000 makes every call for the same day return the same value,
  	  // so getItem and getItemId agree for that day.
  	  final Calendar calendar = Calendar.getInstance();
      calendar.set(Calendar.HOUR_OF_DAY, 12);
      calendar.set(Calendar.MINUTE, 0);
      calendar.set(Calendar.SECOND, 0);
      calendar.set(Calendar.MILLISECOND, 0);
      calendar.add(Calendar.DAY_OF_YEAR, position);
      return calendar.getTimeInMillis();
    }
  }
  /**
   * {@inheritDoc}
   * @see android.widget.Adapter#getItemId(int)
   */
  @Override
  public long getItemId(final int position) {
    if (isTablet) {
      return values[position].ordinal();
    }
    else {
  	  final Calendar calendar = Calendar.getInstance();
      calendar.set(Calendar.HOUR_OF_DAY, 12);
      calendar.set(Calendar.MINUTE, 0);
      calendar.set(Calendar.SECOND, 0);
      calendar.set(Calendar.MILLISECOND, 0);
      calendar.add(Calendar.DAY_OF_YEAR, position);
      return calendar.getTimeInMillis();
    }
  }
  @Override
  public boolean hasStableIds() {
    // Phone ids are the millis of a day, so they change when the date rolls over; only the tablet
    // ids are stable.
    return isTablet;
  }
  /**
   * {@inheritDoc}
   * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
   */
  @Override
  public View getView(final int position, View convertView, final ViewGroup parent) {
    if (convertView == null) {
      convertView = View.inflate(parent.getContext(), R.layout.dropdownitem, null);
    }
    if (isTablet) {
      final Time time = (Time)getItem(position);
      // The Time tag skips rewriting text the view already shows.
      if (convertView.getTag() != time) {
        final TextView textView = ViewUtil.findViewByClass(convertView, TextView.class);
        textView.setText(time.toString());
        convertView.setTag(time);
      }
    }
    else {
      // Phone labels are always rewritten, because a recycled view may have shown another
      // position.
      final TextView textView = ViewUtil.findViewByClass(convertView, TextView.class);
      if (position == 0) {
        textView.setText("Heute");
      }
      else if (position == 1) {
        textView.setText("Morgen");
      }
      else if (position == 2) {
        textView.setText("Übermorgen");
      }
      else {
        // Starts from the current time plus position days. The weekday index selects the
        // abbreviation from dateDayShort, and FORMAT_DAY appends " d.M.".
        final Calendar date = Calendar.getInstance();
        date.add(Calendar.DAY_OF_YEAR, position);
        textView.setText(
            parent.getContext().getResources().getStringArray(de.gong.base.R.array.dateDayShort)[CalendarUtil.getDayOfWeekStartingMonday(date.getTimeInMillis())]
            + DateFormat.format(FORMAT_DAY, date));
      }
    }
    return convertView;
  }
}
