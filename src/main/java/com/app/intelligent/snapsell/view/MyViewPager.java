/*
 * Sets a ViewPager's height in one of two ways: from a width ratio read from the boundRatio XML
 * attribute, or, when no positive ratio is set, from the tallest child currently attached.
 */
package com.app.intelligent.snapsell.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.app.intelligent.snapsell.R;

public class MyViewPager extends ViewPager {
    private float mBoundRatio;

    public MyViewPager(Context context) {
        super(context);
        mBoundRatio = 0;
    }

    public MyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);

        mBoundRatio = 0f;

        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CustomAttribute, 0, 0);
        try {
            // A missing attribute leaves the ratio at 0, which selects the tallest-child mode.
            mBoundRatio = a.getFloat(R.styleable.CustomAttribute_boundRatio, 0f);
        } finally {
            a.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mBoundRatio > 0) {
            int w = MeasureSpec.getSize(widthMeasureSpec);
            // With a ratio, height is width times ratio, truncated: a 1080px width and a 0.75
            // ratio give 810px.
            int measureHeight = (int)(w * mBoundRatio);
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(measureHeight, MeasureSpec.EXACTLY));
            return;
        }

        // Find the height of the tallest child.
        int measureHeight = 0;
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            // Each child is measured at the pager's width with unbounded height, and its own top
            // and bottom padding are subtracted before comparing: a 500px child with 20px of
            // padding counts as 480px.
            child.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int padding = child.getPaddingTop() + child.getPaddingBottom();
            measureHeight = Math.max(measureHeight, child.getMeasuredHeight() - padding);
        }
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(measureHeight, MeasureSpec.EXACTLY));
    }

}
