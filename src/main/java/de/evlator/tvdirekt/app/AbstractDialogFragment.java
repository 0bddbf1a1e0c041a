/*
 * Lets a dialog fragment report button clicks and dismissal to one attached listener.
 * SimpleDialogListener gives empty callbacks, so a caller overrides only the ones it needs.
 */
package de.evlator.tvdirekt.app;

import android.content.DialogInterface;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.DialogFragment;

public abstract class AbstractDialogFragment extends AppCompatDialogFragment
{
	public abstract static class SimpleDialogListener implements IAbstractDialogListener
	{
		@Override
		public void onNegativeButtonClicked(DialogFragment sender)
		{
		}

		@Override
		public void onPositiveButtonClicked(DialogFragment sender)
		{
		}

		@Override
		public void onNeutralButtonClicked(DialogFragment sender)
		{
		}

		@Override
		public void onDismiss(DialogFragment sender)
		{
		}
	}

	public static interface IAbstractDialogListener
	{
		void onNegativeButtonClicked(DialogFragment sender);

		void onPositiveButtonClicked(DialogFragment sender);

		void onNeutralButtonClicked(DialogFragment sender);

		void onDismiss(DialogFragment sender);
	}

	protected IAbstractDialogListener aListener;

	/**
	 * Replaces any earlier listener and returns this, so the call can be chained after creating
	 * the fragment.
	 */
	public AbstractDialogFragment setDialogActionListener(IAbstractDialogListener listener)
	{
		aListener = listener;

		return this;
	}

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		// With no listener set, dismissal goes straight to the superclass; otherwise the listener
		// is told first.
		if (aListener != null)
		{
			aListener.onDismiss(this);
		}

		super.onDismiss(dialog);
	}
}
