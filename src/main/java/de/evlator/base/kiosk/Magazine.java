/*
 * Models one kiosk issue: its metadata, its articles, and the files it has on the device. An
 * instance is built from saved Properties or from a server JSON object, merged with a newer copy
 * through update, and written back with toProperties. Covers and the structure file are downloaded
 * to a temp file and then moved into the meta or data path. The full and preview archives are
 * unzipped during the task's finishing phase into a per-id folder. The full constructors, update
 * and addArticle all end with refresh, which keeps the trade-article index in step with aArticles,
 * and finished downloads notify mAdapter on the main looper.
 */
package de.evlator.base.kiosk;

import android.content.Context;
import android.os.Handler;
import android.view.View;

import de.evlator.base.net.download.DownloadService;
import de.evlator.base.net.download.IDownloadTask;
import de.evlator.base.net.download.IDownloadTaskCallback;
import de.evlator.base.util.FileManager;
import de.evlator.base.util.GenericCallback;
import de.evlator.base.util.Helper;
import de.evlator.base.util.Unzip;
import de.evlator.base.util.ZipExtractOutputStream;
import de.evlator.engine.helper.AppInfoUtils;
import de.evlator.engine.helper.JSONUtils;
import de.evlator.engine.util.IntSet;
import de.evlator.engine.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Magazine implements Comparable<Magazine> {

	/**
	 * Set as the task's finishing message while the downloaded archive is being extracted, for
	 * both the full and the preview download.
	 */
	public static final String TEXT_UNZIP_MAGAZINE = "Download abgeschlossen.\nDas Magazin wird entpackt.";

	public static final Magazine[] EMPTY = new Magazine[0];

	/**
	 * Delegates to compareTo, so sorting with it puts the newest issue first.
	 */
	public static Comparator<Magazine> aIssueComperator = new Comparator<Magazine>() {
		public int compare(final Magazine magazine1, final Magazine magazine2) {
			return magazine1.compareTo(magazine2);
		}
	};

	/**
	 * Builds an instance with id 0 and nothing else set: no URLs, no articles, and an empty trade
	 * index.
	 */
	public static Magazine createDummy(final AbstractMagazineAdapter adapter) {
		return new Magazine(adapter, 0);
	}

	/**
	 * Identity of the issue: equals, the find/map helpers and every on-disk file and folder name
	 * are keyed by it.
	 */
	final long mId;

	final AbstractMagazineAdapter mAdapter;

	private String mSKU;

	private String mTitle;

	private String date = null;

	private String mDescription;

	/**
	 * Already resolved against the adapter URL by the JSON constructor; null makes isDownloadable
	 * and isUpdateable false.
	 */
	String mDownload;

	private String aStructureDownload;

	private String aMenuDownload;

	private String aCover;

	private String aCoverPortrait;

	private String aCoverLandscape;

	private int mPrice;

	private long mSize;

	private long mChanged;

	private long mMetaChanged;

	private int mLanguageId;

	private boolean mInternational;

	/**
	 * Order matters: aTraderArticles stores positions into this array, so any replacement or
	 * growth must be followed by refresh.
	 */
	Article[] aArticles = Article.EMPTY;

	/*
	 * indices into aArticles of the trade articles
	 */
	int[] aTraderArticles = Helper.EMPTY_INT_ARRAY;

	/**
	 * The NONTRADE lookups walk this index in step with aArticles with a single cursor, so they
	 * expect its entries in ascending order, which is how refresh adds them.
	 */
	private int aIssueYear;

	private int aIssueNumber;

	private String aSubTitle;

	String aPreviewDownload;

	/**
	 * Stays null unless the JSON had a non-empty "localization" array whose first element is an
	 * object.
	 */
	private Map<String, String> localization;

	/**
	 * constructor
	 * 
	 */
	Magazine(final AbstractMagazineAdapter adapter, final long id, final Properties props, final boolean allowZeroId) {
		super();

		/*
		 * check id and allowZeroId flag
		 */
		if ((id <= 0) && !allowZeroId) {
			// Ids of zero or below are rejected unless allowZeroId is set; the three-argument
			// constructor always passes false.
			throw new IllegalArgumentException();
		}
		mId = id;

		/*
		 * set some values
		 */
		mSKU = Helper.selectNotEmpty(props.getProperty("SKU"));
		// The keys read here must match the ones toProperties writes, including the spelling
		// "titel".
		mTitle = Helper.selectNotEmpty(props.getProperty("titel"));
		mDescription = Helper.selectNotEmpty(props.getProperty("description"));
		mDownload = Helper.selectNotEmpty(props.getProperty("url"));
		aStructureDownload = Helper.selectNotEmpty(props.getProperty("structureUrl"));
		aMenuDownload = Helper.selectNotEmpty(props.getProperty("menuUrl"));
		aCover = Helper.selectNotEmpty(props.getProperty("cover"));
		aCoverPortrait = Helper.selectNotEmpty(props.getProperty("coverPortrait"));
		aCoverLandscape = Helper.selectNotEmpty(props.getProperty("coverLandscape"));
		// Math.max clamps negatives to 0, so "-5" gives 0; a non-numeric string throws
		// NumberFormatException, which is not caught here.
		mPrice = Math.max(0, Integer.valueOf(Helper.selectNotEmpty(props.getProperty("price"), "0")));
		mSize = Math.max(0, Long.valueOf(Helper.selectNotEmpty(props.getProperty("size"), "0")));
		mChanged = Math.max(0, Long.valueOf(Helper.selectNotEmpty(props.getProperty("changed"), "0")));
		mMetaChanged = Math.max(0, Long.valueOf(Helper.selectNotEmpty(props.getProperty("metaChanged"), "0")));

		// Unlike the JSON constructor, languageId is not clamped here, so a negative stored value
		// survives.
		mLanguageId = Integer.valueOf(Helper.selectNotEmpty(props.getProperty("languageId"), "0"));

		mInternational = Boolean.valueOf(Helper.selectNotEmpty(props.getProperty("international"), "false"));

		aIssueYear = Integer.valueOf(Helper.selectNotEmpty(props.getProperty("issueYear"), "0"));
		aIssueNumber = Integer.valueOf(Helper.selectNotEmpty(props.getProperty("issueNumber"), "0"));

		aSubTitle = Helper.selectNotEmpty(props.getProperty("subTitle"));

		aPreviewDownload = Helper.selectNotEmpty(props.getProperty("previewUrl"));

		try {
			// Articles are stored as a JSON array string; a missing or empty property falls back
			// to "[]", which yields no articles.
			final JSONArray arr =
					new JSONArray(Helper.selectNotEmpty(props.getProperty("articles", "[]"), "[]"));
			Article[] items = new Article[arr.length()];
			Article item;
			int i;
			int j;

			j = 0;
			// Entries that fail to parse are logged and skipped, and j counts only the good ones,
			// so items stays packed from the front. Example: three entries with the second bad
			// fill items[0] and items[1], j ends at 2, and the resize trims the array to length 2.
			for (i = 0; i < items.length; i++) {
				try {
					item = new Article(adapter, arr.getJSONObject(i));
					items[j++] = item;
				} catch (final JSONException e) {
					Log.e(this, e);
				}
			}

			aArticles = j == 0 ? Article.EMPTY : items;
			aArticles = Helper.resize(aArticles, j);
		} catch (final JSONException e) {
			// A malformed array as a whole leaves the issue with no articles rather than failing
			// the constructor.
			Log.e(this, e);
			aArticles = Article.EMPTY;
		}

		mAdapter = adapter;

		// Builds aTraderArticles from the articles just parsed.
		refresh();
	}

	Magazine(final AbstractMagazineAdapter adapter, final JSONObject obj) throws JSONException {
		super();

		// The id is read with getLong, which throws JSONException when it is missing. For each
		// image and download URL the retina variant, if retina is on, is passed first and the
		// plain key second.
		final boolean retina = adapter.useRetina();

		/*
		 * get some values
		 */
		mId = obj.getLong("id");
		mSKU = Helper.selectNotEmpty(JSONUtils.optString(obj, "sku"));
		mTitle = Helper.selectNotEmpty(JSONUtils.optString(obj, "name"));
		mDescription = Helper.selectNotEmpty(JSONUtils.optString(obj, "description"));
		aCover =
				Helper.selectNotEmpty(retina ? JSONUtils.optString(obj, "coverRetina") : null, JSONUtils.optString(obj,
						"imageUrl"));
		aCoverPortrait =
				Helper.selectNotEmpty(retina ? JSONUtils.optString(obj, "coverPortraitRetina") : null,
						JSONUtils.optString(obj, "coverPortrait"));
		aCoverLandscape =
				Helper.selectNotEmpty(retina ? JSONUtils.optString(obj, "coverLandscapeRetina") : null,
						JSONUtils.optString(obj, "coverLandscape"));
		mDownload =
				Helper.selectNotEmpty(retina ? JSONUtils.optString(obj, "downloadUrlRetina") : null,
						JSONUtils.optString(obj, "downloadUrl"));
		aStructureDownload = Helper.selectNotEmpty(JSONUtils.optString(obj, "structure"));
		aMenuDownload =
				Helper.selectNotEmpty(retina ? JSONUtils.optString(obj, "menuUrlRetina") : null,
						JSONUtils.optString(obj, "menuUrl"));

		mPrice = Math.max(0, obj.optInt("price"));
		mSize = Math.max(0, obj.optLong("size"));
		mChanged = Math.max(0, obj.optLong("changed"));
		mMetaChanged = Math.max(0, obj.optLong("metaChanged"));

		mLanguageId = Math.max(0, obj.optInt("languageId"));

		mInternational = JSONUtils.getBoolean(obj, "international", false);

		aIssueYear = Math.max(0, obj.optInt("issueYear"));
		aIssueNumber = Math.max(0, obj.optInt("issueNumber"));

		aSubTitle = Helper.selectNotEmpty(JSONUtils.optString(obj, "subtitle"));

		aPreviewDownload =
				Helper.selectNotEmpty(retina ? JSONUtils.optString(obj, "downloadPreviewUrlRetina") : null,
						JSONUtils.optString(obj, "downloadPreviewUrl"));

		// At least one of the two URLs must be present; otherwise the constructor fails with
		// JSONException instead of producing an issue that cannot be opened.
		if ((mDownload == null) && (aStructureDownload == null)) {
			throw new JSONException("no download or structure url!");
		}

		if (mDownload != null) {
			// Each present URL is joined with the adapter base URL here, once, before it is
			// stored.
			mDownload = Helper.join(adapter.getUrl(), mDownload).toString();
		}
		if (aStructureDownload != null) {
			aStructureDownload = Helper.join(adapter.getUrl(), aStructureDownload).toString();
		}
		if (aMenuDownload != null) {
			aMenuDownload = Helper.join(adapter.getUrl(), aMenuDownload).toString();
		}
		if (aCover != null) {
			aCover = Helper.join(adapter.getUrl(), aCover).toString();
		}
		if (aCoverPortrait != null) {
			aCoverPortrait = Helper.join(adapter.getUrl(), aCoverPortrait).toString();
		}
		if (aCoverLandscape != null) {
			aCoverLandscape = Helper.join(adapter.getUrl(), aCoverLandscape).toString();
		}
		if (aPreviewDownload != null) {
			aPreviewDownload = Helper.join(adapter.getUrl(), aPreviewDownload).toString();
		}

		// Only the first element of the localization array is used; each of its keys is copied as
		// a string into the map.
		JSONArray localized = obj.optJSONArray("localization");
		JSONObject localizationObj = null;
		if ((localized != null) && (localized.length() > 0)) {
			localizationObj = localized.optJSONObject(0);
			if (localizationObj != null) {
				JSONArray names = localizationObj.names();
				// The guard covers an empty object, whose names() is null, leaving an empty map.
				int nameLength = names == null ? 0 : names.length();
				localization = new HashMap<String, String>(nameLength);
				for (int index = 0; index < nameLength; index++) {
					String key = names.getString(index);
					localization.put(key, localizationObj.getString(key));
				}
			}

		}

		mAdapter = adapter;

		refresh();
	}

	Magazine(final AbstractMagazineAdapter adapter, final long id) {
		super();
		// The fields other than the id and adapter keep their defaults, so aArticles and
		// aTraderArticles are both empty and no refresh is needed.
		this.mId = id;
		this.mAdapter = adapter;
	}

	/**
	 * constructor
	 * 
	 */
	Magazine(final AbstractMagazineAdapter adapter, final long id, final Properties props) {
		// Rejects non-positive ids.
		this(adapter, id, props, false);
	}

	void update(final Context context, final Magazine magazine) {
		// A copy with a different id is ignored entirely, so nothing is merged or deleted.
		if (mId != magazine.mId) {
			return;
		}

		mSKU = magazine.mSKU;
		mSize = magazine.mSize;
		mTitle = magazine.mTitle;
		mDescription = magazine.mDescription;
		mDownload = magazine.mDownload;
		aStructureDownload = magazine.aStructureDownload;
		aMenuDownload = magazine.aMenuDownload;
		mPrice = magazine.mPrice;
		mChanged = magazine.mChanged;
		mLanguageId = magazine.mLanguageId;
		mInternational = magazine.mInternational;
		localization = magazine.localization;

		aIssueNumber = magazine.aIssueNumber;
		aIssueYear = magazine.aIssueYear;

		aSubTitle = magazine.aSubTitle;

		aPreviewDownload = magazine.aPreviewDownload;

		/*
		 * keep matching articles, destroy the ones no longer present
		 */
		Article[] oldItems;
		Article[] newItems;
		Article oldItem;
		int oldIdx;
		int newIdx;

		oldItems = aArticles;
		newItems = magazine.aArticles;

		// Articles are matched by id with a nested scan. A match updates the old object from the
		// new one and puts the old object into the new array's slot, so references held elsewhere
		// stay valid. An old article with no match is destroyed.
		for (oldIdx = 0; oldIdx < oldItems.length; oldIdx++) {
			oldItem = oldItems[oldIdx];
			for (newIdx = 0; newIdx < newItems.length; newIdx++) {
				if (newItems[newIdx].getId() == oldItems[oldIdx].getId()) {
					oldItems[oldIdx].update(context, magazine.aArticles[newIdx]);
					newItems[newIdx] = oldItems[oldIdx];
					oldItem = null;
					break;
				}
			}
			if (oldItem != null) {
				oldItems[oldIdx].destroy(context, true);
			}
		}

		// Adopts the merged array and points each article's back-reference at this instance, since
		// the reused and the new articles may still refer to the incoming copy.
		aArticles = magazine.aArticles;
		for (oldIdx = 0, oldItems = aArticles; oldIdx < oldItems.length; oldIdx++) {
			oldItems[oldIdx].aMagazine = this;
		}

		// The cached cover file is deleted when a new URL appears, the URL changes, or
		// mMetaChanged differs, so the next getCoverPath downloads it again. An incoming null URL
		// keeps the old URL and file.
		if ((magazine.aCover != null)
				&& ((aCover == null) || !magazine.aCover.equals(aCover) || (mMetaChanged != magazine.mMetaChanged))) {
			final File file = new File(Configuration.getMetaPath(context), mId + ".img");
			if (file.exists()) {
				file.delete();
			}
			aCover = magazine.aCover;
		}

		if ((magazine.aCoverPortrait != null)
				&& ((aCoverPortrait == null) || !magazine.aCoverPortrait.equals(aCoverPortrait) || (mMetaChanged != magazine.mMetaChanged))) {
			final File file = new File(Configuration.getMetaPath(context), mId + ".portrait.img");
			if (file.exists()) {
				file.delete();
			}
			aCoverPortrait = magazine.aCoverPortrait;
		}

		if ((magazine.aCoverLandscape != null)
				&& ((aCoverLandscape == null) || !magazine.aCoverLandscape.equals(aCoverLandscape) || (mMetaChanged != magazine.mMetaChanged))) {
			final File file = new File(Configuration.getMetaPath(context), mId + ".landscape.img");
			if (file.exists()) {
				file.delete();
			}
			aCoverLandscape = magazine.aCoverLandscape;
		}

		// Must come after the three cover checks, because they compare against the old
		// mMetaChanged.
		mMetaChanged = magazine.mMetaChanged;

		// Rebuilds the trade index, because aArticles was replaced.
		refresh();
	}

	void destroy(final Context context) {
		// Removes the properties file, the three cover images and the meta folder, then the
		// downloaded data folder for this id.
		FileManager.deleteRecursive(new File(Configuration.getMetaPath(context), mId + ".properties"));
		FileManager.deleteRecursive(new File(Configuration.getMetaPath(context), mId + ".img"));
		FileManager.deleteRecursive(new File(Configuration.getMetaPath(context), mId + ".portrait.img"));
		FileManager.deleteRecursive(new File(Configuration.getMetaPath(context), mId + ".landscape.img"));
		FileManager.deleteRecursive(new File(Configuration.getMetaPath(context), String.valueOf(mId)));
		FileManager.deleteRecursive(new File(Configuration.getDataPath(context), String.valueOf(mId)));

		for (Article item : aArticles) {
			item.destroy(context, true);
		}

		// Clearing the URLs makes isDownloadable and isAltDownloadable false and makes the cover
		// getters return null.
		aCover = null;
		aCoverPortrait = null;
		aCoverLandscape = null;
		mDownload = null;
		aStructureDownload = null;
		aArticles = Article.EMPTY;
		aTraderArticles = Helper.EMPTY_INT_ARRAY;
		aPreviewDownload = null;
	}

	void toProperties(final Properties props) {
		String str;

		// Only non-null strings and positive numbers are written, so on reload a missing key falls
		// back to the properties constructor's defaults.
		str = mSKU;
		if (str != null) {
			props.put("SKU", str);
		}

		str = mTitle;
		if (str != null) {
			props.put("titel", str);
		}

		str = mDescription;
		if (str != null) {
			props.put("description", str);
		}

		str = mDownload;
		if (str != null) {
			props.put("url", str);
		}

		str = aStructureDownload;
		if (str != null) {
			// The price and localization are not written at all.
			props.put("structureUrl", str);
		}

		str = aMenuDownload;
		if (str != null) {
			props.put("menuUrl", str);
		}

		str = aCover;
		if (str != null) {
			props.put("cover", str);
		}

		str = aCoverPortrait;
		if (str != null) {
			props.put("coverPortrait", str);
		}
		str = aCoverLandscape;
		if (str != null) {
			props.put("coverLandscape", str);
		}

		if (mSize > 0) {
			props.put("size", String.valueOf(mSize));
		}

		if (mChanged > 0) {
			props.put("changed", String.valueOf(mChanged));
		}

		if (mMetaChanged > 0) {
			props.put("metaChanged", String.valueOf(mMetaChanged));
		}

		if (mLanguageId > 0) {
			props.put("languageId", String.valueOf(mLanguageId));
		}

		// Only written when true; a missing key reads back as false.
		if (mInternational) {
			props.put("international", String.valueOf(mInternational));
		}

		// Each article is written through toJSONObject, the form the properties constructor parses
		// back. A JSONException is logged and the articles key is left out, so a reload would have
		// no articles.
		if (aArticles.length > 0) {
			try {
				JSONArray arr;

				arr = new JSONArray();
				for (Article item : aArticles) {
					arr.put(item.toJSONObject());
				}
				props.put("articles", arr.toString());
			} catch (final JSONException e) {
				Log.e(this, e);
			}
		}

		str = aSubTitle;
		if (str != null) {
			props.put("subTitle", str);
		}

		if (aIssueNumber > 0) {
			props.put("issueNumber", String.valueOf(aIssueNumber));
		}
		if (aIssueYear > 0) {
			props.put("issueYear", String.valueOf(aIssueYear));
		}

		str = aPreviewDownload;
		if (str != null) {
			props.put("previewUrl", str);
		}
	}

	public String getCoverUrl() {
		return aCover;
	}

	/**
	 * Returns the local file if present, otherwise starts a download into it and returns null.
	 */
	private synchronized File getPath(final Context context, final File path, final String url) {
		// Being synchronized, the exists check and the task lookup and add cannot interleave for
		// two calls on the same instance.
		if (path.exists()) {
			return path;
		}

		/*
		 * check path, and url
		 */
		if (url != null) {
			final DownloadService service;
			final File tmpPath;
			final IDownloadTask task;

			/*
			 * get service
			 */
			service = DownloadService.getSettingsInstance(context);

			/*
			 * check running task
			 */
			if (service.findTaskByData(path) != null) {
				// Each task is tagged with its target File through setData, so a repeat call while
				// the download runs returns null instead of starting a second one.
				return null;
			}

			/*
			 * start new download task
			 */
			tmpPath = FileManager.getInstance().createTempFile();
			task = service.addTask(url, tmpPath, new IDownloadTaskCallback() {
				public void onStatusChange(final IDownloadTask task) {
					if (task.isDone()) {
						// The adapter is notified on the main looper after the move, so its redraw
						// sees the finished file.
						FileManager.move(tmpPath, path);

						/*
						 * update view
						 */
						new Handler(context.getMainLooper()).post(new Runnable() {
							public void run() {
								mAdapter.notifyDataSetChanged();
							}
						});
					}
				}
			});
			// If addTask returns null, no tag is set, and a later call can try again.
			if (task != null) {
				task.setData(path);
			}
		}

		// Null means either that there is no URL or that a download is pending; callers retry
		// after the adapter notification.
		return null;
	}

	public File getCoverPath(final Context context) {
		// Picks the landscape cover only in landscape orientation, then the portrait cover, then
		// the generic one. Example: in portrait orientation with only a landscape URL and a
		// generic cover, the generic cover is used.
		if ((aCoverLandscape != null) && (context.getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE)) {
			return getCoverPathLandscape(context);
		} else if (aCoverPortrait != null) {
			return getCoverPathPortrait(context);
		} else if (aCover != null) {
			// The file name mId + ".img" matches the one that update and destroy delete.
			return getPath(context, new File(Configuration.getMetaPath(context), String.valueOf(mId) + ".img"), Helper.join(mAdapter.getUrl(), aCover).toString());
		}
		return null;
	}

	public File getCoverPathPortrait(final Context context) {
		if (aCoverPortrait != null) {
			return getPath(context, new File(Configuration.getMetaPath(context), String.valueOf(mId) + ".portrait.img"), Helper.join(mAdapter.getUrl(), aCoverPortrait).toString());
		}
		return null;
	}

	public File getCoverPathLandscape(final Context context) {
		if (aCoverLandscape != null) {
			return getPath(context, new File(Configuration.getMetaPath(context), String.valueOf(mId) + ".landscape.img"), Helper.join(mAdapter.getUrl(), aCoverLandscape).toString());
		}
		return null;
	}

	public File getStructurePath(final Context context) {
		if (aStructureDownload != null) {
			// The file name includes mMetaChanged, so a new value points at a file that does not
			// exist yet and forces a fresh download. Example: id 12 with metaChanged 7 uses
			// 12/index.7.json.
			return getPath(context, new File(Configuration.getDataPath(context), String.valueOf(mId) + File.separator + "index." + mMetaChanged + ".json"), Helper.join(mAdapter.getUrl(), aStructureDownload).toString());
		}
		return null;
	}

	public boolean hasMenu() {
		return aMenuDownload != null;
	}

	public boolean isMenuDownloaded(final Context context) {
		// Checks for menu/index.json inside the extracted folder rather than for the folder alone.
		return aMenuDownload != null && new File(Configuration.getDataPath(context), String.valueOf(mId) + File.separator + "menu" + File.separator + "index.json").exists();
	}

	public File getMenuPath(final Context context) {
		if (aMenuDownload != null) {
			final File path;
			final DownloadService service;

			/*
			 * get path
			 */
			path = new File(Configuration.getDataPath(context), String.valueOf(mId) + File.separator + "menu");

			/*
			 * already exists
			 */
			if (path.exists()) {
				return path;
			}

			/*
			 * check running task
			 */
			service = DownloadService.getMagazinesInstance(context);
			// This uses the magazines download service, whereas getPath uses the settings
			// instance; the task is tagged with the menu path, the last argument to addTask.
			if (service.findTaskByData(path) != null) {
				return null;
			}

			/*
			 * download and extract the menu archive
			 */
			final ZipExtractOutputStream output = new ZipExtractOutputStream(path);
			service.addTask(Helper.join(mAdapter.getUrl(), aMenuDownload).toString(), output, new IDownloadTaskCallback() {
				@Override
				public void onStatusChange(final IDownloadTask task) {
					if (task.isAborted()) {
						// Lets the stream remove whatever it has already extracted when the task
						// is aborted.
						output.cleanup();
					}

					if (task.isDone()) {
						if (output.getOutPath().exists()) {
							FileManager.deleteRecursive(output.getOutPath());
						}

						try {
							output.close();
						} catch (IOException e) {
							// If closing fails, the .cache folder is not created and the adapter
							// is not notified.
							return;
						}

						// Creates the .cache folder inside the output path once the menu is
						// finished.
						FileManager.mkdir(new File(output.getOutPath(), ".cache"));
						new Handler(context.getMainLooper()).post(new Runnable() {
							public void run() {
								mAdapter.notifyDataSetChanged();
							}
						});
					}
				}
			}, path);
		}

		// Returns null whenever the menu folder did not already exist, including right after a
		// download was queued.
		return null;
	}

	public boolean isDownloadable() {
		return mDownload != null;
	}

	/**
	 * Null when the id is absent or items is null.
	 */
	public final static Magazine findItem(final long id, final Magazine[] items) {
		final int pos = Magazine.findItemPosition(id, items);
		return pos != -1 ? items[pos] : null;
	}

	public final static int findItemPosition(final Magazine magazine, final Magazine[] items) {
		return magazine != null ? Magazine.findItemPosition(magazine.mId, items) : -1;
	}

	/**
	 * Linear scan that skips null entries; returns -1 for a null array or no match.
	 */
	public final static int findItemPosition(final long id, final Magazine[] items) {
		Magazine item;

		if (items != null) {
			for (int i = 0; i < items.length; i++) {
				item = items[i];
				if ((item != null) && (item.mId == id)) {
					return i;
				}
			}
		}

		return -1;
	}

	/**
	 * The inverse of unmapItems: -1 becomes null, and an id not found in items also stays null.
	 * Example: ids {5, -1} with an issue 5 present gives {issue5, null}.
	 */
	public final static Magazine[] mapItems(final long[] ids, final Magazine[] items) {
		final Magazine[] result;

		result = new Magazine[ids.length];
		for (int i = 0, j; i < ids.length; i++) {
			if (ids[i] != -1) {
				for (j = 0; j < items.length; j++) {
					if (items[j].mId == ids[i]) {
						result[i] = items[j];
						break;
					}
				}
			} else {
				result[i] = null;
			}
		}

		return result;
	}

	/**
	 * Null entries become -1, so mapItems can restore the same slots.
	 */
	public final static long[] unmapItems(final Magazine[] items) {
		final long[] result;

		result = new long[items.length];
		for (int i = 0; i < items.length; i++) {
			if (items[i] == null) {
				result[i] = -1;
			} else {
				result[i] = items[i].mId;
			}
		}

		return result;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object o) {

		// Two distinct instances are equal when their ids match.
		if (super.equals(o)) {
			return true;
		}

		if (o instanceof Magazine) {
			final Magazine other = (Magazine) o;
			return mId == other.mId;
		}

		return false;
	}

	public boolean downloadrequest(final View itemView, final GenericCallback callback) {
		// Both this and downloadPreviewRequest look up the same task tagged with this instance, so
		// a running full download also blocks a preview and the other way round.
		if (getDownloadTask(itemView.getContext()) != null) {
			Log.d(this, "Download allready running");
			return false;
		} else if (isDownloadable() && !mAdapter.interceptDownload(this)) {
			download(itemView, callback);
			return true;

		}
		return false;
	}

	public boolean isPreviewDownloadable() {
		return aPreviewDownload != null;
	}

	public boolean downloadPreviewRequest(final View itemView, final GenericCallback callback) {
		if (getDownloadTask(itemView.getContext()) != null) {
			Log.d(this, "Download allready running");
			return false;
		} else if (isPreviewDownloadable() && !mAdapter.interceptDownload(this)) {
			downloadPreview(itemView, callback);
			return true;

		}
		return false;
	}

	public IDownloadTask getDownloadTask(Context context) {
		final DownloadService service;
		final IDownloadTask task;

		service = DownloadService.getMagazinesInstance(context);
		if (service != null) {
			// Tasks are tagged with the magazine by download and downloadPreview. An aborted task
			// has its tag removed and is reported as null, so a new request can start.
			task = service.findTaskByData(Magazine.this);
			if ((task != null) && task.isAborted()) {
				task.setData(null);
				return null;
			} else {
				return task;
			}
		}
		return null;
	}

	private void downloadPreview(final View itemView, final GenericCallback callback) {
		final DownloadService service;
		final File tmpFile;
		IDownloadTask task;
		String downloadUrl;

		// download url
		downloadUrl = Helper.join(mAdapter.getUrl(), aPreviewDownload).toString();
		// temp file
		tmpFile = FileManager.getInstance().createTempFile();

		/*
		 * get service
		 */
		service = DownloadService.getMagazinesInstance(itemView.getContext());

		// add download task
		task = service.addTask(downloadUrl, tmpFile, new IDownloadTaskCallback() {
			/*
			 * (non-Javadoc)
			 * 
			 * @see de.evlator.base.net.download.IDownloadTaskCallback#onStatusChange(de.evlator.base.net.download.IDownloadTask)
			 */
			public void onStatusChange(final IDownloadTask task) {
				// Abort is reported to the callback, but the finishing and done checks below still
				// run on the same status change.
				if (task.isAborted()) {
					callback.onError("Task aborted");
				}

				if (task.isFinishing()) {
					// During the finishing phase the task shows the extraction message, and the
					// adapter is redrawn so the message appears.
					task.setFinishingMessage(TEXT_UNZIP_MAGAZINE);
					new Handler(mAdapter.aApplicationContext.getMainLooper()).post(new Runnable() {
						public void run() {
							mAdapter.notifyDataSetChanged();
						}
					});
					/*
					 * extract zip
					 */
					try {
						final File tmpDir;
						final File targetDir;

						tmpDir = FileManager.getInstance().createTempDirectory();
						targetDir = new File(Configuration.getPreviewPath(itemView.getContext()), String.valueOf(mId) + "_preview");
						try {
							// On an unzip failure the callback gets an error and the existing
							// preview folder is left untouched, because it is removed only in the
							// success branch. The finally blocks still remove the temp folder and
							// the temp archive.
							if (!Unzip.unzip(tmpFile, tmpDir, task)) {
								callback.onError("Download failed");
								return;
							} else if (targetDir.exists()) {
								FileManager.deleteRecursive(targetDir);
							}
							FileManager.move(tmpDir, targetDir);
							// invalidate cache
							final File cacheDir = new File(targetDir, ".cache");
							FileManager.mkdir(cacheDir);
							try {
								// The marker file inside .cache is named after the app
								// installation date.
								new File(cacheDir, String.valueOf(AppInfoUtils.getAppicationInstallationDate(itemView.getContext()))).createNewFile();
							} catch (IOException e) {
								Log.e(this, e);
							}
						} finally {
							// cleanup
							FileManager.deleteRecursive(tmpDir);
						}
						// The finishing branch returns, so onFinish is reached only on a later
						// status change where the task is done.
						return;
					} finally {
						// cleanup
						FileManager.deleteRecursive(tmpFile);
					}
				} else if (task.isDone()) {
					callback.onFinish();
					new Handler(mAdapter.aApplicationContext.getMainLooper()).post(new Runnable() {
						public void run() {
							mAdapter.notifyDataSetChanged();
						}
					});
				}
			}
		});

		// Tags the task so getDownloadTask can find it.
		task.setData(this);
	}

	private void download(final View itemView, final GenericCallback callback) {
		final DownloadService service;
		final File tmpFile;
		IDownloadTask task;
		String downloadUrl;

		// download url
		downloadUrl = Helper.join(mAdapter.getUrl(), mDownload).toString();
		// temp file
		tmpFile = FileManager.getInstance().createTempFile();

		/*
		 * get service
		 */
		service = DownloadService.getMagazinesInstance(itemView.getContext());

		// add download task
		task = service.addTask(downloadUrl, tmpFile, new IDownloadTaskCallback() {
			/*
			 * (non-Javadoc)
			 * 
			 * @see de.evlator.base.net.download.IDownloadTaskCallback#onStatusChange(de.evlator.base.net.download.IDownloadTask)
			 */
			public void onStatusChange(final IDownloadTask task) {
				if (task.isAborted()) {
					callback.onError("Task aborted");
				}

				if (task.isFinishing()) {
					task.setFinishingMessage(TEXT_UNZIP_MAGAZINE);
					new Handler(mAdapter.aApplicationContext.getMainLooper()).post(new Runnable() {
						public void run() {
							mAdapter.notifyDataSetChanged();
						}
					});
					/*
					 * extract zip
					 */
					try {
						final File tmpDir;
						final File targetDir;

						tmpDir = FileManager.getInstance().createTempDirectory();
						// The target is the data folder for the id, the same one isDownloaded,
						// isUpdateable and delete use.
						targetDir = new File(Configuration.getDataPath(itemView.getContext()), String.valueOf(mId));
						try {
							// Same failure rule as the preview: the old issue folder is replaced
							// only after a successful unzip.
							if (!Unzip.unzip(tmpFile, tmpDir, task)) {
								callback.onError("Download failed");
								return;
							} else if (targetDir.exists()) {
								FileManager.deleteRecursive(targetDir);
							}
							FileManager.move(tmpDir, targetDir);
							// mChanged (seconds) is stored as the directory mtime in milliseconds
							// so that isUpdateable can compare against it later.
							targetDir.setLastModified(mChanged * 1000);
							// invalidate cache
							final File cacheDir = new File(targetDir, ".cache");
							FileManager.mkdir(cacheDir);
							try {
								new File(cacheDir, String.valueOf(AppInfoUtils.getAppicationInstallationDate(itemView.getContext()))).createNewFile();
							} catch (IOException e) {
								Log.e(this, e);
							}
						} finally {
							// cleanup
							FileManager.deleteRecursive(tmpDir);
						}
						return;
					} finally {
						// cleanup
						FileManager.deleteRecursive(tmpFile);
					}
				} else if (task.isDone()) {
					callback.onFinish();
					new Handler(mAdapter.aApplicationContext.getMainLooper()).post(new Runnable() {
						public void run() {
							mAdapter.notifyDataSetChanged();
						}
					});
				}
			}
		});

		// Tags the task so getDownloadTask and downloadrequest can see it running.
		task.setData(this);
	}

	public boolean isDownloaded(final Context context) {
		return new File(Configuration.getDataPath(context), String.valueOf(mId)).exists();
	}

	public boolean isPreviewDownloaded(final Context context) {
		return new File(Configuration.getPreviewPath(context), String.valueOf(mId) + "_preview").exists();
	}

	public boolean isUpdateable(final Context context) {
		if (mDownload != null) {
			final File path;

			path = new File(Configuration.getDataPath(context), String.valueOf(mId));
			// Example: a folder stamped 1500000000000 ms reads as 1500000000 s; a server mChanged
			// of 1500000100 is larger, so the issue is updateable. The integer division drops any
			// sub-second part.
			if (path.exists() && ((path.lastModified() / 1000) < mChanged)) {
				return true;
			}
		}
		return false;
	}

	public long getId() {
		return mId;
	}

	public String getTitle() {
		final String str;

		// A missing title reads as "", so callers need no null check.
		if ((str = mTitle) != null) {
			return str;
		} else {
			return "";
		}
	}

	public String getDate() {
		return date;
	}

	public void setDate(String s) {
		// Removes the first "Z" and turns every 'T' into '-'; a null argument throws
		// NullPointerException.
		date = s.replaceFirst("Z", "").replace('T', '-');
	}

	public long getSize() {
		return mSize;
	}

	public String getSKU() {
		return mSKU;
	}

	public int getLanguageId() {
		return mLanguageId;
	}

	public boolean isInternational() {
		return mInternational;
	}

	public boolean delete(final Context context) {
		// Returns the FileManager result; the meta files and the preview are left in place.
		return FileManager.deleteRecursive(new File(Configuration.getDataPath(context), String.valueOf(mId)));
	}

	public boolean deletePreview(final Context context) {
		return FileManager.deleteRecursive(new File(Configuration.getPreviewPath(context), String.valueOf(mId) + "_preview"));
	}

	public String getDescription() {
		final String str;

		if ((str = mDescription) != null) {
			return str;
		} else {
			return "";
		}
	}

	public int getPrice() {
		return mPrice;
	}

	public void addArticle(final Article item) {
		if (item != null) {
			// Grows the array by one and appends, then sets the back-reference and reruns refresh,
			// because the new article may be a trade article. A null item is ignored.
			aArticles = Helper.resize(aArticles, aArticles.length + 1);
			aArticles[aArticles.length - 1] = item;
			item.aMagazine = this;
			refresh();
		}
	}

	public void triggerDownloads() {
		// Queues the covers in an order that depends on the orientation, then the structure file.
		// getCoverPath may repeat one of the other two, but getPath finds the running task and
		// does not add a second one.
		if (mAdapter.aApplicationContext.getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
			getCoverPathLandscape(mAdapter.aApplicationContext);
			getCoverPath(mAdapter.aApplicationContext);
			getCoverPathPortrait(mAdapter.aApplicationContext);
		} else {
			getCoverPathPortrait(mAdapter.aApplicationContext);
			getCoverPath(mAdapter.aApplicationContext);
			getCoverPathLandscape(mAdapter.aApplicationContext);
		}
		getStructurePath(mAdapter.aApplicationContext);
	}

	public boolean isAltDownloadable() {
		return aStructureDownload != null;
	}

	public Article getArticleById(final int id, final ArticleType type) {
		// ANY scans every article, TRADE goes through the index, and NONTRADE walks aArticles
		// while j skips each index listed in aTraderArticles. Unknown types give null.
		switch (type) {
			default:
				break;
			case ANY: {
				for (int i = 0; i < aArticles.length; i++) {
					if (aArticles[i].getId() == id) {
						return aArticles[i];
					}
				}
				break;
			}
			case TRADE: {
				for (int i = 0; i < aTraderArticles.length; i++) {
					if (aArticles[aTraderArticles[i]].getId() == id) {
						return aArticles[aTraderArticles[i]];
					}
				}
				break;
			}
			case NONTRADE: {
				for (int i = 0, j = 0; i < aArticles.length; i++) {
					if ((j < aTraderArticles.length) && aTraderArticles[j] == i) {
						j++;
						continue;
					} else if (aArticles[i].getId() == id) {
						return aArticles[i];
					}
				}
				break;
			}
		}
		return null;
	}

	public int getArticleCount(ArticleType type) {
		switch (type) {
			default:
				return 0;
			case ANY:
				return aArticles.length;
			case TRADE:
				return aTraderArticles.length;
			case NONTRADE:
				// Example: 5 articles with trade indices [1, 3] give 3 non-trade articles.
				return aArticles.length - aTraderArticles.length;
		}
	}

	public Article getArticle(final int pos, final ArticleType type) {
		switch (type) {
			default:
				return null;
			case ANY:
				return aArticles[pos];
			case TRADE:
				return aArticles[aTraderArticles[pos]];
			case NONTRADE: {
				int i;

				// skip the trade articles that precede the requested position
				for (i = 0; i < aTraderArticles.length; i++) {
					// aTraderArticles[i] - i is the number of non-trade articles before the i-th
					// trade one. Example: with 5 articles and trade indices [1, 3], pos 0 stops at
					// i = 0 and gives index 0. Pos 1 stops at i = 1 and gives index 2. Pos 2 runs
					// through both and gives index 4.
					if ((aTraderArticles[i] - i) > pos) {
						break;
					}
				}
				return aArticles[pos + i];
			}
		}
	}

	/**
	 * Compares by reference, not by id, so an equal but distinct Article is not found.
	 */
	public int getArticlePosition(final Article item, final ArticleType type) {
		switch (type) {
			default:
				return -1;
			case ANY: {
				for (int i = 0; i < aArticles.length; i++) {
					if (aArticles[i] == item) {
						return i;
					}
				}
				break;
			}
			case TRADE: {
				for (int i = 0; i < aTraderArticles.length; i++) {
					if (aArticles[aTraderArticles[i]] == item) {
						return i;
					}
				}
				break;
			}
			case NONTRADE: {
				for (int i = 0, j = 0; i < aArticles.length; i++) {
					if ((j < aTraderArticles.length) && aTraderArticles[j] == i) {
						j++;
						continue;
					} else if (aArticles[i] == item) {
						// i - j is the position among the non-trade articles. Example: with trade
						// indices [1, 3], the article at index 4 has j = 2 and returns 2.
						return i - j;
					}
				}
				break;
			}
		}
		return -1;
	}

	public Map<String, String> getLocalizationMap() {
		// May be null. update assigns the other magazine's map rather than copying it, so two
		// instances can share it.
		return localization;
	}

	/**
	 * Chooses which subset the article accessors index into: all articles, only trade ones, or the
	 * rest.
	 */
	public enum ArticleType {
		ANY, TRADE, NONTRADE
	}

	/**
	 * @return the issue number
	 */
	public int getIssueNumber() {
		return aIssueNumber;
	}

	/**
	 * @return the issue year
	 */
	public int getIssueYear() {
		return aIssueYear;
	}

	public String getSubTitle() {
		final String str;

		if ((str = aSubTitle) != null) {
			return str;
		} else {
			return "";
		}
	}

	public String getPreviewDownload() {
		return aPreviewDownload;
	}

	private void refresh() {
		final IntSet set;

		// Adds the positions of trade articles in increasing index order; this must rerun whenever
		// aArticles changes.
		set = new IntSet();
		for (int i = 0; i < aArticles.length; i++) {
			if (aArticles[i].isTradeArticle()) {
				set.add(i);
			}
		}
		aTraderArticles = set.toArray();
	}

	@Override
	public int compareTo(Magazine another) {
		final int otherYear = another.getIssueYear();
		final int otherNum = another.getIssueNumber();
		// Orders by year and then issue number, both descending. Example: this issue in year 4
		// against another in year 5 gives 1, so this one sorts after the newer one.
		return aIssueYear != otherYear ? otherYear - aIssueYear : otherNum - aIssueNumber;
	}
}
