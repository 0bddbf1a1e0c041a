/*
 * A vertical layout that inflates one of two progress layouts and drives up to three optional
 * parts from a progress value and a task text. Progress -1 means no progress and hides the percent
 * label and progress image. Values 0 to 100 show them, the label as a percentage and the image
 * through its drawable level. The task label is shown together with the progress, or, with
 * hideTaskWhileProgress, only while no progress is shown. Setters skip unchanged values and end in
 * updateProgress, which touches a view only when its visibility or text differs.
 */
package de.evlator.base.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.evlator.engine.util.ResourceLookup;

/**
 * This class is a styled progress view for any purpose.
 */
public class ProgressView extends LinearLayout implements IProgressView {

    /**
     * Resolved once by name on the first inflation with attributes, then reused by every instance.
     */
    private static int[] STYLEABLE_PROGRESSVIEW;
    private static int STYLEABLE_PROGRESSVIEW_HIDETASKWHILEPROGRESS;
    private static int STYLEABLE_PROGRESSVIEW_HIDETEXT;

    private View mImageProgress;
    private TextView mLabelTask, mLabelPercent;
    /**
     * -1 stands for no progress. setProgress keeps the value within -1 to 100.
     */
    private int aProgress = -1;
    /**
     * aAlwaysShowProgress shows 0% instead of hiding the progress parts when progress is -1.
     */
    private boolean aAlwaysShowProgress, aHideTaskWhileProgress;

    public ProgressView(Context context) {
        this(context, null);
    }

    public ProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER_VERTICAL);

        boolean hideText = false;

        if (attrs != null) {

            if (STYLEABLE_PROGRESSVIEW == null) {
                STYLEABLE_PROGRESSVIEW = ResourceLookup.getStyleableAttributesArray(context, "ProgressView");
                STYLEABLE_PROGRESSVIEW_HIDETASKWHILEPROGRESS = ResourceLookup.getStyleableAttribute(context, "ProgressView", "hideTaskWhileProgress");
                STYLEABLE_PROGRESSVIEW_HIDETEXT = ResourceLookup.getStyleableAttribute(context, "ProgressView", "hideText");
            }


            final TypedArray styled = getResources().obtainAttributes(attrs, STYLEABLE_PROGRESSVIEW);

            hideText = styled.getBoolean(STYLEABLE_PROGRESSVIEW_HIDETEXT, false);
            aHideTaskWhileProgress = styled.getBoolean(STYLEABLE_PROGRESSVIEW_HIDETASKWHILEPROGRESS, false);

            styled.recycle();
        }

        // hideText selects the layout without text. The three lookups below tolerate parts missing
        // from the layout by leaving their fields null, and every later use checks for null.
        View.inflate(getContext(), hideText ? ResourceLookup.getResourceLayout(context, "progress_no_text") : ResourceLookup.getResourceLayout(context, "progress"), this);

        try {
            mLabelTask = (TextView)findViewById(ResourceLookup.getResourceId(context, "progress_label_task"));
        } catch (NoSuchFieldError e) {
            // don't care if the task or text is specified
        }

        try {
            mLabelPercent = (TextView)findViewById(ResourceLookup.getResourceId(context, "progress_label_percent"));
        } catch (NoSuchFieldError e) {
            // don't care if the task or text is specified
        }

        try {
            mImageProgress = findViewById(ResourceLookup.getResourceId(context, "progress_image_progress"));
        } catch (NoSuchFieldError e) {
            // don't care if the task or text is specified
        }

        // Applies the initial state, which hides the progress parts because aProgress starts at
        // -1.
        updateProgress();
    }

    public void setAlwaysShowProgress(boolean alwaysShowProgress) {
        if (aAlwaysShowProgress != alwaysShowProgress) {
            aAlwaysShowProgress = alwaysShowProgress;
            updateProgress();
        }
    }

    public boolean isHideTaskWhileProgress() {
        return aHideTaskWhileProgress;
    }

    /**
     * Takes effect at the next updateProgress, not immediately.
     */
    public void setHideTaskWhileProgress(boolean hideTaskWhileProgress) {
        aHideTaskWhileProgress = hideTaskWhileProgress;
    }

    public void updateProgress() {
        // Example: progress -1 with aAlwaysShowProgress set becomes 0, so the parts are shown at
        // 0%.
        final int progress = aAlwaysShowProgress ? Math.max(0, aProgress) : aProgress;
        final int visibility = progress == -1 ? View.GONE : View.VISIBLE;

        if (mLabelPercent != null && mLabelPercent.getVisibility() != visibility) {
            mLabelPercent.setVisibility(visibility);
        }

        if (mImageProgress != null && mImageProgress.getVisibility() != visibility) {
            mImageProgress.setVisibility(visibility);
        }

        if (mLabelTask != null) {
            // Without hideTaskWhileProgress, the task follows the progress parts; with it, the
            // task is visible only while they are gone. Visibility here is only VISIBLE or GONE,
            // so one of the two branches always applies.
            if (aHideTaskWhileProgress ? visibility == View.GONE : visibility == View.VISIBLE) {
                if (mLabelTask.getVisibility() != View.VISIBLE) {
                    mLabelTask.setVisibility(View.VISIBLE);
                }
            } else if (aHideTaskWhileProgress ? visibility == View.VISIBLE : visibility == View.GONE) {
                if (mLabelTask.getVisibility() != View.GONE) {
                    mLabelTask.setVisibility(View.GONE);
                }
            }
        }

        if (visibility == View.VISIBLE) {
            if (mLabelPercent != null) {
                final String value = progress + "%";

                if (!TextUtils.equals(value, mLabelPercent.getText())) {
                    mLabelPercent.setText(value);
                }

                if (mLabelPercent.getVisibility() != View.VISIBLE) {
                    mLabelPercent.setVisibility(View.VISIBLE);
                }
            }

            if (mImageProgress != null) {
                if (mImageProgress.getVisibility() != View.VISIBLE) {
                    mImageProgress.setVisibility(View.VISIBLE);
                }

                // Drawable levels run from 0 to 10000, so progress times 100 spans the full range:
                // 45% sets level 4500.
                if (mImageProgress instanceof android.widget.ImageView) {
                    ((android.widget.ImageView)mImageProgress).setImageLevel(progress * 100);
                } else {
                    mImageProgress.getBackground().setLevel(progress * 100);
                }
            }
        }
    }

    public int getProgress() {
        return aProgress;
    }

    public void setUnZipProgress(final int pUnZipProgress) {

    }

    public void setProgress(int progress) {
        // Clamps to -1..100, so 150 becomes 100 and -5 becomes -1.
        progress = Math.max(Math.min(progress, 100), -1);

        if (aProgress != progress) {
            aProgress = progress;

            updateProgress();
        }
    }

    public String getTask() {
        if (mLabelTask != null) {
            return mLabelTask.getText().toString();
        }

        // Returns an empty string when the layout has no task label.
        return "";
    }

    public void setTask(String task) {
        if (mLabelTask != null) {
            // A null task clears the label only when it holds text, and text equal to the current
            // text is not set again.
            if ((task == null) && !TextUtils.isEmpty(mLabelTask.getText())) {
                mLabelTask.setText(null);
            } else if ((task != null) && !TextUtils.equals(task, mLabelTask.getText())) {
                mLabelTask.setText(task);
            }

            updateProgress();
        }
    }

    public View getView() {
        return this;
    }
}
