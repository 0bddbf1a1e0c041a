/*
 * Hidden trampoline that turns an incoming VIEW link into an intent for the matching screen,
 * starts it and finishes. The URI host picks the target: subscription hosts, the program listing,
 * a broadcast detail or a search. The path segments supply ids, the genre, the time or the search
 * pattern. Any other link, or one whose needed segment cannot be parsed, falls back to the
 * application's startup intent. When the app is not in the foreground, the forward intent starts a
 * new, cleared task.
 */
package de.evlator.tvdirekt.app;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Html;
import android.text.TextUtils;

import com.google.android.gms.common.util.PlatformVersion;

import de.evlator.gong.model.KlackViewEnum;
import de.evlator.gong.model.Time;
import de.evlator.util.IHiddenActivity;

import java.util.Calendar;
import java.util.List;

public class LinkCatcherActivity extends AbstractTVDirektActivity implements IHiddenActivity {

	/**
	 * Hosts are compared case-insensitively against these names.
	 */
	private static final String URL_FRAGMENT_LISTING = "programm";
	private static final String URL_FRAGMENT_DETAIL = "details";
	private static final String URL_FRAGMENT_SEARCH = "suche";
	private static final String URL_FRAGMENT_SUBSCRIPTION = "werbefrei";
	private static final String URL_FRAGMENT_SUBSCRIPTION_2 = "subscription";

	/**
	 * Compared with the decoded third segment of a program link.
	 */
	private static final String STRING_PRIME_TIME = "20:15";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A first launch takes the same path as a relaunch delivered through onNewIntent.
		onNewIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Intent forward = null;
		final String action = intent.getAction();
		final Uri uri = intent.getData();

		if (Intent.ACTION_VIEW.equals(action) && (uri != null)) {
			final List<String> segments = uri.getPathSegments();
			final String host = uri.getHost();
			final String query = uri.getQuery();

			// Defaults are the current time in whole seconds, truncated to int, and the Now hint;
			// only a prime time segment changes them.
			int time = (int) (System.currentTimeMillis() / 1000);
			int hint = Time.Now.ordinal();

			if (!TextUtils.isEmpty(host)) {
				// Subscription hosts are checked before the segment test, so they work without any
				// path.
				if (host.equalsIgnoreCase(URL_FRAGMENT_SUBSCRIPTION) || host.equalsIgnoreCase(URL_FRAGMENT_SUBSCRIPTION_2)) {
					forward = new Intent(this, ActivityDistributor.getDACByView(this, KlackViewEnum.program));

					// preferences first, intent extras as fallback
					try {
						// The forward always targets the program screen. The subscription view
						// ordinal, and the full URI when the query is non-empty, go into private
						// preferences, and into intent extras only if writing the preferences
						// throws.
						final SharedPreferences.Editor editor = getSharedPreferences("extra_preferences", Context.MODE_PRIVATE).edit();

						editor.putInt("toOpenView", KlackViewEnum.subscription.ordinal());

						if (query != null && query.length() > 0) {
							editor.putString("url_from_extern", uri.toString());
						}

						editor.apply();
					} catch (Throwable t) {
						t.printStackTrace();
						forward.putExtra("toOpenView", KlackViewEnum.subscription.ordinal());

						if (query != null && query.length() > 0) {
							forward.putExtra("url_from_extern", uri.toString());
						}
					}
				} else if ((segments != null) && (segments.size() > 0)) {

					// Every other host needs at least one segment; an empty path ends in the
					// startup fallback.
					if (host.equalsIgnoreCase(URL_FRAGMENT_LISTING)) {
						// programm/${channelgroup}/${genre}/${time}

						int channelgroup = -1;
						int genre = -1;

						// A non-numeric channel group leaves -1, and then no channelgroup extra is
						// added.
						try {
							channelgroup = Integer.parseInt(segments.get(0));
						} catch (Throwable t) {
							t.printStackTrace();
						}

						if (segments.size() >= 2) {
							try {
								// A genre is added only when it is above 0. For example,
								// "programm/5/0" gives channel group 5 and no genre.
								genre = Integer.parseInt(segments.get(1));
							} catch (Throwable t) {
								t.printStackTrace();
							}
						}

						if (segments.size() >= 3) {
							try {
								// Entities in the segment are decoded before the comparison, and
								// only an exact match with "20:15" switches to PrimeTime; any
								// other value keeps the current time.
								final CharSequence timeditor = Html.fromHtml(segments.get(2));

								if (timeditor.toString().equalsIgnoreCase(STRING_PRIME_TIME)) {
									hint = Time.PrimeTime.ordinal();

									// today at 20:15
									Calendar calendar = Calendar.getInstance();

									calendar.setTimeInMillis(time * 1000L);
									calendar.set(Calendar.HOUR_OF_DAY, 20);
									calendar.set(Calendar.MINUTE, 15);
									calendar.set(Calendar.SECOND, 0);
									calendar.set(Calendar.MILLISECOND, 0);

									// The time becomes today's 20:15 in the default time zone, in
									// seconds. A link opened at 22:00 still gets today's 20:15,
									// which is already past.
									time = (int) (calendar.getTimeInMillis() / 1000);
								}
							} catch (Throwable t) {
								t.printStackTrace();
							}
						}

						forward = new Intent(this, ActivityDistributor.getDACByViewOrdinal(this, KlackViewEnum.program.ordinal()));
						forward.putExtra("time", time);
						forward.putExtra("timeHint", hint);

						if (channelgroup != -1) {
							forward.putExtra("channelgroup", channelgroup);
						}

						if (genre > 0) {
							forward.putExtra("genre", genre);
						}
					} else if (host.equalsIgnoreCase(URL_FRAGMENT_DETAIL)) {
						// If the id cannot be parsed it stays -1, no forward is built and the
						// startup fallback applies.
						long id = -1;

						try {
							id = Long.parseLong(segments.get(0));
						} catch (Throwable t) {
							t.printStackTrace();
						}

						if (id != -1) {
							// On tablets the id travels as alarmBroadcastId to the program screen;
							// on phones it goes as id to the detail screen.
							if (Application.isTabletApp(this)) {
								forward = new Intent(this, ProgramActivityTablet.class);
								forward.putExtra("alarmBroadcastId", id);
							} else {
								forward = AbstractPhoneKlackActivity.createIntent(this, ProgramDetailActivity.class);
								forward.putExtra("id", id);
							}
						}
					} else if (host.equalsIgnoreCase(URL_FRAGMENT_SEARCH)) {
						String pattern = null;

						try {
							pattern = Html.fromHtml(segments.get(0)).toString();
						} catch (Throwable t) {
							t.printStackTrace();
						}

						// A pattern shorter than two characters, for example "suche/a", or one
						// that failed to decode, opens the plain search screen without a query.
						if ((pattern == null) || (pattern.length() < 2)) {
							forward = new Intent(this, ActivityDistributor.getDACByView(this, KlackViewEnum.search));
						} else {
							if (Application.isTabletApp(this)) {
								forward = new Intent(this, SearchActivityTablet.class);
							} else {
								forward = new Intent(this, SearchResultNGActivity.class);
							}

							forward.putExtra("searchAll", pattern);
						}
					}
				}
			}
		}

		if (forward == null) {
			if (getApplication() instanceof Application) {
				forward = ((Application) getApplication()).getStartupIntent();
			} else {
				forward = new Intent(this, ActivityDistributor.getDACByView(this, KlackViewEnum.program));
			}
		}

		// The startup intent may be null, in which case nothing is started and the activity just
		// finishes.
		if (forward != null) {
			if (!isInForeground()) {
				forward.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				forward.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			}

			// Every forwarded intent is marked as coming from an external link.
			forward.putExtra("fromExtern", true);

			startActivity(forward);
		}

		// The activity finishes unconditionally, so it never remains in the back stack.
		finish();
	}

	/**
	 * Returns false while the keyguard restricts input. Otherwise it looks for this process's pid
	 * in the running process list and returns true only if that entry has foreground importance;
	 * the scan stops at that entry.
	 */
	private boolean isInForeground() {
		final KeyguardManager kgm = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);

		if (!kgm.inKeyguardRestrictedInputMode()) {
			if (!PlatformVersion.isAtLeastLollipop()) {
				SystemClock.sleep(10);
			}

			final int myPid = android.os.Process.myPid();
			final ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
			final List<ActivityManager.RunningAppProcessInfo> procList = activityManager.getRunningAppProcesses();

			if (procList != null) {
				for (final ActivityManager.RunningAppProcessInfo mRunningProcess : procList) {
					if (mRunningProcess.pid == myPid) {
						if (mRunningProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
							return true;
						}

						break;
					}
				}
			}
		}

		return false;
	}

	@Override
	public void foo() {
	}

}
