/*
 * Shows HTML in a cancelable alert dialog whose only content is a web view created with it;
 * setHtml loads the markup, and show and dismiss forward to the dialog.
 */
package de.evlator.base.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.webkit.WebView;

public class HtmlDialog {

		private Dialog    dialog;
		private WebView   webview;

		public HtmlDialog(Context context) {
			webview = new WebView(context);
			dialog  = new AlertDialog.Builder(context)
			.setView(webview)
			.setCancelable(true)
			.create();
		}

		public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
			this.dialog.setOnDismissListener(listener);
		}

		public HtmlDialog setHtml(String html) {
			// Wraps the markup in a white font tag and loads it as UTF-8 HTML with no base URL.
			webview.loadDataWithBaseURL(null, "<font color=\"#ffffff\">" + html + "</font>", "text/html", "UTF-8", null);
			return this;
		}

		public final void show() {
			dialog.show();
		}

		public final void dismiss() {
			dialog.dismiss();
		}

	}
