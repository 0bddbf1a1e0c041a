/*
 * Shows program search results. onCreate builds the layout, wires the back and reset buttons and
 * then passes the launch intent to onNewIntent. onNewIntent sets the app-indexing title and URI,
 * hands the intent to the superclass and stores it with setIntent. onRefreshRasters runs the
 * search from that stored intent's extras, but only while aDataCurrentBroadcasts is null. The
 * outcome arrives through onEmptyResult, which shows a no-result text, or onBroadcastResult, which
 * can restore a saved scroll position once.
 */
package de.evlator.tvdirekt.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import de.evlator.ads.AdsFactory;
import de.evlator.gong.model.ChannelGroup;
import de.evlator.gong.model.KlackViewEnum;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.tvdirekt.model.session.Session;
import de.evlator.tvdirekt.ui.AbstractBroadcastView;
import de.evlator.tvdirekt.ui.ProgramBroadcastView;
import de.evlator.util.Helper;

import dalvodex.tvdirekt.R;

public class SearchResultNGActivity extends AbstractBroadcastActivity {
	private static final String APP_INDEXING_TAG = "suche";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setupLayout(R.layout.navigation_top_default, R.layout.navigation_top_search_result, -1, -1, -1, 0);
		setNavigationItemSelected(KlackViewEnum.search, true, true);

		View v = findViewById(R.id.navigation_button_back);
        if (v != null) {
            v.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onBackPressed(v);
                }
            });
        }

        v = findViewById(R.id.btn_reset_search);
        if (v != null) {
            v.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onResetSearchClicked(v);
                }
            });
        }

		setPrimaryTitle(R.string.searchResultHeader);

		// The raster view may be absent from the layout, so each use is null-checked; day headers
		// are switched on only when it is a ProgramBroadcastView.
		if (aRasterBroadcastView != null) {
			aRasterBroadcastView.setAdViewType(2);

			if (aRasterBroadcastView instanceof ProgramBroadcastView) {
				((ProgramBroadcastView)aRasterBroadcastView).setAddDayHeader(true);
			}
		}

		// Calling onNewIntent here sends the first launch and every later re-delivered intent
		// through the same indexing and storing steps.
		onNewIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		aGoogleApiTitle = "Programm Suche";

		// The URI is the base app URI plus the segment suche and, when searchAll is non-empty, one
		// more segment; searchAll "krimi" yields base/suche/krimi.
		final Uri.Builder aAppIndexingAppUri = getAppIndexingBaseAppUri(this).buildUpon().appendPath(APP_INDEXING_TAG);

		if (intent != null) {
			// Removing the fromExtern flag means later reads of this same intent no longer see it.
			if (intent.hasExtra("fromExtern")) {
				intent.removeExtra("fromExtern");
			}

			String searchAll = intent.getStringExtra("searchAll");

			if (searchAll != null && searchAll.length() > 0) {
				aAppIndexingAppUri.appendPath(searchAll);
            }
        }

        // A failed build is only logged, so aGoogleApiAppUrl keeps whatever value it had before.
        try {
            aGoogleApiAppUrl = aAppIndexingAppUri.build();
        }
        catch (UnsupportedOperationException e) {
            e.printStackTrace();
        }

		super.onNewIntent(intent);
		// Storing the intent makes the later getIntent calls in onRefreshRasters and
		// onBroadcastResult read these extras, not the ones from the original launch.
		setIntent(intent);
	}

	@Override
	public KlackViewEnum getCurrentKlackView() {
		return KlackViewEnum.search;
	}

	@Override
	protected void onRefreshRasters() {
		// The no-result text is hidden on every refresh; onEmptyResult shows it again when needed.
		findViewById(R.id.subframe_no_result).setVisibility(View.GONE);

		final Session session = getSession();

		if (aRasterBroadcastView != null && !AdsFactory.isEnabled()) {
			aRasterBroadcastView.clearAds();
		}

		// The query runs only while no result is cached, so later refreshes reuse the loaded
		// broadcasts instead of searching again.
		if (aDataCurrentBroadcasts == null) {
			final Intent intent = getIntent();
			String searchTitle = null;
			String searchDescription = null;
			String searchActor = null;
			String searchAll = null;

			// A criterion stays null when its extra is missing; present ones are passed through
			// Helper.mangleSearchString with false.
			if (intent.hasExtra("searchTitle")) {
				searchTitle = Helper.mangleSearchString(intent.getStringExtra("searchTitle"), false);
			}
			if (intent.hasExtra("searchDescription")) {
				searchDescription = Helper.mangleSearchString(intent.getStringExtra("searchDescription"), false);
			}
			if (intent.hasExtra("searchActor")) {
				searchActor = Helper.mangleSearchString(intent.getStringExtra("searchActor"), false);
			}
			if (intent.hasExtra("searchAll")) {
				searchAll = Helper.mangleSearchString(intent.getStringExtra("searchAll"), false);
			}

			// Without a searchChannelGroup extra, group id 0 is requested from the session.
			int channelGroupId = intent.getIntExtra("searchChannelGroup", 0);
			final ChannelGroup channelGroup = session.getCurrentChannelGroup(channelGroupId);

			// Milliseconds become whole seconds by truncating division; for example, 5999 ms gives
			// 5.
			aDataCurrentBroadcasts = BroadcastDataNG.obtainProgramBySearch((int)(System.currentTimeMillis() / 1000l), true, searchTitle, searchDescription, searchActor, searchAll, channelGroup.getChannels());
			if (aRasterBroadcastView != null) {
				aRasterBroadcastView.setData(aDataCurrentBroadcasts);
			}
		}
		
		trackPageView("Suchergebnis/");
	}

	@Override
	protected void onTrackRasters() {
		// not used
	}

	@Override
	protected void onEmptyResult() {
		super.onEmptyResult();

		TextView tv = (TextView)findViewById(R.id.subframe_no_result);
		tv.setVisibility(View.VISIBLE);
		tv.setText("Es wurden keine passenden Sendungen gefunden.");
	}

	@Override
	protected void onBroadcastResult() {
		super.onBroadcastResult();

		if (aRasterBroadcastView != null) {
			final Intent intent = getIntent();
			// Both extras are removed after being read, so the saved position is applied at most
			// once per intent, and only when recreate is true; -1 is passed as the x value.
			final boolean recreate = intent.getBooleanExtra("recreate", false);
			final int scrollY = intent.getIntExtra("scrollY", -1);
			intent.removeExtra("scrollY");
			intent.removeExtra("recreate");

			if (recreate) {
				aRasterBroadcastView.scrollToCoords(-1, scrollY);
			}
		}
	}

	@Override
	public void onBroadcastClicked(BroadcastNG bc, AbstractBroadcastView.BroadcastMarker marker) {
		// Details open only when testTimeRemoteUsable accepts the broadcast time, and the whole
		// result set is passed along with the id.
		if (testTimeRemoteUsable(bc.time)) {
			ProgramDetailActivity.startActivity(this, bc.id, aDataCurrentBroadcasts);
		}
	}

	public void onResetSearchClicked(View view) {
		// Any search extras on the new intent are removed so the search page opens without the
		// previous criteria.
		final Intent intent = createIntent(this, SearchActivity.class);
		intent.removeExtra("searchTitle");
		intent.removeExtra("searchDescription");
		intent.removeExtra("searchActor");
		intent.removeExtra("searchChannelGroup");
		intent.removeExtra("searchUser");
		intent.removeExtra("searchAll");
		startActivity(intent);
	}

	@Override
	protected int getMainFrameLayoutId() {
		return R.layout.mainframe_program;
	}
}
