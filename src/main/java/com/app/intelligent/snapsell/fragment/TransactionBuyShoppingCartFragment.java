/*
 * Shows the signed-in user's shopping cart as shops with item rows, and lets the user pick items
 * to check out, edit quantities or delete items. Each refresh runs two background tasks: one loads
 * the carts and builds two adapters over the same list, one for normal use and one for edit mode,
 * and the other loads the cash vouchers that checkout needs. The select-all checkbox, the
 * total-price label and the adapters' selection callbacks all work on the selection lists of
 * whichever adapter is showing. An action mode on the toolbar marks edit mode. Saving quantities
 * or deleting items sends POST requests and then reloads everything through the same refresh path.
 */
package com.app.intelligent.snapsell.fragment;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.app.intelligent.snapsell.FragmentContainerActivity;
import com.app.intelligent.snapsell.R;
import com.app.intelligent.snapsell.SnapSellApplication;
import com.app.intelligent.snapsell.misc.Utils;
import com.app.intelligent.snapsell.model.CartItem;
import com.app.intelligent.snapsell.model.ShoppingCart;
import com.app.intelligent.snapsell.model.SnapSellUser;
import com.app.intelligent.snapsell.model.Voucher;
import com.app.intelligent.snapsell.provider.VoucherProvider;
import com.app.intelligent.snapsell.view.MultiSwipeRefreshLayout;
import com.app.intelligent.snapsell.view.ShoppingCartAdapter;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class TransactionBuyShoppingCartFragment extends BaseFragment implements ShoppingCartAdapter.OnSelectionChangedListener, ActionMode.Callback {

    /**
     * Swipe-to-refresh container that also takes the empty view as a swipeable child, so a pull
     * still works when the cart is empty.
     */
    private MultiSwipeRefreshLayout mSwipeRefreshLayout;
    private View mEmptyView;
    private ListView mListView;
    private TextView mCartTotalTextView;
    private Button mCheckoutButton;
    private Button mDeleteButton;
    /**
     * Adapter for normal (checkout) mode; its selection lists decide which items go to checkout
     * and into the total.
     */
    private ShoppingCartAdapter mAdapter;
    private CheckBox mCheckBox;
    /**
     * Adapter for edit mode, built from the same cart list as mAdapter but keeping its own
     * selections; it supplies the delete targets and the quantities to save.
     */
    private ShoppingCartAdapter mEditModeAdapter;
    /**
     * Non-null only while edit mode is active; the select-all checkbox uses it to decide which
     * adapter's selections to change.
     */
    private ActionMode mActionMode;
    /**
     * Cash vouchers from the last voucher fetch; the checkout button stays disabled while that
     * fetch is running.
     */
    private List<Voucher> mCashVouchers;

    public TransactionBuyShoppingCartFragment() {
    }

    //============================================================================================
    // region Lifecycle
    //============================================================================================

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this the fragment's onCreateOptionsMenu would not be called, and the edit action
        // would never show.
        setHasOptionsMenu(true);

        final View v = inflater.inflate(R.layout.fragment_buy_shopping_cart, container, false);

        // Initialise view elements
        mSwipeRefreshLayout = (MultiSwipeRefreshLayout) v.findViewById(R.id.multi_swipe_refresh_layout);
        mEmptyView = v.findViewById(android.R.id.empty);
        mListView = (ListView) v.findViewById(android.R.id.list);
        // The list shows mEmptyView when the adapter has no rows; FetchTask detaches it while
        // loading and attaches it again afterwards.
        mListView.setEmptyView(mEmptyView);

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                initiateRefresh();
            }
        });

        // Add multiple child ids to SwipeRefreshLayout for determine when to start/block
        // swipe to refresh event
        mSwipeRefreshLayout.setSwipeableChildren(android.R.id.list, android.R.id.empty);

        mCartTotalTextView = (TextView) v.findViewById(R.id.shopping_cart_total_text);

        mCheckoutButton = (Button) v.findViewById(R.id.checkout_button);
        mDeleteButton = (Button) v.findViewById(R.id.delete_button);

        // Checkout passes only the selected items, grouped by shop, to the confirm-order screen.
        mCheckoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mAdapter != null) {
                    List<ShoppingCart> shoppingCarts = getFilteredShoppingCarts();

                    // Append an empty cash voucher to a copy of the fetched ones, so each checkout
                    // offers it once.
                    List<Voucher> cashVouchers = new ArrayList<Voucher>(mCashVouchers);
                    cashVouchers.add(new Voucher());
                    TransactionBuyConfirmOrderFragment fragment = TransactionBuyConfirmOrderFragment.newInstance(shoppingCarts, cashVouchers);
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    // The confirm fragment goes into this fragment's own container; this one is
                    // hidden rather than replaced and the step is put on the back stack, so Back
                    // shows the cart again with its selections unchanged.
                    transaction.add(getId(), fragment);
                    transaction.addToBackStack(null);
                    transaction.hide(TransactionBuyShoppingCartFragment.this);
                    transaction.commit();
                }
            }
        });

        mDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rows are selected in the edit-mode adapter; selections.get(i).get(j) matches
                // shoppingCarts.get(i).cartItems.get(j).
                List<ShoppingCart> shoppingCarts = mEditModeAdapter.getShoppingCarts();
                List<List<Boolean>> selections = mEditModeAdapter.getSelections();
                List<CartItem> selectedCartItems = new ArrayList<>();

                // Get selected list to be deleted
                final int groupCount = selections.size();
                for (int i = 0; i < groupCount; i++) {
                    List<Boolean> selection = selections.get(i);
                    List<CartItem> cartItems = shoppingCarts.get(i).cartItems;

                    final int itemCount = selection.size();
                    for (int j = 0; j < itemCount; j++) {
                        if (selection.get(j)) {
                            selectedCartItems.add(cartItems.get(j));
                        }
                    }
                }

                // Deletion runs off the main thread; on success the task reloads the cart.
                new DeleteCartItemTask(selectedCartItems).execute();
            }
        });

        mCheckBox = (CheckBox) v.findViewById(R.id.checkbox);
        mCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox cb = (CheckBox) v;
                Boolean isChecked = cb.isChecked();

                // Select-all applies to the adapter that is showing: the edit-mode one while the
                // action mode exists, otherwise the checkout one.
                if (mActionMode != null) {
                    if (mEditModeAdapter != null) {
                        List<List<Boolean>> selections = mEditModeAdapter.getSelections();
                        final List<ShoppingCart> shoppingCarts = mEditModeAdapter.getShoppingCarts();
                        // Out-of-stock items stay deselected even when select-all is checked.
                        updateSelection(selections, shoppingCarts, isChecked);
                        mEditModeAdapter.notifyDataSetChanged();
                        updateTotalPrice(selections, shoppingCarts);
                    }
                } else {
                    if (mAdapter != null) {
                        List<List<Boolean>> selections = mAdapter.getSelections();
                        final List<ShoppingCart> shoppingCarts = mAdapter.getShoppingCarts();
                        updateSelection(selections, shoppingCarts, isChecked);
                        mAdapter.notifyDataSetChanged();
                        updateTotalPrice(selections, shoppingCarts);
                    }
                }
            }
        });

        // On first creation both adapters are still null, so this only sets which buttons are
        // visible; FetchTask calls it again once the data has arrived.
        setEditMode(false);
        initiateRefresh();

        setTitle(R.string.shopping_cart_title);

        return v;
    }

    // endregion

    //============================================================================================
    // region Options Menu
    //============================================================================================

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_shopping_cart, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Edit mode starts only when the cart has at least one row; the item still goes on to the
        // superclass.
        if (item.getItemId() == R.id.action_edit && mAdapter != null && mAdapter.getCount() > 0) {
            setEditMode(true);
        }
        return super.onOptionsItemSelected(item);
    }

    // endregion

    //============================================================================================
    // region Helper Methods
    //============================================================================================

    private List<ShoppingCart> getFilteredShoppingCarts() {
        // Builds the checkout payload: for each cart, a copy from ShoppingCart.newInstance whose
        // item list is replaced by only the selected items. Carts with nothing selected are
        // dropped. For example, cart A with selections [true, false, true] and cart B with [false]
        // give one cart A holding items 0 and 2.
        List<ShoppingCart> carts = mAdapter.getShoppingCarts();
        List<List<Boolean>> selections = mAdapter.getSelections();
        List<ShoppingCart> filteredCarts = new ArrayList<>();

        final int cartCount = carts.size();
        for (int i = 0; i < cartCount; i++) {
            // The item list is swapped on a copy, not on the adapter's cart, so the list on screen
            // keeps all its items.
            ShoppingCart cartCopy = ShoppingCart.newInstance(carts.get(i));
            List<CartItem> items = cartCopy.cartItems;
            List<CartItem> filteredItems = new ArrayList<>();

            List<Boolean> selection = selections.get(i);

            final int itemCount = items.size();
            for (int j = 0; j < itemCount; j++) {
                if (selection.get(j)) {
                    filteredItems.add(items.get(j));
                }
            }

            if (!filteredItems.isEmpty()) {
                cartCopy.cartItems = filteredItems;
                filteredCarts.add(cartCopy);
            }
        }

        return filteredCarts;
    }

    /**
     * Does nothing when no user is signed in. The two tasks run on their own and may finish in
     * either order.
     */
    private void initiateRefresh() {
        SnapSellUser user = SnapSellApplication.instance().getCurrentUser();
        if (user != null) {
            new FetchTask(user.id).execute();
            new GetCashVoucherTask(user.id).execute();
        }
    }

    // endregion

    //============================================================================================
    // region OnSelectionChangedListener
    //============================================================================================

    @Override
    public void onSelectionChanged(List<List<Boolean>> selections, List<ShoppingCart> shoppingCarts) {
        // Called by either adapter when a row's checkbox changes, so the total and the select-all
        // box follow each tap.
        updateTotalPrice(selections, shoppingCarts);
    }

    @Override
    public void onShopClicked(String shopId) {
        // The shop id goes to the profile screen under the "user_id" key.
        Bundle bundle = new Bundle();
        bundle.putString("user_id", shopId);
        FragmentContainerActivity.launch(getActivity(), UserProfileFragment.class, null, bundle);
    }

    // endregion

    //============================================================================================
    // region Helper Methods
    //============================================================================================

    private void updateSelection(List<List<Boolean>> selections, List<ShoppingCart> shoppingCarts, boolean isChecked) {
        // Sets every item's flag to isChecked, except out-of-stock items, which always become
        // false. For example, isChecked true on a cart with [in stock, out of stock] gives [true,
        // false]. The selection lists are changed in place, so the caller must notify the adapter
        // afterwards.
        final int groupCount = selections.size();
        for (int i = 0; i < groupCount; i++) {

            List<Boolean> selection = selections.get(i);
            ShoppingCart shoppingCart = shoppingCarts.get(i);

            final int itemCount = selection.size();
            for (int j = 0; j < itemCount; j++) {
                CartItem cart = shoppingCart.cartItems.get(j);
                selection.set(j, cart.outOfStock ? false : isChecked);
            }
        }
    }

    /**
     * Adds quantity times actualPrice over the selected items and shows the sum to two decimals
     * with the currency label. For example, 2 × 12.50 plus 1 × 4.99 shows "29.99" and the label.
     * The select-all box ends up checked if at least one item is selected, not only when all are.
     */
    private void updateTotalPrice(List<List<Boolean>> selections, List<ShoppingCart> items) {
        double totalPrice = 0;
        boolean isNoneChecked = true;

        final int groupCount = items.size();
        for (int i = 0; i < groupCount; i++) {
            ShoppingCart item = items.get(i);

            List<Boolean> selection = selections.get(i);
            final int itemCount = item.cartItems.size();
            for (int j = 0; j < itemCount; j++) {
                CartItem cart = item.cartItems.get(j);
                if (selection.get(j)) {
                    totalPrice += (cart.quantity * cart.productItem.actualPrice);
                    isNoneChecked = false;
                }
            }
        }

        mCartTotalTextView.setText(String.format("%.2f %s", totalPrice, getString(R.string.currency_label)));
        mCheckBox.setChecked(!isNoneChecked);
    }

    /**
     * Switches the list between the two adapters, swaps the Delete and Checkout buttons, and
     * recomputes the total from the adapter now showing.
     */
    private void setEditMode(boolean editMode) {
        if (editMode) {
            // The action mode is started only when a toolbar exists; without one, the buttons and
            // adapter still switch but mActionMode stays null.
            if (getToolbar() != null) {
                mActionMode = getToolbar().startActionMode(this);
            }
            mDeleteButton.setVisibility(View.VISIBLE);
            mCheckoutButton.setVisibility(View.GONE);

            if (mEditModeAdapter != null) {
                mListView.setAdapter(mEditModeAdapter);
                updateTotalPrice(mEditModeAdapter.getSelections(), mEditModeAdapter.getShoppingCarts());
            }
        } else {
            // Leaving edit mode closes the toolbar action mode; clearing the field sends
            // select-all back to the checkout adapter.
            if (mActionMode != null) {
                mActionMode.finish();
                mActionMode = null;
            }

            mDeleteButton.setVisibility(View.GONE);
            mCheckoutButton.setVisibility(View.VISIBLE);

            if (mAdapter != null) {
                mListView.setAdapter(mAdapter);
                updateTotalPrice(mAdapter.getSelections(), mAdapter.getShoppingCarts());
            }
        }
    }

    // endregion

    //============================================================================================
    // region ActionMode.Callback
    //============================================================================================

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.menu_shopping_cart_action_mode, menu);
        return true;
    }


    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false tells the framework the action menu was not changed.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // Done sends the quantity of every item in the edit-mode carts, not only the selected
        // ones, in one request.
        boolean handled = false;
        if (item.getItemId() == R.id.action_done) {
            List<CartItem> cartItems = new ArrayList<>();
            List<ShoppingCart> shoppingCarts = mEditModeAdapter.getShoppingCarts();
            if (shoppingCarts == null) {
                // With no carts loaded there is nothing to save; finishing the mode leads to
                // onDestroyActionMode, which leaves edit mode.
                mode.finish();
            } else {
                final int cartCount = shoppingCarts.size();

                for (int i = 0; i < cartCount; i++) {
                    cartItems.addAll(shoppingCarts.get(i).cartItems);
                }

                new UpdateCartItemQuantityTask(cartItems).execute();
            }
            handled = true;
        }
        return handled;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Runs however the action mode ends, whether by Done or by the close/back action, and
        // restores checkout mode and its total.
        setEditMode(false);
    }

    // endregion


    //============================================================================================
    // region AsyncTask
    //============================================================================================

    private class GetCashVoucherTask extends AsyncTask<Void, Void, List<Voucher>> {

        private String userId;

        public GetCashVoucherTask(String userId) {
            this.userId = userId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Disabled while the fetch runs, so checkout cannot start before the voucher list
            // arrives.
            mCheckoutButton.setEnabled(false);
        }

        @Override
        protected List<Voucher> doInBackground(Void... params) {
            VoucherProvider provider = new VoucherProvider();
            return provider.getCashVoucher(userId);
        }

        @Override
        protected void onPostExecute(List<Voucher> vouchers) {
            super.onPostExecute(vouchers);

            mCheckoutButton.setEnabled(true);
            // Replaces the whole list on every refresh.
            mCashVouchers = vouchers;
        }
    }

    /**
     * Saves edited quantities in one POST and reloads the cart on success. A non-cancelable
     * progress dialog blocks the screen meanwhile.
     */
    private class UpdateCartItemQuantityTask extends AsyncTask<Void, Void, Boolean> {

        private ProgressDialog mDialog;
        private List<CartItem> mCartItems;

        public UpdateCartItemQuantityTask(List<CartItem> cartItems) {
            mCartItems = cartItems;
        }

        @Override
        protected void onPreExecute() {
            mDialog = new ProgressDialog(getActivity());
            mDialog.setMessage(getString(R.string.shopping_cart_updating_items));
            mDialog.setCancelable(false);
            mDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                List<String> updateStringList = new ArrayList<>();

                // "cartID:quantity,cartID:quantity,..."
                for (CartItem item : mCartItems) {
                    // Each entry is the cart item id and quantity joined by a colon; for example,
                    // ids "a1" (qty 2) and "b7" (qty 1) give "a1:2,b7:1".
                    updateStringList.add(String.format("%s:%d", item.id, item.quantity));
                }

                List<NameValuePair> nameValuePairs = new ArrayList<>();
                nameValuePairs.add(new BasicNameValuePair("arrayString", TextUtils.join(",", updateStringList)));

                HttpPost httpMethod = new HttpPost();
                httpMethod.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
                String url = String.format("%s%s", "https://www.marketplace.example/api/", "cartChangeQuantity.php");
                String responseBody = Utils.getStringResponseFromUrl(url, httpMethod);
                // Any response body counts as success; only a null body from the helper counts as
                // failure, and its content is not checked.
                if (responseBody == null) {
                    return false;
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean status) {
            if (mDialog.isShowing()) {
                mDialog.dismiss();
            }

            // The dialog is dismissed first either way; the refresh or toast only happens if the
            // fragment is still attached to its activity.
            if (isAdded()) {
                if (status) {
                    initiateRefresh();
                } else {
                    Toast.makeText(getActivity(), R.string.shopping_cart_update_failed, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Deletes the given cart items with one POST per item, in list order.
     */
    private class DeleteCartItemTask extends AsyncTask<Void, Void, Boolean> {

        private ProgressDialog mDialog;
        private List<CartItem> mSelectedCartItems;

        public DeleteCartItemTask(List<CartItem> selectedCartItems) {
            mSelectedCartItems = selectedCartItems;
        }

        @Override
        protected void onPreExecute() {
            mDialog = new ProgressDialog(getActivity());
            mDialog.setMessage(getString(R.string.shopping_cart_deleting_items));
            mDialog.setCancelable(false);
            mDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // An empty list sends no requests and returns true, which still triggers a
                // refresh.
                for (CartItem item : mSelectedCartItems) {
                    List<NameValuePair> nameValuePairs = new ArrayList<>();
                    nameValuePairs.add(new BasicNameValuePair("cartID", item.id));

                    HttpPost httpMethod = new HttpPost();
                    httpMethod.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
                    String url = String.format("%s%s", "https://www.marketplace.example/api/", "cartDeleteItem.php");
                    String responseBody = Utils.getStringResponseFromUrl(url, httpMethod);
                    // Stops at the first failed request; items sent before it have already been
                    // posted, and the refresh that would show this does not run because the result
                    // is false.
                    if (responseBody == null) {
                        return false;
                    }
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean status) {
            if (mDialog.isShowing()) {
                mDialog.dismiss();
            }

            if (isAdded()) {
                if (status) {
                    initiateRefresh();
                } else {
                    Toast.makeText(getActivity(), R.string.shopping_cart_deleting_failed, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Loads the user's carts, then rebuilds both adapters and starts with every in-stock item
     * selected.
     */
    private class FetchTask extends AsyncTask<Integer, Void, List<ShoppingCart>> {

        private String mUserID;

        public FetchTask(String userID) {
            mUserID = userID;
        }

        @Override
        protected void onPreExecute() {
            // The empty view is detached and hidden while loading, so the empty-cart message does
            // not show before data arrives.
            mListView.setEmptyView(null);
            mSwipeRefreshLayout.setRefreshing(true);
            mEmptyView.setVisibility(View.INVISIBLE);
        }

        @Override
        protected List<ShoppingCart> doInBackground(Integer... params) {
            HttpGet httpMethod = new HttpGet();
            // The user id is added to the query string as it is.
            String url = String.format("%scartGet.php?userID=%s", "https://www.marketplace.example/api/", mUserID);
            String responseBody = Utils.getStringResponseFromUrl(url, httpMethod);
            List<ShoppingCart> items = ShoppingCart.parseJSonString(responseBody);
            return items;
        }

        @Override
        protected void onPostExecute(List<ShoppingCart> items) {
            if (isAdded()) {
                // Both adapters share the same items list; the boolean argument is the only
                // difference between how they are built.
                mEditModeAdapter = new ShoppingCartAdapter(items,true);
                mEditModeAdapter.setOnSelectionChangedListener(TransactionBuyShoppingCartFragment.this);
                mAdapter = new ShoppingCartAdapter(items,false);
                mAdapter.setOnSelectionChangedListener(TransactionBuyShoppingCartFragment.this);

                // Any edit mode in progress ends here, because the old edit-mode adapter has just
                // been replaced.
                setEditMode(false);

                // A fresh load starts fully selected: the box is checked and that value is applied
                // to the checkout adapter, skipping out-of-stock items.
                mCheckBox.setChecked(true);
                updateSelection(mAdapter.getSelections(), items, mCheckBox.isChecked());
                updateTotalPrice(mAdapter.getSelections(), items);

                // Attached again only after the adapter is set, so the empty view appears only
                // when the loaded cart is really empty.
                mListView.setEmptyView(mEmptyView);
                mSwipeRefreshLayout.setRefreshing(false);
            }
        }
    }

    // endregion
}
