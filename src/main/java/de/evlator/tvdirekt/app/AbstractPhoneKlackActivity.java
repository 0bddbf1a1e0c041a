/*
 * Base activity for the phone screens: it builds the shared navigation (left drawer, top bar and
 * the genre, channel group, time and date drop-down drawers) and keeps it in step with the
 * launching Intent's extras and the Session singleton. The intent extras ("genre", "channel",
 * "channelgroup", "time", "timeHint", "timeUsed", the search keys) are the shared view state.
 * Selection handlers edit getIntent() and call doRefresh(), and onRefresh reads the same extras
 * back to select list rows and fill labels; createIntent carries some of them into intents for
 * other activities. setupLayout swaps content layouts inside the main frame and caches each
 * layout's inflated views, so going back to a layout re-adds the same View objects. Login, logout,
 * register and remember flows start activities for result with request codes 1 to 5, and
 * onActivityResult routes each result to a handler that mostly posts a short message.
 */
package de.evlator.tvdirekt.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.Animation;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.Thing;
import com.google.android.gms.common.api.GoogleApiClient;

import de.evlator.epg.organizer.WatchItemManager;
import de.evlator.gong.app.AbstractApplication;
import de.evlator.gong.app.LoginProgressActivity;
import de.evlator.gong.app.LogoutProgressActivity;
import de.evlator.gong.app.RegisterProgressActivity;
import de.evlator.gong.model.Channel;
import de.evlator.gong.model.ChannelGroup;
import de.evlator.gong.model.Genre;
import de.evlator.gong.model.KlackViewEnum;
import de.evlator.gong.model.ModificationResult;
import de.evlator.gong.model.Time;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.session.AbstractItemAdapter;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.gong.ui.DrawerView;
import de.evlator.gong.ui.GenericWebViewClient;
import de.evlator.gong.ui.MenuView;
import de.evlator.gong.ui.WebView;
import de.evlator.base.text.style.ColorSpan;
import de.evlator.text.style.FakeBoldSpan;
import de.evlator.tvdirekt.model.TimeAdapter;
import de.evlator.tvdirekt.model.session.Session;
import de.evlator.ui.DateTimePicker;
import de.evlator.ui.DateTimePickerView;
import de.evlator.base.ui.animation.AlphaAnimationUtils;
import de.evlator.base.ui.animation.AnimationAdapter;
import de.evlator.ui.util.ITextFilteredAdapter;
import de.evlator.base.ui.util.MetricUtil;
import de.evlator.ui.util.SoftInputUtil;
import de.evlator.ui.util.ViewParkingUtils;
import de.evlator.ui.util.ViewUtil;
import de.evlator.tvdirekt.util.CalendarUtil;
import de.evlator.util.Helper;
import de.evlator.engine.util.Log;

import dalvodex.tvdirekt.R;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Subclasses fill in the content through the no-argument setupLayout hook, which onCreate calls
 * right after setContentView, and through the six- and seven-argument setupLayout variants.
 */
public abstract class AbstractPhoneKlackActivity extends AbstractTVDirektActivity {
    /**
     * Used with aGoogleApiTitle by getAction; the app indexing action exists only while this URL
     * is non-null and the title is non-empty.
     */
    protected Uri aGoogleApiAppUrl;

    /**
     * Title of the indexed view; null or empty makes getAction return null, so onStart and onStop
     * skip the app indexing start and end calls.
     */
    protected String aGoogleApiTitle;

    /**
     * Built lazily on the first onStart and then kept for the activity's life; onStart connects it
     * each time and onStop disconnects it.
     */
    protected GoogleApiClient aGoogleApiClient;

    /**
     * When true, onLoginSubmit ignores the password field and sends the session's stored password
     * instead, so the field may stay empty.
     */
    protected boolean aHasOldPassword;

    /**
     * Filled by onStop when the activity is not finishing and holds the parked main-frame views;
     * onStart restores them and clears the field, and onDestroy drops it without restoring.
     */
    private ViewParkingUtils.ViewParkData aParkData;

    /**
     * Drop-down drawers looked up in onPostCreate; each may be null when the current layout lacks
     * that view, so every use checks for null, and onDrawerStateChanged closes the rest when one
     * opens.
     */
    protected DrawerView aDrawerViewGenres;
    protected DrawerView aDrawerViewChannelGroups;
    protected DrawerView aDrawerViewTime;
    protected DrawerView aDrawerViewDate;

    /**
     * Left navigation drawer and its panel; both stay null until onPostCreate, which is why
     * onBackPressed and hideNavigation check them first.
     */
    private DrawerLayout aDrawerLayout;
    private View aDrawerNavigation;

    /**
     * Span objects created on first use by formatDateTime and formatDay and then reused for every
     * string those methods build.
     */
    private Object aDateSpanTime;
    private Object aDateSpanDay;

    /**
     * Written by the date/time dialog's cancel listener and read by its dismiss listener; a
     * cancelled dialog is also dismissed, so without this flag a cancel would still apply the
     * picked time.
     */
    private boolean mDialogCancelled;

    /**
     * Maps a layout resource id to the top-level views that layout put into the main frame.
     * setupLayout fills and reuses entries, isInCache and getOnScreen query them, onRefresh reads
     * the bottom genres layout from it, and onDestroy empties it.
     */
    private SparseArray<View[]> mResources = new SparseArray<View[]>();

    /**
     * Installs the phone callback on the shared web view client, sets the main layout, runs the
     * setupLayout hook, and then adds a global layout listener that resizes the two drop-down
     * headers after each layout pass.
     */
    @Override
    protected void onCreate(Bundle aSavedInstanceState) {
        super.onCreate(aSavedInstanceState);

        GenericWebViewClient.getInstance().setPITCallback(PhonePITCallback.getInstance());

        setContentView(R.layout.main);
        setupLayout();

        final View tContentView = findViewById(R.id.root);

        tContentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener stays registered for the activity's lifetime, so it can fire when
                // the window or its decor view is gone; nothing is resized then.
                Window tWindow = getWindow();
                if (tWindow == null || tWindow.getDecorView() == null) return;

                int tWidth = tContentView.getWidth();
                // Width is 0 before the root's first measure pass, so the resize waits for a later
                // layout pass.
                if (tWidth > 0) {
                    View tTimeDropDown = tContentView.findViewById(R.id.klack_time_drop_down_view);
                    View tChannelGroupsDropDown = tContentView.findViewById(R.id.klack_channelgroups_drop_down_view);

                    int t8dp = MetricUtil.dpToPx(8, AbstractPhoneKlackActivity.this);

                    // Each drop-down gets half the root width less 8dp; for example a 1080px root
                    // on a density of 3 gives 8dp = 24px, so each drop-down becomes 540 - 24 =
                    // 516px wide.
                    int tReqWidth = (tWidth / 2) - t8dp;

                    if (tTimeDropDown != null) {
                        ViewGroup.LayoutParams tLayoutParams = tTimeDropDown.getLayoutParams();
                        // Layout params are set only when the width differs, because
                        // setLayoutParams requests a new layout, which would fire this listener
                        // again and loop without the check.
                        if (tLayoutParams.width != tReqWidth) {
                            tLayoutParams.width = tReqWidth;
                            tTimeDropDown.setLayoutParams(tLayoutParams);
                        }
                    }

                    if (tChannelGroupsDropDown != null) {
                        ViewGroup.LayoutParams tLayoutParams = tChannelGroupsDropDown.getLayoutParams();
                        if (tLayoutParams.width != tReqWidth) {
                            tLayoutParams.width = tReqWidth;
                            tChannelGroupsDropDown.setLayoutParams(tLayoutParams);
                        }
                    }
                }
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }


    /**
     * Builds an app indexing VIEW action from the current title and URL, or returns null when the
     * title is null or empty or the URL is null. onStart and onStop each rebuild it from the
     * fields' values at that moment.
     */
    private Action getAction() {
        if (aGoogleApiTitle != null && aGoogleApiTitle.length() > 0 && aGoogleApiAppUrl != null) {
            Thing thingToExperience = new Thing.Builder()
                    .setName(aGoogleApiTitle)
                    .setUrl(aGoogleApiAppUrl)
                    .build();

            return new Action.Builder(Action.TYPE_VIEW)
                    .setObject(thingToExperience)
                    .build();
        } else {
            return null;
        }
    }

    /**
     * Runs after onCreate and the subclass layout setup, so the drawer views already exist here.
     * The menu button toggles the left navigation drawer, and the drawer listener closes every
     * drop-down drawer while navigation opens.
     */
    @Override
    protected void onPostCreate(Bundle aSavedInstanceState) {
        super.onPostCreate(aSavedInstanceState);

        aDrawerViewGenres = (DrawerView) findViewById(R.id.menu_genres);
        aDrawerViewChannelGroups = (DrawerView) findViewById(R.id.klack_channelgroups);
        aDrawerViewTime = (DrawerView) findViewById(R.id.klack_time);
        aDrawerViewDate = (DrawerView) findViewById(R.id.klack_date);

        aDrawerLayout = (DrawerLayout) findViewById(R.id.nav_left);
        aDrawerNavigation = aDrawerLayout.findViewById(R.id.navigationbar_left);

        ((TextView) findViewById(de.gong.base.R.id.button_menu)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View aView) {
                if (aDrawerLayout.isDrawerOpen(aDrawerNavigation)) {
                    aDrawerLayout.closeDrawer(aDrawerNavigation);
                } else {
                    aDrawerLayout.openDrawer(aDrawerNavigation);
                }
            }
        });

        DrawerLayout.SimpleDrawerListener tNavigationListener = new DrawerLayout.SimpleDrawerListener()  {
            @Override
            public void onDrawerOpened(View aView) {
                closeDrawerViews();
            }
            @Override
            public void onDrawerSlide(View aView, float aSlideOffset) {
                // Slide events also arrive while the drawer is being dragged open; the drop-downs
                // are closed as soon as dragging starts, and the fully open case is left to
                // onDrawerOpened.
                if (aDrawerLayout.isDrawerOpen(aDrawerNavigation) == false) {
                    closeDrawerViews();
                }
            }
            @Override
            public void onDrawerClosed(View aView) {
                // Only the navigation panel is reset on close: its scroll view goes back to the
                // top, and the quicksearch field is cleared with the keyboard hidden, so the next
                // opening starts blank.
                if (aView == aDrawerNavigation) {
                    // scroll back to top
                    View tScroll = ViewUtil.findViewByClass(aView, ScrollView.class);
                    if (tScroll != null) {
                        ((ScrollView) tScroll).scrollTo(0, 0);
                    }

                    // clear quicksearch
                    View tQuicksearch = aView.findViewById(R.id.quicksearch);
                    if (tQuicksearch instanceof TextView) {
                        ((TextView) tQuicksearch).setText("");
                        SoftInputUtil.hideSoftKeyboard(tQuicksearch);
                    }
                }
            }
        };

        // setDrawerListener keeps a single listener, so a later call on this layout replaces this
        // one.
        aDrawerLayout.setDrawerListener(tNavigationListener);
    }

    /**
     * Reads the view ordinal from the "klackview" extra and returns null when the extra is missing
     * or the index falls outside KlackViewEnum; the -1 default counts as outside, and so does 12
     * when the enum has 10 constants.
     */
    @Override
    public KlackViewEnum getCurrentKlackView() {
        Intent tIntent = getIntent();
        if (tIntent.hasExtra("klackview")) {
            int tIndex = tIntent.getIntExtra("klackview", -1);
            if (tIndex >= 0 && tIndex < KlackViewEnum.values().length) {
                return KlackViewEnum.values()[tIndex];
            }
        }

        return null;
    }

    /**
     * View overload for layout onClick attributes; the clicked view is not used.
     */
    public void onBackPressed(View aView) {
        onBackPressed();
    }

    /**
     * An open navigation drawer takes the back press and is closed; normal back handling runs only
     * when the drawer is closed or not set up yet.
     */
    @Override
    public void onBackPressed() {
        // close the navigation instead if it is open
        if (aDrawerLayout != null && aDrawerNavigation != null &&
                aDrawerLayout.isDrawerOpen(aDrawerNavigation)) {
            aDrawerLayout.closeDrawer(aDrawerNavigation);
            return;
        }
        super.onBackPressed();
    }

    /**
     * Reapplies the whole navigation state from the intent extras and the session: paywall mode,
     * genre and channel group selections, the date/time label, the time drawer row, the login and
     * logout buttons, the channel group toggle, subscription and alarm items, a pending view
     * request from preferences, and finally the superclass refresh.
     */
    @Override
    public void onRefresh() {
        Intent intent = getIntent();

        // Present only when setupLayout has inflated the bottom genres layout into the cache at
        // least once.
        View[] tGenres = mResources.get(R.layout.navigation_bottom_genres);

        Session tSession = getSession();

        // With a usable paywall, user channel groups are switched off, notifications are disabled
        // with the system flag, and an active session is logged out; otherwise the session
        // refreshes its current mode and notifications are re-enabled with the system flag.
        if (isPaywallUsable()) {
            // DISABLE CHANNELGROUP_MODE IF ON
            if (tSession.isCurrentUserChannelGroups()) onChannelGroupModeChanged(null, false, false);

            if (WatchItemManager.isNotificationEnabled(this)) {
                WatchItemManager.setNotificationEnabledBySystem(this, false);
            }

            if (tSession.hasSession()) {
                // Logging out starts the logout activity with request code 3, so its result comes
                // back later through onHandleLogoutResult and not within this refresh.
                onLogoutClicked(null);
            }
        }
        else {
            tSession.refreshCurrentMode();

            WatchItemManager.setNotificationEnabledBySystem(this, true);
        }

        // The genre list in the bottom genres layout and the one in the genres drawer below both
        // follow the "genre" extra; a missing extra (-1) clears the selection instead of selecting
        // a row.
        if (tGenres != null && tGenres.length == 1) {
            AdapterView<?> tList = (AdapterView<?>) ViewUtil.findViewByClass(tGenres[0], AdapterView.class);
            if (tList != null) {
                int tId = intent.getIntExtra("genre", -1);
                if (tId == -1) tList.setSelection(AdapterView.INVALID_POSITION);
                else tList.setSelection(tSession.getGenreAdapter().getItemPosition(tId));
            }
        }

        {
            AdapterView<?> tList = (AdapterView<?>) ViewUtil.findViewByClass(findViewById(R.id.menu_genres), AdapterView.class);
            if (tList != null) {
                int tId = intent.getIntExtra("genre", -1);
                if (tId == -1) tList.setSelection(AdapterView.INVALID_POSITION);
                else tList.setSelection(tSession.getGenreAdapter().getItemPosition(tId));
            }
        }

        {
            View tSelection = findViewById(R.id.textGenreSelected);
            if (tSelection != null) {
                int tId = intent.getIntExtra("genre", -1);
                // Without a "genre" extra the label shows the name of Genre.ALL; otherwise it
                // shows the name of the genre the session's adapter returns for that id.
                if (tId == -1) {
                    ((TextView) tSelection).setText(Genre.ALL.getNameClean());
                } else {
                    ((TextView) tSelection).setText(tSession.getGenreAdapter().getItemById(tId).getNameClean());
                }
            }
        }


        // tCurrentGroup and tProcessed let the channel group list and the label below share one
        // getCurrentChannelGroup call; the label fetches the group itself only when the list block
        // did not run.
        ChannelGroup tCurrentGroup = null;
        boolean tProcessed = false;
        {
            AdapterView<?> tList = (AdapterView<?>) ViewUtil.findViewByClass(findViewById(R.id.klack_channelgroups), AdapterView.class);

            if (tList != null) {
                Adapter tAdapter = tList.getAdapter();
                // Only an AbstractItemAdapter offers getItemPosition for a group, so other
                // adapters leave the list selection untouched.
                if (tAdapter instanceof AbstractItemAdapter) {
                    tProcessed = true;
                    tCurrentGroup = getCurrentChannelGroup();
                    if (tCurrentGroup != null) {
                        tList.setSelection(((AbstractItemAdapter) tAdapter).getItemPosition(tCurrentGroup));
                    } else {
                        tList.setSelection(AdapterView.INVALID_POSITION);
                    }
                }
            }
        }

        {
            TextView tSelection = (TextView) ViewUtil.findViewByClass(findViewById(R.id.textChannelGroupSelected), TextView.class);
            if (tSelection != null) {
                // The click listener is set again on each refresh; setOnClickListener replaces the
                // previous one, so the listeners do not pile up.
                tSelection.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View aView) {
                        onToggleChannelGroups(aView);
                    }
                });

                if (!tProcessed) {
                    tCurrentGroup = getCurrentChannelGroup();
                }

                if (tCurrentGroup != null) {
                    tSelection.setText(Helper.selectNotNull(tCurrentGroup.getNameClean(), ""));
                } else {
                    tSelection.setText("");
                }
            }
        }

        {
            TextView tSelection = (TextView) ViewUtil.findViewByClass(findViewById(R.id.textDateTimeSelected), TextView.class);
            if (tSelection != null) {
                tSelection.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View aView) {
                        onToggleTime(aView);
                    }
                });

                // The shown time comes from "timeUsed", then "time", then the current time. For
                // example, a current time of 1700000123 seconds has 23 seconds past the minute and
                // becomes 1700000100.
                int tTime = intent.getIntExtra("timeUsed", -1);
                if (tTime == -1) {
                    tTime = intent.getIntExtra("time", -1);
                }

                if (tTime == -1) {
                    tTime = (int) (System.currentTimeMillis() / 1000l);
                    tTime -= tTime % 60; // strip seconds

                    // The fallback time is stored as "timeUsed" with the Now hint, so later
                    // refreshes show the same minute instead of moving forward until a selection
                    // removes "timeUsed".
                    intent.putExtra("timeUsed", tTime);
                    intent.putExtra("timeHint", Time.Now.ordinal());
                }

                int tTimeHint = intent.getIntExtra("timeHint", -1);
                // A missing hint (-1) passes null, so formatDateTimeSelection gets only the epoch
                // seconds.
                tSelection.setText(formatDateTimeSelection(tTime, (tTimeHint != -1) ? Time.values()[tTimeHint] : null));
            }
        }

        if (aDrawerViewTime != null) {
            int tIndex = -1;

            // The time drawer row follows the hint and defaults to Now when there is none;
            // TimeAdapter.indexOf maps the Time to its row.
            int tTimeHint = intent.getIntExtra("timeHint", -1);
            Time tTime = Time.Now;
            if (tTimeHint != -1) tTime = Time.values()[tTimeHint];

            if (tTime != null) {
                tIndex = TimeAdapter.indexOf(tTime);
            }

            AdapterView<?> tList = (AdapterView<?>) ViewUtil.findViewByClass(aDrawerViewTime, AdapterView.class);
            if (tList != null) {
                tList.setSelection(tIndex);
            }
        }

        // The login and logout buttons are shown one at a time depending on the session; the
        // visible one is brought to the front so it draws over its sibling in a shared container.
        final boolean tHasSession = tSession.hasSession();

        // LOGIN / LOGOUT ENABLE
        View tLoginButton = findViewById(R.id.navigation_button_login);
        if (tLoginButton != null) {
            if (tHasSession) {
                tLoginButton.setVisibility(View.GONE);
            } else {
                tLoginButton.setVisibility(View.VISIBLE);
                tLoginButton.bringToFront();
            }
        }

        View tLogoutButton = findViewById(R.id.navigation_button_logout);
        if (tLogoutButton != null) {
            if (tHasSession) {
                tLogoutButton.setVisibility(View.VISIBLE);
                tLogoutButton.bringToFront();
            } else {
                tLogoutButton.setVisibility(View.GONE);
            }
        }


        // TOGGLE MEINE SENDER
        View tButton = findViewById(R.id.navigation_button_channelgroup_mode);
        // The channel group toggle is either a CompoundButton, which is simply checked, or a
        // TextView that shows "an" (after a no-break space) or "aus" with the matching toggle
        // drawable and selected state.
        if (tButton instanceof CompoundButton) {
            ((CompoundButton) tButton).setChecked(tSession.isCurrentUserChannelGroups());
        } else if (tButton instanceof TextView) {
            if (tSession.isCurrentUserChannelGroups()) {
                ((TextView) tButton).setText("\u00a0an");
                tButton.setBackgroundResource(R.drawable.ic_toggle_a);
            } else {
                ((TextView) tButton).setText("aus");
                tButton.setBackgroundResource(R.drawable.ic_toggle_i);
            }
            ((TextView) tButton).setSelected(tSession.isCurrentUserChannelGroups());
        }


        final View tNavigationLeft = findViewById(R.id.navigationbar_left);
        if (tNavigationLeft != null) {

            {
                // The subscription entry in the left navigation is shown only when subscription
                // support exists and the application has some payment method enabled.
                final View tSubscription = ViewUtil.findViewByTag(tNavigationLeft, de.gong.base.R.id.klackViewTag, KlackViewEnum.subscription);
                if (tSubscription != null) {
                    if (hasSubscriptionSupport() && AbstractApplication.getInstance().isAnyPaymentMethodEnabled()) {
                        tSubscription.setVisibility(View.VISIBLE);
                    } else {
                        tSubscription.setVisibility(View.GONE);
                    }
                }
            }



            // The alarm entry shows the notification state in up to three forms: an ImageView
            // icon, a CompoundButton check, and the item_toggle text with its drawable.
            final View tAlarm = ViewUtil.findViewByTag(tNavigationLeft, de.gong.base.R.id.klackViewTag, KlackViewEnum.alarm);
            if (tAlarm != null) {
                View tButtonView = ViewUtil.findViewByClass(tAlarm, ImageView.class);
                if (tButtonView != null) {
                    if (WatchItemManager.isNotificationEnabled(this)) {
                        ((ImageView) tButtonView).setImageResource(R.drawable.navigation_button_alarm);
                    } else {
                        ((ImageView) tButtonView).setImageResource(R.drawable.navigation_button_alarm_disabled);
                    }
                }

                tButtonView = ViewUtil.findViewByClass(tAlarm, CompoundButton.class);
                if (tButtonView != null) {
                    ((CompoundButton) tButtonView).setChecked(WatchItemManager.isNotificationEnabled(this));
                }

                tButtonView = tAlarm.findViewById(de.gong.base.R.id.item_toggle);
                if (WatchItemManager.isNotificationEnabled(this)) {
                    ((TextView) tButtonView).setText("\u00a0an");
                    tButtonView.setBackgroundResource(R.drawable.ic_toggle_a);
                } else {
                    ((TextView) tButtonView).setText("aus");
                    tButtonView.setBackgroundResource(R.drawable.ic_toggle_i);
                }
            }
        }

        // In the top bar the subscription entry is hidden while a subscription exists, shown when
        // subscriptions are supported, and hidden otherwise; the running-subscription marker is
        // shown exactly while a subscription exists.
        final View tNavigationTop = findViewById(R.id.navigation_top_default);
        if (tNavigationTop != null) {
            final View tSubscription = ViewUtil.findViewByTag(tNavigationTop, de.gong.base.R.id.klackViewTag, KlackViewEnum.subscription);
            if (tSubscription != null) {
                if (hasSubscription()) {
                    tSubscription.setVisibility(View.GONE);
                }
                else if (hasSubscriptionSupport()) {
                    tSubscription.setVisibility(View.VISIBLE);
                } else {
                    tSubscription.setVisibility(View.GONE);
                }
            }

            View tSubscriptionRunning = tNavigationTop.findViewById(R.id.subscription_running);
            if (tSubscriptionRunning != null) {
                if (hasSubscription()) {
                    tSubscriptionRunning.setVisibility(View.VISIBLE);
                } else {
                    tSubscriptionRunning.setVisibility(View.GONE);
                }
            }
        }

        // CHECK LAYOUT ORIENTATION ETC.
        rearrange(getResources().getConfiguration());

        // A view request may wait in the "extra_preferences" store under "toOpenView" as a
        // KlackViewEnum ordinal; it is opened only when another activity class shows that view,
        // and the keys are removed afterwards so the request is handled once.
        SharedPreferences tSharedPref = getSharedPreferences("extra_preferences", Context.MODE_PRIVATE);
        int tIndex = tSharedPref.getInt("toOpenView", -1);

        if (-1 != tIndex) {
            KlackViewEnum tView = KlackViewEnum.values()[tIndex];
            Class<?> tAlreadyShowingDest = ActivityDistributor.getDACByView(this, tView);

            if (getClass() != tAlreadyShowingDest) {
                // requested view belongs to another activity class, so open it
                String tCampaignId = tSharedPref.getString("extra_layer_data", null);
                String tString = getString(de.gong.base.R.string.tracking_tag_view_subscription);
                // Campaign data is tracked only when both the stored campaign id and the tracking
                // tag string are non-empty.
                if (!TextUtils.isEmpty(tCampaignId) && !TextUtils.isEmpty(tString)) {
                    trackCampaignData(tCampaignId, tString);
                }

                onShowKlackView(tView);
            }

            tSharedPref.edit().remove("extra_layer_id").remove("extra_layer_data").remove("toOpenView").apply();
        }

        // The superclass refresh runs last, after this class has applied its navigation state.
        super.onRefresh();
    }

    @Override
    public void onLowMemory() {
        Log.d(this, ".onLowMemory()");
        super.onLowMemory();
    }

    /**
     * Clearing the cache lets the cached views, which hold this activity as their context, be
     * released; parked views are dropped without being restored.
     */
    @Override
    protected void onDestroy() {
        mResources.clear();
        if (aParkData != null) {
            aParkData = null;
        }
        super.onDestroy();
    }

    /**
     * Clears the web view cache when the session stops, before the superclass handling.
     */
    @Override
    protected void onSessionStop() {
        WebView.clearCache(this);
        super.onSessionStop();
    }


    /**
     * Dispatches a navigation choice. Subscription, startup, imprint and privacy start their
     * settings or info activity directly, my channels and profile do so only after their usability
     * checks, genres toggles the genre drawer, alarm toggles notifications, and contact opens the
     * mail link. Each view that starts an activity first calls hideFloating.
     */
    @Override
    public void onShowKlackView(KlackViewEnum aKlackView) {
        if (aKlackView == KlackViewEnum.subscription) {
            // show subscription
            hideFloating();
            startActivity(SettingsActivity.createSubscriptionIntent(this));
        } else if (aKlackView == KlackViewEnum.mychannels) {
            // show mychannels
            if (testSettingsUsable()) {
                hideFloating();
                startActivity(SettingsActivity.createMyChannelsIntent(this));
            }
        } else if (aKlackView == KlackViewEnum.profile) {
            // show profile
            if (testLoginUsable()) {
                hideFloating();
                startActivity(SettingsActivity.createProfileIntent(this));
            }
        } else if (aKlackView == KlackViewEnum.startup) {
            hideFloating();
            startActivity(SettingsActivity.createStartupActivityIntent(this));

        } else if (aKlackView == KlackViewEnum.impressum) {
            // show impressum
            hideFloating();
            startActivity(InfoActivity.createImprintIntent(this));

        } else if (aKlackView == KlackViewEnum.privacy) {
            // show disclaimer
            hideFloating();
            startActivity(InfoActivity.createDisclaimerOnlyIntent(this));

        } else if (aKlackView == KlackViewEnum.genres) {
            // show genres
            onToggleGenres(null);

        } else if (aKlackView == KlackViewEnum.alarm) {
            // toggle alarm
            if (testRememberUsable()) {
                // Flips the notification setting; the exact alarm permission is checked only when
                // notifications end up enabled, and doRefresh then updates the alarm item's icon
                // and toggle.
                WatchItemManager.setNotificationEnabled(this, ! WatchItemManager.isNotificationEnabled(this));
                if (WatchItemManager.isNotificationEnabled(this)) checkScheduleExactAlarmPermission();
                doRefresh();
            }

        } else if (aKlackView == KlackViewEnum.contact) {
            // show mailto
            Application.onMailToClicked(getString(R.string.url_mailto));
            hideFloating();

        } else if ((aKlackView != KlackViewEnum.highlights || testHighlightsUsable()) &&
                (aKlackView != KlackViewEnum.settings || testLoginUsable()) &&
                (aKlackView != KlackViewEnum.tvplaner || testTVPlanerUsable())) {

            // Reached only when highlights passes testHighlightsUsable, settings passes
            // testLoginUsable and tvplaner passes testTVPlanerUsable; other views skip these
            // tests. The target class depends on the view ordinal and on whether this is a tablet
            // or phone app.
            Class<?> tNextActivityClas = ActivityDistributor.getDACByViewOrdinal(
                    aKlackView.ordinal(),
                    AbstractApplication.isTabletApp(this) ? ActivityDistributor.DeviceType.TYPE_TABLET : ActivityDistributor.DeviceType.TYPE_PHONE
            );

            if (tNextActivityClas != null) {
                // If this activity already shows the target view, only the drawers are closed and
                // no activity is started.
                if (getClass() == tNextActivityClas) {
                    // already showing this view
                    if (aDrawerLayout != null) {
                        aDrawerLayout.closeDrawers();
                    }
                } else if (Activity.class.isAssignableFrom(tNextActivityClas)) {
                    hideFloating();
                    Class<? extends Activity> tNext = tNextActivityClas.asSubclass(Activity.class);
                    // createIntent is called with false, so the new intent gets no "klackview"
                    // extra from this activity, though time, channel group and search extras still
                    // carry over.
                    startActivity(createIntent(this, tNext, false));
                }
            }
        }
    }

    // DEFAULT HANDLING FOR WIRED CALLBACKS
    public void onShowKlackView(View aView) {
        // Layout-wired variant: it ignores the clicked view and shows the view configured for the
        // application's startup activity.
        Application tApplication = (Application) getApplication();
        onShowKlackView(tApplication.getStartupActivity().klackView);
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The intent extras hold view state changed while running, such as genre, time or search
        // keys; saving them keeps those edits when the activity is recreated.
        outState.putParcelable("_intent_extras", getIntent().getExtras());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Every current extra is removed before the saved ones are added, so keys added after the
        // save, or absent from it, do not survive the restore.
        if (savedInstanceState.containsKey("_intent_extras")) {
            Intent intent = getIntent();
            Bundle extras = intent.getExtras();
            if (extras != null) {
                for (String key : extras.keySet()) {
                    intent.removeExtra(key);
                }
            }

            Bundle tSavedExtras = savedInstanceState.getParcelable("_intent_extras");
            if (tSavedExtras != null) {
                getIntent().putExtras(tSavedExtras);
            }
        }

        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Parked views come back before the superclass is already started and before indexing begins;
     * any failure in the app indexing calls is printed and does not stop onStart.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if (aParkData != null) {
            aParkData.restore();
            aParkData = null;
        }

        try {
            if (aGoogleApiClient == null) {
                aGoogleApiClient = new GoogleApiClient.Builder(this)
                        .addApi(AppIndex.API)
                        .build();
            }

            aGoogleApiClient.connect();
            Action tAction = getAction();
            if (tAction != null) {
                AppIndex.AppIndexApi.start(aGoogleApiClient, tAction);
            }
        } catch (Throwable tThr) {
            tThr.printStackTrace();
        }
    }

    /**
     * When the activity is only stopped, web views stop loading and the main frame is parked for
     * onStart to restore; when it is finishing, each web view loads about:blank instead. The app
     * indexing action is ended and the client disconnected afterwards, with failures only printed.
     */
    @Override
    protected void onStop() {
        if (!isFinishing()) {
            WebView.stopLoading(getMainFrame(), true);
            aParkData = ViewParkingUtils.parkView(getMainFrame());
        }
        else {
            for (WebView aWebView : WebView.getWebViews(getMainFrame())) {
                WebView.loadUrl(aWebView, "about:blank", false);
            }
        }

        if (aGoogleApiClient != null) {
            try {
                Action tAction = getAction();
                if (tAction != null) {
                    AppIndex.AppIndexApi.end(aGoogleApiClient, tAction);
                }
                aGoogleApiClient.disconnect();
            } catch (Throwable tThr) {
                tThr.printStackTrace();
            }
        }

        super.onStop();
    }

    /**
     * Forwards to the seven-argument variant with aForce set to false.
     */
    protected void setupLayout(int aNavigationTop, int aNavigationTopLayout, int aNavigationBottomBook,
                               int aNavigationBottomGenres, int aNavigationBottomSearch, int aResourceId) {
        setupLayout(aNavigationTop, aNavigationTopLayout, aNavigationBottomBook,
                aNavigationBottomGenres, aNavigationBottomSearch, aResourceId, false);
    }

    /**
     * aNavigationTop is -1 to empty and hide the top container, 0 to keep it as it is, or a layout
     * resource id. An id is inflated only when it differs from the id stored as the tag of the
     * single child, so repeated calls with the same layout do nothing.
     */
    protected final void setNavigationTop(int aNavigationTop) {
        ViewGroup tInclude = (ViewGroup) findViewById(R.id.nav_top);
        if (aNavigationTop == -1) {
            // remove
            tInclude.removeAllViews();
            tInclude.setVisibility(View.GONE);
        }
        else if (aNavigationTop == 0) {
            // keep -> do nothing
        } else {
            // set
            tInclude.setVisibility(View.VISIBLE);
            if (tInclude.getChildCount() == 1) {
                if (((Integer) tInclude.getChildAt(0).getTag()) == aNavigationTop)
                    return;
                tInclude.removeAllViews();
            }

            View.inflate(this, aNavigationTop, tInclude);

            // The layout id is stored as the tag of the inflated child; the equality check above
            // reads it back as an Integer.
            tInclude.getChildAt(0).setTag(aNavigationTop);
        }
    }

    /**
     * aNavigationTop is a tri-state for the default top bar (-1 hides it, 0 keeps it, anything
     * else shows it), and aNavigationTopLayout goes to setNavigationTop. aResourceId 0 leaves the
     * main frame alone, -1 removes its content, and any other value shows that layout from the
     * cache or inflates it.
     */
    protected void setupLayout(int aNavigationTop, int aNavigationTopLayout, int aNavigationBottomBook,
                               int aNavigationBottomGenres, int aNavigationBottomSearch, int aResourceId, boolean aForce) {


        // navigation_top_default
        if (aNavigationTop == -1) {
            findViewById(R.id.navigation_top_default).setVisibility(View.GONE);
        } else if (aNavigationTop == 0) {
            // keep -> do nothing
        } else {
            findViewById(R.id.navigation_top_default).setVisibility(View.VISIBLE);
        }

        setNavigationTop(aNavigationTopLayout);


        ViewGroup tMainFrame = getMainFrame();

        if (aResourceId != 0) {
            // The current main-frame views are captured before anything is added, so they can be
            // compared with the new set and removed afterwards.
            View[] tOldViews = ViewUtil.getViews(tMainFrame);
            View[] tNewViews = null;

            if (aResourceId != -1) {
                tNewViews = mResources.get(aResourceId);
                if (tNewViews == null) {
                    // Inflating appends to the main frame; the old view count goes to getViews
                    // along with the frame, and the result is cached under aResourceId for later
                    // switches.
                    View.inflate(this, aResourceId, tMainFrame);
                    mResources.put(aResourceId,
                            tNewViews = ViewUtil.getViews(tMainFrame,
                                    tOldViews != null ? tOldViews.length : 0));
                } else if (!Arrays.equals(tNewViews, tOldViews)) {
                    // The cached views differ from what is shown, so the same View objects are
                    // added back; the old ones are removed further down.
                    for (View v : tNewViews) {
                        tMainFrame.addView(v);
                    }
                } else {
                    // The requested layout is already on screen, so its views are only measured
                    // again at the main frame's current size with EXACTLY specs.
                    for (View v : tNewViews) {
                        v.measure(
                                View.MeasureSpec.makeMeasureSpec(tMainFrame.getWidth(), View.MeasureSpec.EXACTLY),
                                View.MeasureSpec.makeMeasureSpec(tMainFrame.getHeight(), View.MeasureSpec.EXACTLY));
                    }
                }
            }

            // Old views are removed only when they are not the same set as the new ones; with
            // aResourceId -1 the new set is null, so every old view goes. The keyboard is hidden
            // and each web view stops loading before removal.
            if (tOldViews != null && !Arrays.equals(tOldViews, tNewViews)) {
                SoftInputUtil.hideSoftKeyboardRecursive(tOldViews);
                for (View v : tOldViews) {
                    WebView.stopLoading(v, true);
                    tMainFrame.removeView(v);
                }
            }
        }
    }


    protected boolean isInCache (int aResourceID){
        return mResources.get(aResourceID) != null;
    }

    /**
     * Returns the cached views for a layout only when the entry is non-empty and every view is
     * attached to some parent; a missing entry, an empty one, or one with any detached view gives
     * null.
     */
    protected View[] getOnScreen (int aResourceID){
        View[] tRet = mResources.get(aResourceID);
        if (tRet != null && tRet.length > 0) {
            for (View v : tRet) {
                if (v.getParent() == null) return null;
            }
            return tRet;
        }
        else return null;
    }

    protected boolean isOnScreen (int aResourceID){
        return getOnScreen(aResourceID) != null;
    }


    /**
     * In ProgramNGActivity the current intent is edited; elsewhere a new ProgramNGActivity intent
     * is built. Choosing the genre already in "genre" clears it, so genre 5 picked twice ends with
     * no genre filter; Genre.ALL also clears it, and any other change drops "channel".
     */
    public void onGenreSelected(Genre aGenre) {
        Intent t_GenreIntent = null;

        if (this instanceof ProgramNGActivity) {
            t_GenreIntent = getIntent();
        } else {
            t_GenreIntent = createIntent(this, ProgramNGActivity.class);
        }

        if (t_GenreIntent.getIntExtra("genre", -1) != aGenre.getId()) {
            if (aGenre == Genre.ALL) t_GenreIntent.removeExtra("genre");
            else t_GenreIntent.putExtra("genre", aGenre.getId());
            t_GenreIntent.removeExtra("channel");
        } else {
            t_GenreIntent.removeExtra("genre");
        }

        // On the same intent, "timeUsed" is dropped before refreshing so onRefresh resolves the
        // time again from "time" or the clock.
        if (t_GenreIntent == getIntent()) {
            getIntent().removeExtra("timeUsed");
            doRefresh();
        } else {
            startActivity(t_GenreIntent);
        }

        hideFloating();
    }

    /**
     * Layout callback that acts only when testSettingsUsable passes; a CompoundButton supplies its
     * new checked state, while any other view toggles the mode by passing whether main groups are
     * current.
     */
    public void onChannelGroupModeChanged(View aView) {
        if (testSettingsUsable()) {
            if (aView instanceof CompoundButton) {
                onChannelGroupModeChanged(null, ((CompoundButton) aView).isChecked(), true);
            } else {
                onChannelGroupModeChanged(null, getSession().isCurrentMainChannelGroups(), true);
            }
        }
    }

    /**
     * aNewState true switches to the user channel groups and false to the main ones; a call for
     * the mode already active returns with no refresh. The aButton parameter is not read here.
     */
    public void onChannelGroupModeChanged(CompoundButton aButton, boolean aNewState, boolean aReset) {
        final Session tSession = getSession();

        Intent tIntent = getIntent();

        if (aNewState) {
            // turn on meine sender
            if (tSession.isCurrentUserChannelGroups()) return;
            // With no user channel groups the mode is not switched; unless a refresh is running, a
            // dialog offers my-channels settings, login, or closing, and the method returns before
            // the channel group extra is touched.
            if (tSession.isUserChannelGroupsEmpty()) {
                if (!isRefreshing()) {
                    final Dialog dialog = new Dialog(this, de.tabjet.base.R.style.AppTheme_Dialog_Question);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setCancelable(true);
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.setContentView(R.layout.popup_empty_settings);
                    dialog.findViewById(R.id.popupdialog_button_0).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View aView) {
                            startActivity(SettingsActivity.createMyChannelsIntent(AbstractPhoneKlackActivity.this));
                            dialog.dismiss();
                        }
                    });
                    dialog.findViewById(R.id.popupdialog_button_1).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View aView) {
                            onLoginClicked(null);
                            dialog.dismiss();
                        }
                    });
                    dialog.findViewById(R.id.popupdialog_button_2).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View aView) {
                            // The close button and a cancel both notify observers of the current
                            // channel groups without switching anything.
                            getSession().aCurrentChannelGroupsObservable.notifyChanged();
                            dialog.dismiss();
                        }
                    });
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface aDialog) {
                            getSession().aCurrentChannelGroupsObservable.notifyChanged();
                        }
                    });
                    dialog.show();

                    // force refresh
                    doRefresh();
                }
                return;
            } else {
                tSession.switchCurrentToUser();
            }
        } else {
            // turn off meine sender
            if (tSession.isCurrentMainChannelGroups()) return;
            // aReset is handed to switchCurrentToMain; onRefresh passes false, while the button
            // and drawer callbacks pass true.
            tSession.switchCurrentToMain(aReset);
        }

        // clear existing channel group
        tIntent.removeExtra("channelgroup");

        // refresh parent activity
        doRefresh();
    }

    /**
     * Starts the login activity with request code 1 only when testLoginUsable passes and this is
     * not already the LoginActivity; a null intent from LoginActivity.createIntent starts nothing.
     */
    public void onLoginClicked(View aView) {
        // LOGIN ENABLE
        if ( testLoginUsable())
        {
            if (!(this instanceof LoginActivity)) {
                hideFloating();

                Intent tIntent = LoginActivity.createIntent(this);
                if (tIntent != null) startActivityForResult(tIntent, 1);
            }
        }
    }

    /**
     * Unlike onLoginClicked this has no usability check; the result comes back with request code
     * 3.
     */
    public void onLogoutClicked(View aView) {
        hideFloating();

        Intent tIntent = LogoutProgressActivity.createIntent(this);
        startActivityForResult(tIntent, 3);
    }

    public void onToggleContainerMinMax(View aView) {
        View tContent = ViewUtil.findSiblingViewById(
                ViewUtil.findParentViewById(aView, R.id.mainframe_container_menu),
                R.id.mainframe_container_content
        );

        // The content view sits next to the menu container that holds the clicked view; it is
        // detached from its current parent first, because a View with a parent cannot be added to
        // another ViewGroup.
        View tMainFrame = findViewById(de.gong.base.R.id.mainframe);

        ((ViewGroup) tContent.getParent()).removeView(tContent);
        ((ViewGroup) tMainFrame).addView(tContent);
    }


    /**
     * Same as the three-argument variant with the current klack view copied into the new intent.
     */
    static Intent createIntent(Context aContext, Class<? extends Activity> aClass) {
        return createIntent(aContext, aClass, true);
    }

    /**
     * Builds an explicit intent for aClass within this package and carries over the time, time
     * hint, channel group and search extras when the context is an Activity; "genre", "channel"
     * and "timeUsed" are not copied.
     */
    static Intent createIntent(Context aContext, Class<? extends Activity> aClass, boolean aCopyViewName) {
        Intent tIntent = new Intent(aContext, aClass);

        tIntent.setPackage(aContext.getPackageName());

        // keep view data when coming from an other activity
        if (aContext instanceof Activity) {
            // Each extra is copied only when present; the -1 and false defaults matter only if a
            // key holds a value of another type.
            Intent tOldIntent = ((Activity) aContext).getIntent();
            if (tOldIntent != null) {
                if (tOldIntent.hasExtra("time")) tIntent.putExtra("time", tOldIntent.getIntExtra("time", -1));
                if (tOldIntent.hasExtra("timeHint")) tIntent.putExtra("timeHint", tOldIntent.getIntExtra("timeHint", -1));

                if (tOldIntent.hasExtra("channelgroup")) tIntent.putExtra("channelgroup", tOldIntent.getIntExtra("channelgroup", -1));

                if (tOldIntent.hasExtra("searchTitle")) tIntent.putExtra("searchTitle", tOldIntent.getStringExtra("searchTitle"));
                if (tOldIntent.hasExtra("searchDescription")) tIntent.putExtra("searchDescription", tOldIntent.getStringExtra("searchDescription"));
                if (tOldIntent.hasExtra("searchActor")) tIntent.putExtra("searchActor", tOldIntent.getStringExtra("searchActor"));
                if (tOldIntent.hasExtra("searchUser")) tIntent.putExtra("searchUser", tOldIntent.getBooleanExtra("searchUser", false));
                if (tOldIntent.hasExtra("searchChannelGroup")) tIntent.putExtra("searchChannelGroup", tOldIntent.getIntExtra("searchChannelGroup", -1));
                if (tOldIntent.hasExtra("searchAll")) tIntent.putExtra("searchAll", tOldIntent.getStringExtra("searchAll"));
            }
        }

        // call activity in same view as we are
        if (aCopyViewName && aContext instanceof AbstractTVDirektActivity) {
            // With aCopyViewName set, the "klackview" extra is added only when the current
            // activity reports a view; getCurrentKlackView returns null when its own intent has
            // none.
            KlackViewEnum tView = ((AbstractTVDirektActivity) aContext).getCurrentKlackView();
            if (tView != null) {
                tIntent.putExtra("klackview", tView.ordinal());
            }
        }

        return tIntent;
    }



    @Override
    protected void onActivityResult(int aRequestCode, int aResultCode, Intent aData) {
        // Request codes 1 to 5 match the startActivityForResult calls in this class; other codes
        // go only to the superclass, which is called for every result after the switch.
        switch (aRequestCode) {
            case 1: // login
                onHandleLoginResult(aResultCode, aData);
                break;
            case 2: // login needed
                onHandleLoginNeededResult(aResultCode, aData);
                break;
            case 3: // logout
                onHandleLogoutResult(aResultCode, aData);
                break;
            case 4: // register
                onHandleRegisterResult(aResultCode, aData);
                break;
            case 5: // remember
                onHandleRememberResult(aResultCode, aData);
                break;
        }
        super.onActivityResult(aRequestCode, aResultCode, aData);
    }




    /**
     * Both register password fields are cleared for any result. On success the rest of the
     * register form is reset, and the login field gets the "loginUsername" extra that
     * onRegisterSubmit put on the request intent.
     */
    private void onHandleRegisterResult(int aResultCode, Intent aData) {
        View tRoot = findViewById(R.id.subframe_login);
        ((TextView) tRoot.findViewById(R.id.myklackRegisterPassword)).setText("");
        ((TextView) tRoot.findViewById(R.id.myklackRegisterPasswordRepeat)).setText("");

        if (aResultCode == Activity.RESULT_OK) {
            // username als vorauswahl + erfolg anzeigen
            ((TextView) tRoot.findViewById(R.id.myklackRegisterUsername)).setText("");
            ((TextView) tRoot.findViewById(R.id.myklackRegisterEmail)).setText("");

            // agb wieder ausgrauen
            ((CompoundButton) tRoot.findViewById(R.id.myklackRegisterAgb)).setChecked(false);
            // The password focus listener is removed before the field is cleared and focused, so
            // requestFocus does not trigger whatever listener the layout had attached.
            if (aData != null) ((TextView) tRoot.findViewById(R.id.myklackLoginUsername)).setText(aData.getStringExtra("loginUsername"));

            //  passwort mit fokus versehen
            ((TextView) tRoot.findViewById(R.id.myklackLoginPassword)).setOnFocusChangeListener(null);
            ((TextView) tRoot.findViewById(R.id.myklackLoginPassword)).setText("");
            ((TextView) tRoot.findViewById(R.id.myklackLoginPassword)).requestFocus();

            // A "registerProgressMessage" in the result replaces the default text; success
            // messages stay 10000 ms and failure messages 5000 ms.
            if (aData == null || !aData.hasExtra("registerProgressMessage")) {
                setShortMessage(getIntent(), 10000L, de.gong.base.R.string.textShortMessageRegisterSuccess);
            } else {
                setShortMessage(getIntent(), aData.getStringExtra("registerProgressMessage"), 10000L);
            }
        } else {
            if (aData == null || !aData.hasExtra("registerProgressMessage")) {
                setShortMessage(getIntent(), 5000L, de.gong.base.R.string.textShortMessageRegisterFailed);
            } else {
                setShortMessage(getIntent(), aData.getStringExtra("registerProgressMessage"), 5000L);
            }
        }
    }

    /**
     * On RESULT_OK inside LoginActivity, the optional "loginTarget" intent is started and the
     * result is passed up before finishing; elsewhere a success message is shown, by default with
     * the session's user name. A cancel shows a message only when the result supplies one, and
     * other result codes do nothing.
     */
    protected void onHandleLoginResult(int aResultCode, Intent aData)
    {
        if (aResultCode == RESULT_OK)
        {
            if (this instanceof LoginActivity)
            {
                if (getIntent().hasExtra("loginTarget")) {
                    startActivity((Intent) getIntent().getParcelableExtra("loginTarget"));
                }
                setResult(RESULT_OK, aData);
                finish();
            } else {
                if (aData != null && aData.hasExtra("loginMessage")) {
                    setShortMessage(getIntent(), aData.getStringExtra("loginMessage"));
                }
                else setShortMessage(getIntent(), de.gong.base.R.string.textShortMessageLoginSuccessName, getSession().getUsername().toString());
            }
        }
        else if (aResultCode == RESULT_CANCELED)
        {
            if (aData != null && aData.hasExtra("loginMessage")) {
                setShortMessage(getIntent(), aData.getStringExtra("loginMessage"), 5000L);
            }
        }
    }

    /**
     * The result code is the ModificationResult ordinal plus one, so code 1 is values()[0]; codes
     * below 1, such as RESULT_CANCELED (0) or RESULT_OK (-1), are ignored. The broadcast id is
     * read from the result data with -1 as default.
     */
    private void onHandleRememberResult(int aResultCode, Intent aData) {
        if (aResultCode >= 1) {
            final long tId = aData.getLongExtra("broadcastId", -1);
            switch (ModificationResult.values()[aResultCode - 1]) {
                case Added:
                    firstEnableAlarm(tId);
                    break;
                case LimitReached:
                    // Only Added, LimitReached and Failure have a case; other constants show
                    // nothing.
                    setShortMessage(getIntent(), "Die maximale Anzahl gemerkter Sendungen wurde bereits erreicht.", 2000L);
                    break;
                case Failure:
                    if (aData.hasExtra("rememberSelectionMessage")) {
                        setShortMessage(getIntent(), "Ein Fehler ist im TV-Planer aufgetreten:\n" + aData.getStringExtra("rememberSelectionMessage"), 5000L);
                    } else {
                        setShortMessage(getIntent(), "Ein Fehler ist im TV-Planer aufgetreten.", 5000L);
                    }
                    break;
            }
        }
    }

    /**
     * Any result other than RESULT_OK finishes this activity as well.
     */
    private void onHandleLoginNeededResult(int aResultCode, Intent aData) {
        if (aResultCode != RESULT_OK) {
            finish();
        }
    }

    private void onHandleLogoutResult(int aResultCode, Intent aData) {
        if (aResultCode == RESULT_OK) {
            setShortMessage(getIntent(), de.gong.base.R.string.textShortMessageLogoutSuccess);
        } else {
            setShortMessage(getIntent(), de.gong.base.R.string.textShortMessageLogoutFailure);
        }
    }


    public void onHideChannelGroups(View aView) {
        if (aDrawerViewChannelGroups != null) {
            aDrawerViewChannelGroups.closeDrawer();
        }
    }


    /**
     * Opens the channel group drawer and closes the genre, date/time picker and time views, so
     * only one of them is visible.
     */
    public void onShowChannelGroups(View aView) {
        if (aDrawerViewChannelGroups != null) {
            aDrawerViewChannelGroups.openDrawer();
        }
        onHideGenres();
        onHideDateTimePicker();
        onHideTime(true);
    }

    public void onToggleChannelGroups(View aView) {
        if (aDrawerViewChannelGroups != null) {
            aDrawerViewChannelGroups.toggleDrawer();
        }
    }


    /**
     * The embedded picker fades out only when it is not already GONE; visibility changes to GONE
     * when the animation ends, so the fade stays visible.
     */
    private void onHideDateTimePicker() {
        final View tView = findViewById(R.id.subframe_datetime_picker);
        if (tView != null && tView.getVisibility() != View.GONE){
            AlphaAnimationUtils.fadeOut(tView, new AnimationAdapter() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    tView.setVisibility(View.GONE);
                }
            });
        }
    }

    private void onHideTime(boolean aAllowDateTimePicker) {
        if (aDrawerViewTime != null) {
            aDrawerViewTime.closeDrawer();
        }
    }

    /**
     * Opens the time drawer and hides the embedded picker and the channel group drawer.
     */
    private void onShowTime() {
        if (aDrawerViewTime != null) {
            aDrawerViewTime.openDrawer();
        }
        onHideDateTimePicker();
        onHideChannelGroups(null);
    }

    public void onToggleTime(View aView) {
        if (aDrawerViewTime != null) {
            aDrawerViewTime.toggleDrawer();
        }
    }


    /**
     * The genres DrawerView is searched inside menu_genres. Opening it closes the other floating
     * views and the navigation drawer and marks the genres navigation item selected without
     * clearing other items.
     */
    public void onShowGenres(View aView) {
        DrawerView tView = (DrawerView) ViewUtil.findViewByClass(findViewById(R.id.menu_genres), DrawerView.class);
        if (tView != null) {
            tView.openDrawer();
        }

        onHideTime(true);
        onHideDateTimePicker();
        onHideChannelGroups(null);


        hideNavigation();
        setNavigationItemSelected(KlackViewEnum.genres, true, false);
    }

    /**
     * Closes the genre drawer and clears the genres item's selection without touching other items.
     */
    public void onHideGenres() {
        DrawerView tView = (DrawerView) ViewUtil.findViewByClass(findViewById(R.id.menu_genres), DrawerView.class);
        if (tView != null) {
            tView.closeDrawer();
        }

        setNavigationItemSelected(KlackViewEnum.genres, false, false);
    }

    public void onToggleGenres(View aView) {
        DrawerView tView = (DrawerView) ViewUtil.findViewByClass(findViewById(R.id.menu_genres), DrawerView.class);
        if (tView != null) {
            tView.toggleDrawer();
        }
    }

    /**
     * Called when the bottom navigation bar appears; it closes the time and channel group drawers.
     */
    protected void onNavigationBottomBarShown() {
        onHideTime(true);
        onHideChannelGroups(null);
    }

    /**
     * The TOGGLE entry flips between main and user channel groups like the toggle button and saves
     * nothing. Any other choice, null included, is saved through the session before the intent is
     * updated.
     */
    public void onChannelGroupSelected(ChannelGroup aChannelGroup) {
        if (aChannelGroup == ChannelGroup.TOGGLE) {
            onChannelGroupModeChanged(null, getSession().isCurrentMainChannelGroups(), true);
            return;
        }

        AbstractSession.getInstance().saveChannelGroup(aChannelGroup);

        if (aChannelGroup != null) {
            Intent tIntent = getIntent();
            tIntent.removeExtra("channel");
            // With the Now hint, an explicit "time" is dropped while "timeUsed" stays; the
            // "channel" extra is always removed so the new group is not narrowed to one channel.
            if (tIntent.getIntExtra("timeHint", -1) == Time.Now.ordinal()) {
                tIntent.removeExtra("time");
            }
            tIntent.putExtra("channelgroup", aChannelGroup.getId());
        }

        doRefresh();

        onHideChannelGroups(null);
    }

    /**
     * Like onGenreSelected, ProgramNGActivity edits and refreshes its own intent while other
     * activities start a new ProgramNGActivity intent. "genre" and "timeUsed" are removed and
     * "channel" is set to the chosen id.
     */
    public void onChannelSelected(Channel aChannel) {
        final boolean tPGNG = this instanceof ProgramNGActivity;
        Intent intent = tPGNG ?
                getIntent() :
                createIntent(this, ProgramNGActivity.class);
        intent.removeExtra("genre");
        intent.removeExtra("timeUsed");
        intent.putExtra("channel", aChannel.getId());
        if (tPGNG) doRefresh();
        else startActivity(intent);
    }

    /**
     * Each preset writes "time" in epoch seconds (Now and Today remove it), removes "timeUsed" so
     * onRefresh resolves the time again, and stores the hint's ordinal. OtherDate and
     * OtherDateTime open a picker instead, and the picked time arrives later through
     * onTimeSelected(long).
     */
    public void onTimeSelected(final Time aTime) {
        final Intent tIntent = getIntent();

        switch (aTime) {
            case Now:
            case Today:
                tIntent.removeExtra("time");
                tIntent.removeExtra("timeUsed");
                tIntent.putExtra("timeHint", aTime.ordinal());
                break;

            case Soon: {
                // Soon is one hour ahead rounded down to the minute: a current time of 1700000123
                // gives 1700003723 and then 1700003700.
                int tTime = (int) (System.currentTimeMillis() / 1000l) + (60 * 60);
                tIntent.putExtra("time", tTime -= tTime % 60); // strip seconds
                tIntent.removeExtra("timeUsed");
                tIntent.putExtra("timeHint", aTime.ordinal());
            }
            break;

            case PrimeTime: {
                // PrimeTime is today at 20:15:00 and NightTime today at 22:00:00 in the device
                // time zone; leftover milliseconds are dropped by the integer division by 1000.
                Calendar tDate = Calendar.getInstance();
                tDate.set(Calendar.HOUR_OF_DAY, 20);
                tDate.set(Calendar.MINUTE, 15);
                tDate.set(Calendar.SECOND, 0);

                tIntent.putExtra("time", (int) (tDate.getTimeInMillis() / 1000l));
                tIntent.removeExtra("timeUsed");
                tIntent.putExtra("timeHint", aTime.ordinal());
            }
            break;

            case NightTime: {
                Calendar tDate = Calendar.getInstance();
                tDate.set(Calendar.HOUR_OF_DAY, 22);
                tDate.set(Calendar.MINUTE, 0);
                tDate.set(Calendar.SECOND, 0);

                tIntent.putExtra("time", (int) (tDate.getTimeInMillis() / 1000l));
                tIntent.removeExtra("timeUsed");
                tIntent.putExtra("timeHint", aTime.ordinal());
            }
            break;

            case Yesterday: {
                // Yesterday, Tomorrow and DayAfterTomorrow keep the current hour and minute, move
                // the date by -1, 1 or 2 days, and zero the seconds.
                Calendar tDate = Calendar.getInstance();
                tDate.add(Calendar.DAY_OF_YEAR, -1);
                tDate.set(Calendar.SECOND, 0);

                tIntent.putExtra("time", (int) (tDate.getTimeInMillis() / 1000l));
                tIntent.removeExtra("timeUsed");
                tIntent.putExtra("timeHint", aTime.ordinal());
            }
            break;

            case Tomorrow: {
                Calendar tDate = Calendar.getInstance();
                tDate.add(Calendar.DAY_OF_YEAR, 1);
                tDate.set(Calendar.SECOND, 0);

                tIntent.putExtra("time", (int) (tDate.getTimeInMillis() / 1000l));
                tIntent.removeExtra("timeUsed");
                tIntent.putExtra("timeHint", aTime.ordinal());
            }
            break;

            case DayAfterTomorrow: {
                Calendar tDate = Calendar.getInstance();
                tDate.add(Calendar.DAY_OF_YEAR, 2);
                tDate.set(Calendar.SECOND, 0);

                tIntent.putExtra("time", (int) (tDate.getTimeInMillis() / 1000l));
                tIntent.removeExtra("timeUsed");
                tIntent.putExtra("timeHint", aTime.ordinal());
            }
            break;

            case OtherDate:
            case OtherDateTime: {
                DateTimePickerView tDateTimePicker = null;
                final View tView = findViewById(R.id.subframe_datetime_picker);
                if (tView != null) {
                    // The embedded picker is toggled: from GONE it is preset and faded in,
                    // otherwise faded out. This branch then falls into default and on to doRefresh
                    // and closing the time drawer, while the picked value comes later through the
                    // listener.
                    if (tView.getVisibility() == View.GONE) {
                        tDateTimePicker = (DateTimePickerView) ViewUtil.findViewByClass(tView, DateTimePickerView.class);
                        if (tDateTimePicker != null) {
                            // The picker starts at "time" or the current time; the int seconds are
                            // multiplied by 1000L so the millisecond value is computed as a long.
                            tDateTimePicker.setSelectedTimeInMillis(1000l * tIntent.getIntExtra("time", (int) (System.currentTimeMillis() / 1000l)));
                            tDateTimePicker.setOnDateTimePickedListener(new DateTimePickerView.OnDateTimePickedListener() {
                                @Override
                                public void onDateTimePicked(DateTimePickerView aPicker, long aTime) {
                                    onTimeSelected(aTime);
                                }

                                @Override
                                public void onDateTimeCancelled() {
                                }
                            });
                        }

                        tView.setVisibility(View.VISIBLE);
                        AlphaAnimationUtils.fadeIn(tView, null);
                    } else {
                        AlphaAnimationUtils.fadeOut(tView, new AnimationAdapter() {
                            @Override
                            public void onAnimationEnd(Animation animation) {
                                tView.setVisibility(View.GONE);
                            }
                        });
                    }

                } else {
                    // no embedded picker, use the dialog
                    mDialogCancelled = false;
                    // Without the embedded picker a dialog is used; the flag is reset first so a
                    // cancel from an earlier dialog does not block this one.
                    final DateTimePicker dtp = new DateTimePicker(this);
                    dtp.setSelectedTimeInMillis(1000l * tIntent.getIntExtra("time", (int) (System.currentTimeMillis() / 1000l)));
                    dtp.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            mDialogCancelled = true;
                        }
                    });
                    dtp.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // Dismiss fires after a cancel too, so the time is applied only when
                            // the cancel listener has not set the flag.
                            if (!mDialogCancelled) {
                                onTimeSelected(dtp.getSelectedTimeInMillis());
                            }
                        }
                    });
                    dtp.show();

                    // Returns right after showing the dialog, so no refresh happens until a time
                    // is picked.
                    onHideTime(false);
                    return;
                }
            }

            default:
                break;
        }

        doRefresh();

        onHideTime(true);
    }

    @Override
    public void onTimeSelected(long aMillis) {
        super.onTimeSelected(aMillis);
        onHideDateTimePicker();
        onHideTime(true);
    }

    @Override
    public void onTimeSelected(long aMillis, boolean aAdjustHint) {
        // The time is checked in seconds; a time that testTimeRemoteUsable rejects is dropped here
        // and never reaches the superclass.
        if (testTimeRemoteUsable((int) (aMillis / 1000l))) {
            super.onTimeSelected(aMillis, aAdjustHint);
        }
    }

    /**
     * The user name is trimmed and the password is not; when both are non-empty, the login
     * progress activity starts with request code 1, the same code as onLoginClicked, so
     * onHandleLoginResult handles both.
     */
    public void onLoginSubmit(View aView) {
        View tRoot = findViewById(R.id.subframe_login);

        String tUsername = ((TextView) tRoot.findViewById(R.id.myklackLoginUsername)).getText().toString().trim();
        String tPassword = (aHasOldPassword ?
                Helper.selectNotNull(getSession().getPassword(), "") :
                ((TextView) tRoot.findViewById(R.id.myklackLoginPassword)).getText()
        ).toString();

        if (tUsername.length() > 0 && tPassword.length() > 0) {
            clearShortMessage();
            startActivityForResult(LoginProgressActivity.createIntent(this, tUsername,
                    tPassword), 1);
        } else {
            setShortMessage("Benutzername und Passwort müssen angegeben werden.");
        }
    }

    /**
     * Checks in order: all four fields filled, matching passwords, then the terms checkbox. The
     * first failing check decides the message, and floating views are hidden in every case.
     */
    public void onRegisterSubmit(View aView) {
        View tRoot = findViewById(R.id.subframe_login);

        String tUsername = ((TextView) tRoot.findViewById(R.id.myklackRegisterUsername)).getText().toString().trim();
        String tPassword = ((TextView) tRoot.findViewById(R.id.myklackRegisterPassword)).getText().toString();
        String tPasswordR = ((TextView) tRoot.findViewById(R.id.myklackRegisterPasswordRepeat)).getText().toString();
        String tEmail = ((TextView) tRoot.findViewById(R.id.myklackRegisterEmail)).getText().toString().trim();

        if (tUsername.length() == 0 || tPassword.length() == 0 || tPasswordR.length() == 0 || tEmail.length() == 0) {
            setShortMessage("Füllen Sie bitte alle Felder aus");
        } else if (!tPassword.equals(tPasswordR)) {
            setShortMessage("Die Passwortwiederholung ist falsch");
        } else if (!((CompoundButton) tRoot.findViewById(R.id.myklackRegisterAgb)).isChecked()) {
            setShortMessage("Sie müssen die AGB akzeptieren");
        } else {
            clearShortMessage();

            // The repeated password equals the first one at this point; "loginUsername" is added
            // so onHandleRegisterResult can fill the login form.
            Intent tIntent = RegisterProgressActivity.createIntent(this, tUsername, tPasswordR, tEmail);
            if (tIntent != null) {
                tIntent.putExtra("loginUsername", tUsername);
                startActivityForResult(tIntent, 4);
            } else {
                setShortMessage(getIntent(), 5000L, de.gong.base.R.string.textShortMessageRegisterFailed);
            }
        }

        hideFloating();
    }


    public void onShowDisclaimer(View aView) {
        startActivity(InfoActivity.createDisclaimerOnlyIntent(this));
    }


    /**
     * Filtering applies only when the channel list's adapter implements ITextFilteredAdapter;
     * other adapters ignore the text.
     */
    public void onChannelFilterChanged(CharSequence aText){
        View tListingView = findViewById(R.id.listing_channels);
        if (tListingView != null){
            AdapterView<?> tAdapterView = (AdapterView<?>) ViewUtil.findViewByClass(tListingView, AdapterView.class);
            if (tAdapterView != null && tAdapterView.getAdapter() instanceof ITextFilteredAdapter){
                ((ITextFilteredAdapter) tAdapterView.getAdapter()).setFilterText(aText.toString());
            }
        }
    }

    public void onHideSoftInput(View aView) {
        SoftInputUtil.hideSoftKeyboard(aView);
    }


    /**
     * Acts only when the view's tag holds a BroadcastNG; any other tag is ignored.
     */
    public void onBroadcastRemember(View aView) {
        final Object tData = aView.getTag();
        if (tData instanceof BroadcastNG) {
            onBroadcastRemember((BroadcastNG) tData);
        }
    }

    /**
     * Request code 5 routes the result to onHandleRememberResult; "broadcastId" is put on the
     * request intent.
     */
    protected void onBroadcastRemember(BroadcastNG aBroadcast) {
        Intent tIntent = RememberSelectionActivity.createIntent(this, aBroadcast);
        tIntent.putExtra("broadcastId", aBroadcast.id);
        startActivityForResult(tIntent, 5);
    }

    protected void onBroadcastRemember(long aBroadcastId, int aStartTime) {
        Intent tIntent = RememberSelectionActivity.createIntent(this, aBroadcastId, aStartTime);
        tIntent.putExtra("broadcastId", aBroadcastId);
        startActivityForResult(tIntent, 5);
    }

    /**
     * Enables notifications if they are disabled and the given broadcast has an alert.
     *
     * @param broadcastId the id of the remembered broadcast
     * @return true if notifications were enabled by this call
     */
    protected boolean firstEnableAlarm(long broadcastId) {
        if (!WatchItemManager.isNotificationEnabled(this) && WatchItemManager.hasItemAlert(broadcastId)) {
            WatchItemManager.setNotificationEnabled(this, true);
            return true;
        }
        return false;
    }


    /**
     * Closes the picker, time, channel group and genre drawers and the navigation drawer after the
     * superclass handling; glass pane touches and most navigation actions go through here.
     */
    @Override
    public void hideFloating() {
        super.hideFloating();

        onHideDateTimePicker();
        onHideTime(true);
        onHideChannelGroups(null);
        onHideGenres();

        hideNavigation();
    }

    public void onGlasPaneTouch(View aView) {
        hideFloating();
    }

    protected Session getSession() {
        return Session.getInstance();
    }


    /**
     * A start time of 0 or less skips the time check and adds no start time extra. When the check
     * fails, nothing starts and only a log line is written, yet the method still returns true.
     */
    public boolean onShowDetails(long aBroadcastId, int aStartTime, final String aDetailsUrl) {
        if (aStartTime <= 0 || testTimeRemoteUsable(aStartTime)) {
            final Intent tIntent = createIntent(this, ProgramDetailActivity.class);

            if (this instanceof AbstractDetailActivity) {
                final Intent tCurrentIntent = getIntent();
                // Opening details for the broadcast this detail activity already shows carries
                // over its cache ids, start times and cache URL, and keeps its details URL in
                // place of aDetailsUrl.
                if (tCurrentIntent.hasExtra(AbstractDetailActivity.EXTRA_DETAILS_ID) &&
                        tCurrentIntent.getLongExtra(AbstractDetailActivity.EXTRA_DETAILS_ID, -1) == aBroadcastId) {
                    // copy cache information and details url

                    if (tCurrentIntent.hasExtra(AbstractDetailActivity.EXTRA_DETAILS_CACHE_IDS)) {
                        tIntent.putExtra(AbstractDetailActivity.EXTRA_DETAILS_CACHE_IDS, tCurrentIntent.getLongArrayExtra(AbstractDetailActivity.EXTRA_DETAILS_CACHE_IDS));
                    }

                    if (tCurrentIntent.hasExtra(AbstractDetailActivity.EXTRA_DETAILS_CACHE_STARTTIMES)) {
                        tIntent.putExtra(AbstractDetailActivity.EXTRA_DETAILS_CACHE_STARTTIMES, tCurrentIntent.getIntArrayExtra(AbstractDetailActivity.EXTRA_DETAILS_CACHE_STARTTIMES));
                    }

                    if (tCurrentIntent.hasExtra(AbstractDetailActivity.EXTRA_DETAILS_CACHE_URL)) {
                        tIntent.putExtra(AbstractDetailActivity.EXTRA_DETAILS_CACHE_URL, tCurrentIntent.getStringExtra(AbstractDetailActivity.EXTRA_DETAILS_CACHE_URL));
                    }

                    if (tCurrentIntent.hasExtra(AbstractDetailActivity.EXTRA_DETAILS_URL)) {
                        tIntent.putExtra(AbstractDetailActivity.EXTRA_DETAILS_URL, tCurrentIntent.getStringExtra(AbstractDetailActivity.EXTRA_DETAILS_URL));
                    } else if (aDetailsUrl != null) {
                        tIntent.putExtra(AbstractDetailActivity.EXTRA_DETAILS_URL, aDetailsUrl);
                    }

                } else {
                    // called from detail-view to detail-view -> details url invalid

                    if (!(this instanceof ProgramDetailActivity) && aDetailsUrl != null) {
                        // For a different broadcast, aDetailsUrl is passed on only when this is
                        // not a ProgramDetailActivity.
                        tIntent.putExtra(AbstractDetailActivity.EXTRA_DETAILS_URL, aDetailsUrl);
                    }
                }
            } else if (aDetailsUrl != null) {
                tIntent.putExtra(AbstractDetailActivity.EXTRA_DETAILS_URL, aDetailsUrl);
            }

            tIntent.putExtra(AbstractDetailActivity.EXTRA_DETAILS_ID, aBroadcastId);
            if (aStartTime > 0) {
                tIntent.putExtra(AbstractDetailActivity.EXTRA_DETAILS_STARTTIME, aStartTime);
            }

            startActivity(tIntent);
        } else {
            Log.e("TIME_FAIL", "TimeCheck says NO on time: " + aStartTime);
        }
        return true;
    }

    /**
     * Updates both the tagged navigation view and the left navigation. In the left one each
     * MenuView ancestor is marked selected when any item under it is selected, and after all items
     * are seen every ancestor gets that result.
     */
    @Override
    protected void setNavigationItemSelected(KlackViewEnum aView, boolean aSelected, boolean aResetOthers) {
        final View tNavigationView = findViewById(de.gong.base.R.id.navigation);
        if (tNavigationView != null) {
            if (aResetOthers) {
                for (View tButtonView : ViewUtil.findViewsWithTagKey(tNavigationView, de.gong.base.R.id.klackViewTag)) {
                    tButtonView.setSelected(false);
                }
            }

            if (aView != null) {
                View tButtonView = ViewUtil.findViewByTag(tNavigationView, de.gong.base.R.id.klackViewTag, aView);
                if (tButtonView != null) {
                    tButtonView.setSelected(aSelected);
                }
            }
        }

        final View tNavigationLeft = findViewById(R.id.navigationbar_left);
        if (tNavigationLeft != null) {

            final HashMap<MenuView,Boolean> tMenuViews = new HashMap<>();
            for (View tButtonView : ViewUtil.findViewsWithTagKey(tNavigationLeft, de.gong.base.R.id.klackViewTag)) {
                if (tButtonView.getTag(de.gong.base.R.id.klackViewTag) == aView) {
                    tButtonView.setSelected(aSelected);
                }
                else if (aResetOthers) {
                    tButtonView.setSelected(false);
                }

                ViewParent tParent = tButtonView.getParent();
                // A selected item marks its MenuView ancestors TRUE, overwriting any FALSE; an
                // unselected item adds FALSE only for ancestors not yet in the map. So a menu with
                // selected A and unselected B ends TRUE whichever item is visited first.
                if (tButtonView.isSelected()) {
                    while (tParent != null && tParent != tNavigationLeft) {

                        if (tParent instanceof MenuView) {
                            tMenuViews.put((MenuView) tParent, Boolean.TRUE);
                        }
                        tParent = tParent.getParent();
                    }
                }
                else {
                    while (tParent != null && tParent != tNavigationLeft) {

                        if (tParent instanceof MenuView) {
                            if (! tMenuViews.containsKey(tParent)) {
                                tMenuViews.put((MenuView) tParent, Boolean.FALSE);
                            }
                        }
                        tParent = tParent.getParent();
                    }
                }
            }

            for (Map.Entry<MenuView,Boolean> tEntry : tMenuViews.entrySet()) {
                tEntry.getKey().setSelected(tEntry.getValue());
            }
        }
    }

    /**
     * The raw text is stored as "searchAll", or removed when empty, before the mangled form is
     * checked. A null from mangling ends the method with no message.
     */
    public void onQuickSearchSubmit(View aView) {
        View tQuickSearch = findViewById(R.id.quicksearch);
        if (tQuickSearch instanceof TextView) {
            Intent tIntent = getIntent();

            TextView tText = (TextView) tQuickSearch;

            String tSearch = tText.getText().toString();
            if (tSearch.length() > 0) {
                tIntent.putExtra("searchAll", tSearch);
            } else {
                tIntent.removeExtra("searchAll");
            }

            tSearch = Helper.mangleSearchString(tSearch, false);
            if (tSearch != null) {
                // Characters other than '*' and ' ' must number at least two: a mangled "a* "
                // counts 3 - 1 - 1 = 1 and is rejected, while "ab*" counts 2 and passes.
                if (tSearch.length() - Helper.countCharIn(tSearch, '*') - Helper.countCharIn(tSearch, ' ') < 2) {
                    setShortMessage("Suchfeld muss mindestens zwei Zeichen beinhalten.");
                } else {
                    SoftInputUtil.hideSoftKeyboardRecursive(tQuickSearch);
                    tText.setText("");
                    // The extras are put on this intent because createIntent copies "searchAll"
                    // and "searchChannelGroup" from it into the search result intent.
                    ChannelGroup aChannelGroup = getCurrentChannelGroup();
                    // Without a current group the search runs without a channel group filter.
                    if (aChannelGroup != null) tIntent.putExtra("searchChannelGroup", aChannelGroup.getId());
                    else tIntent.removeExtra("searchChannelGroup");

                    startActivity(createIntent(this, SearchResultNGActivity.class));
                    hideFloating();
                }
            }
        }
    }

    /**
     * Closes the navigation drawer only when it is open; before onPostCreate the layout is null
     * and nothing happens.
     */
    protected void hideNavigation() {
        if (aDrawerLayout != null) {
            if (aDrawerLayout.isDrawerOpen(aDrawerNavigation)) {
                aDrawerLayout.closeDrawer(aDrawerNavigation);
            }
        }
    }

    /**
     * A null or empty title hides the primary title view; otherwise the text is set and the view
     * shown. Nothing happens when the view is not a TextView.
     */
    protected void setPrimaryTitle(CharSequence aPrimaryTitle) {
        View t_TopNavTitlePrimary = findViewById(R.id.navigation_top_title_primary);

        if (t_TopNavTitlePrimary instanceof TextView) {
            if (aPrimaryTitle == null || aPrimaryTitle.length() == 0) {
                t_TopNavTitlePrimary.setVisibility(View.GONE);
            } else {
                ((TextView) t_TopNavTitlePrimary).setText(aPrimaryTitle);
                t_TopNavTitlePrimary.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Resource id 0 hides the primary title; any other id sets that string and shows the view.
     */
    protected void setPrimaryTitle(int aPrimaryTitleRes) {
        View t_TopNavTitlePrimary = findViewById(R.id.navigation_top_title_primary);

        if (t_TopNavTitlePrimary instanceof TextView) {
            if (aPrimaryTitleRes == 0) {
                t_TopNavTitlePrimary.setVisibility(View.GONE);
            } else {
                ((TextView) t_TopNavTitlePrimary).setText(aPrimaryTitleRes);
                t_TopNavTitlePrimary.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Same handling as setPrimaryTitle, applied to the secondary title view.
     */
    protected void setSecondaryTitle(CharSequence aSecondaryTitle) {
        View t_TopNavTitleSecondary = findViewById(R.id.navigation_top_title_secondary);

        if (t_TopNavTitleSecondary instanceof TextView) {
            if (aSecondaryTitle == null || aSecondaryTitle.length() == 0) {
                t_TopNavTitleSecondary.setVisibility(View.GONE);
            } else {
                ((TextView) t_TopNavTitleSecondary).setText(aSecondaryTitle);
                t_TopNavTitleSecondary.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Resource id 0 hides the secondary title; any other id sets that string and shows the view.
     */
    protected void setSecondaryTitle(int aSecondaryTitleRes) {
        View t_TopNavTitleSecondary = findViewById(R.id.navigation_top_title_secondary);

        if (t_TopNavTitleSecondary instanceof TextView) {
            if (aSecondaryTitleRes == 0) {
                t_TopNavTitleSecondary.setVisibility(View.GONE);
            } else {
                ((TextView) t_TopNavTitleSecondary).setText(aSecondaryTitleRes);
                t_TopNavTitleSecondary.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Called when a drop-down drawer opens or closes. On open, the other three drop-downs and the
     * navigation drawer close, so only the opened one stays visible; the genres item's selection
     * follows the genre drawer.
     */
    public void onDrawerStateChanged(DrawerView aDrawerView, boolean aIsShowing) {
        // AUTO CLOSE OTHER DRAWERS
        if (aIsShowing) {
            if (aDrawerView != aDrawerViewChannelGroups && aDrawerViewChannelGroups != null) aDrawerViewChannelGroups.closeDrawer();
            if (aDrawerView != aDrawerViewDate && aDrawerViewDate != null) aDrawerViewDate.closeDrawer();
            if (aDrawerView != aDrawerViewTime && aDrawerViewTime != null) aDrawerViewTime.closeDrawer();
            if (aDrawerView != aDrawerViewGenres && aDrawerViewGenres != null) aDrawerViewGenres.closeDrawer();

            if (aDrawerLayout != null) {
                aDrawerLayout.closeDrawers();
            }
        }

        // TOGGLE MENU ELEMENT IF THIS WAS THE BUTTON
        if (aDrawerView == aDrawerViewGenres) setNavigationItemSelected(KlackViewEnum.genres, aIsShowing, false);
    }

    /**
     * Closes all four drop-down drawers; the navigation listener calls it when the left drawer
     * opens or begins to slide.
     */
    private void closeDrawerViews() {
        if (aDrawerViewChannelGroups != null) aDrawerViewChannelGroups.closeDrawer();
        if (aDrawerViewDate != null) aDrawerViewDate.closeDrawer();
        if (aDrawerViewGenres != null) aDrawerViewGenres.closeDrawer();
        if (aDrawerViewTime != null) aDrawerViewTime.closeDrawer();
    }

    /**
     * Hook called from onCreate right after setContentView; the default does nothing.
     */
    protected void setupLayout() {}

    protected void doLoadLock () {}



    CharSequence formatDateTime(int aTime, Time aTimeHint) {
        // Seconds become milliseconds in long arithmetic; 1700000000 * 1000 would overflow an int.
        long tTime = (long) aTime * 1000l;
        SpannableStringBuilder tSSB = new SpannableStringBuilder();

        // formatDay returns true in every branch, so the time is always appended after a space and
        // drawn in red, as in "Heute 20:15" with the day word in fake bold.
        if(formatDay(tSSB, tTime, aTimeHint)) {

            CharSequence tTimeStr = DateFormat.format("kk:mm", tTime);

            if (aDateSpanTime == null) {
                aDateSpanTime = new ColorSpan(getResources().getColor(de.gong.base.R.color.red));
            }

            tSSB.append(' ').append(tTimeStr);
            tSSB.setSpan(aDateSpanTime, tSSB.length() - tTimeStr.length(), tSSB.length(), SpannableStringBuilder.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        return tSSB;
    }

    /**
     * Builds only the day part without a time; formatDay is given a null hint.
     */
    CharSequence formatDate(int aTime) {
        SpannableStringBuilder tSSB = new SpannableStringBuilder();
        formatDay(tSSB, (long) aTime * 1000l, null);
        return tSSB;
    }

    /**
     * Appends a day label at the end of tSSB, so the bold span starts at the builder's previous
     * length. A day difference of -1 to 2 gives a word (yesterday, today, tomorrow, day after
     * tomorrow); any other difference gives the short weekday from the resource array plus a
     * "d.M." date such as "5.3.". The aTimeHint parameter is not read here.
     */
    boolean formatDay(SpannableStringBuilder tSSB, final long tTime, Time aTimeHint) {
        final Calendar tNow = Calendar.getInstance();
        final Calendar tDate = Calendar.getInstance();

        tDate.setTimeInMillis(tTime);

        if (aDateSpanDay == null) {
            aDateSpanDay = new FakeBoldSpan();
        }

        final int tPos = tSSB.length();

        switch (CalendarUtil.daysDiff(tNow, tDate)){
            case -1:
                tSSB.append("Gestern");
                break;
            case 0:
                tSSB.append("Heute");
                break;
            case 1:
                tSSB.append("Morgen");
                break;
            case 2:
                tSSB.append("Übermorgen");
                break;

            default:
                tSSB.append(getResources().getStringArray(de.gong.base.R.array.dateDayShort)[CalendarUtil.getDayOfWeekStartingMonday(tTime)]);
                // In the weekday case only the weekday is made bold; the date after it stays
                // plain.
                tSSB.setSpan(aDateSpanDay, tPos, tSSB.length(), SpannableStringBuilder.SPAN_INCLUSIVE_EXCLUSIVE);

                tSSB.append(' ').append(DateFormat.format("d.M.", tDate));
                return true;
        }

        tSSB.setSpan(aDateSpanDay, tPos, tSSB.length(), SpannableStringBuilder.SPAN_INCLUSIVE_EXCLUSIVE);
        return true;

    }
}
