// Stand-in for PdfDocument of pdfium-android (com.shockwave.pdfium), whose native library does not
// load under Robolectric: an open PDF, read with Apache PDFBox. See PdfiumCore.
package com.shockwave.pdfium;

import org.apache.pdfbox.pdmodel.PDDocument;

import java.io.FileInputStream;

public class PdfDocument {

	final PDDocument aDocument;

	/**
	 * The stream over the document's file descriptor, which closeDocument closes.
	 */
	final FileInputStream aStream;

	PdfDocument(final PDDocument pDocument, final FileInputStream pStream) {
		aDocument = pDocument;
		aStream = pStream;
	}
}
