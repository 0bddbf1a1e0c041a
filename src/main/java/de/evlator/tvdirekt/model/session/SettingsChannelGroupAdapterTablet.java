/*
 * Adapts the pool of channels shown beside an ExpandableListView of editable channel groups on the
 * tablet settings screen. It serves the channel ids of one chosen group, optionally narrowed by a
 * word filter. The id list is built lazily in getItems and cached until notifyDataSetChanged
 * clears it; changes of filter, moving item, expanded group and pool group all go through that
 * call. A row whose channel is already in the expanded target group is dimmed and shows a disabled
 * add icon. Any other row can be added by a click or dragged into the group list, while the pool's
 * own add, remove and sort calls always return false.
 */
package de.evlator.tvdirekt.model.session;

import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import de.gong.base.R;
import de.evlator.gong.model.Channel;
import de.evlator.gong.model.ChannelGroup;
import de.evlator.gong.model.DragDataType;
import de.evlator.gong.model.EditChannelGroup;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.tvdirekt.app.SettingsActivityTablet;
import de.evlator.util.Helper;

import java.util.Objects;

import java.util.Arrays;
import java.util.Locale;

public class SettingsChannelGroupAdapterTablet
		extends BaseAdapter
		implements de.evlator.ui.ModifyAdapter<Object>,
				   ExpandableListView.OnGroupExpandListener, ExpandableListView.OnGroupCollapseListener,
				   de.evlator.ui.util.ITextFilteredAdapter
{
	private ExpandableListView aTarget;
	/**
	 * -1 means no channel is being dragged; otherwise the matching row is drawn dimmed and without
	 * controls.
	 */
	private long aMovingId = -1;
	/**
	 * Cached channel ids; null marks the cache as stale so getItems rebuilds it.
	 */
	private int[] aItems;
	/**
	 * Lowercased, sorted, de-duplicated filter words, or null when no filter is set.
	 */
	private String[] aFilterTexts;
	/**
	 * Group behind the currently expanded list group; channels it already holds are shown as not
	 * addable.
	 */
	private EditChannelGroup aTargetGroup;
	private int aTargetChannelGroupId = -1;
	private ChannelGroup aChannelGroup = ChannelGroup.ALL_MAIN;

	/**
	 * The observer makes the pool redraw whenever the group list's data changes, so the
	 * added/disabled state follows the groups. The list must already have its expandable adapter
	 * when this runs, or the registration fails.
	 */
	public SettingsChannelGroupAdapterTablet(ExpandableListView pTarget)
	{
		super();
		aTarget = pTarget;
		aTarget.setOnGroupExpandListener(this);
		aTarget.setOnGroupCollapseListener(this);
		aTarget.getExpandableListAdapter().registerDataSetObserver(new DataSetObserver()
		{
			@Override
			public void onChanged()
			{
				notifyDataSetChanged();
			}
		});
	}

	public int[] getItems()
	{
		// A channel passes the filter only if its lowercased clean name contains every filter word
		// as a substring. For example, words ["eins", "sp"] keep "Sport Eins" but drop "Sport
		// Zwei".
		if (aItems == null)
		{
			if (aFilterTexts != null)
			{
				final ChannelGroup lAllChannels = aChannelGroup;
				// The group's ids are turned into Channel objects so that their names can be
				// tested.
				final Channel[] lItems = Channel.mapItems(lAllChannels.getChannels(), AbstractSession.getChannels());
				final Channel[] lItemsNew = new Channel[lItems.length];
				int n = 0;
				for (int i = 0; i < lItems.length; i++)
				{
					final String name = lItems[i].getNameClean();
					if (name != null && name.length() > 0)
					{
						final String nameL = name.toLowerCase(Locale.GERMAN);
						int j;
						for (j = 0; j < aFilterTexts.length; j++)
						{
							if (nameL.indexOf(aFilterTexts[j]) == -1)
								break;
						}
						// j reaches the word count only when no word broke the loop, that is, when
						// all words matched.
						if (j == aFilterTexts.length)
							lItemsNew[n++] = lItems[i];
					}
				}
				// Matches are packed at the front of lItemsNew, so trimming to n keeps exactly
				// them; with no match, the empty channel array is used instead.
				aItems = Channel.unmapItems(Helper.resize(n == 0 ? Channel.EMPTY : lItemsNew, n));
			}
			else
			{
				aItems = aChannelGroup.getChannels();
			}
		}
		return aItems;
	}

	@Override
	public int getCount()
	{
		// There is always at least one row: an empty pool yields a single placeholder row of view
		// type 1.
		return Math.max(getItems().length, 1);
	}

	@Override
	public int getViewTypeCount()
	{
		return 2;
	}

	@Override
	public int getItemViewType(final int pPosition)
	{
		if (getItems().length == 0)
			return 1;
		return 0;
	}

	@Override
	public Channel getItem(int pPosition)
	{
		return AbstractSession.getChannelById(getItems()[pPosition]);
	}

	@Override
	public long getItemId(int pPosition)
	{
		// The placeholder row has no channel, so it reports -1 instead of indexing the empty id
		// array.
		if (getItemViewType(pPosition) == 1)
			return -1L;
		return getItems()[pPosition];
	}

	@Override
	public boolean hasStableIds()
	{
		return true;
	}

	@Override
	public View getView(int pPosition, View pConvertView, ViewGroup pParent)
	{
		if (getItemViewType(pPosition) == 1)
		{
			// The layout resource id is stored as the view id, marking which layout a recycled
			// view was inflated from.
			if (pConvertView != null && pConvertView.getId() == dalvodex.tvdirekt.R.layout.settings_channel_empty)
				return pConvertView;

			View result = View.inflate(pParent.getContext(), dalvodex.tvdirekt.R.layout.settings_channel_empty, null);
			result.setId(dalvodex.tvdirekt.R.layout.settings_channel_empty);

			return result;
		}

		final Channel channel = getItem(pPosition);
		View result;
		View dragView;
		View addView;
		if (pConvertView != null && pConvertView.getId() == dalvodex.tvdirekt.R.layout.settings_channel)
		{
			result = pConvertView;
			addView = result.findViewById(R.id.item_add);
			dragView = result.findViewById(R.id.item_dragsource);
		}
		else
		{
			result = View.inflate(pParent.getContext(), dalvodex.tvdirekt.R.layout.settings_channel, null);
			result.setId(dalvodex.tvdirekt.R.layout.settings_channel);
			dragView = result.findViewById(R.id.item_dragsource);
			addView = result.findViewById(R.id.item_add);
			// Listeners are attached only on inflation. Recycled rows keep theirs and find the
			// current position and channel through the tags set further down.
			if (dragView != null)
				dragView.setOnTouchListener(aOnTouchDragListener);
			if (addView != null)
				addView.setOnClickListener(aOnClickAddListener);
		}

		if (aMovingId != -1 && aMovingId == channel.getId()) {
			result.setAlpha(0.6f);
		} else {
			result.setAlpha(1.0f);
		}

		((TextView)result.findViewById(R.id.item_title)).setText(Helper.selectNotNull(channel.getNameClean(), ""));
		final ImageView imageView = (ImageView)result.findViewById(R.id.item_image);
		ChannelImageTarget target = (ChannelImageTarget)result.getTag(R.id.tag_image_target);
		final String url = channel.getImageFileName(0);
		// A target for a different URL is cancelled, and the image is cleared before a new target
		// is made for this row's channel.
		if (target != null && !target.equals(url))
		{
			Picasso.get().cancelRequest(target);
			target = null;
		}
		if (target == null)
		{
			imageView.setImageDrawable(null);
			target = new ChannelImageTarget(url, imageView);
		}
		imageView.setTag(R.id.tag_image_target, target);
		// A target whose load has already started is not triggered again.
		if (!target.loadingTriggered)
			target.trigger();

		// without an expanded target group every channel is shown as not addable
		boolean selected = true;
		if (dragView != null)
			dragView.setTag(pPosition);
		if (aTargetGroup != null)
			selected = aTargetGroup.hasChannel(channel.getId());
		// There are three states. The dragged row hides both controls. A channel already in the
		// target group is dimmed and gets the disabled add icon. Otherwise both controls are shown
		// at full opacity.
		if (aMovingId == channel.getId()) {
			result.setAlpha(0.6f);
			if (dragView != null) dragView.setVisibility(View.INVISIBLE);
			if (addView != null) addView.setVisibility(View.INVISIBLE);
		} else if (selected) {
			result.setAlpha(0.6f);
			if (dragView != null) dragView.setVisibility(View.INVISIBLE);
			if (addView != null)
			{
				if (addView instanceof ImageView) {
					((ImageView)addView).setImageResource(dalvodex.tvdirekt.R.drawable.settings_child_add_disabled);
					addView.setVisibility(View.VISIBLE);
				} else
					addView.setVisibility(View.INVISIBLE);
			}
		} else {
			result.setAlpha(1.0f);
			if (dragView != null) dragView.setVisibility(View.VISIBLE);
			if (addView != null) {
				if (addView instanceof ImageView) {
					((ImageView)addView).setImageResource(R.drawable.settings_child_add);
				}
				addView.setVisibility(View.VISIBLE);
			}
		}
		// This Channel tag is what the add listener finds when it walks up from the clicked
		// button.
		result.setTag(channel);

		return result;
	}

	private final View.OnClickListener aOnClickAddListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			// Walks up from the add button to the row view that is tagged with its Channel.
			while (view != null && view.getTag() == null)
				view = (View)view.getParent();
			if (view != null)
			{
				final Channel channel = (Channel)view.getTag();
				final BaseExpandableListAdapter adapter = (BaseExpandableListAdapter)aTarget.getExpandableListAdapter();
				final int myGroupCount = adapter.getGroupCount();
				// Only the first expanded group receives the channel; the loop stops there whether
				// or not the add succeeded.
				for (int i = 0; i < myGroupCount; i++)
				{
					if (aTarget.isGroupExpanded(i))
					{
						final long groupId = adapter.getGroupId(i);
						final boolean result = ((de.evlator.ui.ModifyAdapter<Object>)adapter).addItem(adapter.getCombinedChildId(groupId, channel.getId()));
						// On success, the list scrolls to the group's last child, redraws, and the
						// activity is asked to submit the channels.
						if (result)
						{
							final long pos = ExpandableListView.getPackedPositionForChild(i, adapter.getChildrenCount(i) - 1);
							aTarget.smoothScrollToPosition(aTarget.getFlatListPosition(pos));
							adapter.notifyDataSetChanged();

							((SettingsActivityTablet)view.getContext()).onChannelsSubmit();
						}
						break;
					}
				}

			}
		}
	};

	private View.OnTouchListener aOnTouchDragListener = new View.OnTouchListener()
	{
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			switch (event.getAction() & MotionEvent.ACTION_MASK)
			{
				case MotionEvent.ACTION_DOWN:
					// The position comes from the drag handle's tag set in getView.
					int position = (Integer)v.getTag();
					View itemView = (View)v.getParent();
					while (itemView != null && itemView.getTag() == null)
						itemView = (View)itemView.getParent();
					if (itemView != null)
					{
						// A drag starts only when the row's parent view is tagged with a
						// DragAdapter, and its payload is that row's channel id.
						final Object parent = ((View)itemView.getParent()).getTag();
						// The drag image is built from the row's first child. Its x offset is the
						// handle width minus the row width (row 400, handle 48 gives -352), and
						// its y offset is half the row height upward.
						itemView = (View)((ViewGroup)itemView).getChildAt(0);
						if (parent instanceof de.evlator.ui.dnd.DragAdapter)
						{
							final View add = itemView.findViewById(R.id.item_add);
							if (add != null)
								add.setVisibility(View.INVISIBLE);
							((de.evlator.ui.dnd.DragAdapter)parent).startDrag(new DragData((int)getItemId(position)), v, event, de.evlator.ui.dnd.DragDrawableBuilder.build(itemView), -itemView.getWidth() + v.getWidth(), -itemView.getHeight() / 2);
						}
					}
					// Returning false leaves the touch unconsumed.
					return false;
				default:
					return false;
			}
		}
	};

	@Override
	public long getMovingItemId()
	{
		return aMovingId;
	}

	@Override
	public boolean hasItem(final long pItemId)
	{
		// Any id known to the session counts as present, regardless of the pool group or the
		// filter.
		return AbstractSession.getChannelById((int)pItemId) != null;
	}

	@Override
	public boolean setMovingItem(final long pItemId)
	{
		// Returns true only on an actual change, which redraws the rows so the moving one is
		// dimmed without controls.
		if (aMovingId != pItemId)
		{
			aMovingId = pItemId;
			notifyDataSetChanged();
			return true;
		}
		return false;
	}

	@Override
	public boolean addItem(final long pItemId)
	{
		return false;
	}

	@Override
	public boolean addItem(final Object pItem)
	{
		return false;
	}

	@Override
	public boolean removeItem(long pItemId)
	{
		return false;
	}

	@Override
	public boolean removeItem(Object pItem)
	{
		return false;
	}

	@Override
	public boolean sortItem(long pItemIdFrom, long pItemIdTo)
	{
		return false;
	}

	@Override
	public boolean sortItem(Object pItem, long pItemIdTo)
	{
		return false;
	}

	@Override
	public boolean isModifiable()
	{
		return true;
	}

	@Override
	public void onGroupExpand(int pGroupPosition)
	{
		aTargetGroup = (EditChannelGroup)aTarget.getExpandableListAdapter().getGroup(pGroupPosition);
		notifyDataSetChanged();
	}

	@Override
	public void onGroupCollapse(int pGroupPosition)
	{
		// Clears the target only if the collapsed group is the current one, since another group
		// may have been expanded since.
		if (aTargetGroup == (EditChannelGroup)aTarget.getExpandableListAdapter().getGroup(pGroupPosition))
		{
			aTargetGroup = null;
			notifyDataSetChanged();
		}
	}

	/** The pool shows the channels of the adapter's group (a main group picked over the pool). */
	public void setAdapter(ChannelGroupChannelAdapter pConstFilterAdapter)
	{
		aChannelGroup = pConstFilterAdapter.getChannelGroup();
		notifyDataSetChanged();
	}

	public void refreshAdapter()
	{
		// Re-derives the target from the first expanded group found, or leaves it null if no group
		// is expanded.
		aTargetGroup = null;
		final int myGroupCount = aTarget.getExpandableListAdapter().getGroupCount();
		for (int i = 0; i < myGroupCount; i++)
			if (aTarget.isGroupExpanded(i))
			{
				aTargetGroup = (EditChannelGroup)aTarget.getExpandableListAdapter().getGroup(i);
				break;
			}
		notifyDataSetChanged();
	}

	@Override
	public void notifyDataSetChanged()
	{
		// Clearing the cache here makes every refresh rebuild the ids in getItems.
		aItems = null;
		super.notifyDataSetChanged();
	}

	@Override
	public void setFilterText(final String pText)
	{
		if (pText == null)
		{
			if (aFilterTexts != null)
			{
				aFilterTexts = null;
				notifyDataSetChanged();
			}
		}
		else
		{
			// Words are split on runs of spaces, then sorted so that duplicates become neighbours
			// and equal word sets compare element by element.
			final String[] filterTexts = pText.toLowerCase(Locale.GERMAN).split(" +");
			if (filterTexts != null && filterTexts.length != 0)
			{
				Arrays.sort(filterTexts, Helper.STRING_COMPARATOR);
				// remove duplicates, the remaining entries are moved to the front
				int count = 0;
				// Each duplicate is removed by shifting the tail left by one, and count tracks the
				// dead entries at the end. For example, "b a b" sorts to [a, b, b]; at i=2 the
				// tail shifts, count becomes 1, and the array is trimmed to [a, b].
				for (int i = 1; i < filterTexts.length - count; i++)
					if (filterTexts[i].equals(filterTexts[i - 1]))
					{
						System.arraycopy(filterTexts, i, filterTexts, i - 1, filterTexts.length - i - count);
						i--;
						count++;
					}
				// An unchanged word set returns early, avoiding a rebuild and redraw.
				if (aFilterTexts != null && aFilterTexts.length == filterTexts.length - count)
				{
					int i;
					for (i = 0; i < aFilterTexts.length; i++)
					{
						if (!aFilterTexts[i].equals(filterTexts[i]))
							break;
					}
					if (i == aFilterTexts.length)
						return;
				}
				aFilterTexts = Helper.resize(filterTexts, filterTexts.length - count);
				notifyDataSetChanged();
			}
			else if (aFilterTexts != null)
			{
				aFilterTexts = null;
				notifyDataSetChanged();
			}
		}
	}

	/**
	 * Picasso target bound to one image view and URL. The view's tag points at the target whose
	 * result the view still wants, and results from a target that is no longer tagged are not
	 * shown.
	 */
	private static class ChannelImageTarget implements Target
	{
		private final String url;
		private final ImageView view;
		private boolean loadingTriggered = false;
		private boolean loadingFailed = false;

		ChannelImageTarget(final String pUrl, final ImageView pView)
		{
			url = pUrl;
			view = pView;
		}

		void trigger()
		{
			// An empty URL or an earlier failure marks the target as failed and detaches it from
			// the view, so this target never loads.
			if (!loadingTriggered && !loadingFailed && !TextUtils.isEmpty(url))
			{
				Picasso.get().load(url).noFade().into(this);
				loadingTriggered = true;
			}
			else
			{
				loadingFailed = true;
				view.setTag(R.id.tag_image_target, null);
			}
		}

		boolean equals(final String pUrl)
		{
			return Objects.equals(url, pUrl);
		}

		@Override
		public void onBitmapLoaded(Bitmap pBitmap, Picasso.LoadedFrom pFrom)
		{
			// The bitmap is applied only if the view still points to this target, so a view
			// rebound to another channel keeps its own image.
			if (view.getTag(R.id.tag_image_target) == this)
			{
				view.setTag(R.id.tag_image_target, null);
				view.setImageDrawable(new BitmapDrawable(view.getResources(), pBitmap));
			}
		}

		@Override
		public void onBitmapFailed(Exception e, Drawable errorDrawable)
		{
			loadingFailed = true;
			if (view.getTag(R.id.tag_image_target) == this)
				view.setTag(R.id.tag_image_target, null);
		}

		@Override
		public void onPrepareLoad(Drawable placeHolderDrawable)
		{
		}
	}

	/**
	 * Drag payload carrying a channel id; type 1 is the only type it answers, and for it it
	 * returns that id.
	 */
	private static class DragData implements de.evlator.ui.dnd.DragData, DragDataType
	{
		private int aData;

		public DragData(final int pData)
		{
			aData = pData;
		}

		@Override
		public Object getData(int pType)
		{
			switch (pType)
			{
				case 1:
					return aData;
			}
			return null;
		}

		@Override
		public boolean hasType(int pType)
		{
			switch (pType)
			{
				case 1:
					return true;
			}
			return false;
		}
	}
}
