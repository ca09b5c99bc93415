/*
 * Lists the products of the signed-in seller that have FAQ entries, each with its photo, title,
 * likes, price and question counts. FetchTask loads the overview list for the current user's id
 * when the view is created and on swipe-to-refresh, and binds it through ItemListAdapter and
 * ViewHolder. Tapping a row adds a TransactionSellFaqDetailFragment for that product into the same
 * container, hiding this fragment and recording the change on the back stack.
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

/** Fragment for showing summaries of product FAQ. */
public class TransactionSellFaqListFragment extends BaseFragment implements AdapterView.OnItemClickListener {
  private MultiSwipeRefreshLayout mSwipeRefreshLayout;
  private ListView mListView;
  private View mEmptyView;

  /**
   * The fetch starts here rather than in onResume; because opening details only hides this
   * fragment, its list survives and is not refetched on return.
   */
  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.fragment_listview_empty, container, false);
    mSwipeRefreshLayout = (MultiSwipeRefreshLayout) v.findViewById(R.id.multi_swipe_refresh_layout);
    mListView = (ListView) v.findViewById(android.R.id.list);
    mEmptyView = v.findViewById(android.R.id.empty);

    mListView.setEmptyView(mEmptyView);
    mListView.setOnItemClickListener(this);
    mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override public void onRefresh() {
        initiateRefresh();
      }
    });
    mSwipeRefreshLayout.setSwipeableChildren(android.R.id.list, android.R.id.empty);

    setTitle(R.string.faq_title);

    initiateRefresh();
    return v;
  }

  private void initiateRefresh(){
    new FetchTask().execute();
  }

  @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    TransactionSellFaqDetailFragment fragment = new TransactionSellFaqDetailFragment();
    Bundle bundle = new Bundle();
    // Read from the adapter so the position maps to the overview actually displayed.
    ProductFaqOverviewItem item = (ProductFaqOverviewItem) parent.getAdapter().getItem(position);
    bundle.putParcelable(TransactionSellFaqDetailFragment.EXTRA_PRODUCT_FAQ_OVERVIEW_ITEM, item);
    fragment.setArguments(bundle);

    FragmentTransaction transaction = getFragmentManager().beginTransaction();
    // The detail fragment goes into the same container that holds this fragment.
    transaction.add(getId(), fragment);
    // Pressing back reverses the whole transaction: the detail fragment is removed and this one
    // shown again.
    transaction.addToBackStack(null);
    // Hiding instead of replacing keeps this fragment's view and list intact underneath.
    transaction.hide(this);
    transaction.commit();
  }

  private class FetchTask extends AsyncTask<Void, Void, List<ProductFaqOverviewItem>> {
    @Override protected void onPreExecute() {
      mListView.setEmptyView(null);
      mSwipeRefreshLayout.setRefreshing(true);
      mEmptyView.setVisibility(View.INVISIBLE);
    }

    @Override protected List<ProductFaqOverviewItem> doInBackground(Void... params) {
      // With no signed-in user no request is made and the result is null.
      SnapSellUser user = SnapSellApplication.instance().getCurrentUser();
      if (user != null) {
        HttpGet httpMethod = new HttpGet();
        String url = String.format("%sfaqSellerProductListsGet.php?sellerID=%s", "https://www.marketplace.example/app/", user.id);
        String responseBody = Utils.getStringResponseFromUrl(url, httpMethod);
        // A null response yields null, which onPostExecute treats as "keep the current list".
        if (responseBody != null) {
          List<ProductFaqOverviewItem> items = ProductFaqOverviewItem.parseJSonString(responseBody);
          return items;
        }
      }
      return null;
    }

    @Override protected void onPostExecute(List<ProductFaqOverviewItem> items) {
      // The task can finish after the fragment is detached, when getString and the views are no
      // longer usable.
      if (!isAdded()) {
        return;
      }
      // On failure the previous adapter stays, so an earlier list remains visible.
      if(items != null) {
        ItemListAdapter adapter = new ItemListAdapter(items);
        mListView.setAdapter(adapter);
      }
      // Restores the empty view that onPreExecute detached.
      mListView.setEmptyView(mEmptyView);
      mSwipeRefreshLayout.setRefreshing(false);
    }
  }

  private class ItemListAdapter extends BaseAdapter {
    private List<ProductFaqOverviewItem> mItems;

    public ItemListAdapter(List<ProductFaqOverviewItem> items) {
      mItems = items;
    }

    public List<ProductFaqOverviewItem> getItems() {
      return mItems;
    }

    @Override public int getCount() {
      return mItems.size();
    }

    @Override public Object getItem(int position) {
      return mItems.get(position);
    }

    /**
     * Every row reports id 0; clicks are resolved by position instead.
     */
    @Override public long getItemId(int position) {
      return 0;
    }

    @Override public View getView(int position, View convertView, ViewGroup parent) {
      // Rows are inflated only when no recycled view is offered; the holder is stored as the tag
      // so recycled rows skip findViewById.
      if (convertView == null) {
        View v = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.faq_item_overview_layout, parent, false);
        convertView = v;
        convertView.setTag(new ViewHolder(v));
      }

      ProductFaqOverviewItem item = mItems.get(position);
      ViewHolder vh = (ViewHolder) convertView.getTag();
      // A recycled row gets the new item's URL, and a download is queued on every bind below.
      vh.productImage.setImageURL(item.productItem.photoURLArray.get(0));
      vh.title.setText(item.productItem.title);
      // Concatenation makes the count text, avoiding setText(int)'s resource-id meaning.
      vh.likeCount.setText(""+item.productItem.productLike);
      vh.price.setText(String.format("%s %.2f", item.productItem.currencyLabel, item.productItem.actualPrice));
      vh.faqCount.setText(String.format("%d %s", item.totalFAQQuestion, getString(R.string.faq_questions)));
      vh.unansweredCount.setText(String.format("%d %s", item.totalFAQUnanswered, getString(R.string.faq_unanswered)));
      DownloadManager.getInstance().addDownloadTaskToAndStartExecute(vh.productImage.getDownloadTask());

      return convertView;
    }
  }

  /**
   * Caches one row's child views so binding does not look them up again.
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
