/*
 * Shows every channel of the session as a row with a logo and a name, and loads the logos
 * asynchronously through Picasso. getView and getDropDownView set the name at once and attach a
 * ChannelImageTarget to the row under the image-target tag key. The target starts the download,
 * and its callbacks draw the bitmap through updateDrawable or updateDrawableDropDown only while
 * the row still carries that same target. When a recycled row is rebound to a different logo, the
 * old request is cancelled first, so a late bitmap cannot land on the wrong channel.
 */
package de.evlator.tvdirekt.model.session;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import de.evlator.gong.model.Channel;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.graphics.ColorFilterStateDrawable;
import de.evlator.widget.ScaleFitImageView;
import de.evlator.ui.util.ViewUtil;
import de.evlator.util.Helper;

import dalvodex.tvdirekt.R;

import java.util.Objects;

import java.util.LinkedHashMap;

public class ChannelAdapter extends AbstractImageItemAdapterImpl<Channel> {

	protected SparseArray<SparseArray<Drawable>> aDrawables = new SparseArray<SparseArray<Drawable>>();
	private final LinkedHashMap<Integer, ChannelImageTarget> channelImageTargets = new LinkedHashMap<>();

	/**
	 * <p>
	 * Constructor for ChannelAdapter.
	 * </p>
	 * 
	 * @param session a {@link de.evlator.gong.model.session.AbstractSession} object.
	 */
	ChannelAdapter(AbstractSession session) {
		// Rows are refreshed through the session's channel observable, so this adapter follows
		// changes to the full channel list.
		super(session, session.aChannelsObservable);
	}

	/** {@inheritDoc} */
	@Override
	protected Channel[] getItems() {
		return AbstractSession.getChannels();
	}

	/** {@inheritDoc} */
	@Override
	public View getView(int position, View convertView, ViewGroup parent, int imageType) {
		if (convertView == null) {
			convertView = View.inflate(parent.getContext(), R.layout.imageitem, null);
		}
		Channel item = getItem(position);
		if (item != null) {
			ChannelImageTarget target = (ChannelImageTarget)convertView.getTag(de.gong.base.R.id.tag_image_target);
			String imageFileName = item.getImageFileName(imageType);
			// A target with a different file name was started for an earlier item in this recycled
			// row, so it is cancelled and dropped and a fresh one is made below. The same name
			// keeps the running target, so rebinding the same channel starts no second download.
			if (target != null && !target.equals(imageFileName)) {
				Picasso.get().cancelRequest(target);
				target = null;
			}
			if (target == null) {
				target = new ChannelImageTarget(imageFileName, convertView, false);
			}
			// The keyed tag marks which target may still draw into this row. It also holds a
			// strong reference to the target, because Picasso keeps targets only weakly.
			convertView.setTag(de.gong.base.R.id.tag_image_target, target);
			if (!target.loadingTriggered) {
				target.trigger();
			}
		}
		View subView = convertView.findViewById(de.gong.base.R.id.item_title);
		if (subView instanceof TextView) {
			((TextView)subView).setText(Helper.selectNotNull(new String[] { item != null ? item.getNameClean() : "", "" }));
		}

		convertView.setTag(item);

		return convertView;
	}

	private void updateDrawable(View view, Drawable drawable) {
		View subView = view.findViewById(de.gong.base.R.id.item_image);
		if (subView instanceof ImageView) {
			((ImageView)subView).setImageDrawable(drawable);
		}
		else if (subView instanceof de.evlator.widget.ScaleFitImageView) {
			de.evlator.widget.ScaleFitImageView imageView = (de.evlator.widget.ScaleFitImageView)subView;
			Drawable currentDrawable = imageView.getDrawable();
			if (currentDrawable instanceof ColorFilterStateDrawable) {
				// For a state drawable, the comparison uses its current layer. When the shown
				// image already equals the new one, nothing is set.
				if (!currentDrawable.getCurrent().equals(drawable)) {
					imageView.setImageDrawable(drawable);
					return;
				}
			}
			else if (currentDrawable != null) {
				if (!currentDrawable.equals(drawable)) {
					imageView.setImageDrawable(drawable);
					return;
				}
			}
			else
				imageView.setImageDrawable(drawable);
		}
	}

	/** {@inheritDoc} */
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(parent.getContext(), R.layout.dropdownimageitem, null);
		}
		Channel item = getItem(position);
		// When the same item object is already bound to this drop-down row, nothing needs
		// rebinding and the row is returned unchanged.
		if (convertView.getTag() == item) {
			return convertView;
		}
		if (item != null) {
			ChannelImageTarget target = (ChannelImageTarget)convertView.getTag(de.gong.base.R.id.tag_image_target);
			String imageFileName = item.getImageFileName(0);
			if (target != null && !target.equals(imageFileName)) {
				Picasso.get().cancelRequest(target);
				target = null;
			}
			if (target == null) {
				target = new ChannelImageTarget(imageFileName, convertView, true);
			}
			convertView.setTag(de.gong.base.R.id.tag_image_target, target);
			if (!target.loadingTriggered) {
				target.trigger();
			}
		}

		TextView textView = ViewUtil.findViewByClass(convertView, TextView.class);
		if (textView != null) {
			textView.setText(Helper.selectNotNull(new String[] { item != null ? item.getNameClean() : "", "" }));
		}

		convertView.setTag(item);

		return convertView;
	}

	private void updateDrawableDropDown(View view, Drawable drawable) {
		View subView = view.findViewById(de.gong.base.R.id.item_image);
		if (subView instanceof ImageView) {
			((ImageView)subView).setImageDrawable(drawable);
		}
		else if (subView instanceof de.evlator.widget.ScaleFitImageView) {
			de.evlator.widget.ScaleFitImageView imageView = (de.evlator.widget.ScaleFitImageView)subView;
			imageView.setImageDrawable(drawable);
		}
		TextView textView = ViewUtil.findViewByClass(view, TextView.class);
		if (textView != null) {
			// The logo goes above the text only when the layout has no item_image view and a
			// bitmap exists. Otherwise any earlier top drawable is cleared, so a recycled row
			// shows no stale logo.
			if (subView != null || drawable == null) {
				textView.setCompoundDrawables(null, null, null, null);
			}
			else {
				// setCompoundDrawables draws with the drawable's own bounds, so they are set to
				// its intrinsic size first; without this the logo would have zero size.
				drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
				textView.setCompoundDrawables(null, drawable, null, null);
			}
		}
	}

	/** inner class */
	private class ChannelImageTarget implements Target {

		private final View view;
		private final String url;
		private final boolean dropDownView;
		private boolean loadingFailed = false;
		private boolean loadingTriggered = false;

		ChannelImageTarget(String url, View view, boolean dropDownView) {
			this.url = url;
			this.view = view;
			this.dropDownView = dropDownView;
		}

		void trigger() {
			// An empty file name makes no request: the row is marked failed, released from the
			// target tag and shown without a logo.
			if (loadingTriggered || loadingFailed || TextUtils.isEmpty(url)) {
				loadingFailed = true;
				view.setTag(de.gong.base.R.id.tag_image_target, null);
				show(null);
			}
			else {
				// noFade turns off Picasso's fade-in. The flag set afterwards keeps getView from
				// starting this target again.
				Picasso.get().load(url).noFade().into(this);
				loadingTriggered = true;
			}
		}

		/** The logo, or none, in the row or drop-down row of this target's view. */
		private void show(Drawable drawable) {
			if (dropDownView)
				updateDrawableDropDown(view, drawable);
			else
				updateDrawable(view, drawable);
		}

		/**
		 * This overload compares only the file name and is null-safe, so two null names count as
		 * equal.
		 */
		boolean equals(String url) {
			return Objects.equals(this.url, url);
		}

		@Override
		public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
			// Only the target still tagged on the row may draw. Clearing the tag after drawing
			// means the next bind of this row creates a new target.
			if (view.getTag(de.gong.base.R.id.tag_image_target) == this) {
				view.setTag(de.gong.base.R.id.tag_image_target, null);
				show(new BitmapDrawable(view.getResources(), bitmap));
			}
		}

		@Override
		public void onBitmapFailed(Exception e, Drawable errorDrawable) {
			// The failure flag is set even for a stale target, but only the current target clears
			// its tag and removes the logo.
			loadingFailed = true;
			if (view.getTag(de.gong.base.R.id.tag_image_target) == this) {
				view.setTag(de.gong.base.R.id.tag_image_target, null);
				show(null);
			}
		}

		@Override
		public void onPrepareLoad(Drawable placeHolderDrawable) {
		}
	}
}
