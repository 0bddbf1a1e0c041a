/*
 * Downloads a URL into an OutputStream. When the stream is truncatable and the network is still
 * up, it resumes after dropped transfers. Each loop pass runs the inherited execute, accepts only
 * a 200 or 206 reply, trims the output to the bytes already received and pumps the body in while
 * updating progress. A pass either sets aTruncate to retry, or ends as DONE when progress reached
 * its end and as ABORTED otherwise.
 */
package de.evlator.base.net.download;

import de.evlator.base.net.NetworkStatusTracker;
import de.evlator.base.util.ITruncateable;
import de.evlator.base.util.StreamUtil;
import de.evlator.engine.util.Log;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;

import org.apache.http.HttpStatus;
import org.apache.http.impl.client.DefaultHttpClient;

public class StreamDownloadTask
extends
	AbstractDownloadTask
{

	protected final OutputStream output;

	public StreamDownloadTask(String aURL, OutputStream output)
	{
		this(aURL, output, null);
	}

	public StreamDownloadTask(String aURL, OutputStream output, Object data)
	{
		super(aURL, data);
		this.output = output;
	}

	@Override
	public void download(DefaultHttpClient aClient) throws IOException
	{
		final boolean truncatable = output instanceof ITruncateable;
		boolean aTruncate = true;
		boolean aFinished = false;

		while (aTruncate)
		{
			aTruncate = false;
			try
			{
				synchronized (this)
				{
					downloadData = execute(aClient, url, progress, truncatable);
				}

				// try to send request
				if (downloadData != null)
				{
					boolean aCompleted = false;
					try
					{
						final int aStatus = downloadData.response.getStatusLine().getStatusCode();
						if (aStatus == HttpStatus.SC_PARTIAL_CONTENT || aStatus == HttpStatus.SC_OK)
						{
							// On a resume, the output is moved and cut to the received count, so
							// after a drop at 40000 bytes the new body is written from byte 40000
							// on. If either call returns false, the request is aborted and the
							// pass returns without completing, which ends as ABORTED.
							if (!truncatable || (((ITruncateable) output).seek(progress.getProgressed()) && ((ITruncateable) output).truncate(progress.getProgressed())))
							{
								StreamUtil.pump(downloadData.input, output, progress);
								if (progress.isAborted() || downloadData.request.isAborted() || progress.isEnd())
								{
									aCompleted = true;
								}
								else if (truncatable)
								{
									// The pump stopped with neither an abort nor the end reached,
									// so the stream broke off. Only a truncatable output with the
									// network up is retried. Otherwise the pass counts as
									// completed and then ends ABORTED, because progress is not at
									// its end.
									if (NetworkStatusTracker.isNetworkUp(DownloadService.getCurrentInstance().getContext()))
									{
										// try to continue...
										aTruncate = true;
									}
									else
									{
										aCompleted = true;
									}
								}
							}
							else
							{
								downloadData.request.abort();
							}
						}
						else
						{
							Log.e(this, downloadData.response.getStatusLine().toString() + "\n" + url);
							downloadData.request.abort();
							setStatus(DownloadTaskStatus.ABORTED);
							aCompleted = true;
						}
					}
					catch (IOException e)
					{
						Log.e(this, e);
						// continue downloading after an interrupted transfer while the network is up
						if (!downloadData.request.isAborted() && e instanceof InterruptedIOException && NetworkStatusTracker.isNetworkUp(DownloadService.getCurrentInstance().getContext()))
						{
							// try to continue...
							aTruncate = true;
						}
						else throw e;
					}
					finally
					{
						// finish/close the HTTP GET call unless the download is retried
						if (!aTruncate && !downloadData.request.isAborted())
						{
							downloadData.response.getEntity().consumeContent();
							downloadData.input.close();
						}
					}

					// retry without closing the current call
					if (aTruncate) continue;

					// incomplete download, mark as aborted
					if (!aCompleted) return;

					output.flush();
				}

				// mark status depending on progress
				if (progress.isEnd())
				{
					setStatus(DownloadTaskStatus.FINISHING);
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
				// If aFinished is still false here, an early return or an exception is under way,
				// so the task is marked ABORTED. During a retry, downloadData is kept until the
				// next execute replaces it.
				if (!aTruncate)
				{
					// check for abort
					if (!aFinished) setStatus(DownloadTaskStatus.ABORTED);
					synchronized (this)
					{
						downloadData = null;
					}
				}
			}
		}
	}

	@Override
	public OutputStream getResult()
	{
		return output;
	}

}
