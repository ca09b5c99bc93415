/*
 * A stepper control: decrease and increase buttons around a text field showing an integer kept
 * between a minimum and maximum, 0 and 100 by default. Every change goes through setValue, which
 * clamps and redraws; only button clicks notify the listener.
 */
package com.app.intelligent.snapsell.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.intelligent.snapsell.R;

public class NumberPicker extends LinearLayout {

    public interface OnValueChangeListener {
        void onValueChange(NumberPicker picker, int value);
    }

    private TextView mNumberTextView;
    private int mMinValue;
    private int mMaxValue;
    private int mCurrentValue;

    private OnValueChangeListener mListener;

    public NumberPicker(Context context) {
        super(context);
        mMinValue = 0;
        mMaxValue = 100;
        mCurrentValue = 0;
        init();
    }

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMinValue = 0;
        mMaxValue = 100;
        mCurrentValue = 0;
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.number_picker_layout, this, true);

        ImageButton decreaseButton = (ImageButton)findViewById(R.id.decrease_btn);
        ImageButton increaseButton = (ImageButton)findViewById(R.id.increase_btn);
        mNumberTextView = (TextView)findViewById(R.id.number_textview);
        // The text view must be found before this first setValue call, which writes the starting
        // value into it.
        setValue(mCurrentValue);

        decreaseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setValue(getValue() - 1);
                // The listener is called on every click, even when the value was already at a
                // bound and clamping left it unchanged.
                if (mListener != null)
                    mListener.onValueChange(NumberPicker.this, getValue());
            }
        });
        increaseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setValue(getValue() + 1);
                if (mListener != null)
                    mListener.onValueChange(NumberPicker.this, getValue());
            }
        });
    }

    public void setValue(int value) {
        // Clamps into the range: with 0 and 100, 105 becomes 100 and -3 becomes 0. If the minimum
        // exceeds the maximum, the result is always the minimum.
        mCurrentValue = Math.max(mMinValue, Math.min(value, mMaxValue));
        mNumberTextView.setText(""+mCurrentValue);
    }

    public int getValue() {
        return mCurrentValue;
    }

    public void setMaxValue(int value) {
        mMaxValue = value;
        // Re-clamping keeps the current value inside the range when a bound moves past it, so
        // lowering the maximum to 10 turns 50 into 10, without notifying the listener.
        setValue(mCurrentValue);
    }

    public void setMinValue(int value) {
        mMinValue = value;
        setValue(mCurrentValue);
    }

    public int getMaxValue() {
        return mMaxValue;
    }

    public int getMinValue() {
        return mMinValue;
    }

    public void setOnValueChangeListener(NumberPicker.OnValueChangeListener listener) {
        mListener = listener;
    }
}
