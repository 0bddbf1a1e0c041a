/*
 * Checks UI pieces under Robolectric: the web view client turning pit links into callback calls,
 * ScrollBuddyLayout siblings scrolling together and telling taps from drags, and the drawer
 * toggling. Calls, Grid and Column are small subclasses that record or fix what the abstract bases
 * leave open, so the asserts can read the outcome from a list or a scroll offset.
 * GenericWebViewClient is one shared instance, so the link test sets its callback back to null
 * when done.
 */
package de.evlator.gong.ui;

import android.content.Context;
import android.graphics.PointF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GongUiTest {

	/** records the calls of the pages */
	private static class Calls extends GenericWebViewClient.AbstractPITCallback {
		/**
		 * Each handler adds a line naming what it received, so the final list shows the arguments
		 * onPITUrl parsed.
		 */
		final List<String> calls = new ArrayList<>();

		public boolean onShowDetails(Context c, WebView w, long id) { calls.add("details " + id); return true; }
		public boolean onShowDetails(Context c, WebView w, long id, int start) { calls.add("details " + id + " " + start); return true; }
		public boolean onShowRepetition(Context c, WebView w, long id) { calls.add("repetition " + id); return true; }
		public void onStatusText(Context c, WebView w, String text) { calls.add("status " + text); }
		public String getAppVersion(Context c) { return "1.0"; }
		public boolean onShare(Context c, WebView w, String type, String service, String text, String url, String post, String shortUrl, String image) {
			calls.add("share " + service + " " + text + " " + url); return true;
		}
		public void onPageLoaded(Context c, WebView w) { }
		public void onScaleChanged(Context c, WebView w, float o, float n) { }
		public void onSizeChanged(Context c, WebView w, int a, int b, int d, int e) { }
		public boolean onShowView(Context c, WebView w, String view) { calls.add("view " + view); return true; }
		public boolean onReceivedError(Context c, WebView w, int code, String d, String u) { return false; }
		public boolean onClose(Context c, WebView w) { calls.add("close"); return false; }
	}

	@Test
	public void pitLinksReachTheCallback() {
		final Calls calls = new Calls();
		final GenericWebViewClient client = GenericWebViewClient.getInstance();
		client.setPITCallback(calls);
		final WebView view = new WebView(RuntimeEnvironment.getApplication());

		// Only the pit scheme is taken over; a plain http link is left to the web view.
		assertTrue(client.shouldOverrideUrlLoading(view, "pit://details/42"));
		assertFalse(client.shouldOverrideUrlLoading(view, "http://127.0.0.1:18080/web/imprint"));
		// onPITUrl parses the path and calls the matching handler: a third details segment becomes
		// the start time, and share reads its query parameters with percent escapes decoded.
		assertTrue(calls.onPITUrl(view.getContext(), view, "details/42/1700000000"));
		assertTrue(calls.onPITUrl(view.getContext(), view, "repetition/7"));
		assertTrue(calls.onPITUrl(view.getContext(), view, "view/tvplaner"));
		assertTrue(calls.onPITUrl(view.getContext(), view, "share?service=mail&text=Tatort&url=http%3A%2F%2Fx%2F1"));
		// A non-numeric id and an unknown command reach no handler and return false, so the list
		// holds only the five calls above.
		assertFalse(calls.onPITUrl(view.getContext(), view, "details/abc"));
		assertFalse(calls.onPITUrl(view.getContext(), view, "unknown/1"));
		assertEquals("[details 42, details 42 1700000000, repetition 7, view tvplaner, share mail Tatort http://x/1]", calls.calls.toString());
		client.setPITCallback(null);
	}

	/** scrolls on both axes within 1000 px */
	private static class Grid extends ScrollBuddyLayout {
		/**
		 * Touch callbacks in the order they arrived.
		 */
		final List<String> events = new ArrayList<>();

		Grid(Context c) { super(c); }
		@Override protected int getScrollMaxX() { return 1000; }
		@Override protected int getScrollMaxY() { return 1000; }
		/**
		 * Returning true reports the tap as handled.
		 */
		@Override protected boolean onClickAt(PointF p) { events.add("click " + (int) p.x + "," + (int) p.y); return true; }
		@Override protected void onPressedAt(PointF p) { events.add("press"); }
		@Override protected void clearPressed() { events.add("clear"); }
	}

	/** a column that scrolls only vertically, within 400 px */
	private static class Column extends ScrollBuddyLayout {
		Column(Context c) { super(c); }
		@Override protected int getScrollMaxY() { return 400; }
		/**
		 * Forcing x to 0 keeps the column from scrolling sideways, whatever a buddy asks.
		 */
		@Override public void scrollTo(int x, int y) { super.scrollTo(0, y); }
	}

	private static MotionEvent event(int action, float x, float y) {
		// Down time and event time are both now, with no meta keys.
		return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
	}

	@Test
	public void buddiesFollowOnTheAxesTheScrolledOneScrolls() {
		final Context context = RuntimeEnvironment.getApplication();
		final FrameLayout parent = new FrameLayout(context);
		final Grid grid = new Grid(context);
		final Column column = new Column(context);
		// Siblings under one parent; the test expects a buddy scroll of one to move the other.
		parent.addView(grid);
		parent.addView(column);

		// The grid takes 300,200, while the column keeps x at 0 through its scrollTo and takes y
		// 200.
		grid.buddyScrollTo(300, 200);
		assertEquals(300, grid.getScrollX());
		assertEquals(0, column.getScrollX());
		assertEquals(200, column.getScrollY());

		// Out-of-range targets are clamped per view: the grid to 0 and its 1000 px, the column to
		// its 400 px.
		grid.buddyScrollTo(-50, 2000);
		assertEquals(0, grid.getScrollX());
		assertEquals(1000, grid.getScrollY());
		assertEquals(400, column.getScrollY());

		grid.buddyScrollTo(300, 200);
		// The column moves only on y, so the grid follows only there: x stays 300 and y becomes
		// 50.
		column.buddyScrollTo(999, 50);
		assertEquals(300, grid.getScrollX());
		assertEquals(50, grid.getScrollY());
	}

	@Test
	public void tapClicksAndDragScrollsWithoutClick() {
		final Grid grid = new Grid(RuntimeEnvironment.getApplication());
		// Down and up at the same point give press, then clear, then a click at that point.
		grid.onTouchEvent(event(MotionEvent.ACTION_DOWN, 10, 10));
		grid.onTouchEvent(event(MotionEvent.ACTION_UP, 10, 10));
		assertEquals("[press, clear, click 10,10]", grid.events.toString());

		grid.events.clear();
		grid.onTouchEvent(event(MotionEvent.ACTION_DOWN, 200, 200));
		// Moving 100 px up starts a drag.
		grid.onTouchEvent(event(MotionEvent.ACTION_MOVE, 200, 100));
		assertTrue(grid.isDragging());
		grid.onTouchEvent(event(MotionEvent.ACTION_MOVE, 200, 50));
		// The expected offset is 50, although the finger is 150 px from where it went down.
		assertEquals(50, grid.getScrollY());
		grid.onTouchEvent(event(MotionEvent.ACTION_UP, 200, 50));
		assertFalse(grid.isDragging());
		// A drag clears the press and ends with no click.
		assertEquals("[press, clear]", grid.events.toString());
	}

	@Test
	public void drawerToggles() {
		final DrawerView drawer = new DrawerView(RuntimeEnvironment.getApplication());
		// The drawer starts hidden.
		assertEquals(View.GONE, drawer.getVisibility());
		drawer.toggleDrawer();
		assertTrue(drawer.isDrawerOpen());
		drawer.toggleDrawer();
		assertFalse(drawer.isDrawerOpen());
	}
}
