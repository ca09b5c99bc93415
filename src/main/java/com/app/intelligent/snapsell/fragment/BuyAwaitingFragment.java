/*
 * Shows the signed-in user's buy orders for one stage (awaiting payment, seller ship-out,
 * shipment, review, or all orders) in a pull-to-refresh list, and handles results from pay-now
 * screens. onCreate reads the AwaitingType argument once and fixes both the title and the server
 * script. onCreateView wires the swipe layout and starts the first FetchTask, and each later swipe
 * starts another. FetchTask GETs the script with the user id and gives the parsed items to a
 * BuyOrderStatusAdapter that also receives this fragment. onActivityResult either registers a
 * successful bank payment through RegisterPaymentTask or, for manual and fund-balance payments,
 * pops the back stack.
 */
package com.app.intelligent.snapsell.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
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
import com.app.intelligent.snapsell.view.BuyOrderStatusAdapter;
import com.app.intelligent.snapsell.view.MultiSwipeRefreshLayout;
import com.welrenex.molpaylib.settings.MerchantInfo;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class BuyAwaitingFragment extends BaseFragment {

	/**
	 * onCreate reads this key without checking, so the fragment must be created with arguments
	 * that hold an AwaitingType under it.
	 */
	public static final String ARG_AWAITING_TYPE = "ARG_AWAITING_TYPE";

	/**
	 * These request codes are matched in onActivityResult; for the bank code, the result extras
	 * must carry a nested Bundle under "bundle".
	 */
	public static final int REQ_PAY_NOW_BANK = 100;
	public static final int REQ_PAY_NOW_MANUAL = 101;
	public static final int REQ_PAY_NOW_FUND_BALANCE = 102;

	private MultiSwipeRefreshLayout mSwipeRefreshLayout;
	private View mEmptyView;
	private ListView mListView;
	/**
	 * Script name relative to the base address, chosen by getUrl; it is empty when the type
	 * matches no case, and the request then goes to the base path alone.
	 */
	private String mUrl;
	private String mTitle;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AwaitingType type = (AwaitingType) getArguments().getSerializable(ARG_AWAITING_TYPE);

		mTitle = getTitle(type);
		mUrl = getUrl(type);
	}

	private String getTitle(AwaitingType type) {
		// The chained ternaries map each type to its title string; a null or unlisted type falls
		// through to an empty title.
		return type == AwaitingType.PAYMENT ? getString(R.string.buy_awaiting_payment_title) : (type == AwaitingType.SHIPPING ? getString(R.string.buy_awaiting_shipout_title) : (type == AwaitingType.RECEIVE ? getString(R.string.buy_awaiting_shipment_title) : (type == AwaitingType.REVIEW ? getString(R.string.buy_awaiting_review_title) : (type == AwaitingType.ALL ? getString(R.string.buy_all_order_history_title ): "") )));
	}

	private String getUrl(AwaitingType type) {
		// Uses the same mapping order as getTitle, so for example SHIPPING gives
		// orderListsGetAwaitingSellerShipOut.php and ALL gives orderListsGetAll.php.
		return type == AwaitingType.PAYMENT ? "orderListsGetAwaitingPayment.php" : (type == AwaitingType.SHIPPING ? "orderListsGetAwaitingSellerShipOut.php" : (type == AwaitingType.RECEIVE ? "orderListsGetAwaitingShipment.php" : (type == AwaitingType.REVIEW ? "orderListsGetAwaitingReview.php" : (type == AwaitingType.ALL ? "orderListsGetAll.php" : "") )));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_awaiting_common, container, false);

		mSwipeRefreshLayout = (MultiSwipeRefreshLayout) v.findViewById(R.id.multi_swipe_refresh_layout);
		mEmptyView = v.findViewById(android.R.id.empty);
		mListView = (ListView) v.findViewById(android.R.id.list);

		mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				initiateRefresh();
			}
		});

		// Registering both the list and the empty view lets the pull gesture start a refresh
		// whether orders or the empty placeholder are showing.
		mSwipeRefreshLayout.setSwipeableChildren(android.R.id.list, android.R.id.empty);

		// The first load runs here, so the list is fetched again each time the view is recreated,
		// for example on returning from the back stack.
		initiateRefresh();

		setTitle(mTitle);

		return v;
	}

	private void initiateRefresh() {
		SnapSellUser user = SnapSellApplication.instance().getCurrentUser();
		// Without a signed-in user nothing is fetched and the spinner is never started.
		if(user != null) {
			new FetchTask(mUrl, user.id).execute();
		}
	}

	/**
	 * The URL and user id are copied in at construction, so each task requests exactly what was
	 * current when it was created.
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
			mSwipeRefreshLayout.setRefreshing(true);
			// Detaching the empty view keeps the placeholder hidden while the request runs;
			// onPostExecute attaches it again after the new adapter is set.
			mListView.setEmptyView(null);
			mEmptyView.setVisibility(View.INVISIBLE);
		}

		@Override
		protected List<TransactionItem> doInBackground(Void... params) {
			HttpGet httpMethod = new HttpGet();
			// For example, mUrl "orderListsGetAll.php" with user id "42" yields the base address
			// followed by "orderListsGetAll.php?userID=42".
			String url = String.format("%s%s?userID=%s", "https://www.shop.example/app/", mUrl, mUserID);
			String responseBody = Utils.getStringResponseFromUrl(url, httpMethod);
			List<TransactionItem> items = TransactionItem.parseJSonString(getActivity(), responseBody);
			return items;
		}

		@Override
		protected void onPostExecute(List<TransactionItem> result) {
			// If the fragment is no longer attached, the result is dropped and no view is touched.
			if(isAdded()) {
				BuyOrderStatusAdapter adapter = new BuyOrderStatusAdapter(result, BuyAwaitingFragment.this);
				mListView.setAdapter(adapter);
				mListView.setEmptyView(mEmptyView);
				mSwipeRefreshLayout.setRefreshing(false);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode == Activity.RESULT_OK) {
			if(requestCode == REQ_PAY_NOW_BANK) {
				Bundle bundle = data.getExtras().getBundle("bundle");
				if (bundle != null) {
					String transaction_id = bundle.getString(MerchantInfo.TXN_ID);
					String transaction_status = bundle.getString(MerchantInfo.STATUS_CODE);
					String transaction_order_id = bundle.getString(MerchantInfo.ORDER_ID);

					// Only codes "00" and "11" are acted on; any other status code returns
					// silently.
					if (transaction_status.equals("00")) {
						// The order id from the payment result is sent to the server as the
						// orderPaymentID form field.
						new RegisterPaymentTask(transaction_id, transaction_order_id).execute();
					} else if (transaction_status.equals("11")) {
						new AlertDialog.Builder(getActivity())
								.setTitle(R.string.confirm_order_payment_fail_title)
								.setMessage(R.string.confirm_order_payment_fail)
								.setPositiveButton(android.R.string.ok, null)
								.show();
					}
				}
			}
			else if(requestCode == REQ_PAY_NOW_MANUAL || requestCode == REQ_PAY_NOW_FUND_BALANCE) {
				// Manual and fund-balance payments need no server registration here; one
				// back-stack entry is popped, and only when the stack is not empty.
				FragmentManager fm = getActivity().getSupportFragmentManager();
				int stackCount = fm.getBackStackEntryCount();
				if(stackCount >= 1)fm.popBackStack();
			}
		}
	}

	/**
	 * Posts the transaction number and order payment id to the server while a non-cancelable
	 * progress dialog blocks the screen, then reports the outcome in an alert.
	 */
	private class RegisterPaymentTask extends AsyncTask<Void, Void, Boolean> {

		private String mTransactionID;
		private String mOrderPaymentID;
		private ProgressDialog mDialog;

		public RegisterPaymentTask(String transactionID, String orderPaymentID) {
			mTransactionID = transactionID;
			mOrderPaymentID = orderPaymentID;
		}

		@Override
		protected void onPreExecute() {
			mDialog = new ProgressDialog(getActivity());
			mDialog.setMessage(getString(R.string.confirm_order_registering_payment));
			mDialog.setCancelable(false);
			mDialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				HttpPost httpMethod = new HttpPost();

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("transactionNumber", mTransactionID));
				nameValuePairs.add(new BasicNameValuePair("orderPaymentID", mOrderPaymentID));
				httpMethod.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

				String url = String.format("%s%s", "https://www.shop.example/app/", "paymentPaidRegister.php");
				String responseBody = Utils.getStringResponseFromUrl(url, httpMethod);

				// Only a reply whose status is 1 counts as success.
				if(responseBody == null || new JSONObject(responseBody).optInt("status") != 1) {
					return false;
				}
			} catch (UnsupportedEncodingException | JSONException ex) {
				// A form-encoding error or an unparsable reply is treated the same as a rejected
				// registration.
				ex.printStackTrace();
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean status) {
			// Once the user has left, the activity, its dialog and its fragments are gone.
			if (!isAdded()) {
				return;
			}
			// The dialog is dismissed only after the attachment check, since it belongs to the
			// activity that created it.
			if (mDialog.isShowing())mDialog.dismiss();

			if(status) {
				new AlertDialog.Builder(getActivity())
						.setTitle(R.string.confirm_order_payment_register_succeed_title)
						.setMessage(R.string.confirm_order_payment_register_succeed)
						.setPositiveButton(android.R.string.ok, null)
						.show();

				// After a successful registration one back-stack entry is popped, leaving this
				// list while the success alert is shown.
				FragmentManager fm = getActivity().getSupportFragmentManager();
				int stackCount = fm.getBackStackEntryCount();
				if(stackCount >= 1)fm.popBackStack();
			}
			else {
				// The failure message is formatted with the order payment id first and the
				// transaction id second, so both appear in the alert.
				new AlertDialog.Builder(getActivity())
						.setTitle(R.string.confirm_order_payment_register_fail_title)
						.setMessage(String.format(getString(R.string.confirm_order_payment_register_fail), mOrderPaymentID, mTransactionID))
						.setPositiveButton(android.R.string.ok, null)
						.show();
			}
		}
	}

}
