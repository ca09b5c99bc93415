/*
 * Lists the current user's products together with their FAQ question and unanswered counts, and
 * opens a product's FAQ detail when a row is tapped. onCreateView and each pull start a FetchTask.
 * The task requests faqProductListsGet for the current user id and parses the response into
 * ProductFaqOverviewItem objects, which an ItemListAdapter binds through a ViewHolder. A tap
 * passes the tapped item to a TransactionBuyFaqDetailFragment. That fragment is added into this
 * fragment's container on the back stack while this fragment is hidden, so Back returns to this
 * list with its view intact.
 */
package com.app.intelligent.snapsell.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.app.intelligent.snapsell.R;
import com.app.intelligent.snapsell.SnapSellApplication;
import com.app.intelligent.snapsell.misc.DownloadManager;
import com.app.intelligent.snapsell.misc.Utils;
import com.app.intelligent.snapsell.model.ProductFaqOverviewItem;
import com.app.intelligent.snapsell.model.SnapSellUser;
import com.app.intelligent.snapsell.view.MultiSwipeRefreshLayout;
import com.app.intelligent.snapsell.view.NetworkImageView;

import java.util.List;

import org.apache.http.client.methods.HttpGet;

/**
 * The fragment is its own row-click listener and registers itself with the list below.
 */
public class TransactionBuyFaqListFragment extends BaseFragment implements AdapterView.OnItemClickListener {
    private MultiSwipeRefreshLayout mSwipeRefreshLayout;
    private ListView mListView;
    private View mEmptyView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_listview_empty, container, false);
        mSwipeRefreshLayout = (MultiSwipeRefreshLayout) v.findViewById(R.id.multi_swipe_refresh_layout);
        mListView = (ListView) v.findViewById(android.R.id.list);
        mEmptyView = v.findViewById(android.R.id.empty);

        // The empty view is swapped out and back by FetchTask around each load.
        mListView.setEmptyView(mEmptyView);
        mListView.setOnItemClickListener(this);

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                initiateRefresh();
            }
        });
        mSwipeRefreshLayout.setSwipeableChildren(android.R.id.list, android.R.id.empty);

        setTitle(R.string.faq_title);

        // Loads on each view creation. Showing the fragment again after a hide reuses the existing
        // view, so no new load runs then.
        initiateRefresh();

        return v;
    }

    private void initiateRefresh() {
        new FetchTask().execute();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        TransactionBuyFaqDetailFragment detailFragment;
        Bundle bundle;
        ProductFaqOverviewItem item;
        FragmentTransaction fragmentTransaction;

        detailFragment = new TransactionBuyFaqDetailFragment();
        bundle = new Bundle();

        // The list has no header views, so the position indexes straight into the adapter's items.
        item = (ProductFaqOverviewItem) parent.getAdapter().getItem(position);
        bundle.putParcelable(TransactionBuyFaqDetailFragment.EXTRA_PRODUCT_FAQ_OVERVIEW_ITEM, item);
        // The detail fragment reads its item from this bundle in its own onCreate.
        detailFragment.setArguments(bundle);

        fragmentTransaction = getFragmentManager().beginTransaction();
        // getId() is the container this fragment sits in, so the detail fragment is added over it.
        // Adding to the back stack and hiding this fragment lets Back pop the detail fragment and
        // show this list again.
        fragmentTransaction.add(getId(), detailFragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.hide(this);
        fragmentTransaction.commit();
    }

    private class FetchTask extends AsyncTask<Void, Void, List<ProductFaqOverviewItem>> {
        @Override
        protected void onPreExecute() {
            // Same loading state as the detail screen: the empty view is detached and hidden while
            // the indicator spins.
            mListView.setEmptyView(null);
            mSwipeRefreshLayout.setRefreshing(true);
            mEmptyView.setVisibility(View.INVISIBLE);
        }

        @Override
        protected List<ProductFaqOverviewItem> doInBackground(Void... params) {
            List<ProductFaqOverviewItem> list = null;
            // With no signed-in user no request is made, and the null result means no adapter is
            // set.
            SnapSellUser currentUser = SnapSellApplication.instance().getCurrentUser();

            if (currentUser != null) {
                HttpGet httpMethod = new HttpGet();
                String urlStr = String.format("%sfaqProductListsGet.php?userID=%s", "https://www.marketplace.example/api/",
                    currentUser.id);
                String responseBody = Utils.getStringResponseFromUrl(urlStr, httpMethod);

                // A null body leaves the list null; otherwise the parsed overview items are
                // returned.
                if (responseBody != null) {
                    list = ProductFaqOverviewItem.parseJSonString(responseBody);
                }
            }

            return list;
        }

        @Override
        protected void onPostExecute(List<ProductFaqOverviewItem> list) {
            // The task can finish after the user has left this screen. The adapter's getString
            // calls and the view updates are only made while the fragment is attached. When it is
            // not attached, nothing here runs, including the indicator reset.
            if (TransactionBuyFaqListFragment.this.isAdded()) {
                if (list != null) {
                    // A fresh adapter replaces any earlier one on each successful load, and a null
                    // result keeps the old rows.
                    ItemListAdapter adapter = new ItemListAdapter(list);
                    mListView.setAdapter(adapter);
                }

                mListView.setEmptyView(mEmptyView);
                mSwipeRefreshLayout.setRefreshing(false);
            }
        }
    }

    /**
     * Wraps the parsed list as given. The click handler and getView read items by list position.
     */
    private class ItemListAdapter extends BaseAdapter {
        private List<ProductFaqOverviewItem> mItems;

        public ItemListAdapter(List<ProductFaqOverviewItem> items) {
            mItems = items;
        }

        public List<ProductFaqOverviewItem> getItems() {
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
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v;
            ViewHolder vh;
            ProductFaqOverviewItem item;

            // A row is inflated only when none is being recycled, and its ViewHolder is stored as
            // the tag. Recycled rows get their holder back from the tag, which avoids repeated
            // findViewById calls.
            if(convertView == null) {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.faq_item_overview_layout, parent, false);
                convertView = v;
                vh = new ViewHolder(v);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }

            item = mItems.get(position);

            // Binding matches the detail screen's header, so each product needs at least one photo
            // URL.
            vh.productImage.setImageURL(item.productItem.photoURLArray.get(0));
            vh.title.setText(item.productItem.title);
            vh.likeCount.setText(item.productItem.productLike + "");
            vh.price.setText(String.format("%s %.2f", item.productItem.currencyLabel,
                item.productItem.actualPrice));
            vh.faqCount.setText(String.format("%d %s", item.totalFAQQuestion,
                getString(R.string.faq_questions)));
            vh.unansweredCount.setText(String.format("%d %s", item.totalFAQUnanswered,
                getString(R.string.faq_unanswered)));

            // Every bind queues a download, including when a recycled row is rebound to a
            // different product.
            DownloadManager.getInstance().addDownloadTaskToAndStartExecute(vh.productImage.getDownloadTask());

            return convertView;
        }
    }

    /**
     * Caches the six child views of one row layout; it is created once per inflated row.
     */
    private class ViewHolder {
        public final NetworkImageView productImage;
        public final TextView title;
        public final TextView likeCount;
        public final TextView price;
        public final TextView faqCount;
        public final TextView unansweredCount;

        public ViewHolder(View v) {
            productImage = (NetworkImageView) v.findViewById(R.id.product_image);
            title = (TextView) v.findViewById(R.id.product_title_text);
            likeCount = (TextView) v.findViewById(R.id.like_text);
            price = (TextView) v.findViewById(R.id.price_text);
            faqCount = (TextView) v.findViewById(R.id.faq_question_text);
            unansweredCount = (TextView) v.findViewById(R.id.faq_unanswered_text);
        }
    }
}
