/*
 * Creates a shop voucher, or edits the quantity of an existing one passed in the arguments.
 * Saripaar checks the three number fields when Add is tapped. Success lands in
 * onValidationSucceeded, which starts CreateVoucherTask or EditVoucherTask. Each task calls
 * VoucherProvider off the main thread behind a progress dialog, then sets RESULT_OK and finishes
 * the activity. In create mode, dates come from DatePickerFragment through setDate into mStart and
 * mEnd.
 */
package com.app.intelligent.snapsell.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.app.intelligent.snapsell.R;
import com.app.intelligent.snapsell.fragment.DatePickerFragment.DatePickerFragmentListener;
import com.app.intelligent.snapsell.fragment.DatePickerFragment.StartOrEnd;
import com.app.intelligent.snapsell.misc.Utils;
import com.app.intelligent.snapsell.model.Voucher;
import com.app.intelligent.snapsell.provider.VoucherProvider;
import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;
import com.mobsandgeeks.saripaar.annotation.Pattern;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class AddVoucherFragment extends BaseFragment implements Validator.ValidationListener {

    public static final String EXTRA_VOUCHER = "voucher";
    public static final String EXTRA_IS_EDIT_MODE = "isEditMode";
    public static final int REQUEST_CODE = 1234;

    /**
     * One to nine digits only, so the largest accepted value is 999999999, below Integer.MAX_VALUE
     * (2147483647). Signs and decimals fail with the whole-number message.
     */
    @NotEmpty @Pattern(regex = "\\d{1,9}", messageResId = R.string.vouchers_create_whole_number) private
    EditText mMinimumSpent, mDiscountRate, mQuantity;

    private TextView mStartDate, mEndDate;
    /**
     * Stay null until a date is picked. onValidationSucceeded refuses to create a voucher while
     * either is null.
     */
    private Calendar mStart, mEnd;
    private Voucher mVoucher;
    private boolean mIsEditMode;

    private Validator mValidator;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();

        // Edit mode needs both keys. The arguments bundle must exist, or containsKey throws.
        if (args.containsKey(EXTRA_IS_EDIT_MODE) && args.containsKey(EXTRA_VOUCHER)){
            mIsEditMode = args.getBoolean(EXTRA_IS_EDIT_MODE);
            mVoucher = (Voucher) args.getSerializable(EXTRA_VOUCHER);

            setTitle(R.string.vouchers_create_edit_title);
        }else{
            setTitle(R.string.vouchers_create_title);
        }

        // Built here so it is ready before any tap. It reads the annotated fields, which
        // onCreateView fills in.
        mValidator = new Validator(this);
        mValidator.setValidationListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_create_edit_voucher,
                container, false);

        mMinimumSpent = (EditText) rootView.findViewById(R.id.etMinimumSpent);
        mDiscountRate = (EditText) rootView.findViewById(R.id.etDiscountRate);
        mStartDate = (TextView) rootView.findViewById(R.id.tvStartDate);
        mEndDate = (TextView) rootView.findViewById(R.id.tvEndDate);
        mQuantity = (EditText) rootView.findViewById(R.id.etQuantity);

        View llStartDate = rootView.findViewById(R.id.llStartDate);
        View llEndDate = rootView.findViewById(R.id.llEndDate);

        Button btnAddVoucher = (Button) rootView.findViewById(R.id.btnAddVoucher);
        LinearLayout llAddVoucher = (LinearLayout) rootView.findViewById(R.id.llAddVoucher);

        // In create mode both date rows open a picker. In edit mode they get no listener, so the
        // dates cannot be changed.
        if (!mIsEditMode){
            llStartDate.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DatePickerFragment newFragment = new DatePickerFragment();
                        // The StartOrEnd passed here comes back in onDateSet, and setDate uses it
                        // to decide which field to fill.
                        newFragment.setListener(StartOrEnd.Start,
                                new DatePickerFragmentListener() {

                                    @Override
                                    public void onDateSet(Calendar c, StartOrEnd startOrEnd) {
                                        setDate(c, startOrEnd);
                                    }
                                });
                        newFragment.show(getActivity().getSupportFragmentManager(), "datePicker");
                    }
                });

            llEndDate.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DatePickerFragment newFragment = new DatePickerFragment();
                        newFragment.setListener(StartOrEnd.End,
                                new DatePickerFragmentListener() {

                                    @Override
                                    public void onDateSet(Calendar c, StartOrEnd startOrEnd) {
                                        setDate(c, startOrEnd);
                                    }
                                });
                        newFragment.show(getActivity().getSupportFragmentManager(), "datePicker");
                    }
                });

            btnAddVoucher.setOnClickListener(
            	new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    	// Validation reports back through onValidationSucceeded or
                    	// onValidationFailed. The keyboard is hidden right after.
                    	mValidator.validate();
                        Utils.hideKeyboard(getActivity());
                    }
                });
        }else{
            // The stored amounts are printed with no decimals, for example 50.0 becomes "50".
            // Because these fields are still annotated, they must pass the whole-number check even
            // while disabled.
            mMinimumSpent.setText(String.format("%.0f", mVoucher.minimumSpent));
            mMinimumSpent.setEnabled(false);

            mDiscountRate.setText(String.format("%.0f", mVoucher.discountRate));
            mDiscountRate.setEnabled(false);

            mEndDate.setText(Utils.formatDate(mVoucher.endDate));
            mStartDate.setText(Utils.formatDate(mVoucher.startDate));

            // Quantity is the only field left editable in edit mode.
            mQuantity.setText(String.valueOf(mVoucher.quantity));

            btnAddVoucher.setOnClickListener(
            	new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    	mValidator.validate();
                        Utils.hideKeyboard(getActivity());
                    }
                });
        }

        return rootView;
    }

    @Override
    public void onValidationSucceeded() {
        // Edit mode skips the date check because its dates are shown but never picked.
        if ((mEnd != null && mStart != null) || mIsEditMode){
            // @Pattern lets through only whole numbers that fit an int.
            int minSpent = Integer.valueOf(mMinimumSpent.getText().toString());
            int discountRate = Integer.valueOf(mDiscountRate.getText().toString());
            int quantity = Integer.valueOf(mQuantity.getText().toString());

            // Editing sends only the voucher id and the new quantity. The amounts and dates are
            // not sent.
            if (mIsEditMode){
                EditVoucherTask task = new EditVoucherTask(mVoucher.id, quantity);
                task.execute();
            }else{
                CreateVoucherTask task = new CreateVoucherTask(minSpent, discountRate,
                		mStart.getTime(), mEnd.getTime(), quantity);
                task.execute();
            }
        }else{
            // Reached only in create mode when a date is missing. It shows a one-button alert and
            // leaves the form as it is.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.vouchers_create_please_select_date);
            builder.setPositiveButton(R.string.ok,
                    new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }

            );
            builder.show();
        }
    }

    @Override
    public void onValidationFailed(List<ValidationError> errors) {
    	// EditTexts get an inline error, and any other view falls back to a toast. Each failed
    	// field is reported in turn.
    	for (ValidationError error : errors) {
            View view = error.getView();
            String message = error.getCollatedErrorMessage(getActivity());

            // Display error messages
            if (view instanceof EditText) {
                ((EditText) view).setError(message);
            } else {
                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Creates the voucher with the values validated at submit time. The Calendar dates were turned
     * into Date objects by the caller.
     */
    private class CreateVoucherTask extends AsyncTask<Void, Void, Void>{
        private int mMinSpent;
        private int mDiscountRate;
        private Date mStartDate;
        private Date mEndDate;
        private int mQuantity;

        private ProgressDialog mDialog;

        public CreateVoucherTask(int minSpent, int discountRate,
                                 Date startDate, Date endDate, int quantity){
            mMinSpent = minSpent;
            mDiscountRate = discountRate;
            mStartDate = startDate;
            mEndDate = endDate;
            mQuantity = quantity;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mDialog = new ProgressDialog(getActivity());
            mDialog.setMessage(getString(R.string.com_facebook_loading));
            // The dialog cannot be cancelled, so the form stays blocked until the provider call
            // returns.
            mDialog.setCancelable(false);
            mDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            VoucherProvider provider = new VoucherProvider();
            provider.createShopVoucher(mMinSpent, mDiscountRate,
                    mStartDate, mEndDate, mQuantity);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Nothing from the provider call is checked. Once it returns, the activity reports
            // RESULT_OK and closes.
            mDialog.dismiss();

            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        }
    }

    /**
     * Updates just the quantity of the voucher with the given id, then closes the activity the
     * same way CreateVoucherTask does.
     */
    private class EditVoucherTask extends AsyncTask<Void, Void, Void>{
        private int mQuantity;
        private String mVoucherId;

        private ProgressDialog mDialog;

        public EditVoucherTask(String voucherId, int quantity){
            mQuantity = quantity;
            mVoucherId = voucherId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mDialog = new ProgressDialog(getActivity());
            mDialog.setMessage(getString(R.string.com_facebook_loading));
            mDialog.setCancelable(false);
            mDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            VoucherProvider provider = new VoucherProvider();
            provider.editShopVoucher(mVoucherId, mQuantity);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            mDialog.dismiss();

            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        }
    }

    /**
     * Keeps the picked Calendar for submission and shows it formatted. The accent colour marks the
     * date as chosen.
     */
    private void setDate(Calendar c, StartOrEnd startOrEnd){
        switch (startOrEnd){
            case Start:
                mStart = c;
                mStartDate.setText(Utils.formatDate(c.getTime()));
                mStartDate.setTextColor(getResources().getColor(R.color.accentColor));
                break;
            case End:
                mEnd = c;
                mEndDate.setText(Utils.formatDate(c.getTime()));
                mEndDate.setTextColor(getResources().getColor(R.color.accentColor));
                break;
        }
    }
}
