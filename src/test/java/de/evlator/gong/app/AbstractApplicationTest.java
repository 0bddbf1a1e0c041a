/*
 * Runs the application code with App as the Robolectric application: a minimal
 * AbstractGongApplication that supplies an empty session and counts the lifecycle hooks it
 * receives. Tests check tablet detection by smallest width and that start-up counted one start and
 * bound the session to the app. They also check that without billing nothing is purchased or
 * subscribed while the paywall stays usable. Finally, activities must run the late-init and pulse
 * hooks once and track the front activity, and a short message in an intent must be toasted and
 * then removed.
 */
package de.evlator.gong.app;

import android.app.Activity;
import android.content.Intent;

import standin.TestServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import de.evlator.gong.model.session.AbstractSession;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = AbstractApplicationTest.App.class)
public class AbstractApplicationTest {

	@Before
	public void createProviders() {
		TestServer.createProviders();
	}

	public static class App extends AbstractGongApplication {
		/**
		 * Counts calls of lateInitOnFirstActivityStart; expected to stay at 1 however many
		 * activities start.
		 */
		int lateInits;
		/**
		 * Counts calls of enablePulse made for starting activities.
		 */
		int pulses;

		@Override
		protected AbstractSession createSessionImpl() {
			// An anonymous subclass with no overrides is enough; the tests only need a session
			// bound to this context.
			return new AbstractSession(this) {
			};
		}

		@Override
		protected void lateInitOnFirstActivityStart() {
			lateInits++;
		}

		@Override
		protected void enablePulse(final Activity pActivity) {
			pulses++;
		}

		@Override
		public Class<? extends Activity> getRememberPushActivity() {
			return EpgActivity.class;
		}

		@Override
		protected String getMainAction() {
			return getPackageName() + ".phone.action.Main";
		}
	}

	/**
	 * A concrete activity so Robolectric can build AbstractEPGActivity; it is also what
	 * getRememberPushActivity returns.
	 */
	public static class EpgActivity extends AbstractEPGActivity {
	}

	@Test
	public void phoneIsNoTablet() {
		// The default configuration is phone-sized, so the static check on the context must say no
		// tablet.
		assertFalse(AbstractApplication.isTabletApp(RuntimeEnvironment.getApplication()));
	}

	@Test
	@Config(qualifiers = "sw720dp-land")
	public void tabletFromSmallestWidth() {
		assertTrue(AbstractApplication.getInstance().isTabletApp());
	}

	@Test
	public void startCountsAndCreatesTheSession() {
		final App app = (App) AbstractApplication.getInstance();
		assertSame(app, RuntimeEnvironment.getApplication());
		// Starting the application under test counts as exactly one start interaction.
		assertEquals(1, AbstractApplication.getAppStartsInteractions(app));
		assertSame(app, AbstractSession.getInstance().getContext());
	}

	@Test
	public void withoutBillingThePaywallStays() {
		final App app = (App) AbstractApplication.getInstance();
		assertTrue(app.hasGooglePaymentSupport());
		assertFalse(app.isAnyPaymentMethodEnabled());
		assertFalse(app.isPurchased("premium_yearly"));
		assertFalse(AbstractApplication.hasSubscription(app));
		assertTrue(app.isPaywallUsable());
		// With no payment method enabled, starting a subscription purchase returns false, even
		// with null arguments.
		assertFalse(app.startPurchaseSubscription(null, "premium_yearly", null, null));
	}

	@Test
	public void activitiesDriveLateInitPulseAndFront() {
		final App app = (App) AbstractApplication.getInstance();
		final ActivityController<EpgActivity> first = Robolectric.buildActivity(EpgActivity.class).setup();
		final ActivityController<EpgActivity> second = Robolectric.buildActivity(EpgActivity.class).setup();
		// Two activities have started, yet late init and pulse each ran only once.
		assertEquals(1, app.lateInits);
		assertEquals(1, app.pulses);
		assertSame(second.get(), app.getActivity());
		// Taking the front activity through pause, stop and destroy leaves no front activity, even
		// though the first one is still alive.
		second.pause().stop().destroy();
		assertNull(app.getActivity());
		assertTrue(first.get().isPaywallUsable());
		assertFalse(first.get().hasSubscription());
	}

	@Test
	public void shortMessageOfTheIntentShowsOnRefreshOnce() {
		final Intent intent = new Intent(RuntimeEnvironment.getApplication(), EpgActivity.class);
		AbstractEPGActivity.setShortMessage(intent, "Gespeichert", 5000L);
		final ActivityController<EpgActivity> controller = Robolectric.buildActivity(EpgActivity.class, intent).setup();
		// The activity shows the stored text as a toast during setup and then removes the extra
		// from its intent, so a later refresh does not show it again.
		assertEquals("Gespeichert", ShadowToast.getTextOfLatestToast());
		assertFalse(controller.get().getIntent().hasExtra("shortMessage"));
	}
}
