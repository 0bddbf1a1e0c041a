/*
 * An OutputStream that unpacks a zip archive while its bytes are still arriving. Each write adds
 * the bytes to a growing buffer that a ZipInputStream reads from. pump() then extracts as far as
 * the buffered bytes allow, writing files into a temp directory that is created for the first
 * entry. The current entry, its open file stream and its remaining byte count carry over between
 * calls, so one entry can span many writes. close() moves the temp directory to the destination,
 * or deletes it and throws if an entry is still unfinished; a failed write also deletes it.
 */
package de.evlator.base.util;

import de.evlator.engine.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipExtractOutputStream extends OutputStream
{
	private GrowingByteArrayInputStream bufferinput;
	private byte[] buffer;
	private ZipInputStream zipinput;
	private ZipEntry entry;
	/**
	 * Bytes of the current entry still to be copied, taken from its header; -1 means the size is
	 * unknown, and copying then runs until the entry reports its end.
	 */
	private long remaining;
	private FileOutputStream output;
	private File tmpPath;
	private File outPath;

	/**
	 * aPath is only the final destination; nothing is created on disk until the first entry is
	 * read.
	 */
	public ZipExtractOutputStream(File aPath)
	{
		buffer = new byte[32768];
		bufferinput = new GrowingByteArrayInputStream();
		zipinput = new ZipInputStream(bufferinput);
		outPath = aPath;
	}

	/**
	 * tmpPath is set to null after the delete, so a second call does nothing.
	 */
	public synchronized void cleanup()
	{
		if (tmpPath != null)
		{
			FileManager.deleteRecursive(tmpPath);
			tmpPath = null;
		}
	}
	
	public void flush() throws IOException
	{
		pump();
	}

	public void write(byte[] buf) throws IOException
	{
		write(buf, 0, buf.length);
	}

	public void write(byte[] buf, int offset, int len) throws IOException
	{
		try
		{
			bufferinput.write(buf, offset, len);
			pump();
		}
		catch (IOException e)
		{
			Log.e(this, e);
			cleanup();
			throw e;
		}
	}

	public void write(int b) throws IOException
	{
		try
		{
			bufferinput.write(b);
			pump();
		}
		catch (IOException e)
		{
			Log.e(this, e);
			cleanup();
			throw e;
		}
	}

	public void close() throws IOException
	{
		super.close();

		// An entry still open means the archive ended early: drop the partial tree and report it.
		if (entry != null)
		{
			if (output != null)
			{
				output.close();
			}
			cleanup();
			throw new IOException("archive ended inside an entry");
		}

		// tmpPath is still null if no entry was ever read, so an empty archive moves nothing.
		if (tmpPath != null)
		{
			if (!FileManager.move(tmpPath, outPath)) {
				throw new IOException("failed to move temp directory to destination");
			}

			tmpPath = null;
		}
	}

	public File getOutPath()
	{
		return outPath;
	}

	public File getTmpPath()
	{
		return tmpPath;
	}

	/**
	 * Runs on every write and flush and advances as far as the buffered bytes allow; a break
	 * leaves entry, output and remaining set so the next call continues the same file.
	 */
	private void pump() throws IOException
	{
		int l;

		while (bufferinput.available() > 0)
		{
			if (entry == null)
			{
				entry = zipinput.getNextEntry();
				// No further entry header could be read, so pumping stops with no entry open.
				if (entry == null)
				{
					return;
				}

				// create temp directory
				if (tmpPath == null)
				{
					tmpPath = FileManager.getInstance().createTempDirectory();
				}

				File f = new File(tmpPath, entry.getName());

				// reject entries that would end up outside the temp directory
				String aBase = tmpPath.getCanonicalPath();
				String aTarget = f.getCanonicalPath();
				// With base /t/x, entry "../y" resolves to /t/y and is rejected; adding the
				// separator keeps a sibling such as /t/x2 from passing the prefix test.
				if (!aTarget.equals(aBase) && !aTarget.startsWith(aBase + File.separator)) {
					throw new IOException("invalid entry path");
				}

				if (entry.isDirectory())
				{
					if (!FileManager.mkdir(f)) {
						throw new IOException();
					}
					zipinput.closeEntry();
					entry = null;
					continue;
				}
				else
				{
					if (!FileManager.mkdir(f.getParentFile())) {
						throw new IOException();
					}
					output = new FileOutputStream(f);
					remaining = entry.getSize();
				}
			}

			// copy rest of current file
			while (remaining > 0 || remaining == -1)
			{
				l = zipinput.read(buffer);
				if (l > 0)
				{
					output.write(buffer, 0, l);
					if (remaining != -1)
					{
						remaining -= l;
					}
				}
				else if (l > 0 || remaining >= 0 || l == 0 && remaining == -1)
				{ // need more data
					break;
				}
				else if (l == -1 && remaining == -1)
				{
					remaining = 0;
				}
				else
				{ // invalid!
					throw new IOException();
				}
			}

			// need more
			if (remaining != 0)
			{
				break;
			}

			// seems like this file is completed
			output.close();

			// skip zipfile entry trailer
			if (zipinput.read(buffer, 0, buffer.length) != -1)
			{
				throw new IOException("unexpected!");
			}

			zipinput.closeEntry();
			entry = null;
		}
	}
}
