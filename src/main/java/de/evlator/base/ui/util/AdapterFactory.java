/*
 * Finds an AdapterFactory subclass by reflection from a list of candidate class names built from
 * the app package, and caches the outcome per candidate name in a shared static map. The found
 * class must have a public static getInstance(Context) that returns the factory. Callers then ask
 * that factory for adapters by method name through getAdapter, which invokes a public method of
 * that name on the subclass.
 */
package de.evlator.base.ui.util;

import android.content.Context;
import android.widget.Adapter;

import de.evlator.engine.util.Log;

import java.lang.reflect.Method;
import java.util.HashMap;

public abstract class AdapterFactory {

	/**
	 * Keyed by candidate class name. A null value records a failed lookup, so a later call whose
	 * candidates hit that name returns null without retrying.
	 */
	private static final HashMap<String, AdapterFactory> mCache = new HashMap<String, AdapterFactory>();

	public static AdapterFactory getInstance(final Context context) {
		return getInstance(context, null);
	}

	public static AdapterFactory getInstance(final Context context, final String name) {
		final String[] probes;
		if (name == null || name.length() == 0) {
			// lookup default adapter factory
			final String[] items = context.getPackageName().split("\\.");
			// For package a.b.c the probes run from most specific to least:
			// a.b.c.model.AdapterFactory, then a.b.c.AdapterFactory, then
			// a.b.model.AdapterFactory, and so on down to a.AdapterFactory.
			probes = new String[items.length * 2];
			for (int i = items.length - 1, j = 0; i >= 0; --i) {
				String str = items[0];
				for (int k = 1; k <= i; ++k) {
					str += "." + items[k];
				}
				probes[j++] = str + ".model.AdapterFactory";
				probes[j++] = str + ".AdapterFactory";
			}
		} else if (name.indexOf('.') == -1) {
			// lookup class-name adapter factory
			final String[] items = context.getPackageName().split("\\.");
			probes = new String[items.length * 2];
			for (int i = items.length - 1, j = 0; i >= 0; --i) {
				String str = items[0];
				for (int k = 1; k <= i; ++k) {
					str += "." + items[k];
				}
				probes[j++] = str + ".model." + name;
				probes[j++] = str + "." + name;
			}
		} else {
			// lookup absolute class-name adapter factory
			probes = new String[] { name };
		}

		// The first probe already in the cache decides the result, even when its cached value is
		// null.
		synchronized (mCache) {
			final int length = probes.length;
			for (int i = 0; i < length; ++i) {
				final String probe = probes[i];
				if (mCache.containsKey(probe)) {
					return mCache.get(probe);
				}
			}

			AdapterFactory factory = null;
			for (int i = 0; i < length; ++i) {
				final String probe = probes[i];
				// Each failure is swallowed so that the next probe is tried. This covers a missing
				// class or method, a failed cast and an invocation error.
				try {
					Method method = context.getClassLoader().loadClass(probe).getMethod("getInstance", Context.class);
					factory = (AdapterFactory) method.invoke(null, context);
				} catch (Throwable e) {
				}

				if (factory != null) {
					mCache.put(probe, factory);
					return factory;
				}
			}

			for (int i = 0; i < length; ++i) {
				final String probe = probes[i];
				mCache.put(probe, null);
				Log.e(AdapterFactory.class, "failed to lookup " + probe);
			}
		}
		return null;
	}

	public final Adapter getAdapter(final String name) {
		return getAdapter(null, name);
	}

	/**
	 * Tries a method named name that takes a Context first, and falls back to a no-argument method
	 * when that throws. The one-argument getAdapter passes a null context.
	 */
	public final Adapter getAdapter(final Context context, final String name) {
		try {
			Method method = getClass().getMethod(name, Context.class);
			return (Adapter) method.invoke(this, context);
		} catch (Throwable e1) {
			try {
				Method method = getClass().getMethod(name);
				return (Adapter) method.invoke(this);
			} catch (Throwable e0) {
				Log.e(this, e0);
				return null;
			}
		}
	}
}
