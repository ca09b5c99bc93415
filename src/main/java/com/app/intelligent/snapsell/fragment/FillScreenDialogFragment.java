/*
 * Base dialog fragment that shows an empty LinearLayout in a dialog stretched to the full window
 * width and height. It also holds an OnDismissListener, which callers set and subclasses read
 * through getOnDismissListener.
 */
package com.app.intelligent.snapsell.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class FillScreenDialogFragment extends DialogFragment {
	private OnDismissListener mListener;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LinearLayout layout = new LinearLayout(getActivity());
			
		layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		Dialog dialog = new Dialog(getActivity());
		dialog.setContentView(layout);
		// The window itself is set to MATCH_PARENT so the dialog fills the screen instead of
		// wrapping its empty content.
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		return dialog;
	}
	
	public void setOnDismissListener(OnDismissListener listener) {
		mListener = listener;
	}
	
	protected OnDismissListener getOnDismissListener() {
		return mListener;
	}
	
	/**
	 * Receives whether the dialog was cancelled, plus a Bundle of results; FacebookLoginFragment
	 * reads ARG_VALUE from that bundle when cancel is false.
	 */
	public interface OnDismissListener {
		public void onDismissed(boolean cancel, Bundle bundleData);
	}
}
