/*
 * Holds the pages of one logical slot as a separate page list for each Orientation, resolved from
 * JSON page ids through Document.lookupPage. The single-page constructor shares one array across
 * all orientations. The document-level constructor leaves the group null and the index at -1, and
 * the group constructor records the position it is given. Accessors without an orientation use the
 * document's current orientation. Lookups by index, id or identity return null or -1 when nothing
 * matches.
 */
package de.evlator.engine.internal;

import de.evlator.engine.document.ILogicalPage;
import de.evlator.engine.document.IPage;
import de.evlator.engine.document.Orientation;
import de.evlator.engine.helper.JSONUtils;
import de.evlator.engine.util.Log;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

class LogicalPage implements ILogicalPage
{
  static final LogicalPage[] EMPTY = {};
  
  private static final String JSON_PROP_ID = "id";

  private static final String JSON_PROP_ORIENTATION_LANDSCAPE = "landscape";

  private static final String JSON_PROP_ORIENTATION_PORTRAIT = "portrait";

  /**
   * Indexed by Orientation.ordinal(). After load, the landscape and portrait slots hold either
   * resolved pages or the shared Page.EMPTY, never null.
   */
  final Page[][] aPages = new Page[Orientation.values().length][];

  final Document aDocument;

  final Group aGroup;

  final int aIndex;

  final String aId;
  
  // Wraps a single page, used for every orientation
  LogicalPage(Group aGroup, Page aPages)
  {
    this.aDocument = aGroup.getDocument();
    this.aGroup = aGroup;
    this.aIndex = 0;
    this.aId = null;

    // One array instance is stored in every orientation slot.
    Page[] aNewPages = { aPages };

    for (int i = 0; i < this.aPages.length; i++)
    {
      this.aPages[i] = aNewPages;
    }
  }
  
  LogicalPage(Document aDocument, JSONObject aEntry)
  {
    this.aDocument = aDocument;
    this.aGroup = null;
    this.aIndex = -1;
    this.aId = JSONUtils.optString(aEntry, JSON_PROP_ID);
    this.load(aEntry);
  }

  LogicalPage(Group aGroup, int aIndex, JSONObject aEntry)
  {
    this.aDocument = aGroup.getDocument();
    this.aGroup = aGroup;
    this.aIndex = aIndex;
    this.aId = JSONUtils.optString(aEntry, JSON_PROP_ID);
    this.load(aEntry);
  }

  private void load(JSONObject aEntry)
  {
    this.aPages[Orientation.LANDSCAPE.ordinal()] = this.load(aEntry, JSON_PROP_ORIENTATION_LANDSCAPE);
    this.aPages[Orientation.PORTRAIT.ordinal()] = this.load(aEntry, JSON_PROP_ORIENTATION_PORTRAIT);
  }
  
  /**
   * A missing key gives EMPTY. An array is resolved id by id, drops entries that fail lookup and
   * is compacted. Any other value is read as one id. For example, ["a","x","b"] with x unknown
   * fills 2 of 3 slots and returns copyOf(..., 2) = [a, b].
   */
  private Page[] load(JSONObject aJson, String aName)
  {
    if (!aJson.has(aName))
    {
      return Page.EMPTY;
    }
    else
    {
      JSONArray aPageIds = aJson.optJSONArray(aName);

      if (aPageIds != null)
      {
        if (aPageIds.length() <= 0)
        {
          return Page.EMPTY;
        }
        else
        {
          String aPageId;
          Page[] aPages = new Page[aPageIds.length()];
          Page aPage;
          int aPageCount = 0;

          for (int i = 0; i < aPages.length; i++)
          {
            aPageId = aPageIds.optString(i);

            if (aPageId == null)
            {
              Log.w(this, this + "\n" + aName + ": no string/number at index " + i);
            }
            else
            {
              aPage = this.aDocument.lookupPage(aPageId);

              if (aPage == null)
              {
                Log.w(this, this + "\n" + aName + ": failed to lookup page (" + aPageId + ") at index " + i);
              }
              else
              {
                aPages[aPageCount++] = aPage;
              }
            }
          }

          // Keeps the result free of trailing nulls: a full array is returned as is, and a partly
          // filled one is trimmed.
          if (aPageCount == 0)
          {
            return Page.EMPTY;
          }
          else if (aPageCount == aPages.length)
          {
            return aPages;
          }
          else
          {
            return Arrays.copyOf(aPages, aPageCount);
          }
        }
      }
      else
      {
        // A scalar value such as "p1" is treated as a one-page list; an id that fails lookup
        // yields EMPTY.
        Page aPage = this.aDocument.lookupPage(JSONUtils.optString(aJson, aName));

        return aPage == null ? Page.EMPTY : new Page[] { aPage };
      }
    }
  }
  
  public String getId()
  {
    return this.aId;
  }

  public Group getGroup()
  {
    return this.aGroup;
  }
  
  public int getPageCount()
  {
    return this.getPageCount(this.aDocument.getCurrentOrientation());
  }
  
  public int getPageCount(Orientation aOrientation)
  {
    return this.aPages[aOrientation.ordinal()].length;
  }

  public Page getPage(int aIndex)
  {
    return this.getPage(this.aDocument.getCurrentOrientation(), aIndex);
  }

  public Page getPage(String aPageId)
  {
    return this.getPage(this.aDocument.getCurrentOrientation(), aPageId);
  }

  public Page getPage(Orientation aOrientation, int aIndex)
  {
    // Negative or past-the-end indexes give null rather than an exception.
    return (aIndex >= 0 && this.aPages[aOrientation.ordinal()].length > aIndex) ? this.aPages[aOrientation.ordinal()][aIndex] : null;
  }
  
  public Page getPage(Orientation aOrientation, String aPageId)
  {
    // A null or empty id returns null. Pages whose own aId is null never match, because equals is
    // called on the argument.
    if (aPageId != null && aPageId.length() > 0)
    {
      for (Page aPage : this.aPages[aOrientation.ordinal()])
      {
        if (aPageId.equals(aPage.aId))
        {
          return aPage;
        }
      }
    }

    return null;
  }

  public int getPageIndex(IPage aPage)
  {
    return this.getPageIndex(this.aDocument.getCurrentOrientation(), aPage);
  }

  public int getPageIndex(Orientation aOrientation, IPage aPage)
  {
    if (aPage != null)
    {
      for (int i = 0, l = this.aPages[aOrientation.ordinal()].length; i < l; i++)
      {
        // Matches by reference, so an equal but distinct Page object is not found.
        if (this.aPages[aOrientation.ordinal()][i] == aPage)
        {
          return i;
        }
      }
    }

    return -1;
  }
}
