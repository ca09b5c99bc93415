/*
 * Shows one help page in a WebView, with the screen title and page URL taken from the fragment's
 * arguments, which HelpListFragment fills in before showing it.
 */
package com.app.intelligent.snapsell.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.app.intelligent.snapsell.R;

public class HelpViewerFragment extends BaseFragment {

    /**
     * Argument keys that callers must set before the fragment is created; both are read
     * unconditionally in onCreateView.
     */
    public static final String ARG_TITLE = "arg_title";
    public static final String ARG_LINK = "arg_link";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The arguments Bundle must have been set; without it this line fails on a null bundle.
        Bundle bundle = getArguments();
        String title = bundle.getString(ARG_TITLE);
        String link = bundle.getString(ARG_LINK);

        setTitle(title);
        View v = inflater.inflate(R.layout.fragment_help_viewer, container, false);
        WebView webView = (WebView) v.findViewById(R.id.webview);
        webView.loadUrl(link);

        return v;
    }

}
