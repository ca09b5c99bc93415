/*
 * Fund withdrawal screen that tints the bank-account icon and opens BankAccountRegisterFragment
 * for a result from its register button. When a child activity returns RESULT_OK, it pops the top
 * entry of its activity's fragment back stack, if there is one.
 */
package com.app.intelligent.snapsell.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.app.intelligent.snapsell.FragmentContainerActivity;
import com.app.intelligent.snapsell.R;

public class FundWithdrawalFragment extends BaseFragment {
	/**
	 * Request code for the registration screen; onActivityResult does not compare it, so any
	 * RESULT_OK delivered to this fragment leads to the pop.
	 */
	private static final int REQ_BANK_ACC_REGISTER = 100;
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        setTitle(R.string.fund_withdrawal_title);
        View v = inflater.inflate(R.layout.fragment_fund_withdrawal, container,
                false);
        
        ImageView bankAccountIcon = (ImageView) v.findViewById(R.id.bank_account_icon);
        Button registerButton = (Button) v.findViewById(R.id.register_button);
        // The color is a packed ARGB int; SRC_ATOP paints it only over the icon's visible pixels
        // and leaves transparent areas clear.
        bankAccountIcon.setColorFilter(-14236471, PorterDuff.Mode.SRC_ATOP);
        
        registerButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				FragmentContainerActivity.launchForResult(FundWithdrawalFragment.this, 
						BankAccountRegisterFragment.class, 
						null, REQ_BANK_ACC_REGISTER);
			}
		});
        
        return v;
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent returnedIntent) {
        super.onActivityResult(requestCode, resultCode, returnedIntent);
        if (resultCode == Activity.RESULT_OK) {
        	FragmentManager fm = getActivity().getSupportFragmentManager();
            // Pops only when at least one entry exists; with a count of 0 the fragment manager is
            // left as it is.
            if (fm.getBackStackEntryCount() >= 1) {
            	fm.popBackStack();
            }
        }
    }
}
