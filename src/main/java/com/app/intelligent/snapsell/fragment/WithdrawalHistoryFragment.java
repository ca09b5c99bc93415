/*
 * Shows the current user's withdrawal transactions between a start and an end date, defaulting to
 * the month up to now. Two buttons open date pickers that replace mStartDate or mEndDate, clamping
 * so the start never passes the end, then call initiateRefresh; pull-to-refresh and view creation
 * call it too. initiateRefresh starts a FetchTask holding its own copy of the range. That task
 * requests the history over HTTP GET, parses the JSON reply and gives the ListView a new
 * WithdrawalHistoryAdapter. The empty view is detached while loading and reattached when results
 * arrive.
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
import com.app.intelligent.snapsell.model.SnapSellUser;
import com.app.intelligent.snapsell.model.WithdrawalTransaction;
import com.app.intelligent.snapsell.view.MultiSwipeRefreshLayout;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.client.methods.HttpGet;

public class WithdrawalHistoryFragment extends BaseFragment
{

    /**
     * The pickers replace these dates and never mutate them, and both onDateSet handlers keep the
     * start not after the end.
     */
    private Date mStartDate;
    private Date mEndDate;
    private View mEmptyView;
    private MultiSwipeRefreshLayout mSwipeRefreshLayout;
    private ListView mListView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_balance_history, container, false);
        // Default range: the start is the same moment one calendar month back and the end is now,
        // both with the current time of day, which FetchTask drops when it formats them.
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        cal.add(Calendar.MONTH, -1);
        mEndDate = new Date();
        mStartDate = cal.getTime();
        mSwipeRefreshLayout = (MultiSwipeRefreshLayout) v.findViewById(R.id.multi_swipe_refresh_layout);
        mEmptyView = v.findViewById(android.R.id.empty);
        mListView = (ListView) v.findViewById(android.R.id.list);
        mListView.setEmptyView(mEmptyView);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                initiateRefresh();
            }
        });
        // The list and the empty view are both swipeable children, so a pull refreshes whether
        // rows or the empty message are on screen.
        mSwipeRefreshLayout.setSwipeableChildren(android.R.id.list, android.R.id.empty);


        final Button fromDateButton = (Button) v.findViewById(R.id.fromDateButton);
        final Button toDateButton = (Button) v.findViewById(R.id.toDateButton);
        fromDateButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                // The dialog opens on the current start date.
                Calendar cal = Calendar.getInstance();
                cal.setTime(mStartDate);
                DatePickerDialog dialog = new DatePickerDialog(getActivity()
                        , new DatePickerDialog.OnDateSetListener()
                {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
                    {
                        // The Calendar starts from the current moment and only year, month and day
                        // are replaced, so the picked date carries the current time of day.
                        Calendar cal = Calendar.getInstance();
                        cal.set(Calendar.YEAR, year);
                        cal.set(Calendar.MONTH, monthOfYear);
                        cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        Date date = cal.getTime();
                        // A start picked after the end is set equal to the end, giving a one-day
                        // range; e.g. with the end on the 10th, picking the 12th sets the start to
                        // the 10th. Picking the end's own day also lands here, because its time of
                        // day is now, later than mEndDate's, and the result is still that day.
                        if (date.compareTo(mEndDate) > 0)
                        {
                            mStartDate = mEndDate;
                        }
                        else
                        {
                            mStartDate = date;
                        }
                        // The button shows the clamped value, which may differ from the picked
                        // one.
                        fromDateButton.setText(DATE_FORMAT_SHORT.format(mStartDate));
                        initiateRefresh();
                    }
                }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
                dialog.show();
            }
        });

        toDateButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(mEndDate);
                DatePickerDialog dialog = new DatePickerDialog(getActivity()
                        , new DatePickerDialog.OnDateSetListener()
                {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
                    {
                        Calendar cal = Calendar.getInstance();
                        cal.set(Calendar.YEAR, year);
                        cal.set(Calendar.MONTH, monthOfYear);
                        cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        Date date = cal.getTime();
                        // Mirrors the start picker: an end picked before the start is raised to
                        // the start, so the range is never inverted.
                        if (date.compareTo(mStartDate) < 0)
                        {
                            mEndDate = mStartDate;
                        }
                        else
                        {
                            mEndDate = date;
                        }
                        toDateButton.setText(DATE_FORMAT_SHORT.format(mEndDate));
                        initiateRefresh();
                    }
                }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
                dialog.show();
            }
        });

        // Labels are first filled from the default range; later they change only in the onDateSet
        // handlers.
        fromDateButton.setText(DATE_FORMAT_SHORT.format(mStartDate));
        toDateButton.setText(DATE_FORMAT_SHORT.format(mEndDate));

        initiateRefresh();
        setTitle(R.string.fund_balance_withdrawal_history_title);
        return v;
    }

    private void initiateRefresh() {
        // With no signed-in user nothing is fetched, and the spinner and list are left as they
        // were.
        SnapSellUser user = SnapSellApplication.instance().getCurrentUser();
        if(user != null)
        {
            new FetchTask(user.id, mStartDate, mEndDate).execute();
        }
    }

    /**
     * LONG formats each row's creation date with the full month name; SHORT formats the button
     * labels with the abbreviated month name.
     */
    private SimpleDateFormat DATE_FORMAT_LONG = new SimpleDateFormat("d MMMM yyyy");
    private SimpleDateFormat DATE_FORMAT_SHORT = new SimpleDateFormat("d MMM yyyy");

    /**
     * Captures the user id and range at construction, so later picker changes cannot alter a
     * request already running; its mStartDate and mEndDate shadow the fragment's fields.
     */
    private class FetchTask extends AsyncTask<Void, Void, List<WithdrawalTransaction>>
    {
        private String mUserID;
        private Date mStartDate;
        private Date mEndDate;
        /**
         * Digits and % are not SimpleDateFormat pattern letters, so they are copied literally. %20
         * is a percent-encoded space, so the start is sent as the date plus 00:00:00 and the end
         * as the date plus 23:59:59, which includes the whole end day.
         */
        private SimpleDateFormat START_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd%2000:00:00");
        private SimpleDateFormat END_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd%2023:59:59");

        public FetchTask(String userID, Date startDate, Date endDate)
        {
            mUserID = userID;
            mStartDate = startDate;
            mEndDate = endDate;
        }

        @Override
        protected void onPreExecute()
        {
            // The empty view is detached and hidden while loading, so the no-results message does
            // not show before data arrives; onPostExecute reattaches it.
            mListView.setEmptyView(null);
            mSwipeRefreshLayout.setRefreshing(true);
            mEmptyView.setVisibility(View.INVISIBLE);
        }

        @Override
        protected List<WithdrawalTransaction> doInBackground(Void... params)
        {
            String startDateString = START_DATE_FORMAT.format(mStartDate);
            String endDateString = END_DATE_FORMAT.format(mEndDate);
            HttpGet httpMethod = new HttpGet();
            // The date strings already carry their percent-encoded space, so they go into the
            // query unchanged beside the user id.
            String url = String.format("%s%s?userID=%s&startDate=%s&endDate=%s"
                    , "https://www.marketplace.example/api/"
                    , "withdrawalHistoryGet.php"
                    , mUserID
                    , startDateString
                    , endDateString
            );
            // The body returned by Utils.getStringResponseFromUrl for this URL and HttpGet is
            // parsed by WithdrawalTransaction.parseJsonString into the returned list.
            String responseBody = Utils.getStringResponseFromUrl(url, httpMethod);
            List<WithdrawalTransaction> items = WithdrawalTransaction.parseJsonString(responseBody);
            return items;
        }

        @Override
        protected void onPostExecute(List<WithdrawalTransaction> result)
        {
            if (!isAdded())
            {
                //fragment is detached from activity.
                return;
            }
            // A fresh adapter replaces the old one on every load instead of updating it; when the
            // list is empty, the reattached empty view becomes visible.
            mListView.setEmptyView(mEmptyView);
            mListView.setAdapter(new WithdrawalHistoryAdapter(result));
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Adapts the fetched list for the ListView, keeping the reference passed in rather than a
     * copy.
     */
    private class WithdrawalHistoryAdapter extends BaseAdapter
    {

        private List<WithdrawalTransaction> mWithdrawalTransactions;

        public WithdrawalHistoryAdapter(List<WithdrawalTransaction> withdrawalTransactions)
        {
            mWithdrawalTransactions = withdrawalTransactions;
        }

        @Override
        public int getCount()
        {
            return mWithdrawalTransactions.size();

        }

        @Override
        public Object getItem(int position)
        {
            return mWithdrawalTransactions.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // Positions serve as ids, so an id matches the same row only until the next load
            // replaces the adapter.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A row is inflated only when the ListView offers no recycled view; the ViewHolder
            // stored in the tag saves the findViewById lookups on reuse.
            if (convertView == null)
            {
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.fund_widthdrawal_history_item_layout, parent, false);
                convertView = v;
                convertView.setTag(new ViewHolder(v));
            }
            //bind data.
            WithdrawalTransaction item = mWithdrawalTransactions.get(position);
            ViewHolder vh = (ViewHolder) convertView.getTag();
            vh.dateText.setText(DATE_FORMAT_LONG.format(item.createdDate));
            vh.bankText.setText(item.bankAccountDic.bankName);
            vh.accountNumberText.setText(item.bankAccountDic.accountNumber);
            vh.holderNameText.setText(item.bankAccountDic.accountName);
            vh.statusText.setText(item.getStatusResId());

            // Two decimals and then the currency label; e.g. an amount of 1500.5 shows as 1500.50
            // followed by the label. String.format uses the default locale, so the decimal
            // separator follows it.
            vh.amountText.setText(String.format("%.2f %s", item.amount, getString(R.string.currency_label)));
            return convertView;
        }


        /**
         * Holds the six TextViews of one row, looked up once when the row is inflated.
         */
        private class ViewHolder
        {
            private final TextView dateText;
            private final TextView bankText;
            private final TextView accountNumberText;
            private final TextView holderNameText;
            private final TextView amountText;
            private final TextView statusText;

            public ViewHolder(View v)
            {
                dateText = (TextView) v.findViewById(R.id.date_text);
                bankText = (TextView) v.findViewById(R.id.tvBank);
                accountNumberText = (TextView) v.findViewById(R.id.tvAccountNumber);
                holderNameText = (TextView) v.findViewById(R.id.tvHolderName);
                amountText = (TextView) v.findViewById(R.id.amount_text);
                statusText = (TextView) v.findViewById(R.id.tvStatus);
            }
        }
    }
}
