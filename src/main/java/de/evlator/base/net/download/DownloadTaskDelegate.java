/*
 * Wraps another private download task and passes every call through to it, except the two
 * unzip-progress methods, which report 0 and ignore writes. The only added behaviour is in
 * download: once the wrapped download returns or throws, one thread waiting on this delegate's
 * monitor is woken, so it can resume when the run has ended.
 */
package de.evlator.base.net.download;

import java.io.IOException;

import org.apache.http.impl.client.DefaultHttpClient;

class DownloadTaskDelegate
implements
	IDownloadTaskPrivate
{

	protected IDownloadTaskPrivate real;

	public DownloadTaskDelegate(IDownloadTaskPrivate real)
	{
		super();
		this.real = real;
	}

	public void download(DefaultHttpClient client) throws IOException
	{
		try
		{
			real.download(client);
		}
		finally
		{
			// This runs in finally, so a waiter is woken whether the download succeeds or throws.
			// notify wakes at most one thread, and only threads waiting on this delegate, not on
			// the wrapped task.
			synchronized (this)
			{
				notify();
			}
		}
	}

	public DownloadTaskStatus getStatus()
	{
		return real.getStatus();
	}

	public boolean setStatus(DownloadTaskStatus status)
	{
		return real.setStatus(status);
	}

	public String getURL()
	{
		return real.getURL();
	}

	public boolean isPending()
	{
		return real.isPending();
	}

	public boolean isRunning()
	{
		return real.isRunning();
	}

	public boolean isFinishing()
	{
		return real.isFinishing();
	}

	public boolean isAborted()
	{
		return real.isAborted();
	}

	public boolean isDone()
	{
		return real.isDone();
	}

	public IOException getIOException()
	{
		return real.getIOException();
	}

	public void setIOException(IOException e)
	{
		real.setIOException(e);
	}

	public boolean addCallback(IDownloadTaskCallback aCallback)
	{
		return real.addCallback(aCallback);
	}

	public boolean removeCallback(IDownloadTaskCallback aCallback)
	{
		return real.removeCallback(aCallback);
	}

	public int getProgressInPercent()
	{
		return real.getProgressInPercent();
	}

	public void abort()
	{
		real.abort();
	}

	public Object getData()
	{
		return real.getData();
	}

	public void setData(Object data)
	{
		real.setData(data);
	}

	public Object getResult()
	{
		return real.getResult();
	}

	public DownloadService getService()
	{
		return real.getService();
	}

	public void setService(DownloadService service)
	{
		real.setService(service);
	}

	public String getFinishingMessage()
	{
		return real.getFinishingMessage();
	}

	public void setFinishingMessage(String finishingMessage)
	{
		real.setFinishingMessage(finishingMessage);
	}

	public void markFailed()
	{
		real.markFailed();
	}

	/**
	 * This is not forwarded: unzip progress reads as 0 whatever the wrapped task holds, and the
	 * setter below discards its value.
	 */
	public int getUnZipProgressPercent()
	{
		return 0;
	}

	public void setUnZipProgressPercent(int unZipProgress)
	{
		// empty...
	}

}
