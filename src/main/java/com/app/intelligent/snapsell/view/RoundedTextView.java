/*
 * Styles itself in the constructor: a filled primaryColor GradientDrawable background, centred
 * text and opaque white text.
 */
package com.app.intelligent.snapsell.view;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.app.intelligent.snapsell.R;

/**
 * A small count badge: the text on a rounded, filled background.
 */
public class RoundedTextView extends TextView {

    public RoundedTextView(Context context) {
        this(context, null);
    }

    public RoundedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        GradientDrawable background = new GradientDrawable();
        background.setColor(getResources().getColor(R.color.primaryColor));
        // A radius of 100 px is at least half the height of any badge up to 200 px tall, so such
        // badges get fully round ends.
        background.setCornerRadius(100);
        setBackgroundDrawable(background);
        setGravity(Gravity.CENTER);
        setTextColor(0xFFFFFFFF);
    }
}
