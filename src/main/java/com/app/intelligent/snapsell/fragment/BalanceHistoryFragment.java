/*
 * Shows the current user's fund balance transactions for a date range and reloads them whenever
 * the range changes or the list is swiped. The range starts as the last month up to now, and two
 * date-picker buttons edit its start and end while keeping the start no later than the end. Each
 * reload snapshots the current range into a FetchTask. The task issues a GET with the user ID and
 * the range, parses the JSON reply and hands the list to a BalanceHistoryAdapter that renders one
 * row per transaction. While a fetch runs, the swipe spinner shows and the empty view is hidden.
 */
package com.app.intelligent.snapsell.fragment;

import android.app.DatePickerDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import com.app.intelligent.snapsell.R;
import com.app.intelligent.snapsell.SnapSellApplication;
import com.app.intelligent.snapsell.misc.Utils;
import com.app.intelligent.snapsell.model.FundBalanceTransaction;
import com.app.intelligent.snapsell.model.SnapSellUser;
import com.app.intelligent.snapsell.view.MultiSwipeRefreshLayout;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.client.methods.HttpGet;

public class BalanceHistoryFragment extends BaseFragment {

    /**
     * The long format spells out the month name and is used in list rows. The short format
     * abbreviates the month and is used on the two range buttons.
     */
    private SimpleDateFormat DATE_FORMAT_LONG = new SimpleDateFormat("d MMMM yyyy");
    private SimpleDateFormat DATE_FORMAT_SHORT = new SimpleDateFormat("d MMM yyyy");

    /**
     * Both fields hold the currently selected range. The pickers keep mStartDate no later than
     * mEndDate, and each refresh copies the two values into its task.
     */
    private Date mStartDate;
    private Date mEndDate;

    private MultiSwipeRefreshLayout mSwipeRefreshLayout;
    private ListView mListView;
    private View mEmptyView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_balance_history, container, false);

        // initialize date range to the past month
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        // Calendar clamps an overflowing day when subtracting a month, so starting from the 31st
        // of a month that follows a 30-day month gives the 30th. The time of day is kept from the
        // current moment.
        cal.add(Calendar.MONTH, -1);
        mEndDate = new Date();
        mStartDate = cal.getTime();

        // initialize swipe-refresh and list views
        mSwipeRefreshLayout = (MultiSwipeRefreshLayout) v
                .findViewById(R.id.multi_swipe_refresh_layout);
        mEmptyView = v.findViewById(android.R.id.empty);
        mListView = (ListView) v.findViewById(android.R.id.list);
        // The list shows mEmptyView only while it is attached here and the adapter has no rows;
        // FetchTask detaches it during loading and reattaches it afterwards.
        mListView.setEmptyView(mEmptyView);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                initiateRefresh();
            }
        });
        // The list and empty view are registered by id with the swipe layout, so a swipe on either
        // of them can start a refresh.
        mSwipeRefreshLayout.setSwipeableChildren(android.R.id.list, android.R.id.empty);

        // initialize date range buttons
        Button fromDateButton = (Button) v.findViewById(R.id.fromDateButton);
        Button toDateButton = (Button) v.findViewById(R.id.toDateButton);
        fromDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(mStartDate);
                // The picker opens on the current start date; Calendar.DATE is the day of the
                // month.
                DatePickerDialog dialog = new DatePickerDialog(getActivity(),
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                    int dayOfMonth) {
                                Calendar cal = Calendar.getInstance();
                                cal.set(Calendar.YEAR, year);
                                cal.set(Calendar.MONTH, monthOfYear);
                                cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                                // compare selected date to current end date and resolve conflict
                                Date date = cal.getTime();
                                // A start date later than the end date is clamped to the end date,
                                // giving a one-day range rather than an inverted one. For example,
                                // picking a start after the current end leaves both fields equal
                                // to the end date.
                                if (date.compareTo(mEndDate) > 0) {
                                    mStartDate = mEndDate;
                                } else {
                                    mStartDate = date;
                                }
                                // The label shows the clamped value, not necessarily the day that
                                // was picked.
                                fromDateButton.setText(DATE_FORMAT_SHORT.format(mStartDate));

                                // initiate refresh
                                initiateRefresh();
                            }
                        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));
                dialog.show();
            }

        });
        toDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(mEndDate);
                DatePickerDialog dialog = new DatePickerDialog(getActivity(),
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                    int dayOfMonth) {
                                Calendar cal = Calendar.getInstance();
                                cal.set(Calendar.YEAR, year);
                                cal.set(Calendar.MONTH, monthOfYear);
                                cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                                // compare selected date to current start date and resolve conflict
                                Date date = cal.getTime();
                                // Mirrors the start picker: an end date earlier than the start
                                // date is clamped up to the start date.
                                if (date.compareTo(mStartDate) < 0) {
                                    mEndDate = mStartDate;
                                } else {
                                    mEndDate = date;
                                }
                                toDateButton.setText(DATE_FORMAT_SHORT.format(mEndDate));

                                // initiate refresh
                                initiateRefresh();
                            }
                        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));
                dialog.show();
            }
        });
        // The labels are set before the first refresh so the buttons show the default range
        // immediately.
        fromDateButton.setText(DATE_FORMAT_SHORT.format(mStartDate));
        toDateButton.setText(DATE_FORMAT_SHORT.format(mEndDate));

        // initiate refresh
        initiateRefresh();

        // set title
        setTitle(R.string.fund_balance_history_title);

        return v;
    }

    /**
     * Nothing is fetched when no user is signed in, and the spinner is left untouched. Each call
     * starts an independent task, so if calls overlap, the task that finishes last sets the
     * adapter.
     */
    private void initiateRefresh() {
        SnapSellUser user = SnapSellApplication.instance().getCurrentUser();
        if (user != null) {
            new FetchTask(user.id, mStartDate, mEndDate).execute();
        }
    }

    private class FetchTask extends AsyncTask<Void, Void, List<FundBalanceTransaction>> {

        /**
         * In SimpleDateFormat, % and digits are literal text, so the start format produces the
         * day's yyyy-MM-dd text followed by %2000:00:00. That is a URL-encoded space and midnight,
         * while the end format appends 23:59:59, so the query covers both whole days.
         */
        private SimpleDateFormat START_DATE_FORMAT = new SimpleDateFormat(
                "yyyy-MM-dd%2000:00:00");
        private SimpleDateFormat END_DATE_FORMAT = new SimpleDateFormat(
                "yyyy-MM-dd%2023:59:59");

        /**
         * These fields shadow the fragment's range fields and keep the values from construction
         * time, so picker changes made during a fetch do not alter this request.
         */
        private String mUserID;
        private Date mStartDate;
        private Date mEndDate;

        public FetchTask(String userID, Date startDate, Date endDate) {
            mUserID = userID;
            mStartDate = startDate;
            mEndDate = endDate;
        }

        @Override
        protected void onPreExecute() {
            // The empty view is detached and hidden so the "no items" state does not flash while
            // loading; onPostExecute restores it.
            mSwipeRefreshLayout.setRefreshing(true);
            mListView.setEmptyView(null);
            mEmptyView.setVisibility(View.INVISIBLE);
        }

        @Override
        protected List<FundBalanceTransaction> doInBackground(Void... params) {
            String startDateString = START_DATE_FORMAT.format(mStartDate);
            String endDateString = END_DATE_FORMAT.format(mEndDate);
            HttpGet httpMethod = new HttpGet();
            String url = String.format("%s%s?userID=%s&startDate=%s&endDate=%s",
                    "https://www.shop.example/api/", "fundBalanceGet.php",
                    mUserID, startDateString, endDateString);
            // The formatted dates are inserted into the query string without further encoding,
            // which is why the formats already contain %20.
            String responseBody = Utils.getStringResponseFromUrl(url, httpMethod);
            List<FundBalanceTransaction> items = FundBalanceTransaction.parseJsonString(
                    responseBody);
            return items;
        }

        @Override
        protected void onPostExecute(List<FundBalanceTransaction> result) {
            // The result is applied only while the fragment is still attached, because the views
            // and resources it touches belong to that attachment.
            if (isAdded()) {
                mListView.setAdapter(new BalanceHistoryAdapter(result));
                mListView.setEmptyView(mEmptyView);
                mSwipeRefreshLayout.setRefreshing(false);
            }
        }
    }

    /**
     * Wraps one fetched list without copying it; row count, items and ids all come straight from
     * that list.
     */
    private class BalanceHistoryAdapter extends BaseAdapter {

        private List<FundBalanceTransaction> mFundBalanceTransactions;

        public BalanceHistoryAdapter(List<FundBalanceTransaction> fundBalanceTransactions) {
            mFundBalanceTransactions = fundBalanceTransactions;
        }

        @Override
        public int getCount() {
            return mFundBalanceTransactions.size();
        }

        @Override
        public Object getItem(int position) {
            return mFundBalanceTransactions.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is just the row position, so it is not stable across refreshes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Inflation and the view lookups happen only for new rows; recycled rows reuse the
            // ViewHolder stored in their tag.
            if (convertView == null) {
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.fund_balance_item_layout, parent, false);
                convertView = v;
                convertView.setTag(new ViewHolder(v));
            }

            FundBalanceTransaction item = mFundBalanceTransactions.get(position);
            ViewHolder vh = (ViewHolder) convertView.getTag();
            vh.dateText.setText(DATE_FORMAT_LONG.format(item.transactionDate));
            vh.typeText.setText(item.type.stringID);
            vh.orderText.setText(item.orderPaymentID);
            vh.transactionText.setText(item.transactionReference);
            // The amount is shown with two decimals and then the currency label, e.g. 1234.5
            // becomes "1234.50 " followed by that label.
            vh.amountText.setText(String.format("%.2f %s", item.totalAmount,
                    getString(R.string.currency_label)));

            return convertView;
        }

        /**
         * Caches the five text views of a row so getView does not call findViewById on every bind.
         */
        private class ViewHolder {
            private final TextView dateText;
            private final TextView typeText;
            private final TextView orderText;
            private final TextView transactionText;
            private final TextView amountText;

            public ViewHolder(View v) {
                dateText = (TextView) v.findViewById(R.id.date_text);
                typeText = (TextView) v.findViewById(R.id.type_text);
                orderText = (TextView) v.findViewById(R.id.order_no_text);
                transactionText = (TextView) v.findViewById(R.id.transaction_no_text);
                amountText = (TextView) v.findViewById(R.id.amount_text);
            }
        }
    }

}
