/*
 * Draws a column of channel rows that scrolls only vertically next to the sibling broadcast view
 * with id rasterBroadcastView. Each row shows the channel's logo or, when there is none, its name,
 * plus dividers. relayout() copies the data's row channel ids into aChannelIds and, when that
 * sibling reports a positive ad height, appends a 0 entry that stands for the ad row.
 * getScrollMaxY and onDraw both handle that trailing 0. relayout runs on attach, layout, scroll
 * and on update callbacks, which are subscribed only for data of type 5. Logo repaints are mapped
 * to the visible rows that hold that channel.
 */
package de.evlator.tvdirekt.ui;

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

public class OverviewChannelView extends AbstractChannelView implements IBroadcastDataNGListener {

	/**
	 * Row ids to draw, copied from the data so the extra ad entry never touches the data's own
	 * array; holds the shared empty array when there is nothing to show.
	 */
	private int[] aChannelIds = Helper.EMPTY_INT_ARRAY;
	/**
	 * Set while relayout runs so that a nested call returns at once.
	 */
	private boolean aRelayoutIsRunning;

	public OverviewChannelView(final Context pContext, final AttributeSet pAttributeSet, final int pDefaultStyleAttr)
	{
		super(pContext, pAttributeSet, pDefaultStyleAttr);
	}

	public OverviewChannelView(final Context pContext, final AttributeSet pAttributeSet)
	{
		this(pContext, pAttributeSet, 0);
	}

	@Override
	protected int getScrollMaxX()
	{
		// Horizontal scrolling is off; scrollTo also forces x to 0.
		return 0;
	}

	@Override
	protected int getScrollMaxY()
	{
		final int rMax;

		// Content height is rows times row height, with a trailing ad row counted at the sibling's
		// ad height instead. Example: 10 entries ending in 0, rows of 100, ad height 250 gives 900
		// + 250 = 1150; with height 600 and aShiftTop 20 the maximum is 570. The result is never
		// negative.
		if ((aChannelIds != null) && (aChannelIds.length > 0)) {
			final int lEnd;
			final int lHeight;
			int adHeight = getAdHeightFromBroadcastView();

			// last row 0 is the ad row, sized by the broadcast view's ad height
			if (aChannelIds[aChannelIds.length - 1] == 0) {
				lEnd = aRowHeight * (aChannelIds.length - 1) + adHeight;
			} else {
				lEnd = aRowHeight * aChannelIds.length;
			}

			lHeight = this.getHeight();
			rMax = Math.max(0, lEnd - lHeight + this.aShiftTop);
		} else {
			rMax = 0;
		}

		return rMax;
	}

	@Override
	public void scrollTo(final int pX, final int pY)
	{
		super.scrollTo(0, pY);
	}

	@Override
	public void invalidateDrawable(final Drawable pDrawable)
	{
		if (aData != null) {
			if (!pDrawable.getBounds().isEmpty()) {
				final int lChannelKey;
				int lX;
				int lY;
				int lStart;
				int lEnd;
				// Only drawables held in aDrawables are handled; the key found for it is compared
				// with each row's channel id.
				final int lIndex = aDrawables.indexOfValue(pDrawable);
				if (lIndex >= 0) {
					lChannelKey = aDrawables.keyAt(lIndex);
					final Rect lBounds = pDrawable.getBounds();

					// Scroll bereich + ShiftTop
					lX = this.getScrollX() + this.aShiftLeft;
					lY = this.getScrollY() + this.aShiftTop;
					this.aRect.set(lX, lY, lX + this.getWidth(), lY + this.getHeight());
					// lRect hat die Breite des Sichtbereiches

					// Welche Channel gehören in diese Ansicht?
					lStart = this.aRect.top / this.aRowHeight;
					// Visible rows run from floor(top / rowHeight) to ceil(bottom / rowHeight),
					// capped at rowCount. Example: top 250, bottom 830, rows of 100 give rows 2 to
					// 8.
					lEnd = this.aRect.bottom / this.aRowHeight + (((this.aRect.bottom % this.aRowHeight) != 0) ? 1 : 0);
					// Obergrenze anpassen?
					lEnd = Math.min(lEnd, aData.rowCount);
					// Untergrenze anpassen
					lStart = Math.max(0, lStart);

					// Drawable bounds are relative to a row, so each matching row is invalidated
					// with its bounds shifted down by row × rowHeight.
					lY = (lStart) * this.aRowHeight;
					for (int lRow = lStart; lRow < lEnd; lRow++) {
						if (this.aData.rowChannelIds[lRow] == lChannelKey) {
							// Sichtbaren Bereich invalidate, Zeilenversatz draufrechnen
							invalidate(lBounds.left, lBounds.top + lY, lBounds.right, lBounds.bottom + lY);
						}
						// Laufvariablen 1 Channel weiter zählen
						lY += this.aRowHeight;
					}
				}
			}
		}

		// Always passed on, even when the drawable is unknown or has empty bounds.
		super.invalidateDrawable(pDrawable);
	}

	@Override
	protected void updateBounds(final Drawable pDrawable)
	{
		final int lLeft;
		final int lTop;
		final int lRight;
		final int lBottom;
		int lOriginalW;
		int lOriginalH;
		int lW;
		int lH;
		float lRatio;
		// Bounds are relative to a row: onDraw translates the canvas to each row's top before
		// drawing the logo.
		final int lRowHeight = this.aRowHeight;
		final int lLimitW = this.getWidth() - this.getPaddingLeft() - this.getPaddingRight();
		final int lLimitH = lRowHeight;
		final int lShiftLeft = this.getPaddingLeft();
		lOriginalW = pDrawable.getIntrinsicWidth();
		lOriginalH = pDrawable.getIntrinsicHeight();
		// skaliere, oder verkleinere
		lRatio = GraphicUtils.measureScaleDown(lLimitW - this.aMargin * 2, lLimitH, lOriginalW, lOriginalH);
		// Size anpassen
		lOriginalW = Math.round(lOriginalW * lRatio);
		lOriginalH = Math.round(lOriginalH * lRatio);
		// berechne Positionen
		lW = (int)((lLimitW - (this.aMargin * 2) - lOriginalW) / 2.0f);
		lW += (this.aMargin + lShiftLeft);

		lH = (int)((lLimitH - lOriginalH) / 2.0f);

		lLeft = 0 + lW;
		lTop = 0 + lH;
		lRight = lLeft + lOriginalW;
		lBottom = lTop + lOriginalH;

		pDrawable.setBounds(lLeft, lTop, lRight, lBottom);

	}


	@Override
	protected void onDraw(final Canvas pCanvas)
	{

		super.onDraw(pCanvas);

		// aRect is reused as the buffer for the clip bounds, and invalidateDrawable also uses it
		// as a scratch rectangle.
		final Rect rRect = aRect;

		// for performance reasons we first check the boundaries.
		// onDraw() is called often also for near to offscreen views.
		if ((aChannelIds == null) || (aChannelIds.length <= 0)) {
			return;
		}
		// und wenn man schonmal dabei ist, nutzen wir den vorhandenen
		// Speicher des RechteckObjektes aRect; siehe canvas.getClipBounds()
		pCanvas.getClipBounds(rRect);
		if (rRect.isEmpty()) {
			return;
		}

		final int lWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		final int lOffsetX = getPaddingLeft();
		int lRow;
		int lOffsetY;
		for (lRow = 0; lRow < aChannelIds.length; lRow++) {
			lOffsetY = aRowHeight * lRow + aDividerVerticalCorrection + aShiftTop;
			// ueberhaupt sichtbar?
			if (!rRect.intersects(0, lOffsetY, getWidth(), aRowHeight * (lRow + 1) + aDividerHeight + aDividerVerticalCorrection + aShiftTop)) {
				continue;
			}
			// 0 steht fuer die Werbezeile
			final int lChannelId = aChannelIds[lRow];
			if (lChannelId == 0) {
				// The ad row draws nothing here, not even dividers.
				continue;
			}
			// wenn er schon nicht bekannt ist aus dem Broadcast bringt es auch nichts fuer das rendern
			final Channel lChannel = AbstractSession.getChannelById(lChannelId);

			// Divider befuellen
			if (aDivider != null) {
				// erster Divider?
				if (lRow == 0) {
					aDivider.setBounds(lOffsetX, aDividerVerticalCorrection + aShiftTop, lOffsetX + lWidth, aDivider.getIntrinsicHeight() + aDividerVerticalCorrection + aShiftTop);
					aDivider.draw(pCanvas);
				}
				// unterer Divider
				aDivider.setBounds(lOffsetX, aRowHeight * (lRow + 1) + aDividerVerticalCorrection + aShiftTop, lOffsetX + lWidth, aRowHeight * (lRow + 1) + aDivider.getIntrinsicHeight() + aDividerVerticalCorrection + aShiftTop);
				aDivider.draw(pCanvas);
			}
			if (lChannel != null) {
				final Drawable lLogo = getChannelDrawable(lChannel);
				if (lLogo != null) {
					pCanvas.save();
					pCanvas.translate(0, aRowHeight * lRow + aShiftTop);
					lLogo.draw(pCanvas);
					pCanvas.restore();
				} else {
					if ((lChannel.getNameClean() != null) && (lChannel.getNameClean().length() > 0)) {
						// The name is laid out again on every draw and centered vertically in the
						// row.
						aTextLayout = TextLayoutHelper.layout(lChannel.getNameClean(), aTextPaint, getWidth() - 2 * aMargin, aRowHeight - 2 * aMargin, Layout.Alignment.ALIGN_NORMAL, 1.0f, 1.0f, false);
						if (aTextLayout != null) {
							pCanvas.save();
							pCanvas.translate(getWidth() / 2f, aRowHeight * lRow + (aRowHeight - aTextLayout.getHeight()) / 2f + aShiftTop);
							aTextLayout.draw(pCanvas);
							pCanvas.restore();
						}
					}
				}

				// hier wird die UnterlegungsFarbe definiert, wenn unterliegende Channel
				// fehlen.
				// endet das Array mit der Werbezeile, wird eine Zeile mehr ausgelassen
				int lTriggerKey = aChannelIds[aChannelIds.length - 1];
				// The value is 1 without an ad row and 2 with one. Example: 5 entries ending in 0
				// let the block run for rows 0 to 2 only.
				lTriggerKey = lTriggerKey != 0 ? 1 : 2;
				if (lRow + lTriggerKey < aChannelIds.length) {
					// Zeichnen ab X=0 , Y=berechnete Zeile,
					final int l1 = 0;
					final int l2 = aRowHeight * (lRow + 1) + aDividerVerticalCorrection;
					final int l3 = getWidth();
					final int l4 = aRowHeight * (lRow + 1) + aDividerVerticalCorrection;

					pCanvas.save();
					pCanvas.clipRect(l1, l2, l3, l4);
					pCanvas.drawColor(0xFFAFB3A6);
					pCanvas.restore();
				}
			}
		}
	}

	/**
	 * synchronized plus the flag keeps nested calls on the same thread from running it twice.
	 */
	private synchronized void relayout()
	{
		// guard against re-entrant calls
		if (aRelayoutIsRunning) {
			return;
		}
		aRelayoutIsRunning = true;
		if ((aData == null) || (aData.rowChannelIds == null) || (aData.rowChannelIds.length == 0)) {
			// leeres Array
			if (aChannelIds != Helper.EMPTY_INT_ARRAY) {
				aChannelIds = Helper.EMPTY_INT_ARRAY;
			}
		} else {
			final int arrayLength = aData.rowChannelIds.length;
			final View lView = ViewUtil.findSiblingViewById(this, R.id.rasterBroadcastView);
			// The ad height is read again on every run, so each layout, scroll or update can add
			// or drop the ad row.
			int adHeight = lView instanceof OverviewBroadcastView ? ((OverviewBroadcastView)lView).getAdHeight() : 0;

			// with an ad an extra trailing 0 entry marks the ad row
			boolean hasAds = adHeight > 0;
			// Arrays.copyOf fills the extra slot with 0, which is the ad row marker.
			aChannelIds = Arrays.copyOf(aData.rowChannelIds, hasAds ? arrayLength + 1 : arrayLength);
		}
		aRelayoutIsRunning = false;
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		relayout();
	}

	@Override
	protected void onScrollChanged(final int pL, final int pT, final int pOldL, final int pOldT)
	{
		super.onScrollChanged(pL, pT, pOldL, pOldT);
		relayout();
	}

	@Override
	protected void onLayout(final boolean pChanged, final int pLeft, final int pTop, final int pRight, final int pBottom)
	{
		super.onLayout(pChanged, pLeft, pTop, pRight, pBottom);
		relayout();
	}

	@Override
	public void setData(final BroadcastDataNG pData)
	{
		// The listener changes only when the data object changes, and only for type 5;
		// super.setData runs every time.
		if (this.aData != pData) {
			if (this.aData != null) {
				if (this.aData.type == 5) {
					this.aData.removeListener(this);
				}
			}
			if (pData != null) {
				if (pData.type == 5) {
					pData.addListener(this);
				}
			}
		}

		super.setData(pData);
	}

	/**
	 * Reaktion auf Update-Signale
	 */
	@Override
	public void onBroadcastDataUpdate(final BroadcastDataNG pData)
	{
		// Updates from data that is no longer set are ignored; postInvalidate lets this callback
		// run off the UI thread.
		if (this.aData == pData) {
			relayout();
			postInvalidate();
		}
	}

	@Override
	public void onBroadcastDataStart(final BroadcastDataNG pData)
	{
	}

	@Override
	public void onBroadcastDataDone(final BroadcastDataNG pData)
	{
	}

	@Override
	public void onBroadcastDataFailed(final BroadcastDataNG pData, final String pMessage, final int pType)
	{
	}

	/**
	 * Returns 0 when there is no sibling with that id or it is not an OverviewBroadcastView.
	 */
	private int getAdHeightFromBroadcastView() {
		View lView = ViewUtil.findSiblingViewById(this, R.id.rasterBroadcastView);
		return lView instanceof OverviewBroadcastView ? ((OverviewBroadcastView)lView).getAdHeight() : 0;
	}
}
