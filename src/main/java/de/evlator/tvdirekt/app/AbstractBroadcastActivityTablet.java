/*
 * Abstract tablet activity that finds a broadcast raster, a highlight raster, time and channel
 * views and their progress indicators in the main frame, and keeps those indicators in step with
 * two BroadcastDataNG loads. Subclasses give the layout id and may replace aDataCurrentBroadcasts
 * or aDataCurrentHighlights in onRefreshRasters or onTrackRasters. onRefresh then moves the
 * listeners from replaced data to the new data, recycles what was replaced and enqueues what is
 * current at BroadcastFactoryNG. Lifecycle methods strengthen or weaken the data and pause or stop
 * the views. The broadcast raster's scroll position is copied into the intent extras.
 */
package de.evlator.tvdirekt.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import de.evlator.epg.organizer.WatchItemManager;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.broadcast.BroadcastFactoryNG;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.broadcast.IBroadcastDataNGListener;
import de.evlator.tvdirekt.ui_tablet.AbstractBroadcastView;
import de.evlator.tvdirekt.ui_tablet.AbstractChannelView;
import de.evlator.tvdirekt.ui_tablet.AbstractHighlightBroadcastView;
import de.evlator.tvdirekt.ui_tablet.AbstractTimeView;

import dalvodex.tvdirekt.R;

/**
 * Subclasses must supply getMainFrameLayoutId, onRefreshRasters and onTrackRasters; the views stay
 * null when the main frame lacks them or they have another type.
 */
public abstract class AbstractBroadcastActivityTablet extends AbstractTabletKlackActivity {
	// broadcasts view/data
	protected AbstractBroadcastView aRasterBroadcastView;
	private View aRasterBroadcastProgressView;
	protected BroadcastDataNG aDataCurrentBroadcasts;
	/**
	 * Shows the broadcast progress view while the raster reports surface loading elements and
	 * hides it otherwise; it is only added, or called directly, when aRasterBroadcastView is
	 * non-null, which is why it does not check it.
	 */
	private final ViewTreeObserver.OnScrollChangedListener aDataBroadcastsScrollListener = new ViewTreeObserver.OnScrollChangedListener() {
		public void onScrollChanged() {
			if (aRasterBroadcastView.hasSurfaceLoadingElements()) {
				if (aRasterBroadcastProgressView != null) aRasterBroadcastProgressView.setVisibility(View.VISIBLE);
			} else {
				if (aRasterBroadcastProgressView != null) aRasterBroadcastProgressView.setVisibility(View.GONE);
			}
		}
	};
	/**
	 * Start shows the progress view and attaches the scroll listener, update re-evaluates it, and
	 * done or failed hide it and detach the listener; without a progress view, no scroll listener
	 * is attached at all.
	 */
	private final IBroadcastDataNGListener aDataBroadcastsListener = new IBroadcastDataNGListener() {
		public void onBroadcastDataStart(BroadcastDataNG pData) {
			if (aRasterBroadcastProgressView != null) {
				aRasterBroadcastProgressView.setVisibility(View.VISIBLE);
				if (aRasterBroadcastView != null) aRasterBroadcastView.getViewTreeObserver().addOnScrollChangedListener(aDataBroadcastsScrollListener); 
			}
		}
		public void onBroadcastDataUpdate(BroadcastDataNG pData) {
			if ((aRasterBroadcastProgressView != null) && (aRasterBroadcastView != null)) aDataBroadcastsScrollListener.onScrollChanged();
		}
		public void onBroadcastDataDone(BroadcastDataNG pData) {
			if (aRasterBroadcastProgressView != null) {
				aRasterBroadcastProgressView.setVisibility(View.GONE);
				if (aRasterBroadcastView != null) aRasterBroadcastView.getViewTreeObserver().removeOnScrollChangedListener(aDataBroadcastsScrollListener); 
			}
		}
		public void onBroadcastDataFailed(BroadcastDataNG pData, String pError, int pMode) {
			if (aRasterBroadcastProgressView != null) {
				aRasterBroadcastProgressView.setVisibility(View.GONE);
				if (aRasterBroadcastView != null) aRasterBroadcastView.getViewTreeObserver().removeOnScrollChangedListener(aDataBroadcastsScrollListener); 
			}
		}
	};
	// highlights view/data
	protected AbstractHighlightBroadcastView aRasterHighlightView;
	private View aRasterHighlightProgressView;
	private ImageView aRasterHighlightProgressBarView;
	protected BroadcastDataNG aDataCurrentHighlights;
	/**
	 * The highlight bar's image level runs from PROGRESS_START to PROGRESS_MAX + PROGRESS_START,
	 * so a load that has just begun still shows a small filled part.
	 */
	private static final int PROGRESS_MAX = 10000;
	private static final int PROGRESS_START = 500;
	private final ViewTreeObserver.OnScrollChangedListener aDataHighlightsScrollListener = new ViewTreeObserver.OnScrollChangedListener() {
		public void onScrollChanged() {
			if (aRasterHighlightView.hasSurfaceLoadingElements()) {
				if (aRasterHighlightProgressView != null) aRasterHighlightProgressView.setVisibility(View.VISIBLE);
			} else {
				if (aRasterHighlightProgressView != null) aRasterHighlightProgressView.setVisibility(View.GONE);
			}
		}
	};
	private final IBroadcastDataNGListener aDataHighlightsListener = new IBroadcastDataNGListener() {
		// Rows already done when this load started, so the bar measures only this load: with done
		// 20 at start, rowCount 120 and done 70 later, the level is 500 + 10000 * 50 / 100 = 5500.
		private int aDoneStart;
		public void onBroadcastDataStart(BroadcastDataNG pData) {
			if (aRasterHighlightProgressBarView != null) {
				aDoneStart = pData.done;
				// At start done equals aDoneStart, so the ratio is 0 and the level is
				// PROGRESS_START.
				final int lDoneRatio = PROGRESS_MAX * (pData.done - aDoneStart) / (pData.rowCount - aDoneStart);
				aRasterHighlightProgressBarView.setImageLevel(PROGRESS_START + lDoneRatio);
				aRasterHighlightProgressBarView.setVisibility(View.VISIBLE);
			}
			if (aRasterHighlightProgressView != null) {
				aRasterHighlightProgressView.setVisibility(View.VISIBLE);
				if (aRasterHighlightView != null) aRasterHighlightView.getViewTreeObserver().addOnScrollChangedListener(aDataHighlightsScrollListener); 
			}
		}
		public void onBroadcastDataUpdate(BroadcastDataNG pData) {
			if (aRasterHighlightProgressBarView != null) {
				final int lDoneRatio = PROGRESS_MAX * (pData.done - aDoneStart) / (pData.rowCount - aDoneStart);
				aRasterHighlightProgressBarView.setImageLevel(PROGRESS_START + lDoneRatio);
			}
			// Re-checks the progress view on each update, not only on scrolling.
			if (aRasterHighlightProgressView != null) aDataHighlightsScrollListener.onScrollChanged();
		}
		public void onBroadcastDataDone(BroadcastDataNG pData) {
			if (aRasterHighlightProgressBarView != null) {
				// The bar is set to full before hiding so it does not keep a partial level when
				// shown for the next load.
				aRasterHighlightProgressBarView.setImageLevel(PROGRESS_MAX + PROGRESS_START);
				aRasterHighlightProgressBarView.setVisibility(View.GONE);
			}
			if (aRasterHighlightProgressView != null) {
				aRasterHighlightProgressView.setVisibility(View.GONE);
				if (aRasterHighlightView != null) aRasterHighlightView.getViewTreeObserver().removeOnScrollChangedListener(aDataHighlightsScrollListener); 
			}
		}
		public void onBroadcastDataFailed(BroadcastDataNG pData, String pError, int pMode) {
			if (aRasterHighlightProgressBarView != null) {
				aRasterHighlightProgressBarView.setImageLevel(PROGRESS_MAX + PROGRESS_START);
				aRasterHighlightProgressBarView.setVisibility(View.GONE);
			}
			if (aRasterHighlightProgressView != null) {
				aRasterHighlightProgressView.setVisibility(View.GONE);
				if (aRasterHighlightView != null) aRasterHighlightView.getViewTreeObserver().removeOnScrollChangedListener(aDataHighlightsScrollListener); 
			}
		}
	};
	// others
	protected AbstractChannelView aRasterChannelView;
	protected AbstractTimeView aRasterTimeView;
	private WatchItemManager.WatchItemObserver aUserWatchItemsObserver;
	@Override
	protected void onCreate(Bundle pSavedInstanceState) {
		super.onCreate(pSavedInstanceState);
		// Each lookup keeps a view only if it has the expected type; anything else leaves the
		// field null.
		final View lMainFrame = getMainFrame();
		if (lMainFrame != null) {
			// broadcast section
			View lView = lMainFrame.findViewById(R.id.rasterBroadcastView);
			if (lView instanceof AbstractBroadcastView) aRasterBroadcastView = (AbstractBroadcastView)lView;
			// highlight section
			lView = lMainFrame.findViewById(R.id.rasterHighlightView);
			if (lView instanceof AbstractHighlightBroadcastView) aRasterHighlightView = (AbstractHighlightBroadcastView)lView;
			// time/channel elements
			lView = lMainFrame.findViewById(R.id.rasterTimeView);
			if (lView instanceof AbstractTimeView) aRasterTimeView = (AbstractTimeView)lView;
			lView = lMainFrame.findViewById(R.id.rasterChannelView);
			if (lView instanceof AbstractChannelView) aRasterChannelView = (AbstractChannelView)lView;
			// progress bars
			aRasterBroadcastProgressView = lMainFrame.findViewById(R.id.rasterBroadcastViewProgress);
			aRasterHighlightProgressView = lMainFrame.findViewById(R.id.rasterHighlightViewProgress);
			lView = lMainFrame.findViewById(R.id.rasterHighlightViewProgressBar);
			if (lView instanceof ImageView) aRasterHighlightProgressBarView = (ImageView)lView;
		}
		// watch item changes
		if (aRasterBroadcastView != null || aRasterHighlightView != null) {
			aUserWatchItemsObserver = new WatchItemManager.WatchItemObserver() {
				@Override
				public void onWatchItemsChanged() {
					// Redraws both rasters so their contents reflect the changed watch items, then
					// calls the subclass hook.
					if (aRasterBroadcastView != null) aRasterBroadcastView.invalidate();
					if (aRasterHighlightView != null) aRasterHighlightView.invalidate();
					AbstractBroadcastActivityTablet.this.onWatchItemsChanged();
				}
			};
		}
	}
	/**
	 * Empty by default; subclasses override it to react after both rasters were invalidated.
	 */
	protected void onWatchItemsChanged() {}
	@Override
	protected void setupLayout() {
		super.setupLayout();
		setMainFrame(getMainFrameLayoutId());
	}
	protected abstract int getMainFrameLayoutId();
	/**
	 * Saves the scroll position both in the bundle and in the intent, flagging the intent with
	 * "recreate"; nothing changes when no broadcast raster exists.
	 */
	@Override
	protected void onSaveInstanceState(Bundle pOutState) {
		final AbstractBroadcastView lRasterBroadcastView = aRasterBroadcastView;
		if (lRasterBroadcastView != null) {
			final int lScrollX = lRasterBroadcastView.getScrollX();
			final int lScrollY = lRasterBroadcastView.getScrollY();
			final Intent lIntent = getIntent();
			// Only both coordinates negative clear the extras; scroll (0, 240) is stored as
			// scrollX 0, scrollY 240 and recreate true.
			if (lScrollX < 0 && lScrollY < 0) {
				lIntent.removeExtra("recreate");
				lIntent.removeExtra("scrollY");
				lIntent.removeExtra("scrollX");
			} else {
				pOutState.putInt("scrollY", lScrollY);
				pOutState.putInt("scrollX", lScrollX);
				lIntent.putExtra("recreate", true);
				lIntent.putExtra("scrollY", lScrollY);
				lIntent.putExtra("scrollX", lScrollX);
			}
			setIntent(lIntent);
		}
		// The bundle entries are written before super saves the state.
		super.onSaveInstanceState(pOutState);
	}
	@Override
	protected void onRestoreInstanceState(Bundle pSavedInstanceState) {
		super.onRestoreInstanceState(pSavedInstanceState);
		// Missing keys default to -1, so a bundle without a position clears the extras as in
		// onSaveInstanceState.
		int lScrollY = pSavedInstanceState.getInt("scrollY", -1);
		int lScrollX = pSavedInstanceState.getInt("scrollX", -1);
		Intent lIntent = getIntent();
		if (lScrollY < 0 && lScrollX < 0) {
			lIntent.removeExtra("recreate");
			lIntent.removeExtra("scrollY");
			lIntent.removeExtra("scrollX");
		} else {
			lIntent.putExtra("recreate", true);
			lIntent.putExtra("scrollY", lScrollY);
			lIntent.putExtra("scrollX", lScrollX);
		}
		setIntent(lIntent);
	}
	@Override
	public void onRefresh() {
		super.onRefresh();
		BroadcastDataNG lOldBroadcasts = aDataCurrentBroadcasts;
		BroadcastDataNG lOldHighlights = aDataCurrentHighlights;
		onRefreshRasters();
		onTrackRasters();
		// Compared by reference, so data that is refreshed in place keeps its listener and is not
		// recycled.
		if (lOldHighlights != aDataCurrentHighlights) {
			if (lOldHighlights != null) {
				lOldHighlights.removeListener(aDataHighlightsListener);
				BroadcastFactoryNG.remove(lOldHighlights);
				// The listener was removed above, so it is called directly to hide the indicators
				// and detach the scroll listener before the old data is recycled.
				aDataHighlightsListener.onBroadcastDataDone(lOldHighlights);
				lOldHighlights.recycle();
			}
			if (aDataCurrentHighlights != null) {
				aDataCurrentHighlights.addListener(aDataHighlightsListener);
			}
		}
		if (lOldBroadcasts != aDataCurrentBroadcasts) {
			if (lOldBroadcasts != null) {
				lOldBroadcasts.removeListener(aDataBroadcastsListener);
				BroadcastFactoryNG.remove(lOldBroadcasts);
				aDataBroadcastsListener.onBroadcastDataDone(lOldBroadcasts);
				lOldBroadcasts.recycle();
			}
			if (aDataCurrentBroadcasts != null) {
				aDataCurrentBroadcasts.addListener(aDataBroadcastsListener);
			}
		}
		// Current data is enqueued on each refresh, whether it changed or not, highlights before
		// broadcasts.
		if (aDataCurrentHighlights != null) {
			BroadcastFactoryNG.enqueue(aDataCurrentHighlights);
		}
		if (aDataCurrentBroadcasts != null) {
			BroadcastFactoryNG.enqueue(aDataCurrentBroadcasts);
		}
	}
	protected abstract void onRefreshRasters();
	protected abstract void onTrackRasters();
	@Override
	protected void onStart() {
		super.onStart();
		if (aUserWatchItemsObserver != null) {
			WatchItemManager.registerObserver(aUserWatchItemsObserver);
		}
		// Data weakened in onStop is strengthened again when the activity becomes visible.
		if (aDataCurrentBroadcasts != null) aDataCurrentBroadcasts.strengthen();
		if (aDataCurrentHighlights != null) aDataCurrentHighlights.strengthen();
	}
	@Override
	protected void onStop() {
		// Dequeues each data object from BroadcastFactoryNG and weakens it; the fields stay set so
		// onStart and onRefresh can use them again.
		if (aDataCurrentBroadcasts != null) {
			BroadcastFactoryNG.remove(aDataCurrentBroadcasts);
			aDataCurrentBroadcasts.weaken();
		}
		if (aDataCurrentHighlights != null) {
			BroadcastFactoryNG.remove(aDataCurrentHighlights);
			aDataCurrentHighlights.weaken();
		}
		if (aUserWatchItemsObserver != null) {
			WatchItemManager.unregisterObserver(aUserWatchItemsObserver);
		}
		if (aRasterBroadcastView != null) aRasterBroadcastView.stop();
		if (aRasterHighlightView != null) aRasterHighlightView.stop();
		// super.onStop runs last, after the data, observer and views were stopped.
		super.onStop();
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Views are paused after super.onPause and resumed before super.onResume.
		if (aRasterBroadcastView != null) aRasterBroadcastView.pause();
		if (aRasterHighlightView != null) aRasterHighlightView.pause();
	}
	@Override
	protected void onResume() {
		if (aRasterBroadcastView != null) aRasterBroadcastView.resume();
		if (aRasterHighlightView != null) aRasterHighlightView.resume();
		super.onResume();
	}
	@Override
	protected void onDestroy() {
		// Data is removed from the factory before being recycled, and the fields are cleared so no
		// later call reaches recycled data.
		if (aDataCurrentBroadcasts != null) {
			BroadcastFactoryNG.remove(aDataCurrentBroadcasts);
			aDataCurrentBroadcasts.recycle();
			aDataCurrentBroadcasts = null;
		}
		if (aDataCurrentHighlights != null) {
			BroadcastFactoryNG.remove(aDataCurrentHighlights);
			aDataCurrentHighlights.recycle();
			aDataCurrentHighlights = null;
		}
		super.onDestroy();
	}
	/*
	 * events
	 */
	@Override
	protected void onMoreFrameContentHidden(View pContentView) {
		super.onMoreFrameContentHidden(pContentView);
		// Only hiding the broadcast details panel clears the focus in both rasters.
		if (pContentView.getId() == R.id.broadcast_details) {
			if (aRasterBroadcastView != null) {
				aRasterBroadcastView.clearFocused();
			}
			if (aRasterHighlightView != null) {
				aRasterHighlightView.clearFocused();
			}
		}
	}
	/**
	 * Shows the details of a broadcast and focuses its marker in the raster it came from.
	 * @param pBroadcast the broadcast to show
	 * @param pMarker the marker element of the broadcast or null
	 */
	public void onBroadcastClicked(BroadcastNG pBroadcast, AbstractBroadcastView.BroadcastMarker pMarker) {
		// Nothing changes when onShowDetails returns false; a marker from neither raster leaves
		// the focus as it is.
		if (onShowDetails(pBroadcast, pMarker)) {
			if (pMarker == null) {
				if (aRasterBroadcastView != null) {
					aRasterBroadcastView.clearFocused();
				}
				if (aRasterHighlightView != null) {
					aRasterHighlightView.clearFocused();
				}
			} else if (pMarker.source == aRasterBroadcastView) {
				if (aRasterHighlightView != null) {
					aRasterHighlightView.clearFocused();
				}
				aRasterBroadcastView.setFocused(pMarker);
				// Scrolling is posted to run on a later pass of the view's message queue rather
				// than at once.
				aRasterBroadcastView.post(new Runnable() {
					public void run() {
						aRasterBroadcastView.scrollToFocused();
					}
				});
			} else if (pMarker.source == aRasterHighlightView) {
				if (aRasterBroadcastView != null) {
					aRasterBroadcastView.clearFocused();
				}
				aRasterHighlightView.setFocused(pMarker);
				aRasterHighlightView.post(new Runnable() {
					public void run() {
						aRasterHighlightView.scrollToFocused();
					}
				});
			}
		}
	}
	@Override
	protected String getCurrentTrackHint() {
		// Builds the tracking hint from the toString of each current data object, labelled LIST
		// and HIGHLIGHTS; returns null when neither exists.
		if (aDataCurrentBroadcasts != null && aDataCurrentHighlights != null) {
			return "LIST:\n"+aDataCurrentBroadcasts.toString()+"\nHIGHLIGHTS:\n"+aDataCurrentHighlights.toString();
		} else if (aDataCurrentBroadcasts != null) {
			return "LIST:\n"+aDataCurrentBroadcasts.toString();
		} else if (aDataCurrentHighlights != null)  {
			return "HIGHLIGHTS:\n"+aDataCurrentHighlights.toString();
		}
		return null;
	}
	@Override
	public void onEnabledChanged() {
		// ads came or went: the raster's slots are asked anew
		if (aRasterBroadcastView != null) {
			// Drops the raster's ads and requests a new layout so its slots are laid out again,
			// before super handles the change.
			aRasterBroadcastView.clearAds();
			aRasterBroadcastView.requestLayout();
		}
		super.onEnabledChanged();
	}
}
