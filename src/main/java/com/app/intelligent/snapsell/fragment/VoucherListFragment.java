/*
 * Lists vouchers in one of three modes chosen by an integer argument: the user's own vouchers
 * split into available, expired and used; one shop's vouchers; or the seller's own vouchers with
 * an add button. onCreateView builds three adapters that share one RecyclerView, wires the radio
 * group to swap between them, and starts the first fetch. executeVoucherListTask picks the
 * AsyncTask for the current mode, and each task fills the adapters from onPostExecute on the UI
 * thread. Pull-to-refresh, an OK result from the add or edit screen, and each redeem all start a
 * new fetch, so the lists are replaced by the newest non-null response.
 */
package com.app.intelligent.snapsell.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.app.intelligent.snapsell.FragmentContainerActivity;
import com.app.intelligent.snapsell.R;
import com.app.intelligent.snapsell.SnapSellApplication;
import com.app.intelligent.snapsell.model.Voucher;
import com.app.intelligent.snapsell.model.VoucherAvailableType;
import com.app.intelligent.snapsell.model.VoucherGroups;
import com.app.intelligent.snapsell.model.VoucherListViewType;
import com.app.intelligent.snapsell.provider.VoucherProvider;
import com.app.intelligent.snapsell.view.MultiSwipeRefreshLayout;
import com.app.intelligent.snapsell.view.VouchersAdapter;

import java.util.List;

/**
 * Shows one of three versions of a view.
 * 1. A list of vouchers available to the user
 * 2. A list of vouchers in a shop that can be redeemed
 * 3. A list of the seller's own shop vouchers
 */
public class VoucherListFragment extends BaseFragment {
    /**
     * Argument key for the integer passed to VoucherListViewType.newInstance; without it the mode
     * stays null, and the switches on it in onCreateView and executeVoucherListTask throw
     * NullPointerException.
     */
    public static final String EXTRA_VOUCHER_LIST_TYPE = "voucherListType";
    /**
     * Argument key for the shop id that ShopVoucherFetchTask sends; it stays null when absent, and
     * only that task reads it.
     */
    public static final String EXTRA_SHOP_ID = "shopId";
    private RecyclerView mVoucherList;
    /**
     * Each adapter holds one status group; the RecyclerView shows one at a time, and swapping
     * adapters does not refetch.
     */
    private VouchersAdapter mAvailable;
    private VouchersAdapter mExpired;
    private VouchersAdapter mUsed;
    private VoucherListViewType mVoucherListViewType;
    private MultiSwipeRefreshLayout mRefreshView;
    private String mShopId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is read without a null check, so the fragment must be created with an
        // arguments Bundle; each key is optional here and leaves its field null when missing.
        Bundle b = getArguments();
        if (b.containsKey(EXTRA_SHOP_ID)) {
            mShopId = b.getString(EXTRA_SHOP_ID);
        }
        if (b.containsKey(EXTRA_VOUCHER_LIST_TYPE)) {
            mVoucherListViewType = VoucherListViewType.newInstance(b.getInt(EXTRA_VOUCHER_LIST_TYPE));
        }
        setTitle(R.string.vouchers_title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_voucher_list, container, false);

        mRefreshView = (MultiSwipeRefreshLayout) view.findViewById(R.id.multi_swipe_refresh_layout);
        RadioGroup rg = (RadioGroup) view.findViewById(R.id.rgVoucherStatus);
        mVoucherList = (RecyclerView) view.findViewById(R.id.rvVouchers);
        LinearLayout voucherButtonLayout = (LinearLayout) view.findViewById(R.id.llAddVoucher);
        ImageButton addVoucher = (ImageButton) view.findViewById(R.id.btnAddVoucher);

        // Only the available-list adapter gets a listener, so redeem and edit clicks come only
        // from available vouchers; the expired adapter is given null and the used adapter the
        // short constructor.
        mAvailable = new VouchersAdapter(getActivity(), VoucherAvailableType.AVAILABLE, mVoucherListViewType, new VouchersAdapter.VoucherAdapterListener() {
            @Override
            public void onRedeemClicked(String voucherId) {
                RedeemVoucherAsyncTask redeemVoucherAsyncTask = new RedeemVoucherAsyncTask(voucherId);
                redeemVoucherAsyncTask.execute();
            }

            @Override
            public void onVoucherClicked(Voucher voucher) {
                // This bundle is what separates an edit launch from the add button's launch: it
                // carries isEditMode true and the clicked voucher as a Serializable.
                Bundle bundle = new Bundle();
                bundle.putBoolean("isEditMode", true);
                bundle.putSerializable("voucher", voucher);
                // The request code must match the case in onActivityResult, or a saved edit will
                // not trigger a reload.
                FragmentContainerActivity.launchForResult(VoucherListFragment.this, AddVoucherFragment.class, bundle, AddVoucherFragment.REQUEST_CODE);


            }
        });
        mUsed = new VouchersAdapter(getActivity(), VoucherAvailableType.USED);
        mExpired = new VouchersAdapter(getActivity(), VoucherAvailableType.EXPIRED, mVoucherListViewType ,null);


        mVoucherList.setLayoutManager(new LinearLayoutManager(getActivity()));
        mVoucherList.setItemAnimator(new DefaultItemAnimator());
        // The available list is shown first in every mode; in REDEEM it is the only one ever
        // shown.
        mVoucherList.setAdapter(mAvailable);

        // Each mode sets which controls are visible: MY_VOUCHER hides the add button, REDEEM hides
        // both the add button and the status radio group, and MY_SHOP_VOUCHER hides only the Used
        // radio button.
        switch (mVoucherListViewType) {
            case MY_VOUCHER:
                voucherButtonLayout.setVisibility(View.GONE);
                // Checking a radio button only swaps in an adapter that a fetch task already
                // filled; no network call is made.
                rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        if (checkedId == R.id.rbAvailable) {
                            mVoucherList.setAdapter(mAvailable);
                        } else if (checkedId == R.id.rbExpired) {
                            mVoucherList.setAdapter(mExpired);
                        } else if (checkedId == R.id.rbUsed) {
                            mVoucherList.setAdapter(mUsed);
                        }
                    }
                });
                break;
            case REDEEM:
                // With the radio group hidden the list stays on mAvailable, the one adapter
                // ShopVoucherFetchTask fills.
                voucherButtonLayout.setVisibility(View.GONE);
                rg.setVisibility(View.GONE);
                break;
            case MY_SHOP_VOUCHER:
                // With the Used option hidden in this mode, the listener below in practice
                // switches only between available and expired.
                RadioButton rbUsed = (RadioButton) view.findViewById(R.id.rbUsed);
                rbUsed.setVisibility(View.GONE);
                rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        if (checkedId == R.id.rbAvailable) {
                            mVoucherList.setAdapter(mAvailable);
                        } else if (checkedId == R.id.rbExpired) {
                            mVoucherList.setAdapter(mExpired);
                        } else if (checkedId == R.id.rbUsed) {
                            mVoucherList.setAdapter(mUsed);
                        }
                    }
                });
                // A null bundle launches AddVoucherFragment without isEditMode or a voucher. It
                // uses the same request code as the edit path, so an OK result from either reloads
                // the list.
                addVoucher.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FragmentContainerActivity.launchForResult(VoucherListFragment.this, AddVoucherFragment.class, null, AddVoucherFragment.REQUEST_CODE);
                    }
                });
                break;
        }
        // Registers the RecyclerView's id with MultiSwipeRefreshLayout for the pull gesture; a
        // pull calls the same dispatcher as the first load.
        mRefreshView.setSwipeableChildren(R.id.rvVouchers);
        mRefreshView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                executeVoucherListTask();
            }
        });
        // The fetch starts each time the view is created, so a fragment whose view is rebuilt
        // loads fresh data.
        executeVoucherListTask();
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only an OK result reloads; a cancelled add or edit leaves the lists untouched, and other
        // request codes are ignored.
        if(resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case AddVoucherFragment.REQUEST_CODE:
                    // Refresh voucher list
                    executeVoucherListTask();
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Executes the required task based on the type of View that was shown to the user
     */
    private void executeVoucherListTask() {
        // A new task object is made per call because an AsyncTask instance can be executed only
        // once; overlapping calls each run their own task, and the last to finish sets the lists.
        switch (mVoucherListViewType) {
            case MY_VOUCHER:
                new UserVoucherFetchTask().execute();
                break;

            case REDEEM:
                new ShopVoucherFetchTask().execute();
                break;

            case MY_SHOP_VOUCHER:
                new SellerVoucherFetchTask().execute();
                break;
        }
    }

    /**
     * Loads the signed-in user's vouchers in three groups. onPreExecute and onPostExecute run on
     * the UI thread, so only they touch the spinner and adapters.
     */
    protected class UserVoucherFetchTask extends AsyncTask<Void, Void, VoucherGroups> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mRefreshView.setRefreshing(true);
        }

        @Override
        protected VoucherGroups doInBackground(Void... voids) {
            VoucherProvider provider = new VoucherProvider();
            // getCurrentUser() is dereferenced directly, so a signed-in user is required before
            // this task runs.
            return provider.getVoucherList(SnapSellApplication.instance().getCurrentUser().id);
        }

        @Override
        protected void onPostExecute(VoucherGroups voucherList) {
            super.onPostExecute(voucherList);
            mRefreshView.setRefreshing(false);
            // A failed fetch (null) keeps the lists; a group that is now empty is shown empty.
            if (voucherList != null) {
                mAvailable.setVouchers(voucherList.available);
                mUsed.setVouchers(voucherList.used);
                mExpired.setVouchers(voucherList.expired);
            }
        }
    }

    /**
     * Loads what getShopVoucher returns for mShopId and the current user id. The result is a flat
     * list, so only mAvailable receives it, and the expired and used adapters keep whatever they
     * held.
     */
    protected class ShopVoucherFetchTask extends AsyncTask<Void, Void, List<Voucher>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mRefreshView.setRefreshing(true);
        }

        @Override
        protected List<Voucher> doInBackground(Void... voids) {
            VoucherProvider provider = new VoucherProvider();
            return provider.getShopVoucher(mShopId, SnapSellApplication.instance().getCurrentUser().id);
        }

        @Override
        protected void onPostExecute(List<Voucher> vouchers) {
            super.onPostExecute(vouchers);
            mRefreshView.setRefreshing(false);
            // A null result leaves the previous list on screen; only the spinner is cleared.
            if (vouchers != null) {
                mAvailable.setVouchers(vouchers);
            }
        }
    }

    /**
     * Loads the seller's grouped vouchers; getSellerVoucher takes no user id, unlike the other
     * fetches. A null result keeps the previous lists, as in UserVoucherFetchTask.
     */
    private class SellerVoucherFetchTask extends AsyncTask<Void, Void, VoucherGroups> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mRefreshView.setRefreshing(true);
        }

        @Override
        protected VoucherGroups doInBackground(Void... params) {
            VoucherProvider provider = new VoucherProvider();
            return provider.getSellerVoucher();
        }

        @Override
        protected void onPostExecute(VoucherGroups voucherGroups) {
            super.onPostExecute(voucherGroups);
            mRefreshView.setRefreshing(false);
            if (voucherGroups != null) {
                mAvailable.setVouchers(voucherGroups.available);
                mUsed.setVouchers(voucherGroups.used);
                mExpired.setVouchers(voucherGroups.expired);
            }
        }


    }

    /**
     * Redeems one voucher for the current user. It is started only from the available adapter's
     * redeem click, with that voucher's id.
     */
    protected class RedeemVoucherAsyncTask extends AsyncTask<Void, Void, Boolean> {

        private String mVoucherId;

        public RedeemVoucherAsyncTask(String voucherId) {
            this.mVoucherId = voucherId;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            VoucherProvider provider = new VoucherProvider();
            // Runs off the UI thread; in onPostExecute a false result shows a toast before the
            // reload.
            return provider.redeemVoucher(mVoucherId, SnapSellApplication.instance().getCurrentUser().id);
        }

        @Override
        protected void onPostExecute(Boolean redeemed) {
            super.onPostExecute(redeemed);
            // The list is fetched again, so it shows what the server holds after the redeem.
            if (!redeemed) {
                Toast.makeText(getActivity(), R.string.vouchers_list_redeem_failed, Toast.LENGTH_SHORT).show();
            }
            // The reload is always the shop fetch, whatever the fragment's mode, so it refills
            // mAvailable from getShopVoucher using mShopId.
            new ShopVoucherFetchTask().execute();
        }
    }
}
