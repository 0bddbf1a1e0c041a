/*
 * Holds one magazine article parsed from a JSON record and manages its files on the device: the
 * unpacked article data, cached cover, teaser and related images, and an optional preview archive.
 * The constructor reads the record once and prefers retina URLs when the adapter asks for them.
 * toJSONObject writes the record back, and update merges a newer record, wiping local files when
 * URLs, size or the changed stamp differ. Downloads go through DownloadService queues keyed by
 * this article or by the target file, and their callbacks unzip or move the result into place and
 * refresh the magazine adapter. Several methods and callbacks dereference aMagazine and its
 * adapter, so that field must be set before they run.
 */
package de.evlator.base.kiosk;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;

import de.evlator.base.graphic.EmptyDrawable;
import de.evlator.base.net.download.DownloadService;
import de.evlator.base.net.download.DownloadTaskCallbackAdapter;
import de.evlator.base.net.download.IDownloadTask;
import de.evlator.base.net.download.IDownloadTaskCallback;
import de.evlator.base.util.FileManager;
import de.evlator.base.util.Helper;
import de.evlator.base.util.Unzip;
import de.evlator.engine.helper.AppInfoUtils;
import de.evlator.engine.helper.JSONUtils;
import de.evlator.engine.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Article
{
/**
 * Shared zero-length result returned by the related-article lookups when nothing qualifies, so no
 * new array is allocated each time.
 */
public static final Article[] EMPTY = new Article[0];

private int aId;
private String aName;
/**
 * 0 when built with pNoMagazine; together with aId it locates this article's data and metadata
 * directories, so it cannot change after construction.
 */
private final long aMagazineId;
/**
 * -1 means no chapter; toJSONObject omits the key in that case, and getRelatedArticlesOld compares
 * this value to split candidates into same-chapter and other-chapter picks.
 */
private long aChapterId;
/**
 * Holds the retina or the plain archive URL, whichever the constructor chose; update compares it
 * to decide whether local files must be wiped.
 */
private String aDownload;
/**
 * aChanged is treated as seconds: isUpdateable and the download callbacks multiply it by 1000 to
 * compare with or set file modification times in milliseconds. An aLastSeen of 0 means the article
 * has not been seen yet.
 */
private long aSize, aCreated, aChanged, aLastSeen;
/**
 * aDontRelate removes this article from the candidates that getRelatedArticlesOld builds for other
 * articles.
 */
private boolean aPreDownload, aDontRelate;
private String aCover;
private String aCoverPortrait;
private String aCoverLandscape;
private String aCoverPreviewUrl;
private String aTeaserCover;
private String aTeaserCoverPortrait;
private String aTeaserCoverLandscape;
private String aRelatedImage;
private String aRelatedImagePortrait;
private String aRelatedImageLandscape;
private String aTeaserText;
private boolean aTradeArticle;
/**
 * Pixel size hints read from "mosaicSize" and "listSize"; they stay 0 when absent, and the hint
 * drawable methods use them only when both width and height are positive.
 */
private int aCoverWidthHint, aCoverHeightHint;
private int aTeaserCoverWidthHint, aTeaserCoverHeightHint;
/**
 * Lowercased, duplicate-free tags, or null when the record has no non-empty tag.
 */
private String[] aTags;
/**
 * Groups of candidate related article ids, from which getRelatedArticles draws one random id per
 * group. After construction no group contains this article's own id and no group is empty; the
 * field is null when no group remains.
 */
private int[][] aRelatedArticleIds;

/**
 * Owning magazine, assigned outside this class; its adapter supplies the base URL, the application
 * context and the refresh calls.
 */
Magazine aMagazine;

/**
 * Shorthand for the magazine-bound case, so the record must contain "magazineId" or getLong
 * throws.
 */
public Article(final AbstractMagazineAdapter pAdapter, final JSONObject pData)
	throws JSONException
	{
	this(pAdapter, pData, false);
	}

/**
 * Builds the article from a server or stored record. It throws JSONException when a required key
 * such as "magazineId" (unless pNoMagazine is set) or the fallback "downloadUrl" is missing; with
 * pNoMagazine the magazine id is 0.
 */
public Article(final AbstractMagazineAdapter pAdapter, final JSONObject pData, final boolean pNoMagazine)
	throws JSONException
	{
	aId = JSONUtils.getInt(pData, "id");

	// Read once so every URL pick below uses the same retina decision.
	final boolean lRetina = pAdapter.useRetina();

	aName = Helper.selectNotEmpty(JSONUtils.optString(pData, "name"));
	aMagazineId = pNoMagazine
		? 0
		: pData.getLong("magazineId");
	aChapterId = pData.optLong("chapterId", -1);

	String lDownload = null;
	long lSize = 0;

	// When retina is requested but the record has no retina URL, lDownload stays null and the
	// plain URL and "size" are used instead, so the URL and the size always come from the same
	// variant.
	if (lRetina)
		{
		lDownload = JSONUtils.optString(pData, "downloadUrlRetina");
		lSize = pData.optLong("sizeRetina");
		}

	if (lDownload == null)
		{
		// getString throws when the key is absent, so a record without any usable download URL
		// fails construction.
		lDownload = pData.getString("downloadUrl");
		lSize = pData.optLong("size");
		}

	aDownload = lDownload;
	aSize = lSize;

	aCreated = pData.optLong("created");
	aChanged = pData.optLong("changed");
	aLastSeen = pData.optLong("lastSeen");
	// The flag is stored as an integer; only the value 1 counts as true.
	aPreDownload = pData.optInt("preDownload") == 1;
	aDontRelate = JSONUtils.getBoolean(pData, "dontRelate", false);

	// Each image field passes the retina value first and null in its place when retina is off, so
	// without retina only the plain key can supply the URL.
	aCover = Helper.selectNotEmpty(lRetina ? JSONUtils.optString(pData, "listImageRetina") : null, JSONUtils.optString(pData, "listImage"));
	aCoverPortrait = Helper.selectNotEmpty(lRetina ? JSONUtils.optString(pData, "listImagePortraitRetina") : null, JSONUtils.optString(pData, "listImagePortrait"));
	aCoverLandscape = Helper.selectNotEmpty(lRetina ? JSONUtils.optString(pData, "listImageLandscapeRetina") : null, JSONUtils.optString(pData, "listImageLandscape"));
	aCoverPreviewUrl = Helper.selectNotEmpty(lRetina ? JSONUtils.optString(pData, "listTeaserUrlRetina") : null, JSONUtils.optString(pData, "listTeaserUrl"));
	aTeaserCover = Helper.selectNotEmpty(lRetina ? JSONUtils.optString(pData, "teaserImageRetina") : null, JSONUtils.optString(pData, "teaserImage"));
	aTeaserCoverPortrait = Helper.selectNotEmpty(lRetina ? JSONUtils.optString(pData, "teaserImagePortraitRetina") : null, JSONUtils.optString(pData, "teaserImagePortrait"));
	aTeaserCoverLandscape = Helper.selectNotEmpty(lRetina ? JSONUtils.optString(pData, "teaserImageLandscapeRetina") : null, JSONUtils.optString(pData, "teaserImageLandscape"));
	aRelatedImage = Helper.selectNotEmpty(lRetina ? JSONUtils.optString(pData, "relatedImageRetina") : null, JSONUtils.optString(pData, "relatedImage"));
	aRelatedImagePortrait = Helper.selectNotEmpty(lRetina ? JSONUtils.optString(pData, "relatedImagePortraitRetina") : null, JSONUtils.optString(pData, "relatedImagePortrait"));
	aRelatedImageLandscape = Helper.selectNotEmpty(lRetina ? JSONUtils.optString(pData, "relatedImageLandscapeRetina") : null, JSONUtils.optString(pData, "relatedImageLandscape"));
	aTeaserText = Helper.selectNotEmpty(JSONUtils.optString(pData, "teaserText"));
	aTradeArticle = JSONUtils.getBoolean(pData, "isTrade", false);

	// size hints for the covers
	final int[] lSize2 = JSONUtils.optIntArray(pData, "mosaicSize");

	// Hints are taken only from a two-element [width, height] array; any other length leaves them
	// at 0.
	if (lSize2 != null && lSize2.length == 2)
		{
		aCoverWidthHint = lSize2[0];
		aCoverHeightHint = lSize2[1];
		}

	final int[] lSize3 = JSONUtils.optIntArray(pData, "listSize");

	if (lSize3 != null && lSize3.length == 2)
		{
		aTeaserCoverWidthHint = lSize3[0];
		aTeaserCoverHeightHint = lSize3[1];
		}

	final JSONArray lTags = pData.optJSONArray("tags");

	if (lTags != null && lTags.length() > 0)
		{
		// store tag list (any duplicates will be removed)
		final Set<String> lTagList = new HashSet<String>();
		// Blank entries are skipped and every tag is lowercased with the German locale before the
		// set removes duplicates, so "Sport" and "sport" become a single entry; if all entries are
		// blank, aTags stays null.
		final int lCount = lTags.length();

		for (int i = 0; i < lCount; i++)
			{
			final String lTag = lTags.optString(i);

			if (lTag != null && !lTag.isEmpty())
				lTagList.add(lTag.toLowerCase(Locale.GERMAN));
			}

		if (!lTagList.isEmpty())
			aTags = lTagList.toArray(new String[lTagList.size()]);
		}

	// The loop below compacts the groups in place by removing this article's own id and then
	// dropping groups left empty. Example with aId 5 and [[5,7],[5]]: group 0 shrinks to [7],
	// group 1 becomes empty and is removed, and the result is [[7]].
	aRelatedArticleIds = JSONUtils.optIntIntArray(pData, "related");

	{
	int lRelatedCount = aRelatedArticleIds.length;

	for (int i = 0; i < lRelatedCount; i++)
		{
		int lCount = aRelatedArticleIds[i].length;

		// make sure this article isn't in the list itself
		for (int j = 0; j < lCount; j++)
			{
			// A match is removed by shifting the rest of the group left one slot; j is decremented
			// so the element moved into slot j is checked next, and lCount shrinks so the stale
			// last slot is ignored.
			if (aRelatedArticleIds[i][j] == aId)
				{
				if (j + 1 < lCount)
					System.arraycopy(aRelatedArticleIds[i], j + 1, aRelatedArticleIds[i], j, lCount - j - 1);

				-- j;
				-- lCount;
				}
			}

		// An emptied group is removed the same way, by shifting the later groups down and
		// revisiting index i, which now holds the next group.
		if (lCount == 0)
			{
			if (i + 1 < lRelatedCount)
				System.arraycopy(aRelatedArticleIds, i + 1, aRelatedArticleIds, i, lRelatedCount - i - 1);

			-- lRelatedCount;
			-- i;
			}
		else if (lCount != aRelatedArticleIds[i].length)
			aRelatedArticleIds[i] = Helper.resize(aRelatedArticleIds[i], lCount);
		}

	// Drops the stale tail slots left by the shifts, or sets the field to null when no group
	// survived.
	if (lRelatedCount == 0)
		aRelatedArticleIds = null;
	else if (lRelatedCount != aRelatedArticleIds.length)
		aRelatedArticleIds = Helper.resize(aRelatedArticleIds, lRelatedCount);
	}
	}

public long getMagazineId()
	{
	return aMagazineId;
	}

public int getId()
	{
	return aId;
	}

public String getName()
	{
	return aName;
	}

public long getCreated()
	{
	return aCreated;
	}

public boolean isPreDownload()
	{
	return aPreDownload;
	}

public long getChapterId()
	{
	return aChapterId;
	}

/**
 * Serialises under the plain key names only, so a retina URL picked by the constructor is stored
 * as "downloadUrl" or "listImage" and comes back through the non-retina fallback when reloaded.
 * Values at their defaults (null, zero, chapter -1, false) are left out, so reading them back
 * gives the constructor's defaults again.
 */
public JSONObject toJSONObject()
	throws JSONException
	{
	final JSONObject lData = new JSONObject();

	lData.put("id", aId);
	lData.put("magazineId", aMagazineId);
	lData.put("downloadUrl", aDownload);

	if (aChapterId != -1)
		lData.put("chapterId", aChapterId);

	if (aName != null)
		lData.put("name", aName);

	if (aSize > 0)
		lData.put("size", aSize);

	if (aCreated > 0)
		lData.put("created", aCreated);

	if (aChanged > 0)
		lData.put("changed", aChanged);

	if (aCover != null)
		lData.put("listImage", aCover);

	if (aCoverPortrait != null)
		lData.put("listImagePortrait", aCoverPortrait);

	if (aCoverLandscape != null)
		lData.put("listImageLandscape", aCoverLandscape);

	if (aCoverPreviewUrl != null)
		lData.put("listTeaserUrl", aCoverPreviewUrl);

	if (aTeaserCover != null)
		lData.put("teaserImage", aTeaserCover);

	if (aTeaserCoverPortrait != null)
		lData.put("teaserImagePortrait", aTeaserCoverPortrait);

	if (aTeaserCoverLandscape != null)
		lData.put("teaserImageLandscape", aTeaserCoverLandscape);

	if (aTeaserText != null)
		lData.put("teaserText", aTeaserText);

	if (aRelatedImage != null)
		lData.put("relatedImage", aRelatedImage);

	if (aRelatedImagePortrait != null)
		lData.put("relatedImagePortrait", aRelatedImagePortrait);

	if (aRelatedImageLandscape != null)
		lData.put("relatedImageLandscape", aRelatedImageLandscape);

	if (aRelatedArticleIds != null)
		lData.put("related", JSONUtils.toJSONArray(aRelatedArticleIds));

	if (aTags != null)
		lData.put("tags", JSONUtils.toJSONArray(aTags));

	if (aTradeArticle)
		lData.put("isTrade", true);

	if (aLastSeen > 0)
		lData.put("lastSeen", aLastSeen);

	return lData;
	}

/**
 * Deletes the unpacked article folder. With pMetadata it also deletes each cached image file,
 * using the names the image getters create, and the preview directory, then resets aLastSeen so
 * the article counts as unseen again.
 */
public void destroy(final Context pContext, final boolean pMetadata)
	{
	final File lDataPath = getPath(pContext);

	FileManager.deleteRecursive(lDataPath);

	if (pMetadata)
		{
		// These file names must stay in step with the names built in getCoverPath and the other
		// image getters, or stale images would survive a wipe.
		final File lImagesPath = Configuration.getArticleMetaPath(pContext, aMagazineId);

		FileManager.deleteRecursive(new File(lImagesPath, Integer.toString(aId) + ".img"));
		FileManager.deleteRecursive(new File(lImagesPath, Integer.toString(aId) + ".portrait.img"));
		FileManager.deleteRecursive(new File(lImagesPath, Integer.toString(aId) + ".landscape.img"));
		FileManager.deleteRecursive(new File(lImagesPath, Integer.toString(aId) + ".teaser.img"));
		FileManager.deleteRecursive(new File(lImagesPath, Integer.toString(aId) + ".teaser.portrait.img"));
		FileManager.deleteRecursive(new File(lImagesPath, Integer.toString(aId) + ".teaser.landscape.img"));
		FileManager.deleteRecursive(new File(lImagesPath, Integer.toString(aId) + ".related.img"));
		FileManager.deleteRecursive(new File(lImagesPath, Integer.toString(aId) + ".related.portrait.img"));
		FileManager.deleteRecursive(new File(lImagesPath, Integer.toString(aId) + ".related.landscape.img"));
		FileManager.deleteRecursive(new File(lImagesPath, Integer.toString(aId) + ".related.landscape.img"));

		FileManager.deleteRecursive(new File(lImagesPath, Integer.toString(aId) + ".preview"));

		aLastSeen = 0;
		}
	}

/**
 * Merges a newer record for the same article; a source with another id or magazine id is ignored.
 * When any compared URL, the changed stamp or the size differs, all local files are wiped so they
 * get downloaded again.
 */
public void update(final Context pContext, final Article pSource)
	{
	if (aId != pSource.aId || aMagazineId != pSource.aMagazineId)
		return;

	// Each flag ORs in the previous one, so lRelatedImageLandscapeChanged ends up true if any
	// compared image URL or the download URL differs. The preview URL is not part of this
	// comparison.
	final boolean lCoverChanged = !Helper.equals(aCover, pSource.aCover) || !Helper.equals(aDownload, pSource.aDownload);
	final boolean lCoverPortraitChanged = !Helper.equals(aCoverPortrait, pSource.aCoverPortrait) || lCoverChanged;
	final boolean lCoverLandscapeChanged = !Helper.equals(aCoverLandscape, pSource.aCoverLandscape) || lCoverPortraitChanged;
	final boolean lTeaserCoverChanged = !Helper.equals(aTeaserCover, pSource.aTeaserCover) || lCoverLandscapeChanged;
	final boolean lTeaserCoverPortraitChanged = !Helper.equals(aTeaserCoverPortrait, pSource.aTeaserCoverPortrait) || lTeaserCoverChanged;
	final boolean lTeaserCoverLandscapeChanged = !Helper.equals(aTeaserCoverLandscape, pSource.aTeaserCoverLandscape) || lTeaserCoverPortraitChanged;
	final boolean lRelatedImageChanged = !Helper.equals(aRelatedImage, pSource.aRelatedImage) || lTeaserCoverLandscapeChanged;
	final boolean lRelatedImagePortraitChanged = !Helper.equals(aRelatedImagePortrait, pSource.aRelatedImagePortrait) || lRelatedImageChanged;
	final boolean lRelatedImageLandscapeChanged = !Helper.equals(aRelatedImageLandscape, pSource.aRelatedImageLandscape) || lRelatedImagePortraitChanged;
	final boolean lUpgradeRequired = aChanged != pSource.aChanged || lRelatedImageLandscapeChanged;
	// Example: if only the size differs, lUpgradeRequired is false but lConfigurationChanged is
	// true, so destroy still runs.
	final boolean lConfigurationChanged = lUpgradeRequired || aSize != pSource.aSize;

	// Fields not assigned below, such as aLastSeen, aDontRelate and the size hints, keep this
	// instance's values.
	aName = pSource.aName;
	aChapterId = pSource.aChapterId;
	aCreated = pSource.aCreated;
	aChanged = pSource.aChanged;
	aPreDownload = pSource.aPreDownload;

	aDownload = pSource.aDownload;
	aSize = pSource.aSize;

	aCover = pSource.aCover;
	aCoverPortrait = pSource.aCoverPortrait;
	aCoverLandscape = pSource.aCoverLandscape;
	aCoverPreviewUrl = pSource.aCoverPreviewUrl;

	aTeaserCover = pSource.aTeaserCover;
	aTeaserCoverPortrait = pSource.aTeaserCoverPortrait;
	aTeaserCoverLandscape = pSource.aTeaserCoverLandscape;

	aRelatedImage = pSource.aRelatedImage;
	aRelatedImagePortrait = pSource.aRelatedImagePortrait;
	aRelatedImageLandscape = pSource.aRelatedImageLandscape;

	aTeaserText = pSource.aTeaserText;
	aTradeArticle = pSource.aTradeArticle;

	aTags = pSource.aTags;
	aRelatedArticleIds = pSource.aRelatedArticleIds;

	// Runs after the copy. destroy only uses aId and aMagazineId, which never change here, and it
	// clears aLastSeen, so an updated article shows up as unseen.
	if (lConfigurationChanged)
		destroy(pContext, true);
	}

/**
 * Data folder named by the article id inside the magazine's article data directory; its existence
 * is what isDownloaded reports.
 */
public File getPath(final Context pContext)
	{
	return new File(Configuration.getArticleDataPath(pContext, aMagazineId), String.valueOf(aId));
	}

public boolean isDownloaded(final Context pContext)
	{
	return getPath(pContext).exists();
	}

public boolean isUpdateable(final Context pContext)
	{
	final File lPath = getPath(pContext);

	// Compares the folder's modification time in milliseconds with aChanged in seconds. Example:
	// aChanged 2000 gives a threshold of 2,000,000 ms. A download sets the folder time to exactly
	// that value, so the check stays false until aChanged grows.
	return lPath.exists() && lPath.lastModified() < aChanged * 1000;
	}

public IDownloadTask download(final Context mContext)
	{
	return download(mContext, null);
	}

/**
 * Reuses a queued task for this article when one exists and attaches pCallback to it. Otherwise it
 * queues a new magazine download into a temporary file, with this article as the task data so
 * later findTaskByData(this) calls find it.
 */
public IDownloadTask download(final Context pContext, final IDownloadTaskCallback pCallback)
	{
	final DownloadService lService = DownloadService.getMagazinesInstance(pContext);
	final IDownloadTask lTask = lService.findTaskByData(this);

	if (lTask != null)
		{
		if (pCallback != null)
			lTask.addCallback(pCallback);

		return lTask;
		}

	// create a temporary file to store the download result in
	// the file will be removed once the task is finishing
	final File lTmpFile = FileManager.getInstance().createTempFile();
	final Article lArticle = this;

	// The callback array holds the internal handler first and pCallback second; pCallback may be
	// null here when the one-argument overload was used.
	return lService.addTask(aDownload, lTmpFile, new IDownloadTaskCallback[]{ new IDownloadTaskCallback()
		{
		// While finishing, the archive is unpacked and installed. Once the task is done, the
		// magazine adapter is told to refresh so the list reflects the new state.
		@Override public void onStatusChange(final IDownloadTask pTask)
			{
			if (pTask.isFinishing())
				{
				pTask.setFinishingMessage("Download abgeschlossen.\nDer Artikel wird entpackt.");

				try
					{
					final File lTmpDirectory = FileManager.getInstance().createTempDirectory();
					final File lArticlePath = getPath(pContext);

					try
						{
						// Unpacks into a fresh temporary directory first, so a failed extraction
						// never touches the existing article folder; only on success is the old
						// folder deleted and the new one moved in. The finally blocks remove the
						// temporary directory and the downloaded archive on every outcome,
						// including exceptions.
						if (Unzip.unzip(lTmpFile, lTmpDirectory, null))
							{
							if (lArticlePath.exists())
								FileManager.deleteRecursive(lArticlePath);

							FileManager.move(lTmpDirectory, lArticlePath);

							// remember the article changed date as the last modified date
							lArticlePath.setLastModified(aChanged * 1000);

							// write application installation date
							final File lCache = new File(lArticlePath, ".cache");
							FileManager.mkdir(lCache);

							try
								{
								// Marks the folder with an empty file named after the application
								// installation date; a failure to create it is only logged and
								// does not fail the task.
								new File(lCache, String.valueOf(AppInfoUtils.getAppicationInstallationDate(pContext))).createNewFile();
								}
							catch (final IOException e)
								{
								Log.e(this, e);
								}
							}
						else
							pTask.markFailed();
						}
					finally
						{
						FileManager.deleteRecursive(lTmpDirectory);
						}
					}
				finally
					{
					FileManager.deleteRecursive(lTmpFile);
					}
				}
			else if (pTask.isDone())
				aMagazine.mAdapter.notifyDataSetChanged();
			}
		}, pCallback }, lArticle);
	}

/**
 * Returns the queued task for this article, or null when there is none or the service is missing.
 * An aborted task has its data cleared and is reported as null, so this article is no longer the
 * task's data.
 */
public IDownloadTask getDownloadTask(final Context pContext)
	{
	final DownloadService lService = DownloadService.getMagazinesInstance(pContext);

	if (lService != null)
		{
		final IDownloadTask lTask = lService.findTaskByData(this);

		if (lTask != null && lTask.isAborted())
			{
			lTask.setData(null);

			return null;
			}

		return lTask;
		}

	return null;
	}

/**
 * Returns the unpacked preview directory when it already exists. Otherwise, if there is a preview
 * URL, it queues one image-service download keyed by this article and returns null; callers get
 * the directory on a later call once the callback has installed it.
 */
public File getCoverPreviewPath(final Context pContext)
	{
	if (aCoverPreviewUrl != null)
		{
		final Article pArticle = this;
		final File lTargetDirectory = new File(Configuration.getArticleMetaPath(pContext, aMagazineId), String.valueOf(aId) + ".preview");

		if (lTargetDirectory.exists())
			return lTargetDirectory;

		final DownloadService lService = DownloadService.getImagesInstance(pContext);

		// The lookup by article keeps repeated calls from queueing duplicate downloads while one
		// is pending.
		if (lService.findTaskByData(pArticle) == null)
			{
			final File lTmpFile = FileManager.getInstance().createTempFile();

			lService.addTask(aCoverPreviewUrl, lTmpFile, new IDownloadTaskCallback[]{ new IDownloadTaskCallback()
				{
				@Override public void onStatusChange(final IDownloadTask pTask)
					{
					if (pTask.isFinishing())
						{
						try
							{
							final File lTmpDirectory = FileManager.getInstance().createTempDirectory();

							try
								{
								if (Unzip.unzip(lTmpFile, lTmpDirectory, null))
									{
									// An archive without index.json counts as failed and is not
									// installed, so an existing target directory means a complete
									// preview.
									final File lIndex = new File(lTmpDirectory, "index.json");

									if (lIndex.exists())
										{
										if (lTargetDirectory.exists())
											FileManager.deleteRecursive(lTargetDirectory);

										FileManager.move(lTmpDirectory, lTargetDirectory);

										// remember the article changed date as the last modified date
										lTargetDirectory.setLastModified(aChanged * 1000);

										// write application installation date
										final File lCache = new File(lTargetDirectory, ".cache");
										FileManager.mkdir(lCache);

										try
											{
											new File(lCache, String.valueOf(AppInfoUtils.getAppicationInstallationDate(pContext))).createNewFile();
											}
										catch (final IOException e)
											{
											Log.e(this, e);
											}
										}
									else
										{
										FileManager.deleteRecursive(lTmpFile);

										pTask.markFailed();
										}
									}
								else
									pTask.markFailed();
								}
							finally
								{
								FileManager.deleteRecursive(lTmpDirectory);
								}
							}
						finally
							{
							FileManager.deleteRecursive(lTmpFile);
							}
						}
					else if (pTask.isDone())
						aMagazine.mAdapter.notifyDataSetChanged();
					}
				} }, pArticle);
			}
		}

	return null;
	}

/**
 * Returns the cached file when present. Otherwise it queues a download of pUrl into a temporary
 * file on the settings service, keyed by the target file so each image is fetched at most once at
 * a time, and returns null. Synchronized so the check and the enqueue do not interleave between
 * threads calling into this article.
 */
private synchronized File getPath(final Context pContext, final File pPath, final String pUrl)
	{
	if (pPath.exists())
		return pPath;
	else if (pUrl != null)
		{
		final DownloadService lService = DownloadService.getSettingsInstance(pContext);

		if (lService.findTaskByData(pPath) == null)
			{
			final File lTmpFile = FileManager.getInstance().createTempFile();

			lService.addTask(pUrl, lTmpFile, new IDownloadTaskCallback[] { new DownloadTaskCallbackAdapter()
				{
				// Moves the file into place only when the task reports done, then posts the
				// adapter refresh to the main looper so it runs on the main thread whatever thread
				// delivers onDone.
				@Override public void onDone(final IDownloadTask pTask)
					{
					if (pTask.isDone())
						{
						FileManager.move(lTmpFile, pPath);

						new Handler(pContext.getMainLooper()).post(new Runnable()
							{
							@Override public void run()
								{
								aMagazine.mAdapter.notifyDataSetChanged();
								}
							});
						}
					}
				} }, pPath);
			}
		}

	return null;
	}

/**
 * Picks the landscape image only in landscape orientation and when one exists. Otherwise it uses
 * the portrait image if one exists, even in landscape, and falls back to the generic image.
 * Example: in landscape with only aCover and aCoverPortrait set, the portrait file is returned.
 */
public File getCoverPath(final Context pContext)
	{
	final android.content.res.Configuration lConfig = pContext.getResources().getConfiguration();

	if (aCoverLandscape != null && lConfig.orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE)
		return getCoverPathLandscape(pContext);
	else if (aCoverPortrait != null)
		return getCoverPathPortrait(pContext);
	else if (aCover != null && aMagazine != null && aMagazine.mAdapter != null)
		{
		final File lPath = new File(Configuration.getArticleMetaPath(pContext, aMagazineId), Integer.toString(aId) + ".img");
		// The stored image value is relative; it is joined to the adapter's base URL to form the
		// download address.
		final String lUrl = Helper.join(aMagazine.mAdapter.getUrl(), aCover).toString();

		return getPath(pContext, lPath, lUrl);
		}

	return null;
	}

/**
 * Needs the magazine adapter for the base URL; returns null without it or without a portrait URL.
 */
public File getCoverPathPortrait(final Context pContext)
	{
	if (aCoverPortrait != null && aMagazine != null && aMagazine.mAdapter != null)
		{
		final File lPath = new File(Configuration.getArticleMetaPath(pContext, aMagazineId), Integer.toString(aId) + ".portrait.img");
		final String lUrl = Helper.join(aMagazine.mAdapter.getUrl(), aCoverPortrait).toString();

		return getPath(pContext, lPath, lUrl);
		}

	return null;
	}

public File getCoverPathLandscape(final Context pContext)
	{
	if (aCoverLandscape != null && aMagazine != null && aMagazine.mAdapter != null)
		{
		final File lPath = new File(Configuration.getArticleMetaPath(pContext, aMagazineId), Integer.toString(aId) + ".landscape.img");
		final String lUrl = Helper.join(aMagazine.mAdapter.getUrl(), aCoverLandscape).toString();

		return getPath(pContext, lPath, lUrl);
		}

	return null;
	}

/**
 * Same orientation rule as getCoverPath, applied to the teaser images and their ".teaser" cache
 * names.
 */
public File getTeaserCoverPath(final Context pContext)
	{
	final android.content.res.Configuration lConfig = pContext.getResources().getConfiguration();

	if (aTeaserCoverLandscape != null && lConfig.orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE)
		return getTeaserCoverPathLandscape(pContext);
	else if (aTeaserCoverPortrait != null)
		return getTeaserCoverPathPortrait(pContext);
	else if (aTeaserCover != null && aMagazine != null && aMagazine.mAdapter != null)
		{
		final File lPath = new File(Configuration.getArticleMetaPath(pContext, aMagazineId), Integer.toString(aId) + ".teaser.img");
		final String lUrl = Helper.join(aMagazine.mAdapter.getUrl(), aTeaserCover).toString();

		return getPath(pContext, lPath, lUrl);
		}

	return null;
	}

public File getTeaserCoverPathPortrait(final Context pContext)
	{
	if (aTeaserCoverPortrait != null && aMagazine != null && aMagazine.mAdapter != null)
		{
		final File lPath = new File(Configuration.getArticleMetaPath(pContext, aMagazineId), Integer.toString(aId) + ".teaser.portrait.img");
		final String lUrl = Helper.join(aMagazine.mAdapter.getUrl(), aTeaserCoverPortrait).toString();

		return getPath(pContext, lPath, lUrl);
		}

	return null;
	}

public File getTeaserCoverPathLandscape(final Context pContext)
	{
	if (aTeaserCoverLandscape != null && aMagazine != null && aMagazine.mAdapter != null)
		{
		final File lPath = new File(Configuration.getArticleMetaPath(pContext, aMagazineId), Integer.toString(aId) + ".teaser.landscape.img");
		final String lUrl = Helper.join(aMagazine.mAdapter.getUrl(), aTeaserCoverLandscape).toString();

		return getPath(pContext, lPath, lUrl);
		}

	return null;
	}

public String getTeaserText()
	{
	return aTeaserText;
	}

/**
 * Same orientation rule as getCoverPath, applied to the related images and their ".related" cache
 * names.
 */
public File getRelatedImagePath(final Context pContext)
	{
	final android.content.res.Configuration lConfig = pContext.getResources().getConfiguration();

	if (aRelatedImageLandscape != null && lConfig.orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE)
		return getRelatedImagePathLandscape(pContext);
	else if (aRelatedImagePortrait != null)
		return getRelatedImagePathPortrait(pContext);
	else if (aRelatedImage != null && aMagazine != null && aMagazine.mAdapter != null)
		{
		final File lPath = new File(Configuration.getArticleMetaPath(pContext, aMagazineId), Integer.toString(aId) + ".related.img");
		final String lUrl = Helper.join(aMagazine.mAdapter.getUrl(), aRelatedImage).toString();

		return getPath(pContext, lPath, lUrl);
		}

	return null;
	}

public File getRelatedImagePathPortrait(final Context pContext)
	{
	if (aRelatedImagePortrait != null && aMagazine != null && aMagazine.mAdapter != null)
		{
		final File lPath = new File(Configuration.getArticleMetaPath(pContext, aMagazineId), Integer.toString(aId) + ".related.portrait.img");
		final String lUrl = Helper.join(aMagazine.mAdapter.getUrl(), aRelatedImagePortrait).toString();

		return getPath(pContext, lPath, lUrl);
		}

	return null;
	}

public File getRelatedImagePathLandscape(final Context pContext)
	{
	if (aRelatedImageLandscape != null && aMagazine != null && aMagazine.mAdapter != null)
		{
		final File lPath = new File(Configuration.getArticleMetaPath(pContext, aMagazineId), Integer.toString(aId) + ".related.landscape.img");
		final String lUrl = Helper.join(aMagazine.mAdapter.getUrl(), aRelatedImageLandscape).toString();

		return getPath(pContext, lPath, lUrl);
		}

	return null;
	}

/**
 * Returns at most pArticleCount articles, drawing one random id from each related group in order
 * and resolving it against the magazine's article list. It returns EMPTY when there is no
 * magazine, no group or no match.
 */
public Article[] getRelatedArticles(final int pArticleCount)
	{
	final Magazine lMagazine = aMagazine;

	if (lMagazine == null)
		return EMPTY;

	final Article[] lArticles = lMagazine.aArticles;
	// The bound is the smallest of the request, the number of groups and the magazine's article
	// count, for example min(3, 5, 40) = 3.
	final int lCount = aRelatedArticleIds != null
		? Helper.min(pArticleCount, aRelatedArticleIds.length, lArticles.length)
		: 0;

	if (lCount <= 0)
		return EMPTY;

	final Article[] lResult = new Article[lCount];
	int lIndex = 0, lRelatedIndex = 0;

	for (; lIndex < lCount && lRelatedIndex < aRelatedArticleIds.length; ++ lRelatedIndex)
		{
		final int lRelatedCount = aRelatedArticleIds[lRelatedIndex].length;
		// Draws a random slot, shifted down by one and clamped to the group's range. Example with
		// a group of 3 and random 0.9: 2.7 - 1 = 1.7, rint gives 2, and the clamp keeps 2; any
		// draw below 0.5 lands on slot 0.
		final int lPosition = (int)Math.min(lRelatedCount - 1, Math.max(0, Math.rint(Math.random() * aRelatedArticleIds[lRelatedIndex].length - 1)));
		final int lArticleId = aRelatedArticleIds[lRelatedIndex][lPosition];

		// Linear search by id; an id not present in the magazine adds nothing, so the result can
		// be shorter than lCount.
		for (int j = 0; lIndex < lCount && j < lArticles.length; ++ j)
			{
			final Article lArticle = lArticles[j];

			if (lArticle.aId == lArticleId)
				{
				lResult[lIndex ++] = lArticle;

				break;
				}
			}
		}

	// Trims the result to the number of articles actually found.
	if (lIndex == 0)
		return EMPTY;
	else if (lIndex < lCount)
		{
		final Article[] lResult2 = new Article[lIndex];

		System.arraycopy(lResult, 0, lResult2, 0, lIndex);

		return lResult2;
		}

	return lResult;
	}

/**
 * Builds related articles from the magazine's other articles. The candidates are sorted newest
 * first and ranked by shared tags, then picked in roughly equal thirds by tag match, same chapter
 * and other chapter, with remaining candidates filling any gap.
 */
public Article[] getRelatedArticlesOld(final int pArticleCount)
	{
	if (pArticleCount <= 0)
		return EMPTY;

	// sort articles by date (descending)
	// but omit the current article
	// also omit other articles that don't want to be related articles
	Article[] lRelatedArticles = aMagazine.aArticles.clone();

	// Removes this article and articles marked dontRelate, and sorts the rest by creation time
	// descending. For each slot i, any later article that is newer is swapped in, so slot i ends
	// up holding the newest of the remaining articles.
	for (int i = 0; i < lRelatedArticles.length; ++ i)
		{
		Article lArticle = lRelatedArticles[i];

		// omit the current article and all articles marked to be ignored from being related
		if (lArticle == this || lArticle.aDontRelate)
			{
			// Removal copies the array without slot i and decrements i, so the article shifted
			// into slot i is examined next.
			final Article[] lTemp = new Article[lRelatedArticles.length - 1];

			// just copy the other articles into the temporary array
			System.arraycopy(lRelatedArticles, 0, lTemp, 0, i);
			System.arraycopy(lRelatedArticles, i + 1, lTemp, i, lRelatedArticles.length - i - 1);

			lRelatedArticles = lTemp;
			-- i;

			continue;
			}

		// bubble sort the list
		for (int j = i + 1; j < lRelatedArticles.length; ++ j)
			{
			if (lArticle.aCreated < lRelatedArticles[j].aCreated && lRelatedArticles[j] != this)
				{
				final Article lTemp = lArticle;

				lRelatedArticles[i]= lArticle = lRelatedArticles[j];
				lRelatedArticles[j]= lTemp;
				}
			}
		}

	// if tags are set, sort by matching tags (descending)
	// omit related articles with no tag match at all
	int[] lTagMatches = new int[0];
	// lTagMatches will hold indexes into the date-sorted list, so a smaller index means a newer
	// article; lTagMatchCount is how many entries are valid.
	int lTagMatchCount = 0;

	if (aTags != null)
		{
		// lTagCount lets the counting loop stop early once every own tag has matched.
		final Set<String> lTags = new HashSet<String>(Arrays.asList(aTags));
		final int lTagCount = lTags.size();
		int[] lMatchCount = null;

		// first, create the match count list
		for (int i = 0; i < lRelatedArticles.length; ++ i)
			{
			// compute match count of the current article
			final Article lArticle = lRelatedArticles[i];
			final String[] lTags2 = lArticle.aTags;
			int lCount = 0;

			if (lTags2 != null)
				{
				final int lTagCount2 = lTags2.length;

				for (int j = 0; j < lTagCount2; ++ j)
					{
					// count equal tags
					if (lTags.contains(lTags2[j]))
						if (++ lCount == lTagCount)
							break;
					}
				}

			// remember match count, if any
			if (lCount > 0)
				{
				// Allocated on the first article with a match, so lTagMatches stays empty when no
				// article shares a tag.
				if (lMatchCount == null)
					{
					lMatchCount = new int[lRelatedArticles.length];
					lTagMatches = new int[lRelatedArticles.length];
					}

				lMatchCount[lTagMatchCount] = lCount;
				lTagMatches[lTagMatchCount] = i;
				++ lTagMatchCount;
				}
			}

		if (lTagMatchCount > 0)
			{
			// resize the tag match list
			lTagMatches = Helper.resize(lTagMatches, lTagMatchCount);

			// sort the list by match count
			{
			// Groups entries by match count, highest first. Each pass finds the largest count
			// below m, moves all entries with that count to position n, and then lowers m.
			// Example: counts [1,3,1,2] become [3,2,1,1] after three passes.
			int m = Integer.MAX_VALUE;
			int n = 0;

			while (n < lTagMatches.length)
				{
				int o = -1; // the position of the maximum match count
				int p = 0; // the maximum count of the current match

				{
				// find maximum match count, but max must be < m
				for (int q = n; q < lTagMatches.length; ++ q)
					{
					int lCount = lMatchCount[q];

					if (lCount > p && lCount < m)
						{
						p = lCount;
						o = q;
						}
					}
				}

				// move all articles with same match count to the front of the list
				int r;

				{
				int q;

				for (r = n, q = n; q < lTagMatches.length; ++ q)
					{
					if (lMatchCount[q] == p)
						{
						// swap
						int lTemp = lMatchCount[q];

						lMatchCount[q] = lMatchCount[r];
						lMatchCount[r] = lTemp;

						lTemp = lTagMatches[q];
						lTagMatches[q] = lTagMatches[r];
						lTagMatches[r] = lTemp;

						++ r;
						}
					}
				}

				// order the matches also by date
				// single bubble sort pass
				for (int q = n + 1; q < r; ++ q)
					{
					// Swaps neighbours inside the current group by list index, and since the list
					// is date-sorted this moves newer articles forward.
					if (lTagMatches[q - 1] > lTagMatches[q])
						{
						int lTemp = lTagMatches[q - 1];

						lTagMatches[q - 1] = lTagMatches[q];
						lTagMatches[q] = lTemp;
						}
					}

				n = r;
				m = p;
				}
			}
			}
		}

	// now finally pick the desired amount of articles by picking new articles based on tag matching, then date matching, then others
	final int lMaxArticleCount = Math.min(pArticleCount, lRelatedArticles.length);
	// Splits the request into quotas for tag matches, date (same chapter) picks and other-chapter
	// picks. Example: 5 gives 2 tag, 2 date and 1 other; 4 gives 2, 1 and 1; 1 gives 1, 0 and 0.
	final int lMaxCount = (lMaxArticleCount % 3 > 0 ? 1 : 0) + lMaxArticleCount / 3;
	final int lMaxDateCount = (lMaxArticleCount % 3 == 2 ? 1 : 0) + lMaxArticleCount / 3;
	final int lMaxOtherCount = lMaxArticleCount / 3;
	int lCount = 0;
	final Article[] lResult = new Article[lMaxArticleCount];
	// All three candidate counts index the same lRelatedArticles list; the date and other counts
	// always shrink together.
	int lMatchCandidateCount = lTagMatchCount;
	int lDateCandidateCount = lRelatedArticles.length;
	int lOtherCandidateCount = lRelatedArticles.length;
	int lCount2 = 0, lCount3 = 0, lCount4 = 0;

	// Two rounds; inside each, picking repeats until the result is full or a pass picks nothing.
	for (int r = 0; r < 2 && lCount < lMaxArticleCount; ++ r)
		{
		boolean lArticlePicked = true;

		// keep going until the result is filled or nothing has been picked
		while (lCount < lMaxArticleCount && lArticlePicked)
			{
			int lArticleIndex = -1;
			Article lArticle = null;
			int lMatchCandidateId = -1;

			lArticlePicked = false;

			// pick a tag match candidate, if any
			for (int i = 0; i < lMatchCandidateCount && !lArticlePicked && lCount2 < lMaxCount; ++ i)
				{
				// Takes the first remaining tag candidate, the best match, but only commits the
				// pick when r > 0.
				lMatchCandidateId = i;
				lArticleIndex = lTagMatches[lMatchCandidateId];
				lArticle = lRelatedArticles[lArticleIndex];

				if (r > 0)
					{
					lArticlePicked = true;
					++ lCount2;
				
					break;
					}
				}

			// pick a date match candidate, if any
			for (int i = 0; i < lDateCandidateCount && !lArticlePicked && lCount3 < lMaxDateCount; ++ i)
				{
				// Scans the date-sorted list for the newest article in this article's chapter; the
				// other-chapter loop below does the same for a different chapter.
				lMatchCandidateId = -1;
				lArticleIndex = i;
				lArticle = lRelatedArticles[lArticleIndex];

				// in the second round, prefer same chapter
				if (r > 0 && lArticle.aChapterId == aChapterId)
					{
					lArticlePicked = true;
					++ lCount3;
				
					break;
					}
				}

			// pick other candidate, if any
			for (int i = 0; i < lOtherCandidateCount && !lArticlePicked && lCount4 < lMaxOtherCount; ++ i)
				{
				lMatchCandidateId = -1;
				lArticleIndex = i;
				lArticle = lRelatedArticles[lArticleIndex];

				// in the second round, prefer another chapter
				if (r > 0 && lArticle.aChapterId != aChapterId)
					{
					lArticlePicked = true;
					++ lCount4;
				
					break;
					}
				}

			// if any article has been picked, add it and remove it from all candidate lists
			if (lArticlePicked)
				{
				// The article is stored before it is removed from the list, because the removal
				// below shifts the list.
				lResult[lCount ++] = lRelatedArticles[lArticleIndex];

				// A date or other pick may also be a tag candidate, so its entry is looked up here
				// so it can be removed from the tag list as well.
				if (lMatchCandidateId == -1)
					for (int i = 0; i < lMatchCandidateCount; ++ i)
						if (lTagMatches[i] == lArticleIndex)
							{
							lMatchCandidateId = i;

							break;
							}

				// Indexes above the removed one are decremented so the tag list keeps pointing at
				// the right articles after the list is compacted.
				if (lMatchCandidateId != -1)
					{
					// fix the list
					for (int i = 0; i < lMatchCandidateCount; ++ i)
						if (lTagMatches[i] > lArticleIndex)
							-- lTagMatches[i];

					if (lMatchCandidateId + 1 < lMatchCandidateCount)
						System.arraycopy(lTagMatches, lMatchCandidateId + 1, lTagMatches, lMatchCandidateId, lMatchCandidateCount - lMatchCandidateId - 1);

					-- lMatchCandidateCount;
					}

				// Removes the picked article from the shared candidate list so it cannot be picked
				// twice.
				if (lArticleIndex + 1 < lDateCandidateCount)
					System.arraycopy(lRelatedArticles, lArticleIndex + 1, lRelatedArticles, lArticleIndex, lDateCandidateCount - lArticleIndex - 1);

				-- lDateCandidateCount;
				-- lOtherCandidateCount;
				}
			}
		}

	// fill the list with the remaining candidates to avoid an incomplete list
	if (lCount < lMaxArticleCount)
		{
		if (lOtherCandidateCount > 0)
			{
			// Fills the gap with the leading remaining candidates, which are the newest unpicked
			// articles, up to the requested count.
			final int lRemaining = lMaxArticleCount - lCount;

			System.arraycopy(lRelatedArticles, 0, lResult, lCount, Math.min(lOtherCandidateCount, lRemaining));
			lCount += Math.min(lOtherCandidateCount, lRemaining);
			}

		// Trims the result when fewer candidates remained than requested.
		return Helper.resize(lResult, lCount);
		}

	return lResult;
	}

/**
 * Records the first view only: aLastSeen takes aChanged and the magazine is saved through its
 * adapter. Later calls do nothing until destroy or update resets aLastSeen to 0.
 */
public void markSeen()
	{
	if (aLastSeen == 0)
		{
		aLastSeen = aChanged;

		aMagazine.mAdapter.saveMagazine(aMagazine);
		}
	}

public long getSize()
	{
	return aSize;
	}

/**
 * Calls every image getter so each missing image is queued; the getters return null while the
 * download is pending. The variants for the current orientation are queued before the others.
 */
public void triggerDownloads(final Collection<IDownloadTask> pTasks)
	{
	// Uses the adapter's application context, so aMagazine and its adapter must be set.
	final Context lContext = aMagazine.mAdapter.aApplicationContext;
	final android.content.res.Configuration lConfig = lContext.getResources().getConfiguration();

	if (lConfig.orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE)
		{
		getCoverPathLandscape(lContext); getCoverPath(lContext);
		getTeaserCoverPathLandscape(lContext); getTeaserCoverPath(lContext);
		getRelatedImagePathLandscape(lContext); getRelatedImagePath(lContext);

		getCoverPathPortrait(lContext);
		getTeaserCoverPathPortrait(lContext);
		getRelatedImagePathPortrait(lContext);
		}
	else
		{
		getCoverPathPortrait(lContext); getCoverPath(lContext);
		getTeaserCoverPathPortrait(lContext); getTeaserCoverPath(lContext);
		getRelatedImagePathPortrait(lContext); getRelatedImagePath(lContext);

		getCoverPathLandscape(lContext);
		getTeaserCoverPathLandscape(lContext);
		getRelatedImagePathLandscape(lContext);
		}
	}

public boolean isInternational()
	{
	return aMagazine.isInternational();
	}

public int getLanguageId()
	{
	return aMagazine.getLanguageId();
	}

public boolean isTradeArticle()
	{
	return aTradeArticle;
	}

/**
 * Returns a placeholder sized by the mosaic hint, or null when either dimension is missing or not
 * positive; the teaser variant below works the same way with the list hint.
 */
public Drawable generateCoverHintDrawable()
	{
	if (aCoverWidthHint > 0 && aCoverHeightHint > 0)
		return new EmptyDrawable(aCoverWidthHint, aCoverHeightHint);

	return null;
	}

public Drawable generateTeaserCoverHintDrawable()
	{
	if (aTeaserCoverWidthHint > 0 && aTeaserCoverHeightHint > 0)
		return new EmptyDrawable(aTeaserCoverWidthHint, aTeaserCoverHeightHint);

	return null;
	}
}
