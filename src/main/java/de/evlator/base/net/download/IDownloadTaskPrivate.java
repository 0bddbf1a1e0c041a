package de.evlator.base.net.download;

import java.io.IOException;

import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Package-internal operations that only the download service and the task classes use to drive a
 * task.
 */
interface IDownloadTaskPrivate
extends
	IDownloadTask
{

	/**
	 * Run the download task with the given HTTP client
	 * 
	 * @param pClient
	 *            HTTP client used
	 * @throws java.io.IOException
	 *             If anything wrong happens
	 */
	public void download(DefaultHttpClient pClient) throws IOException;

	/**
	 * Set a new status
	 * 
	 * @param pStatus
	 *            The new status
	 * @return <code>true</code> if the status has changed
	 */
	public boolean setStatus(DownloadTaskStatus pStatus);

	/**
	 * Set an I/O exception if an error occurred
	 * 
	 * @param e
	 *            The exception
	 */
	public void setIOException(IOException e);

	/**
	 * Set the download service that owns the task
	 * 
	 * @param aService
	 *            The service
	 */
	public void setService(DownloadService aService);

}
