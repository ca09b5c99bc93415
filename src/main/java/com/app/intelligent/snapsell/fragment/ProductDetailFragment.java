/*
 * Shows one product, passed in through fragment arguments, as a three-page pager (info, FAQ,
 * reviews) switched by a radio group, with that group acting as a sticky header that follows the
 * info page's scroll. The signed-in user decides whether the edit-mode or view-mode container is
 * shown, and whether a view is registered with the server. The edit screen's result and the
 * add/remove listing task both replace mProductItem, rebuild every pager page from it, and set the
 * hosting activity's result so the launching screen gets the updated item. Liking sends a like or
 * unlike request and, on success, updates the current user's cached like list.
 */
package com.app.intelligent.snapsell.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ToggleButton;

import com.app.intelligent.snapsell.FragmentContainerActivity;
import com.app.intelligent.snapsell.R;
import com.app.intelligent.snapsell.SnapSellApplication;
import com.app.intelligent.snapsell.misc.Utils;
import com.app.intelligent.snapsell.model.ProductItem;
import com.app.intelligent.snapsell.model.SnapSellUser;
import com.app.intelligent.snapsell.provider.ProductProvider;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class ProductDetailFragment extends BaseFragment {

    /**
     * Matched in onActivityResult to recognise the reply from the edit screen launched by the edit
     * button.
     */
    private static final int REQ_CODE_UPDATE_PRODUCT_ITEM = 100;

    public static final String EXTRA_CURRENT_IMAGE_INDEX = "image_index";
    public static final String EXTRA_PRODUCT_ITEM = "product_item";
    /**
     * Set to true only by the add/remove listing task, telling the launching screen to reload its
     * list.
     */
    public static final String RESULT_SHOULD_REFRESH = "shouldRefresh";
    public static final String EXTRA_EDIT_MODE = "edit_mode";

    private int mCurrentImageIndex;
    /**
     * Replaced by the edit result and by the add/remove listing task; the pager adapter reads it
     * each time it builds a page, so pages show whichever item is current at that moment.
     */
    private ProductItem mProductItem;
    /**
     * True shows the edit container and hides the view container; forced on when the signed-in
     * user is the item's seller.
     */
    private boolean mEditMode;

    private ViewPager mSectionPager;
    private View mRoot;
    /**
     * Same view as the section radio group; its vertical translation tracks the info page's
     * placeholder while page 0 is showing and is pinned to 0 on the other pages.
     */
    private View mStickyView;
    private ToggleButton mLikeButton;
    private Button mAddRemoveButton;
    private LinearLayout mAddRemoveLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must hold the item: the seller check below dereferences it straight away.
        Bundle bundle = getArguments();
        mProductItem = bundle.getParcelable(EXTRA_PRODUCT_ITEM);
        mCurrentImageIndex = bundle.getInt(EXTRA_CURRENT_IMAGE_INDEX, 0);

        // The argument flag is only a starting value; a seller viewing their own item always gets
        // edit mode, while a signed-out user keeps the flag as given.
        mEditMode = bundle.getBoolean(EXTRA_EDIT_MODE, false);
        SnapSellUser currentUser = SnapSellApplication.instance().getCurrentUser();
        if (currentUser != null && currentUser.id.equals(mProductItem.sellerID))
            mEditMode = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        setTitle(R.string.product_details_title);

        mRoot = inflater.inflate(R.layout.fragment_product_detail, container, false);
        View editModeView = mRoot.findViewById(R.id.edit_mode_container);
        View viewModeView = mRoot.findViewById(R.id.view_mode_container);
        editModeView.setVisibility(mEditMode ? View.VISIBLE : View.GONE);
        viewModeView.setVisibility(mEditMode ? View.GONE : View.VISIBLE);

        mStickyView = mRoot.findViewById(R.id.product_section_selection_group);
        mSectionPager = (ViewPager) mRoot.findViewById(R.id.product_section_viewpager);
        mSectionPager.setAdapter(new MyPagerAdapter(getFragmentManager(), getActivity()));
        // With 3 pages, a limit of 3 keeps every page alive, so switching tabs does not recreate
        // the FAQ or review pages.
        mSectionPager.setOffscreenPageLimit(3);

        RadioGroup sectionSelectorGroup = (RadioGroup) mRoot.findViewById(R.id.product_section_selection_group);
        sectionSelectorGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            // Header offset saved on leaving the info tab and restored on returning, since the
            // other tabs pin the header at 0.
            private float oldTranslationY;
            private int oldCheckedId = R.id.info_radio;

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                if (checkedId == R.id.info_radio) {
                    mStickyView.setTranslationY(oldTranslationY);
                    // false jumps straight to the page with no swipe animation, so the header
                    // offset is set in one step.
                    mSectionPager.setCurrentItem(0, false);
                } else {

                    if (checkedId == R.id.faq_radio)
                        mSectionPager.setCurrentItem(1, false);
                    else if (checkedId == R.id.review_radio)
                        mSectionPager.setCurrentItem(2, false);

                    // The offset is saved only when leaving info; moving from FAQ to reviews would
                    // otherwise overwrite it with the pinned 0. Example: at 240 on info, going to
                    // FAQ saves 240 and sets 0, FAQ to reviews keeps 240, and reviews back to info
                    // restores 240.
                    if (oldCheckedId == R.id.info_radio)
                        oldTranslationY = mStickyView.getTranslationY();

                    mStickyView.setTranslationY(0);
                }

                oldCheckedId = checkedId;
            }
        });

        mLikeButton = (ToggleButton) mRoot.findViewById(R.id.like_toggle_btn);
        Button addToCartButton = (Button) mRoot.findViewById(R.id.add_to_cart_btn);
        Button chatButton = (Button) mRoot.findViewById(R.id.chat_btn);
        Button editButton = (Button) mRoot.findViewById(R.id.edit_button);
        mAddRemoveButton = (Button) mRoot.findViewById(R.id.btnAddRemoveListing);
        mAddRemoveLayout = (LinearLayout) mRoot.findViewById(R.id.llAddRemoveListing);
        ImageButton menuButton = (ImageButton) mRoot.findViewById(R.id.more_button);

        // An item already removed from listing gets the button in its "add to listing" form on a
        // green background.
        if (mProductItem.isRemoveListing) {
            mAddRemoveButton.setText(R.string.product_add_to_listing);
            mAddRemoveLayout.setBackgroundResource(R.color.button_green);
        }

        mAddRemoveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Requests the opposite of the current state: a listed item (isRemoveListing
                // false) is removed, a delisted one added back, sending its current quantity.
                new AddRemoveListingTask(mProductItem.id, !mProductItem.isRemoveListing, mProductItem.quantity).execute();
            }
        });

        // A view is registered each time this view is created by a signed-in user, and the like
        // toggle starts from that user's cached like list.
        SnapSellUser user = SnapSellApplication.instance().getCurrentUser();
        if (user != null) {
            new RegisterViewTask(mProductItem.id, user.id).execute();
            mLikeButton.setChecked(user.likeListsArray.contains(mProductItem.id));
        }

        mLikeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SnapSellUser user = SnapSellApplication.instance().getCurrentUser();
                if (user != null) {
                    // The toggle has already flipped when the click listener runs, so isChecked is
                    // the requested new state; a signed-out click only changes the toggle on
                    // screen.
                    new RegisterLikeTask(mProductItem.id, user, mLikeButton.isChecked()).execute();
                }
            }
        });

        addToCartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String title = getString(R.string.add_to_cart);
                AddToCartDialogFragment fragment = AddToCartDialogFragment.newInstance(title, mProductItem);
                fragment.show(getFragmentManager(), "AddToCartDialogFragment");
            }
        });

        chatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                SnapSellUser user = SnapSellApplication.instance().getCurrentUser();

                // Chat needs a signed-in user; otherwise the login screen opens and no chat
                // starts.
                if (user == null) {
                    FacebookLoginFragment.LaunchActivity(getActivity());
                    return;
                }

                Bundle bundle = new Bundle();
                // The chat partner is taken from the item's userID and sellerName.
                bundle.putString("opponent_user_id", mProductItem.userID);
                bundle.putString("opponent_username", mProductItem.sellerName);
                bundle.putParcelable("item", mProductItem);

                FragmentContainerActivity.launch(getActivity(), ChatBoxFragment.class, null, bundle);
            }
        });

        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putParcelable("product_item", mProductItem);
                // The edit screen's reply arrives in onActivityResult under
                // REQ_CODE_UPDATE_PRODUCT_ITEM.
                FragmentContainerActivity.launchForResult(ProductDetailFragment.this, AddNewProductFragment.class, bundle, REQ_CODE_UPDATE_PRODUCT_ITEM);
            }
        });

        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProductMenuDialogFragment.newInstance(mProductItem).show(getFragmentManager(), "ProductMenuDialogFragment");
            }
        });

        return mRoot;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_product_detail, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_shopping_cart) {
            // The cart is added over this fragment in the same container, and this one is hidden
            // rather than removed, so back brings it back with its views intact. The super call
            // still runs for every item.
            Fragment fragment = new TransactionBuyShoppingCartFragment();

            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.add(getId(), fragment);
            transaction.addToBackStack(null);

            // hide display fragment
            transaction.hide(this);
            transaction.commit();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
        super.onActivityResult(requestCode, resultCode, returnedIntent);
        switch (requestCode) {
            case REQ_CODE_UPDATE_PRODUCT_ITEM:
                if (resultCode == Activity.RESULT_OK) {
                    // On RESULT_OK the returned intent must carry the edited item. It is passed up
                    // unchanged as this activity's result under EXTRA_PRODUCT_ITEM.
                    mProductItem = returnedIntent.getParcelableExtra("product_item");
                    mSectionPager.getAdapter().notifyDataSetChanged();

                    Intent data = new Intent();

                    Bundle bundle = new Bundle();
                    bundle.putParcelable(EXTRA_PRODUCT_ITEM, mProductItem);

                    data.putExtras(bundle);
                    getActivity().setResult(Activity.RESULT_OK, data);
                }
                break;
        }
    }

    /**
     * Builds the three section pages, each from the current mProductItem, and labels them for the
     * pager.
     */
    class MyPagerAdapter extends FragmentStatePagerAdapter {

        private Context mContext;

        public MyPagerAdapter(FragmentManager fm, Context context) {
            super(fm);
            mContext = context;
        }

        @Override
        public int getItemPosition(Object item) {
            // POSITION_NONE makes notifyDataSetChanged drop and recreate every page, which is how
            // an updated mProductItem reaches the pages.
            return POSITION_NONE;
        }

        @Override
        public Fragment getItem(int position) {
            // Only positions 0 to 2 produce a page; getCount keeps the pager within that range,
            // since any other position would leave fragment null.
            Fragment fragment = null;
            Bundle bundle = new Bundle();

            if (position == 0) {
                ProductInfoFragment f = new ProductInfoFragment();
                f.setOnStickyHolderMoveListener(new ProductInfoFragment.OnStickyPlaceHolderMoveListener() {
                    @Override
                    public void onStickyPlaceHolderMoved(int y) {
                        // Only the visible info page moves the header, so scrolling it offscreen
                        // cannot shift the header on the FAQ or review tab; negative y is clamped
                        // to 0, e.g. y = -50 gives 0 and y = 120 gives 120.
                        if (mSectionPager.getCurrentItem() == 0) {
                            mStickyView.setTranslationY(Math.max(0, y));
                        }
                    }
                });
                fragment = f;
                bundle.putParcelable("product_item", mProductItem);
            } else if (position == 1) {
                fragment = new ProductFaqFragment();
                bundle.putString(ProductFaqFragment.EXTRA_PRODUCT_ID, mProductItem.id);
                bundle.putString(ProductFaqFragment.EXTRA_SELLER_ID, mProductItem.sellerID);
            } else if (position == 2) {
                fragment = new ProductReviewFragment();
                bundle.putString("product_id", mProductItem.id);
            }
            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return position == 0 ? mContext.getString(R.string.product_info) :
                    position == 1 ? mContext.getString(R.string.product_faq) :
                            position == 2 ? mContext.getString(R.string.product_review) : "";
        }
    }

    /**
     * Records that the user viewed the product; no callback reads its Boolean result.
     */
    private class RegisterViewTask extends AsyncTask<Void, Void, Boolean> {

        private String mProductID;
        private String mUserID;

        public RegisterViewTask(String productID, String userID) {
            mProductID = productID;
            mUserID = userID;

        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {

                HttpPost httpMethod = new HttpPost();
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("userID", mUserID));
                nameValuePairs.add(new BasicNameValuePair("productIDString", mProductID));
                // UTF-8 form encoding is the only source of the UnsupportedEncodingException
                // caught below.
                httpMethod.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

                String url = String.format("%s%s", "https://shop.example/app/", "viewHistoryRegister.php");
                String responseBody = Utils.getStringResponseFromUrl(url, httpMethod);

                // A null response body counts as failure; any non-null body counts as success.
                if (responseBody == null)
                    return false;

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return false;
            }

            return true;

        }
    }

    /**
     * Adds or removes the item from listing, then reloads it so the screen and the activity result
     * reflect the server's state.
     */
    private class AddRemoveListingTask extends AsyncTask<Void, Void, Boolean> {

        private String mProductId;
        private boolean mRemoveListing;
        private int mQuantity;

        public AddRemoveListingTask(String product_id, boolean isRemove, int quantity) {
            mProductId = product_id;
            mRemoveListing = isRemove;
            mQuantity = quantity;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            ProductProvider provider = new ProductProvider();
            boolean success = provider.addRemoveProduct(mProductId, mRemoveListing, mQuantity);

            if (success) {
                // Reloading on the background thread means mProductItem.isRemoveListing is fresh
                // when the next click computes its negation.
                mProductItem = provider.getProductDetail(mProductId);
            }

            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);

            // isAdded keeps UI and activity updates from running after the fragment has left its
            // activity during the request.
            if (success && isAdded()) {
                mSectionPager.getAdapter().notifyDataSetChanged();

                Intent data = new Intent();
                Bundle bundle = new Bundle();
                // Tells the launching screen its product list is out of date, and hands on the
                // item as the edit result does.
                bundle.putBoolean(RESULT_SHOULD_REFRESH, true);
                bundle.putParcelable(EXTRA_PRODUCT_ITEM, mProductItem);
                data.putExtras(bundle);
                getActivity().setResult(Activity.RESULT_OK, data);

                // mRemoveListing is the state just requested: after removing, the button offers
                // adding back in green; after adding, it offers removing in red.
                if (mRemoveListing) {
                    Snackbar.make(mRoot, R.string.product_remove_listing_success, Snackbar.LENGTH_LONG).show();
                    mAddRemoveButton.setText(R.string.product_add_to_listing);
                    mAddRemoveLayout.setBackgroundResource(R.color.button_green);
                } else {
                    Snackbar.make(mRoot, R.string.product_add_to_listing_success, Snackbar.LENGTH_LONG).show();
                    mAddRemoveButton.setText(R.string.product_remove_listing);
                    mAddRemoveLayout.setBackgroundResource(R.color.button_red);
                }
            }
        }
    }

    /* like or unlike product */
    private class RegisterLikeTask extends AsyncTask<Void, Void, Boolean> {

        private String mProductID;
        private SnapSellUser mUser;
        private boolean mLike;
        private ProgressDialog mDialog;

        public RegisterLikeTask(String productID, SnapSellUser user, Boolean like) {
            mLike = like;
            mProductID = productID;
            mUser = user;
        }

        @Override
        protected void onPreExecute() {
            // A non-cancelable dialog blocks further taps until the like or unlike request
            // returns.
            mDialog = new ProgressDialog(getActivity());
            mDialog.setCancelable(false);
            mDialog.setMessage(getString(R.string.please_wait));
            mDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {

                HttpPost httpMethod = new HttpPost();
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("userID", mUser.id));
                nameValuePairs.add(new BasicNameValuePair("productID", mProductID));
                httpMethod.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

                // The like flag picks the endpoint: like or unlike, with the same form fields.
                String url = String.format("%s%s", "https://shop.example/app/", mLike ? "productRegisterLike.php" : "productRegisterUnlike.php");
                String responseBody = Utils.getStringResponseFromUrl(url, httpMethod);

                if (responseBody == null)
                    return false;

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return false;
            }

            return true;
        }

        @Override
        public void onPostExecute(Boolean status) {
            // The dialog is dismissed whatever the outcome, before the isAdded check.
            if (mDialog.isShowing())
                mDialog.dismiss();

            if (isAdded() && status) {
                // Removing first and then adding only on like keeps the id from being added twice
                // to the cached list, and drops it on unlike.
                mUser.likeListsArray.remove(mProductID);
                if (mLike)
                    mUser.likeListsArray.add(mProductID);

                // Sets the toggle to the state the server confirmed.
                mLikeButton.setChecked(mLike);
            }
        }
    }
}
