/*
 * Shows one native ad inside a list. After inflation it finds the image, text, badge and
 * call-to-action children, and setNativeAdData passes the ad's title and body to the text view and
 * loads the ad image with Picasso. Image loading follows window attachment: a new URL loads at
 * once only while a window token exists, detaching cancels and clears the image, and attach()
 * reloads it on the next attach or, failing that, on the first draw. computeScroll copies the
 * drawable level from the list item's background onto this view's background. The getters hand the
 * call-to-action and headline views out for ad registration.
 */
package de.evlator.tvdirekt.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import de.evlator.ads.GamNativeAdData;
import de.evlator.ads.IGamNativeAdView;
import de.evlator.tvdirekt.app.Application;

import dalvodex.tvdirekt.R;

public class GAMNativeAdViewListing extends LinearLayout implements IGamNativeAdView
{
	private ImageView aViewImage;
	private NativeAdViewListingInfo aViewInfo;
	private View aViewAdBadge;
	private Button aViewForInteraction;

	/**
	 * URL currently shown or waiting for attachment; reset() sets it to null, so the next URL
	 * always counts as new.
	 */
	private String aImageUrl;
	/**
	 * True from attach() until the next detach; onDraw uses it to run attach() at most once per
	 * detach.
	 */
	private boolean aWindowAttachSeen;
	private GamNativeAdData nativeAdData;


	public GAMNativeAdViewListing(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public GAMNativeAdViewListing(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public GAMNativeAdViewListing(Context context)
	{
		super(context);
	}

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();

		View lDiv;
		View lImage;
		View lInfo;
		View lView;

		lDiv = findViewById(R.id.div);
		if (lDiv != null) {
			// Made visible only on tablets; on phones the divider keeps the visibility it was
			// inflated with.
			if (Application.isTabletApp(getContext())) {
				lDiv.setVisibility(View.VISIBLE);
			}
			// muss aber nicht gesetzt sein
		}

		lImage = findViewById(de.gong.base.R.id.image);
		// A child of the wrong type leaves the field null, and every later use checks for null.
		if (lImage instanceof ImageView) {
			aViewImage = (ImageView)lImage;
		}

		lInfo = findViewById(de.gong.base.R.id.text);
		if (lInfo instanceof NativeAdViewListingInfo) {
			aViewInfo = (NativeAdViewListingInfo)lInfo;
		}

		lView = findViewById(R.id.native_ad_badge);
		aViewAdBadge = lView;

		lView = findViewById(R.id.view_interaction);
		// A view_interaction child that is not a Button makes this cast throw; a missing child
		// just stays null.
		aViewForInteraction = (Button) lView;

		setTag(de.gong.base.R.id.native_ad_view, Boolean.TRUE);
	}

	@Override
	public void computeScroll()
	{
		super.computeScroll();

		// Walks up from this view to the first ancestor whose parent is a RecyclerView and copies
		// that ancestor's background level onto this background. Nothing changes without a
		// background on either side or without a RecyclerView above.
		Drawable lDraw = this.getBackground();
		if (lDraw != null) {
			for (ViewParent lParent = this; lParent != null; lParent = lParent.getParent()) {
				ViewParent lGrand = lParent.getParent();
				if (lGrand instanceof RecyclerView) {
					if (lParent instanceof View) {
						Drawable lDraw2 = ((View) lParent).getBackground();
						if (lDraw2 != null) {
							lDraw.setLevel(lDraw2.getLevel());
						}
					}
					break;
				}
			}
		}
	}

	@Override
	public void setNativeAdData(GamNativeAdData nativeAdData) {
		// A different data object, including null, first clears the image and hides the badge; the
		// same object skips straight to refreshing the views.
		if (nativeAdData != this.nativeAdData) {
			this.nativeAdData = nativeAdData;
			reset();
		}

		if (nativeAdData != null) {
			if (aViewInfo != null) {
				aViewInfo.update(nativeAdData);
			}

			if (aViewAdBadge != null) {
				aViewAdBadge.setVisibility(View.VISIBLE);
			}

			if (aViewImage != null) {
				String aNewUrl = nativeAdData.getImageUrl();
				// Equal URLs, including two nulls, skip the reload, so calling again with
				// unchanged data does not flicker the image.
				if (!TextUtils.equals(aImageUrl, aNewUrl)) {
					Picasso lPicasso = Picasso.get();
					// There is an old request to cancel only when an old URL was set.
					if (!TextUtils.isEmpty(aImageUrl)) {
						ImageView lGiveUp = aViewImage;
						if (lGiveUp != null) {
							lPicasso.cancelRequest(lGiveUp);
							lGiveUp.setImageDrawable(null);
						}
					}

					aImageUrl = aNewUrl;
					// Without a window token the URL is only stored; attach() loads it once the
					// view is attached or drawn.
					if (getWindowToken() != null) {
						if (!TextUtils.isEmpty(aImageUrl)) {
							ImageView lPut = aViewImage;
							if (lPut != null) {
								lPicasso.load(aImageUrl).noFade().into(lPut);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Cancels any pending load, clears the image, hides the badge and forgets the URL, so the
	 * following code loads whatever URL the new data carries.
	 */
	private void reset()
	{
		if (aViewImage != null) {
			Picasso lPicasso = Picasso.get();
			ImageView lGiveUp = aViewImage;
			lPicasso.cancelRequest(lGiveUp);
			lGiveUp.setImageDrawable(null);
		}

		if (aViewAdBadge != null) {
			aViewAdBadge.setVisibility(View.GONE);
		}

		aImageUrl = null;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		attach();
	}

	@Override
	protected void onDetachedFromWindow() {
		// Resetting the flag makes the next onDraw call attach(), which reloads the image cleared
		// below.
		aWindowAttachSeen = false;
		if (aViewImage != null && !TextUtils.isEmpty(aImageUrl)) {
			Picasso picasso = Picasso.get();
			picasso.cancelRequest(aViewImage);
			aViewImage.setImageDrawable(null);
		}
		super.onDetachedFromWindow();
	}

	// loads the image on first draw if no attach was seen since the last detach
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (!aWindowAttachSeen) {
			attach();
		}
	}

	/**
	 * Marks attachment as seen, then loads the stored URL; a null or empty URL loads nothing.
	 */
	private void attach()
	{
		aWindowAttachSeen = true;
		if (!TextUtils.isEmpty(aImageUrl)) {
			Picasso lPicasso = Picasso.get();
			ImageView lGiveUp = aViewImage;
			if (lGiveUp != null) {
				lPicasso.load(aImageUrl).noFade().into(lGiveUp);
			}
		}
	}

	@Override
	public Button getCallToActionViewForRegister() {
		return aViewForInteraction;
	}

	@Override
	public View getBodyViewForRegister() {
		// Body and image return null, so only the call-to-action and headline views are offered
		// for registration; pause, resume and destroy do nothing here.
		return null;
	}

	@Override
	public View getHeadlineViewForRegister() {
		return aViewInfo;
	}

	@Override
	public View getImageViewForRegister() {
		return null;
	}

	@Override
	public void pauseAd() {

	}

	@Override
	public void resumeAd() {

	}

	@Override
	public void destroyAd() {

	}
}
