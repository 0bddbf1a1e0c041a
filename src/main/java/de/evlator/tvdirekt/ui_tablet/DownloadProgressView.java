/*
 * Shows a two-phase magazine download: a progress bar, a percent label and a task label, all
 * looked up from the inflated layout in onFinishInflate. Download progress from setProgress fills
 * the first half of the display (value / 2). After setTask has received the fixed unzip-start
 * message, setUnZipProgress fills the second half (progress / 2 + 50). reset clears the views and
 * the unzip flag for the next run, and any view missing from the layout is skipped.
 */
package de.evlator.tvdirekt.ui_tablet;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.gong.base.R;
import de.evlator.base.ui.widget.IProgressView;

public class DownloadProgressView extends RelativeLayout implements IProgressView {

    private ProgressBar aProgressBarView;
    /**
     * Last download value, kept within -1..100; both -1 and 0 hide the percent label.
     */
    private int aProgress = -1;
    private TextView aPercentView;
    private TextView aTaskView;
    /**
     * Set by setTask on the unzip-start message, and cleared only by reset; until it is set,
     * setUnZipProgress does nothing.
     */
    private boolean isUnzipping = false;

    public DownloadProgressView(Context context) {
        this(context, null);
    }

    public DownloadProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DownloadProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Child views exist only after inflation, so they are looked up here and not in the
        // constructors; each may be null if the layout lacks it.
        this.aProgressBarView = (ProgressBar) this.findViewById(R.id.progress_bar);
        if (aProgressBarView != null) aProgressBarView.setProgress(0);
        this.aPercentView = (TextView) this.findViewById(dalvodex.tvdirekt.R.id.progress_label_percent);
        this.aTaskView = (TextView) this.findViewById(dalvodex.tvdirekt.R.id.progress_label_task);

        // Applies any progress that was set before inflation finished.
        this.updateProgress();
    }

    @Override
    public int getProgress() {

        return aProgress;
    }

    @Override
    public void setProgress(int value) {
        // Clamps to -1..100, so 130 becomes 100 and -5 becomes -1; the views are redrawn only when
        // the clamped value differs from the stored one.
        value = Math.max(Math.min(value, 100), -1);

        // changed?
        if (aProgress != value) {

            // set
            aProgress = value;

            // update
            this.updateProgress();
        }
    }

    @Override
    public String getTask() {

        return aTaskView != null ? aTaskView.getText().toString() : "";
    }

    @Override
    public void setTask(String value) {

        if (aTaskView != null) {

            // remove
            if (value == null && !TextUtils.isEmpty(aTaskView.getText())) {

                aTaskView.setText(null);

                // set
            } else if (value != null && !TextUtils.equals(value, aTaskView.getText())) {

                // update
                aTaskView.setText(value);
            }
        }

        // Only this exact message switches to the unzip phase, and only when a percent label
        // exists; the label is forced visible because updateProgress may have hidden it.
        if (value != null && value.compareTo("Download abgeschlossen.\nDas Magazin wird entpackt.") == 0) {
            if (this.aPercentView != null) {
                isUnzipping = true;
                if (aPercentView.getVisibility() != View.VISIBLE) {
                    aPercentView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public void updateProgress() {

        // Negative values count as 0, which hides the label. Download progress covers half the
        // scale: 60 shows 30% and sets the bar to 30.
        final int value = Math.max(0, aProgress);
        final boolean visible = value > 0;

        if (aPercentView != null) {

            // update
            aPercentView.setVisibility(visible ? View.VISIBLE : View.GONE);

            // visible?
            if (visible) {

                // text
                final String text = (value / 2) + "%";

                // changed?
                if (!TextUtils.equals(text, aPercentView.getText())) {

                    // update
                    aPercentView.setText(text);
                }
            }
        }

        // update ProgressBar
        if (aProgressBarView != null) aProgressBarView.setProgress(value / 2);
    }

    /**
     * Hides the percent, zeroes the bar, clears the task and leaves the unzip phase; aProgress
     * keeps its value.
     */
    public void reset() {

        // reset
        if (aPercentView != null) aPercentView.setVisibility(View.GONE);
        if (aProgressBarView != null) aProgressBarView.setProgress(0);

        // remove
        if (aTaskView != null && !TextUtils.isEmpty(aTaskView.getText())) aTaskView.setText("");

        isUnzipping = false;
    }

    @Override
    public void setUnZipProgress(int progress) {

        // unzipping?
        if (isUnzipping) {
            if ((aPercentView != null)) {

                // text
                final String text = (progress / 2) + 50 + "%";
                // changed?
                if ((!TextUtils.equals(text, aPercentView.getText()))) {

                    // update
                    aPercentView.setText(text);
                }
            }

            // update ProgressBar
            if (aProgressBarView != null) aProgressBarView.setProgress((progress / 2) + 50);
        }
    }

    @Override
    public View getView() {
        return this;
    }

    /**
     * Always false, and setHideTaskWhileProgress ignores its argument, so the task label stays
     * visible during progress.
     */
    @Override
    public boolean isHideTaskWhileProgress() {
        return false;
    }

    @Override
    public void setHideTaskWhileProgress(boolean value) {
    }
}
