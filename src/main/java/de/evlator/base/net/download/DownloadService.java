package de.evlator.base.net.download;

import android.content.Context;

import de.evlator.base.util.DelayedFileOutputStream;
import de.evlator.base.util.HttpClientHelper;
import de.evlator.engine.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedList;

import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Sequential download service.
 * <p>
 * Because of random access to the network to download data, we need a download service
 * to download data in sequence. To get this, this service adds a task queue to
 * handle incoming download tasks. After finishing one task the next task will be
 * handled.
 * <p>
 * <b>Each</b> service has its own task queue.
 *
 * @see IDownloadTask
 * @see IDownloadTaskCallback
 */
public class DownloadService {
	/**
	 * ID für Downloads in der Gruppe "Einstellungen"
	 */
	public static final int GROUP_SETTINGS = 0;

	/**
	 * ID für Downloads in der Gruppe "Magazine"
	 */
	public static final int GROUP_MAGAZINES = 1;

	/**
	 * ID für Downloads in der Gruppe "Bilder"
	 */
	public static final int GROUP_IMAGES = 2;

	/**
	 * ID für Downloads in der Gruppe "Programme"
	 */
	public static final int GROUP_PROGRAMS = 3;

	public static final int GROUP_PROGRAMDATA = 4;

	private static final int GROUP_MIN = GROUP_SETTINGS;

	private static final int GROUP_MAX = GROUP_PROGRAMDATA;

	/**
	 * One lazily created service per group, indexed by the GROUP_ constants 0 to 4.
	 */
	private static DownloadService[] groups = new DownloadService[GROUP_MAX + 1];

	private DefaultHttpClient client;

	private Thread runner;

	private LinkedList<IDownloadTaskPrivate> tasks = new LinkedList<IDownloadTaskPrivate>();
	private Context aContext;

	private class DownloadServiceRunner implements Runnable {

		private final DownloadService service;

		public DownloadServiceRunner(final DownloadService service) {
			this.service = service;
		}

		@Override
		public void run() {
			service.runner();
		}

	}

	private DownloadService(final Context context) {
    if (client == null) {
      // If client creation throws, the error is only printed and the service is still created with
      // a null client.
      try {
        client = HttpClientHelper.createClient(context);
      }
      catch (final Throwable t) {
        t.printStackTrace();
      }
    }
    aContext = context;
	}

	/**
	 * Hole den Downloader der gewünschten Gruppe.
	 * @param group Eine der Gruppen {@link #GROUP_IMAGES}, {@link #GROUP_MAGAZINES}, {@link #GROUP_PROGRAMDATA}, {@link #GROUP_PROGRAMS}, {@link #GROUP_SETTINGS}
   * @param context
   * @return Der Downloader
	 */
	public synchronized static DownloadService getInstance(final int group, final Context context) {
		// A group outside 0 to 4 returns null instead of throwing.
		if (group >= GROUP_MIN && group <= GROUP_MAX) {
			if (groups[group] == null) {
        // The application context is stored because the service lives in a static array for the
        // whole process.
        groups[group]=new DownloadService(context.getApplicationContext());
      }
			return groups[group];
		}
		else {
      return null;
    }
	}

	/**
	 * Finds the service whose runner thread is the calling thread, so code running inside a
	 * download can reach its own queue. Returns null on any other thread.
	 */
	public static DownloadService getCurrentInstance() {
		synchronized (DownloadService.class) {
			final Thread ct = Thread.currentThread();
			for (DownloadService ds: groups) {
				if (ds != null && ds.runner == ct) {
          return ds;
        }
			}
			return null;
		}
	}

	/**
	 * Hole den Downloader für die Gruppe "Einstellungen".
   * @param context
   * @return Der Downloader
	 */
	public synchronized static DownloadService getSettingsInstance(final Context context) {
		return getInstance(GROUP_SETTINGS, context);
	}

	/**
	 * Hole den Downloader für die Gruppe "Magazine".
   * @param context
   * @return Der Downloader
	 */
	public synchronized static DownloadService getMagazinesInstance(final Context context) {
		return getInstance(GROUP_MAGAZINES, context);
	}

	/**
	 * Hole den Downloader für die Gruppe "Bilder".
   * @param context
   * @return Der Downloader
	 */
	public synchronized static DownloadService getImagesInstance(final Context context) {
		return getInstance(GROUP_IMAGES, context);
	}

	/**
	 * Hole den Downloader für die Gruppe "Programme".
   * @param context
   * @return Der Downloader
	 */
	public synchronized static DownloadService getProgramsInstance(final Context context) {
		return getInstance(GROUP_PROGRAMS, context);
	}

	/**
	 * Hole den Downloader für die Gruppe "Programmdaten".
   * @param context
   * @return Der Downloader
	 */
	public synchronized static DownloadService getProgramDataInstance(final Context context) {
		return getInstance(GROUP_PROGRAMDATA, context);
	}

	/**
	 * Remove a task from task queue.
	 * <p>
	 * If the task was removed the service property in task will be set to <code>null</code>.
	 * <p>
	 * Please note, that method won't notify the queue object.
	 * @param task
	 * @see #runner()
	 */
	void removeTask(final IDownloadTaskPrivate task) {
		// The runner and waitUntilEmpty are not woken here.
		synchronized (tasks) {
			if (tasks.remove(task)) {
        task.setService(null);
      }
		}
	}

	/**
	 * Add a new task to the download service list.
	 * <p>
	 * If the task already has a download service it cannot be added and this method will return
	 * <code>null</code>. If the task isn't a private task (own interface) it will also not accepted
	 * and <code>null</code> will be returned.
	 * <p>
	 * The service property in task will be set to this object.<br>
	 * The status of an added task will be set to {@link DownloadTaskStatus#PENDING}.
	 * <p>
	 * Requests with same URL will not filtered! Caller must check them self!
	 * @param task
	 * @param callback
	 * @return <code>NULL</code> if task wasn't added or the passed IDownloadTask task.
	 */
	public IDownloadTask addTask(final IDownloadTask task, final IDownloadTaskCallback... callback) {
		if (task instanceof IDownloadTaskPrivate) {
			synchronized (task) {
				// Only a task still in NONE is accepted, so a task can never sit in two queues or
				// be queued twice.
				if (task.getStatus() != DownloadTaskStatus.NONE) {
          return null;
        }
				// Callbacks, service and PENDING are all set under the tasks lock. The runner's
				// move to RUNNING is only allowed from PENDING, so it cannot start the task before
				// setup finishes.
				synchronized (tasks) {
					if (!tasks.add((IDownloadTaskPrivate) task)) {
            return null;
          }
					if (callback != null) {
            for (IDownloadTaskCallback c : callback) {
              if (c != null) {
                ((IDownloadTaskPrivate) task).addCallback(c);
              }
            }
          }
					((IDownloadTaskPrivate) task).setService(this);
					((IDownloadTaskPrivate) task).setStatus(DownloadTaskStatus.PENDING);
				}
				// Called on every add, but it starts a thread only when no runner exists.
				enableRunner();
			}
			return task;
		}
		else {
      return null;
    }
	}

	/**
	 * Shortcut to add a new task to the task queue to download a content from {@link String} URL to a given {@link File}.
	 * <p>
	 * If the task already has a download service it cannot be added and this method will return
	 * <code>null</code>.
	 * <p>
	 * The status of an added task will be set to {@link DownloadTaskStatus#PENDING}.
	 * <p>
	 * Requests with same URL will not filtered! Caller must check them self!
	 * <p>
	 * If the File cannot be create {@link FileNotFoundException} will not be thrown but NULL will be returned.
	 * It would be better to create the {@link java.io.FileOutputStream} in own context and pass them into
	 * {@link #addTask(String, OutputStream)}.
	 * @param url
	 * @param file
	 * @param callback
	 * @return <code>NULL</code> if task wasn't added or the passed IDownloadTask task.
	 */
	public IDownloadTask addTask(final String url, final File file, final IDownloadTaskCallback... callback) {
		return addTask(url, file, callback, null);
	}

	public IDownloadTask addTask(final String url, final File file, final IDownloadTaskCallback[] callback, final Object data) {
		try {
			return addTask(new FileDownloadTask(url, file, data), callback);
		}
		catch (final FileNotFoundException e) {
			Log.e(this, e);
			return null;
		}
	}

	/**
	 * Shortcut to add a new task to the task queue to download a content from {@link String} URL to an {@link OutputStream}.
	 * <p>
	 * If the task already has a download service it cannot be added and this method will return
	 * <code>null</code>.
	 * <p>
	 * The status of an added task will be set to {@link DownloadTaskStatus#PENDING}.
	 * <p>
	 * Requests with same URL will not filtered! Caller must check them self!
	 * @param url
	 * @param sink
	 * @return <code>NULL</code> if task wasn't added or the passed IDownloadTask task.
	 */
	public IDownloadTask addTask(final String url, final OutputStream sink) {
		return addTask(url, sink, (IDownloadTaskCallback[]) null, null);
	}

	public IDownloadTask addTask(final String url, final OutputStream sink, final IDownloadTaskCallback[] callbacks, final Object data) {
		return addTask(new StreamDownloadTask(url, sink, data), callbacks);
	}

	public IDownloadTask addTask(final String url, final OutputStream sink, final IDownloadTaskCallback cb, final Object data) {
		return addTask(new StreamDownloadTask(url, sink, data), cb);
	}

	/**
	 * Execute a task synchronously.
	 * <p>
	 * It is needed to call this method without knowing the sub-type of IDownloadTask for this you can
	 * easily use this method.
	 * @param task
	 * @throws InterruptedException
	 * @see #runTask(IDownloadTask, IDownloadTaskCallback)
	 */
	public void runTask(final IDownloadTask task) throws InterruptedException {
		runTask(task, null);
	}

	/**
	 * Execute a task synchronously.
	 * <p>
	 * It is needed to call this method without knowing the sub-type of IDownloadTask for this you can
	 * easily use this method.
	 * <p>
	 * Here you can also pass a callback to your method. These call could contain another download
	 * task to execute from your scope.
	 * @param task
	 * @param callback
	 * @throws InterruptedException
	 * @see #addTask(IDownloadTask, IDownloadTaskCallback...)
	 */
	public void runTask(final IDownloadTask task, final IDownloadTaskCallback callback) throws InterruptedException {
		// The delegate's monitor is held from addTask until wait releases it. The runner's
		// notifyAll therefore cannot run before the wait begins. Calling this on the same
		// service's runner thread would wait forever, because that thread is the one that must run
		// the task.
		final DownloadTaskDelegate dtd = new DownloadTaskDelegate((IDownloadTaskPrivate) task);
		synchronized (dtd) {
			addTask(dtd, callback);
			dtd.wait();
		}
	}

	/**
	 * Execute a download task synchronously.
	 * <p>
	 * In most cases it will be more as a download task. So by calling {@link #runTask(String)} with your URL multiple times for some small resources,
	 * it could be that you need some more time for your result. You can try but get a smooth experience by an own implementation.
	 * <p>
	 * Only endpoints (URL) will be used and requests with same URL will not filtered! Caller must check them self!
	 * @param url
	 * @return The result of the task or <code>NULL</code>.
	 * @throws InterruptedException
	 * @see #addTask(IDownloadTask, IDownloadTaskCallback[])
	 */
	public String runTask(final String url) throws InterruptedException {
		final StringDownloadTask sdt = new StringDownloadTask(url);
		runTask(sdt, null);
		// A result is returned only for DONE; an aborted task gives null.
		return sdt.isDone() ? sdt.getResult() : null;
	}

	/**
	 * Download a resource and pass it (the stream) to the given {@link OutputStream} sink.
	 * @param url
	 * @param sink
	 * @return <code>TRUE</code> if data was written to sink; <code>FALSE</code> if an error occured.
	 * @throws InterruptedException
	 * @see StreamDownloadTask#StreamDownloadTask(String, OutputStream)
	 * @see #runTask(String, OutputStream, IDownloadTaskCallback)
	 */
	public boolean runTask(final String url, final OutputStream sink) throws InterruptedException {
		final StreamDownloadTask sdt = new StreamDownloadTask(url, sink);
		runTask(sdt, null);
		return sdt.isDone();
	}

	/**
	 * Download a resource and pass it (the stream) to the given {@link File}.
	 * <p>
	 * Only best effort to return <code>FALSE</code> if a problem exists.
	 * @param url
	 * @param sink
	 * @return <code>TRUE</code> if data was written to sink; <code>FALSE</code> if an error occured.
	 * @throws InterruptedException
	 * @see StreamDownloadTask#StreamDownloadTask(String, OutputStream)
	 * @see #runTask(String, OutputStream)
	 */
	public boolean runTask(final String url, final File sink) throws InterruptedException {
		try {
			// The stream is closed in finally, even when the wait is interrupted. An IOException
			// from opening or closing the stream returns false.
			final DelayedFileOutputStream out = new DelayedFileOutputStream(sink);
			try {
				return runTask(url, out);
			}
			finally {
				out.close();
			}
		}
		catch (final IOException e) {
			Log.e(this, e);
			return false;
		}
	}

	/**
	 * Download a resource and pass it (the stream) to the given {@link OutputStream} sink.
	 * @param url
	 * @param sink
   * @param cb
	 * @return <code>TRUE</code> if data was written to sink; <code>FALSE</code> if an error occured.
	 * @throws InterruptedException
	 * @see StreamDownloadTask#StreamDownloadTask(String, OutputStream)
	 * @see #runTask(String, OutputStream)
	 */
	public boolean runTask(final String url, final OutputStream sink, final IDownloadTaskCallback cb) throws InterruptedException {
		final StreamDownloadTask sdt = new StreamDownloadTask(url, sink);
		runTask(sdt, cb);
		return sdt.isDone();
	}

	/**
	 * Enable the runner and start processing.
	 * <p>
	 * If runner is disabled a new thread will be started and the thread will start running the
	 * {@link #runner()} method.
	 * <p>
	 * If runner is enabled, this method does nothing.
	 * @see #unhookRunner()
	 * @see #runner()
	 */
	private void enableRunner() {
		synchronized (DownloadService.this) {
			if (runner == null) {
				runner = new Thread(new DownloadServiceRunner(this), "Download Service");
				// Minimum priority keeps background downloads from competing with the caller's
				// threads.
				runner.setPriority(Thread.MIN_PRIORITY);
				runner.start();
			}
		}
	}

	/**
	 * Disable queue runner if no tasks are left.
	 * @see #enableRunner()
	 * @see #runner()
	 */
	private void unhookRunner() {
		synchronized (DownloadService.this) {
			runner = null;
		}
	}

	/**
	 * Thread for running the task queue.
	 * <p>
	 * As long as the queue isn't empty, the next task will be executed and this method won't return.
	 * When the queue is done, this method {@link #unhookRunner()} and will notify an already waiting
	 * Object, or mutex {@link IDownloadTaskPrivate#notify()} and pending {@link #waitUntilEmpty()}, that
	 * the actual task is done.
	 * Then this method will return.
	 * <p>
	 * Additionally with this method:
	 * - the status will should be processed by running tasks
	 * - the originator service will be set to NULL
	 * - the task will be released from the queue
	 * @see #enableRunner()
	 * @see #unhookRunner()
	 */
	private void runner() {
		IDownloadTaskPrivate task;

		while (true) {
			synchronized (tasks) {
				task = null;
				for (IDownloadTaskPrivate t : tasks) {
					if (t.setStatus(DownloadTaskStatus.RUNNING)) {
						task = t;
						break;
					}
				}
				// The runner is cleared while holding the tasks lock. addTask adds under the same
				// lock before calling enableRunner, so a task added after this point always starts
				// a new thread.
				if (task == null) {
					unhookRunner();
					// Wakes waitUntilEmpty callers once no startable task is left.
					tasks.notifyAll();
					return;
				}
			}
			try {
				// Every Throwable is caught, so one failing task does not stop the queue. Only an
				// IOException is stored on the task.
				task.download(client);
			}
			catch (final IOException ex) {
				task.setIOException(ex);
				Log.e(this, ex);
			}
			catch (final Throwable t) {
				Log.e(this, t);
			}
			finally {
				// The service is cleared and the task removed before waiters are woken, so a
				// caller woken in runTask sees the task's final state.
				synchronized (tasks) {
					task.setService(null);
					tasks.remove(task);
				}
				// Wake some possibly waiting task conductors!
				synchronized (task) {
					task.notifyAll();
				}
			}
		}
	}

	/**
	 * This will determine, if all services are inactive.
	 * @return <code>TRUE</code> if <b>all</b> tasks were executed of <b>all</b> download service, or <code>FALSE</code> if at least one task is still left.
	 * @see #isEmpty(int)
	 */
	public static boolean isEmpty() {
		for (DownloadService ds: groups) {
			if (ds != null) {
        // Reads runner without the instance lock. A service counts as busy for as long as its
        // thread is registered.
        if (ds.runner != null) {
          return false;
        }
      }
		}
		return true;
	}

	/**
	 * This will determine, if the given service {@link #groups} is inactive.
	 * @param group
	 * @return <code>TRUE</code> if <b>all</b> tasks were executed of the download service, or <code>FALSE</code> if at least one task is still left.
	 * @see #isEmpty()
	 */
	public static boolean isEmpty(final int group) {
		if (group >= GROUP_MIN && group <= GROUP_MAX) {
			final DownloadService ds = groups[group];
			if (ds != null) {
				if (ds.runner != null) {
          return false;
        }
				// The per-group check also looks at the queue itself, not only at the runner.
				synchronized (ds.tasks) {
					return ds.tasks.isEmpty();
				}
			}
		}
		return true;
	}

	/**
	 * Wait, until task queue is empty.
	 * <p>
	 * This should wait <b>current</b> service until all task are done.
	 * This is possible by using wait and notify.
	 * <p>
	 * Thread who is pending of this method should never be the thread of current service group
	 * (use of {@link #getCurrentInstance()} is recommended).
	 * @throws InterruptedException
	 * @see #runner()
	 */
	public void waitUntilEmpty() throws InterruptedException {
		synchronized (tasks) {
			while (!tasks.isEmpty()) {
				tasks.wait();
			}
		}
	}

	/**
	 * Locate a task by a given data object.
	 * @param data
	 * @return The {@link IDownloadTask} set with the given data, if any or NULL
	 */
	public IDownloadTask findTaskByData(final Object data) {
		if (data != null) {
			synchronized (tasks) {
				for (IDownloadTask task: tasks) {
					final Object td = task.getData();
					// Matches by identity or equals, and returns the first match in queue order.
					if (td != null && (td == data || td.equals(data))) {
            return task;
          }
				}
			}
		}
		return null;
	}

	/**
	 * Interrupt all task.
	 * @see #interruptAllGroups()
	 * @see #interruptGroup(int)
	 */
	public void interruptAll() {
		synchronized (tasks) {
			while (!tasks.isEmpty()) {
				// The task is removed before abort, so abort's own removeTask finds nothing to
				// remove. The task that is currently running is still in the list, so it is
				// aborted here too.
				tasks.removeFirst().abort();
			}
		}
	}

	public static synchronized void interruptAllGroups() {
		for (DownloadService ds: groups) {
			if (ds != null) {
				synchronized (ds.tasks) {
					ds.interruptAll();
				}
			}
		}
	}

	public static synchronized void interruptGroup(final int group) {
		if (group >= GROUP_MIN && group <= GROUP_MAX) {
			final DownloadService ds = groups[group];
			if (ds != null) {
        ds.interruptAll();
      }
		}
	}

	/**
	 * Get the context for this DownloadService.
	 * @return The {@link Context}
	 */
	public Context getContext() {
		return aContext;
	}

}
