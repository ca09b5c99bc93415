/*
 * Shows a buyer how paying an order from their fund balance would change that balance, and submits
 * the payment with a transaction password. onCreate takes the order payment id, currency label and
 * amount from the fragment arguments. The view then draws the figures from the cached current user
 * through updateUI and starts FetchTask to reload the user's profile, which redraws the figures
 * when it succeeds. Pull-to-refresh repeats that fetch. The pay button runs SubmitTask, which
 * posts the payment and, on a status of "1", ends the activity with RESULT_OK.
 */
package com.app.intelligent.snapsell.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.app.intelligent.snapsell.R;
import com.app.intelligent.snapsell.SnapSellApplication;
import com.app.intelligent.snapsell.misc.Utils;
import com.app.intelligent.snapsell.model.SnapSellUser;
import com.app.intelligent.snapsell.view.MultiSwipeRefreshLayout;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class TransactionBuyPaymentFundBalanceFragment extends BaseFragment
{
    /**
     * Argument keys read in onCreate; a missing string key leaves its field null and a missing
     * amount reads as 0.0.
     */
    public static final String EXTRA_ORDER_PAYMENT_ID = "extra_order_payment_id";
    public static final String EXTRA_ORDER_CURRENCY_LABEL = "extra_order_currency_label";
    public static final String EXTRA_ORDER_AMOUNT = "extra_order_amount";

    private String mOrderPaymentID;
    private String mCurrencyLabel;
    /**
     * Amount being paid, in the currency named by mCurrencyLabel; it is fixed for the fragment's
     * life and compared with the user's balance in updateUI.
     */
    private double mOrderAmount;
    private MultiSwipeRefreshLayout mSwipeRefreshLayout;
    private TextView mAvailableFundText;
    private TextView mRemainingFundText;
    private TextView mPaymentAmountText;
    private TextView mPasswordText;

    private Button mPayButton;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // getArguments() must be non-null here, so the fragment has to be created with an
        // arguments Bundle.
        Bundle bundle = getArguments();
        mOrderPaymentID = bundle.getString(EXTRA_ORDER_PAYMENT_ID);
        mCurrencyLabel = bundle.getString(EXTRA_ORDER_CURRENCY_LABEL);
        mOrderAmount = bundle.getDouble(EXTRA_ORDER_AMOUNT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        setTitle(R.string.fund_balance_title);

        View v = inflater.inflate(R.layout.fragment_buy_payment_fund_balance, container, false);

        Button cancelButton = (Button)v.findViewById(R.id.cancel_button);

        mSwipeRefreshLayout = (MultiSwipeRefreshLayout)v.findViewById(R.id.multi_swipe_refresh_layout);
        mPayButton = (Button)v.findViewById(R.id.pay_button);
        mAvailableFundText = (TextView)v.findViewById(R.id.available_fund_text);
        mPaymentAmountText = (TextView)v.findViewById(R.id.payment_amount_text);
        mRemainingFundText = (TextView)v.findViewById(R.id.remaining_fund_text);
        mPasswordText = (TextView)v.findViewById(R.id.transaction_password_text);


        // Pulling down reloads the user's profile so the balance figures follow the server.
        mSwipeRefreshLayout.setOnRefreshListener( new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                initiateRefresh();
            }
        });
        mSwipeRefreshLayout.setSwipeableChildren(android.R.id.list);

        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                getActivity().finish();
            }
        });

        mPayButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The password is read at click time and handed to the task together with the user
                // id and the order fields; with no signed-in user the click does nothing.
                SnapSellUser user = SnapSellApplication.instance().getCurrentUser();
                if (user != null)
                {
                    new SubmitTask(user.id, mOrderPaymentID, mOrderAmount, mPasswordText.getText().toString()).execute();
                }
            }
        });

        // Figures are drawn from the cached user first, so the screen is filled before the network
        // fetch started by initiateRefresh returns.
        updateUI();

        initiateRefresh();

        return v;
    }

    private void initiateRefresh()
    {
        new FetchTask().execute();
    }

    /**
     * Recomputes the three amounts from the current user's availableBalance and switches between a
     * payable state and an insufficient-fund state; with no current user nothing on screen
     * changes.
     */
    private void updateUI()
    {
        SnapSellUser user = SnapSellApplication.instance().getCurrentUser();
        if (user != null)
        {
            // Example: a balance of 100.00 and an order of 120.00 give -20.00, which takes the red
            // branch below; a balance of exactly 120.00 gives 0.00 and stays payable.
            double remainingFund = user.availableBalance - mOrderAmount;

            mAvailableFundText.setText(String.format("%.2f %s", user.availableBalance, mCurrencyLabel));
            mPaymentAmountText.setText(String.format("%.2f %s", mOrderAmount, mCurrencyLabel));
            mRemainingFundText.setText(String.format("%.2f %s", remainingFund, mCurrencyLabel));

            // When funds fall short, the password field is reused to show the warning and is
            // disabled, and the pay button is hidden so no submit can start.
            if (remainingFund < 0.0)
            {
                mRemainingFundText.setTextColor(getResources().getColor(R.color.red));
                mPasswordText.setTextColor(getResources().getColor(R.color.red));
                mPasswordText.setText(R.string.payment_insufficient_fund);
                mPasswordText.setEnabled(false);
                mPayButton.setVisibility(View.GONE);
            }
            else
            {
                mRemainingFundText.setTextColor(getResources().getColor(R.color.accentColor));
                mPasswordText.setTextColor(getResources().getColor(R.color.accentColor));
                // Only the insufficient-fund message is cleared; a typed password stays.
                if (!mPasswordText.isEnabled())
                {
                    mPasswordText.setText("");
                }
                mPasswordText.setEnabled(true);
                mPayButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Reloads the current user's profile in the background and stores it as the application's
     * current user; true means a response body arrived and was parsed.
     */
    private class FetchTask extends AsyncTask<Void, Void, Boolean>
    {
        @Override
        protected void onPreExecute()
        {
            mSwipeRefreshLayout.setRefreshing(true);
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            SnapSellUser user = SnapSellApplication.instance().getCurrentUser();
            if (user != null)
            {
                HttpGet httpMethod = new HttpGet();
                String url = String.format("%suserProfileGet.php?userID=%s", "https://www.marketplace.example/api/", user.id);
                String responseBody = Utils.getStringResponseFromUrl(url, httpMethod);
                if (responseBody != null)
                {
                    // The parsed user replaces the cached one, so the updateUI call afterwards
                    // reads the fresh availableBalance.
                    user = SnapSellUser.parseJSONString(responseBody);
                    SnapSellApplication.instance().setCurrentUser(user);
                    return true;
                }
            }

            // With no signed-in user or no response body the result is false, and the old figures
            // stay on screen.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean status)
        {
            // Once the fragment is detached its views and resources must not be touched, so the
            // result is dropped; otherwise the spinner stops on success and failure alike.
            if (isAdded())
            {
                if (status)
                {
                    updateUI();
                }

                mSwipeRefreshLayout.setRefreshing(false);
            }
        }
    }

    /**
     * Posts the fund-balance payment and reports whether the server answered with status "1". Its
     * fields are copied at click time, so edits to the password field after the click do not
     * change what is sent.
     */
    private class SubmitTask extends AsyncTask<Void, Void, Boolean>
    {
        private String mUserID;
        private String mOrderPaymentID;
        private double mOrderAmount;
        private String mTransactionPassword;

        private ProgressDialog mDialog;

        public SubmitTask(String userID, String orderPaymentID, double orderAmount, String transactionPassword)
        {
            mUserID = userID;
            mOrderPaymentID = orderPaymentID;
            mOrderAmount = orderAmount;
            mTransactionPassword = transactionPassword;
        }

        @Override
        protected void onPreExecute()
        {
            // A progress dialog that cannot be cancelled blocks further taps, including a second
            // press of pay, until onPostExecute dismisses it.
            mDialog = new ProgressDialog(getActivity());
            mDialog.setMessage(getString(R.string.payment_submitting));
            mDialog.setCancelable(false);
            mDialog.show();
        }

        protected Boolean doInBackground(Void... params)
        {
            try
            {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("transactionPassword", mTransactionPassword));
                nameValuePairs.add(new BasicNameValuePair("userID", mUserID));
                // The concatenation uses Double.toString, so 25.5 is sent as "25.5" and 10 as
                // "10.0".
                nameValuePairs.add(new BasicNameValuePair("amount", "" + mOrderAmount));
                nameValuePairs.add(new BasicNameValuePair("orderPaymentID", mOrderPaymentID));

                HttpPost httpMethod = new HttpPost();
                // The pairs are sent as a URL-encoded form body in UTF-8; the
                // UnsupportedEncodingException caught below comes from this constructor.
                httpMethod.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

                String url = String.format("%s%s", "https://www.marketplace.example/api/", "paymentFundBalance.php");
                String responseBody = Utils.getStringResponseFromUrl(url, httpMethod);
                if (responseBody != null)
                {
                    JSONObject rootJSON = new JSONObject(responseBody);
                    String status = rootJSON.getString("status");
                    // Only the exact string "1" counts as success; any other status, a missing
                    // "status" key or a body that is not JSON ends in false.
                    if (status.equals("1"))
                    {
                        Log.d("Test", responseBody);

                        return true;
                    }
                }
            }
            catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean status)
        {
            // The dialog went with an activity that is gone.
            if (isAdded())
            {
                if (mDialog.isShowing())
                {
                    mDialog.dismiss();
                }
                if (status)
                {
                    Intent data = new Intent();
                    // RESULT_OK tells the calling activity the payment went through; the empty
                    // Intent carries no data.
                    getActivity().setResult(Activity.RESULT_OK, data);
                    getActivity().finish();
                }
                else
                {
                    Toast.makeText(getActivity(), R.string.payment_submit_failed, Toast.LENGTH_SHORT).show();

                    // On failure the screen stays open for another try, with RESULT_CANCELED set
                    // in case the user leaves.
                    Intent data = new Intent();
                    getActivity().setResult(Activity.RESULT_CANCELED, data);
                }
            }
        }
    }
}
