/*
 * Opens sample issues in the reader through the running tablet app's kiosk and checks page swipes,
 * search, PDF rendering and release, a scroll view, show actions, text set from a script thread,
 * the gallery, a folder without a document and a legacy plist issue. The test HTTP server starts
 * once for the class, and purchases are cleared after each test so no subscription carries over.
 * Gestures go through touch, which sends a down, ten interpolated moves and an up, then runs
 * looper frames with computeScroll so animations settle before assertions. Some checks read
 * private fields of InternalView by reflection.
 */
package de.evlator.engine.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import de.evlator.engine.app.EngineDocumentActivity;
import de.evlator.engine.document.IPage;
import de.evlator.engine.widget.helper.DocumentSearchFactory;
import de.evlator.engine.widget.helper.ISearchData;
import de.evlator.tvdirekt.app.KioskTest;
import de.evlator.ui.util.ViewUtil;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.TestServer;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/** The sample issues of the stand-in kiosk, opened in the reader from the kiosk of the running tablet app. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw720dp-w1280dp-h720dp-land")
public class ReaderTest {

	@BeforeClass
	public static void serveTheKiosk() throws IOException {
		TestServer.start();
	}

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@After
	public void dropPurchases() {
		// Resets any purchases set while an issue was downloaded with a subscription.
		BillingClient.setPurchasesForTest(Collections.<Purchase>emptyList());
	}

	/** Opens the issue from the running tablet app: its kiosk, the download with a subscription, and "view". */
	private static AbstractEngineView open(final long pIssue) throws Exception {
		return KioskTest.openIssueInTheReader(pIssue);
	}

	private static void touch(final View pView, final float pFromX, final float pToX, final float pY) {
		// Every event of the gesture shares this down time, so they form one gesture.
		final long down = SystemClock.uptimeMillis();
		pView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, pFromX, pY, 0));
		// Ten moves at evenly spaced x, 10 ms of looper time apart. For example, from 800 to 200
		// the first move is at 740 and the tenth at 200. When start and end are equal the gesture
		// is a tap.
		for (int step = 1; step <= 10; step++) {
			ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
			pView.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, pFromX + (pToX - pFromX) * step / 10, pY, 0));
		}
		pView.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, pToX, pY, 0));
		// the frames that draw the page's slide
		for (int frame = 0; frame < 100; frame++) {
			// 100 frames of 20 ms give two seconds of looper time. Calling computeScroll by hand
			// advances any running scroll once per frame.
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
			pView.computeScroll();
		}
	}

	@Test
	public void issueOpensAndASwipeTurnsToTheNextPage() throws Exception {
		final AbstractEngineView engine = open(1002);
		assertEquals("p1", engine.getDocument().getCurrentPage().getId());
		// Moving from 80% to 20% of the width across the vertical middle is a leftward swipe.
		touch(engine, engine.getWidth() * 0.8f, engine.getWidth() * 0.2f, engine.getHeight() / 2f);

		assertEquals("p2", engine.getDocument().getCurrentPage().getId());
	}

	/**
	 * Blocks until the callback reports the search is no longer running, and fails after 20
	 * seconds. The latch is needed because the callback may arrive on another thread.
	 */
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
		final Document document = open(1002).getDocument();

		// Each word is expected on exactly one page: in the text of p2 and in the PDF text of p3.
		assertArrayEquals(new IPage[] { document.lookupPage("p2") }, search(document, "serien"));
		assertArrayEquals(new IPage[] { document.lookupPage("p3") }, search(document, "02/2024"));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void zoomedPdfPageRendersItsOwnPageOfThePdfHidesAndLeavingItReleasesItsPreview() throws Exception {
		final AbstractEngineView engine = open(1002);
		final Document document = engine.getDocument();
		document.setCurrentPage(document.lookupPage("p3"));
		// Idling lets the page switch build p3's views before the PDF view is looked up.
		ShadowLooper.idleMainLooper();
		final InternalPDFView pdf = ViewUtil.findViewByClass(engine, InternalPDFView.class);
		assertNotNull(pdf.getDrawable());
		// a double tap zooms in
		touch(engine, engine.getWidth() / 2f, engine.getWidth() / 2f, engine.getHeight() / 2f);
		touch(engine, engine.getWidth() / 2f, engine.getWidth() / 2f, engine.getHeight() / 2f);
		// p3 is the PDF's second, white page with the issue's name; its first page is dark
		final Bitmap bitmap = Bitmap.createBitmap(pdf.getWidth(), pdf.getHeight(), Bitmap.Config.ARGB_8888);
		// Polled because the zoomed rendering arrives later. Each round draws the view afresh into
		// the same bitmap and checks the centre pixel.
		TestServer.await(() -> {
			pdf.draw(new Canvas(bitmap));
			return bitmap.getPixel(pdf.getWidth() / 2, pdf.getHeight() / 2) == Color.WHITE;
		});

		// hidden, as a script's hide does, it no longer counts as visible on screen
		final Field flags = InternalView.class.getDeclaredField("aPrivateFlags");
		// The mask is a static field, so it is read below with a null target.
		final Field visible = InternalView.class.getDeclaredField("PFLAG_CLIENT_RECT_VISIBLE");
		flags.setAccessible(true);
		visible.setAccessible(true);
		assertTrue((flags.getInt(pdf) & visible.getInt(null)) != 0);
		pdf.setVisibility(View.GONE);
		// GONE clears the bit.
		assertEquals(0, flags.getInt(pdf) & visible.getInt(null));

		document.setCurrentPage(document.lookupPage("p1"));
		ShadowLooper.idleMainLooper();
		// Leaving the page drops the PDF view's drawable.
		assertNull(pdf.getDrawable());
	}

	@Test
	public void aScrollViewSetsUpItsScrollBarsTakesItsClickListenerAndPagesAtNoSize() throws Exception {
		final InternalScrollView scroll = new InternalScrollView(open(1002));
		assertTrue(scroll.isScrollbarFadingEnabled());

		final boolean[] clicked = new boolean[1];
		scroll.setOnClickListener(view -> clicked[0] = true);
		// A click dispatched at (0, 0) reports that it was handled and reaches the listener set
		// above.
		assertTrue(scroll.dispatchOnClick(0, 0));
		assertTrue(clicked[0]);

		scroll.setPaging(true);
		// Exact zero-by-zero measure and layout with paging on; the test passes as long as neither
		// call throws.
		scroll.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.EXACTLY));
		scroll.layout(0, 0, 0, 0);
	}

	@Test
	public void tapOnAShowActionMakesItsTargetVisibleAndTextFromTheScriptThreadReachesItsView() throws Exception {
		final AbstractEngineView engine = open(1002);
		final Document document = engine.getDocument();
		document.setCurrentPage(document.lookupPage("p2"));
		ShadowLooper.idleMainLooper();
		final AbstractDataObject page = document.lookupPage("p2").getPageData();
		// The page object named "more" maps to a view that starts hidden.
		final View target = engine.findViewByObject(page.findObject("more"));
		assertEquals(View.GONE, target.getVisibility());

		final View teaser = engine.findViewByObject(page.findObject("teaser"));
		final int[] location = new int[2];
		teaser.getLocationInWindow(location);
		// Window coordinates of the teaser plus 10 px. Passing the same x as start and end makes
		// touch a tap.
		touch(engine, location[0] + 10, location[0] + 10, location[1] + 10);

		assertEquals(View.VISIBLE, target.getVisibility());

		// scripts call the page's views from their own thread
		final InternalView.JSInternalViewObject script = (InternalView.JSInternalViewObject) ((InternalView) teaser).getJavaScriptObject();
		final Throwable[] failure = new Throwable[1];
		// Any throwable is carried out of the thread through the array. join ensures setText has
		// returned before the looper idles, and idling runs any work it left for the main thread.
		final Thread bridge = new Thread(() -> {
			try {
				script.setText("Neu");
			} catch (Throwable t) {
				failure[0] = t;
			}
		});
		bridge.start();
		bridge.join();
		ShadowLooper.idleMainLooper();
		assertNull(failure[0]);
		final Field text = InternalView.class.getDeclaredField("aText");
		text.setAccessible(true);
		// aText is private; String.valueOf compares any CharSequence by its text.
		assertEquals("Neu", String.valueOf(text.get(teaser)));
	}

	@Test
	public void galleryShowsOverThePageUntilBack() throws Exception {
		final AbstractEngineView engine = open(1002);
		final Activity activity = (Activity) engine.getContext();
		// The reader's intent carries the issue folder as "path", and the gallery images are
		// resolved in its img folder.
		final String issue = activity.getIntent().getStringExtra("path");
		engine.getEngineClient().onGalleryCommand(engine, engine.getDocument().getCurrentPage(),
				new String[] { new File(issue, "img/p1.png").toString(), new File(issue, "img/p3.png").toString() });
		// The content view's first child is the gallery, whose first child holds one view per
		// image, so two paths give two children.
		final ViewGroup gallery = (ViewGroup) ((ViewGroup) engine.getContentView()).getChildAt(0);
		assertEquals(2, ((ViewGroup) gallery.getChildAt(0)).getChildCount());

		// The first back press closes the gallery and leaves the reader open; only the second
		// finishes the activity.
		activity.onBackPressed();
		assertNull(engine.getContentView());
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void folderWithoutADocumentClosesTheReader() {
		final Intent intent = new Intent("de.evlator.engine.action.VIEW_ENGINE_DOCUMENT").putExtra("path", folder.getRoot().toString());
		// A fresh, empty temporary folder holds no document, so the reader finishes during setup.
		assertTrue(Robolectric.buildActivity(EngineDocumentActivity.class, intent).setup().get().isFinishing());
	}

	@Test
	public void legacyPlistIssueOpens() throws Exception {
		final Document document = open(1001).getDocument();

		// The plist issue yields two groups, and the reader starts on the page labelled "1".
		assertEquals(2, document.getGroupCount());
		assertEquals("2", document.lookupPage("2").getLabel());
		assertEquals("1", document.getCurrentPage().getLabel());
	}
}
