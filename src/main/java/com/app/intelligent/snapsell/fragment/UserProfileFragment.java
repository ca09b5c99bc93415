/*
 * Shows a seller's public profile, which it loads off the main thread using the seller id from the
 * fragment arguments. When the profile arrives, it fills in the avatar, counts, rating and
 * satisfaction, and installs an adapter for the seller's products. It also wires the chat and
 * vouchers buttons. A floating header is drawn over the top of the RecyclerView, and an empty
 * header row of the same size sits in the list. A scroll listener moves the floating header and a
 * sticky bar with that row, so the bar stops at the top of the screen.
 */
package com.app.intelligent.snapsell.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.app.intelligent.snapsell.FragmentContainerActivity;
import com.app.intelligent.snapsell.R;
import com.app.intelligent.snapsell.misc.Utils;
import com.app.intelligent.snapsell.model.SnapSellUser;
import com.app.intelligent.snapsell.model.VoucherListViewType;
import com.app.intelligent.snapsell.view.ProductSellingListAdapter;
import com.bumptech.glide.Glide;

import org.apache.http.client.methods.HttpGet;

public class UserProfileFragment extends BaseFragment {
    /**
     * Argument key for the seller id; callers must set it before the fragment is created, because
     * onCreate reads it.
     */
    public static final String EXTRA_USER_ID = "user_id";

    // UI
    private TextView mItemSellingCount;
    private TextView mItemSoldCount;
    private TextView mSatisfaction;

    private RatingBar mRatingBar;

    private View mChatButton;
    private View mVouchersButton;

    private RecyclerView mItemSellingRecyclerView;
    private ImageView mProfilePicture;

    private View mFloatingContainer;
    private View mStickyPlaceHolder;
    private View mStickyBar; // the view to attach to the list using translation for sticking


    // Data
    private String mUserID;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once here, so the view setup and the fetch task both use the same id.
        mUserID = getArguments().getString(EXTRA_USER_ID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_user_profile, container, false);

        mVouchersButton = v.findViewById(R.id.vouchers_button);
        mChatButton = v.findViewById(R.id.chat_button);
        mProfilePicture = (ImageView) v.findViewById(R.id.profile_picture);
        mItemSellingCount = (TextView) v.findViewById(R.id.item_selling_count);
        mItemSoldCount = (TextView) v.findViewById(R.id.item_sold_count);
        mSatisfaction = (TextView) v.findViewById(R.id.user_satisfaction);
        mFloatingContainer = (View) v.findViewById(R.id.floating_container);
        mStickyPlaceHolder = v.findViewById(R.id.sticky_placeholder);
        mStickyBar = v.findViewById(R.id.stickybar);
        mItemSellingRecyclerView = (RecyclerView) v.findViewById(R.id.product_recycler_view);
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        mItemSellingRecyclerView.setLayoutManager(linearLayoutManager);
        // While the header row is first, its top (zero or negative) moves the container up by the
        // same amount, and the bar follows until it reaches zero. For example, with the
        // placeholder top at 300, scrolling 120 puts the bar at 180, and scrolling 400 gives
        // max(0, -100) = 0.
        mItemSellingRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int pos = linearLayoutManager.findFirstVisibleItemPosition();
                // Guards getChildAt(0), which has nothing to return before any row is laid out.
                if (mItemSellingRecyclerView.getChildCount() > 0) {
                    if (pos == 0) {
                        int translateY = mItemSellingRecyclerView.getChildAt(0).getTop();
                        mFloatingContainer.setTranslationY(translateY);
                        mStickyBar.setTranslationY(Math.max(0, mStickyPlaceHolder.getTop() + translateY));
                        mFloatingContainer.setVisibility(View.VISIBLE);
                    } else {
                        mFloatingContainer.setVisibility(View.INVISIBLE); // hide the floating container
                        mStickyBar.setTranslationY(0f);
                    }
                }
            }
        });
        mStickyBar.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // The placeholder's top is only known after layout, so the bar is placed here on
                // the first layout; the listener then removes itself so that later layouts do not
                // reset a scrolled position.
                mStickyBar.setTranslationY(mStickyPlaceHolder.getTop());
                mStickyBar.removeOnLayoutChangeListener(this);
            }
        });
        mRatingBar = (RatingBar) v.findViewById(R.id.user_rating_bar);


        // Initialize Data here
        new FetchDataTask(mUserID).execute();
        return v;
    }

    /**
     * The Integer parameter is unused; the seller id arrives through the constructor instead.
     */
    protected class FetchDataTask extends AsyncTask<Integer, Void, SnapSellUser> {
        private String mUserID;

        public FetchDataTask(String userId) {
            mUserID = userId;
        }

        @Override
        protected SnapSellUser doInBackground(Integer... params) {
            final HttpGet httpMethod = new HttpGet();
            final String url = String.format("%ssellerProfileGet.php?sellerID=%s", "https://www.marketplace.example/service/", mUserID);
            final String responseBody = Utils.getStringResponseFromUrl(url, httpMethod);
            // A null result leaves the screen unfilled, because onPostExecute does nothing for it.
            SnapSellUser user = SnapSellUser.parseJSONString(responseBody);
            return user;
        }


        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onPostExecute(final SnapSellUser user) {
            if(user!=null&&isAdded()) {
                ProductSellingListAdapter adapter = new ProductSellingListAdapter(UserProfileFragment.this, mUserID);
                // This empty header takes the floating container's current width and height, so
                // the first real row starts below the overlaid header.
                View v = new View(getActivity());
                v.setLayoutParams(new LinearLayout.LayoutParams(mFloatingContainer.getWidth(), mFloatingContainer.getHeight()));
                adapter.setHeaderView(v);
                setTitle(user.name);
                Glide.with(getActivity()).load(user.avatarURL).dontAnimate().into(mProfilePicture);
                mItemSellingCount.setText(""+user.totalSellingItem);
                mItemSoldCount.setText(""+user.totalSoldItem);
                // The rating out of 5 becomes a percentage; for example, 4.2 gives 84.0 for the
                // format string.
                mSatisfaction.setText(getString(R.string.user_satisfaction, (user.rating/5.0)*100.0));
                mItemSellingRecyclerView.setAdapter(adapter);
                mRatingBar.setRating((float) user.rating);
                // The listeners are set only after the profile has loaded, so the buttons do
                // nothing before then; the chat screen gets the name from the fetched user.
                mChatButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle bundle = new Bundle();
                        bundle.putString("opponent_user_id", mUserID);
                        bundle.putString("opponent_username", user.name);
                        FragmentContainerActivity.launch(getActivity(), ChatBoxFragment.class, null, bundle);
                    }
                });
                mVouchersButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle bundle = new Bundle();
                        bundle.putString("shopId",mUserID);
                        // Opens the voucher list for this seller as the shop, in the redeem list
                        // type.
                        bundle.putInt("voucherListType", VoucherListViewType.REDEEM.id);
                        FragmentContainerActivity.launch(getActivity(), VoucherListFragment.class, null, bundle);
                    }
                });
            }
        }
    }

}
