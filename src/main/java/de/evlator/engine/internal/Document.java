/*
 * Builds an in-memory model of a paged document from a JSON project: a flat list of pages, overlay
 * links between pages, groups of logical pages, chapters, an optional menu and a table-of-contents
 * logical page. The static load methods find the JSON file on disk, preferring a ".cache" copy and
 * calling a converter when none exists, and the constructor parses it in a fixed order because
 * later steps look up pages and logical pages parsed by earlier ones. A current group, logical
 * page and page are kept as a selection that resolves lazily from null, and every change through
 * the setters is pushed to registered selection listeners. Helper methods resolve resource files
 * against the root with optional "@2x"/"@3x" variants, convert dimension strings to pixels and
 * cache per-page data objects.
 */
package de.evlator.engine.internal;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;

import de.evlator.engine.document.IDocument;
import de.evlator.engine.document.IGroup;
import de.evlator.engine.document.ILogicalPage;
import de.evlator.engine.document.IPage;
import de.evlator.engine.document.Orientation;
import de.evlator.engine.helper.BrowseType;
import de.evlator.engine.helper.IEngineResourceClient;
import de.evlator.engine.helper.JSONUtils;
import de.evlator.engine.helper.MagazinePropertyListConverter;
import de.evlator.engine.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Document implements IDocument {

	/**
	 * Looked up as ".cache/index.json" first and then directly under the document root; see load.
	 */
	private static final String PROJECT_FILENAME = "index.json";

	private static final String JSON_PROP_PAGES = "pages";
	private static final String JSON_PROP_OVERLAYS = "overlays";
	private static final String JSON_PROP_OVERLAYS_ID = "id";
	private static final String JSON_PROP_OVERLAYS_PAGEIDS = "pageids";
	private static final String JSON_PROP_STRUCTURE = "structure";
	private static final String JSON_PROP_CHAPTERS = "chapters";
	private static final String JSON_PROP_TOC = "toc";
	private static final String JSON_PROP_MENU = "menu";

	private static final int RETINA_LEVEL_MIN = 2;
	private static final int RETINA_LEVEL_MAX = 3;

	final String aDocumentId;
	private final Resources aResources;
	private final File aRootPath;
	/**
	 * Either TypedValue.COMPLEX_UNIT_DIP or COMPLEX_UNIT_PX, chosen in load from its pIsUsingDP
	 * flag and used by every applyDimension overload.
	 */
	private final int aPixelUnit;
	/**
	 * Horizontal scale factor used only by applyDimensionXVariance; computed once in the
	 * constructor from the display metrics.
	 */
	private final float aPixelVarianceX;

	/**
	 * Not final because newPage appends to it.
	 */
	private Page[] aPages;

	private final Group[] aGroups;
	/**
	 * Null until getCurrentGroup first runs, which then picks group 0; it stays null when the
	 * document has no groups.
	 */
	private Group aCurrentGroup;

	private final Chapter[] aChapters;
	private LogicalPage aMenu;
	LogicalPage aTOCPage;

	/**
	 * Both this and aCurrentPage use null to mean "resolve again on the next getter call"; the
	 * setters clear them to force that.
	 */
	private LogicalPage aCurrentLogicalPage;
	private Page aCurrentPage;

	private boolean aOverscan;

	private BrowseType aBrowseType;
	private float aMaxZoom;

	private Orientation aCurrentOrientation;

	/**
	 * Cache of parsed page data; a null value records a load that produced nothing, so getPageData
	 * does not retry it until reevaluatePageDatas or removePageData drops the entry.
	 */
	private HashMap<Page, AbstractDataObject> aPageData = new HashMap<Page, AbstractDataObject>();

	int aGravity = Gravity.TOP;

	/**
	 * Guarded by synchronizing on the set itself; fireOnSelectionChanged copies it before calling
	 * out.
	 */
	HashSet<ISelectionListener> mSelectionListeners = new HashSet<ISelectionListener>();

	/**
	 * 0 when retina lookup is off, RETINA_LEVEL_MIN when setUseRetina(true) was called.
	 */
	private int aRetinaLevel;
	IEngineResourceClient aResourceClient;

	Document(Resources pResources, int pPixelUnit, File pRootPath, JSONObject pRoot, String pDocumentId) {
		this.aResources = pResources;
		this.aRootPath = pRootPath;
		this.aPixelUnit = pPixelUnit;
		this.aDocumentId = pDocumentId;

		DisplayMetrics lMetrics = pResources.getDisplayMetrics();

		// For DIP the factor is xdpi over the 160 dpi baseline, e.g. xdpi 320 gives 2.0; for PX it
		// is xdpi over densityDpi, e.g. 326 / 320 gives about 1.02.
		if (pPixelUnit == TypedValue.COMPLEX_UNIT_DIP) {
			aPixelVarianceX = (lMetrics.xdpi / 160.0f);
		} else {
			aPixelVarianceX = (lMetrics.xdpi / lMetrics.densityDpi);
		}

		// -- pages
		Page[] lPages = Page.EMPTY;
		// Entries that are not JSON objects are skipped and the array is compacted afterwards,
		// e.g. [obj, 5, obj] fills two of three slots and is trimmed to length 2.
		JSONArray lJSONPages = pRoot.optJSONArray(JSON_PROP_PAGES);
		if (lJSONPages != null && lJSONPages.length() > 0) {
			int lJSONPagesLength = lJSONPages.length();
			lPages = new Page[lJSONPagesLength];
			int lPagesLength = 0;
			for (int i = 0; i < lJSONPagesLength; i++) {
				JSONObject lJSONPage = lJSONPages.optJSONObject(i);
				if (lJSONPage != null) {
					lPages[lPagesLength] = new Page(this, lJSONPage);
					lPagesLength += 1;
				}
			}
			if (lPagesLength == 0) {
				lPages = Page.EMPTY;
			}
			if (lPages.length != lPagesLength) {
				Page[] lNewPages = new Page[lPagesLength];
				System.arraycopy(lPages, 0, lNewPages, 0, lPagesLength);
				lPages = lNewPages;
			}
		}
		// Must be assigned before the overlay step, because lookupPage reads aPages.
		this.aPages = lPages;

		// --- overlay pages
		lJSONPages = pRoot.optJSONArray(JSON_PROP_OVERLAYS);
		if (lJSONPages != null && lJSONPages.length() > 0) {
			int lJSONPagesLength = lJSONPages.length();
			for (int i = 0; i < lJSONPagesLength; i++) {
				JSONObject lJSONPage = lJSONPages.optJSONObject(i);
				if (lJSONPage != null) {
					// Each overlay entry names an overlay page by "id" and target pages by
					// "pageids"; unknown ids are ignored, and a target that is the overlay itself
					// gets nothing.
					Page lOverlayPage = lookupPage(JSONUtils.optString(lJSONPage, JSON_PROP_OVERLAYS_ID));
					if (lOverlayPage != null) {
						JSONArray lJSONPageIds = lJSONPage.optJSONArray(JSON_PROP_OVERLAYS_PAGEIDS);
						if (lJSONPageIds != null && lJSONPageIds.length() > 0) {
							int lJSONPageIdsLength = lJSONPageIds.length();
							for (int n = 0; n < lJSONPageIdsLength; n++) {
								Page lPage = lookupPage(lJSONPageIds.optString(n));
								if (lPage != null && lPage != lOverlayPage) {
									// Duplicate check: lPage is set to null as a flag so an
									// overlay is linked to the same page only once even if listed
									// twice.
									for (Page lOverlayPages : lPage.aOverlayPages) {
										if (lOverlayPages == lOverlayPage) {
											lPage = null;
											break;
										}
									}
									if (lPage != null) {
										// Grows the array by one and appends at the end, whereas
										// addOverlayPage inserts at the front.
										lPage.aOverlayPages = Arrays.copyOf(lPage.aOverlayPages, lPage.aOverlayPages.length + 1);
										lPage.aOverlayPages[lPage.aOverlayPages.length - 1] = lOverlayPage;
									}
								}
							}
						}
					}
				}
			}
		}

		// -- structure
		JSONArray lJSONStructure = pRoot.optJSONArray(JSON_PROP_STRUCTURE);
		// With a "structure" array, one Group is built per object entry; without the key, one
		// Group per page is built. A present but empty "structure" array leaves Group.EMPTY rather
		// than falling back to one group per page.
		Group[] lGroups = Group.EMPTY;
		if (lJSONStructure != null) {
			if (lJSONStructure.length() > 0) {
				int lJSONStructureLength = lJSONStructure.length();
				Group[] lGroupsWithOverscan = new Group[lJSONStructureLength];
				int lGroupsWithOverscanLength = 0;
				for (int i = 0; i < lJSONStructureLength; i++) {
					JSONObject lJSONGroup = lJSONStructure.optJSONObject(i);
					if (lJSONGroup != null) {
						// The index passed is the compacted position, so a group's aIndex equals
						// its position in aGroups even when entries were skipped.
						lGroupsWithOverscan[lGroupsWithOverscanLength] = new Group(this, lGroupsWithOverscanLength, lJSONGroup);
						lGroupsWithOverscanLength += 1;
					}
				}
				if (lGroupsWithOverscanLength == 0) {
					lGroupsWithOverscan = Group.EMPTY;
				}
				if (lGroupsWithOverscan.length != lGroupsWithOverscanLength) {
					lGroups = new Group[lGroupsWithOverscanLength];
					System.arraycopy(lGroupsWithOverscan, 0, lGroups, 0, lGroups.length);
				} else {
					lGroups = lGroupsWithOverscan;
				}
			}
		} else if (lPages.length > 0) {
			lGroups = new Group[lPages.length];
			for (int i = 0; i < lGroups.length; i++) {
				lGroups[i] = new Group(this, i, lPages[i]);
			}
		}
		aGroups = lGroups;

		// Same compaction as for pages; a missing or empty "chapters" key gives Chapter.EMPTY.
		JSONArray lJSONChapters = pRoot.optJSONArray(JSON_PROP_CHAPTERS);
		if (lJSONChapters != null) {
			if (lJSONChapters.length() > 0) {
				Chapter[] lChapters = new Chapter[lJSONChapters.length()];
				int lChaptersLength = 0;
				for (int i = 0; i < lChapters.length; i++) {
					JSONObject lJSONChapter = lJSONChapters.optJSONObject(i);
					if (lJSONChapter != null) {
						lChapters[lChaptersLength] = new Chapter(this, lJSONChapter);
						lChaptersLength += 1;
					}
				}
				if (lChaptersLength == 0) {
					lChapters = Chapter.EMPTY;
				}
				if (lChapters.length != lChaptersLength) {
					Chapter[] lNewChapters = new Chapter[lChaptersLength];
					System.arraycopy(lChapters, 0, lNewChapters, 0, lChaptersLength);
					lChapters = lNewChapters;
				}
				aChapters = lChapters;
			} else {
				aChapters = Chapter.EMPTY;
			}
		} else {
			aChapters = Chapter.EMPTY;
		}

		JSONObject lJSONMenu = pRoot.optJSONObject(JSON_PROP_MENU);
		if (lJSONMenu != null) {
			// The menu logical page belongs to no group, so lookupLogicalPage and the group
			// navigation never reach it; getMenuPage is its only accessor.
			aMenu = new LogicalPage(this, lJSONMenu);
		}

		// Resolved by id across all groups, so it must run after aGroups is set; null when "toc"
		// is missing or names no logical page.
		aTOCPage = lookupLogicalPage(JSONUtils.optString(pRoot, JSON_PROP_TOC));

		aBrowseType = BrowseType.SLIDE;

		aMaxZoom = 2.0f;

		// Starts from the device orientation; if no logical page has pages for it, the other
		// orientation is used when it has pages, otherwise the device orientation is kept.
		Orientation lCurrentOrientation = Orientation.valueOf(pResources.getConfiguration().orientation);
		if (!hasOrientationPages(lCurrentOrientation)) {
			if (lCurrentOrientation == Orientation.PORTRAIT) {
				if (hasOrientationPages(Orientation.LANDSCAPE)) {
					lCurrentOrientation = Orientation.LANDSCAPE;
				}
			} else {
				if (hasOrientationPages(Orientation.PORTRAIT)) {
					lCurrentOrientation = Orientation.PORTRAIT;
				}
			}
		}
		aCurrentOrientation = lCurrentOrientation;
	}

	@Override
	public int getGroupCount() {
		return aGroups.length;
	}

	@Override
	public Group getGroup(int pGroup) {
		if (0 <= pGroup && aGroups.length > pGroup) {
			return aGroups[pGroup];
		}
		return null;
	}

	@Override
	public Group getGroup(String pGroupId) {
		if (pGroupId != null && pGroupId.length() > 0) {
			for (Group lGroup : aGroups) {
				// Ids are compared as strings through String.valueOf, so "3" matches an aId of 3.
				if (pGroupId.equals(String.valueOf(lGroup.aId))) {
					return lGroup;
				}
			}
		}
		return null;
	}

	@Override
	public int indexOf(IGroup pGroup) {
		if (pGroup == null) {
			return -1;
		}
		for (int i = 0; i < aGroups.length; i++) {
			// Identity comparison, so an equal but distinct group object gives -1.
			if (aGroups[i] == pGroup) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public Group lookupGroup(IPage pPage) {
		if (pPage != null) {
			for (Group lGroup : aGroups) {
				// Returns the first group, in array order, whose getPageIndex finds the page.
				if (lGroup.getPageIndex(pPage) != -1) {
					return lGroup;
				}
			}
		}
		return null;
	}

	@Override
	public int getLogicalPageCount() {
		// This and the following getters up to getPage(String) only see the current group; they
		// give 0 or null when the document has no groups.
		Group lGroup = getCurrentGroup();
		if (lGroup != null) {
			return lGroup.getLogicalPageCount();
		}
		return 0;
	}

	@Override
	public LogicalPage getLogicalPage(int pIndex) {
		Group lGroup = getCurrentGroup();
		if (lGroup != null) {
			return lGroup.getLogicalPage(pIndex);
		}
		return null;
	}

	@Override
	public LogicalPage getLogicalPage(String pId) {
		Group lGroup = getCurrentGroup();
		if (lGroup != null) {
			return lGroup.getLogicalPage(pId);
		}
		return null;
	}

	@Override
	public LogicalPage lookupLogicalPage(String pId) {
		// Searches every group, unlike getLogicalPage(String), which only searches the current
		// group.
		if (pId != null && pId.length() > 0) {
			for (Group lGroup : aGroups) {
				for (LogicalPage lLogicalPage : lGroup.aLogicalPages) {
					if (pId.equals(lLogicalPage.aId)) {
						return lLogicalPage;
					}
				}
			}
		}
		return null;
	}

	@Override
	public LogicalPage lookupLogicalPage(IPage pPage) {
		if (pPage != null) {
			for (Group lGroup : aGroups) {
				for (LogicalPage lLogicalPage : lGroup.aLogicalPages) {
					if (lLogicalPage.getPageIndex(pPage) != -1) {
						return lLogicalPage;
					}
				}
			}
		}
		return null;
	}

	@Override
	public int getPageCount() {
		Group lGroup = getCurrentGroup();
		if (lGroup != null) {
			return lGroup.getPageCount();
		}
		return 0;
	}

	@Override
	public Page getPage(int pIndex) {
		Group lGroup = getCurrentGroup();
		if (lGroup != null) {
			return lGroup.getPage(pIndex);
		}
		return null;
	}

	@Override
	public Page getPage(String pId) {
		Group lGroup = getCurrentGroup();
		if (lGroup != null) {
			return lGroup.getPage(pId);
		}
		return null;
	}

	@Override
	public int getChapterCount() {
		return aChapters.length;
	}

	@Override
	public Chapter getChapter(int pIndex) {
		if (0 <= pIndex && aChapters.length > pIndex) {
			return aChapters[pIndex];
		}
		return null;
	}

	@Override
	public Chapter getChapter(String pId) {
		if (pId != null && pId.length() > 0) {
			for (Chapter lChapter : aChapters) {
				if (pId.equals(lChapter.aId)) {
					return lChapter;
				}
			}
		}
		return null;
	}

	@Override
	public Page lookupPage(String pId) {
		if (pId != null && pId.length() > 0) {
			// Searches the flat page list, which also holds pages added by newPage that belong to
			// no group.
			for (Page lPage : aPages) {
				if (pId.equals(lPage.aId)) {
					return lPage;
				}
			}
		}
		return null;
	}

	@Override
	public Group getCurrentGroup() {
		if (aCurrentGroup == null) {
			aCurrentGroup = getGroup(0);
		}
		return aCurrentGroup;
	}

	@Override
	public int getCurrentGroupIndex() {
		Group lGroup = getCurrentGroup();
		if (lGroup != null) {
			return lGroup.aIndex;
		}
		return -1;
	}

	@Override
	public boolean setCurrentGroup(int pIndex) {
		Group lGroup = getGroup(pIndex);
		if (lGroup != null) {
			return setCurrentGroup(lGroup);
		}
		return false;
	}

	@Override
	public boolean setCurrentGroup(IGroup pGroup) {
		// Identity comparison; re-selecting the current group returns false and fires nothing. The
		// logical page and page are cleared so they resolve to the first ones of the new group.
		if (pGroup != null && pGroup != aCurrentGroup) {
			aCurrentGroup = (Group) pGroup;
			aCurrentLogicalPage = null;
			aCurrentPage = null;
			fireOnSelectionChanged(false);
			return true;
		}
		return false;
	}

	@Override
	public LogicalPage getCurrentLogicalPage() {
		if (aCurrentLogicalPage == null) {
			Group lGroup = getCurrentGroup();
			if (lGroup != null) {
				aCurrentLogicalPage = lGroup.getLogicalPage(0);
			}
		}
		return aCurrentLogicalPage;
	}

	@Override
	public int getCurrentLogicalPageIndex() {
		LogicalPage lLogicalPage = getCurrentLogicalPage();
		if (lLogicalPage != null) {
			return lLogicalPage.aIndex;
		}
		return -1;
	}

	@Override
	public boolean setCurrentLogicalPage(int pIndex) {
		LogicalPage lLogicalPage = getLogicalPage(pIndex);
		if (lLogicalPage != null) {
			return setCurrentLogicalPage(lLogicalPage);
		}
		return false;
	}

	@Override
	public boolean setCurrentLogicalPage(ILogicalPage pLogicalPage) {
		if (pLogicalPage != null && aCurrentLogicalPage != pLogicalPage) {
			// Also switches to the group owning the logical page, so selection never spans two
			// groups.
			aCurrentGroup = (Group) pLogicalPage.getGroup();
			aCurrentLogicalPage = (LogicalPage) pLogicalPage;
			aCurrentPage = null;
			fireOnSelectionChanged(false);
			return true;
		}
		return false;
	}

	@Override
	public Page getCurrentPage() {
		// If the current logical page has no pages, the search goes backward only: earlier logical
		// pages in the group, then earlier groups, each scanned from its first logical page. E.g.
		// logical pages 3 and 2 empty and 1 filled makes 1 current. The changes made here do not
		// notify listeners.
		if (aCurrentPage == null) {
			LogicalPage lLogicalPage = getCurrentLogicalPage();
			if (lLogicalPage != null) {
				if (lLogicalPage.getPageCount() > 0) {
					aCurrentPage = lLogicalPage.getPage(0);
				} else {
					// l starts at the current logical page's index and checks l - 1, so index 0
					// skips this loop.
					for (int l = getCurrentLogicalPageIndex(); l > 0; l--) {
						lLogicalPage = getLogicalPage(l - 1);
						if (lLogicalPage != null && lLogicalPage.getPageCount() > 0) {
							aCurrentLogicalPage = lLogicalPage;
							aCurrentPage = lLogicalPage.getPage(0);
							break;
						}
					}
					if (aCurrentPage == null) {
						// Groups are tried nearest first, from the current group's index minus one
						// down to 0; if nothing is found aCurrentPage stays null.
						for (int g = getCurrentGroupIndex(); g > 0; g--) {
							Group lGroup = getGroup(g - 1);
							if (lGroup != null) {
								int lLength = lGroup.getLogicalPageCount();
								if (lLength > 0) {
									for (int i = 0; i < lLength; i++) {
										lLogicalPage = lGroup.getLogicalPage(i);
										if (lLogicalPage != null && lLogicalPage.getPageCount() > 0) {
											aCurrentGroup = lGroup;
											aCurrentLogicalPage = lLogicalPage;
											aCurrentPage = lLogicalPage.getPage(0);
											break;
										}
									}
									if (aCurrentPage != null) {
										break;
									}
								}
							}
						}
					}
				}
			}
		}
		return aCurrentPage;
	}

	@Override
	public int getCurrentPageIndex() {
		Page lPage = getCurrentPage();
		if (lPage != null) {
			// The index is within the whole group, not within the logical page, which is what
			// getNextPage and getPreviousPage step through.
			return getCurrentGroup().getPageIndex(lPage);
		}
		return -1;
	}

	@Override
	public boolean setCurrentPage(int pIndex) {
		Page lPage = getPage(pIndex);
		if (lPage != null) {
			return setCurrentPage(lPage);
		}
		return false;
	}

	@Override
	public boolean setCurrentPage(IPage pPage) {
		return setCurrentPage(pPage, false);
	}

	public boolean setCurrentPage(IPage pPage, boolean pForceUpdate) {
		// pForceUpdate lets re-selecting the current page still notify listeners.
		if (pPage != null && (pPage != aCurrentPage || pForceUpdate)) {
			// True only when the same page is re-selected with force; a new page selected with
			// force still passes false to listeners.
			boolean lForceUpdate = (pPage == aCurrentPage && pForceUpdate ? true : false);
			LogicalPage lMenu = getCurrentLogicalPage();
			if (lMenu != null) {
				// The page is found in three stages: within the current logical page, then
				// elsewhere in the current group, then in the first group of aGroups that contains
				// it; the group and logical page follow the match.
				int lPageIndex = lMenu.getPageIndex(pPage);
				if (lPageIndex == -1) {
					LogicalPage lLogicalPage = lMenu.getGroup().getLogicalPage(pPage);
					if (lLogicalPage != null) {
						aCurrentLogicalPage = lLogicalPage;
						aCurrentPage = (Page) pPage;
						fireOnSelectionChanged(lForceUpdate);
						return true;
					} else {
						for (Group lGroup : aGroups) {
							lLogicalPage = lGroup.getLogicalPage(pPage);
							if (lLogicalPage != null) {
								aCurrentGroup = lGroup;
								aCurrentLogicalPage = lLogicalPage;
								aCurrentPage = (Page) pPage;
								fireOnSelectionChanged(lForceUpdate);
								return true;
							}
						}
					}
				} else {
					aCurrentPage = (Page) pPage;
					fireOnSelectionChanged(lForceUpdate);
					return true;
				}
			}
			// Reached when no group contains the page or when there is no current logical page;
			// nothing changes and false is returned.
			Log.e(this, ".setCurrentPage(" + pPage + ")");
		}
		return false;
	}

	@Override
	public Page getMenuPage() {
		if (aMenu != null) {
			return aMenu.getPage(0);
		}
		return null;
	}

	@Override
	public Group getNextGroup() {
		int lIndex = getCurrentGroupIndex();
		if (lIndex != -1) {
			return getGroup(lIndex + 1);
		}
		return null;
	}

	@Override
	public Group getNextNonEmptyGroup() {
		// If there is no current group the index is -1 + 1 = 0 and the lIndex > 0 test ends the
		// loop at once, giving null. A group counts as non-empty when getPage(0) returns a page.
		int lIndex = getCurrentGroupIndex() + 1;
		int lLength = getGroupCount();
		while (lIndex > 0 && lIndex < lLength) {
			Group lGroup = getGroup(lIndex);
			if (lGroup != null && lGroup.getPage(0) != null) {
				return lGroup;
			}
			lIndex += 1;
		}
		return null;
	}

	@Override
	public Group getPreviousGroup() {
		int lIndex = getCurrentGroupIndex();
		if (lIndex > 0) {
			return getGroup(lIndex - 1);
		}
		return null;
	}

	@Override
	public Group getPreviousNonEmptyGroup() {
		// With no current group this starts at -2, so the loop does not run.
		int lIndex = getCurrentGroupIndex() - 1;
		while (lIndex >= 0) {
			Group lGroup = getGroup(lIndex);
			if (lGroup != null && lGroup.getPage(0) != null) {
				return lGroup;
			}
			lIndex -= 1;
		}
		return null;
	}

	@Override
	public LogicalPage getNextLogicalPage() {
		int lIndex = getCurrentLogicalPageIndex();
		if (lIndex != -1) {
			return getLogicalPage(lIndex + 1);
		}
		return null;
	}

	@Override
	public LogicalPage getPreviousLogicalPage() {
		int lIndex = getCurrentLogicalPageIndex();
		// Index 0 and -1 both give null, since there is nothing before the first logical page.
		if (lIndex > 0) {
			return getLogicalPage(lIndex - 1);
		}
		return null;
	}

	@Override
	public Page getNextPage() {
		int lIndex = getCurrentPageIndex();
		if (lIndex != -1) {
			return getPage(lIndex + 1);
		}
		return null;
	}

	@Override
	public Page getPreviousPage() {
		int lIndex = getCurrentPageIndex();
		if (lIndex > 0) {
			return getPage(lIndex - 1);
		}
		return null;
	}

	@Override
	public LogicalPage getTOCPage() {
		return aTOCPage;
	}

	@Override
	public Orientation getCurrentOrientation() {
		return aCurrentOrientation;
	}

	@Override
	public void setCurrentOrientation(Orientation pOrientation) {
		// Only switches when the orientation changes and some logical page has pages for it.
		// Clearing aCurrentPage makes getCurrentPage resolve again for the new orientation, and
		// listeners are told only if the resolved page differs.
		if (aCurrentOrientation != pOrientation && hasOrientationPages(pOrientation)) {
			Page lCurrentPage = getCurrentPage();
			aCurrentPage = null;
			aCurrentOrientation = pOrientation;
			if (lCurrentPage != getCurrentPage()) {
				fireOnSelectionChanged(false);
			}
		}
	}

	@Override
	public boolean addSelectionListener(ISelectionListener pListener) {
		synchronized (mSelectionListeners) {
			// Returns the result of HashSet.add, so adding a listener twice gives false the second
			// time.
			if (mSelectionListeners.add(pListener)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean removeSelectionListener(ISelectionListener pListener) {
		synchronized (mSelectionListeners) {
			if (mSelectionListeners.remove(pListener)) {
				return true;
			}
		}
		return false;
	}

	void fireOnSelectionChanged(boolean pForceUpdate) {
		// The getters run before notifying, so the lazy selection is resolved and listeners
		// receive the same values the getters would return.
		Group lGroup = getCurrentGroup();
		LogicalPage lLogicalPage = getCurrentLogicalPage();
		Page lPage = getCurrentPage();
		Log.d(this, ".fireOnSelectionChanged() " + lPage);
		ISelectionListener[] lSelectionListeners;
		synchronized (mSelectionListeners) {
			// Listeners are called on a snapshot outside the lock, so a listener may add or remove
			// listeners during its callback.
			lSelectionListeners = mSelectionListeners.toArray(new ISelectionListener[0]);
		}
		for (ISelectionListener lSelectionListener : lSelectionListeners) {
			lSelectionListener.onSelectionChanged(this, lGroup, lLogicalPage, lPage, pForceUpdate);
		}
	}

	static JSONObject loadJSONObjectFile(File pFile) {
		try {
			// Reads the whole file into one buffer; sizes above Integer.MAX_VALUE are refused. A
			// single read call must fill the buffer, otherwise the failure is logged and null is
			// returned.
			long lFileSize = pFile.length();
			if (lFileSize > Integer.MAX_VALUE) {
				Log.e(Document.class, "file is too large");
				return null;
			}
			byte[] lData = new byte[(int) lFileSize];
			FileInputStream lInputStream = new FileInputStream(pFile);
			try {
				if (lInputStream.read(lData) == lData.length) {
					try {
						// The bytes are decoded with the platform default charset; a parse error
						// becomes an IOException, is logged and yields null instead of
						// propagating.
						return new JSONObject(new String(lData));
					} catch (JSONException e) {
						throw new IOException(e.getMessage());
					}
				} else {
					Log.e(Document.class, "failed to load buffer");
				}
			} finally {
				lInputStream.close();
			}
		} catch (IOException e) {
			Log.e(Document.class, "failed to load json object", e);
		}
		return null;
	}

	public static Document load(Context pContext, File pFile) throws IOException {
		return load(pContext, pFile, true, null);
	}

	public static Document load(Context pContext, File pFile, String pDocumentId) throws IOException {
		return load(pContext, pFile, true, pDocumentId);
	}

	public static Document load(Context pContext, File pFile, boolean pIsUsingDP) throws IOException {
		return load(pContext, pFile, pIsUsingDP, null);
	}

	public static Document load(Context pContext, File pFile, boolean pIsUsingDP, String pDocumentId) throws IOException {
		// For a directory, ".cache/index.json" is preferred, then "index.json", then the converter
		// writing into ".cache". For a file, its parent is the root and a ".cache/index.json"
		// beside it is preferred over the given file.
		if (!pFile.exists()) {
			throw new IOException(pFile.toString() + " does not exist");
		}
		File lFile = null;
		File lRootPath;
		if (pFile.isDirectory()) {
			lRootPath = pFile;
			lFile = new File(pFile, ".cache" + File.separator + PROJECT_FILENAME);
			if (!lFile.exists()) {
				lFile = new File(pFile, PROJECT_FILENAME);
				if (!lFile.exists()) {
					Log.w(Document.class, "engine project file does not exist. trying convert.");
					if (MagazinePropertyListConverter.convert(pFile, ".cache")) {
						lFile = new File(pFile, ".cache" + File.separator + PROJECT_FILENAME);
					} else {
						lFile = null;
					}
				}
			}
		} else {
			if (!pFile.exists()) {
				lFile = pFile.getParentFile();
				lRootPath = lFile;
				lFile = new File(lFile, ".cache" + File.separator + PROJECT_FILENAME);
				if (!lFile.exists()) {
					Log.w(Document.class, "engine project file does not exist. trying convert.");
					if (!MagazinePropertyListConverter.convert(lRootPath, ".cache")) {
						lFile = null;
					}
				}
			} else {

				lRootPath = pFile.getParentFile();

				lFile = new File(lRootPath, ".cache" + File.separator + PROJECT_FILENAME);
				if (!lFile.exists()) {
					lFile = pFile;
				}
			}
		}
		// Null here means the converter was called and returned false.
		if (lFile == null) {
			throw new IOException("failed to create engine project file");
		}
		// Returns null rather than throwing when the chosen file cannot be read or parsed.
		JSONObject lJSONObject = loadJSONObjectFile(lFile);
		if (lJSONObject != null) {
			Document lDocument = new Document(pContext.getResources(), (pIsUsingDP ? TypedValue.COMPLEX_UNIT_DIP : TypedValue.COMPLEX_UNIT_PX), lRootPath, lJSONObject, pDocumentId);
			return lDocument;
		}
		return null;
	}

	/**
	 * The result is the canonical path, a relative one taken from "/", with its first character
	 * removed, which makes it relative to the document root. pRoot is not used.
	 */
	File normalize(File pRoot, String pPath) {
		// Canonicalising against "/" collapses "..", e.g. "../img/a.png" becomes "/img/a.png" and
		// then "img/a.png", so the result cannot climb above the root.
		try {
			if (pPath != null && pPath.length() != 0) {
				if (pPath.startsWith("/")) {
					return new File(new File(pPath).getCanonicalPath().substring(1));
				} else {
					return new File(new File("/", pPath).getCanonicalPath().substring(1));
				}
			}
		} catch (IOException ioe) {
			Log.e(this, ioe);
		}
		return null;
	}

	File getFile(File pFile) {
		// Relative paths are resolved against aRootPath; absolute paths are returned unchanged.
		if (!pFile.isAbsolute()) {
			return getFile(pFile.toString());
		}
		return pFile;
	}

	File getFile(String pRoot) {
		return new File(aRootPath, pRoot);
	}

	File getAvailableFile(File pFile) {
		if (pFile == null) {
			return null;
		}
		File lLevelFile;
		if (aRetinaLevel >= RETINA_LEVEL_MIN) {
			for (int i = aRetinaLevel; i <= RETINA_LEVEL_MAX; i++) {
				lLevelFile = getLevelFile(pFile, i);
				if (lLevelFile != null) {
					return lLevelFile;
				}
			}
		}
		// Only a level above the minimum falls back to lower variants here.
		if (aRetinaLevel > RETINA_LEVEL_MIN) {
			for (int i = aRetinaLevel - 1; i >= RETINA_LEVEL_MIN; i--) {
				lLevelFile = getLevelFile(pFile, i);
				if (lLevelFile != null) {
					return lLevelFile;
				}
			}
			if (!pFile.exists()) {
				return null;
			}
		} else if (!pFile.exists()) {
			for (int i = RETINA_LEVEL_MIN; i <= RETINA_LEVEL_MAX; i++) {
				lLevelFile = getLevelFile(pFile, i);
				if (lLevelFile != null) {
					return lLevelFile;
				}
			}
			return null;
		}
		return pFile;
	}

	private static File getLevelFile(File pFile, int pLevel) {
		String lName = pFile.getName();
		if (lName == null) {
			return null;
		}
		int lIndex = lName.lastIndexOf('.');
		if (lIndex == -1) {
			lName += "@" + pLevel + "x";
		} else {
			lName = lName.substring(0, lIndex) + "@" + pLevel + "x" + lName.substring(lIndex);
		}
		File lParentFile = pFile.getParentFile();
		if (lParentFile != null) {
			pFile = new File(lParentFile, lName);
		} else {
			pFile = new File(lName);
		}
		if (pFile.exists()) {
			return pFile;
		}
		return null;
	}

	boolean isPageDataLoaded(Page pPage) {
		// True even when the cached value is null from a failed load.
		if (aPageData.containsKey(pPage)) {
			return true;
		}
		return false;
	}

	AbstractDataObject getPageData(Page pPage) {
		AbstractDataObject lPageData = aPageData.get(pPage);
		// Loaded lazily on first request. When the file is missing, the resource client decides:
		// CONTINUE asks the page for its file path again, SKIP returns null without caching so a
		// later call retries, and any other answer caches null.
		if (lPageData == null) {
			File lPageDataFile = pPage.getPageDataFile();
			if (lPageDataFile != null) {
				if (!lPageDataFile.exists()) {
					if (aResourceClient != null) {
						switch (aResourceClient.onPageDataIsMissing(this, pPage)) {
						case CONTINUE:
							lPageDataFile = pPage.getPageDataFile();
							break;
						case SKIP:
							return null;
						default:
							lPageDataFile = null;
							break;
						}
					} else {
						lPageDataFile = null;
					}
				}
				if (lPageDataFile != null) {
					JSONObject lJSONObject = loadJSONObjectFile(lPageDataFile);
					if (lJSONObject != null) {
						lPageData = AbstractDataObject.mapObject(pPage, null, pPage.getBasePath(), lJSONObject, null);
					}
				}
			}
			// Caches null results too, which stops repeated file checks for that page.
			aPageData.put(pPage, lPageData);
		}
		return lPageData;
	}

	/**
	 * Accepts "12px", "12" or "12.5" and scales by aPixelVarianceX, e.g. "100px" with a factor of
	 * 2.0 gives 200. Decimal commas are not accepted here and any other form throws
	 * NumberFormatException.
	 */
	float applyDimensionXVariance(String pDimension) {
		if (pDimension.endsWith("px")) {
			return Float.parseFloat(pDimension.substring(0, pDimension.length() - 2).trim()) * aPixelVarianceX;
		} else {
			if (pDimension.matches("^[0-9]+(\\.[0-9]+)?$")) {
				return Float.parseFloat(pDimension) * aPixelVarianceX;
			} else {
				throw new NumberFormatException(pDimension);
			}
		}
	}

	/**
	 * Accepts one decimal comma, e.g. "12,5px" or "12,5" becomes 12.5, before TypedValue converts
	 * it: with DIP and density 2.0 the result is 25.0, with PX it stays 12.5.
	 */
	float applyDimension(String pDimension) {
		if (pDimension.endsWith("px")) {
			int i = pDimension.indexOf(',');
			if (i >= 0 && pDimension.lastIndexOf(',') == i) {
				pDimension = pDimension.substring(0, i) + "." + pDimension.substring(i + 1);
			}
			return TypedValue.applyDimension(aPixelUnit, Float.parseFloat(pDimension.substring(0, pDimension.length() - 2).trim()), aResources.getDisplayMetrics());
		} else {
			if (pDimension.matches("^[0-9]+(\\.[0-9]+)?$")) {
				return TypedValue.applyDimension(aPixelUnit, Float.parseFloat(pDimension), aResources.getDisplayMetrics());
			} else if (pDimension.matches("^[0-9]+(,[0-9]+)?$")) {
				int i = pDimension.indexOf(',');
				pDimension = pDimension.substring(0, i) + "." + pDimension.substring(i + 1);
				return TypedValue.applyDimension(aPixelUnit, Float.parseFloat(pDimension), aResources.getDisplayMetrics());
			} else {
				throw new NumberFormatException(pDimension);
			}
		}
	}

	float getDensity() {
		return aResources.getDisplayMetrics().density;
	}

	int applyDimension(int pDimension) {
		// Rounded to the nearest int, e.g. 10 dp at density 1.5 gives 15.
		return Math.round(TypedValue.applyDimension(aPixelUnit, pDimension, aResources.getDisplayMetrics()));
	}

	float applyDimension(float pDimension) {
		return TypedValue.applyDimension(aPixelUnit, pDimension, aResources.getDisplayMetrics());
	}

	public boolean isUsingDP() {
		return aPixelUnit == TypedValue.COMPLEX_UNIT_DIP;
	}

	public File getRootPath() {
		return aRootPath;
	}

	BrowseType getBrowseType() {
		return aBrowseType;
	}

	float getMaxZoom() {
		return aMaxZoom;
	}

	boolean isOverscan() {
		return aOverscan;
	}

	void setResourceClient(IEngineResourceClient pResourceClient) {
		aResourceClient = pResourceClient;
	}

	void setUseRetina(boolean pUseRetina) {
		if (pUseRetina) {
			// Enabling makes @2x the first variant getAvailableFile tries.
			aRetinaLevel = RETINA_LEVEL_MIN;
		} else {
			aRetinaLevel = 0;
		}
	}

	@Override
	public IPage newPage(String pJson) throws JSONException {
		// The page's data is mapped with the document root as base path and put straight into the
		// cache, so getPageData returns it without reading a file. The page joins the flat list
		// for lookupPage but no group.
		Page lPage = new Page(this);

		JSONObject lJSONObject = new JSONObject(pJson);
		AbstractDataObject lPageData = AbstractDataObject.mapObject(lPage, null, getRootPath(), lJSONObject, null);

		aPages = Arrays.copyOf(aPages, aPages.length + 1);
		aPages[aPages.length - 1] = lPage;

		aPageData.put(lPage, lPageData);

		return lPage;
	}

	@Override
	public void addOverlayPage(IPage pOverlayPage, Orientation pOrientation) {
		for (Group lGroup : aGroups) {
			for (LogicalPage lLogicalPage : lGroup.aLogicalPages) {
				for (Page lPage : lLogicalPage.aPages[pOrientation.ordinal()]) {
					boolean lContinue = true;
					for (Page lOverlayPage : lPage.aOverlayPages) {
						if (lOverlayPage == pOverlayPage) {
							lContinue = false;
							break;
						}
					}
					if (lContinue) {
						// Grows by one, shifts the existing entries right and puts the new overlay
						// first, e.g. [A, B] plus X gives [X, A, B]; System.arraycopy handles the
						// overlapping ranges.
						lPage.aOverlayPages = Arrays.copyOf(lPage.aOverlayPages, lPage.aOverlayPages.length + 1);
						if (lPage.aOverlayPages.length > 1) {
							System.arraycopy(lPage.aOverlayPages, 0, lPage.aOverlayPages, 1, lPage.aOverlayPages.length - 1);
						}
						lPage.aOverlayPages[0] = (Page) pOverlayPage;
					}
				}
			}
		}
	}

	@Override
	public int getGravity() {
		return aGravity;
	}

	@Override
	public void setGravity(int pGravity) {
		aGravity = pGravity;
	}

	void reevaluatePageDatas() {
		// Iterates over a copy of the keys because removing entries while iterating the key set
		// itself would throw ConcurrentModificationException. Null entries are dropped so those
		// pages are loaded again on the next getPageData call.
		for (Page lPage : aPageData.keySet().toArray(Page.EMPTY)) {
			if (aPageData.get(lPage) == null) {
				aPageData.remove(lPage);
			} else {
				lPage.isValid();
			}
		}
	}

	void removePageData(Page pPage) {
		aPageData.remove(pPage);
	}

	boolean hasOrientationPages(Orientation pOrientation) {
		// The orientation's ordinal selects a logical page's page array; one page in any logical
		// page of any group is enough to return true.
		int lOrientation = pOrientation.ordinal();
		for (Group lGroup : aGroups) {
			for (LogicalPage lLogicalPage : lGroup.aLogicalPages) {
				if (lLogicalPage.aPages[lOrientation].length > 0) {
					return true;
				}
			}
		}
		return false;
	}

}
