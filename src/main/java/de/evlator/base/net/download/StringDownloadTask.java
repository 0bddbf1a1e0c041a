/*
 * Downloads a URL fully into a String through the inherited execute and StreamUtil.getContent,
 * with no resuming. It sets DONE when progress reached its end, and ABORTED otherwise or when
 * anything throws.
 */
package de.evlator.base.net.download;

import de.evlator.base.util.StreamUtil;

import java.io.IOException;

import org.apache.http.impl.client.DefaultHttpClient;

public class StringDownloadTask
extends
	AbstractDownloadTask
{

	/**
	 * Stays null until download reads a body or execute returns no call.
	 */
	private String result;

	public StringDownloadTask(String aURL)
	{
		super(aURL);
	}

	@Override
	public void download(DefaultHttpClient aClient) throws IOException
	{
		boolean aFinished = false;
		try
		{
			synchronized (this)
			{
				downloadData = execute(aClient, url, progress, false);
			}

			// try to send request
			if (downloadData != null)
			{
				try
				{
					result = StreamUtil.getContent(downloadData.input, progress);
				}
				finally
				{
					// always finish/close the HTTP GET call
					if (!downloadData.request.isAborted())
					{
						downloadData.input.close();
						downloadData.response.getEntity().consumeContent();
					}
				}
			}
			else
			{
				// With no call from execute, the result is the empty string, and the status
				// depends only on progress.isEnd().
				result = "";
			}

			// mark status depending on progress
			if (progress.isEnd())
			{
				setStatus(DownloadTaskStatus.DONE);
			}
			else
			{
				setStatus(DownloadTaskStatus.ABORTED);
			}
			aFinished = true;
		}
		finally
		{
			// check for abort
			if (!aFinished) setStatus(DownloadTaskStatus.ABORTED);
			synchronized (this)
			{
				downloadData = null;
			}
		}
	}

	@Override
	public String getResult()
	{
		return result;
	}

}
