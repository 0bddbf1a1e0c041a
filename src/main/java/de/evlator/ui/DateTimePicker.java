/*
 * Wraps the view in a Dialog and listens to it. A confirmed time is stored in selectedTime before
 * the dismiss, while a cancel leaves the stored value as it was.
 */
package de.evlator.ui;

import android.app.Dialog;
import android.content.Context;

/**
 * A dialog around a {@link DateTimePickerView}: confirming the choice dismisses it, cancelling
 * cancels it (and then dismisses it), so a dismiss without a cancel means a time was picked.
 */
public class DateTimePicker extends Dialog implements DateTimePickerView.OnDateTimePickedListener {

	private final DateTimePickerView view;
	private long selectedTime;

	public DateTimePicker(final Context context) {
		super(context);
		view = new DateTimePickerView(getContext());
		view.setOnDateTimePickedListener(this);
		setContentView(view);
		// Starts from the view's own initial time, the current minute, so the getter has a value
		// before anything is picked.
		selectedTime = view.getSelectedTimeInMillis();
	}

	public void setSelectedTimeInMillis(final long time) {
		view.setSelectedTimeInMillis(time);
		selectedTime = view.getSelectedTimeInMillis();
	}

	/**
	 * The time confirmed last, or the one set before when nothing was confirmed.
	 */
	public long getSelectedTimeInMillis() {
		return selectedTime;
	}

	@Override
	public void onDateTimePicked(final DateTimePickerView picker, final long time) {
		selectedTime = time;
		dismiss();
	}

	@Override
	public void onDateTimeCancelled() {
		cancel();
	}

}
