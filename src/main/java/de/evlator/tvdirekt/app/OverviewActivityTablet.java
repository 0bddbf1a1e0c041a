/*
 * Shows the broadcast grid on a tablet next to a highlight list for the same day, filtered to the
 * current channel group. onRefreshRasters consumes one-shot intent extras and reloads highlights
 * when they are missing or belong to another local day. It reloads broadcast data when the aligned
 * day, the row count or the channel order no longer match, then runs at most one scroll action.
 * onShowKlackView clears the scroll flags so that the refresh after reselecting the overview
 * scrolls again. The overview button is hidden in portrait on large screens, and the rule is
 * reapplied on every configuration change.
 */
package de.evlator.tvdirekt.app;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import de.evlator.ads.AdsFactory;
import de.evlator.gong.model.ChannelGroup;
import de.evlator.gong.model.KlackViewEnum;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.broadcast.BroadcastFactoryNG;
import de.evlator.tvdirekt.model.session.Session;
import de.evlator.tvdirekt.ui_tablet.OverviewBroadcastView;

import dalvodex.tvdirekt.R;

public class OverviewActivityTablet extends AbstractBroadcastActivityTablet {
    /**
     * False means the next onRefreshRasters must scroll to the time or to the start;
     * onShowKlackView clears them and onRefreshRasters sets them back to true.
     */
    private boolean aScrolledToTime, aScrolledToBegin;

    @Override
    protected void onCreate(final Bundle pSavedInstanceState) {
        super.onCreate(pSavedInstanceState);

        // The overview button stands for this screen, so it loses its listener and stays shown as
        // selected.
        findViewById(R.id.button_overview_tablet).setOnClickListener(null);
        findViewById(R.id.button_overview_tablet).setClickable(false);
        findViewById(R.id.button_overview_tablet).setSelected(true);

        Configuration lConfig = getResources().getConfiguration();
        // Only portrait with a screen size class of exactly large hides the overview button;
        // landscape and other sizes keep it.
        if (lConfig.orientation == Configuration.ORIENTATION_PORTRAIT &&
                (lConfig.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
            findViewById(R.id.button_overview_tablet).setVisibility(View.GONE);
        }

        if (aRasterBroadcastView instanceof OverviewBroadcastView) {
            aRasterBroadcastView.setAdViewType(32);
        }
        setNavigationItemSelected(getCurrentKlackView(), true, true);
    }

    @Override
    public void onConfigurationChanged(Configuration pNewConfig) {
        super.onConfigurationChanged(pNewConfig);
        // Unlike onCreate, this also shows the button again once the condition stops holding, e.g.
        // after rotating to landscape.
        if (pNewConfig.orientation == Configuration.ORIENTATION_PORTRAIT &&
                (pNewConfig.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
            findViewById(R.id.button_overview_tablet).setVisibility(View.GONE);
        } else {
            findViewById(R.id.button_overview_tablet).setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected int getMainFrameLayoutId() {
        return R.layout.mainframe_overview;
    }

    @Override
    public KlackViewEnum getCurrentKlackView() {
        return KlackViewEnum.overview;
    }

    @Override
    public void onShowKlackView(KlackViewEnum klackView) {
    	super.onShowKlackView(klackView);
    	
        // Reselecting the overview drops the genre, channel group, time and timeUsed extras and
        // clears both scroll flags before refreshing.
        if (getCurrentKlackView() == klackView) {
            Intent lIntent = getIntent();
            lIntent.removeExtra("genre");
            lIntent.removeExtra("channelgroup");
            lIntent.removeExtra("time");
            lIntent.removeExtra("timeUsed");
            aScrolledToTime = false;
            aScrolledToBegin = false;
            hideFloating();
            doRefresh();
        }
    }

    @Override
    protected void onTrackRasters() {
    	// Example: when the session uses the user's own channel groups and the group is not
    	// ALL_USER, the tracked page is Übersicht/SenderGruppe/Meine Sender.
    	String lPageName = "Übersicht";
    	ChannelGroup lChannelGroup = getCurrentChannelGroup();

    	if (lChannelGroup != null) {
    		if (Session.getInstance().isCurrentUserChannelGroups()) {
    			lPageName += "/SenderGruppe/" + (lChannelGroup == ChannelGroup.ALL_USER ? "Alle meine Sender" : "Meine Sender");
    		} else {
    			lPageName += "/Sendergruppe/" + (lChannelGroup.getNameClean() != null ? lChannelGroup.getNameClean() : lChannelGroup.getId());
    		}
    	}
    	
    	trackCurrentPageView(lPageName);
    }

    @Override
    protected void onRefreshRasters() {
        // The recreate and scroll extras are removed right after reading, so they apply to one
        // refresh only.
        Intent lIntent = getIntent();
        final boolean lRecreating = lIntent.getBooleanExtra("recreate", false);
        final int lRestoreScrollX = lIntent.getIntExtra("scrollX", -1);
        final int lRestoreScrollY = lIntent.getIntExtra("scrollY", -1);
        lIntent.removeExtra("scrollY");
        lIntent.removeExtra("scrollX");
        lIntent.removeExtra("recreate");

        int lTimeUsed = lIntent.getIntExtra("timeUsed", -1);
        int lTime = lIntent.getIntExtra("time", -1);

        View lVRoot = findViewById(R.id.root);
        lVRoot.findViewById(R.id.button_overview_tablet).setSelected(true);
        lVRoot.findViewById(R.id.button_program_tablet).setSelected(false);

        // Without a time extra, the current epoch seconds are floored to the minute, e.g.
        // 1000000037 becomes 1000000020.
        if (lTime == -1) {
            lTime = (int) (System.currentTimeMillis() / 1000);
            lTime -= (lTime % 60);
        }
        if (lTimeUsed == -1) {
            BroadcastFactoryNG.alignLocalDay(lTime);
        }
        // This value is compared with the cached data's day field, so cached broadcasts are reused
        // only when the two match.
        int lTimeCorr = BroadcastFactoryNG.alignLocalDay(lTime);

        // Update highlights if needed
        ChannelGroup lChannelGroup = getCurrentChannelGroup();

        if (aRasterHighlightView != null) {
            // Highlights are replaced when absent or from another local day; only the day-change
            // case scrolls them back to the start.
            boolean lOtherProgram = aDataCurrentHighlights != null && !aDataCurrentHighlights.isSameLocalDay(lTime);
            if (aDataCurrentHighlights == null || lOtherProgram) {
                // Recreate highlights
                aDataCurrentHighlights = BroadcastDataNG.obtainHighlights(lTime);
                aRasterHighlightView.setData(aDataCurrentHighlights);

                if (lOtherProgram) {
                    aRasterHighlightView.scrollToBegin();
                }
            }

            // ALL_MAIN and a missing group show all highlights; any other group filters them to
            // its channels.
            if (lChannelGroup != null) {
                if (lChannelGroup == ChannelGroup.ALL_MAIN) {
                    aRasterHighlightView.clearFilterChannels();
                } else {
                    aRasterHighlightView.setFilterChannels(lChannelGroup.getChannels());
                }
            } else {
                aRasterHighlightView.clearFilterChannels();
            }
        }

        // Takes the pending scroll requests, then marks them consumed; later steps can still raise
        // lWidgetRequest.
        boolean lWidgetRequest = !aScrolledToTime;
        final boolean lWidgetRequestToBegin = !aScrolledToBegin;
        aScrolledToTime = true;
        aScrolledToBegin = true;

        // Cached broadcasts are kept only for the same aligned day and the same channel ids in the
        // same order; a new day also forces a scroll.
        boolean lOtherProgram = aDataCurrentBroadcasts == null;
        if (!lOtherProgram) {
            if (aDataCurrentBroadcasts.day != lTimeCorr) {
                lOtherProgram = true;
                lWidgetRequest = true;
            } else {
                // lChannelGroup may be null, as in the highlight code above; ALL_MAIN stands in
                // for it then.
                final int[] lStationIds = (lChannelGroup != null ? lChannelGroup : ChannelGroup.ALL_MAIN).getChannels();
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
            // Obtain list of broadcasts for this channel group
            aDataCurrentBroadcasts = BroadcastDataNG.obtainProgramByStation(lTime, false,
                    (lChannelGroup != null ? lChannelGroup : ChannelGroup.ALL_MAIN).getChannels());

            if (aRasterTimeView != null) {
                aRasterTimeView.setData(aDataCurrentBroadcasts);
            }

            if (aRasterChannelView != null) {
                aRasterChannelView.setData(aDataCurrentBroadcasts);
            }

            if (aRasterBroadcastView != null) {
                aRasterBroadcastView.setData(aDataCurrentBroadcasts);
            }

            // Fresh data is always scrolled to lTime unless a recreate restore takes priority.
            lWidgetRequest = true;
        }

        // Only one scroll action runs: a recreate restore first, then a time scroll when requested
        // or when the data's date differs from lTime, then a scroll to the start if only that is
        // pending.
        if (lRecreating) {
            // Restore Scroll Position

            if (aRasterBroadcastView != null) {
                aRasterBroadcastView.scrollToCoords(lRestoreScrollX, lRestoreScrollY);
            }
        } else if (lWidgetRequest || aDataCurrentBroadcasts.date != lTime) {
            // Scroll to specific time

            aDataCurrentBroadcasts.date = lTime;

            // The data's date now equals lTime, so a later refresh for the same time and data
            // skips this scroll.
            if (aRasterBroadcastView != null) {
                aRasterBroadcastView.scrollToTime(lTime, lWidgetRequestToBegin);
            }

            aScrolledToTime = true;
            aScrolledToBegin = true;
        } else if (lWidgetRequestToBegin) {
            if (aRasterBroadcastView != null) {
                aRasterBroadcastView.scrollToBegin();
            }

            aScrolledToBegin = true;
        }
    }
}
