/*
 * Base activity for screens that show a raster of broadcasts beside time and channel views, all
 * driven by one BroadcastDataNG load. onCreate picks the raster views out of the main frame.
 * onRefresh lets subclasses rebuild the rasters, which may replace aDataCurrentBroadcasts, moves
 * the listener from the old data to the new, and enqueues the data with BroadcastFactoryNG. The
 * listener shows a progress view while loading and, once all rows are done, calls onEmptyResult or
 * onBroadcastResult. Lifecycle methods strengthen, weaken, remove and recycle the data, and scroll
 * offsets are copied into the intent extras across recreation.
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

import java.util.ArrayList;

public abstract class AbstractBroadcastActivity extends AbstractPhoneKlackActivity
{
  private static final int PROGRESS_MAX = 10000;

  private static final int PROGRESS_START = 500;

  /**
   * The data set now shown; subclasses may replace it in onRefreshRasters or onTrackRasters, and
   * onRefresh then moves the listener to the new one.
   */
  protected BroadcastDataNG aDataCurrentBroadcasts;

  /**
   * Found by id in onCreate and null if the layout has no such view, so every use checks it first.
   */
  private View aRasterBroadcastProgressView;

  protected AbstractBroadcastView<?> aRasterBroadcastView;

  protected AbstractChannelView aRasterChannelView;

  protected AbstractTimeView aRasterTimeView;

  /**
   * While registered, each scroll shows the progress view only if the raster still has loading
   * elements in its visible surface.
   */
  private final ViewTreeObserver.OnScrollChangedListener aDataBroadcastsScrollListener = new ViewTreeObserver.OnScrollChangedListener()
  {
    public void onScrollChanged()
    {
      if (aRasterBroadcastProgressView != null)
      {
        // Reached only when the raster view exists, because the listener is added through that
        // view's tree observer and the update callback checks it first.
        if (aRasterBroadcastView.hasSurfaceLoadingElements())
        {
          aRasterBroadcastProgressView.setVisibility(View.VISIBLE);
        }
        else
        {
          aRasterBroadcastProgressView.setVisibility(View.GONE);
        }
      }
    }
  };

  private final IBroadcastDataNGListener aDataBroadcastsListener = new IBroadcastDataNGListener()
  {
    private int aDoneStart;

    public void onBroadcastDataStart(final BroadcastDataNG broadcastData)
    {
      if (aRasterBroadcastProgressView != null)
      {
        aRasterBroadcastProgressView.setVisibility(View.VISIBLE);
        if (aRasterBroadcastView != null)
        {
          // Added here and removed on done or failure, so scrolling re-checks progress only while
          // a load is running.
          aRasterBroadcastView.getViewTreeObserver().addOnScrollChangedListener(aDataBroadcastsScrollListener);

        }
      }
    }

    public void onBroadcastDataUpdate(final BroadcastDataNG broadcastData)
    {
      if ((aRasterBroadcastProgressView != null) && (aRasterBroadcastView != null))
      {
        // Reuses the scroll check so each data update hides the progress view once nothing visible
        // is still loading.
        aDataBroadcastsScrollListener.onScrollChanged();
      }
    }

    public void onBroadcastDataDone(final BroadcastDataNG broadcastData)
    {
      if (aRasterBroadcastProgressView != null)
      {
        aRasterBroadcastProgressView.setVisibility(View.GONE);
        if (aRasterBroadcastView != null)
        {
          aRasterBroadcastView.getViewTreeObserver().removeOnScrollChangedListener(aDataBroadcastsScrollListener);
        }
      }
      // Events from a data set that is no longer current only reset the progress view; results are
      // reported for the current one only.
      if (broadcastData == aDataCurrentBroadcasts)
      {
        // Results fire only when every row is done: rowCount 12 with done 12 reports, while done
        // 11 reports nothing.
        if (broadcastData.rowCount == broadcastData.done)
        {
          if (broadcastData.rows.length == 0)
          {
            onEmptyResult();
          }
          else
          {
            onBroadcastResult();
          }

        }

      }
    }

    public void onBroadcastDataFailed(final BroadcastDataNG broadcastData, final String message, final int scope)
    {
      if (aRasterBroadcastProgressView != null)
      {
        aRasterBroadcastProgressView.setVisibility(View.GONE);
        if (aRasterBroadcastView != null)
        {
          aRasterBroadcastView.getViewTreeObserver().removeOnScrollChangedListener(aDataBroadcastsScrollListener);
        }
      }
      setShortMessage(message);
    }
  };

  @Override
  protected void onCreate(final Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // Each view is checked by type, so a layout that lacks one leaves its field null.
    final View aMainFrame = getMainFrame();
    if (aMainFrame != null)
    {
      View aView = aMainFrame.findViewById(R.id.rasterBroadcastView);
      if (aView instanceof AbstractBroadcastView<?>)
      {
        aRasterBroadcastView = (AbstractBroadcastView<?>) aView;
      }
      aView = aMainFrame.findViewById(R.id.rasterTimeView);
      if (aView instanceof AbstractTimeView)
      {
        aRasterTimeView = (AbstractTimeView) aView;
      }
      aView = aMainFrame.findViewById(R.id.rasterChannelView);
      if (aView instanceof AbstractChannelView)
      {
        aRasterChannelView = (AbstractChannelView) aView;
      }
      aRasterBroadcastProgressView = aMainFrame.findViewById(R.id.rasterBroadcastViewProgress);

      final View onCornerClickView = aMainFrame.findViewById(R.id.on_corner_click_view);
      if (onCornerClickView != null)
      {
        onCornerClickView.setOnClickListener(this::onCornerClicked);
      }
    }
  }

  @Override
  protected void setupLayout()
  {
    super.setupLayout();

    // The layout id comes from the subclass through getMainFrameLayoutId.
    setMainFrame(getMainFrameLayoutId());
  }

  protected abstract int getMainFrameLayoutId();

  /**
   * Callback für leeres result
   */
  protected void onEmptyResult()
  {
    Log.d(this, ".onEmptyResult()");
  }

  @Override
  protected void onSaveInstanceState(final Bundle outState)
  {
    if (aRasterBroadcastView != null)
    {
      final int scrollX = aRasterBroadcastView.getScrollX();
      final int scrollY = aRasterBroadcastView.getScrollY();
      final Intent aIntent = getIntent();

      // Both offsets negative means no position, and the recreate extras are cleared. Otherwise,
      // for scrollX 0 and scrollY 240, the values go both into the bundle and into the intent, so
      // a recreated screen can read them from either.
      if ((scrollX < 0) && (scrollY < 0))
      {
        aIntent.removeExtra("recreate");
        aIntent.removeExtra("scrollY");
        aIntent.removeExtra("scrollX");
      }
      else
      {
        outState.putInt("scrollY", scrollY);
        outState.putInt("scrollX", scrollX);
        aIntent.putExtra("recreate", true);
        aIntent.putExtra("scrollY", scrollY);
        aIntent.putExtra("scrollX", scrollX);
      }

      setIntent(aIntent);
    }
    super.onSaveInstanceState(outState);
  }

  /**
   * @see android.app.Activity#onRestoreInstanceState(android.os.Bundle)
   */
  @Override
  protected void onRestoreInstanceState(final Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
    // -1 marks a missing value, so a bundle without offsets clears the recreate extras.
    final int scrollY = savedInstanceState.getInt("scrollY", -1);
    final int scrollX = savedInstanceState.getInt("scrollX", -1);
    final Intent aIntent = getIntent();

    if ((scrollY < 0) && (scrollX < 0))
    {
      aIntent.removeExtra("recreate");
      aIntent.removeExtra("scrollY");
      aIntent.removeExtra("scrollX");
    }
    else
    {
      aIntent.putExtra("recreate", true);
      aIntent.putExtra("scrollY", scrollY);
      aIntent.putExtra("scrollX", scrollX);
    }

    setIntent(aIntent);
  }

  @Override
  public void onRefresh()
  {
    super.onRefresh();

    // Kept so data replaced by the raster callbacks can be detached and freed below.
    final BroadcastDataNG aOldData = aDataCurrentBroadcasts;

    onRefreshRasters();
    onTrackRasters();

    // the rasters may have replaced the current data; release the old one
    if (aOldData != aDataCurrentBroadcasts)
    {
      if (aOldData != null)
      {
        aOldData.removeListener(aDataBroadcastsListener);
        BroadcastFactoryNG.remove(aOldData);

        // Called directly after removing the listener to hide the progress view and drop the
        // scroll listener; since aOldData is no longer current, no result callback fires.
        aDataBroadcastsListener.onBroadcastDataDone(aOldData);
        aOldData.recycle();
      }

      if (aDataCurrentBroadcasts != null)
      {
        aDataCurrentBroadcasts.addListener(aDataBroadcastsListener);
      }
    }

    if (aDataCurrentBroadcasts != null)
    {
      // Enqueued on every refresh, even when the data set did not change.
      BroadcastFactoryNG.enqueue(aDataCurrentBroadcasts);
      Log.d(this, ".onRefresh() " + aDataCurrentBroadcasts.rowCount + " / " + aDataCurrentBroadcasts.done);
      // A data set that is already complete with zero rows reports empty here; a complete
      // non-empty set gets no onBroadcastResult call from this method.
      if (aDataCurrentBroadcasts.done == aDataCurrentBroadcasts.rowCount)
      {
        if (aDataCurrentBroadcasts.rows.length == 0)
        {
          onEmptyResult();
        }
      }
    }
  }

  protected abstract void onRefreshRasters();

  protected abstract void onTrackRasters();

  @Override
  protected void onStart()
  {
    super.onStart();
    if (aDataCurrentBroadcasts != null)
    {
      // Paired with weaken in onStop, around the visible part of the lifecycle.
      aDataCurrentBroadcasts.strengthen();
    }
  }

  @Override
  protected void onStop()
  {
    if (aDataCurrentBroadcasts != null)
    {
      // Taken out of the factory while stopped; the next onRefresh enqueues it again.
      BroadcastFactoryNG.remove(aDataCurrentBroadcasts);
      aDataCurrentBroadcasts.weaken();
    }

    super.onStop();
  }

  @Override
  protected void onPause()
  {
    super.onPause();

    if (aRasterBroadcastView != null)
    {
      // Pausing and resuming the raster follow the activity's pause and resume.
      aRasterBroadcastView.pause();
    }
  }

  @Override
  protected void onResume()
  {
    if (aRasterBroadcastView != null)
    {
      aRasterBroadcastView.resume();
    }

    super.onResume();
  }

  @Override
  protected void onDestroy()
  {
    if (aDataCurrentBroadcasts != null)
    {
      BroadcastFactoryNG.remove(aDataCurrentBroadcasts);
      aDataCurrentBroadcasts.recycle();
      // Cleared so that later calls find no data to release again.
      aDataCurrentBroadcasts = null;
    }

    super.onDestroy();
  }

  /**
   * Callback des BroadcastView
   */
  public void onBroadcastClicked(final BroadcastNG aBroadcast, final AbstractBroadcastView.BroadcastMarker aBroadcastMarker)
  {
    // The detail screen opens only when testTimeRemoteUsable accepts the broadcast's time, and it
    // gets the current data set along with the id.
    if (testTimeRemoteUsable(aBroadcast.time))
    {
      ProgramDetailActivity.startActivity(this, aBroadcast.id, aDataCurrentBroadcasts);
    }
  }

  @Override
  protected String getCurrentTrackHint()
  {
    if (aDataCurrentBroadcasts != null)
    {
      // The current data's text, prefixed with "LIST:", is the track hint; without data the hint
      // is null.
      return "LIST:\n" + aDataCurrentBroadcasts.toString();
    }
    return null;
  }

  /**
   * Eckenklick: setzt Kanal-, Genre- und Zeitauswahl zurück und aktualisiert
   */
  public void onCornerClicked(final View view)
  {
    // The channel, genre and time selections are removed from the intent before doRefresh, so the
    // refresh runs without them.
    final Intent aIntent = getIntent();
    aIntent.removeExtra("channel");
    aIntent.removeExtra("genre");
    aIntent.removeExtra("timeUsed");

    doRefresh();
  }

  protected void onBroadcastResult()
  {
  }

  @Override
  protected void setupStickyBanner()
  {
    super.setupStickyBanner();

    if (stickyFooterAdContainer != null)
    {
      // If the layout has this root it is the only delegate; otherwise whichever of the broadcast
      // and channel rasters exist are used.
      final View mainframe = findViewById(R.id.mainframe_overview_root);
      if (mainframe != null)
      {
        stickyFooterAdContainer.addDelegateView(mainframe);
      }
      else
      {
        ArrayList<View> views = new ArrayList<>();
        if (aRasterBroadcastView != null)
        {
          views.add(aRasterBroadcastView);
        }
        if (aRasterChannelView != null)
        {
          views.add(aRasterChannelView);
        }
        stickyFooterAdContainer.setDelegateViews(views);
      }
    }
  }

  @Override
  public void onEnabledChanged()
  {
    // ads came or went: the raster's slots are asked anew
    if (aRasterBroadcastView != null)
    {
      // Clearing the ads and requesting a layout makes the raster fill its ad slots again.
      aRasterBroadcastView.clearAds();
      aRasterBroadcastView.requestLayout();
    }
    super.onEnabledChanged();
  }
}
