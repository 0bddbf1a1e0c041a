/*
 * Reaches app screens the way the platform would: the launch intent comes from the package
 * manager, each intent is resolved against the manifest to an activity class, and Robolectric
 * builds and sets up that class. start chains through screens that finish right away after
 * starting another, follow turns the last intent a screen started into the next screen, and
 * awaitBroadcasts polls the view tree by reflection until some broadcast view holds loaded rows.
 */
package de.evlator.tvdirekt.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;

import de.evlator.gong.model.broadcast.BroadcastDataNG;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.TestServer;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as the launcher does: the manifest's MAIN/LAUNCHER intent, then each activity that the started one
 * opens while it finishes, up to the screen that stays. Names no screen class: the manifest resolves every intent.
 */
final class LauncherStart {

	private LauncherStart() {
	}

	/** Serves the stand-in's feed on the port of the app's URL resources (once per run). */
	static void startServer() throws IOException {
		TestServer.start();
	}

	/** Launches the app and returns the screen it comes to. */
	static Activity start() throws ClassNotFoundException {
		final Context app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertNotNull("no launcher activity in the manifest", intent);
		Activity activity = null;
		// At most five hops; a screen that is not finishing ends the chain, as does a finishing
		// one that started nothing, and either way the last screen built is returned.
		for (int step = 0; intent != null && step < 5; step++) {
			activity = open(intent);
			intent = activity.isFinishing() ? shadowOf(activity).getNextStartedActivity() : null;
		}
		return activity;
	}

	/** Builds the screen the intent starts, as the manifest resolves it. */
	static Activity open(final Intent pIntent) throws ClassNotFoundException {
		assertNotNull("nothing started", pIntent);
		// MATCH_DEFAULT_ONLY matches only activities that declare the DEFAULT category, as when an
		// implicit intent is launched.
		final ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(pIntent, PackageManager.MATCH_DEFAULT_ONLY);
		assertNotNull("no activity in the manifest for " + pIntent, info);
		// setup drives create, start, resume and visible, so the returned activity is already on
		// screen; Class.forName throws if the manifest names a class missing from the test
		// classpath.
		return Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), pIntent).setup().get();
	}

	/** Builds the screen the activity started last, as the platform starts it. */
	static Activity follow(final Activity pFrom) throws ClassNotFoundException {
		// getNextStartedActivity removes the intent from the shadow's queue, so each started
		// intent is followed once.
		return open(shadowOf(pFrom).getNextStartedActivity());
	}

	/** Runs the main looper until the screen holds loaded broadcasts, and returns the data of its broadcast views. */
	static BroadcastDataNG[] awaitBroadcasts(final Activity pScreen) {
		// A one-element array lets the lambda hand out its last snapshot; the method returns
		// whatever the final pass collected.
		final BroadcastDataNG[][] found = new BroadcastDataNG[1][];
		TestServer.await(() -> {
			final List<BroadcastDataNG> data = new ArrayList<>();
			collectData(pScreen.getWindow().getDecorView(), data);
			found[0] = data.toArray(new BroadcastDataNG[0]);
			for (BroadcastDataNG d : data) {
				// data not yet enqueued is not loading either, but its rows are still empty
				if (!d.isLoading() && d.rows != null && d.rows.length > 0 && d.rows[0] != null && d.rows[0].broadcasts.length > 0) return true;
			}
			return false;
		});
		return found[0];
	}

	/**
	 * The data of each broadcast view (phone and tablet views alike hand it out through getData()), but for the tablet's
	 * highlights rail: its one row holds the day's highlights of all channels.
	 */
	private static void collectData(final View pView, final List<BroadcastDataNG> pData) {
		// Returning before the recursion skips the highlights rail together with all its
		// descendants.
		if (pView.getId() == dalvodex.tvdirekt.R.id.rasterHighlightView) return;
		try {
			// getMethod finds public methods only, inherited ones included; a view without a
			// public getData throws NoSuchMethodException, caught below.
			final Method getData = pView.getClass().getMethod("getData");
			// The return type must be exactly BroadcastDataNG, and views that are not shown are
			// ignored.
			if (getData.getReturnType() == BroadcastDataNG.class && pView.isShown()) {
				final BroadcastDataNG data = (BroadcastDataNG) getData.invoke(pView);
				if (data != null) pData.add(data);
			}
		}
		catch (ReflectiveOperationException e) {
			// not a broadcast view
		}
		// The recursion also descends into views that had data, so nested broadcast views are
		// collected too.
		if (pView instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) pView).getChildCount(); i++) collectData(((ViewGroup) pView).getChildAt(i), pData);
		}
	}
}
