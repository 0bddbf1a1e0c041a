/*
 * Wraps a BaseAdapter and forwards every item and view query to it, while re-broadcasting the
 * inner adapter's change and invalidation events to observers registered on the wrapper. The
 * wrapper listens to the inner adapter only while at least one observer is registered on itself.
 * The first registration subscribes and the last unregistration detaches, and subclasses get
 * startObserving and stopObserving at those same two moments. setAdapter moves that subscription
 * to the new inner adapter when it is swapped.
 */
package de.evlator.base.ui.util;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

import de.evlator.base.ui.widget.PageAdapter;

public class WrappedAdapter<T, U extends android.widget.BaseAdapter> extends android.widget.BaseAdapter {

    private DataSetObservable mObservable = new DataSetObservable();

    /**
     * Counts register calls minus unregister calls, not distinct observers, so each register must
     * be matched by exactly one unregister before the inner subscription is dropped.
     */
    private int mObserverCount;

    private U mAdapter;

    private DataSetObserver mObserver;

    public WrappedAdapter() {}

    public WrappedAdapter(final U pAdapter) {
        setAdapter(pAdapter);
    }

    /**
     * Created once and reused, so the same instance can later be unregistered from the inner
     * adapter; its callbacks run this wrapper's notify methods, which subclasses may override.
     */
    protected synchronized final DataSetObserver getObserver() {
        if (mObserver == null) {
            mObserver = new DataSetObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }

                @Override
                public void onInvalidated() {
                    notifyDataSetInvalidated();
                }
            };
        }
        
        return mObserver;
    }

    protected void startObserving() {}

    protected void stopObserving() {}

    @Override
    public final void registerDataSetObserver(final DataSetObserver pObserver) {
        mObservable.registerObserver(pObserver);
        // Post-increment, so only the 0 to 1 transition subscribes to the inner adapter and starts
        // observing.
        if (mObserverCount++ == 0){
            if (mAdapter != null) mAdapter.registerDataSetObserver(getObserver());
            startObserving();
        }
    }

    @Override
    public final void unregisterDataSetObserver(final DataSetObserver pObserver) {
        mObservable.unregisterObserver(pObserver);
        if (--mObserverCount == 0) {
            if (mAdapter != null) mAdapter.unregisterDataSetObserver(getObserver());
            stopObserving();
        }
    }

    @Override
    public void notifyDataSetChanged() {
        mObservable.notifyChanged();
    }

    @Override
    public void notifyDataSetInvalidated() {
        mObservable.notifyInvalidated();
    }

    public U getAdapter() {
        return mAdapter;
    }

    public synchronized void setAdapter(final U pAdapter) {
        if (mAdapter == pAdapter) return;

        // Detaches from the old adapter and attaches to the new one only while someone observes
        // the wrapper; switching to null detaches the old adapter and sends no notification.
        if (mAdapter != null && mObserverCount != 0) mAdapter.unregisterDataSetObserver(mObserver);
        mAdapter = pAdapter;
        if (mAdapter != null && mObserverCount != 0) {
            mAdapter.registerDataSetObserver(getObserver());
            notifyDataSetChanged();
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public int getCount() {
        return mAdapter != null? mAdapter.getCount() : 0;
    }

    @SuppressWarnings("unchecked")
    @Override
    public T getItem(int position) {
        // Like the other unguarded forwards below, this assumes an adapter is set; with none,
        // getCount reports 0, so a list has no positions to ask for.
        return (T) mAdapter.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return mAdapter.getItemId(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return mAdapter.getView(position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return mAdapter.getDropDownView(position, convertView, parent);
    }

    /** The page of a wrapped {@link PageAdapter}, for wrappers that a pager shows. */
    public View getPageView(int position, View convertView, ViewGroup parent) {
        // Throws ClassCastException unless the wrapped adapter is a PageAdapter.
        return ((PageAdapter) mAdapter).getPageView(position, convertView, parent);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return mAdapter != null? mAdapter.areAllItemsEnabled() : true;
    }

    @Override
    public int getItemViewType(int position) {
        return mAdapter.getItemViewType(position);
    }

    @Override
    public boolean hasStableIds() {
        return mAdapter != null? mAdapter.hasStableIds() : false;
    }

    @Override
    public int getViewTypeCount() {
        return mAdapter != null? mAdapter.getViewTypeCount() : 1;
    }

    @Override
    public boolean isEnabled(int position) {
        return mAdapter.isEnabled(position);
    }

}
