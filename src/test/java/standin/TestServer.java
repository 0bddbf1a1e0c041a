/*
 * Test helpers that share one EpgServer bound to PORT. start binds it once, and createProviders
 * attaches the manifest's providers. startWithSession and tomorrowsBroadcast start the app's own
 * loading, then use await to idle the main looper until the data is there.
 */
package standin;

import android.content.ContentProvider;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;

import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.broadcast.BroadcastFactoryNG;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.broadcast.IBroadcastDataNGListener;
import de.evlator.gong.model.session.AbstractSession;

import java.io.IOException;
import java.net.BindException;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** Starts the stand-in server once on the port of the app's URL resources, and waits for answers. */
public final class TestServer {

	public static final int PORT = 18080;

	private static EpgServer sServer;
	/**
	 * True only after a bind succeeded, so after a BindException the next start tries again with
	 * the same server.
	 */
	private static boolean sServing;

	private TestServer() {
	}

	/** Starts the server (once per run); while another one holds the port, each call tries again. */
	public static synchronized void start() throws IOException {
		if (sServer == null) {
			sServer = new EpgServer(Paths.get("stubs/server/data/programme.txt"));
		}
		if (!sServing) {
			try {
				sServer.start(PORT);
				sServing = true;
			}
			catch (BindException e) {
				// a test class of this run in another sandbox, or another run, serves it now
			}
		}
	}

	/** Creates the manifest's content providers for the app, as the platform does when the app's process starts. */
	public static void createProviders() {
		createProviders(RuntimeEnvironment.getApplication());
	}

	static void createProviders(final Context pApp) {
		try {
			for (ProviderInfo provider : pApp.getPackageManager().getPackageInfo(pApp.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
				// attachInfo also calls the provider's onCreate, so each provider is running once
				// the loop ends.
				Class.forName(provider.name).asSubclass(ContentProvider.class).getDeclaredConstructor().newInstance().attachInfo(pApp, provider);
			}
		}
		catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
			// Unchecked, so callers need no throws clause and a missing provider class fails the
			// test.
			throw new AssertionError(e);
		}
	}

	/**
	 * Starts the server and returns the app's session once it has loaded the feed's base data: the Application asked
	 * for it when it started, before this server ran, so the session asks again.
	 */
	public static AbstractSession startWithSession() throws IOException {
		start();
		final AbstractSession session = AbstractSession.getInstance();
		session.loadBase();
		// Channels are static and the groups come from the session; both must be non-empty before
		// the base data counts as loaded.
		await(() -> AbstractSession.getChannels().length > 0 && session.getMainChannelGroups().length > 0);
		return session;
	}

	/** Runs the main looper until the condition holds (at most 10 s). */
	public static void await(final BooleanSupplier pCondition) {
		final long end = System.currentTimeMillis() + 10000;
		// The condition is checked before any idling, so a condition that already holds returns at
		// once.
		while (!pCondition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			// Idling runs the tasks posted to the main looper, where the app's callbacks run.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			}
			catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The last broadcast of tomorrow on the channel, from the feed. */
	public static BroadcastNG tomorrowsBroadcast(final int pChannelId) {
		// Seconds since the epoch plus 86400, one day on: at 1,700,000,000 s the request is for
		// 1,700,086,400.
		final BroadcastDataNG data = BroadcastDataNG.obtainProgramByStation((int) (System.currentTimeMillis() / 1000L) + 86400, false, pChannelId);
		// A one-element array, because the anonymous listener can only capture an effectively
		// final local. Only onBroadcastDataDone sets it, so a failed load ends in await's timeout.
		final boolean[] done = new boolean[1];
		data.addListener(new IBroadcastDataNGListener() {
			public void onBroadcastDataStart(BroadcastDataNG d) { }
			public void onBroadcastDataUpdate(BroadcastDataNG d) { }
			public void onBroadcastDataDone(BroadcastDataNG d) { done[0] = true; }
			public void onBroadcastDataFailed(BroadcastDataNG d, String m, int s) { }
		});
		BroadcastFactoryNG.enqueue(data);
		await(() -> done[0]);
		return data.rows[0].broadcasts[data.rows[0].broadcasts.length - 1];
	}
}
