/*
 * Lists the signed-in user's products that are for sale in a pull-to-refresh list, and lets a tap
 * open an editable detail screen whose returned product replaces the matching row. The first load
 * starts when the view is created, and each swipe starts another. FetchDataTask hides the empty
 * view while it loads, then puts it back and installs a new adapter when it gets a list. Edits
 * come back through onActivityResult, which changes the adapter's own list in place and then asks
 * the list to redraw.
 */
package com.app.intelligent.snapsell.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.app.intelligent.snapsell.FragmentContainerActivity;
import com.app.intelligent.snapsell.R;
import com.app.intelligent.snapsell.SnapSellApplication;
import com.app.intelligent.snapsell.misc.DownloadManager;
import com.app.intelligent.snapsell.misc.Utils;
import com.app.intelligent.snapsell.model.ProductItem;
import com.app.intelligent.snapsell.model.SnapSellUser;
import com.app.intelligent.snapsell.view.MultiSwipeRefreshLayout;
import com.app.intelligent.snapsell.view.NetworkImageView;

import java.util.List;

import org.apache.http.client.methods.HttpGet;

public class TransactionSellProductSellingFragment extends BaseFragment {
    /**
     * Ties the detail launch in the click handler to its case in onActivityResult.
     */
    private static final int REQ_CODE_UPDATE_PRODUCT_ITEM = 100;

    private ListView mListView;
    private MultiSwipeRefreshLayout mSwipeRefreshLayout;
    private View mEmptyView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setTitle(R.string.product_selling_title);
        View v = inflater.inflate(R.layout.fragment_listview_empty, container, false);
        mEmptyView = v.findViewById(android.R.id.empty);
        mListView = (ListView) v.findViewById(android.R.id.list);
        mSwipeRefreshLayout = (MultiSwipeRefreshLayout) v.findViewById(R.id.multi_swipe_refresh_layout);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                initiateRefresh();
            }
        });
        // Both the list and the empty view are passed, because the empty view takes the list's
        // place when there are no rows.
        mSwipeRefreshLayout.setSwipeableChildren(android.R.id.list,android.R.id.empty);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The product is read from the current adapter, so it reflects any replacement
                // already made in onActivityResult.
                ProductItem item = (ProductItem) parent.getAdapter().getItem(position);

                Bundle bundle = new Bundle();
                bundle.putParcelable("product_item", item);
                bundle.putBoolean("edit_mode", true);
                // Launching for a result with the request code routes the edited product back to
                // this fragment's onActivityResult.
                FragmentContainerActivity.launchForResult(TransactionSellProductSellingFragment.this,
                        ProductDetailFragment.class, bundle, REQ_CODE_UPDATE_PRODUCT_ITEM);
            }
        });

        // Each call, here or from a swipe, starts a new FetchDataTask.
        initiateRefresh();
        return v;
    }

    private void initiateRefresh() {
        new FetchDataTask().execute();
    }

    /**
     * Runs in three steps: onPreExecute on the main thread, doInBackground off it, then
     * onPostExecute back on the main thread.
     */
    private class FetchDataTask extends AsyncTask<Void, Void, List<ProductItem>> {

        @Override
        protected void onPreExecute() {
            // Detaching the empty view while loading keeps the empty message from showing before
            // the result arrives; onPostExecute attaches it again.
            mListView.setEmptyView(null);
            mSwipeRefreshLayout.setRefreshing(true);
            mEmptyView.setVisibility(View.INVISIBLE);
        }

        @Override
        protected List<ProductItem> doInBackground(Void... params) {
            // Stays null when no user is signed in or no response body comes back, and
            // onPostExecute then keeps the previous adapter.
            List<ProductItem> items = null;
            SnapSellUser user = SnapSellApplication.instance().getCurrentUser();
            if (user != null) {
                HttpGet httpMethod = new HttpGet();
                String url = String.format("%ssellingListsGet.php?userID=%s", "https://www.marketplace.example/service/", user.id);
                String responseBody = Utils.getStringResponseFromUrl(url, httpMethod);
                if (responseBody != null) {
                    items = ProductItem.parseJSonString(responseBody);
                }
            }
            return items;
        }

        @Override
        protected void onPostExecute(List<ProductItem> results) {
            // Skips the view updates once the fragment is no longer attached, since the request
            // may finish after the screen has gone.
            if (isAdded()) {
                mSwipeRefreshLayout.setRefreshing(false);
                mListView.setEmptyView(mEmptyView);
                // On null the old adapter stays, so a failed refresh leaves the last list on
                // screen; an empty list gets a zero-row adapter and the empty view shows.
                if (results != null) {
                    mListView.setAdapter(new ProductItemAdapter(results));
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
        super.onActivityResult(requestCode, resultCode, returnedIntent);
        switch (requestCode) {
            case REQ_CODE_UPDATE_PRODUCT_ITEM:
                // A recreated screen may have no adapter yet; its own fetch then brings the item.
                if (resultCode == Activity.RESULT_OK && mListView.getAdapter() != null) {
                    ProductItem productItem = returnedIntent.getParcelableExtra("product_item");
                    ProductItemAdapter adapter = (ProductItemAdapter) mListView.getAdapter();
                    List<ProductItem> productItems = adapter.getProductItems();
                    if (productItems != null) {
                        int itemCount = productItems.size();
                        for (int i = 0; i < itemCount; i++) {
                            ProductItem item = productItems.get(i);
                            // Rows are matched by id rather than by reference, because the
                            // returned product is a new object read back from the intent; a null
                            // id on either side never matches, and only the first match is
                            // replaced.
                            if (item.id != null && productItem.id != null && item.id.equals(productItem.id)) {
                                // This reaches the rows on screen because getProductItems hands
                                // back the same list that getView reads.
                                productItems.set(i, productItem);
                                break;
                            }
                        }
                    }
                    // Called even when no id matched, in which case the list simply redraws
                    // unchanged.
                    adapter.notifyDataSetChanged();
                }
                break;
        }
    }

    private class ProductItemAdapter extends BaseAdapter {
        /**
         * Holds the list that was passed in rather than a copy, which is what lets
         * onActivityResult edit rows through getProductItems.
         */
        private List<ProductItem> mItems;

        public ProductItemAdapter(List<ProductItem> items) {
            mItems = items;
        }

        public List<ProductItem> getProductItems() {
            return mItems;
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id, so ids do not follow a product across refreshes.
            return position;
        }

        /**
         * Kept in the row's tag so that a recycled row skips the findViewById lookups.
         */
        private class ViewHolder {
            public final NetworkImageView productPicture;
            public final TextView titleTextView;
            public final TextView likeCountTextView;
            public final TextView priceTextView;
            public final TextView remainTextView;
            public final TextView soldTextView;

            public ViewHolder(View v) {
                titleTextView = (TextView) v.findViewById(R.id.product_title_text);
                productPicture = (NetworkImageView) v.findViewById(R.id.product_image);
                likeCountTextView = (TextView) v.findViewById(R.id.like_count_text);
                priceTextView = (TextView) v.findViewById(R.id.price_text);
                remainTextView = (TextView) v.findViewById(R.id.product_remain_text);
                soldTextView = (TextView) v.findViewById(R.id.product_sold_text);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A view is inflated only when no recycled one is given, so each inflated row builds
            // its holder once.
            if (convertView == null) {
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.product_selling_item_layout, parent, false);
                convertView = v;
                convertView.setTag(new ViewHolder(v));
            }

            final ProductItem item = mItems.get(position);

            ViewHolder vh = (ViewHolder) convertView.getTag();
            // Only the first photo of the product is shown.
            vh.productPicture.setImageURL(item.photoURLArray.get(0));
            vh.titleTextView.setText(item.title);
            vh.likeCountTextView.setText("" + item.productLike);
            // For example, currency label USD and price 12.5 give "USD 12.50".
            vh.priceTextView.setText(String.format("%s %.2f", item.currencyLabel, item.actualPrice));
            // Remaining is quantity minus quantitySold; for example, 10 listed and 3 sold shows 7
            // followed by the remaining label.
            vh.remainTextView.setText(String.format("%d %s", item.quantity - item.quantitySold, getString(R.string.product_selling_remaining)));
            vh.soldTextView.setText(String.format("%d %s", item.quantitySold, getString(R.string.product_selling_sold)));

            // Hands the image view's download task, prepared after setImageURL above, to the
            // shared DownloadManager to fetch the picture.
            DownloadManager.getInstance().addDownloadTaskToAndStartExecute(vh.productPicture.getDownloadTask());

            return convertView;
        }
    }
}
