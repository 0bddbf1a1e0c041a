/*
 * Downloads a URL into a file through a DelayedFileOutputStream and the stream download logic.
 * After every run the stream is closed, and the file is deleted if the task did not reach DONE.
 */
package de.evlator.base.net.download;

import de.evlator.base.util.DelayedFileOutputStream;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.http.impl.client.DefaultHttpClient;

public class FileDownloadTask
extends
	StreamDownloadTask
{

	private File aFile;

	public FileDownloadTask(String aURL, File file) throws FileNotFoundException
	{
		this(aURL, file, null);
		aFile = file;
	}

	public FileDownloadTask(String aURL, File file, Object data) throws FileNotFoundException
	{
		super(aURL, new DelayedFileOutputStream(file), data);
		aFile = file;
	}

	@Override
	public void download(DefaultHttpClient pClient) throws IOException
	{
		try
		{
			super.download(pClient);
		}
		finally
		{
			try
			{
				// The inner finally deletes a partial file even when closing the stream throws.
				output.close();
			}
			finally
			{
				// delete the file, if the task has failed
				if (!isDone() && aFile.exists()) aFile.delete();
			}
		}
	}

	public File getFile()
	{
		return aFile;
	}

}
