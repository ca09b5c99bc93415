/*
 * Shows a list of help entries fetched as JSON over HTTP, with pull-to-refresh, and opens a tapped
 * entry in HelpViewerFragment. onCreateView wires the views and starts a FetchDataTask, which is
 * also started again by each refresh gesture. The task hides the empty view and shows the spinner,
 * then fetches and parses the entries off the main thread, then installs a fresh HelpListAdapter
 * on the main thread. A click reads the HelpItem back from the adapter and hands its title and
 * link to the viewer as arguments.
 */
package com.app.intelligent.snapsell.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import com.app.intelligent.snapsell.misc.Utils;
import com.app.intelligent.snapsell.model.HelpItem;
import com.app.intelligent.snapsell.view.MultiSwipeRefreshLayout;

import java.util.List;

import org.apache.http.client.methods.HttpGet;

public class HelpListFragment extends BaseFragment {

    private View mEmptyView;
    private ListView mListView;
    private MultiSwipeRefreshLayout mSwipeRefreshLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setTitle(R.string.help_list_title);
        View v = inflater.inflate(R.layout.fragment_listview_empty, container, false);
        mEmptyView = v.findViewById(android.R.id.empty);
        mListView = (ListView) v.findViewById(android.R.id.list);
        // The ListView shows mEmptyView in place of rows while it has no adapter or an empty one;
        // the fetch task detaches and reattaches it around each load.
        mListView.setEmptyView(mEmptyView);

        mSwipeRefreshLayout = (MultiSwipeRefreshLayout) v.findViewById(R.id.multi_swipe_refresh_layout);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                initiateRefresh();
            }
        });
        mSwipeRefreshLayout.setSwipeableChildren(android.R.id.list, android.R.id.empty);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taking the item from the adapter rather than a field means the entry matches
                // whichever list the latest successful fetch installed.
                HelpItem item = (HelpItem) parent.getAdapter().getItem(position);

                Fragment fragment = new HelpViewerFragment();
                Bundle bundle = new Bundle();
                bundle.putString(HelpViewerFragment.ARG_TITLE, item.title);
                bundle.putString(HelpViewerFragment.ARG_LINK, item.link);
                fragment.setArguments(bundle);

                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                // getId() is the container this fragment sits in, so the viewer goes into the same
                // slot. Adding and hiding, rather than replacing, keeps this list and its scroll
                // position alive. The back stack entry makes Back remove the viewer and show the
                // list again.
                transaction.add(getId(), fragment);
                transaction.addToBackStack(null);
                transaction.hide(HelpListFragment.this);
                transaction.commit();
            }
        });
        // The first load starts as soon as the view exists, with no swipe needed.
        initiateRefresh();
        return v;
    }

    private void initiateRefresh() {
        new FetchDataTask().execute();
    }

    private class FetchDataTask extends AsyncTask<Void, Void, List<HelpItem>> {

        @Override
        protected void onPreExecute() {
            // Detaching the empty view stops the "no items" view from showing while the spinner is
            // up; it is also made invisible, which keeps its layout space.
            mListView.setEmptyView(null);
            mSwipeRefreshLayout.setRefreshing(true);
            mEmptyView.setVisibility(View.INVISIBLE);
        }

        @Override
        protected List<HelpItem> doInBackground(Void... params) {
            HttpGet httpMethod = new HttpGet();
            String url = String.format("%s%s", "https://www.marketplace.example/app/", "help.php");
            String responseBody = Utils.getStringResponseFromUrl(url, httpMethod);
            // A null body turns into a null result, which onPostExecute treats as failure and
            // leaves the current adapter in place.
            return (responseBody != null) ? HelpItem.parseJsonString(responseBody) : null;
        }

        @Override
        protected void onPostExecute(List<HelpItem> items) {
            // The task can finish after the fragment is detached; the view updates are skipped in
            // that case.
            if (isAdded()) {
                mSwipeRefreshLayout.setRefreshing(false);
                // Reattaching lets the ListView decide again: with no adapter, or an empty list,
                // the empty view becomes visible.
                mListView.setEmptyView(mEmptyView);
                if (items != null) {
                    // Each successful load replaces the whole adapter, so a refresh never merges
                    // with older entries.
                    mListView.setAdapter(new HelpListAdapter(items));
                }
            }
        }

    }

    private class HelpListAdapter extends BaseAdapter {

        private List<HelpItem> mItems = null;

        public HelpListAdapter(List<HelpItem> items) {
            this.mItems = items;
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are only positions, so they change whenever the list is reloaded.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Only newly inflated rows get a ViewHolder; recycled rows reuse the one stored in
            // their tag, so findViewById runs once per row view.
            if (convertView == null) {
                View v = LayoutInflater.from(getActivity()).inflate(android.R.layout.simple_list_item_1, parent, false);
                convertView = v;
                convertView.setTag(new ViewHolder(v));
            }
            HelpItem item = mItems.get(position);

            ViewHolder vh = (ViewHolder) convertView.getTag();
            vh.titleText.setText(item.title);

            return convertView;
        }

        private class ViewHolder {

            final TextView titleText;

            public ViewHolder(View v) {
                // text1 is the single TextView in the platform layout simple_list_item_1.
                titleText = (TextView) v.findViewById(android.R.id.text1);
            }

        }

    }

}
