/*
 * Opens a PDF with pdfium, keeps at most one document open, hands out PDFPage objects for it and
 * renders viewport regions into ARGB_8888 bitmaps drawn from a one-slot reuse cache. loadDocument
 * must succeed before getPage or renderPage return anything; recycle closes the document and drops
 * the core, after which loadDocument returns false and getPage and renderPage return null. Text
 * search reads the file separately with PDFBox by its path.
 */
package de.evlator.pdfreader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

public final class PDFReader {

    private static final String TAG = "PDFReader";

    private static final int[] EMPTY_INT_ARRAY = new int[0];

    /* package */ File aFile;

    PdfiumCore aCore;
    PdfDocument aDocument;

    private Bitmap aBitmap;

    /**
     * -1 means no document is loaded.
     */
    private int aPageCount = -1;

    public PDFReader(Context context) {
        aCore = new PdfiumCore(context);
    }

    @Override
    protected void finalize() throws Throwable {
        recycle();

        super.finalize();
    }

    public synchronized void recycle() {
        if (aCore != null) {
            Log.d(TAG, ".recycle()");
            unloadDocument();
            aCore = null;
        }
    }

    public synchronized boolean loadDocument(File file) {
        // Made absolute so that the same file given by a relative and an absolute path compares
        // equal and is not reopened.
        if (file != null) file = file.getAbsoluteFile();
        if (aCore == null) return false;

        File oldFile = aFile;
        PdfiumCore core = aCore;
        // Reloading the same file, or passing null when nothing is loaded, returns true without
        // touching the open document.
        if ((oldFile != file) && ((oldFile == null) || !oldFile.equals(file))) {
            // The old document is closed before the new one opens, so a failed open leaves nothing
            // loaded.
            unloadDocument();
            boolean result = false;
            if (file != null) {
                ParcelFileDescriptor fd = null;
                PdfDocument document = null;
                try {
                    fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                    document = core.newDocument(fd);
                    result = true;

                } catch (IOException e) {
                    e.printStackTrace();

                } catch (Throwable t) {
                    t.printStackTrace();

                } finally {
                    // On success the descriptor is left open for the pdfium document; it is closed
                    // here only when opening failed.
                    if (!result) {
                        try {
                            if (fd != null) fd.close();
                        } catch (Throwable t) {
                            // no op
                        }
                    }
                }
                if (result) {
                    aPageCount = core.getPageCount(document);
                    aDocument = document;
                }
            }

            // aFile changes only on success; passing null just unloads and returns false.
            if (result) {
                aFile = file;
            }
            return result;
        }

        return true;
    }

    public synchronized void unloadDocument() {
        if (aCore == null) return;
        if (aDocument == null) return;

        aCore.closeDocument(aDocument);
        aDocument = null;

        aFile = null;
        aPageCount = -1;
    }

    public int getPageCount() {
        return aPageCount;
    }

    public synchronized PDFPage getPage(int pageIndex) {
        if (aCore == null) return null;
        if (aDocument == null) return null;

        // A handle of 0 means the page could not be opened, reported to the caller as null.
        long nativePage = aCore.openPage(aDocument, pageIndex);
        if (nativePage == 0) {
            return null;
        }

        return new PDFPage(this, nativePage, pageIndex);
    }

    /* package */synchronized Bitmap renderPage(long nativePage, int pageIndex, PDFViewPort port) {
        if (aCore == null) return null;
        if (aDocument == null) return null;

        // Reads the geometry written by PDFPage.adjustViewPort; slots 7 and 8 are not needed for
        // rendering.
        int viewPortX = port.data[1];
        int viewPortY = port.data[2];
        int bitmapWidth = port.data[3];
        int bitmapHeight = port.data[4];
        int contentWidth = port.data[5];
        int contentHeight = port.data[6];

        Bitmap bitmap = newBitmap(bitmapWidth, bitmapHeight);
        if (bitmap == null) {
            return null;
        }

        // If the bitmap handed out is taller or wider than requested, the strips outside the
        // requested area are drawn over with DST_OUT before rendering.
        Canvas canvas = null;
        if (bitmap.getHeight() > bitmapHeight) {
            canvas = new Canvas(bitmap);
            canvas.save();
            canvas.clipRect(0, bitmapHeight, bitmap.getWidth(), bitmap.getHeight());
            canvas.drawColor(0, PorterDuff.Mode.DST_OUT);
            canvas.restore();
        }

        if (bitmap.getWidth() > bitmapWidth) {
            if (canvas == null) {
                canvas = new Canvas(bitmap);
            }
            canvas.clipRect(bitmapWidth, 0, bitmap.getWidth(), bitmapHeight);
            canvas.drawColor(0, PorterDuff.Mode.DST_OUT);
            canvas.restore();
        }

        // The page is drawn at the scaled content size, shifted by the negated origin so the
        // viewport's top-left lands at bitmap 0,0: with x 200, page column 200 becomes bitmap
        // column 0.
        aCore.renderPageBitmap(aDocument, bitmap, pageIndex, -viewPortX, -viewPortY, contentWidth, contentHeight);
        return bitmap;
    }

    public int[] findText(String searchWord) {
        return EMPTY_INT_ARRAY;
    }

    /**
     * Whether the page at index (0-based) of the PDF file at path text holds searchWord, ignoring case.
     * pdfium gives no text, so the page text is read with PDFBox.
     */
    public static boolean findText(String text, int index, String searchWord) {
        // PDFTextStripper counts pages from 1, so the 0-based index is shifted by one for both
        // start and end page; the try block closes the document.
        try (PDDocument document = Loader.loadPDF(new File(text))) {
            PDFTextStripper stripper = new PDFTextStripper();
            stripper.setStartPage(index + 1);
            stripper.setEndPage(index + 1);
            // Both sides are lowered with Locale.ROOT so matching does not depend on the device
            // language.
            return stripper.getText(document).toLowerCase(Locale.ROOT).contains(searchWord.toLowerCase(Locale.ROOT));
        } catch (IOException e) {
            // A file that cannot be read counts as no match.
            Log.e(TAG, ".findText(" + text + ", " + index + ")", e);
            return false;
        }
    }

    public static int[] findText(String text, String searchWord) {
        return null;
    }

    private boolean checkRecycled() {
        if (aCore == null) {
            Log.e(TAG, "instance is already recycled");
            return false;
        }

        return true;
    }

    /**
     * Keeps one spare bitmap in aBitmap; taking it empties the slot so only one caller owns it
     * until releaseBitmap hands it back.
     */
    private synchronized Bitmap newBitmap(int width, int height) {
        if ((width > 0) && (height > 0)) {
            if (aBitmap != null) {
                // reuse
                if (!aBitmap.isRecycled() && ((width * height * /* 32 Bit = 4 Byte */ 4) <= aBitmap.getAllocationByteCount())) {
                    Log.d(TAG, ".newBitmap(" + width + ", " + height + ") - reuse by allocation");
                    Bitmap bitmap = aBitmap;
                    aBitmap = null;

                    if ((bitmap.getWidth() != width) || (bitmap.getHeight() != height)) {
                        bitmap.reconfigure(width, height, Bitmap.Config.ARGB_8888);
                    }

                    return bitmap;
                }

                // discard unusable bitmap
                aBitmap = null;
            }

            // new
            Log.d(TAG, ".newBitmap(" + width + ", " + height + ") - new");
            return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }

        // A zero or negative width or height yields null.
        Log.e(TAG, ".newBitmap(" + width + ", " + height + ") - le zero");
        return null;
    }

    /**
     * bitmap must not be null; one that is already recycled is ignored.
     */
    public synchronized void releaseBitmap(Bitmap bitmap) {
        if (bitmap.isRecycled()) {
            return;
        }

        if ((aBitmap == null) || aBitmap.isRecycled()) {
            aBitmap = bitmap;

        } else {
            // Only the larger of the offered and cached bitmaps is kept and the other is recycled,
            // so the slot grows toward the biggest size requested.
            if (bitmap.getAllocationByteCount() > aBitmap.getAllocationByteCount()) {
                aBitmap.recycle();
                aBitmap = bitmap;

            } else {
                bitmap.recycle();
            }
        }
    }
}
