/*
 * Draws one horizontally scrolling row of highlight broadcast tiles, taken from row 0 of the
 * broadcast data. reorder creates one element per broadcast, and relayout, which onLayout also
 * runs, gives each element its pixel span (in/out) and text origin. onDraw paints every tile that
 * meets the clip: background, image, bottom gradient, optional overlay, and a text layout that is
 * built lazily and cached on the element. Hit testing, scrolling to an element and partial
 * invalidation all read the spans that relayout stored, and the view never scrolls vertically.
 */
package de.evlator.tvdirekt.ui_tablet;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.DynamicLayout;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;

import de.gong.base.R;
import de.evlator.epg.organizer.WatchItemManager;
import de.evlator.gong.model.Channel;
import de.evlator.gong.model.ImageHandler;
import de.evlator.gong.model.broadcast.BroadcastChannelNG;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.base.ui.util.MetricUtil;
import de.evlator.ui.util.TextLayoutHelper;
import de.evlator.ui.util.TypefaceCache;

import java.util.Arrays;

public class HighlightBroadcastHorizontalView extends AbstractHighlightBroadcastView {

	public HighlightBroadcastHorizontalView( Context aContext ) {
		this( aContext, null );
	}

	public HighlightBroadcastHorizontalView( Context aContext, AttributeSet aAttrs ) {
		this( aContext, aAttrs, android.R.attr.scrollViewStyle );
	}

	/**
	 * Each paint is copied from the one before it, so the order matters. The time paint keeps the
	 * 12dp text size and becomes bold and red, and the title paint keeps the bold typeface and
	 * goes to 14dp in the body colour. Both spacings are rounded down to an even value, so 7
	 * becomes 6. The icon's bounds are shifted by its padding so its visible content starts at the
	 * origin.
	 */
	public HighlightBroadcastHorizontalView( Context aContext, AttributeSet aAttrs, int aDefStyle ) {
		super( aContext, aAttrs, aDefStyle );
		final String theFontName = getResources().getString( R.string.themeFont );
		mTextPaint = new TextPaint( TextPaint.ANTI_ALIAS_FLAG | TextPaint.SUBPIXEL_TEXT_FLAG );
		// An empty theme font name falls back to the platform default typeface; the same test is
		// repeated for the bold variant.
		if(theFontName != null && theFontName.length() > 0) {
			mTextPaint.setTypeface( TypefaceCache.getAssetTypeface( getContext(), theFontName, Typeface.NORMAL ) );
		} else {
			mTextPaint.setTypeface( Typeface.defaultFromStyle( Typeface.NORMAL ) );
		}
		mTextPaint.setTextSize( MetricUtil.dpToPx( 12.0f, getContext() ) );
		mTextPaint.setColor( 0xFF32475C );
		mTimePaint = new TextPaint( mTextPaint );
		if(theFontName != null && theFontName.length() > 0) {
			mTimePaint.setTypeface( TypefaceCache.getAssetTypeface( getContext(), theFontName, Typeface.BOLD ) );
		} else {
			mTimePaint.setTypeface( Typeface.defaultFromStyle( Typeface.BOLD ) );
		}
		mTimePaint.setColor( getResources().getColor( R.color.red ) );
		mSpanTime = new TypefaceSpan( mTimePaint );
		mTitlePaint = new TextPaint( mTimePaint );
		mTitlePaint.setColor( 0xFF32475C );
		mTitlePaint.setTextSize( MetricUtil.dpToPx( 14.0f, getContext() ) );
		mSpanTitle = new TypefaceSpan( mTitlePaint );
		aSpacingHorizontal -= aSpacingHorizontal % 2;
		aSpacingVertical -= aSpacingVertical % 2;
		aEmptyImage = getResources().getDrawable( R.drawable.broadcast_details_empty_cover );
		aFactsRating.setLevel( 1 );
		// The rating drawable sits flush with the right edge of one column, at the top.
		aFactsRating.setBounds( aColumnWidth - aFactsRating.getIntrinsicWidth(), 0, aColumnWidth, aFactsRating.getIntrinsicHeight() );

		aIcon = getResources().getDrawable( dalvodex.tvdirekt.R.drawable.ic_highlights );
		aIcon.getPadding( aRect );
		aIcon.setBounds( -aRect.left, -aRect.top, aIcon.getIntrinsicWidth() - aRect.left, aIcon.getIntrinsicHeight() - aRect.top );
		aPadText = MetricUtil.dpToPx( 4, getContext() );
	}

	/**
	 * Only null or type 4 data is accepted. Any other type is ignored, so the previously shown
	 * data stays.
	 */
	public void setData( final BroadcastDataNG aData ) {
		if(aData == null || aData.type == 4) {
			super.setData( aData );
			invalidate();
		}
	}

	public void onBroadcastDataUpdate( final BroadcastDataNG aData ) {
		super.onBroadcastDataUpdate( aData );
		// Data is compared by identity. Elements are rebuilt only when the update concerns the
		// data being shown and elements already exist, that is, the shared empty placeholder has
		// been replaced.
		if(this.aData == aData && aBroadcastChannels != EMPTY_CHANNELS) {
			reorder();
			requestLayout();
		}
	}

	protected int getScrollMaxX() {
		// Content width is n*(column+spacing)+spacing. With 5 broadcasts, column 200, spacing 10
		// and width 800, this gives 5*210+10-800 = 260, and the result never goes below 0.
		return Math.max( 0, (aData == null || aData.rows[0] == null ? 0 : aData.rows[0].broadcasts.length) * (aColumnWidth + aSpacingHorizontal) + aSpacingHorizontal - getWidth() );
	}

	protected int getScrollMaxY() {
		return 0;
	}

	protected void doScrollToCoords( final int aMaxX, final int aY ) {
	}

	/**
	 * The scratch rectangle receives the clip bounds, and tiles whose in/out span misses it are
	 * skipped. The canvas is first moved down by the top padding, then moved to each tile's
	 * origin.
	 */
	protected void onDraw( Canvas aCanvas ) {
		super.onDraw( aCanvas );

		if(aData != null && aData.rows[0] != null && aBroadcastChannels.length > 0 && aBroadcastChannels[0] != null) {
			aCanvas.getClipBounds( aRect );

			final boolean isFlinging = isFlinging();
			int aDrawBroadcastsCounter = 0;
			final BroadcastChannelNG			theRow		= aData.rows[0];
			final BroadcastElement[]			theElements	= aBroadcastChannels[0];
			final int height = getHeight() - getPaddingTop() - getPaddingBottom();
			final int theScrollBound = getScrollX() - aIcon.getBounds().width();
			int theFirstVisible = 0;

			while( theFirstVisible < theElements.length && theElements[theFirstVisible].in < theScrollBound ) theFirstVisible++;

			aCanvas.save();
			aCanvas.translate( 0, getPaddingTop() );

			for( int i = 0, l = theElements.length; i < l; i++ ) {
				final BroadcastElement theElement = theElements[i];

				if(aRect.intersects( theElement.in, 0, theElement.out, getHeight() )) {
					aCanvas.save();
					aCanvas.translate( theElement.in, 0 );
					final BroadcastNG theBroadcast = theRow.broadcasts[i];

					final int theDrawableAlpha;
					// Broadcasts whose channel is not in the filter are drawn at alpha 63 instead
					// of 255. binarySearch requires aFilterChannels to be sorted ascending.
					if (aFilterChannelsEnabled && Arrays.binarySearch(aFilterChannels, theBroadcast.channelId) < 0) {
						theDrawableAlpha = 63;
					} else {
						theDrawableAlpha = 255;
					}

					final int[] theDrawableState;
					// The state set combines three flags: pressed, selected (the broadcast is on
					// the watch list) and focused. Each of the eight combinations maps to one
					// predefined set.
					if(aPressed.broadcastId == theBroadcast.id) {
						if(WatchItemManager.hasItem( theBroadcast.id )) {
							theDrawableState = aFocused.broadcastId == theBroadcast.id ? PRESSED_ENABLED_FOCUSED_SELECTED_STATE_SET : PRESSED_SELECTED_STATE_SET;
						} else {
							theDrawableState = aFocused.broadcastId == theBroadcast.id ? PRESSED_ENABLED_FOCUSED_STATE_SET : PRESSED_ENABLED_STATE_SET;
						}
					} else if(WatchItemManager.hasItem( theBroadcast.id )) {
						theDrawableState = aFocused.broadcastId == theBroadcast.id ? FOCUSED_SELECTED_STATE_SET : ENABLED_SELECTED_STATE_SET;
					} else {
						theDrawableState = aFocused.broadcastId == theBroadcast.id ? FOCUSED_STATE_SET : EMPTY_STATE_SET;
					}

					aElementBackground.setBounds( 0, 0, theElement.out - theElement.in, height );
					aElementBackground.setState( theDrawableState );
					aElementBackground.setAlpha( theDrawableAlpha );
					aElementBackground.draw( aCanvas );

					// When updateBroadcastDrawable reports a new drawable, it gets tile-sized
					// bounds and this view as callback, so its updates reach invalidateDrawable.
					if(updateBroadcastDrawable( theElement, theBroadcast, isFlinging )) {
						theElement.drawable.setBounds( 0, 0, theElement.out - theElement.in, height );
						theElement.drawable.setCallback( this );
					}

					if(theElement.drawable != null) {
						theElement.drawable.setAlpha( theDrawableAlpha );
						theElement.drawable.draw( aCanvas );
					}

					// The foreground covers only the bottom quarter of the tile, the same band
					// where relayout places the text.
					aElementForeground.setBounds( 0, (height * 3) / 4, theElement.out - theElement.in, height );
					aElementForeground.setAlpha( theDrawableAlpha );
					aElementForeground.draw( aCanvas );

					if(aTileOverlay != null) {
						aTileOverlay.setBounds( 0, 0, theElement.out - theElement.in, height );
						aTileOverlay.setState( theDrawableState );
						aTileOverlay.draw( aCanvas );
					}

					// The alpha goes on the paints before the layout is built or drawn, because
					// the time and title spans draw with these paint objects.
					mTimePaint.setAlpha( theDrawableAlpha );
					mTitlePaint.setAlpha( theDrawableAlpha );
					mTextPaint.setAlpha( theDrawableAlpha );

					if(theElement.layout == null) {
						// While flinging, at most two new layouts are built per frame (counter
						// values 0 and 1). Later tiles skip their text, and the restore matching
						// the per-tile save keeps the canvas stack balanced before the continue.
						if(!isFlinging || aDrawBroadcastsCounter <= 1) {
							theElement.layout = buildLayout( theElement, theBroadcast, theDrawableState );
							aDrawBroadcastsCounter++;
						} else {
							aCanvas.restore();
							continue;
						}
					}

					aCanvas.translate( theElement.layoutX, theElement.layoutY );
					theElement.layout.draw( aCanvas );
					aCanvas.restore();
				}
			}

			aCanvas.restore();
		}
	}

	/**
	 * Builds "channel • time • genre" with the time in its span, trims it with an ellipsis, then
	 * adds the title on a new line and trims again. The DynamicLayout tracks edits to str, so
	 * getLineCount reflects each replace. Text width is the column minus padding on both sides.
	 */
	private Layout buildLayout( final BroadcastElement aElement, final BroadcastNG aBroadcast, final int[] aState ) {
		try {
			final int width = aColumnWidth - aPadText * 2;
			final SpannableStringBuilder str = new SpannableStringBuilder();
			int pos = 0, l;

			Channel theChannel = AbstractSession.getChannelById( aBroadcast.channelId );
			if(theChannel != null && theChannel.getNameClean() != null) {
				str.append( theChannel.getNameClean() ).append( ' ' ).append( (char) 0x2022 ).append( ' ' );
			}

			pos = str.length();
			str.append( aBroadcast.getNormalizedTimeString() );
			l = str.length();
			str.setSpan( mSpanTime, pos, l, Spanned.SPAN_INCLUSIVE_EXCLUSIVE );

			if(aBroadcast.genre != null)
				str.append( ' ' ).append( (char) 0x2022 ).append( ' ' ).append( aBroadcast.genre );

			final Layout layoutMeasure = new DynamicLayout( str, mTextPaint, width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 1.0f, true );

			// The text is cut after the end of line index 1. The tail from pos is then replaced by
			// the ellipsis sequence, with pos stepping back one character each pass, until the
			// text fits on one line.
			if(layoutMeasure.getLineCount() > 1) {
				pos = layoutMeasure.getLineEnd( 1 ) - 1;
				str.delete( pos + 1, str.length() );
				while( layoutMeasure.getLineCount() > 1 ) {
					str.replace( pos--, str.length(), TextLayoutHelper.ELLIPSIS_SEQ );
				}
			}

			if(aBroadcast.getCleanTitle() != null) {
				str.append( '\n' );
				pos = str.length();
				str.append( aBroadcast.getCleanTitle() );
				l = str.length();
				str.setSpan( mSpanTitle, pos, l, Spanned.SPAN_INCLUSIVE_EXCLUSIVE );
			}

			// The same trimming is applied to meta line plus title together, against a limit of
			// two lines.
			if(layoutMeasure.getLineCount() > 2) {
				pos = layoutMeasure.getLineEnd( 2 ) - 1;
				str.delete( pos + 1, str.length() );
				while( layoutMeasure.getLineCount() > 2 ) {
					str.replace( pos--, str.length(), TextLayoutHelper.ELLIPSIS_SEQ );
				}
			}

			// A StaticLayout snapshot of the finished text is what gets cached and drawn.
			return new StaticLayout( str, 0, str.length(), mTextPaint, width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 1.0f, true );
		} catch( Throwable aExcpt ) {
			// Any failure returns the shared dummy layout. onDraw caches it, so the build is not
			// retried for that element.
			return aDummyLayout;
		}
	}

	/**
	 * New elements start with no layout or drawable, so every tile's text is rebuilt on the next
	 * draw. The view is invalidated even when there is no data.
	 */
	protected void reorder() {
		if(aData != null) {
			BroadcastChannelNG theRow = aData.rows[0];
			if(theRow != null) {
				final int width = theRow.broadcasts.length;
				final BroadcastElement[] theElements = new BroadcastElement[width];
				for( int j = 0; j < width; j++ ) {
					theElements[j] = new BroadcastElement();
				}
				relayout();
				aBroadcastChannels = new BroadcastElement[][] { theElements };
			}
		}
		invalidate();
	}

	protected void onLayout( final boolean aChanged, final int aLeft, final int aTop, final int aRight, final int aBottom ) {
		super.onLayout( aChanged, aLeft, aTop, aRight, aBottom );
		relayout();
	}

	protected void relayout() {
		if(aBroadcastChannels.length > 0 && aBroadcastChannels[0] != null) {
			final BroadcastElement[] theRow = aBroadcastChannels[0];
			// Centres the row when it is narrower than the view. With 3 tiles, column 200, spacing
			// 10 and width 800, 3*220-800 = -140, which gives an offset of 70. A row wider than
			// the view gets offset 0.
			final int theOffsetX = -Math.min( 0, (theRow.length * (aColumnWidth + 2 * aSpacingHorizontal)) - getWidth() ) / 2;
			// The text block starts at three quarters of the inner height, inset by aPadText on
			// both axes.
			final int theTitleTop = (((getHeight() - getPaddingTop() - getPaddingBottom()) * 3) / 4);
			final int theTitleX = aPadText;
			final int theTitleY = theTitleTop + aPadText;
			for( int i = 0, width = theRow.length; i < width; i++ ) {
				final BroadcastElement theElement = theRow[i];
				// With i=2, column 200, spacing 10, shift 0 and offset 70, in is 2*210+10+70 = 500
				// and out is 700.
				theElement.in = (i * (aColumnWidth + aSpacingHorizontal)) + aShiftLeft + aSpacingHorizontal + theOffsetX;
				theElement.out = theElement.in + aColumnWidth;
				theElement.layoutX = theTitleX;
				theElement.layoutY = theTitleY;
			}
		}
	}

	protected void invalidate( final BroadcastMarker aElement ) {
		if(aElement.fits( this, aBroadcastChannels )) {
			final BroadcastElement el = aBroadcastChannels[aElement.channel][aElement.broadcast];

			// Only redraws the element when its span overlaps whatever aRect last held, such as
			// the clip bounds stored by onDraw.
			if(el != null && aRect.left < el.out && aRect.right > el.in) {
				invalidate( el.in, 0, el.out, getHeight() );
			}
		}
	}

	protected void scrollToElement( final BroadcastMarker aElement ) {
		if(aElement.fits( this, aBroadcastChannels )) {
			// The visible window is built in content coordinates, excluding the aShiftLeft strip
			// on the left.
			aRect.left = getScrollX() + aShiftLeft;
			aRect.top = getScrollY();
			aRect.right = getWidth() + aRect.left - aShiftLeft;
			aRect.bottom = getHeight() + aRect.top;

			final BroadcastElement theMarker = aBroadcastChannels[aElement.channel][aElement.broadcast];
			final int height = getHeight();

			// A fully visible element causes no scroll. Otherwise the window moves the least
			// distance needed to show the element, or aligns with its left edge when the element
			// is wider than the window.
			if(!aRect.contains( theMarker.in, 0, theMarker.out, height )) {
				if(aRect.width() < (theMarker.out - theMarker.in)) {
					// selected element is wider than the view

					aRect.offsetTo( theMarker.in, aRect.top );

				} else {

					// selected element is displayed partly
					if(aRect.right < theMarker.out) {
						aRect.offsetTo( theMarker.out - aRect.width(), aRect.top );
					} else if(aRect.left > theMarker.in) {
						aRect.offsetTo( theMarker.in, aRect.top );
					}

				}

				// The window is forced back to top 0, matching getScrollMaxY.
				if(aRect.top > 0) {
					aRect.offsetTo( aRect.left, 0 );
				} else if(aRect.bottom < height) {
					aRect.offsetTo( aRect.left, height - aRect.height() );
				}

				// The left edge is clamped to [aShiftLeft, getScrollMaxX()+aShiftLeft]. For
				// example, with shift 0 and max 260, a target of 400 becomes 260, and the shift is
				// removed again before scrolling.
				aRect.left = Math.min( getScrollMaxX() + aShiftLeft, Math.max( aRect.left, aShiftLeft ) );

				buddyJumpScrollTo( aRect.left - aShiftLeft, aRect.top );
			}
		}
	}

	/** @see AbstractBroadcastView#lookupElement(PointF, BroadcastMarker) */
	protected boolean lookupElement( final PointF aPos, final BroadcastMarker aMarker ) {
		// The touch x is converted to content coordinates. The first element whose half-open span
		// [in, out) contains it wins, and a touch in a gap returns false. Only row 0 is searched.
		final int x = ((int) aPos.x) + getScrollX();
		final BroadcastElement[] theElements = aBroadcastChannels[0];


		for( int i = 0, l = theElements != null ? theElements.length : 0; i < l; i++ ) {
			final BroadcastElement theElement = theElements[i];
			if(theElement.in <= x && theElement.out > x) {
				aMarker.channel = 0;
				aMarker.broadcast = i;
				aMarker.broadcastId = aData.rows[0].broadcasts[i].id;
				return true;
			}
		}

		return false;
	}

	/**
	 * Intentionally empty here; onDraw sets drawable bounds itself, sized to each tile.
	 */
	protected void setDrawableBounds(final BroadcastElement aElement, final Drawable aDrawable) {

	}

	/**
	 * Image drawables redraw the whole view rather than a dirty region; other drawables go to the
	 * default handling.
	 */
	public void invalidateDrawable(Drawable aDrawable) {
		if (aDrawable instanceof ImageHandler.ImageDrawable) {
			invalidate();
		} else super.invalidateDrawable(aDrawable);
	}

	/**
	 * Discards every element's image drawable before the base discard, then trims the shared image
	 * handler's cache.
	 */
	void discard(  ) {
		for( int i = 0, s = aBroadcastChannels.length; i < s; i++ ) {
			final BroadcastElement[] theChannel = aBroadcastChannels[i];

			if(theChannel != null) {
				for( int j = 0, t = theChannel.length; j < t; j++ ) {
					BroadcastElement theElement = theChannel[j];
					if(theElement != null) {
						if(theElement.drawable instanceof ImageHandler.ImageDrawable) {
							((ImageHandler.ImageDrawable) theElement.drawable).discard(  );
						}
					}
				}
			}
		}

		super.discard(  );
		ImageHandler.getInstance( getContext() ).trim(  );
	}
}
