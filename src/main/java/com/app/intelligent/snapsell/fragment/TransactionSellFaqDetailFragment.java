/*
 * Shows one product's FAQ header and its questions, filtered by a radio group between all
 * questions and unanswered ones. FetchTask loads every FAQ item for the product on each onResume
 * and on swipe-to-refresh, then splits them into all questions, unanswered questions and answers
 * keyed by id. updateFaqList picks which cached list the ListView shows from the checked radio
 * button, without refetching. Tapping a row looks up the answer whose id equals the question's id
 * and opens TransactionSellFaqAnswerFragment with the overview, the question and that answer.
 */
package com.app.intelligent.snapsell.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.app.intelligent.snapsell.FragmentContainerActivity;
import com.app.intelligent.snapsell.R;
import com.app.intelligent.snapsell.misc.DownloadManager;
import com.app.intelligent.snapsell.misc.Utils;
import com.app.intelligent.snapsell.model.ProductFaqItem;
import com.app.intelligent.snapsell.model.ProductFaqOverviewItem;
import com.app.intelligent.snapsell.view.FaqAdapter;
import com.app.intelligent.snapsell.view.MultiSwipeRefreshLayout;
import com.app.intelligent.snapsell.view.NetworkImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.methods.HttpGet;

/** Fragment for showing details for product faq. */
public class TransactionSellFaqDetailFragment extends BaseFragment {
  /** Extra key to retrieve {@linkplain ProductFaqOverviewItem}. */
  public static final String EXTRA_PRODUCT_FAQ_OVERVIEW_ITEM = "product_faq_overview_item";

  /**
   * Taken from the arguments; its product id drives the fetch and the whole item is passed on to
   * the answer screen.
   */
  private ProductFaqOverviewItem mProductFaqOverviewItem;
  private MultiSwipeRefreshLayout mSwipeRefreshLayout;
  private ListView mListView;
  private View mEmptyView;
  private RadioGroup mRadioGroup;
  /**
   * Questions in server order, shown when the "all" button is checked; null until the first fetch
   * completes.
   */
  private List<ProductFaqItem> faqAllItems;
  private List<ProductFaqItem> faqUnansweredItems;
  /**
   * Answers keyed by their own id, which the click handler matches against a question's id. All
   * three collections are replaced together in onPostExecute.
   */
  private Map<String,ProductFaqItem> faqAnswerItems;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mProductFaqOverviewItem = getArguments().getParcelable(EXTRA_PRODUCT_FAQ_OVERVIEW_ITEM);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.fragment_faq_details, container, false);
    mSwipeRefreshLayout = (MultiSwipeRefreshLayout) v.findViewById(R.id.multi_swipe_refresh_layout);
    mListView = (ListView) v.findViewById(android.R.id.list);
    mEmptyView = v.findViewById(android.R.id.empty);

    // The empty view appears whenever the list has no rows or no adapter.
    mListView.setEmptyView(mEmptyView);
    mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ProductFaqItem questionItem;
        // The position indexes whichever list updateFaqList bound for the current radio selection,
        // so both must agree.
        if(mRadioGroup.getCheckedRadioButtonId() == R.id.faq_all_btn) {
            questionItem = faqAllItems.get(position);
        }else{
            questionItem = faqUnansweredItems.get(position);
        }
        // Null when no answer item with this question's id was returned.
        ProductFaqItem answerItem = faqAnswerItems.get(questionItem.id);
        Bundle bundle = new Bundle();
        bundle.putParcelable(TransactionSellFaqAnswerFragment.EXTRA_FAQ_OVERVIEW_ITEM,mProductFaqOverviewItem);
        bundle.putParcelable(TransactionSellFaqAnswerFragment.EXTRA_FAQ_QUESTION_ITEM,questionItem);
        bundle.putParcelable(TransactionSellFaqAnswerFragment.EXTRA_FAQ_ANSWER_ITEM,answerItem);
        FragmentContainerActivity.launch(getActivity(), TransactionSellFaqAnswerFragment.class, null, bundle);
      }
    });
    mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override public void onRefresh() {
        initiateRefresh();
      }
    });
    // Lets the refresh gesture start from either the list or the empty view.
    mSwipeRefreshLayout.setSwipeableChildren(android.R.id.list, android.R.id.empty);

    // initHeader assigns mRadioGroup, which the click listener above reads.
    initHeader(v);

    setTitle(R.string.faq_title);
    return v;
  }

  @Override
  public void onResume() {
    super.onResume();
    // onResume also runs on first display, so the list loads on open and reloads on returning from
    // the answer screen, picking up a newly sent answer.
    initiateRefresh();
  }

  private void initHeader(View root){
    NetworkImageView productImage = (NetworkImageView) root.findViewById(R.id.product_image);
    TextView title = (TextView) root.findViewById(R.id.product_title_text);
    TextView likeCount = (TextView) root.findViewById(R.id.like_text);
    TextView price = (TextView) root.findViewById(R.id.price_text);
    TextView faqCount = (TextView) root.findViewById(R.id.faq_question_text);
    TextView unansweredCount = (TextView) root.findViewById(R.id.faq_unanswered_text);
    mRadioGroup = (RadioGroup) root.findViewById(R.id.faq_group);
    mRadioGroup.setVisibility(View.VISIBLE);

    productImage.setImageURL(mProductFaqOverviewItem.productItem.photoURLArray.get(0));
    title.setText(mProductFaqOverviewItem.productItem.title);
    likeCount.setText(""+mProductFaqOverviewItem.productItem.productLike);
    price.setText(String.format("%s %.2f", mProductFaqOverviewItem.productItem.currencyLabel, mProductFaqOverviewItem.productItem.actualPrice));
    faqCount.setText(String.format("%d %s", mProductFaqOverviewItem.totalFAQQuestion, getString(R.string.faq_questions)));
    unansweredCount.setText(String.format("%d %s", mProductFaqOverviewItem.totalFAQUnanswered, getString(R.string.faq_unanswered)));
    // Switching the filter only rebinds the cached lists; no new request is made.
    mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(RadioGroup group, int checkedId) {
        updateFaqList();
      }
    });
    DownloadManager.getInstance().addDownloadTaskToAndStartExecute(productImage.getDownloadTask());
  }

  private void updateFaqList(){
    // The radio listener can fire before any fetch has finished, when there is nothing to bind
    // yet.
    if(faqAllItems == null || faqAnswerItems == null){
      return;
    }

    int checkID =  mRadioGroup.getCheckedRadioButtonId();
    if(checkID == R.id.faq_all_btn) {
      // A fresh adapter is built on every call, so list scroll position resets.
      mListView.setAdapter(new FaqAdapter(getActivity(), faqAllItems));
    }else if(checkID == R.id.faq_unanswered_btn){
      mListView.setAdapter(new FaqAdapter(getActivity(), faqUnansweredItems));
    }
  }

  private void initiateRefresh(){
    // Each refresh starts a new task; when several overlap, each replaces the collections as it
    // finishes.
    new FetchTask(mProductFaqOverviewItem.productItem.id).execute();
  }

  private class FetchTask extends AsyncTask<Integer, Void, List<ProductFaqItem>> {
    private String mProductID;

    public FetchTask(String productId) {
      mProductID = productId;
    }

    @Override protected void onPreExecute() {
      // Detaching the empty view while loading keeps the "no FAQ" message from flashing during the
      // request.
      mListView.setEmptyView(null);
      mSwipeRefreshLayout.setRefreshing(true);
      mEmptyView.setVisibility(View.INVISIBLE);
    }

    @Override protected List<ProductFaqItem> doInBackground(Integer... params) {
      HttpGet httpMethod = new HttpGet();
      String url = String.format("%sfaqGet.php?productID=%s", "https://www.marketplace.example/app/", mProductID);
      String responseBody = Utils.getStringResponseFromUrl(url, httpMethod);
      // The raw response, even if null, goes straight to the parser.
      List<ProductFaqItem> items = ProductFaqItem.parseJSonString(responseBody);
      return items;
    }

    @Override protected void onPostExecute(List<ProductFaqItem> items) {
      mListView.setEmptyView(mEmptyView);
      mSwipeRefreshLayout.setRefreshing(false);
      faqAllItems = new ArrayList<>();
      faqUnansweredItems = new ArrayList<>();
      faqAnswerItems = new HashMap<>();
      // QUESTION items fill the question lists and any other type is kept as an answer. For
      // example Q1 (answered), A1, Q2 (unanswered) gives all = [Q1, Q2], unanswered = [Q2],
      // answers = {A1.id: A1}.
      for(ProductFaqItem item: items){
        if(item.type == ProductFaqItem.Type.QUESTION) {
          if(!item.isAnswered) {
            faqUnansweredItems.add(item);
          }
          faqAllItems.add(item);
        }else{
          faqAnswerItems.put(item.id,item);
        }
      }
      // Rebinds according to whichever radio button is checked now.
      updateFaqList();
    }
  }
}
