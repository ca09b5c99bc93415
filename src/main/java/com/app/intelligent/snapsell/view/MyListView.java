package com.app.intelligent.snapsell.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * A ListView that grows to fit all its rows, for use inside a scrolling parent.
 */
public class MyListView extends ListView {
    // Constructor
    public MyListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyListView (Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Measure every item so the list takes the full height of its content.
        int totalHeight = 0;
        View view = null;
        int itemCount = getAdapter().getCount();
        // Rows are measured at the list's width, so text that wraps counts with all its lines.
        int rowWidthSpec = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? widthMeasureSpec
                : MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY);

        for (int i = 0; i < itemCount; i++) {
            // Every row is inflated fresh without recycling, so cost grows with the item count on
            // each measure.
            view = getAdapter().getView(i, null, this);
            view.measure(rowWidthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            totalHeight += view.getMeasuredHeight();
        }
        // Fixed extra pixels added below the last row.
        totalHeight += 50;

        int expandSpec = MeasureSpec.makeMeasureSpec(totalHeight, MeasureSpec.EXACTLY);

        // EXACTLY forces the summed height, so the list itself never scrolls.
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
