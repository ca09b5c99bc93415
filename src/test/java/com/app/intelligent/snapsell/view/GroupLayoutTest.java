/*
 * Lays out a FlowLayout of three fixed-size children in a 100-pixel width to find where the row
 * wraps. It also checks that ToggleButtonGroupGridLayout keeps at most one RadioButton checked,
 * whether the choice comes from check() or a click.
 */
package com.app.intelligent.snapsell.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The flow layout's row wrapping and the single choice of the sort grid. */
@RunWith(RobolectricTestRunner.class)
public class GroupLayoutTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void flowLayoutWrapsChildrenThatDoNotFitTheRow() {
        FlowLayout flow = new FlowLayout(context);
        for (int i = 0; i < 3; i++) {
            View chip = new View(context);
            // Each chip takes 40 + 5 = 45 px across. Two chips use 90 of the 100 px, and a third
            // would need 135, so it must start a new row.
            ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(40, 20);
            params.rightMargin = 5;
            flow.addView(chip, params);
        }
        flow.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // Children get positions only from layout, which must come after measure.
        flow.layout(0, 0, 100, flow.getMeasuredHeight());

        // There are two rows of 20 px and no vertical margins, so the height is 40.
        assertEquals(40, flow.getMeasuredHeight());
        // The second chip starts after the first chip's 40 px width and 5 px margin.
        assertEquals(45, flow.getChildAt(1).getLeft());
        assertEquals(0, flow.getChildAt(1).getTop());
        assertEquals(0, flow.getChildAt(2).getLeft());
        assertEquals(20, flow.getChildAt(2).getTop());
    }

    @Test
    public void sortGridKeepsOneChoice() {
        ToggleButtonGroupGridLayout grid = new ToggleButtonGroupGridLayout(context);
        RadioButton first = new RadioButton(context);
        first.setId(11);
        RadioButton second = new RadioButton(context);
        second.setId(12);
        grid.addView(first);
        grid.addView(second);
        // -1 means that nothing is checked yet.
        assertEquals(-1, grid.getCheckedRadioButtonId());

        grid.check(11);
        // A click on the second button after check(11) must move the choice and uncheck the first.
        second.performClick();

        assertEquals(12, grid.getCheckedRadioButtonId());
        assertFalse(first.isChecked());
        assertTrue(second.isChecked());
        // An id that no child has leaves the current choice at 12.
        grid.check(99);
        assertEquals(12, grid.getCheckedRadioButtonId());
    }
}
