/*
 * Shows progress by setting the level of a ClipDrawable that serves as the background of an
 * inflated progress image view, drawn over a track image view. Both backgrounds and the initial
 * max and progress come from custom attributes. The level is floor(progress / max * 10000), where
 * 10000 is a drawable's full level. Example: progress 25 with max 100 gives 2500. max is stored as
 * a double, and int setters and getters convert to and from it.
 */
package de.evlator.tvdirekt.ui_tablet;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.ClipDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import dalvodex.tvdirekt.R;

public class RoundProgress extends RelativeLayout {

	private ImageView progressDrawableImageView;
	private ImageView trackDrawableImageView;
	private double max = 100;

	private int getAttributeResourceValue(AttributeSet attr, String attributeName, int defaultValue) {
		
		// A view built from code passes no attribute set, so each default is returned. The lookup
		// uses the app's res-auto namespace.
		if (attr == null) {
			return defaultValue;
		}
		return attr.getAttributeResourceValue("http://schemas.android.com/apk/res-auto", attributeName, defaultValue);
	}
	
	private int getAttributeIntValue(AttributeSet attr, String attributeName, int defaultValue) {
		
		if (attr == null) {
			return defaultValue;
		}
		return attr.getAttributeIntValue("http://schemas.android.com/apk/res-auto", attributeName, defaultValue);
	}
	
	public int getMax() {
		
		// Truncates toward zero, so a max of 99.9 reads back as 99.
		return ((Double) max).intValue();
	}

	public double getMaxDouble() {
		
		return max;
	}

	public void setMax(int max) {
		
		this.max = Double.valueOf(max);
	}

	public void setMax(double max) {
		
		this.max = max;
	}

	public RoundProgress(Context context) {
		
		this(context, null);
	}

	public RoundProgress(Context context, AttributeSet attr) {
		
		this(context, attr, android.R.attr.progressBarStyle);
	}

	public RoundProgress(Context context, AttributeSet attr, int style) {
		
		super(context, attr, style);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The layout is attached to this view first, because setup finds its image views by id.
		inflater.inflate(R.layout.round_progress, this);
		setup(context, attr);
	}
	
	protected void setup(Context context, AttributeSet attr) {
		
		TypedArray a = context.obtainStyledAttributes(attr, R.styleable.RoundProgress);
		int drawableProgressId = getAttributeResourceValue(attr, "progressDrawable", 0);
		
		progressDrawableImageView = ((ImageView) findViewById(R.id.progress_drawable_image_view));
		// A missing attribute yields 0, and a background resource of 0 leaves no background.
		// setProgress then returns early.
		progressDrawableImageView.setBackgroundResource(drawableProgressId);

		int drawableTrackId = getAttributeResourceValue(attr, "track_", 0);

		trackDrawableImageView = ((ImageView) findViewById(R.id.track_image_view));
		trackDrawableImageView.setBackgroundResource(drawableTrackId);
		// Max is set before progress, so an initial progress value is scaled against the max
		// from the layout.
		setMax(getAttributeIntValue(attr, "max", 100));
		setProgress(getAttributeIntValue(attr, "progress", 0));
		getAttributeIntValue(attr, "numTicks", 0);
		a.recycle();
		
	}
	public void setProgress(Integer progress) {
		setProgress(progress.doubleValue());
	}

	public void setProgress(double progress) {
		// The progress background must be a ClipDrawable or this cast throws; without one (no
		// attribute set) there is nothing to clip.
		ClipDrawable foregroundDrawable = (ClipDrawable) progressDrawableImageView.getBackground();
		if (foregroundDrawable == null) return;
		// Example: progress 33 with max 40 gives floor(8250.0) = 8250.
		foregroundDrawable.setLevel((int) Math.floor((progress / max) * 10000));
	}

}
