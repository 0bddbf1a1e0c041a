package de.evlator.app;

import static org.junit.Assert.assertSame;

import android.app.Activity;

import de.evlator.util.IHiddenActivity;

import org.junit.Test;
import standin.TestServer;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ContextProviderTest {

	public static class HiddenActivity extends Activity implements IHiddenActivity {
		@Override
		public void foo() {
		}
	}

	@Test
	public void theActivityInFrontIsHandedOutElseTheApplication() {
		// the platform creates the manifest's providers (the Installer among them) when the process starts
		TestServer.createProviders();
		assertSame(RuntimeEnvironment.getApplication(), ContextProvider.getApplicationContext());
		assertSame(RuntimeEnvironment.getApplication(), ContextProvider.getAnyContext());

		final ActivityController<Activity> shown = Robolectric.buildActivity(Activity.class).setup();
		assertSame(shown.get(), ContextProvider.getContext());

		// a hidden activity never counts as the one in front
		Robolectric.buildActivity(HiddenActivity.class).setup();
		assertSame(shown.get(), ContextProvider.getAnyContext());

		shown.pause().stop().destroy();
		assertSame(RuntimeEnvironment.getApplication(), ContextProvider.getContext());
	}

}
