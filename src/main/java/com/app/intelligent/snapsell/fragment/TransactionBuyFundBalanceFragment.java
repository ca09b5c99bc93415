/*
 * Shows the signed-in user's points and balances in a list header, with three menu rows below it.
 * The header is first filled from the cached current user. A FetchTask then requests
 * userProfileGet, stores the returned user as the current user and rewrites the balance texts. A
 * fetch runs when the view is created, on each pull, and whenever the fragment is shown again
 * after being hidden. Tapping a row opens the balance history, a withdrawal screen chosen by the
 * user's bank account state, or the withdrawal history.
 */
package com.app.intelligent.snapsell.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.app.intelligent.snapsell.FragmentContainerActivity;
import com.app.intelligent.snapsell.R;
import com.app.intelligent.snapsell.SnapSellApplication;
import com.app.intelligent.snapsell.misc.Utils;
import com.app.intelligent.snapsell.model.BankAccountReviewStatusType;
import com.app.intelligent.snapsell.model.SnapSellUser;
import com.app.intelligent.snapsell.view.MultiSwipeRefreshLayout;
import com.bumptech.glide.Glide;

import org.apache.http.client.methods.HttpGet;

public class TransactionBuyFundBalanceFragment extends BaseFragment {
    private MultiSwipeRefreshLayout mSwipeRefreshLayout;
    private TextView mPointsText;
    private TextView mFundBalanceText;
    private TextView mAvailableUseText;
    private TextView mAvailableWithdrawText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setTitle(R.string.fund_balance_title);

        View v = inflater.inflate(R.layout.fragment_listview_empty, container, false);
        ListView listView = (ListView) v.findViewById(android.R.id.list);
        // The header is added before setAdapter, an order older ListView versions require. The
        // header takes position 0, so the three menu rows sit at positions 1 to 3.
        listView.addHeaderView(getHeaderView(inflater));
        listView.setAdapter(new FundBalanceAdapter());
        listView.setEmptyView(v.findViewById(android.R.id.empty));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions count the header. Position 1 is items[0] (balance history), 2 is
                // items[1] (withdrawal) and 3 is items[2] (withdrawal history).
                if (position == 1) {
                    FragmentContainerActivity.launch(getActivity(), BalanceHistoryFragment.class, null, null);
                } else if (position == 2) {
                    SnapSellUser currentUser = SnapSellApplication.instance().getCurrentUser();

                    // Without a signed-in user the withdrawal row opens the Facebook login screen
                    // instead.
                    if (currentUser == null) {
                        FacebookLoginFragment.LaunchActivity(getActivity());
                    } else {
                        Fragment fragment = null;

                        // No bank account gives FundWithdrawalFragment, REVIEWING gives
                        // BankAccountFragment and APPROVED gives RequestFundFragment. Any other
                        // status leaves fragment null, and the tap does nothing.
                        if (currentUser.bankAccountDic == null) {
                            fragment = new FundWithdrawalFragment();
                        } else if (currentUser.bankAccountDic.status == BankAccountReviewStatusType.REVIEWING) {
                            fragment = new BankAccountFragment();
                        } else if (currentUser.bankAccountDic.status == BankAccountReviewStatusType.APPROVED) {
                            fragment = new RequestFundFragment();
                        }

                        if (fragment != null) {
                            FragmentManager fragmentManager = getFragmentManager();
                            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                            // The chosen fragment is added over this one in the same container and
                            // this one is hidden. When Back pops it, onHiddenChanged(false)
                            // refetches the balances.
                            fragmentTransaction.add(getId(), fragment);
                            fragmentTransaction.addToBackStack(null);
                            fragmentTransaction.hide(TransactionBuyFundBalanceFragment.this);
                            fragmentTransaction.commit();
                        }
                    }
                } else if (position == 3) {
                    FragmentContainerActivity.launch(getActivity(), WithdrawalHistoryFragment.class, null, null);
                }
            }
        });

        mSwipeRefreshLayout = (MultiSwipeRefreshLayout) v.findViewById(R.id.multi_swipe_refresh_layout);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                initiateRefresh();
            }
        });
        // Only the list is registered as a swipe child here.
        mSwipeRefreshLayout.setSwipeableChildren(android.R.id.list);

        initiateRefresh();

        return v;
    }

    /**
     * Without a user no task starts and the indicator is cleared, so a pull does not keep
     * spinning.
     */
    private void initiateRefresh() {
        SnapSellUser currentUser = SnapSellApplication.instance().getCurrentUser();

        if (currentUser != null) {
            new FetchTask(currentUser.id).execute();
        } else {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // Becoming visible again, for example after a back pop from the withdrawal screens,
        // reloads the profile.
        if (!hidden) {
            initiateRefresh();
        }
    }

    private View getHeaderView(LayoutInflater inflater) {
        // This assigns the four balance TextViews. showBalances and FetchTask need them, and
        // onCreateView calls this before initiateRefresh.
        View v = inflater.inflate(R.layout.fund_balance_header_layout, null, false);
        ImageView profilePicture = (ImageView) v.findViewById(R.id.user_profile_image);
        TextView usernameText = (TextView) v.findViewById(R.id.user_name_text);

        mPointsText = (TextView) v.findViewById(R.id.user_points_text);
        mFundBalanceText = (TextView) v.findViewById(R.id.user_fund_balance_text);
        mAvailableUseText = (TextView) v.findViewById(R.id.available_point_use_text);
        mAvailableWithdrawText = (TextView) v.findViewById(R.id.available_point_withdraw_text);

        SnapSellUser currentUser = SnapSellApplication.instance().getCurrentUser();
        if (currentUser != null) {
            Glide.with(getActivity()).load(currentUser.avatarURL).dontAnimate().into(profilePicture);

            usernameText.setText(currentUser.username);
            // Shows the cached figures at once; FetchTask overwrites them when fresh data arrives.
            showBalances(currentUser);
        }

        return v;
    }

    private void showBalances(SnapSellUser currentUser) {
        // Points are rounded to a whole number, so 1234.6 shows as "1235".
        mPointsText.setText(String.format("%.0f", currentUser.points));
        // The localized currency label and two decimals, so 50 shows as "<label> 50.00". The
        // available-use line below uses availableBalance the same way.
        mFundBalanceText.setText(String.format("%s %.2f", getString(R.string.currency_label), currentUser.fundBalance));
        mAvailableUseText.setText(String.format("%s %.2f", getString(R.string.currency_label), currentUser.availableBalance));
        mAvailableWithdrawText.setText(String.format("%s %.2f", getString(R.string.currency_label), currentUser.availableBalance));
    }

    private class FundBalanceAdapter extends BaseAdapter {
        /**
         * The order of these strings fixes which list position each menu row takes after the
         * header.
         */
        private int[] items = new int[] {
            R.string.fund_balance_history,
            R.string.fund_balance_withdrawal,
            R.string.fund_balance_withdrawal_history
        };

        @Override
        public int getCount() {
            return items.length;
        }

        @Override
        public Object getItem(int position) {
            // The click handler works from positions alone, so rows carry no item object.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                convertView = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
            }

            TextView primaryText = (TextView) convertView.findViewById(android.R.id.text1);
            primaryText.setText(items[position]);

            return convertView;
        }
    }

    private class FetchTask extends AsyncTask<Void, Void, SnapSellUser> {
        private String mUserID;

        public FetchTask(String userID) {
            mUserID = userID;
        }

        @Override
        protected void onPreExecute() {
            mSwipeRefreshLayout.setRefreshing(true);
        }

        @Override
        protected SnapSellUser doInBackground(Void... params) {
            HttpGet httpMethod = new HttpGet();
            String urlStr = String.format("%suserProfileGet.php?userID=%s", "https://www.marketplace.example/api/", mUserID);
            String responseBody = Utils.getStringResponseFromUrl(urlStr, httpMethod);

            // A null body yields a null user, and onPostExecute then leaves the stored user and
            // the header unchanged.
            return responseBody == null ? null : SnapSellUser.parseJSONString(responseBody);
        }

        @Override
        protected void onPostExecute(SnapSellUser user) {
            // The stored current user and the header both take the fetched figures.
            mSwipeRefreshLayout.setRefreshing(false);

            if (user != null) {
                SnapSellApplication.instance().setCurrentUser(user);
                // The stored user is updated even if the fragment has been detached, but the
                // header texts are written only while it is attached.
                if (isAdded()) {
                    showBalances(user);
                }
            }
        }
    }
}
