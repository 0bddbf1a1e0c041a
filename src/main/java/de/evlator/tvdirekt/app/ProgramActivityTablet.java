/*
 * Shows the tablet programme grid: a broadcast raster with a time axis, a channel column and an
 * optional highlight rail, filtered by channel group, genre or single channel. All state for a
 * refresh lives in the activity intent's extras, which onNewIntent, onShowKlackView and
 * onCornerClicked set or clear before a refresh. onRefreshRasters reads those extras, compares
 * them with the cached broadcast and highlight data, and reloads or scrolls only as needed. The
 * aScrollReset flag, set when the programme view is reselected, is consumed by the next
 * onRefreshRasters. onNewIntent also builds the app-indexing URI and resolves which view an
 * external launch should open.
 */
package de.evlator.tvdirekt.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import de.evlator.ads.AdsFactory;
import de.evlator.gong.model.Channel;
import de.evlator.gong.model.ChannelGroup;
import de.evlator.gong.model.Genre;
import de.evlator.gong.model.KlackViewEnum;
import de.evlator.gong.model.Time;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.broadcast.BroadcastFactoryNG;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.util.Helper;

import dalvodex.tvdirekt.R;

/**
 * Hauptfenster mit Programmliste
 */
public class ProgramActivityTablet extends AbstractBroadcastActivityTablet {

	/*--------------------------------------------------------------------------------------*/
	// APPLICATION INDEXING


    private static final String APP_INDEXING_TAG_DETAILS = "details";
    private static final String APP_INDEXING_TAG_PROGRAM = "programm";


    /*--------------------------------------------------------------------------------------*/
	// ATTRIBUTES

	private boolean aScrollReset;


    /*--------------------------------------------------------------------------------------*/
	// NG - CONSTRUCTOR


	@Override
	protected void onCreate(Bundle inSavedInstanceState) {
		super.onCreate(inSavedInstanceState);

		// The programme button is this screen's own entry, so it is shown selected and made inert
		// instead of reopening the view.
		setNavigationItemSelected(getCurrentKlackView(), true, true);
		findViewById(R.id.button_program_tablet).setOnClickListener(null);
		findViewById(R.id.button_program_tablet).setClickable(false);
		findViewById(R.id.button_program_tablet).setSelected(true);

		if (aRasterBroadcastView != null) {
			aRasterBroadcastView.setAdViewType(1);
		}

		final View aOnCornerClickView = findViewById(R.id.on_corner_click_view);
        // Tapping the corner filter label clears the genre and channel filters through
        // onCornerClicked.
        if (aOnCornerClickView != null) {
            aOnCornerClickView.setOnClickListener(this::onCornerClicked);
        }

        // bei Erzeugen von außen kommt der Intent nicht über onNewIntent, daher rufen wir es jetzt hier aus
        onNewIntent(getIntent());
	}


    /**
     * Starts from a programme URI of the form program/<groupId>[/<genreId>] and switches to
     * details/<broadcastId> for external alarm launches; for example channel group 5 with genre 3
     * gives .../programm/5/3. External extras and the stored preference values are removed after
     * use, so redelivering the intent does not apply them twice.
     */
    @Override
	protected void onNewIntent(Intent inIntent) {
		Uri.Builder tBuilder;

		aGoogleApiTitle = "Programm im TV";
		tBuilder = getAppIndexingBaseAppUri(this).buildUpon().appendPath(APP_INDEXING_TAG_PROGRAM);

		KlackViewEnum tViewExtra = null;
		if (inIntent != null) {
			String tUrlExtra = null;

			int tChannelGroupId;
			// Any failure or missing group falls back to group id 0, which is also used as the
			// default for the "channelgroup" extra.
			try {
				ChannelGroup tCurrentChannelGroup = getCurrentChannelGroup();

				if (tCurrentChannelGroup != null) {
					tChannelGroupId = tCurrentChannelGroup.getId();
				}
				else {
					tChannelGroupId = 0;
				}
			}
			catch (Throwable tErr) {
				tErr.printStackTrace();
				tChannelGroupId = 0;
			}

			final int tChannelGroupIdExtra = inIntent.getIntExtra("channelgroup", tChannelGroupId);
			final int tGenreIdExtra = inIntent.getIntExtra("genre", -1);

			tBuilder.appendPath(String.valueOf(tChannelGroupIdExtra));
			if (tGenreIdExtra != -1) {
				tBuilder.appendPath(String.valueOf(tGenreIdExtra));
			}

			if (inIntent.hasExtra("fromExtern")) {
                // Make Activity indexable by Google
                if (inIntent.hasExtra("alarmBroadcastId")) {
                    aGoogleApiTitle = "SendungsDetail";
                    // A fresh builder replaces the programme path, so a details URI never carries
                    // the channel group or genre segments.
                    tBuilder = getAppIndexingBaseAppUri(this).buildUpon().appendPath(APP_INDEXING_TAG_DETAILS);

                    final long tBroadcastIdExtra = inIntent.getLongExtra("alarmBroadcastId", -1);
                    if (tBroadcastIdExtra != -1) {
                        tBuilder.appendPath(String.valueOf(tBroadcastIdExtra));
                    }
                }

                try {
					if (inIntent.hasExtra("toOpenView")) {
						// The extra is an enum ordinal; a missing (-1) or out-of-range value
						// throws, is caught, and leaves tViewExtra null so the preference fallback
						// below runs.
						tViewExtra = KlackViewEnum.values()[inIntent.getIntExtra("toOpenView", -1)];
					}
                    // supports "subscription" link opens (plus url from extern)
					if ((tViewExtra == KlackViewEnum.subscription) && inIntent.hasExtra("url_from_extern")) {
						tUrlExtra = inIntent.getStringExtra("url_from_extern");
					}
				} catch (Throwable tErr) {
					tErr.printStackTrace();
				}


                SharedPreferences tPreferences = getSharedPreferences("extra_preferences", MODE_PRIVATE);
                if (tViewExtra == null) { // sonst aus den preferences lesen und danach löschen
                    try {
                        // Defaults to the programme view; the stored view and URL are deleted
                        // right after reading, so they apply to a single launch only.
                        tViewExtra = KlackViewEnum.values()[tPreferences.getInt("toOpenView", KlackViewEnum.program.ordinal())];
                        tUrlExtra = tPreferences.getString("url_from_extern", null);
                        tPreferences.edit().remove("url_from_extern").remove("toOpenView").apply();
                    } catch (Throwable tErr) {
                        tErr.printStackTrace();
                    }
                }


                // track campaign data
                if (!TextUtils.isEmpty(tUrlExtra)) {
                    trackCampaignData(tUrlExtra, getString(de.gong.base.R.string.tracking_tag_view_subscription));
                    // extra layer id merken
                    try {
                        Uri tUrlUri = Uri.parse(tUrlExtra);

                        // The extra_layer_id query parameter is saved only when present and
                        // non-empty; parse errors are logged and otherwise ignored.
                        String tExtraLayerId = tUrlUri.getQueryParameter("extra_layer_id");
                        if (!TextUtils.isEmpty(tExtraLayerId)) {
                            tPreferences.edit().putString("extra_layer_id", tExtraLayerId).apply();
                        }
                    } catch (Throwable tErr) {
                        tErr.printStackTrace();
                    }
                }


				// nachdem genutzt ist es weg.
				inIntent.removeExtra("toOpenView");
				inIntent.removeExtra("fromExtern");
				inIntent.removeExtra("url_from_extern");
			}
		}

		try {
            // If building throws, the previous aGoogleApiAppUrl stays in place.
            aGoogleApiAppUrl = tBuilder.build();
        } catch (UnsupportedOperationException e) {
            e.printStackTrace();
        }

		super.onNewIntent(inIntent);
		// Stores the intent so the later getIntent calls in onRefresh, onTrackRasters and
		// onRefreshRasters read this intent with its consumed extras already removed.
		setIntent(inIntent);


		// falls trotzdem ein anderes View bekannt ist, lass dieses übernehmen
		if ((tViewExtra != null) && (tViewExtra != KlackViewEnum.program)) {
			onShowKlackView(tViewExtra);
		}
	}


	@Override
	public void onRefresh() {
		// After the base refresh, an alarm-launched intent opens that broadcast's details once;
		// removing both extras keeps later refreshes from reopening it.
		super.onRefresh();

		final Intent tIntent = getIntent();
		if (tIntent != null) {
			final long tAlarmBroadcastId = tIntent.getLongExtra("alarmBroadcastId", -1);
			if (tAlarmBroadcastId != -1) {
				final int tAlarmBroadcastTime = tIntent.getIntExtra("alarmBroadcastTime", -1);
				onShowDetails(tAlarmBroadcastId, tAlarmBroadcastTime, null, false);

				tIntent.removeExtra("alarmBroadcastId");
				tIntent.removeExtra("alarmBroadcastTime");
			}
		}
	}


	@Override
	public KlackViewEnum getCurrentKlackView() {
		return KlackViewEnum.program;
	}

	@Override
	public void onShowKlackView(KlackViewEnum inView) {
		super.onShowKlackView(inView);

		// Reselecting the programme view drops every filter and time extra, so the refresh shows
		// the current time for the current group, and aScrollReset makes that refresh reset the
		// scroll positions.
		if (inView == KlackViewEnum.program) {
			Intent tIntent = getIntent();
			tIntent.removeExtra("channel");
			tIntent.removeExtra("channelgroup");
			tIntent.removeExtra("time");
			tIntent.removeExtra("timeUsed");
			tIntent.removeExtra("genre");

			aScrollReset = true;
			hideFloating();
			doRefresh();
		}
	}


	@Override
	protected void onTrackRasters() {

		Intent tIntent = getIntent();

		// The tracked path follows this precedence: a known genre, then a known channel, then the
		// channel group. For example, with both genre and channel extras, only
		// "Programm/Genre/<name>" is sent. The flag tHasTrackedGenre also marks a tracked channel.
		String tClickKlackPath2 = "Programm";

		// Genre
		boolean tHasTrackedGenre = false;
		if (tIntent.hasExtra("genre")) {
			final Genre tTrackingGenre = AbstractSession.getInstance().getGenre(tIntent.getIntExtra("genre", -1));

			if (tTrackingGenre != null) {
				tHasTrackedGenre = true;

				// The numeric id is used whenever the clean name is null; the same applies to
				// channels and groups below.
				tClickKlackPath2 = "Programm/Genre/" + (tTrackingGenre.getNameClean() != null ? tTrackingGenre.getNameClean() : tTrackingGenre.getId());
			}
		}

		// Sender (nicht bei genre)
		if (tIntent.hasExtra("channel") && !tHasTrackedGenre) {
			Channel tTrackingChannel = AbstractSession.getChannelById(tIntent.getIntExtra("channel", -1));

			if (tTrackingChannel != null) {

				tHasTrackedGenre = true;

				tClickKlackPath2 = "Programm/Sender/" + (tTrackingChannel.getNameClean() != null ? tTrackingChannel.getNameClean() : tTrackingChannel.getId());
			}
		}

		// Sendergruppe
		final ChannelGroup tGroup = getCurrentChannelGroup();
		if (tGroup != null && !tHasTrackedGenre) {
			final AbstractSession tSession = AbstractSession.getInstance();
			// For user-defined groups, the path only tells the all-channels group apart from any
			// other user group, without naming the group.
			if (tSession.isCurrentUserChannelGroups()) {
				if (tGroup == ChannelGroup.ALL_USER) {
					tClickKlackPath2 = "Programm/SenderGruppe/Alle meine Sender";
				} else {
					tClickKlackPath2 = "Programm/SenderGruppe/Meine Sender";
				}

			} else {
				tClickKlackPath2 = "Programm/Sendergruppe/" + (tGroup.getNameClean() != null ? tGroup.getNameClean() : tGroup.getId());
			}
		}


		trackCurrentPageView(tClickKlackPath2);
	}


	@Override
	protected void onRefreshRasters() {
		Intent tIntent = getIntent();

		// The highlight rail gets its own reset flag, which also turns true below whenever no
		// explicit timeUsed is present or the highlight day changes.
		boolean tIsHighlightScrollReset = aScrollReset;

		final AbstractSession tSession = AbstractSession.getInstance();


		// wenn onRefresh, keepState übernehmen
		final boolean tKeepStateExtra = tIntent.getBooleanExtra("keepState", false);
		// keepState, recreate and scrollY are one-shot extras, removed right after reading so only
		// this refresh honours them.
		tIntent.removeExtra("keepState");

		// wenn onRefresh explizit true
		boolean tToDoAfterLoad = tIntent.getBooleanExtra("recreate", false);
		final int tVerticalPositionAfterLoad = tIntent.getIntExtra("scrollY", -1);

		tIntent.removeExtra("scrollY");
		tIntent.removeExtra("recreate");


		View tRoot = findViewById(R.id.root);
		tRoot.findViewById(R.id.button_overview_tablet).setSelected(false);
		tRoot.findViewById(R.id.button_program_tablet).setSelected(true);


		// The time is taken from "timeUsed", then from "time", then from the clock rounded down to
		// the minute. For example, 1000000127 s gives 1000000080. Only the clock value is written
		// back as "timeUsed", so later refreshes keep that same time.
		int tTimeUsed = tIntent.getIntExtra("timeUsed", -1);

		final ChannelGroup tCurrentChannelGroup = this.getCurrentChannelGroup();

		if (tTimeUsed == -1) {
			tTimeUsed = tIntent.getIntExtra("time", -1);
			tIsHighlightScrollReset = true;
		}

		if (tTimeUsed == -1) {
			int tTimeNow = (int)(System.currentTimeMillis() / 1000l);
			tTimeUsed = (tTimeNow - (tTimeNow%60));
			tIntent.putExtra("timeUsed", tTimeUsed);
			tIsHighlightScrollReset = true;
		}

		Genre tGenre = null;
		// A resolvable genre shows "Auswahl: <genre>" in the corner label; with no genre extra the
		// label and its shadow are hidden.
		if (tIntent.hasExtra("genre")) {
			tGenre = tSession.getGenre(tIntent.getIntExtra("genre", -1));
			if (tGenre != null) {
				final TextView tTextView = (TextView) findViewById(R.id.klack_corner_text);

				if (tTextView != null) {
					tTextView.setText("Auswahl: " + tGenre.getNameClean());

					final View tTextParent = findViewById(R.id.klack_corner_layout);
					if (tTextParent != null) {
						tTextParent.setVisibility(View.VISIBLE);
					}

					final View tTextParentShadow = findViewById(R.id.klack_corner_shadow);
					if (tTextParentShadow != null) {
						tTextParentShadow.setVisibility(View.VISIBLE);
					}
				}
			}
		} else {
			final View tTextParent = findViewById(R.id.klack_corner_layout);
			if (tTextParent != null) {
				tTextParent.setVisibility(View.INVISIBLE);
			}
			final View tTextParentShadow = findViewById(R.id.klack_corner_shadow);
			if (tTextParentShadow != null) {
				tTextParentShadow.setVisibility(View.INVISIBLE);
			}
		}

		Channel tChannel = null;
		if (tIntent.hasExtra("channel")) {
			tChannel = AbstractSession.getChannelById(tIntent.getIntExtra("channel", -1));
			if (tChannel != null) {
				final TextView tTextView = (TextView) findViewById(R.id.klack_corner_text);

				if (tTextView != null) {
					final View tTextParent = findViewById(R.id.klack_corner_layout);

					// The channel name is written only while the corner is still invisible, so a
					// genre label set above takes precedence.
					if(tTextParent.getVisibility() == View.INVISIBLE) {
						tTextView.setText("Auswahl: " + tChannel.getNameClean());
						tTextParent.setVisibility(View.VISIBLE);
						findViewById(R.id.klack_corner_shadow).setVisibility(View.VISIBLE);
					}
				}
			}
		}

		// RASTER - HIGHLIGHTS

		if (aRasterHighlightView != null) {
			// "Tagestipps im Programm" of the start view page shows or hides the rail
			((View) aRasterHighlightView.getParent()).setVisibility(((Application) getApplication()).isHighlightsInProgramEnabled() ? View.VISIBLE : View.GONE);
			// Highlights reload when none are cached or the cached set belongs to another local
			// day than tTimeUsed; the rail scrolls back to the start only when its reset flag is
			// set.
			boolean tForceReload = false;

			// highlights
			if (aDataCurrentHighlights != null) {
				if(!aDataCurrentHighlights.isSameLocalDay(tTimeUsed)) {
					tForceReload = true;
					tIsHighlightScrollReset = true;
				}
			}

			if ((aDataCurrentHighlights == null) || tForceReload) {
				aDataCurrentHighlights = BroadcastDataNG.obtainHighlights(tTimeUsed);
				aRasterHighlightView.setData(aDataCurrentHighlights);

				if (tIsHighlightScrollReset) {
					aRasterHighlightView.scrollToBegin();
				}
			}

			// genre
			aRasterHighlightView.setGenreMask((tGenre != null) ? (1 << (tGenre.getId() - 1)) : 0);
		}


		// RASTER - BROADCAST

		boolean tIsScrollReset = aScrollReset;
		// Both rasters get a genre mask with bit (genreId - 1) set, for example genre 3 gives
		// 0b100, or 0 when no genre is selected.
		if (aRasterBroadcastView != null) {

			// tForceReStart makes the raster scroll to tTimeUsed even when the cached date
			// matches; tIsScrollReset then chooses between scrollToTime with reset and a plain
			// scrollToBegin.
			boolean tPerformReload = false;
			// ##### VORBEREITEN
			// erzwingt das scrollen zur zeit, tIsScrollReset steuert scrollToTime/scrollToBegin
			boolean tForceReStart = tIsScrollReset;
			if (!AdsFactory.isEnabled()) {
				// werbebanner aus
				aRasterBroadcastView.clearAds();
			}

			if (aRasterTimeView != null) {
				// timeHint is an ordinal into Time.values(); -1 clears the hint.
				final Time tTimeHint = (tIntent.getIntExtra("timeHint", -1) != -1) ? Time.values()[tIntent.getIntExtra("timeHint", -1)] : null;
				aRasterTimeView.setTimeHint(tTimeHint);
			}

			// ##### DATEN PRÜFEN

			if (aDataCurrentBroadcasts != null) {
				// Cached genre data is reused only when it has type 6, the same genre and the same
				// aligned local day. It also needs the same channel ids in the same order as the
				// current group, where no group counts as an empty array.
				if (tGenre != null) {
					if (!((aDataCurrentBroadcasts.type == 6) && (aDataCurrentBroadcasts.genre == tGenre.getId()) && (aDataCurrentBroadcasts.day == BroadcastFactoryNG.alignLocalDay(tTimeUsed)))) {
						tPerformReload = true;
						tForceReStart = true;
					} else {
						// hat sich nur die gruppe geändert
						final int[] tChannelIds = (tCurrentChannelGroup != null) ? tCurrentChannelGroup.getChannels() : Helper.EMPTY_INT_ARRAY;
						if (aDataCurrentBroadcasts.inChannelIds.length != tChannelIds.length ||
								!Helper.equals(tChannelIds, aDataCurrentBroadcasts.inChannelIds, 0, tChannelIds.length)) {
							tPerformReload = true;
							tForceReStart = true;
						}
					}
				} else if (tChannel == null) {
					// For the group listing, a different time alone triggers a reload without
					// forcing a scroll. A changed channel list reloads and also resets the scroll.
					if (aDataCurrentBroadcasts.date != tTimeUsed) {
						tPerformReload = true;
					} else {
						// hat sich nur die gruppe geändert
						final int[] tChannelIds = (tCurrentChannelGroup != null) ? tCurrentChannelGroup.getChannels() : Helper.EMPTY_INT_ARRAY;
						if (aDataCurrentBroadcasts.rowCount != tChannelIds.length ||
								!Helper.equals(tChannelIds, aDataCurrentBroadcasts.rowChannelIds, 0, tChannelIds.length)) {
							tPerformReload = true;
							tIsScrollReset = true;
						}
					}
				} else {
					// A single-channel listing must have type 1, the channel as its first row and
					// the same local day. A match clears the forced restart, so only a date
					// difference or the scroll reset still moves the view.
					if (!((aDataCurrentBroadcasts.type == 1) && (aDataCurrentBroadcasts.rowChannelIds[0] == tChannel.getId()) && (aDataCurrentBroadcasts.day == BroadcastFactoryNG.alignLocalDay(tTimeUsed)))) {
						tPerformReload = true;
						tForceReStart = true;
					} else {
						tForceReStart = false;
					}
				}
			}

			// ##### DATEN LADEN (ggf)

			if ((aDataCurrentBroadcasts == null) || tPerformReload) {
				// Each fresh load regenerates the ads before the data is obtained.
				AdsFactory.regenerate();
				if (tGenre != null) {
					// Without a current channel group, the genre listing is loaded for no
					// channels, matching the channel comparison above.
					aDataCurrentBroadcasts = BroadcastDataNG.obtainProgramByGenre(tTimeUsed, false, tGenre.getId(), (tCurrentChannelGroup != null) ? tCurrentChannelGroup.getChannels() : Helper.EMPTY_INT_ARRAY);
					tForceReStart = true;

				} else if (tChannel == null) {
					// Without a channel group, there is no group listing: the cached data becomes
					// null and the time, channel and broadcast views all receive null.
					if (tCurrentChannelGroup != null) {
						aDataCurrentBroadcasts = BroadcastDataNG.obtainCurrentNext(tTimeUsed, tCurrentChannelGroup.getChannels());
					} else {
						aDataCurrentBroadcasts = null;
					}
				} else {
					aDataCurrentBroadcasts = BroadcastDataNG.obtainProgramByStation(tTimeUsed, false, tChannel.getId());
					tForceReStart = true;
				}
				if (aRasterTimeView != null) {
					aRasterTimeView.setData(aDataCurrentBroadcasts);
				}
				if (aRasterChannelView != null) {
					aRasterChannelView.setData(aDataCurrentBroadcasts);
				}

				// With keepState, the raster keeps its current state across the new data;
				// otherwise aScrollCount restarts at 0.
				if (tKeepStateExtra) {
					aRasterBroadcastView.markKeepState();
				} else {
					aScrollCount = 0;
				}
				aRasterBroadcastView.setData(aDataCurrentBroadcasts);
			}

			// genre_highlights
			aRasterBroadcastView.setGenreMask((tGenre != null) ? (1 << (tGenre.getId() - 1)) : 0);

			// ##### HORIZONTAL SCROLL
			if (aDataCurrentBroadcasts != null) {
				// After a recreate, only the saved vertical offset is restored; the -1 keeps the
				// horizontal position and suppresses any other scrolling.
				if (tToDoAfterLoad) {
					// gewünschte vertikale position, die horizontale bleibt
					aRasterBroadcastView.scrollToCoords(-1, tVerticalPositionAfterLoad);
					tIsScrollReset = false;

				} else {
					// Scrolling to the time also stores tTimeUsed as the data's date, so the next
					// refresh with the same time does not scroll again.
					if (tForceReStart || (aDataCurrentBroadcasts.date != tTimeUsed)) {
						aRasterBroadcastView.scrollToTime(tTimeUsed, tIsScrollReset);
						aDataCurrentBroadcasts.date = tTimeUsed;

						tIsScrollReset = false;
					}
					if (tIsScrollReset) {
						aRasterBroadcastView.scrollToBegin();
					}
				}
			}
		}

		// The reset request is consumed here, so it affects exactly one refresh.
		aScrollReset = false;
	}


	/**
	 * Removes the genre and channel filters and "timeUsed"; the "time" extra and channel group
	 * stay, so the refresh falls back to "time" or the current minute.
	 */
	public void onCornerClicked(View inView) {
		final Intent tIntent = getIntent();

		tIntent.removeExtra("channel");
		tIntent.removeExtra("genre");
		tIntent.removeExtra("timeUsed");
		doRefresh();
	}


    @Override
	protected int getMainFrameLayoutId() {
		return R.layout.mainframe_program;
	}

}
