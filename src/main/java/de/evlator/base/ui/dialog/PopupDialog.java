/*
 * Base for the modal popups: it installs the popup_dialog frame, keeps its title view and body
 * group, and sends every setContentView variant into the body so that subclasses replace only the
 * content around the title. The constructors run initialize before any subclass constructor body,
 * so mBody exists by the time subclasses inflate their own layouts.
 */
package de.evlator.base.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.evlator.engine.util.ResourceLookup;

/**
 * A dialog class intended for displaying different kinds of modal popups
 */
public class PopupDialog extends Dialog {

	private ViewGroup mBody;
	private TextView mTitle;


	public PopupDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		initialize();
	}

	public PopupDialog(Context context, int theme) {
		super(context, theme);
		initialize();
	}

	public PopupDialog(Context context) {
		super(context);
		initialize();
	}

    private void initialize() {
    	// The no-title feature must be requested before content is set. super.setContentView is
    	// used because the overridden versions need mBody, which is still null at this point.
    	this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.setContentView(ResourceLookup.getResourceLayout(this.getContext(), "popup_dialog"));
		mBody = (ViewGroup)this.findViewById(ResourceLookup.getResourceId(this.getContext(), "popupdialog_body"));
		mTitle = (TextView)this.findViewById(ResourceLookup.getResourceId(this.getContext(), "popupdialog_title"));
		if (mTitle.getText().length() == 0) {
			mTitle.setVisibility(View.GONE);
		}
    }

    @Override
	public void setTitle(int titleId) {
		mTitle.setText(titleId);
		mTitle.setVisibility(View.VISIBLE);
	}

	@Override
	public void setTitle(CharSequence title) {
		if (title == null || title.length() == 0) {
			mTitle.setVisibility(View.GONE);
		} else {
			mTitle.setText(title);
			mTitle.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Removes every body child except the title; e.g. [A, title, B, C] drops B and C, then A. If
	 * the title is not a child, its index is -1 and all children are cleared.
	 */
	private ViewGroup getRetainedBody() {
		final int indexOfTitle = mBody.indexOfChild(mTitle);
		final int count = mBody.getChildCount();
		if (indexOfTitle + 1 < count) {
			mBody.removeViews(indexOfTitle + 1, count - indexOfTitle - 1);
		}
		if (indexOfTitle > 0) {
			mBody.removeViews(0, indexOfTitle);
		}
		return mBody;
	}

	public void setContentView(int layoutResID) {
		this.getLayoutInflater().inflate(layoutResID, getRetainedBody());
	}

	public void setContentView(View view) {
		final ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		getRetainedBody().addView(view, params);
	}

	@Override
	public void setContentView(View view, android.view.ViewGroup.LayoutParams params) {
		getRetainedBody().addView(view, params);
	}

	/**
	 * Appends to the body without clearing it, unlike the setContentView variants.
	 */
	@Override
	public void addContentView(View view, ViewGroup.LayoutParams params) {
		mBody.addView(view, params);
	}

	/**
	 * Shows the dialog and, if the delay is positive, dismisses it after that many milliseconds
	 */
	public void show(long delayMillis) {
		// The dismiss is posted on the body's handler before the dialog is shown; a delay of zero
		// or less shows it with no auto-dismiss.
		if (delayMillis > 0) {
			mBody.postDelayed(new Runnable() {
				@Override
				public void run() {
					dismiss();
				}
			}, delayMillis);
		}
		this.show();
	}

}
