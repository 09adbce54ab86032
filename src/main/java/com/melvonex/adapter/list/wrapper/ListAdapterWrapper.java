/*
 * Hands every ListAdapter call on to one fixed inner adapter. One observer is registered on the
 * inner adapter in the constructor and passes its change and invalidation events on as this
 * adapter's own. A list bound to the wrapper therefore redraws whenever the inner data changes,
 * with no extra calls.
 */
package com.melvonex.adapter.list.wrapper;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

/**
 * Adapter that hands every call on to the ListAdapter it wraps. Subclasses such as EndlessAdapter
 * override what they add; a change of the wrapped adapter is passed on to this adapter's observers.
 */
public class ListAdapterWrapper extends BaseAdapter {

    private final ListAdapter wrapped;

    public ListAdapterWrapper(ListAdapter wrapped) {
        this.wrapped = wrapped;
        // Each wrapper that is built adds one more observer to the wrapped adapter. A null adapter
        // throws here. If two wrappers wrap the same adapter, both pass on every event.
        wrapped.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        });
    }

    protected ListAdapter getWrappedAdapter() {
        return wrapped;
    }

    @Override
    public int getCount() {
        return wrapped.getCount();
    }

    @Override
    public Object getItem(int position) {
        return wrapped.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return wrapped.getItemId(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return wrapped.getView(position, convertView, parent);
    }

    @Override
    public int getItemViewType(int position) {
        return wrapped.getItemViewType(position);
    }

    /**
     * Both type methods are handed on unchanged. A subclass that adds its own kind of row must
     * override both, so every type it returns stays below the count.
     */
    @Override
    public int getViewTypeCount() {
        return wrapped.getViewTypeCount();
    }

    @Override
    public boolean isEnabled(int position) {
        return wrapped.isEnabled(position);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return wrapped.areAllItemsEnabled();
    }
}
