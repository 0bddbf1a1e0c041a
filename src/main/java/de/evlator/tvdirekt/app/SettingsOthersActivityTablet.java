/*
 * Tablet settings page for choosing the start view and switching highlights inside the program
 * view. Both click handlers store the choice in the Application and call doRefresh. onRefresh then
 * marks the current start view and the highlights state by showing or hiding the third child of
 * each row, found by tag.
 */
package de.evlator.tvdirekt.app;

import android.view.View;
import android.view.ViewGroup;

import de.evlator.gong.model.KlackViewEnum;

import dalvodex.tvdirekt.R;

public class SettingsOthersActivityTablet extends AbstractTabletKlackActivity {
	@Override
	public KlackViewEnum getCurrentKlackView() {
		return KlackViewEnum.startup;
	}

	@Override
	protected void setupLayout() {
		super.setupLayout();
		setMainFrame(R.layout.mainframe_settings_others);

		// Hides the channel-group and date labels in both orientations; this page has no use for
		// them.
		findViewById(R.id.textChannelGroupSelected).setVisibility(View.INVISIBLE);
		findViewById(R.id.textChannelGroupSelectedPort).setVisibility(View.INVISIBLE);
		findViewById(R.id.textDateTimeSelected).setVisibility(View.INVISIBLE);
		findViewById(R.id.textDateTimeSelectedPort).setVisibility(View.INVISIBLE);
	}

	public void onSelectStartupActivity(View view) {
		// The clicked view's tag must be the exact name of a StartupActivity constant, because
		// valueOf throws for any other string.
		final Application.StartupActivity startup = Application.StartupActivity.valueOf((String)view.getTag());

		// HIGHLIGHTS is stored only when testHighlightsUsable agrees; every other start view is
		// stored directly.
		if (startup != Application.StartupActivity.HIGHLIGHTS || testHighlightsUsable()) {
			((Application)getApplication()).setStartupActivity(startup);
			doRefresh();
		}
	}

	public void onToggleHighlightsInProgram(View view) {
		if (((Application)getApplication()).isHighlightsInProgramEnabled()) {
			((Application)getApplication()).setHighlightsInProgramEnabled(false);
		}
		else {
			((Application)getApplication()).setHighlightsInProgramEnabled(true);
		}

		doRefresh();
	}

	@Override
	public void onRefresh() {
		super.onRefresh();

		final Application.StartupActivity startup = ((Application)getApplication()).getStartupActivity();

		for (final Application.StartupActivity startupActivity : Application.StartupActivity.values()) {
			final View aView = getMainFrame().findViewWithTag(startupActivity.name());

			if (aView != null) {
				((ViewGroup)aView).getChildAt(2).setVisibility(startupActivity == startup ? View.VISIBLE : View.INVISIBLE);
			}
		}

		final View hView = getMainFrame().findViewWithTag("HIGHLIGHTS_VISIBLE");

		if (hView != null) {
			((ViewGroup)hView).getChildAt(2).setVisibility(((Application)getApplication()).isHighlightsInProgramEnabled() ? View.VISIBLE : View.INVISIBLE);
		}

		trackCurrentPageView("Einstellungen/Startansicht");
	}

}
