/*
 * Shows one of the seller's order lists in a swipe-to-refresh ListView, chosen by the AwaitingType
 * passed in the fragment arguments. onCreate maps that type to a title and a service path. Every
 * resume and every pull-down start a FetchTask, which downloads and parses the list off the main
 * thread and then installs a fresh adapter. That adapter also receives the activity results this
 * fragment forwards.
 */
package com.app.intelligent.snapsell.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.app.intelligent.snapsell.R;
import com.app.intelligent.snapsell.SnapSellApplication;
import com.app.intelligent.snapsell.misc.Utils;
import com.app.intelligent.snapsell.model.AwaitingType;
import com.app.intelligent.snapsell.model.SnapSellUser;
import com.app.intelligent.snapsell.model.TransactionItem;
import com.app.intelligent.snapsell.view.MultiSwipeRefreshLayout;
import com.app.intelligent.snapsell.view.SellOrderStatusAdapter;

import java.util.List;

import org.apache.http.client.methods.HttpGet;

public class SellAwaitingFragment extends BaseFragment {

	public static final String ARG_AWAITING_TYPE = "ARG_AWAITING_TYPE";

	private OnActivityResultListener mListener;

	private MultiSwipeRefreshLayout mSwipeRefreshLayout;

	private View mEmptyView;
	private ListView mListView;
	private String mTitle;
	private String mUrl;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Expects the arguments bundle to carry ARG_AWAITING_TYPE.
		AwaitingType type = (AwaitingType) getArguments().getSerializable(
				ARG_AWAITING_TYPE);
		mTitle = getTitle(type);
		mUrl = getUrl(type);

	}

	private String getTitle(AwaitingType type) {
		// Any unmatched type, including null, yields an empty title.
		return type == AwaitingType.PAYMENT ? getString(R.string.sell_awaiting_payment_title)
				: type == AwaitingType.SHIPPING ? getString(R.string.sell_new_orders_title)
						: type == AwaitingType.RECEIVE ? getString(R.string.sell_shipped_out_title)
								: type == AwaitingType.REVIEW ? getString(R.string.sell_item_received_title)
										: type == AwaitingType.ALL ? getString(R.string.sell_all_order_history_title)
												: "";
	}

	private String getUrl(AwaitingType type) {
		// Each path ends in '&' or '?' so FetchTask can append userID directly, e.g. SHIPPING with
		// user 42 becomes ".../sellerOrderListsGet.php?type=1&userID=42"; an unmatched type yields
		// an empty path.
		return type == AwaitingType.PAYMENT ? "sellerOrderListsGet.php?type=0&"
				: type == AwaitingType.SHIPPING ? "sellerOrderListsGet.php?type=1&"
						: type == AwaitingType.RECEIVE ? "sellerOrderListsGet.php?type=2&"
								: type == AwaitingType.REVIEW ? "sellerOrderListsGet.php?type=3&"
										: type == AwaitingType.ALL ? "sellerOrderListsGetAll.php?"
												: "";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_awaiting_common,
				container, false);

		mSwipeRefreshLayout = (MultiSwipeRefreshLayout) view
				.findViewById(R.id.multi_swipe_refresh_layout);
		mEmptyView = view.findViewById(android.R.id.empty);
		mListView = (ListView) view.findViewById(android.R.id.list);

		mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				initiateRefresh();
			}

		});

		// Set the scrolling view in the custom SwipeRefreshLayout.
		mSwipeRefreshLayout.setSwipeableChildren(android.R.id.list,
				android.R.id.empty);
		setTitle(mTitle);

		return view;
	}

	private void initiateRefresh() {
		SnapSellUser currentUser = SnapSellApplication.instance().getCurrentUser();
		// With no signed-in user nothing is fetched, and the list keeps whatever it showed before.
		if (currentUser != null) {
			new FetchTask(mUrl, currentUser.id).execute();
		}
	}

	/**
	 * Its own mUrl and mUserID shadow the fragment's fields and hold the values passed at the time
	 * execute was called.
	 */
	private class FetchTask extends AsyncTask<Void, Void, List<TransactionItem>> {

		private String mUrl;
		private String mUserID;

		public FetchTask(String url, String userID) {
			mUrl = url;
			mUserID = userID;
		}

		@Override
		protected void onPreExecute() {
			// Detaching the empty view keeps the "no items" view from showing while loading;
			// onPostExecute reattaches it.
			mListView.setEmptyView(null);
			mSwipeRefreshLayout.setRefreshing(true);
			mEmptyView.setVisibility(View.INVISIBLE);
		}

		@Override
		protected List<TransactionItem> doInBackground(Void... params) {
			HttpGet httpMethod = new HttpGet();
			String url = String.format("%s%suserID=%s",
					"https://www.marketplace.example/service/", mUrl,
					mUserID);
			String stringResponse = Utils.getStringResponseFromUrl(url,
					httpMethod);
			List<TransactionItem> result = TransactionItem
					.parseJSonString(getActivity(), stringResponse);

			return result;
		}

		@Override
		protected void onPostExecute(List<TransactionItem> result) {
			// If the fragment was detached during the download, the result is dropped and no views
			// are touched.
			if (isAdded()) {
				SellOrderStatusAdapter adapter = new SellOrderStatusAdapter(
						result, SellAwaitingFragment.this);
				// Replaced on each completed refresh, so forwarded results always reach the
				// adapter currently shown.
				mListener = adapter;
				mListView.setAdapter(adapter);
				mListView.setEmptyView(mEmptyView);
				mSwipeRefreshLayout.setRefreshing(false);
			}
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads on every resume, so the list updates after returning from another screen.
		initiateRefresh();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent returnedIntent) {
		super.onActivityResult(requestCode, resultCode, returnedIntent);

		// Results arriving before the first fetch completes have no listener and are ignored.
		if (mListener != null) {
			mListener.onActivityResult(requestCode, resultCode, returnedIntent);
		}
	}

	/**
	 * Lets the list adapter handle results of activities started from its rows.
	 */
	public interface OnActivityResultListener {
		public void onActivityResult(int requestCode, int resultCode,
				Intent returnedIntent);
	}

}
