/*
 * Keeps a map from progress views to download tasks and refreshes every registered view from its
 * task's state on the main thread. Registering through update(view, task) renders the view at once
 * when called on the main thread, stores the pair, and posts the polling runnable if the map was
 * empty. The runnable then reposts itself every 250 ms until the map is empty. A null task
 * unregisters the view, and each view tracks one task, so registering again replaces the previous
 * task.
 */
package de.evlator.base.ui.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import de.evlator.base.net.download.IDownloadTask;
import de.evlator.base.ui.widget.IProgressView;
import de.evlator.base.util.Helper;

import java.util.concurrent.ConcurrentHashMap;

import java.util.LinkedList;
import java.util.Map;

/**
 * this DownloadProgressMonitor updates different ProgressViews spread over the application with the correct state.
 */
public class DownloadProgressMonitor {
	private static DownloadProgressMonitor instance;
	public static DownloadProgressMonitor getInstance() {
		if (instance == null) {
			instance = new DownloadProgressMonitor();
		}
		return instance;
	}

	private final DownloadProgressTaskMap tasks;
	private final Handler handler;
	private final Runnable runner;

	private DownloadProgressMonitor() {
		tasks = new DownloadProgressTaskMap();
		handler = new Handler(Looper.getMainLooper());
		runner = new Runnable() {
			@Override public void run() {
				update();
			}
		};
	}

	/**
	 * Only aborted entries leave the map here; they are collected during the loop and removed
	 * after it. Done, pending, running and finishing entries stay until update(view, null) removes
	 * them, so the loop keeps running while any of them remain.
	 */
	private void update() {
		synchronized (tasks) {
			final LinkedList<IProgressView> done = new LinkedList<IProgressView>();
			for (Map.Entry<IProgressView, IDownloadTask> e : tasks.entrySet()) {
				final IProgressView v = e.getKey();
				final IDownloadTask t = e.getValue();

				if (t.isDone()) {
					v.setTask("Fertig");
					v.setProgress(100);
				} else if (t.isPending()) {
					v.setTask("Warteschlange");
					v.setProgress(-1);
				} else if (t.isRunning()) {
					v.setTask("Das Magazin wird heruntergeladen.");
					v.setProgress(t.getProgressInPercent());
				} else if (t.isFinishing()) {
					// prevent zipping message from being suppressed
					final boolean hide = v.isHideTaskWhileProgress();
					// The hide flag is restored right after setTask, so only this message bypasses
					// it.
					v.setHideTaskWhileProgress(false);
					v.setTask(t.getFinishingMessage());
					v.setProgress(100);
					v.setHideTaskWhileProgress(hide);
					v.setUnZipProgress(t.getUnZipProgressPercent());
				} else if (t.isAborted()) {
					v.setTask("Übertragungsfehler");
					final View view = v.getView();
					if (view != null) {
						// The view is hidden five seconds later, through the view's own message
						// queue.
						view.postDelayed(new Runnable() {
							@Override
							public void run() {
								view.setVisibility(View.GONE);
							}
						}, 5000);
					}
					done.add(v);
				}
			}
			for (IProgressView v : done) {
				tasks.remove(v);
			}

			if (!tasks.isEmpty()) {
				handler.postDelayed(runner, 250);
			}
		}
	}

	public IProgressView update(final IProgressView view, final IDownloadTask task) {
		if (task != null) {
			final Context context = view.getContext();
			if (context != null) {
				if (context.getMainLooper().getThread() == Thread.currentThread()) {
					// call without posting only from main thread
					if (task.isDone()) {
						view.setTask(Helper.selectNotNull(task.getFinishingMessage(), "Fertig"));
						view.setProgress(100);
					} else if (task.isPending()) {
						view.setTask("Warteschlange");
						view.setProgress(-1);
					} else if (task.isRunning()) {
						view.setTask("Das Magazin wird heruntergeladen.");
						view.setProgress(task.getProgressInPercent());
					} else if (task.isAborted()) {
						view.setTask("Übertragungsfehler");
					}
				}
			}
		}
		synchronized (tasks) {
			if (task == null) {
				tasks.remove(view);
			} else {
				// Posting only when the map was empty starts a single polling loop. A non-empty
				// map means a loop is already scheduled.
				if (tasks.isEmpty()) {
					tasks.put(view, task);
					handler.post(runner);
				} else {
					tasks.put(view, task);
				}
			}
		}
		return view;
	}

	private class DownloadProgressTaskMap extends ConcurrentHashMap<IProgressView, IDownloadTask> {
		private static final long serialVersionUID = 1L;
	}
}
