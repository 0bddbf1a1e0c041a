/*
 * Draws one channel row of broadcasts as a vertically scrolling grid of tiles. As many fixed-width
 * columns as fit the view width are centred, two in portrait. reorder gives each broadcast a
 * BroadcastElement holding its text origin, and onDraw paints each visible tile in layers with
 * text built by buildLayout. lookupElement, invalidate and scrollToElement repeat the same column
 * and row arithmetic to map touch points and markers onto tiles. A scroll request made before the
 * view has a size is held in two fields and replayed from onSizeChanged or computeScroll. User
 * scrolling or new data drops it.
 */
package de.evlator.tvdirekt.ui_tablet;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.Shape;
import android.text.DynamicLayout;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.ImageSpan;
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
import java.util.Random;

public class HighlightBroadcastView extends AbstractHighlightBroadcastView
{

	/**
	 * Pending vertical scroll target; -1 means no scroll is pending. It is set while the view has
	 * no size and cleared once applied.
	 */
	private int aLocalScrollToY = -1;

	private int aLocalScrollToX = -1;

	/**
	 * Two separate ImageSpan instances, because a Spannable holds each span object only once;
	 * setting the same object again would move it instead of adding a second marker.
	 */
	private Object aSpanBox1;

	private Object aSpanBox2;

	/**
	 * Column width captured at construction. onDraw restores it in landscape and compares against
	 * it to decide whether tile text must be rebuilt.
	 */
	private int aColumnWidthOld;

	public HighlightBroadcastView(Context pContext)
	{
		this(pContext, null);
	}

	public HighlightBroadcastView(Context pContext, AttributeSet pAttrs) 
	{
		this(pContext, pAttrs, android.R.attr.scrollViewStyle);
	}	

	/**
	 * The bold time paint and the title paint are copied from the base text paint, so they inherit
	 * its size and flags before their own overrides. The red square is 6dp wide. Its 2dp bottom
	 * inset lifts it above the text baseline when ImageSpan aligns it there.
	 */
	public HighlightBroadcastView(Context pContext, AttributeSet pAttrs, int pDefStyle) {
		super(pContext, pAttrs, pDefStyle);   
		
		final Resources res = getResources();			
		final String typefaceName = res.getString(R.string.themeFont);        
		mTextPaint = new TextPaint (TextPaint.ANTI_ALIAS_FLAG | TextPaint.SUBPIXEL_TEXT_FLAG);
		
        if (typefaceName != null && typefaceName.length() > 0) {
        	mTextPaint.setTypeface(TypefaceCache.getAssetTypeface(getContext(), typefaceName, Typeface.NORMAL));
        } else {
        	mTextPaint.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        }
        
        mTextPaint.setTextSize(MetricUtil.dpToPx(16.0F,getContext()));
        mTextPaint.setColor(-13482148);
        mTimePaint = new TextPaint(mTextPaint);
        if (typefaceName != null && typefaceName.length() > 0) {
        	mTimePaint.setTypeface(TypefaceCache.getAssetTypeface(getContext(), typefaceName, Typeface.BOLD));
        } else {
        	mTimePaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        }
        mTimePaint.setColor(res.getColor(de.gong.base.R.color.red));
        mSpanTime = new ColorSpan(res.getColor(dalvodex.tvdirekt.R.color.black_85_percent));
        mTitlePaint = new TextPaint(mTimePaint);
        mTitlePaint.setColor(res.getColor(R.color.black));
        mTitlePaint.setTextSize(MetricUtil.ptToPx(8.0F, getContext()));
        mTitlePaint.setTypeface(TypefaceCache.getAssetTypeface(getContext(), "OpenSans-ExtraBold", Typeface.NORMAL));
        mSpanTitle = new TypefaceSpan(mTitlePaint);
        
		aPadText = MetricUtil.dpToPx(6, getContext());
		float d = res.getDisplayMetrics().density;
		
		Shape shape = new RectShape();
		int size = (int) (d * 6);
		shape.resize(size, size);
		ShapeDrawable drawable =  new ShapeDrawable(shape);
		drawable.setIntrinsicWidth((int) shape.getWidth());
		drawable.setIntrinsicHeight((int) shape.getHeight());
		drawable.getPaint().setColor(pContext.getResources().getColor(de.gong.base.R.color.red));
		InsetDrawable drawable2 = new InsetDrawable(drawable, 0, 0, 0, (int) (d * 2));
		drawable2.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight() + ((int) (d + 2)));
		aSpanBox1 = new ImageSpan(drawable2, ImageSpan.ALIGN_BASELINE);
		aSpanBox2 = new ImageSpan(drawable2, ImageSpan.ALIGN_BASELINE);                
        
        aColumnWidthOld =   aColumnWidth;
	}
	
	/**
	 * Only vertical scrolling is possible.
	 */
	protected int getScrollMaxX()
	{
		return 0;
	}

	/**
	 * Content height minus view height. Example: width 1000, horizontal spacing 20 and column
	 * width 300 give (980)/320 = 3 columns, so 7 broadcasts need 3 rows, totalling
	 * 3*(rowHeight+spacing)+spacing. Any partial last row counts as a full row.
	 */
	protected int getScrollMaxY()
	{
		if((aData != null)&&(aData.rows.length > 0)&&(aData.rows[0] != null))
		{
			int pColumns = (getWidth() - aSpacingHorizontal) / (aColumnWidth + aSpacingHorizontal);
	
			if(pColumns > 0)
			{
				int pTotal = aData.rows[0].broadcasts.length;				
				int pRows = (pTotal / pColumns) + ((pTotal % pColumns == 0) ? 0 : 1);				
	
				return (pRows * (aRowHeight + aSpacingVertical)) + aSpacingVertical - getHeight();	
			}
			else
				return 0;
		}
		else
			return 0;    
	}	

	/**
	 * Scrolls just enough to bring the grid row holding the marked broadcast into view. If the
	 * viewport already contains the row band, which is the row plus two vertical spacings, nothing
	 * moves. Otherwise the viewport's top is aligned with the band's top if it was above, or its
	 * bottom with the band's bottom if it was below.
	 */
	protected void scrollToElement(BroadcastMarker pMarker)
	{
		if(getWidth() <= 0)
			return;
		
		if((aBroadcastChannels.length != 1)
		  ||(aBroadcastChannels[0] == null)
		  ||(aBroadcastChannels[0].length <= 0))
			return;		
		
		if((aData  == null)
		  ||(aData.rows[0] == null))
			return;		
		
		BroadcastNG pBroadcasts[] = aData.rows[0].broadcasts;
		
		for(int i = 0; i < pBroadcasts.length; i++)
			if(pBroadcasts[i].id == pMarker.broadcastId)
			{
				// The grid row is the broadcast's index divided by this column count.
				int pColumns = (getWidth() - aSpacingHorizontal) / (aColumnWidth + aSpacingHorizontal);
	
				if(pMarker.fits(this, aBroadcastChannels) == false)
					return;
				
				aRect.left   = 0;
				aRect.top    = getScrollY();
				aRect.right  = getWidth();
				aRect.bottom = aRect.top + getHeight();
				
				int pTop    = (i / pColumns) * (aRowHeight + aSpacingVertical);
				int pBottom = pTop + aRowHeight + (aSpacingVertical * 2);
	
				if(aRect.contains(0,pTop,getWidth(),pBottom))
					return;
				else
				{
					if(aRect.top > pTop)
						aRect.offsetTo(aRect.left, pTop);
					else 
						if(aRect.bottom < pBottom)
							aRect.offsetTo(aRect.left, pBottom - aRect.height());
	
					buddyJumpScrollTo(0, aRect.top);
	
					return;
				}
			}
	}

	/**
	 * Finds the tile under the point in the grid that onDraw lays out (centred columns, rows from
	 * the top); the gaps between tiles hold none.
	 * @see AbstractBroadcastView#lookupElement(PointF, BroadcastMarker)
	 */
	protected boolean lookupElement(final PointF pPoint, final BroadcastMarker pMarker)
	{
		if((aData == null)
		  ||(aData.rows.length <= 0)
		  ||(aData.rows[0] == null))
			return false;

		int pColumns = (getWidth() - aSpacingHorizontal) / (aColumnWidth + aSpacingHorizontal);
		if(pColumns == 0)
			return false;

		// Spare width is shared equally among the pColumns+1 gaps. Example: width 1000, three
		// 300px columns give 25px. Touch x=360 maps to pX=335; 335 % 325 = 10 lies inside column
		// 1, while x=340 gives 315, which falls in a gap.
		int pSpacing = (getWidth() - (aColumnWidth * pColumns)) / (pColumns + 1);
		int pX = (int) pPoint.x + getScrollX() - pSpacing;
		int pY = (int) pPoint.y + getScrollY() - aSpacingVertical;
		if((pX < 0)||(pY < 0)||(pX % (aColumnWidth + pSpacing) >= aColumnWidth)||(pY % (aRowHeight + aSpacingVertical) >= aRowHeight))
			return false;

		int pColumn = pX / (aColumnWidth + pSpacing);
		int pIndex  = (pY / (aRowHeight + aSpacingVertical)) * pColumns + pColumn;
		// The cell may lie past the last broadcast in an incomplete final row.
		if((pColumn >= pColumns)||(pIndex >= aData.rows[0].broadcasts.length))
			return false;

		pMarker.channel = 0;
		pMarker.broadcast = pIndex;
		pMarker.broadcastId = aData.rows[0].broadcasts[pIndex].id;
		return true;
	}

	/**
	 * Repaints only the grid row band of the marked broadcast, and only when it overlaps the
	 * current viewport.
	 */
	protected void invalidate(BroadcastMarker pMarker)
	{
		super.invalidate(pMarker);
		
		if(getWidth() <= 0)
			return;
		
		if((aBroadcastChannels.length != 1)
		  ||(aBroadcastChannels[0] == null)
		  ||(aBroadcastChannels[0].length <= 0))
			return;		
		
		if((aData  == null)
		  ||(aData.rows[0] == null))
			return;		
		
		BroadcastNG pBroadcasts[] = aData.rows[0].broadcasts;
		
		for(int i = 0; i < pBroadcasts.length; i++)
			if(pBroadcasts[i].id == pMarker.broadcastId)
			{
				int pColumns = (getWidth() - aSpacingHorizontal) / (aColumnWidth + aSpacingHorizontal);
	
				if(pMarker.fits(this, aBroadcastChannels) == false)
					return;
				
				aRect.left   = 0;
				aRect.top    = getScrollY();
				aRect.right  = getWidth();
				aRect.bottom = aRect.top + getHeight();
				
				int pTop    = (i / pColumns) * (aRowHeight + aSpacingVertical);
				int pBottom = pTop + aRowHeight + (aSpacingVertical * 2);
	
				if(aRect.intersects(0,pTop,getWidth(),pBottom))
					invalidate(0, pTop, getWidth(), pBottom);
				
				return;
			}
	}

	/**
	 * Without a laid-out size the target is stored instead. It is applied later by onSizeChanged
	 * or computeScroll, which call back here. Negative coordinates are clamped to zero.
	 */
	public void scrollToCoords(int pX, int pY)
	{
		if((getWidth() != 0)&&(getHeight() != 0))
		{
			stopScroll();
			buddyScrollTo(Math.max(pX,0), Math.max(pY,0));
	        
	        aLocalScrollToY   = -1;  
	        aLocalScrollToX = -1;
		}
		else
		{
			aLocalScrollToY   = Math.max(pY,0); 
			aLocalScrollToX = Math.max(pX,0);
		}
	}
	
	/**
	 * Only records the target. computeScroll applies it on the next frame when no scroll is in
	 * progress.
	 */
	protected void doScrollToCoords(int pX, int pY)
	{
		aLocalScrollToY   = Math.max(pY,0); 
		aLocalScrollToX = Math.max(pX,0);
	}
	
	/**
	 * A running scroll overrides any pending programmatic target.
	 */
	protected void onScrollChanged(int l, int t, int oldl, int oldt)
	{
		super.onScrollChanged(l, t, oldl, oldt);
		
		if(isScrolling())
		{
			aLocalScrollToY   = -1;  
			aLocalScrollToX = -1;
		}
	}

    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        
        if((aLocalScrollToY >= 0)  
         ||(aLocalScrollToX >= 0))
            scrollToCoords(aLocalScrollToX, aLocalScrollToY);
    }	
	
    public void computeScroll()
    {
    	super.computeScroll();

        if(((aLocalScrollToY >= 0)  
           ||(aLocalScrollToX >= 0))
          &&(!isScrolling()))
      	{
    		scrollToCoords(aLocalScrollToX, aLocalScrollToY);
      	}
    }
    
    /**
     * Image drawables from ImageHandler trigger a full redraw, because their tile position is not
     * tracked here.
     */
    public void invalidateDrawable(Drawable pDrawable)
    {
    	if(pDrawable instanceof ImageHandler.ImageDrawable)
    		invalidate();
    	else
    		super.invalidateDrawable(pDrawable);
    }	
    
	/**
	 * Any change of data object discards a pending scroll. Non-null data whose type is not 4 is
	 * ignored entirely, while null is passed on.
	 */
	public void setData(BroadcastDataNG data)
	{
        if(data != aData)
        {
            aLocalScrollToY   = -1;
            aLocalScrollToX = -1;
        }

        if((data != null)&&(data.type != 4))
        	return;

        super.setData(data);
        invalidate(); 
	}
	
	public void onBroadcastDataUpdate(BroadcastDataNG pData)
	{
		super.onBroadcastDataUpdate(pData);
		
		// Rebuilds the elements only for the data currently shown and only after channels were
		// built once.
		if((aData == pData)&&(aBroadcastChannels != EMPTY_CHANNELS))
		{
			reorder();
			requestLayout();
		}
	}	
	
	/**
	 * Creates one BroadcastElement per broadcast in a single channel row. All tiles share one text
	 * origin: aPadText in from the left, and 3/5 of the row height plus aPadText down. Example:
	 * row 200 and pad 9 give y=129, just below where onDraw starts the foreground band.
	 */
	protected void reorder()
	{
		if(aData != null)
		{
			BroadcastChannelNG aRows = aData.rows[0];
			
			if(aRows != null)
			{
				int pCount = aRows.broadcasts.length;
				BroadcastElement aChannel[] = new BroadcastElement[pCount];
				
				int pVertical = (aRowHeight * 3) / 5;
				
				pVertical += aPadText;
				for(int i = 0; i < pCount; i++)
				{
					aChannel[i] = new BroadcastElement();
					aChannel[i].layoutX = aPadText;
					aChannel[i].layoutY = pVertical;
				}
				
				aBroadcastChannels = new BroadcastElement[][] { aChannel };
			}
		}
		
		invalidate();
	}

	protected void onDraw(Canvas pCanvas)
	{
		super.onDraw(pCanvas);		
		
		final int pOrientation = getResources().getConfiguration().orientation;
		if(pOrientation == Configuration.ORIENTATION_PORTRAIT){
			// Two columns: (w-s)/2-s plus s is (w-s)/2, so the column count computed below is 2.
			// Example: w=1000, s=20 gives width 470 and 980/490 = 2.
			aColumnWidth = (getWidth() - aSpacingHorizontal) / 2 - aSpacingHorizontal;
		}
		else{
			aColumnWidth = aColumnWidthOld;
		}		

		if(getWidth() <= 0)
			return;

        if((aData == null)
          ||(aData.rows.length <= 0)
		  ||(aData.rows[0] == null)
		  ||(aBroadcastChannels.length != 1)
		  ||(aBroadcastChannels[0] == null))
        	return;
		
		pCanvas.getClipBounds(aRect);
		
		BroadcastElement    aChannel[]     = aBroadcastChannels[0];
		BroadcastNG aBroadcasts[]  = aData.rows[0].broadcasts;
		boolean               pIsFlinging = isFlinging();	
		
		int pColumns = (getWidth() - aSpacingHorizontal) / (aColumnWidth + aSpacingHorizontal);
		if(pColumns == 0)
			return;
		
		// Same centring arithmetic as lookupElement, so hit testing matches what is drawn.
		int pSpacing  = (getWidth() - (aColumnWidth * pColumns)) / (pColumns + 1);
		int pRows     = (aBroadcasts.length  / pColumns) + ((aBroadcasts.length  % pColumns == 0) ? 0 : 1);
		int pVertical = aSpacingVertical;
	
		for(int i = 0; i < pRows; i++)
		{
			int pBase = i * pColumns;
			
			for(int j = 0; (j < pColumns)&&(pBase < aBroadcasts.length); j++, pBase++)
			{
				pCanvas.save();
				pCanvas.clipRect((aColumnWidth + pSpacing) * j + pSpacing, 
								(aRowHeight + aSpacingVertical) * i + aSpacingVertical, 
								(aColumnWidth + pSpacing) * j + pSpacing + aColumnWidth, 
								(aRowHeight + aSpacingVertical) * i + aRowHeight + aSpacingVertical);
				// Fills each tile cell with an opaque colour that stays the same for each broadcast.
				pCanvas.drawColor(new Random(aBroadcasts[pBase].id).nextInt() | 0xFF000000);
				pCanvas.restore();

				BroadcastElement        pTile = aChannel[pBase];
				
				// Tiles outside the canvas clip are skipped after their colour fill. Their text
				// and drawables are neither built nor drawn.
				if(aRect.intersects((aColumnWidth + pSpacing) * j + pSpacing,
						          pVertical,
						          (aColumnWidth + pSpacing) * j + pSpacing + aColumnWidth,
						          pVertical + aRowHeight) == false)
						continue;
				
				pCanvas.save();				
				pCanvas.translate((aColumnWidth + pSpacing) * j + pSpacing, pVertical);
										
				BroadcastNG pBroadcast = aBroadcasts[pBase];
				boolean          pWatched   = WatchItemManager.hasItem(pBroadcast.id);
				boolean          pEnabled   = true;
				
				// Binary search requires aFilterChannels to be sorted. Broadcasts on filtered-out
				// channels are drawn at alpha 0x3F instead of opaque.
				if((aFilterChannelsEnabled)&&(Arrays.binarySearch(aFilterChannels, pBroadcast.channelId) < 0))
					pEnabled = false;
				
				int                      pAlpha     = (pEnabled == true) ? 0xFF : 0x3F;
				int      				 pState[]   = null;
				
				// The drawable state combines three flags: pressed (from aPressed), selected (when
				// the broadcast is on the watch list) and focused (from aFocused).
				if(aPressed.broadcastId == pBroadcast.id)
				{
					if(pWatched == true)
					{
						if(aFocused.broadcastId == pBroadcast.id)
							pState = PRESSED_ENABLED_FOCUSED_SELECTED_STATE_SET;
						else
							pState = PRESSED_SELECTED_STATE_SET;
					}
					else
					{
						if(aFocused.broadcastId == pBroadcast.id)
							pState = PRESSED_ENABLED_FOCUSED_STATE_SET;
						else
							pState = PRESSED_ENABLED_STATE_SET;
					}
				}
				else
				{
					if(pWatched == true)
					{
						if(aFocused.broadcastId == pBroadcast.id)
							pState = FOCUSED_SELECTED_STATE_SET;
						else
							pState = ENABLED_SELECTED_STATE_SET;
					}
					else
					{
						if(aFocused.broadcastId == pBroadcast.id)
							pState = FOCUSED_STATE_SET;
						else
							pState = EMPTY_STATE_SET;
					}
				}
				
				// Layers are drawn in this order: state background, broadcast image, foreground
				// band over the lower two fifths, optional overlay, then text.
				aElementBackground.setBounds(0, 0, aColumnWidth, aRowHeight);
				aElementBackground.setState(pState);
				aElementBackground.setAlpha(pAlpha);
				aElementBackground.draw(pCanvas);
				
				// The bounds are reset when the drawable was just replaced or when the column
				// width changed, for example after rotating to portrait.
				if((updateBroadcastDrawable(pTile, pBroadcast, pIsFlinging))
				  ||((pTile.drawable != null)   
					&&(aColumnWidth != pTile.drawable.getBounds().right)))
				{
                    pTile.drawable.setBounds(0, 0, aColumnWidth, aRowHeight);
					pTile.drawable.setCallback(this);
				}
				
				if(pTile.drawable != null)
				{
					pTile.drawable.setAlpha(pAlpha);
					pTile.drawable.draw(pCanvas);
				}
				
				aElementForeground.setBounds(0, (aRowHeight * 3) / 5, aColumnWidth, aRowHeight);
				aElementForeground.setAlpha(pAlpha);
				aElementForeground.draw(pCanvas);
				
				if(aTileOverlay != null)
				{
					aTileOverlay.setBounds(0, 0, aColumnWidth, aRowHeight);
					aTileOverlay.setState(pState);
					aTileOverlay.draw(pCanvas);		
				}
				
				mTimePaint.setAlpha(pAlpha);
				mTitlePaint.setAlpha(pAlpha);
				mTextPaint.setAlpha(pAlpha);
				
				
				// In portrait the column width differs from aColumnWidthOld, so each visible
				// tile's text is rebuilt on every draw.
				if((pTile.layout == null)||(aColumnWidth != aColumnWidthOld)){
					pTile.layout = buildLayout(pTile, pBroadcast, pState);
				}
				
				pCanvas.translate((float)pTile.layoutX,
						         (float)pTile.layoutY);
				
				pTile.layout.draw(pCanvas);
				
				pCanvas.restore();
			}
			
			pVertical += aRowHeight + aSpacingVertical;
		}		
	}
	
    /**
     * Builds up to four lines of tile text. The first line holds the channel name, the time range
     * between square markers and the date. The second holds the title and the third the extra
     * genre text. Each is cut with an ellipsis to keep the line limit. The DynamicLayout follows
     * every edit of builder, so its line count rises and falls as text is appended or cut. Any
     * failure returns aDummyLayout.
     */
    private Layout buildLayout(BroadcastElement pElement, BroadcastNG pBroadcast, int[] pState)
    {   	
    	try {	
    		final int maxWidth = (aColumnWidth - (aPadText * 2));    		
    		final SpannableStringBuilder builder =
    			new SpannableStringBuilder ();
    		
    		// generate channel name
    		final Channel pChannel = AbstractSession.getChannelById(pBroadcast.channelId);
    		final TextPaint pSpanPaint = new TextPaint(mTimePaint);
    		pSpanPaint.setColor(getResources().getColor(dalvodex.tvdirekt.R.color.black_85_percent));
    		pSpanPaint.setTextSize(MetricUtil.ptToPx(7.2f, getContext()));
    		pSpanPaint.setTypeface(TypefaceCache.getAssetTypeface(getContext(), "OpenSans-ExtraBold", Typeface.NORMAL));
    		
    		if((pChannel != null)&&(pChannel.getNameClean() != null))
    		{
    			builder
    				.append(pChannel.getNameClean());
    			builder.setSpan(
    				new TypefaceSpan(pSpanPaint), 0, builder.length(),
    				Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
    		}
    		
    		// generate time range framed by box markers
    		int start = builder.length(), end;
    		builder
    			.append(" \u25fe ")
    			.append(pBroadcast.getNormalizedTimeString())
    			.append('-')
    			.append(pBroadcast.getNormalizedTimeEndString())
    			.append(" \u25fe ");
    		end = builder.length();
    		builder
    			.setSpan(
    				new TypefaceSpan(mTimePaint), start, end,
    				Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			// Covers the first marker character after the leading space, and the second marker
			// before the trailing space, with the red square images.
			builder.setSpan(aSpanBox1, start + 1, start + 2,
				Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			builder.setSpan(aSpanBox2, end - 2, end - 1,
					Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
    		    		
    		// generate date    		
    		start = builder.length();
    		builder
    			.append(pBroadcast.getNormalizedDateString());
    		builder.setSpan(
    			new TypefaceSpan(pSpanPaint), start, builder.length(),
    			Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

    		// shorten to a single line with ellipsis
				Layout layout = new DynamicLayout(
				builder,
				mTextPaint,
				maxWidth,
				Layout.Alignment.ALIGN_NORMAL,
    			1, 1,
    			true);
    		
    		// Keeps at most the first two lines of text. The tail is then overwritten with the
    		// ellipsis, moving one character further back each pass, until the text fits on one
    		// line.
    		if(layout.getLineCount() > 1)
    		{
    			end = layout.getLineEnd(1) -1;
    			builder.delete(end + 1, builder.length());
    			while(layout.getLineCount() > 1)
    			{
    				builder.replace(end, builder.length(), TextLayoutHelper.ELLIPSIS_SEQ);
    				end--;
    			}
    		}

    		// add broadcast title
    		if (pBroadcast.getCleanTitle() != null) {
        		builder
        			.append('\n');    			
        		start = builder.length();
        		builder.append(pBroadcast.getCleanTitle());
        		end = builder.length();
    			builder.setSpan(mSpanTitle, start, end, 
            		Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
    		}    			
    		// shorten to two lines with ellipsis
    		if(layout.getLineCount() > 2)
    		{
    			end = layout.getLineEnd(2) -1;
    			builder.delete(end + 1, builder.length());
    			while(layout.getLineCount() > 2)
    			{
    				builder.replace(end, builder.length(), TextLayoutHelper.ELLIPSIS_SEQ);
    				end--;
    			}
    		}
	
    		// Appends getExtra only when genre is set, styled semibold in black at 7.2pt.
    		if (pBroadcast.genre != null){
    			builder.append('\n');    			
        		start = builder.length();
        		builder.append(pBroadcast.getExtra());
        		final TextPaint pSpanStyle = new TextPaint(mTimePaint);
        		pSpanStyle.setColor(getResources().getColor(R.color.black));
        		pSpanStyle.setTextSize(MetricUtil.ptToPx(7.2f, getContext()));
        		pSpanStyle.setTypeface(TypefaceCache.getAssetTypeface(getContext(), "OpenSans-Semibold", Typeface.NORMAL));
    			builder.setSpan(
					new TypefaceSpan(pSpanStyle), start,
					builder.length(),
					Spanned.SPAN_INCLUSIVE_EXCLUSIVE);    			
				
        		// shorten to three lines with ellipsis
        		if(layout.getLineCount() > 3)
        		{
        			end = layout.getLineEnd(3) -1;
        			builder.delete(end + 1, builder.length());
        			while(layout.getLineCount() > 3)
        			{
        				builder.replace(end, builder.length(), TextLayoutHelper.ELLIPSIS_SEQ);
        				end--;
        			}
        		}
    		}

    		// Returns a fixed StaticLayout copy of the final text. It reuses the spacing of the
    		// measuring layout, so it wraps the same way.
    		return new StaticLayout(builder, 0, builder.length(),
    			mTextPaint,
    			maxWidth,
    			Layout.Alignment.ALIGN_NORMAL,
    			layout.getSpacingMultiplier(),
    			layout.getSpacingAdd(),
    			true);
		} catch (Throwable e) {
			return aDummyLayout;
		}
    }
    
    
	/**
	 * Crops the vertical centre of the bitmap to the tile's aspect ratio while keeping the full
	 * width. Example: a 600x600 bitmap with a 300x200 tile gives ratio 0.5 and desired height 400.
	 * Rows 100 to 500 are copied into a 600x400 bitmap. Returns null on any failure.
	 */
	protected Drawable createDrawableFromBitmap(Bitmap pBitmap)
	{
		try
		{
			final float originalHeight = pBitmap.getHeight();
			final float originalWidth  = pBitmap.getWidth();
	        final float widthRatio     = aColumnWidth / originalWidth;
	        final float desiredHeight  = aRowHeight / widthRatio;
	
	        final int         v   = Math.round((originalHeight - desiredHeight) / 2);	
	        final Rect srcRect = new Rect(0, v, (int) originalWidth, (int) (v + desiredHeight));
	        final Rect dstRect = new Rect(0, 0, (int) originalWidth,               (int) desiredHeight);
	        
	        Bitmap pResult = Bitmap.createBitmap(dstRect.width(), dstRect.height(), Bitmap.Config.ARGB_8888);
	        
	        new Canvas(pResult).drawBitmap(pBitmap, srcRect, dstRect, null);
			
			return new BitmapDrawable(getResources(), pResult);
		}
		catch (Throwable e)
		{
			return null;
		}
	}
	
	/**
	 * Intentionally empty. onDraw sizes each tile drawable to the full tile.
	 */
	protected void setDrawableBounds(BroadcastElement pTile, Drawable pDrawable)
	{
	}	
}
