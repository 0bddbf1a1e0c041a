/*
 * Base activity for screens that show a broadcast raster: it binds the broadcast, time, channel
 * and progress views from the main frame and drives one current BroadcastDataNG through loading,
 * listening and release. onRefresh lets subclasses rebuild the rasters, which may swap
 * aDataCurrentBroadcasts, then moves the listener from the old data to the new one, recycles the
 * old and enqueues the current one with BroadcastFactoryNG. The data listener shows the progress
 * view while loading and hides it when loading ends or fails; meanwhile a scroll listener shows it
 * only while the raster reports loading elements. Scroll offsets are mirrored into the intent
 * extras so a recreated activity can pick them up.
 */
package de.evlator.tvdirekt.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;

import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.broadcast.BroadcastFactoryNG;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.broadcast.IBroadcastDataNGListener;
import de.evlator.tvdirekt.ui.AbstractBroadcastView;
import de.evlator.tvdirekt.ui.AbstractChannelView;
import de.evlator.tvdirekt.ui.AbstractTimeView;
import de.evlator.engine.util.Log;

import dalvodex.tvdirekt.R;

abstract public class AbstractBroadcastActivty extends AbstractPhoneKlackActivity {

	private static final int PROGRESS_START = 500;
	private static final int PROGRESS_MAX = 10000;

	protected AbstractBroadcastView<?> aRasterBroadcastView;
	protected AbstractTimeView aRasterTimeView;
	protected AbstractChannelView aRasterChannelView;
	private View aRasterBroadcastProgressView;
	protected BroadcastDataNG aDataCurrentBroadcasts;

	@Override
	protected void onCreate(final Bundle aSavedInstanceState) {
		super.onCreate(aSavedInstanceState);

		// Each view is bound only if the main frame exists and the id resolves to the expected
		// type; otherwise the field stays null, which is why later code checks these fields before
		// use.
		final View aLayout = getMainFrame();
		if (aLayout != null) {
			final View aView1 = aLayout.findViewById(R.id.rasterBroadcastView);
			if (aView1 instanceof AbstractBroadcastView<?>) {
				aRasterBroadcastView = (AbstractBroadcastView<?>)aView1;
			}

			final View aView2 = aLayout.findViewById(R.id.rasterTimeView);
			if (aView2 instanceof AbstractTimeView) {
				aRasterTimeView = (AbstractTimeView)aView2;
			}

			final View aView3 = aLayout.findViewById(R.id.rasterChannelView);
			if (aView3 instanceof AbstractChannelView) {
				aRasterChannelView = (AbstractChannelView)aView3;
			}

			aRasterBroadcastProgressView = aLayout.findViewById(R.id.rasterBroadcastViewProgress);

			final View aCornerView = aLayout.findViewById(R.id.on_corner_click_view);
			if (aCornerView != null) {
				aCornerView.setOnClickListener(this::onCornerClicked);
			}
		}
	}

	@Override
	protected void setupLayout() {
		super.setupLayout();
		// The main frame comes from the subclass's layout id, and onCreate looks up all raster
		// views inside this frame.
		setMainFrame(getMainFrameLayoutId());
	}

	/** returns the resource ID of the layout that should be used with this class */
	abstract protected int getMainFrameLayoutId();

	/**
	 * Hook for a fully loaded result with no rows; the default only logs.
	 */
	protected void onEmptyResult() {
		Log.d(this, ".onEmptyResult()");
	}

	/**
	 * Hook for a fully loaded result with at least one row; the default does nothing.
	 */
	protected void onBroadcastResult() {
	}

	@Override
	protected void onSaveInstanceState(final Bundle aSavedInstanceState) {
		if (aRasterBroadcastView != null) {
			final int nScrollX = aRasterBroadcastView.getScrollX();
			final int nScrollY = aRasterBroadcastView.getScrollY();

			final Intent aIntent = getIntent();
			// Extras are cleared only when both offsets are negative; for example scrollX 0 and
			// scrollY 120 are stored in the bundle and in the intent with recreate set to true.
			if ((nScrollX < 0) && (nScrollY < 0)) {
				aIntent.removeExtra("recreate");
				aIntent.removeExtra("scrollY");
				aIntent.removeExtra("scrollX");
			}
			else {
				aSavedInstanceState.putInt("scrollY", nScrollY);
				aSavedInstanceState.putInt("scrollX", nScrollX);
				aIntent.putExtra("recreate", true);
				aIntent.putExtra("scrollY", nScrollY);
				aIntent.putExtra("scrollX", nScrollX);
			}
			setIntent(aIntent);
		}

		super.onSaveInstanceState(aSavedInstanceState);
	}

	@Override
	protected void onRestoreInstanceState(final Bundle aSavedInstanceState) {
		super.onRestoreInstanceState(aSavedInstanceState);

		// A missing key yields -1, so a bundle without offsets takes the branch that clears the
		// extras.
		final int nScrollY = aSavedInstanceState.getInt("scrollY", -1);
		final int nScrollX = aSavedInstanceState.getInt("scrollX", -1);

		final Intent aIntent = getIntent();
		if ((nScrollY < 0) && (nScrollX < 0)) {
			aIntent.removeExtra("recreate");
			aIntent.removeExtra("scrollY");
			aIntent.removeExtra("scrollX");
		}
		else {
			aIntent.putExtra("recreate", true);
			aIntent.putExtra("scrollY", nScrollY);
			aIntent.putExtra("scrollX", nScrollX);
		}
		setIntent(aIntent);
	}

	@Override
	public void onRefresh() {
		super.onRefresh();

		// The old data is captured before onRefreshRasters because the subclass may assign a new
		// object during that call.
		final BroadcastDataNG aBroadcastsOld = aDataCurrentBroadcasts;

		// (re)create rasters
		onRefreshRasters();

		// track rasters
		onTrackRasters();

		if (aBroadcastsOld != aDataCurrentBroadcasts) {
			if (aBroadcastsOld != null) {
				aBroadcastsOld.removeListener(aDataBroadcastsListener);
				BroadcastFactoryNG.remove(aBroadcastsOld);
				// Calling the done callback on the old data hides the progress view and detaches
				// the scroll listener; its result hooks do not fire because the old data is no
				// longer the current one.
				aDataBroadcastsListener.onBroadcastDataDone(aBroadcastsOld);
				aBroadcastsOld.recycle();
			}

			if (aDataCurrentBroadcasts != null) {
				aDataCurrentBroadcasts.addListener(aDataBroadcastsListener);
			}
		}

		if (aDataCurrentBroadcasts != null) {
			// now refresh the data
			BroadcastFactoryNG.enqueue(aDataCurrentBroadcasts);

			Log.d(this, ".onRefresh() " + aDataCurrentBroadcasts.rowCount + " / " + aDataCurrentBroadcasts.done);

			// Data that is already complete when refreshed gets no done callback from this
			// refresh, so an empty result is reported here, e.g. rowCount 0, done 0 and no rows.
			if ((aDataCurrentBroadcasts.done == aDataCurrentBroadcasts.rowCount) && (aDataCurrentBroadcasts.rows.length == 0)) {
				onEmptyResult();
			}
		}
	}

	abstract protected void onRefreshRasters();

	abstract protected void onTrackRasters();

	@Override
	protected void onStart() {
		super.onStart();

		if (aDataCurrentBroadcasts != null) {
			// Strengthened on start and weakened in onStop, so the two calls stay paired across
			// the visible lifetime.
			aDataCurrentBroadcasts.strengthen();
		}
	}

	@Override
	protected void onStop() {
		if (aDataCurrentBroadcasts != null) {
			// Stopping only dequeues and weakens the data; it is enqueued again on the next
			// onRefresh, not in onStart.
			BroadcastFactoryNG.remove(aDataCurrentBroadcasts);
			aDataCurrentBroadcasts.weaken();
		}

		super.onStop();
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (aRasterBroadcastView != null) {
			aRasterBroadcastView.pause();
		}
	}

	@Override
	protected void onResume() {
		if (aRasterBroadcastView != null) {
			aRasterBroadcastView.resume();
		}

		super.onResume();
	}

	@Override
	protected void onDestroy() {
		if (aDataCurrentBroadcasts != null) {
			BroadcastFactoryNG.remove(aDataCurrentBroadcasts);
			// Cleared after recycling so that nothing later in this activity uses the recycled
			// data.
			aDataCurrentBroadcasts.recycle();
			aDataCurrentBroadcasts = null;
		}
		super.onDestroy();
	}

	private IBroadcastDataNGListener aDataBroadcastsListener = new IBroadcastDataNGListener() {
		@Override
		public void onBroadcastDataFailed(final BroadcastDataNG aData, final String aMessage, final int nMessageId) {
			// hide progressbar on failure
			if (aRasterBroadcastProgressView != null) {
				aRasterBroadcastProgressView.setVisibility(View.GONE);
				aRasterBroadcastView.getViewTreeObserver().removeOnScrollChangedListener(aDataBroadcastsScrollListener);
			}

			setShortMessage(aMessage);
		}

		@Override
		public void onBroadcastDataDone(final BroadcastDataNG aData) {
			// hide progressbar after loading
			if (aRasterBroadcastProgressView != null) {
				aRasterBroadcastProgressView.setVisibility(View.GONE);
				aRasterBroadcastView.getViewTreeObserver().removeOnScrollChangedListener(aDataBroadcastsScrollListener);
			}

			// Result hooks run only for the current data and only once every row is done.
			if ((aData == aDataCurrentBroadcasts) && (aData.rowCount == aData.done)) {
				if (aData.rows.length == 0) {
					onEmptyResult();
				}
				else {
					onBroadcastResult();
				}
			}
		}

		private int aDoneStart;

		@Override
		public void onBroadcastDataStart(final BroadcastDataNG aData) {
			// show progressbar while loading
			if (aRasterBroadcastProgressView != null) {
				aRasterBroadcastProgressView.setVisibility(View.VISIBLE);
				// While loading, scrolling re-evaluates whether the progress view should stay
				// visible.
				aRasterBroadcastView.getViewTreeObserver().addOnScrollChangedListener(aDataBroadcastsScrollListener);
			}
		}

		@Override
		public void onBroadcastDataUpdate(final BroadcastDataNG aData) {
			if (aRasterBroadcastProgressView != null) {
				// Each data update runs the same visibility check as a scroll.
				aDataBroadcastsScrollListener.onScrollChanged();
			}
		}
	};

	private ViewTreeObserver.OnScrollChangedListener aDataBroadcastsScrollListener = new ViewTreeObserver.OnScrollChangedListener() {
		@Override
		public void onScrollChanged() {
			// The progress view stays visible only while the raster still has elements loading on
			// its visible surface.
			if (aRasterBroadcastView.hasSurfaceLoadingElements()) {
				aRasterBroadcastProgressView.setVisibility(View.VISIBLE);
			}
			else {
				aRasterBroadcastProgressView.setVisibility(View.GONE);
			}
		}
	};

	public void onBroadcastClicked(final BroadcastNG aBroadcast, final AbstractBroadcastView.BroadcastMarker aMarker) {
		// Details open only when testTimeRemoteUsable accepts the broadcast time; the current data
		// is handed over along with the broadcast id.
		if (testTimeRemoteUsable(aBroadcast.time)) {
			ProgramDetailActivity.startActivity(this, aBroadcast.id, aDataCurrentBroadcasts);
		}
	}

	@Override
	protected String getCurrentTrackHint() {

		if(aDataCurrentBroadcasts != null) {
			// The track hint is the current data's string form, prefixed with "LIST:" on its own
			// line; without data there is no hint.
			return "LIST:\n" + aDataCurrentBroadcasts.toString();
		}

		return null;
	}

	public void onCornerClicked(View v) {
		// Removes the channel, genre and timeUsed extras from the intent, then refreshes, so the
		// refresh runs without those filters.
		final Intent aIntent = getIntent();
		aIntent.removeExtra("channel");
		aIntent.removeExtra("genre");
		aIntent.removeExtra("timeUsed");
		doRefresh();
	}

	@Override
	protected void setupStickyBanner() {
		super.setupStickyBanner();
		// The raster is registered with the sticky footer container only when both exist.
		if(stickyFooterAdContainer != null && aRasterBroadcastView != null) {
			stickyFooterAdContainer.addDelegateView(aRasterBroadcastView);
		}
	}
}
