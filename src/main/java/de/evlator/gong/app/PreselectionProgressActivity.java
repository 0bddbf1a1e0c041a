/*
 * Dialog that fills the session's edited user channel groups from its main groups in one refresh,
 * then finishes right away. The old edited groups are cleared first, and observers are told once
 * after all groups are built.
 */
package de.evlator.gong.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import de.gong.base.R;
import de.evlator.gong.model.ChannelGroup;
import de.evlator.gong.model.EditChannelGroup;
import de.evlator.gong.model.session.AbstractSession;

/**
 * Blocking progress dialog that loads the preselection into the edited user groups: a copy of each
 * main channel group, by name and channels. RESULT_CANCELED when there are no main groups to copy.
 */
public class PreselectionProgressActivity extends AbstractDialogActivity {
	public static final String	EXTRA_PRESELECTION_MESSAGE	= "preselectionMessage";

	/**
	 * Guards the copy against a second refresh before finish takes effect.
	 */
	private boolean				aRunning;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setCancelable(false);
		setContentView(R.layout.popup_settings_progress);
		((TextView) findViewById(R.id.popupdialog_message)).setText("Vorauswahl wird geladen …");
	}

	@Override
	public void onRefresh() {
		super.onRefresh();

		if (!aRunning) {
			aRunning = true;
			final AbstractSession session = AbstractSession.getInstance();
			final ChannelGroup[] mainGroups = session.getMainChannelGroups();
			final Intent intent = new Intent(getIntent());
			// No main groups means nothing was copied, and the edited groups stay unchanged.
			if (mainGroups.length == 0) {
				intent.putExtra(EXTRA_PRESELECTION_MESSAGE, "Die Vorauswahl konnte nicht geladen werden.");
				setResult(Activity.RESULT_CANCELED, intent);
			} else {
				// Cleared only after copying is known to be possible, so a failed load keeps the
				// user's groups.
				session.clearEditUserChannelGroups();
				for (final ChannelGroup mainGroup : mainGroups) {
					final EditChannelGroup group = session.newEditUserChannelGroup();
					group.setName(mainGroup.getName());
					for (final int channel : mainGroup.getChannels()) {
						group.addChannel(channel);
					}
				}
				// Observers are notified once, after all the groups and channels are added.
				session.aEditUserChannelGroupsObservable.notifyChanged();
				setResult(Activity.RESULT_OK, intent);
			}
			finish();
		}
	}

	public static Intent createIntent(final Context pContext) {
		final Intent intent = new Intent(pContext, PreselectionProgressActivity.class);
		intent.setPackage(pContext.getPackageName());
		return intent;
	}
}
