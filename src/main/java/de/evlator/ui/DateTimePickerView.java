/*
 * Builds its layout in code: a date spinner with the calendar hidden, a time picker in the
 * device's 12- or 24-hour mode, and a row with equal-width cancel and OK buttons. OK reads the
 * pickers into epoch milliseconds through getSelectedTimeInMillis and passes that to the listener;
 * cancel only tells the listener. Both buttons do nothing while no listener is set. The pickers
 * start at the current time.
 */
package de.evlator.ui;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import java.util.Calendar;

/**
 * Picks a day and a time of day, to the minute, with a button that confirms the choice and one
 * that cancels it.
 */
public class DateTimePickerView extends LinearLayout {

	public interface OnDateTimePickedListener {

		void onDateTimePicked(DateTimePickerView picker, long time);

		void onDateTimeCancelled();

	}

	private final DatePicker datePicker;
	private final TimePicker timePicker;
	private OnDateTimePickedListener listener;

	public DateTimePickerView(final Context context) {
		this(context, null);
	}

	public DateTimePickerView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);

		datePicker = new DatePicker(context);
		datePicker.setCalendarViewShown(false);
		timePicker = new TimePicker(context);
		timePicker.setIs24HourView(DateFormat.is24HourFormat(context));
		addView(datePicker, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		addView(timePicker, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		final LinearLayout buttons = new LinearLayout(context);
		final Button cancel = new Button(context);
		cancel.setText(android.R.string.cancel);
		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				if (listener != null) {
					listener.onDateTimeCancelled();
				}
			}
		});
		final Button ok = new Button(context);
		ok.setText(android.R.string.ok);
		ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				// the spinners take a value typed into them only when they lose the focus
				datePicker.clearFocus();
				timePicker.clearFocus();
				if (listener != null) {
					listener.onDateTimePicked(DateTimePickerView.this, getSelectedTimeInMillis());
				}
			}
		});
		// Width 0 with weight 1 each splits the row evenly between the two buttons.
		buttons.addView(cancel, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
		buttons.addView(ok, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
		addView(buttons, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		// Called last, after both pickers exist, because it writes into them.
		setSelectedTimeInMillis(System.currentTimeMillis());
	}

	public void setOnDateTimePickedListener(final OnDateTimePickedListener listener) {
		this.listener = listener;
	}

	/**
	 * Shows the day and the time of day of the given time; seconds are dropped.
	 */
	public void setSelectedTimeInMillis(final long time) {
		final Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		// Calendar months are zero-based, as DatePicker expects, so the month is passed unchanged.
		datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
	}

	/**
	 * The chosen day at the chosen time of day, in the local time zone, at the start of the minute.
	 */
	public long getSelectedTimeInMillis() {
		final Calendar calendar = Calendar.getInstance();
		// clear() resets every field, including milliseconds, which set(...) below does not touch;
		// otherwise the current instant's milliseconds would remain. Pickers on 20:15 give
		// 20:15:00.000 in the local zone.
		calendar.clear();
		calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), timePicker.getCurrentHour(),
		        timePicker.getCurrentMinute(), 0);
		return calendar.getTimeInMillis();
	}

}
