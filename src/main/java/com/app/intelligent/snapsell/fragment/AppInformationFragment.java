/*
 * Shows the app's version name, a heading made of that version plus a details label, and a fixed
 * change-log line in a scrollable text view.
 */
package com.app.intelligent.snapsell.fragment;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.app.intelligent.snapsell.R;
import com.app.intelligent.snapsell.misc.Utils;

public class AppInformationFragment extends BaseFragment {

    public AppInformationFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        setTitle(R.string.version_title);

        View v = inflater.inflate(R.layout.fragment_app_information, container, false);
        TextView versionText = (TextView)v.findViewById(R.id.version_text);
        TextView changeLogTitleText = (TextView)v.findViewById(R.id.change_log_title_text);
        TextView changeLogText = (TextView)v.findViewById(R.id.change_log_text);

        // Lets the change-log text scroll inside its own view when it is taller than the view.
        changeLogText.setMovementMethod(new ScrollingMovementMethod());

        versionText.setText(Utils.getAppVersionName(getActivity()));
        // The heading is the version name, a space, then the localised details text.
        changeLogTitleText.setText(String.format("%s %s", Utils.getAppVersionName(getActivity()),
                getString(R.string.version_update_details)));

        changeLogText.setText("- Bugs fix and enhancement in chat");

        return v;
    }
}
