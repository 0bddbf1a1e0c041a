/*
 * Fetches video search results for a query and shows them as list rows, downloading at most one
 * thumbnail at a time. update builds the search URL, cancels any running work, clears the bitmap
 * cache and starts a search task; when that task finishes or fails it posts its parsed elements to
 * a handler on the main looper, which swaps them in and refreshes the list. getView shows no rows
 * while loading, a single empty row when nothing was found, or one row per element, and starts an
 * image task for a row whose thumbnail is not yet cached. Each image task's completion posts a
 * refresh, which lets the next missing thumbnail start. aTaskData and aTaskImage are guarded by
 * the adapter's lock, and aBitmaps by its own lock.
 */
package de.evlator.tvdirekt.model.youtube;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.evlator.base.util.StreamUtil;
import de.evlator.tvdirekt.model.session.AbstractHttpClientTask;
import de.evlator.widget.ScaleFitImageView;
import de.evlator.util.Helper;
import de.evlator.engine.util.Log;

import dalvodex.tvdirekt.R;

import java.util.Collections;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YoutubeAdapter extends BaseAdapter {

	/**
	 * Base search URL; update appends the user's query as the "q" parameter, and the request asks
	 * for at most ten video results.
	 */
	private static final String URL = "https://www.googleapis.com/youtube/v3/search?key=YOUR_API_KEY&fields=items(id%2Csnippet)&maxResults=10&type=video&part=snippet&key=";
	/**
	 * Fallback sizes for thumbnails with a known name whose entry omits width or height;
	 * thumbnails with any other name must carry their own size.
	 */
	private static final Map<String, int[]> aThumbnailDefaultSizes;

	static {
		Map<String, int[]> m = new HashMap<String, int[]>();
		m.put("default", new int[] { 120, 90 });
		m.put("medium", new int[] { 320, 180 });
		m.put("high", new int[] { 480, 360 });
		aThumbnailDefaultSizes = Collections.unmodifiableMap(m);
	}

	/**
	 * Black placeholder that reports the thumbnail's size as its intrinsic size, whereas a plain
	 * ColorDrawable reports -1, so a view sizing itself from its drawable gets the thumbnail's
	 * dimensions before the bitmap arrives.
	 */
	private static class PreviewDrawable extends ColorDrawable {

		private final int aIntrinsicWidth;
		private final int aIntrinsicHeight;

		public PreviewDrawable(int width, int height) {
			super(Color.BLACK);

			aIntrinsicWidth = width;
			aIntrinsicHeight = height;
		}

		/* (non-Javadoc)
		 * @see android.graphics.drawable.Drawable#getIntrinsicWidth()
		 */
		@Override
		public int getIntrinsicWidth() {
			return aIntrinsicWidth;
		}

		/* (non-Javadoc)
		 * @see android.graphics.drawable.Drawable#getIntrinsicHeight()
		 */
		@Override
		public int getIntrinsicHeight() {
			return aIntrinsicHeight;
		}

	}

	/**
	 * One listener is shared by all rows; aLocation and aBounds are reused across clicks, which
	 * arrive on the UI thread one at a time.
	 */
	private final OnClickListener aOnClickListener = new OnClickListener() {

		private final int[] aLocation = new int[2];
		private final Rect aBounds = new Rect();

		@Override
		public void onClick(View v) {
			// The tag is the element that getView stores on the row as its last step.
			YoutubeElement item = (YoutubeElement) v.getTag();

			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.url));
			Context ctx = v.getContext();
			PackageManager pm = ctx.getPackageManager();
			List<ResolveInfo> list;

			// The row's on-screen rectangle is passed as the intent's source bounds, so the
			// launched activity can tell where the launch came from.
			v.getLocationOnScreen(aLocation);
			aBounds.set(aLocation[0], aLocation[1], aLocation[0] + v.getWidth(), aLocation[1] + v.getHeight());
			intent.setSourceBounds(aBounds);
			// prefer the YouTube app if it is installed and enabled
			list = pm.queryIntentActivities(intent, 0);
			// Setting the class name makes the intent explicit and targets the app directly; if
			// the app is missing or disabled, the intent stays implicit and the system resolves
			// it.
			for (ResolveInfo item0: list) {
				if (item0.activityInfo.enabled && "com.google.android.youtube".equals(item0.activityInfo.packageName)) {
					intent.setClassName(item0.activityInfo.packageName, item0.activityInfo.name);
					break;
				}
			}

			// A failed launch, for example when no activity handles the URL, is only logged.
			try {
				v.getContext().startActivity(intent);
			} catch (Throwable e) {
				Log.e(this, e);
			}
		}
	};

	/**
	 * One search hit: its watch URL, title and the single thumbnail chosen for the width hint.
	 */
	private static class YoutubeElement {

		static final YoutubeElement[] EMPTY = new YoutubeElement[0];

		final String url;
		final String title;
		int width;
		int height;
		String image;

		/**
		 * Throws JSONException when id, snippet or thumbnails is missing, or when no thumbnail can
		 * be used; the search task then skips this item.
		 */
		YoutubeElement(JSONObject data, int widthHint) throws JSONException {
			JSONObject idObj = data.getJSONObject("id");
			url = Uri.parse("https://www.youtube.com/watch").buildUpon().appendQueryParameter("v", idObj.getString("videoId")).toString();
			JSONObject snippetObj = data.getJSONObject("snippet");
			title = Helper.selectNotEmpty(snippetObj.optString("title"));
			JSONObject thumbsObj = snippetObj.getJSONObject("thumbnails");
			JSONObject item0;
			Iterator<String> it = thumbsObj.keys();
			String name;
			int[] defaultSize;
			int w0 = -1;

			// pick the thumbnail whose width is closest to the hint
			for (; it.hasNext(); ) {
				name = it.next();
				item0 = thumbsObj.getJSONObject(name);
				defaultSize = aThumbnailDefaultSizes.get(name);
				int w;

				if (defaultSize != null) {
					w = item0.optInt("width", defaultSize[0]);
					if (image != null && Math.abs(widthHint - w) >= Math.abs(widthHint - w0)) {
						continue;
					}
					w0 = w;
					width = w;
					height = item0.optInt("height", defaultSize[1]);
					image = item0.getString("url");
				} else {
					// An entry with an unknown name must have a width, height and url, otherwise
					// getInt throws and the whole item is rejected.
					w = item0.getInt("width");
					if (image != null && Math.abs(widthHint - w) >= Math.abs(widthHint - w0)) {
						continue;
					}
					w0 = w;
					width = w;
					height = item0.getInt("height");
					image = item0.getString("url");
				}
			}

			// Reached, for example, when the thumbnails object is empty.
			if (image == null) {
				throw new JSONException("no fitting thumbnail found");
			}
		}

	}

	/**
	 * Runs on the main looper: what 0 carries a new element array, and any other message (image
	 * tasks send 1) only refreshes the list.
	 */
	private static class YoutubeHandler extends Handler {

		private YoutubeAdapter aAdapter;

		YoutubeHandler(Looper looper, YoutubeAdapter adapter) {
			super(looper);

			aAdapter = adapter;
		}

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				aAdapter.aElements = (YoutubeElement[]) msg.obj;
			}
			aAdapter.notifyDataSetChanged();
		}

	}

	/**
	 * onProcess parses the response body into aElements; onFinish or onFailure then clears
	 * aTaskData and hands the result to the handler.
	 */
	private class YoutubeHttpClientTask extends AbstractHttpClientTask {

		private final int aWidthHint;
		private YoutubeElement[] aElements = YoutubeElement.EMPTY;

		public YoutubeHttpClientTask(String url, int widthHint) {
			super(url);

			aWidthHint = widthHint;
		}

		@Override
		public void onProcess(InputStream is) throws IOException {
			JSONArray array;
			JSONObject data = null;
			try {
				data = new JSONObject(StreamUtil.getContent(is));
				array = data.getJSONArray("items");
				// With no items, aElements stays EMPTY, so the adapter shows the empty row.
				if (array != null && array.length() > 0) {
					int len = array.length();
					YoutubeElement[] tmp = new YoutubeElement[len];
					int cnt = 0;
					// Entries that are not objects or fail to parse are skipped; cnt counts the
					// good ones and the array is then cut down to that length.
					for (int i = 0; i < len; i++) {
						final JSONObject item = array.optJSONObject(i);
						if (item != null) {
							try {
								tmp[cnt] = new YoutubeElement(item, aWidthHint);
								cnt++;
							} catch (JSONException e) {
								Log.e(this, e);
							}
						}
					}
					// getCount and getItemViewType detect the no-result state by identity with
					// EMPTY.
					aElements = Helper.resize(cnt == 0 ? YoutubeElement.EMPTY : tmp, cnt);
				}
			} catch (JSONException e) {
				try {
					// Logs the whole response indented by four spaces when it parsed; toString can
					// itself throw, and then only the original error is logged.
					Log.e(this, data != null ? data.toString(4) : null, e);
				} catch (JSONException e2) {
					Log.e(this, e);
				}
			}
		}

		@Override
		protected void onFailure(int statusCode, int errorCode, Throwable error) {
			synchronized (YoutubeAdapter.this) {
				// Clearing aTaskData under the adapter lock lets isLoading report done; EMPTY then
				// produces the empty row.
				aTaskData = null;
				Message.obtain(aHandler, 0, YoutubeElement.EMPTY).sendToTarget();
			}
		}

		@Override
		public void onFinish() {
			synchronized (YoutubeAdapter.this) {
				// Posts whatever was parsed, which is EMPTY if the body had no usable items.
				aTaskData = null;
				Message.obtain(aHandler, 0, aElements).sendToTarget();
			}
		}

	}

	/**
	 * Downloads one thumbnail into aBitmaps, keyed by its element; YoutubeElement does not
	 * override equals, so keys match by identity.
	 */
	private class ImageTask extends AbstractHttpClientTask {

		YoutubeElement item;

		ImageTask(String url, YoutubeElement item) {
			super(url);

			this.item = item;
		}

		@Override
		public void onProcess(InputStream is) throws IOException {
			try {
				// A stream that cannot be decoded yields null and stores nothing here; onFinish
				// then records the null.
				final Bitmap bmp = BitmapFactory.decodeStream(is);
				if (bmp != null) {
					synchronized (aBitmaps) {
						aBitmaps.put(item, bmp);
					}
				}
			} catch (Throwable e) {
				// ignore
			}
		}

		@Override
		public void onFinish() {
			synchronized (aBitmaps) {
				// Recording null marks the thumbnail as tried, so getView stops requesting it.
				if (!aBitmaps.containsKey(item)) {
					aBitmaps.put(item, null);
				}
			}
			synchronized (YoutubeAdapter.this) {
				aTaskImage = null;
			}
			// Message 1 triggers notifyDataSetChanged, so getView runs again and can start the
			// next missing thumbnail.
			aHandler.obtainMessage(1).sendToTarget();
		}

		@Override
		protected void onFailure(int statusCode, int errorCode, Throwable error) {
			synchronized (YoutubeAdapter.this) {
				// No entry is recorded on failure, so the next getView for this row starts a new
				// download.
				aTaskImage = null;
			}
			aHandler.obtainMessage(1).sendToTarget();
		}

	}

	/**
	 * Thumbnail cache: a key with a null value means the download or decode failed.
	 */
	private final Map<YoutubeElement, Bitmap> aBitmaps = new HashMap<YoutubeElement, Bitmap>();
	private final YoutubeHandler aHandler;

	private YoutubeElement[] aElements = YoutubeElement.EMPTY;
	private YoutubeHttpClientTask aTaskData;
	private ImageTask aTaskImage;
	/**
	 * Last search URL; update skips a query that produces the same URL.
	 */
	private String aUrlCurrent;

	public YoutubeAdapter(Context ctx) {
		// The handler uses the main looper, so element swaps and list refreshes happen on the UI
		// thread.
		aHandler = new YoutubeHandler(ctx.getMainLooper(), this);
	}

	public boolean isLoading() {
		// Reads both fields without the lock and copies them into locals so each one is checked
		// only once.
		AbstractHttpClientTask data = aTaskData;
		AbstractHttpClientTask image = aTaskImage;

		return (data != null && !data.isFinished()) || (image != null && !image.isFinished());
	}

	public synchronized void abort() {
		final YoutubeHttpClientTask data = aTaskData;
		final ImageTask image = aTaskImage;

		// The list is refreshed only when a task was actually cancelled.
		if (data != null || image != null) {
			if (data != null) {
				data.cancel();
				aTaskData = null;
			}
			if (image != null) {
				image.cancel();
				aTaskImage = null;
			}
			notifyDataSetChanged();
		}
	}

	/**
	 * Returns true when a new search was started and false when the query maps to the current URL,
	 * in which case nothing changes.
	 */
	public synchronized boolean update(Context ctx, String query, int widthHint) {
		String url = Uri.parse(URL).buildUpon().appendQueryParameter("q", query).toString();

		if (!url.equals(aUrlCurrent)) {
			aUrlCurrent = url;
			aElements = YoutubeElement.EMPTY;
			YoutubeHttpClientTask data = aTaskData;
			ImageTask image = aTaskImage;

			if (data != null) {
				data.cancel();
				aTaskData = null;
			}
			if (image != null) {
				image.cancel();
				aTaskImage = null;
			}
			aTaskData = new YoutubeHttpClientTask(url, widthHint);
			aTaskData.execute(3);
			synchronized (aBitmaps) {
				// Old thumbnails are recycled to free their pixel memory before the cache is
				// emptied for the new results.
				for (Bitmap b: aBitmaps.values()) {
					if (b != null) {
						b.recycle();
					}
				} 
				aBitmaps.clear();
			}
			notifyDataSetChanged();

			return true;
		} else {
			return false;
		}
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		// While loading there are no rows; with no results there is one row for the empty layout;
		// otherwise there is one row per element.
		if (isLoading()) {
			return 0;
		}
		if (aElements == YoutubeElement.EMPTY) {
			return 1;
		}
		return aElements.length;
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public YoutubeElement getItem(int position) {
		return aElements[position];
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {
		// Every row reports the same id.
		return 0;
	}

	/* (non-Javadoc)
	 * @see android.widget.BaseAdapter#getItemViewType(int)
	 */
	@Override
	public int getItemViewType(int position) {
		if (isLoading()) {
			return 0;
		}
		if (aElements == YoutubeElement.EMPTY) {
			return 1;
		}
		// BaseAdapter returns 0, so result rows share type 0 with the loading state and only the
		// empty row uses type 1, giving the two types below.
		return super.getItemViewType(position);
	}

	/* (non-Javadoc)
	 * @see android.widget.BaseAdapter#getViewTypeCount()
	 */
	@Override
	public int getViewTypeCount() {
		return 2;
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (getItemViewType(position) == 1) {
			// The layout resource id is reused as the view id so that a recycled view of the other
			// row kind is not reused.
			if (convertView != null && convertView.getId() == R.layout.item_youtube_empty) {
				return convertView;
			} else {
				convertView = View.inflate(parent.getContext(), R.layout.item_youtube_empty, null);
				convertView.setId(R.layout.item_youtube_empty);

				return convertView;
			}
		} else {
			if (convertView == null || convertView.getId() != R.layout.item_youtube) {
				convertView = View.inflate(parent.getContext(), R.layout.item_youtube, null);
				convertView.setId(R.layout.item_youtube);
				convertView.setOnClickListener(aOnClickListener);
			}

			YoutubeElement item = getItem(position);
			TextView title = (TextView) convertView.findViewById(de.gong.base.R.id.item_title);
			if (title != null) {
				title.setText(item.title);
			}

			ScaleFitImageView image = (ScaleFitImageView) convertView.findViewById(de.gong.base.R.id.item_image);
			if (image != null) {
				final Drawable drawable0 = image.getDrawable();
				final Bitmap bmp0;
				final boolean start;
				Drawable drawable;

				synchronized(aBitmaps) {
					// Presence of the key, not a non-null value, marks a thumbnail as done; an
					// item whose decode or download failed is stored with a null value and keeps
					// its placeholder.
					if (aBitmaps.containsKey(item)) {
						start = false;
						bmp0 = aBitmaps.get(item);
					} else {
						start = true;
						bmp0 = null;
					}
				}

				// At most one image task runs at a time; if one is already running, this row waits
				// for the refresh that task posts when it completes.
				if (start) {
					synchronized (this) {
						YoutubeAdapter.ImageTask task = aTaskImage;
						if (task == null) {
							aTaskImage = task = new ImageTask(item.image, item);
							task.execute(3);
						}
					}
				}

				if (bmp0 != null) {
					// An existing BitmapDrawable is kept when it already wraps the same bitmap.
					if (drawable0 instanceof BitmapDrawable) {
						if (((BitmapDrawable) drawable0).getBitmap() != bmp0) {
							drawable = new BitmapDrawable(image.getResources(), bmp0);
						} else {
							drawable = drawable0;
						}
					} else {
						drawable = new BitmapDrawable(image.getResources(), bmp0);
					}
				} else {
					drawable = null;
				}

				// The current placeholder is kept when its size matches this item's thumbnail;
				// otherwise a new one with the item's size replaces it.
				if (drawable == null && drawable0 instanceof PreviewDrawable) {
					if (drawable0.getIntrinsicWidth() == item.width && drawable0.getIntrinsicHeight() == item.height) {
						drawable = drawable0;
					} else {
						drawable = new PreviewDrawable(item.width, item.height);
					}
				}

				if (drawable == null) {
					drawable = new PreviewDrawable(item.width, item.height);
				}

				// The image is set only when the drawable actually changed.
				if (drawable != drawable0) {
					image.setImageDrawable(drawable);
				}
			}

			// The click listener reads this tag to find the video URL.
			convertView.setTag(item);

			return convertView;
		}
	}

}
