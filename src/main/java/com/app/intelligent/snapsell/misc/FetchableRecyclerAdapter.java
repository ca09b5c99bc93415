/*
 * Drives a paged list on top of the header adapter: loaded items sit in a synchronized list, and
 * while the subclass says more data exists, one extra pending row follows them. Binding that
 * pending row starts a LoadTask, which calls the subclass's getData off the main thread, merges
 * the result into the list on the main thread and refreshes the view. A listener, if set, hears
 * when each load starts and whether it ended with data. One task reference is shared by fetchData,
 * the pending row and cancelTask.
 */
package com.app.intelligent.snapsell.misc;

import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public abstract class FetchableRecyclerAdapter<T> extends HeaderRecyclerAdapter
{
    private List<T> mDataSet = Collections.synchronizedList(new LinkedList<T>());
    private OnFetchingStatusListener mListener = null;
    private LoadTask mLoadTask = null;

    @Override
    public int getBasicItemViewType(int position) {
        // Positions here already exclude the header; the row just past the last item is the
        // pending row, type 1, for example position 5 when 5 items are loaded.
        return position == mDataSet.size() ? 1 : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateBasicViewHolder(ViewGroup parent, int viewType) {
        return viewType == 1 ? CreatePendingViewHolder(parent) : CreateItemViewHolder(parent);
    }

    @Override
    public void onBindBasicViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (position == mDataSet.size()) {
            // A load still running for this row is not started again.
            if (mLoadTask != null && mLoadTask.getStatus() != AsyncTask.Status.FINISHED) {
                return;
            }
            // The append index equals the current item count, so new data goes to the end of the
            // list.
            mLoadTask = new LoadTask(this, position);
            mLoadTask.execute(position);
        }
        else {
            onBindViewHolder(holder, mDataSet.get(position), position);
        }
    }

    private void onDataReady()
    {
        // Clearing the reference lets the next bind of a pending row start a new load.
        mLoadTask = null;
        notifyDataSetChanged();

        if (mListener != null) {
            mListener.OnFetchingCompleted(true);
        }
    }

    @Override
    public int getBasicItemCount() {
        // With 3 items and more available this reports 4, the fourth being the pending row; once
        // isMoreDataAvailable(3) returns false the row disappears.
        return isMoreDataAvailable(mDataSet.size()) ? mDataSet.size() + 1 : mDataSet.size();
    }

    public void fetchData(int startIndex) {
        // Starts a new load even if one is running; the field then refers only to this task, which
        // is the one cancelTask cancels.
        mLoadTask = new LoadTask(this, startIndex);
        mLoadTask.execute(startIndex);
    }

    public void cancelTask() {
        // The subclass's own cancellation runs first, then the AsyncTask is cancelled with
        // interruption allowed.
        cancelGetData();

        if (mLoadTask != null) {
            mLoadTask.cancel(true);
        }
    }

    public void setOnFetchingStatusListener(OnFetchingStatusListener listener) {
        this.mListener = listener;
    }

    protected void addDataSet(int startIndex, Collection<T> newData)
    {
        // Items already present are matched by hashCode alone; the map is used only for its keys.
        Map<Integer, Boolean> flag = new HashMap<Integer, Boolean>();
        for (T t : mDataSet) {
            flag.put(t.hashCode(), true);
        }

        List<T> realNewData = new LinkedList<T>();
        for (T t : newData)
        {
            // Only items already in the list go into the map, so repeats within newData itself are
            // all kept.
            if (!flag.containsKey(t.hashCode())) {
                realNewData.add(t);
            }
        }

        // startIndex must lie between 0 and the current size, or List.addAll throws
        // IndexOutOfBoundsException.
        mDataSet.addAll(startIndex, realNewData);
    }

    protected void clear() {
        mDataSet.clear();
    }

    protected class LoadTask extends AsyncTask<Integer, Void, Void> {
        private FetchableRecyclerAdapter<T> mAdapter;
        private Collection<T> mDatas;
        private int mAppendIndex = 0;

        public LoadTask(FetchableRecyclerAdapter<T> adapter, int appendIndex) {
            super();
            this.mAdapter = adapter;
            this.mAppendIndex = appendIndex;
        }

        @Override
        protected void onPreExecute()
        {
            // Runs on the main thread before the load; it reads the enclosing adapter's listener,
            // not mAdapter's.
            if (mListener != null) {
                mListener.OnFetchingStarted();
            }
        }

        @Override
        protected Void doInBackground(Integer... lastPosition) {
            // Only the first argument is used; the subclass's getData runs on a background thread,
            // and a null result counts as a failed load.
            mDatas = mAdapter.getData(lastPosition[0]);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (mDatas != null && mAdapter != null) {
                // onPostExecute runs on the main thread, so the list changes and
                // notifyDataSetChanged happen where RecyclerView expects them.
                mAdapter.addDataSet(mAppendIndex, mDatas);
                mAdapter.onDataReady();
            }
            // onDataReady has told the listener of a success.
            else if (mListener != null) {
                mListener.OnFetchingCompleted(mDatas != null);
            }
        }
    }

    public T getItem(int position) {
        return mDataSet.get(position);
    }

    /* Methods that must be overridden. */
    protected abstract void onBindViewHolder(RecyclerView.ViewHolder holder, T data, int position);

    protected abstract boolean isMoreDataAvailable(int currentCount);

    protected abstract RecyclerView.ViewHolder CreatePendingViewHolder(ViewGroup parent);

    protected abstract RecyclerView.ViewHolder CreateItemViewHolder(ViewGroup parent);

    protected abstract Collection<T> getData(int startIndex);

    protected abstract void cancelGetData();

}
