package com.app.intelligent.snapsell.view;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;

/**
 * Pull-to-refresh over several children: the pull only starts when none of the named children
 * that are shown can still scroll up.
 */
public class MultiSwipeRefreshLayout extends SwipeRefreshLayout {

    private View[] mSwipeableChildren;

    public MultiSwipeRefreshLayout(Context context) {
        super(context);
    }

    public MultiSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The ids of the children (found under this layout) whose scrolling the pull respects. */
    public void setSwipeableChildren(final int... ids) {
        // Views are looked up once, here, so call this after the children exist. An id that isn't
        // found leaves a null entry, which canChildScrollUp skips.
        mSwipeableChildren = new View[ids.length];
        for (int i = 0; i < ids.length; i++) {
            mSwipeableChildren[i] = findViewById(ids[i]);
        }
    }

    @Override
    public boolean canChildScrollUp() {
        // With no named children, the layout's own default check applies.
        if (mSwipeableChildren == null || mSwipeableChildren.length == 0) {
            return super.canChildScrollUp();
        }
        for (View view : mSwipeableChildren) {
            // Direction -1 asks whether the view can still scroll toward its top. Children that
            // aren't shown never block the pull.
            if (view != null && view.isShown() && ViewCompat.canScrollVertically(view, -1)) {
                return true;
            }
        }
        return false;
    }
}
