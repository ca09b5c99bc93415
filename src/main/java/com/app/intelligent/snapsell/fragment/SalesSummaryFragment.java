/*
 * Shows a seller's settlement summary for a chosen date range and refreshes it on demand. The
 * range starts as the last month. The two date buttons open pickers that keep the start no later
 * than the end. Each accepted pick, a swipe-down, and the first display call initiateRefresh. That
 * starts a FetchTask with the current user's ID and a snapshot of both dates; the task GETs the
 * summary, parses it into a SalesSummary and hands it to updateUI to fill the lettered A to E
 * rows. The swipe spinner is switched on before the request and off when results arrive.
 */
package com.app.intelligent.snapsell.fragment;

import android.app.DatePickerDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import com.app.intelligent.snapsell.R;
import com.app.intelligent.snapsell.SnapSellApplication;
import com.app.intelligent.snapsell.misc.Utils;
import com.app.intelligent.snapsell.model.SalesSummary;
import com.app.intelligent.snapsell.model.SnapSellUser;
import com.app.intelligent.snapsell.view.MultiSwipeRefreshLayout;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.http.client.methods.HttpGet;

public class SalesSummaryFragment extends BaseFragment {

    /**
     * Row views are looked up once in init and written by updateUI; each letter prefix matches the
     * a_ to e_ prefix of its view ID.
     */
    private TextView mAItemPriceText, mADiscountAmountText;
    private TextView mBItemPriceText, mBTotalPriceText;
    private TextView mCServiceFeesRateText, mCServiceFeesText;
    private TextView mDDeducibleAmountText;
    private TextView mEAmountSettledText;
    private TextView mEToBeSettleText;
    private TextView mETotalSettlementText;

    private MultiSwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Whole days are covered at both ends, and the pickers keep mStartDate on or before mEndDate.
     */
    private Date mStartDate;
    private Date mEndDate;

    /**
     * Day, short month name and year in the device's default locale, used only for the button
     * labels.
     */
    private SimpleDateFormat DATE_FORMAT_SHORT = new SimpleDateFormat("d MMM yyyy");

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        final View v = inflater.inflate(R.layout.fragment_sales_summary, container, false);

        final Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        // Start is one calendar month before now; Calendar clamps the day, so a start taken on the
        // 31st lands on the last day of a shorter previous month.
        cal.add(Calendar.MONTH, -1);

        mEndDate = new Date();
        mStartDate = cal.getTime();

        mSwipeRefreshLayout = (MultiSwipeRefreshLayout)v.findViewById(R.id.multi_swipe_refresh_layout);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                initiateRefresh();
            }
        });
        mSwipeRefreshLayout.setSwipeableChildren(android.R.id.content);

        final Button fromDateButton = (Button)v.findViewById(R.id.fromDateButton);
        final Button toDateButton = (Button)v.findViewById(R.id.toDateButton);

        fromDateButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final Calendar cal = Calendar.getInstance();
                // The picker opens on the current start date.
                cal.setTime(mStartDate);

                DatePickerDialog dialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // A fresh Calendar keeps the current time of day, and only year, month and
                        // day come from the picker; the fetch formats drop the time of day anyway.
                        final Calendar cal = Calendar.getInstance();
                        cal.set(Calendar.YEAR, year);
                        cal.set(Calendar.MONTH, monthOfYear);
                        cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                        final Date date = cal.getTime();
                        // A start after the end is clamped to the end, giving a one-day range
                        // instead of an empty one; e.g. picking the 20th when the end is the 10th
                        // makes both dates the 10th.
                        if (date.compareTo(mEndDate) > 0) {
                            mStartDate = mEndDate;
                        } else {
                            mStartDate = date;
                        }

                        fromDateButton.setText(DATE_FORMAT_SHORT.format(mStartDate));

                        // Every accepted pick refetches at once with the new range.
                        initiateRefresh();
                    }

                }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
                cal.get(Calendar.DAY_OF_MONTH));

                dialog.show();
            }

        });

        toDateButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final Calendar cal = Calendar.getInstance();
                cal.setTime(mEndDate);

                DatePickerDialog dialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        final Calendar cal = Calendar.getInstance();
                        cal.set(Calendar.YEAR, year);
                        cal.set(Calendar.MONTH, monthOfYear);
                        cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                        final Date date = cal.getTime();
                        // Mirrors the start picker: an end earlier than the start is clamped up to
                        // the start.
                        if (date.compareTo(mStartDate) < 0) {
                            mEndDate = mStartDate;
                        } else {
                            mEndDate = date;
                        }

                        toDateButton.setText(DATE_FORMAT_SHORT.format(mEndDate));

                        initiateRefresh();
                    }

                }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
                cal.get(Calendar.DAY_OF_MONTH));
                dialog.show();
            }

        });

        // Labels for the initial range are set here; after that, the pickers update them.
        fromDateButton.setText(DATE_FORMAT_SHORT.format(mStartDate));
        toDateButton.setText(DATE_FORMAT_SHORT.format(mEndDate));

        // init must run before initiateRefresh so the row views exist when a result is shown.
        init(v);
        initiateRefresh();

        setTitle(R.string.sales_summary_title);
        return v;
    }

    /**
     * With no current user nothing is fetched, and the rows keep their current text.
     */
    private void initiateRefresh() {
        final SnapSellUser user = SnapSellApplication.instance().getCurrentUser();
        if (user != null) {
            new FetchTask(user.id, mStartDate, mEndDate).execute();
        }
    }

    private void init(View root) {
        mAItemPriceText = (TextView)root.findViewById(R.id.a_item_price_text);
        mADiscountAmountText = (TextView)root.findViewById(R.id.a_discount_amount_text);

        mBItemPriceText = (TextView)root.findViewById(R.id.b_item_price_text);
        mBTotalPriceText = (TextView)root.findViewById(R.id.b_total_price_text);

        mCServiceFeesRateText = (TextView)root.findViewById(R.id.c_service_fees_rate_text);
        mCServiceFeesText = (TextView)root.findViewById(R.id.c_service_fees_text);

        mDDeducibleAmountText = (TextView)root.findViewById(R.id.d_deductible_amount_text);

        mEAmountSettledText = (TextView)root.findViewById(R.id.e_amount_settled_text);
        mEToBeSettleText = (TextView)root.findViewById(R.id.e_to_be_settled_text);
        mETotalSettlementText = (TextView)root.findViewById(R.id.e_total_settlement_text);

        // Shows a 0.0 rate until the first result replaces it.
        mCServiceFeesRateText.setText(getString(R.string.sales_summary_c_service_fees, 0.0));
    }

    /**
     * Fills every row from one summary: totalPrice is itemPrice minus refundCancelled, and
     * serviceFees is totalPrice times item.rate. With refundCancelled and deducibleAmount fixed at
     * 0.0, a totalAmount of 200 and a rate of 0.05 show 200.00 in both A and B, pass 5.0 as the
     * fee rate, and show "- 10.00" as the fee.
     */
    private void updateUI(SalesSummary item) {
        final double deducibleAmount = 0.0;
        final double refundCancelled = 0.0;

        final double itemPrice = item.totalAmount;
        final double totalPrice = itemPrice - refundCancelled;
        final double toBeSettled = item.toBeSettle;
        final double totalSettlement = item.totalSettlement;
        final double serviceFees = totalPrice * item.rate;

        // Amounts print with two decimals followed by the currency_label string; deductions get a
        // leading "- ".
        mAItemPriceText.setText(String.format("%.2f %s", itemPrice, getString(R.string.currency_label)));
        mADiscountAmountText.setText(String.format("- %.2f %s", item.totalDiscount, getString(R.string.currency_label)));

        mBItemPriceText.setText(String.format("- %.2f %s", refundCancelled, getString(R.string.currency_label)));
        mBTotalPriceText.setText(String.format("%.2f %s", totalPrice, getString(R.string.currency_label)));

        // The rate is held as a fraction and passed to the string resource as a percentage, so
        // 0.05 is passed as 5.0.
        mCServiceFeesRateText.setText(getString(R.string.sales_summary_c_service_fees, item.rate * 100.0));
        mCServiceFeesText.setText(String.format("- %.2f %s", serviceFees, getString(R.string.currency_label)));

        mDDeducibleAmountText.setText(String.format("- %.2f %s", deducibleAmount, getString(R.string.currency_label)));

        mEAmountSettledText.setText(String.format("%.2f %s", item.totalSettle, getString(R.string.currency_label)));
        mEToBeSettleText.setText(String.format("%.2f %s", toBeSettled, getString(R.string.currency_label)));
        mETotalSettlementText.setText(String.format("%.2f %s", totalSettlement, getString(R.string.currency_label)));
    }

    /**
     * One fetch per refresh: it shows the spinner, GETs the summary on a worker thread, then
     * updates the rows if the fragment is still attached.
     */
    private class FetchTask extends AsyncTask<Void, Void, SalesSummary> {

        // "%20" is a URL-encoded space between the date and the time of day
        private SimpleDateFormat START_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd%2000:00:00");
        /**
         * Start days begin at 00:00:00 and end days at 23:59:59, so both chosen days are included
         * in full in the query.
         */
        private SimpleDateFormat END_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd%2023:59:59");

        private String mUserID;
        /**
         * These are copies of the dates taken when the task is created, so picks made during the
         * request do not alter it; they shadow the fragment's fields of the same name.
         */
        private Date mStartDate;
        private Date mEndDate;

        public FetchTask(String userID, Date startDate, Date endDate) {
            mUserID = userID;
            mStartDate = startDate;
            mEndDate = endDate;
        }

        @Override
        protected void onPreExecute() {
            mSwipeRefreshLayout.setRefreshing(true);
        }

        @Override
        protected SalesSummary doInBackground(Void... params) {
            String startDateString = START_DATE_FORMAT.format(mStartDate);
            String endDateString = END_DATE_FORMAT.format(mEndDate);

            final HttpGet httpMethod = new HttpGet();
            // The dates go in already formatted with the encoded space; the user ID is inserted as
            // it is.
            final String url = String.format("%s%s?userID=%s&startDate=%s&endDate=%s",
                    "https://www.shop-api.example/service/","salesSummaryGet.php",mUserID, startDateString,endDateString);

            final String responseBody = Utils.getStringResponseFromUrl(url, httpMethod);
            final SalesSummary item = SalesSummary.parseJsonString(responseBody);
            return item;
        }

        @Override
        protected void onPostExecute(SalesSummary item) {
            // Once the fragment has left its activity, its views and resources are no longer
            // usable, so the result is dropped.
            if (isAdded()) {
                mSwipeRefreshLayout.setRefreshing(false);
                updateUI(item);
            }
        }

    }
}
