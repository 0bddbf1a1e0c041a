/*
 * Builds every kiosk path from getFilesDir()/kiosk, the app's private internal storage, so moving
 * the root moves all the paths. Each call returns new File objects and touches nothing on disk.
 */
package de.evlator.base.kiosk;

import android.content.Context;

import java.io.File;

/**
 * Where the kiosk keeps its files, below the app's files directory: issues in data/&lt;id&gt; (articles
 * of an issue inside it), previews in preview/&lt;id&gt;_preview, the stored catalogue and covers in
 * meta/ (article images in meta/&lt;id&gt;), fonts in fonts/. The directories are not created here.
 */
public final class Configuration {

	private Configuration() {
	}

	private static File getRoot(final Context pContext) {
		return new File(pContext.getFilesDir(), "kiosk");
	}

	public static File getDataPath(final Context pContext) {
		return new File(getRoot(pContext), "data");
	}

	public static File getPreviewPath(final Context pContext) {
		return new File(getRoot(pContext), "preview");
	}

	public static File getMetaPath(final Context pContext) {
		return new File(getRoot(pContext), "meta");
	}

	public static File getFontPath(final Context pContext) {
		return new File(getRoot(pContext), "fonts");
	}

	/**
	 * The id becomes a decimal folder name: magazine 42 gives kiosk/meta/42.
	 */
	public static File getArticleMetaPath(final Context pContext, final long pMagazineId) {
		return new File(getMetaPath(pContext), String.valueOf(pMagazineId));
	}

	/**
	 * Magazine 42 gives kiosk/data/42.
	 */
	public static File getArticleDataPath(final Context pContext, final long pMagazineId) {
		return new File(getDataPath(pContext), String.valueOf(pMagazineId));
	}
}
