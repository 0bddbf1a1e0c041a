/*
 * Popup that shows one message as plain text or rendered HTML inside the popup_message layout,
 * which the constructors inflate into the inherited dialog body. setMessage picks the form. If the
 * looked-up message view is not a TextView, both setters replace the body with a fresh TextView.
 */
package de.evlator.base.ui.dialog;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import de.evlator.engine.util.ResourceLookup;

public class MessageDialog extends PopupDialog {

	private View view;


	public MessageDialog(Context context) {
		super(context);
		setContentView(ResourceLookup.getResourceLayout(context, "popup_message"));
		this.view = findViewById(ResourceLookup.getResourceId(context, "popupdialog_message"));
		this.setCancelable(true);
		this.setCanceledOnTouchOutside(true);
	}

	public MessageDialog(Context context, int theme) {
		super(context, theme);
		setContentView(ResourceLookup.getResourceLayout(context, "popup_message"));
		this.view = findViewById(ResourceLookup.getResourceId(context, "popupdialog_message"));
		this.setCancelable(true);
		this.setCanceledOnTouchOutside(true);
	}

	/**
	 * Set the text to be shown
	 * @param text
	 */
	public void setText(String text) {
		// Replacing the content through setContentView drops the inflated layout but keeps the
		// title.
		if (!(view instanceof TextView)) {
			view = new TextView(getContext());
			setContentView(view);
		}
		((TextView)view).setText(text);
		view.setVisibility(View.VISIBLE);
	}

	/**
	 * set html to be shown
	 * @param html
	 */
	public void setHtml(String html) {
		// Links are made clickable only on a TextView created here, not on the one from the
		// layout.
		if (!(view instanceof TextView)) {
			view = new TextView(getContext());
			this.setContentView(view);
			((TextView)view).setLinksClickable(true);
		}
		((TextView)view).setText(Html.fromHtml(html));
		view.setVisibility(View.VISIBLE);
	}

	/**
	 * set the text or the html message depending on the contents.
	 * @param message
	 */
	public void setMessage(String message) {
		if (message == null || message.length() == 0) {
			if (this.view != null) {
				this.view.setVisibility(View.GONE);
			}
		} else if (message.contains("</")) {
			this.setHtml(message);
		} else {
			this.setText(message);
		}
	}
}
