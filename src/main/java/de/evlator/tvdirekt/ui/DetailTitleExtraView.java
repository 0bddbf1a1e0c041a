/*
 * Draws a broadcast header as a custom view. On the left is a two-colour box with the start time
 * in its upper half and the channel name in its lower half. To the right are a row of up to two
 * extras (date and genre) with small squares between them, then a wrapped bold title, and a grey
 * border along the bottom. setBroadcast stores the pinned values and clears the cached layout
 * pieces. calculate rebuilds those pieces lazily for a given width and stores the content height
 * in aTmpHeight; both onMeasure and onDraw call it first. All sizes follow a global text scale,
 * which is observed only while the view is attached.
 */
package de.evlator.tvdirekt.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import de.evlator.gong.model.Channel;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.gong.ui.util.ChannelBoxStruct;
import de.evlator.ui.GlobalTextScaleService;
import de.evlator.ui.IViewMinSizeCompat;
import de.evlator.ui.util.TextStruct;
import de.evlator.ui.util.TypefaceCache;
import de.evlator.util.Helper;

public class DetailTitleExtraView extends View implements GlobalTextScaleService.IGlobalTextScaleObserver, IViewMinSizeCompat {

	/**
	 * Each title line after the first is placed this fraction of the bold font spacing below the
	 * previous one, so lines sit closer than the paint's natural spacing; ChannelBoxStruct
	 * receives the same factor.
	 */
	private static final float CHANNEL_LINEHEIGHT_MULTIPLIER = 0.8f;
	private static final String FONT_NAME = "OpenSans";
	private final Rect aTmpRect = new Rect();
	private final Paint.FontMetrics aTmpMetrics = new Paint.FontMetrics();
	private String aPinTitle;
	private TextStruct aDrawTitleStruct;
	private StringBuilder aTitleEllipsesBuilder;
	/**
	 * Index 0 holds the normalized date string and index 1 the genre. Null entries are skipped
	 * when measuring and drawing, and aDrawExtraWidths holds the measured pixel width at the same
	 * index.
	 */
	private final String[] aPinExtras = new String[2];
	private final int[] aDrawExtraWidths = new int[2];
	private String aPinChannel;
	/**
	 * -1 marks "no channel" after a null broadcast; before the first setBroadcast call the field
	 * is still 0.
	 */
	private int aPinChannelId;
	private int aPinTime;
	private int aPinRating;
	private boolean aDrawExtraCalculated;
	private float aDrawExtraTopShift;
	private float aDrawTitleTop;
	private String aDrawTime;
	private float aDrawTimeTop;
	private float aDrawTimeLeft;
	private ChannelBoxStruct aDrawChannelStruct;
	/**
	 * aTmpWidth is the width calculate last ran for, and aTmpHeight is the resulting content
	 * height including padding and border.
	 */
	private int aTmpWidth;
	private int aTmpHeight;
	/**
	 * The fade gradient depends on the view height and the content height, so it is dropped
	 * whenever either changes and rebuilt lazily in onDraw.
	 */
	private Shader aTrimShader;
	private float aTextShaderStrength;
	private TextPaint aTextPaintLargeBold;
	private TextPaint aTextPaintNormal;
	private TextPaint aTextPaintChannel;
	private TextPaint aTextPaintTime;
	private float aChannelTextSizeNormal;
	private float aChannelTextSizeSmall;
	private int aBoxWidth;
	private int aBoxHeight;
	private int aBoxTitleSpaceWidth;
	private int aBoxPad;
	private int aBorderHeight;
	private int aSeparatorSize;
	private int aSeparatorWidth;
	private int aSeparatorPadding;
	private int aSeparatorWidthFull;

	public DetailTitleExtraView(final Context pContext) {
		this(pContext, null);
	}

	public DetailTitleExtraView(final Context pContext, final AttributeSet pAttrs) {
		this(pContext, pAttrs, 0);
	}

	public DetailTitleExtraView(final Context pContext, final AttributeSet pAttrs, final int pDefStyle) {
		this(pContext, pAttrs, pDefStyle, 0);
	}

	/**
	 * Builds the four paints from asset typefaces, sets the separator sizes from density only (not
	 * text scale), then derives the scaled sizes from the current global text scale.
	 */
	public DetailTitleExtraView(final Context pContext, final AttributeSet pAttrs, final int pDefStyle, final int pDefStyleRes) {
		super(pContext, pAttrs, pDefStyle);

		final DisplayMetrics aDisplayMetrics = getResources().getDisplayMetrics();
		final float aDPI = aDisplayMetrics.density;

		aTextPaintLargeBold = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
		aTextPaintLargeBold.setTypeface(TypefaceCache.getAssetTypeface(pContext, FONT_NAME + "-ExtraBold"));
		aTextPaintLargeBold.setColor(0xFF4F4A47);

		aTextPaintNormal = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
		aTextPaintNormal.setTypeface(TypefaceCache.getAssetTypeface(pContext, FONT_NAME + "-SemiBold"));
		aTextPaintNormal.setColor(0xFF4F4A47);

		aTextPaintChannel = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
		aTextPaintChannel.setTypeface(TypefaceCache.getAssetTypeface(pContext, FONT_NAME + "-SemiBold"));
		aTextPaintChannel.setColor(0xFFFFFFFF);

		aTextPaintTime = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
		aTextPaintTime.setTypeface(TypefaceCache.getAssetTypeface(pContext, FONT_NAME + "-ExtraBold"));
		aTextPaintTime.setColor(0xFFFFFFFF);

		aSeparatorSize = (int) (6 * aDPI);
		aSeparatorPadding = (int) (5 * aDPI);
		aSeparatorWidthFull = aSeparatorWidth + (aSeparatorPadding * 2);

		final float aGlobalTextScale = GlobalTextScaleService.getTextScale(pContext);

		updateSizes(aGlobalTextScale);
	}

	/**
	 * The observer is registered only while attached, so the scale is read again here to catch any
	 * change made while the view was detached.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		GlobalTextScaleService.registerObserver(this);
		final float aGlobalTextScale = GlobalTextScaleService.getTextScale(getContext());
		updateSizes(aGlobalTextScale);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		GlobalTextScaleService.unregisterObserver(this);
	}

	/**
	 * New sizes invalidate every cached measurement, and the content height may change, hence a
	 * new layout pass rather than just a redraw.
	 */
	@Override
	public void onGlobalTextScaleChanged(final float pTextScale) {
		updateSizes(pTextScale);
		clearCalculated();
		requestLayout();
	}

	/**
	 * Resets the caches so that the next calculate rebuilds them. The channel struct is dropped
	 * entirely rather than cleared because its constructor captures the box and text sizes.
	 */
	private void clearCalculated() {
		if (aDrawTitleStruct != null) {
			aDrawTitleStruct.clear();
		}
		if (aTitleEllipsesBuilder != null && aTitleEllipsesBuilder.length() > 0) {
			aTitleEllipsesBuilder.delete(0, aTitleEllipsesBuilder.length());
		}
		aDrawExtraCalculated = false;
		aDrawChannelStruct = null;
	}

	/**
	 * All sizes are dp values times density times text scale. For example, at density 2 and scale
	 * 1.2 the box becomes 144 by 124 px (124.8 truncated). The border ignores text scale and is at
	 * least 1 px.
	 */
	private void updateSizes(final float pTextScale) {
		final DisplayMetrics aDisplayMetrics = getResources().getDisplayMetrics();
		final float aDPI = aDisplayMetrics.density;
		aTextShaderStrength = 20 * aDPI * pTextScale;
		aTextPaintLargeBold.setTextSize(17 * aDPI * pTextScale);
		aTextPaintNormal.setTextSize(14 * aDPI * pTextScale);
		aTextPaintTime.setTextSize(18 * aDPI * pTextScale);

		aChannelTextSizeNormal = 14 * aDPI * pTextScale;
		aChannelTextSizeSmall = 10 * aDPI * pTextScale;

		aBoxWidth = (int) (60 * aDPI * pTextScale);
		aBoxHeight = (int) (52 * aDPI * pTextScale);
		aBoxTitleSpaceWidth = (int) (6 * aDPI * pTextScale);
		aBoxPad = (int) (1.5f * aDPI * pTextScale);
		aBorderHeight = (int) Math.max(1, 0.75f * aDPI);

		clearCalculated();
	}

	@Override
	protected void onSizeChanged(final int pW, final int pH, final int pOldw, final int pOldh) {
		super.onSizeChanged(pW, pH, pOldw, pOldh);

		// Only a height change matters, because the gradient's y range is anchored to getHeight().
		if (pH != pOldh) {
			aTrimShader = null;
		}
	}

	@Override
	protected void onDraw(final Canvas pCanvas) {
		// Running calculate on every draw is cheap when the width is unchanged, since the time,
		// channel and title structures stay cached.
		calculate(getWidth());

		final int aPaddingLeft = getPaddingLeft();
		final int aPaddingTop = getPaddingTop();
		final int aPaddingRight = getPaddingRight();

		final int aTitleLeft = aPaddingLeft + aBoxWidth + aBoxTitleSpaceWidth;
		final int aTitleWidth = getWidth() - aTitleLeft - aPaddingRight;

		// aSqueezeHeight is negative when the view is shorter than its content. aSqueezeDrawTitle
		// holds when the view sits exactly at its minimum height while the content is taller or
		// shorter.
		final int aSqueezeHeight = getHeight() - aTmpHeight;
		final boolean aSqueezeDrawTitle = aSqueezeHeight != 0 && getMinimumHeightCompat() == getHeight();

		// top
		pCanvas.save();
		// The box is split at half its height, with one colour above and one below; the time is
		// drawn over the upper half and the channel over the lower half.
		pCanvas.clipRect(aPaddingLeft, aPaddingTop, aPaddingLeft + aBoxWidth, aPaddingTop + (aBoxHeight / 2));
		pCanvas.drawColor(0xFFE40011);
		pCanvas.restore();

		// bottom
		pCanvas.save();
		pCanvas.clipRect(aPaddingLeft, aPaddingTop + (aBoxHeight / 2), aPaddingLeft + aBoxWidth, aPaddingTop + aBoxHeight);
		pCanvas.drawColor(0xFF1E7EA5);
		pCanvas.restore();

		// time
		if (aDrawTime != null) {
			pCanvas.drawText(aDrawTime, aDrawTimeLeft, aDrawTimeTop, aTextPaintTime);
		}

		// channel
		if (aDrawChannelStruct != null && aDrawChannelStruct.getLineCount() > 0) {
			pCanvas.save();
			pCanvas.translate(aPaddingLeft, aPaddingTop + (aBoxHeight / 2f));
			aDrawChannelStruct.drawText(pCanvas, aTextPaintChannel);
			pCanvas.restore();
		}

		// drawing extra items
		if (aDrawExtraCalculated) {
			// The square separator is centred vertically within one line of the normal font's
			// spacing, starting at the extras row's top shift.
			final float aSeparatorTop = aDrawExtraTopShift + ((aTextPaintNormal.getFontSpacing() - aSeparatorSize) / 2f);
			final float aSeparatorBottom = aSeparatorTop + aSeparatorSize;

			int aLeft = aTitleLeft;
			boolean aHadTextValue = false;
			for (int i = 0; i < aPinExtras.length; i++) {
				if (aPinExtras[i] != null) {
					// Stops at the first extra that would overflow the title width, counting the
					// separator gap before it, so no later extra is drawn either.
					if (aLeft + aDrawExtraWidths[i] + (aHadTextValue ? aSeparatorWidthFull : 0) - aTitleLeft > aTitleWidth) {
						break;
					}

					if (aHadTextValue) {
						// draw the square separator between two extras
						final int aSeparatorLeft = aLeft + aSeparatorPadding;

						pCanvas.save();
						pCanvas.clipRect(aSeparatorLeft, aSeparatorTop, aSeparatorLeft + aSeparatorSize, aSeparatorBottom);
						pCanvas.drawColor(0xFF1E7EA5);
						pCanvas.restore();

						aLeft = aSeparatorLeft + aSeparatorPadding + aSeparatorSize;
					}

					pCanvas.drawText(aPinExtras[i], aLeft, aDrawExtraTopShift - aTextPaintNormal.ascent(), aTextPaintNormal);

					aLeft += aDrawExtraWidths[i];
					aHadTextValue = true;
				}
			}
		}

		// draw title
		if (aDrawTitleStruct != null && aDrawTitleStruct.getLineCount() > 0) {
			final boolean aHasExtras = aDrawExtraCalculated && Helper.selectNotNull(aPinExtras) != null;
			final int aLineCount = aDrawTitleStruct.getLineCount();
			for (int i = 0; i < aLineCount; i++) {
				if (aSqueezeHeight < 0 && ((aHasExtras && i == 2) || (!aHasExtras && i == 3))) {
					if (aTrimShader == null) {
						final float aBottom = getHeight();
						// The fade starts at bottom - strength + max(strength + squeeze, 0) and
						// ends transparent at the bottom. With strength 40 and squeeze -15 it
						// starts at bottom - 15; with squeeze -60 it starts at bottom - 40.
						aTrimShader = new LinearGradient(0, aBottom - aTextShaderStrength + Math.max(aTextShaderStrength + aSqueezeHeight, 0), 0, aBottom, 0xFF4F4A47, 0x004F4A47, Shader.TileMode.CLAMP);
					}
					aTextPaintLargeBold.setShader(aTrimShader);
				} else if (aSqueezeDrawTitle && ((aHasExtras && i == 1 && aLineCount > 2) || (!aHasExtras && i == 2 && aLineCount > 3))) {
					// The ellipsized text is built once and kept in the builder until a width,
					// title or scale change empties it.
					if (aTitleEllipsesBuilder == null || aTitleEllipsesBuilder.length() == 0) {
						if (aTitleEllipsesBuilder == null) {
							aTitleEllipsesBuilder = new StringBuilder();
						}
						aDrawTitleStruct.appendTo(aTitleEllipsesBuilder, i);
						aTitleEllipsesBuilder.append(" \u2026");

						// Each pass removes the character just before the trailing ellipsis. For
						// example, "abc …" first loses the space to become "abc…", then becomes
						// "ab…", until the text fits or only "…" is left.
						while (aTitleEllipsesBuilder.length() > 1 && aTextPaintLargeBold.measureText(aTitleEllipsesBuilder, 0, aTitleEllipsesBuilder.length()) > aTitleWidth) {
							aTitleEllipsesBuilder.delete(aTitleEllipsesBuilder.length() - 2, aTitleEllipsesBuilder.length() - 1);
						}
					}

					// A lone ellipsis is not drawn.
					if (aTitleEllipsesBuilder.length() > 1) {
						pCanvas.drawText(aTitleEllipsesBuilder, 0, aTitleEllipsesBuilder.length(), aTitleLeft, aDrawTitleTop - aTextPaintLargeBold.ascent() + (aTextPaintLargeBold.getFontSpacing() * CHANNEL_LINEHEIGHT_MULTIPLIER * i), aTextPaintLargeBold);
					}

					// Nothing is drawn after the ellipsized line.
					break;
				} else if ((i == 0 && aSqueezeHeight < 0) || aSqueezeHeight >= 0) {
					aTextPaintLargeBold.setShader(null);
				}

				aDrawTitleStruct.drawLine(pCanvas, aTitleLeft, aDrawTitleTop - aTextPaintLargeBold.ascent() + (aTextPaintLargeBold.getFontSpacing() * CHANNEL_LINEHEIGHT_MULTIPLIER * i), i, aTextPaintLargeBold);

				// At minimum height, drawing stops after this line even when no ellipsis was
				// needed.
				if (aSqueezeDrawTitle && ((aHasExtras && i == 1) || (!aHasExtras && i == 2))) {
					break;
				}
			}
		}

		// bottom border
		pCanvas.save();
		// The border spans the full width, ignoring padding, along the bottom edge.
		pCanvas.clipRect(0, getHeight() - aBorderHeight, getWidth(), getHeight());
		pCanvas.drawColor(0xFFBABABA);
		pCanvas.restore();
	}

	/**
	 * Rebuilds only what has been invalidated. A width change clears the title and extras, but not
	 * the channel struct, because the box width does not depend on the view width.
	 */
	private void calculate(final int pWidth) {
		final int aPaddingTop = getPaddingTop();
		final int aPaddingBottom = getPaddingBottom();

		float aHeight = aPaddingTop;

		final int aExtraHeight = aPaddingBottom + aBorderHeight;

		if (aTmpWidth != pWidth) {
			aTmpWidth = pWidth;
			if (aDrawTitleStruct != null) {
				aDrawTitleStruct.clear();
			}
			if (aTitleEllipsesBuilder != null && aTitleEllipsesBuilder.length() > 0) {
				aTitleEllipsesBuilder.delete(0, aTitleEllipsesBuilder.length());
			}
			aDrawExtraCalculated = false;
		}

		// top
		if (aPinTime != 0 && aDrawTime == null) {
			aDrawTime = BroadcastNG.getNormalizedTimeStringWithPoint(aPinTime);
			aTextPaintTime.getTextBounds(aDrawTime, 0, aDrawTime.length(), aTmpRect);
			aDrawTimeLeft = getPaddingLeft() + ((aBoxWidth - aTmpRect.width()) / 2f) - aTmpRect.left;
			aDrawTimeTop = aHeight + (((aBoxHeight / 2f) - aTmpRect.height()) / 2) + aTmpRect.height();
		}

		// The struct is created when missing and updated when its line count is negative, which is
		// the state this code checks for after a clear.
		if (aPinChannel != null && (aDrawChannelStruct == null || aDrawChannelStruct.getLineCount() < 0)) {
			if (aDrawChannelStruct == null) {
				aDrawChannelStruct = new ChannelBoxStruct(aChannelTextSizeNormal, aChannelTextSizeSmall, aBoxWidth, aBoxHeight / 2f, aBoxPad, aTextShaderStrength, CHANNEL_LINEHEIGHT_MULTIPLIER);
			}
			aDrawChannelStruct.update(aPinChannel, aTextPaintChannel);
		}

		// Each non-null extra gets its width measured, but only the first one sets the row's top
		// shift and the running height.
		boolean aDrawSeparator = false;
		for (int i = 0; i < aPinExtras.length; i++) {
			final String aString = aPinExtras[i];
			if (aString != null) {
				aTextPaintNormal.getTextBounds(aString, 0, aString.length(), aTmpRect);
				aDrawExtraWidths[i] = aTmpRect.width();
				if (!aDrawSeparator) {
					aTextPaintNormal.getFontMetrics(aTmpMetrics);
					aDrawExtraTopShift = aTmpMetrics.top - aTmpRect.top + aPaddingTop;

					aHeight = aTmpMetrics.top - aTmpRect.top - aTmpMetrics.ascent + aTextPaintNormal.getFontSpacing() + aPaddingTop;
				}

				aDrawSeparator = true;
			}
		}
		// The title top comes from the normal paint's ascent and padding alone, whatever the
		// extras contain.
		aDrawTitleTop = -aTextPaintNormal.ascent() + aPaddingTop;
		// This is set even when both extras are null; in that case the drawing loop simply finds
		// nothing to draw.
		aDrawExtraCalculated = true;

		// title
		if (aPinTitle != null) {
			if (aDrawTitleStruct == null || aDrawTitleStruct.getLineCount() < 0) {
				if (aDrawTitleStruct == null) {
					aDrawTitleStruct = new TextStruct();
				}

				// This matches the title width used in onDraw, so wrapping and ellipsizing agree.
				final int aTitleWidth = pWidth - getPaddingLeft() - getPaddingRight() - aBoxWidth - aBoxTitleSpaceWidth;
				// The line count is unlimited so the full content height is known; squeezing
				// happens only when drawing.
				aDrawTitleStruct.update(aPinTitle, aTitleWidth, Integer.MAX_VALUE, false, 0, aTextPaintLargeBold);
			}

			if (aDrawTitleStruct.getLineCount() > 0) {
				// Replaces rather than adds to the height. For example, with a font spacing of 46
				// px and 3 lines, the title adds 46 × 3 × 0.8 = 110.4 px below its top.
				aHeight = aDrawTitleTop + (aTextPaintLargeBold.getFontSpacing() * aDrawTitleStruct.getLineCount() * CHANNEL_LINEHEIGHT_MULTIPLIER);
			}
		}

		// bottom
		final int aNewHeight = Math.max(aPaddingTop + aBoxHeight + aExtraHeight, (int) Math.ceil(aHeight + aExtraHeight));
		if (aNewHeight != aTmpHeight) {
			aTmpHeight = aNewHeight;
			// The squeeze amount depends on the content height, so the cached gradient is stale.
			aTrimShader = null;
		}
	}

	@Override
	protected void onMeasure(final int pWidthMeasureSpec, final int pHeightMeasureSpec) {
		// Without a width constraint the title cannot wrap, so a default size based on the box
		// alone is reported.
		if (MeasureSpec.getMode(pWidthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
			final int aDefaultWidth = aBoxWidth + aBoxTitleSpaceWidth + getPaddingLeft() + getPaddingRight();
			final int aDefaultHeight = aBoxHeight + getPaddingTop() + getPaddingBottom();
			setMeasuredDimension(getDefaultSize(aDefaultWidth, pWidthMeasureSpec), getDefaultSize(aDefaultHeight, pHeightMeasureSpec));
		} else {
			calculate(MeasureSpec.getSize(pWidthMeasureSpec));
			// The width is taken straight from the spec size. getDefaultSize returns the spec size
			// for EXACTLY and AT_MOST, so aTmpHeight is used as the height only when the height is
			// UNSPECIFIED.
			setMeasuredDimension(aTmpWidth, getDefaultSize(aTmpHeight, pHeightMeasureSpec));
		}
	}

	/**
	 * Strings are compared by reference, so an equal but distinct string still counts as a change
	 * and triggers a rebuild.
	 */
	public void setBroadcast(final BroadcastNG pBroadcast) {
		boolean aRequestLayout = false;
		boolean aRefresh = false;
		if (pBroadcast == null) {
			// A redraw is needed only if something was previously set.
			if (aPinTitle != null || aPinExtras[0] != null || aPinExtras[1] != null || aPinRating != 0 || aPinTime != 0 || aPinChannel != null || aPinChannelId != -1) {
				aRefresh = true;
			}
			aPinTitle = null;
			aDrawTitleStruct = null;
			aTitleEllipsesBuilder = null;
			aPinExtras[0] = null;
			aPinExtras[1] = null;
			aPinTime = 0;
			aDrawTime = null;
			aPinRating = 0;
			aPinChannelId = -1;
			aPinChannel = null;
			aDrawChannelStruct = null;
		} else {
			if (aPinTime != pBroadcast.time) {
				aPinTime = pBroadcast.time;
				aDrawTime = null;
				aRefresh = true;
			}
			if (aPinChannelId != pBroadcast.channelId) {
				aPinChannelId = pBroadcast.channelId;
				final Channel aChannel = AbstractSession.getChannelById(pBroadcast.channelId);
				aPinChannel = aChannel != null ? aChannel.getName() : null;
				if (aDrawChannelStruct != null) {
					aDrawChannelStruct.clear();
				}
			}

			if (aPinTitle != pBroadcast.getCleanTitle()) {
				aPinTitle = pBroadcast.getCleanTitle();
				aRefresh = true;
				aRequestLayout = true;
				if (aDrawTitleStruct != null) {
					aDrawTitleStruct.clear();
				}
				if (aTitleEllipsesBuilder != null && aTitleEllipsesBuilder.length() > 0) {
					aTitleEllipsesBuilder.delete(0, aTitleEllipsesBuilder.length());
				}
			}
			if (aPinExtras[1] != pBroadcast.genre) {
				aPinExtras[1] = pBroadcast.genre;
				aRefresh = true;
				aRequestLayout = true;
				aDrawExtraCalculated = false;
			}

			if (aPinExtras[0] != pBroadcast.getNormalizedDateString()) {
				aPinExtras[0] = pBroadcast.getNormalizedDateString();
				aRefresh = true;
				aRequestLayout = true;
				aDrawExtraCalculated = false;
			}
		}

		// Before the first layout there is no width; the next measure pass computes everything
		// anyway.
		if (aRequestLayout) {
			if (getWidth() > 0) {
				final int aHeight = aTmpHeight;
				calculate(getWidth());
				// trigger layout recalculation, when content height changes
				if (aHeight != aTmpHeight) {
					requestLayout();
				} else {
					invalidate();
				}
			}
		} else if (aRefresh) {
			invalidate();
		}
	}

	@Override
	public int getMinimumWidthCompat() {
		return 0;
	}

	@Override
	public int getMinimumHeightCompat() {
		// The box height plus vertical padding plus the border; onDraw compares the view height
		// against this to decide whether to cut the title with an ellipsis.
		return aBoxHeight + getPaddingTop() + getPaddingBottom() + aBorderHeight;
	}

}
