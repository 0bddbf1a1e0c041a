package de.evlator.tvdirekt.app;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import de.evlator.gong.app.CouponProgressActivity;
import de.evlator.gong.model.KlackViewEnum;

import java.io.IOException;
import java.util.Collections;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import dalvodex.tvdirekt.R;

import static de.evlator.tvdirekt.app.AccountTest.buySubscription;
import static de.evlator.tvdirekt.app.AccountTest.follow;
import static de.evlator.tvdirekt.app.AccountTest.navigate;
import static de.evlator.tvdirekt.app.AccountTest.runForResult;
import static de.evlator.tvdirekt.app.AccountTest.shortMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The settings pages on phone and tablet, reached from the app's start through the navigation. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@BeforeClass
	public static void serveTheFeed() throws IOException {
		LauncherStart.startServer();
	}

	@After
	public void unpaid() {
		BillingClient.setPurchasesForTest(Collections.<Purchase>emptyList());
	}

	@Test
	public void theStartViewChosenInTheSettingsIsWhatTheNextStartOpens() throws Exception {
		final Activity screen = LauncherStart.start();
		navigate(screen, KlackViewEnum.startup);
		final Activity settings = follow(screen);
		assertEquals(View.GONE, settings.findViewById(R.id.mainframe).findViewWithTag("KIOSK").getVisibility());

		settings.findViewById(R.id.mainframe).findViewWithTag("OVERVIEW").performClick();
		shadowOf(Looper.getMainLooper()).idle();
		final ViewGroup overview = settings.findViewById(R.id.mainframe).findViewWithTag("OVERVIEW");
		assertEquals(View.VISIBLE, overview.getChildAt(2).getVisibility());

		assertEquals(ActivityDistributor.getDACByView(settings, KlackViewEnum.overview), LauncherStart.start().getClass());
	}

	@Test
	public void profileSaveWithAPasswordMismatchIsRefused() throws Exception {
		buySubscription();
		AccountTest.loggedIn("profil" + System.nanoTime());
		final Activity screen = LauncherStart.start();
		navigate(screen, KlackViewEnum.profile);
		final Activity profile = follow(screen);
		assertEquals(SettingsActivity.class, profile.getClass());

		((TextView) profile.findViewById(R.id.myklackProfilePassword)).setText("neu1");
		((TextView) profile.findViewById(R.id.myklackProfilePasswordRepeat)).setText("neu2");
		profile.findViewById(R.id.btn_profile_submit).performClick();

		assertEquals(profile.getString(de.gong.base.R.string.textShortMessageUserProfilePasswordMismatch), shortMessage(profile));
		assertNull(shadowOf(profile).peekNextStartedActivity());
	}

	@Test
	@Config(qualifiers = "sw720dp-w1280dp-h720dp-land")
	public void tabletCouponSubmitWithAnEmptyFieldIsRefused() throws Exception {
		final Activity screen = LauncherStart.start();
		navigate(screen, KlackViewEnum.subscription);
		final Activity subscription = follow(screen);
		assertEquals(SubscriptionActivityTablet.class, subscription.getClass());

		final View coupon = boxHeadlined(subscription, "Gutschein");
		coupon.findViewById(R.id.subscribe_btn).performClick();
		final Activity progress = runForResult(subscription);
		assertEquals(CouponProgressActivity.class, progress.getClass());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(progress).getResultCode());
		assertEquals("Bitte geben Sie einen Gutscheincode ein.", shortMessage(subscription));
	}

	/** The premium page's box with the headline, scrolled into view. */
	private static View boxHeadlined(final Activity pPage, final String pHeadline) {
		final RecyclerView boxes = pPage.findViewById(R.id.subscription_boxes_recyclerview);
		for (int position = 0; position < boxes.getAdapter().getItemCount(); position++) {
			boxes.scrollToPosition(position);
			shadowOf(Looper.getMainLooper()).idle();
			final RecyclerView.ViewHolder holder = boxes.findViewHolderForAdapterPosition(position);
			final TextView headline = holder == null ? null : holder.itemView.findViewById(R.id.subscribe_headline);
			if (headline != null && pHeadline.equals(headline.getText().toString())) return holder.itemView;
		}
		throw new AssertionError("no box " + pHeadline);
	}
}
