/*
 * Phone screen that pages through the day's highlight details for a selected date. Each refresh
 * rounds the requested time to the start of a day, marks that day in the date selector, and builds
 * the highlights request URL, which it puts in the intent before the base detail refresh runs.
 * Choosing a date in the date drawer changes the "time" extra and refreshes only when the day
 * actually changes. Showing the bottom bar or hiding floating views also closes the date drawer.
 */
package de.evlator.tvdirekt.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import de.evlator.gong.model.KlackViewEnum;
import de.evlator.gong.model.Time;
import de.evlator.tvdirekt.model.AbstractDetailsAdapter;
import de.evlator.tvdirekt.model.HighlightDetailsAdapter;
import de.evlator.tvdirekt.model.session.Session;
import de.evlator.tvdirekt.util.CalendarUtil;
import de.evlator.util.Helper;

import dalvodex.tvdirekt.R;

import java.time.Instant;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Map;

public class HighlightsActivity extends AbstractDetailActivity {
  @Override
  protected void onCreate(Bundle aSavedInstanceState) {
    super.onCreate(aSavedInstanceState);

    setupLayout(
      R.layout.navigation_top_default,
      R.layout.navigation_top_highlights, -1, -1, -1,
      R.layout.mainframe_highlights
    );
    
    setNavigationItemSelected(KlackViewEnum.highlights, true, true);
    
    View view = findViewById(R.id.navigation_button_tvplaner);

    if (view != null) {
      view.setClickable(true);
      view.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View aView) {
          onTVPlanerClicked(aView);
        }
      });
    }

    setPrimaryTitle("Tagestipps");
    // A stale time hint from an earlier screen is dropped so it does not affect this view.
    getIntent().removeExtra("timeHint");
  }

  @Override
  public KlackViewEnum getCurrentKlackView() {
    return KlackViewEnum.highlights;
  }

  @Override
  public void onShowKlackView(KlackViewEnum aKlackView) {
    super.onShowKlackView(aKlackView);

    if (aKlackView == KlackViewEnum.highlights) {
      // Selecting highlights again clears the selected detail, so the refresh starts from the list
      // rather than a detail page.
      getIntent().removeExtra(EXTRA_DETAILS_ID);
      hideFloating();
      doRefresh();
    }
  }

  @Override
  protected AbstractDetailsAdapter createDetailsAdapter(long ... aValues) {
    return new HighlightDetailsAdapter(aValues);
  }

  @Override
  protected void onShowText(boolean aShow) {
    super.onShowText(aShow);
    
    View view = findViewById(de.gong.base.R.id.pager_frame);
    
    if (view != null) {
      // The pager frame is hidden while the text is shown or when there are fewer than two pages
      // to swipe between.
      view.setVisibility(aShow || getCount() < 2 ? View.GONE : View.VISIBLE);
    }
  }

  @Override
  public void onRefresh() {
    // Without a "time" extra, the current time in epoch seconds is used.
    int time = getIntent().getIntExtra("time", (int) (System.currentTimeMillis() / 1000L));
    int ntime = (int) (System.currentTimeMillis() / 1000L);

    // auf Tagesanfang (Sekunden) abrunden: the device's date, sent as that date's UTC day start
    time = (int) (Instant.ofEpochSecond(time).atZone(ZoneId.systemDefault()).toLocalDate().toEpochDay() * 86400);
    ntime = (int) (Instant.ofEpochSecond(ntime).atZone(ZoneId.systemDefault()).toLocalDate().toEpochDay() * 86400);

    setSecondaryTitle(formatDate(time));

    View view = findViewById(R.id.klack_date);
    // The selector index is the day offset from today, clamped to 0 to 13; a day two ahead selects
    // 2, a past day selects 0, and one twenty days ahead selects 13.
    if (view instanceof AdapterView) ((AdapterView<?>) view).setSelection(Math.max(0, Math.min(13, (time - ntime) / 86400)));

    getSession();
    String host = Helper.selectNotNull(new String[] { Session.getDataRequestUrl(), getString(de.gong.base.R.string.user_agent_url_format, "") });
    String uri = getString(de.gong.base.R.string.user_agent_uri_highlights);
    Map<String, String> parameters = Helper.toMap("date", Integer.toString(time));
    getSession();
    String url = Helper.formatUrl(host, uri, parameters, Session.getDataRequestUrlQS());

    // The URL is placed in the intent before the base refresh is called.
    getIntent().putExtra(EXTRA_DETAILS_URL, url);

    super.onRefresh();

    View viewDate = findViewById(R.id.textDateTimeSelected);

    if (viewDate != null) {
      viewDate.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View aView) {
          onToggleDate(aView);
        }
      });
    }
  }

  private void onHideDate() {
    if (aDrawerViewDate != null) aDrawerViewDate.closeDrawer();
  }

  private void onShowDate() {
    if (aDrawerViewDate != null) aDrawerViewDate.openDrawer();
  }

  public void onToggleDate(View aView) {
    if (aDrawerViewDate != null) aDrawerViewDate.toggleDrawer();
  }

  /**
   * The chosen date is set to local noon before converting to seconds. The refresh runs only when
   * that value differs from the stored "time", and it clears the time hints and the detail id so
   * the new day opens fresh; the drawer closes either way.
   */
  public void onDateSelected(Long aDate) {
    Calendar calendar = Calendar.getInstance();
    Intent intent = getIntent();

    calendar.setTimeInMillis(aDate);
    calendar.set(Calendar.HOUR_OF_DAY, 12);
    calendar.set(Calendar.MINUTE, 00);
    calendar.set(Calendar.SECOND, 00);
    calendar.set(Calendar.MILLISECOND, 000);

    if (intent.getIntExtra("time", -1) != (int) (calendar.getTimeInMillis() / 1000L)) {
      intent.putExtra("time", (int) (calendar.getTimeInMillis() / 1000L));
      intent.removeExtra("timeUsed");
      intent.removeExtra("timeHint");
      intent.removeExtra(EXTRA_DETAILS_ID);
      doRefresh();
    }

    onHideDate();
  }

  @Override
  protected void onNavigationBottomBarShown() {
    super.onNavigationBottomBarShown();

    onHideDate();
  }

  @Override
  public void hideFloating() {
    super.hideFloating();

    onHideDate();
  }

  @Override
  public void onDetailPageSelected(AdapterView<?> aParent, View aView, int aPosition, long aId) {
    super.onDetailPageSelected(aParent, aView, aPosition, aId);

    // Only rows with a real id are tracked, under "Highlights/" followed by the id.
    if (aId != AdapterView.INVALID_ROW_ID) trackPageView("Highlights/" + aId);
  }

  @Override
  protected CharSequence formatDateTimeSelection(int aDay, Time aTime) {
    return CalendarUtil.formatDaySelection(this, aDay, aTime);
  }
}
