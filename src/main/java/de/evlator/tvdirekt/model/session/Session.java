/*
 * Holds the session-wide list adapters for magazine, genres, channels, times, dates and channel
 * groups, and getInstance casts the shared AbstractSession instance to this type. Per-group
 * channel adapters for main and user channel groups are built on demand and cached in two sparse
 * arrays keyed by group id. Each cached adapter is tied to its group's observable, so that
 * invalidation drops it from the cache and the next request builds a fresh one.
 * isCurrentUserChannelGroups decides which cache answers "current" requests. The edit-state
 * methods classify a channel against the editable user channel groups and add, move or remove it,
 * notifying the group's channel observable and the group-list observable.
 */
package de.evlator.tvdirekt.model.session;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.util.SparseArray;

import de.evlator.gong.model.EditChannelGroup;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.tvdirekt.model.DateAdapter;
import de.evlator.tvdirekt.model.DateTripletAdapter;
import de.evlator.tvdirekt.model.TimeAdapter;
import de.evlator.util.ShortSparseArray;

public class Session extends AbstractSession {

    private final MagazineAdapter aMagazineAdapter;
    private final FilteredMagazineAdapter aFilteredMagazineAdapter;
    private final GenreAdapter aAdapterGenres = new GenreAdapter(this);
    private final ChannelAdapter aAdapterChannels = new ChannelAdapter(this);
    private final TimeAdapter aAdapterTime = new TimeAdapter();
    /**
     * Java runs these field initializers after super(pContext) returns and before the constructor
     * body, so getContext() is called once the superclass constructor has finished.
     */
    private final DateAdapter aAdapterDate = new DateAdapter(getContext());
    private final DateTripletAdapter aAdapterDateTriplet = new DateTripletAdapter(getContext());
    private final FullScreenCurrentAllChannelGroupAdapter aAdapterFullScreenCurrentAllChannelGroups = new FullScreenCurrentAllChannelGroupAdapter(this);
    private final ToggleCurrentAllChannelGroupAdapter aAdapterToggleCurrentAllChannelGroups = new ToggleCurrentAllChannelGroupAdapter(this);
    private final ChannelGroupAdapter aAdapterCurrentChannelGroups = new ChannelGroupAdapter(this, ChannelGroupAdapter.Type.CURRENT, false);
    private final ChannelGroupAdapter aAdapterAllCurrentChannelGroups = new ChannelGroupAdapter(this, ChannelGroupAdapter.Type.CURRENT, true);
    private final ChannelGroupAdapter aAdapterMainAllChannelGroups = new ChannelGroupAdapter(this, ChannelGroupAdapter.Type.MAIN, true);
    /**
     * Cache of adapters keyed by main channel group id; SparseArrayInvalidationObserver removes
     * entries when their group's observable is invalidated.
     */
    private final SparseArray<ChannelGroupChannelAdapter> aMainChannelGroupChannelAdapters = new SparseArray<>();
    private final SparseArray<ChannelGroupChannelAdapter> aUserChannelGroupChannelAdapters = new SparseArray<>();

    public Session(final Context pContext) {
        super(pContext);
        // Built in this order because the filtered adapter wraps the unfiltered one, which must
        // exist first.
        aMagazineAdapter = new MagazineAdapter(pContext);
        aFilteredMagazineAdapter = new FilteredMagazineAdapter(aMagazineAdapter, pContext);
    }

    public static Session getInstance() {
        return (Session) AbstractSession.getInstance();
    }

    public MagazineAdapter getMagazineAdapter() {
        return aMagazineAdapter;
    }

    public FilteredMagazineAdapter getFilteredMagazineAdapter() {
        return aFilteredMagazineAdapter;
    }

    public GenreAdapter getGenreAdapter() {
        return aAdapterGenres;
    }

    public ChannelAdapter getChannelAdapter() {
        return aAdapterChannels;
    }

    public TimeAdapter getTimeAdapter() {
        return aAdapterTime;
    }

    public DateAdapter getDateAdapter() {
        return aAdapterDate;
    }

    public DateTripletAdapter getDateTripletAdapter() {
        return aAdapterDateTriplet;
    }

    public ChannelGroupAdapter getFullScreenCurrentAllChannelGroupAdapter() {
        return aAdapterFullScreenCurrentAllChannelGroups;
    }

    public ChannelGroupAdapter getToggleCurrentAllChannelGroupAdapter() {
        return aAdapterToggleCurrentAllChannelGroups;
    }

    public ChannelGroupAdapter getCurrentAllChannelGroupAdapter() {
        return aAdapterAllCurrentChannelGroups;
    }

    public ChannelGroupAdapter getCurrentChannelGroupAdapter() {
        return aAdapterCurrentChannelGroups;
    }

    /**
     * Returns null when the chosen cache has no adapter and no observable exists for the id.
     */
    public ChannelGroupChannelAdapter getCurrentChannelGroupChannelAdapter(final int pChannelGroupId) {
        if (isCurrentUserChannelGroups()) {
            return getUserChannelGroupChannelAdapter(pChannelGroupId);
        }

        return getMainChannelGroupChannelAdapter(pChannelGroupId);
    }

    public ChannelGroupChannelAdapter getDefaultCurrentChannelGroupChannelAdapter() {
        if (isCurrentUserChannelGroups()) {
            return getDefaultUserChannelGroupChannelAdapter();
        }

        return getDefaultMainChannelGroupChannelAdapter();
    }

    public ChannelGroupChannelAdapter getDefaultMainChannelGroupChannelAdapter() {
        // Group id 0 serves as the default group.
        return getMainChannelGroupChannelAdapter(0);
    }

    public ChannelGroupAdapter getMainAllChannelGroupAdapter() {
        return aAdapterMainAllChannelGroups;
    }

    /**
     * Creates and caches an adapter only when the group has an observable; with no observable it
     * returns null and caches nothing, so a later call tries again. Example: the first call for id
     * 5 caches a new adapter, and after that group's observable is invalidated the entry is gone,
     * so the next call builds and registers a new one.
     */
    public ChannelGroupChannelAdapter getMainChannelGroupChannelAdapter(final int pChannelGroupId) {
        ChannelGroupChannelAdapter vAdapter = aMainChannelGroupChannelAdapters.get(pChannelGroupId);
        if (vAdapter == null) {
            final DataSetObservable vObservable = getMainChannelGroupObservable(pChannelGroupId);
            if (vObservable != null) {
                vAdapter = new ChannelGroupChannelAdapter(this, pChannelGroupId, false);
                aMainChannelGroupChannelAdapters.put(pChannelGroupId, vAdapter);
                vObservable.registerObserver(new SparseArrayInvalidationObserver(aMainChannelGroupChannelAdapters, pChannelGroupId, vAdapter));
            }
        }

        return vAdapter;
    }

    public ChannelGroupChannelAdapter getDefaultUserChannelGroupChannelAdapter() {
        return getUserChannelGroupChannelAdapter(0);
    }

    public ChannelGroupChannelAdapter getUserChannelGroupChannelAdapter(final int pChannelGroupId) {
        ChannelGroupChannelAdapter vAdapter = aUserChannelGroupChannelAdapters.get(pChannelGroupId);
        if (vAdapter == null) {
            final DataSetObservable vObservable = getUserChannelGroupObservable(pChannelGroupId);
            if (vObservable != null) {
                vAdapter = new ChannelGroupChannelAdapter(this, pChannelGroupId, true);
                aUserChannelGroupChannelAdapters.put(pChannelGroupId, vAdapter);
                vObservable.registerObserver(new SparseArrayInvalidationObserver(aUserChannelGroupChannelAdapters, pChannelGroupId, vAdapter));
            }
        }

        return vAdapter;
    }

    /**
     * The group for pChannelGroupId must exist, because its result is used without a null check.
     * SELF wins over OTHER, and NONE means no editable user group holds the channel.
     */
    EditUserChannelState getEditUserChannelState(final int pChannelGroupId, final int pChannelId) {
        if (getEditUserChannelGroup(pChannelGroupId).hasChannel(pChannelId)) {
            return EditUserChannelState.SELF;
        }

        for (final EditChannelGroup vGroup : getEditUserChannelGroups()) {
            if ((vGroup.getId() != pChannelGroupId) && vGroup.hasChannel(pChannelId)) {
                return EditUserChannelState.OTHER;
            }
        }

        return EditUserChannelState.NONE;
    }

    /**
     * Toggles the channel for the group: removes it if the group holds it, otherwise moves it from
     * another group that holds it, otherwise adds it. A missing group does nothing.
     */
    public void changeEditUserChannelState(final int pChannelGroupId, final int pChannelId) {
        final EditChannelGroup vSelf = getEditUserChannelGroup(pChannelGroupId);
        if (vSelf != null) {
            if (vSelf.removeChannel(pChannelId)) {
                // The per-group channel observable may be absent, so it is notified only when
                // present; the group-list observable is notified on every change.
                DataSetObservable vObservable = aEditUserChannelGroupChannelObservables.get(pChannelGroupId);
                if (vObservable != null) {
                    vObservable.notifyChanged();
                }

                aEditUserChannelGroupsObservable.notifyChanged();
            }
            else {
                for (final EditChannelGroup vGroup : getEditUserChannelGroups()) {
                    // Compares by reference here, where getEditUserChannelState compares ids.
                    if ((vGroup != vSelf) && vGroup.hasChannel(pChannelId)) {
                        if (vGroup.removeChannel(pChannelId)) {
                            if (vSelf.addChannel(pChannelId)) {
                                DataSetObservable vObservable = aEditUserChannelGroupChannelObservables.get(pChannelGroupId);
                                if (vObservable != null) {
                                    vObservable.notifyChanged();
                                }
                            }

                            // Fires even when adding to the target group fails, because the other
                            // group has already changed.
                            aEditUserChannelGroupsObservable.notifyChanged();
                        }

                        // Stops at the first other group holding the channel, so at most one other
                        // group is touched.
                        return;
                    }
                }

                if (vSelf.addChannel(pChannelId)) {
                    DataSetObservable vObservable = aEditUserChannelGroupChannelObservables.get(pChannelGroupId);
                    if (vObservable != null) {
                        vObservable.notifyChanged();
                    }

                    aEditUserChannelGroupsObservable.notifyChanged();
                }
            }
        }
    }

    /**
     * Drops a cache entry when its observable is invalidated.
     */
    private static class SparseArrayInvalidationObserver extends DataSetObserver {

        private final SparseArray<?> aSparseArray;
        private final int aKey;
        private final Object aValue;

        public SparseArrayInvalidationObserver(final SparseArray<?> pSparseArray, final int pKey, final Object pValue) {
            aSparseArray = pSparseArray;
            aKey = pKey;
            aValue = pValue;
        }

        @Override
        public void onInvalidated() {
            // The identity check leaves a newer value stored under the same key in place, so only
            // the value this observer was created for is removed.
            if (aSparseArray.get(aKey) == aValue) {
                aSparseArray.remove(aKey);
            }
        }

    }

    /**
     * Does the same as SparseArrayInvalidationObserver for ShortSparseArray and short keys.
     */
    private static class ShortSparseArrayInvalidationObserver extends DataSetObserver {

        private final ShortSparseArray<?> aSparseArray;
        private final short aKey;
        private final Object aValue;

        public ShortSparseArrayInvalidationObserver(final ShortSparseArray<?> pSparseArray, final short pKey, final Object pValue) {
            aSparseArray = pSparseArray;
            aKey = pKey;
            aValue = pValue;
        }

        @Override
        public void onInvalidated() {
            if (aSparseArray.get(aKey) == aValue) {
                aSparseArray.remove(aKey);
            }
        }

    }

    /**
     * Results of getEditUserChannelState: no group, another group, or the given group holds the
     * channel.
     */
    enum EditUserChannelState {
        NONE, OTHER, SELF
    }

}
