/*
 * Shows a broadcast's extra information as a vertical stack of text rows, one per label/value pair
 * in the broadcast's moreInfo array. setBroadcast decides whether the view is hidden, shown or
 * rebuilt. refresh turns the pairs into pooled TextViews and italicises the labels of the first
 * three pairs. Layout requests are suppressed while children change in layout, and one is issued
 * afterwards when existing content is replaced.
 */
package de.evlator.tvdirekt.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.text.style.TextStyleSpan;
import de.evlator.base.ui.widget.TextView;
import de.evlator.ui.util.TypefaceCache;
import de.evlator.engine.util.Array;

import dalvodex.tvdirekt.R;

public class DetailMoreInfoView extends LinearLayout {

	private Typeface aTypefaceNormal;
	private Typeface aTypefaceItalic;

	/**
	 * Array currently shown, compared by reference in setBroadcast; even indices hold labels and
	 * odd indices the values that follow them.
	 */
	private String[] aPinInfos;
	/**
	 * Pool that only grows; row n of every refresh reuses pool entry n, so styling is applied once
	 * when a row is created.
	 */
	private Array<TextView> aTempViews = new Array<TextView>(0, 4);
	/**
	 * One italic span per pair position, so only the labels of the first three pairs get italics.
	 */
	private Object[] aSpanItalics = new Object[3];
	/**
	 * While true, requestLayout is swallowed so in-layout child changes don't each start a layout
	 * pass.
	 */
	private boolean aBlockRequestLayout;


	public DetailMoreInfoView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		initialize(context, attrs, defStyle, 0);
	}


	public DetailMoreInfoView(final Context context, final AttributeSet attrs, final int defStyle, final int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
		initialize(context, attrs, defStyle, defStyleRes);
	}


	public DetailMoreInfoView(final Context context) {
		this(context, null);
	}


	public DetailMoreInfoView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}


	private void initialize(final Context context, final AttributeSet attrs, final int defStyle, final int defStyleRes) {
		// Stays hidden until setBroadcast supplies data.
		setVisibility(View.GONE);
		setOrientation(LinearLayout.VERTICAL);

		aTypefaceNormal = TypefaceCache.getAssetTypeface(context, "OpenSans-Regular", Typeface.NORMAL);
		aTypefaceItalic = TypefaceCache.getAssetTypeface(context, "OpenSans-Regular", Typeface.ITALIC);

		aSpanItalics[0] = new TextStyleSpan(aTypefaceItalic);
		aSpanItalics[1] = new TextStyleSpan(aTypefaceItalic);
		aSpanItalics[2] = new TextStyleSpan(aTypefaceItalic);
	}


	private void refresh() {
		aBlockRequestLayout = true;

		if (aPinInfos != null) {
			int size0 = getChildCount();
			int size1 = 0;
			int size2 = 0;
			TextView view;
			final SpannableStringBuilder builder = new SpannableStringBuilder();

			// entries come in pairs of label and value
			for (int i = 0; i < aPinInfos.length; i += 2) {
				// The builder is empty here, so a null label leaves len at 0 and the row gets no
				// italic span.
				if (aPinInfos[i] != null) builder.append(aPinInfos[i]).append(": ");
				final int len = builder.length();
				// With an odd-length array the last row shows only its label.
				if (aPinInfos.length > i + 1) builder.append(aPinInfos[i + 1]);

				// Example: the fourth pair (i = 6) has no span slot, so its label stays upright.
				if (len > 0 && aSpanItalics.length > i / 2) {
					try {
						builder.setSpan(aSpanItalics[i / 2], 0, len, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
					} catch (final Throwable e) {}
				}

				// Is available temporary view in pool?
				if (aTempViews.size() > size2) {
					view = aTempViews.get(size2);
				} else {
					view = new TextView(getContext());
					aTempViews.push(view);
					view.setTypeface(aTypefaceNormal);
					view.setTextColor(getContext().getResources().getColor(R.color.text_color_primary));
					view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0f);
				}
				// Set data
				view.setText(builder);

				// Emptied so the next pair starts at offset 0, which the span range 0..len relies
				// on.
				builder.clear();
				size2++;

				// New rows are added at index size1; a pooled row already attached is moved only
				// if its index differs.
				if (view.getParent() == null) {
					this.addViewInLayout(view, size1, (LayoutParams) (view.getLayoutParams() == null ? generateDefaultLayoutParams() : view.getLayoutParams()), true);
					size0++;
				} else {
					final int pos = this.indexOfChild(view);
					if (pos != size1) {
						this.detachViewFromParent(pos);
						this.attachViewToParent(view, size1, (LayoutParams) (view.getLayoutParams() == null ? generateDefaultLayoutParams() : view.getLayoutParams()));
					}
				}

				size1++;
			}

			// size0 also counts rows added above, so children from size1 on are leftovers; e.g. 4
			// children and 2 pairs removes 2 rows from index 2.
			if (size1 != size0) {
				this.removeViewsInLayout(size1, size0 - size1);
			}

		} else {
			this.removeAllViewsInLayout();
		}

		aBlockRequestLayout = false;
	}


	public void setBroadcast(final BroadcastNG broadcast) {
		if (broadcast == null) {
			if (aPinInfos != null) {
				aPinInfos = null;
				aBlockRequestLayout = true;
				this.removeAllViewsInLayout();
				aBlockRequestLayout = false;
				setVisibility(View.GONE);
			}
		} else if (aPinInfos != broadcast.moreInfo) {
			if (aPinInfos == null) {
				aPinInfos = broadcast.moreInfo;
				refresh();
				setVisibility(View.VISIBLE);
			} else {
				aPinInfos = broadcast.moreInfo;
				if (aPinInfos == null) {
					aBlockRequestLayout = true;
					this.removeAllViewsInLayout();
					aBlockRequestLayout = false;
					setVisibility(View.GONE);
				} else {
					refresh();
					// Needed because refresh blocked every layout request during the rebuild.
					requestLayout();
				}
			}
		}
	}


	@Override
	public void requestLayout() {
		if (!aBlockRequestLayout)
			super.requestLayout();
	}

}
