/*
 * Phone planner list: onCreate builds a two-line ArrayAdapter over the watch items' JSON objects
 * and registers the activity as a watch-item observer, which onDestroy removes again. Every
 * observer callback calls doRefresh. onRefresh refills the adapter from WatchItemManager and,
 * once, scrolls to the broadcast whose id came in the intent's alarm extra. formatItem builds each
 * row's second line from the item's start time in seconds, its channel id and its alert minutes.
 */
package de.evlator.tvdirekt.app;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import de.evlator.epg.organizer.WatchItemManager;
import de.evlator.gong.model.Channel;
import de.evlator.gong.model.KlackViewEnum;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.session.AbstractSession;

import dalvodex.tvdirekt.R;

/**
 * Phone TV planner: the remembered broadcasts in a list (title; day, time, channel and reminder).
 * A tap opens the broadcast's details, a long tap changes or forgets it. A reminder notification
 * opens this screen with the broadcast's id, which is then selected.
 */
public class TVPlanerNGActivity extends AbstractPhoneKlackActivity implements WatchItemManager.WatchItemObserver {

	/**
	 * One formatter shared by all rows. It uses the German locale and, from the static block
	 * below, the Berlin time zone, so the day part does not follow the device's language or zone.
	 */
	private static final SimpleDateFormat DAY_FORMAT = new SimpleDateFormat( "EE dd.MM.", Locale.GERMANY);

	static {
		DAY_FORMAT.setTimeZone( TimeZone.getTimeZone( "Europe/Berlin"));
	}

	private ArrayAdapter<JSONObject>	aAdapter;

	@Override
	protected void onCreate( Bundle savedInstanceState) {
		super.onCreate( savedInstanceState);

		setupLayout( R.layout.navigation_top_default, R.layout.navigation_top_simple, -1, -1, -1, R.layout.mainframe_tvplaner);
		setNavigationItemSelected( getCurrentKlackView(), true, true);
		setPrimaryTitle( "TV-Planer");

		// The adapter is bound to simple_list_item_2 with text1 as its text field, so
		// super.getView first writes the item's toString there. The override then replaces text1
		// with the title and fills text2 with formatItem's line before the row is returned.
		aAdapter = new ArrayAdapter<JSONObject>( this, android.R.layout.simple_list_item_2, android.R.id.text1) {
			@Override
			public View getView( int position, View convertView, ViewGroup parent) {
				final View tView = super.getView( position, convertView, parent);
				final JSONObject tItem = getItem( position);
				((TextView) tView.findViewById( android.R.id.text1)).setText( tItem.optString( "title"));
				((TextView) tView.findViewById( android.R.id.text2)).setText( formatItem( tItem));
				return tView;
			}
		};
		final ListView tList = (ListView) findViewById( R.id.tvplaner_list);
		tList.setAdapter( aAdapter);
		tList.setEmptyView( findViewById( R.id.tvplaner_empty));
		tList.setOnItemClickListener( new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick( AdapterView<?> parent, View view, int position, long id) {
				ProgramDetailActivity.startActivity( TVPlanerNGActivity.this, aAdapter.getItem( position).optLong( "id"), null);
			}
		});
		tList.setOnItemLongClickListener( new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick( AdapterView<?> parent, View view, int position, long id) {
				final JSONObject tItem = aAdapter.getItem( position);
				// The id and the start time in seconds are passed on. Returning true consumes the
				// long tap, so the plain click listener does not fire as well.
				onBroadcastRemember( tItem.optLong( "id"), tItem.optInt( "time"));
				return true;
			}
		});

		// Paired with the unregister in onDestroy, so the activity hears of changes only while it
		// exists.
		WatchItemManager.registerObserver( this);
		trackPageView( "TV-Planer");
	}

	@Override
	protected void onDestroy() {
		WatchItemManager.unregisterObserver( this);
		super.onDestroy();
	}

	@Override
	public KlackViewEnum getCurrentKlackView() {
		return KlackViewEnum.tvplaner;
	}

	@Override
	public void onRefresh() {
		super.onRefresh();

		// Clearing and then adding everything rebuilds the list on every refresh, so forgotten
		// items disappear as well.
		aAdapter.clear();
		aAdapter.addAll( WatchItemManager.getItems( this));

		// -1 means no alarm extra. The extra is removed before scrolling, so a later refresh, for
		// example after a watch-item change, does not jump back to the alarmed row. The loop does
		// not stop at a match, so with duplicate ids the last matching row ends up selected.
		final long tAlarmId = getIntent().getLongExtra( WatchItemManager.EXTRA_ALARM_BROADCAST_ID, -1);
		if ( tAlarmId != -1)
		{
			getIntent().removeExtra( WatchItemManager.EXTRA_ALARM_BROADCAST_ID);
			for ( int i = 0; i < aAdapter.getCount(); i++)
			{
				if ( aAdapter.getItem( i).optLong( "id") == tAlarmId)
					((ListView) findViewById( R.id.tvplaner_list)).setSelection( i);
			}
		}
	}

	@Override
	public void onWatchItemsChanged() {
		doRefresh();
	}

	/** "Mo. 14.12. 20.15 Uhr · Das Erste · Erinnerung 15 Min. vorher" */
	static String formatItem( final JSONObject _item) {
		// time is in seconds since the epoch, hence the factor 1000L. The long literal makes the
		// product long; 1700000000 * 1000 would not fit in an int.
		final int tTime = _item.optInt( "time");
		final StringBuilder tText = new StringBuilder( DAY_FORMAT.format( new Date( tTime * 1000L)))
				.append( ' ').append( BroadcastNG.getNormalizedTimeStringWithPoint( tTime)).append( " Uhr");
		// A channel id the session does not know leaves the channel part out.
		final Channel tChannel = AbstractSession.getChannelById( _item.optInt( "channelId"));
		if ( tChannel != null)
			tText.append( " · ").append( tChannel.getNameClean());
		// 0 means a reminder at the start and a positive value means minutes before. A missing
		// value (default -1) or a negative one adds nothing. Alert 15 gives "Erinnerung 15 Min.
		// vorher".
		final int tAlert = _item.optInt( "alert", -1);
		if ( tAlert == 0)
			tText.append( " · Erinnerung zum Beginn");
		else if ( tAlert > 0)
			tText.append( " · Erinnerung ").append( tAlert).append( " Min. vorher");
		return tText.toString();
	}
}
