/*
 * Checks which activity the launcher start lands on for each saved startup choice. The expected
 * class is always whatever ActivityDistributor maps the matching KlackViewEnum to for the current
 * configuration, so the expectations follow that mapping rather than fixed classes. The default
 * start, on phone and on tablet, must also show broadcasts whose titles all appear among the show
 * lines of the data file the feed server serves. A class-wide setup starts that server, and each
 * test puts its startup choice into the Application before calling LauncherStart.start.
 */
package de.evlator.tvdirekt.app;

import android.app.Activity;
import android.content.Context;

import de.evlator.gong.model.KlackViewEnum;
import de.evlator.gong.model.broadcast.BroadcastChannelNG;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.session.AbstractSession;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The launcher start through the real Application and manifest, on a phone and on a tablet screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@BeforeClass
	public static void serveTheFeed() throws IOException {
		LauncherStart.startServer();
	}

	/**
	 * Casts Robolectric's application to the app's own Application class; the cast holds only when
	 * the manifest runs that class.
	 */
	private static Application app() {
		return (Application) RuntimeEnvironment.getApplication();
	}

	/**
	 * May return null when the view has no activity in this configuration, which the phone kiosk
	 * test relies on.
	 */
	private static Class<? extends Activity> mapped(final KlackViewEnum pView) {
		return ActivityDistributor.getDACByView(app(), pView);
	}

	/** The programme screen comes up and shows the stand-in's broadcasts of the channel group's channels. */
	private static void assertProgrammeWithStandInBroadcasts() throws Exception {
		final Activity screen = LauncherStart.start();
		assertEquals(mapped(KlackViewEnum.program), screen.getClass());

		// Collects the expected titles from the server's data file: each tab-separated line
		// starting with "show" contributes its third field. For example, "show\tx\tDer Kommissar"
		// yields "Der Kommissar". A show line with fewer than three fields would throw here.
		final Set<String> shows = Files.readAllLines(Paths.get("stubs/server/data/programme.txt"), StandardCharsets.UTF_8).stream()
			.filter(l -> l.startsWith("show\t")).map(l -> l.split("\t")[2]).collect(Collectors.toSet());
		int shown = 0;
		for (BroadcastDataNG data : LauncherStart.awaitBroadcasts(screen)) {
			for (BroadcastChannelNG row : data.rows) {
				// Rows still null after the wait are skipped rather than failed, so only arrived
				// rows are checked.
				if (row == null) continue; // not loaded yet
				// Every row's channel must be known to AbstractSession, which holds the feed's
				// channels.
				assertNotNull("channel " + row.channelId + " is not the feed's", AbstractSession.getChannelById(row.channelId));
				for (BroadcastNG broadcast : row.broadcasts) {
					assertTrue(broadcast.title, shows.contains(broadcast.title));
					shown++;
				}
			}
		}
		// Keeps the test from passing vacuously when every row is null or empty.
		assertTrue(shown > 0);
	}

	@Test
	public void phoneStartReachesTheProgrammeWithTheStandInsBroadcasts() throws Exception {
		assertProgrammeWithStandInBroadcasts();
	}

	@Test
	@Config(qualifiers = "sw720dp-w1280dp-h720dp-land")
	public void tabletStartReachesTheProgrammeWithTheStandInsBroadcasts() throws Exception {
		assertProgrammeWithStandInBroadcasts();
	}

	@Test
	public void savedOverviewStartOpensTheMappedOverview() throws Exception {
		// The saved choice goes through the Application's setter, the same path the app uses to
		// store it.
		app().setStartupActivity(Application.StartupActivity.OVERVIEW);
		assertEquals(mapped(KlackViewEnum.overview), LauncherStart.start().getClass());
	}

	@Test
	@Config(qualifiers = "sw720dp-w1280dp-h720dp-land")
	public void savedKioskStartOpensTheKioskOnATablet() throws Exception {
		app().setStartupActivity(Application.StartupActivity.KIOSK);
		assertEquals(mapped(KlackViewEnum.kiosk), LauncherStart.start().getClass());
	}

	@Test
	public void savedKioskStartOnAPhoneHasNoScreenAndTakesTheMainAction() throws Exception {
		app().setStartupActivity(Application.StartupActivity.KIOSK);
		// On a phone the kiosk maps to no activity, so the saved kiosk choice must fall back to
		// the programme.
		assertNull(mapped(KlackViewEnum.kiosk));
		assertEquals(mapped(KlackViewEnum.program), LauncherStart.start().getClass());
	}

	@Test
	public void savedHighlightsStartOpensTheProgrammeWhileThePaywallStands() throws Exception {
		app().setStartupActivity(Application.StartupActivity.HIGHLIGHTS);
		// Precondition for this case: with the paywall usable, a saved highlights start opens the
		// programme instead.
		assertTrue(app().isPaywallUsable());
		assertEquals(mapped(KlackViewEnum.program), LauncherStart.start().getClass());
	}

	@Test
	public void anUnreadableSavedStartIsDroppedForTheProgramme() throws Exception {
		// Writes a value the test treats as unreadable straight into the "activity" preferences
		// under "startupActivity". The start must fall back to the programme and remove the key,
		// which the null read afterwards proves.
		app().getSharedPreferences("activity", Context.MODE_PRIVATE).edit().putString("startupActivity", "calendar").apply();
		assertEquals(mapped(KlackViewEnum.program), LauncherStart.start().getClass());
		assertNull(app().getSharedPreferences("activity", Context.MODE_PRIVATE).getString("startupActivity", null));
	}
}
