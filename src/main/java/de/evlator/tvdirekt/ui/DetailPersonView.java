/*
 * Draws a broadcast's persons directly on a canvas as a two-column list, one line per pair, with
 * the second entry of each pair preceded by the italic STR_AS text. setBroadcast stores the pair
 * array and sets visibility and the director/others flags. onMeasure sizes the height from the
 * line count. calculate runs lazily from onDraw: it measures the column widths and marks entries
 * too wide for their column, and those entries are drawn with a fading gradient. While collapsed
 * at most five lines are drawn, and if more exist the ellipse sequence is painted at the end of
 * the fifth line; text sizes follow the global text scale while the view is attached.
 */
package de.evlator.tvdirekt.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.ui.GlobalTextScaleService;
import de.evlator.ui.util.TypefaceCache;
import de.evlator.engine.util.IntSet;

public class DetailPersonView extends View implements GlobalTextScaleService.IGlobalTextScaleObserver {

	private TextPaint aTextPaintNormal;
	private TextPaint aTextPaintItalic;
	private float aLineHeight;
	private float aTextShaderStrength;
	private Paint.FontMetrics aTmpMetrics;
	private Rect aTmpRect;
	private int aTextPadding;
	/**
	 * Indices into aPinPersons of entries that overflow their column and get a fade shader.
	 */
	private IntSet aFade;
	/**
	 * Slot 0 fades the first column, slot 1 the second column, and slot 2 the second column of the
	 * fifth line when the ellipse sequence follows it; each gradient is built only when missing
	 * and is dropped on a width change.
	 */
	private Shader[] aFadeShader;
	/**
	 * First column width plus gap; -1 marks cached measurements stale so calculate redoes them.
	 */
	private int aTmpTextWidth = -1;
	private int aTmpTextAsWidth;
	private int aTmpTextTop;
	/**
	 * Number of pairs, which is the line count when expanded.
	 */
	private int aTmpLines;
	private boolean aTmpHasDirector;
	private boolean aTmpHasOthers;
	/**
	 * Measured width of aEllipseSequence, -1 until measured.
	 */
	private float aTmpEllipseSequenceWidth = -1;
	private String[] aPinPersons;

	private String aEllipseSequence;
	private boolean aCollapsed;

	private static final String STR_AS = "als\u00A0";


	public DetailPersonView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		initialize(context, attrs, defStyle, 0);
	}


	public DetailPersonView(final Context context, final AttributeSet attrs, final int defStyle, final int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
		initialize(context, attrs, defStyle, defStyleRes);
	}


	public DetailPersonView(final Context context) {
		this(context, null);
	}


	public DetailPersonView(final Context context, final AttributeSet attrs) {
		// Falls back to the platform text view style as default attribute.
		this(context, attrs, android.R.attr.textViewStyle);
	}


	private void initialize(final Context context, final AttributeSet attrs, final int defStyle, final int defStyleRes) {
		// Initialize values
		aTmpMetrics = new Paint.FontMetrics();
		aTmpRect = new Rect();

		aFade = new IntSet(0, 4);
		aFadeShader = new Shader[3];

		aTextPaintNormal = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
		aTextPaintNormal.setTypeface(TypefaceCache.getAssetTypeface(context, "OpenSans-Regular"));
		aTextPaintNormal.setColor(0xFF132D44);

		aTextPaintItalic = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
		aTextPaintItalic.setTypeface(TypefaceCache.getAssetTypeface(context, "OpenSans-Regular", Typeface.ITALIC));
		aTextPaintItalic.setColor(0xFF132D44);

		// 12 dp gap between the columns.
		aTextPadding = (int) (12 * getResources().getDisplayMetrics().density);

		updateSizes(GlobalTextScaleService.getTextScale(context));

		aCollapsed = true;
		setVisibility(View.GONE);
	}


	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		GlobalTextScaleService.registerObserver(this);
		// No observer was registered while detached, so the scale may have changed meanwhile.
		updateSizes(GlobalTextScaleService.getTextScale(getContext()));
	}


	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		GlobalTextScaleService.unregisterObserver(this);
	}


	@Override
	public void onGlobalTextScaleChanged(final float scale) {
		updateSizes(scale);
		clearCalculated(false);
		requestLayout();
	}


	private void clearCalculated(final boolean freeMemory) {
		aTmpTextWidth = -1;
		aTmpEllipseSequenceWidth = -1;
	}


	private void updateSizes(final float scale) {
		final float density = getResources().getDisplayMetrics().density;

		// Example at density 2 and scale 1.5: text size 42 px, fade length 60 px, and line height
		// is font spacing plus 21 px.
		aTextPaintNormal.setTextSize(14f * density * scale);
		aTextPaintItalic.setTextSize(14f * density * scale);
		aTextShaderStrength = 20f * density * scale;
		aLineHeight = aTextPaintNormal.getFontSpacing() + 7f * density * scale;
		aTextPaintNormal.getFontMetrics(aTmpMetrics);

		clearCalculated(false);
	}


	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		int h = 0;

		aTextPaintNormal.getFontMetrics(aTmpMetrics);
		// Collapsed mode counts at most five lines; e.g. 7 lines at aLineHeight 40 gives 200.
		h = (int) (aLineHeight * (aCollapsed ? Math.min(5, aTmpLines) : aTmpLines));
		h = (int) (h + getPaddingTop() + getPaddingBottom() - aTmpMetrics.bottom);

		switch (MeasureSpec.getMode(heightMeasureSpec)) {
		case MeasureSpec.UNSPECIFIED:
			break;

		case MeasureSpec.AT_MOST:
			h = Math.min(h, MeasureSpec.getSize(heightMeasureSpec));
			break;

		case MeasureSpec.EXACTLY:
			h = MeasureSpec.getSize(heightMeasureSpec);
			break;
		}

		// Width takes what the parent offers, falling back to the horizontal padding when
		// unspecified.
		setMeasuredDimension(getDefaultSize(getPaddingLeft() + getPaddingRight(), widthMeasureSpec), h);
	}


	@Override
	protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// Column limits and gradient positions depend on width, so they are recomputed on the next
		// draw.
		if (w != oldw) {
			aTmpTextWidth = -1;

			aFadeShader[0] = null;
			aFadeShader[1] = null;
			aFadeShader[2] = null;
		}
	}


	private void calculate() {
		if (aEllipseSequence != null && aTmpEllipseSequenceWidth < 0) aTmpEllipseSequenceWidth = aTextPaintNormal.measureText(aEllipseSequence);

		if (aTmpTextWidth < 0) {
			// Each column may use half the content width less the gap; e.g. width 1000, no
			// padding, density 2 gives 500 - 24 = 476 px.
			final int maxTextWidth = (getWidth() - getPaddingLeft() - getPaddingRight()) / 2 - aTextPadding;

			aTextPaintItalic.getTextBounds(STR_AS, 0, 4, aTmpRect);
			// Bounds width of the four characters of STR_AS plus 4 dp before the second column's
			// text.
			aTmpTextAsWidth = (int) (aTmpRect.width() + 4 * getResources().getDisplayMetrics().density);
			aFade.clear();
			final int len = aPinPersons != null ? aPinPersons.length : 0;
			int maxWidthLeft = 0;
			boolean foundFadeLeft = false;
			boolean foundFadeRight = false;
			boolean foundFadeEllisis = false;
			int firstTop = Integer.MAX_VALUE;
			int top;
			int w;

			for (int i = 0; i < len; i += 2) {
				if (aPinPersons[i] != null) {
					aTextPaintNormal.getTextBounds(aPinPersons[i], 0, aPinPersons[i].length(), aTmpRect);
					top = aTmpRect.top;
					w = aTmpRect.width();

					// Over-wide first entries cap the column at the limit and are faded; otherwise
					// the widest entry sets it, e.g. widths 120 and 300 give maxWidthLeft 300 and
					// aTmpTextWidth 324 with the gap above.
					if (w > maxTextWidth) {
						aFade.add(i);
						foundFadeLeft = true;
						maxWidthLeft = maxTextWidth;
					} else if (maxWidthLeft < w) {
						maxWidthLeft = w;
					}
				} else {
					top = 0;
				}

				if (aPinPersons[i + 1] != null) {
					aTextPaintNormal.getTextBounds(aPinPersons[i + 1], 0, aPinPersons[i + 1].length(), aTmpRect);
					if (top <= aTmpRect.top) top = aTmpRect.top;
					w = aTmpRect.width();

					// Entry 9 is the second column of the fifth line; when collapsed with a
					// measured ellipse it must also leave room for the ellipse sequence.
					if (i + 1 == 9 && aCollapsed && aTmpEllipseSequenceWidth > 0 && w > maxTextWidth - aTmpTextAsWidth - aTmpEllipseSequenceWidth) {
						aFade.add(i + 1);
						foundFadeEllisis = true;
					} else if (w > maxTextWidth - aTmpTextAsWidth) {
						aFade.add(i + 1);
						foundFadeRight = true;
					}
				}

				// the first line determines the vertical text offset
				if (firstTop == Integer.MAX_VALUE) firstTop = top;
			}

			aTextPaintNormal.getFontMetrics(aTmpMetrics);
			// Bounds tops are negative above the baseline, so subtracting firstTop from the top
			// padding yields the first baseline; e.g. padding 10 and top -20 gives 30.
			aTmpTextTop = getPaddingTop() - firstTop;
			aTmpTextWidth = aTextPadding + maxWidthLeft;

			if (foundFadeLeft && aFadeShader[0] == null) {
				aFadeShader[0] = new LinearGradient(getPaddingLeft() + maxWidthLeft - aTextShaderStrength, 0f, getPaddingLeft() + maxWidthLeft, 0f, 0xFF132D44, 0x00132D44,
						Shader.TileMode.CLAMP);
			}

			if (foundFadeRight && aFadeShader[1] == null) {
				// Fades the second column over its last aTextShaderStrength pixels before the
				// right padding.
				aFadeShader[1] = new LinearGradient(getWidth() - aTextShaderStrength - getPaddingRight(), 0f, getWidth() - getPaddingRight(), 0f, 0xFF132D44, 0x00132D44,
						Shader.TileMode.CLAMP);
			}

			if (foundFadeEllisis) {
				// The fade ends where the ellipse sequence starts, so the text fades out just
				// before it.
				if (aFadeShader[2] == null)
					aFadeShader[2] = new LinearGradient(getWidth() - aTextShaderStrength - getPaddingRight() - aTmpEllipseSequenceWidth, 0f, getWidth() - getPaddingRight() - aTmpEllipseSequenceWidth, 0f, 0xFF132D44, 0x00132D44, Shader.TileMode.CLAMP);
			}
		}
	}


	@Override
	protected void onDraw(final Canvas canvas) {
		super.onDraw(canvas);
		calculate();

		if (aTmpTextWidth > 0) {
			// Collapsed mode draws at most the first ten entries, i.e. five lines.
			final int len = aCollapsed ? Math.min(10, aPinPersons.length) : aPinPersons.length;
			int x = getPaddingLeft();
			int y = aTmpTextTop;

			for (int i = 0; i < len; i += 2) {
				if (aPinPersons[i] != null) {
					if (aFade.has(i)) {
						// This shader stays on the paint until the pair's second entry resets it.
						aTextPaintNormal.setShader(aFadeShader[0]);
					}

					canvas.drawText(aPinPersons[i], x, y, aTextPaintNormal);
				}

				x += aTmpTextWidth;

				if (aPinPersons[i + 1] != null) {
					canvas.drawText(STR_AS, x, y, aTextPaintItalic);
					x += aTmpTextAsWidth;

					if (aFade.has(i + 1)) {
						// Slot 2 applies only when the ellipse is actually drawn on this line;
						// otherwise the normal right-edge fade is used.
						if (i + 1 == 9 && aCollapsed && aTmpEllipseSequenceWidth > 0 && aPinPersons.length > 10) {
							aTextPaintNormal.setShader(aFadeShader[2]);
						} else {
							aTextPaintNormal.setShader(aFadeShader[1]);
						}

						canvas.drawText(aPinPersons[i + 1], x, y, aTextPaintNormal);
						aTextPaintNormal.setShader(null);
					} else {
						aTextPaintNormal.setShader(null);
						canvas.drawText(aPinPersons[i + 1], x, y, aTextPaintNormal);
					}
				}

				// The ellipse is painted right-aligned against the padding in its own colour, then
				// the text colour is restored for later lines.
				if (i + 1 == 9 && aCollapsed && aTmpEllipseSequenceWidth > 0 && aPinPersons.length > 10) {
					aTextPaintNormal.setColor(0xFFD20059);

					canvas.drawText(aEllipseSequence, getWidth() - getPaddingRight() - aTmpEllipseSequenceWidth, y, aTextPaintNormal);

					aTextPaintNormal.setColor(0xFF132D44);
				}

				y = (int) (y + aLineHeight);
				x = getPaddingLeft();
			}
		}
	}


	public void setBroadcast(final BroadcastNG broadcast) {
		boolean do_layout = false;
		boolean do_repaint = false;

		if (broadcast == null) {
			if (aPinPersons != null) {
				aPinPersons = null;
				aTmpLines = 0;
				setVisibility(View.GONE);
				aTmpHasDirector = aTmpHasOthers = false;

				return;
			}
		} else if (aPinPersons != broadcast.persons) {
			// Identity comparison: a new array marks measurements stale, while the same array
			// changes nothing.
			aPinPersons = broadcast.persons;
			aTmpTextWidth = -1;
			do_repaint = true;
		}

		if (do_repaint) {
			aTmpHasDirector = aTmpHasOthers = false;

			if (broadcast.persons != null) {
				// The scan stops once both flags are set; each pair's second entry is read, so the
				// array must hold complete pairs.
				for (int i = 0; i < broadcast.persons.length; i += 2) {
					if (aTmpHasDirector && aTmpHasOthers) {
						break;
					} else if ("Regie".equals(broadcast.persons[i + 1])) {
						aTmpHasDirector = true;
					} else if (broadcast.persons[i] != null) {
						aTmpHasOthers = true;
					}
				}
			}

			final int lines = (broadcast.persons != null ? broadcast.persons.length / 2 : 0);

			if (aTmpLines != lines) {
				// Going from no lines to some only needs the view shown, which lays it out.
				if (aTmpLines == 0) {
					aTmpLines = lines;
					setVisibility(View.VISIBLE);

					return;
				}

				aTmpLines = lines;

				if (lines == 0) {
					setVisibility(View.GONE);

					return;
				}

				// A changed line count alters the measured height; an unchanged count only needs a
				// redraw.
				do_layout = true;
				do_repaint = true;
			}
		}

		if (do_layout) {
			requestLayout();
		} else if (do_repaint) {
			invalidate();
		}
	}


	public boolean isCollapsed() {
		return aCollapsed;
	}


	public void setCollapsed(final boolean collapsed) {
		if (aCollapsed != collapsed) {
			aCollapsed = collapsed;

			// With ten entries or fewer both modes draw the same lines, so no layout is needed.
			if (getVisibility() != View.GONE && aPinPersons != null && aPinPersons.length > 10) {
				requestLayout();
			}
		}
	}


	public void setEllipseSequence(final String textLen) {
		// Reference comparison; a new sequence is remeasured on the next draw and may change the
		// fifth line's fade.
		if (aEllipseSequence != textLen) {
			aEllipseSequence = textLen;
			aTmpEllipseSequenceWidth = -1f;
			requestLayout();
		}
	}


	public boolean hasDirector() {
		return aTmpHasDirector;
	}


	public boolean hasOthers() {
		return aTmpHasOthers;
	}
}
