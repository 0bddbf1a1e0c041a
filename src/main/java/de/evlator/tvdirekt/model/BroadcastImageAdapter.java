/*
 * Supplies the image views for one broadcast's picture pager, with one view per image URL or a
 * single placeholder view. setBroadcast resets the state and, once the broadcast is no longer
 * loading, picks the URLs. It either requests a list from the server through an HttpClientTask,
 * whose result is posted back on the main looper, or uses the broadcast's own image. getView picks
 * a URL for each position and the first shown genre from the broadcast's genre bitmask, then gives
 * the view an ImageTarget. That target loads a genre underlay through Picasso first and the real
 * image second. Each view carries two tags: the plain tag holds the bound URL, or the broadcast
 * itself for the placeholder, and R.id.tag_image_target holds the active target.
 */
package de.evlator.tvdirekt.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import de.gong.base.R;
import de.evlator.gong.model.Genre;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.httpx.HttpClientTask;
import de.evlator.base.util.StreamUtil;
import de.evlator.tvdirekt.util.GenreImageHelper;
import de.evlator.util.Helper;
import de.evlator.engine.util.Log;

import java.util.Objects;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BroadcastImageAdapter extends BaseAdapter {
	/**
	 * Only read, never assigned here, so fetched lists hold only the server's images and not the
	 * broadcast's own image.
	 */
	private static boolean INCLUDE_BROADCAST_IMAGE = false;
	/**
	 * Bits of ImageTarget.flags: the genre phase uses the first two and the image phase the next
	 * two.
	 */
	private static final int FLAG_GENRE_LOADING = 1 << 0;
	private static final int FLAG_GENRE_DONE = 1 << 1;
	private static final int FLAG_IMAGE_LOADING = 1 << 2;
	private static final int FLAG_IMAGE_DONE = 1 << 3;
	private static final int FLAG_LOADING_FAILED = 1 << 4;
	private BroadcastNG aBroadcast;
	private String[] aImages;
	private boolean aBroadcastIsLoading;
	/**
	 * Request for the image list that is still running; it is canceled when another broadcast is
	 * set.
	 */
	private HttpClientTask aTask;
	/**
	 * The view tag holds the only strong reference to the target, because Picasso keeps Target
	 * instances only weakly.
	 */
	private static class ImageTarget implements Target {
		private final String url;
		private final Genre genre;
		int flags = 0;
		private final ImageView view;
		ImageTarget(final ImageView view, final String url, final Genre genre) {
			this.url = url;
			this.view = view;
			this.genre = genre;
		}
		/**
		 * Used by getView to decide whether the view's existing target can serve the new binding;
		 * both comparisons accept null.
		 */
		boolean equals(final String url, final Genre genre) {
			return TextUtils.equals(this.url, url) && Objects.equals(genre, this.genre);
		}
		/**
		 * Starts at most one Picasso request per call and returns right after it, so the image
		 * load begins only when the genre load has finished or failed. If there is no genre or it
		 * has no image file, the genre phase is marked done at once.
		 */
		void trigger() {
			// genre loading: wait for genre loading generic underlay
			if ((flags & (BroadcastImageAdapter.FLAG_GENRE_LOADING | BroadcastImageAdapter.FLAG_GENRE_DONE)) == 0) {
				if (genre != null && !TextUtils.isEmpty(genre.getImageFileName(1))) {
					flags |= BroadcastImageAdapter.FLAG_GENRE_LOADING;
					Picasso.get().load(genre.getImageFileName(1)).noFade().into(this);
					return;
				}
			}
			// genre done or loading skipped
			flags = (flags & ~BroadcastImageAdapter.FLAG_GENRE_LOADING) | BroadcastImageAdapter.FLAG_GENRE_DONE;
			// genre done: wait for image image loading scaled image
			if ((flags & (BroadcastImageAdapter.FLAG_IMAGE_LOADING | BroadcastImageAdapter.FLAG_IMAGE_DONE)) == 0) {
				if (!TextUtils.isEmpty(url)) {
					flags |= BroadcastImageAdapter.FLAG_IMAGE_LOADING;
					Picasso.get().load(url).noFade().into(this);
					return;
				}
			}
		}
		@Override
		public void onPrepareLoad(final Drawable placeholder) {
		}
		@Override
		public void onBitmapLoaded(final Bitmap bitmap, final Picasso.LoadedFrom from) {
			// Callbacks from a target that getView has since replaced on this view are ignored.
			if (this == view.getTag(R.id.tag_image_target)) {
				// genre loaded into bitmap: rebuild with bitmap
				if ((flags & BroadcastImageAdapter.FLAG_GENRE_LOADING) != 0) {
					flags = (flags & ~BroadcastImageAdapter.FLAG_GENRE_LOADING) | BroadcastImageAdapter.FLAG_GENRE_DONE;
					// Shrinks the genre underlay inside the view: at a density of 2.0 this is 100
					// px on each side.
					final int padding = (int)(50f * view.getResources().getDisplayMetrics().density);
					view.setPadding(padding, padding, padding, padding);
					view.setImageDrawable(GenreImageHelper.buildGenericDrawable(genre, new BitmapDrawable(view.getResources(), bitmap)));
					// The genre phase is now done, so this call starts the real image request.
					trigger();
				}
				// image loaded into bitmap, genre drawable was set
				else if ((flags & BroadcastImageAdapter.FLAG_IMAGE_LOADING) != 0) {
					flags = (flags & ~BroadcastImageAdapter.FLAG_IMAGE_LOADING) | BroadcastImageAdapter.FLAG_IMAGE_DONE;
					// Removes the underlay padding so the real image fills the view with the
					// CENTER_CROP scale set in getView.
					view.setPadding(0, 0, 0, 0);
					view.setImageDrawable(new BitmapDrawable(view.getResources(), bitmap));
				}
			}
		}
		@Override
		public void onBitmapFailed(final Exception e, final Drawable errorDrawable) {
			if (this == view.getTag(R.id.tag_image_target)) {
				// genre loading failed: set all flags except the genre loading flag
				if ((flags & BroadcastImageAdapter.FLAG_GENRE_LOADING) != 0) {
					flags |= ~BroadcastImageAdapter.FLAG_GENRE_LOADING;
					trigger();
				}
				// image loading failed: set all flags except the image loading flag
				else if ((flags & BroadcastImageAdapter.FLAG_IMAGE_LOADING) != 0) {
					flags |= ~BroadcastImageAdapter.FLAG_IMAGE_LOADING;
				}
			}
		}
	}
	@Override
	public int getCount() {
		// No broadcast gives 0 pages. While loading, or before a list exists, there is one page:
		// the placeholder or the broadcast's own image.
		if (aBroadcast != null) {
			if (aBroadcastIsLoading) {
				return 1;
			}
			else if (aImages != null) {
				return Math.max(aImages.length, 1);
			}
			else {
				return Math.max(1, 1);
			}
		}
		return 0;
	}
	@Override
	public Object getItem(final int position) {
		return null;
	}
	@Override
	public long getItemId(final int position) {
		return position;
	}
	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		final ImageView holder;
		if (convertView == null) {
			// Only a view created here gets CENTER_CROP; a recycled view keeps the scale type it
			// already had.
			holder = new ImageView(parent.getContext());
			holder.setScaleType(ImageView.ScaleType.CENTER_CROP);
			convertView = holder;
		}
		else {
			holder = (ImageView)convertView;
		}
		final String url;
		// A null URL is chosen only while the broadcast is loading, and it leads to the
		// placeholder branch below.
		if (aImages != null) {
			url = aImages[position]; 
		}
		else if (!aBroadcastIsLoading) {
			url = Helper.selectNotEmpty(aBroadcast.imageDetail, aBroadcast.image);
		}
		else {
			url = null;
		}
		final ImageTarget target = (ImageTarget)holder.getTag(R.id.tag_image_target);
		Genre genre = null;
		if (aBroadcast.genres != 0) {
			// Bit i-1 of genres stands for genre id i, for ids 1 to 32, and the lowest bit with a
			// known genre wins. For genres = 0b1010, id 2 is tried first, and id 4 only if
			// getGenreById(2) returns null.
			for (int i = 1; i < 33; i ++) {
				if ((aBroadcast.genres & (1 << (i - 1))) != 0) {
					if ((genre = AbstractSession.getGenreById(i)) != null) {
						break;
					}
				}
			}
		}
		if (genre != null && genre.isHiddenForBroadcast()) {
			genre = null;
		}
		if (url != null) {
			// If the plain tag already equals this URL, the view is bound and keeps its current
			// images.
			if (!url.equals(holder.getTag())) {
				final ImageTarget validTarget;
				// A target for a different URL or genre has its request canceled, so its late
				// callbacks cannot overwrite this binding.
				if ((target == null) || target.equals(url, genre)) {
					validTarget = target;
				}
				else {
					Picasso.get().cancelRequest(target);
					validTarget = null;
				}
				holder.setTag(url);
				if (validTarget == null && !TextUtils.isEmpty(url)) {
					final ImageTarget newTarget = new ImageTarget(holder, url, genre); 
					// The target is stored before trigger, because Picasso can deliver a
					// memory-cached bitmap at once and the identity check in onBitmapLoaded must
					// already pass.
					holder.setTag(R.id.tag_image_target, newTarget);
					newTarget.trigger();
					return convertView;
				}
			}
		}
		else if (holder.getTag() != aBroadcast) {
			final int padding = (int)(50f * holder.getResources().getDisplayMetrics().density);
			holder.setScaleType(ImageView.ScaleType.CENTER_CROP);
			holder.setPadding(padding, padding, padding, padding);
			holder.setImageDrawable(GenreImageHelper.getGenericDrawableIfAvailable(aBroadcast, true, true)); 
			holder.setTag(aBroadcast);
		}
		return convertView;
	}
	public void setBroadcast(final Context context, final BroadcastNG broadcast, final boolean loading) {
		// A new broadcast drops the old list and any pending request. The same broadcast goes on
		// only if its loading state has changed.
		if (aBroadcast != broadcast) {
			aBroadcast = broadcast;
			aImages = null;
			aBroadcastIsLoading = broadcast != null && loading;
			if (aTask != null) {
				aTask.cancel();
				aTask = null;
			}
			notifyDataSetChanged();
		}
		else if (broadcast == null || aBroadcastIsLoading == loading) {
			return;
		}
		else {
			aBroadcastIsLoading = loading;
		}
		if (!aBroadcastIsLoading && aBroadcast != null && aImages == null) {
			// When this bit of the broadcast's flags is set, the list is fetched from the server;
			// otherwise the broadcast's own image is the only entry.
			if ((aBroadcast.flags & 0x10000) != 0) {
				// Results are applied on the main thread, where the adapter's fields and
				// notifyDataSetChanged are used.
				final Handler handler = new Handler(context.getMainLooper());
				aTask = new HttpClientTask() {
					// Captured so that onFinish can drop results for a broadcast that has since
					// been replaced.
					final BroadcastNG broadcast = aBroadcast;
					// The request carries the broadcast id as JSON in the "data" parameter; for id
					// 42 it is {"broadcastId":42}.
					private final String taskUrl = Helper.formatUrl(
							Helper.selectNotEmpty(AbstractSession.getDataRequestUrl(), context.getString(R.string.user_agent_url_format, "")),
							context.getString(R.string.user_agent_uri_broadcastimages),
							Helper.toMap("data", "{\"broadcastId\":" + broadcast.id + "}"),
							AbstractSession.getDataRequestUrlQS());
					String[] urls;
					@Override
					public URL getUrl() throws MalformedURLException {
						return new URL(taskUrl);
					}
					@Override
					public void onProcess(final InputStream stream) throws IOException {
						try {
							final JSONObject data = new JSONObject(StreamUtil.getContent(stream));
							String path;
							JSONArray images;
							// Each entry becomes path + fileName: path "img/" with images
							// ["a.jpg","b.jpg"] gives ["img/a.jpg","img/b.jpg"].
							if ((path = data.getString("path")) != null && (images = data.getJSONArray("images")) != null) {
								int offset = 0;
								final String image = Helper.selectNotEmpty(broadcast.imageDetail, broadcast.image);
								final String[] result;
								if (image != null && BroadcastImageAdapter.INCLUDE_BROADCAST_IMAGE) {
									result = new String[images.length() + 1];
									result[offset ++] = image;
								}
								else {
									result = new String[images.length()];
								}
								for (int i = offset, j = result.length; i < j; i ++) {
									final String fileName = images.getString(i - offset);
									if (fileName != null) {
										result[i] = path + fileName;
									}
									else {
										// Aborting leaves urls null, so onFinish falls back to the
										// broadcast's own image.
										return;
									}
								}
								urls = result;
							}
						}
						catch (final JSONException x) {
							Log.e(this, x);
							// JSON errors reach the HTTP task as an IOException.
							throw new IOException();
						}
					}
					@Override
					protected void onFailure(final int rc, final int err, final Throwable x) {
						// Routes a failure into the same fallback as an unusable response.
						onFinish();
					}
					@Override
					public void onFinish() {
						handler.post(() -> {
							if (aBroadcast == broadcast) {
								if (urls != null) {
									// An empty list leaves aImages null, so getView keeps showing
									// the broadcast's own image.
									if (urls.length > 0) {
										aImages = urls;
									}
								}
								else {
									final String image = Helper.selectNotEmpty(broadcast.imageDetail, broadcast.image);
									if (image != null) {
										aImages = new String[] { image };
									}
								}
								aTask = null;
								notifyDataSetChanged();
							}
						});
					}
				};
				aTask.execute(3);
			}
			else {
				final String image = Helper.selectNotEmpty(aBroadcast.imageDetail, aBroadcast.image);
				if (image != null) {
					aImages = new String[] { image };
				}
			}
		}
		notifyDataSetChanged();
	}
}
