/*
 * Keeps a magazine catalogue of issues, groups, chapters, languages and fonts, and serves the
 * issues as list items. The constructor rebuilds issues from numbered properties files in the meta
 * directory, then merges in the stored JSON catalogue, and may start a sync. A sync downloads the
 * catalogue as a string task from the subclass URL, with device parameters appended. On success,
 * load parses the JSON and hands the result to update, which merges the new objects into the
 * existing ones, rewrites the meta files, registers fonts and notifies and clears the pending sync
 * listeners. The listener array is replaced, never edited in place, under the adapter's monitor;
 * subclasses supply the URL and can carry extra catalogue data through loadMore and updateMore.
 */
package de.evlator.base.kiosk;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import de.evlator.base.activity.Application;
import de.evlator.base.net.download.DownloadService;
import de.evlator.base.net.download.IDownloadTask;
import de.evlator.base.net.download.IDownloadTaskCallback;
import de.evlator.base.net.download.StringDownloadTask;
import de.evlator.base.ui.util.BaseAdapter;
import de.evlator.base.util.FileManager;
import de.evlator.base.util.Helper;
import de.evlator.engine.document.TypefaceRegistry;
import de.evlator.engine.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class can automatically load known magazines, and downloads the catalogue from any url.
 * Also, the magazine adapter distinguish between retina and non-retina devices.
 */
public abstract class AbstractMagazineAdapter extends BaseAdapter<Magazine>
{

  /**
   * Name of the stored catalogue in the meta directory. It is written after each successful sync
   * and read back in the constructor.
   */
  private static final String JSON_DATA_FILE = "data.json";
  /**
   * Accepts names made only of digits plus ".properties", e.g. "42.properties"; the digits become
   * the magazine id, and a digit run too long for a long is rejected by the NumberFormatException
   * catch.
   */
  private static final Pattern PATTERN_PROPERTY_FILE = Pattern.compile("^[0-9]+\\.properties$");

  /**
   * Fixed at construction: true when densityDpi is at least DENSITY_XHIGH, e.g. 320 gives true and
   * 240 gives false.
   */
  private final boolean aUseHighRes;
  protected final Context aApplicationContext;

  private Article aExtraHelp, aExtraImprint;
  private String aExtraContactUrl;
  private String[] aExtraStoreUrls;
  private Article[] aExtraMerchantArticles;

  /**
   * These arrays are replaced as a whole by update, clear and notifyDataSetChanged, and start as
   * EMPTY arrays so getters never see null.
   */
  private Chapter[] aChapters;
  private Group[] aGroups;
  private Magazine[] aItems;
  private Language[] aLanguages;
  private Font[] aFonts;

  /**
   * Elapsed-realtime millis of the last successful sync, or -1 for none; triggerSync uses it for
   * its one-hour throttle.
   */
  private long aLastSync;

  /**
   * Null unless a subclass sets them; update notifies them only when chapters or languages
   * changed.
   */
  protected AbstractChapterAdapter<? extends AbstractMagazineAdapter> aChapterAdapter;
  protected AbstractLanguageAdapter<? extends AbstractMagazineAdapter> aLanguageAdapter;

  protected AbstractMagazineAdapter(final Context pContext)
  {
    // Loads stored data but starts no sync.
    this(pContext, false);
  }

  /**
   * Loads the stored catalog and triggers a sync afterwards if pRunInBackground is true.
   */
  protected AbstractMagazineAdapter(final Context pContext, final boolean pRunInBackground)
  {
    // All arrays and the listener array must be set before the loading below, because load, update
    // and triggerSync read them.
    this.aChapters = Chapter.EMPTY;
    this.aGroups = Group.EMPTY;
    this.aLanguages = Language.EMPTY;
    this.aItems = Magazine.EMPTY;
    this.aExtraMerchantArticles = new Article[0];
    this.aExtraStoreUrls = Helper.EMPTY_STRING_ARRAY;
    this.aLastSync = -1;
    this.aSyncListeners = EMPTY_SYNC_LISTENERS;
    this.aFonts = Font.EMPTY;

    this.aApplicationContext = pContext.getApplicationContext();

    final Resources lResources = this.aApplicationContext.getResources();
    final DisplayMetrics lDisplayMetrics = lResources.getDisplayMetrics();
    this.aUseHighRes = lDisplayMetrics.densityDpi >= DisplayMetrics.DENSITY_XHIGH;

    final File lMetaDirectory = Configuration.getMetaPath(aApplicationContext);
    // listFiles returns null when the directory is missing or unreadable; then nothing is loaded
    // and no sync starts, even with pRunInBackground set.
    final File[] lFiles = lMetaDirectory.listFiles();
    if (lFiles != null)
    {
      FileInputStream lInputStream;
      // One Properties object is reused for every file, so it is cleared before each load to keep
      // keys from the previous file out.
      final Properties lProperties = new Properties();
      final ArrayList<Magazine> lItems = new ArrayList<Magazine>();

      for (final File lFile : lFiles)
      {
        try
        {
          if (!lFile.isFile()) continue;
          final String lFilename = lFile.getName();
          if (!PATTERN_PROPERTY_FILE.matcher(lFilename).matches()) continue;
          // For "42.properties" the split yields "42" and the id 42.
          final long lId = Long.parseLong(lFilename.split("\\.")[0]);
          lInputStream = new FileInputStream(new File(lMetaDirectory, lFilename));
          try
          {
            lProperties.clear();
            lProperties.load(lInputStream);
          }
          finally
          {
            lInputStream.close();
          }
          lItems.add(new Magazine(this, lId, lProperties, true));
        }
        catch (final NumberFormatException e)
        {
          // skip files whose name is no valid id
        }
        catch (final IOException pIOException)
        {
          // skip invalid files
        }
      }

      // With no valid files aItems stays Magazine.EMPTY.
      if (!lItems.isEmpty())
      {
        this.aItems = lItems.toArray(Magazine.EMPTY);
      }

      // test for data file
      try
      {
        // load runs update synchronously here, so catalogue entries are merged by id into the
        // issues just restored from properties files.
        final String lData = FileManager.getContent(new File(lMetaDirectory, JSON_DATA_FILE));
        final JSONObject lCatalog = new JSONObject(lData);

        this.load(lCatalog, false);
      }
      catch (final JSONException pJSONException)
      {
        // A malformed catalogue is logged and deleted so later starts do not parse it again; a
        // missing file only raises the ignored IOException.
        Log.e(this, pJSONException);
        new File(lMetaDirectory, JSON_DATA_FILE).delete();
      }
      catch (final IOException pIOException)
      {
        // ignore
      }

      // The sync starts only after the stored catalogue has been applied.
      if (pRunInBackground) this.triggerSync();
    }
  }

  public boolean triggerSync()
  {
    // Unforced sync without a listener.
    return triggerSync(false, new IMagazineSyncListener[0]);
  }

  public boolean triggerSync(final IMagazineSyncListener pListener)
  {
    return triggerSync(false, pListener);
  }

  /**
   * Returns false when throttled or when no URL exists, otherwise true. The throttle applies only
   * when the context is no Application or the Application wants no sync: then a sync within the
   * last 3600000 ms is skipped unless forced. Example: last sync at 10,000,000 and now 12,000,000
   * gives 8,400,000 ≤ 10,000,000, so it is skipped; at 14,000,000, 10,400,000 exceeds it and the
   * sync runs.
   */
  public boolean triggerSync(final boolean pForce, final IMagazineSyncListener... pListener)
  {
    if (!(aApplicationContext instanceof Application) || !((Application) aApplicationContext).isSyncWanted()) //
      if (aLastSync != -1 && (SystemClock.elapsedRealtime() - 3600000) <= aLastSync && !pForce) return false;

    synchronized (this)
    {
      final DownloadService lDownloadService = DownloadService.getSettingsInstance(aApplicationContext);
      // A running task tagged with this adapter is reused, so repeated calls share one download;
      // their listeners are still added below.
      IDownloadTask lTask = lDownloadService.findTaskByData(this);
      final Uri lUrl = this.getUrl();

      if (lTask == null)
      {
        // Without a URL no task is made and the given listeners are not registered.
        if (lUrl == null) return false;
        lTask = lDownloadService.addTask(new StringDownloadTask(appendDeviceParameters(lUrl.buildUpon()).toString()), //
            new IDownloadTaskCallback() {
              @Override
              public void onStatusChange(final IDownloadTask pTask)
              {
                // When done and the reply has no "error" key, the sync time is stored, the
                // Application's flag is cleared, the catalogue is loaded and saved, and the return
                // skips the failure path; listeners are then told of success by update. An "error"
                // reply, bad JSON or a catalogue without "magazines" falls through to the failure
                // notice.
                if (pTask.isDone())
                {
                  try
                  {
                    final JSONObject lCatalog = new JSONObject(((StringDownloadTask) pTask).getResult());

                    if (!lCatalog.has("error"))
                    {
                      aLastSync = SystemClock.elapsedRealtime();
                      if (aApplicationContext instanceof Application) //
                        ((Application) aApplicationContext).clearSyncWanted();
                      load(lCatalog, true);
                      final File lFile = new File(Configuration.getMetaPath(aApplicationContext), JSON_DATA_FILE);
                      FileManager.putContent(lFile, lCatalog.toString());
                      return;
                    }
                  }
                  catch (final JSONException pException)
                  {
                    Log.e(this, pException);
                  }

                  // Listeners are taken and reset under the lock so each is told once, and the
                  // callbacks run outside the lock.
                  IMagazineSyncListener[] lList;
                  synchronized (AbstractMagazineAdapter.this)
                  {
                    lList = AbstractMagazineAdapter.this.aSyncListeners;
                    AbstractMagazineAdapter.this.aSyncListeners = EMPTY_SYNC_LISTENERS;
                  }
                  for (final IMagazineSyncListener lListener : lList)
                    lListener.onMagazineSyncFailed(AbstractMagazineAdapter.this);
                }
                else if (pTask.isAborted())
                {
                  // An aborted download fails the pending listeners in the same way.
                  IMagazineSyncListener[] lList;
                  synchronized (AbstractMagazineAdapter.this)
                  {
                    lList = AbstractMagazineAdapter.this.aSyncListeners;
                    AbstractMagazineAdapter.this.aSyncListeners = EMPTY_SYNC_LISTENERS;
                  }
                  for (final IMagazineSyncListener lListener : lList)
                    lListener.onMagazineSyncFailed(AbstractMagazineAdapter.this);
                }
              }
            });
        if (lTask != null)
        {
          // The tag lets findTaskByData find this download on later calls.
          lTask.setData(this);
        }
      }

      // Listeners are matched by identity, nulls skipped. Example: with [A] stored, passing (A,
      // null, B) yields [A, B]. Each addition makes a new array, so an array already taken for
      // notifying stays unchanged.
      if (pListener.length > 0)
      {
        // Filter entries
        for (int i = 0; i < pListener.length; ++i)
        {
          if (pListener[i] == null) continue;
          // search duplicates
          int l = 0;
          while (l < aSyncListeners.length && aSyncListeners[l] != pListener[i]) ++l;
          if (l != aSyncListeners.length) continue; // Entry already there.
          // Add listener to list
          aSyncListeners = Arrays.copyOf(aSyncListeners, aSyncListeners.length + 1);
          aSyncListeners[aSyncListeners.length - 1] = pListener[i];
        }
      }
    }

    return true;
  }

  /**
   * Display values are computed on the first call and cached; a density of 0 marks them as not yet
   * computed. The system language is read again on each call.
   */
  protected Uri.Builder appendDeviceParameters(final Uri.Builder pUrl)
  {
    if (aDisplayDensity == 0)
    {
      final Resources lResources = aApplicationContext.getResources();
      final DisplayMetrics lDisplayMetrics = lResources.getDisplayMetrics();
      aDisplayDensity = lDisplayMetrics.densityDpi;
      final Point lDisplay = new Point(lDisplayMetrics.widthPixels, lDisplayMetrics.heightPixels);
      final WindowManager lWindowManager = (WindowManager) aApplicationContext.getSystemService(Context.WINDOW_SERVICE);
      // noinspection ConstantConditions
      if (lWindowManager != null)
      {
        final Display lDisplayService = lWindowManager.getDefaultDisplay();
        // getRealSize replaces the metrics size with the full display size when a display is
        // available.
        if (lDisplayService != null) lDisplayService.getRealSize(lDisplay);
      }
      // Width is the longer side and height the shorter, so orientation does not matter: 1080x1920
      // in portrait sends width 1920 and height 1080.
      aDisplayWidth = Math.max(lDisplay.x, lDisplay.y);
      aDisplayHeight = Math.min(lDisplay.x, lDisplay.y);
      // An undefined size class matches no branch, so aDisplayLayoutSize stays null and
      // displaySize is left out of the URL.
      final int lLayout = lResources.getConfiguration().screenLayout & android.content.res.Configuration.SCREENLAYOUT_SIZE_MASK;
      if (lLayout >= android.content.res.Configuration.SCREENLAYOUT_SIZE_XLARGE)
        aDisplayLayoutSize = "xlarge";
      else if (lLayout >= android.content.res.Configuration.SCREENLAYOUT_SIZE_LARGE)
        aDisplayLayoutSize = "large";
      else if (lLayout >= android.content.res.Configuration.SCREENLAYOUT_SIZE_NORMAL)
        aDisplayLayoutSize = "normal";
      else if (lLayout >= android.content.res.Configuration.SCREENLAYOUT_SIZE_SMALL) aDisplayLayoutSize = "small";
    }
    pUrl.appendQueryParameter("systemLanguage", Locale.getDefault().toString());
    pUrl.appendQueryParameter("displayWidth", Integer.toString(aDisplayWidth));
    pUrl.appendQueryParameter("displayHeight", Integer.toString(aDisplayHeight));
    pUrl.appendQueryParameter("displayDensity", Integer.toString(aDisplayDensity));
    if (aDisplayLayoutSize != null) pUrl.appendQueryParameter("displaySize", aDisplayLayoutSize);
    return pUrl;
  }

  /**
   * Catalogue address; null makes triggerSync return false.
   */
  protected abstract Uri getUrl();

  @Override
  public boolean hasStableIds()
  {
    // Item ids are the magazine ids.
    return true;
  }

  public boolean isForceRetina()
  {
    return false;
  }

  public boolean useRetina()
  {
    // True on high-density screens or when a subclass forces retina images.
    return this.aUseHighRes || this.isForceRetina();
  }

  public Context getApplicationContext()
  {
    return this.aApplicationContext;
  }

  public Article getExtraHelp()
  {
    return this.aExtraHelp;
  }

  public Article getExtraImprint()
  {
    return this.aExtraImprint;
  }

  public String getExtraContactUrl()
  {
    return this.aExtraContactUrl;
  }

  public String[] getExtraStoreUrls()
  {
    return this.aExtraStoreUrls;
  }

  public Article[] getMerchantArticles()
  {
    return this.aExtraMerchantArticles;
  }

  public void resetLastSyncTime()
  {
    // The next triggerSync then skips the one-hour throttle.
    this.aLastSync = -1;
  }

  public AbstractChapterAdapter<? extends AbstractMagazineAdapter> getChapterAdapter()
  {
    return this.aChapterAdapter;
  }

  public AbstractLanguageAdapter<? extends AbstractMagazineAdapter> getLanguageAdapter()
  {
    return this.aLanguageAdapter;
  }

  protected void clear()
  {
    // Deletes the stored catalogue and all properties files. Languages, fonts and extras are kept,
    // and no change is notified.
    FileManager.deleteRecursive(Configuration.getMetaPath(this.aApplicationContext));
    this.aItems = Magazine.EMPTY;
    this.aChapters = Chapter.EMPTY;
    this.aGroups = Group.EMPTY;
    this.aLastSync = -1;
  }

  public Magazine[] getMagazines()
  {
    return this.aItems;
  }

  protected boolean interceptDownload(final Magazine pIssue)
  {
    // Subclass hook; the default returns false.
    return false;
  }

  /*pp*/ void saveMagazine(final Magazine pIssue)
  {
    // Writes "<id>.properties", the same file name the constructor reads back.
    final File lMetaDirectory = Configuration.getMetaPath(aApplicationContext);
    final Properties lProperties = new Properties();
    pIssue.toProperties(lProperties);
    FileManager.putContent(new File(lMetaDirectory, String.valueOf(pIssue.mId) + ".properties"), lProperties);
  }

  /*
   * convenience fields..
   */
  private int aDisplayDensity, aDisplayWidth, aDisplayHeight;
  /**
   * Cached by appendDeviceParameters together with the ints above; null when the screen size class
   * is undefined.
   */
  private String aDisplayLayoutSize;

  /**
   * Merges a parsed catalogue into the current state. The passed arrays are changed in place to
   * hold the existing objects where ids or titles match. Runs on the main looper after a sync, or
   * directly from the constructor.
   */
  void update(final Context context, final Magazine[] pItems, Group[] pGroups, final Chapter[] pChapters, final Language[] pLanguages, final Font[] pFonts, final Object pMore, boolean pNotify)
  {
    // An incoming issue whose id is already held is merged into the existing object, which takes
    // its slot, so references held elsewhere stay valid.
    for (int i = 0; i < pItems.length; ++i)
    {
      final Magazine lExistingIssue = this.getItemById(pItems[i].mId);
      if (lExistingIssue != null)
      {
        lExistingIssue.update(context, pItems[i]);
        pItems[i] = lExistingIssue;
      }
    }

    // destroy issues no longer in the catalog
    {
      // Current issues absent from the new list are destroyed, except those with id 0.
      final int lCount = this.getCount();
      for (int i = 0; i < lCount; ++i)
      {
        final Magazine lAdapterItem = this.getItem(i);
        if (Magazine.findItemPosition(lAdapterItem, pItems) != -1) continue;
        if (lAdapterItem.getId() == 0) continue;

        lAdapterItem.destroy(this.aApplicationContext);
      }
    }

    // update meta files
    {
      // Rewrites the properties file of every incoming issue; clearing after each write keeps one
      // issue's keys out of the next.
      final File lMetaDirectory = Configuration.getMetaPath(this.aApplicationContext);
      final Properties lProperties = new Properties();
      for (int i = 0; i < pItems.length; ++i)
      {
        pItems[i].toProperties(lProperties);
        FileManager.putContent(new File(lMetaDirectory, String.valueOf(pItems[i].mId) + ".properties"), lProperties);
        lProperties.clear();
      }
    }

    // update group
    {
      // Groups are matched by title; a match keeps the existing Group and merges the new data into
      // it.
      boolean lGroupsChanged = this.aGroups.length != pGroups.length;
      for (int i = 0; i < pGroups.length; ++i)
      {
        final String lTitle = pGroups[i].getTitle();
        int j;
        for (j = 0; j < this.aGroups.length; ++j)
        {
          if (!this.aGroups[j].getTitle().equals(lTitle)) continue;
          final Group lOld = pGroups[i];
          pGroups[i] = this.aGroups[j];
          lGroupsChanged = pGroups[i].update(lOld) || lGroupsChanged;
        }
        if (j == this.aGroups.length) lGroupsChanged = true;
      }
    }

    // update chapters
    boolean lChaptersChanged = this.aChapters.length != pChapters.length;
    {
      // Chapters are matched by id in the same way, keeping the existing objects.
      for (int i = 0; i < pChapters.length; ++i)
      {
        final long lId = pChapters[i].getId();
        int j;
        for (j = 0; j < this.aChapters.length; ++j)
        {
          if (this.aChapters[j].getId() != lId) continue;
          final Chapter lOld = pChapters[i];
          pChapters[i] = this.aChapters[j];
          lChaptersChanged = pChapters[i].update(lOld) || lChaptersChanged;
        }
        if (j == this.aChapters.length) lChaptersChanged = true;
      }
    }

    // update languages
    boolean lLanguagesChanged = this.aLanguages.length != pLanguages.length;
    {
      // Languages are matched by id, stopping at the first match.
      for (int i = 0; i < pLanguages.length; ++i)
      {
        final long lId = pLanguages[i].getId();
        int j;
        for (j = 0; j < this.aLanguages.length; ++j)
        {
          if (this.aLanguages[j].getId() != lId) continue;
          final Language lOld = pLanguages[i];
          pLanguages[i] = this.aLanguages[j];
          lLanguagesChanged = pLanguages[i].update(lOld) || lLanguagesChanged;
          break;
        }
        if (j == this.aLanguages.length) lLanguagesChanged = true;
      }
    }

    // update fonts
    final Map<String, Font> lFonts = new TreeMap<String, Font>(Helper.NATURAL_INSENSITIVE_ORDER);
    {
      for (final Font lNewFont : pFonts)
        lFonts.put(lNewFont.getName(), lNewFont);

      if (this.aFonts.length > 0)
      {
        // Matched old fonts are updated, reused and nulled in the copy; the entries left in the
        // copy are fonts that left the catalogue, and only those are unregistered.
        final Font[] lCopy = this.aFonts.clone();

        for (final Map.Entry<String, Font> lNewFont : lFonts.entrySet())
        {
          for (int i = 0; i < lCopy.length; ++i)
          {
            final Font lOldFont = lCopy[i];
            if (lOldFont == null) continue;
            if (lOldFont.getName().equalsIgnoreCase(lNewFont.getKey()))
            {
              lOldFont.update(this.aApplicationContext, lNewFont.getValue());
              lNewFont.setValue(lOldFont);
              lCopy[i] = null;
              break;
            }
          }
        }

        for (final Font lOldFont : lCopy)
        {
          if (lOldFont == null) continue;
          TypefaceRegistry.unregisterFont(lOldFont.getName());
        }
      }

      if (!lFonts.isEmpty())
      {
        // The font directory must exist before downloads write into it.
        FileManager.mkdir(Configuration.getFontPath(this.aApplicationContext));

        final DownloadService lDownloadService = DownloadService.getSettingsInstance(this.aApplicationContext);

        for (final Font lNewFont : lFonts.values())
        {
          final Context lContext = this.aApplicationContext;
          // Fonts not yet on disk are queued for download, yet every font is registered at once
          // under its file name.
          if (!lNewFont.isDownloaded(lContext)) lDownloadService.addTask(lNewFont.getUrl(), lNewFont.getFilename(lContext));
          TypefaceRegistry.registerFont(lNewFont.getName(), lNewFont.getFilename(lContext));
        }
      }
    }

    // The new arrays become visible only after all merging is done.
    this.aChapters = pChapters;
    this.aGroups = pGroups;
    this.aLanguages = pLanguages;
    this.aItems = pItems;
    this.aFonts = lFonts.values().toArray(new Font[lFonts.size()]);

    // A true from updateMore forces notification even when pNotify is false.
    pNotify = this.updateMore(pMore) || pNotify;

    IMagazineSyncListener[] lList;
    synchronized (this)
    {
      // Each pending listener is told of success once, and the list is emptied.
      lList = this.aSyncListeners;
      this.aSyncListeners = EMPTY_SYNC_LISTENERS;
    }
    for (final IMagazineSyncListener lListener : lList)
      lListener.onMagazineSyncSuccessful(this);

    // Side adapters are notified only if their data changed; the main list is refiltered and
    // re-sorted whenever notifying.
    if (pNotify)
    {
      if (lChaptersChanged) if (this.aChapterAdapter != null) this.aChapterAdapter.notifyDataSetChanged();
      if (lLanguagesChanged) if (this.aLanguageAdapter != null) this.aLanguageAdapter.notifyDataSetChanged();

      this.notifyDataSetChanged();
    }
  }

  /**
   * Pending sync listeners; always replaced by a new array, never edited in place.
   */
  private IMagazineSyncListener[] aSyncListeners;
  private static final IMagazineSyncListener[] EMPTY_SYNC_LISTENERS = new IMagazineSyncListener[0];

  // subclass may override
  protected Object loadMore(final JSONObject pCatalog)
  {
    // Extra catalogue data to pass on to updateMore; null by default.
    return null;
  }

  // subclass may override
  protected boolean updateMore(final Object pMore)
  {
    // Returning true makes update notify the adapters.
    return false;
  }

  @Override
  public int getCount()
  {
    return this.aItems.length;
  }

  @Override
  public Magazine getItem(final int pPosition)
  {
    return this.aItems[pPosition];
  }

  @Override
  public long getItemId(final int pPosition)
  {
    // The magazine id serves as the stable item id.
    return this.getItem(pPosition).mId;
  }

  @Override
  public void notifyDataSetChanged()
  {
    // Keeps only issues that are downloadable, downloaded or alt-downloadable, then sorts. The
    // copy is made lazily at the first rejected item, with earlier items copied in. Example: [A
    // ok, B rejected, C ok] allocates at B with A copied (length 1), then C goes to index 1,
    // giving [A, C]. If nothing is rejected, aItems is only sorted in place.
    Magazine[] lCopy = null;
    int lLength = 0;
    for (final Magazine lItem : this.aItems)
    {
      if (lItem.isDownloadable() || lItem.isDownloaded(this.aApplicationContext) || lItem.isAltDownloadable())
      {
        if (lCopy != null) lCopy[lLength] = lItem;
        ++lLength;
      }
      else if (lCopy == null)
      {
        lCopy = new Magazine[this.aItems.length];
        if (lLength > 0) System.arraycopy(this.aItems, 0, lCopy, 0, lLength);
      }
    }
    if (lCopy != null) this.aItems = Arrays.copyOf(lCopy, lLength);
    Arrays.sort(this.aItems, Magazine.aIssueComperator);
    super.notifyDataSetChanged();
  }

  @Override
  public int getItemPosition(final Magazine pItem)
  {
    return Magazine.findItemPosition(pItem, this.aItems);
  }

  @Override
  public int getItemPosition(final long pId)
  {
    return Magazine.findItemPosition(pId, this.aItems);
  }

  public int getGroupCount()
  {
    return this.aGroups.length;
  }

  public Group getGroup(final int pPosition)
  {
    return this.aGroups[pPosition];
  }

  public int getGroupPosition(final Group pGroup)
  {
    return Helper.indexOf(pGroup, this.aGroups);
  }

  public int getChapterCount()
  {
    return this.aChapters.length;
  }

  public Chapter getChapter(final int pPosition)
  {
    return this.aChapters[pPosition];
  }

  /**
   * Null when no chapter has this id.
   */
  public Chapter getChapterById(final long pId)
  {
    final int lPosition = this.getChapterPosition(pId);
    return lPosition != -1 ? this.aChapters[lPosition] : null;
  }

  public int getChapterPosition(final Chapter pChapter)
  {
    return Helper.indexOf(pChapter, this.aChapters);
  }

  /**
   * Linear search by id; -1 when not found.
   */
  public int getChapterPosition(final long pId)
  {
    for (int i = 0; i < this.aChapters.length; ++i)
    {
      if (this.aChapters[i].getId() != pId) continue;
      return i;
    }
    return -1;
  }

  public int getLanguageCount()
  {
    return this.aLanguages.length;
  }

  public Language getLanguage(final int pPosition)
  {
    return this.aLanguages[pPosition];
  }

  public int getLanguagePosition(final Language pLanguage)
  {
    return Helper.indexOf(pLanguage, this.aLanguages);
  }

  /**
   * Linear search by id; -1 when not found.
   */
  public int getLanguagePosition(final long pId)
  {
    for (int i = 0; i < this.aLanguages.length; ++i)
    {
      if (this.aLanguages[i].getId() != pId) continue;
      return i;
    }
    return -1;
  }

  /**
   * Parses the catalogue sections into fresh arrays. A bad entry is logged and skipped, while a
   * missing "magazines" array throws. Entries are written at lLength, which grows only on success,
   * so skipped entries leave no gaps before resizing.
   */
  private void load(final JSONObject pCatalog, final boolean pAsync) throws JSONException
  {
    final Magazine[] lResultMagazines;
    {
      final JSONArray lMagazines = pCatalog.getJSONArray("magazines");
      final Magazine[] lCopy = new Magazine[lMagazines.length()];
      int lLength = 0;
      for (int i = 0; i < lCopy.length; ++i)
      {
        try
        {
          lCopy[lLength] = new Magazine(this, lMagazines.getJSONObject(i));
          ++lLength;
        }
        catch (final JSONException pException)
        {
          Log.e(this, pException);
        }
      }
      lResultMagazines = Helper.resize(lCopy, lLength);
    }

    final Group[] lResultGroup;
    {
      // Missing or empty optional sections yield the EMPTY arrays.
      final JSONArray lGroups = pCatalog.optJSONArray("groups");
      if (lGroups != null && lGroups.length() > 0)
      {
        final Group[] lCopy = new Group[lGroups.length()];
        int lLength = 0;
        for (int i = 0; i < lCopy.length; ++i)
        {
          try
          {
            lCopy[lLength] = new Group(this, lGroups.getJSONObject(i));
            ++lLength;
          }
          catch (final JSONException pException)
          {
            Log.e(this, pException);
          }
        }
        lResultGroup = lLength != 0 ? Helper.resize(lCopy, lLength) : Group.EMPTY;
      }
      else
        lResultGroup = Group.EMPTY;
    }

    final Chapter[] lResultChapter;
    {
      final JSONArray lChapters = pCatalog.optJSONArray("chapters");
      if (lChapters != null && lChapters.length() > 0)
      {
        final Chapter[] lCopy = new Chapter[lChapters.length()];
        int lLength = 0;
        for (int i = 0; i < lCopy.length; ++i)
        {
          try
          {
            lCopy[lLength] = new Chapter(lChapters.getJSONObject(i));
            ++lLength;
          }
          catch (final JSONException pException)
          {
            Log.e(this, pException);
          }
        }
        lResultChapter = lLength != 0 ? Helper.resize(lCopy, lLength) : Chapter.EMPTY;
      }
      else
        lResultChapter = Chapter.EMPTY;
    }

    final Language[] lResultLanguage;
    {
      final JSONArray lLanguages = pCatalog.optJSONArray("languages");
      if (lLanguages != null && lLanguages.length() > 0)
      {
        final Language[] lCopy = new Language[lLanguages.length()];
        int lLength = 0;
        for (int i = 0; i < lCopy.length; ++i)
        {
          try
          {
            lCopy[lLength] = new Language(lLanguages.getJSONObject(i));
            ++lLength;
          }
          catch (final JSONException pException)
          {
            Log.e(this, pException);
          }
        }
        lResultLanguage = lLength != 0 ? Helper.resize(lCopy, lLength) : Language.EMPTY;
      }
      else
        lResultLanguage = Language.EMPTY;
    }

    // Each article goes to the magazine with its magazine id and, when its chapter id is not -1,
    // to the matching chapter. Articles for unknown magazines are dropped.
    if (lResultMagazines.length > 0)
    {
      final JSONArray lArticles = pCatalog.optJSONArray("articles");
      final int lLength = lArticles != null ? lArticles.length() : 0;
      for (int i = 0; i < lLength; ++i)
      {
        try
        {
          final Article lArticle = new Article(this, lArticles.getJSONObject(i));

          final long lMagazineId = lArticle.getMagazineId();
          for (final Magazine lMagazine : lResultMagazines)
          {
            if (lMagazine.getId() != lMagazineId) continue;
            lMagazine.addArticle(lArticle);

            final long lChapterId = lArticle.getChapterId();
            if (lChapterId != -1)
            {
              for (final Chapter lChapter : lResultChapter)
              {
                if (lChapter.getId() != lChapterId) continue;
                lChapter.addArticle(lArticle);
                break;
              }
            }

            break;
          }
        }
        catch (final JSONException pException)
        {
          Log.e(this, pException);
        }
      }
    }

    final Font[] lResultFonts;
    {
      Font[] lFonts = Font.EMPTY;
      final JSONArray lJsonFonts = pCatalog.optJSONArray("fonts");
      if (lJsonFonts != null && lJsonFonts.length() > 0)
      {
        final Font[] lCopy = new Font[lJsonFonts.length()];
        int lLength = 0;
        for (int i = 0; i < lCopy.length; ++i)
        {
          try
          {
            lCopy[lLength] = new Font(lJsonFonts.getJSONObject(i));
            ++lLength;
          }
          catch (final JSONException pException)
          {
            Log.e(this, pException);
          }
        }
        lFonts = lLength != 0 ? Helper.resize(lCopy, lLength) : Font.EMPTY;
      }
      lResultFonts = lFonts;
    }

    Magazine lLeftOver = null;

    final JSONObject lImprint = pCatalog.optJSONObject("imprint");
    final Article lResultImprint;
    // The imprint is parsed only from a non-empty object; if parsing fails, it stays null.
    if (lImprint != null && lImprint.length() > 0)
    {
      Article lArticle = null;
      try
      {
        lArticle = new Article(this, lImprint, true);

        lLeftOver = new Magazine(this, 0L);
        lLeftOver.addArticle(lArticle);
      }
      catch (final JSONException pException)
      {
        Log.e(this, pException);
      }
      lResultImprint = lArticle;
    }
    else
      lResultImprint = null;

    // Help is parsed the same way as the imprint.
    final JSONObject lHelp = pCatalog.optJSONObject("help");
    final Article lResultHelp;
    if (lHelp != null && lHelp.length() > 0)
    {
      Article lArticle = null;
      try
      {
        lArticle = new Article(this, lHelp, true);

        if (lLeftOver == null) lLeftOver = new Magazine(this, 0L);
        lLeftOver.addArticle(lArticle);
      }
      catch (final JSONException pException)
      {
        Log.e(this, pException);
      }
      lResultHelp = lArticle;
    }
    else
      lResultHelp = null;

    // Extras are assigned here rather than in update, so on the async path they change before the
    // posted update runs.
    this.aExtraImprint = lResultImprint;
    this.aExtraHelp = lResultHelp;
    this.aExtraContactUrl = Helper.selectNotEmpty(pCatalog.optString("contactUrl"));
    this.aExtraStoreUrls = Helper.stripNulls(new String[] { Helper.selectNotEmpty(pCatalog.optString("storeIPadUrl")), Helper.selectNotEmpty(pCatalog.optString("storeAndroidUrl")) });

    // Called on the same thread as load; its result reaches updateMore through update.
    final Object lResultMore = this.loadMore(pCatalog);

    // The async path posts update to the main looper with notification on. Otherwise update runs
    // at once without notification, as the constructor needs.
    if (pAsync)
    {
      final Handler lHandler = new Handler(this.aApplicationContext.getMainLooper());

      lHandler.post(new Runnable() {
        @Override
        public void run()
        {
          update(aApplicationContext, lResultMagazines, lResultGroup, lResultChapter, lResultLanguage, lResultFonts, lResultMore, true);
        }
      });
    }
    else
      this.update(this.aApplicationContext, lResultMagazines, lResultGroup, lResultChapter, lResultLanguage, lResultFonts, lResultMore, false);
  }

}
