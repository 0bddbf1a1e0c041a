/*
 * Base for download tasks: it holds the URL, a status, byte progress and a list of status
 * callbacks, and gives subclasses a static execute helper that sends an HTTP GET and returns the
 * request, response and body stream together. Status moves only along the transitions allowed in
 * setStatus, and each accepted change is reported to every registered callback. abort sets
 * ABORTED, stops the progress tracker, aborts the live request on its own thread and takes the
 * task out of its DownloadService queue. Subclasses supply getResult.
 */
package de.evlator.base.net.download;

import de.evlator.base.util.StreamUtil;
import de.evlator.engine.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Basic class for download task
 */
abstract class AbstractDownloadTask implements IDownloadTaskPrivate {

  /**
   * Shared zero-length array, so a task with no callbacks needs no allocation and loops over it do
   * nothing.
   */
  private static final IDownloadTaskCallback[] EMPTY_CALLBACKS = new IDownloadTaskCallback[] {};
  private DownloadTaskStatus status = DownloadTaskStatus.NONE;
  protected String url;
  protected IOException exception;
  protected String finishingMessage;
  protected StreamUtil.BytePassProgress progress = new StreamUtil.BytePassProgress();
  /**
   * Adding replaces this array with a copy one slot longer. Removing nulls the matching slot in
   * place, so the length never shrinks and readers must skip null entries.
   */
  private IDownloadTaskCallback[] aCallbacks = EMPTY_CALLBACKS;
	protected DownloadService service;
	protected Object data;
	/**
	 * Read by the helper thread that abort starts; abort only tries to cancel a request when this
	 * is non-null.
	 */
	DownloadData downloadData;
	private int unzipProgressPercent;

	/**
	 * Keeps the request beside its response and body stream, so the request can still be aborted
	 * while the stream is being read.
	 */
	protected static class DownloadData {

		final HttpRequestBase request;
		final HttpResponse response;
		final InputStream input;

		public DownloadData(final HttpRequestBase request, final HttpResponse response, final InputStream input) {
			this.request = request;
			this.response = response;
			this.input = input;
		}

	}

	/**
	 * Constructor
	 * @param url
	 * @param data
	 */
	protected AbstractDownloadTask(final String url, final Object data) {
		this.url = url;
		this.data = data;
	}

	/**
	 * Constructor
	 * @param url
	 */
	protected AbstractDownloadTask(final String url) {
		this(url, null);
	}

	@Override
  public String getURL() {
    return url;
  }

	@Override
  public boolean isPending() {
    return status == DownloadTaskStatus.PENDING;
  }

	@Override
  public boolean isRunning() {
    return status == DownloadTaskStatus.RUNNING;
  }

	@Override
  public boolean isFinishing() {
    return status == DownloadTaskStatus.FINISHING;
  }

	@Override
  public boolean isAborted() {
    return status == DownloadTaskStatus.ABORTED;
  }

	@Override
  public boolean isDone() {
    return status == DownloadTaskStatus.DONE;
  }

	@Override
  public boolean addCallback(final IDownloadTaskCallback cb) {
    if (cb != null) {
      final IDownloadTaskCallback[] calls = aCallbacks;
      for (int i = 0; i < calls.length; i++) {
        if (calls[i] == cb) {
          return false;
        }
      }
      // Callbacks are compared by identity, so a duplicate is refused. Example: with 2 callbacks,
      // a new one goes into index 2 of a 3-slot copy.
      aCallbacks = Arrays.copyOf(calls, calls.length + 1);
      aCallbacks[aCallbacks.length - 1] = cb;
      return true;
    }
    return false;
  }

	@Override
  public boolean removeCallback(final IDownloadTaskCallback cb) {
    if (cb != null) {
      final IDownloadTaskCallback[] calls = aCallbacks;
      for (int i = 0; i < calls.length; i++) {
        if (calls[i] == cb) {
          // The slot stays as null. A later addCallback copies that null along with the rest.
          calls[i] = null;
          return true;
        }
      }
    }
    return false;
  }

	@Override
  public DownloadTaskStatus getStatus() {
    return status;
  }

	@Override
  public synchronized boolean setStatus(final DownloadTaskStatus newStatus) {
    // Allowed moves: NONE to PENDING or ABORTED; PENDING to RUNNING or ABORTED; RUNNING to
    // FINISHING, DONE or ABORTED; FINISHING to DONE or ABORTED. DONE and ABORTED are final. A
    // refused move returns false and notifies no one.
    if (status == newStatus || newStatus == null) {
      return false;
    }

    switch (status) {
      case NONE:
        switch (newStatus) {
          case PENDING:
          case ABORTED:
            break;

          default:
            return false;
        }
        break;

      case PENDING:
        switch (newStatus) {
          case ABORTED:
          case RUNNING:
            break;

          default:
            return false;
        }
        break;

      case RUNNING:
        switch (newStatus) {
          case ABORTED:
          case FINISHING:
          case DONE:
            break;

          default:
            return false;
        }
        break;

      case FINISHING:
        switch (newStatus) {
          case ABORTED:
          case DONE:
            break;

          default:
            return false;
        }
        break;

      default:
        return false;
    }
    status = newStatus;

    // Callbacks run while this task's monitor is still held.
    final IDownloadTaskCallback[] calls = aCallbacks;
    for (IDownloadTaskCallback cb : calls) {
      if (cb != null) {
        cb.onStatusChange(this);
      }
    }
    return true;
  }

	@Override
  public IOException getIOException() {
    return exception;
  }

	@Override
  public void setIOException(final IOException ex) {
    exception = ex;
  }

	/**
	 * Download a data
	 * @param client
	 * @param url
	 * @param progress
	 * @param isUnzipped
	 * @return the data downloaded
	 * @throws IOException
	 */
	protected static DownloadData execute(final DefaultHttpClient client, final String url, final StreamUtil.BytePassProgress progress, final boolean isUnzipped) throws IOException {
		Log.d("AbstractDownloadTask", ".execute(...) url="+url);

		final HttpRequestBase request = new HttpGet(url);

		request.addHeader("Accept-Encoding", "gzip");
		HttpResponse response;
		HttpEntity entity;
		// When isUnzipped is set a Range header is always sent. Example: 1000 bytes already read
		// on a resumable download gives "bytes=1000-".
		if (isUnzipped) {
			if (progress.getProgressed() > 0 && progress.isResumeable()) {
				// Start the download at a higher position.
				request.addHeader("Range", "bytes=" + progress.getProgressed() + "-");
      }
      else {
				// We have to indicate, that we know to resume a download.
				request.addHeader("Range", "bytes=0-");
      }
		}
		else if (progress.getProgressed() > 0) {
      // This download cannot resume from a partial position, so null is returned before any
      // request is sent.
      return null;
    }
		// The client is locked while it executes, so only one request runs on it at a time.
		synchronized (client) {
			response = client.execute(request);
		}
		entity = response.getEntity();
		if (response.containsHeader("Content-Encoding") && response.getFirstHeader("Content-Encoding").getValue().equals("gzip")) {
			// For a gzip body the Content-Length counts compressed bytes, so it is not stored as
			// the progress length.
			if (computeContentLength(response, entity, progress, true)) {
        try {
          return new DownloadData(request, response, new GZIPInputStream(entity.getContent()));
        }
        catch (final IOException e) {
          // Aborting the request here returns its connection before the exception goes up to the
          // caller.
          request.abort();
          throw e;
        }
      }
		}
		else {
			if (computeContentLength(response, entity, progress, false)) {
        return new DownloadData(request, response, entity.getContent());
      }
		}
		// no body: the connection goes back to the client, which serves one at a time
		request.abort();
		// Reached only when the server reported a body length of zero.
		return null;
	}

	/**
	 * Compute the content length
	 * @param response
	 * @param entity
	 * @param progress
	 * @param isZipped
	 * @return TRUE if the content length is correctly computed
	 */
	protected static boolean computeContentLength(final HttpResponse response, final HttpEntity entity, final StreamUtil.BytePassProgress progress, final boolean isZipped) {
		// Status 206 means the server honoured the Range header, so a later request may resume
		// from the current position.
		if (response.getStatusLine().getStatusCode() == 206) {
			progress.setResumeable(true);
		}
		else {
			progress.setResumeable(false);
		}
		// Returns -1 when the length is unknown; progress keeps its previous length in that case.
		final long len = entity.getContentLength();
		if (len >= 0) {
			if (!isZipped) {
				progress.setLength(len);
      }
			if (len == 0) {
        return false;
      }
		}
		return true;
	}

	@Override
	public int getProgressInPercent() {
		final long len = progress.getLength();
		// Example: 500 of 2000 bytes gives 25. Multiplying by 100L keeps the product in long range
		// for large files.
		if (len < 0) {
			return -1;
		}
		else if (len == 0) {
      return 100;
		}
		else {
			return (int) (progress.getProgressed() * 100L / len);
		}
	}

	/**
	 * Stop the download process.
	 *
	 * This will first set the status of this task to {@link DownloadTaskStatus#ABORTED}.
	 * It will then abort by calling the abort method of download request.
	 * This will call {@link DownloadService#removeTask(IDownloadTaskPrivate)} method, too, to
	 * remove the task from download manager.
	 */
	@Override
	public void abort() {
		// Only the call that moves the status to ABORTED goes further. Calling abort on a DONE or
		// already aborted task does nothing.
		if (setStatus(DownloadTaskStatus.ABORTED)) {
			progress.abort();
			// Abort will not do anything until we get an interrupt, since we are in a stream read!
			// Use throws in separate thread to equip that.
			if (downloadData != null) {
				new Thread("Download Task Abort") {
					@Override
					public void run() {
						final DownloadData dd = downloadData;
						if (dd != null && !dd.request.isAborted()) {
              dd.request.abort();
            }
					}
				}.start();
			}
			if (service != null) {
				// removeTask also sets this task's service to null when the task was still queued.
				service.removeTask(this);
			}
		}
	}

	@Override
	public Object getData() {
		return data;
	}

	@Override
	public void setData(final Object data) {
		this.data = data;
	}

	@Override
	public DownloadService getService() {
		return service;
	}

	@Override
	public void setService(final DownloadService service) {
		this.service = service;
	}

	@Override
	public String getFinishingMessage() {
		return finishingMessage;
	}

	@Override
	public void setFinishingMessage(final String message) {
		finishingMessage = message;
	}

	@Override
	public void markFailed() {
		// Uses the same transition as abort, but cancels no request, leaves progress running and
		// does not remove the task from its service.
		setStatus(DownloadTaskStatus.ABORTED);
	}

	@Override
	public void setUnZipProgressPercent(final int percent) {
		unzipProgressPercent = percent;
	}

	@Override
	public int getUnZipProgressPercent() {
		return unzipProgressPercent;
	}

	@Override
	public abstract Object getResult();

}
