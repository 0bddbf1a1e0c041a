package standin;

import android.os.Looper;

import de.evlator.gong.model.session.AbstractSession;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** Starts the stand-in server once on the port of the app's URL resources, and waits for answers. */
public final class TestServer {

	public static final int PORT = 18080;

	private static EpgServer sServer;

	private TestServer() {
	}

	/** Starts the server (once) and makes a session that has loaded the feed's base data. */
	public static synchronized AbstractSession startWithSession() throws IOException {
		if (sServer == null) {
			sServer = new EpgServer(Paths.get("stubs/server/data/programme.txt"));
			sServer.start(PORT);
		}
		final AbstractSession session = new AbstractSession(RuntimeEnvironment.getApplication()) {
		};
		await(() -> AbstractSession.getChannels().length > 0 && session.getMainChannelGroups().length > 0);
		return session;
	}

	/** Runs the main looper until the condition holds (at most 10 s). */
	public static void await(final BooleanSupplier pCondition) {
		final long end = System.currentTimeMillis() + 10000;
		while (!pCondition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			}
			catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
