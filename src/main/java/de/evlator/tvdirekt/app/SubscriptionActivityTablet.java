/*
 * Tablet subscription page. It lists offers through SubscriptionAdapter and handles purchases,
 * coupons and subscriber numbers. The adapter's buttons call onPurchaseClicked, onCouponSubmit and
 * onSubscriberSubmit. Coupon and subscriber work runs in progress activities started for result,
 * and their outcome ends in onActivityResult. A successful subscriber check starts the yearly
 * subscriber purchase, and a finished purchase that carries a subscriber starts
 * SubscriberProgressActivity in confirm mode. Other purchase events only refresh the page. The
 * purchase listener stays registered with PaymentVault from onStart to onStop.
 */
package de.evlator.tvdirekt.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import de.evlator.gong.app.CouponProgressActivity;
import de.evlator.gong.model.KlackViewEnum;
import de.evlator.gong.model.PaymentVault;
import de.evlator.libPayment.googlePlay.model.CrossDeviceCoupon;
import de.evlator.libPayment.googlePlay.model.IPurchaseActionListener;
import de.evlator.tvdirekt.model.AppConfig;
import de.evlator.tvdirekt.model.SubscriptionAdapter;
import de.evlator.ui.util.SoftInputUtil;
import de.evlator.ui.util.ViewUtil;
import de.evlator.util.Helper;
import de.evlator.widget.TextView;

import dalvodex.tvdirekt.R;

public class SubscriptionActivityTablet extends AbstractTabletKlackActivity implements SubscriptionAdapter.OnButtonClickListener {

    /**
     * Must match the key SubscriberProgressActivity writes its message under.
     */
    static final String EXTRA_SUBSCRIBER_MESSAGE = "subscriberMessage";
    static final String EXTRA_COUPON_MESSAGE = "couponMessage";

    /**
     * The request codes run from 6 to 10 above this base, and REQUEST_CODE_LAST exposes the top
     * value, 10.
     */
    private static final int REQUEST_CODE_FIRST = 5;
    private static final int REQUEST_CODE_SUBSCRIBE = REQUEST_CODE_FIRST + 1; // 6
    private static final int REQUEST_CODE_COUPON = REQUEST_CODE_FIRST + 2; // 7
    private static final int REQUEST_CODE_SUBSCRIBER_CHECK = REQUEST_CODE_FIRST + 3; // 8
    private static final int REQUEST_CODE_SUBSCRIBER_USE = REQUEST_CODE_FIRST + 4; // 9
    private static final int REQUEST_CODE_SUBSCRIBER_CONFIRM = REQUEST_CODE_FIRST + 5; // 10
    static final int REQUEST_CODE_LAST = REQUEST_CODE_SUBSCRIBER_CONFIRM;

    /**
     * Used for the FAQ text views: web links open externally and mail links go to
     * Application.onMailToClicked.
     */
    private final TextView.Companion.OnURLClickListener onUrlClickListener = new TextView.Companion.OnURLClickListener() {
        @Override
        public void onURLClick(View linkView, final String link) {
            Helper.openLinkExternal(link);
        }

        @Override
        public void onMailURLClick(View mailView, final String mail) {
            Application.onMailToClicked(mail);
        }

        @Override
        public void onTelURLClick(View telView, final String tel) {
        }
    };

    @Override
    protected void setupLayout() {
        super.setupLayout();
        setMainFrame(R.layout.mainframe_subscribe);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If the resource flag is false, the page closes at once; the return keeps the rest of
        // onCreate from touching views.
        if (!getResources().getBoolean(de.gong.base.R.bool.subscriptionViewsEnabled)) {
            finish();
            return;
        }

        findViewById(R.id.textChannelGroupSelected).setVisibility(View.INVISIBLE);
        findViewById(R.id.textChannelGroupSelectedPort).setVisibility(View.INVISIBLE);
        findViewById(R.id.textDateTimeSelected).setVisibility(View.INVISIBLE);
        findViewById(R.id.textDateTimeSelectedPort).setVisibility(View.INVISIBLE);
        // The page shows the FAQ itself, undimmed, as DialogFragmentSubscriptionFaq does.
        findViewById(R.id.glassPane).setVisibility(View.GONE);

        View v = findViewById(R.id.btn_support);
        if (v != null) {
            v.setOnClickListener(v1 -> SubscriptionActivityTablet.this.onShowKlackView(KlackViewEnum.contact));
        }
        v = findViewById(R.id.btn_imprint);
        if (v != null) {
            v.setOnClickListener(v1 -> SubscriptionActivityTablet.this.onShowKlackView(KlackViewEnum.impressum));
        }
        v = findViewById(R.id.btn_privacy);
        if (v != null) {
            v.setOnClickListener(v1 -> SubscriptionActivityTablet.this.onShowKlackView(KlackViewEnum.privacy));
        }
    }

    @Override
    public KlackViewEnum getCurrentKlackView() {
        return KlackViewEnum.subscription;
    }

    @Override
    protected void rearrange(final Configuration configuration) {
        super.rearrange(configuration);

        // Moves the second block's children into the container for the current orientation; any
        // other orientation leaves them where they are.
        switch (configuration.orientation) {
            case Configuration.ORIENTATION_PORTRAIT: {
                moveChildren(R.id.subscription_2_land, R.id.subscription_2_port);
                break;
            }

            case Configuration.ORIENTATION_LANDSCAPE: {
                moveChildren(R.id.subscription_2_port, R.id.subscription_2_land);
                break;
            }
        }

        final View recycler = findViewById(R.id.subscription_boxes_recyclerview);
        if (recycler instanceof RecyclerView) {
            final AppConfig appConfig = (AppConfig)AppConfig.getInstance();
            final RecyclerView recyclerView = (RecyclerView)recycler;
            // Clearing the adapter first and then setting a new one built from the current
            // AppConfig rebuilds the offer list on every rearrange.
            recyclerView.setAdapter(null);
            recyclerView.setAdapter(new SubscriptionAdapter(appConfig, this));
        }

        final View faq = findViewById(R.id.frame_subscribe_faq);
        if (faq instanceof ViewGroup) {
            // FAQ text views get the link listener only when the FAQ frame is a ViewGroup.
            for (TextView textView: ViewUtil.findViewsByClass(faq, TextView.class)) {
                textView.setOnURLClickListener(onUrlClickListener);
            }
        }

        int margin = getResources().getDimensionPixelOffset(R.dimen.premiumPage_marginHorizontal);
        marginFix(findViewById(R.id.btn_support), margin);
        marginFix(findViewById(R.id.btn_imprint), margin);
        marginFix(findViewById(R.id.btn_privacy), margin);
        marginFix(findViewById(R.id.frame_subscribe_faq), margin);
    }

    /**
     * Sets a view's start and end margins to the given pixels and requests layout only if one of
     * them changed. For example, with start 24, end 0 and pixels 24, only the end margin is
     * updated. Views that are null or lack margin params are left untouched.
     */
    private void marginFix(final View view, final int pixels) {
        if (view != null) {
            final ViewGroup.LayoutParams params = view.getLayoutParams();
            if (params instanceof ViewGroup.MarginLayoutParams) {
                boolean changed = false;
                final ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams)params;

                if (pixels != marginParams.getMarginEnd()) {
                    marginParams.setMarginEnd(pixels);
                    changed = true;
                }
                if (pixels != marginParams.getMarginStart()) {
                    marginParams.setMarginStart(pixels);
                    changed = true;
                }

                if (changed) {
                    view.setLayoutParams(marginParams);
                    view.requestLayout();
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop means purchase callbacks refresh the page
        // only while it is started.
        PaymentVault.INSTANCE.addPurchaseActionListener(purchaseActionListener);
        parkFocus();
    }

    @Override
    protected void onStop() {
        PaymentVault.INSTANCE.removePurchaseActionListener(purchaseActionListener);
        super.onStop();
    }

    @Override
    public void onRefresh() {
        super.onRefresh();
        trackCurrentPageView("Einstellungen/Kaufen");
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Only the coupon, subscriber-check and subscriber-confirm codes are handled here; the
        // superclass is still called for every code afterwards.
        switch (requestCode) {
            case REQUEST_CODE_COUPON: {
                onHandleCouponResult(resultCode, data);
                break;
            }

            case REQUEST_CODE_SUBSCRIBER_CHECK: {
                onHandleSubscriberCheck(resultCode, data);
                break;
            }

            case REQUEST_CODE_SUBSCRIBER_CONFIRM: {
                onHandleSubscriberConfirm(resultCode, data);
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void onHandleSubscriberCheck(final int resultCode, final Intent intent) {
        String subscribeMessage = null;

        if (intent != null) {
            // A message is shown only when Helper.selectNotEmpty returns a non-null value.
            subscribeMessage = Helper.selectNotEmpty(intent.getStringExtra(EXTRA_SUBSCRIBER_MESSAGE));
        }

        if (subscribeMessage != null) {
            // A cancelled check shows a fixed prompt asking for a valid subscription number
            // instead of the returned text; a successful one shows the returned text for 5000 ms.
            if (resultCode == RESULT_CANCELED) {
                setShortMessage("Bitte geben Sie eine gültige Abonummer ein.");
            }
            else {
                setShortMessage(subscribeMessage, 5000l);
            }
            doRefresh();
        }

        // The purchase starts only on RESULT_OK with data, using the "subscriber" extra that
        // SubscriberProgressActivity returns on its launch intent.
        if (resultCode == RESULT_OK && intent != null) {
            ((Application)getApplication()).startPurchaseYearlySubscriber(this, intent.getStringExtra("subscriber"), purchaseActionListener);
        }
    }

    private void onHandleSubscriberConfirm(final int resultCode, final Intent intent) {
        // The confirm outcome only triggers a refresh; its result code and message are not read.
        doRefresh();
    }

    private void onHandleCouponResult(final int resultCode, final Intent intent) {
        String couponMessage = null;

        if (intent != null) {
            couponMessage = Helper.selectNotEmpty(intent.getStringExtra(EXTRA_COUPON_MESSAGE));
        }

        if (couponMessage != null) {
            setShortMessage(couponMessage, 5000l);
        }

        doRefresh();
    }

    @Override
    protected void onPause() {
        // close the keyboard
        SoftInputUtil.hideSoftKeyboardRecursive(findViewById(de.gong.base.R.id.mainframe));
        super.onPause();
    }

    @Override
    public void finish() {
        try {
            // Every finish removes "extra_layer_id" from that preference file. Any error is only
            // logged, so super.finish still runs.
            final SharedPreferences preferences = getSharedPreferences("extra_preferences", MODE_PRIVATE);
            preferences.edit().remove("extra_layer_id").apply();
        }
        catch (Throwable e) {
            e.printStackTrace();
        }
        super.finish();
    }

    static Intent createSubscriptionIntent(final Context context) {
        return createIntent(context, SubscriptionActivityTablet.class);
    }

    /**
     * PurchaseActionListener
     */
    private final IPurchaseActionListener purchaseActionListener = new IPurchaseActionListener() {
        @Override
        public void onPurchasesUpdated() {
            doRefresh();
        }

        @Override
        public void onSkuDetailsUpdated() {
            doRefresh();
        }

        @Override
        public void onPurchaseFinished(final String sku, final String subscriber, final String orderId, final String token, final Object purchase) {
            // A non-empty subscriber goes on to confirmation with the order id and token;
            // otherwise the page only refreshes.
            if (!TextUtils.isEmpty(subscriber)) {
                startActivityForResult(SubscriberProgressActivity.createIntent(SubscriptionActivityTablet.this, subscriber, orderId, token), REQUEST_CODE_SUBSCRIBER_CONFIRM);
            }
            else {
                doRefresh();
            }
        }

        @Override
        public void onPurchaseFailed(final String errorMessage) {
            doRefresh();
        }

        @Override
        public void onPurchaseAlreadyOwned() {
            doRefresh();
        }

        @Override
        public void onPurchaseAbort() {
            doRefresh();
        }

        @Override
        public void onCrossDeviceCouponFinished(final CrossDeviceCoupon coupon) {
            doRefresh();
        }

        @Override
        public void onCrossDeviceCouponFailed(final String errorMessage) {
            doRefresh();
        }

        @Override
        public void onConsumeItemFailed(final String errorMessage) {
            doRefresh();
        }

        @Override
        public void onConsumeItemFinished() {
            doRefresh();
        }

        @Override
        public void onTrackPurchaseDone(final String message) {
            doRefresh();
        }

        @Override
        public void onQueryPurchasesDone() {
            doRefresh();
        }
    };

    @Override
    public void onPurchaseClicked(final View view, final String sku) {
        ((Application)getApplication()).startPurchase(this, purchaseActionListener, sku);
    }

    @Override
    public void onCouponSubmit(final CharSequence coupon) {
        // The coupon is checked in CouponProgressActivity, and its result comes back under
        // REQUEST_CODE_COUPON.
        startActivityForResult(CouponProgressActivity.createIntent(SubscriptionActivityTablet.this, coupon.toString()), REQUEST_CODE_COUPON);
    }

    @Override
    public void onSubscriberSubmit(final CharSequence subscriber) {
        startActivityForResult(SubscriberProgressActivity.createIntent(SubscriptionActivityTablet.this, subscriber.toString()), REQUEST_CODE_SUBSCRIBER_CHECK);
    }

    @Override
    public void onGotoSubscriptionWebsite(final View view) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.example/magazine/subscription.html#SUBSCRTYPETERM_FOR_ME")));
    }
}
