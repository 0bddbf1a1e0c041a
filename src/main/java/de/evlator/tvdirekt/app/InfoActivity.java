/*
 * Shows either the imprint or the data privacy page in a web view, chosen by an int tab extra on
 * the activity's own launch intent. The static factories build intents that preselect a tab, and
 * isDisclaimerOnly recognises the privacy-only intent shape. Each onRefresh reads the extra again,
 * installs the web view layout only when it is not already on screen, loads the page URL, sets the
 * privacy button group's visibility, marks the matching navigation item and tracks the page. The
 * tab handlers rewrite the extra on that same intent and call doRefresh, so the intent is the only
 * tab state.
 */
package de.evlator.tvdirekt.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import de.evlator.gong.cmp.CMPWrapper;
import de.evlator.gong.model.AbstractAppConfig;
import de.evlator.gong.model.KlackViewEnum;
import de.evlator.tvdirekt.model.AppConfig;
import de.evlator.ui.util.ViewUtil;

import dalvodex.tvdirekt.R;

public class InfoActivity extends AbstractPhoneKlackActivity {

	private static final String EXTRA_SELECTED_TAB = "infoTab";
	private static final String EXTRA_SELECTED_TAB_ONLY = "infoTabOnly";
	/**
	 * Tab codes stored under EXTRA_SELECTED_TAB; any other value, including the default 0 when the
	 * extra is missing, selects neither page.
	 */
	private static final int TAB_IMPRINT = 1;
	private static final int TAB_DATA_PRIVACY = 2;

	/**
	 * Produces exactly the intent shape that isDisclaimerOnly accepts: tab 2 with the only-flag
	 * set to true.
	 */
	static Intent createDisclaimerOnlyIntent(Context context) {
		final Intent retval = createIntent(context, InfoActivity.class);

		retval.putExtra(EXTRA_SELECTED_TAB, TAB_DATA_PRIVACY);
		retval.putExtra(EXTRA_SELECTED_TAB_ONLY, true);

		return retval;
	}

	/**
	 * True only when the explicit component is this class, both extras exist, the tab is 2 and the
	 * flag is true. A null component gives false, and so does a createImprintIntent result,
	 * because its tab is 1.
	 */
	static boolean isDisclaimerOnly(Intent intent) {
		final ComponentName comp = intent.getComponent();

		return (comp != null && InfoActivity.class.getName().equals(comp.getClassName()) && intent.hasExtra(EXTRA_SELECTED_TAB) && intent.hasExtra(EXTRA_SELECTED_TAB_ONLY) && intent.getIntExtra(EXTRA_SELECTED_TAB, 0) == TAB_DATA_PRIVACY && intent.getBooleanExtra(EXTRA_SELECTED_TAB_ONLY, false));
	}

	static Intent createImprintIntent(Context context) {
		final Intent retval = createIntent(context, InfoActivity.class);

		retval.putExtra(EXTRA_SELECTED_TAB, TAB_IMPRINT);
		retval.putExtra(EXTRA_SELECTED_TAB_ONLY, true);

		return retval;
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setupLayout(R.layout.navigation_top_default, R.layout.navigation_top_simple, -1, -1, -1, -1);

		setNavigationItemSelected(getCurrentKlackView(), true, true);
	}

	@Override
	public void onRefresh() {
		super.onRefresh();

		final Intent intent = getIntent();
		// A missing extra reads as 0 and falls to the last branch, which tracks "Informationen"
		// and leaves both navigation items unmarked.
		final int currentTab = intent.getIntExtra(EXTRA_SELECTED_TAB, 0);
		KlackViewEnum klackView = null;
		String page = null;

		if (currentTab == TAB_IMPRINT) {
			// The layout is rebuilt, titled and scrolled to the top only when the web view
			// subframe is not yet shown, so refreshing within a page keeps its scroll position.
			if (!isOnScreen(R.layout.subframe_webview)) {
				setupLayout(0, R.layout.navigation_top_simple, -1, -1, -1, R.layout.subframe_webview);

				setPrimaryTitle(R.string.infoImprint);
				setSecondaryTitle(null);

				ViewUtil.scrollToBegin(getMainFrame());
			}

			final View view = getMainFrame().findViewById(de.gong.base.R.id.webview);
			if (view instanceof WebView) {
				String url = AppConfig.getImprintUrl();

				// A null or empty imprint URL is replaced with a blank page, so the web view still
				// gets a load call.
				if (TextUtils.isEmpty(url)) {
					url = "about:blank";
				}

				((WebView) view).loadUrl(url);
			}

			// The privacy button group is always hidden on the imprint tab; on the privacy tab it
			// shows only without a subscription.
			final View bottomGroup = findViewById(R.id.group_btn_privacy);
			if (bottomGroup != null) {
				bottomGroup.setVisibility(View.GONE);
			}

			page = "Informationen/Impressum";
			klackView = KlackViewEnum.impressum;
		} else if (currentTab == TAB_DATA_PRIVACY) {
			if (!isOnScreen(R.layout.subframe_webview)) {
				setupLayout(0, R.layout.navigation_top_simple, -1, -1, -1, R.layout.subframe_webview);

				setPrimaryTitle(R.string.infoDataPrivacy);
				setSecondaryTitle(null);

				ViewUtil.scrollToBegin(getMainFrame());
			}

			View view = findViewById(R.id.btn_privacy);
			if (view != null) {
				// The privacy button opens the consent tool from this activity.
				view.setOnClickListener(view1 -> {
					CMPWrapper.showConsentToolSdk(InfoActivity.this);
				});
			}

			final String url = AbstractAppConfig.getPrivacyUrl();

			view = getMainFrame().findViewById(de.gong.base.R.id.webview);
			// With a null privacy URL no load happens, and the web view keeps whatever it last
			// displayed.
			if ((view instanceof WebView) && url != null) {
				((WebView) view).loadUrl(url);
			}

			final boolean hide = hasSubscription();

			final View bottomGroup = findViewById(R.id.group_btn_privacy);
			if (bottomGroup != null) {
				bottomGroup.setVisibility(hide ? View.GONE : View.VISIBLE);
			}

			page = "Informationen/Datenschutz";
			klackView = KlackViewEnum.privacy;
		} else {
			page = "Informationen";
		}

		// Both items are set on every refresh so that only the active tab stays marked. With
		// klackView null, as in the fallback branch, both are cleared.
		setNavigationItemSelected(KlackViewEnum.impressum, klackView == KlackViewEnum.impressum, false);
		setNavigationItemSelected(KlackViewEnum.privacy, klackView == KlackViewEnum.privacy, false);
		trackPageView(page);
	}

	/**
	 * The default is -1 here, so a missing extra also counts as a change. A refresh runs only when
	 * the tab actually changes, but hideFloating runs every time.
	 */
	public void onSelectTabImprint(View view) {
		final Intent intent = getIntent();
		final int currentTab = intent.getIntExtra(EXTRA_SELECTED_TAB, -1);

		if (currentTab != TAB_IMPRINT) {
			intent.putExtra(EXTRA_SELECTED_TAB, TAB_IMPRINT);

			doRefresh();
		}

		hideFloating();
	}

	public void onSelectTabDataPrivacy(View view) {
		final Intent intent = getIntent();
		final int currentTab = intent.getIntExtra(EXTRA_SELECTED_TAB, -1);

		if (currentTab != TAB_DATA_PRIVACY) {
			intent.putExtra(EXTRA_SELECTED_TAB, TAB_DATA_PRIVACY);

			doRefresh();
		}

		hideFloating();
	}

	@Override
	public KlackViewEnum getCurrentKlackView() {
		return null;
	}

	/**
	 * Imprint and privacy requests switch tabs inside this activity instead of going through the
	 * base class routing.
	 */
	@Override
	public void onShowKlackView(final KlackViewEnum view) {
		if (view == KlackViewEnum.impressum) {
			onSelectTabImprint(null);
		} else if (view == KlackViewEnum.privacy) {
			onSelectTabDataPrivacy(null);
		} else {
			super.onShowKlackView(view);
		}
	}

}
