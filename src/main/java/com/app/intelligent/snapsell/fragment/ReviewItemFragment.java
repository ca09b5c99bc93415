/*
 * Shows one purchased cart item and posts the buyer's star rating and written review for it.
 * onCreate takes the CartItem and order-shop ID from the fragment arguments. onCreateView binds
 * the item's picture, title, colour, price, size and quantity. The submit button hands a snapshot
 * of the rating and text to SubmitReviewTask. The task shows a blocking progress dialog, sends a
 * UTF-8 form POST off the main thread, then shows a toast with the outcome and closes the host
 * activity only on success.
 */
package com.app.intelligent.snapsell.fragment;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.app.intelligent.snapsell.R;
import com.app.intelligent.snapsell.misc.DownloadManager;
import com.app.intelligent.snapsell.misc.Utils;
import com.app.intelligent.snapsell.model.CartItem;
import com.app.intelligent.snapsell.view.NetworkImageView;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class ReviewItemFragment extends BaseFragment {

    public static final String EXTRA_CART_ITEM = "cart_item";
    public static final String EXTRA_ORDER_SHOP_ID = "order_shop_id";

    /**
     * Set once in onCreate from the arguments; onCreateView and the click handler both read it
     * without a null check.
     */
    private CartItem mItem;
    private String mOrderShopID;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments are required: ReviewItemsFragment.onItemClick fills both keys, and a missing
        // bundle would fail here before any view exists.
        final Bundle bundle = getArguments();
        mItem = bundle.getParcelable(EXTRA_CART_ITEM);
        mOrderShopID = bundle.getString(EXTRA_ORDER_SHOP_ID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_review,
                container, false);
        setTitle(R.string.buy_review_title);

        final TextView titleTextView = (TextView)v.findViewById(R.id.product_title_text);
        final NetworkImageView productPicture = (NetworkImageView)v.findViewById(R.id.product_image);
        final TextView colorTextView = (TextView) v.findViewById(R.id.color_text);
        final TextView priceTextView = (TextView)v.findViewById(R.id.price_text);
        final TextView sizeTextView = (TextView)v.findViewById(R.id.size_text);
        final TextView quantityTextView = (TextView) v.findViewById(R.id.quantity_text);

        final Button submitButton = (Button)v.findViewById(R.id.submit_btn);
        final RatingBar ratingBar = (RatingBar)v.findViewById(R.id.review_rating_bar);
        final EditText reviewText = (EditText)v.findViewById(R.id.review_text);

        // Only the first photo URL is shown, so productItem.photoURLArray must hold at least one
        // entry.
        productPicture.setImageURL(mItem.productItem.photoURLArray.get(0));
        titleTextView.setText(mItem.productItem.title);
        colorTextView.setText(mItem.color);
        // Currency label, then the price to two decimals, e.g. label "USD" and 12.5 give "USD
        // 12.50".
        priceTextView.setText(String.format("%s %.2f", mItem.productItem.currencyLabel, mItem.productItem.actualPrice));
        sizeTextView.setText(mItem.size);
        // Appending "" turns the int into text; passing the int alone would make setText look it
        // up as a string resource ID.
        quantityTextView.setText(mItem.quantity + "");

        DownloadManager.getInstance().addDownloadTaskToAndStartExecute(productPicture.getDownloadTask());

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Values are read at click time and copied into the task, so edits made while it
                // runs do not change what is sent; each tap starts a new task.
                final double rating = ratingBar.getRating();
                final String review = reviewText.getText().toString();
                new SubmitReviewTask(mOrderShopID, mItem, rating, review).execute();
            }
        });

        return v;
    }

    /**
     * Runs one review submission: onPreExecute on the main thread, doInBackground on a worker
     * thread, onPostExecute back on the main thread.
     */
    private class SubmitReviewTask extends AsyncTask<Void, Void, Boolean> {

        private ProgressDialog mDialog;
        private CartItem mItem;
        private double mRating;
        private String mReviewText;
        private String mOrderShopID;

        public SubmitReviewTask(String orderShopID, CartItem item, double rating, String reviewString) {
            mOrderShopID = orderShopID;
            mItem = item;
            mRating = rating;
            mReviewText = reviewString;
        }

        @Override
        protected void onPreExecute() {
            mDialog = new ProgressDialog(getActivity());
            mDialog.setMessage(getString(R.string.buy_submitting_review));
            // Not cancelable, so the user cannot close it with back or an outside tap while the
            // POST is in flight.
            mDialog.setCancelable(false);
            mDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            String stringResponse = null;
            try {

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                // These names are the form keys the review endpoint receives; the seller and buyer
                // IDs come from the cart item's shopID and userID.
                nameValuePairs.add(new BasicNameValuePair("reviewText", mReviewText));
                nameValuePairs.add(new BasicNameValuePair("orderShopID", mOrderShopID));
                nameValuePairs.add(new BasicNameValuePair("sellerID", mItem.shopID));
                nameValuePairs.add(new BasicNameValuePair("cartID", mItem.id));
                nameValuePairs.add(new BasicNameValuePair("productID", mItem.productID));
                nameValuePairs.add(new BasicNameValuePair("buyerID", mItem.userID));
                // Math.round rounds half up to a whole star count, e.g. 3.5 sends "4" and 2.0
                // sends "2".
                nameValuePairs.add(new BasicNameValuePair("rating", Math.round(mRating) + ""));
                final HttpPost httpMethod = new HttpPost();
                // Only this encoding step can raise UnsupportedEncodingException, which ends the
                // task with false.
                httpMethod.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

                final String url = String.format("%sreviewSubmit.php", "https://www.shop-api.example/service/");
                stringResponse = Utils.getStringResponseFromUrl(url, httpMethod);

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return false;
            }

            // Success means only that a response string came back; its content is not examined.
            return stringResponse != null;
        }

        @Override
        protected void onPostExecute(Boolean status) {

            // Checked first so a dialog that is no longer showing is not dismissed again.
            if (mDialog.isShowing()) {
                mDialog.dismiss();
            }

            if (status) {
                Toast.makeText(getActivity(), R.string.buy_submit_review_succeed, Toast.LENGTH_SHORT).show();
                // Closing the host activity returns the user to the previous screen after a
                // successful review.
                getActivity().finish();
            } else {
                Toast.makeText(getActivity(), R.string.buy_submit_review_failed, Toast.LENGTH_SHORT).show();
            }

        }
    }
}
