/*
 * Draws a list of rebroadcasts as striped rows, each with a right-aligned day, a month
 * abbreviation, a bold time and a channel name. Channel names too wide for the row fade out
 * through a gradient shader. In the collapsed state at most three rows are shown, and the third
 * row also carries the ellipse sequence at its right edge. Column texts, widths, offsets and fade
 * shaders are computed lazily by calculate() from onDraw and cached behind aCalculated. That cache
 * is reset by text-scale changes, width changes and new broadcasts. Taps are located from the
 * recorded ACTION_DOWN position and either forwarded to the external listener or used to open the
 * tapped rebroadcast.
 */
package de.evlator.tvdirekt.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import de.evlator.gong.model.Channel;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.broadcast.BroadcastFactoryNG;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.broadcast.SubBroadcastNG;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.tvdirekt.app.AbstractPhoneKlackActivity;
import de.evlator.tvdirekt.app.ProgramDetailActivity;
import de.evlator.ui.GlobalTextScaleService;
import de.evlator.ui.util.TypefaceCache;
import de.evlator.engine.util.IntSet;

import java.util.Calendar;

public class DetailRebroadcastsView extends View implements GlobalTextScaleService.IGlobalTextScaleObserver {

	/**
	 * Row limit while collapsed; the hard-coded index 2 in calculate, onDraw and the tap test is
	 * the last of these rows.
	 */
	private static final int MAX_REBROADCAST_COLLAPSED = 3;

	/**
	 * Indexed directly by Calendar.MONTH, which runs from 0 to 11.
	 */
	private static final String[] MONTHS = new String[] {"Jan", "Feb", "M\u00e4r", "Apr", "Mai", "Jun", "Jul", "Aug", "Sep", "Okt", "Nov", "Dez"};
	private static final String[] EMPTY_STRINGS = new String[0];
	private static final float[] EMPTY_FLOATS = new float[0];

	/**
	 * Per-row caches filled by calculate(); setBroadcast only grows them, so they may be longer
	 * than aPinBroadcasts and only the first aPinBroadcasts.length entries are current.
	 */
	private String[] aTmpDays = EMPTY_STRINGS;
	private float[] aTmpDayWidths = EMPTY_FLOATS;
	private String[] aTmpMonths = EMPTY_STRINGS;
	private float[] aTmpMonthWidths = EMPTY_FLOATS;
	private String[] aTmpTimes = EMPTY_STRINGS;
	private float[] aTmpTimeWidths = EMPTY_FLOATS;
	private String[] aTmpChannels = EMPTY_STRINGS;

	/**
	 * aTmpDayOffset is the right edge of the right-aligned day column and also the left edge of
	 * the month column.
	 */
	private float aTmpDayOffset;
	private float aTmpTimeOffset;
	private float aTmpChannelOffset;

	/**
	 * Compared by reference in setBroadcast, so passing the same array again changes nothing.
	 */
	private SubBroadcastNG[] aPinBroadcasts;

	private View.OnClickListener aOnClickListener;
	/**
	 * Position of the last ACTION_DOWN, read by the internal click handler to decide which region
	 * was tapped.
	 */
	private float aOnClickAtX;
	private float aOnClickAtY;

	private TextPaint aTextPaintNormal;
	private TextPaint aTextPaintTime;

	/**
	 * aFade holds indices of rows whose channel name needs the fade; slot 1 of aFadeShader serves
	 * ordinary rows and slot 2 the collapsed third row.
	 */
	private IntSet aFade;
	private Shader[] aFadeShader;
	private float aTextShaderStrength;
	private float aTextPadding;
	private float aLineHeight;
	private float aLineBase;
	private boolean aCalculated;
	private boolean aCollapsed;
	private String aEllipseSequence;
	/**
	 * A negative value means the ellipse sequence has not been measured yet.
	 */
	private float aTmpEllipseSequenceWidth;

	public DetailRebroadcastsView(final Context context) {
		this(context, null);
	}

	public DetailRebroadcastsView(final Context context, final AttributeSet attrs) {
		this(context, attrs, android.R.attr.textViewStyle);
	}

	/**
	 * Both three- and four-argument constructors repeat the same field setup because each must
	 * chain to a different super constructor.
	 */
	public DetailRebroadcastsView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		aPinBroadcasts = SubBroadcastNG.EMPTY;
		aFade = new IntSet(0, 4);
		aFadeShader = new Shader[3];
		aTmpEllipseSequenceWidth = -1f;

		initialize(context, attrs, defStyleAttr, 0);
	}

	public DetailRebroadcastsView(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		aPinBroadcasts = SubBroadcastNG.EMPTY;
		aFade = new IntSet(0, 4);
		aFadeShader = new Shader[3];
		aTmpEllipseSequenceWidth = -1f;

		initialize(context, attrs, defStyleAttr, defStyleRes);
	}

	private void initialize(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
		aTextPaintNormal = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
		aTextPaintNormal.setTypeface(TypefaceCache.getAssetTypeface(context, "OpenSans-Regular", Typeface.NORMAL));
		aTextPaintNormal.setColor(0xFF4F4A47);
		aTextPaintTime = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
		aTextPaintTime.setTypeface(TypefaceCache.getAssetTypeface(context, "OpenSans-Bold"));
		aTextPaintTime.setColor(0xFFE40011);
		updateSizes(GlobalTextScaleService.getTextScale(context));

		// Starts collapsed and hidden; setBroadcast shows the view once it gets a non-empty list.
		aCollapsed = true;
		setVisibility(View.GONE);

		// clicks on the ellipse sequence go to the external listener, clicks on a row open that rebroadcast
		super.setOnClickListener(new OnClickListener() {
			public void onClick(final View view) {
				// A tap counts as the ellipse only in the last line's band and right of the
				// ellipse text, mirroring where onDraw puts it.
				if (aPinBroadcasts.length > MAX_REBROADCAST_COLLAPSED && getHeight() - aLineHeight - aTextPadding <= aOnClickAtY && getWidth() - aTmpEllipseSequenceWidth - getPaddingRight() - aTextPadding <= aOnClickAtX) {
					if (aOnClickListener != null) {
						aOnClickListener.onClick(view);
					}
				} else {
					// Row index from the tap height, clamped to the valid range; with paddingTop
					// 8, aLineHeight 40 and a tap at y 95, (95 - 8) / 40 gives 2, the third row.
					final int index = Math.max(0, Math.min((int) ((aOnClickAtY - getPaddingTop()) / aLineHeight), aPinBroadcasts.length - 1));
					// Opens the detail screen only when there are rows, the context is that
					// activity type, and it accepts the rebroadcast's time.
					if (aPinBroadcasts.length > 0 && getContext() instanceof AbstractPhoneKlackActivity && ((AbstractPhoneKlackActivity) getContext()).testTimeRemoteUsable(aPinBroadcasts[index].time)) {
						ProgramDetailActivity.startActivity(getContext(), aPinBroadcasts[index].id, BroadcastDataNG.obtainDetails(aPinBroadcasts));
					}
				}
			}
		});
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		// Only the down position is stored, since the click fires later on release and must use
		// where the press began.
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			aOnClickAtX = event.getX();
			aOnClickAtY = event.getY();
		}

		return super.onTouchEvent(event);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		GlobalTextScaleService.registerObserver(this);
		// The scale may have changed while detached and unobserved, so sizes are refreshed on
		// every attach.
		updateSizes(GlobalTextScaleService.getTextScale(getContext()));
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		GlobalTextScaleService.unregisterObserver(this);
	}

	public void onGlobalTextScaleChanged(final float scale) {
		updateSizes(scale);

		clearCalculated(false);
		requestLayout();
	}

	/**
	 * The flag argument has no effect here; the shaders are dropped only in onSizeChanged.
	 */
	private void clearCalculated(final boolean clearFadeShader) {
		aCalculated = false;
		aTmpEllipseSequenceWidth = -1f;
	}

	private void updateSizes(final float scale) {
		final float density = getResources().getDisplayMetrics().density;

		// All sizes scale with density and text scale; at density 2 and scale 1 the text is 32 px,
		// the padding 24 px and the fade 40 px.
		aTextPaintNormal.setTextSize(16f * density * scale);
		aTextPaintTime.setTextSize(16f * density * scale);
		aTextShaderStrength = 20f * density * scale;
		// Each row is the font spacing plus 7 dp, and the baseline sits 3.5 dp above the descent
		// at the row's bottom.
		aLineHeight = aTextPaintNormal.getFontSpacing() + 7f * density * scale;
		aLineBase = aLineHeight - aTextPaintNormal.descent() - 3.5f * density * scale;
		aTextPadding = 12f * density * scale;
		clearCalculated(false);
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		// Wanted height is visible rows times row height plus vertical padding; five rebroadcasts
		// collapsed with aLineHeight 40 and no padding give 3 * 40 = 120.
		int height = (int) (aLineHeight * (aCollapsed ? Math.min(MAX_REBROADCAST_COLLAPSED, aPinBroadcasts.length) : aPinBroadcasts.length)) + getPaddingTop() + getPaddingBottom();

		switch (View.MeasureSpec.getMode(heightMeasureSpec)) {
			case View.MeasureSpec.EXACTLY:
				height = View.MeasureSpec.getSize(heightMeasureSpec);
				break;
			case View.MeasureSpec.AT_MOST:
				height = Math.min(height, View.MeasureSpec.getSize(heightMeasureSpec));
				break;
		}

		// Width comes from the parent's spec; only an unspecified spec falls back to the
		// horizontal padding.
		setMeasuredDimension(getDefaultSize(getPaddingLeft() + getPaddingRight(), widthMeasureSpec), height);
	}

	@Override
	protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// Only a width change matters, because the column layout and the gradient coordinates
		// depend on width and the gradients use absolute x positions.
		if (w != oldw) {
			aCalculated = false;
			aFadeShader[0] = null;
			aFadeShader[1] = null;
			aFadeShader[2] = null;
		}
	}

	private void calculate() {
		// The ellipse width is measured independently of aCalculated, since setEllipseSequence and
		// clearCalculated reset it separately.
		if (aEllipseSequence != null && aTmpEllipseSequenceWidth < 0f) {
			aTmpEllipseSequenceWidth = aTextPaintNormal.measureText(aEllipseSequence);
		}

		if (!aCalculated) {
			aFade.clear();

			float maxDayWidth = 0f;
			float maxMonthWidth = 0f;
			float maxTimeWidth = 0f;

			final Calendar aCalendar = BroadcastFactoryNG.getLocalCalendar();
			String day;
			String month;
			String time;
			float dayWidth;
			float monthWidth;
			float timeWidth;
			// First pass: build each row's texts and widths and track each column's widest entry
			// so the columns line up.
			for (int i = 0; i < aPinBroadcasts.length; i++) {
				// Broadcast times are in seconds, Calendar expects milliseconds.
				aCalendar.setTimeInMillis(aPinBroadcasts[i].time * 1000L);

				aTmpDays[i] = day = Integer.toString(aCalendar.get(Calendar.DAY_OF_MONTH)) + ". ";
				aTmpDayWidths[i] = dayWidth = aTextPaintNormal.measureText(day);
				if (dayWidth > maxDayWidth) {
					maxDayWidth = dayWidth;
				}

				aTmpMonths[i] = month = MONTHS[aCalendar.get(Calendar.MONTH)];
				aTmpMonthWidths[i] = monthWidth = aTextPaintNormal.measureText(month);
				if (monthWidth > maxMonthWidth) {
					maxMonthWidth = monthWidth;
				}

				aTmpTimes[i] = time = aPinBroadcasts[i].getNormalizedTimeString();
				aTmpTimeWidths[i] = timeWidth = aTextPaintNormal.measureText(time);
				if (timeWidth > maxTimeWidth) {
					maxTimeWidth = timeWidth;
				}
			}

			// Room left for channel names once the three widest columns and the two gaps between
			// columns are taken away.
			final float availableWidth = getWidth() - maxDayWidth - maxMonthWidth - maxTimeWidth - 2f * aTextPadding;
			boolean needFadeNormal = false;
			boolean needFadeCollapsed = false;
			Channel channel;
			String channelName;
			float channelWidth;
			for (int i = 0; i < aPinBroadcasts.length; i++) {
				// Rows without a channel id, a known channel or a clean name get null, so onDraw
				// skips their channel text.
				if (aPinBroadcasts[i].channelId != -1 && (channel = AbstractSession.getChannelById(aPinBroadcasts[i].channelId)) != null && (channelName = channel.getNameClean()) != null) {
					channelWidth = aTextPaintNormal.measureText(aTmpChannels[i] = channelName);
					// The collapsed third row shares its line with the ellipse, so its limit
					// shrinks by that width; with availableWidth 200 and ellipse 50 it fades above
					// 150 px.
					if (i == 2 && aPinBroadcasts.length > MAX_REBROADCAST_COLLAPSED && aCollapsed && channelWidth > availableWidth - aTmpEllipseSequenceWidth) {
						needFadeCollapsed = true;
						aFade.add(i);
					} else if (channelWidth > availableWidth) {
						needFadeNormal = true;
						aFade.add(i);
					}
				} else {
					aTmpChannels[i] = null;
				}
			}

			// With paddingLeft 10, widest day 30, widest month 35 and padding 24, days end at 40,
			// times start at 99 and channels at 99 plus the widest time plus 24.
			aTmpDayOffset = getPaddingLeft() + maxDayWidth;
			aTmpTimeOffset = aTmpDayOffset + maxMonthWidth + aTextPadding;
			aTmpChannelOffset = aTmpTimeOffset + maxTimeWidth + aTextPadding;

			// Gradient runs from opaque to transparent over the last aTextShaderStrength pixels
			// before the right padding; it is built once and kept until the width changes.
			if (needFadeNormal && aFadeShader[1] == null) {
				aFadeShader[1] = new LinearGradient(getWidth() - aTextShaderStrength - getPaddingRight(), 0f, getWidth() - getPaddingRight(), 0f, 0xFF132D44, 0x00132D44, Shader.TileMode.CLAMP);
			}

			if (needFadeCollapsed && aFadeShader[2] == null) {
				// Same gradient shifted left by the ellipse width so the faded name ends before
				// the ellipse.
				aFadeShader[2] = new LinearGradient(getWidth() - aTextShaderStrength - getPaddingRight() - aTmpEllipseSequenceWidth, 0f, getWidth() - getPaddingRight() - aTmpEllipseSequenceWidth, 0f, 0xFF132D44, 0x00132D44, Shader.TileMode.CLAMP);
			}

			aCalculated = true;
		}
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		super.onDraw(canvas);

		calculate();

		if (aCalculated) {
			float y = getPaddingTop();
			final int width = getWidth();
			float base = y + aLineBase;
			final int count = aCollapsed ? Math.min(MAX_REBROADCAST_COLLAPSED, aPinBroadcasts.length) : aPinBroadcasts.length;

			String tmp;
			boolean fade;
			for (int i = 0; i < count; i++, base += aLineHeight, y += aLineHeight) {
				// Even rows get a background band; the clip keeps drawColor inside that row.
				if (i % 2 == 0) {
					canvas.save();
					canvas.clipRect(0f, y, width, y + aLineHeight);
					canvas.drawColor(0x3F2891D2);
					canvas.restore();
				}

				if ((tmp = aTmpDays[i]) != null) {
					// Days are right-aligned by starting each at the column edge minus its own
					// width.
					canvas.drawText(tmp, aTmpDayOffset - aTmpDayWidths[i], base, aTextPaintNormal);
				}
				if ((tmp = aTmpMonths[i]) != null) {
					canvas.drawText(tmp, aTmpDayOffset, base, aTextPaintNormal);
				}
				if ((tmp = aTmpTimes[i]) != null) {
					canvas.drawText(tmp, aTmpTimeOffset, base, aTextPaintTime);
				}

				if ((tmp = aTmpChannels[i]) != null) {
					fade = aFade.has(i);
					if (fade) {
						// Picks the collapsed-row gradient for row 2 while collapsed, the ordinary
						// one otherwise.
						aTextPaintNormal.setShader(aFadeShader[aCollapsed && i == 2 ? 2 : 1]);
					}

					canvas.drawText(tmp, aTmpChannelOffset, base, aTextPaintNormal);

					if (fade) {
						// The paint is shared by every row, so the shader is removed before the
						// next text.
						aTextPaintNormal.setShader(null);
					}
				}

				// Ellipse is drawn right-aligned on the third row, matching the tap test in the
				// click handler; the colour is restored afterwards for the shared paint.
				if (i == 2 && aCollapsed && aTmpEllipseSequenceWidth > 0f && aPinBroadcasts.length > MAX_REBROADCAST_COLLAPSED) {
					aTextPaintNormal.setColor(0xFF1E7EA5);
					canvas.drawText(aEllipseSequence, getWidth() - getPaddingRight() - aTmpEllipseSequenceWidth, base, aTextPaintNormal);
					aTextPaintNormal.setColor(0xFF4F4A47);
				}
			}
		}
	}

	public void setBroadcast(final BroadcastNG pBroadcast) {
		// A null broadcast or null rebroadcasts are treated as an empty list.
		final SubBroadcastNG[] aBroadcasts = pBroadcast == null || pBroadcast.rebroadcasts == null ? SubBroadcastNG.EMPTY : pBroadcast.rebroadcasts;
		if (aPinBroadcasts != aBroadcasts) {
			// Visibility changes already trigger layout; a new row count needs relayout, while the
			// same count only needs a redraw.
			if (aBroadcasts.length == 0) {
				setVisibility(View.GONE);
			} else if (aPinBroadcasts.length == 0) {
				setVisibility(View.VISIBLE);
			} else if (aBroadcasts.length != aPinBroadcasts.length) {
				requestLayout();
			} else {
				invalidate();
			}

			aPinBroadcasts = aBroadcasts;
			aCalculated = false;
			// Caches only grow, so switching to a shorter list reuses the existing arrays.
			if (aTmpDays.length < aBroadcasts.length) {
				aTmpDays = new String[aBroadcasts.length];
				aTmpDayWidths = new float[aBroadcasts.length];
				aTmpMonths = new String[aBroadcasts.length];
				aTmpMonthWidths = new float[aBroadcasts.length];
				aTmpTimes = new String[aBroadcasts.length];
				aTmpTimeWidths = new float[aBroadcasts.length];
				aTmpChannels = new String[aBroadcasts.length];
			}
		}
	}

	public boolean isCollapsed() {
		return aCollapsed;
	}

	public void setCollapsed(final boolean collapsed) {
		if (aCollapsed != collapsed) {
			aCollapsed = collapsed;

			// Collapsing changes the height only when there are more rows than the collapsed
			// limit.
			if (getVisibility() != View.GONE && aPinBroadcasts != null && aPinBroadcasts.length > MAX_REBROADCAST_COLLAPSED) {
				requestLayout();
			}
		}
	}

	public void setEllipseSequence(final String ellipseSequence) {
		// Compared by reference; a new string with equal content still forces remeasuring and
		// layout.
		if (aEllipseSequence != ellipseSequence) {
			aEllipseSequence = ellipseSequence;
			aTmpEllipseSequenceWidth = -1f;
			requestLayout();
		}
	}

	@Override
	public void setOnClickListener(final View.OnClickListener l) {
		aOnClickListener = l;
	}
}
