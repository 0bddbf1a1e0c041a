package de.evlator.base.net.download;

/**
 * Routes each status change to one hook. Every hook is empty by default, so a subclass overrides
 * only the events it needs.
 */
public abstract class DownloadTaskCallbackAdapter implements IDownloadTaskCallback {

  /**
   * This will call all "abstract" sub methods. In other words you should override those
   * sub methods to get some events.
   * @see IDownloadTaskCallback#onStatusChange(IDownloadTask)
   * @see #onPending(IDownloadTask)
   * @see #onRunning(IDownloadTask)
   * @see #onAborted(IDownloadTask)
   * @see #onFinishing(IDownloadTask)
   * @see #onDone(IDownloadTask)
   */
  @Override
  public final void onStatusChange(final IDownloadTask task) {
    // Final, so this dispatch cannot be bypassed. NONE is never reached through setStatus, and any
    // unmatched status throws.
    switch (task.getStatus()) {
      case ABORTED:
        onAborted(task);
        break;

      case DONE:
        onDone(task);
        break;

      case PENDING:
        onPending(task);
        break;

      case RUNNING:
        onRunning(task);
        break;

      case FINISHING:
        onFinishing(task);
        break;

      default:
        throw new UnsupportedOperationException();
    }
  }

  public void onPending(final IDownloadTask task) {
  }

  public void onRunning(final IDownloadTask task) {
  }

  public void onAborted(final IDownloadTask task) {
  }

  public void onFinishing(final IDownloadTask task) {
  }

  public void onDone(final IDownloadTask task) {
  }

}
