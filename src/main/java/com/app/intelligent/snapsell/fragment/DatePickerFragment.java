package com.app.intelligent.snapsell.fragment;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import java.util.Calendar;

/**
 * Date picker dialog, opened on today, for the start or the end of a range; the chosen day goes
 * to the listener with which end it was for.
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    /**
     * Start and End say which end of the range the chosen day is for; they are handed back
     * unchanged to the listener.
     */
    public enum StartOrEnd {
        Start,
        End
    }

    public interface DatePickerFragmentListener {
        void onDateSet(Calendar c, StartOrEnd startOrEnd);
    }

    private StartOrEnd mStartOrEnd;
    private DatePickerFragmentListener mListener;

    public void setListener(StartOrEnd startOrEnd, DatePickerFragmentListener listener) {
        mStartOrEnd = startOrEnd;
        mListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar c = Calendar.getInstance();
        return new DatePickerDialog(getActivity(), this, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        if (mListener != null) {
            Calendar c = Calendar.getInstance();
            // The month is zero-based on both sides and goes straight in. The hour and minute stay
            // those of the moment the day was picked.
            c.set(year, month, day);
            mListener.onDateSet(c, mStartOrEnd);
        }
    }
}
