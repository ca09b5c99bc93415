/*
 * Reports its vertical scroll offset and the start and end of touches to a single Callbacks
 * object; with none set it acts as a plain ScrollView. A down is caught in onInterceptTouchEvent,
 * which sees it even when a child goes on to handle the touch. Up and cancel are reported only
 * when they reach this view's own onTouchEvent.
 */
package com.app.intelligent.snapsell.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * A ScrollView that tells its callbacks where it scrolled to and when a touch starts and ends.
 */
public class ObservableScrollView extends ScrollView {

    public interface Callbacks {
        void onScrollChanged(int scrollY);
        void onDownMotionEvent();
        void onUpOrCancelMotionEvent();
    }

    private Callbacks mCallbacks;

    public ObservableScrollView(Context context) {
        super(context);
    }

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCallbacks(Callbacks callbacks) {
        mCallbacks = callbacks;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mCallbacks != null) {
            // Only the new vertical offset t is passed on; the horizontal and old offsets are
            // dropped.
            mCallbacks.onScrollChanged(t);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (mCallbacks != null && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mCallbacks.onDownMotionEvent();
        }
        // The callback runs before super, whatever super decides about intercepting.
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mCallbacks != null) {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                mCallbacks.onUpOrCancelMotionEvent();
            }
        }
        return super.onTouchEvent(event);
    }
}
