/*
 * Keeps one static map from a string key to a Typeface, guarded by synchronizing on the map. Asset
 * fonts are found by a case-blind directory search and are loaded once in normal style; every
 * other style is derived from that cached normal typeface. Raw-resource fonts are copied to a file
 * in the cache folder and loaded from there. Misses and failures are cached as null, so they are
 * not tried again while the process lives.
 */
package de.evlator.ui.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;

import de.evlator.engine.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Loads typefaces from the assets ("fonts/&lt;name&gt;.ttf" or ".otf") or from raw resources once and
 * keeps them, since every Typeface.createFromAsset call would load the font file again.
 */
public final class TypefaceCache {

	private static final String FONT_FOLDER = "fonts";
	/**
	 * The empty extension comes last, so a name that already ends in an extension matches its file
	 * exactly. Because of this order, .ttf wins over .otf when both exist.
	 */
	private static final String[] FONT_EXTENSIONS = { ".ttf", ".otf", "" };

	/** Keyed by the lower-case name and the style; a null value remembers a font that is missing. */
	private static final Map<String, Typeface> TYPEFACES = new HashMap<String, Typeface>();

	private TypefaceCache() {
	}

	public static Typeface getAssetTypeface(final Context context, final String name) {
		return getAssetTypeface(context, name, Typeface.NORMAL);
	}

	/**
	 * Returns the asset font of that name, derived to the given style (a style the font file does
	 * not have is emulated by the platform), or null when no such font is in the assets. Names are
	 * matched without regard to case, so "OpenSans-Semibold" finds "OpenSans-SemiBold.ttf".
	 */
	public static Typeface getAssetTypeface(final Context context, final String name, final int style) {
		if (context == null || name == null || name.length() == 0) {
			return null;
		}

		// For example, "OpenSans" in bold gives the key "opensans#1".
		final String key = name.toLowerCase(Locale.ROOT) + '#' + style;
		synchronized (TYPEFACES) {
			// containsKey is used rather than get, because a stored null marks a font that is
			// known to be missing.
			if (TYPEFACES.containsKey(key)) {
				return TYPEFACES.get(key);
			}
		}

		// The lock is not held while the font loads, so two threads asking for the same key at
		// once may both load it; the later put replaces the earlier one.
		Typeface typeface;
		if (style == Typeface.NORMAL) {
			final String path = findAsset(context.getAssets(), name);
			typeface = null;
			if (path != null) {
				try {
					typeface = Typeface.createFromAsset(context.getAssets(), path);
				} catch (RuntimeException e) {
					Log.e(TypefaceCache.class, e);
				}
			}
		} else {
			// A styled request reuses the cached normal typeface, so the file is read only once
			// for all styles, and a missing normal font makes every style null.
			final Typeface normal = getAssetTypeface(context, name, Typeface.NORMAL);
			typeface = normal == null ? null : Typeface.create(normal, style);
		}

		synchronized (TYPEFACES) {
			TYPEFACES.put(key, typeface);
		}
		return typeface;
	}

	/**
	 * Returns the font stored as a raw resource, or null for an unknown id (such as -1) or a file
	 * that is no font. The platform reads fonts only from files or assets, so the resource is copied
	 * once into the cache folder.
	 */
	public static Typeface getRawTypeface(final Context context, final int resId) {
		// 0 and -1 are never valid resource ids.
		if (context == null || resId == 0 || resId == -1) {
			return null;
		}

		final String key = "#raw#" + resId;
		synchronized (TYPEFACES) {
			if (TYPEFACES.containsKey(key)) {
				return TYPEFACES.get(key);
			}
		}

		Typeface typeface = null;
		// The file is named by the resource id alone. An existing file is reused across app runs
		// without its content being checked.
		final File file = new File(context.getCacheDir(), "typeface-" + resId);
		try {
			if (!file.exists()) {
				final InputStream in = context.getResources().openRawResource(resId);
				try {
					final OutputStream out = new FileOutputStream(file);
					try {
						final byte[] buffer = new byte[8192];
						for (int n; (n = in.read(buffer)) != -1;) {
							out.write(buffer, 0, n);
						}
					} finally {
						out.close();
					}
				} finally {
					in.close();
				}
			}
			// A file that is not a font makes createFromFile throw a RuntimeException, which the
			// catch below handles like a failed copy.
			typeface = Typeface.createFromFile(file);
		} catch (IOException | RuntimeException e) {
			// a partly written copy must not be taken for the font next time
			file.delete();
			Log.e(TypefaceCache.class, e);
		}

		// A failure is stored as null as well, so it is not retried during this process.
		synchronized (TYPEFACES) {
			TYPEFACES.put(key, typeface);
		}
		return typeface;
	}

	private static String findAsset(final AssetManager assets, final String name) {
		// The name is first tried relative to the asset root, then under the fonts folder.
		// "OpenSans" is looked up as "OpenSans" in "" and then as "OpenSans" in "fonts".
		final String[] names = new String[] { name, FONT_FOLDER + '/' + name };
		try {
			for (final String candidate : names) {
				final int slash = candidate.lastIndexOf('/');
				final String folder = slash < 0 ? "" : candidate.substring(0, slash);
				final String file = candidate.substring(slash + 1);
				final String[] files = assets.list(folder);
				if (files == null) {
					continue;
				}
				for (final String extension : FONT_EXTENSIONS) {
					for (final String present : files) {
						if (present.equalsIgnoreCase(file + extension)) {
							// The entry's real spelling is returned, because createFromAsset needs
							// the exact path.
							return folder.length() == 0 ? present : folder + '/' + present;
						}
					}
				}
			}
		} catch (IOException e) {
			Log.e(TypefaceCache.class, e);
		}
		return null;
	}

}
