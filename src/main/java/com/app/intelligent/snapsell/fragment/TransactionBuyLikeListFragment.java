/*
 * Shows the signed-in user's liked products in a RecyclerView through a ProductListAdapter
 * subclass. The subclass's getData requests likeListsGet for the current user id. The adapter is
 * created once in onCreate and attached to each new RecyclerView in onCreateView. The fragment
 * registers as the adapter's fetching listener, so a completed fetch clears the refresh indicator.
 * Data is refetched on every onResume and on each pull.
 */
package com.app.intelligent.snapsell.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.app.intelligent.snapsell.R;
import com.app.intelligent.snapsell.SnapSellApplication;
import com.app.intelligent.snapsell.misc.OnFetchingStatusListener;
import com.app.intelligent.snapsell.misc.Utils;
import com.app.intelligent.snapsell.model.ProductItem;
import com.app.intelligent.snapsell.model.SnapSellUser;
import com.app.intelligent.snapsell.view.MultiSwipeRefreshLayout;
import com.app.intelligent.snapsell.view.ProductListAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.http.client.methods.HttpGet;

public class TransactionBuyLikeListFragment extends BaseFragment implements OnFetchingStatusListener {
    private MultiSwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView mProductRecyclerView;

    private LikedProductListAdapter mProductListAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created here rather than in onCreateView, so it outlives view recreation and is
        // reattached to each new RecyclerView.
        mProductListAdapter = new LikedProductListAdapter(this);
        mProductListAdapter.setOnFetchingStatusListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_recycleview_empty, container, false);
        mSwipeRefreshLayout = (MultiSwipeRefreshLayout) v.findViewById(R.id.multi_swipe_refresh_layout);
        mProductRecyclerView = (RecyclerView) v.findViewById(android.R.id.list);
        View emptyView = v.findViewById(android.R.id.empty);

        mProductRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mProductRecyclerView.setAdapter(mProductListAdapter);

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                initiateRefresh();
            }
        });
        mSwipeRefreshLayout.setSwipeableChildren(android.R.id.list, android.R.id.empty);
        // RecyclerView has no empty view of its own, so the view is handed to the adapter.
        mProductListAdapter.setEmptyView(emptyView);

        return v;
    }

    private void initiateRefresh() {
        mProductListAdapter.refetchData();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every return to the foreground reloads the liked list, which also covers the first
        // display.
        initiateRefresh();
    }

    @Override
    public void OnFetchingStarted() {

    }

    @Override
    public void OnFetchingCompleted(boolean hasMoreData) {
        // hasMoreData is not used here; completion only stops the indicator.
        mSwipeRefreshLayout.setRefreshing(false);
    }

    private class LikedProductListAdapter extends ProductListAdapter {

        public LikedProductListAdapter(Fragment parent) {
            super(parent);
        }

        @Override
        protected Collection<ProductItem> getData(int pageNumber, HttpGet httpMethod) {
            List<ProductItem> result;
            String responseBody;
            SnapSellUser currentUser = SnapSellApplication.instance().getCurrentUser();

            if (currentUser == null) {
                // Without a signed-in user an empty list is returned instead of null, and no
                // request is made.
                result = new ArrayList<ProductItem>();
            } else {
                String urlStr = String.format("%slikeListsGet.php?userID=%s", "https://www.marketplace.example/api/", currentUser.id);
                responseBody = Utils.getStringResponseFromUrl(urlStr, httpMethod);
                result = ProductItem.parseJSonString(responseBody);
            }

            return result;
        }
    }
}
