// Stand-in for Firebase App Indexing (play-services-appindexing), which Maven Central does not serve: only the members this app calls.
// The indexing service is not rebuilt: its API has no client, so GoogleApiClient.connect() fails (the app logs that), and
// start/end report nothing.
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public final class AppIndex {

	/** Accepted by GoogleApiClient.Builder.addApi; building its client throws (the platform's default), as without the service. */
	public static final Api<Api.ApiOptions.NoOptions> API = new Api<>("AppIndex.API",
		new Api.AbstractClientBuilder<Api.Client, Api.ApiOptions.NoOptions>() {
		}, new Api.ClientKey<>());

	public static final AppIndexApi AppIndexApi = new AppIndexApi() {
		@Override
		public void start(final GoogleApiClient pClient, final Action pAction) {
		}

		@Override
		public void end(final GoogleApiClient pClient, final Action pAction) {
		}
	};

	private AppIndex() {
	}

	/** Reports the start and end of a user action to the index. */
	public interface AppIndexApi {

		void start(GoogleApiClient pClient, Action pAction);

		void end(GoogleApiClient pClient, Action pAction);
	}
}
