package de.evlator.engine.helper;

import android.graphics.BitmapFactory;
import android.graphics.Point;

import de.evlator.engine.util.Log;
import de.evlator.engine.util.plist.Array;
import de.evlator.engine.util.plist.Dictionary;
import de.evlator.engine.util.plist.PropertyListFactory;
import de.evlator.engine.util.plist.PropertyListObject;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts a plist magazine project into the engine's JSON layout: one index file plus one data
 * file per accepted page. Holds only static helpers, so it is never instantiated.
 */
public class MagazinePropertyListConverter {
	private static final String MAGAZINE_PROJECT_FILENAME = "magazine.plist";
	private static final String MAGAZINE_PROJECT_PAGES = "magazine";
	private static final String MAGAZINE_PROJECT_PAGE_PROPERTY_THUMBNAIL = "thumbnail";
	private static final String MAGAZINE_PROJECT_PAGE_PROPERTY_PREVIEWIMAGE = "previewimage";
	private static final String MAGAZINE_PROJECT_PAGE_PROPERTY_PRINTPAGENUMBER = "printpagenumber";
	private static final String MAGAZINE_PROJECT_PAGE_PROPERTY_TYPE = "type";
	private static final String MAGAZINE_PROJECT_PAGE_PROPERTY_ISCONTENT = "iscontent";

	private static final String MAGAZINE_PROJECT_PAGE_VALUE_TYPE_SUPPORTED = "PDFPage";

	private static final String ENGINE_PROJECT_FILENAME = "index.json";
	private static final String ENGINE_PROJECT_PAGES = "pages";
	private static final String ENGINE_PROJECT_STRUCTURE = "structure";
	private static final String ENGINE_PROJECT_TOC = "toc";

	private static final String ENGINE_PAGEDATA_FILENAME = "data/%d.json";
	private static final String ENGINE_PAGEDATA_OBJECTS = "objects";
	private static final String ENGINE_PAGEDATA_WIDTH = "width";
	private static final String ENGINE_PAGEDATA_HEIGHT = "height";
	private static final String ENGINE_PAGE_PROPERTY_ID = "id";
	private static final String ENGINE_PAGE_PROPERTY_LABEL = "label";

	private static final String ENGINE_PAGE_PROPERTY_THUMBNAIL = "thumbnail";
	private static final String ENGINE_PAGE_PROPERTY_PREVIEW = "preview";
	private static final String ENGINE_PAGE_PROPERTY_DATA = "data";

	private static final String ENGINE_GROUP_PROPERTY_ID = "id";
	private static final String ENGINE_GROUP_PROPERTY_LABEL = "label";
	private static final String ENGINE_GROUP_PROPERTY_LOGICAL_PAGES = "logicalpages";
	private static final String ENGINE_LOGICAL_PAGE_PROPERTY_ID = "id";
	private static final String ENGINE_LOGICAL_PAGE_PROPERTY_LANDSCAPE = "landscape";

	private static final String ENGINE_OBJECT_TYPE = "type";
	private static final String ENGINE_OBJECT_TYPE_VALUE_IMAGE = "image";
	private static final String ENGINE_OBJECT_X = "x";
	private static final String ENGINE_OBJECT_Y = "y";
	private static final String ENGINE_OBJECT_WIDTH = "width";
	private static final String ENGINE_OBJECT_HEIGHT = "height";
	private static final String ENGINE_OBJECT_SOURCE = "source";
	private static final String ENGINE_OBJECT_SOURCE_HIGH = "source-high";

	private MagazinePropertyListConverter() { }

	/**
	 * Attempt to convert the given PropertyList project into a json project.
	 * <p/>
	 * The conversion will fail if an IO-error occurs while reading the 
	 * plist file or if the converter encounters a critical error. 
	 * <p/>
	 * The converter will skip all pages that are not of supported type or 
	 * that miss a minimal set of information (like preview image). Faulty
	 * pages will be logged as warning.
	 * 
	 * @param path
	 * The path to the plist project file or a 
	 * directory containing that file.
	 * @param output
	 * The output directory for the converted project.
	 * @return
	 * <em>true</em> if the given project has been
	 * converted to the given output directory or <em>false</em> if it could not be transformed.
	 */
	public static boolean convert(File path, String output) {
		if (!path.exists()) {
			Log.e(MagazinePropertyListConverter.class, "path does not exist");

			return false;
		}

		// get the data file
		File dataFile = path;

		// A directory is resolved to the project file inside it; a plain file is used as given,
		// even under another name, which only draws a warning below.
		if (dataFile.isDirectory()) {
			dataFile = new File(path, MAGAZINE_PROJECT_FILENAME);

			if (!dataFile.isFile()) {
				Log.e(MagazinePropertyListConverter.class, "project file does not exist");

				return false;
			}
		} else if (!dataFile.isFile()) {
			Log.e(MagazinePropertyListConverter.class, "path is neither a file nor a directory");

			return false;
		}

		if (!MAGAZINE_PROJECT_FILENAME.equals(dataFile.getName())) {
			Log.w(MagazinePropertyListConverter.class, "file name is not the usual project file name");
		}

		// read property list from source and convert everything in the structure
		PropertyListObject plist = null;

		try {
			plist = PropertyListFactory.parse(dataFile);
		} catch (IOException io) {
			Log.e(MagazinePropertyListConverter.class, "failed loading project file", io);

			return false;
		}

		// sanity check and file conversion
		if ((plist == null) || !(plist instanceof Dictionary)) {
			Log.e(MagazinePropertyListConverter.class, "project file structure failure");
			
			return false;
		}

		try {
			JSONObject indexObject = new JSONObject();
			JSONArray pagesObject = new JSONArray();
			JSONArray structuresObject = new JSONArray();

			indexObject.put(ENGINE_PROJECT_PAGES, pagesObject);
			indexObject.put(ENGINE_PROJECT_STRUCTURE, structuresObject);

			// extract pages from plist
			Dictionary dictPlist = plist.getAsDictionary();
			Array magazine = dictPlist.getArray(MAGAZINE_PROJECT_PAGES);
			Point imageDimension = new Point();

			// A missing or empty page list is not an error: the index is still written with empty
			// pages and structure arrays.
			if ((magazine == null) || magazine.isEmpty()) {
				Log.w(MagazinePropertyListConverter.class, "project file contains no pages");
			}

			int pageCount = (magazine == null) ? 0 : magazine.size();

			// iterate through all pages, skip unsupported types and create all other pages
			for (int i = 0; i < pageCount; ++i) {
				// Each rejected entry is skipped by itself, so the output holds only the pages
				// that passed every check.
				Dictionary dictPage = magazine.getDictionary(i);

				if (dictPage == null) {
					Log.w(MagazinePropertyListConverter.class, String.format("page %d of %d is not a dict", i + 1, magazine.size()));
					
					continue;
				}

				String pageType = dictPage.getString(MAGAZINE_PROJECT_PAGE_PROPERTY_TYPE, false);

				if ((pageType == null) || !MAGAZINE_PROJECT_PAGE_VALUE_TYPE_SUPPORTED.equalsIgnoreCase(pageType)) {
					Log.w(MagazinePropertyListConverter.class, String.format("page %d of %d is unsupported pagetype", i + 1, magazine.size()));
				
					continue;
				}

				// create new json page
				JSONObject jsonPage = new JSONObject();
				JSONObject jsonPageGroup = new JSONObject();
				// Page ids come from the plist position, not from a running count of accepted
				// pages, so ids can have gaps. For example, if entry 2 of 3 is skipped, the ids
				// are "1" and "3". The data file name and the high-resolution image name use the
				// same id.
				int pageID = i + 1;

				jsonPage.put(ENGINE_PAGE_PROPERTY_ID, JSONObject.numberToString(pageID));
				jsonPageGroup.put(ENGINE_GROUP_PROPERTY_ID, JSONObject.numberToString(pageID));

				// get attributes from temp page
				String label = dictPage.getString(MAGAZINE_PROJECT_PAGE_PROPERTY_PRINTPAGENUMBER, false);

				if ((label != null) && (label.length() > 0)) {
					jsonPage.put(ENGINE_PAGE_PROPERTY_LABEL, label);
					jsonPageGroup.put(ENGINE_GROUP_PROPERTY_LABEL, label);
				}

				// Comparing by reference to Boolean.TRUE treats a missing or non-boolean entry as
				// false.
				boolean iscontent = Boolean.TRUE == dictPage.getBoolean(MAGAZINE_PROJECT_PAGE_PROPERTY_ISCONTENT);
				String thumbnail = dictPage.getString(MAGAZINE_PROJECT_PAGE_PROPERTY_THUMBNAIL, false);

				// From here on, skip messages print pageID, which is the 1-based index, the same
				// number the earlier messages print as i + 1.
				if ((thumbnail == null) || (thumbnail.length() == 0)) {
					Log.w(MagazinePropertyListConverter.class, String.format("page %d of %d has no thumbnail entry (skipping page)", pageID, magazine.size()));
				
					continue;
				}

				jsonPage.put(ENGINE_PAGE_PROPERTY_THUMBNAIL, thumbnail);

				String previewimage = dictPage.getString(MAGAZINE_PROJECT_PAGE_PROPERTY_PREVIEWIMAGE, false);

				if ((previewimage == null) || (previewimage.length() == 0)) {
					Log.w(MagazinePropertyListConverter.class, String.format("page %d of %d has no preview entry (skipping page)", pageID, magazine.size()));
					
					continue;
				} else {
					jsonPage.put(ENGINE_PAGE_PROPERTY_PREVIEW, previewimage);
				}

				// determine the size of the preview image
				File baseDirectory = dataFile.getParentFile();

				// The shared Point is overwritten on every page. It is read only after a
				// successful fetch, so a failed page cannot leak the previous page's size.
				if (!fetchImageSize(new File(baseDirectory, previewimage), imageDimension)) {
					Log.w(MagazinePropertyListConverter.class, String.format("page %d of %d - failed to get preview image size (skipping page)", pageID, magazine.size()));

					continue;
				}

				// create a new default object that show the preview image as background
				JSONObject pageData = new JSONObject();

				pageData.put(ENGINE_PAGEDATA_WIDTH, imageDimension.x);
				pageData.put(ENGINE_PAGEDATA_HEIGHT, imageDimension.y);

				JSONArray pageObjects = new JSONArray();

				pageData.put(ENGINE_PAGEDATA_OBJECTS, pageObjects);

				JSONObject image = new JSONObject();

				image.put(ENGINE_OBJECT_TYPE, ENGINE_OBJECT_TYPE_VALUE_IMAGE);
				image.put(ENGINE_OBJECT_X, 0);
				image.put(ENGINE_OBJECT_Y, 0);
				image.put(ENGINE_OBJECT_WIDTH, imageDimension.x);
				image.put(ENGINE_OBJECT_HEIGHT, imageDimension.y);
				// The preview path is made root-relative with a leading slash, while the plist
				// holds it relative to the project file.
				image.put(ENGINE_OBJECT_SOURCE, "/" + previewimage);
				image.put(ENGINE_OBJECT_SOURCE_HIGH, String.format("/html/resources/images/page%dx2.png", pageID));

				pageObjects.put(image);

				// now store the data file ...
				String relative = String.format(ENGINE_PAGEDATA_FILENAME, pageID);

				// The index records the data path relative to the output directory as given. The
				// file itself is written below, under the output directory resolved against the
				// project file's folder, so the two paths differ.
				jsonPage.put(ENGINE_PAGE_PROPERTY_DATA, new File(output, relative).toString());

				File fileDirectory = dataFile.getParentFile();
				File rootPath = new File(fileDirectory, output);
				File filePath = new File(rootPath, String.format(ENGINE_PAGEDATA_FILENAME, pageID));
				File fileParent = filePath.getParentFile();
				boolean dirExists = fileParent.exists();

				// The directory is created on the first page; later pages find it existing.
				if (!dirExists) {
					dirExists = fileParent.mkdirs();
				}

				// A write failure aborts the whole conversion. Data files already written stay on
				// disk, but no index file is written.
				if (!dirExists) {
					Log.e(MagazinePropertyListConverter.class, "failed to create data directory (aborting)");
					
					return false;
				}

				try {
					FileWriter writer = new FileWriter(filePath);

					try {
						writer.write(pageData.toString());
					} finally {
						writer.close();
					}
				} catch (IOException io) {
					Log.e(MagazinePropertyListConverter.class, "failed to create data file (aborting)", io);
					
					return false;
				}

				// store first content page as ToC
				if (iscontent) {
					if (!indexObject.has(ENGINE_PROJECT_TOC)) {
						indexObject.put(ENGINE_PROJECT_TOC, jsonPage.getString(ENGINE_PAGE_PROPERTY_ID));
					} else {
						Log.w(MagazinePropertyListConverter.class, "project contains multiple content pages");
					}
				}

				// create a new page group for the page and the default orientation
				JSONArray jsonPageGroupLogicalPages = new JSONArray();
				JSONObject jsonPageGroupLogicalPage = new JSONObject();

				jsonPageGroupLogicalPage.put(ENGINE_LOGICAL_PAGE_PROPERTY_ID, JSONObject.numberToString(pageID));
				jsonPageGroupLogicalPages.put(jsonPageGroupLogicalPage);
				jsonPageGroup.put(ENGINE_GROUP_PROPERTY_LOGICAL_PAGES, jsonPageGroupLogicalPages);

				// create a new orientation for the page in a group
				JSONArray jsonPageLandscape = new JSONArray();

				jsonPageLandscape.put(JSONObject.numberToString(pageID));
				jsonPageGroupLogicalPage.put(ENGINE_LOGICAL_PAGE_PROPERTY_LANDSCAPE, jsonPageLandscape);

				// append page to pages list of index file
				pagesObject.put(jsonPage);
				structuresObject.put(jsonPageGroup);
			}

			// The index is written last, after all page files. Its presence therefore implies
			// every accepted page's data file was written.
			try {
				File fileDirectory = dataFile.getParentFile();
				File rootPath = new File(fileDirectory, output);
				File indexFile = new File(rootPath, ENGINE_PROJECT_FILENAME);
				FileWriter writer = new FileWriter(indexFile);

				try {
					writer.write(indexObject.toString());
				} finally {
					writer.close();
				}

				// done
				return true;
			} catch (IOException iex) {
				Log.e(MagazinePropertyListConverter.class, "failed to create project file (aborting)", iex);
			}
		} catch (JSONException jex) {
			Log.e(MagazinePropertyListConverter.class, "error while creating new project data", jex);
		}

		return false;
	}

	/**
	 * Determine the pixel size of the given image file.
	 * 
	 * @param imageFile 
	 * The file for the image to check.
	 * @param dimension
	 * The already allocated point to get 
	 * the dimension of the image in pixels.
	 * 
	 * @return 
	 * <em>true</em> if the size has been determined 
	 * and stored in 'dimension' or <em>false</em> if the 
	 * size could not be determined.
	 */
	private static boolean fetchImageSize(File imageFile, Point dimension) {
		// With inJustDecodeBounds set, only the header is read and no bitmap is allocated. An
		// outWidth or outHeight of -1 means decoding failed, for example a missing or unreadable
		// file.
		BitmapFactory.Options options = new BitmapFactory.Options();

		options.inJustDecodeBounds = true;

		BitmapFactory.decodeFile(imageFile.toString(), options);
		
		if ((options.outWidth != -1) && (options.outHeight != -1)) {
			dimension.x = options.outWidth;
			dimension.y = options.outHeight;
			
			return true;
		}

		return false;
	}
}
