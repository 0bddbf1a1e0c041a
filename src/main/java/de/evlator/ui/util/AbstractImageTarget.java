/*
 * Loads up to two bitmaps through Picasso with this object as the target, one after the other, and
 * passes each one to an abstract callback. A bit set in flags records, for each stage, whether its
 * load is running or done. trigger starts the next stage, and the Picasso callbacks clear the
 * running bit, set the done bit and call trigger again. Once the revoked bit is set, every entry
 * point returns at once.
 */
package de.evlator.ui.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;
import com.squareup.picasso.Transformation;

/**
 * Picasso target that loads a channel logo first (when one is given) and then the image itself,
 * each stage at most once, and hands the bitmaps on. Once revoked it starts no load and hands on
 * nothing more.
 */
public abstract class AbstractImageTarget implements Target {

	/**
	 * A stage goes from no bit to LOADING to DONE, and never back. At most one LOADING bit is set
	 * at a time, because the image starts only after the channel stage is done.
	 */
	private static final int FLAG_CHANNEL_LOADING = 1 << 0;
	private static final int FLAG_CHANNEL_DONE = 1 << 1;
	private static final int FLAG_IMAGE_LOADING = 1 << 2;
	private static final int FLAG_IMAGE_DONE = 1 << 3;
	private static final int FLAG_REVOKED = 1 << 4;

	private final String imageUrl;
	private final Transformation transformation;
	private final int requestedWidth;
	private final int width;
	private final int height;
	private final String channelUrl;
	private int flags;

	/**
	 * @param width  the width the image is scaled down to; 0 with a height of 0 means the screen size
	 * @param channelUrl the url of the channel logo, or null for none
	 */
	public AbstractImageTarget(final Context context, final String imageUrl, final Transformation transformation, final int width,
	        final int height, final String channelUrl) {
		this.imageUrl = imageUrl;
		this.transformation = transformation;
		this.channelUrl = channelUrl;
		// The raw argument is kept, so equals compares what the caller asked for rather than the
		// screen size put in its place. A target built with width 0 matches equals(url, 0) even
		// though this.width holds the screen width.
		this.requestedWidth = width;
		// Only when both values are 0 or less is the screen size used. A width of 0 with a height
		// of 200 is passed on to resize unchanged.
		if (width <= 0 && height <= 0) {
			final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
			this.width = metrics.widthPixels;
			this.height = metrics.heightPixels;
		} else {
			this.width = width;
			this.height = height;
		}
	}

	protected abstract void onImageBitmap(Bitmap bitmap, boolean memory);

	protected abstract void onChannelBitmap(Bitmap bitmap, boolean memory);

	/** Called once when the target is revoked, so the bitmaps it handed on can be released. */
	protected abstract void onRevokeBitmap();

	/**
	 * Whether this target loads the same image with the given width (0 for the screen size).
	 */
	public boolean equals(final String imageUrl, final int width) {
		return TextUtils.equals(this.imageUrl, imageUrl) && width == requestedWidth;
	}

	/**
	 * Starts the next pending stage: the channel logo, then the image.
	 */
	public void trigger() {
		if ((flags & FLAG_REVOKED) != 0) {
			return;
		}
		// With no channel bit set, the logo stage has not started. An empty channelUrl marks it
		// done at once, so the same call goes on to the image.
		if ((flags & (FLAG_CHANNEL_LOADING | FLAG_CHANNEL_DONE)) == 0) {
			if (!TextUtils.isEmpty(channelUrl)) {
				// The bit is set before into(), because Picasso hands a bitmap it already holds in
				// memory to onBitmapLoaded inside that call, and the callback uses this bit to
				// tell which stage the bitmap belongs to.
				flags |= FLAG_CHANNEL_LOADING;
				Picasso.get().load(channelUrl).into(this);
				// The image waits until a logo callback calls trigger again.
				return;
			}
			flags |= FLAG_CHANNEL_DONE;
		}
		// Repeated trigger calls start nothing while a load runs or after both stages are done.
		// With an empty imageUrl the image stage never starts.
		if ((flags & FLAG_CHANNEL_DONE) != 0 && (flags & (FLAG_IMAGE_LOADING | FLAG_IMAGE_DONE)) == 0 && !TextUtils.isEmpty(imageUrl)) {
			flags |= FLAG_IMAGE_LOADING;
			// The image is fitted inside width by height keeping its aspect ratio, and is only
			// ever made smaller, never larger.
			RequestCreator request = Picasso.get().load(imageUrl).resize(width, height).centerInside().onlyScaleDown();
			if (transformation != null) {
				request = request.transform(transformation);
			}
			request.into(this);
		}
	}

	/**
	 * Cancels a running load and tells the subclass to drop what it shows.
	 */
	public void revoke() {
		// A second revoke does nothing, so onRevokeBitmap runs at most once.
		if ((flags & FLAG_REVOKED) == 0) {
			flags |= FLAG_REVOKED;
			Picasso.get().cancelRequest(this);
			onRevokeBitmap();
		}
	}

	@Override
	public void onBitmapLoaded(final Bitmap bitmap, final Picasso.LoadedFrom from) {
		if ((flags & FLAG_REVOKED) != 0) {
			return;
		}
		// This tells the subclass whether Picasso served the bitmap from its memory cache.
		final boolean memory = from == Picasso.LoadedFrom.MEMORY;
		if ((flags & FLAG_CHANNEL_LOADING) != 0) {
			flags = (flags & ~FLAG_CHANNEL_LOADING) | FLAG_CHANNEL_DONE;
			onChannelBitmap(bitmap, memory);
			// The logo stage is marked done before this call, so trigger goes on to start the
			// image load.
			trigger();
		} else if ((flags & FLAG_IMAGE_LOADING) != 0) {
			flags = (flags & ~FLAG_IMAGE_LOADING) | FLAG_IMAGE_DONE;
			onImageBitmap(bitmap, memory);
		}
	}

	@Override
	public void onBitmapFailed(final Exception e, final Drawable errorDrawable) {
		if ((flags & FLAG_REVOKED) != 0) {
			return;
		}
		if ((flags & FLAG_CHANNEL_LOADING) != 0) {
			// without the logo the image is still loaded
			flags = (flags & ~FLAG_CHANNEL_LOADING) | FLAG_CHANNEL_DONE;
			trigger();
		} else if ((flags & FLAG_IMAGE_LOADING) != 0) {
			// A failed image counts as done, so later trigger calls do not retry it. The subclass
			// gets no callback for the failure.
			flags = (flags & ~FLAG_IMAGE_LOADING) | FLAG_IMAGE_DONE;
		}
	}

	@Override
	public void onPrepareLoad(final Drawable placeHolderDrawable) {
	}

}
