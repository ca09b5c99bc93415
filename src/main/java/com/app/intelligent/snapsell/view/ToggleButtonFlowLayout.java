/*
 * Turns the RadioButton children of a flow layout into a single-choice group by tracking one
 * active button. Both addView overrides attach this layout as the click listener of each
 * RadioButton child. A click or check(id) unchecks the previous button and checks the new one, and
 * only clicks notify the listener.
 */
package com.app.intelligent.snapsell.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

public class ToggleButtonFlowLayout extends FlowLayout implements View.OnClickListener {

    /**
     * Null until the first check, in which case getCheckedRadioButtonId returns -1.
     */
    private RadioButton activeRadioButton;
    private OnSelectionChangedListener mListener;

    public interface OnSelectionChangedListener {
        void onSelectionChanged(int selectedRBId, String selectedOption);
    }


    public ToggleButtonFlowLayout(Context context) {
        super(context);
    }

    public ToggleButtonFlowLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public void onClick(View v) {
        // Clicking the already active button keeps it checked and still notifies the listener.
        RadioButton rb = (RadioButton) v;
        check(rb);
        if (mListener != null) {
            mListener.onSelectionChanged(getCheckedRadioButtonId(), rb.getText().toString());
        }
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        // Hooked after the super call, so the child is already attached when its listener is set.
        setChildrenOnClickListener(child);
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        super.addView(child, params);
        setChildrenOnClickListener(child);
    }

    private void setChildrenOnClickListener(View v) {
        if (v instanceof RadioButton) {
            v.setOnClickListener(this);
        }
    }

    public int getCheckedRadioButtonId() {
        return activeRadioButton != null ? activeRadioButton.getId() : -1;
    }

    /**
     * Checks the first RadioButton child with a matching id, does nothing if none matches, and
     * never notifies the listener.
     */
    public void check(int id) {
        final int ei = getChildCount();
        for (int i = 0; i < ei; ++i) {
            View v = getChildAt(i);
            if (v instanceof RadioButton) {
                if (v.getId() == id) {
                    check((RadioButton) v);
                    break;
                }

            }
        }
    }

    private void check(RadioButton rb) {
        if (activeRadioButton != null) {
            // If rb is already active it is unchecked here and rechecked on the next line.
            activeRadioButton.setChecked(false);
        }
        rb.setChecked(true);
        activeRadioButton = rb;
    }

    public void setOnSelectionChangedListener(OnSelectionChangedListener listener) {
        mListener = listener;
    }
}
