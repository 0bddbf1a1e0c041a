/*
 * Tablet kiosk screen that shows the magazine store frame, hides the channel group and date
 * labels, and wires the landscape and portrait back buttons to onKioskBack. Every onResume starts
 * a magazine sync with this activity as listener. The success and failure callbacks both call
 * doRefresh, which tracks the page and resets the navigation selection. A data set observer is
 * registered on the filtered magazine adapter in onResume and removed in onStop.
 */
package de.evlator.tvdirekt.app;

import android.os.Bundle;
import android.view.View;

import de.evlator.base.kiosk.AbstractMagazineAdapter;
import de.evlator.base.kiosk.IMagazineSyncListener;
import de.evlator.base.util.DataSetObserver;
import de.evlator.gong.model.KlackViewEnum;
import de.evlator.tvdirekt.model.session.Session;

import dalvodex.tvdirekt.R;

public class KioskActivityTablet extends AbstractTabletKlackActivity implements IMagazineSyncListener {

	private DataSetObserver observer;

	@Override
	public KlackViewEnum getCurrentKlackView() {
		return KlackViewEnum.kiosk;
	}

	@Override
	protected void setupLayout() {
		super.setupLayout();

		// The store frame replaces the main frame only after the base layout exists.
		setMainFrame(R.layout.mainframe_store);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// These four lookups have no null check, so the layout must contain all four ids or
		// onCreate throws.
		findViewById(R.id.textChannelGroupSelected).setVisibility(View.INVISIBLE);
		findViewById(R.id.textChannelGroupSelectedPort).setVisibility(View.INVISIBLE);
		findViewById(R.id.textDateTimeSelected).setVisibility(View.INVISIBLE);
		findViewById(R.id.textDateTimeSelectedPort).setVisibility(View.INVISIBLE);

		// Each back button variant is optional; only those found are wired and made visible.
		View button = findViewById(R.id.buttonKioskBack);
		if (button != null) {
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					onKioskBack(v);
				}
			});
			button.setVisibility(View.VISIBLE);
		}

		button = findViewById(R.id.buttonKioskBackPort);
		if (button != null) {
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					onKioskBack(v);
				}
			});
			button.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onRefresh() {
		super.onRefresh();

		trackCurrentPageView("Kiosk");

		setNavigationItemSelected(getCurrentKlackView(), true, true);

		View button;

		// The program and overview buttons are deselected so the kiosk item is the only one shown
		// as selected.
		button = findViewById(R.id.button_program_tablet);
		if (button != null) {
			button.setSelected(false);
		}

		button = findViewById(R.id.button_overview_tablet);
		if (button != null) {
			button.setSelected(false);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		final Session session = Session.getInstance();

		// A sync is requested on every resume, and its result comes back through the two listener
		// methods below.
		session.getMagazineAdapter().triggerSync(true, this);

		// The null check keeps a single registration across repeated resumes. onStop nulls the
		// field, so the next resume registers again. The callback itself does nothing.
		if (observer == null) {
			observer = new DataSetObserver() {
				@Override
				public void onChangedRouted() {
				}
			};

			session.getFilteredMagazineAdapter().registerDataSetObserver(observer);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		if (observer != null) {
			Session.getInstance().getFilteredMagazineAdapter().unregisterDataSetObserver(observer);
			observer = null;
		}

		super.onStop();
	}

	/**
	 * True when subscriptions are not supported at all, or when one exists; without subscription
	 * support the result is always true.
	 */
	public boolean hasASubscription() {
		return (!hasSubscriptionSupport() || hasSubscription());
	}

	/**
	 * Success and failure are handled the same way, so the screen is redrawn whatever the sync
	 * outcome.
	 */
	@Override
	public void onMagazineSyncSuccessful(AbstractMagazineAdapter adapter) {
		doRefresh();
	}

	@Override
	public void onMagazineSyncFailed(AbstractMagazineAdapter adapter) {
		doRefresh();
	}

}
