/*
 * Describes one page of a Document, read from a JSON entry that names its id, label, tags and the
 * files for thumbnail, preview and page data. File names go through Document.normalize. Relative
 * ones are later joined to a base path that defaults to the document root unless setBasePath
 * replaces it. When a thumbnail or preview is not available, the document's resource client
 * chooses whether to look again, return null, or drop the reference for good. Page data itself is
 * held by the Document, and this class forwards loading and removal to it.
 */
package de.evlator.engine.internal;

import de.evlator.engine.document.IPage;
import de.evlator.engine.helper.JSONUtils;

import java.io.File;

import org.json.JSONObject;

class Page implements IPage
{
  static final Page[] EMPTY = {};

  private static final String JSON_PROP_ID = "id";

  private static final String JSON_PROP_LABEL = "label";

  private static final String JSON_PROP_TAGS = "tags";

  private static final String JSON_PROP_THUMBNAIL = "thumbnail";

  private static final String JSON_PROP_PREVIEW = "preview";

  private static final String JSON_PROP_DATA = "data";

  final Document aDocument;

  final String aId;

  final String aLabel;

  final String aTags;
  
  private File aThumbnail;

  private File aPreview;

  private File aData;

  private File aBasePath;

  /**
   * Starts as the shared empty array, so containsPage can loop without a null check.
   */
  Page[] aOverlayPages = EMPTY;
  
  /**
   * Leaves every file null: getThumbnail, getPreview and getPageDataFile return null, and isValid
   * depends only on loaded page data.
   */
  Page(Document aDocument)
  {
    this.aDocument = aDocument;
    this.aId = null;
    this.aLabel = null;
    this.aTags = null;
  }
  
  Page(Document aDocument, JSONObject aEntry)
  {
    this.aDocument = aDocument;

    this.aId = JSONUtils.optString(aEntry, JSON_PROP_ID);
    this.aLabel = JSONUtils.optString(aEntry, JSON_PROP_LABEL);
    this.aTags = JSONUtils.optString(aEntry, JSON_PROP_TAGS);

    String aFileName;
    
    aFileName = JSONUtils.optString(aEntry, JSON_PROP_THUMBNAIL);
    
    // Empty or absent names leave the field null, which the getters treat as no file.
    if (aFileName != null && aFileName.length() > 0)
    {
      this.aThumbnail = aDocument.normalize(null, aFileName);
    }

    aFileName = JSONUtils.optString(aEntry, JSON_PROP_PREVIEW);
    
    if (aFileName != null && aFileName.length() > 0)
    {
      this.aPreview = aDocument.normalize(null, aFileName);
    }

    aFileName = JSONUtils.optString(aEntry, JSON_PROP_DATA);
    
    if (aFileName != null && aFileName.length() > 0)
    {
      this.aData = aDocument.normalize(null, aFileName);
    }
    else if (this.aId != null && this.aId.length() > 0)
    {
      // With no data entry but an id of, say, "p7", the data path defaults to "/data/p7.json"
      // before normalizing.
      this.aData = aDocument.normalize(null, "/data/" + this.aId + ".json");
    }
  }

  public String getId()
  {
    return this.aId;
  }
  
  public String getLabel()
  {
    return this.aLabel;
  }

  public String getTags()
  {
    return this.aTags;
  }

  public File getThumbnail()
  {
    if (this.aThumbnail != null)
    {
      File aThumbnail = this.getAvailableFile(this.aThumbnail);

      // The resource client is consulted only when a thumbnail is declared but not available.
      if (aThumbnail == null && this.aDocument.aResourceClient != null)
      {
        switch (this.aDocument.aResourceClient.onPageDataIsMissing(this.aDocument, this))
        {
          // CONTINUE retries the lookup once, after the client had its chance to supply the file.
          case CONTINUE:
            return this.getAvailableFile(this.aThumbnail);

          // ABORT falls through to SKIP after clearing the field, so later calls return null
          // without asking the client again.
          case ABORT:
            this.aThumbnail = null;
          case SKIP:
            return null;

          // Any other result returns the missing file's null.
          default:
            return aThumbnail;
        }
      }
      else
      {
        return aThumbnail;
      }
    }
    else
    {
      return null;
    }
  }

  public File getPreview()
  {
    if (this.aPreview != null)
    {
      File aPreview = this.getAvailableFile(this.aPreview);

      if (aPreview == null && this.aDocument.aResourceClient != null)
      {
        // Follows the same rules as getThumbnail: retry on CONTINUE, forget the preview on ABORT,
        // and null on SKIP.
        switch (this.aDocument.aResourceClient.onPageDataIsMissing(this.aDocument, this))
        {
          case CONTINUE:
            return this.getAvailableFile(this.aPreview);

          case ABORT:
            this.aPreview = null;
          case SKIP:
            return null;

          default:
            return aPreview;
        }
      }
      else
      {
        return aPreview;
      }
    }
    else
    {
      return null;
    }
  }

  public Document getDocument()
  {
    return this.aDocument;
  }

  public boolean isPageDataLoaded()
  {
    return this.aDocument.isPageDataLoaded(this);
  }

  AbstractDataObject getPageData()
  {
    return this.aDocument.getPageData(this);
  }

  Page[] getOverlayPages()
  {
    return this.aOverlayPages;
  }

  /**
   * True for this page itself or any overlay page, compared by reference; null is never contained.
   */
  boolean containsPage(Page aPage)
  {
    if (aPage == null)
    {
      return false;
    }
    else if (aPage == this)
    {
      return true;
    }

    for (int i = 0; i < this.aOverlayPages.length; i++)
    {
      if (this.aOverlayPages[i] == aPage)
      {
        return true;
      }
    }

    return false;
  }

  public String toString()
  {
    return "[" + this.getClass().getSimpleName() + ", id=" + this.aId + ", label=" + this.aLabel + "]";
  }

  /**
   * Null and absolute files are returned unchanged. A relative "img/a.png" with base "/root"
   * becomes "/root/img/a.png".
   */
  File getFile(File aFile)
  {
    if (aFile == null || aFile.isAbsolute())
    {
      return aFile;
    }
    else
    {
      File aBasePath = this.getBasePath();

      return new File(aBasePath, aFile.toString());
    }
  }

  File getAvailableFile(File aFile)
  {
    if (aFile == null)
    {
      return null;
    }
    else if (aFile.isAbsolute())
    {
      return this.aDocument.getAvailableFile(aFile);
    }
    else
    {
      File aBasePath = this.getBasePath();

      return this.aDocument.getAvailableFile(new File(aBasePath, aFile.toString()));
    }
  }

  /**
   * Unlike getFile, this always joins to the base path. A File built from a parent and a child
   * starting with "/" puts the child under the parent, so "/data/p7.json" with base "/root"
   * becomes "/root/data/p7.json".
   */
  File getPageDataFile()
  {
    if (this.aData != null)
    {
      File aBasePath = this.getBasePath();

      return new File(aBasePath, this.aData.toString());
    }
    else
    {
      return null;
    }
  }

  public File getBasePath()
  {
    if (this.aBasePath != null)
    {
      return this.aBasePath;
    }
    else
    {
      return this.aDocument.getRootPath();
    }
  }

  public void setBasePath(File aBasePath)
  {
    this.aBasePath = aBasePath;
  }

  /**
   * A declared data file must exist on disk. If it does not, the document drops this page's data
   * and the page counts as invalid. With no declared file, validity depends on the data already
   * being loaded.
   */
  boolean isValid()
  {
    if (this.aData != null)
    {
      File aData = this.getFile(this.aData);

      if (aData.isFile())
      {
        return true;
      }
      else
      {
        this.aDocument.removePageData(this);

        return false;
      }
    }
    else
    {
      return this.isPageDataLoaded();
    }
  }

  public boolean containsText(String aText)
  {
    // Null or empty text never matches. Otherwise the search is delegated to the page data, and a
    // page without data gives false.
    if (aText == null || aText.length() == 0)
    {
      return false;
    }
    else
    {
      AbstractDataObject aPageData = this.getPageData();

      return aPageData != null && aPageData.containsText(aText);
    }
  }
}
