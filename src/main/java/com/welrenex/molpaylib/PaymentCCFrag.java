/*
 * Shows a payer's stored cards so one can be charged again with only its CVV. The card list
 * arrives as JSON under the "cclist" argument, and the order details arrive in a nested "bundle"
 * argument. Each card becomes a masked label in a spinner, and the card whose token matches the
 * passed token is preselected. Picking a card fills the issuer, country, expiry and brand icon,
 * and records it as selectedCard. Pay sends that card and the CVV in the background and shows the
 * returned HTML in PaymentWebViewFrag. Add-card opens PaymentCCNoTokenFrag, and back either
 * finishes through the activity or pops the back stack.
 */
package com.welrenex.molpaylib;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentCCFrag extends Fragment {
	private LinearLayout li_addcc;
	private ScrollView scroll;
	private TextView txt_orderId, txt_bankName, txt_currency, txt_amt, txt_countryCode, txt_expdate;
	private Spinner edt_cardNo;
	private EditText edt_cvv;
	private ImageView cardType;
	private Button btn_pay, btn_back;
	/**
	 * Id of the container named "frag", resolved in onCreateView; both the add-card and
	 * payment-page transactions place their fragment there.
	 */
	int frag;
	View v;
	private String OrderId, Channel, Currency, cvv;
	private float Amount;
	/**
	 * Holds every stored card until pay is pressed, then is replaced by a one-element array with
	 * selectedCard, which is what PayNow serializes.
	 */
	private JSONArray jArray;
	/**
	 * Set only by the spinner's item listener.
	 */
	private JSONObject selectedCard;
	private Bundle extras;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		extras = getArguments().getBundle("bundle");
		String cardListJson = getArguments().getString("cclist");

		try {
			JSONObject jobj = new JSONObject(cardListJson);
			// The card list is expected as an object whose "result" array holds one card object
			// per stored card.
			jArray = jobj.getJSONArray("result");
		} catch (JSONException e1) {

			e1.printStackTrace();
		}
		if (extras != null) {
			OrderId = extras.getString("OrderId");
			Amount = extras.getFloat("Amount");
			Channel = extras.getString("Channel");
			Currency = extras.getString("Currency");
			
			// Token of the card to preselect in the spinner below.
			token = extras.getString("token");
		}
		try {
			// View and layout ids are fetched by name with the activity's package name rather than
			// through generated R constants.
			int id = JSONnString.getResourseIdByName(
					getActivity().getPackageName(), "layout", "payment_cc_");
			v = inflater.inflate(id, container, false);
			frag = JSONnString.getResourseIdByName(
					getActivity().getPackageName(), "id", "frag");
			int txtorderid = JSONnString.getResourseIdByName(
					getActivity().getPackageName(), "id", "txt_orderId");
			int txtbankName = JSONnString.getResourseIdByName(
					getActivity().getPackageName(), "id", "txt_bankName");
			int txtcurrency = JSONnString.getResourseIdByName(
					getActivity().getPackageName(), "id", "txt_currency");
			int txtamt = JSONnString.getResourseIdByName(
					getActivity().getPackageName(), "id", "txt_amt");
			int edtcardNo = JSONnString.getResourseIdByName(
					getActivity().getPackageName(), "id", "edt_cardNo");
			int cardTypeid = JSONnString.getResourseIdByName(
					getActivity().getPackageName(), "id", "img_cardType");
			int btnback = JSONnString.getResourseIdByName(
					getActivity().getPackageName(), "id", "btn_back");

			int txtcountryCode = JSONnString.getResourseIdByName(
					getActivity().getPackageName(), "id", "txt_countryCode");
			int txtexpdate = JSONnString.getResourseIdByName(
					getActivity().getPackageName(), "id", "txt_expdate");
			int btnpay = JSONnString.getResourseIdByName(getActivity()
					.getPackageName(), "id", "btn_pay");
			int edtcvv = JSONnString.getResourseIdByName(getActivity()
					.getPackageName(), "id", "edt_cvv");

			int liaddcc = JSONnString.getResourseIdByName(getActivity()
					.getPackageName(), "id", "li_addcc");


			int scr = JSONnString.getResourseIdByName(getActivity()
					.getPackageName(), "id", "scrollView1");


			txt_orderId = (TextView) v.findViewById(txtorderid);
			txt_bankName = (TextView) v.findViewById(txtbankName);
			txt_currency = (TextView) v.findViewById(txtcurrency);
			txt_amt = (TextView) v.findViewById(txtamt);
			edt_cardNo = (Spinner) v.findViewById(edtcardNo);

			cardType = (ImageView) v.findViewById(cardTypeid);
			btn_back = (Button) v.findViewById(btnback);

			scroll = (ScrollView) v.findViewById(scr);
			String amt;
			// IDR amounts go through toRupiahFormat and get a text size of 35; any other currency
			// uses printAmount.
			if(Currency.equals("IDR"))
			{
				amt = JSONnString.toRupiahFormat(String.valueOf(Amount), false);
				txt_amt.setTextSize(35);
				
			}else
				amt = JSONnString.printAmount(Amount);
				
			
			txt_amt.setText(amt + "");
			txt_countryCode = (TextView) v.findViewById(txtcountryCode);
			txt_expdate = (TextView) v.findViewById(txtexpdate);
			btn_pay = (Button) v.findViewById(btnpay);
			edt_cvv = (EditText) v.findViewById(edtcvv);

			li_addcc = (LinearLayout) v.findViewById(liaddcc);
		} catch (Exception e) {
		}

		txt_currency.setText(Currency);
		txt_orderId.setText(OrderId);

		try {
			List<String> list = new ArrayList<String>();
			// Spinner positions map one-to-one onto jArray indexes because labels are added in
			// array order, which onItemSelected relies on.
			for (int i = 0; i < jArray.length(); i++) {
				JSONObject card = jArray.getJSONObject(i);

				// If several cards match the token, the last match wins because the loop keeps
				// overwriting selected.
				if (card.getString("token").equals(token)) {
					selected = i;
				}

				cardBin = card.getString("bin");
				// Example: bin "411111" with bin4 "1234" gives "4111 11** **** 1234"; the bin
				// needs at least six characters.
				String first4 = cardBin.substring(0, 4);
				String second2 = cardBin.substring(4, 6);

				String maskedCardNumber = first4 + " " + second2 + "** **** "
						+ card.getString("bin4");

				list.add(maskedCardNumber);
			}

			int layoutlist = JSONnString.getResourseIdByName(
					getActivity().getPackageName(), "layout", "list_item");
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), layoutlist,
					list);

			// The closed spinner uses the host's "list_item" layout, while the open list uses the
			// platform dropdown row.
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			edt_cardNo.setAdapter(adapter);
			// If no stored card matches the token, selected stays 0 and the first card is chosen.
			// Choosing an item fills selectedCard, which the pay button then sends.
			edt_cardNo.setSelection(selected);
			edt_cardNo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int select, long id) {
					try {
						// select indexes jArray directly, using the order in which the labels were
						// built.
						selectedCard = jArray.getJSONObject(select);
						cardBin = selectedCard.getString("bin");
						txt_bankName.setText(selectedCard.getString("issuer_bank"));
						txt_countryCode.setText(selectedCard.getString("bank_country"));
						// expdate is read as YYMM and shown as MM/YY, so "2812" becomes "12/28".
						String yymm = selectedCard.getString("expdate");
						String yy = yymm.substring(0, 2);
						String mm = yymm.substring(2, 4);
						txt_expdate.setText(mm + "/" + yy);


						// The brand icon follows the bin's first digit: 4 shows visa, 5 shows
						// mastercard, and any other digit shows ccard.
						String firstDigit = cardBin.substring(0, 1);
						type = Integer.parseInt(firstDigit);

						int visa = 0, mastercard = 0, ccard = 0;

						// Each drawable id stays 0 if its lookup throws.
						try {
							visa = JSONnString.getResourseIdByName(
									getActivity().getPackageName(), "drawable", "visa");
							mastercard = JSONnString
									.getResourseIdByName(getActivity()
											.getPackageName(), "drawable",
											"mastercard");
							ccard = JSONnString.getResourseIdByName(getActivity()
									.getPackageName(), "drawable", "ccard");
						} catch (Exception e) {
						}

						if (type == 4) {
							cardType.setImageResource(visa);
						} else if (type == 5) {
							cardType.setImageResource(mastercard);
						} else {
							cardType.setImageResource(ccard);

						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {

				}
			});
		} catch (JSONException e1) {

			e1.printStackTrace();
		}
		btn_pay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				cvv = edt_cvv.getText().toString();
				// Only emptiness is checked; an empty CVV shows the error dialog and nothing is
				// sent.
				if (!cvv.equals("")) {
					// Narrowing jArray to the chosen card means PayNow posts just that card.
					jArray = new JSONArray();
					jArray.put(selectedCard);

					new PayNow().execute();
				}else{
					String errorText="Please input your cvv";
					errorDialog(errorText);
				}
			}
		});

		li_addcc.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// The new-card form is added on top of this fragment rather than replacing it, and
				// the back-stack entry lets back return here. It receives the order extras but not
				// the card list.
				PaymentCCNoTokenFrag paymentCCNoTokenFrag = new PaymentCCNoTokenFrag();
				FragmentTransaction transaction = getFragmentManager()
						.beginTransaction();

				Bundle bundle = new Bundle();
				bundle.putBundle("bundle", extras);
				paymentCCNoTokenFrag.setArguments(bundle);
				transaction.add(frag, paymentCCNoTokenFrag);

				transaction.addToBackStack(null);
				transaction.commit();

			}
		});

		btn_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// A "list_card" channel, compared without regard to case, hands control back to
				// WelreNexActivity with null data; other channels just return to the previous
				// fragment.
				if (Channel.equalsIgnoreCase("list_card")) {
					((WelreNexActivity) getActivity()).onFinishData(null);
				} else {
					getFragmentManager().popBackStack();
				}
			}
		});

		return v;
	}


	/**
	 * Runs JSONnString.paymentHttp off the main thread. HTMLResult carries the response from
	 * doInBackground to onPostExecute.
	 */
	private class PayNow extends AsyncTask<Void, Void, Boolean> {
		String HTMLResult;

		@Override
		protected Boolean doInBackground(Void... arg0) {

			HTMLResult = JSONnString.paymentHttp(extras, jArray.toString(), cvv);
			// Always true, so whether the page is shown depends only on isAdded.
			return true;

		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			// Once the user has left, there is no fragment manager to show the page in.
			if (result && isAdded()) {
				PaymentWebViewFrag webviewFrag = new PaymentWebViewFrag();
				FragmentTransaction transaction = getFragmentManager()
						.beginTransaction();

				Bundle bundle = new Bundle();
				bundle.putBundle("bundle", extras);

				bundle.putString("web", HTMLResult);

				webviewFrag.setArguments(bundle);

				// replace swaps this fragment out for the payment page, and addToBackStack lets
				// back bring it back.
				transaction.replace(frag, webviewFrag);

				transaction.addToBackStack(null);
				transaction.commit();
			}
		}

	}

	/**
	 * Default used when no extras are passed.
	 */
	String token ="";
	String cardBin;
	/**
	 * selected is the spinner index to preselect and starts at 0; type is the bin's first digit.
	 */
	int selected, type;
	
	/**
	 * Shows a cancelable dialog whose single Okay button only dismisses it.
	 */
	private void errorDialog(String ErrorText)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Error");
		builder.setMessage(""+ErrorText)
		.setCancelable(true)
		.setPositiveButton("Okay",new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int id) {

		dialog.dismiss();


		}
		});

		AlertDialog alert = builder.create();

		alert.show();
	}
}
