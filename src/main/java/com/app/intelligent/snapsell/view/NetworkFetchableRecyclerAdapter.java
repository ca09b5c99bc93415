package com.app.intelligent.snapsell.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.app.intelligent.snapsell.R;
import com.app.intelligent.snapsell.misc.FetchableRecyclerAdapter;

import java.util.Collection;

import org.apache.http.client.methods.HttpGet;

/**
 * Loads pages of PAGE_SIZE items over HTTP on demand, keeping the last fetched page number.
 */
public abstract class NetworkFetchableRecyclerAdapter<T> extends FetchableRecyclerAdapter<T> {

    protected static final int PAGE_SIZE = 30;
    protected int mCurrentPage;

    protected Context mContext;
    protected volatile HttpGet httpMethod = null;

    public NetworkFetchableRecyclerAdapter(Context context) {
        super();
        // -1 means no page loaded yet, so page 0 counts as more data.
        mCurrentPage = -1;
        mContext = context;
    }

    @Override
    protected boolean isMoreDataAvailable(int startIndex) {
        // Integer division maps an index to its page, e.g. index 65 gives page 2.
        int nextPageNum = startIndex / PAGE_SIZE;
        return mCurrentPage < nextPageNum;
    }

    @Override
    protected Collection<T> getData(int startIndex) {
        // Down load data from server

        // Generate a http request
        httpMethod = new HttpGet();
        // Get request to server
        int pageNum = startIndex / PAGE_SIZE; // Get the requested page
        Collection<T> itemList = getData(pageNum, httpMethod);
        // The page is recorded only after the subclass returns, so a failed fetch that throws lets
        // the same page be asked for again.
        mCurrentPage = pageNum; // Update the current page

        // Cleared so a later cancel does not abort a request that has already finished.
        httpMethod = null;
        return itemList;
    }

    @Override
    protected void cancelGetData() {
        // Nothing is aborted when no request is in progress. The field is read once, as the fetch
        // thread clears it when done.
        HttpGet method = httpMethod;
        if (method != null) {
            method.abort();
        }
    }

    @Override
    protected RecyclerView.ViewHolder CreatePendingViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.pending_view_layout, parent, false);
        // An empty anonymous subclass, because the base ViewHolder cannot be created directly.
        return new RecyclerView.ViewHolder(view) {};
    }

    protected abstract Collection<T> getData(int pageNum, HttpGet httpMethod);
}
