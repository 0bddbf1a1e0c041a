package de.evlator.ui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatButton;

import de.evlator.gong.base.R;
import de.evlator.ui.util.TypefaceCache;
import de.evlator.ui.util.ViewUtil;

/**
 * A button supporting custom asset fonts, a declared onClick method,
 * global text scaling and shrinking its width to the widest text line.
 * 
 * @attr ref R.styleable#Button_android_adjustViewBounds
 * @attr ref R.styleable#Button_android_textStyle
 * @attr ref R.styleable#Button_globalTextScaleAware
 * @attr ref R.styleable#Button_customFont
 */
public class Button extends AppCompatButton implements GlobalTextScaleService.IGlobalTextScaleObserver {
  
  
  private boolean adjustViewBounds;
  private float textSizeCached;
  private boolean globalTextScaleAware;
  private float globalTextScale;
  

 /**
  * Constructor
  * 
  * @param context A <code>Context</code> object used to access application assets.
  */
  public Button(Context context) {
    this(context, null);
  }
  
 /**
  * Default Constructor
  * 
  * @param context A <code>Context</code> object used to access application assets.
  * @param attrs An AttributeSet passed to our parent.
  */
  public Button(Context context, AttributeSet attrs) {
    this(context, attrs, android.R.attr.buttonStyle);
  }
  
 /**
  * Special Constructor
  * 
  * @param context A <code>Context</code> object used to access application assets.
  * @param attrs An AttributeSet passed to our parent.
  * @param defStyleAttr An attribute in the current theme that contains a
  *        reference to a style resource that supplies default values for
  *        the view. Can be 0 to not look for defaults.
  */
  public Button(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    
    int textStyle = Typeface.NORMAL;
    String fontName = null;
    
    // The defStyleAttr default style is applied, so a theme's button style can also set these
    // attributes.
    final TypedArray attributes = context.getTheme().obtainStyledAttributes(attrs, R.styleable.Button, defStyleAttr, 0);
    String onClickMethodName = null;
    for (int i = 0, attrCount = attributes.getIndexCount(); i < attrCount; i++) {
      final int attr = attributes.getIndex(i);
      if (attr == R.styleable.Button_android_adjustViewBounds) {
        adjustViewBounds = attributes.getBoolean(attr, false);
      } else if (attr == R.styleable.Button_android_textStyle) {
        textStyle = attributes.getInt(attr, Typeface.NORMAL);
      } else if (attr == R.styleable.Button_customFont) {
        fontName = attributes.getString(attr);
      } else if (attr == R.styleable.Button_globalTextScaleAware) {
        globalTextScaleAware = attributes.getBoolean(attr, false);
      } else if (attr == R.styleable.Button_android_onClick) {
        onClickMethodName = attributes.getString(attr);
      }
    }
    attributes.recycle();
    
    // An empty font name is treated like none; if the typeface cannot be loaded the default one is
    // kept.
    if ((null != fontName) && (fontName.length() > 0)) {
      final Typeface typeface = TypefaceCache.getAssetTypeface(context, fontName, textStyle);
      if (null != typeface) {
        setTypeface(typeface, textStyle);
      }
    }
    
    if (null != onClickMethodName) {
      setOnClickListener(new DeclaredOnClickListener(this, onClickMethodName));
    }
    
    ViewUtil.parseAttributes(this, attrs, defStyleAttr);
    // The size after attribute parsing is the unscaled base; globalTextScale is still 0 here until
    // the view is attached.
    if (globalTextScaleAware) {
      textSizeCached = getTextSize();
      updateGlobalScaledTextSize();
    }
  }

  /**
   * With <code>adjustViewBounds</code> set and an AT_MOST width spec,
   * shrinks the measured width to the widest text line plus padding,
   * also considering the top and bottom compound drawables.
   * 
   * @see android.view.View#measure(int, int)
   * 
   * @param widthMeasureSpec The width requirements imposed by the view's parent.
   * 
   * @param heightMeasureSpec The height requirements imposed by the
   *        view's parent.
   */
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    
    if (adjustViewBounds && (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST)) {
      final Layout layout = getLayout();
      if (null != layout) {
        final int lineCount = layout.getLineCount();
        
        // widest line
        int w = 0;
        for (int i = 0; i < lineCount; i++) {
          w = (int) Math.max(w, Math.ceil(layout.getLineWidth(i)));
        }
        
        final Drawable[] drawables = getCompoundDrawables();
        if (null != drawables) {
          // Index 1 is the top and 3 the bottom compound drawable; only these widen the content.
          final Drawable top = drawables[1];
          if (null != top) {
            w = Math.max(w, top.getIntrinsicWidth());
          }
          final Drawable bottom = drawables[3];
          if (null != bottom) {
            w = Math.max(w, bottom.getIntrinsicWidth());
          }
        }
        
        // When the content width plus compound padding is narrower than the current measure, the
        // view measures again with that width as the limit and returns.
        final int contentWidth = w + getCompoundPaddingLeft() + getCompoundPaddingRight();
        if (contentWidth < getMeasuredWidth()) {
          measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.AT_MOST), heightMeasureSpec);
          return;
        }
        
        // Shrinks only when the content is narrower than the available space, e.g. limit 300,
        // compound padding 20 and content 120 give 140.
        if ((w >= 0) && (MeasureSpec.getSize(widthMeasureSpec) - getCompoundPaddingLeft() - getCompoundPaddingRight()) > w) {
          setMeasuredDimension(w + getCompoundPaddingLeft() + getCompoundPaddingRight(), getMeasuredHeight());
        }
      }
    }
  }
  
  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    if (globalTextScaleAware) {
      GlobalTextScaleService.registerObserver(this);
      // The scale is read fresh on attach because changes made while detached are not received.
      globalTextScale = GlobalTextScaleService.getTextScale(getContext());
      updateGlobalScaledTextSize();
    }
  }
  
  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    if (globalTextScaleAware) {
      GlobalTextScaleService.unregisterObserver(this);
    }
  }
  
  @Override
  public void onGlobalTextScaleChanged(float scale) {
    globalTextScale = scale;
    if (globalTextScaleAware) {
      updateGlobalScaledTextSize();
    }
  }
  
  @Override
  public void setTextSize(int unit, float size) {
    if (globalTextScaleAware) {
      Context c = getContext();
      Resources r;
      if (null == c) {
        r = Resources.getSystem();
      } else {
        r = c.getResources();
      }
      // The requested size is stored in pixels as the unscaled base, so later scale changes
      // multiply this value instead of an already scaled one.
      textSizeCached = TypedValue.applyDimension(unit, size, r.getDisplayMetrics());
      size = textSizeCached * globalTextScale;
      unit = TypedValue.COMPLEX_UNIT_PX;
    }
    super.setTextSize(unit, size);
  }
  
  private void updateGlobalScaledTextSize() {
    // Calls super so the scaled pixel size is not treated as a new base size by the override
    // above.
    super.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeCached * globalTextScale);
  }
  
}
