package standin;

import de.evlator.tvdirekt.app.Application;

/**
 * The test host's start of the app's own Application: the platform creates the manifest's content providers before
 * Application.onCreate, Robolectric only when a resolver first asks for one (Picasso and ContextProvider take their
 * context from theirs). Named in robolectric.properties.
 */
public class HostApplication extends Application {

	@Override
	public void onCreate() {
		TestServer.createProviders(this);
		super.onCreate();
	}
}
