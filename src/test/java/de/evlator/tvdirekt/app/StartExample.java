/*
 * Starts the app as the launcher would, once in the default phone configuration and once under a
 * large landscape tablet qualifier. For each start it waits for the broadcast data, prints every
 * visible text and each loaded channel row's broadcasts, then renders the whole window into a PNG
 * under target. A class-wide setup starts the feed server once before either test. Both tests
 * share the show routine, so the only difference between them is the configuration Robolectric
 * applies.
 */
package de.evlator.tvdirekt.app;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.evlator.gong.model.Channel;
import de.evlator.gong.model.broadcast.BroadcastChannelNG;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.broadcast.BroadcastFactoryNG;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.session.AbstractSession;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start example (README "Start"; not part of the normal test run): starts the app from the launcher on a phone
 * and on a tablet screen against the stand-in server, prints what the start screen shows and writes it to
 * target/start-phone.png and target/start-tablet.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

	/**
	 * Runs once for the class, so the server is already up before the first LauncherStart.start in
	 * either test.
	 */
	@BeforeClass
	public static void serveTheFeed() throws IOException {
		LauncherStart.startServer();
	}

	@Test
	public void phone() throws Exception {
		show("phone");
	}

	@Test
	@Config(qualifiers = "sw720dp-w1280dp-h720dp-land")
	public void tablet() throws Exception {
		show("tablet");
	}

	/**
	 * The broadcasts are awaited before anything is printed or drawn, so both the text output and
	 * the picture include the rows that have arrived.
	 */
	private static void show(final String pDevice) throws Exception {
		final Activity screen = LauncherStart.start();
		final BroadcastDataNG[] data = LauncherStart.awaitBroadcasts(screen);
		System.out.println("== " + pDevice + ": " + screen.getClass().getSimpleName() + " (" + screen.getTitle() + ")");
		printTexts(screen.getWindow().getDecorView());
		// Times are formatted in BroadcastFactoryNG's remote time zone with German weekday names,
		// so a line reads like "Mo 20:15" whatever the JVM's default zone and locale are.
		final SimpleDateFormat time = new SimpleDateFormat("EEE HH:mm", Locale.GERMANY);
		time.setTimeZone(BroadcastFactoryNG.getRemoteTimeZone());
		for (BroadcastDataNG d : data) {
			for (BroadcastChannelNG row : d.rows) {
				if (row == null) continue; // not loaded yet
				final Channel channel = AbstractSession.getChannelById(row.channelId);
				System.out.println("  " + (channel != null ? channel.getName() : "channel " + row.channelId) + ":");
				for (BroadcastNG b : row.broadcasts) {
					// b.time holds seconds and is widened with 1000L before multiplying; an int
					// product such as 1700000000 * 1000 would overflow.
					System.out.println("    " + time.format(new Date(b.time * 1000L)) + "  " + b.title
						+ (b.episodeTitle != null ? " – " + b.episodeTitle : ""));
				}
			}
		}
		final View root = screen.getWindow().getDecorView();
		// Uses the decor view's laid-out size; createBitmap throws when the width or height is
		// zero.
		final Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		final File png = new File("target/start-" + pDevice + ".png");
		try (OutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("  picture: " + png);
	}

	/**
	 * Walks the tree depth-first and prints only non-empty texts. isShown is false when the view
	 * or any ancestor is not visible, so a hidden subtree is cut off at its root.
	 */
	private static void printTexts(final View pView) {
		if (!pView.isShown()) return;
		if (pView instanceof TextView && ((TextView) pView).getText().length() > 0) {
			System.out.println("  [" + ((TextView) pView).getText() + "]");
		}
		if (pView instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) pView).getChildCount(); i++) printTexts(((ViewGroup) pView).getChildAt(i));
		}
	}
}
