/*
 * Extends AbstractBroadcastView with default tile colors, text paints and channel-filter state for
 * highlight views. Marker invalidation and scrolling to a time do nothing here. On tablets it
 * supplies a focus overlay for tiles.
 */
package de.evlator.tvdirekt.ui_tablet;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextPaint;
import android.util.AttributeSet;

import androidx.core.content.res.ResourcesCompat;

import de.evlator.util.Helper;

import dalvodex.tvdirekt.R;

public abstract class AbstractHighlightBroadcastView extends AbstractBroadcastView
{
	protected Drawable aElementBackground;
	protected Drawable aElementForeground;

	protected TextPaint mTimePaint;
	protected TextPaint mTitlePaint;

	protected Drawable aIcon;

	protected int aPadText;

	/**
	 * Stays empty while filtering is disabled.
	 */
	protected int[] aFilterChannels = Helper.EMPTY_INT_ARRAY;
	protected boolean aFilterChannelsEnabled = false;

	public AbstractHighlightBroadcastView(Context context)
	{
		this(context, null);
	}

	public AbstractHighlightBroadcastView(Context context, AttributeSet attrs)
	{
		// Falls back to the platform scroll view style as the default style.
		this(context, attrs, android.R.attr.scrollViewStyle);
	}

	public AbstractHighlightBroadcastView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		// An opaque dark background under a light foreground drawn at alpha 0xcc, about 80%
		// opacity.
		aElementBackground = new ColorDrawable(0xff1a2f44);
		aElementForeground = new ColorDrawable(0xccdfdfdf);
	}

	@Override
	protected void invalidate(BroadcastMarker m)
	{
	}

	@Override
	protected void doScrollToTime(int time, boolean fastScroll)
	{
	}

	public void setFilterChannels(int... channelIds) {
		// not implemented
	}

	public void clearFilterChannels() {
		// Acts only while a filter is enabled, so repeated calls cause no redraw; subclasses are
		// notified before invalidate.
		if (aFilterChannelsEnabled) {
			aFilterChannels = Helper.EMPTY_INT_ARRAY;
			aFilterChannelsEnabled = false;
			onFilterChannelsChanged();
			invalidate();
		}
	}

	protected void onFilterChannelsChanged() {}

	@Override
	protected boolean createDrawables()
	{
		// The same drawable serves focused and focused-selected states, so other states show no
		// overlay; returning true signals that drawables were created.
		if (TABLET)
		{
			StateListDrawable sld = new StateListDrawable();
			Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.highlight_tile_focused, null);
			sld.addState(FOCUSED_SELECTED_STATE_SET, drawable);
			sld.addState(FOCUSED_STATE_SET, drawable);
			aTileOverlay = sld;

			return true;
		}

		return false;
	}

}
