package com.welrenex.molpaylib;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

/**
 * The library's host screen. The launch extras name the order ("OrderId", "Amount" as a float,
 * "Currency") and the channel: "list_card" shows the stored cards, "add_card" the new-card form,
 * and a bank channel takes the buyer straight to the gateway's page for that bank. The result
 * comes back through onFinishData.
 */
public class WelreNexActivity extends FragmentActivity {

	private int frag;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Layout and ids are found by name in the host app; a name that can't be found gives 0.
		setContentView(JSONnString.getResourseIdByName(getPackageName(), "layout", "welrenex_main"));
		frag = JSONnString.getResourseIdByName(getPackageName(), "id", "frag");
		// After recreation the fragment manager restores the fragment that was shown, so a second
		// request and fragment must not start.
		if (savedInstanceState != null) {
			return;
		}
		Bundle extras = getIntent().getExtras();
		// The launch intent must carry extras.
		String channel = extras.getString("Channel");
		Bundle args = new Bundle();
		args.putBundle("bundle", extras);
		// Channels are compared ignoring case. Any other value, null included, is treated as a
		// bank channel.
		if ("list_card".equalsIgnoreCase(channel)) {
			new OpenStoredCards(args).execute();
		} else if ("add_card".equalsIgnoreCase(channel)) {
			show(new PaymentCCNoTokenFrag(), args);
		} else {
			new OpenBankPage(extras).execute();
		}
	}

	private void show(Fragment fragment, Bundle args) {
		fragment.setArguments(args);
		getSupportFragmentManager().beginTransaction().replace(frag, fragment).commit();
	}

	/** Asks the gateway for the merchant's stored cards, then shows them to pick one. */
	private class OpenStoredCards extends AsyncTask<Void, Void, String> {
		private final Bundle mArgs;

		OpenStoredCards(Bundle args) {
			mArgs = args;
		}

		@Override
		protected String doInBackground(Void... params) {
			return JSONnString.storedCards();
		}

		@Override
		protected void onPostExecute(String cards) {
			// The request can return after the screen has started finishing; in that case nothing
			// is shown.
			if (!isFinishing()) {
				mArgs.putString("cclist", cards);
				show(new PaymentCCFrag(), mArgs);
			}
		}
	}

	/** Asks the gateway for the bank's page, showing progress meanwhile. */
	private class OpenBankPage extends AsyncTask<Void, Void, String> {
		private final Bundle mExtras;
		private final View mProgress;

		OpenBankPage(Bundle extras) {
			mExtras = extras;
			// The progress view is looked up on the UI thread when the task is created, before it
			// runs.
			mProgress = findViewById(JSONnString.getResourseIdByName(getPackageName(), "id", "pgBar"));
		}

		@Override
		protected void onPreExecute() {
			mProgress.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(Void... params) {
			// A bank payment sends no cards ("[]") and an empty CVV.
			return JSONnString.paymentHttp(mExtras, "[]", "");
		}

		@Override
		protected void onPostExecute(String html) {
			// Progress is hidden even when the screen is finishing.
			mProgress.setVisibility(View.GONE);
			if (!isFinishing()) {
				Bundle args = new Bundle();
				args.putBundle("bundle", mExtras);
				args.putString("web", html);
				show(new PaymentWebViewFrag(), args);
			}
		}
	}

	/**
	 * Ends the payment: a result bundle goes back to the caller under "bundle" with RESULT_OK;
	 * null (the buyer went back) cancels.
	 */
	public void onFinishData(Bundle data) {
		if (data == null) {
			setResult(Activity.RESULT_CANCELED);
		} else {
			// Callers read the result from the "bundle" extra using the MerchantInfo keys.
			setResult(Activity.RESULT_OK, new Intent().putExtra("bundle", data));
		}
		finish();
	}

	@Override
	public void onBackPressed() {
		// Back always cancels, even while the gateway's page is open; the WebView's history is not
		// used.
		onFinishData(null);
	}
}
