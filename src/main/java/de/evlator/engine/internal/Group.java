/*
 * Models a group of logical pages, built either from a single Page wrapped in one LogicalPage or
 * from a JSON object whose "logicalpages" array is parsed. Page lookups treat the logical pages as
 * one flat sequence per orientation. A group-wide page index is the sum of page counts of all
 * earlier logical pages plus the index inside the logical page that holds the page. The overloads
 * without an orientation use the document's current orientation, so their results follow that
 * orientation when it changes.
 */
package de.evlator.engine.internal;

import de.evlator.engine.document.IGroup;
import de.evlator.engine.document.IPage;
import de.evlator.engine.document.Orientation;
import de.evlator.engine.helper.JSONUtils;

import org.json.JSONArray;
import org.json.JSONObject;

class Group implements IGroup
{
    /**
     * Shared zero-length array that callers can use instead of allocating their own empty array.
     */
    static final Group[] EMPTY = new Group[0];

    private static final String JSON_PROP_ID = "id";
    private static final String JSON_PROP_LABEL = "label";
    private static final String JSON_PROP_LOGICALPAGES = "logicalpages";

    final Document aDocument;
    final int      aIndex;
    final String   aLabel;
    final int      aId;

    final LogicalPage[] aLogicalPages;

    /**
     * Wraps one page in a single logical page; the id is fixed to 0 and the label is copied from
     * the page.
     */
    Group(Document aDocument, int aIndex, Page aPage) {
        this.aDocument = aDocument;
        this.aIndex = aIndex;
        this.aLabel = aPage.getLabel();
        this.aId = 0;
        this.aLogicalPages = new LogicalPage[] { new LogicalPage(this, aPage) };
    }

    Group(Document aDocument, int aIndex, JSONObject aObject ) {
        this.aDocument = aDocument;
        this.aIndex = aIndex;
        this.aLabel = JSONUtils.optString(aObject, JSON_PROP_LABEL);
        // Passes 0 as the fallback value for the id.
        this.aId = JSONUtils.getInt(aObject, JSON_PROP_ID, 0);

        // Read logical pages
        final JSONArray aLogicalPages = aObject.optJSONArray(JSON_PROP_LOGICALPAGES);
        if (aLogicalPages != null && aLogicalPages.length() > 0) {
            final int aLogicalPagesCount = aLogicalPages.length();
            LogicalPage[] aPages = new LogicalPage[aLogicalPagesCount];
            int aCount = 0;

            // Entries that are not JSON objects are skipped, and aCount advances only for accepted
            // entries, so logical page indexes stay dense: [object, 5, object] yields pages with
            // indexes 0 and 1 in slots 0 and 1.
            for (int i = 0; i < aLogicalPagesCount; i++) {
                final JSONObject aJSONObject = aLogicalPages.optJSONObject(i);
                if (aJSONObject != null) {
                    aPages[aCount] = new LogicalPage(this, aCount++, aJSONObject);
                }
            }

            // When no entry was an object the shared EMPTY array is used; its length is 0,
            // matching aCount, so the shrink step below does nothing.
            if (aCount == 0) {
                // No pages
                aPages = LogicalPage.EMPTY;
            }

            // Trims unused slots left by skipped entries: 3 entries with 2 objects give a 3-slot
            // array copied into a 2-slot one.
            if (aCount != aPages.length) {
                // ...Shrink array to fit
                LogicalPage[] aNewPages = new LogicalPage [ aCount ];
                System.arraycopy(aPages, 0, aNewPages, 0, aCount);
                aPages = aNewPages;
            }

            this.aLogicalPages = aPages;

        } else {
            this.aLogicalPages = LogicalPage.EMPTY;
        }
    }

    public Document getDocument() {
        return this.aDocument;
    }
    public int getId() {
        return this.aId;
    }
    public String getLabel() {
        return this.aLabel;
    }

    public int getLogicalPageCount() {
        return this.aLogicalPages.length;
    }

    public LogicalPage getLogicalPage(int aPageIndex) {
        // An out-of-range or negative index returns null rather than throwing.
        return (aPageIndex >= 0) && (this.aLogicalPages.length > aPageIndex) ? this.aLogicalPages[aPageIndex] : null;
    }

    public LogicalPage getLogicalPage(String aPageId) {
        // Linear search on LogicalPage.aId; a null or empty id returns null, and with duplicate
        // ids the first logical page wins.
        if (aPageId != null && aPageId.length() > 0) {
            for (LogicalPage aPage : this.aLogicalPages) {
                if (aPageId.equals(aPage.aId)) {
                    return aPage;
                }
            }
        }
        return null;
    }

    public LogicalPage getLogicalPage(IPage aPage) {
        return getLogicalPage ( this.aDocument.getCurrentOrientation(), aPage );
    }

    public LogicalPage getLogicalPage(Orientation aOrientation, IPage aPage) {
        if (aPage != null) {
            // Returns the first logical page that reports an index other than -1 for the page in
            // the given orientation.
            for (LogicalPage aLogicalPage : this.aLogicalPages) {
                if (aLogicalPage.getPageIndex(aOrientation, aPage) != -1) {
                    return aLogicalPage;
                }
            }
        }

        return null;
    }

    public int getPageCount() {
        return getPageCount(this.aDocument.getCurrentOrientation());
    }

    public int getPageCount(Orientation aOrientation) {
        int aCount = 0;
        // Sums the per-orientation counts; 0 when the group has no logical pages.
        for (LogicalPage aLogicalPage : this.aLogicalPages) {
            aCount += aLogicalPage.getPageCount( aOrientation );
        }
        return aCount;
    }

    public Page getPage(int aPageIndex) {
        return getPage ( this.aDocument.getCurrentOrientation(), aPageIndex );
    }
    public Page getPage(String aId) {
        return getPage ( this.aDocument.getCurrentOrientation(), aId );
    }

    public Page getPage(Orientation aOrientation, int aPageIndex) {
        int aCount = 0;
        for (LogicalPage aLogicalPage : this.aLogicalPages) {
            final int aLogicalPageCount = aLogicalPage.getPageCount ( aOrientation );
            // Logical pages with no pages in this orientation are skipped. With counts [3, 0, 4]
            // and index 5: 3 > 5 fails so aCount becomes 3, the empty page is skipped, then 3 + 4
            // > 5 holds and local index 2 is requested. An index past the total returns null.
            if (aLogicalPageCount > 0  && aCount + aLogicalPageCount > aPageIndex) {
                return aLogicalPage.getPage ( aOrientation, aPageIndex - aCount );
            }
            aCount += aLogicalPageCount;
        }
        return null;
    }

    public Page getPage(Orientation aOrientation, String aId) {
        // A null or empty id returns null without searching.
        if (aId == null || aId.length() <= 0) {
            return null;
        }

        // The first logical page that resolves the id wins.
        for (LogicalPage aLogicalPage : this.aLogicalPages) {
            Page aPage = aLogicalPage.getPage( aOrientation, aId );
            if (aPage != null) {
                return aPage;
            }
        }
        return null;
    }

    public int getPageIndex(IPage aPage) {
        return getPageIndex ( this.aDocument.getCurrentOrientation(), aPage );
    }

    /**
     * Inverse of getPage(Orientation, int): with counts [3, 4], a page at local index 1 of the
     * second logical page yields 3 + 1 = 4. A null page or one found nowhere yields -1.
     */
    public int getPageIndex ( Orientation aOrientation, IPage aPage ) {
        if (aPage != null) {
            int aCount = 0;
            for ( LogicalPage aLogicalPage : this.aLogicalPages) {
                int aLogicalPageIndex = aLogicalPage.getPageIndex( aOrientation, aPage );
                if (aLogicalPageIndex != -1) {
                    return aCount + aLogicalPageIndex;
                }
                aCount += aLogicalPage.getPageCount ( aOrientation );
            }
        }
        return -1;
    }
}
