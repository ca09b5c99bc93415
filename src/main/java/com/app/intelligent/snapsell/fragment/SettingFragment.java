/*
 * Builds the settings rows as string resource ids, choosing which ones by whether a user is signed
 * in, and shows their text in a plain ListView. A tap maps back to the same id, which picks either
 * a screen to launch or a log-out. One entries list drives both the labels and the click handling,
 * so positions line up between them. Signed-out users see only help and app information.
 */
package com.app.intelligent.snapsell.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.app.intelligent.snapsell.FragmentContainerActivity;
import com.app.intelligent.snapsell.R;
import com.app.intelligent.snapsell.SnapSellApplication;
import com.facebook.Session;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings: the account screens (for a signed-in user), help, feedback, app information and
 * logging out. Opened over the profile and login screens in their container.
 */
public class SettingFragment extends BaseFragment {

    /**
     * Sentinel for the log-out row, kept negative so it matches none of the string resource ids
     * stored beside it.
     */
    private static final int LOG_OUT = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setTitle(R.string.setting_title);
        View v = inflater.inflate(R.layout.fragment_setting, container, false);
        ListView listView = (ListView) v.findViewById(android.R.id.list);

        boolean signedIn = SnapSellApplication.instance().isLoggedIn();
        // Resource ids in display order. The click listener indexes this list by row position, so
        // it must stay parallel to names.
        final List<Integer> entries = new ArrayList<Integer>();
        if (signedIn) {
            entries.add(R.string.edit_profile_title);
            entries.add(R.string.change_password_title);
            entries.add(R.string.setting_address_book);
            entries.add(R.string.feedback_title);
        }
        entries.add(R.string.help_list_title);
        entries.add(R.string.version_title);
        if (signedIn) {
            entries.add(LOG_OUT);
        }
        List<String> names = new ArrayList<String>();
        for (int entry : entries) {
            // The log-out row carries the sentinel instead of an id, so its label is swapped in
            // here; every other entry is its own label.
            names.add(getString(entry == LOG_OUT ? R.string.setting_log_out : entry));
        }
        listView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int entry = entries.get(position);
                if (entry == LOG_OUT) {
                    logOut();
                } else {
                    FragmentContainerActivity.launch(getActivity(), screenFor(entry), null, null);
                }
            }
        });
        return v;
    }

    /**
     * Maps an entry id to its screen. An id matched by no branch, which here is only
     * version_title, falls through to AppInformationFragment. LOG_OUT never arrives here because
     * the click handler checks it first.
     */
    private static Class<? extends Fragment> screenFor(int entry) {
        if (entry == R.string.edit_profile_title) {
            return EditProfileFragment.class;
        } else if (entry == R.string.change_password_title) {
            return ChangePasswordFragment.class;
        } else if (entry == R.string.setting_address_book) {
            return ContactsFragment.class;
        } else if (entry == R.string.feedback_title) {
            return FeedbackFragment.class;
        } else if (entry == R.string.help_list_title) {
            return HelpListFragment.class;
        }
        return AppInformationFragment.class;
    }

    /**
     * Forgets the user and the Facebook session, then goes back to the screen underneath, which
     * shows the login gate for a signed-out user.
     */
    private void logOut() {
        // The user is cleared before the pop, so the screen underneath finds a signed-out state
        // when it shows again.
        SnapSellApplication.instance().setCurrentUser(null);
        Session session = Session.getActiveSession();
        if (session != null) {
            session.closeAndClearTokenInformation();
        }
        getFragmentManager().popBackStack();
    }
}
