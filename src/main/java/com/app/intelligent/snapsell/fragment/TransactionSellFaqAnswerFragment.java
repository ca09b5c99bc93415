/*
 * Shows one buyer question about a product and lets the seller type and send an answer to it.
 * onCreate reads the product overview, the question and its paired answer record from the
 * arguments, and initView fills the product header, the question block and, when an answer already
 * exists, the answer field. Pressing submit starts SubmitAnswer, which posts the answer record's
 * id and the typed text as a form on a background thread. A non-null server response finishes the
 * hosting activity; a null response or an encoding error shows a failure toast instead.
 */
package com.app.intelligent.snapsell.fragment;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.app.intelligent.snapsell.R;
import com.app.intelligent.snapsell.misc.DownloadManager;
import com.app.intelligent.snapsell.misc.Utils;
import com.app.intelligent.snapsell.model.ProductFaqItem;
import com.app.intelligent.snapsell.model.ProductFaqOverviewItem;
import com.app.intelligent.snapsell.view.NetworkImageView;
import com.bumptech.glide.Glide;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

/** Fragment for answering of product FAQ. */
public class TransactionSellFaqAnswerFragment extends BaseFragment {
  /** Extra for FAQ overview item. */
  public static final String EXTRA_FAQ_OVERVIEW_ITEM = "product_faq_overview_item";

  /** Extra for FAQ answer item. */
  public static final String EXTRA_FAQ_ANSWER_ITEM = "product_faq_answer_item";

  /** Extra for FAQ question item. */
  public static final String EXTRA_FAQ_QUESTION_ITEM = "product_faq_question_item";

  /**
   * Supplies the product header fields; set in onCreate and read in initView.
   */
  private ProductFaqOverviewItem mFaqOverviewItem;
  private ProductFaqItem mFaqQuestion;
  /**
   * Answer record paired with the question: its id is what gets posted with the answer, and its
   * message prefills the input when already answered.
   */
  private ProductFaqItem mFaqAnswer;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Bundle bundle = getArguments();
    // initView reads fields of all three items, so the caller must put all three extras in the
    // arguments.
    mFaqOverviewItem = bundle.getParcelable(EXTRA_FAQ_OVERVIEW_ITEM);
    mFaqAnswer = bundle.getParcelable(EXTRA_FAQ_ANSWER_ITEM);
    mFaqQuestion = bundle.getParcelable(EXTRA_FAQ_QUESTION_ITEM);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.fragment_faq_answer, container, false);
    // initView relies on the items read in onCreate, which runs before onCreateView.
    initView(v);
    setTitle(R.string.faq_title);
    return v;
  }

  private void initView(View root) {
    NetworkImageView productImage = (NetworkImageView) root.findViewById(R.id.product_image);
    TextView title = (TextView) root.findViewById(R.id.product_title_text);
    TextView likeCount = (TextView) root.findViewById(R.id.like_text);
    TextView price = (TextView) root.findViewById(R.id.price_text);
    TextView faqCount = (TextView) root.findViewById(R.id.faq_question_text);
    TextView unansweredCount = (TextView) root.findViewById(R.id.faq_unanswered_text);

    // Only the first photo is shown, so photoURLArray needs at least one entry; setting the URL
    // prepares the download task that is queued further down.
    productImage.setImageURL(mFaqOverviewItem.productItem.photoURLArray.get(0));
    title.setText(mFaqOverviewItem.productItem.title);
    // Concatenating with an empty string turns the count into text, since setText(int) would treat
    // the number as a string resource id.
    likeCount.setText(""+mFaqOverviewItem.productItem.productLike);
    // For example a label "USD" and a price of 12.5 give "USD 12.50".
    price.setText(
        String.format("%s %.2f", mFaqOverviewItem.productItem.currencyLabel, mFaqOverviewItem.productItem.actualPrice));
    faqCount.setText(String.format("%d %s", mFaqOverviewItem.totalFAQQuestion, getString(R.string.faq_questions)));
    unansweredCount.setText(
        String.format("%d %s", mFaqOverviewItem.totalFAQUnanswered, getString(R.string.faq_unanswered)));
    // Queued only after setImageURL so the task fetches the URL just set.
    DownloadManager.getInstance().addDownloadTaskToAndStartExecute(productImage.getDownloadTask());

    ImageView profilePicture = (ImageView) root.findViewById(R.id.profile_picture);
    TextView usernameTextView = (TextView) root.findViewById(R.id.user_name_text);
    TextView dateTextView = (TextView) root.findViewById(R.id.post_date_text);
    TextView contentTextView = (TextView) root.findViewById(R.id.post_content_text);
    Glide.with(getActivity())
        .load(mFaqQuestion.avatarUrl)
        .dontAnimate()
        .into(profilePicture);
    usernameTextView.setText(mFaqQuestion.username);
    // Passing the same instant as start and end formats a single date with abbreviated month and
    // weekday names.
    dateTextView.setText(DateUtils.formatDateRange(getActivity(), mFaqQuestion.date.getTime(), mFaqQuestion.date.getTime(), DateUtils.FORMAT_ABBREV_ALL));
    contentTextView.setText(mFaqQuestion.message);

    final TextView answerText = (TextView) root.findViewById(R.id.faq_answer_text);
    Button submitBtn = (Button) root.findViewById(R.id.submit_button);

    // An existing answer is shown so the seller edits it; otherwise the field keeps the layout's
    // initial text.
    if(mFaqAnswer.isAnswered){
      answerText.setText(mFaqAnswer.message);
    }

    submitBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        String answer = answerText.getText().toString();

        // Blank or whitespace-only input is ignored without feedback; non-blank text is sent
        // untrimmed.
        if(!answer.trim().isEmpty()) {
          // Sends the answer record's id, not the question's id.
          new SubmitAnswer(mFaqAnswer.id,answer).execute();
        }
      }
    });

  }


  /**
   * Shows a blocking dialog on the UI thread, posts the answer in the background, then reports the
   * result on the UI thread.
   */
  private class SubmitAnswer extends AsyncTask<Void, Void, Boolean> {
    private ProgressDialog mDialog;
    private String mFaqId;
    private String mAnswer;

    public SubmitAnswer(String faqId,String answer){
      mFaqId = faqId;
      mAnswer = answer;
    }

    @Override
    protected void onPreExecute() {
      mDialog = new ProgressDialog(getActivity());
      mDialog.setMessage(getString(R.string.faq_submitting_answer));
      // Not cancelable, so the user cannot act on the screen until onPostExecute dismisses it.
      mDialog.setCancelable(false);
      mDialog.show();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
      try {
        HttpPost httpMethod = new HttpPost();

        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("faqID",mFaqId));
        nameValuePairs.add(new BasicNameValuePair("answer",mAnswer));

        // The UrlEncodedFormEntity constructor declares UnsupportedEncodingException, which is the
        // only exception caught here.
        httpMethod.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
        String url = String.format("%s%s", "https://www.marketplace.example/app/", "faqAnswer.php");
        String responseBody = Utils.getStringResponseFromUrl(url, httpMethod);

        // Only a null body counts as failure; any non-null body, whatever it contains, is treated
        // as success.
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
      // The dialog is closed before either outcome is acted on.
      if (mDialog.isShowing()) {
        mDialog.dismiss();
      }
      if (status) {
        // On success the whole hosting activity is finished rather than just this fragment.
        getActivity().finish();
      }else {
        Toast.makeText(getActivity(), R.string.faq_submission_failed, Toast.LENGTH_SHORT).show();
      }
    }
  }
}
