/*
 * Puts an extra first row, labelled "Maximieren" with a fullscreen icon, in front of the channel
 * groups of a ChannelGroupAdapter of type CURRENT. Row 0 has no item (null, id -1) and its own
 * view type. For every other row, count, item, id, position lookup and view type are shifted by
 * one relative to the superclass.
 */
package de.evlator.tvdirekt.model.session;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.gong.base.R;
import de.evlator.gong.model.ChannelGroup;

public class FullScreenCurrentAllChannelGroupAdapter extends ChannelGroupAdapter
{
	//
	// *** constructors
	//

	FullScreenCurrentAllChannelGroupAdapter(final Session session)
	{
		super(session, Type.CURRENT, true);
	}

	//
	// *** overwritten methods
	//

	@Override
	public int getCount()
	{
		return super.getCount() + 1;
	}

	@Override
	public ChannelGroup getItem(int position)
	{
		return position == 0 ? null : super.getItem(position - 1);
	}

	@Override
	public long getItemId(int position)
	{
		return position == 0 ? -1 : super.getItemId(position - 1);
	}

	@Override
	public int getItemPosition(final ChannelGroup group)
	{
		final int position = super.getItemPosition(group);

		// -1 stays -1; a found group moves one row down, e.g. 0 becomes 1.
		return position != -1 ? position + 1 : -1;
	}

	@Override
	public int getViewTypeCount()
	{
		return super.getViewTypeCount() + 1;
	}

	@Override
	public int getItemViewType(int position)
	{
		// super.getViewTypeCount() is one past the last wrapped type, so row 0 never shares
		// recycled views with group rows.
		return position == 0 ? super.getViewTypeCount() : super.getItemViewType(position - 1);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if (position == 0) {
			// Reuse convertView for this type when available; otherwise create a plain title view.
			final View view;
			// Because row 0 has its own view type, a recycled view here was built by this branch.
			if (convertView != null) {
				view = convertView;
			}
			else {
				// The new TextView gets the item_title id, so the lookup below finds the view
				// itself.
				final TextView created = new TextView(parent.getContext());
				created.setId(R.id.item_title);
				view = created;
			}

			// set layout
			final View v = view.findViewById(R.id.item_title);

			if (v instanceof TextView) {
				final TextView tv = (TextView)v;
				tv.setText("Maximieren");

				final Drawable ch = parent.getResources().getDrawable(dalvodex.tvdirekt.R.drawable.fullscreen_normal);
				ch.setBounds(0, 0, ch.getIntrinsicWidth(), ch.getIntrinsicHeight());

				tv.setCompoundDrawables(null, null, ch, null);
			}

			return view;
		}
		else {
			return super.getView(position, convertView, parent);
		}
	}
}
