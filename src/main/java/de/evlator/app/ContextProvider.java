/*
 * Keeps one static application context, set by install, and a weak reference to the activity that
 * was most recently created, started or resumed, which the lifecycle callbacks keep current. The
 * static getters read both fields without locking; only install is synchronized. Until install has
 * run, getContext and getApplicationContext return null and getAnyContext throws.
 */
package de.evlator.app;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import de.evlator.util.IHiddenActivity;

import java.lang.ref.WeakReference;

/**
 * Hands out the application context and the activity in front, for code that has no context of
 * its own. {@link Installer}, a content provider in the manifest, takes hold of the application
 * when the process starts, before any activity; from then on the activities are followed. Hidden
 * activities ({@link IHiddenActivity}) never count as the one in front.
 */
public final class ContextProvider {

	/**
	 * Null until install runs; it is replaced only when install is given a different application.
	 */
	private static Context applicationContext;
	/**
	 * Weak, so holding it does not keep a finished activity in memory; once that activity has been
	 * collected, getContext falls back to the application context.
	 */
	private static WeakReference<Activity> activity = new WeakReference<Activity>(null);

	private ContextProvider() {
	}

	/** The activity in front, or the application context when no activity is alive. */
	public static Context getContext() {
		final Activity current = activity.get();
		return current != null ? current : applicationContext;
	}

	public static Context getApplicationContext() {
		return applicationContext;
	}

	/**
	 * The activity in front, else the application context; throws when the process has neither,
	 * which means the Installer was not started.
	 */
	public static Context getAnyContext() {
		final Context context = getContext();
		if (context == null) {
			throw new IllegalStateException("ContextProvider has no context yet");
		}
		return context;
	}

	public static synchronized void install(final Context context) {
		// Falls back to the given context itself when it has no application context.
		final Context application = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		// A repeated install with the same application returns here, so the lifecycle callbacks
		// are registered only once.
		if (application == applicationContext) {
			return;
		}
		applicationContext = application;
		// Forgets the activity that belonged to the previous application.
		activity = new WeakReference<Activity>(null);
		// Only an Application can register lifecycle callbacks; for any other context no activity
		// is followed, and getContext returns the application context alone.
		if (applicationContext instanceof Application) {
			((Application) applicationContext).registerActivityLifecycleCallbacks(new ActivityTracker());
		}
	}

	/**
	 * Pause and stop leave the reference as it is, so an activity sent to the background stays the
	 * one in front until another one comes forward or it is destroyed.
	 */
	private static final class ActivityTracker implements Application.ActivityLifecycleCallbacks {

		private void front(final Activity a) {
			// A hidden activity leaves the previous one in front.
			if (!(a instanceof IHiddenActivity)) {
				activity = new WeakReference<Activity>(a);
			}
		}

		@Override
		public void onActivityCreated(final Activity a, final Bundle savedInstanceState) {
			front(a);
		}

		@Override
		public void onActivityStarted(final Activity a) {
			front(a);
		}

		@Override
		public void onActivityResumed(final Activity a) {
			front(a);
		}

		@Override
		public void onActivityPaused(final Activity a) {
		}

		@Override
		public void onActivityStopped(final Activity a) {
		}

		@Override
		public void onActivitySaveInstanceState(final Activity a, final Bundle outState) {
		}

		@Override
		public void onActivityDestroyed(final Activity a) {
			// Compared by identity, so destroying an older activity while a newer one is in front
			// leaves the newer one in place.
			if (activity.get() == a) {
				activity = new WeakReference<Activity>(null);
			}
		}

	}

	/**
	 * Registered in the manifest so that the platform creates it with the application context when
	 * the process starts; it serves no data.
	 */
	public static final class Installer extends ContentProvider {

		@Override
		public boolean onCreate() {
			// This getContext is the content provider's own method, not
			// ContextProvider.getContext, so it passes the process's context to install.
			install(getContext());
			// Reports that the provider loaded; the query, insert, update and delete methods below
			// return null or 0.
			return true;
		}

		@Override
		public Cursor query(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder) {
			return null;
		}

		@Override
		public String getType(final Uri uri) {
			return null;
		}

		@Override
		public Uri insert(final Uri uri, final ContentValues values) {
			return null;
		}

		@Override
		public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs) {
			return 0;
		}

	}

}
