/*
 * Arranges visible children in wrapping rows. onMeasure measures each child with its margins, then
 * runs arrange without placing anything to get the content size. onLayout runs the same arrange
 * again, this time placing children, so both passes break rows at the same children as long as the
 * width matches. The layout-params overrides make every child carry MarginLayoutParams, which
 * arrange casts to.
 */
package com.app.intelligent.snapsell.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out left to right, starting a new row when the next child would not fit the
 * width; each child's margins are kept around it.
 */
public class FlowLayout extends ViewGroup {

    public FlowLayout(Context context) {
        super(context);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // An UNSPECIFIED width gives no wrap limit, so all children fall in one row. Otherwise the
        // usable width is the spec size minus the horizontal padding.
        int maxWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
                : MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i).getVisibility() != GONE) {
                // Children must be measured before arrange reads their measured sizes. A used
                // width of 0 lets each child be as wide as the whole spec allows, whatever its row
                // neighbours take.
                measureChildWithMargins(getChildAt(i), widthMeasureSpec, 0, heightMeasureSpec, 0);
            }
        }
        int[] size = arrange(maxWidth, false);
        // resolveSize keeps the content size under an AT_MOST spec, up to its limit, and takes an
        // EXACTLY spec as given.
        setMeasuredDimension(
                resolveSize(size[0] + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(size[1] + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The width comes from the final bounds, so rows here break as in onMeasure only when the
        // parent granted the measured width.
        arrange(r - l - getPaddingLeft() - getPaddingRight(), true);
    }

    /**
     * Walks the measured children row by row within maxWidth, placing them when place is set;
     * returns the widest row's width and the total height.
     */
    private int[] arrange(int maxWidth, boolean place) {
        int x = 0, y = 0, rowHeight = 0, widest = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int w = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            int h = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
            // The x > 0 test puts a child wider than maxWidth on a row of its own, with no empty
            // row above it. Example: with maxWidth 100 and children 60 and 50 wide, the second
            // gives 60 + 50 = 110 > 100, so it starts a new row at y equal to the first row's
            // height.
            if (x > 0 && x + w > maxWidth) {
                y += rowHeight;
                x = 0;
                rowHeight = 0;
            }
            if (place) {
                // Bounds add the padding and only this child's left and top margins. The row
                // advance w carries both margins, so the right margin spaces out the next child.
                int left = getPaddingLeft() + x + lp.leftMargin;
                int top = getPaddingTop() + y + lp.topMargin;
                child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            }
            x += w;
            rowHeight = Math.max(rowHeight, h);
            // widest is taken after adding w, so it includes the right margin of each row's last
            // child.
            widest = Math.max(widest, x);
        }
        // The total height is the rows above plus the last row's height; with no visible children
        // the result is {0, 0}.
        return new int[]{widest, y + rowHeight};
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new MarginLayoutParams(p);
    }
}
