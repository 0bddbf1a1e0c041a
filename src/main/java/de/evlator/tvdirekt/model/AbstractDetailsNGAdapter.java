/*
 * Adapter base whose row views are AbstractDetailHolder wrappers, each showing the details of one
 * broadcast id. getView inflates the layout when no recycled view is given and calls update, which
 * moves the holder onto the new id. For the old data it drops the listener and the queued load; it
 * then obtains details for the new id, clears image state and asks the subclass to flush. Loading
 * callbacks from BroadcastDataNG and Picasso lead to refresh and onImageChanged, and a progress
 * view shows while either data or image is loading. Attaching and detaching strengthen or weaken
 * the data, requeue or remove it, and register a bottom spacer with the sticky ad footer.
 */
package de.evlator.tvdirekt.model;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import de.gong.base.R;
import de.evlator.gong.app.NetworkDownActivity;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.broadcast.BroadcastFactoryNG;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.broadcast.IBroadcastDataNGListener;
import de.evlator.tvdirekt.app.AbstractTVDirektActivity;
import de.evlator.tvdirekt.ui.StickyAdFooterContainer;

public abstract class AbstractDetailsNGAdapter extends AbstractDetailsAdapter {

    /**
     * Layout resource that getView inflates when no view is recycled.
     */
    private int aLayoutResId;

    protected AbstractDetailsNGAdapter(int aLayoutResId, long... aItems) {
        super(aItems);
        this.aLayoutResId = aLayoutResId;
    }

    /**
     * A recycled view goes back to getDetailHolder as it is, and only a missing one causes
     * inflation with a null parent.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        return getDetailHolder(convertView != null ? convertView : View.inflate(parent.getContext(),
                this.aLayoutResId, null)).update(getItemId(position));
    }

    public abstract AbstractDetailHolder getDetailHolder(View view);

    /**
     * Row view that wraps one inflated child, listens to the BroadcastDataNG of its current id and
     * forwards scrolling to that child.
     */
    public abstract static class AbstractDetailHolder extends ViewGroup implements IBroadcastDataNGListener {
        /**
         * Set once per id, so the selection callback in bumpActivity fires at most once until
         * update switches id.
         */
        private boolean aBumpedActivity;
        protected BroadcastDataNG aData;
        private BroadcastDataNG aDataAfter;
        /**
         * Together with aImageLoading, decides progress visibility in bumpProgress.
         */
        private boolean aDataLoading;
        private Drawable aImage;
        protected boolean aImageLoading;
        protected boolean aWindowAttached;
        protected long id;
        protected ImageTarget imageTarget;
        protected View aViewScrollTarget;
        private View aProgress;

        /**
         * Picasso target bound to one URL. Callbacks from a target that is no longer the holder's
         * imageTarget are ignored, so a late result for an earlier URL cannot overwrite the image.
         */
        protected class ImageTarget implements Target {

            /**
             * Set on every failure, even for a target that has since been replaced.
             */
            boolean loadingFailed = false;

            private final String url;

            ImageTarget(String url) {
                this.url = url;
            }

            boolean equals(String url) {
                return TextUtils.equals(this.url, url);
            }

            /**
             * A null or empty URL starts no request and leaves the loading flag as it was.
             */
            void trigger() {
                if (!TextUtils.isEmpty(this.url)) {
                    aImageLoading = true;
                    bumpProgress();
                    // noFade skips the fade-in, and the result arrives in onBitmapLoaded or
                    // onBitmapFailed of this target.
                    Picasso.get().load(this.url).noFade().into(this);
                }
            }

            public void onBitmapLoaded(Bitmap aBitmap, Picasso.LoadedFrom aLoadedFrom) {
                if (imageTarget != this) {
                    return;
                }
                aImageLoading = false;
                // Wraps the bitmap with the holder's resources so density scaling matches the
                // view.
                onImageChanged(new BitmapDrawable(getResources(), aBitmap));
                bumpProgress();
            }

            public void onBitmapFailed(Exception e, Drawable aDrawable) {
                this.loadingFailed = true;
                if (imageTarget != this) {
                    return;
                }
                aImageLoading = false;
                // null tells the subclass there is no image to show.
                onImageChanged(null);
                bumpProgress();
            }

            public void onPrepareLoad(Drawable aDrawable) {

            }
        }

        /**
         * The given view becomes the only child, the scroll target, and the place where the
         * optional progress view is looked up by id.
         */
        AbstractDetailHolder(AbstractDetailsNGAdapter adapter, View view) {
            super(view.getContext());
            addView(view);
            this.aViewScrollTarget = view;
            this.aProgress = view.findViewById(de.gong.base.R.id.progress);
        }

        /**
         * -1 is MATCH_PARENT for both sides; addView uses these params when the child has none of
         * its own.
         */
        protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
            return new ViewGroup.LayoutParams(-1, -1);
        }

        protected abstract void onImageChanged(Drawable drawable);

        protected abstract void refresh(BroadcastNG broadcastNG);

        protected abstract void flush();

        /**
         * Called on every getView. Teardown runs only when the id differs, so rebinding the same
         * id just refreshes from the current data and requeues it.
         */
        AbstractDetailHolder update(long aId) {
            if (this.id != aId) {
                if (this.aData != null) {
                    // The old data is unlistened and removed from the factory queue before the
                    // switch.
                    this.aData.removeListener((IBroadcastDataNGListener) this);
                    BroadcastFactoryNG.remove(this.aData);
                    this.aData = null;
                }
                if (this.aDataAfter != null) {
                    this.aDataAfter.removeListener((IBroadcastDataNGListener) this);
                    BroadcastFactoryNG.remove(this.aDataAfter);
                    this.aDataAfter = null;
                }
                this.id = aId;
                this.aData = BroadcastDataNG.obtainDetails(this.id, 0, -1, true);
                this.aData.addListener((IBroadcastDataNGListener) this);
                this.aImage = null;
                this.aImageLoading = false;
                // Any pending image request is cancelled and the target dropped, so triggerImage
                // starts fresh for the new broadcast.
                if (this.imageTarget != null) {
                    Picasso.get().cancelRequest(this.imageTarget);
                    this.imageTarget = null;
                }
                // flush lets the subclass clear the previous broadcast's views before the child is
                // scrolled back to the top.
                flush();
                scrollTo(0, 0);
                this.aBumpedActivity = false;
            }
            if (this.aData != null) {
                // Broadcast content that is already present is shown at once, before the queued
                // load completes.
                if (!(this.aData.broadcast == null)) {
                    refresh(this.aData.broadcast);
                    bumpActivity();
                }
                BroadcastFactoryNG.enqueue(this.aData);
                // A done value of 0 counts as still loading; any other value hides progress unless
                // an image is loading.
                boolean z = this.aData.done == 0;
                this.aDataLoading = z;
            }
            bumpProgress();
            return this;
        }

        /**
         * Calls the AdapterView's item-selected listener when this holder is its selected view, so
         * the listener sees the row again once broadcast data is shown. The flag is set even when
         * nothing is called, so a holder that was not selected at its first refresh will not fire
         * later for the same id.
         */
        private void bumpActivity() {
            if (!this.aBumpedActivity) {
                this.aBumpedActivity = true;
                ViewParent parent = getParent();
                if (parent instanceof AdapterView) {
                    AdapterView adapterView = (AdapterView) parent;
                    if (adapterView.getSelectedView() == this) {
                        AdapterView.OnItemSelectedListener onItemSelectedListener = adapterView.getOnItemSelectedListener();
                        if (onItemSelectedListener != null) {
                            onItemSelectedListener.onItemSelected(adapterView, this,
                                    adapterView.getSelectedItemPosition(), this.id);
                        }
                    }
                }
            }
        }

        private void bumpProgress() {
            if (this.aProgress != null) {
                // 0 and 8 are View.VISIBLE and View.GONE.
                this.aProgress.setVisibility((this.aDataLoading || this.aImageLoading) ? 0 : 8);
            }
        }

        /**
         * strengthen pairs with weaken on detach, and the data is requeued because detaching
         * removed it from the factory queue.
         */
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            this.aWindowAttached = true;
            boolean z = false;
            if (this.aData != null) {
                this.aData.strengthen();
                if (!(this.aData.broadcast == null)) {
                    refresh(this.aData.broadcast);
                    bumpActivity();
                }
                BroadcastFactoryNG.enqueue(this.aData);
                if (this.aData.done == 0) {
                    z = true;
                }
                this.aDataLoading = z;
                bumpProgress();
            }
            if (getContext() instanceof AbstractTVDirektActivity) {
                StickyAdFooterContainer f = ((AbstractTVDirektActivity) getContext()).getStickyFooterAdContainer();
                if (f != null) {
                    // Registers the bottom spacer with the activity's sticky footer; the matching
                    // removal is in onDetachedFromWindow.
                    f.addDelegateView(findViewById(dalvodex.tvdirekt.R.id.bottom_spacer));
                }
            }
        }

        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            if (getContext() instanceof AbstractTVDirektActivity) {
                StickyAdFooterContainer f = ((AbstractTVDirektActivity) getContext()).getStickyFooterAdContainer();
                if (f != null) {
                    f.removeDelegateView(findViewById(dalvodex.tvdirekt.R.id.bottom_spacer));
                }
            }
            this.aWindowAttached = false;
            // Image state is dropped on detach, so a later triggerImage loads the image again.
            this.aImage = null;
            this.aImageLoading = false;
            if (this.imageTarget != null) {
                Picasso.get().cancelRequest(this.imageTarget);
                this.imageTarget = null;
            }
            if (this.aData != null) {
                // aData and its listener are kept, so onAttachedToWindow can resume the same id.
                BroadcastFactoryNG.remove(this.aData);
                this.aData.weaken();
            }
        }

        /**
         * Each data callback ignores any BroadcastDataNG other than the current one and refreshes
         * with whatever broadcast is present. It then sets the loading flag: true on start and
         * update, false on failure and done.
         */
        public void onBroadcastDataStart(BroadcastDataNG dataNG) {
            if (this.aData != dataNG) {
                return;
            }
            if (dataNG.broadcast != null) {
                refresh(dataNG.broadcast);
                bumpActivity();
            }
            this.aDataLoading = true;
            bumpProgress();
        }

        public void onBroadcastDataUpdate(BroadcastDataNG dataNG) {
            if (this.aData != dataNG) {
                return;
            }
            if (dataNG.broadcast != null) {
                refresh(dataNG.broadcast);
                bumpActivity();
            }
            this.aDataLoading = true;
            bumpProgress();
        }

        public void onBroadcastDataFailed(BroadcastDataNG dataNG, String aData, int err) {
            if (this.aData != dataNG) {
                return;
            }
            if (dataNG.broadcast != null) {
                refresh(dataNG.broadcast);
                bumpActivity();
            }
            this.aDataLoading = false;
            bumpProgress();
            // Only the failure callback asks NetworkDownActivity to check whether the network is
            // down.
            NetworkDownActivity.startActivityIfDown(getContext());
        }

        public void onBroadcastDataDone(BroadcastDataNG dataNG) {
            if (this.aData != dataNG) {
                return;
            }
            if (dataNG.broadcast != null) {
                refresh(dataNG.broadcast);
                bumpActivity();
            }
            this.aDataLoading = false;
            bumpProgress();
        }

        /**
         * Scroll calls are redirected to the child, so the holder itself never scrolls and
         * update's scrollTo(0, 0) resets the child's position.
         */
        public void setScrollX(int aValue) {
            if (this.aViewScrollTarget != null) {
                this.aViewScrollTarget.setScrollX(aValue);
            }
        }

        public void setScrollY(int aValue) {
            if (this.aViewScrollTarget != null) {
                this.aViewScrollTarget.setScrollY(aValue);
            }
        }

        public void scrollTo(int aX, int aY) {
            if (this.aViewScrollTarget != null) {
                this.aViewScrollTarget.scrollTo(aX, aY);
            }
        }

        public void scrollBy(int aX, int aY) {
            if (this.aViewScrollTarget != null) {
                this.aViewScrollTarget.scrollBy(aX, aY);
            }
        }

        /**
         * Measures each child with the parent's specs unchanged and takes the largest width and
         * height, without adding padding.
         */
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int w = 0;
            int h = 0;
            int n = getChildCount();
            for (int i = 0; i < n; i++) {
                View v = getChildAt(i);
                v.measure(widthMeasureSpec, heightMeasureSpec);
                w = Math.max(w, v.getMeasuredWidth());
                h = Math.max(h, v.getMeasuredHeight());
            }
            setMeasuredDimension(w, h);
        }

        /**
         * Children are placed at the top left at their measured size, and the given bounds are not
         * applied.
         */
        protected void onLayout(boolean z, int i, int i2, int i3, int i4) {
            int n = getChildCount();
            for (int i5 = 0; i5 < n; i5++) {
                View v = getChildAt(i5);
                v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
            }
        }

        /**
         * Keeps the current request when its URL equals the broadcast's imageDetail and otherwise
         * replaces it. For example, a target for URL a with imageDetail b cancels a and triggers
         * b. With no data the URL is null and the new target starts nothing.
         */
        protected void triggerImage() {
            Picasso picasso = Picasso.get();
            String imageDetail = null;
            if (!(this.aData == null || this.aData.broadcast == null)) {
                imageDetail = this.aData.broadcast.imageDetail;
            }
            // This equals is ImageTarget's String overload, built on TextUtils.equals, so two null
            // URLs count as equal and the target is kept.
            if (!(this.imageTarget == null || this.imageTarget.equals(imageDetail))) {
                if (this.imageTarget != null) {
                    picasso.cancelRequest(this.imageTarget);
                    this.imageTarget = null;
                    this.aImageLoading = false;
                }
            }
            if (this.imageTarget == null) {
                this.imageTarget = new ImageTarget(imageDetail);
                this.imageTarget.trigger();
            }
        }

        /**
         * Returns null until data has been obtained and its broadcast has been loaded.
         */
        public final BroadcastNG getBroadcast() {
            BroadcastNG broadcastNG = null;
            if (this.aData != null) {
                broadcastNG = this.aData.broadcast;
            }
            return broadcastNG;
        }
    }
}
