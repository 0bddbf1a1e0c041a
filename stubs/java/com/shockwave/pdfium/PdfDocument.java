// Stand-in for PdfDocument of pdfium-android (com.shockwave.pdfium), whose native library does not
// load under Robolectric: an open PDF, read with Apache PDFBox. See PdfiumCore.
package com.shockwave.pdfium;

import android.os.ParcelFileDescriptor;

import org.apache.pdfbox.pdmodel.PDDocument;

public class PdfDocument {

	final PDDocument aDocument;

	final ParcelFileDescriptor aFileDescriptor;

	PdfDocument(final PDDocument pDocument, final ParcelFileDescriptor pFileDescriptor) {
		aDocument = pDocument;
		aFileDescriptor = pFileDescriptor;
	}
}
