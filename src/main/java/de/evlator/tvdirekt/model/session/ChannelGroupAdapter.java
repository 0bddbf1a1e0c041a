package de.evlator.tvdirekt.model.session;

import android.database.DataSetObservable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import de.evlator.gong.model.ChannelGroup;
import de.evlator.base.ui.widget.PageAdapter;
import de.evlator.ui.util.ViewUtil;

import dalvodex.tvdirekt.R;

/** ChannelGroupAdapter class. */
public class ChannelGroupAdapter extends AbstractItemAdapterImpl<ChannelGroup> implements PageAdapter {

	/**
	 * Type enum.
	 */
	enum Type {
		/** Use current channel groups */
		CURRENT,
		/** Use user channel groups */
		USER,
		/** Use main channel groups */
		MAIN;

		/** Selects the {@link android.database.DataSetObservable} for this type. */
		DataSetObservable selectObservable(Session session) {
			if (session != null) {
				// The switch relies on declaration order: CURRENT, USER, MAIN map to ordinals 0,
				// 1, 2.
				switch (ordinal()) {
					case 0:
						return session.aCurrentChannelGroupsObservable;
					case 1:
						return session.aUserChannelGroupsObservable;
					case 2:
						return session.aMainChannelGroupsObservable;
					default:
						break;
				}
			}
			// A null session or an unmatched type gives a null observable.
			return null;
		}
	}

	private ChannelGroup[] aItems;
	private final boolean aAll;
	private final Type aType;

	/**
	 * <p>
	 * Constructor for ChannelGroupAdapter.
	 * </p>
	 * 
	 * @param type a {@link de.evlator.tvdirekt.model.session.ChannelGroupAdapter.Type}
	 *            object.
	 * @param all a boolean.
	 */
	public ChannelGroupAdapter(Session session, Type type, boolean all) {
		super(session, type.selectObservable(session));
		aType = type;
		aAll = all;
	}

	/** {@inheritDoc} */
	@Override
	protected ChannelGroup[] getItems() {
		// The group array is fetched once and cached until observedChanged clears it.
		if (aItems == null) {
			// With aAll set, the "All" group list of the type is used instead of the plain one.
			if (aAll) {
				switch (aType.ordinal()) {
					case 0:
						return aItems = aSession.getCurrentAllChannelGroups();
					case 1:
						return aItems = aSession.getUserAllChannelGroups();
					case 2:
						return aItems = aSession.getMainAllChannelGroups();
					default:
						break;
				}
			}
			else {
				switch (aType.ordinal()) {
					case 0:
						return aItems = aSession.getCurrentChannelGroups();
					case 1:
						return aItems = aSession.getUserChannelGroups();
					case 2:
						return aItems = aSession.getMainChannelGroups();
					default:
						break;
				}
			}
		}
		return aItems;
	}

	/** {@inheritDoc} */
	@Override
	public long getItemId(int position) {
		// No bounds check: a position outside the cached array throws
		// ArrayIndexOutOfBoundsException.
		return getItems()[position].getId();
	}

	/** {@inheritDoc} */
	@Override
	public int getItemPosition(ChannelGroup item) {
		return ChannelGroup.findItemPosition(item, getItems());
	}

	/** {@inheritDoc} */
	@Override
	public int getItemPosition(long id) {
		return ChannelGroup.findItemPosition((int)id, getItems());
	}

	/** {@inheritDoc} */
	@Override
	protected void observedChanged() {
		super.observedChanged();
		// The cache is dropped after the superclass handles the change, so the next getItems
		// reloads current data.
		aItems = null;
	}

	/** {@inheritDoc} */
	@Override
	public View getPageView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(parent.getContext(), R.layout.pageview_channels, null);
		}
		AdapterView listView = ViewUtil.findViewByClass(convertView, AdapterView.class);
		if (listView != null) {
			// Acquire the channel adapter of the channel group on this page
			ChannelGroup channelGroup = getItem(position);
			// The adapter comes from the session singleton, not from aSession.
			ChannelGroupChannelAdapter adapter = Session.getInstance().getCurrentChannelGroupChannelAdapter(channelGroup.getId());
			// Assign adapter if not yet assigned
			if (listView.getAdapter() != adapter) {
				// Set page scroll position to top before setting adapter
				ViewUtil.scrollToBegin(convertView);
				listView.setAdapter(adapter);
			}
		}
		return convertView;
	}

}
