/*
 * Shows the result page for one repetition id in a web view: the static startActivity puts the id
 * on the intent, onCreate builds the navigation and URL-frame layout, and onRefresh turns the id
 * into a URL and loads it.
 */
package de.evlator.tvdirekt.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import de.evlator.gong.ui.WebView;

import dalvodex.tvdirekt.R;

public class RepetitionActivity extends AbstractURLActivity {
	
	private static final String EXTRA_REPETITION_ID = "repetitionId";
	
	public static void startActivity(Context aContext, long paramId) {
		Intent intent = createIntent(aContext, RepetitionActivity.class);
		intent.putExtra(EXTRA_REPETITION_ID, paramId);
		aContext.startActivity(intent);
	}
	
	
	// android.app.Activity
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	setupLayout(R.layout.navigation_top_default, R.layout.navigation_top_repetition, -1, -1, -1, R.layout.mainframe_url);
		setNavigationItemSelected(getCurrentKlackView(), true, true);
		setPrimaryTitle("Gefundene Sendungen");
	}
    
    public void onRefresh() {
    	// The id is read before super.onRefresh; the default -1 marks a missing extra, and then
    	// nothing is loaded or tracked.
    	long paramId = getIntent().getLongExtra(EXTRA_REPETITION_ID, -1);
    	super.onRefresh();
    	if (paramId != -1) {
    		final View view = findViewById(de.gong.base.R.id.mainframe);
    		// The id is formatted into the repetition URI resource, that goes into the URL format
    		// resource, and addSubscriptionHint adjusts the result before it is loaded.
    		WebView.loadUrl(view, addSubscriptionHint(Uri.parse(getString(de.gong.base.R.string.user_agent_url_format, getString(de.gong.base.R.string.user_agent_uri_repetition, Long.valueOf(paramId)))).buildUpon()).toString());
    		trackPageView("Repetition/" + paramId);
    	}
    }

}
