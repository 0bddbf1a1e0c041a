/*
 * Tablet screen that shows highlight broadcasts in a raster for a chosen day. onCreate fills both
 * time selectors (landscape and portrait) from the session's date adapter and makes both
 * channel-group labels inert, since this view has no group choice. onRefreshRasters reuses the
 * loaded highlights while the requested time is on the same local day and otherwise loads them
 * again. It then applies a saved scroll position once after recreation.
 */
package de.evlator.tvdirekt.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import de.evlator.gong.model.KlackViewEnum;
import de.evlator.gong.model.Time;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.tvdirekt.model.session.Session;
import de.evlator.ui.util.ViewUtil;
import de.evlator.tvdirekt.util.CalendarUtil;

import dalvodex.tvdirekt.R;

public class HighlightsActivityTablet extends AbstractBroadcastActivityTablet {

  @Override
  protected void onCreate(Bundle aSavedInstanceState) {
    super.onCreate(aSavedInstanceState);
    
    AdapterView timeSpinner = ViewUtil.findViewByClass(findViewById(R.id.klack_time), AdapterView.class);
    
    if (timeSpinner != null) timeSpinner.setAdapter(Session.getInstance().getDateAdapter());
    
    timeSpinner = ViewUtil.findViewByClass(findViewById(R.id.klack_time_port), AdapterView.class);
    
    if (timeSpinner != null) timeSpinner.setAdapter(Session.getInstance().getDateAdapter());
    
    View groupView = findViewById(R.id.textChannelGroupSelected);
    groupView.setClickable(false);
    groupView.setOnClickListener(null);

    groupView = findViewById(R.id.textChannelGroupSelectedPort);
    groupView.setClickable(false);
    groupView.setOnClickListener(null);
  }
  
  @Override
  public KlackViewEnum getCurrentKlackView() {
    return KlackViewEnum.highlights;
  }
  
  @Override
  protected void onRefreshRasters() {
    int time = getIntent().getIntExtra("time", (int) (System.currentTimeMillis() / 1000L));

    // Cached data from another local day is discarded, so the next step loads highlights for the
    // requested day.
    if (aDataCurrentBroadcasts != null && !aDataCurrentBroadcasts.isSameLocalDay(time))
      aDataCurrentBroadcasts = null;
    
    if (aDataCurrentBroadcasts == null) {
      aDataCurrentBroadcasts = BroadcastDataNG.obtainHighlights(time);
      aRasterBroadcastView.setData(aDataCurrentBroadcasts);
    }
    
    if (aRasterBroadcastView != null) {
      Intent intent = getIntent();
      boolean recreate = intent.getBooleanExtra("recreate", false);
      // The scroll and recreate extras are removed after being read, so the saved position is
      // applied only on the first refresh after recreation.
      int scrollY = intent.getIntExtra("scrollY", -1);
      intent.removeExtra("scrollY");
      intent.removeExtra("recreate");
      
      if (recreate) aRasterBroadcastView.scrollToCoords(-1, scrollY);
    }
  }
  
  @Override
  protected void onTrackRasters() {
    trackCurrentPageView("Tipps");
  }
  
  @Override
  public void onRefresh() {
    super.onRefresh();
  }
  
  @Override
  protected CharSequence formatDateTimeSelection(int aDay, Time aTime) {
    return CalendarUtil.formatDaySelection(this, aDay, aTime);
  }
  
  @Override
  protected int getMainFrameLayoutId() {
    return R.layout.mainframe_highlights;
  }
}
