/*
 * Base activity shared by the app's screens: it holds the intent extra keys and request codes,
 * drives the sticky footer ad, and gates paid features behind a pay hint dialog. onPostCreate
 * finds the footer container. onResume allows ad refresh, re-checks whether the banner may show
 * and loads the ad, and onPause stops refreshing. Between onStart and onStop the activity listens
 * to AdsFactory, and setting changes call doRefresh. The four-argument onTimeSelected counts
 * scrolls, refreshes the shared ad context on every third one, and sets a flag so the
 * three-argument override keeps the counter.
 */
package de.evlator.tvdirekt.app;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import de.gong.base.R;
import de.evlator.ads.AdsFactory;
import de.evlator.ads.IAdsFactorySettingChangedListener;
import de.evlator.app.ContextProvider;
import de.evlator.base.ui.widget.ViewPager;
import de.evlator.gong.app.AbstractApplication;
import de.evlator.gong.app.AbstractEPGActivity;
import de.evlator.gong.model.KlackViewEnum;
import de.evlator.gong.model.broadcast.TimeUtil;
import de.evlator.tvdirekt.model.AppConfig;
import de.evlator.tvdirekt.ui.StickyAdFooterContainer;
import de.evlator.ui.util.ViewUtil;

public abstract class AbstractTVDirektActivity extends AbstractEPGActivity implements IAdsFactorySettingChangedListener {

    static final String EXTRA_SHOW_DETAIL_ID = "alarmBroadcastId";
    static final String EXTRA_SHOW_DETAIL_STARTTIME = "alarmBroadcastTime";
    static final String EXTRA_CHANNELGROUP = "channelgroup";
    static final String EXTRA_CHANNEL = "channel";
    static final String EXTRA_KLACKVIEW = "klackview";
    static final String EXTRA_LOGIN_MESSAGE = "loginMessage";
    static final String EXTRA_USERNAME = "loginUsername";
    static final String EXTRA_TARGET = "loginTarget";
    static final String EXTRA_GENRE = "genre";
    static final String EXTRA_SEARCH_TITLE = "searchTitle";
    static final String EXTRA_SEARCH_DESCRIPTION = "searchDescription";
    static final String EXTRA_SEARCH_USER = "searchUser";
    static final String EXTRA_SEARCH_ALL = "searchAll";
    static final String EXTRA_SEARCH_ACTOR = "searchActor";
    static final String EXTRA_SEARCH_CHANNELGROUP = "searchChannelGroup";
    static final String EXTRA_TIME_HINT = "timeHint";
    static final String EXTRA_TIME_IN_SECONDS = "time";
    static final String EXTRA_TIME_IN_SECONDS_USED = "timeUsed";

    static final int MIN_SEARCH_TEXT_LENGTH = 2;

    static final String FILTER_FORMAT_DATE = "yyyy-MM-dd";
    static final String FILTER_FORMAT_TIME = "kk:mm";
    static final String STRING_FORMAT_DATE3 = "d.M.";
    static final String STRING_FORMAT_TIME = "kk:mm";
    /**
     * REQUEST_CODE_FIRST is not itself a code: the codes run from 1 to 5, and REQUEST_CODE_LAST
     * marks the upper end of that range.
     */
    private static final int REQUEST_CODE_FIRST = 0;
    static final int REQUEST_CODE_LOGIN = REQUEST_CODE_FIRST + 1;
    static final int REQUEST_CODE_LOGIN_NEEDED = REQUEST_CODE_FIRST + 2;
    static final int REQUEST_CODE_LOGOUT = REQUEST_CODE_FIRST + 3;
    static final int REQUEST_CODE_REGISTER = REQUEST_CODE_FIRST + 4;
    static final int REQUEST_CODE_REMEMBER = REQUEST_CODE_FIRST + 5;
    static final int REQUEST_CODE_LAST = REQUEST_CODE_REMEMBER;

    /**
     * Scrolled time selections since the last reset. It is set to 0 in onResume, by direct
     * three-argument onTimeSelected calls, and when it reaches 3.
     */
    protected int aScrollCount;

    protected StickyAdFooterContainer stickyFooterAdContainer;


    /**
     * True only during the nested onTimeSelected call made on the third scroll, so handlers
     * reached from there can see that ads were just refreshed; cleared right after.
     */
    protected boolean aRefreshAds;
    /**
     * Set only around the four-argument overload's call into the three-argument override, so that
     * override does not reset aScrollCount.
     */
    private boolean timeSelectedWithScrollCount;


    public StickyAdFooterContainer getStickyFooterAdContainer() {

        return stickyFooterAdContainer;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // onPostCreate runs after onCreate, so the layout a subclass sets in onCreate is already
        // there when setupStickyBanner looks for the footer view.
        setupStickyBanner();
    }

    static final Uri getAppIndexingBaseAppUri(Context aContext) {
        return Uri.parse("android-app://" + aContext.getPackageName() + "/pit_tvdirekt/");
    }


    /**
     * The base returns null, meaning no klack view is current.
     */
    public KlackViewEnum getCurrentKlackView() {
        return null;
    }

    /**
     * Does nothing in the base. Navigation clicks and the pay hint's yes button both route here,
     * so subclasses override this to switch views.
     */
    public void onShowKlackView(KlackViewEnum klackView) {
    }

    public void onNavigationItemClick(View view) {

        // Navigation items carry their KlackViewEnum under the R.id.klackViewTag key. A view
        // without such a tag only gets its drawable state refreshed.
        Object tag = view.getTag(R.id.klackViewTag);
        if (tag instanceof KlackViewEnum) {
            onShowKlackView((KlackViewEnum) tag);
        }

        view.refreshDrawableState();

    }

    /** The broadcast detail's gallery arrows (phone and tablet): the gallery beside the arrow, on the page shown. */
    public void onNextClicked(View inView) {
        // Looks for the pager among the siblings of the clicked arrow through its parent. If it is
        // missing or not a ViewPager, the click does nothing.
        View tView = ((View) inView.getParent()).findViewById(R.id.detail_image_pager);
        if (tView instanceof ViewPager) {
            ((ViewPager)tView).doPagingNext();
        }
    }

    /**
     * Mirrors onNextClicked, paging backwards.
     */
    public void onPrevClicked(View inView) {
        View tView = ((View) inView.getParent()).findViewById(R.id.detail_image_pager);
        if (tView instanceof ViewPager) {
            ((ViewPager)tView).doPagingPrevious();
        }
    }

    /**
     * Returns early when the layout has no navigation view. With clearOthers, every tagged item is
     * deselected first, and then the item tagged with klackView gets the given state. A null
     * klackView only clears.
     */
    protected void setNavigationItemSelected(KlackViewEnum klackView, boolean selected, boolean clearOthers) {

        View viewNavigation = findViewById(R.id.navigation);
        if (viewNavigation == null) {
            return;
        }

        if (clearOthers) {
            for (View view : ViewUtil.findViewsWithTagKey(viewNavigation, R.id.klackViewTag)) {
                view.setSelected(false);
            }
        }

        if (klackView != null) {
            View view = ViewUtil.findViewByTag(viewNavigation, R.id.klackViewTag, klackView);
            if (view != null) {
                view.setSelected(selected);
            }
        }

    }

    @Override
    public void onTimeSelected(final long aTime, final boolean userChosen, final boolean userChangedDate) {

        // Reset the scroll count unless called from the scrolling overload.
        //
        if (!timeSelectedWithScrollCount) {

            aScrollCount = 0;
        }
        super.onTimeSelected(aTime, userChosen, userChangedDate);
    }

    public void onTimeSelected(final long aTime,
                               final boolean userChosen,
                               final boolean userChangedDate,
                               final boolean scrolled) {

        // Increase the scroll count and refresh the shared ad context every third scroll.
        //
        if (scrolled) {

            // Pre-increment means scrolls 1 and 2 only count up and scroll 3 triggers the refresh
            // and resets to 0. A non-scrolled call here leaves the count unchanged, because the
            // flag stops the override from resetting it.
            if (++aScrollCount == 3) {
                aRefreshAds = true;

                aScrollCount = 0;

                AdsFactory.refreshSharedContext(this);
            }
        }

        // This is set to true to indicate that onTimeSelected is called from here with
        // the right parameter.
        //
        timeSelectedWithScrollCount = true;
        // A virtual call, so subclass overrides of the three-argument method also run here and can
        // read aRefreshAds.
        onTimeSelected(aTime, userChosen, userChangedDate);
        timeSelectedWithScrollCount = false;

        aRefreshAds = false;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Registered only while started, so ad enable and config changes trigger doRefresh only
        // for a visible activity.
        AdsFactory.addSettingChangedListener(this);
    }

    @Override
    protected void onStop() {
        // Removed before super.onStop, the reverse of the registration order in onStart.
        AdsFactory.removeSettingChangedListener(this);

        super.onStop();
    }

    @Override
    protected void onResume() {

        // Initially reset the scroll count
        //
        aScrollCount = 0;

        super.onResume();

        // Refreshing the footer ad is allowed only between onResume and onPause.
        if (stickyFooterAdContainer != null) {
            stickyFooterAdContainer.setRefreshAllowed(true);
        }

        // Visibility is re-checked on each resume because ad settings may have changed meanwhile.
        // Then the ad is loaded or refreshed.
        adjustStickyBottomBanner();
        refreshAd();
    }

    @Override
    protected void onPause() {
        if (stickyFooterAdContainer != null) {
            stickyFooterAdContainer.setRefreshAllowed(false);
        }

        super.onPause();
    }

    @Override
    public void onRefresh() {

        // The banner is re-checked before the base refresh runs.
        adjustStickyBottomBanner();

        super.onRefresh();
    }

    @Override
    public void onConfigurationChanged(Configuration pnewConfig) {

        super.onConfigurationChanged(pnewConfig);

        // read the new orientation.
        //
        int currentOrientation = pnewConfig.orientation;

        if (this.stickyFooterAdContainer != null) {

            // If the orientation is in landscape mode the banner will not show,
            // in all other cases it is adjusted.
            //
            if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {

                this.stickyFooterAdContainer.disableLayout();

            } else {

                // Any other orientation re-runs the full isStickyBottomAdAllowed check, so a
                // banner hidden in landscape returns only if it is still allowed.
                adjustStickyBottomBanner();
            }
        }
    }

    /**
     * Takes a CharSequence so styled text from Html.fromHtml keeps its formatting. Yes dismisses
     * the dialog and opens the subscription view through onShowKlackView, and no only dismisses.
     */
    protected void showPayHintDialog(CharSequence text) {

        final Dialog dialog = new Dialog(this, R.style.AppTheme_Dialog_Blank);

        dialog.setContentView(dalvodex.tvdirekt.R.layout.popup_pay_hint);

        dialog.findViewById(
                        de.tabjet.base.R.id.popupdialog_button_yes)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        onShowKlackView(KlackViewEnum.subscription);
                    }
                });

        dialog.findViewById(
                        de.tabjet.base.R.id.popupdialog_button_no)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

        ((TextView) dialog.findViewById(de.tabjet.base.R.id.popupdialog_message)).setText(text);

        dialog.show();

    }

    /**
     * Each test*Usable method follows this pattern: true when subscriptions are not supported or
     * the user has one, otherwise it shows the pay hint and returns false, so callers should stop
     * the action.
     */
    protected boolean testPdfReaderUsable() {
        if (hasSubscriptionSupport() && !hasSubscription()) {
            showPayHintDialog("Sie möchten alle Seiten lesen?");
            return false;
        }
        return true;
    }

    protected boolean testHighlightsUsable() {
        if (hasSubscriptionSupport() && !hasSubscription()) {
            showPayHintDialog("Sie möchten die Tagestipps nutzen?");
            return false;
        }
        return true;
    }

    protected boolean testTVPlanerUsable() {
        if (hasSubscriptionSupport() && !hasSubscription()) {
            showPayHintDialog("Sie möchten Ihren persönlichen TV-Planer nutzen?");
            return false;
        }
        return true;
    }

    protected boolean testLoginUsable() {
        if (hasSubscriptionSupport() && !hasSubscription()) {
            showPayHintDialog(Html.fromHtml("Sie möchten Ihren <i>TVdirekt</i> Account nutzen?"));
            return false;
        }
        return true;
    }

    protected boolean testSettingsUsable() {

        if (hasSubscriptionSupport() && !hasSubscription()) {
            showPayHintDialog("Sie möchten eigene Senderlisten zusammen stellen?");
            return false;
        }

        return true;
    }

    /**
     * Without a subscription, only days within two of today pass, as counted by
     * TimeUtil.getLocalDayDiff. A dayDiff of -2 to 2 is allowed; a dayDiff of 3 shows the hint and
     * returns false.
     */
    protected boolean testTimeLocalUsable(final int aTimeLocal) {

        if (hasSubscriptionSupport() && !hasSubscription()) {

            int dayDiff = TimeUtil.getLocalDayDiff(aTimeLocal);
            if (dayDiff < -2 || dayDiff > 2) {

                showPayHintDialog("Sie möchten wissen, was an diesem Tag im TV läuft?");
                return false;
            }
        }

        return true;
    }

    /**
     * Same two-day window as testTimeLocalUsable, but the day difference is computed from a remote
     * time by TimeUtil.getRemoteDayDiff.
     */
    public boolean testTimeRemoteUsable(final int timeRemote) {

        if (hasSubscriptionSupport() && !hasSubscription()) {

            int dayDiff = TimeUtil.getRemoteDayDiff(timeRemote);
            if (dayDiff < -2 || dayDiff > 2) {

                showPayHintDialog("Sie möchten wissen, was an diesem Tag im TV läuft?");
                return false;
            }
        }

        return true;
    }

    protected boolean testRememberUsable() {
        if (hasSubscriptionSupport() && !hasSubscription()) {
            showPayHintDialog("Sie möchten die Erinnerungsfunktion nutzen?");
            return false;
        }
        return true;
    }

    /**
     * These three delegate to the application object, which must be the app's Application class
     * for the cast to succeed.
     */
    boolean hasMonthlySubscription() {
        return ((Application) getApplication()).hasMonthlySubscription();
    }

    boolean hasYearlySubscription() {
        return ((Application) getApplication()).hasYearlySubscription();
    }

    boolean hasSubscriberSubscription() {
        return ((Application) getApplication()).hasSubscriberSubscription();
    }

    /**
     * The container stays null when the layout has no footer view, and every other banner method
     * checks for that. It is disabled at once when not allowed.
     */
    protected void setupStickyBanner() {
        View stickyAdContainerView = findViewById(dalvodex.tvdirekt.R.id.sticky_ad_footer_root);
        if (stickyAdContainerView != null) {

            stickyFooterAdContainer = (StickyAdFooterContainer) stickyAdContainerView;

            if (!isStickyBottomAdAllowed()) {
                stickyFooterAdContainer.disableLayout();
            }
        }
    }

    private void adjustStickyBottomBanner() {
        // runOnUiThread runs the check at once on the UI thread and posts it otherwise, so the
        // view is only touched on the UI thread.
        runOnUiThread(() -> {
            if (stickyFooterAdContainer == null) {
                return;
            }

            if (!isStickyBottomAdAllowed()) {
                stickyFooterAdContainer.disableLayout();
            } else {
                stickyFooterAdContainer.enableLayout();
            }
        });
    }

    private void refreshAd() {
        if (stickyFooterAdContainer != null) {
            stickyFooterAdContainer.loadOrRefreshAd();
        }
    }

    /**
     * True only on phones, outside the info, link catcher, settings and channels screens, when an
     * ad view exists at position (0, 128) and ads are enabled. The detail screen also needs the
     * config flag. The program screen needs no filter: started with EXTRA_GENRE 5 it returns
     * false, while missing extras fall back to -1 and 0 and pass.
     */
    private boolean isStickyBottomAdAllowed() {
        return !AbstractApplication.isTabletApp(this)
                && !(this instanceof InfoActivity)
                && !(this instanceof LinkCatcherActivity)
                && !(this instanceof SettingsActivity)
                && !(this instanceof ChannelsActivity)
                && AdsFactory.hasAdViewAtPosition(0, 128)
                && AdsFactory.isEnabled()
                && (!(this instanceof ProgramDetailActivity) || ((AppConfig) AppConfig.getInstance()).isStickyFooterAdInDetailAllowed())
                // In the program view only without a genre or channel filter
                && (!(this instanceof ProgramNGActivity)
                || getIntent() == null
                || (-1 == getIntent().getIntExtra(EXTRA_GENRE, -1)
                && getIntent().getIntExtra(EXTRA_CHANNEL, 0) == 0));
    }

    /**
     * Works only when ContextProvider's context is an Activity, since it shows a dialog and starts
     * a settings screen from it.
     */
    public static void checkScheduleExactAlarmPermission() {
        Context ctx = ContextProvider.getContext();

        if (ctx instanceof Activity) {
            // Below API 33 notifications count as allowed, and below API 31 exact alarms count as
            // allowed, so the dialog can only appear on API 33 and up.
            boolean notificationsAllowed = android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.TIRAMISU
                    || ctx.checkSelfPermission("android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED;
            boolean allowed = android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.S
                    || ContextCompat.getSystemService(ctx, AlarmManager.class).canScheduleExactAlarms();

            // The number of times the dialog was already shown; once it reaches 3 the user is not
            // asked again.
            int triesRequesting = ctx.getSharedPreferences("activity", Context.MODE_PRIVATE).getInt("prop_schedule_exact_alarm_requested", 0);

            if (notificationsAllowed && !allowed && triesRequesting < 3) {

                new AlertDialog.Builder(new ContextThemeWrapper(ctx, R.style.AppTheme_Dialog_Alert))
                        .setPositiveButton(ctx.getString(R.string.permission_schedule_exact_alarm_btn_yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int arg1) {
                                dialog.dismiss();
                                // Opens the system screen for granting exact alarms to this
                                // package.
                                Intent intent = new Intent();
                                intent.setAction("android.settings.REQUEST_SCHEDULE_EXACT_ALARM");
                                Uri uri = Uri.parse("package:" + ctx.getPackageName());
                                intent.setData(uri);
                                ctx.startActivity(intent);
                            }
                        })
                        .setNegativeButton(ctx.getString(R.string.permission_schedule_exact_alarm_btn_no), null)
                        .setMessage(Html.fromHtml("Bitte erlaube <b>TVdirekt</b>, auf deinen<br />Wecker zuzugreifen, damit wir dich<br />rechtzeitig an gemerkte Sendungen<br />erinnern k\u00f6nnen."))
                        .setTitle(ctx.getString(R.string.permission_schedule_exact_alarm_title))
                        .show();

                // Counted when the dialog is shown, whatever the user answers.
                ctx.getSharedPreferences("activity", Context.MODE_PRIVATE).edit().putInt("prop_schedule_exact_alarm_requested", triesRequesting + 1).apply();
            }
        }
    }

    @Override
    public void onAsyncDataLoaded() {
        super.onAsyncDataLoaded();

        // Reloads the footer ad once asynchronous data has arrived.
        refreshAd();
    }

    @Override
    public void onEnabledChanged() {
        doRefresh();
    }

    @Override
    public void onAdConfigChanged() {
        doRefresh();
    }
}
