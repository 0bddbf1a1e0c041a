/*
 * Lists the channels of one user or main channel group, with logos and names. The group is looked
 * up by id on first use, and its channel entries are mapped against the session's full channel
 * array. Both results stay cached until stopObserving clears them, so the next getItems reads the
 * group afresh. Each row carries a ChannelImageTarget under the image-target tag key, and
 * rebinding a row to a different logo cancels the old Picasso request. The callbacks draw only
 * while the row still carries their target.
 */
package de.evlator.tvdirekt.model.session;

import android.graphics.Bitmap;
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
import de.evlator.gong.model.Channel;
import de.evlator.gong.model.ChannelGroup;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.graphics.ColorFilterStateDrawable;
import de.evlator.widget.ScaleFitImageView;
import de.evlator.ui.util.ViewUtil;
import de.evlator.util.Helper;

import dalvodex.tvdirekt.R;

import java.util.Objects;

/** ChannelGroupChannelAdapter class. */
public class ChannelGroupChannelAdapter extends AbstractImageItemAdapterImpl<Channel> {

	private final boolean aIsUser;
	private final int aChannelGroupId;

	private ChannelGroup aChannelGroup;
	private Channel[] aChannels;

	/**
	 * Create a new ChannelGroupChannelAdapter object.
	 * 
	 * @param session a {@link de.evlator.tvdirekt.model.session.Session} object.
	 * @param channelGroupId a channel group id.
	 * @param user a boolean.
	 */
	ChannelGroupChannelAdapter(Session session, int channelGroupId, boolean user) {
		// The observable comes from the same group kind that getChannelGroup later reads, so
		// changes in that group refresh this adapter.
		super(session, user ? session.getUserChannelGroupObservable(channelGroupId) : session.getMainChannelGroupObservable(channelGroupId));
		aChannelGroupId = channelGroupId;
		aIsUser = user;
	}

	/**
	 * <p>
	 * getChannelGroup.
	 * </p>
	 * 
	 * @return a {@link de.evlator.gong.model.ChannelGroup} object.
	 */
	public ChannelGroup getChannelGroup() {
		// Null means the group has not been looked up yet or stopObserving has cleared it. A group
		// the session does not know stays null and is looked up again on the next call.
		if (aChannelGroup == null) {
			if (aIsUser) {
				aChannelGroup = aSession.getUserChannelGroup(aChannelGroupId);
			}
			else {
				aChannelGroup = aSession.getMainChannelGroup(aChannelGroupId);
			}
		}
		return aChannelGroup;
	}

	/** {@inheritDoc} */
	@Override
	protected Channel[] getItems() {
		// return cached if not null
		if (aChannels != null) {
			return aChannels;
		}

		// no channel group, return empty
		ChannelGroup channelGroup = getChannelGroup();
		// A missing group gives an empty list, and that list is cached too, so no lookup repeats
		// until stopObserving runs.
		if (channelGroup == null) {
			return aChannels = Channel.EMPTY;
		}

		// map all channels
		return aChannels = Channel.mapItems(channelGroup.getChannels(), AbstractSession.getChannels());
	}

	/** {@inheritDoc} */
	@Override
	protected void stopObserving() {
		super.stopObserving();
		// Clearing both caches after the base stops observing makes a later reuse of the adapter
		// read the current group and its channels.
		aChannelGroup = null;
		aChannels = null;
	}

	/** {@inheritDoc} */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Tablets pass image type -1, the base default, and phones pass 0.
		return getView(position, convertView, parent, AbstractApplication.isTabletApp(parent.getContext()) ? -1 : 0);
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
			String imageFileName = item.getImageFileName(0);
			// A target with a different file name belongs to an earlier item in this recycled row,
			// so it is cancelled and replaced. The same name keeps the running download.
			if (target != null && !target.equals(imageFileName)) {
				Picasso.get().cancelRequest(target);
				target = null;
			}
			if (target == null) {
				target = new ChannelImageTarget(imageFileName, convertView, false);
			}
			// The keyed tag decides which target may draw here. It also keeps the target alive,
			// because Picasso holds targets only weakly.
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
				// Nothing is set when the shown image, or the current layer of a state drawable,
				// already equals the new one.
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
		// The same item object already bound to this row means nothing needs rebinding.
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
			// The logo is drawn above the text only when there is no item_image view and a bitmap
			// exists. Otherwise the top drawable is cleared, so a recycled row shows no stale
			// logo.
			if (subView != null || drawable == null) {
				textView.setCompoundDrawables(null, null, null, null);
			}
			else {
				// Compound drawables are drawn with their own bounds, so the intrinsic size is set
				// first.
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
			// An empty file name marks the target failed, frees the row's tag and shows no logo.
			if (loadingTriggered || loadingFailed || TextUtils.isEmpty(url)) {
				loadingFailed = true;
				view.setTag(de.gong.base.R.id.tag_image_target, null);
				show(null);
			}
			else {
				// The flag set after the request keeps getView from starting this target twice.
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
		 * Null-safe comparison of file names only; two null names match.
		 */
		boolean equals(String url) {
			return Objects.equals(this.url, url);
		}

		@Override
		public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
			// A recycled row tagged with a newer target ignores this bitmap. After drawing, the
			// tag is cleared so the next bind makes a new target.
			if (view.getTag(de.gong.base.R.id.tag_image_target) == this) {
				view.setTag(de.gong.base.R.id.tag_image_target, null);
				show(new BitmapDrawable(view.getResources(), bitmap));
			}
		}

		@Override
		public void onBitmapFailed(Exception e, Drawable errorDrawable) {
			// A stale target only records the failure; the current one also clears the logo.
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
