/*
 * Offers a fixed sequence of Time choices for a drop-down, one text row per value, with indexOf
 * mapping a Time back to its row.
 */
package de.evlator.tvdirekt.model;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.evlator.gong.model.Time;
import de.evlator.ui.util.ViewUtil;

import dalvodex.tvdirekt.R;

public class TimeAdapter extends BaseAdapter
{

  private static final Time[] values = {Time.Now, Time.Soon, Time.PrimeTime, Time.NightTime, Time.Tomorrow, Time.DayAfterTomorrow, Time.Yesterday, Time.OtherDateTime};


  public TimeAdapter()
  {
  }


  @Override
  public Time getItem(int position) {return values[position];}

  /**
   * Ids are enum ordinals, which never change for a given constant, so hasStableIds can report
   * true.
   */
  @Override
  public long getItemId(int position) {return getItem(position).ordinal();}

  @Override
  public int getCount() {return values.length;}

  @Override
  public boolean hasStableIds() {return true;}

  @Override
  public View getView(int position, View convertView, ViewGroup parent)
  {
    View rv;

    if ((rv = convertView) == null)
      rv = View.inflate(parent.getContext(), R.layout.dropdownitem_time, null);

    // The tag holds the Time last bound. Enum constants are singletons, so the reference
    // comparison skips re-setting the text when a recycled row already shows this value.
    if (rv.getTag() != getItem(position))
    {
      final TextView titleTextView;

      (titleTextView = ViewUtil.findViewByClass(rv, TextView.class)).setText(getItem(position).toString());
      rv.setTag(getItem(position));
    }

    return rv;
  }

  /**
   * Returns -1 for a Time not in the list, such as null.
   */
  public static int indexOf(final Time time)
  {
    for (int i=0; i < values.length; i++)
      if (values[i] == time)
        return i;

    return -1;
  }

}
