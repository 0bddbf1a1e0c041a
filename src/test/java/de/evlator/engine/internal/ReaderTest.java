package de.evlator.engine.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import de.evlator.engine.app.EngineDocumentActivity;
import de.evlator.engine.document.IPage;
import de.evlator.engine.widget.helper.DocumentSearchFactory;
import de.evlator.engine.widget.helper.ISearchData;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import standin.KioskServer;

/** The sample issues of the stand-in kiosk, opened in the reader as the kiosk opens them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw720dp-w1280dp-h720dp-land")
public class ReaderTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Unpacks the issue as the kiosk's zip holds it, with its images and PDF, and opens it. */
	private AbstractEngineView open(final String pIssue) throws Exception {
		final Path issue = Paths.get("stubs/server/data/kiosk", pIssue);
		final Properties properties = new Properties();
		try (Reader reader = new InputStreamReader(Files.newInputStream(issue.resolve("issue.properties")), StandardCharsets.UTF_8)) {
			properties.load(reader);
		}
		for (final Map.Entry<String, byte[]> file : KioskServer.document(issue, properties.getProperty("name")).entrySet()) {
			final File target = new File(folder.getRoot(), file.getKey());
			target.getParentFile().mkdirs();
			Files.write(target.toPath(), file.getValue());
		}
		final Intent intent = new Intent("de.evlator.engine.action.VIEW_ENGINE_DOCUMENT")
				.setPackage(RuntimeEnvironment.getApplication().getPackageName())
				.putExtra("path", folder.getRoot().toString()).putExtra("title", properties.getProperty("name"));
		// the manifest leads the kiosk's intent to the reader
		assertEquals(EngineDocumentActivity.class.getName(),
				RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name);
		final Activity activity = Robolectric.buildActivity(EngineDocumentActivity.class, intent).setup().get();
		ShadowLooper.idleMainLooper();
		return (AbstractEngineView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	private static void touch(final View pView, final float pFromX, final float pToX, final float pY) {
		final long down = SystemClock.uptimeMillis();
		pView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, pFromX, pY, 0));
		for (int step = 1; step <= 10; step++) {
			ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
			pView.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, pFromX + (pToX - pFromX) * step / 10, pY, 0));
		}
		pView.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, pToX, pY, 0));
		// the frames that draw the page's slide
		for (int frame = 0; frame < 100; frame++) {
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
			pView.computeScroll();
		}
	}

	@Test
	public void issueOpensAndASwipeTurnsToTheNextPage() throws Exception {
		final AbstractEngineView engine = open("1002");
		assertEquals("p1", engine.getDocument().getCurrentPage().getId());
		touch(engine, engine.getWidth() * 0.8f, engine.getWidth() * 0.2f, engine.getHeight() / 2f);

		assertEquals("p2", engine.getDocument().getCurrentPage().getId());
	}

	private static IPage[] search(final Document pDocument, final String pText) throws InterruptedException {
		final CountDownLatch done = new CountDownLatch(1);
		final ISearchData search = DocumentSearchFactory.newSearch(pDocument, pText, data -> {
			if (!data.isRunning()) {
				done.countDown();
			}
		});
		assertTrue(done.await(20, TimeUnit.SECONDS));
		return search.getResult(true);
	}

	@Test
	public void searchFindsAWordOnTheTextPageAndOnThePdfPage() throws Exception {
		final Document document = open("1002").getDocument();

		assertArrayEquals(new IPage[] { document.lookupPage("p2") }, search(document, "serien"));
		assertArrayEquals(new IPage[] { document.lookupPage("p3") }, search(document, "02/2024"));
	}

	@Test
	public void tapOnAShowActionMakesItsTargetVisible() throws Exception {
		final AbstractEngineView engine = open("1002");
		final Document document = engine.getDocument();
		document.setCurrentPage(document.lookupPage("p2"));
		ShadowLooper.idleMainLooper();
		final AbstractDataObject page = document.lookupPage("p2").getPageData();
		final View target = engine.findViewByObject(page.findObject("more"));
		assertEquals(View.GONE, target.getVisibility());

		final View teaser = engine.findViewByObject(page.findObject("teaser"));
		final int[] location = new int[2];
		teaser.getLocationInWindow(location);
		touch(engine, location[0] + 10, location[0] + 10, location[1] + 10);

		assertEquals(View.VISIBLE, target.getVisibility());
	}

	@Test
	public void galleryShowsOverThePageUntilBack() throws Exception {
		final AbstractEngineView engine = open("1002");
		final Activity activity = (Activity) engine.getContext();
		engine.getEngineClient().onGalleryCommand(engine, engine.getDocument().getCurrentPage(),
				new String[] { new File(folder.getRoot(), "img/p1.png").toString(), new File(folder.getRoot(), "img/p3.png").toString() });
		final ViewGroup gallery = (ViewGroup) ((ViewGroup) engine.getContentView()).getChildAt(0);
		assertEquals(2, ((ViewGroup) gallery.getChildAt(0)).getChildCount());

		activity.onBackPressed();
		assertNull(engine.getContentView());
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void folderWithoutADocumentClosesTheReader() {
		final Intent intent = new Intent("de.evlator.engine.action.VIEW_ENGINE_DOCUMENT").putExtra("path", folder.getRoot().toString());
		assertTrue(Robolectric.buildActivity(EngineDocumentActivity.class, intent).setup().get().isFinishing());
	}

	@Test
	public void legacyPlistIssueOpens() throws Exception {
		final Document document = open("1001").getDocument();

		assertEquals(2, document.getGroupCount());
		assertEquals("2", document.lookupPage("2").getLabel());
		assertEquals("1", document.getCurrentPage().getLabel());
	}
}
