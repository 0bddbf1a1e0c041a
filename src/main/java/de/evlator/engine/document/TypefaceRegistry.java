/*
 * Resolves fonts by case-insensitive name through three sources tried in order: typefaces
 * registered directly, font files registered by path and loaded on first use, then pluggable
 * providers. Every public method is synchronized on the class, so the two lazily created maps and
 * the provider set are only touched under one lock.
 */
package de.evlator.engine.document;

import android.graphics.Typeface;

import java.io.File;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.TreeMap;

public final class TypefaceRegistry {

    public static interface TypefaceProvider {
	public Typeface getFont(final String aName);
    }

    public static synchronized void registerFont(final String aName, final Typeface aFont) {
	if (aFontTypefaces == null) {
	    // Keys compare with compareToIgnoreCase, so registering "Serif" after "serif" replaces the
	    // earlier entry.
	    aFontTypefaces = new TreeMap<String, Typeface>(new Comparator<String>() {
		@Override
		public int compare(final String lhs, final String rhs) {
			return lhs.compareToIgnoreCase(rhs);
		}
	    });
	}
	aFontTypefaces.put(aName, aFont);
    }

    public static synchronized Typeface getFont(final String aName) {
	Typeface font;
	File file;

	if (aFontTypefaces != null) {
	    if ((font = aFontTypefaces.get(aName)) != null) {
		return font;
	    }
	}

	// A registered file is consulted once it exists (its download may still be queued), even
	// when no typeface map exists yet.
	if (aFontFiles != null && (file = aFontFiles.get(aName)) != null && file.exists()) {
	    if ((font = Typeface.createFromFile(file)) != null) {
		// Caching the created typeface means the file is read only once; later lookups return from
		// the typeface map.
		registerFont(aName, font);
		return font;
	    }
	    // nicht ladbare Datei verwerfen
	    aFontFiles.remove(aName);
	}

	// Providers are asked in registration order and the first non-null answer wins; their results
	// are not cached here.
	for (final TypefaceProvider provider : aProviders) {
	    if ((font = provider.getFont(aName)) != null) {
		return font;
	    }
	}

	return null;
    }

    public static synchronized void registerFont(final String aName, final File aFile) {
	if (aFontFiles == null) {
	    aFontFiles = new TreeMap<String, File>(new Comparator<String>() {
		@Override
		public int compare(final String lhs, final String rhs) {
			return lhs.compareToIgnoreCase(rhs);
		}
	    });
	}
	aFontFiles.put(aName, aFile);
    }

    /**
     * Clears the name from both maps but leaves providers alone, so a provider may still answer
     * for it.
     */
    public static synchronized void unregisterFont(final String aName) {
	if (aFontFiles != null) {
	    aFontFiles.remove(aName);
	}

	if (aFontTypefaces != null) {
	    aFontTypefaces.remove(aName);
	}
    }

    public static synchronized boolean addProvider(final TypefaceProvider aProvider) {

	if (aProvider != null) {
	    // Returns false when this provider is already registered.
	    return aProviders.add(aProvider);
	}
	return false;
    }

    public static synchronized boolean removeProvider(final TypefaceProvider aProvider) {

	if (aProvider != null) {
	    return aProviders.remove(aProvider);
	}
	return false;
    }

    private static TreeMap<String, Typeface> aFontTypefaces;
    private static TreeMap<String, File> aFontFiles;
    private static LinkedHashSet<TypefaceProvider> aProviders;

    static {
	// Created eagerly so getFont can iterate without a null check.
	aProviders = new LinkedHashSet<TypefaceRegistry.TypefaceProvider>();
    }

    private TypefaceRegistry() {
	super();
    }
}
