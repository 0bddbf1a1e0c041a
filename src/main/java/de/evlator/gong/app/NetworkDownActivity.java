/*
 * Shows a network-down message, opened by startActivityIfDown from any context. Each refresh
 * checks the active network again and finishes this screen once it is connected. The back key
 * closes it too, since it stays cancelable.
 */
package de.evlator.gong.app;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.widget.TextView;

import de.gong.base.R;

/**
 * Tells the user that there is no network; closes itself as soon as the network is back (checked
 * on each resume) or on back.
 */
public class NetworkDownActivity extends AbstractDialogActivity {

	/** Starts this screen when the device has no connected network; true when it was started. */
	public static boolean startActivityIfDown(final Context pContext) {
		if (isNetworkUp(pContext)) {
			return false;
		}
		final Intent intent = new Intent(pContext, NetworkDownActivity.class);
		intent.setPackage(pContext.getPackageName());
		// Starting from a non-activity context needs a new task.
		if (!(pContext instanceof android.app.Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		pContext.startActivity(intent);
		return true;
	}

	static boolean isNetworkUp(final Context pContext) {
		final ConnectivityManager cm = (ConnectivityManager) pContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no connectivity service or no active network, the network counts as down.
		final NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
		return info != null && info.isConnected();
	}

	@Override
	protected void onCreate(final Bundle pSavedInstanceState) {
		super.onCreate(pSavedInstanceState);
		setContentView(R.layout.popup_message);
		((TextView) findViewById(R.id.popupdialog_message)).setText(R.string.text_network_down);
	}

	@Override
	public void onRefresh() {
		super.onRefresh();
		// Finishes once a refresh finds the network connected.
		if (isNetworkUp(this)) {
			finish();
		}
	}
}
