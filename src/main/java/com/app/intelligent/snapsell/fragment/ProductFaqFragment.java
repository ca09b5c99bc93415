/*
 * Lists the questions and answers for one product and lets a signed-in user post a new question.
 * Product and seller ids come from the fragment arguments; the list is loaded by a background GET
 * each time the view is created. Posting goes through a text-input dialog whose dismiss callback
 * starts the submit task, and once that task finishes the list is loaded again.
 */
package com.app.intelligent.snapsell.fragment;

import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.app.intelligent.snapsell.R;
import com.app.intelligent.snapsell.SnapSellApplication;
import com.app.intelligent.snapsell.misc.Utils;
import com.app.intelligent.snapsell.model.ProductFaqItem;
import com.app.intelligent.snapsell.model.SnapSellUser;
import com.app.intelligent.snapsell.view.FaqAdapter;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class ProductFaqFragment extends BaseFragment {

    public static final String EXTRA_PRODUCT_ID = "product_id";
    public static final String EXTRA_SELLER_ID = "seller_id";
    /**
     * Seller id is only passed on with a submitted question, so the server knows whom it is
     * addressed to.
     */
    private String mSellerID;
    private String mProductID;
    private ListView mListView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        mProductID = bundle.getString(EXTRA_PRODUCT_ID);
        mSellerID = bundle.getString(EXTRA_SELLER_ID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_product_faq, container, false);

        View addFaqButton = v.findViewById(R.id.add_new_faq_btn);
        ImageView productFaqImage = (ImageView) v.findViewById(R.id.product_faq_image);
        // SRC_ATOP tints the drawn pixels of the image white while keeping its transparency.
        productFaqImage.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
        mListView = (ListView) v.findViewById(android.R.id.list);

        addFaqButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                SnapSellUser user = SnapSellApplication.instance().getCurrentUser();
                // Signed-out users get the login screen instead of the question dialog.
                if (user == null) {
                    FacebookLoginFragment.LaunchActivity(getActivity());
                } else {
                    // The dialog opens with the question title and empty text.
                    TextInputDialogFragment fragment = TextInputDialogFragment.newInstance(getString(R.string.new_question), "", "");
                    fragment.setOnDismissListener(new FillScreenDialogFragment.OnDismissListener() {
                        @Override
                        public void onDismissed(boolean cancel, Bundle bundleData) {
                            if (!cancel) {
                                // The user is read again because they may have signed out while
                                // the dialog was open; then the login screen opens instead.
                                SnapSellUser user = SnapSellApplication.instance().getCurrentUser();
                                // The typed question comes back in the dismiss bundle under
                                // ARG_VALUE.
                                String question = bundleData.getString("ARG_VALUE");
                                if (user == null) {
                                    FacebookLoginFragment.LaunchActivity(getActivity());
                                } else {
                                    new SubmitQuestionTask(user.id, mSellerID, question, mProductID).execute();
                                }
                            }
                        }
                    });

                    fragment.show(getFragmentManager(), "TextInputDialogFragment");
                }
            }
        });

        // Runs every time the view is created, so returning to this page reloads the list.
        new FetchDataTask(mProductID).execute();

        return v;
    }

    private class FetchDataTask extends AsyncTask<Integer, Void, List<ProductFaqItem>> {

        private String mProductID;

        public FetchDataTask(String productId) {
            mProductID = productId;
        }

        @Override
        protected List<ProductFaqItem> doInBackground(Integer... params) {
            HttpGet httpMethod = new HttpGet();
            // The product id is placed in the query string as given.
            String url = String.format("%sfaqGet.php?productID=%s", "https://shop.example/app/", mProductID);
            String responseBody = Utils.getStringResponseFromUrl(url, httpMethod);
            List<ProductFaqItem> faqs = ProductFaqItem.parseJSonString(responseBody);

            return faqs;
        }

        @Override
        protected void onPostExecute(List<ProductFaqItem> faqs) {
            // isAdded skips the adapter update if the fragment has left its activity while
            // loading.
            if (isAdded())
                mListView.setAdapter(new FaqAdapter(getActivity(), faqs));
        }
    }

    /**
     * Posts a question from buyer to seller about one product.
     */
    protected class SubmitQuestionTask extends AsyncTask<Void, Void, Boolean> {

        String mBuyerID;
        String mSellerID;
        String mQuestion;
        String mProductID;

        public SubmitQuestionTask(String buyerID, String sellerID, String question, String product_id) {

            mBuyerID = buyerID;
            mSellerID = sellerID;
            mQuestion = question;
            mProductID = product_id;
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("buyerID", mBuyerID));
            nameValuePairs.add(new BasicNameValuePair("sellerID", mSellerID));
            nameValuePairs.add(new BasicNameValuePair("question", mQuestion));
            nameValuePairs.add(new BasicNameValuePair("productID", mProductID));

            try {
                HttpPost httpMethod = new HttpPost();
                httpMethod.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

                // The format has no placeholders for arguments, so the URL is the base followed by
                // the script name.
                String url = String.format("%sfaqSubmit.php", "https://shop.example/app/");
                String responseBody = Utils.getStringResponseFromUrl(url, httpMethod);

                // Only a null response counts as failure; the body's content is not inspected.
                if (responseBody == null)
                    return false;

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean status) {
            // Reloads the list whatever the status; FetchDataTask's own isAdded check covers a
            // fragment that has since left.
            new FetchDataTask(mProductID).execute();
        }
    }
}
