/*
 * Shows a swipeable image gallery for one broadcast, with ad pages mixed in when there are enough
 * images. The first refresh finds no cached URL list in the intent, so it builds a request from
 * the broadcast id and starts GalleryLoadTask. The task turns the JSON reply into full image URLs,
 * inserts ad markers, and stores the list in the intent before refreshing again. That second
 * refresh hands the cached list to the pager, so it is not loaded again. Images are kept in a
 * temporary directory that lives as long as the activity.
 */
package de.evlator.tvdirekt.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import de.evlator.ads.AdsFactory;
import de.evlator.gong.app.AbstractEPGActivity;
import de.evlator.gong.model.AbstractAppConfig;
import de.evlator.base.util.FileManager;
import de.evlator.base.util.StreamUtil;
import de.evlator.tvdirekt.model.GalleryAdapter;
import de.evlator.tvdirekt.model.session.AbstractHttpClientTask;
import de.evlator.tvdirekt.model.session.Session;
import de.evlator.base.ui.widget.ViewPager;
import de.evlator.ui.util.ViewUtil;
import de.evlator.util.Helper;
import de.evlator.engine.util.Log;

import dalvodex.tvdirekt.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GalleryActivity extends AbstractPhoneKlackActivity {
  public static final String AD_URL_INDICATOR = "pit://ad";
  private static final String EXTRA_GALLERY_ID = "id";
  private static final String EXTRA_GALLERY_CACHE_URLS = "_urls";
  private static final String EXTRA_GALLERY_CACHE_POSITION = "_position";
  /**
   * Temporary directory given to the gallery adapter; it is created in onCreate and deleted
   * recursively in onDestroy.
   */
  private File mTmp;

  
  @Override
  protected void onCreate(Bundle aSavedInstanceState) {
    super.onCreate(aSavedInstanceState);
    mTmp = FileManager.getInstance().createTempDirectory();
    
    setupLayout(R.layout.navigation_top_default, R.layout.navigation_top_repetition, 0, 0, 0, R.layout.mainframe_gallery);
    setPrimaryTitle("Bilder");

    setNavigationItemSelected(getCurrentKlackView(), true, true);
    ViewUtil.<ViewPager> findViewByClass(getOnScreen(R.layout.mainframe_gallery), ViewPager.class)
      .setAdapter(new GalleryAdapter(mTmp));
  }
  
  @Override
  public void onRefresh() {
    super.onRefresh();
    Intent intent = getIntent();
    // The cached list is present only after a successful load, so its presence chooses between
    // showing the images and starting a request.
    String[] urls = intent.getStringArrayExtra(EXTRA_GALLERY_CACHE_URLS);
    if (urls != null) {
      ViewPager viewpager = ViewUtil.findViewByClass(getOnScreen(R.layout.mainframe_gallery), ViewPager.class);
      if (viewpager != null) {
        ((GalleryAdapter) viewpager.getAdapter()).setUrls(urls);
        // Restores the page last recorded by onImagePageSelected, or the first page if none was
        // recorded.
        viewpager.setSelection(intent.getIntExtra(EXTRA_GALLERY_CACHE_POSITION, 0));
        onShowText(false);
      }
    } else {
      onShowText(true);

      getSession();
      String host = Helper.selectNotEmpty(new String[] {
        Session.getDataRequestUrl(),
        getString(de.gong.base.R.string.user_agent_url_format, "")
      });
      String uri = getString(de.gong.base.R.string.user_agent_uri_broadcastimages);
      Map<String, String> parameters = Helper.toMap(
        "data", "{\"broadcastId\":" + intent.getLongExtra(EXTRA_GALLERY_ID, -1L) + "}"
      );
      getSession();
      String url = Helper.formatUrl(host, uri, parameters, Session.getDataRequestUrlQS());
      new GalleryLoadTask(url).execute(3);
    }
  }
  
  @Override
  protected void onDestroy() {
    if (mTmp != null) {
      FileManager.deleteRecursive(mTmp);
      mTmp = null;
    }
    super.onDestroy();
  }
  
  public void onImagePageSelected(AdapterView<?> aParent, View aView, int aPosition, long aId) {
    // The position is written to the intent so that a later refresh selects the same page again.
    getIntent().putExtra(EXTRA_GALLERY_CACHE_POSITION, aPosition);
    onShowText(false);
  }
  
  /**
   * While loading, the secondary title shows a loading text; afterwards it shows the selected page
   * as 1-based out of the total, so position 0 of 5 pages appears as 1 and 5.
   */
  protected void onShowText(boolean aLoading) {
    if (aLoading) {
      setSecondaryTitle(R.string.navigation_filter_broadcast_images_loading);
    } else {
      AdapterView<?> adapterview = ViewUtil.findViewByClass(findViewById(de.gong.base.R.id.mainframe), AdapterView.class);
      if (adapterview != null) {
        setSecondaryTitle(getString(R.string.navigation_filter_broadcast_images, String.valueOf(adapterview.getSelectedItemPosition() + 1), String.valueOf(adapterview.getCount())));
      }
    }
  }

  public static void startActivity(Context context, long broadcastId) {
    Intent intent = createIntent(context, GalleryActivity.class);
    intent.putExtra(EXTRA_GALLERY_ID, broadcastId);
    
    context.startActivity(intent);
  }
  
  /**
   * Loads the image list and keeps the full URLs in mUrls; onFinish treats a null mUrls as a
   * failure.
   */
  private class GalleryLoadTask extends AbstractHttpClientTask {
    private String[] mUrls;
    
    public GalleryLoadTask(String aUrl) {
      super(aUrl);
    }
    
    @Override
    public void onProcess(InputStream aStream) throws IOException {
      try {
        JSONObject jsonobject = new JSONObject(StreamUtil.getContent(aStream));
        
        Log.e(this, jsonobject.toString());
        // Each image URL is the shared "path" prefix plus the image entry, so a path ending in
        // "/img/" and an entry "a.jpg" give "/img/a.jpg".
        String pathUrl = jsonobject.getString("path");
        if (pathUrl != null) {
          JSONArray jsonimages = jsonobject.getJSONArray("images");
          if (jsonimages != null) {
            int imagesCount = jsonimages.length();
            String[] urls = new String[imagesCount];
            for (int imageIndex = 0; imageIndex < imagesCount; ++imageIndex) {
              String image = jsonimages.getString(imageIndex);
              // Returning here leaves mUrls unset, so onFinish reports a failure instead of
              // showing a partial list.
              if (image == null) return;
              urls[imageIndex] = pathUrl + image;
            }
            mUrls = urls;
          }
        }
      } catch (JSONException e) {
        // A parse error is marked as a processing error and rethrown as an IOException, the only
        // checked exception this method declares.
        setProcessingError(true);
        Log.e(this, e);
        throw new IOException();
      }
    }
    
    @Override
    protected void onFailure(int aStatus, int aReason, Throwable aError) {
      // The message is posted to the UI thread because the task may call this from a background
      // thread.
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          setShortMessage("Es ist ein Fehler beim Laden der Bilderliste aufgetreten.");
        }
      });
    }
    
    @Override
    public void onFinish() {
      if (!isFailure() && mUrls != null) {
        // Galleries below the configured minimum size get no ad pages. Otherwise, before each
        // image whose index AdsFactory reports, a marker page is inserted. If it reports index 1
        // for three images, the list becomes image 0, marker, image 1, image 2.
        if (mUrls.length >= AbstractAppConfig.getMinGallerySizeToShowAd()) {
          // Werbeseiten an den vorgesehenen Positionen einfügen
          ArrayList<String> list = new ArrayList<String>();
          for (int pageIndex = 0; pageIndex < mUrls.length; ++pageIndex) {
            if (AdsFactory.hasAdViewAtPosition(pageIndex, 512)) {
              list.add(AD_URL_INDICATOR);
            }
            list.add(mUrls[pageIndex]);
          }
          mUrls = list.toArray(new String[0]);
        }

        
        // als Extra in den Intent schieben, damit im onRefresh nicht geladen werden muss, 
        // sondern eine bereits geladene erneut dargestellt werden kann
        Intent intent = getIntent();
        intent.putExtra(EXTRA_GALLERY_CACHE_URLS, mUrls);
        AbstractEPGActivity.clearShortMessage(intent);
        
        // This refresh finds the cached list and takes the display branch of onRefresh.
        doRefresh();
      } else
        onFailure(0, 0, null);
    }
  }
}
