/*
 * Writes a small JSON issue into a temporary folder before each test and loads it with
 * Document.load. The tests check what the loader builds: groups from structure, chapters that keep
 * only the groups they can resolve, text objects whose bracket markup becomes styled spans, and a
 * background search over the pages. index.json lists pages, logical groups and chapters, and each
 * page's data file holds its size and objects.
 */
package de.evlator.engine.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.text.Spanned;
import android.text.TextPaint;

import de.evlator.engine.document.IPage;
import de.evlator.engine.widget.helper.DocumentSearchFactory;
import de.evlator.engine.widget.helper.ISearchData;
import de.evlator.engine.widget.helper.ISearchListener;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DocumentTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Document document;

	private void write(String name, String json) throws Exception {
		final File file = new File(folder.getRoot(), name);
		// Creates the data folder on the first nested write; for later writes the folder already
		// exists and mkdirs changes nothing.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
	}

	/** Page p1 takes its data from the default /data/p1.json, page p2 from a relative path. */
	@Before
	public void loadDocument() throws Exception {
		write("index.json", "{\"pages\":[{\"id\":\"p1\",\"label\":\"1\"},{\"id\":\"p2\",\"label\":\"2\",\"data\":\"data/zwei.json\"}],"
				+ "\"structure\":[{\"id\":10,\"label\":\"Titel\",\"logicalpages\":[{\"id\":\"l1\",\"landscape\":\"p1\",\"portrait\":\"p1\"}]},"
				+ "{\"id\":20,\"label\":\"Film\",\"logicalpages\":[{\"id\":\"l2\",\"landscape\":\"p2\",\"portrait\":\"p2\"}]}],"
				+ "\"chapters\":[{\"id\":\"c1\",\"label\":\"Kino\",\"articles\":[20, 30]}]}");
		write("data/p1.json", "{\"width\":768,\"height\":1024,\"objects\":[{\"type\":\"text\",\"x\":0,\"y\":0,\"width\":400,\"height\":60,"
				+ "\"text\":\"[style color=#ff0000]Hallo[/style] Leser\"}]}");
		write("data/zwei.json", "{\"width\":768,\"height\":1024,\"objects\":[{\"type\":\"text\",\"text\":\"[p textAlign=center]Neue [u]Filme[/u] im Kino[/p]\"}]}");
		document = Document.load(RuntimeEnvironment.getApplication(), folder.getRoot());
	}

	@Test
	public void structureAndChaptersAreRead() {
		assertEquals(2, document.getGroupCount());
		// Group index 1 is the second structure entry, id 20, whose logical page l2 uses p2 in
		// both orientations. So the orientation in effect does not change the answer.
		assertEquals("p2", document.getGroup(1).getPage(document.getCurrentOrientation(), 0).getId());
		// chapter articles name groups by their numeric id; unknown ids are left out
		assertEquals(1, document.getChapter(0).getGroupCount());
		assertEquals("Film", document.getChapter(0).getGroup(0).getLabel());
	}

	@Test
	public void textObjectGetsItsStyleSpans() {
		// containsText is expected to work on the text with its tags removed and to ignore case,
		// so the lower-case phrase matches the page's text.
		assertTrue(document.lookupPage("p1").containsText("hallo leser"));
		final Spanned spanned = (Spanned) TextParserUtils.parse(document, "[style color=#ff0000]Hallo[/style] Leser");
		assertEquals("Hallo Leser", spanned.toString());
		final TextParserUtils.ColorSpan[] colors = spanned.getSpans(0, spanned.length(), TextParserUtils.ColorSpan.class);
		assertEquals(1, colors.length);
		// The span covers "Hallo", characters 0 to 5, and ends where the closing style tag stood.
		assertEquals(5, spanned.getSpanEnd(colors[0]));
		final TextPaint paint = new TextPaint();
		colors[0].updateDrawState(paint);
		// #ff0000 read as an opaque colour is pure red, which equals Color.RED.
		assertEquals(Color.RED, paint.getColor());
	}

	@Test
	public void searchFindsTheTextAcrossTagsIgnoringCase() throws Exception {
		final CountDownLatch done = new CountDownLatch(1);
		// The latch lets the test wait for the search. It is released on the first update
		// reporting the search no longer running, and the ten-second wait fails the test if that
		// update never comes.
		final ISearchData search = DocumentSearchFactory.newSearch(document, "neue filme", new ISearchListener() {
			@Override
			public void onSearchUpdate(ISearchData data) {
				if (!data.isRunning()) {
					done.countDown();
				}
			}
		});
		assertTrue(done.await(10, TimeUnit.SECONDS));
		assertTrue(search.isFinished());
		// Both pages are searched. The match on p2 only exists once the u tags inside the phrase
		// are dropped and case is ignored.
		assertEquals(2, search.getSearchPageCount());
		assertArrayEquals(new IPage[] { document.lookupPage("p2") }, search.getResult(true));
	}
}
