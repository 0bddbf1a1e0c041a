/*
 * An Application subclass that holds one Bitmap for other components to pick up, finds itself from
 * any Context, copies a directory tree, and supplies an empty base for activity lifecycle
 * callbacks.
 */
package de.evlator.engine.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class EngineApplication extends Application
{
	private static final boolean DUMP_DATA = false;

	private Bitmap aImage;

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	/**
	 * Copies files recursively and overwrites files of the same name. A target directory is made
	 * only when a file is copied into it, so empty source directories produce nothing. A null
	 * listing counts as empty.
	 */
	private static void dumpData(File aInputPath, File aOutputPath) throws IOException
	{
		File[] aFiles = aInputPath.listFiles();
		for (File aFile : aFiles == null ? new File[0] : aFiles)
		{
			if (aFile.isDirectory())
			{
				dumpData(aFile, new File(aOutputPath, aFile.getName()));
			}
			else
			{
				if (!aOutputPath.exists())
				{
					if (!aOutputPath.mkdirs()) {
						throw new IOException("failed to create target dir " + aOutputPath);
					}
				}

				FileInputStream aSource = new FileInputStream(aFile);
				FileOutputStream aDest = new FileOutputStream(new File(aOutputPath, aFile.getName()));

				FileChannel aInput = aSource.getChannel();
				FileChannel aOutput = aDest.getChannel();

				// Copies from position 0 of the target up to the source's full size.
				aOutput.transferFrom(aInput, 0, aInput.size());

				aInput.close();
				aOutput.close();

				aSource.close();
				aDest.close();
			}
		}
	}

	/**
	 * Returns the stored bitmap without clearing it, so it stays here and is recycled by the next
	 * putImage.
	 */
	public Bitmap takeImage()
	{
		return aImage;
	}

	/**
	 * The previous bitmap is recycled before it is replaced, so a caller still holding it from
	 * takeImage must not draw it afterwards.
	 */
	public void putImage(Bitmap aImage)
	{
		if (this.aImage != null)
		{
			this.aImage.recycle();
		}
		this.aImage = aImage;
	}

	/**
	 * Returns the context itself, else its application context; returns null when neither is an
	 * EngineApplication.
	 */
	public static EngineApplication getApplication(Context aContext)
	{
		if (aContext instanceof EngineApplication)
		{
			return (EngineApplication)aContext;
		}

		aContext = aContext.getApplicationContext();

		return aContext instanceof EngineApplication ? (EngineApplication)aContext
				: null;
	}

	/**
	 * Each callback is empty, so subclasses override only the ones they need.
	 */
	public static abstract class ActivityLifecycleCallbacksAdapter implements ActivityLifecycleCallbacks
	{

		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState)
		{
		}

		@Override
		public void onActivityStarted(Activity activity)
		{
		}

		@Override
		public void onActivityResumed(Activity activity)
		{
		}

		@Override
		public void onActivityPaused(Activity activity)
		{
		}

		@Override
		public void onActivityStopped(Activity activity)
		{
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState)
		{
		}

		@Override
		public void onActivityDestroyed(Activity activity)
		{
		}

	}

}
