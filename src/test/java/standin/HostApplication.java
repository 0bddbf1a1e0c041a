package standin;

import de.evlator.tvdirekt.app.Application;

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
		shadowOf(this).grantPermissions("com.android.vending.BILLING");
		TestServer.createProviders(this);
		super.onCreate();
	}
}
