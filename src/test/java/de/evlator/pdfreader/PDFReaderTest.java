/*
 * Builds a small two-page PDF with the PDFBox library in a temporary folder, then checks that
 * PDFReader loads it, reports page sizes in display pixels, renders a page into a view port, and
 * keeps pages apart between two readers of the same file. writePdf is the only source of input, so
 * each test writes its own copy of the file.
 */
package de.evlator.pdfreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PDFReaderTest {

	/**
	 * JUnit creates a fresh folder before each test and deletes it after, so every call of
	 * writePdf gets a new file of the same name.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Two pages of 144 x 72 pt and 72 x 72 pt; the first has its left half filled black. */
	private File writePdf() throws Exception {
		final File file = folder.newFile("doc.pdf");
		try (PDDocument document = new PDDocument()) {
			final PDPage first = new PDPage(new PDRectangle(144, 72));
			document.addPage(first);
			try (PDPageContentStream content = new PDPageContentStream(document, first)) {
				// PDF coordinates start at the bottom left, so a 72 x 72 square at the origin
				// covers the full height and the left half of the 144 pt wide page.
				content.addRect(0, 0, 72, 72);
				content.fill();
			}
			document.addPage(new PDPage(new PDRectangle(72, 72)));
			document.save(file);
		}
		return file;
	}

	@Test
	public void pageIsLoadedMeasuredAndRendered() throws Exception {
		final File file = writePdf();
		final PDFReader reader = new PDFReader(RuntimeEnvironment.getApplication());
		assertTrue(reader.loadDocument(file));
		assertEquals(2, reader.getPageCount());

		final PDFPage page = reader.getPage(0);
		// 144 pt at the 160 dpi of the test display
		assertEquals(320, page.getPageWidth(), 0);
		assertEquals(160, page.getPageHeight(), 0);
		// The second page is 72 pt wide, so at 160 dpi it measures 72 / 72 × 160 = 160 px.
		assertEquals(160, reader.getPage(1).getPageWidth(), 0);
		// Only indexes 0 and 1 exist, and an index past the end gives null rather than an
		// exception.
		assertNull(reader.getPage(2));

		final PDFViewPort port = PDFViewPort.obtain();
		// The page's 320 x 160 px keep the same 2:1 ratio as the 100 x 50 port, so the whole page
		// fits it and its black half spans x 0 to 50.
		assertTrue(page.adjustViewPort(port, 100, 50, 1f));
		final Bitmap bitmap = page.renderPage(port);
		assertEquals(100, bitmap.getWidth());
		// x 20 lies in the filled left half and x 80 in the empty right half, both at mid height.
		assertEquals(Color.BLACK, bitmap.getPixel(20, 25));
		assertEquals(Color.WHITE, bitmap.getPixel(80, 25));
	}

	@Test
	public void secondReaderOfTheSameFileGetsItsPages() throws Exception {
		final File file = writePdf();
		final PDFReader first = new PDFReader(RuntimeEnvironment.getApplication());
		final PDFReader second = new PDFReader(RuntimeEnvironment.getApplication());
		assertTrue(first.loadDocument(file));
		assertTrue(second.loadDocument(file));
		// Both readers hold the same file at once, and each must get its own pages.
		assertNotNull(second.getPage(0));

		// Unloading one reader must leave the other's document open, so the first reader still
		// finds its page afterwards.
		second.unloadDocument();
		assertNotNull(first.getPage(0));
	}
}
