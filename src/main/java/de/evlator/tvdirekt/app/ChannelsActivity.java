/*
 * Phone screen listing channel groups. On each refresh it selects the current group in the list,
 * shows the group name in the title, and shows the left/right paging arrows only when there is
 * more than one group, then records a page view. Picking a channel opens the program screen for
 * that channel, and the arrow handlers page the ViewPager inside the main frame.
 */
package de.evlator.tvdirekt.app;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;

import de.evlator.gong.model.Channel;
import de.evlator.gong.model.ChannelGroup;
import de.evlator.gong.model.KlackViewEnum;
import de.evlator.tvdirekt.model.session.Session;
import de.evlator.base.ui.widget.ViewPager;
import de.evlator.ui.util.ViewUtil;
import de.evlator.util.Helper;

import dalvodex.tvdirekt.R;

public class ChannelsActivity extends AbstractPhoneKlackActivity {

	@Override
	protected void onCreate(final Bundle pSavedInstanceState) {
		super.onCreate(pSavedInstanceState);
		setNavigationItemSelected(KlackViewEnum.sender, true, true);
		// The -1 arguments leave those layout slots empty.
		setupLayout(R.layout.navigation_top_default, R.layout.navigation_top_channels, -1, -1, -1, R.layout.mainframe_channels);
	}

	@Override
	public KlackViewEnum getCurrentKlackView() {
		return KlackViewEnum.sender;
	}

	@Override
	public void onRefresh() {
		super.onRefresh();

		final Session s = getSession();
		final ChannelGroup channelGroup = getCurrentChannelGroup();

		final AdapterView lv = (AdapterView) findViewById(R.id.klack_channels);
		if (lv != null) {
			// Keeps the list selection in step with the session's current group; getItemPosition
			// receives null when no group is selected.
			lv.setSelection(s.getCurrentAllChannelGroupAdapter().getItemPosition(channelGroup));
		}

		if (channelGroup != null) {
			setPrimaryTitle(Html.fromHtml(getString(R.string.navigation_filter_channelgroup, Helper.selectNotNull(new String[]{channelGroup.getNameClean(), ""}))));
		} else {
			setPrimaryTitle(Html.fromHtml(getString(R.string.navigation_filter_channelgroup, "")));
		}

		// With a single group there is nothing to page to, so both arrows are hidden.
		if (s.getCurrentChannelGroupAdapter().getCount() > 1) {
			View v = findViewById(R.id.navigation_details_left);
			if (v != null) {
				v.setVisibility(View.VISIBLE);
			}
			v = findViewById(R.id.navigation_details_right);
			if (v != null) {
				v.setVisibility(View.VISIBLE);
			}
		} else {
			View v = findViewById(R.id.navigation_details_left);
			if (v != null) {
				v.setVisibility(View.GONE);
			}
			v = findViewById(R.id.navigation_details_right);
			if (v != null) {
				v.setVisibility(View.GONE);
			}
		}

		if (channelGroup != null) {
			// For example, a group with id 5 is tracked as "Sender/5".
			trackPageView("Sender/" + channelGroup.getId(), null);
		} else {
			trackPageView("Sender", null);
		}
	}

	@Override
	public void onChannelSelected(final Channel channel) {
		// The genre extra is removed so that the program screen filters by channel only and not by
		// a genre carried over from createIntent.
		final Intent intent = createIntent(this, ProgramNGActivity.class);
		intent.removeExtra("genre");
		intent.putExtra("channel", channel.getId());
		startActivity(intent);

		// Closes the channel-group panel after the program screen is launched.
		onHideChannelGroups(null);
	}

	/**
	 * Called from the layout's left arrow; it does nothing if the main frame holds no ViewPager.
	 */
	public void onNavigateLeft(final View pSrc) {
		final ViewPager vp = ViewUtil.findViewByClass(findViewById(de.gong.base.R.id.mainframe), ViewPager.class);
		if (vp != null) {
			vp.doPagingPrevious();
		}
	}

	public void onNavigateRight(final View pSrc) {
		final ViewPager vp = ViewUtil.findViewByClass(findViewById(de.gong.base.R.id.mainframe), ViewPager.class);
		if (vp != null) {
			vp.doPagingNext();
		}
	}

}
