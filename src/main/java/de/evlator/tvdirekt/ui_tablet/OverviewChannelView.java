/*
 * Draws the channel column as one vertical strip, one row per channel, with a logo drawable or,
 * when a channel has no drawable, its cleaned name as text, and a divider under each row.
 * relayout() copies the row channel ids from the bound BroadcastDataNG into aChannelIds. When the
 * sibling broadcast view reports an ad height above zero, relayout() appends one extra id of zero.
 * getScrollMaxY() counts that trailing zero row as the ad height rather than a row height. Only
 * data of type 5 gets this view as a listener, and its updates trigger relayout() and a repaint.
 * Horizontal scrolling is pinned to zero.
 */
package de.evlator.tvdirekt.ui_tablet;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.View;

import de.evlator.gong.model.Channel;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.broadcast.IBroadcastDataNGListener;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.engine.graphics.GraphicUtils;
import de.evlator.ui.util.TextLayoutHelper;
import de.evlator.ui.util.ViewUtil;
import de.evlator.util.Helper;

import dalvodex.tvdirekt.R;

import java.util.Arrays;

/**
 * Paint channel logos in the channel column.
 */
public class OverviewChannelView extends AbstractChannelView implements IBroadcastDataNGListener {

	/**
	 * Channel id cached for each table row.
	 */
	private int[] aChannelIds = Helper.EMPTY_INT_ARRAY;
	/**
	 * Set while relayout() runs, so that a nested call on the same thread returns at once instead
	 * of rebuilding the array twice.
	 */
	private boolean aRelayoutIsRunning;

	public OverviewChannelView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public OverviewChannelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected int getScrollMaxX() {
		return 0;
	}

	@Override
	protected int getScrollMaxY() {
		// Example: three ids ending in 0, a row height of 100 and an ad height of 250 give 250 +
		// 100 * 2 = 450 content pixels.
		int lMaxHeight = 0;
		if ((aChannelIds != null) && (aChannelIds.length > 0)) {
			int lAdHeight = getAdHeightFromBroadcastView();
			if (aChannelIds[aChannelIds.length - 1] == 0)
				lMaxHeight = lAdHeight + (aRowHeight * (aChannelIds.length - 1));
			else
				lMaxHeight = aRowHeight * aChannelIds.length;
		}
		// The result is clamped to 0 when the content is shorter than the view.
		return Math.max(0, lMaxHeight - getHeight() + aShiftTop);
	}

	@Override
	public void scrollTo(int x, int y) {
		// don't scroll horizontally (there is only one channel column)
		super.scrollTo(0, y);
	}

	@Override
	public void invalidateDrawable(Drawable drawable) {
		if (aData != null) {
			if (!drawable.getBounds().isEmpty()) {
				int index = aDrawables.indexOfValue(drawable);
				if (index >= 0) {
					int channelId = aDrawables.keyAt(index);

					Rect bounds = drawable.getBounds();
					aRect.set(getScrollX() + aShiftLeft, getScrollY() + aShiftTop, getScrollX() + getWidth() + aShiftLeft, getScrollY()
							+ getHeight() + aShiftTop);
					// These are the rows that overlap the visible rectangle. The end is rounded up
					// for a partly shown row and capped at aData.rowCount. Example: top 0, bottom
					// 250 and row height 100 give rows 0 to 2.
					int rowBegin = Math.max(0, aRect.top / aRowHeight);
					int rowEnd = Math.min(aRect.bottom / aRowHeight + (aRect.bottom % aRowHeight != 0 ? 1 : 0), aData.rowCount);
					int yt = rowBegin * aRowHeight;
					int yb = yt + aRowHeight;
					// invalidate every visible row showing this channel
					for (int i = rowBegin; i < rowEnd; i++) {
						if (aData.rowChannelIds[i] == channelId) {
							// Drawable bounds are relative to their row (see updateBounds), so
							// they are shifted by the row top plus aShiftTop. A logo used in
							// several visible rows invalidates each of those rows.
							invalidate(bounds.left, bounds.top + yt + aShiftTop, bounds.right, bounds.bottom + yt + aShiftTop);
						}
						yt = yb;
						yb += aRowHeight;
					}
				}
			}
		}
		super.invalidateDrawable(drawable);
	}

	@Override
	protected void updateBounds(Drawable drawable) {
		int lw = drawable.getIntrinsicWidth();
		int lh = drawable.getIntrinsicHeight();
		int pw = getWidth() - getPaddingLeft() - getPaddingRight();
		int px = getPaddingLeft();
		// Scales the logo down to fit the row height and the padded width minus both margins. The
		// logo is centred horizontally, and its y is centred within a single row. Example: pw 100,
		// margin 10 and a scaled width of 60 give x = 10 + 10 + paddingLeft.
		float lfactor = GraphicUtils.measureScaleDown(pw - (aMargin * 2), aRowHeight, lw, lh);
		int l = Math.round(lw * lfactor);
		int t = Math.round(lh * lfactor);
		int x = (int) ((pw - (aMargin * 2) - l) / 2f) + aMargin + px;
		int y = (int) ((aRowHeight - t) / 2f);
		drawable.setBounds(x, y, x + l, y + t);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if ((aChannelIds != null) && (aChannelIds.length > 0)) {
			canvas.getClipBounds(aRect);
			if (!aRect.isEmpty()) {
				int pw = getWidth() - getPaddingLeft() - getPaddingRight();
				int px = getPaddingLeft();
				for (int i = 0; i < aChannelIds.length; i++) {
					// Only rows whose band, including the divider below them, meets the clip are
					// painted.
					if (aRect.intersects(0, (aRowHeight * i) + aDividerVerticalCorrection + aShiftTop, getWidth(), aRowHeight * (i + 1) + aDividerHeight + aDividerVerticalCorrection + aShiftTop)) {
						int channelId = aChannelIds[i];
						// A zero id marks the trailing ad row, so that row gets no divider and no
						// logo.
						if (channelId != 0) {
							Channel lChannel = AbstractSession.getChannelById(channelId);
							if (aDivider != null) {
								// The top divider is drawn only above the first row. Every painted
								// row then gets a divider at its own bottom edge.
								if (i == 0) {
									aDivider.setBounds(px, aShiftTop + aDividerVerticalCorrection, px + pw, aShiftTop + aDividerVerticalCorrection + aDivider.getIntrinsicHeight());
									aDivider.draw(canvas);
								}
								aDivider.setBounds(px, aRowHeight * (i + 1) + aDividerVerticalCorrection + aShiftTop, px + pw, aRowHeight * (i + 1) + aDivider.getIntrinsicHeight()
										+ aDividerVerticalCorrection + aShiftTop);
								aDivider.draw(canvas);
							}
							if (lChannel != null) {
								Drawable drawable = getChannelDrawable(lChannel);
								// drawable?
								if (drawable != null) {
									canvas.save();
									// Moves the canvas to the row top, because the drawable's
									// bounds are row-relative.
									canvas.translate(0, i * aRowHeight + aShiftTop);
									drawable.draw(canvas);
									canvas.restore();
								}
								// artificial drawable via channel name?
								else if ((lChannel.getNameClean() != null) && ((lChannel.getNameClean().length() > 0))) {
									// Fallback when there is no drawable: the name is laid out
									// within the width and row height minus margins, then centred
									// vertically in the row.
									aTextLayout = TextLayoutHelper.layout(lChannel.getNameClean(), aTextPaint, getWidth() - (aMargin * 2), aRowHeight - (aMargin * 2),
											Layout.Alignment.ALIGN_NORMAL, 1f, 1f, false);
									if (aTextLayout != null) {
										canvas.save();
										canvas.translate(getWidth() / 2f, i * aRowHeight + (aRowHeight - aTextLayout.getHeight()) / 2f + aShiftTop);
										aTextLayout.draw(canvas);
										canvas.restore();
									}
								}
							}
						}
					}
				}
			}
		}
	}

	@Override
	public void setData(BroadcastDataNG data) {
		// Listeners are swapped only when the data object really changes, so the same data is
		// never registered twice.
		if (aData != data) {
			if (aData != null) {
				if (aData.type == 5) {
					aData.removeListener(this);
				}
			}
			if (data != null) {
				if (data.type == 5) {
					data.addListener(this);
				}
			}
		}
		super.setData(data);
	}

	@Override
	public void onBroadcastDataStart(BroadcastDataNG data) {
	}

	@Override
	public void onBroadcastDataUpdate(BroadcastDataNG data) {
		// Updates from data that is no longer bound are ignored.
		if (aData == data) {
			relayout();
			postInvalidate();
		}
	}

	@Override
	public void onBroadcastDataDone(BroadcastDataNG data) {
	}

	@Override
	public void onBroadcastDataFailed(BroadcastDataNG data, String errorDescription, int errorId) {
	}

	private synchronized void relayout() {
		if (aRelayoutIsRunning)
			return;
		aRelayoutIsRunning = true;
		if ((aData != null) && (aData.rowChannelIds != null) && (aData.rowChannelIds.length != 0)) {
			int rowCount = aData.rowChannelIds.length;
			View otherView = ViewUtil.findSiblingViewById(this, R.id.rasterBroadcastView);
			// Arrays.copyOf pads with zeros. Four row ids plus an ad therefore give five entries,
			// the last being 0.
			int adHeight = otherView instanceof OverviewBroadcastView ? ((OverviewBroadcastView) otherView).getAdHeight() : 0;
			if (adHeight > 0)
				rowCount++;
			aChannelIds = Arrays.copyOf(aData.rowChannelIds, rowCount);
		} else if (aChannelIds != Helper.EMPTY_INT_ARRAY) {
			aChannelIds = Helper.EMPTY_INT_ARRAY;
		}
		aRelayoutIsRunning = false;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The row list is rebuilt on attach, scroll and layout, since the sibling's ad height may
		// have changed by then.
		relayout();
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		relayout();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		relayout();
	}

	private int getAdHeightFromBroadcastView() {
		View otherView = ViewUtil.findSiblingViewById(this, R.id.rasterBroadcastView);
		// Returns 0 when the sibling is missing or is not an OverviewBroadcastView.
		return otherView instanceof OverviewBroadcastView ? ((OverviewBroadcastView) otherView).getAdHeight() : 0;
	}

}
