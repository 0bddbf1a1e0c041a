/*
 * Reaches MediaPlayer metadata through reflection, so the engine runs whether or not the platform
 * exposes these members. Static initializers read two boolean constants from MediaPlayer and three
 * int constants from android.media.Metadata once. A failed lookup is logged and falls back to
 * false or -1. __MediaPlayer_getMetaData calls getMetadata reflectively and wraps a non-null
 * result in an instance. That instance's has and getBoolean forward an int key to the wrapped
 * object and answer false on any failure, and callers can pass the int constants read here as
 * those keys.
 */
package de.evlator.engine.widget;

import android.media.MediaPlayer;

import de.evlator.engine.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/*package*/ class MetaDataHack
{
	//
	// static
	//

	/*package*/ static final boolean __MediaPlayer_BYPASS_METADATA_FILTER;
	/*package*/ static final boolean __MediaPlayer_METADATA_ALL;

	/**
	 * Reads MediaPlayer.BYPASS_METADATA_FILTER through getField, which finds only public fields;
	 * any lookup or access failure is logged and leaves the flag false.
	 */
	static
	{
		boolean			lFound;

		lFound = false;
		try
		{
			Field			lField;

			lField = MediaPlayer.class.getField("BYPASS_METADATA_FILTER");
			// The null receiver reads a static field; the value is cast to Boolean and unboxed.
			lFound = Boolean.class.cast(lField.get(null)).booleanValue();
		}
		catch (NoSuchFieldException e)
		{
			Log.e(MetaDataHack.class, e);
		}
		catch (IllegalArgumentException e)
		{
			Log.e(MetaDataHack.class, e);
		}
		catch (IllegalAccessException e)
		{
			Log.e(MetaDataHack.class, e);
		}

		// Assigned once after the try so the final field is definitely assigned on every path,
		// including each catch.
		__MediaPlayer_BYPASS_METADATA_FILTER = lFound;
	}

	/**
	 * Same pattern for MediaPlayer.METADATA_ALL, defaulting to false.
	 */
	static
	{
		boolean			lFound;

		lFound = false;
		try
		{
			Field			lField;

			lField = MediaPlayer.class.getField("METADATA_ALL");
			lFound = Boolean.class.cast(lField.get(null)).booleanValue();
		}
		catch (NoSuchFieldException e)
		{
			Log.e(MetaDataHack.class, e);
		}
		catch (IllegalArgumentException e)
		{
			Log.e(MetaDataHack.class, e);
		}
		catch (IllegalAccessException e)
		{
			Log.e(MetaDataHack.class, e);
		}

		__MediaPlayer_METADATA_ALL = lFound;
	}

	/*package*/ static MetaDataHack __MediaPlayer_getMetaData(MediaPlayer lMediaPlayer, boolean pUpdateOnly, boolean pApplyFilter)
	{
		Object			lMetaData;

		lMetaData = null;
		try
		{
			Method			lMethod;

			// The method is looked up again on every call rather than cached; the two boolean
			// arguments are autoboxed into the Object array handed to invoke.
			lMethod = MediaPlayer.class.getMethod("getMetadata", new Class[] { boolean.class, boolean.class } );
			lMetaData = lMethod.invoke(lMediaPlayer, new Object[] { pUpdateOnly, pApplyFilter } );
		}
		catch (NoSuchMethodException e)
		{
			Log.e(MetaDataHack.class, e);
		}
		catch (IllegalArgumentException e)
		{
			Log.e(MetaDataHack.class, e);
		}
		catch (IllegalAccessException e)
		{
			Log.e(MetaDataHack.class, e);
		}
		catch (InvocationTargetException e)
		{
			Log.e(MetaDataHack.class, e);
		}

		// Yields null when the method is missing, the call throws, or getMetadata itself returns
		// null, so callers must check before using has or getBoolean.
		return lMetaData!=null ? new MetaDataHack(lMetaData) : null;
	}

	static final int __Metadata_PAUSE_AVAILABLE;
	static final int __Metadata_SEEK_BACKWARD_AVAILABLE;
	static final int __Metadata_SEEK_FORWARD_AVAILABLE;

	/**
	 * Loads android.media.Metadata by name through this class's loader, then reads three public
	 * int constants from it; each stays -1 when the class or its field can't be found or read.
	 */
	static
	{
		int				lFound;
		Class			lMetadataClass;

		lMetadataClass = null;
		try
		{
			lMetadataClass = MetaDataHack.class.getClassLoader().loadClass("android.media.Metadata");
		}
		catch (ClassNotFoundException e)
		{
			Log.e(MetaDataHack.class, e);
		}

		// Reset before each lookup because lFound is reused; without it a failed lookup would
		// inherit the previous constant's value.
		lFound = -1;
		try
		{
			if (lMetadataClass!=null)
			{
				Field			lField;

				lField = lMetadataClass.getField("PAUSE_AVAILABLE");
				lFound = Integer.class.cast(lField.get(null)).intValue();
			}
		}
		catch (NoSuchFieldException e)
		{
			Log.e(MetaDataHack.class, e);
		}
		catch (IllegalArgumentException e)
		{
			Log.e(MetaDataHack.class, e);
		}
		catch (IllegalAccessException e)
		{
			Log.e(MetaDataHack.class, e);
		}

		__Metadata_PAUSE_AVAILABLE = lFound;

		lFound = -1;
		try
		{
			if (lMetadataClass!=null)
			{
				Field			lField;

				lField = lMetadataClass.getField("SEEK_BACKWARD_AVAILABLE");
				lFound = Integer.class.cast(lField.get(null)).intValue();
			}
		}
		catch (NoSuchFieldException e)
		{
			Log.e(MetaDataHack.class, e);
		}
		catch (IllegalArgumentException e)
		{
			Log.e(MetaDataHack.class, e);
		}
		catch (IllegalAccessException e)
		{
			Log.e(MetaDataHack.class, e);
		}

		__Metadata_SEEK_BACKWARD_AVAILABLE = lFound;

		lFound = -1;
		try
		{
			if (lMetadataClass!=null)
			{
				Field			lField;

				lField = lMetadataClass.getField("SEEK_FORWARD_AVAILABLE");
				lFound = Integer.class.cast(lField.get(null)).intValue();
			}
		}
		catch (NoSuchFieldException e)
		{
			Log.e(MetaDataHack.class, e);
		}
		catch (IllegalArgumentException e)
		{
			Log.e(MetaDataHack.class, e);
		}
		catch (IllegalAccessException e)
		{
			Log.e(MetaDataHack.class, e);
		}

		__Metadata_SEEK_FORWARD_AVAILABLE = lFound;
	}

	//
	// members
	//

	private Object aObject;
	/**
	 * Resolved once in the constructor against the wrapped object; each stays null if that
	 * object's class lacks the public method.
	 */
	private Method aMethodHas;
	private Method aMethodGetBoolean;

	// ==========================================================================
	// constructor
	// ==========================================================================

	private MetaDataHack(Object lObject)
	{
		aObject = lObject;

		try
		{
			// getMethod searches the runtime class of whatever getMetadata returned, not a fixed
			// type.
			aMethodHas = aObject.getClass().getMethod("has", new Class[] { int.class } );
		}
		catch (NoSuchMethodException e)
		{
			Log.e(this, e);
		}
		try
		{
			aMethodGetBoolean = aObject.getClass().getMethod("getBoolean", new Class[] { int.class } );
		}
		catch (NoSuchMethodException e)
		{
			Log.e(this, e);
		}
	}

	// ==========================================================================
	// methods
	// ==========================================================================

	boolean has(int pId)
	{
		Object			lHas;

		// Without a resolved method the call is skipped and false is returned.
		if (aMethodHas!=null)
		{
			try
			{
				lHas = aMethodHas.invoke(aObject, new Object[]{ Integer.valueOf(pId) } );
				// Only an exact Boolean result is unboxed; null, any other type, and any exception
				// from invoke all end in false.
				if (lHas!=null && (Boolean.class==lHas.getClass()))
				{
					return Boolean.class.cast(lHas).booleanValue();
				}
			}
			catch (Throwable e)
			{
				Log.e(this, e);
			}
		}

		return false;
	}

	/**
	 * Works like has but forwards to getBoolean(int); false can mean either a false value or a
	 * failed read, and the two aren't told apart.
	 */
	boolean getBoolean(int pId)
	{
		Object			lHas;

		if (aMethodGetBoolean!=null)
		{
			try
			{
				lHas = aMethodGetBoolean.invoke(aObject, new Object[]{ Integer.valueOf(pId) } );
				if (lHas!=null && (Boolean.class==lHas.getClass()))
				{
					return Boolean.class.cast(lHas).booleanValue();
				}
			}
			catch (Throwable e)
			{
				Log.e(this, e);
			}
		}

		return false;
	}
}
