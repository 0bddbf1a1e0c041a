/*
 * Shows one PDF page as two bitmap layers drawn over the view's children: a low-resolution render
 * of the whole view at the parent's minimum scale, and a high-resolution render of the visible
 * part at the current scale. On the UI thread, scheduleLowRes and scheduleHighRes compute
 * viewports and post them to PDFBackgroundHandler, whose looper loads files, renders pages and
 * releases bitmaps. Finished renders come back as pending drawables under aMutexDrawables, and
 * dispatchDraw swaps them in. Replaced drawables are queued in aDrawableUnused and released on the
 * looper. Nothing renders until a file has loaded and set aPDFPage.
 */
package de.evlator.engine.internal;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;

import de.evlator.engine.util.Log;
import de.evlator.graphics.LargeBitmapDrawable;
import de.evlator.pdfreader.PDFCoreLooper;
import de.evlator.pdfreader.PDFPage;
import de.evlator.pdfreader.PDFReader;
import de.evlator.pdfreader.PDFViewPort;

import java.io.File;
import java.util.LinkedList;

class InternalPDFView extends InternalView {

    /**
     * Guards aFile and aFilePending, which setPDFFile writes on the caller's thread and
     * handleLoadFile reads on the looper thread.
     */
    private final Object aMutex = new Object();
    /**
     * Guards the pending and in-use drawables and viewports below, which the looper fills and
     * dispatchDraw moves to in-use on the UI thread.
     */
    private final Object aMutexDrawables = new Object();

    private PDFBackgroundHandler aBackgroundHandler;

    private File aFile;
    private File aFilePending;
    private int aPageNumber;
    private PDFReader aPDFReader;

    private Rect aTmpRectFg = new Rect();

    private PDFPage aPDFPage;

    /**
     * Pending means rendered but not yet shown, and in use means drawn by dispatchDraw. Each
     * viewport records what its drawable was rendered for, so identical requests are skipped.
     */
    private Drawable aDrawableLowPending;
    private Drawable aDrawableLowInUse;
    private PDFViewPort aViewPortLowPending;
    private PDFViewPort aViewPortLowInUse;

    private Drawable aDrawableHighPending;
    private Drawable aDrawableHighInUse;
    private PDFViewPort aViewPortHighPending;
    private PDFViewPort aViewPortHighInUse;

    /**
     * Scratch viewport shared by both schedulers and refilled by each call. It is copied into
     * every message, because the looper reads the message while this one is reused.
     */
    private PDFViewPort aViewPortTmp;

    private LinkedList<Drawable> aDrawableUnused = new LinkedList<Drawable>();

    private static final int MSG_LOAD_FILE = 1;
    private static final int MSG_LOW_RES = 2;
    private static final int MSG_HIGH_RES = 3;
    private static final int MSG_PURGE_ALL = 4;
    private static final int MSG_POPULATE = 5;


    InternalPDFView(final AbstractEngineView pView) {
        super(pView);
        setClientRectTracking(true);
        aPDFReader = new PDFReader(getContext());
        aBackgroundHandler = new PDFBackgroundHandler(this);
    }

    InternalPDFView(final InternalView pView) {
        this(pView.aParent);
    }

    public void setPDFFile(final File pFile) {
        synchronized(aMutex) {
            // Null and equal but distinct File objects are handled. A file matching the current or
            // pending one queues nothing. Passing null only cancels a pending file, since
            // handleLoadFile ignores null.
            if (aFile != pFile && (pFile == null || !pFile.equals(aFile))) {
                if (aFilePending != pFile && (pFile == null || !pFile.equals(aFilePending))) {
                    aFilePending = pFile;
                    aBackgroundHandler.sendEmptyMessage(MSG_LOAD_FILE);
                }
            }
        }
    }

    /**
     * Only read by handleLoadFile, so it takes effect with the next loaded file.
     */
    public void setPDFPage(int pPageNumber) {
        aPageNumber = pPageNumber;
    }

    private void handleLoadFile(final Message pMessage) {
        File tmpFile;
        synchronized(aMutex) {
            tmpFile = aFilePending;
            aFilePending = null;
            // Clearing the pending file under the lock lets a later setPDFFile queue its own load.
            // Null or the current file ends the call without touching the reader.
            if (tmpFile == null || aFile == tmpFile || tmpFile.equals(aFile)) {
                return;
            }
            aFile = tmpFile;
        }

        // Drops every queued message, including renders requested for the previous page, before
        // the new document loads.
        aBackgroundHandler.removeCallbacksAndMessages(null);
        if (aPDFReader.loadDocument(tmpFile)) {
            aPDFPage = aPDFReader.getPage(aPageNumber);
        }
        // The images shown so far come from the previous file, so their viewports may not keep the
        // handlers from rendering this one; both resolutions are scheduled again on the UI thread.
        synchronized(aMutexDrawables) {
            aViewPortLowPending = aViewPortLowInUse = aViewPortHighPending = aViewPortHighInUse = null;
        }
        post(this::resolveClientRect);
    }

    /**
     * The hasMessages check batches drawables queued before the looper runs into one MSG_POPULATE.
     * Null is ignored.
     */
    private void moveToUnused(Drawable pDrawable) {
        if (pDrawable == null) {
            return;
        }

        synchronized (aDrawableUnused) {
            aDrawableUnused.add(pDrawable);
            if (!aBackgroundHandler.hasMessages(MSG_POPULATE)) {
                aBackgroundHandler.sendEmptyMessage(MSG_POPULATE);
            }
        }
    }

    private void populateUnused() {
        Drawable[] arr;
        synchronized (aDrawableUnused) {
            arr = aDrawableUnused.toArray(new Drawable[aDrawableUnused.size()]);
            aDrawableUnused.clear();
        }

        for (Drawable drawable : arr) {
            // Page renders are wrapped in BitmapDrawable, so their bitmaps go back to the reader;
            // other drawables go to LargeBitmapDrawable.recycle.
            if (drawable instanceof BitmapDrawable) {
                aPDFReader.releaseBitmap(((BitmapDrawable)drawable).getBitmap());
            } else {
                LargeBitmapDrawable.recycle(drawable);
            }
        }
    }


    @Override
    protected void dispatchDraw(final Canvas pCanvas) {
        super.dispatchDraw(pCanvas);

        synchronized(aMutexDrawables) {
            if (aDrawableLowPending != null) {
                // The shown drawable is queued for release only after its replacement takes the
                // slot.
                moveToUnused(aDrawableLowInUse);

                aDrawableLowInUse = aDrawableLowPending;
                aViewPortLowInUse = aViewPortLowPending;
                aDrawableLowPending = null;
                aViewPortLowPending = null;
            }

            if (aDrawableHighPending != null) {
                moveToUnused(aDrawableHighInUse);

                aDrawableHighInUse = aDrawableHighPending;
                aViewPortHighInUse = aViewPortHighPending;
                aDrawableHighPending = null;
                aViewPortHighPending = null;
            }
        }


        // The high-res layer is drawn last, so it covers the low-res one. If low-res was just
        // scheduled, high-res waits: handleLowRes calls postInvalidate, and the next pass
        // schedules high-res because no high-res image is shown yet.
        boolean lLowresScheduled = false;
        if (aDrawableLowInUse != null) {
            aDrawableLowInUse.draw(pCanvas);
        } else {
            lLowresScheduled = scheduleLowRes();
        }

        if (aDrawableHighInUse != null) {
            aDrawableHighInUse.draw(pCanvas);
        } else {
            if (!lLowresScheduled) {
                scheduleHighRes();
            }
        }
    }


    /**
     * Runs on the looper thread. A viewport matching the pending or shown image is skipped.
     * Otherwise the page is rendered, the result is given the viewport's bounds and stored as
     * pending.
     */
    private void handleLowRes(final Message pMessage) {
        final PDFViewPort pViewPort = (PDFViewPort)pMessage.obj;
        if (pViewPort.equals(aViewPortLowPending) || pViewPort.equals(aViewPortLowInUse)) {
            return;
        }

        Log.d(this, ".handleLowRes(...) --> in");
        final Bitmap lBitmap = aPDFPage.renderPage(pViewPort);
        final Drawable lDrawable = lBitmap == null ? null : pViewPort.copyBounds(new BitmapDrawable(getResources(), lBitmap));

        Drawable lDrawableOld;
        synchronized(aMutexDrawables) {
            lDrawableOld = aDrawableLowPending;
            aDrawableLowPending = lDrawable;
            aViewPortLowPending = pViewPort;
        }

        // With no earlier pending image, postInvalidate requests a draw that swaps this one in.
        // Otherwise the earlier image was never shown and is released directly.
        if (lDrawableOld == null) {
            postInvalidate();
        } else {
            moveToUnused(lDrawableOld);
        }
        Log.d(this, ".handleLowRes(...) <-- out");
    }


    /**
     * Same flow as handleLowRes, applied to the high-res slots.
     */
    private void handleHighRes(final Message pMessage) {
        final PDFViewPort pViewPort = (PDFViewPort)pMessage.obj;
        if (pViewPort.equals(aViewPortHighPending) || pViewPort.equals(aViewPortHighInUse)) {
            return;
        }

        Log.d(this, ".handleHighRes(...) --> in");
        final Bitmap lBitmap = aPDFPage.renderPage(pViewPort);
        final Drawable lDrawable = lBitmap == null ? null : pViewPort.copyBounds(new BitmapDrawable(getResources(), lBitmap));

        Drawable lDrawableOld;
        synchronized(aMutexDrawables) {
            lDrawableOld = aDrawableHighPending;
            aDrawableHighPending = lDrawable;
            aViewPortHighPending = pViewPort;
        }

        if (lDrawableOld == null) {
            postInvalidate();
        } else {
            moveToUnused(lDrawableOld);
        }
        Log.d(this, ".handleHighRes(...) <-- out");
    }

    private void handlePurgeAll(final Message pMessage) {
        Log.d(this, ".handlePurgeAll(...)");
        synchronized(aMutexDrawables) {
            return;
        }
    }


    @Override
    void resolveClientRect(final boolean pChecked) {
        super.resolveClientRect(pChecked);
        scheduleLowRes();
        scheduleHighRes();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        aBackgroundHandler.removeCallbacksAndMessages(null);
        aBackgroundHandler.sendEmptyMessage(MSG_PURGE_ALL);
    }

    /**
     * Claims the two in-use layers as this view's own, so callbacks from them such as
     * invalidateDrawable are accepted.
     */
    @Override
    protected boolean verifyDrawable(final Drawable pDrawable) {
        if (pDrawable != null && (aDrawableLowInUse == pDrawable || aDrawableHighInUse == pDrawable)) {
            return true;
        } else {
            return super.verifyDrawable(pDrawable);
        }
    }


    /**
     * Runs only while a page is loaded, the view has no drawable of its own, and part of it is
     * visible; otherwise it recycles the scratch viewport and cancels queued low-res work. Returns
     * true whenever the needed viewport differs from the shown one, even if a request was already
     * queued.
     */
    private boolean scheduleLowRes() {
        boolean lLowresScheduled = false;
        if (aPDFPage != null && getDrawable() == null && getLocalVisibleRect(aTmpRectFg)) {
            if (aViewPortTmp == null) {
                aViewPortTmp = PDFViewPort.obtain();
            }

            aPDFPage.adjustViewPort(aViewPortTmp, getWidth(), getHeight(), aParent.getScaleMin());
            if (!aViewPortTmp.equals(aViewPortLowInUse)) {
                // Only one low-res request waits at a time, and later calls add nothing even if
                // the viewport changed.
                if (!aBackgroundHandler.hasMessages(MSG_LOW_RES)) {
                    aBackgroundHandler.sendMessage(Message.obtain(aBackgroundHandler, MSG_LOW_RES, PDFViewPort.obtain().set(aViewPortTmp)));
                }
                lLowresScheduled = true;
            }
        } else {
            if (aViewPortTmp != null) {
                aViewPortTmp.recycle();
                aViewPortTmp = null;
            }
            aBackgroundHandler.removeMessages(MSG_LOW_RES);
        }
        return lLowresScheduled;
    }


    /**
     * Covers only the visible rectangle, at the current scale. If adjustViewPort returns false,
     * any queued request is cancelled.
     */
    private void scheduleHighRes() {
        if (aPDFPage != null && getLocalVisibleRect(aTmpRectFg)) {
            if (aViewPortTmp == null) {
                aViewPortTmp = PDFViewPort.obtain();
            }

            if (aPDFPage.adjustViewPort(aViewPortTmp, aTmpRectFg.left, aTmpRectFg.top, aTmpRectFg.width(), aTmpRectFg.height(), getWidth(), getHeight(), getScale())) {
                final Drawable lDrawable = getDrawable();
                // the view's own drawable already covers the needed resolution, so no high res rendering is needed
                if (lDrawable != null && lDrawable.getIntrinsicWidth() >= aViewPortTmp.getScaledContentWidth() && lDrawable.getIntrinsicHeight() >= aViewPortTmp.getScaledContentHeight()) {
                    aBackgroundHandler.removeMessages(MSG_HIGH_RES);

                    // Both high-res slots are emptied under the lock and released after it. Only
                    // removing the shown one changes the screen, so invalidate runs only then.
                    Drawable lDrawableOld1;
                    Drawable lDrawableOld2;
                    synchronized (aMutexDrawables) {
                        lDrawableOld1 = aDrawableHighPending;
                        aDrawableHighPending = null;
                        lDrawableOld2 = aDrawableHighInUse;
                        aDrawableHighInUse = null;
                    }

                    if (lDrawableOld1 != null) {
                        moveToUnused(lDrawableOld1);
                    }

                    if (lDrawableOld2 != null) {
                        moveToUnused(lDrawableOld2);
                        invalidate();
                    }
                } else {
                    if (!aViewPortTmp.equals(aViewPortHighInUse)) {
                        if (!aBackgroundHandler.hasMessages(MSG_HIGH_RES)) {
                            // The first high-res image is requested at once and a replacement
                            // waits 500 ms. While it waits, later calls queue nothing, so it
                            // renders the viewport it was queued with.
                            aBackgroundHandler.sendMessageDelayed(Message.obtain(aBackgroundHandler, MSG_HIGH_RES, PDFViewPort.obtain().set(aViewPortTmp)), aViewPortHighInUse == null ? 0 : 500);
                        }
                    }
                }
            } else {
                aBackgroundHandler.removeMessages(MSG_HIGH_RES);
            }
        } else {
            if (aViewPortTmp != null) {
                aViewPortTmp.recycle();
                aViewPortTmp = null;
            }
            aBackgroundHandler.removeMessages(MSG_HIGH_RES);
        }
    }


    /**
     * Binds to the looper from PDFCoreLooper.getLooperInstance(), so every handle method runs on
     * that looper's thread. Unknown message codes are ignored.
     */
    private static class PDFBackgroundHandler extends Handler {

        InternalPDFView aView;
        PDFBackgroundHandler(final InternalPDFView pView) {
            super(PDFCoreLooper.getLooperInstance());
            aView = pView;
        }

        @Override
        public void handleMessage(final Message pMessage) {
            switch (pMessage.what) {
                case MSG_LOAD_FILE:
                    aView.handleLoadFile(pMessage);
                    break;

                case MSG_LOW_RES:
                    aView.handleLowRes(pMessage);
                    break;

                case MSG_HIGH_RES:
                    aView.handleHighRes(pMessage);
                    break;

                case MSG_PURGE_ALL:
                    aView.handlePurgeAll(pMessage);
                    break;

                case MSG_POPULATE:
                    aView.populateUnused();
                    break;

                default:
                    break;
            }
        }
    }
}
