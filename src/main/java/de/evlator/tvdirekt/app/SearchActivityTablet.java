/*
 * Tablet search screen: a broadcast raster is filled by a search query whose terms live as extras
 * on the activity's intent, under keys that SearchActivity also uses. The search form sits in a
 * collapsible more frame. onSearch copies the form into the extras, validates them and calls
 * doRefresh. onRefreshRasters compares the extras with the current BroadcastDataNG and replaces it
 * with a new search result when anything changed. A listener on that data shows loading errors or
 * an empty-result notice in a message panel, and onNewIntent builds the app indexing URL for the
 * screen.
 */
package de.evlator.tvdirekt.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import de.evlator.ads.AdsFactory;
import de.evlator.gong.model.KlackViewEnum;
import de.evlator.gong.model.broadcast.BroadcastChannelNG;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.broadcast.BroadcastDataNGAdapter;
import de.evlator.gong.model.broadcast.IBroadcastDataNGListener;
import de.evlator.gong.model.session.AbstractItemAdapter;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.tvdirekt.model.session.Session;
import de.evlator.ui.util.SoftInputUtil;
import de.evlator.ui.util.ViewUtil;
import de.evlator.util.Helper;

import dalvodex.tvdirekt.R;

import java.util.Arrays;

public class SearchActivityTablet extends AbstractBroadcastActivityTablet {

	private static final String APP_INDEXING_TAG = "suche";
	
    /**
     * Package-private so SearchActivity shares the same intent keys; EXTRA_SEARCH_ALL holds one
     * free-text term that the form methods here only ever remove.
     */
    static final String EXTRA_SEARCH_TITLE = "searchTitle";
    static final String EXTRA_SEARCH_DESCRIPTION = "searchDescription";
    static final String EXTRA_SEARCH_ACTOR = "searchActor";
    static final String EXTRA_SEARCH_CHANNELGROUP = "searchChannelGroup";
    static final String EXTRA_SEARCH_USER = "searchUser";
    static final String EXTRA_SEARCH_ALL = "searchAll";
    
	/**
	 * Minimum count of characters other than '*' and space in each filled search field.
	 */
	static final int MIN_SEARCH_TEXT_LENGTH = 2;

	/**
	 * Attached to each BroadcastDataNG this activity obtains. Start and a non-empty result hide
	 * the message panel; an empty result or a failure shows text, with a default text when the
	 * failure message is empty.
	 */
	private IBroadcastDataNGListener aSearchDataListener = new BroadcastDataNGAdapter() {
		
		@Override
		public void onBroadcastDataFailed(BroadcastDataNG aData, String aMessage, int aCode) {
			updateMessage(Helper.selectNotEmpty(aMessage, "Es ist ein Fehler beim Laden der Sucheergebnisse aufgetreten."));
		}
		
		@Override
		public void onBroadcastDataDone(BroadcastDataNG aData) {
			if (aData.rows.length == 0) {
				updateMessage("Es wurden keine Suchergebnisse gefunden.");
			}
			else {
				updateMessage(null);
			}
		}
		
		@Override
		public void onBroadcastDataStart(BroadcastDataNG aData) {
			updateMessage(null);
		}
		
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The channel-group and date-time selection labels of the base layout are hidden, in both
		// their plain and Port variants.
		findViewById(R.id.textChannelGroupSelected).setVisibility(View.INVISIBLE);
		findViewById(R.id.textChannelGroupSelectedPort).setVisibility(View.INVISIBLE);
		findViewById(R.id.textDateTimeSelected).setVisibility(View.INVISIBLE);
		findViewById(R.id.textDateTimeSelectedPort).setVisibility(View.INVISIBLE);
		
		View v = findViewById(R.id.buttonSearchReset);
		if (v != null) {
			v.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onSearchReset(v);
				}
			});
			v.setVisibility(View.VISIBLE);
		}
		v = findViewById(R.id.buttonSearchResetPort);
		if (v != null) {
			v.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onSearchReset(v);
				}
			});
			v.setVisibility(View.VISIBLE);
		}
		
		// When isLargeOnly is false, the search form is inflated and shown right away.
		if (!isLargeOnly()) {
			showMoreFrameContent(inflateMoreFrameContent(R.id.subframe_search, R.layout.subframe_search));
		}
		
		if (aRasterBroadcastView != null) {
			aRasterBroadcastView.setAdViewType(2);
		}
		onNewIntent(getIntent());
	}
	
	/**
	 * Once the base class has shown the content, wires the submit button, attaches the full
	 * channel-group adapter if none is set and fills the form from the intent. Returns false
	 * without touching the form when the base class did not show the content.
	 */
	boolean showMoreFrameContent(View aContent) {
		if (super.showMoreFrameContent(aContent)) {
			View v = findViewById(R.id.searchSubmit);
			if (v != null) {
				v.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						onSearch(v);
					}
				});
			}
			final AdapterView groups = (AdapterView) findViewById(R.id.searchChhannelGroup);
			if (groups != null && groups.getAdapter() == null) groups.setAdapter(Session.getInstance().getCurrentAllChannelGroupAdapter());
			doUpdateFields();
			return true;
		}
		return false;
	}
	
	protected void onNewIntent(Intent intent) {
		aGoogleApiTitle = "Programm Suche";
		Uri.Builder appUrl = getAppIndexingBaseAppUri(this).buildUpon().appendPath(APP_INDEXING_TAG);
		// The fromExtern flag is removed once used, so handling the same intent again does not
		// append the search term a second time.
		if (intent != null && intent.hasExtra("fromExtern")) {
			intent.removeExtra("fromExtern");
			String tv = intent.getStringExtra(EXTRA_SEARCH_ALL);
			if (tv != null && tv.length() > 0) {
				appUrl.appendPath(tv);
			}
		}
		// If building the URI throws, the stack trace is printed and aGoogleApiAppUrl keeps its
		// previous value.
		try {
			aGoogleApiAppUrl = appUrl.build();
		}
		catch (UnsupportedOperationException e) {
			e.printStackTrace();
		}
		super.onNewIntent(intent);
		// Stores the intent so that getIntent in the refresh and search methods reads the new
		// extras.
		setIntent(intent);
	}
	
	/**
	 * Rebuilds the query from the intent and reuses the current data only if it matches on local
	 * day, all four search terms and the channel list. Any mismatch detaches the listener and
	 * drops the data, so a new search is obtained below.
	 */
	protected void onRefreshRasters() {
		final Intent intent = getIntent();
		int time = intent.getIntExtra("time", -1);
		// Example: a current time of 125 seconds becomes 125 - 125 % 60 = 120.
		if (time == -1) {
			time = (int)(System.currentTimeMillis() / 1000L);
			time -= time % 60; // round down to full minute
		}
		// -1 means no group was chosen; it is replaced by the current channel group id before use.
		int channelGroupId = getIntent().getIntExtra(EXTRA_SEARCH_CHANNELGROUP, -1);
		// A term is null when its extra is absent; a present one is mangled as in onSearch and
		// passed through Helper.selectNotEmpty before comparison.
		String searchTitle = intent.hasExtra(EXTRA_SEARCH_TITLE) ?
				Helper.selectNotEmpty(Helper.mangleSearchString(intent.getStringExtra(EXTRA_SEARCH_TITLE), false)) : null;
		String searchDescription = intent.hasExtra(EXTRA_SEARCH_DESCRIPTION) ?
				Helper.selectNotEmpty(Helper.mangleSearchString(intent.getStringExtra(EXTRA_SEARCH_DESCRIPTION), false)) : null;
		String searchActor = intent.hasExtra(EXTRA_SEARCH_ACTOR) ?
				Helper.selectNotEmpty(Helper.mangleSearchString(intent.getStringExtra(EXTRA_SEARCH_ACTOR), false)) : null;
		String searchAll = intent.hasExtra(EXTRA_SEARCH_ALL) ?
				Helper.selectNotEmpty(Helper.mangleSearchString(intent.getStringExtra(EXTRA_SEARCH_ALL), false)) : null;
		if (aDataCurrentBroadcasts != null) {
			if (channelGroupId == -1) channelGroupId = getCurrentChannelGroup().getId();
			if (!aDataCurrentBroadcasts.isSameLocalDay(time) ||
					!TextUtils.equals(aDataCurrentBroadcasts.searchTitle, searchTitle) ||
					!TextUtils.equals(aDataCurrentBroadcasts.searchText, searchDescription) ||
					!TextUtils.equals(aDataCurrentBroadcasts.searchPerson, searchActor) ||
					!TextUtils.equals(aDataCurrentBroadcasts.searchAll, searchAll) ||
					!Arrays.equals(AbstractSession.getInstance().getCurrentChannelGroup(channelGroupId).getChannels(), aDataCurrentBroadcasts.inChannelIds)) {
				aDataCurrentBroadcasts.removeListener(aSearchDataListener);
				aDataCurrentBroadcasts = null;
			}
		}
		// With ads disabled, ads already placed in the raster are cleared on every refresh.
		if (aRasterBroadcastView != null && !AdsFactory.isEnabled()) {
			aRasterBroadcastView.clearAds();
		}
		// Reached on the first refresh or after a mismatch above. Both raster views get the new
		// data, even when it is null, but the listener is attached only to a non-null result.
		if (aDataCurrentBroadcasts == null) {
			AdsFactory.regenerate();
			if (channelGroupId == -1) channelGroupId = getCurrentChannelGroup().getId();
			aDataCurrentBroadcasts = BroadcastDataNG.obtainProgramBySearch(time, false, searchTitle, searchDescription, searchActor, searchAll, AbstractSession.getInstance().getCurrentChannelGroup(channelGroupId).getChannels());
			if (aDataCurrentBroadcasts != null) {
				aDataCurrentBroadcasts.addListener(aSearchDataListener);
			}
			if (aRasterBroadcastView != null) {
				aRasterBroadcastView.setData(aDataCurrentBroadcasts);
			}
			if (aRasterChannelView != null) {
				aRasterChannelView.setData(aDataCurrentBroadcasts);
			}
		}
	}

	protected int getMainFrameLayoutId() {
		return R.layout.mainframe_search;
	}

	/**
	 * Tracks "Suchergebnis" when a title, description or actor extra exists; a query held only in
	 * EXTRA_SEARCH_ALL is tracked as "Suche".
	 */
	protected void onTrackRasters() {
		final Intent intent = getIntent();
		trackCurrentPageView(intent != null && (intent.hasExtra(EXTRA_SEARCH_TITLE) || intent.hasExtra(EXTRA_SEARCH_DESCRIPTION) || intent.hasExtra(EXTRA_SEARCH_ACTOR)) ?
				"Suchergebnis" : "Suche");
	}

	public KlackViewEnum getCurrentKlackView() {
		return KlackViewEnum.search;
	}

	/**
	 * Performs the same intent update and validation as the phone SearchActivity, but reads the
	 * fields from the more-frame content. After validation the raster is refreshed and, when
	 * isLargeOnly, the form frame is closed.
	 */
	public void onSearch(View paramView) {
		View moreFrameContent = getMoreFrameContent();
		Intent intent = getIntent();
		String searchTitle = ((TextView)moreFrameContent.findViewById(R.id.searchTitle)).getText().toString();
		String searchDescription = ((TextView)moreFrameContent.findViewById(R.id.searchDescription)).getText().toString();
		String searchActor = ((TextView)moreFrameContent.findViewById(R.id.searchActor)).getText().toString();
		
		// Update intent
		if (searchTitle.length() > 0) {
			intent.putExtra(EXTRA_SEARCH_TITLE, searchTitle);
		}
		else {
			intent.removeExtra(EXTRA_SEARCH_TITLE);
		}
		if (searchDescription.length() > 0) {
			intent.putExtra(EXTRA_SEARCH_DESCRIPTION, searchDescription);
		}
		else {
			intent.removeExtra(EXTRA_SEARCH_DESCRIPTION);
		}
		if (searchActor.length() > 0) {
			intent.putExtra(EXTRA_SEARCH_ACTOR, searchActor);
		}
		else {
			intent.removeExtra(EXTRA_SEARCH_ACTOR);
		}
		if (AbstractSession.getInstance().isCurrentUserChannelGroups()) {
			intent.putExtra(EXTRA_SEARCH_USER, true);
		}
		else {
			intent.removeExtra(EXTRA_SEARCH_USER);
		}
		// Delete special EXTRA fields
		intent.removeExtra(EXTRA_SEARCH_ALL);
		AdapterView channelGroups = (AdapterView) moreFrameContent.findViewById(R.id.searchChhannelGroup);
		intent.putExtra(EXTRA_SEARCH_CHANNELGROUP, (int) channelGroups.getSelectedItemId());
		
		// Validate
		String titleValidate = Helper.mangleSearchString(searchTitle, false);
		String descriptionValidate = Helper.mangleSearchString(searchDescription, false);
		String actorValidate = Helper.mangleSearchString(searchActor, false);
		// A null mangled value counts as an unfilled field. A filled field needs two characters
		// besides '*' and space, so "a *" leaves 1 and is rejected.
		if (titleValidate == null && descriptionValidate == null && actorValidate == null) {
			setShortMessage("Mindestens ein Suchfeld muss ausgef\u00fcllt sein.");
			return;
		}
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
		SoftInputUtil.hideSoftKeyboardRecursive(moreFrameContent);
		doRefresh();
		if (isLargeOnly()) {
			hideMoreFrame(null);
		}
	}
	
	public void onShowKlackView(KlackViewEnum aView) {
		super.onShowKlackView(aView);
		if (aView == KlackViewEnum.search) {
			View searchFrame = inflateMoreFrameContent(R.id.subframe_search, R.layout.subframe_search);
			showMoreFrameContent(searchFrame);
		}
	}
	
	/**
	 * The form's group selector returns to position 0 only while the search form is the current
	 * more-frame content; this happens before the base class handles the mode change.
	 */
	public void onChannelGroupModeChanged(View aButton) {
		View moreFrameContent = getMoreFrameContent();
		if (moreFrameContent != null && moreFrameContent.getId() == R.id.subframe_search) {
			((AdapterView) moreFrameContent.findViewById(R.id.searchChhannelGroup)).setSelection(0);
		}
		super.onChannelGroupModeChanged(aButton);
	}

	/**
	 * Clears every search extra and makes sure the form is shown; doUpdateFields then empties the
	 * fields and selects group id 0.
	 */
	public void onSearchReset(View paramView) {
		Intent intent = getIntent();
		intent.removeExtra(EXTRA_SEARCH_TITLE);
		intent.removeExtra(EXTRA_SEARCH_DESCRIPTION);
		intent.removeExtra(EXTRA_SEARCH_ACTOR);
		intent.removeExtra(EXTRA_SEARCH_CHANNELGROUP);
		intent.removeExtra(EXTRA_SEARCH_USER);
		intent.removeExtra(EXTRA_SEARCH_ALL);
		View searchFrame = inflateMoreFrameContent(R.id.subframe_search, R.layout.subframe_search);
		if (searchFrame != null) {
			showMoreFrameContent(searchFrame);
		}
		doUpdateFields();
    }

	/**
	 * Views are null-checked because the form may not be inflated. A field is set only when its
	 * text differs from the extra, and a missing extra is read as empty.
	 */
	private void doUpdateFields() {
		Intent localIntent = getIntent();
		String t;
		
		TextView titleText = (TextView) findViewById(R.id.searchTitle);
		t = Helper.selectNotNull(localIntent.getStringExtra(EXTRA_SEARCH_TITLE), "");
		if (titleText != null && !t.equals(Helper.selectNotNull(titleText.getText(), "").toString())) {
			titleText.setText(t);
		}
		
		TextView descriptionText = (TextView) findViewById(R.id.searchDescription);
		t = Helper.selectNotNull(localIntent.getStringExtra(EXTRA_SEARCH_DESCRIPTION), "");
		if (descriptionText != null && !t.equals(Helper.selectNotNull(descriptionText.getText(), "").toString())) {
			descriptionText.setText(t);
		}
		
		TextView actorText = (TextView) findViewById(R.id.searchActor);
		t = Helper.selectNotNull(localIntent.getStringExtra(EXTRA_SEARCH_ACTOR), "");
		if (actorText != null && !t.equals(Helper.selectNotNull(actorText.getText(), "").toString())) {
			actorText.setText(t);
		}

		View searchChannelGroup = findViewById(R.id.searchChhannelGroup);
		if (searchChannelGroup != null) {
			AdapterView channelGroups = (AdapterView) searchChannelGroup;
			AbstractItemAdapter channelGroupAdapter = (AbstractItemAdapter) channelGroups.getAdapter();
			channelGroups.setSelection(channelGroupAdapter.getItemPosition(localIntent.getIntExtra(EXTRA_SEARCH_CHANNELGROUP, 0)));
			channelGroupAdapter.notifyDataSetChanged();
		}
	}
	
	public void hideMoreFrame(View aContent) {
		// && binds tighter than ||, so this holds when there is no data, or when isLargeOnly is
		// true and the data has done equal to rowCount and rows equal to BroadcastChannelNG.EMPTY.
		// In that case a visible search form closes the whole activity instead of only the frame.
		if (aDataCurrentBroadcasts == null || aDataCurrentBroadcasts.done == aDataCurrentBroadcasts.rowCount && aDataCurrentBroadcasts.rows == BroadcastChannelNG.EMPTY && isLargeOnly()) {
			View moreFrameContent = getMoreFrameContent();
			if (moreFrameContent != null && moreFrameContent.getId() == R.id.subframe_search && moreFrameContent.getVisibility() == View.VISIBLE) {
				finish();
				return;
			}
		}
		super.hideMoreFrame(aContent);
	}

	/**
	 * A null or empty message hides the panel; otherwise the text goes into the first TextView
	 * found inside it. Does nothing if the layout has no panel.
	 */
	private void updateMessage(String aMessage) {
		View subframeMessage = findViewById(R.id.subframe_search_message);
		if (subframeMessage != null) {
			if (Helper.selectNotEmpty(aMessage) == null) {
				subframeMessage.setVisibility(View.GONE);
			}
			else {
				TextView text = ViewUtil.findViewByClass(subframeMessage, TextView.class);
				if (text != null) {
					text.setText(aMessage);
				}
				subframeMessage.setVisibility(View.VISIBLE);
			}
		}
	}
	
}
