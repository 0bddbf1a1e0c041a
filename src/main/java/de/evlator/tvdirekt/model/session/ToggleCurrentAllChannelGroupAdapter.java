/*
 * Extends the CURRENT-type channel group drop-down with one extra last row standing for
 * ChannelGroup.TOGGLE. That row sits at the parent's count and has id -1. Its view type is
 * numbered right after the parent's types. Its drop-down view shows whether the session uses the
 * current user's channel groups.
 */
package de.evlator.tvdirekt.model.session;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import de.evlator.gong.model.ChannelGroup;
import de.evlator.ui.util.ViewUtil;

import dalvodex.tvdirekt.R;

public class ToggleCurrentAllChannelGroupAdapter extends ChannelGroupAdapter
{
	public ToggleCurrentAllChannelGroupAdapter(Session pSession)
	{
		super(pSession, Type.CURRENT, true);
	}

	@Override
	public int getCount()
	{
		// With a parent count of 3, positions 0 to 2 are parent groups and position 3 is the
		// toggle row.
		return super.getCount() + 1;
	}

	@Override
	public ChannelGroup getItem(int position)
	{
		if (position == super.getCount()) {
			return ChannelGroup.TOGGLE;
		} else {
			return super.getItem(position);
		}
	}

	@Override
	public long getItemId(int position)
	{
		return (super.getCount() == position) ? -1 : super.getItemId(position);
	}

	@Override
	public int getItemPosition(long pItemId)
	{
		// Id -1 maps back to the toggle row, mirroring getItemId.
		return (pItemId == -1) ? super.getCount() : super.getItemPosition(pItemId);
	}

	@Override
	public int getViewTypeCount()
	{
		return super.getViewTypeCount() + 1;
	}

	@Override
	public int getItemViewType(int position)
	{
		return (position == super.getCount()) ? super.getViewTypeCount() : super.getItemViewType(position);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent)
	{
		if (getItem(position) == ChannelGroup.TOGGLE)
		{
			// A view with a tag is taken as a parent row and is replaced by a freshly inflated
			// toggle layout.
			if (convertView == null || convertView.getTag() != null)
				convertView = View.inflate(parent.getContext(), R.layout.dropdownitem_toggle, null);
			// The toggle layout may hold a CompoundButton or a TextView. The checked state, or the
			// label and background, follows isCurrentUserChannelGroups.
			View view = ViewUtil.findViewByClass(convertView, CompoundButton.class);
			if (view != null)
			{
				((CompoundButton)view).setChecked(aSession.isCurrentUserChannelGroups());
			}
			else
			{
				view = convertView.findViewById(de.gong.base.R.id.item_toggle);
				if (view instanceof TextView)
				{
					if (aSession.isCurrentUserChannelGroups())
					{
						((TextView)view).setText("\u00A0an");
						view.setBackgroundResource(R.drawable.ic_toggle_a);
					}
					else
					{
						((TextView)view).setText("aus");
						view.setBackgroundResource(R.drawable.ic_toggle_i);
					}
				}
			}
		}
		else
		{
			// An untagged view is treated as a toggle row, so it is not handed to the parent for
			// reuse.
			if (convertView != null && convertView.getTag() == null)
				convertView = null;
			convertView = super.getDropDownView(position, convertView, parent);
		}
		return convertView;
	}
}
