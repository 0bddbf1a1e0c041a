// Stand-in for PdfiumCore of pdfium-android (com.shockwave.pdfium), whose native library does not
// load under Robolectric. Opens the PDF with Apache PDFBox, gives the real page count and sizes, and
// renders pages into Android bitmaps. Only the members that de.evlator.pdfreader calls.
package com.shockwave.pdfium;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.ParcelFileDescriptor;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;

public class PdfiumCore {

	private static final float POINTS_PER_INCH = 72f;

	private final int aDensityDpi;

	public PdfiumCore(final Context pContext) {
		aDensityDpi = pContext.getResources().getDisplayMetrics().densityDpi;
	}

	/**
	 * Reads the whole PDF from the descriptor, which stays open until closeDocument().
	 */
	public PdfDocument newDocument(final ParcelFileDescriptor pFileDescriptor) throws IOException {
		final FileInputStream lStream = new FileInputStream(pFileDescriptor.getFileDescriptor());
		return new PdfDocument(Loader.loadPDF(lStream.readAllBytes()), lStream);
	}

	public int getPageCount(final PdfDocument pDocument) {
		return pDocument.aDocument.getNumberOfPages();
	}

	/**
	 * @return a handle of the page, 0 when there is no page at that index
	 */
	public long openPage(final PdfDocument pDocument, final int pPageIndex) {
		return pPageIndex >= 0 && pPageIndex < getPageCount(pDocument) ? pPageIndex + 1 : 0;
	}

	/**
	 * @return the width in pixels at the display density, as the page is shown (rotation applied)
	 */
	public int getPageWidth(final PdfDocument pDocument, final int pPageIndex) {
		return toPixels(getWidthPoints(pDocument.aDocument.getPage(pPageIndex)));
	}

	public int getPageHeight(final PdfDocument pDocument, final int pPageIndex) {
		return toPixels(getHeightPoints(pDocument.aDocument.getPage(pPageIndex)));
	}

	/**
	 * Draws the page, scaled to pDrawSizeX x pDrawSizeY on white, with its top left corner at
	 * pStartX, pStartY of the bitmap; the bitmap's other pixels stay.
	 */
	public void renderPageBitmap(final PdfDocument pDocument, final Bitmap pBitmap, final int pPageIndex, final int pStartX, final int pStartY, final int pDrawSizeX, final int pDrawSizeY) {
		final int lWidth = pBitmap.getWidth();
		final int lHeight = pBitmap.getHeight();
		final int[] lPixels = new int[lWidth * lHeight];
		pBitmap.getPixels(lPixels, 0, lWidth, 0, 0, lWidth, lHeight);

		final BufferedImage lImage = new BufferedImage(lWidth, lHeight, BufferedImage.TYPE_INT_ARGB);
		lImage.setRGB(0, 0, lWidth, lHeight, lPixels, 0, lWidth);
		final Graphics2D lGraphics = lImage.createGraphics();
		try {
			// PDFBox clears the page area with the background colour before drawing
			lGraphics.setBackground(Color.WHITE);
			lGraphics.translate(pStartX, pStartY);
			final PDPage lPage = pDocument.aDocument.getPage(pPageIndex);
			new PDFRenderer(pDocument.aDocument).renderPageToGraphics(pPageIndex, lGraphics, pDrawSizeX / getWidthPoints(lPage), pDrawSizeY / getHeightPoints(lPage));
		}
		catch (final IOException e) {
			android.util.Log.e("PdfiumCore", "page " + pPageIndex + " not rendered", e);
		}
		finally {
			lGraphics.dispose();
		}

		lImage.getRGB(0, 0, lWidth, lHeight, lPixels, 0, lWidth);
		pBitmap.setPixels(lPixels, 0, lWidth, 0, 0, lWidth, lHeight);
	}

	public void closeDocument(final PdfDocument pDocument) {
		try {
			pDocument.aDocument.close();
			pDocument.aStream.close();
		}
		catch (final IOException e) {
			android.util.Log.e("PdfiumCore", "close failed", e);
		}
	}

	private int toPixels(final float pPoints) {
		return Math.round(pPoints * aDensityDpi / POINTS_PER_INCH);
	}

	private static float getWidthPoints(final PDPage pPage) {
		return pPage.getRotation() % 180 != 0 ? pPage.getCropBox().getHeight() : pPage.getCropBox().getWidth();
	}

	private static float getHeightPoints(final PDPage pPage) {
		return pPage.getRotation() % 180 != 0 ? pPage.getCropBox().getWidth() : pPage.getCropBox().getHeight();
	}
}
