/*
 * Holds the shared geometry and text styling for a time grid in which each column is one hour wide
 * and each row one hour tall. initialize sets density-scaled defaults, then lets layout attributes
 * override sizes, font, colour and edge shifts before deriving the small text paint from the main
 * one. The number of hours in the displayed day is read lazily from the broadcast data's date, or
 * from the current time when no data is set, and cached until setData replaces the data. Duration
 * helpers turn minutes into pixels using the same column and row sizes.
 */
package de.evlator.tvdirekt.ui_tablet;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;

import de.gong.base.R;
import de.evlator.gong.model.Time;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.broadcast.BroadcastFactoryNG;
import de.evlator.gong.ui.ScrollBuddyLayout;
import de.evlator.ui.util.AttributeSetHelper;
import de.evlator.base.ui.util.MetricUtil;
import de.evlator.ui.util.TypefaceCache;

public class AbstractTimeView extends ScrollBuddyLayout
{
  protected Rect aTextBounds = new Rect();

  protected Rect aRect = new Rect();

  protected TextPaint aTextPaint;

  protected TextPaint aTextSmallPaint;

  private Paint aPaintOverlay;

  protected float aThumbWidth;

  protected float aThumbLargeHeight;

  protected float aThumbSmallHeight;

  protected float aThumbSpacing;

  /**
   * Edge shifts come only from layout attributes and default to zero.
   */
  protected int aShiftLeft;

  protected int aShiftTop;

  protected int aShiftRight;

  protected int aShiftBottom;

  protected int aColumnWidth;

  protected int aRowHeight;

  /**
   * -1 means not yet computed; getHoursOfDay fills it and setData resets it.
   */
  private int aHoursOfDay = -1;

  protected Time aTimeHint;

  protected BroadcastDataNG aData;

  private boolean aInitialized;

  public AbstractTimeView(Context pContext, AttributeSet pAttrs)
  {
    super(pContext, pAttrs);

    initialize(pAttrs);
  }

  public AbstractTimeView(Context pContext, AttributeSet pAttrs, int pDefStyle)
  {
    super(pContext, pAttrs, pDefStyle);

    initialize(pAttrs);
  }

  private void initialize(AttributeSet pAttrs)
  {
    // Both constructors call this, and the flag keeps setup to a single run.
    if (!aInitialized)
    {
      aInitialized = true;

      final String vFont = getResources().getString(R.string.themeFont);

      aThumbWidth = MetricUtil.dpToPx(2.f, getContext());
      aThumbLargeHeight = MetricUtil.dpToPx(6.f, getContext());
      aThumbSmallHeight = aThumbLargeHeight / 2.f;
      aThumbSpacing = MetricUtil.dpToPx(2.f, getContext());

      aRowHeight = aColumnWidth = MetricUtil.dpToPx(100, getContext());

      aTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
      aTextPaint.setTextSize(MetricUtil.dpToPx(16.f, getContext()));
      aTextPaint.setColor(Color.WHITE);

      // Font assets are not loaded in the layout editor; an empty theme font falls back to the
      // default bold typeface.
      if (!isInEditMode())
      {
        if (vFont != null && vFont.length() > 0)
        {
          aTextPaint.setTypeface(TypefaceCache.getAssetTypeface(getContext(), vFont, Typeface.BOLD));
        }
        else
        {
          aTextPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        }
      }

      aPaintOverlay = new Paint();
      aPaintOverlay.setColor(0x3FD20059);

      if (pAttrs != null)
      {
        AttributeSetHelper helper = new AttributeSetHelper();
        helper.add(android.R.attr.columnWidth);
        helper.add(android.R.attr.rowHeight);
        helper.add(android.R.attr.textSize);
        helper.add(android.R.attr.textStyle);
        helper.add(android.R.attr.textColor);
        helper.add(android.R.attr.dividerHeight);
        helper.add(android.R.attr.thickness);
        helper.add(android.R.attr.spacing);
        helper.add(R.attr.customFont);
        helper.add(R.attr.shiftLeft);
        helper.add(R.attr.shiftTop);
        helper.add(R.attr.shiftRight);
        helper.add(R.attr.shiftBottom);

        TypedArray vArray = helper.obtainStyledAttributes(getContext(), pAttrs);
        // Style is read first so the custom font below is loaded in that style.
        final int textStyle = vArray.getInt(helper.indexOf(android.R.attr.textStyle), Typeface.NORMAL);

        final String vCustomFont = vArray.getString(helper.indexOf(R.attr.customFont));
        if (vCustomFont != null && vCustomFont.length() > 0)
        {
          final Typeface vTypeface = TypefaceCache.getAssetTypeface(getContext(), vCustomFont, textStyle);
          if (vTypeface != null)
          {
            aTextPaint.setTypeface(vTypeface);
          }
        }

        aColumnWidth = vArray.getDimensionPixelSize(helper.indexOf(android.R.attr.columnWidth), aColumnWidth);
        aRowHeight = vArray.getDimensionPixelSize(helper.indexOf(android.R.attr.rowHeight), aRowHeight);
        aTextPaint.setTextSize(vArray.getDimension(helper.indexOf(android.R.attr.textSize), aTextPaint.getTextSize()));
        aTextPaint.setColor(vArray.getColor(helper.indexOf(android.R.attr.textColor), aTextPaint.getColor()));
        // The small thumb height stays half of the large one, also after the attribute overrides
        // it.
        aThumbSmallHeight = (aThumbLargeHeight = vArray.getDimension(helper.indexOf(android.R.attr.dividerHeight), aThumbLargeHeight)) / 2;
        aThumbWidth = vArray.getDimension(helper.indexOf(android.R.attr.thickness), aThumbWidth);
        aThumbSpacing = vArray.getDimension(helper.indexOf(android.R.attr.spacing), aThumbSpacing);
        aShiftLeft = vArray.getDimensionPixelSize(helper.indexOf(R.attr.shiftLeft), 0);
        aShiftTop = vArray.getDimensionPixelSize(helper.indexOf(R.attr.shiftTop), 0);
        aShiftRight = vArray.getDimensionPixelSize(helper.indexOf(R.attr.shiftRight), 0);
        aShiftBottom = vArray.getDimensionPixelSize(helper.indexOf(R.attr.shiftBottom), 0);

        vArray.recycle();
      }

      // Copied after attributes are applied, so it shares typeface and colour at three quarters of
      // the size, e.g. 16 dp becomes 12 dp.
      aTextSmallPaint = new TextPaint(aTextPaint);
      aTextSmallPaint.setTextSize(aTextSmallPaint.getTextSize() * .75f);
    }
  }

  protected int getDayWidth()
  {
    // Day extent grows with hours of the day, so a day with more or fewer hours gets a wider or
    // narrower grid.
    return getHoursOfDay() * aColumnWidth;
  }

  protected int getDayHeight()
  {
    return getHoursOfDay() * aRowHeight;
  }

  protected int _duration_width(int pDuration)
  {
    // Treats pDuration as minutes, since one column is one hour; whole hours plus a fractional
    // column, e.g. 90 with a 200 px column gives 200 + 100 = 300.
    return ((pDuration / 60) * aColumnWidth + (int) ((pDuration % 60) / 60.f * aColumnWidth));
  }

  protected int _duration_height(int pDuration)
  {
    return ((pDuration / 60) * aRowHeight + (int) ((pDuration % 60) / 60.f * aRowHeight));
  }

  protected int getDay()
  {
    if (aData != null)
    {
      return aData.day;
    }
    else
    {
      // Without data, falls back to the aligned local day for the current time in seconds.
      return BroadcastFactoryNG.alignLocalDay((int) (System.currentTimeMillis() / 1000));
    }
  }

  protected int getDate()
  {
    if (aData != null)
    {
      return aData.date;
    }
    else
    {
      return BroadcastFactoryNG.alignLocalDay((int) (System.currentTimeMillis() / 1000));
    }
  }

  protected int getHoursOfDay()
  {
    if (aHoursOfDay == -1)
    {
      if (aData != null)
      {
        aHoursOfDay = BroadcastFactoryNG.getRemoteHoursOfDay(aData.date);
      }
      else
      {
        aHoursOfDay = BroadcastFactoryNG.getLocalHoursOfDay((int) (System.currentTimeMillis() / 1000));
      }
    }

    return aHoursOfDay;
  }

  public void setData(BroadcastDataNG pData)
  {
    // Reference comparison; a new object triggers a new hour count and layout, because the day
    // size may change.
    if (aData != pData)
    {
      aData = pData;
      aHoursOfDay = -1;
      requestLayout();
    }
  }

  public void setTimeHint(Time pTimeHint)
  {
    if (aTimeHint != pTimeHint)
    {
      aTimeHint = pTimeHint;
      // A new hint only redraws, since it does not change the grid size.
      invalidate();
    }
  }
}
