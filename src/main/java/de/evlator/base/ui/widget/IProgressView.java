/*
 * Contract for progress widgets: a task text, an integer progress, a flag for hiding the task
 * while progress shows, and access to the view and its context.
 */
package de.evlator.base.ui.widget;

import android.content.Context;

/**
 * Common interface of the progress views.
 */
public interface IProgressView {

    public boolean isHideTaskWhileProgress();

    public void setHideTaskWhileProgress(boolean hideTaskWhileProgress);

    public void updateProgress();

    public String getTask();

    public void setTask(String aTask);

    public void setUnZipProgress(int aProgress);

    public int getProgress();

    public void setProgress(int aProgress);

    public Context getContext();

    public android.view.View getView();
}
