/*
 * Non-cancelable popup with a message and Yes and No buttons from the popup_yesno layout; a click
 * on either button calls its overridable hook and then always dismisses the dialog.
 */
package de.evlator.base.ui.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import de.evlator.engine.util.ResourceLookup;

public abstract class YesNoDialog extends PopupDialog implements View.OnClickListener {

	private TextView text;

	/**
	 * Resource ids of the two buttons, compared with the clicked view's id in onClick.
	 */
	private int aIdYes;
	private int aIdNo;

	public YesNoDialog(Context context) {
		super(context);
		this.initialize();
	}

	public YesNoDialog(Context context, int theme) {
		super(context, theme);
		this.initialize();
	}

	private void initialize() {
		this.setCancelable(false);
		this.setCanceledOnTouchOutside(false);
		this.setContentView(ResourceLookup.getResourceLayout(this.getContext(), "popup_yesno"));
		this.text    = ((TextView)this.findViewById(ResourceLookup.getResourceId(this.getContext(), "popupdialog_message")));
		aIdYes   = ResourceLookup.getResourceId(this.getContext(), "popupdialog_button_yes");
		aIdNo    = ResourceLookup.getResourceId(this.getContext(), "popupdialog_button_no");
		this.findViewById(aIdYes).setOnClickListener(this);
		this.findViewById(aIdNo).setOnClickListener(this);
	}

	public void setMessage(String text) {
		this.text.setText(text);
	}

	/**
	 * The default hooks do nothing, so a subclass overrides only the answer it needs.
	 */
	public void onYesPressed() {}

	public void onNoPressed() {};

	/**
	 * Final, so subclasses react through the hooks; clicks on other views are ignored.
	 */
	@Override
	public final void onClick(View view) {
		int id = view.getId();
		if (id == aIdYes) {
			this.onYesPressed();
			this.dismiss();
		} else if (id == aIdNo) {
			this.onNoPressed();
			this.dismiss();
		}
	}

}
