/*
 * Lists all main channels for the settings screen, optionally narrowed by typed words, and lets
 * the user add each channel to or remove it from one target editable user channel group. Items are
 * derived lazily from ChannelGroup.ALL_MAIN mapped onto the session's channels and cached until
 * notifyDataSetChanged clears the cache. Besides the main channel groups observable passed to the
 * superclass, the adapter observes the target group's observable while it is itself observed;
 * setAdapter moves that registration. Rows carry their Channel as a tag. The click listeners
 * resolve it and call the session, then either tell SettingsActivity or redraw. Channel logos load
 * through Picasso into a per-row ChannelImageTarget.
 */
package de.evlator.tvdirekt.model.session;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import de.evlator.gong.model.Channel;
import de.evlator.gong.model.ChannelGroup;
import de.evlator.gong.model.session.AbstractImageItemAdapter;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.tvdirekt.app.SettingsActivity;
import de.evlator.ui.util.ITextFilteredAdapter;
import de.evlator.util.Helper;

import dalvodex.tvdirekt.R;

import java.util.Objects;

import java.util.Arrays;
import java.util.Locale;

public class SettingsChannelAdapter extends AbstractImageItemAdapter<Channel> implements ITextFilteredAdapter {

    /**
     * -1 means no target group, in which case no extra observer is registered.
     */
    private int aTargetChannelGroupId = -1;
    /**
     * Null means the items must be rebuilt on the next getItems call.
     */
    private Channel[] aItems;
    /**
     * Lowercased, sorted and deduplicated filter words; null means no filter.
     */
    private String[] aFilterTexts;
    private View.OnClickListener aOnClickAddListener = new View.OnClickListener() {
        @Override
        public void onClick(View pView) {
            // Climbs from the clicked view to the nearest ancestor carrying a tag, which holds the
            // row's Channel; getView tags the buttons too, so a tagged button stops the loop at
            // once.
            while ((pView != null) && (pView.getTag() == null)) {
                pView = (View) pView.getParent();
            }

            if (pView != null) {
                // The view's context must be a SettingsActivity for the cast. On failure the rows
                // are redrawn so their buttons reflect the session's state.
                if (aSession.addEditUserChannelGroupsChannel(aTargetChannelGroupId, ((Channel) pView.getTag()).getId())) {
                    ((SettingsActivity)pView.getContext()).onChannelsSubmit();
                }
                else {
                    notifyDataSetChanged();
                }
            }
        }
    };
    private View.OnClickListener aOnClickDeleteListener = new View.OnClickListener() {
        @Override
        public void onClick(View pView) {
            while ((pView != null) && (pView.getTag() == null)) {
                pView = (View) pView.getParent();
            }

            if (pView != null) {
                // Mirrors the add listener, using removal instead.
                if (aSession.removeEditUserChannelGroupsChannel(aTargetChannelGroupId, ((Channel) pView.getTag()).getId())) {
                    ((SettingsActivity)pView.getContext()).onChannelsSubmit();
                }
                else {
                    notifyDataSetChanged();
                }
            }
        }
    };

    public SettingsChannelAdapter(Session pSession) {
        // Passes the session's main channel groups observable to the superclass so that main group
        // changes refresh this list.
        super(pSession, pSession.aMainChannelGroupsObservable);
    }

    @Override
    public View getView(final int pPosition, final View pConvertView, final ViewGroup pParent) {
        final Channel vChannel = getItem(pPosition);

        View vView;
        View vButtonAdd;
        View vButtonDelete;
        // Reuses only views built here, which are marked by setting their id to the layout
        // resource id; listeners are attached only on inflation because reused views already have
        // them.
        if ((pConvertView != null) && (pConvertView.getId() == R.layout.settings_channel)) {
            vView = pConvertView;
            vButtonAdd = vView.findViewById(de.gong.base.R.id.item_add);
            vButtonDelete = vView.findViewById(de.gong.base.R.id.item_delete);
        }
        else {
            vView = View.inflate(pParent.getContext(), R.layout.settings_channel, null);
            vView.setId(R.layout.settings_channel);
            vButtonAdd = vView.findViewById(de.gong.base.R.id.item_add);
            vButtonDelete = vView.findViewById(de.gong.base.R.id.item_delete);

            if (vButtonDelete != null) {
                vButtonDelete.setOnClickListener(aOnClickDeleteListener);
            }
            if (vButtonAdd != null) {
                vButtonAdd.setOnClickListener(aOnClickAddListener);
            }
        }

        final TextView vTitle = vView.findViewById(de.gong.base.R.id.item_title);
        vTitle.setText(Helper.selectNotNull(vChannel.getNameClean(), ""));

        final ImageView vImage = vView.findViewById(de.gong.base.R.id.item_image);

        ChannelImageTarget vTarget = (ChannelImageTarget) vView.getTag(de.gong.base.R.id.tag_image_target);
        final String vImageUrl = vChannel.getImageFileName(0);
        // A target bound to another URL has its Picasso request cancelled and the image cleared,
        // so a recycled row does not show the previous channel's logo.
        if ((vTarget != null) && !vTarget.equals(vImageUrl)) {
            Picasso.get().cancelRequest(vTarget);
            vTarget = null;
        }
        if (vTarget == null) {
            vImage.setImageDrawable(null);
            vTarget = new ChannelImageTarget(vImageUrl, vImage);
        }
        vImage.setTag(de.gong.base.R.id.tag_image_target, vTarget);
        // Each target starts loading at most once.
        if (!vTarget.loadingTriggered) {
            vTarget.trigger();
        }

        // Channels already in the target group show only the delete button and are drawn at 60%
        // opacity; other channels show only the add button at full opacity. INVISIBLE keeps the
        // hidden button's space in the layout.
        if (aSession.getEditUserChannelGroup(aTargetChannelGroupId).hasChannel(vChannel.getId())) {
            if (vButtonAdd != null) {
                vButtonAdd.setVisibility(View.INVISIBLE);
            }
            if (vButtonDelete != null) {
                vButtonDelete.setVisibility(View.VISIBLE);
            }
            vView.setAlpha(0.6f);
        }
        else {
            if (vButtonAdd != null) {
                vButtonAdd.setVisibility(View.VISIBLE);
            }
            if (vButtonDelete != null) {
                vButtonDelete.setVisibility(View.INVISIBLE);
            }
            vView.setAlpha(1f);
        }

        // The click listeners read the row's channel from this tag.
        vView.setTag(vChannel);
        // the add and delete buttons hand their channel to the click listeners
        if (vButtonAdd != null) vButtonAdd.setTag(vChannel);
        if (vButtonDelete != null) vButtonDelete.setTag(vChannel);

        return vView;
    }

    @Override
    protected void startObserving() {
        super.startObserving();
        if (aTargetChannelGroupId != -1) {
            // The target group is observed only when one is set.
            aSession.getEditUserChannelGroupObservable(aTargetChannelGroupId).registerObserver(getSessionObserver());
        }
    }

    @Override
    protected void stopObserving() {
        if (aTargetChannelGroupId != -1) {
            // Unregisters before the superclass stops, the reverse of the order in startObserving.
            aSession.getEditUserChannelGroupObservable(aTargetChannelGroupId).unregisterObserver(getSessionObserver());
        }
        super.stopObserving();
    }

    /**
     * While observed, the session observer moves from the old group's observable to the new one,
     * skipping -1 on either side; the notify then rebuilds the items and redraws the rows for the
     * new target.
     */
    public void setAdapter(final int pChannelGroupId) {
        if (aTargetChannelGroupId != pChannelGroupId) {
            if (isObserved() && (aTargetChannelGroupId != pChannelGroupId)) {
                if (aTargetChannelGroupId != -1) {
                    aSession.getEditUserChannelGroupObservable(aTargetChannelGroupId).unregisterObserver(getSessionObserver());
                }

                if (pChannelGroupId != -1) {
                    aSession.getEditUserChannelGroupObservable(pChannelGroupId).registerObserver(getSessionObserver());
                }
            }

            aTargetChannelGroupId = pChannelGroupId;

            notifyDataSetChanged();
        }
    }

    @Override
    protected Channel[] getItems() {
        if (aItems == null) {
            final Channel[] vAllItems = Channel.mapItems(ChannelGroup.ALL_MAIN.getChannels(), AbstractSession.getChannels());
            if (aFilterTexts != null) {
                final Channel[] vItems = new Channel[vAllItems.length];
                String vName;
                int vFilterIndex;
                int vI = 0;
                // A channel is kept only if its lowercased name contains every filter word as a
                // substring, and channels with empty names drop out while filtering. Example: for
                // the words "ard" and "eins", the name "ARD Eins" becomes "ard eins", which
                // contains both, so it is kept.
                for (int vJ = 0; vJ < vAllItems.length; vJ++) {
                    vName = vAllItems[vJ].getNameClean();
                    if (!TextUtils.isEmpty(vName)) {
                        vName = vName.toLowerCase(Locale.GERMAN);
                        for (vFilterIndex = 0; (vFilterIndex < aFilterTexts.length) && (vName.indexOf(aFilterTexts[vFilterIndex]) != -1); vFilterIndex++) {
                            ;
                        }

                        if (vFilterIndex == aFilterTexts.length) {
                            vItems[vI++] = vAllItems[vJ];
                        }
                    }
                }

                // Trims the array to the vI matches, using Channel.EMPTY when nothing matched.
                aItems = Helper.resize(vI == 0 ? Channel.EMPTY : vItems, vI);
            }
            else {
                aItems = vAllItems;
            }
        }

        return aItems;
    }

    @Override
    public int getItemPosition(final long pItemId) {
        // The item id is taken as a channel id.
        return Channel.findItemPosition((int) pItemId, getItems());
    }

    @Override
    public void notifyDataSetChanged() {
        // The cache is cleared before the superclass notifies, so observers read rebuilt items.
        aItems = null;
        super.notifyDataSetChanged();
    }

    @Override
    public void setFilterText(final String pFilterText) {
        // Notifies only if a filter was actually set.
        if (pFilterText == null) {
            if (aFilterTexts != null) {
                aFilterTexts = null;
                notifyDataSetChanged();
            }
        }
        else {
            // Splits on runs of spaces, and both the text and the names are lowercased with the
            // German locale. Text of only spaces splits into an empty array, which clears the
            // filter like null.
            final String[] vFilterTexts = pFilterText.toLowerCase(Locale.GERMAN).split(" +");
            if ((vFilterTexts != null) && (vFilterTexts.length != 0)) {
                // Sorting puts duplicates next to each other and makes the same words in any order
                // compare equal to the current filter.
                Arrays.sort(vFilterTexts, Helper.STRING_COMPARATOR);

                // remove duplicates from the sorted words, vJ counts the removed ones
                int vJ = 0;
                // Example: for ["a","a","b"], the match at vI=1 shifts the tail left to give
                // ["a","b","b"], steps vI back and sets vJ to 1. The bound becomes 2, and "b"
                // against "a" ends the loop with two unique words in front.
                for (int vI = 1; vI < vFilterTexts.length - vJ; vI++) {
                    if (vFilterTexts[vI].equals(vFilterTexts[vI - 1])) {
                        System.arraycopy(vFilterTexts, vI, vFilterTexts, vI - 1, vFilterTexts.length - vI - vJ);
                        vI--;
                        vJ++;
                    }
                }

                // An unchanged word set returns without notifying, which spares a rebuild.
                if ((aFilterTexts != null) && (aFilterTexts.length == vFilterTexts.length - vJ)) {
                    int vK;
                    for (vK = 0; (vK < aFilterTexts.length) && aFilterTexts[vK].equals(vFilterTexts[vK]); vK++) {
                        ;
                    }

                    if (vK == aFilterTexts.length) {
                        return;
                    }
                }

                // Keeps only the unique words at the front of the array.
                aFilterTexts = Helper.resize(vFilterTexts, vFilterTexts.length - vJ);
                notifyDataSetChanged();
            }
            else if (aFilterTexts != null) {
                aFilterTexts = null;
                notifyDataSetChanged();
            }
        }
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * Picasso target bound to one URL and one ImageView. Picasso holds targets only weakly, so the
     * view tag under tag_image_target keeps this target reachable until a callback clears it.
     */
    private static class ChannelImageTarget implements Target {

        private final String url;
        private final ImageView view;
        private boolean loadingTriggered = false;
        private boolean loadingFailed = false;

        ChannelImageTarget(final String url, final ImageView field) {
            this.url = url;
            this.view = field;
        }

        void trigger() {
            // A second trigger, an earlier failure or an empty URL marks the target failed and
            // clears the tag instead of loading.
            if (loadingTriggered || loadingFailed || TextUtils.isEmpty(url)) {
                loadingFailed = true;

                view.setTag(de.gong.base.R.id.tag_image_target, null);
            }
            else {
                Picasso.get().load(url).noFade().into(this);
                loadingTriggered = true;
            }
        }

        boolean equals(final String pUrl) {
            return Objects.equals(url, pUrl);
        }

        @Override
        public void onBitmapLoaded(final Bitmap pBitmap, final Picasso.LoadedFrom pFrom) {
            // Applies the bitmap only if this is still the view's current target, so a late result
            // for a recycled row is dropped.
            if (view.getTag(de.gong.base.R.id.tag_image_target) == this) {
                view.setTag(de.gong.base.R.id.tag_image_target, null);
                view.setImageDrawable(new BitmapDrawable(view.getResources(), pBitmap));
            }
        }

        @Override
        public void onBitmapFailed(Exception e, Drawable pDrawable) {
            // Recording the failure makes any later trigger give up instead of retrying.
            loadingFailed = true;

            if (view.getTag(de.gong.base.R.id.tag_image_target) == this) {
                view.setTag(de.gong.base.R.id.tag_image_target, null);
            }
        }

        @Override
        public void onPrepareLoad(Drawable pDrawable) {
        }

    }

}
