/*
 * Shows the broadcast grid for the current channel group on a phone, with a switch to the program
 * list and a full-screen mode that is remembered. onCreate marks the overview button and applies
 * the saved full-screen choice. onRefreshRasters reads one-shot extras from the activity's intent
 * and reloads BroadcastDataNG only when the cached data no longer matches the day or the channel
 * list. It passes that data to the time, channel and broadcast views, then runs at most one scroll
 * action. onShowKlackView clears the two scroll flags and onRefreshRasters consumes them.
 */
package de.evlator.tvdirekt.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import de.evlator.ads.AdsFactory;
import de.evlator.gong.model.ChannelGroup;
import de.evlator.gong.model.KlackViewEnum;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.tvdirekt.ui.OverviewBroadcastView;

import dalvodex.tvdirekt.R;

public class OverviewActivity extends AbstractBroadcastActivity {

    /**
     * Shared preferences file holding the full-screen flag, read in isUserFullScreen and written
     * in onZoomClicked.
     */
    private static final String PREFERENCES = "magazine";
    private static final String PREFERENCE_FULLSCREEN = "fullscreen";
    /**
     * Pending scroll requests: false means the next onRefreshRasters must scroll to the time or to
     * the start; onShowKlackView clears them and onRefreshRasters sets them back to true.
     */
    private boolean aScrolledToTime, aScrolledToBegin;

    @Override
    protected void onCreate(final Bundle pSavedInstanceState) {
        super.onCreate(pSavedInstanceState);

        // The overview button stands for this screen, so it loses its listener and stays shown as
        // selected.
        View lExtra = findViewById(R.id.menu_extra);
        lExtra.setVisibility(View.VISIBLE);
        lExtra.findViewById(R.id.button_overview).setOnClickListener(null);
        lExtra.findViewById(R.id.button_overview).setClickable(false);
        lExtra.findViewById(R.id.button_overview).setSelected(true);

        // Restores the full-screen choice saved by onZoomClicked.
        if (isUserFullScreen()) {
            doFullScreen();
        } else {
            doNormalScreen();
        }

        if (aRasterBroadcastView instanceof OverviewBroadcastView) {
            aRasterBroadcastView.setAdViewType(32);
        }
        setNavigationItemSelected(getCurrentKlackView(), true, true);
    }

    public void onToggleListType(View view) {
        View lExtra = findViewById(R.id.menu_extra);
        lExtra.findViewById(R.id.button_overview).setSelected(false);
        lExtra.findViewById(R.id.button_program).setSelected(true);
        onShowKlackView(KlackViewEnum.program);
    }

    @Override
    public KlackViewEnum getCurrentKlackView() {
        return KlackViewEnum.overview;
    }
    
    @Override
    public void onShowKlackView(KlackViewEnum klackView) {
    	super.onShowKlackView(klackView);
    	
        // Selecting the overview again resets it: without the time extra the next refresh falls
        // back to the current minute, and the cleared flags make it scroll again.
        if (klackView == getCurrentKlackView()) {
            Intent intent = getIntent();
            intent.removeExtra("genre");
            intent.removeExtra("channelgroup");
            intent.removeExtra("time");
            intent.removeExtra("timeUsed");
            intent.removeExtra("timeHint");
            aScrolledToTime = false;
            aScrolledToBegin = false;
            hideFloating();
            doRefresh();
        }
    }

    @Override
    protected void onTrackRasters() {
    	// Example: for a group outside the user's own groups whose getNameClean is Sport, the
    	// tracked page is Übersicht/Sendergruppe/Sport; with no group it is just Übersicht.
    	String lPageName = "Übersicht";
    	ChannelGroup lChannelGroup = getCurrentChannelGroup();

    	if (lChannelGroup != null) {
    		if (getSession().isCurrentUserChannelGroups()) {
    			lPageName += "/SenderGruppe/" + (lChannelGroup == ChannelGroup.ALL_USER ? "Alle meine Sender" : "Meine Sender");
    		} else {
    			lPageName += "/Sendergruppe/" + (lChannelGroup.getNameClean() != null ? lChannelGroup.getNameClean() : lChannelGroup.getId());
    		}
    	}
    	
    	trackCurrentPageView(lPageName);
    }

    @Override
    protected void onRefreshRasters() {
        View lExtra = findViewById(R.id.menu_extra);
        lExtra.findViewById(R.id.button_overview).setSelected(true);
        lExtra.findViewById(R.id.button_program).setSelected(false);

        Intent intent = getIntent();
        // Without a time extra, the current epoch seconds are floored to the minute, e.g.
        // 1000000037 becomes 1000000020.
        int lTiming = intent.getIntExtra("time", -1);
        if (lTiming == -1) {
            lTiming = (int) (System.currentTimeMillis() / 1000);
            lTiming -= (lTiming % 60);
        }
        // These extras are removed right after reading, so a saved scroll position is restored on
        // one refresh only.
        final boolean lRecreating = intent.getBooleanExtra("recreate", false);

        final int lRestoreScrollX = intent.getIntExtra("scrollX", -1);
        final int lRestoreScrollY = intent.getIntExtra("scrollY", -1);

        intent.removeExtra("scrollY");
        intent.removeExtra("scrollX");
        intent.removeExtra("recreate");

        ChannelGroup lChannelGroup = getCurrentChannelGroup();
        // Without a current group ALL_MAIN stands in, for the data and for the title.
        if (lChannelGroup == null) lChannelGroup = ChannelGroup.ALL_MAIN;

        // Takes the pending scroll requests, then marks them consumed; later steps can still raise
        // lWidgetRequest.
        boolean lWidgetRequest = !aScrolledToTime;
        final boolean lWidgetRequestToBegin = !aScrolledToBegin;
        aScrolledToTime = true;
        aScrolledToBegin = true;

        // Cached data is kept only if it exists, covers the same local day as lTiming and lists
        // exactly the group's channel ids in the same order; e.g. cached rows 1,2,3 against group
        // 1,3,2 force a reload. A different day also forces a scroll.
        boolean lOtherProgram = aDataCurrentBroadcasts == null;
        if (!lOtherProgram) {
            if (!aDataCurrentBroadcasts.isSameLocalDay(lTiming)) {
                lOtherProgram = true;
                lWidgetRequest = true;
            } else {
                final int[] lStationIds = lChannelGroup.getChannels();
                if (aDataCurrentBroadcasts.rowCount != lStationIds.length) {
                    lOtherProgram = true;
                } else {
                loop:
                    {
                        for (int i = 0, l = lStationIds.length; i < l; i++) {
                            if (lStationIds[i] != aDataCurrentBroadcasts.rowChannelIds[i]) {
                                lOtherProgram = true;
                                break loop;
                            }
                        }
                    }
                }
            }
        }

        // With ads disabled, ads already in the broadcast view are removed on every refresh.
        if (aRasterBroadcastView != null && !AdsFactory.isEnabled()) {
            aRasterBroadcastView.clearAds();
        }

        if (aDataCurrentBroadcasts == null || lOtherProgram) {
            // Regenerate ads
            AdsFactory.regenerate();

            // Obtain list of broadcasts for this channel group
            aDataCurrentBroadcasts = BroadcastDataNG.obtainProgramByStation(lTiming, false, lChannelGroup.getChannels());

            if (aRasterTimeView != null) {
                aRasterTimeView.setData(aDataCurrentBroadcasts);
            }

            if (aRasterChannelView != null) {
                aRasterChannelView.setData(aDataCurrentBroadcasts);
            }

            if (aRasterBroadcastView != null) {
                aRasterBroadcastView.setData(aDataCurrentBroadcasts);
            }

            // Fresh data is always scrolled to lTiming unless a recreate restore takes priority.
            lWidgetRequest = true;
        }

        // Only one scroll action runs: a recreate restore first, then a time scroll when requested
        // or when the data's date differs from lTiming, then a scroll to the start if only that
        // request is pending.
        if (lRecreating) {
            // Restore Scroll Position

            if (aRasterBroadcastView != null) {
                aRasterBroadcastView.scrollToCoords(lRestoreScrollX, lRestoreScrollY);
            }

        } else if (lWidgetRequest || aDataCurrentBroadcasts.date != lTiming) {
            // Scroll to specific time

            aDataCurrentBroadcasts.date = lTiming;

            // The data's date now equals lTiming, so a later refresh for the same time and data
            // skips this scroll.
            if (aRasterBroadcastView != null) {
                aRasterBroadcastView.scrollToTime(lTiming, lWidgetRequestToBegin);
            }

            aScrolledToTime = true;
            aScrolledToBegin = true;

        } else if (lWidgetRequestToBegin) {
            if (aRasterBroadcastView != null) {
                aRasterBroadcastView.scrollToBegin();
            }

            aScrolledToBegin = true;
        }

        // The title uses the group name, with ALL_MAIN when no group is selected, and the subtitle
        // uses the formatted lTiming.
        setPrimaryTitle(lChannelGroup.getNameClean());
        setSecondaryTitle(formatDate(lTiming));
    }

    /**
     * Mode 0 is Context.MODE_PRIVATE; a missing key reads as normal screen.
     */
    private boolean isUserFullScreen() {
        return getSharedPreferences(PREFERENCES, 0).getBoolean(PREFERENCE_FULLSCREEN, false);
    }

    @Override
    public void onChannelGroupSelected(final ChannelGroup pSelected) {
        // A null selection toggles full screen instead of changing the group.
        if (pSelected == null) {
            onZoomClicked(null);
        } else {
            super.onChannelGroupSelected(pSelected);
        }
    }

    public void onZoomClicked(View pView) {
        final View lMenu = findViewById(R.id.navigation_top_default);
        // Full screen is inferred from the top navigation not being visible; if that view is
        // absent the screen counts as normal, so the toggle enters full screen.
        final boolean lIsFullScreen = lMenu != null && lMenu.getVisibility() != View.VISIBLE;

        // Leaving full screen removes the key, which isUserFullScreen reads as false, and
        // refreshes; entering full screen writes true without refreshing.
        if (lIsFullScreen) {
            doNormalScreen();
            getSharedPreferences(PREFERENCES, 0).edit().remove(PREFERENCE_FULLSCREEN).apply();
            doRefresh();

        } else {
            doFullScreen();
            getSharedPreferences(PREFERENCES, 0).edit().putBoolean(PREFERENCE_FULLSCREEN, true).apply();
        }
    }

    /**
     * Full screen shows the expand button in its selected state and hides floating content.
     */
    private void doFullScreen() {
        setupLayout(-1, -1, -1, -1, -1, 0, false);

        final View lExpandButton = findViewById(R.id.rasterFullScreen);
        if (lExpandButton != null) {
            lExpandButton.setSelected(true);
            lExpandButton.setVisibility(View.VISIBLE);
        }

        hideFloating();
    }

    /**
     * Normal screen sets the default and filter top navigation layouts and hides the expand
     * button.
     */
    private void doNormalScreen() {
        setupLayout(
                R.layout.navigation_top_default, R.layout.navigation_top_filter,
                -1, -1, -1, 0, false
        );

        final View lExpandButton = findViewById(R.id.rasterFullScreen);
        if (lExpandButton != null) {
            lExpandButton.setSelected(false);
            lExpandButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected int getMainFrameLayoutId() {
        return R.layout.mainframe_overview;
    }
}
