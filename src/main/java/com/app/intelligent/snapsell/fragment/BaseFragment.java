/*
 * Installs a toolbar from the fragment's own layout as the hosting AppCompatActivity's action bar
 * and keeps a title that may be set before that toolbar exists. setTitle stores the title and
 * applies it once mActivity is known, onActivityCreated links the toolbar and reapplies the stored
 * title, and onHiddenChanged reinstalls the toolbar when the fragment is shown again.
 */
package com.app.intelligent.snapsell.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.app.intelligent.snapsell.R;

public class BaseFragment extends Fragment {
    /**
     * Set only when the layout contains a toolbar, so without one setTitle just stores the title.
     */
    private AppCompatActivity mActivity;
    private Toolbar mToolbar;
    private String   mTitle;

    public void setTitle(int stringID) {
        mTitle = getString(stringID);
        setTitle(mTitle);
    }

    public void setTitle(String title) {
        if(mActivity != null && mActivity.getSupportActionBar() != null) {
            mActivity.getSupportActionBar().setTitle(title);
        }
        mTitle = title;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Relies on onCreateView having returned a view, since the toolbar is looked up in the
        // fragment's own layout.
        mToolbar = (Toolbar) getView().findViewById(R.id.toolbar);

        if(mToolbar != null) {
            Activity activity = getActivity();

            try {
                mActivity = (AppCompatActivity) activity;
                mActivity.setSupportActionBar(mToolbar);

                // Only set the title after linking the toolbar
                if(mTitle !=  null) {
                    setTitle(mTitle);
                }
            } catch (ClassCastException e) {
                // A failed cast is rethrown with a message naming the activity.
                throw new ClassCastException(activity.toString() + " must extends ActionBarActivity");
            }
        }
    }

    @Override
    public void onHiddenChanged(boolean isHidden) {
        super.onHiddenChanged(isHidden);

        // Showing the fragment again makes its toolbar the action bar once more.
        if(!isHidden && mToolbar != null) {
            mActivity.setSupportActionBar(mToolbar);
        }
    }

    public Toolbar getToolbar() {
        return mToolbar;
    }
}
