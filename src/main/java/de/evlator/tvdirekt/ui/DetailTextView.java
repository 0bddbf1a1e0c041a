/*
 * A TextView subclass that adds optional extras driven by layout attributes and setters: tinted
 * compound drawables, orientation-dependent visibility, shrink-to-content width, and text size
 * scaled by a global factor. It can also relay its visibility to another view, cut overflowing
 * text at a word break with an ellipsis and fade-out span, and route mailto links through the
 * hosting context. Trimming spans three methods: onLayout detects overflow and installs the
 * shortened text, requestLayout restores the original text, and setText tells user text from
 * trimmed text by reference. Global scaling depends on attach and detach to register and
 * unregister with GlobalTextScaleService.
 */
package de.evlator.tvdirekt.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.DynamicLayout;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewParent;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import de.evlator.graphics.TintColorStateDrawable;
import de.evlator.text.style.HorizontalFadeOutSpan;
import de.evlator.ui.GlobalTextScaleService;
import de.evlator.base.ui.util.IViewOrientationVisibility;
import de.evlator.ui.util.TypefaceCache;
import de.evlator.ui.util.ViewUtil;
import de.evlator.engine.util.Log;

import dalvodex.tvdirekt.R;

/**
 * Implements the orientation-visibility contract and receives global text scale changes while
 * attached to a window.
 */
public class DetailTextView extends TextView implements
		IViewOrientationVisibility, GlobalTextScaleService.IGlobalTextScaleObserver {
	private static final int DEFAULT_MAX_LINES = 5;

	/**
	 * Zero means visibility ignores orientation; otherwise it holds a Configuration orientation
	 * constant that the view is visible in.
	 */
	private int aOrientationVisibility = 0;
	private boolean aAdjustViewBounds = false;

	/**
	 * Resource id of a view that mirrors this view's visibility, or -1 for none.
	 */
	private int aRelayVibilityTarget = -1;

	/**
	 * Last text supplied from outside; trimming always starts again from this text, not from a
	 * previously trimmed result.
	 */
	private CharSequence aOrigText;
	private CharSequence aTrimmedText;
	private CharSequence aTrimEllipsis;
	/**
	 * Line count and layout width the cached trimmed text was built for; setText resets both to -1
	 * so the next trimText call cannot hit the cache.
	 */
	private int aTrimmedTextLines;
	private int aTrimmedTextWidth;
	/**
	 * True while the trimmed text is on screen, so requestLayout knows to restore the original
	 * first.
	 */
	private boolean aTrimmedTextSet;
	private boolean aCollapsed;

	private int aFadeoutMaxLines = DEFAULT_MAX_LINES;

	private boolean aWindowAttached;
	private boolean aGlobalTextScaleAware;
	private float aTextSizeCached;
	private float aGlobalTextScale;

	private ColorStateList aCompoundTint;
	/**
	 * Width in pixels of the fade-out at the end of trimmed text, recomputed from the global scale
	 * and display density.
	 */
	private int aFadeStrength;
	private int aDarkColor;

	public DetailTextView(final Context context) {
		this(context, null);
	}

	public DetailTextView(final Context context, final AttributeSet attrs) {
		this(context, attrs, android.R.attr.textViewStyle);
	}

	public DetailTextView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		// Attribute values are kept in locals and applied after the loop, since typeface,
		// underline and tint each need the complete set.
		final TypedArray array = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TextView, defStyle, 0);
		int style = Typeface.NORMAL;
		String fontName = null;
		boolean underline = false;
		ColorStateList compoundTint = null;
		final int count = array.getIndexCount();
		for (int i = 0; i < count; ++i) {
			final int index = array.getIndex(i);
			if (index == R.styleable.TextView_adjustViewBounds) {
				aAdjustViewBounds = array.getBoolean(index, false);
			}
			else if (index == R.styleable.TextView_textStyle) {
				style = array.getInt(index, Typeface.NORMAL);
			}
			else if (index == R.styleable.TextView_font) {
				fontName = array.getString(index);
			}
			else if (index == R.styleable.TextView_drawableTint) {
				compoundTint = array.getColorStateList(index);
			}
			else if (index == R.styleable.TextView_textUnderline) {
				underline = array.getBoolean(index, false);
			}
			else if (index == R.styleable.TextView_globalTextScaleAware) {
				aGlobalTextScaleAware = array.getBoolean(index, false);
			}
			else if (index == R.styleable.TextView_relayVisibility) {
				aRelayVibilityTarget = array.getResourceId(index, -1);
			}
		}
		array.recycle();
		if (fontName != null && fontName.length() > 0) {
			final Typeface font = TypefaceCache.getAssetTypeface(context, fontName, style);
			if (font != null) {
				setTypeface(font, style);
			}
		}
		if (underline) {
			getPaint().setFlags(getPaint().getFlags() | Paint.UNDERLINE_TEXT_FLAG);
		}
		// The super constructor set the compound drawables before aCompoundTint existed; setting
		// them again sends them through the tinting override.
		if (compoundTint != null) {
			aCompoundTint = compoundTint;
			final Drawable[] drawables = getCompoundDrawables();
			setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);
		}
		ViewUtil.parseAttributes(this, attrs, defStyle);
		// Caches the unscaled pixel size so later scale changes always multiply from the base
		// size, never from an already scaled one.
		if (aGlobalTextScaleAware) {
			aTextSizeCached = getTextSize();
			updateGlobalScaledTextSize();
		}

		aDarkColor = ContextCompat.getColor(context, R.color.text_color_primary);
	}

	@Override
	public void setCompoundDrawables(Drawable left, Drawable top, Drawable right, Drawable bottom) {
		// Each non-null drawable is replaced by a new instance from its constant state, wrapped
		// with the tint list, and given the original bounds so its position is unchanged.
		if (aCompoundTint != null) {
			if (left != null) {
				final Drawable tintedLeft = TintColorStateDrawable.createFromColorStateList(aCompoundTint, left.getConstantState().newDrawable(getResources()));
				tintedLeft.setBounds(left.getBounds());
				left = tintedLeft;
			}
			if (top != null) {
				final Drawable tintedTop = TintColorStateDrawable.createFromColorStateList(aCompoundTint, top.getConstantState().newDrawable(getResources()));
				tintedTop.setBounds(top.getBounds());
				top = tintedTop;
			}
			if (right != null) {
				final Drawable tintedRight = TintColorStateDrawable.createFromColorStateList(aCompoundTint, right.getConstantState().newDrawable(getResources()));
				tintedRight.setBounds(right.getBounds());
				right = tintedRight;
			}
			if (bottom != null) {
				final Drawable tintedBottom = TintColorStateDrawable.createFromColorStateList(aCompoundTint, bottom.getConstantState().newDrawable(getResources()));
				tintedBottom.setBounds(bottom.getBounds());
				bottom = tintedBottom;
			}
		}
		super.setCompoundDrawables(left, top, right, bottom);
	}

	@Override
	public void setCompoundDrawablesRelative(Drawable start, Drawable top, Drawable end, Drawable bottom) {
		if (aCompoundTint != null) {
			if (start != null) {
				final Drawable tintedStart = TintColorStateDrawable.createFromColorStateList(aCompoundTint, start.getConstantState().newDrawable(getResources()));
				tintedStart.setBounds(start.getBounds());
				start = tintedStart;
			}
			if (top != null) {
				final Drawable tintedTop = TintColorStateDrawable.createFromColorStateList(aCompoundTint, top.getConstantState().newDrawable(getResources()));
				tintedTop.setBounds(top.getBounds());
				top = tintedTop;
			}
			if (end != null) {
				final Drawable tintedEnd = TintColorStateDrawable.createFromColorStateList(aCompoundTint, end.getConstantState().newDrawable(getResources()));
				tintedEnd.setBounds(end.getBounds());
				end = tintedEnd;
			}
			if (bottom != null) {
				final Drawable tintedBottom = TintColorStateDrawable.createFromColorStateList(aCompoundTint, bottom.getConstantState().newDrawable(getResources()));
				tintedBottom.setBounds(bottom.getBounds());
				bottom = tintedBottom;
			}
		}
		super.setCompoundDrawablesRelative(start, top, end, bottom);
	}

	@Override
	protected void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Re-evaluates orientation visibility here because the orientation may have changed
		// without the setter being called.
		if (aOrientationVisibility != 0) {
			if (aOrientationVisibility == newConfig.orientation) {
				setVisibility(View.VISIBLE);
			}
			else {
				setVisibility(View.GONE);
			}
		}

		// check if ellipsizing is enabled
		if (aTrimEllipsis != null) {
			// request a layout so the trimmed text is regenerated for the new configuration
			requestLayout();
		}
	}

	@Override
	public int getOrientationVisibility() {
		return aOrientationVisibility;
	}

	@Override
	public void setOrientationVisibility(final int orientationVisibility) {
		// Zero forces the view visible, landscape or portrait shows it only in that orientation,
		// and any other value returns without being stored.
		if (aOrientationVisibility != orientationVisibility) {
			if (orientationVisibility == 0) {
				this.setVisibility(View.VISIBLE);
			}
			else if (orientationVisibility == Configuration.ORIENTATION_LANDSCAPE || orientationVisibility == Configuration.ORIENTATION_PORTRAIT) {
				if (getResources().getConfiguration().orientation == orientationVisibility) {
					setVisibility(View.VISIBLE);
				}
				else {
					setVisibility(View.GONE);
				}
			}
			else {
				return;
			}
			aOrientationVisibility = orientationVisibility;
		}
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// With AT_MOST width the view shrinks to its widest line. Example: line widths 120.3 and
		// 98 px round up to 121, plus 16 px of compound padding gives 137; a top or bottom
		// drawable wider than that wins instead.
		if (aAdjustViewBounds) {
			final int widthMode = MeasureSpec.getMode(widthMeasureSpec);

			if (widthMode == MeasureSpec.AT_MOST) {
				final Layout layout = getLayout();
				if (layout != null) {
					final int lineCount = layout.getLineCount();
					int maxWidth = 0;

					for (int line = 0; line < lineCount; ++line) {
						maxWidth = (int) Math.max(maxWidth, Math.ceil(layout.getLineWidth(line)));
					}
					maxWidth += getCompoundPaddingLeft() + getCompoundPaddingRight();
					final Drawable[] drawables = getCompoundDrawables();
					if (drawables != null) {
						final Drawable dTop = drawables[1];
						if (dTop != null) {
							maxWidth = Math.max(maxWidth, dTop.getIntrinsicWidth());
						}
						final Drawable dBottom = drawables[3];
						if (dBottom != null) {
							maxWidth = Math.max(maxWidth, dBottom.getIntrinsicWidth());
						}
					}

					if (maxWidth != getMeasuredWidth()) {
						// Measures again only when the width differs, so the nested measure call
						// does not loop.
						measure(MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST), heightMeasureSpec);
					}
				}
			}
		}
	}

	@Override
	protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
		// Only when an ellipsis is set: if the text layout is taller than the space inside the
		// padding, lines are checked from the bottom up for the last one that fits.
		if (aTrimEllipsis != null) {
			// get the current layout
			final Layout layout = getLayout();
			if (layout != null) {
				// check if current layout height has reached its limit
				final int availableHeight = (bottom - top) - getPaddingTop() - getPaddingBottom();
				final int currentHeight = layout.getHeight();
				if (currentHeight > availableHeight) {
					// get the last line and limits, use the last line fitting into the available rect
					final int lastLine = layout.getLineCount() - 1;
					final int topPadding = layout.getTopPadding();
					final int bottomPadding = layout.getBottomPadding();
					for (int line = lastLine; line >= 0; --line) {
						// Line bottoms include the layout's top padding, which does not use view
						// space, so it is corrected with the padding values before comparing.
						final int lineBottom = layout.getLineBottom(line) + topPadding - bottomPadding;
						if (lineBottom <= availableHeight) {
							// cache current line count
							final int lines = line + 1;
							final CharSequence newText = trimText(layout, lines);

							// The reference check finds whether trimText returned its cache; new
							// text resets the flag so it is installed below.
							if (newText != aTrimmedText) {
								aTrimmedText = newText;
								aTrimmedTextLines = lines;
								aTrimmedTextWidth = layout.getWidth();
								aTrimmedTextSet = false;
							}

							// trigger new layout after the change
							if (!aTrimmedTextSet) {
								// Passing aTrimmedText by reference keeps setText from treating it
								// as new original text; requestLayout runs while the flag is still
								// false, so it does not restore the original text immediately.
								setText(aTrimmedText);
								requestLayout();
								aTrimmedTextSet = true;
							}
							break;
						}
					}
				}
			}
		}
		super.onLayout(changed, left, top, right, bottom);
	}

	/**
	 * Builds text that fits in the given line count, ending in the ellipsis, cut at a word break
	 * and faded toward the end; returns the cached result when line count and width match the
	 * previous call.
	 */
	private CharSequence trimText(final Layout layout, final int lines) {

		// early out if text already set
		if (aTrimmedTextLines == lines && aTrimmedTextWidth == layout.getWidth()) {
			return aTrimmedText;
		}

		// adapt original text
		CharSequence text = aOrigText;

		// find the next word break in the first line that no longer fits
		int off = layout.getLineStart(lines);
		final int max = layout.getLineEnd(lines);
		while (off < max) {
			final char ch = text.charAt(off);
			if (ch == ' ' || ch == '\t' || ch == ',' || ch == '-') {
				break;
			}
			++off;
		}

		// cut the end - so the ellipsis text will fit
		int end = off - aTrimEllipsis.length();
		final SpannableStringBuilder ssb = new SpannableStringBuilder(text, 0, end).append(aTrimEllipsis);

		// shorten until the text fits into the given lines
		final DynamicLayout dynlayout = new DynamicLayout(ssb, getPaint(), layout.getWidth(), layout.getAlignment(), layout.getSpacingMultiplier(), layout.getSpacingAdd(), layout.getTopPadding()
				!= 0 || layout.getBottomPadding() != 0);
		// DynamicLayout reflows as the builder changes, so each pass drops the character just
		// before the ellipsis until the line count is reached. Example: with end 10 and a fitting
		// line count, the check moves end to 9 and the span below ends at 10.
		while (end-- > 0 && dynlayout.getLineCount() > lines) {
			ssb.replace(end, end + 1, "", 0, 0);
		}
		if (end > 0) {
			// The horizontal position where the ellipsis starts sets the fade geometry. Example:
			// at 300 px with fade strength 40 the span gets 40 and 260; at 30 px it gets 30 and 0.
			final float fixed = dynlayout.getPrimaryHorizontal(ssb.length() - aTrimEllipsis.length());
			try {
				// The span covers the last line from its start up to the ellipsis; any failure
				// leaves the text trimmed but without the fade.
				ssb.setSpan(new HorizontalFadeOutSpan(aDarkColor, Math.min(fixed, aFadeStrength), fixed - Math.min(fixed, aFadeStrength)), dynlayout.getLineStart(dynlayout.getLineCount() - 1), end + 1,
						Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			}
			catch (final Throwable th) {
				// keep the trimmed text without the fade out
			}
		}

		// return trimmed text
		return ssb;
	}

	@Override
	public void requestLayout() {
		// Any outside relayout, for example after a resize, resets to the original text so
		// onLayout trims again against the new bounds.
		super.requestLayout();

		// check if the trimmed text was set, so we reset to the original text
		if (aTrimmedTextSet) {
			aTrimmedTextSet = false;
			setText(aOrigText);
		}
	}

	@Override
	public void setText(CharSequence s, BufferType buffer) {
		// check if user changed text and cleanup internal values
		if (s != aTrimmedText) {
			aOrigText = s;
			aTrimmedTextLines = -1;
			aTrimmedTextWidth = -1;
			aTrimmedTextSet = false;
		}

		super.setText(s, buffer);

		// mailto handling if set in xml and it's a spannable
		final CharSequence text = getText();
		final int linkMask = getAutoLinkMask();
		// Only when auto-linking is on and the stored text is Spannable: mailto URLSpans are
		// swapped for MailToURLSpan with the same range and flags, and each array slot is updated.
		if (linkMask != 0 && text instanceof Spannable) {
			// find & replace existing mailto: URLSpan with own mailto URL span implementation
			final Spannable sp = (Spannable) text;
			URLSpan spans[] = sp.getSpans(0, text.length(), URLSpan.class);
			for (int i = 0; i < spans.length; ++i) {
				if (spans[i].getURL().startsWith("mailto:")) {
					final MailToURLSpan newSpan = new MailToURLSpan(spans[i].getURL());
					final int spanStart = sp.getSpanStart(spans[i]);
					final int spanEnd = sp.getSpanEnd(spans[i]);
					final int spanFlags = sp.getSpanFlags(spans[i]);
					sp.removeSpan(spans[i]);
					sp.setSpan(newSpan, spanStart, spanEnd, spanFlags);
					spans[i] = newSpan;
				}
			}
			// fallback: copy the links of the given text if autolinking found none
			if (spans.length == 0) {
				if (s instanceof Spanned) {
					// check if there are any links originally
					spans = ((Spanned) s).getSpans(0, s.length(), URLSpan.class);
					if (spans.length > 0) {
						// we found some, so reapply them and enable link clicks
						for (int i = 0; i < spans.length; ++i) {
							final int spanStart = ((Spanned) s).getSpanStart(spans[i]);
							final int spanEnd = ((Spanned) s).getSpanEnd(spans[i]);
							final int spanFlags = ((Spanned) s).getSpanFlags(spans[i]);
							sp.setSpan(spans[i], spanStart, spanEnd, spanFlags);
						}
						setMovementMethod(LinkMovementMethod.getInstance());
					}
				}
			}
		}
	}

	public boolean isGlobalTextScaleAware() {
		return aGlobalTextScaleAware;
	}

	/**
	 * The view registers with the scale service only while attached; turning the feature off
	 * resets the scale to 1 so the cached base size is shown unscaled.
	 */
	public void setGlobalTextScaleAware(final boolean globalTextScaleAware) {
		if (aGlobalTextScaleAware != globalTextScaleAware) {
			aGlobalTextScaleAware = globalTextScaleAware;
			if (aGlobalTextScaleAware) {
				aTextSizeCached = getTextSize();
				if (aWindowAttached) {
					GlobalTextScaleService.registerObserver(this);
					aGlobalTextScale = GlobalTextScaleService.getTextScale(getContext());
					updateGlobalScaledTextSize();
				}
			}
			else {
				aGlobalTextScale = 1;
				if (aWindowAttached) {
					GlobalTextScaleService.unregisterObserver(this);
				}
				updateGlobalScaledTextSize();
			}
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		aWindowAttached = true;
		// Fetches the current scale on attach because changes made while detached were not
		// delivered to this observer.
		if (aGlobalTextScaleAware) {
			GlobalTextScaleService.registerObserver(this);
			aGlobalTextScale = GlobalTextScaleService.getTextScale(getContext());
			updateGlobalScaledTextSize();
		}
		relayVisiblity();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		aWindowAttached = false;
		if (aGlobalTextScaleAware) {
			GlobalTextScaleService.unregisterObserver(this);
		}
	}

	@Override
	public void onGlobalTextScaleChanged(final float textScale) {
		aGlobalTextScale = textScale;
		if (aGlobalTextScaleAware) {
			updateGlobalScaledTextSize();
		}
	}

	@Override
	public void setTextSize(int unit, float size) {
		// When scaling is on, the size is stored in pixels and then scaled. Example: 16 sp at a
		// scaled density of 2 gives 32 px, shown as 40 px at scale 1.25.
		if (aGlobalTextScaleAware) {
			final Context c = getContext();
			final Resources r = (c == null ? Resources.getSystem() : c.getResources());
			aTextSizeCached = TypedValue.applyDimension(unit, size, r.getDisplayMetrics());
			// convert size to dimension pixel size and set unit to pixel to avoid a further conversion
			size = aTextSizeCached * aGlobalTextScale;
			unit = TypedValue.COMPLEX_UNIT_PX;
		}
		super.setTextSize(unit, size);
	}

	private void updateGlobalScaledTextSize() {
		// Fade width is 20 scaled by the global text scale and converted with the display density.
		// Example: scale 1 at density 2 gives 40 px.
		aFadeStrength = (int) ((aGlobalTextScale * 20.0f) * getResources().getDisplayMetrics().density);
		// Calls super directly so the override does not convert or cache the already scaled pixel
		// size again.
		super.setTextSize(TypedValue.COMPLEX_UNIT_PX, aTextSizeCached * aGlobalTextScale);
	}

	@Override
	public void setVisibility(final int visibility) {
		super.setVisibility(visibility);
		relayVisiblity();
	}

	/**
	 * Walks up the ancestors and searches each one's subtree for the target, copying this view's
	 * visibility to the first match; nothing happens before the view has a parent.
	 */
	private void relayVisiblity() {
		if (aRelayVibilityTarget != -1) {
			ViewParent parent = getParent();
			while (parent != null) {
				if (parent instanceof View) {
					final View relay = ((View) parent).findViewById(aRelayVibilityTarget);
					if (relay != null) {
						relay.setVisibility(getVisibility());
						return;
					}
				}
				parent = parent.getParent();
			}
		}
	}

	/**
	 * Setting an ellipsis turns on trimming in onLayout; null turns it off. The reference
	 * comparison avoids needless relayouts.
	 */
	public void setEllipsisSequence(final CharSequence ellipsis) {
		if (ellipsis != aTrimEllipsis) {
			aTrimEllipsis = ellipsis;
			requestLayout();
		}
	}

	public boolean isCollapsed() {
		return aCollapsed;
	}

	/**
	 * Collapsing caps the height with setMaxLines, so onLayout finds the text layout taller than
	 * the view and trims it when an ellipsis is set.
	 */
	public void setCollapsed(final boolean collapsed) {
		if (aCollapsed != collapsed) {
			aCollapsed = collapsed;
			if (aCollapsed) {
				setMaxLines(aFadeoutMaxLines);
			}
			else {
				setMaxLines(Integer.MAX_VALUE);
			}
			// request layout as we ellipsize on layout events!
			requestLayout();
		}
	}

	public void setMaxLinesFadeOut(final int lines) {
		// Ignores zero, negative or unchanged counts; the new count is applied the next time the
		// view is collapsed.
		if (lines > 0 && lines != aFadeoutMaxLines) {
			aFadeoutMaxLines = lines;
			if (aCollapsed) {
				requestLayout();
			}
		}
	}

	/**
	 * Gives mailto links a click path through the hosting context before the default URLSpan
	 * handling.
	 */
	private static class MailToURLSpan extends URLSpan {
		public MailToURLSpan(final String url) {
			super(url);
		}

		@Override
		public void onClick(final View widget) {
			final Context context = widget.getContext();
			if (!context.isRestricted()) {
				try {
					// Reflection finds a public onMailToClicked(View, String) on the context's
					// class; if it is missing or throws, the error is logged and the default
					// URLSpan click runs.
					context.getClass().getMethod("onMailToClicked", View.class, String.class).invoke(context, widget, getURL());
					return;
				}
				catch (final Throwable ex) {
					Log.e(this, ex);
				}
			}
			super.onClick(widget);
		}
	}
}
