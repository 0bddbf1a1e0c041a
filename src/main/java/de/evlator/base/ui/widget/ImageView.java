/*
 * Extends the platform ImageView with bitmap ownership and two matrix-based scaling modes. Setting
 * a bitmap or URI marks the current image as owned, and the next image change, dispose or empty
 * call then recycles its bitmaps, including those inside container drawables. With scale type
 * MATRIX, a tag of "centerOutside" or "centerInside" selects a mode. update recomputes the image
 * matrix for the current size on every measure, layout, size change and image change. In
 * centerInside mode, touches outside the drawn image are not handled.
 */
package de.evlator.base.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;

import de.evlator.base.graphic.ZoomLevelDrawable;
import de.evlator.base.ui.util.Disposable;
import de.evlator.base.ui.util.GraphicsUtil;
import de.evlator.engine.util.ResourceLookup;
import de.evlator.graphics.LargeBitmapDrawable;

/**
 * This class is an improved {@link android.widget.ImageView} to do some additional things like disposing of bitmaps, handling special scale operations or handling the touch event.
 */
public class ImageView extends android.widget.ImageView implements Disposable {

    /**
     * Resolved once by name on the first inflation with attributes, then shared by all instances.
     */
    private static int[] STYLEABLE_DISPOSABLE;
    private static int STYLEABLE_DISPOSABLE_EMPTY;

    /**
     * When false, empty leaves the image in place. The Disposable empty attribute can switch it
     * off.
     */
    private boolean empty = true;
    /**
     * True while the current drawable came from setImageBitmap or setImageURI and its bitmaps may
     * be recycled. Images from setImageResource are never recycled.
     */
    private boolean recycle;

    public ImageView(Context context) {
        this(context, null);
    }

    public ImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        if (attrs != null) {

            if (STYLEABLE_DISPOSABLE == null) {
                STYLEABLE_DISPOSABLE = ResourceLookup.getStyleableAttributesArray(context, "Disposable");
                STYLEABLE_DISPOSABLE_EMPTY = ResourceLookup.getStyleableAttribute(context, "Disposable", "empty");
            }

            TypedArray styled = getContext().obtainStyledAttributes(attrs, STYLEABLE_DISPOSABLE);
            empty = styled.getBoolean(STYLEABLE_DISPOSABLE_EMPTY, empty);
            styled.recycle();
        }

        if (getScaleType() == ScaleType.MATRIX) {
            mCenterOutsideTrick = "centerOutside".equals(getTag());
            mCenterInsideTrick = "centerInside".equals(getTag());
        }
    }

    @Override
    public void dispose() {
        recycle();

        // setImageBitmap(null) sets recycle back to true, so it is reset afterwards to keep the
        // next image change from recycling an empty view.
        setImageBitmap(null);
        setImageDrawable(null);
        recycle = false;
    }

    @Override
    public void empty() {
        if (empty) {
            recycle();

            setImageBitmap(null);
            setImageDrawable(null);
            recycle = false;
        }
    }

    /**
     * Recycles every bitmap reachable from the drawable: a BitmapDrawable's bitmap, each bitmap of
     * a LargeBitmapDrawable, and, recursively, the children of a DrawableContainer or
     * ZoomLevelDrawable. Other drawables are left alone.
     */
    private static void recycle(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            final Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
            if (bitmap != null) {
                bitmap.recycle();
            }
        } else {
            if (drawable instanceof LargeBitmapDrawable) {
                final Bitmap[] bitmaps = ((LargeBitmapDrawable)drawable).getBitmaps();

                for (Bitmap bitmap : bitmaps) {
                    if (bitmap != null) {
                        bitmap.recycle();
                    }
                }
            } else {
                Drawable[] drawables = null;

                if (drawable instanceof DrawableContainer) {
                    drawables = ((DrawableContainer.DrawableContainerState)((DrawableContainer)drawable).getConstantState()).getChildren();
                } else if (drawable instanceof ZoomLevelDrawable) {
                    drawables = ((ZoomLevelDrawable)drawable).getDrawables();
                }

                if (drawables != null) {
                    for (final Drawable child : drawables) {
                        if (child != null) {
                            recycle(child);
                        }
                    }
                }
            }
        }
    }

    private void recycle() {
        if (recycle) {
            recycle(getDrawable());

            // Cleared before the drawable is removed so the view stops pointing at recycled
            // bitmaps and a later call cannot recycle them again.
            recycle = false;

            setImageDrawable(null);
        }
    }

    @Override
    public void setImageResource(int resId) {
        recycle();

        super.setImageResource(resId);

        update(getWidth(), getHeight());
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        recycle();

        super.setImageBitmap(bm);
        recycle = true;

        update(getWidth(), getHeight());
    }

    @Override
    public void setImageURI(Uri uri) {
        recycle();

        super.setImageURI(uri);
        recycle = true;

        update(getWidth(), getHeight());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        update(w, h);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        update(right - left, bottom - top);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        update(getMeasuredWidth(), getMeasuredHeight());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches outside mTouch return false so that views beneath can receive them. mTouch is
        // filled only once update has run with a drawable present.
        if (mCenterInsideTrick && !mTouch.contains(event.getX(), event.getY())) {
            return false;
        } else {
            return super.onTouchEvent(event);
        }
    }

    private boolean mCenterOutsideTrick;

    private boolean mCenterInsideTrick;

    private RectF mSrc = new RectF();
    private RectF mDst = new RectF();

    private RectF mTouch = new RectF();

    /**
     * Both modes modify the matrix returned by getImageMatrix, then invalidate so the new mapping
     * is drawn. Without a drawable, nothing changes.
     */
    private void update(int width, int height) {
        if (mCenterOutsideTrick) {
            final Drawable drawable = getDrawable();

            if (drawable != null) {
                final Matrix matrix = getImageMatrix();
                // Example of the centring shift: scale 2, intrinsic width 100 and view width 150
                // give a scaled width of 200 and a shift of -(200 - 150) / 2 = -25, cropping 25
                // pixels on each side.
                final float scale = GraphicsUtil.measureScaleOverscan(width, height, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());

                matrix.setScale(scale, scale);
                matrix.postTranslate(-(scale * drawable.getIntrinsicWidth() - width) / 2f, -(scale * drawable.getIntrinsicHeight() - height) / 2f);
                invalidate();
            }
        } else if (mCenterInsideTrick) {
            final Drawable drawable = getDrawable();

            if (drawable != null) {
                final Matrix matrix = getImageMatrix();

                mSrc.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                mDst.set(0, 0, width - getPaddingRight() - getPaddingLeft(), height - getPaddingBottom() - getPaddingTop());

                // Example: a 100x50 drawable in a 200x200 area scales by 2 to 200x100 and is
                // centred vertically, so mTouch becomes (0, 50, 200, 150).
                matrix.setRectToRect(mSrc, mDst, Matrix.ScaleToFit.CENTER);

                mTouch.set(mSrc);
                matrix.mapRect(mTouch);

                invalidate();
            }
        }
    }

    /**
     * Recomputes the mapping at the current size when the mode changes. Unlike the constructor, it
     * makes no scale-type check.
     */
    public void setCenterInsideTrick(boolean centerInside) {
        if (mCenterInsideTrick != centerInside) {
            mCenterInsideTrick = centerInside;

            update(getWidth(), getHeight());
        }
    }
}
