/*
 * Adds an optional header row and an empty-view toggle to a RecyclerView adapter. Subclasses
 * supply the basic count, view types, holders and binding; each override here shifts positions
 * down by one when a header view is set, so adapter position 0 is the header and subclass
 * positions start at 0. A data observer registered in the constructor shows the empty view
 * whenever getItemCount is zero after a full change.
 */
package com.app.intelligent.snapsell.misc;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

public abstract class HeaderRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    /**
     * Subclass view types must differ from this value, or with a header set their rows would get a
     * header holder.
     */
    private static final int HEADER_TYPE = -13579;

    private View mHeaderView = null;
    private View mEmptyView = null;

    public HeaderRecyclerAdapter() {

        this.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                // Only the whole-data-set change, as from notifyDataSetChanged, updates the empty
                // view; range notifications leave it as is.
                super.onChanged();
                if (mEmptyView != null)
                    mEmptyView.setVisibility(getItemCount() == 0 ? View.VISIBLE : View.INVISIBLE);
            }
        });
    }

    public abstract int getBasicItemCount();

    public abstract int getBasicItemViewType(int position);

    @Override
    public int getItemViewType(int position) {
        // With a header set, adapter position 3 asks the subclass for position 2.
        return useHeader() && position == 0 ? HEADER_TYPE : getBasicItemViewType(position - (useHeader() ? 1 : 0));
    }

    public abstract RecyclerView.ViewHolder onCreateBasicViewHolder(ViewGroup parent, int viewType);

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        if (useHeader() && viewType == HEADER_TYPE) {
            // The header view is wrapped as-is, and onBindViewHolder skips position 0, so the
            // header row is never bound.
            return new RecyclerView.ViewHolder(mHeaderView) {};
        }
        else {
            return onCreateBasicViewHolder(parent, viewType);
        }
    }

    public abstract void onBindBasicViewHolder(RecyclerView.ViewHolder holder, int position);

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (!useHeader() || position != 0) {
            onBindBasicViewHolder(holder, position - (useHeader() ? 1 : 0));
        }
    }

    @Override
    public int getItemCount() {
        // The header counts as an item, so while a header is set the count never reaches zero and
        // the empty view stays hidden.
        return getBasicItemCount() + (useHeader() ? 1 : 0);
    }

    public void setHeaderView(View headerView) {
        mHeaderView = headerView;
    }

    public void setEmptyView(View emptyView) {
        this.mEmptyView = emptyView;

        if (emptyView != null)
            mEmptyView.setVisibility(getItemCount() == 0 ? View.VISIBLE : View.INVISIBLE);
    }

    public boolean useHeader() {
        return mHeaderView != null;
    }
}
