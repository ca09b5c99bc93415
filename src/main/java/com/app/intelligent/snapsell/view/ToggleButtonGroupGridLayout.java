/*
 * Keeps at most one RadioButton child checked through activeRadioButton. Each RadioButton added
 * gets this layout as its click listener. Clicking or checking one unchecks the one tracked
 * before; children of other types are only laid out.
 */
package com.app.intelligent.snapsell.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.RadioButton;

/**
 * Grid layout whose RadioButton children act as one single-choice group, like
 * ToggleButtonFlowLayout does on a flow layout.
 */
public class ToggleButtonGroupGridLayout extends GridLayout implements View.OnClickListener {

    private RadioButton activeRadioButton;

    public ToggleButtonGroupGridLayout(Context context) {
        super(context);
    }

    public ToggleButtonGroupGridLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // The other addView overloads and inflation reach this override too. A child that is
        // already checked when added takes the selection.
        super.addView(child, index, params);
        if (child instanceof RadioButton) {
            child.setOnClickListener(this);
            if (((RadioButton) child).isChecked()) {
                check((RadioButton) child);
            }
        }
    }

    @Override
    public void onClick(View v) {
        check((RadioButton) v);
    }

    public int getCheckedRadioButtonId() {
        // Returns -1 when nothing has been checked yet.
        return activeRadioButton != null ? activeRadioButton.getId() : -1;
    }

    /** Selects the RadioButton child with the given id; an unknown id changes nothing. */
    public void check(int id) {
        View v = findViewById(id);
        // The parent test ignores a deeper view with the same id, since findViewById also searches
        // grandchildren.
        if (v instanceof RadioButton && v.getParent() == this) {
            check((RadioButton) v);
        }
    }

    private void check(RadioButton rb) {
        if (activeRadioButton != null && activeRadioButton != rb) {
            activeRadioButton.setChecked(false);
        }
        rb.setChecked(true);
        activeRadioButton = rb;
    }
}
