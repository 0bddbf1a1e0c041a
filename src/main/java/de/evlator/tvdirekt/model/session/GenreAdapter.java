/*
 * Lists the session's genres as image items, each showing its name and a picture loaded through
 * Picasso from the genre's first image file name. Each view carries a GenreImageTarget under
 * tag_image_target. A rebound view keeps its target while the URL is unchanged and cancels it
 * otherwise, and a loaded bitmap is applied only if the view still carries that same target. On
 * phones, normal rows wrap the bitmap in a ColorFilterStateDrawable tinted white when selected or
 * pressed and blue otherwise. Drop-down rows set the image directly or, failing that, tint it the
 * same way and may show it on the title.
 */
package de.evlator.tvdirekt.model.session;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import de.evlator.gong.app.AbstractApplication;
import de.evlator.gong.model.Genre;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.graphics.ColorFilterStateDrawable;
import de.evlator.widget.ScaleFitImageView;
import de.evlator.ui.util.ViewUtil;
import de.evlator.util.Helper;

import dalvodex.tvdirekt.R;

import java.util.Objects;

public class GenreAdapter extends AbstractImageItemAdapterImpl<Genre>
{
	//
	// *** attributes
	//

	static final int[] PRESSED_STATE_SET = new int[] { android.R.attr.state_pressed };

	static final int[] SELECTED_STATE_SET = new int[] { android.R.attr.state_selected };

	static final int[] EMPTY_STATE_SET = Helper.EMPTY_INT_ARRAY;

	/**
	 * Created lazily on first tinting and shared by updateDrawable and updateDrawableDropDown, so
	 * whichever method creates a filter first fixes its color for both.
	 */
	private ColorFilter aWhiteColorFilter;

	private ColorFilter aBlueColorFilter;

	//
	// *** constructors
	//

	GenreAdapter(final AbstractSession session)
	{
		super(session, session.aGenresObservable);
	}

	//
	// *** overwritten methods
	//

	@Override
	protected Genre[] getItems()
	{
		return AbstractSession.getGenres();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// inflate, if null
		final View view = convertView != null ? convertView : View.inflate(parent.getContext(), R.layout.imageitem_genre, null);

		return super.getView(position, view, parent);
	}


	@Override
	View getView(int position, View convertView, ViewGroup parent, int index)
	{
		// inflate, if null
		final View view = convertView != null ? convertView : View.inflate(parent.getContext(), R.layout.imageitem_genre, null);

		// get item
		final Genre item = getItem(position);

		if (item != null) {
			GenreImageTarget target = (GenreImageTarget)view.getTag(de.gong.base.R.id.tag_image_target);
			final View imageView = view;
			final String url = item.getImageFileName(0);

			// A target bound to another URL belongs to an earlier item of this recycled view; it
			// is cancelled so its bitmap cannot land on the new item.
			if (target != null && !target.equals(url)) {
				Picasso.get().cancelRequest(target);
				target = null;
			}

			if (target == null) {
				target = new GenreImageTarget(url, imageView, false);
			}

			// The tag keeps the target reachable while loading, since Picasso holds targets only
			// weakly.
			view.setTag(de.gong.base.R.id.tag_image_target, target);

			// A reused target that has already started loading is not started twice.
			if (!target.loadingTriggered)
				target.trigger();
		}

		// title
		final View v = view.findViewById(de.gong.base.R.id.item_title);

		// A null item gives an empty name candidate instead of a NullPointerException.
		if (v instanceof TextView)
			((TextView)v).setText(Helper.selectNotNull(new String[] { item != null ? item.getNameClean() : "", "" }));

		// remember the shown item
		view.setTag(item);

		return view;
	}

	private void updateDrawable(final View view, final Drawable drawable)
	{
		final Context context = view.getContext();
		final View iv = view.findViewById(de.gong.base.R.id.item_image);

		// On tablets this method changes nothing, so the loaded bitmap is not applied to normal
		// rows there.
		if (!AbstractApplication.isTabletApp(context)) {
			// Drawables that are already wrapped, and null, are skipped, so a drawable is never
			// wrapped twice.
			if ((iv instanceof ScaleFitImageView) && !(drawable instanceof ColorFilterStateDrawable) && drawable != null) {
				if (aWhiteColorFilter == null) {
					aWhiteColorFilter = new PorterDuffColorFilter(view.getResources().getColor(de.gong.base.R.color.white), PorterDuff.Mode.SRC_IN);
				}
				if (aBlueColorFilter == null) {
					aBlueColorFilter = new PorterDuffColorFilter(view.getResources().getColor(de.gong.base.R.color.mediumblue), PorterDuff.Mode.SRC_IN);
				}

				final ScaleFitImageView ifiv = (ScaleFitImageView)iv;
				ifiv.setImageDrawable(null);

				// create Drawable with filter
				final ColorFilterStateDrawable griffel = new ColorFilterStateDrawable(drawable);

				// add colors
				griffel.addColorFilter(SELECTED_STATE_SET, aWhiteColorFilter);
				griffel.addColorFilter(PRESSED_STATE_SET, aWhiteColorFilter);
				griffel.addColorFilter(EMPTY_STATE_SET, aBlueColorFilter);

				//refresh image with ColorFilterStateDrawable
				ifiv.setImageDrawable(griffel);
			}
		}
	}


	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent)
	{
		final Context context = parent.getContext();
		final boolean is_tablet = AbstractApplication.isTabletApp(context);

		// inflate, if null
		final View view = convertView != null ? convertView : (is_tablet ? View.inflate(parent.getContext(), R.layout.dropdownimageitemgenre, null) : View.inflate(parent.getContext(), R.layout.dropdownimageitem, null));

		// get item
		final Genre item = getItem(position);

		// check if view data is up-to-date
		if (view.getTag() == item)
			return view;

		if (item != null) {
			GenreImageTarget target = (GenreImageTarget)view.getTag(de.gong.base.R.id.tag_image_target);
			final View imageView = view;
			final String url = item.getImageFileName(0);

			if (target != null && !target.equals(url)) {
				Picasso.get().cancelRequest(target);
				target = null;
			}

			if (target == null) {
				// The true flag routes the loaded bitmap to updateDrawableDropDown.
				target = new GenreImageTarget(url, imageView, true);
			}

			view.setTag(de.gong.base.R.id.tag_image_target, target);

			if (!target.loadingTriggered)
				target.trigger();
		}

		// title
		final TextView tv = ViewUtil.findViewByClass(view, TextView.class);

		if (tv != null)
			tv.setText(Helper.selectNotNull(new String[] { item != null ? item.getNameClean() : "", "" }));

		// set tag to item for the up-to-date check above
		view.setTag(item);

		return view;
	}

	private void updateDrawableDropDown(final View view, Drawable drawable)
	{
		final View iv = view.findViewById(de.gong.base.R.id.item_image);

		if (iv instanceof ImageView) {
			((ImageView)iv).setImageDrawable(drawable);
		}
		else {
			if ((iv instanceof ScaleFitImageView) && !(drawable instanceof ColorFilterStateDrawable) && drawable != null) {
				if (aWhiteColorFilter == null)
					aWhiteColorFilter = new PorterDuffColorFilter(view.getResources().getColor(de.gong.base.R.color.white), PorterDuff.Mode.SRC_IN);

				if (aBlueColorFilter == null)
					aBlueColorFilter = new PorterDuffColorFilter(0xFF00A9E8, PorterDuff.Mode.SRC_IN);

				// clear
				((ScaleFitImageView)iv).setImageDrawable(null);

				// create Drawable with filter
				final ColorFilterStateDrawable griffel = new ColorFilterStateDrawable(drawable);

				// add colors
				griffel.addColorFilter(SELECTED_STATE_SET, aWhiteColorFilter);
				griffel.addColorFilter(PRESSED_STATE_SET, aWhiteColorFilter);
				griffel.addColorFilter(EMPTY_STATE_SET, aBlueColorFilter);

				//refresh image with ColorFilterStateDrawable
				((ScaleFitImageView)iv).setImageDrawable(griffel);

				// set for TextView
				drawable = griffel;
			}
		}

		final TextView tv = ViewUtil.findViewByClass(view, TextView.class);

		if (tv != null) {
			// The title shows the image above its text only in layouts without an item_image view;
			// otherwise any compound drawable is cleared.
			if (iv == null && drawable != null)
				tv.setCompoundDrawables(null, drawable, null, null);
			else
				tv.setCompoundDrawables(null, null, null, null);
		}
	}

	//
	// *** internal helping classes
	//

	//
	// *** private class to support downloading with Target-listener
	//

	private class GenreImageTarget implements Target
	{
		private final String url;

		private final View view;

		private final boolean dropDownView;

		private boolean loadingTriggered = false;

		private boolean loadingFailed = false;

		GenreImageTarget(final String url, final View view, boolean dropDownView)
		{
			this.url = url;
			this.view = view;
			this.dropDownView = dropDownView;
		}

		void trigger()
		{
			// Empty or missing URLs, and targets that already failed, are not loaded; such a
			// target detaches from the view, so the next bind creates a fresh one.
			if (!loadingTriggered && !loadingFailed && !TextUtils.isEmpty(url)) {
				Picasso.get().load(url).noFade().into(this);

				// don't try again
				loadingTriggered = true;
			}
			else {
				// remove from view
				loadingFailed = true;
				view.setTag(de.gong.base.R.id.tag_image_target, null);
			}
		}

		/**
		 * Compares against a URL string, not another target, and is null-safe through
		 * Objects.equals; it decides whether a recycled view's target can be kept.
		 */
		boolean equals(final String url)
		{
			return Objects.equals(this.url, url);
		}

		@Override
		public void onBitmapLoaded(final Bitmap bitmap, final Picasso.LoadedFrom loadedFrom)
		{
			// If the view has been rebound to another target since this load started, it ignores
			// the bitmap.
			if (view.getTag(de.gong.base.R.id.tag_image_target) == this) {
				// remove the target from this view in direction of the GC
				view.setTag(de.gong.base.R.id.tag_image_target, null);
				if (dropDownView)
					updateDrawableDropDown(view, new BitmapDrawable(view.getResources(), bitmap));
				else
					updateDrawable(view, new BitmapDrawable(view.getResources(), bitmap));
			}
		}

		@Override
		public void onBitmapFailed(final Exception errorException, final Drawable errorDrawable)
		{
			// Marked failed so a later trigger on this target will not start another load.
			loadingFailed = true;

			if (view.getTag(de.gong.base.R.id.tag_image_target) == this) {
				// remove the target from this view in direction of the GC
				view.setTag(de.gong.base.R.id.tag_image_target, null);
			}
		}

		@Override
		public void onPrepareLoad(final Drawable placeHolderDrawable)
		{
		}
	}
}
