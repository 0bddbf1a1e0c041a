package de.evlator.tvdirekt.ui_tablet;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.util.AttributeSet;

import de.evlator.gong.model.Channel;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.engine.graphics.GraphicUtils;
import de.evlator.ui.util.TextLayoutHelper;

/**
 * Header row of channel logos or names, one column per channel, scrolling horizontally only.
 */
public class MagazineChannelView extends AbstractChannelView {

	public MagazineChannelView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MagazineChannelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected int getScrollMaxX() {
		// Not clamped at 0: a result below zero is returned as is when the items are narrower than
		// the view.
		return getItemCount() * aColumnWidth + aShiftLeft + aShiftRight - getWidth();
	}

	@Override
	protected int getScrollMaxY() {
		return 0;
	}

	@Override
	public void scrollTo(int x, int y) {
		// Vertical scrolling is always forced to 0.
		super.scrollTo(x, 0);
	}
	
	@Override
	public void invalidateDrawable(Drawable drawable) {
		// A logo may be used in several columns; every visible column whose channel id matches the
		// drawable's key is repainted.
		if (aData != null && !drawable.getBounds().isEmpty()) {
			final int index = aDrawables.indexOfValue(drawable);
			if (index >= 0) {

				// convert to channelId
				final int channelId = aDrawables.keyAt(index);

				// on success lookup bounds
				Rect bounds = drawable.getBounds();

				int channel, channelEnd;
				int left, right;

				// calculate current view bounds
				aRect.set(
					getScrollX() + aShiftLeft, getScrollY() + aShiftTop,
					getScrollX() + getWidth() + aShiftLeft, getScrollY() + getHeight() + aShiftTop);

				// calculate channel bounds
				channel = Math.max(0, aRect.left / aColumnWidth);
				// Rounds the right edge up to a whole column and caps it at the row count.
				channelEnd = Math.min(aRect.right / aColumnWidth 
								  + (aRect.right % aColumnWidth != 0 ? 1 : 0), aData.rowCount);

				left = channel * aColumnWidth;
				right = left + aColumnWidth;

				// iterate of all channels
				for (; channel < channelEnd; channel++, left = right, right += aColumnWidth) {

					// get current channel and test if drawables has to be invalidated
					if (aData.rowChannelIds[channel] != channelId) continue;

					// invalidate drawable
					invalidate(bounds.left + left + aShiftLeft, bounds.top, bounds.right + left + aShiftLeft, bounds.bottom);
				}
			}
		}
		super.invalidateDrawable(drawable);
	}

	@Override
	protected void updateBounds(Drawable drawable) {
		// center the scaled drawable within the column
		int intrinsicWidth = drawable.getIntrinsicWidth(),
			intrinsicHeight = drawable.getIntrinsicHeight();
			
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		int top = getPaddingTop();
		
		// get the correct scale for the channel logo
		float scale = GraphicUtils.measureScaleDown(aColumnWidth, height - 2 * aMargin, intrinsicWidth, intrinsicHeight);
		
		// calculate size of the drawable within the item
		int width = Math.round(intrinsicWidth * scale);
		intrinsicHeight = Math.round(intrinsicHeight * scale);
		
		// set boundaries for this drawable
		intrinsicWidth = top + aMargin + (int)((height - 2 * aMargin - intrinsicHeight) / 2f);
		top = (int)((aColumnWidth - width) / 2f);
		drawable.setBounds(top, intrinsicWidth, top + width, intrinsicWidth + intrinsicHeight);		
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// render only with data
		if (aData != null) {

			// do not render empty clips
			canvas.getClipBounds(aRect);
			if (aRect.isEmpty()) return;

			// local members
			Drawable drawable;
			Channel channel;
			int i;

			int height = getHeight() - getPaddingTop() - getPaddingBottom();
			int top = getPaddingTop();

			// iterate over channels
			for (i = 0; i < aData.rowCount; i++) {

				// test intersects
				if (!aRect.intersects(
						i * aColumnWidth + aDividerHorizontalCorrection + aShiftLeft, 0,
						(i + 1) * aColumnWidth + aDividerWidth + aDividerHorizontalCorrection + aShiftLeft, getHeight()))
				{
					continue;
				}

				// get channel
				channel = AbstractSession.getChannelById(aData.rowChannelIds[i]);
				if (channel == null) continue;

				// draw dividers
				if (aDivider != null) {
					// The first column also gets a divider on its left edge; every column gets one
					// on its right.
					if (i == 0) {
						aDivider.setBounds(aDividerHorizontalCorrection + aShiftLeft, top,
								aDivider.getIntrinsicWidth() + aDividerHorizontalCorrection + aShiftLeft, height + top);
						aDivider.draw(canvas);
					}
					aDivider.setBounds(aColumnWidth * (i + 1) + aDividerHorizontalCorrection + aShiftLeft, top,
							aColumnWidth * (i + 1) + aDivider.getIntrinsicWidth() + aDividerHorizontalCorrection + aShiftLeft, height + top);
					aDivider.draw(canvas);
				}

				// lookup icon
				if ((drawable = getChannelDrawable(channel)) != null) {

					// draw
					canvas.save();
					// Logo bounds are column-relative, so the canvas moves to the column start.
					canvas.translate(i * aColumnWidth + aShiftLeft, 0);
					drawable.draw(canvas);
					canvas.restore();

					// render name instead of icon
				} else if (channel.getNameClean() != null && channel.getNameClean().length() > 0) {

					// build layout
					aTextLayout = TextLayoutHelper
							.layout(channel.getNameClean(), aTextPaint, aColumnWidth - 2 * aMargin, height - 2 * aMargin,
									Layout.Alignment.ALIGN_NORMAL, 1.0f, 1.0f, false);

					// first test if layout is valid
					if (aTextLayout == null) continue;

					// calculate layout position: centred in the channel's column (the paint aligns to the centre)
					final float x = i * aColumnWidth + aColumnWidth / 2f + aShiftLeft;
					final float y = top + (height - aTextLayout.getHeight()) / 2f;

					// draw layout
					canvas.save();
					canvas.translate(x, y);
					aTextLayout.draw(canvas);
					canvas.restore();
				}
			}
		}
	}
}
