/*
 * Phone search form: three text fields and a channel-group selector are kept in sync with extras
 * on the activity's own intent, under the key constants declared in SearchActivityTablet. onSearch
 * copies the fields into those extras and validates them. It then either loads a search URL into
 * an embedded web view or, when the layout has none, opens SearchResultNGActivity. The reset
 * button clears the extras, and doUpdateFields copies the emptied values back into the views, so
 * the intent holds the current query.
 */
package de.evlator.tvdirekt.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.TextView;

import de.evlator.gong.model.KlackViewEnum;
import de.evlator.gong.model.session.AbstractItemAdapter;
import de.evlator.gong.ui.WebView;
import de.evlator.ui.util.SoftInputUtil;
import de.evlator.util.Helper;

import dalvodex.tvdirekt.R;

public class SearchActivity extends AbstractPhoneKlackActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	setupLayout(R.layout.navigation_top_default, R.layout.navigation_top_search, -1, -1, -1, R.layout.mainframe_search);
		setNavigationItemSelected(KlackViewEnum.search, true, true);
		setPrimaryTitle(R.string.searchHeader);
		AdapterView groups = (AdapterView) findViewById(R.id.searchChannelGroup);
		// The adapter is set only when none is attached yet, so a selector that already has one
		// keeps it.
		if (groups.getAdapter() == null) groups.setAdapter(getSession().getCurrentAllChannelGroupAdapter());
		// Must run after the adapter is set, because doUpdateFields casts the adapter to
		// AbstractItemAdapter to find the selected position.
		doUpdateFields();
		View v = findViewById(R.id.searchTitle);
		if (v != null) {
			v.requestFocus();
		}
		v = findViewById(R.id.btn_reset_search);
		if (v != null) {
        	v.setOnClickListener(new View.OnClickListener() {
				public void onClick(View paramView) {
					onResetSearchClicked(paramView);
				}
            });
		}
		v = findViewById(R.id.searchSubmit);
		if (v != null) {
        	v.setOnClickListener(new View.OnClickListener() {
				public void onClick(View paramView) {
					onSearch(paramView);
				}
            });
		}
	}
	
	public KlackViewEnum getCurrentKlackView() {
		return KlackViewEnum.search;
	}
	
	/**
	 * Extras are written before validation, so text that fails the checks still stays in the
	 * intent; an empty field removes its extra rather than storing an empty string.
	 */
	public void onSearch(View paramView) {
		Intent intent = getIntent();
		String searchTitle = ((TextView)findViewById(R.id.searchTitle)).getText().toString();
		String searchDescription = ((TextView)findViewById(R.id.searchDescription)).getText().toString();
		String searchActor = ((TextView)findViewById(R.id.searchActor)).getText().toString();
		
		// Update intent
		if (searchTitle.length() > 0) {
			intent.putExtra(SearchActivityTablet.EXTRA_SEARCH_TITLE, searchTitle);
		}
		else {
			intent.removeExtra(SearchActivityTablet.EXTRA_SEARCH_TITLE);
		}
		if (searchDescription.length() > 0) {
			intent.putExtra(SearchActivityTablet.EXTRA_SEARCH_DESCRIPTION, searchDescription);
		}
		else {
			intent.removeExtra(SearchActivityTablet.EXTRA_SEARCH_DESCRIPTION);
		}
		if (searchActor.length() > 0) {
			intent.putExtra(SearchActivityTablet.EXTRA_SEARCH_ACTOR, searchActor);
		}
		else {
			intent.removeExtra(SearchActivityTablet.EXTRA_SEARCH_ACTOR);
		}
		if (getSession().isCurrentUserChannelGroups()) {
			intent.putExtra(SearchActivityTablet.EXTRA_SEARCH_USER, true);
		}
		else {
			intent.removeExtra(SearchActivityTablet.EXTRA_SEARCH_USER);
		}
		// Delete special EXTRA fields
		intent.removeExtra(SearchActivityTablet.EXTRA_SEARCH_ALL);

		AdapterView channelGroups = (AdapterView) findViewById(R.id.searchChannelGroup);
		// The selected item id is narrowed to int and later sent as the stationType URL parameter.
		intent.putExtra(SearchActivityTablet.EXTRA_SEARCH_CHANNELGROUP, (int) channelGroups.getSelectedItemId());
		
		// Validate
		String titleValidate = Helper.mangleSearchString(searchTitle, false);
		String descriptionValidate = Helper.mangleSearchString(searchDescription, false);
		String actorValidate = Helper.mangleSearchString(searchActor, false);
		
		// At least one field must be filled; each filled field needs two chars besides wildcards and spaces
		if (titleValidate == null && descriptionValidate == null && actorValidate == null) {
			setShortMessage("Mindestens ein Suchfeld muss ausgef\u00fcllt sein.");
			return;
		}
		// Example: a mangled title "a *" has length 3; removing one '*' and one space leaves 1,
		// below the minimum, so the title is rejected.
		if (titleValidate != null && (titleValidate.length() - Helper.countCharIn(titleValidate, '*') - Helper.countCharIn(titleValidate, ' ') < MIN_SEARCH_TEXT_LENGTH)) {
			setShortMessage("Titel muss mindestens zwei Zeichen beinhalten.");
			return;
		}
		if (descriptionValidate != null && (descriptionValidate.length() - Helper.countCharIn(descriptionValidate, '*') - Helper.countCharIn(descriptionValidate, ' ') < MIN_SEARCH_TEXT_LENGTH)) {
			setShortMessage("Beschreibung muss mindestens zwei Zeichen beinhalten.");
			return;
		}
		if (actorValidate != null && (actorValidate.length() - Helper.countCharIn(actorValidate, '*') - Helper.countCharIn(actorValidate, ' ') < MIN_SEARCH_TEXT_LENGTH)) {
			setShortMessage("Schauspieler muss mindestens zwei Zeichen beinhalten.");
			return;
		}
		
		// Hide keyboard and toggle activity
		SoftInputUtil.hideSoftKeyboardRecursive(getOnScreen(R.layout.mainframe_search));
		
		// A layout with an embedded results web view shows results inline; otherwise a separate
		// result activity is started.
		View view = findViewById(R.id.webview_search_results);
		if (view != null) {
			// Each parameter is appended with a leading '&', and substring(1) cuts the first one
			// off when the query is joined to the base URL.
			StringBuilder uri = new StringBuilder();
			if (intent.hasExtra(SearchActivityTablet.EXTRA_SEARCH_TITLE)) {
				String searchTitle1 = Helper.mangleSearchString(intent.getStringExtra(SearchActivityTablet.EXTRA_SEARCH_TITLE), false);
				// The stored extra is mangled again, the same way as in validation.
				if (searchTitle1.length() > 0) {
					uri.append("&title=").append(Uri.encode(searchTitle1));
				}
			}
			if (intent.hasExtra(SearchActivityTablet.EXTRA_SEARCH_DESCRIPTION)) {
				String searchDescription1 = Helper.mangleSearchString(intent.getStringExtra(SearchActivityTablet.EXTRA_SEARCH_DESCRIPTION), false);
				if (searchDescription1.length() > 0) {
					uri.append("&longText=").append(Uri.encode(searchDescription1));
				}
			}
			if (intent.hasExtra(SearchActivityTablet.EXTRA_SEARCH_ACTOR)) {
				String searchActor1 = Helper.mangleSearchString(intent.getStringExtra(SearchActivityTablet.EXTRA_SEARCH_ACTOR), false);
				if (searchActor1.length() > 0) {
					uri.append("&person=").append(Uri.encode(searchActor1));
				}
			}
			// userStations and stationType are added only if at least one text parameter was
			// appended, so a form with no usable text loads about:blank instead.
			if (uri.length() > 0) {
				uri.append("&userStations=").append(intent.getBooleanExtra(SearchActivityTablet.EXTRA_SEARCH_USER, false) ? 1 : 0);
				if (intent.hasExtra(SearchActivityTablet.EXTRA_SEARCH_CHANNELGROUP)) {
					uri.append("&stationType=").append(intent.getIntExtra(SearchActivityTablet.EXTRA_SEARCH_CHANNELGROUP, 0));
				}
				StringBuilder sb = new StringBuilder(getString(de.gong.base.R.string.user_agent_url_format, getString(de.gong.base.R.string.user_agent_uri_search)));
				// Joins with '&' if the formatted base URL already has a query, else with '?'.
				// Example: title "ab", no user groups and group 3 give
				// ...?title=ab&userStations=0&stationType=3&search=suchen.
				sb.append((sb.indexOf("?") != -1) ? '&' : '?').append(uri.substring(1));
				sb.append("&search=suchen");
				WebView.loadUrl(view, sb.toString());
			}
			else {
				WebView.loadUrl(view, "about:blank");
			}
		}
		else {
			startActivity(createIntent(this, SearchResultNGActivity.class));
		}
	}

	/**
	 * After the mode switch the stored group is forgotten and the selector moves to the position
	 * of item id 0, which is also what doUpdateFields selects when no group extra exists.
	 */
	public void onChannelGroupModeChanged(CompoundButton aButton, boolean aChecked, boolean aInit) {
		super.onChannelGroupModeChanged(aButton, aChecked, aInit);
		getIntent().removeExtra(SearchActivityTablet.EXTRA_SEARCH_CHANNELGROUP);
		AdapterView channelGroups = (AdapterView) findViewById(R.id.searchChannelGroup);
		channelGroups.setSelection(((AbstractItemAdapter) channelGroups.getAdapter()).getItemPosition(0L));
	}
	
	/**
	 * Clears every search extra; doUpdateFields then writes the empty values into the form and
	 * selects group id 0.
	 */
	public void onResetSearchClicked(View paramView) {
		Intent intent = getIntent();
		intent.removeExtra(SearchActivityTablet.EXTRA_SEARCH_TITLE);
		intent.removeExtra(SearchActivityTablet.EXTRA_SEARCH_DESCRIPTION);
		intent.removeExtra(SearchActivityTablet.EXTRA_SEARCH_ACTOR);
		intent.removeExtra(SearchActivityTablet.EXTRA_SEARCH_CHANNELGROUP);
		intent.removeExtra(SearchActivityTablet.EXTRA_SEARCH_USER);
		intent.removeExtra(SearchActivityTablet.EXTRA_SEARCH_ALL);
		doUpdateFields();
    }
	
	/**
	 * Copies the intent extras into the views, reading a missing extra as an empty string and
	 * setting a view only when its text differs. Unlike the tablet version it does not null-check
	 * the views, so all four must exist in the current layout.
	 */
	private void doUpdateFields() {
		Intent localIntent = getIntent();

		TextView titleText = (TextView) findViewById(R.id.searchTitle);
		String t = Helper.selectNotNull(localIntent.getStringExtra(SearchActivityTablet.EXTRA_SEARCH_TITLE), "");
		if (!t.equals(Helper.selectNotNull(titleText.getText(), "").toString())) {
			titleText.setText(t);
		}
		
		TextView descriptionText = (TextView) findViewById(R.id.searchDescription);
		t = Helper.selectNotNull(localIntent.getStringExtra(SearchActivityTablet.EXTRA_SEARCH_DESCRIPTION), "");
		if (!t.equals(Helper.selectNotNull(descriptionText.getText(), "").toString())) {
			descriptionText.setText(t);
		}
		
		TextView actorText = (TextView) findViewById(R.id.searchActor);
		t = Helper.selectNotNull(localIntent.getStringExtra(SearchActivityTablet.EXTRA_SEARCH_ACTOR), "");
		if (!t.equals(Helper.selectNotNull(actorText.getText(), "").toString())) {
			actorText.setText(t);
		}

		AbstractItemAdapter channelGroupAdapter = (AbstractItemAdapter) ((AdapterView) findViewById(R.id.searchChannelGroup)).getAdapter();
		((AdapterView) findViewById(R.id.searchChannelGroup)).setSelection(channelGroupAdapter.getItemPosition(localIntent.getIntExtra(SearchActivityTablet.EXTRA_SEARCH_CHANNELGROUP, 0)));
	}
	
	public void onRefresh() {
		super.onRefresh();
		trackPageView("Suche/");
	}
	
}
