/*
 * Shows the phone programme grid for one selection taken from the intent. onRefreshRasters works
 * out a time, then fetches one BroadcastDataNG: a genre's day for a group, a channel's day, or now
 * and next for a group. It hands that one object to the time, channel and broadcast views, any of
 * which may be missing from the layout. The time it resolves is written back as "timeUsed", so
 * later refreshes keep it. onNewIntent swaps in the new intent before refreshing, so a new request
 * starts from its own extras. onTrackRasters picks its page view from the same extras.
 */
package de.evlator.tvdirekt.app;

import android.content.Intent;
import android.os.Bundle;

import de.evlator.ads.AdsFactory;
import de.evlator.gong.model.Channel;
import de.evlator.gong.model.ChannelGroup;
import de.evlator.gong.model.Genre;
import de.evlator.gong.model.KlackViewEnum;
import de.evlator.gong.model.Time;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.tvdirekt.model.session.Session;

import dalvodex.tvdirekt.R;

/**
 * The phone start screen: the programme of the current channel group at a time, now and next by
 * default, or a day of one genre ("genre" extra) or of one channel ("channel" extra). The time comes
 * from "timeUsed", else "time", else this minute; "channelgroup" picks the group.
 */
public class ProgramNGActivity extends AbstractBroadcastActivity {
	private static final String APP_INDEXING_TAG = "programm";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setupLayout(R.layout.navigation_top_default, R.layout.navigation_top_filter, -1, -1, -1, 0);
		setNavigationItemSelected(KlackViewEnum.program, true, true);
		if (aRasterBroadcastView != null) {
			// the list's ad slots, of the programme's ad view type as on the tablet
			aRasterBroadcastView.setAdViewType(1);
		}

		aGoogleApiTitle = "Programm";
		// The indexing URI is the app's base URI with APP_INDEXING_TAG added as one path segment.
		aGoogleApiAppUrl = getAppIndexingBaseAppUri(this).buildUpon().appendPath(APP_INDEXING_TAG).build();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The newest link or widget request replaces the selection of the one before.
		setIntent(intent);
		doRefresh();
	}

	@Override
	public KlackViewEnum getCurrentKlackView() {
		return KlackViewEnum.program;
	}

	@Override
	protected void onRefreshRasters() {
		final Intent intent = getIntent();
		final Session session = getSession();

		// "timeUsed" wins over "time". -1 means the intent carried neither.
		int timeUsed = intent.getIntExtra("timeUsed", intent.getIntExtra("time", -1));
		if (timeUsed == -1) {
			// this minute, kept so that later refreshes show the same time
			final int now = (int) (System.currentTimeMillis() / 1000l);
			// This rounds down to the whole minute; for example, now = 125 gives 125 - 125 % 60 =
			// 120.
			timeUsed = now - (now % 60);
		}
		// Written back so that the next refresh reads this time through the first lookup, not the
		// clock.
		intent.putExtra("timeUsed", timeUsed);

		// The extra is used only when present, so the 0 default is never read; without it the
		// activity's current group is used.
		final ChannelGroup channelGroup = intent.hasExtra("channelgroup")
			? session.getCurrentChannelGroup(intent.getIntExtra("channelgroup", 0)) : getCurrentChannelGroup();
		final Genre genre = intent.hasExtra("genre") ? session.getGenre(intent.getIntExtra("genre", -1)) : null;
		final Channel channel = intent.hasExtra("channel") ? AbstractSession.getChannelById(intent.getIntExtra("channel", -1)) : null;

		// With ads off, slots that were filled before are removed from the list.
		if (aRasterBroadcastView != null && !AdsFactory.isEnabled()) {
			aRasterBroadcastView.clearAds();
		}
		if (aRasterTimeView != null) {
			// The hint is an index into Time.values(); -1, or a missing extra, clears it.
			final int timeHint = intent.getIntExtra("timeHint", -1);
			aRasterTimeView.setTimeHint(timeHint != -1 ? Time.values()[timeHint] : null);
		}

		// A genre counts only together with a group; a genre without a group falls through to the
		// channel check and then to the group check, and with neither the views get null.
		if (genre != null && channelGroup != null) {
			aDataCurrentBroadcasts = BroadcastDataNG.obtainProgramByGenre(timeUsed, false, genre.getId(), channelGroup.getChannels());
		} else if (channel != null) {
			aDataCurrentBroadcasts = BroadcastDataNG.obtainProgramByStation(timeUsed, false, channel.getId());
		} else if (channelGroup != null) {
			aDataCurrentBroadcasts = BroadcastDataNG.obtainCurrentNext(timeUsed, channelGroup.getChannels());
		} else {
			aDataCurrentBroadcasts = null;
		}

		if (aRasterTimeView != null) {
			aRasterTimeView.setData(aDataCurrentBroadcasts);
		}
		if (aRasterChannelView != null) {
			aRasterChannelView.setData(aDataCurrentBroadcasts);
		}
		if (aRasterBroadcastView != null) {
			aRasterBroadcastView.setData(aDataCurrentBroadcasts);
			// One bit per genre id, counted from 1: genre 3 gives 1 << 2 = 4, and no genre gives
			// 0.
			aRasterBroadcastView.setGenreMask(genre != null ? (1 << (genre.getId() - 1)) : 0);
			if (aDataCurrentBroadcasts != null) {
				// Scrolling only happens when there is data, and it goes to the same time the data
				// was fetched for.
				aRasterBroadcastView.scrollToTime(timeUsed, true);
			}
		}

		// A channel's name wins over the group's; with neither, the title stays as it was.
		if (channel != null) {
			setPrimaryTitle(channel.getNameClean());
		} else if (channelGroup != null) {
			setPrimaryTitle(channelGroup.getNameClean());
		}
	}

	@Override
	protected void onTrackRasters() {
		final Intent intent = getIntent();
		// The genre extra is checked before the channel extra, so an intent with both is tracked
		// as a genre page.
		if (intent.hasExtra("genre")) {
			trackPageView("Programm/Genre/", String.valueOf(intent.getIntExtra("genre", -1)));
		} else if (intent.hasExtra("channel")) {
			trackPageView("Programm/Sender/", String.valueOf(intent.getIntExtra("channel", -1)));
		} else {
			trackPageView("Programm/");
		}
	}

	@Override
	protected int getMainFrameLayoutId() {
		return R.layout.mainframe_program;
	}
}
