/*
 * Runs three setup steps, in this order, ahead of the app's own onCreate; each must come first
 * because the app's start already relies on it.
 */
package standin;

import android.graphics.Bitmap;

import de.evlator.tvdirekt.app.Application;

import java.nio.ByteBuffer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The test host's start of the app's own Application, as the platform starts it where the Play Store is installed:
 * the manifest's install-time BILLING permission is granted (Robolectric grants none), and the manifest's content
 * providers are created before Application.onCreate (Robolectric creates one only when a resolver first asks for it;
 * Picasso and ContextProvider take their context from theirs). Named in robolectric.properties.
 */
public class HostApplication extends Application {

	@Override
	public void onCreate() {
		// Robolectric's native graphics runtime looks up its JNI classes (file descriptor, NIO buffers) on their first use;
		// done on a worker thread that the end of a test interrupts (the app decodes and draws images on such threads),
		// the lookup fails and the runtime aborts the JVM. A buffer copy here does it on the main thread first.
		Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
		// Granted before super.onCreate, so the app's start already finds the permission held.
		shadowOf(this).grantPermissions("com.android.vending.BILLING");
		// Passes this instance directly; the public TestServer.createProviders() sends the
		// runtime's application down the same path.
		TestServer.createProviders(this);
		super.onCreate();
	}
}
