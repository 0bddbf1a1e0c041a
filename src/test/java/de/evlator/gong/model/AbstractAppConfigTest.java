/*
 * Checks the app config under Robolectric: how the defaults load when the online fetch fails, when
 * ad layers come up on app starts and in time windows, and how the layer and rating screens react
 * to their buttons. Each test gets a fresh config, because setUp clears the static instance by
 * reflection and then registers this class as listener, so the load events land in aEvents in the
 * order they happen. loadConfig builds the config and then runs the main looper, so the callbacks
 * posted by the load have fired before any assert reads the result.
 */
package de.evlator.gong.model;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.squareup.picasso.PicassoProvider;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import de.evlator.ads.AdsFactory;
import de.evlator.gong.app.AbstractApplication;
import de.evlator.gong.app.AbstractEPGActivity;
import de.evlator.gong.app.AbstractGongApplication;
import de.evlator.gong.app.FullscreenInteractionActivity;
import de.evlator.gong.app.RatingInvitationActivity;
import de.evlator.gong.base.R;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.tvdirekt.model.AppConfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = AbstractAppConfigTest.App.class)
public class AbstractAppConfigTest implements IRemoteConfigCallback {

	public static class App extends AbstractGongApplication {
		@Override
		protected AbstractSession createSessionImpl() {
			return new AbstractSession(this) {
			};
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

	public static class EpgActivity extends AbstractEPGActivity {
	}

	/**
	 * Load results as the listener hears them, such as "success false" followed by "failed true";
	 * only filled between setUp and tearDown.
	 */
	private final List<String> aEvents = new ArrayList<>();

	public void onConfigLoadSuccess(boolean online) { aEvents.add("success " + online); }
	public void onConfigLoadFailed(boolean online) { aEvents.add("failed " + online); }

	@Before
	public void setUp() throws Exception {
		// one app config per process: forget the one of an earlier test
		final Field instance = AbstractAppConfig.class.getDeclaredField("sInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		// Registered after the reset so the next load reports here; tearDown removes it again
		// because the listener list is held by the class, not by one test.
		AbstractAppConfig.addAppConfigListener(this);
	}

	@After
	public void tearDown() {
		AbstractAppConfig.removeAppConfigListener(this);
	}

	private static AppConfig loadConfig() {
		final AppConfig config = new AppConfig();
		// Runs what the load queued on the main looper so its callbacks have fired before the
		// config is handed back.
		shadowOf(Looper.getMainLooper()).idle();
		return config;
	}

	private static int now() {
		// Seconds since the epoch as int, the unit the layer rules and their window fields take.
		return (int) (System.currentTimeMillis() / 1000L);
	}

	@Test
	public void defaultsFromTheXmlStayWhenTheFetchFails() throws Exception {
		// With no minimum of app starts and a non-null ad config, ads are on before the load, so
		// the later false proves the loaded defaults replaced the ad config.
		AdsFactory.setMinimumAppStarts(0);
		AbstractSession.setAppDataAdConfig(new JSONObject("{\"views\":[]}"));
		assertTrue(AdsFactory.isEnabled());

		final AppConfig config = loadConfig();
		// The local defaults report success with online false, then the online fetch reports
		// failure with online true.
		assertEquals("[success false, failed true]", aEvents.toString());
		assertTrue(AbstractAppConfig.isDefaultConfigLoaded());
		assertFalse(AbstractAppConfig.isOnlineConfigLoaded());
		assertEquals("http://127.0.0.1:18080/web/imprint", AbstractAppConfig.getImprintUrl());
		assertEquals("http://127.0.0.1:18080/web/privacy", AbstractAppConfig.getPrivacyUrl());
		assertEquals(5, AbstractAppConfig.getMinGallerySizeToShowAd());
		assertTrue(config.getProgramTitlesMagenta().isEmpty());
		// the default ad config is empty: the ads factory gets none
		assertFalse(AdsFactory.isEnabled());

		// A second fetch must not turn the failed state into an online one, and the privacy URL
		// keeps its default.
		AbstractAppConfig.fetchConfigIfAvailable();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(AbstractAppConfig.isOnlineConfigLoaded());
		assertEquals("http://127.0.0.1:18080/web/privacy", AbstractAppConfig.getPrivacyUrl());
	}

	@Test
	public void layerOnAnAppStartShowsOnceAndRepeats() throws Exception {
		final App app = (App) AbstractApplication.getInstance();
		final AppConfig config = loadConfig();
		// L1 shows on app start 1 and repeats every 5 starts, one time: start 1 and 1 + 5 = 6
		// qualify, 11 would be a second repeat beyond the count of 1, and 2 is not on the
		// schedule.
		config.readAdLayerConfig("{\"adLayerInfo\":[{\"id\":\"L1\",\"imgUrl\":\"http://127.0.0.1:18080/img/genre/1_1.png\","
				+ "\"showOnLaunch\":1,\"repeatShowOnLaunchAfter\":5,\"repeatShowOnLaunchCount\":1}]}");
		assertTrue(config.shouldShowInteractionActivity(app, 1, now()));
		assertTrue(config.shouldShowInteractionActivity(app, 6, now()));
		assertFalse(config.shouldShowInteractionActivity(app, 11, now()));
		assertFalse(config.shouldShowInteractionActivity(app, 2, now()));

		// the platform creates the manifest's providers at the process start
		Robolectric.setupContentProvider(PicassoProvider.class);
		final ActivityController<EpgActivity> main = Robolectric.buildActivity(EpgActivity.class).setup();
		// The layer due on start 1 is L1, so the started intent opens the full-screen interaction
		// activity with L1 as its layer id extra.
		config.startInteractionActivityFor(main.get(), 1, now());
		final Intent started = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(FullscreenInteractionActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("L1", started.getStringExtra("extra_layer_id"));

		// on screen at this (the first) app start: it does not come again on it
		final ActivityController<FullscreenInteractionActivity> layer = Robolectric.buildActivity(FullscreenInteractionActivity.class, started).setup();
		// Setting up the layer activity counts as showing it on start 1, while the repeat on start
		// 6 stays due.
		assertFalse(config.shouldShowInteractionActivity(app, 1, now()));
		assertTrue(config.shouldShowInteractionActivity(app, 6, now()));

		layer.get().findViewById(R.id.popupdialog_button_no).performClick();
		assertTrue(layer.get().isFinishing());
	}

	@Test
	public void layerInADayWindowShowsOnlyOnce() {
		final App app = (App) AbstractApplication.getInstance();
		final AppConfig config = loadConfig();
		// The window runs from one day before now to one day after, so now lies inside and now
		// plus three days lies past its end.
		final int day = 24 * 60 * 60;
		config.readAdLayerConfig("{\"adLayerInfo\":[{\"id\":\"W\",\"imgUrl\":\"http://127.0.0.1:18080/img/genre/2_1.png\","
				+ "\"showOnceBetweenStart\":" + (now() - day) + ",\"showOnceBetweenEnd\":" + (now() + day) + "}]}");
		assertTrue(config.shouldShowInteractionActivity(app, 4, now()));
		assertFalse(config.shouldShowInteractionActivity(app, 4, now() + 3 * day));
		// Once marked shown on start 4 inside the window, start 5 in the same window gets nothing.
		config.setInteractionActivityShownOnAppStart(app, 4, now());
		assertFalse(config.shouldShowInteractionActivity(app, 5, now()));
		// a layer without an image is dropped
		config.readAdLayerConfig("{\"adLayerInfo\":[{\"id\":\"X\",\"imgUrl\":\"\",\"showOnLaunch\":7}]}");
		assertNull(config.findLayerWithId("X"));
	}

	@Test
	public void ratingInvitationOpensTheStoreAndCloses() {
		final ActivityController<RatingInvitationActivity> controller = Robolectric.buildActivity(RatingInvitationActivity.class).setup();
		// Yes starts a view intent on the store link string and finishes the invitation.
		controller.get().findViewById(R.id.popupdialog_button_yes).performClick();
		final Intent store = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(Uri.parse(controller.get().getString(R.string.play_store_link)), store.getData());
		assertTrue(controller.get().isFinishing());
	}
}
