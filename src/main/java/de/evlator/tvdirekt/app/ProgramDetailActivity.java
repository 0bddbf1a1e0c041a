/*
 * Shows a pager of broadcast details reached by a broadcast id, optionally reusing an already
 * loaded BroadcastDataNG passed through the intent. onCreate builds the layout and wires the back
 * and TV-planner buttons, then passes the launch intent to onNewIntent, which builds the details
 * app-indexing URI and drops the "fromExtern" marker. onRefreshData loads data only once,
 * bumpPosition shows the watch-list button for upcoming broadcasts, and startActivity is the entry
 * point that fills the expected extras.
 */
package de.evlator.tvdirekt.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import de.evlator.epg.organizer.WatchItemManager;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.httpx.HttpClient;
import de.evlator.tvdirekt.model.AbstractDetailsNGAdapter;
import de.evlator.tvdirekt.model.ProgramDetailsNGNewAdapter;

import dalvodex.tvdirekt.R;

public class ProgramDetailActivity extends AbstractDetailNGActivity {

	/*--------------------------------------------------------------------------------------*/
	// APPLICATION INDEXING


	private static final String APP_INDEXING_TAG = "details";


	/*--------------------------------------------------------------------------------------*/
	// INTENT-EXTRAS


	public static final String EXTRA_DETAILS_ID            = "id";
	private static final String EXTRA_DETAILS_BROADCAST_DATA = "broadcastData";


	/*--------------------------------------------------------------------------------------*/
	// NG - CONSTRUCTOR


	@Override
	protected void onCreate(Bundle inSavedInstanceState) {
		super.onCreate(inSavedInstanceState);

		setupLayout(R.layout.navigation_top_default, R.layout.navigation_top_details, -1, -1, -1, R.layout.mainframe_detailview);
		setNavigationItemSelected(getCurrentKlackView(), true, true);

		View tViewButton = findViewById(R.id.navigation_button_back);
		if (tViewButton != null) {
			tViewButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBackPressed(v);
				}
			});
		}

		tViewButton = findViewById(R.id.navigation_button_tvplaner);
		if (tViewButton != null) {
			tViewButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onTVPlanerClicked(v);
				}
			});
		}

        // The launching intent does not arrive through onNewIntent on its own, so it is passed
        // there directly to set the indexing fields.
        onNewIntent(getIntent());
	}


    @Override
	protected void onNewIntent(Intent inIntent) {
        aGoogleApiTitle = "SendungsDetail";
        final Uri.Builder tBuilder = getAppIndexingBaseAppUri(this).buildUpon().appendPath(APP_INDEXING_TAG);


	    if (inIntent != null) {
            // Make Activity indexable by Google
            final long tIntentDetailsId = inIntent.getLongExtra(EXTRA_DETAILS_ID, -1);
            // A missing id (-1) leaves the URI at the bare details path.
            if (tIntentDetailsId != -1) {
                tBuilder.appendPath(String.valueOf(tIntentDetailsId));
            }

            if (inIntent.hasExtra("fromExtern")) {
				// nachdem genutzt ist es weg.
				inIntent.removeExtra("fromExtern");
			}
		}

        // build app-indexing url
        try {
            aGoogleApiAppUrl = tBuilder.build();
        } catch (UnsupportedOperationException e) {
            e.printStackTrace();
        }


		super.onNewIntent(inIntent);
		setIntent(inIntent);
	}


	@Override
	protected ProgramDetailsNGNewAdapter createDetailsAdapter(long... inIds) {
		return new ProgramDetailsNGNewAdapter(8, inIds);
	}


	@Override
	protected void onRefreshData() {
		// Loads only when no data is held yet. The parcelable extra is absent, and so null, when
		// startActivity received no data, and the id is then -1 if no id extra was set.
		if (aData == null) {
			// zuerst versuchen wir die daten-instanz aus dem intent zu bekommen
			final BroadcastDataNG tExisting = getIntent().getParcelableExtra(EXTRA_DETAILS_BROADCAST_DATA);
			setData(getIntent().getLongExtra(EXTRA_DETAILS_ID, -1), tExisting);
		}
	}


	@Override
	public void onDetailPageSelected(AdapterView<?> inParent, View inView, int inPosition, long inId) {
		super.onDetailPageSelected(inParent, inView, inPosition, inId);

		// Only a real selected row is tracked, as "Details/<id>".
		if (inId != AdapterView.INVALID_ROW_ID) {
			trackPageView("Details/" + inId);
		}
	}


	@Override
	protected void bumpPosition(AdapterView<?> inParent) {
		final View tPlaner = findViewById(R.id.navigation_button_tvplaner);

		final long tId = inParent.getSelectedItemId();
		final AbstractDetailsNGAdapter.AbstractDetailHolder tHolder = (tId != AdapterView.INVALID_ROW_ID) ? aAdapter.getDetailHolder(inParent.getSelectedView()) : null;
		final BroadcastNG tBroadcast = (tHolder != null) ? tHolder.getBroadcast() : null;

		// The planner button is visible only for a valid selection whose broadcast starts after
		// the server time in seconds. For example, time 1000 against server time 999500 ms (999 s)
		// shows it, while an equal or earlier time hides it.
		if ((tId != AdapterView.INVALID_ROW_ID) && (tBroadcast != null) && (tBroadcast.time > (int) (HttpClient.getServerTime() / 1000))) {
			if (tPlaner instanceof TextView) {
				// Text buttons show "Gemerkt" or "Merken"; other button views only reflect the
				// watch-list state through their selected flag.
				if (WatchItemManager.hasItem(tId)) {
					((TextView) tPlaner).setText("Gemerkt");
					tPlaner.setSelected(true);
				} else {
					((TextView) tPlaner).setText("Merken");
					tPlaner.setSelected(false);
				}
			} else {
				tPlaner.setSelected(WatchItemManager.hasItem(tId));
			}
			tPlaner.setVisibility(View.VISIBLE);
		} else {
			tPlaner.setVisibility(View.INVISIBLE);
		}
	}


	/**
	 * Fills the id and, only when given, the preloaded data, which onRefreshData reads back under
	 * the same keys.
	 */
	public static void startActivity(Context inActivity, long inId, BroadcastDataNG inData) {
		final Intent tIntent = createIntent(inActivity, ProgramDetailActivity.class);
		tIntent.putExtra(ProgramDetailActivity.EXTRA_DETAILS_ID, inId);
		if (inData != null) {
			tIntent.putExtra(ProgramDetailActivity.EXTRA_DETAILS_BROADCAST_DATA, inData);
		}

		inActivity.startActivity(tIntent);
	}
}
