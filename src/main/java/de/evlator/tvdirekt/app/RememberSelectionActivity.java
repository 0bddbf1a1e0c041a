/*
 * Offers the RememberType choices that fit one broadcast and hands the chosen one to
 * RememberProgressActivity. onCreate filters the choices by the broadcast's start time and by
 * whether WatchItemManager already has it. It keeps aTypes and the shown labels at the same
 * positions, so a click position maps straight back to its type. The progress result is copied
 * onto a copy of the starting intent, and this dialog then finishes. Only the BroadcastNG
 * createIntent sets the channel and streaming extras; the other leaves them to their defaults of 0
 * and false.
 */
package de.evlator.tvdirekt.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import de.evlator.epg.organizer.WatchItemManager;
import de.evlator.gong.app.AbstractDialogActivity;
import de.evlator.gong.app.RememberProgressActivity;
import de.evlator.gong.model.RememberType;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.broadcast.ShortBroadcastInfo;

import dalvodex.tvdirekt.R;

/**
 * Lets the user choose how a broadcast is kept in the TV planner (remember, remember with a
 * reminder, or forget it again) and runs the change in RememberProgressActivity. The result code
 * is the ModificationResult's ordinal plus one; a failure's message rides in
 * EXTRA_REMEMBER_SELECTION_MESSAGE. Back cancels (RESULT_CANCELED).
 */
public class RememberSelectionActivity extends AbstractDialogActivity {
	private static final String	EXTRA_ID			= "rememberSelectionId";
	private static final String	EXTRA_CHANNEL_ID	= "rememberSelectionChannelId";
	private static final String	EXTRA_IS_STREAMING	= "rememberSelectionIsStreaming";
	private static final String	EXTRA_START_TIME	= "rememberSelectionStartTime";
	public static final String	EXTRA_REMEMBER_SELECTION_MESSAGE	= "rememberSelectionMessage";

	/**
	 * Filled in onCreate only, index for index with the adapter's labels.
	 */
	private final List<RememberType>	aTypes	= new ArrayList<>();

	@Override
	protected void onCreate( Bundle savedInstanceState) {
		super.onCreate( savedInstanceState);

		setContentView( R.layout.popup_remember_selection);

		final long tId = getIntent().getLongExtra( EXTRA_ID, -1);
		// Reminders only for broadcasts that have not started; forgetting only for remembered ones.
		final boolean tAlerts = getIntent().getIntExtra( EXTRA_START_TIME, 0) > System.currentTimeMillis() / 1000L;
		final String[] tLabels = getResources().getStringArray( R.array.remember_selection_types);
		final List<String> tShown = new ArrayList<>();
		for ( RememberType tType : RememberType.values())
		{
			// Forget shows only for an item WatchItemManager has. The other types show when they
			// carry no alert (negative minutes) or the broadcast is still ahead.
			if ( tType == RememberType.Forget ? WatchItemManager.hasItem( tId) : tType.getAlertMinutes() < 0 || tAlerts)
			{
				aTypes.add( tType);
				// Labels are looked up by ordinal, so the string array must hold one label per
				// RememberType in enum order.
				tShown.add( tLabels[tType.ordinal()]);
			}
		}

		final ListView tList = (ListView) findViewById( R.id.remember_selection_list);
		tList.setAdapter( new ArrayAdapter<>( this, android.R.layout.simple_list_item_1, tShown));
		tList.setOnItemClickListener( new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick( AdapterView<?> parent, View view, int position, long id) {
				onTypeSelected( aTypes.get( position));
			}
		});
	}

	protected void onTypeSelected( RememberType _type) {
		final Intent tIntent = getIntent();
		final ShortBroadcastInfo tItem = new ShortBroadcastInfo( tIntent.getLongExtra( EXTRA_ID, -1),
				tIntent.getIntExtra( EXTRA_CHANNEL_ID, 0), tIntent.getBooleanExtra( EXTRA_IS_STREAMING, false));
		// onActivityResult answers any returning request the same way, whatever its code.
		startActivityForResult( RememberProgressActivity.createIntent( this, tItem, _type), 1);
	}

	@Override
	protected void onActivityResult( int _requestCode, int _resultCode, Intent _data) {
		super.onActivityResult( _requestCode, _resultCode, _data);

		// The progress dialog's result code (ModificationResult ordinal + 1) is handed on as it is.
		final Intent tResult = new Intent( getIntent());
		if ( _data != null && _data.hasExtra( RememberProgressActivity.EXTRA_MESSAGE))
			tResult.putExtra( EXTRA_REMEMBER_SELECTION_MESSAGE, _data.getStringExtra( RememberProgressActivity.EXTRA_MESSAGE));
		// The result code is not checked, so a cancel from the progress dialog also reaches the
		// caller.
		setResult( _resultCode, tResult);
		finish();
	}

	public static Intent createIntent( final Context _context, final BroadcastNG _broadcast) {
		final Intent tIntent = createIntent( _context, _broadcast.id, _broadcast.time);
		tIntent.putExtra( EXTRA_CHANNEL_ID, _broadcast.channelId);
		// streaming broadcast flag
		tIntent.putExtra( EXTRA_IS_STREAMING, ( _broadcast.flags & 0x800000) != 0);
		return tIntent;
	}

	public static Intent createIntent( final Context _context, final long _broadcastId, final int _startTime) {
		final Intent tIntent = new Intent( _context, RememberSelectionActivity.class);
		// The explicit package keeps the intent inside this app.
		tIntent.setPackage( _context.getPackageName());
		tIntent.putExtra( EXTRA_ID, _broadcastId);
		tIntent.putExtra( EXTRA_START_TIME, _startTime);
		return tIntent;
	}
}
