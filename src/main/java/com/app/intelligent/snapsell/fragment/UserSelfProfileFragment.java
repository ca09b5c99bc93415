/*
 * Shows the signed-in user's own profile: avatar, points, fund balance, satisfaction and rating,
 * above one list that switches between products being sold, liked and viewed. onCreateView wires
 * up the views, and a one-shot layout listener then calls updateView, which builds the three list
 * adapters with a header spacer the size of the floating header. Pull-to-refresh, onResume and a
 * flagged activity result all go through initiateRefresh, which starts FetchTask for the profile
 * and asks each adapter to refetch. Fetch start and end reports share mRefreshCount, so the
 * refresh spinner stops only once every started fetch has completed.
 */
package com.app.intelligent.snapsell.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.app.intelligent.snapsell.FragmentContainerActivity;
import com.app.intelligent.snapsell.R;
import com.app.intelligent.snapsell.SnapSellApplication;
import com.app.intelligent.snapsell.misc.OnFetchingStatusListener;
import com.app.intelligent.snapsell.misc.Utils;
import com.app.intelligent.snapsell.model.ProductItem;
import com.app.intelligent.snapsell.model.SnapSellUser;
import com.app.intelligent.snapsell.model.VoucherListViewType;
import com.app.intelligent.snapsell.view.MultiSwipeRefreshLayout;
import com.app.intelligent.snapsell.view.ProductListAdapter;
import com.app.intelligent.snapsell.view.ProductSellingListAdapter;
import com.bumptech.glide.Glide;

import java.util.Collection;
import java.util.List;

import org.apache.http.client.methods.HttpGet;

public class UserSelfProfileFragment extends BaseFragment implements OnFetchingStatusListener{

    private ImageView mProfilePicture;
    private TextView mPointsText;
    private TextView mFundBalanceText;
    private TextView mSatisfactionText;
    private View mFloatingContainer;

    private View mStickyPlaceHolder;
    private View mStickyBar;
    private RadioGroup mSectionGroup;
    private RecyclerView mItemSellingRecyclerView;
    private ProductListAdapter mProductSellingAdapter;
    private ProductListAdapter mProductLikedAdapter;
    private ProductListAdapter mProductViewedAdapter;

    private RatingBar mRatingBar;
    private MultiSwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Number of fetches that have reported starting but not completing. The spinner hides once it
     * falls to zero or below, and initiateRefresh resets it to zero before starting a new round.
     */
    private int mRefreshCount = 0;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // With no signed-in user the login activity is launched, but this fragment still goes on
        // to create its view.
        SnapSellUser user = SnapSellApplication.instance().getCurrentUser();
        if (user == null){
            FacebookLoginFragment.LaunchActivity(getActivity());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_user_self_profile, container, false);

        View voucherButton = v.findViewById(R.id.vouchers_button);

        View fundButton = v.findViewById(R.id.fund_balance_button);

        View pointsButton = v.findViewById(R.id.points_button);

        mProfilePicture = (ImageView)v.findViewById(R.id.profile_picture);
        mPointsText = (TextView)v.findViewById(R.id.user_points_text);
        mFundBalanceText = (TextView)v.findViewById(R.id.user_fund_balance_text);
        mSatisfactionText = (TextView)v.findViewById(R.id.user_satisfaction_text);

        mFloatingContainer = v.findViewById(R.id.floating_container);
        mStickyPlaceHolder = v.findViewById(R.id.sticky_placeholder);
        // The same view is kept twice: here as a plain View to move it, and below as a RadioGroup
        // to read and watch the selected section.
        mStickyBar = v.findViewById(R.id.section_selection_group);
        mSectionGroup = (RadioGroup)v.findViewById(R.id.section_selection_group);

        mItemSellingRecyclerView = (RecyclerView)v.findViewById(R.id.product_recycler_view);
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        mItemSellingRecyclerView.setLayoutManager(linearLayoutManager);
        // While the first row, the header spacer, is on screen, its top (zero or negative) moves
        // the floating header and the section bar with the list. With the placeholder top at 300,
        // a row top of -120 puts the bar at 180, while -350 gives max(0, -50) = 0, pinning the bar
        // at the top. The child count check keeps getChildAt(0) from running on an empty list.
        mItemSellingRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int pos = linearLayoutManager.findFirstVisibleItemPosition();
                if (mItemSellingRecyclerView.getChildCount() > 0) {
                    if (pos == 0) {
                        int translateY = mItemSellingRecyclerView.getChildAt(0).getTop();
                        mFloatingContainer.setTranslationY(translateY);

                        mStickyBar.setTranslationY(Math.max(0, mStickyPlaceHolder.getTop() + translateY));

                        mFloatingContainer.setVisibility(View.VISIBLE);
                    }else {
                        mFloatingContainer.setVisibility(View.INVISIBLE);
                        mStickyBar.setTranslationY(0);
                    }
                }
            }
        });

        // Swapping the adapter shows the new list from its header, so the floating header goes
        // back to offset zero and the bar back under its placeholder.
        mSectionGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.selling_radio){
                    mItemSellingRecyclerView.setAdapter(mProductSellingAdapter);
                }else if (checkedId == R.id.like_radio){
                    mItemSellingRecyclerView.setAdapter(mProductLikedAdapter);
                }else if (checkedId == R.id.viewed_radio){
                    mItemSellingRecyclerView.setAdapter(mProductViewedAdapter);
                }

                mFloatingContainer.setTranslationY(0);
                mStickyBar.setTranslationY(Math.max(0, mStickyPlaceHolder.getTop()));

                mFloatingContainer.setVisibility(View.VISIBLE);
            }
        });

        voucherButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                // The voucher list reads this key to show the user's own vouchers.
                bundle.putInt("voucherListType", VoucherListViewType.MY_VOUCHER.id);
                FragmentContainerActivity.launch(getActivity(), VoucherListFragment.class, null, bundle);
            }
        });

        fundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentContainerActivity.launch(getActivity(), TransactionBuyFundBalanceFragment.class, null, null);
            }
        });

        // The points button is disabled and gets no click listener.
        pointsButton.setEnabled(false);

        // The listener removes itself after the first layout, so updateView runs once, when the
        // floating container's size and the placeholder's top are measured rather than zero.
        v.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                SnapSellUser user = SnapSellApplication.instance().getCurrentUser();
                updateView(user);
                v.removeOnLayoutChangeListener(this);
            }
        });


        mRatingBar = (RatingBar)v.findViewById(R.id.user_rating_bar);

        mSwipeRefreshLayout = (MultiSwipeRefreshLayout)v.findViewById(R.id.multi_swipe_refresh_layout);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                initiateRefresh();
            }
        });
        mSwipeRefreshLayout.setSwipeableChildren(R.id.product_recycler_view);

        SnapSellUser user = SnapSellApplication.instance().getCurrentUser();
        if (user != null) {
            // The title is the user's name in upper case; with no user the title is left
            // unchanged.
            setTitle(user.name.toUpperCase());
        }

        return v;
    }

    /**
     * Calls refetchData on all three adapters, so it needs updateView to have built them. The
     * counter is reset first so that counts left from an earlier round cannot keep the spinner on.
     */
    private void initiateRefresh(){
        SnapSellUser user = SnapSellApplication.instance().getCurrentUser();
        if (user != null) {
            mRefreshCount = 0;
            new FetchTask(user.id).execute();

            mProductSellingAdapter.refetchData();
            mProductViewedAdapter.refetchData();
            mProductLikedAdapter.refetchData();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // Only a RESULT_OK reply to request code 1234 whose data carries shouldRefresh set
                // to true starts a refresh.
                case 1234:
                    boolean refresh = data.getBooleanExtra("shouldRefresh", false);
                    if (refresh) {
                        initiateRefresh();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_user_self_profile, menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.action_setting)
        {
            // Settings is added into this fragment's own container and this fragment is hidden,
            // not removed. Because the transaction is on the back stack, pressing back pops
            // settings and shows this fragment again, which calls onHiddenChanged(false).
            Fragment fragment = new SettingFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.add(getId(), fragment);
            transaction.addToBackStack(null);
            transaction.hide(this);
            transaction.commit();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onHiddenChanged(boolean isHidden) {
        super.onHiddenChanged(isHidden);

        SnapSellUser user = SnapSellApplication.instance().getCurrentUser();
        // When shown again with no current user, this fragment replaces itself with the login
        // fragment. That replacement is not put on the back stack.
        if (!isHidden && user == null){
            Fragment fragment = new FacebookLoginFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(getId(), fragment);
            transaction.commit();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The adapters are null until the first layout has run updateView, so the first resume
        // after creation does not refresh.
        if (mProductSellingAdapter != null && mProductLikedAdapter != null && mProductViewedAdapter != null){
            initiateRefresh();
        }
    }

    /**
     * This rebuilds all three adapters for the given user and shows the one of the checked
     * section. With a null user, only the sticky bar position is reset.
     */
    private void updateView(final SnapSellUser user){
        // Puts the bar under its placeholder without the zero clamp used while scrolling.
        mStickyBar.setTranslationY(mStickyPlaceHolder.getTop());
        if (user != null) {

            mProductSellingAdapter = new ProductSellingListAdapter(this, user.id);
            // The liked and viewed lists override getData to call their own endpoints for this
            // user. pageNum is not used in the URL.
            mProductLikedAdapter = new ProductListAdapter(this) {
                @Override
                protected Collection<ProductItem> getData(int pageNum, HttpGet httpMethod) {
                    String url = String.format("%slikeListsGet.php?userID=%s", "https://www.shop-api.example/app/", user.id);

                    String responseBody = Utils.getStringResponseFromUrl(url, httpMethod);

                    List<ProductItem> itemList = ProductItem.parseJSonString(responseBody);

                    return itemList;
                }
            };
            mProductViewedAdapter = new ProductListAdapter(this) {
                @Override
                protected Collection<ProductItem> getData(int pageNum, HttpGet httpMethod) {
                    String url = String.format("%sviewedListsGet.php?userID=%s", "https://www.shop-api.example/app/", user.id);

                    String responseBody = Utils.getStringResponseFromUrl(url, httpMethod);

                    List<ProductItem> itemList = ProductItem.parseJSonString(responseBody);

                    return itemList;
                }
            };

            mProductSellingAdapter.setOnFetchingStatusListener(this);
            mProductLikedAdapter.setOnFetchingStatusListener(this);
            mProductViewedAdapter.setOnFetchingStatusListener(this);


            // apply header

            View v = new View(getActivity());
            // One spacer view, as wide and tall as the floating header, is shared by all three
            // adapters, so the first product row starts below the header. Only one adapter is on
            // the list at a time.
            v.setLayoutParams(new LinearLayout.LayoutParams(mFloatingContainer.getWidth(), mFloatingContainer.getHeight()));

            mProductSellingAdapter.setHeaderView(v);
            mProductLikedAdapter.setHeaderView(v);
            mProductViewedAdapter.setHeaderView(v);

            Glide.with(getActivity()).load(user.avatarURL).dontAnimate().into(mProfilePicture);
            // Points are shown rounded with no decimals, so 42.6 shows as 43.
            mPointsText.setText(String.format("%.0f", user.points));
            // The currency label comes first, then the balance with two decimals, so 12.5 shows as
            // 12.50.
            mFundBalanceText.setText(String.format("%s %.2f", getString(R.string.currency_label), user.fundBalance));
            // A rating on a 0 to 5 scale becomes a percentage for the satisfaction string: 4.2 /
            // 5.0 * 100 = 84.0.
            mSatisfactionText.setText(String.format(getString(R.string.user_satisfaction), user.rating / 5.0 * 100));

            // Keeps the section the user had picked. Any other id, including -1 when nothing is
            // checked, falls back to the selling list.
            int section = mSectionGroup.getCheckedRadioButtonId();
            mItemSellingRecyclerView.setAdapter(section == R.id.like_radio ? mProductLikedAdapter
                    : section == R.id.viewed_radio ? mProductViewedAdapter : mProductSellingAdapter);

            // The bar shows user.rate, a different field from the user.rating used for the
            // percentage above.
            mRatingBar.setRating((float)user.rate);
        }
    }

    /**
     * Called by each adapter that begins a fetch, and by FetchTask before it runs.
     */
    @Override
    public void OnFetchingStarted() {
        mRefreshCount++;
        mSwipeRefreshLayout.setRefreshing(true);
    }

    /**
     * The success flag is not used; a failed fetch counts down the same as a successful one.
     * isAdded stops the spinner from being touched once this fragment is detached.
     */
    @Override
    public void OnFetchingCompleted(boolean success) {
        mRefreshCount--;
        if (mRefreshCount <= 0){
            if (isAdded()){
                mSwipeRefreshLayout.setRefreshing(false);
            }
        }
    }

    /**
     * Loads the user's profile on a background thread; onPreExecute and onPostExecute run on the
     * main thread and report to the shared counter.
     */
    private class FetchTask extends AsyncTask<Void, Void, SnapSellUser> {

        private String mUserID;

        public FetchTask(String userId){
            mUserID = userId;
        }

        @Override
        protected void onPreExecute() {

            OnFetchingStarted();
        }

        @Override
        protected SnapSellUser doInBackground(Void... params) {
            HttpGet httpMethod = new HttpGet();

            String url = String.format("%suserProfileGet.php?userID=%s", "https://www.shop-api.example/app/", mUserID);

            String responseBody = Utils.getStringResponseFromUrl(url, httpMethod);
            // A null body yields a null user; otherwise the body is parsed into a new user.
            return (responseBody == null) ? null : SnapSellUser.parseJSONString(responseBody);
        }

        @Override
        protected void onPostExecute(SnapSellUser user) {
            // Only a parsed user replaces the app-wide current user, so a failed fetch keeps the
            // old one.
            if (user != null){
                SnapSellApplication.instance().setCurrentUser(user);
            }
            // With a null user, updateView only resets the section bar and leaves the current
            // lists in place.
            if (isAdded()) {
                updateView(user);
            }
            // Completion is reported even when the fragment is detached, so the counter stays
            // balanced.
            OnFetchingCompleted(user != null);
        }
    }
}
