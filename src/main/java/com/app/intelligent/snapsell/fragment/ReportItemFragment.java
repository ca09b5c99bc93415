/*
 * Lets the user report a product item, picking one reason from a fixed list. onCreate reads the
 * item and user IDs from the arguments, and the single-choice list shows the reasons through
 * ReportAdapter. Pressing submit with a reason checked starts ReportTask. The task shows a
 * blocking progress dialog and posts the item ID, user ID and reason text as a form. On success it
 * shows a toast and finishes the hosting activity; on failure it shows a toast and leaves the
 * screen open so the user can submit again.
 */
package com.app.intelligent.snapsell.fragment;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.app.intelligent.snapsell.R;
import com.app.intelligent.snapsell.misc.Utils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

public class ReportItemFragment extends BaseFragment {
    private String mItemID;
    private String mUserID;
    private ListView mListView;

    public static final String
            ARG_PRODUCT_ITEM_ID = "product_item_id",
            ARG_USER_ID = "user_id";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        mItemID = bundle.getString(ARG_PRODUCT_ITEM_ID);
        // Either ID is null if it is missing from the arguments; both are passed to the task
        // unchanged.
        mUserID = bundle.getString(ARG_USER_ID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_report_item, container, false);
        mListView = (ListView) v.findViewById(android.R.id.list);
        // Single-choice mode makes getCheckedItemPosition return the one selected row, or -1 when
        // nothing is selected.
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mListView.setAdapter(new ReportAdapter());

        Button submitButton = (Button) v.findViewById(R.id.submit_button);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no reason selected the click does nothing and shows no message.
                if (mListView.getCheckedItemPosition() != -1) {
                    // The reason sent is the localized text from getItem, not its resource ID, so
                    // the same reason arrives worded in the device's language.
                    String reportMessage = (String) mListView.getAdapter().getItem(mListView.getCheckedItemPosition());
                    new ReportTask(mItemID, mUserID, reportMessage).execute();
                }
            }
        });
        setTitle(R.string.report_item_title);
        return v;
    }

    private class ReportAdapter extends BaseAdapter {

        /**
         * Array order fixes both row order and the position-to-reason mapping; for example,
         * position 1 is the spam/scam reason.
         */
        private int[] mReportStringIDs = {
                R.string.report_item_dislike,
                R.string.report_item_spam_scam,
                R.string.report_item_inappropriate,
                R.string.report_item_prohibited,
                R.string.report_item_intellectual_property_violation,
                R.string.report_item_nudity_pornography
        };

        public ReportAdapter() {
        }

        @Override
        public int getCount() {
            return mReportStringIDs.length;
        }

        @Override
        public Object getItem(int position) {
            // Resolves the text through the fragment's getString, so the fragment must be
            // attached.
            return getString(mReportStringIDs[position]);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                View v = LayoutInflater.from(getActivity()).inflate(R.layout.report_item_layout, parent, false);
                convertView = v;
                // The holder is attached once per inflated row and reused when the row is
                // recycled.
                convertView.setTag(new ViewHolder(v));
            }
            String reportMessage = (String) getItem(position);
            ViewHolder vh = (ViewHolder) convertView.getTag();
            vh.primaryText.setText(reportMessage);
            return convertView;
        }

        private class ViewHolder {
            public final TextView primaryText;

            public ViewHolder(View v) {
                primaryText = (TextView) v.findViewById(R.id.primary_text);
            }
        }
    }

    private class ReportTask extends AsyncTask<Void, Void, Boolean> {
        private String mItemID;
        private String mUserID;
        private String mReason;
        /**
         * Created in onPreExecute on the UI thread and dismissed in onPostExecute.
         */
        private ProgressDialog mDialog;

        public ReportTask(String itemID, String userID, String reason) {
            mItemID = itemID;
            mUserID = userID;
            mReason = reason;
        }

        @Override
        protected void onPreExecute() {
            mDialog = new ProgressDialog(getActivity());
            // Non-cancelable, so the dialog stays up and blocks the screen until the task reports
            // back.
            mDialog.setCancelable(false);
            mDialog.setMessage(getString(R.string.report_item_reporting));
            mDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean success;

            try {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("itemID", mItemID));
                nameValuePairs.add(new BasicNameValuePair("userID", mUserID));
                nameValuePairs.add(new BasicNameValuePair("reason", mReason));
                HttpPost httpMethod = new HttpPost();
                // The form is encoded as UTF-8 so non-ASCII reason text is sent intact. This
                // constructor declares UnsupportedEncodingException, which is why the try block is
                // needed.
                httpMethod.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

                String url = String.format("%s%s", "https://www.shop.example/api/", "reportItem.php");
                String responseBody = Utils.getStringResponseFromUrl(url, httpMethod);

                // Any non-null response body counts as success; its contents are not inspected.
                success = responseBody != null;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                success = false;
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean status) {
            // getActivity() is null once the fragment is detached, so the dialog, the toast and
            // finish are handled only while it is attached.
            if (isAdded()) {
                if (mDialog.isShowing()) {
                    mDialog.dismiss();
                }
                if (status) {
                    Toast.makeText(getActivity(), getString(R.string.report_item_report_succeeded), Toast.LENGTH_SHORT).show();
                    // Closes the report screen after a successful report.
                    getActivity().finish();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.report_item_report_failed), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
