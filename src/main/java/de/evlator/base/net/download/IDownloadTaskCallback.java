package de.evlator.base.net.download;

public interface IDownloadTaskCallback
{

	/**
	 * Shared zero-length array, so code can return an empty array instead of allocating one each
	 * time.
	 */
	public static final IDownloadTaskCallback[] EMPTY = new IDownloadTaskCallback[0];

	/**
	 * Called whenever the download status changes
	 * 
	 * @param pTask
	 *            The download task that caused the status change
	 */
	public void onStatusChange(IDownloadTask pTask);

}
