/*
 * Backs an expandable list for editing the user's own channel groups. Each group is a header row,
 * its channels are child rows, and one extra placeholder row comes last. Counts, ids and rows are
 * read from the session's edit-group array on every call. The adapter itself keeps only the
 * dragged-item id and the delete-button flag. Drag handles start drags carrying a packed 64-bit
 * id: the group sits in bits 32 to 62, the channel in the low 32 bits, and the top bit marks a
 * channel. The ModifyAdapter methods decode that id to add, find, remove or sort. Row listeners
 * find their row by walking up to a tagged parent. They then change the session or the group name
 * and call the host context's onChannelsSubmit.
 */
package de.evlator.tvdirekt.model.session;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import de.gong.base.R;
import de.evlator.gong.app.AbstractApplication;
import de.evlator.gong.model.Channel;
import de.evlator.gong.model.ChannelGroup;
import de.evlator.gong.model.DragDataType;
import de.evlator.gong.model.EditChannelGroup;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.tvdirekt.app.IChannelSubmitter;
import de.evlator.tvdirekt.app.SettingsActivity;
import de.evlator.ui.BaseExpandableListAdapter;
import de.evlator.ui.ModifyAdapter;
import de.evlator.base.ui.dialog.YesNoDialog;
import de.evlator.ui.dnd.DragAdapter;
import de.evlator.ui.dnd.DragDrawableBuilder;
import de.evlator.ui.util.SoftInputUtil;
import de.evlator.ui.util.ViewUtil;
import de.evlator.util.Helper;

import java.util.Objects;

/**
 * Of the ModifyAdapter methods, only the id-based overloads do anything; every Object-based
 * overload returns false.
 */
public class SettingsEditChannelGroupAdapter extends BaseExpandableListAdapter implements ModifyAdapter<Object> {

    /**
     * Session holding the edit copies of the user's channel groups; every count, id and row here
     * is derived from it.
     */
    private final AbstractSession aSession;
    /**
     * Whether channel rows show their delete button. It starts true on tablets, flips in
     * toggleDelete, and clearDelete resets it on phones.
     */
    private boolean aShowChildDelete;
    /**
     * Packed id of the item being dragged, or -1 when no drag is running. Both row builders dim
     * rows and handles based on it.
     */
    private long aMovingId = -1;
    /**
     * Changing this through setMainChannelsVisible triggers a redraw.
     */
    private boolean aMainChannelsVisible;

    public SettingsEditChannelGroupAdapter(final AbstractSession pSession) {
        // The base adapter gets the session's user-group observable; the edit-group observable is
        // added in startObserving.
        super(pSession.aUserChannelGroupsObservable);
        aSession = pSession;
        aShowChildDelete = AbstractApplication.isTabletApp(pSession.getContext());
        refreshAdapter();
    }

    public void refreshAdapter() {
        notifyDataSetChanged();
    }

    @Override
    protected void startObserving() {
        super.startObserving();
        // Registers the same observer on the edit-group observable as well. stopObserving removes
        // it before the base teardown, in the reverse order.
        aSession.aEditUserChannelGroupsObservable.registerObserver(getSessionObserver());
    }

    @Override
    protected void stopObserving() {
        aSession.aEditUserChannelGroupsObservable.unregisterObserver(getSessionObserver());
        super.stopObserving();
    }

    @Override
    public boolean isModifiable() {
        return true;
    }

    @Override
    public int getGroupCount() {
        // Gruppen plus Platzhalter, höchstens 9 Einträge
        return Math.min(aSession.getEditUserChannelGroups().length + 1, 9);
    }

    @Override
    public int getChildrenCount(final int pGroupPosition) {
        // A group with no channels still reports one child, the hint row of type 1, so it never
        // expands to nothing.
        return Math.max(getGroup(pGroupPosition).getChannels().length, 1);
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(final int pGroupPosition, final int pChildPosition) {
        return false;
    }

    @Override
    public int getChildTypeCount() {
        return 2;
    }

    @Override
    public int getChildType(final int pGroupPosition, final int pChildPosition) {
        // Type 1 is the empty-group hint and type 0 a channel row, matching the two types from
        // getChildTypeCount.
        return getGroup(pGroupPosition).getChannels().length == 0 ? 1 : 0;
    }

    @Override
    public long getGroupId(final int pGroupPosition) {
        // The index equal to the array length is the placeholder position, the same rule getGroup
        // uses.
        return aSession.getEditUserChannelGroups().length == pGroupPosition
            ? EditChannelGroup.PLACEHOLDER.getId() // ID für den Platzhalter
            : aSession.getEditUserChannelGroups()[pGroupPosition].getId();
    }

    @Override
    public long getChildId(final int pGroupPosition, final int pChildPosition) {
        // The hint row has no channel behind it, so its id is -1.
        if(getChildType(pGroupPosition, pChildPosition) == 1) return -1;
        // Groups store channel ids as ints, and the child id is that channel id itself.
        return getGroup(pGroupPosition).getChannels()[pChildPosition];
    }

    @Override
    public EditChannelGroup getGroup(final int pGroupPosition) {
        return aSession.getEditUserChannelGroups().length == pGroupPosition
            ? EditChannelGroup.PLACEHOLDER // Platzhalter
            : aSession.getEditUserChannelGroups()[pGroupPosition];
    }

    @Override
    public Channel getChild(final int pGroupPosition, final int pChildPosition) {
        return AbstractSession.getChannelById((int) getChildId(pGroupPosition, pChildPosition));
    }

    @Override
    public long getCombinedGroupId(final long pGroupId) {
        // The group id is masked to 31 bits and shifted into the upper half; the low half stays
        // zero and the top bit stays clear. Example: group 5 gives 0x0000000500000000.
        return (pGroupId & 0x7fffffffL) << 32;
    }

    @Override
    public long getCombinedChildId(final long pGroupId, final long pChildId) {
        // The top bit marks a channel, the group goes into bits 32 to 62 and the channel into the
        // low 32 bits. Example: group 5, channel 17 gives 0x8000000500000011.
        return 0x8000000000000000L | (pGroupId & 0x7fffffffL) << 32 | (pChildId & 0xffffffffL);
    }

    //---------------------------------------------------------------------------------------------
    @Override
    public boolean addItem(final long pId) {
        // Only ids with the top bit set, that is, channel ids from getCombinedChildId, are
        // handled. The group is taken from bits 32 to 62.
        final long lChannel = ((pId & 0x8000000000000000L) != 0) ? pId : -1;
        final long lGroup = ((pId >> 32) & 0x7fffffffL);
        if(lChannel != -1 && lGroup != -1) {
            final EditChannelGroup lChannelGroup = EditChannelGroup.findItem((int) lGroup, aSession.getEditUserChannelGroups());
            if(lChannelGroup != null) {
                // The int cast keeps only the low 32 bits, which hold the channel id.
                return lChannelGroup.addChannel((int) lChannel);
            }
        }

        return false;
    }

    @Override
    public boolean addItem(final Object pItem) {
        return false;
    }

    @Override
    public long getMovingItemId() {
        return aMovingId;
    }

    @Override
    public boolean hasItem(final long pId) {
        // A channel id checks that the group contains that channel. A group-only id, with the top
        // bit clear, only checks that the group exists. Example: 0x0000000500000000 gives channel
        // -1 and group 5, so the group lookup runs.
        final long lChannel = ((pId & 0x8000000000000000L) != 0) ? (pId & 0xffffffffL) : -1;
        final long lGroup = ((pId >> 32) & 0x7fffffffL);
        if(lChannel != -1 && lGroup != -1) {
            final ChannelGroup lChannelGroup = ChannelGroup.findItem((int) lGroup, aSession.getEditUserChannelGroups());
            if(lChannelGroup != null) {
                return lChannelGroup.hasChannel((int) lChannel);
            }
        } else if(lGroup != -1) {
            return ChannelGroup.findItemPosition((int) lGroup, aSession.getEditUserChannelGroups()) >= 0;
        }

        return false;
    }

    @Override
    public boolean removeItem(final long pId) {
        final long lChannel = ((pId & 0x8000000000000000L) != 0) ? (pId & 0xffffffffL) : -1;
        // The mask takes bits 32 to 62 before shifting, the same result as shifting and masking in
        // hasItem.
        final long lGroup = ((pId & 0x7fffffff00000000L) >> 32);
        if(lChannel != -1 && lGroup != -1) {
            final EditChannelGroup lChannelGroup = EditChannelGroup.findItem((int) lGroup, aSession.getEditUserChannelGroups());
            if(lChannelGroup != null) {
                return lChannelGroup.removeChannel((int) lChannel);
            }
        }

        return false;
    }

    @Override
    public boolean removeItem(final Object pItem) {
        return false;
    }

    @Override
    public boolean setMovingItem(final long pId) {
        // Returns whether the moving id actually changed; setting the same id again returns false.
        if(aMovingId != pId) {
            aMovingId = pId;
            return true;
        }
        return false;
    }

    @Override
    public boolean sortItem(final long pId, final long pPosition) {
        // pId is a packed item id, while pPosition is an ExpandableListView packed list position
        // telling where the item was dropped.
        final long lChannel = ((pId & 0x8000000000000000L) != 0) ? (pId & 0xffffffffL) : -1;
        final long lGroup = ((pId & 0x7fffffff00000000L) >> 32);
        final int lChild = ExpandableListView.getPackedPositionChild(pPosition);
        final int lGroupPos = ExpandableListView.getPackedPositionGroup(pPosition);
        // A channel dropped on a child position is placed by the group at the target position, at
        // the target child index.
        if(lChild != -1 && lGroupPos != -1 && lChannel != -1) {
            return getGroup(lGroupPos).sortChannel((int) lChannel, lChild);
        } else if(lChild == -1 && lGroupPos != -1 && lGroup != -1) {
            if(getGroup(lGroupPos) != EditChannelGroup.PLACEHOLDER) {
                return aSession.sortEditUserChannelGroup((int) lGroup, lGroupPos);
            } else {
                return false;
            }
        }

        return false;
    }

    @Override
    public boolean sortItem(final Object pItem, final long pPosition) {
        return false;
    }

    @Override
    public View getGroupView(final int pGroupPosition, final boolean pIsExpanded, final View pView, final ViewGroup pParent) {
        View lView = pView;
        final EditChannelGroup lEditChannelGroup = getGroup(pGroupPosition);
        final View lDragView;
        final View lDeleteView;
        final View lEditView;
        final View lSaveView;
        final EditText lTitleEdit;

        // A recycled view is reused only if it has the group layout's id. Listeners are attached
        // only on inflation, so reused views keep the ones they already have.
        if(lView != null && lView.getId() == dalvodex.tvdirekt.R.id.settings_editchannelgroup) {
            lDeleteView = lView.findViewById(R.id.item_button_1);
            lEditView = lView.findViewById(R.id.item_button_2);
            lSaveView = lView.findViewById(R.id.item_button_3);
            lTitleEdit = lView.findViewById(R.id.item_title_edit);
            lDragView = lView.findViewById(R.id.item_dragsource);
        } else {
            final View lInflated = View.inflate(pParent.getContext(), dalvodex.tvdirekt.R.layout.settings_editchannelgroup, null);

            lView = lInflated;
            lDeleteView = lInflated.findViewById(R.id.item_button_1);
            if(lDeleteView != null) {
                lDeleteView.setOnClickListener(aOnDeleteChannelGroupClickListener);
            }

            lEditView = lInflated.findViewById(R.id.item_button_2);
            if(lEditView != null) {
                lEditView.setOnClickListener(aOnEditClickListener);
            }

            lSaveView = lInflated.findViewById(R.id.item_button_3);
            if(lSaveView != null) {
                lSaveView.setOnClickListener(aOnSaveClickListener);
            }

            lTitleEdit = lInflated.findViewById(R.id.item_title_edit);
            if(lTitleEdit != null) {
                lTitleEdit.setOnEditorActionListener(aOnEditorActionListener);
                lTitleEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
            }

            lDragView = lInflated.findViewById(R.id.item_dragsource);
            if(lDragView != null) {
                lDragView.setOnTouchListener(aOnTouchDragChannelGroupListener);
            }
        }

        // While a drag runs, the dragged group is drawn half transparent; it is identified by a
        // zero channel part and a matching group part. Every group's drag handle dims to 0.2.
        if(aMovingId != -1) {
            final long lChannelId = ((aMovingId) & 0xffffffffL);
            if(lChannelId == 0 && getGroupId(pGroupPosition) == ((aMovingId >> 32) & 0x7fffffffL)) {
                lView.setAlpha(0.5f);
            } else {
                lView.setAlpha(1.0f);
            }

            if(lDragView != null) {
                lDragView.setAlpha(0.2f);
            }
        } else if(lDragView != null) {
            lDragView.setAlpha(1.0f);
        }

        // The placeholder disappears during a drag and is half transparent otherwise. Real groups
        // go back to full alpha only when no drag runs, because the drag case set their alpha
        // above.
        if(lEditChannelGroup == EditChannelGroup.PLACEHOLDER) {
            if(aMovingId != -1) {
                lView.setAlpha(0.0f);
            } else {
                lView.setAlpha(0.5f);
            }
        } else if(aMovingId == -1){
            lView.setAlpha(1.0f);
        }
        
        if(lTitleEdit != null) {
            // The editor is reset when the row is collapsed, or when the view last showed a
            // different group (its tag from the previous bind). An expanded row bound to the same
            // group keeps its editor text and visibility, so a rename in progress survives a
            // redraw.
            if(!pIsExpanded || lView.getTag() != lEditChannelGroup) {
                lTitleEdit.setText(Helper.selectNotNull(lEditChannelGroup.getNameClean(), ""));
                lTitleEdit.setTag(lEditChannelGroup);
                lTitleEdit.setVisibility(View.GONE);
            }
        }

        final TextView lTextView = lView.findViewById(R.id.item_title);
        if(lTextView != null) {
            // The placeholder shows the add label instead of a group name.
            lTextView.setText(Helper.selectNotNull(lEditChannelGroup == EditChannelGroup.PLACEHOLDER
                ? "Sendergruppe hinzufügen"
                : lEditChannelGroup.getNameClean(), ""));
            // Only collapsed rows force the title visible; for expanded rows the edit and save
            // listeners control it.
            if(!pIsExpanded) {
                lTextView.setVisibility(View.VISIBLE);
            }
        }

        if(lDragView != null) {
            if(lEditChannelGroup == EditChannelGroup.PLACEHOLDER) {
                lDragView.setVisibility(View.GONE);
            } else {
                // The tag holds the packed group position, read by
                // aOnTouchDragChannelGroupListener. Handles are hidden on expanded rows.
                lDragView.setTag(ExpandableListView.getPackedPositionForGroup(pGroupPosition));
                lDragView.setVisibility(pIsExpanded ? View.GONE : View.VISIBLE);
            }
        }

        if(lDeleteView != null) {
            // Delete and save show only on an expanded row in edit mode, edit only on an expanded
            // row that is not. This is the same state the edit and save listeners set by hand.
            lDeleteView.setVisibility(pIsExpanded && (lTitleEdit != null && lTitleEdit.getVisibility() == View.VISIBLE)
                ? View.VISIBLE : View.GONE);
        }

        if(lEditView != null) {
            lEditView.setVisibility(pIsExpanded && (lTitleEdit == null || lTitleEdit.getVisibility() != View.VISIBLE) && lTitleEdit != null
                ? View.VISIBLE : View.GONE);
        }

        if(lSaveView != null) {
            lSaveView.setVisibility(pIsExpanded && (lTitleEdit != null && lTitleEdit.getVisibility() == View.VISIBLE)
                ? View.VISIBLE : View.GONE);
        }

        final View lIndicator = lView.findViewById(R.id.item_indicator);
        if(lIndicator != null) {
            // The indicator is hidden only while an expanded row is in edit mode; its selected
            // state follows expansion.
            lIndicator.setVisibility(pIsExpanded && (lTitleEdit != null && lTitleEdit.getVisibility() == View.VISIBLE)
                ? View.GONE : View.VISIBLE);
            lIndicator.setSelected(pIsExpanded);
        }

        // The group tag marks the row root. The click listeners find it by walking up to the first
        // tagged ancestor, and the editor reset above compares against it.
        lView.setTag(lEditChannelGroup);

        return lView;
    }

    @Override
    public View getChildView(final int pGroupPosition, final int pChildPosition, final boolean pIsLastChild, final View pView, final ViewGroup pParent) {
        final int lChildPosition = pChildPosition;
        View lView = pView;

        // --- leere Gruppe mit Hinweis ---
        if(getChildType(pGroupPosition, pChildPosition) == 1) {
            // A recycled hint view is returned as is. Otherwise a new one is inflated, and it gets
            // no tag.
            if(lView != null && lView.getId() == dalvodex.tvdirekt.R.id.settings_editchannel_empty) {
                return lView;
            }

            final View lInflated = View.inflate(pParent.getContext(), dalvodex.tvdirekt.R.layout.settings_editchannel_empty, null);
            final TextView lTextView = ViewUtil.findViewByClass(lInflated, TextView.class);
            if(lTextView != null) {
                final CharSequence lCS = lTextView.getText();
                final SpannableStringBuilder lSSB = (lCS instanceof SpannableStringBuilder ? (SpannableStringBuilder) lCS : new SpannableStringBuilder(lCS));
                // The first '+' in the hint text is covered by the add icon, drawn at 70% by the
                // ImageSpan below. If the text has no '+', it stays unchanged.
                final int lPos = Helper.indexOf(lSSB, '+');
                if(lPos >= 0) {
                    lSSB.setSpan(new ImageSpan(pParent.getContext(), R.drawable.settings_child_add), lPos, lPos + 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    lTextView.setText(lSSB);
                }
            }

            // Klick öffnet das Hinzufügen von Sendern
            lInflated.setOnClickListener(aOnClickAddChannelsListener);
            lView = lInflated;

            return lView;
        }
        // --- Element mit Sendedaten ---
        else {
            final View lDeleteView;
            final View lDragView;
            final Channel lChannel = getChild(pGroupPosition, lChildPosition);
            // New channel rows get their drag and delete listeners here once; recycled rows with
            // the channel layout id keep theirs.
            if(lView == null || lView.getId() != dalvodex.tvdirekt.R.id.settings_editchannel) {
                final View lInflated = View.inflate(pParent.getContext(), dalvodex.tvdirekt.R.layout.settings_editchannel, null);

                lView = lInflated;
                lDragView = lInflated.findViewById(R.id.item_dragsource);
                lDeleteView = lInflated.findViewById(R.id.item_delete);

                if(lDragView != null) {
                    lDragView.setOnTouchListener(aOnTouchDragListener);
                }
                if(lDeleteView != null) {
                    lDeleteView.setOnClickListener(aOnClickDeleteListener);
                }
            } else {
                lDeleteView = lView.findViewById(R.id.item_delete);
                lDragView = lView.findViewById(R.id.item_dragsource);
            }

            // During a drag, the dragged channel in its own group is half transparent, with its
            // delete hidden and its handle invisible. Other rows dim their controls to 0.2, and
            // delete appears only if aShowChildDelete is set.
            if(aMovingId != -1) {
                final long lChannelId = ((aMovingId) & 0xffffffffL);
                if(lChannelId == lChannel.getId() && getGroupId(pGroupPosition) == ((aMovingId >> 32) & 0x7fffffffL)) {
                    lView.setAlpha(0.5f);
                    if(lDeleteView != null) {
                        lDeleteView.setVisibility(View.GONE);
                    }
                    if(lDragView != null) {
                        lDragView.setVisibility(View.INVISIBLE);
                    }
                } else {
                    lView.setAlpha(1.0f);
                    if(lDeleteView != null) {
                        if(aShowChildDelete) {
                            lDeleteView.setVisibility(View.VISIBLE);
                            lDeleteView.setAlpha(0.2f);
                        } else {
                            lDeleteView.setVisibility(View.GONE);
                        }
                    }
                    if(lDragView != null) {
                        lDragView.setVisibility(View.VISIBLE);
                        lDragView.setAlpha(0.2f);
                    }
                }
            } else {
                // With no drag, full alpha is restored, because recycled views may still carry
                // drag-time values.
                lView.setAlpha(1.0f);
                if(lDeleteView != null) {
                    if(aShowChildDelete) {
                        lDeleteView.setVisibility(View.VISIBLE);
                        lDeleteView.setAlpha(1.0f);
                    } else {
                        lDeleteView.setVisibility(View.GONE);
                    }
                }
                if(lDragView != null) {
                    lDragView.setVisibility(View.VISIBLE);
                    lDragView.setAlpha(1.0f);
                }
            }

            final TextView lTextView = lView.findViewById(R.id.item_title);
            lTextView.setText(Helper.selectNotNull(lChannel.getNameClean(), ""));

            // Senderbild laden, bei geändertem Bild die alte Anfrage abbrechen.
            final ImageView lImageView = lView.findViewById(R.id.item_image);
            ChannelImageTarget lImageTarget = (ChannelImageTarget) lView.getTag(R.id.tag_image_target);
            final String lUrl = lChannel.getImageFileName(0);
            // A target for a different URL has its Picasso request cancelled and is replaced. A
            // target for the same URL is kept.
            if(lImageTarget != null && !lImageTarget.equals(lUrl)) {
                Picasso.get().cancelRequest(lImageTarget);
                lImageTarget = null;
            }
            if(lImageTarget == null) {
                lImageView.setImageDrawable(null);
                lImageTarget = new ChannelImageTarget(lUrl, lImageView);
            }
            lImageView.setTag(R.id.tag_image_target, lImageTarget);
            // A target loads at most once; trigger also handles empty URLs and earlier failures.
            if(!lImageTarget.loadingTriggered) {
                lImageTarget.trigger();
            }

            if(lDragView != null) {
                // Both buttons carry the packed child position, which their listeners decode back
                // into group and child indexes.
                lDragView.setTag(ExpandableListView.getPackedPositionForChild(pGroupPosition, lChildPosition));
            }
            if(lDeleteView != null) {
                lDeleteView.setTag(ExpandableListView.getPackedPositionForChild(pGroupPosition, lChildPosition));
            }
            // The channel tag lets the drag listener find the row root.
            lView.setTag(lChannel);
        }

        return lView;
    }

    // DnD stuff
    public static class DragData implements de.evlator.ui.dnd.DragData, DragDataType {
        /**
         * Holds a combined child id as built by getCombinedChildId.
         */
        private final long aData;

        public DragData(final long pData) {
            aData = pData;
        }

        @Override
        public boolean hasType(final int pType) {
            // Type 1 is always reported; type 2 only when the top bit marks a channel id.
            return (pType == 1) || (pType == 2 && (aData & 0x8000000000000000L) != 0);
        }

        @Override
        public Object getData(final int pType) {
            // Type 2 returns the full packed id, type 1 just the channel part or -1L. Example:
            // 0x8000000500000011 gives 17 for type 1.
            if(pType == 2) {
                return aData;
            } else if(pType == 1) {
                return ((aData & 0x8000000000000000L) != 0) ? (aData & 0xffffffffL) : -1L;
            }

            return null;
        }
    }

    // DnD stuff
    public static class ChannelGroupDragData implements de.evlator.ui.dnd.DragData {
        /**
         * Holds a combined group id as built by getCombinedGroupId.
         */
        private final long aData;

        public ChannelGroupDragData(final long pData) {
            aData = pData;
        }

        @Override
        public boolean hasType(final int pType) {
            return (pType == 3);
        }

        @Override
        public Object getData(final int pType) {
            // Only type 3 is supported; any other type returns -1L rather than null.
            if(pType == 3) {
                return aData;
            }

            return -1L;
        }
    }

    private final android.view.View.OnClickListener aOnDeleteChannelGroupClickListener = new android.view.View.OnClickListener() {
        @Override
        public void onClick(final View pView) {
            // Climbs from the button to the first ancestor with a tag, the group row root that
            // getGroupView tagged with its group.
            View lView = (View) pView.getParent();
            while(lView != null && lView.getTag() == null) {
                lView = (View) lView.getParent();
            }

            if(lView != null) {
                final EditChannelGroup itemChannelGroup = (EditChannelGroup) lView.getTag();
                final View view = lView;
                final Context ctx = view.getContext();

                // The keyboard is hidden before the confirmation dialog opens.
                SoftInputUtil.hideSoftKeyboardRecursive(lView);

                final YesNoDialog dialog = new YesNoDialog(pView.getContext(), de.tabjet.base.R.style.AppTheme_Dialog_Question)
				{
					@Override
					public void onYesPressed()
					{
			            // Only a successful removal resets the row to its non-edit state and
			            // notifies the host. The context is cast directly, so the host must
			            // implement IChannelSubmitter.
			            if(SettingsEditChannelGroupAdapter.this.aSession.removeEditUserChannelGroup(itemChannelGroup.getId())) {
			                view.findViewById(R.id.item_title_edit).setVisibility(View.GONE);
			                view.findViewById(R.id.item_title).setVisibility(View.VISIBLE);

			                View btn2 = view.findViewById(R.id.item_button_2);
			                if(btn2 != null) {
			                    btn2.setVisibility(View.VISIBLE);
			                }

			                View btn3 = view.findViewById(R.id.item_button_3);
			                if(btn3 != null) {
			                    btn3.setVisibility(View.GONE);
			                }

			                View ind = view.findViewById(R.id.item_indicator);
			                if(ind != null) {
			                    ind.setVisibility(View.VISIBLE);
			                }

			                View btn1 = view.findViewById(R.id.item_button_1);
			                if(btn1 != null) {
			                    btn1.setVisibility(View.GONE);
			                }
			                ((IChannelSubmitter) ctx).onChannelsSubmit();
			            }
					}
				};

				dialog.setTitle(null);
				dialog.setMessage("Wirklich die Sendergruppe löschen?");
				// Back and touches outside cancel the dialog; cancelling does nothing further.
				dialog.setCancelable(true);
				dialog.setCanceledOnTouchOutside(true);

                dialog.show();
            }
        }
    };

    private final android.view.View.OnClickListener aOnEditClickListener = new android.view.View.OnClickListener() {
        @Override
        public void onClick(final View pView) {
            View lView = (View) pView.getParent();
            while(lView != null && lView.getTag() == null) {
                lView = (View) lView.getParent();
            }

            if(lView != null) {
                // Switches the row into edit mode: save and delete appear, the edit button and
                // indicator hide, and the title is swapped for the editor.
                View btn2 = lView.findViewById(R.id.item_button_2);
                if(btn2 != null) {
                    btn2.setVisibility(View.GONE);
                }

                View btn3 = lView.findViewById(R.id.item_button_3);
                if(btn3 != null) {
                    btn3.setVisibility(View.VISIBLE);
                }

                View ind = lView.findViewById(R.id.item_indicator);
                if(ind != null) {
                    ind.setVisibility(View.GONE);
                }

                View btn1 = lView.findViewById(R.id.item_button_1);
                if(btn1 != null) {
                    btn1.setVisibility(View.VISIBLE);
                }

                lView.findViewById(R.id.item_title).setVisibility(View.GONE);

                final EditText lET = (EditText) lView.findViewById(R.id.item_title_edit);
                lET.setVisibility(View.VISIBLE);
                lET.requestFocus();
                SoftInputUtil.showSoftKeyboard(lET);
                // Focus and keyboard come first, then the cursor moves to the end of the current
                // name.
                lET.setSelection(lET.getText().length());
            }
        }
    };

    private final android.widget.TextView.OnEditorActionListener aOnEditorActionListener = new android.widget.TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(final TextView pView, final int pActionID, final KeyEvent pEvent) {
            // The Done key runs the save listener with the editor itself. That listener walks up
            // from the editor's parent, so it reaches the same row root.
            if(pActionID == EditorInfo.IME_ACTION_DONE) {
                aOnSaveClickListener.onClick(pView);
                return true;
            }
            return false;
        }
    };

    private final android.view.View.OnClickListener aOnSaveClickListener = new android.view.View.OnClickListener() {
        @Override
        public void onClick(final View pView) {
            View lView = (View) pView.getParent();
            while(lView != null && lView.getTag() == null) {
                lView = (View) lView.getParent();
            }

            if(lView != null) {
                final EditChannelGroup lCG = (EditChannelGroup) lView.getTag();
                final TextView lET = (TextView) lView.findViewById(R.id.item_title_edit);

                // The new name is written straight into the group object from the row tag, then
                // the row returns to view mode. An empty text is passed on unchanged.
                lCG.setName(lET.getText().toString());
                SoftInputUtil.hideSoftKeyboard(lET);
                lET.setVisibility(View.GONE);
                lView.findViewById(R.id.item_title).setVisibility(View.VISIBLE);

                View btn2 = lView.findViewById(R.id.item_button_2);
                if(btn2 != null) {
                    btn2.setVisibility(View.VISIBLE);
                }

                View btn3 = lView.findViewById(R.id.item_button_3);
                if(btn3 != null) {
                    btn3.setVisibility(View.GONE);
                }

                View ind = lView.findViewById(R.id.item_indicator);
                if(ind != null) {
                    ind.setVisibility(View.VISIBLE);
                }

                View btn1 = lView.findViewById(R.id.item_button_1);
                if(btn1 != null) {
                    btn1.setVisibility(View.GONE);
                }

                ((IChannelSubmitter) lView.getContext()).onChannelsSubmit();
            }
        }
    };

    private final android.view.View.OnClickListener aOnClickDeleteListener = new android.view.View.OnClickListener() {
        @Override
        public void onClick(final View pView) {
            // The tag is the packed child position set in getChildView. Group and channel ids are
            // resolved from the current data at click time.
            final long lPackedPosition = ((Long) pView.getTag());
            final int lGroupPosition = ExpandableListView.getPackedPositionGroup(lPackedPosition);
            final int lChildPosition = ExpandableListView.getPackedPositionChild(lPackedPosition);
            aSession.removeEditUserChannelGroupsChannel((int) getGroupId(lGroupPosition), (int) getChildId(lGroupPosition, lChildPosition));
            final Context lContext = pView.getContext();
            // Unlike the group listeners, the host is notified only if it implements
            // IChannelSubmitter.
            if(lContext instanceof IChannelSubmitter) {
                ((IChannelSubmitter) lContext).onChannelsSubmit();
            }
        }
    };

    /**
     * Klick auf den Hinweis zum Hinzufügen von Sendern.
     */
    private final android.view.View.OnClickListener aOnClickAddChannelsListener = new android.view.View.OnClickListener() {

        @Override
        public void onClick(final View pView) {
            // Acts only on phones, and the cast requires the host there to be SettingsActivity; on
            // tablets the click is ignored.
            if(!AbstractApplication.isTabletApp(pView.getContext())) {
                ((SettingsActivity) pView.getContext()).onAddChannelsClicked(pView);
            }
        }
    };

    /**
     * Berührung eines DragHilfe-Controls eines Senders
     */
    private final android.view.View.OnTouchListener aOnTouchDragListener = new android.view.View.OnTouchListener() {

        @Override
        public boolean onTouch(final View pView, final MotionEvent pEvent) {
            // Masking with 0xff keeps the action code, so only a finger-down starts a drag.
            // Returning false leaves the event unconsumed.
            if((pEvent.getAction() & 0xff) == MotionEvent.ACTION_DOWN) {
                final long lData = (Long) pView.getTag();
                View lView = (View) pView.getParent();
                while(lView != null && lView.getTag() == null) {
                    lView = (View) lView.getParent();
                }

                if(lView != null) {
                    // The DragAdapter is expected as the tag of the row root's parent, the list
                    // view; without it no drag starts.
                    final Object lTag = ((View) lView.getParent()).getTag();
                    if(lTag instanceof DragAdapter) {
                        final ViewGroup lViewGroup = (ViewGroup) lView;
                        final View lChildView = lViewGroup.getChildAt(0);
                        final View lDeleteView = lChildView.findViewById(R.id.item_delete);
                        if(lDeleteView != null) {
                            // Delete is hidden before the snapshot, so the drag image shows no
                            // delete button.
                            lDeleteView.setVisibility(View.INVISIBLE);
                        }

                        final int lGroupPosition = ExpandableListView.getPackedPositionGroup(lData);
                        final int lChildPosition = ExpandableListView.getPackedPositionChild(lData);
                        ((DragAdapter) lTag).startDrag(new DragData(getCombinedChildId(getGroupId(lGroupPosition), getChildId(lGroupPosition, lChildPosition))), pView, pEvent, DragDrawableBuilder.build(lChildView),
                            -lChildView.getWidth() + pView.getWidth() / 2, -lChildView.getHeight() / 2);
                    }
                }
            }

            return false;
        }
    };

    /**
     * Berührung eines DragHilfe-Controls einer Sendergruppe
     */
    private final android.view.View.OnTouchListener aOnTouchDragChannelGroupListener = new android.view.View.OnTouchListener() {

        @Override
        public boolean onTouch(final View pView, final MotionEvent pEvent) {
            if((pEvent.getAction() & 0xff) == MotionEvent.ACTION_DOWN) {
                final long lData = (Long) pView.getTag();
                View lView = (View) pView.getParent();
                while(lView != null && lView.getTag() == null) {
                    lView = (View) lView.getParent();
                }

                if(lView != null) {
                    final Object lTag = ((View) lView.getParent()).getTag();
                    if(lTag instanceof DragAdapter) {
                        final ViewGroup lViewGroup = (ViewGroup) lView;
                        final View lChildView = lViewGroup.getChildAt(0);
                        // Like the channel drag, but it carries the combined group id of the
                        // touched group.
                        final int lGroupPosition = ExpandableListView.getPackedPositionGroup(lData);
                        ((DragAdapter) lTag).startDrag(new ChannelGroupDragData(getCombinedGroupId(getGroupId(lGroupPosition))), pView, pEvent, DragDrawableBuilder.build(lChildView),
                            -lChildView.getWidth() + pView.getWidth() / 2, -lChildView.getHeight() / 2);
                    }
                }
            }

            return false;
        }
    };

    /**
     * Imagespan-Klasse, die das Bild auf 70% skaliert ausgibt und das Drawable zwischenspeichert.
     */
    private static class ImageSpan extends android.text.style.ImageSpan {

        public ImageSpan(final Context pContext, final int pResourceID) {
            super(pContext, pResourceID);
        }

        private Drawable aDrawable;

        @Override
        public Drawable getDrawable() {
            // The scaled drawable is cached after the first call. A null from super is not cached,
            // so the next call tries again.
            if(aDrawable != null) return aDrawable;
            final Drawable lDrawable = super.getDrawable();
            if(lDrawable != null) {
                // Bounds are 70% of the intrinsic size, rounded. Example: a 48 by 48 icon becomes
                // 34 by 34.
                lDrawable.setBounds(0, 0, Math.round(lDrawable.getIntrinsicWidth() * 0.7F), Math.round(lDrawable.getIntrinsicHeight() * 0.7F));
            }
            return aDrawable = lDrawable;
        }
    }

    public void setMainChannelsVisible(boolean pMainChannelsVisible) {
        // Redraws only when the value actually changes.
        if (pMainChannelsVisible != aMainChannelsVisible) {
            aMainChannelsVisible = pMainChannelsVisible;
            notifyDataSetChanged();
        }
    }

    public boolean hasChannel(final Channel pChannel) {
        final int lChannelID = pChannel.getId();
        // Linear search over every edit group; true if any group contains the channel.
        for (EditChannelGroup lEditChannelGroups : aSession.getEditUserChannelGroups()) {
            if (lEditChannelGroups.hasChannel(lChannelID))
                return true;
        }
        return false;
    }

    public boolean hasChannels() {
        for (EditChannelGroup lEditChannelGroups : aSession.getEditUserChannelGroups()) {
            if (lEditChannelGroups.getChannels().length > 0)
                return true;
        }
        return false;
    }


    /**
     * Two passes: first the total size, then each group's ids copied in order. A channel in
     * several groups appears several times. Example: groups [3, 7] and [7] give [3, 7, 7].
     */
    public int[] getAllChannels() {

        final EditChannelGroup[] lEditUserChannelGroups = aSession.getEditUserChannelGroups();
        int lColSize = 0;
        for (int i = 0; i < lEditUserChannelGroups.length; i++) {
            lColSize += lEditUserChannelGroups[i].getChannels().length;
        }

        if (lColSize > 0) {
            final int[] lChannelArray = new int[lColSize];
            int lCountDownEnd = 0;

            for (int lEditChannelGroups = 0; lEditChannelGroups < lEditUserChannelGroups.length; lEditChannelGroups++) {
                final int[] lChannelIDs = lEditUserChannelGroups[lEditChannelGroups].getChannels();
                System.arraycopy(lChannelIDs, 0, lChannelArray, lCountDownEnd, lChannelIDs.length);
                lCountDownEnd += lChannelIDs.length;
            }
            return lChannelArray;
        }

        // With no channels at all, the shared empty array is returned instead of a new one.
        return Helper.EMPTY_INT_ARRAY;
    }

    public void toggleDelete() {
        // Flips the delete-button flag on any device and redraws so channel rows pick it up.
        aShowChildDelete = !aShowChildDelete;
        notifyDataSetChanged();
    }

    public void clearDelete() {
        // Phones only, and it redraws only if the buttons were showing.
        if(!AbstractApplication.getInstance().isTabletApp()) {
            if(aShowChildDelete) {
                aShowChildDelete = false;
                notifyDataSetChanged();
            }
        }
    }

    /**
     * A Picasso target tied to one image view and URL; it is also stored as a view tag so stale
     * results can be recognised.
     */
    private static class ChannelImageTarget implements Target {
        private final ImageView aImageView;
        private final String aUrl;
        private boolean loadingFailed = false;
        private boolean loadingTriggered = false;

        ChannelImageTarget(final String pUrl, final ImageView pImageView) {
            aUrl = pUrl;
            aImageView = pImageView;
        }

        void trigger() {
            // A second call, an earlier failure or an empty URL marks the target failed and clears
            // the tag instead of loading.
            if(loadingTriggered || loadingFailed || TextUtils.isEmpty(aUrl)) {
                loadingFailed = true;
                aImageView.setTag(R.id.tag_image_target, null);
            } else {
                Picasso.get().load(aUrl).noFade().into(this);
                loadingTriggered = true;
            }
        }

        boolean equals(final String pUrl) {
            return Objects.equals(aUrl, pUrl);
        }

        @Override
        public void onBitmapLoaded(final Bitmap bitmap, final Picasso.LoadedFrom from) {
            // The bitmap is applied only if this target is still the view's current one, so late
            // results for recycled rows are dropped.
            if(aImageView.getTag(R.id.tag_image_target) == this) {
                aImageView.setTag(R.id.tag_image_target, null);
                aImageView.setImageDrawable(new BitmapDrawable(aImageView.getResources(), bitmap));
            }
        }

        @Override
        public void onBitmapFailed(final Exception e, final Drawable errorDrawable) {
            // Failure is remembered, so a later trigger on this target will not retry.
            loadingFailed = true;
            if(aImageView.getTag(R.id.tag_image_target) == this) {
                aImageView.setTag(R.id.tag_image_target, null);
            }
        }

        @Override
        public void onPrepareLoad(final Drawable placeHolderDrawable) {
            // nothing
        }
    }
}
