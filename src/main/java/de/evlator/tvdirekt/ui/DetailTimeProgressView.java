/*
 * Draws a progress bar for a broadcast that is on air now. The bar fills in proportion to the
 * server time elapsed between the pinned start and end, both in seconds, and is labelled with the
 * elapsed minutes. setBroadcast stores that range and keeps the view hidden until the start
 * through a delayed show callback. onDraw then redraws itself on a timer and hides the view once
 * the current time leaves the range.
 */
package de.evlator.tvdirekt.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import de.gong.base.R;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.httpx.HttpClient;
import de.evlator.ui.util.TypefaceCache;

import java.util.Locale;

public class DetailTimeProgressView extends View {

	private TextPaint aTextPaint;

	private Drawable aDrawableTimeProgress;

	/**
	 * Reused on every draw to measure the label without allocating.
	 */
	private Rect aTmpBounds = new Rect();
	
	/**
	 * Broadcast start and end in epoch seconds, compared with server time divided by 1000; 0 means
	 * no broadcast is set.
	 */
	private long aPinTime;

	private long aPinTimeEnd;

	private int aPadding;

	public DetailTimeProgressView(Context context) {
		this(context, null);
	}

	public DetailTimeProgressView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.textViewStyle);
	}

	public DetailTimeProgressView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		initialize(context, attrs, defStyle, 0);
	}

	public DetailTimeProgressView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);

		initialize(context, attrs, defStyle, defStyleRes);
	}

	private void initialize(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		final float scale = getResources().getDisplayMetrics().density;

		// 3 dp gap between the fill edge and the label.
		aPadding = (int) (3 * scale);

		aTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
		aTextPaint.setTypeface(TypefaceCache.getAssetTypeface(context, "OpenSans-semibold")); //$NON-NLS-1$
		aTextPaint.setTextSize(11 * scale);
	}

	/**
	 * Built lazily from onDraw because the view height that sizes the shape is only known after
	 * layout.
	 */
	private void createTimeProgress() {
		final float side = getHeight();
		final float round = side / 2;
		// Radii come in x/y pairs for the top-left, top-right, bottom-right and bottom-left
		// corners. Only the right corners are rounded, with half the height, so the leading edge
		// of the fill is a half circle.
		final RoundRectShape shape = new RoundRectShape(new float[] { 0, 0, round, round, round, round, 0, 0 }, null, null);
		shape.resize(side, side);

		final ShapeDrawable drawable = new ShapeDrawable(shape);
		drawable.setIntrinsicWidth((int) shape.getWidth());
		drawable.setIntrinsicHeight((int) shape.getHeight());

		final Paint paint = drawable.getPaint();
		paint.setColor(getResources().getColor(R.color.red));

		aDrawableTimeProgress = drawable;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (aDrawableTimeProgress == null) {
			createTimeProgress();
		}

		final long millis = HttpClient.getServerTime();
		final int time = (int) (millis / 1000);
		final long refresh;

		// Draws only while both bounds are set and start <= now < end; otherwise the else branch
		// hides the view.
		if (aPinTime != 0 && aPinTimeEnd != 0 && aPinTime <= time && aPinTimeEnd > time) {
			final Rect tmp = aTmpBounds;
			final int width = getWidth();
			final int height = getHeight();
			final int STROKE = Math.max(1, (int) (getResources().getDisplayMetrics().density * .75f));
			final int position;

			canvas.save();
			canvas.clipRect(0, 0, width, STROKE);
			canvas.drawColor(0xffeaedef);
			canvas.restore();

			canvas.save();
			canvas.clipRect(0, 0, width, height);
			canvas.drawColor(0xffd1d1d8);
			canvas.restore();

			final Drawable drawable = aDrawableTimeProgress;
			if (drawable != null) {
				// Example: start 1000, end 4600, now 1900 and width 360 give 900 / 3600 * 360 = 90
				// px of fill.
				position = (int) ((float) (time - aPinTime) / (aPinTimeEnd - aPinTime) * width);

				drawable.setBounds(0, 0, position, height);

				canvas.save();
				canvas.clipRect(0, 0, width, height);
				drawable.draw(canvas);
				canvas.restore();
			} else {
				position = (int) ((float) (time - aPinTime) / (aPinTimeEnd - aPinTime) * width);

				canvas.save();
				canvas.clipRect(0, 0, position, height);
				canvas.drawColor(0xffe40011);
				canvas.restore();
			}

			final String text = String.format(Locale.GERMAN, "seit %d Min.", (time - aPinTime) / 60L); //$NON-NLS-1$
			final int x, y;
			aTextPaint.getTextBounds(text, 0, text.length(), tmp);
			// If the label does not fit to the right of the fill, it is drawn in white inside the
			// fill's end, centred below the top stroke.
			if (tmp.width() + position + (aPadding * 2) > width) {
				aTextPaint.setColor(0xffffffff);
				x = position - tmp.width() - aPadding + tmp.left;
				y = (height - STROKE - tmp.height()) / 2 - tmp.top + STROKE;
			} else {
				aTextPaint.setColor(0xff4f4a47);
				x = position + aPadding + tmp.left;
				y = (height - tmp.height()) / 2 - tmp.top;
			}

			canvas.drawText(text, x, y, aTextPaint);

			// Waits until the next whole server minute, when the label changes, or one pixel of
			// growth, whichever is sooner. For 3600 s over 360 px, one pixel takes 3600 * 1000 /
			// 360 = 10000 ms.
			refresh = Math.min(60000 - (millis % 60000), (aPinTimeEnd - aPinTime) * 1000 / width);
			postInvalidateDelayed(refresh);
		} else {
			// No redraw is scheduled here, so the view stays gone until setBroadcast shows it
			// again.
			setVisibility(GONE);
		}
	}

	private Runnable aCallbackShow = new Runnable() {
		@Override
		public void run() {
			setVisibility(VISIBLE);
		}
	};

	public void setBroadcast(BroadcastNG broadcast) {
		if (broadcast != null) {
			// An unchanged range returns early, so a pending show callback is not cancelled and
			// rescheduled.
			if (aPinTime == broadcast.time && aPinTimeEnd == broadcast.timeEnd) {
				return;
			}

			removeCallbacks(aCallbackShow);

			aPinTime = broadcast.time;
			aPinTimeEnd = broadcast.timeEnd;

			if (aPinTime != 0) {
				final long millis = HttpClient.getServerTime();
				final int time = (int) (millis / 1000);

				if (time < aPinTime) {
					setVisibility(GONE);
					// Waits the milliseconds left until the start, then makes the view visible,
					// and that triggers drawing.
					postDelayed(aCallbackShow, aPinTime * 1000 - millis);
				} else {
					setVisibility(VISIBLE);
					invalidate();
				}
			} else {
				setVisibility(GONE);
			}
		} else if (aPinTime == 0 && aPinTimeEnd == 0) {
			return;
		} else {
			aPinTime = 0;
			aPinTimeEnd = 0;

			removeCallbacks(aCallbackShow);

			setVisibility(GONE);
		}
	}
}
