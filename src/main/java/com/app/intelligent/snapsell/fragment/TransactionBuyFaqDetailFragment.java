/*
 * Shows one product's FAQ entries under a header built from the ProductFaqOverviewItem passed in
 * the fragment arguments. onCreate reads that item, and onCreateView fills the header from it and
 * starts a FetchTask; pulling to refresh starts another task. Each task first requests
 * answerSetBuyerRead for the product. Only when that request returns a body does it request faqGet
 * and parse the result into the list handed to a FaqAdapter. While a task runs, the list's empty
 * view is detached and hidden, and it is reattached once the task ends.
 */
package com.app.intelligent.snapsell.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.app.intelligent.snapsell.R;
import com.app.intelligent.snapsell.misc.DownloadManager;
import com.app.intelligent.snapsell.misc.Utils;
import com.app.intelligent.snapsell.model.ProductFaqItem;
import com.app.intelligent.snapsell.model.ProductFaqOverviewItem;
import com.app.intelligent.snapsell.view.FaqAdapter;
import com.app.intelligent.snapsell.view.MultiSwipeRefreshLayout;
import com.app.intelligent.snapsell.view.NetworkImageView;

import java.util.List;

import org.apache.http.client.methods.HttpGet;

public class TransactionBuyFaqDetailFragment extends BaseFragment {
    public static final String EXTRA_PRODUCT_FAQ_OVERVIEW_ITEM = "product_faq_overview_item";

    private MultiSwipeRefreshLayout mSwipeRefreshLayout;
    private ListView mListView;
    private View mEmptyView;
    private ProductFaqOverviewItem mProductFaqOverviewItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment must be created with arguments holding this key, as
        // TransactionBuyFaqListFragment.onItemClick does. Every later method reads this field, so
        // the item has to be present before onCreateView runs.
        mProductFaqOverviewItem = getArguments().getParcelable(EXTRA_PRODUCT_FAQ_OVERVIEW_ITEM);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_faq_details, container, false);
        mSwipeRefreshLayout = (MultiSwipeRefreshLayout) v.findViewById(R.id.multi_swipe_refresh_layout);
        mListView = (ListView) v.findViewById(android.R.id.list);
        mEmptyView = v.findViewById(android.R.id.empty);
        mListView.setEmptyView(mEmptyView);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                initiateRefresh();
            }
        });
        // Registers both the list and the empty view ids with the refresh layout, so there is a
        // swipe child whether or not the list has rows.
        mSwipeRefreshLayout.setSwipeableChildren(android.R.id.list, android.R.id.empty);

        initHeader(v);

        // A load starts each time the view is created, not only on a pull.
        initiateRefresh();

        setTitle(R.string.faq_title);

        return v;
    }

    private void initHeader(View root) {
        NetworkImageView productImage = (NetworkImageView) root.findViewById(R.id.product_image);
        TextView title = (TextView) root.findViewById(R.id.product_title_text);
        TextView likeCount = (TextView) root.findViewById(R.id.like_text);
        TextView price = (TextView) root.findViewById(R.id.price_text);
        TextView faqCount = (TextView) root.findViewById(R.id.faq_question_text);
        TextView unansweredCount = (TextView) root.findViewById(R.id.faq_unanswered_text);

        // The header layout's FAQ group is hidden on this screen.
        root.findViewById(R.id.faq_group).setVisibility(View.GONE);

        // Uses the first photo URL, so photoURLArray needs at least one entry.
        productImage.setImageURL(mProductFaqOverviewItem.productItem.photoURLArray.get(0));
        title.setText(mProductFaqOverviewItem.productItem.title);
        likeCount.setText(mProductFaqOverviewItem.productItem.productLike + "");
        // Label, a space, then the price to two decimals; a label "USD" and 12.5 give "USD 12.50".
        // The default locale sets the decimal separator.
        price.setText(String.format("%s %.2f", mProductFaqOverviewItem.productItem.currencyLabel,
            mProductFaqOverviewItem.productItem.actualPrice));
        // A total of 3 gives "3 " followed by the localized questions string; the unanswered line
        // below is built the same way.
        faqCount.setText(String.format("%d %s", mProductFaqOverviewItem.totalFAQQuestion,
            getString(R.string.faq_questions)));
        unansweredCount.setText(String.format("%d %s", mProductFaqOverviewItem.totalFAQUnanswered,
            getString(R.string.faq_unanswered)));

        // Passes the image view's download task to the shared DownloadManager to be added and
        // started, after the URL has been set above.
        DownloadManager.getInstance().addDownloadTaskToAndStartExecute(productImage.getDownloadTask());
    }

    private void initiateRefresh() {
        // Every refresh builds a new task, because an AsyncTask instance can be executed only
        // once.
        new FetchTask(mProductFaqOverviewItem.productItem.id).execute();
    }

    /**
     * The product id comes in through the constructor; execute() is called with no arguments.
     */
    private class FetchTask extends AsyncTask<Integer, Void, List<ProductFaqItem>> {
        private String mProductID;

        public FetchTask(String productId) {
            mProductID = productId;
        }

        @Override
        protected void onPreExecute() {
            // Detaching the empty view stops the ListView from showing it while loading. Making it
            // invisible also hides it in case it was left visible by the last load.
            mListView.setEmptyView(null);
            mSwipeRefreshLayout.setRefreshing(true);
            mEmptyView.setVisibility(View.INVISIBLE);
        }

        @Override
        protected List<ProductFaqItem> doInBackground(Integer... params) {
            List<ProductFaqItem> list = null;
            HttpGet httpMethod;
            String urlStr;
            String responseBody;

            httpMethod = new HttpGet();
            // The body of this first request is only tested for null. A null body skips the FAQ
            // request and leaves the result null.
            urlStr = String.format("%sanswerSetBuyerRead.php?productID=%s", "https://www.marketplace.example/api/", mProductID);
            responseBody = Utils.getStringResponseFromUrl(urlStr, httpMethod);

            if (responseBody != null) {
                httpMethod = new HttpGet();
                urlStr = String.format("%sfaqGet.php?productID=%s", "https://www.marketplace.example/api/", mProductID);
                responseBody = Utils.getStringResponseFromUrl(urlStr, httpMethod);

                // The parsed FAQ list becomes the task result.
                list = ProductFaqItem.parseJSonString(responseBody);
            }

            return list;
        }

        @Override
        protected void onPostExecute(List<ProductFaqItem> list) {
            // Stops the indicator and reattaches the empty view, so the ListView shows it again
            // when it has no rows.
            mSwipeRefreshLayout.setRefreshing(false);

            mListView.setEmptyView(mEmptyView);

            // On a null result the previous adapter is left in place, so a failed refresh keeps
            // the rows already shown.
            if (list != null) {
                FaqAdapter adapter = new FaqAdapter(getActivity(), list);
                mListView.setAdapter(adapter);
            }
        }
    }
}
