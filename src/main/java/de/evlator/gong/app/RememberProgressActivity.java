/*
 * Adds a broadcast to the TV planner or removes it, behind a non-cancelable progress dialog, then
 * returns the outcome as an activity result. Callers build the intent with a createIntent
 * overload, which stores the item id, the remember type ordinal and, for streaming items, the
 * channel id. The first onRefresh passes these to the session handler's watchItem. Either callback
 * then finishes with a result code derived from the modification result, plus a copy of the launch
 * intent that carries the item id under the plain key itemId.
 */
package de.evlator.gong.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import de.gong.base.R;
import de.evlator.gong.model.ModificationResult;
import de.evlator.gong.model.RememberType;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.broadcast.ShortBroadcastInfo;
import de.evlator.gong.model.session.SessionHandler;

public class RememberProgressActivity extends AbstractDialogActivity implements SessionHandler.WatchItemListener {
	private static final String	EXTRA_ITEM_ID			= "rememberProgressItemId";
	private static final String EXTRA_ITEM_IS_STREAMING	= "rememberProgressItemIsStreaming";
	private static final String EXTRA_ITEM_CHANNEL_ID	= "rememberProgressItemChannelId";
	private static final String EXTRA_ITEM_FULL			= "rememberProgressItemFull";
	private static final String EXTRA_ITEM_TITLE		= "rememberProgressItemTitle";
	private static final String EXTRA_ITEM_TIME			= "rememberProgressTime";
	private static final String EXTRA_ITEM_DURATION		= "rememberProgressDuration";
	private static final String	EXTRA_REMEMBER_TYPE		= "rememberProgressRememberType";
	public static final String	EXTRA_MESSAGE			= "rememberProgressMessage";

	private boolean				aRunning;

	@Override
	protected void onCreate( Bundle savedInstanceState) {
		super.onCreate( savedInstanceState);

		setCancelable( false);
		setContentView( R.layout.popup_message);

		final TextView text = (TextView) findViewById( R.id.popupdialog_message);
		// The index is the ordinal stored by createIntent, and both overloads always set it, so
		// the intent must come from there.
		if ( RememberType.values()[getIntent().getIntExtra( EXTRA_REMEMBER_TYPE, -1)].remember())
		{
			text.setText( "Sendung wird zum TV-Planer hinzugefügt.");
		}
		else
		{
			text.setText( "Sendung wird vom TV-Planer entfernt.");
		}
	}

	@Override
	public void onRefresh() {
		super.onRefresh();

		if ( !aRunning)
		{
			// Only streaming items send their channel id, and any other item sends 0, even when
			// the BroadcastNG overload stored a channel id for full details.
			final int aChannelId = getIntent().getBooleanExtra( EXTRA_ITEM_IS_STREAMING, false) ? getIntent().getIntExtra( EXTRA_ITEM_CHANNEL_ID, 0) : 0;
			getSessionHandler().watchItem(
				getIntent().getLongExtra( EXTRA_ITEM_ID, -1),
				aChannelId,
				RememberType.values()[getIntent().getIntExtra( EXTRA_REMEMBER_TYPE, -1)],
				this);
			// Set after the call so that later onRefresh calls do not start a second request, and
			// both callbacks clear it again.
			aRunning = true;
		}
	}

	@Override
	public void onWatchItemSuccess( final String _message, final ModificationResult _modificationResult) {
		aRunning = false;
		final Intent aIntent = new Intent( getIntent());
		aIntent.removeExtra( EXTRA_REMEMBER_TYPE);
		// The id must be copied to itemId before the next line removes its prefixed key, or the
		// result would carry -1.
		aIntent.putExtra( "itemId", aIntent.getLongExtra( EXTRA_ITEM_ID, -1));
		aIntent.removeExtra( EXTRA_ITEM_ID);
		// Adding one to the ordinal keeps every result code above RESULT_CANCELED (0) and
		// RESULT_OK (-1): ordinal 0 gives code 1 and ordinal 2 gives code 3.
		setResult(_modificationResult.ordinal() + 1, aIntent);
		finish();
	}

	@Override
	public void onWatchItemFailure( final String _message, final ModificationResult _modificationResult) {
		aRunning = false;
		final Intent aIntent = new Intent( getIntent());
		// Unlike the success path, failure puts the message into the result under EXTRA_MESSAGE.
		if ( _message != null)
			aIntent.putExtra( EXTRA_MESSAGE, _message);
		aIntent.putExtra( "itemId", aIntent.getLongExtra( EXTRA_ITEM_ID, -1));
		aIntent.removeExtra( EXTRA_ITEM_ID);
		aIntent.removeExtra( EXTRA_REMEMBER_TYPE);
		setResult(_modificationResult.ordinal() + 1, aIntent);
		finish();
	}

	public static Intent createIntent( final Context _context, final ShortBroadcastInfo _item, final RememberType _rememberType) {
		final Intent aIntent = new Intent( _context, RememberProgressActivity.class);
		aIntent.setPackage( _context.getPackageName());
		aIntent.putExtra( EXTRA_ITEM_ID, _item.broadcastId);
		aIntent.putExtra( EXTRA_REMEMBER_TYPE, _rememberType.ordinal());
		if (_item.isStreaming) {
			aIntent.putExtra( EXTRA_ITEM_CHANNEL_ID, _item.channelId);
			aIntent.putExtra( EXTRA_ITEM_IS_STREAMING, true);
		}
		
		return aIntent;
		}	

	public static Intent createIntent(final Context _context, final BroadcastNG _item, final RememberType _rememberType) {
		final Intent aIntent = new Intent(_context, RememberProgressActivity.class);
		aIntent.setPackage( _context.getPackageName());
		aIntent.putExtra( EXTRA_ITEM_ID, _item.id);
		aIntent.putExtra( EXTRA_REMEMBER_TYPE, _rememberType.ordinal());
		// streaming broadcast flag
		if ( (_item.flags & 0x800000) != 0) {
			aIntent.putExtra( EXTRA_ITEM_CHANNEL_ID, _item.channelId);
			aIntent.putExtra( EXTRA_ITEM_IS_STREAMING, true);
		}
		// A channel id of -1 skips the full details. Any other value adds time, duration, channel
		// id and a cleaned title when one exists, rewriting the same channel id a streaming item
		// already stored.
		if (_item.channelId != -1) {
			aIntent.putExtra(EXTRA_ITEM_FULL, true);
			aIntent.putExtra(EXTRA_ITEM_TIME, _item.time);
			aIntent.putExtra(EXTRA_ITEM_DURATION, _item.getDuration());
			aIntent.putExtra(EXTRA_ITEM_CHANNEL_ID, _item.channelId);
			if ( _item.title != null)
				aIntent.putExtra(EXTRA_ITEM_TITLE, _item.getCleanTitle());
		}
		return aIntent;
		}
}
