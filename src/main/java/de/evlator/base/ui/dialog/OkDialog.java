/*
 * Non-cancelable popup with a message and a single OK button from the popup_ok layout. A click on
 * the button goes through onClick to triggerOkPressed, which dismisses the dialog only when the
 * overridable onOkPressed returns true.
 */
package de.evlator.base.ui.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import de.evlator.engine.util.ResourceLookup;

public abstract class OkDialog extends PopupDialog implements View.OnClickListener {

	private TextView text;

	/**
	 * Resource id of the OK button, looked up once and compared with the ids of clicked views.
	 */
	private int aIdOk;


	public OkDialog(Context context) {
		super(context);
		this.initialize();
	}

	public OkDialog(Context context, int theme) {
		super(context, theme);
		this.initialize();
	}

	private void initialize() {
		this.setCancelable(false);
		this.setCanceledOnTouchOutside(false);
		this.setContentView(ResourceLookup.getResourceLayout(this.getContext(), "popup_ok"));
		this.text    = ((TextView)this.findViewById(ResourceLookup.getResourceId(this.getContext(), "popupdialog_message")));
		aIdOk    = ResourceLookup.getResourceId(this.getContext(), "popupdialog_button_ok");
		this.findViewById(aIdOk).setOnClickListener(this);
	}

	public void setOkButtonText(CharSequence text) {
		((TextView)this.findViewById(aIdOk)).setText(text);
	}

	public void setMessage(String text) {
		this.text.setText(text);
	}

	public void triggerOkPressed() {
		if (this.onOkPressed()) {
			this.dismiss();
		}
	}

	/**
	 * Subclasses return false to keep the dialog open after the press.
	 */
	public boolean onOkPressed() {
		return true;
	}

	@Override
	public final void onClick(View view) {
		int id = view.getId();
		if (id == aIdOk) {
			this.triggerOkPressed();
		}
	}

}
