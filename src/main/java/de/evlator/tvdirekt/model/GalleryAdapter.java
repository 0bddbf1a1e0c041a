package de.evlator.tvdirekt.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import de.evlator.ads.AdsExtraData;
import de.evlator.ads.AdsFactory;
import de.evlator.gong.app.AbstractEPGActivity;
import de.evlator.httpx.HttpClientTask;
import de.evlator.base.util.FileManager;
import de.evlator.widget.ScaleFitImageView;
import de.evlator.engine.graphics.GraphicUtils;
import de.evlator.base.ui.util.MetricUtil;
import de.evlator.ui.util.ViewUtil;
import de.evlator.util.Helper;
import de.evlator.engine.util.Log;

import dalvodex.tvdirekt.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class GalleryAdapter extends BaseAdapter {
  /**
   * Starts empty, so the count is 0 until setUrls is called.
   */
  private String[] mUrls = new String[0];
  private final File mTmp;
  /**
   * Must be set before any ad entry is shown, because getView dereferences it for ad slots.
   */
  private AdsExtraData adsExtraData;
  /**
   * Containers that currently hold an ad.
   */
  private ArrayList<ViewGroup> adContainers = new ArrayList<>();
  public void setAdsExtraData(AdsExtraData adsExtraData) {
	  this.adsExtraData = adsExtraData;
  }
  public GalleryAdapter(final File tmp) {
    mTmp = tmp;
  }
  public void setUrls(final String ... url) {
    // The array is kept as given, and its length is the page count.
    mUrls = url;
    notifyDataSetChanged();
  }
  /**
   * {@inheritDoc}
   * @see android.widget.Adapter#getCount()
   */
  @Override
  public int getCount() {
    return mUrls.length;
  }
  /**
   * {@inheritDoc}
   * @see android.widget.Adapter#getItem(int)
   */
  @Override
  public String getItem(final int position) {
    return mUrls[position];
  }
  // position among the entries with preceding ad entries not counted
  private int getRealPosition(int position) {
	  // Counts the non-ad entries before position. For [img, ad, img, ad] and position 3 the
	  // result is 2. A position past the end is returned unchanged.
	  if ((mUrls != null) && (mUrls.length > position)) {
		  int result = 0;
		  for (int i = 0; i < mUrls.length; i++) {
			  if (position == i) {
				  return result;
			  }
			  if (TextUtils.equals("pit://ad", mUrls[i])) {
				  result--;
			  }
			  result++;
		  }
		  return -1;
	  }
	  return position;
  }
  public void clearAds() {
	  // Runs backwards because clearAd also removes each container from this list.
	  for (int i = adContainers.size() - 1; i >= 0; i--) {
		  this.clearAd(adContainers.get(i));
	  }
	  adContainers.clear();
  }
  private void clearAd(ViewGroup adContainer) {
	  if (adContainer != null) {
		  AdsFactory.onDestroyAd(adContainer);
		  adContainer.setVisibility(View.GONE);
		  // Clearing the tag lets getView fill this container again later.
		  adContainer.setTag(null);
		  adContainer.removeAllViews();
		  adContainers.remove(adContainer);
	  }
  }
  @Override
  public long getItemId(final int position) {
    return position;
  }

  /**
   * {@inheritDoc}
   * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
   */
  @Override
  public View getView(final int position, View convertView, final ViewGroup parent) {
    if (convertView == null) {
      convertView = View.inflate(parent.getContext(), R.layout.pageview_image, null);
      {
        final ScaleFitImageView scaleFitImageView = ViewUtil.findViewByClass(convertView, ScaleFitImageView.class);
        if (scaleFitImageView != null) {
          scaleFitImageView.setRecycleEnabled(true);
        }
      }
    }
    final View itemView = convertView;
    // The same lock guards the tag checks in the posted callbacks, so binding and result delivery
    // do not interleave.
    synchronized (convertView) {
      final String url = getItem(position);
      if (url.equals(convertView.getTag())) {
        return convertView;
      }
      convertView.setTag(url);
      {
        final ScaleFitImageView viewImage = ViewUtil.findViewByClass(convertView, ScaleFitImageView.class);
        final View viewProgress = convertView.findViewById(R.id.progress_image);
        final ViewGroup adContainer = (ViewGroup) convertView.findViewById(R.id.ad);
        if (TextUtils.equals("pit://ad", url)) {
          viewImage.setImageBitmap(null);
          viewProgress.setVisibility(View.GONE);
          if (adContainer != null) {
        	  // A tagged container already holds an ad and is kept as it is.
        	  if (adContainer.getTag()!=null) {
        		  return convertView;
        	  }
        	  adContainers.add(adContainer);
        	  adContainer.setTag(convertView);
        	  // Ads are numbered by how many images come before them, not by page position.
        	  int realP = getRealPosition(position);
        	  adsExtraData.getSettings().setGamAdSizeOverrideHeight(220);
        	  adsExtraData.getSettings().setGamAdSizeOverrideWidth(264);
        	  final View adView = AdsFactory.createView(adContainer.getContext(), realP, 131584, null, adsExtraData);
	          if (adView != null) {
	            adContainer.addView(adView, -1, -1);
	            adContainer.setVisibility(View.VISIBLE);
	          }
	          else {
	            adContainer.setVisibility(View.GONE);
	          }
          }
        }
        else {
          final String[] names = Helper.split(url, '/');
          // URLs with the same last segment share one cache file: ".../img/a.jpg" is stored as
          // a.jpg.
          final File file = new File(mTmp, names[names.length - 1]);
          viewImage.setImageBitmap(null);
          // A view recycled from an ad page has its ad destroyed before it shows an image.
          clearAd(adContainer);
          if (file.exists()) {
            try {
              viewImage.setImageBitmap(loadBitmap(viewImage.getContext(), file));
            }
            catch (final OutOfMemoryError x) {
              Log.e(this, x);
            }
            viewProgress.setVisibility(View.GONE);
          }
          else {
            viewImage.setImageBitmap(null);
            viewProgress.setVisibility(View.VISIBLE);
            new HttpClientTask() {
              @Override
              public URL getUrl() throws MalformedURLException {
                return new URL(url);
              }

              @Override
              public void onProcess(final InputStream stream) throws IOException {
                // A failed write or decode goes through onFailure, which hides the progress view
                // and shows a short error message.
                if (FileManager.putContent(file, stream)) {
                  final Bitmap bitmap = loadBitmap(itemView.getContext(), file);
                  if (bitmap != null) {
                    viewImage.post(new Runnable() {
                      /**
                       * {@inheritDoc}
                       * @see java.lang.Runnable#run()
                       */
                      @Override
                      public void run() {
                        synchronized (itemView) {
                          // The view may have been rebound to another URL during the download; the
                          // unused bitmap is then recycled.
                          if (url.equals(itemView.getTag())) {
                            try {
                              viewImage.setImageBitmap(bitmap);
                            }
                            catch (final OutOfMemoryError x) {
                              Log.e(this, x);
                            }
                            viewProgress.setVisibility(View.GONE);
                          }
                          else {
                            bitmap.recycle();
                          }
                        }
                      }
                    });
                  }
                  else {
                    onFailure(0, 0, null);
                  }
                }
                else {
                  onFailure(0, 0, null);
                }
              }

              @Override
              protected void onFailure(final int rc, final int err, final Throwable x) {
                viewImage.post(new Runnable() {
                  /**
                   * {@inheritDoc}
                   * @see java.lang.Runnable#run()
                   */
                  @Override
                  public void run() {
                    synchronized (itemView) {
                      // The message appears only if the view still shows this URL.
                      if (url.equals(itemView.getTag())) {
                        viewProgress.setVisibility(View.GONE);
                        AbstractEPGActivity.setShortMessage(viewImage.getContext(), "Fehler beim Laden aufgetreten.");
                      }
                    }
                  }
                });
              }

            }.execute(3);
          }
        }
      }
    }
    return convertView;
  }
  private Bitmap loadBitmap(final Context context, final File file) {
    try {
      // A size of -1 means no screen size is known, so the file is decoded at full resolution.
      final int size = MetricUtil.measureLargestScreenSize(context);
      final String path = file.toString();
      if (size == -1) {
        return BitmapFactory.decodeFile(path);
      }
      {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // The first pass reads only the dimensions. The sample size then scales the image toward a
        // square the size of the largest screen side.
        BitmapFactory.decodeFile(file.toString(), options);
        if (options.outWidth > 0 && options.outHeight > 0) {
          options.inJustDecodeBounds = false;
          options.inPreferQualityOverSpeed = true;
          options.inSampleSize = GraphicUtils.calculateBitmapSampleSize(size, size, options.outWidth, options.outHeight);
          if (options.inSampleSize > 1) {
            Log.e(this, ".loadBitmap(...) " + options.inSampleSize);
          }
          return BitmapFactory.decodeFile(path, options);
        }
      }
    }
    catch (final OutOfMemoryError x) {
      Log.e(this, x);
    }
    // Null means the bounds were unreadable or decoding ran out of memory.
    return null;
  }

}
