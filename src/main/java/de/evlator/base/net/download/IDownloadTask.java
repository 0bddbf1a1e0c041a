package de.evlator.base.net.download;

import java.io.IOException;

/**
 * Read-only view of a download task for callers; the state-changing methods live in
 * IDownloadTaskPrivate.
 */
public interface IDownloadTask
{

	/**
	 * Get the status of this task
	 * 
	 * @return Status
	 */
	public DownloadTaskStatus getStatus();

	/**
	 * Get the URL used for this download
	 * 
	 * @return URL
	 */
	public String getURL();

	/**
	 * Is the download still pending?
	 * 
	 * @return <code>true</code> if still pending, <code>false</code> otherwise
	 */
	public boolean isPending();

	/**
	 * Is the download running?
	 * 
	 * @return <code>true</code> if currently running, <code>false</code> otherwise
	 */
	public boolean isRunning();

	/**
	 * Is the download finishing?
	 * 
	 * @return <code>true</code> if finishing, <code>false</code> otherwise
	 */
	public boolean isFinishing();

	/**
	 * Is the job aborted?
	 * 
	 * @return <code>true</code> if aborted, <code>false</code> otherwise
	 */
	public boolean isAborted();

	/**
	 * Is the job completed?
	 * 
	 * @return <code>true</code> if completed, <code>false</code> otherwise
	 */
	public boolean isDone();

	/**
	 * Get the associated {@link IOException} if the download job encountered a problem
	 * 
	 * @return {@link IOException} or <code>null</code>
	 */
	public IOException getIOException();

	/**
	 * Get the progress of the download in percent
	 * 
	 * @return Progress in percent
	 */
	public int getProgressInPercent();

	/**
	 * Do whatever is necessary to abort the download job
	 */
	public void abort();

	/**
	 * Get the data associated with this download
	 * 
	 * @return The associated data
	 */
	public Object getData();

	/**
	 * Set the data associated with this download
	 * 
	 * @param pData
	 *            The data
	 */
	public void setData(Object pData);

	/**
	 * Get the result data
	 * 
	 * @return Object|String|OutputStream
	 */
	public Object getResult();

	/**
	 * Add a status callback
	 * 
	 * @param pCallback
	 *            The callback to add
	 * @return <code>true</code> if the callback has been added, <code>false</code> otherwise
	 */
	public boolean addCallback(IDownloadTaskCallback pCallback);

	/**
	 * Remove a status callback
	 * 
	 * @param pCallback
	 *            The callback to remove
	 * @return <code>true</code> if the callback has been removed, <code>false</code> otherwise
	 */
	public boolean removeCallback(IDownloadTaskCallback pCallback);

	/**
	 * Get the download service that is running the download task
	 * 
	 * @return Service object
	 */
	public DownloadService getService();

	/**
	 * Get the currently set finishing message
	 * 
	 * @return A info message or <code>null</code>
	 */
	public String getFinishingMessage();

	/**
	 * Set the finishing message
	 * 
	 * @param pMessage
	 *            The message
	 */
	public void setFinishingMessage(String pMessage);

	/**
	 * Mark the download task as failed
	 */
	public void markFailed();

	/**
	 * Get unzip progress
	 * 
	 * @return progress in percent
	 */
	public int getUnZipProgressPercent();

	/**
	 * Set unzip progress
	 * 
	 * @param unZipProgress
	 *            unzip progress in percent
	 */
	public void setUnZipProgressPercent(int unZipProgress);

}
