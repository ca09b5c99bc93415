/*
 * Prefills the title, hint and starting value from arguments set by newInstance. The result goes
 * out through the dismiss listener inherited from FillScreenDialogFragment, and then the dialog
 * dismisses itself. OK passes the text exactly as typed, untrimmed; Cancel passes an empty bundle
 * with the cancel flag set.
 */
package com.app.intelligent.snapsell.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.app.intelligent.snapsell.R;

/**
 * Full-screen dialog asking for one line of text. OK hands the text to the dismiss listener
 * under "ARG_VALUE"; Cancel reports a cancel.
 */
public class TextInputDialogFragment extends FillScreenDialogFragment {

    private static final String ARG_TITLE = "ARG_TITLE";
    private static final String ARG_HINT = "ARG_HINT";
    /**
     * One key serves two roles: the argument key for the starting value and the result key the
     * listener reads.
     */
    private static final String ARG_VALUE = "ARG_VALUE";

    public static TextInputDialogFragment newInstance(String title, String hint, String value) {
        TextInputDialogFragment fragment = new TextInputDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_HINT, hint);
        args.putString(ARG_VALUE, value);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        // The title goes on the dialog window, not into the inflated layout.
        getDialog().setTitle(args.getString(ARG_TITLE));
        View v = inflater.inflate(R.layout.fragment_text_input_dialog, container, false);
        final EditText input = (EditText) v.findViewById(R.id.input_text);
        input.setHint(args.getString(ARG_HINT));
        input.setText(args.getString(ARG_VALUE));

        ((Button) v.findViewById(R.id.ok_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle data = new Bundle();
                data.putString(ARG_VALUE, input.getText().toString());
                finish(false, data);
            }
        });
        ((Button) v.findViewById(R.id.cancel_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish(true, new Bundle());
            }
        });
        return v;
    }

    /**
     * Notifies any listener first, then dismisses in either case, so without a listener the dialog
     * still closes and only the result is lost.
     */
    private void finish(boolean cancel, Bundle data) {
        OnDismissListener listener = getOnDismissListener();
        if (listener != null) {
            listener.onDismissed(cancel, data);
        }
        dismiss();
    }
}
