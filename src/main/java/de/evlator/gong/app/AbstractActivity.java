/*
 * Gives activities a merged refresh on the main thread: onResume runs onRefresh at once and drops
 * any pending request, and doRefresh posts at most one runnable until it has run. The session's
 * observer is registered only between onResume and onPause, and its changes become doRefresh calls
 * while resumed.
 */
package de.evlator.gong.app;

import android.os.Handler;
import android.os.Looper;

import de.evlator.gong.model.session.AbstractSession;

/**
 * Activity base that refreshes its content: onRefresh runs on each resume, and doRefresh asks for
 * one more run on the main thread (requests while one is pending are merged). While the session's
 * channel or genre data change, the activity refreshes too.
 */
public abstract class AbstractActivity extends AnalyticsActivity {

	private final Handler aHandler = new Handler(Looper.getMainLooper());
	private boolean aRefreshPending;
	private boolean aResumed;

	private final Runnable aRefreshRunnable = new Runnable() {
		@Override
		public void run() {
			// Cleared before onRefresh, so a doRefresh made inside it posts a fresh run.
			aRefreshPending = false;
			if (!isFinishing()) {
				onRefresh();
			}
		}
	};

	private final android.database.DataSetObserver aSessionObserver = new android.database.DataSetObserver() {
		@Override
		public void onChanged() {
			// Ignores a change that arrives after onPause.
			if (aResumed) {
				onAsyncDataLoaded();
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		aResumed = true;
		final AbstractSession session = AbstractSession.getInstance();
		if (session != null) {
			session.aChannelsObservable.registerObserver(aSessionObserver);
		}
		// A pending request is dropped because onRefresh runs right here.
		aHandler.removeCallbacks(aRefreshRunnable);
		aRefreshPending = false;
		onRefresh();
	}

	@Override
	protected void onPause() {
		aResumed = false;
		final AbstractSession session = AbstractSession.getInstance();
		if (session != null) {
			try {
				session.aChannelsObservable.unregisterObserver(aSessionObserver);
			}
			catch (final IllegalStateException e) {
				// was not registered
			}
		}
		super.onPause();
	}

	/** Brings the content up to date; runs on the main thread. */
	public void onRefresh() {
	}

	/** Data loaded in the background arrived: the content is refreshed. */
	public void onAsyncDataLoaded() {
		doRefresh();
	}

	/** Asks for an onRefresh on the main thread; merged with one already pending. */
	public void doRefresh() {
		if (!aRefreshPending) {
			aRefreshPending = true;
			aHandler.post(aRefreshRunnable);
		}
	}

	/** Whether an onRefresh is pending. */
	public boolean isRefreshing() {
		return aRefreshPending;
	}
}
