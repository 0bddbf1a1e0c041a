/*
 * Tablet planner screen's raster hook: on each refresh it rebuilds broadcast objects from the
 * watch items and compares their ids, in order, with those of the data already shown. Only when
 * they differ does it fetch new details and hand them to the raster view. A change of the watch
 * items triggers that refresh through doRefresh.
 */
package de.evlator.tvdirekt.app;

import org.json.JSONObject;

import java.util.Arrays;

import de.evlator.epg.organizer.WatchItemManager;
import de.evlator.gong.model.KlackViewEnum;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.broadcast.SubBroadcastNG;

import dalvodex.tvdirekt.R;

/**
 * Tablet TV planner: the remembered broadcasts, one tile a row, in the raster's
 * RememberBroadcastView; a tap shows the details beside them.
 */
public class TVPlanerActivityTablet extends AbstractBroadcastActivityTablet {

	@Override
	public KlackViewEnum getCurrentKlackView() {
		return KlackViewEnum.tvplaner;
	}

	@Override
	protected int getMainFrameLayoutId() {
		return R.layout.mainframe_tvplaner;
	}

	/** Loads the remembered broadcasts again when the planner's items changed. */
	@Override
	protected void onRefreshRasters() {
		final JSONObject[] items = WatchItemManager.getItems(this);
		final SubBroadcastNG[] broadcasts = new SubBroadcastNG[items.length];
		final long[] ids = new long[items.length];
		for (int i = 0; i < items.length; i++) {
			broadcasts[i] = new SubBroadcastNG(items[i]);
			ids[i] = broadcasts[i].id;
		}
		// The ids are compared element by element in order, so a reordered list also counts as
		// changed. For example, ids {5,7} against shown {7,5} reload the details. Null data always
		// loads.
		if (aDataCurrentBroadcasts == null || !Arrays.equals(ids, aDataCurrentBroadcasts.broadcastIds)) {
			aDataCurrentBroadcasts = BroadcastDataNG.obtainDetails(broadcasts);
			if (aRasterBroadcastView != null) {
				aRasterBroadcastView.setData(aDataCurrentBroadcasts);
			}
		}
	}

	@Override
	protected void onWatchItemsChanged() {
		doRefresh();
	}

	@Override
	protected void onTrackRasters() {
		trackCurrentPageView("TV-Planer");
	}
}
