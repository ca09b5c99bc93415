/*
 * Shows a card payment form for an order whose id, channel, amount and currency come from the host
 * activity's intent extras, checks what the user enters, and then starts a payment request. The
 * layout, views, drawables, arrays and animation are looked up by name through
 * JSONnString.getResourseIdByName. As the card number is typed, setCardImg swaps the card image,
 * and at 16 characters Validator checks the number and stores the result in invalidCard for the
 * pay button. Choosing Malaysia in the country field loads a bank list in the background through
 * loadMsianBank and msiaBankPost. The pay button builds one JSON card record into jArray, and
 * PayNow sends it with cvv, then puts PaymentWebViewFrag with the returned HTML into the container
 * frag.
 */
package com.welrenex.molpaylib;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentCCNoTokenFrag extends Fragment{
	/**
	 * Root of the inflated layout, returned from onCreateView.
	 */
	View v;
	/**
	 * Resource id of the container that PayNow replaces with the web view fragment.
	 */
	int frag; 
	
	private TextView txt_orderId, txt_amt, txt_currency;
	private EditText edt_cardNo, edt_cvv; 
	private Button btn_pay, btn_back;
	private ImageView cardType;
	private Spinner spn_month, spn_year;
	private AutoCompleteTextView spn_country, edt_bankName;
	
	private String OrderId,Channel, Currency;
	private float Amount;
	/**
	 * Drawable ids resolved in onCreateView; setCardImg chooses among them by the card's first
	 * digit.
	 */
	int visa = 0, mastercard =0, ccard = 0;
	
	/**
	 * Set to 1 when a 16-character number passes Validator and to 0 when it fails. It starts at 0,
	 * so pay is refused until a 16-character number has been checked.
	 */
	private int invalidCard;
	
	Bundle extras;
	
	/**
	 * Filled by msiaBankPost with one entry per line of the server reply; it keeps its old value,
	 * null at first, when a load fails.
	 */
	private String[] bank = null;
	
	String countrycode;
	/**
	 * Kept in a field so PayNow's background thread can send it apart from the card record in
	 * jArray.
	 */
	String cvv;
	/**
	 * Maps each upper-case display country name to its two-letter ISO code; the pay button looks
	 * up the typed country text here.
	 */
	JSONObject jCountry;
	/**
	 * Holds the single card record built by the pay button; PayNow reads it as JSON text.
	 */
	JSONArray jArray;
	
	List<String> list;
	List<String> listcode;
	
	/**
	 * type is the first digit of the card number last seen and starts at 0; edtcardNo is the card
	 * field's resource id.
	 */
	int type, edtcardNo;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// When there are no extras, the order fields stay null.
		extras = getActivity().getIntent().getExtras();
		if (extras != null) {
			OrderId = extras.getString("OrderId");
			Channel = extras.getString("Channel");
			Amount = extras.getFloat("Amount");
			Currency = extras.getString("Currency");
		}
        try{
        	// Every id is resolved from its resource name at run time, so the names must match the
        	// layout and resources of the host package.
        	int id = JSONnString.getResourseIdByName(getActivity().getPackageName(), "layout", "payment_cc_notoken");
    		v=inflater.inflate(id, container, false);
    		
    		frag = JSONnString.getResourseIdByName(getActivity().getPackageName(), "id", "frag");
    		int txtorderid = JSONnString.getResourseIdByName(getActivity().getPackageName(), "id", "txt_orderId");
    		int txtamt = JSONnString.getResourseIdByName(getActivity().getPackageName(), "id", "txt_amt");
    		int txtcurrency = JSONnString.getResourseIdByName(getActivity().getPackageName(), "id", "txt_currency");
    		edtcardNo = JSONnString.getResourseIdByName(getActivity().getPackageName(), "id", "edt_cardNo");
    		int cardTypeid = JSONnString.getResourseIdByName(getActivity().getPackageName(), "id", "img_cardType");
    		int btnback = JSONnString.getResourseIdByName(getActivity().getPackageName(), "id", "btn_back");
    		int btnpay = JSONnString.getResourseIdByName(getActivity().getPackageName(), "id", "btn_pay");
    		int edtcvv = JSONnString.getResourseIdByName(getActivity().getPackageName(), "id", "edt_cvv");
    		int spncountry =  JSONnString.getResourseIdByName(getActivity().getPackageName(), "id", "paymentOpt");
    		int txtbankName = JSONnString.getResourseIdByName(getActivity().getPackageName(), "id", "edt_bankName");
    	
    		int spnmonth = JSONnString.getResourseIdByName(getActivity().getPackageName(), "id", "spinner_month");
    		int spnyear = JSONnString.getResourseIdByName(getActivity().getPackageName(), "id", "spinner_year");
    		
    		// Stored in fields because setCardImg uses them later, on a different thread.
    		visa = JSONnString.getResourseIdByName(getActivity().getPackageName(), "drawable", "visa");
    		mastercard = JSONnString.getResourseIdByName(getActivity().getPackageName(), "drawable", "mastercard");
    		ccard = JSONnString.getResourseIdByName(getActivity().getPackageName(), "drawable", "ccard");
    		
        	txt_orderId = (TextView) v.findViewById(txtorderid);
        	txt_amt = (TextView) v.findViewById(txtamt);
        	txt_currency = (TextView) v.findViewById(txtcurrency);
        	edt_cardNo =  (EditText) v.findViewById(edtcardNo);
        	edt_cvv = (EditText) v.findViewById(edtcvv);
        	cardType = (ImageView) v.findViewById(cardTypeid);
        	spn_country =(AutoCompleteTextView) v.findViewById(spncountry);
        	spn_month = (Spinner) v.findViewById(spnmonth);
    		spn_year = (Spinner) v.findViewById(spnyear);
        	edt_bankName = (AutoCompleteTextView) v.findViewById(txtbankName);
        	btn_pay = (Button) v.findViewById(btnpay);
        	btn_back = (Button) v.findViewById(btnback);
        	
        }catch(Exception e){}
        
        
        String amt ="";
        // Rupiah amounts use toRupiahFormat and a text size of 35; every other currency goes
        // through printAmount.
        if (Currency.equals("IDR")) {
        	amt = JSONnString.toRupiahFormat(String.valueOf(Amount), false);
        	txt_amt.setTextSize(35);
        }else {
        	amt = JSONnString.printAmount(Amount);
        }
        
        txt_currency.setText(Currency);
        txt_amt.setText(amt +"");
        txt_orderId.setText(OrderId);
        
        edt_cardNo.addTextChangedListener(new TextWatcher() {
    		
          public void onTextChanged(CharSequence s, int start, int before, int count) { }
          public void beforeTextChanged(CharSequence s, int start, int count,int after) { }
          
          @Override
          public void afterTextChanged(Editable s) {
        	  // The type follows the first digit, also when a whole number is pasted or the first
        	  // digit is edited later.
        	  if(s.length()>0 && s.charAt(0) - '0' != type){
        		  type = Integer.parseInt(s.subSequence(0, 1).toString());  //first number type 4 = visa| 5 = mastercard
        		  // A new task runs only when the first digit changes, so typing "4111" starts one
        		  // task for 4 and none for the digits after it.
        		  new setCardImg().execute(type);
        		}
      
        	  // Only exactly 16 characters triggers a check; any other length leaves invalidCard
        	  // as it was, and the pay button then rejects a number shorter than 16.
        	  if(s.length()==16){
        		  
        		  Boolean isValid;
        		  // A first digit of 4 passes byte 0 to Validator, and every other first digit
        		  // passes byte 1.
        		  if(type == 4){
        			  isValid = Validator.validate(edt_cardNo.getText().toString(), (byte)0);	}  
        		  else{
        			  isValid = Validator.validate(edt_cardNo.getText().toString(), (byte)1); }  
        		  
        		  if (isValid){invalidCard=1;}
        		  else{
        			  // On failure the field shakes first, and the alert is shown only when the
        			  // animation ends.
        			  int shakeid =JSONnString.getResourseIdByName(getActivity().getPackageName(), "anim", "shake");
        			  invalidCard=0;
        			  
        			  Animation anm = AnimationUtils.loadAnimation(getActivity(), shakeid);
        			  anm.setAnimationListener(new Animation.AnimationListener() {
        				  
        				  @Override
						public void onAnimationStart(Animation animation) {}
        				  
        				  @Override
						public void onAnimationRepeat(Animation animation) {}
        				  
        				  @Override
						public void onAnimationEnd(Animation animation) {
        					  
        				    // For a first digit other than 4 or 5, card stays empty and the
        				    // message reads "Your card number is not valid".
        				    String card = ""; 
        				    if(type == 4)
      					  	{
        				    	card = " Visa";
      					   	} else if (type == 5)
      					   	{
      					   		card = " Mastercard";
      					   	}
        				    						
	      					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	      					   builder.setMessage("Your" +card+ " card number is not valid")
	      					   .setCancelable(false)
	      					   .setPositiveButton("OK", new DialogInterface.OnClickListener() {
	      					       public void onClick(DialogInterface dialog, final int id) {
	      					            return;
	      					        }});
	      					   					   
	      					   AlertDialog alert = builder.create();
	      					   alert.show(); 			} 
        				  }); 	 edt_cardNo.startAnimation(anm);}}} });
        
        list = new ArrayList<String>();
        
        // Each two-letter code gives a display name in the device language, upper-cased, which
        // becomes both the jCountry key and the list entry.
        String[] locales = Locale.getISOCountries(); //get ISO country codes
        
        jCountry = new JSONObject(); //json object to store countries values [Country-name: Country-code]
        for (String countryCode : locales) 
        {
                Locale locale = new Locale("", countryCode);
                String country = ""+locale.getDisplayCountry().toUpperCase();
                String ccode = ""+locale.getCountry().toUpperCase();
                try {
					jCountry.put(country, ccode);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
                // Skipping the English name keeps it from appearing twice once it is put at the
                // front below; under another device language the local name stays in the list as
                // well.
                if(!country.equalsIgnoreCase("MALAYSIA")){
                	list.add(country+"");   }//add to array list to display
        }
        //use "MALAYSIA" as first element of the country list, with its code whatever the device's language
        list.add(0, "MALAYSIA");
        try {
			jCountry.put("MALAYSIA", "MY");
		} catch (JSONException e) {
			e.printStackTrace();
		}

        //display country names
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),android.R.layout.simple_list_item_1, list);
        spn_country.setAdapter(adapter);    

        // The pay button treats a selected month of "Month" or a selected year of "Year" as not
        // chosen.
        int datemonth = JSONnString.getResourseIdByName(getActivity().getPackageName(), "array", "date_month");
        int dateyear = JSONnString.getResourseIdByName(getActivity().getPackageName(), "array", "date_year");
        int arrayadapter = JSONnString.getResourseIdByName(getActivity().getPackageName(), "layout", "list_item");
        
        ArrayAdapter<CharSequence> month_adapter = ArrayAdapter.createFromResource(
    	        getActivity(), datemonth, arrayadapter);
        month_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spn_month.setAdapter(month_adapter);
    	
        ArrayAdapter<CharSequence> year_adapter = ArrayAdapter.createFromResource(
    	        getActivity(), dateyear, arrayadapter);
        year_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spn_year.setAdapter(year_adapter);
        
        
        // add onitemclick event to country field
        spn_country.setOnItemClickListener(new AdapterView.OnItemClickListener() {

        	@Override
        	public void onItemClick(AdapterView<?> parent, final View view, int position,long id) {
        		// This fires only when a suggestion is picked. Malaysia loads the bank
        		// suggestions, while any other country clears the bank text and removes its
        		// suggestions, leaving bank entry free text.
        		if(parent.getItemAtPosition(position).toString().equalsIgnoreCase("Malaysia"))
        		{
        			new loadMsianBank().execute();
        		}
        		else
        		{
        			if(edt_bankName.getText().length()>0){
        			edt_bankName.setText("");}
        			edt_bankName.setAdapter(null);
        		}
        	}
        });
        
        
        
        btn_pay.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				String cardNo = edt_cardNo.getText().toString();
	       		cvv = edt_cvv.getText().toString();
	       		
	       		String mm = spn_month.getSelectedItem().toString();
	            String yyyy = spn_year.getSelectedItem().toString();
	            String country = spn_country.getText().toString();
	            String bank = edt_bankName.getText().toString().trim();
	            String ccode = null;
            
	            try {
	            	// Keys are upper case. If the text is not a key in jCountry, ccode stays null and
	            	// the country is asked for again below.
	            	ccode = jCountry.getString(country.trim().toUpperCase());
	            } catch (JSONException e) {
	            	e.printStackTrace();
	            }
				
	            String errorText = "";
	            
	            // The checks run in order and the first one that fails sets the message; for
	            // example, a 16-digit number that passed Validator with cvv "12" gets the cvv
	            // message.
	            if (cardNo.length() == 0){	errorText = "Please enter your credit card number"; }
	            else if (invalidCard == 0 || cardNo.length() < 16) 		  { errorText = "Your credit card number is invalid"; } 
	            else if ((cvv.length()==0) || (cvv.length() < 3)){	errorText = "Please enter your cvv number / invalid"; }
	            else if (mm.equalsIgnoreCase("Month")){	errorText = "Please select your credit card expiration month"; }
	            else if (yyyy.equalsIgnoreCase("Year")){	errorText = "Please select your credit card expiration year"; }
	            else if (country.length() == 0 || ccode == null) 	{	errorText = "Please enter your credit card bank country"; }
	            else if (bank.length() == 0) 		{	errorText = "Please enter your credit card bank"; }
	            
	            else{
	            	jArray = new JSONArray();
            		JSONObject card = new JSONObject();
            		try {
            			// The expiry is the year text followed directly by the month text, with no
            			// separator.
            			card.put("expdate",""+yyyy + mm);
            			card.put("bank_country",""+ ccode);
            			card.put("issuer_bank",""+bank);
            			card.put("cardnumber",""+cardNo);
            			jArray.put(card);
            		} catch (JSONException e) {
            			e.printStackTrace();
            		}
	            	// PayNow starts only when every check passes, so errorText stays empty and no
	            	// dialog is shown.
	            	new PayNow().execute();}
	            	
	            if (errorText.length()>0){
	            	errorDialog(errorText);	}
			}	});
        
        
        
        btn_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// For these two channels the result goes back to the activity as null; otherwise
				// the previous fragment is restored from the back stack.
				if (Channel.equalsIgnoreCase("list_card") || Channel.equalsIgnoreCase("add_card")){
					((WelreNexActivity) getActivity()).onFinishData(null);	}
				else {
					getFragmentManager().popBackStack();	}
			}
		});
        
		return v;
	}

	/**
	 * Posts the extras, the card array and cvv through JSONnString.paymentHttp off the main
	 * thread. doInBackground always returns true, so whatever paymentHttp returned is shown as the
	 * page.
	 */
	private class PayNow extends AsyncTask<Void, Void, Boolean>{

		String HTMLResult;
		
		@Override
		protected Boolean doInBackground(Void... voids) {

			HTMLResult = JSONnString.paymentHttp(extras, jArray.toString(),cvv);
			
			 return true;
		}
		
		 @Override
		 protected void onPostExecute(final Boolean success) {
			 super.onPostExecute(success);
			 // Once the user has left, there is no fragment manager to show the page in.
			 if (success && isAdded()) {
				 
				 PaymentWebViewFrag webviewFrag = new PaymentWebViewFrag();
				
		         FragmentTransaction ft = getFragmentManager().beginTransaction();
		         Bundle bundle= new Bundle();
		        
		         // The new fragment gets the original extras under "bundle" and the reply HTML
		         // under "web".
		         bundle.putBundle("bundle", extras);
		         bundle.putString("web", HTMLResult);
		         webviewFrag.setArguments(bundle);
		         
		         ft.replace(frag, webviewFrag);
		         ft.commit();			
		        }	 }
	}
	
	/**
	 * Fetches the Malaysian bank names off the main thread and then offers them as suggestions in
	 * the bank field; errors in either step are only logged.
	 */
	private class loadMsianBank extends AsyncTask<Void, Void, Boolean>{

		@Override
		protected Boolean doInBackground(Void... voids) {
			
			try {
				msiaBankPost();
			} catch (Exception e) {
				Log.i("Exception", "" + e);
			}
			 return true;
		}
		
		 @Override
		 protected void onPostExecute(final Boolean success) {
			 super.onPostExecute(success);
			 
			 try {
				 final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
							android.R.layout.simple_list_item_1, bank);
				 
				 edt_bankName.setAdapter(adapter);
			} catch (Exception e) {
				e.printStackTrace();
			}	
		}
	}
	
	private String msiaBankPost(){
		String result = "";
		
		InputStream in = null;
		// Waits at most 10000 ms for a connection.
		HttpClient client = new DefaultHttpClient();
		HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000);
		
		HttpResponse response;
		
			try {
				URI url = new URI("https://payments.example/G/resources/misc/get_mybank.php");
				
				HttpPost post = new HttpPost(url);
				
				post.setHeader("Content-type", "application/json");
				
				response = client.execute(post);
				if (response != null) {
					in = response.getEntity().getContent(); //Get the data in the entity
					result = JSONnString.convertStreamToString(in);
				}
				
				// The reply is read as HTML, turned into plain text and split so that each line
				// becomes one bank name.
				bank = Html.fromHtml(result).toString().split("\\n");
				
				// The body has already been read into result, so the request can be released here.
				post.abort();
			} catch (Exception e) {
				e.printStackTrace();
				// loadMsianBank ignores this return value and relies only on the bank field.
				result = null;
			} finally {
				// Closes the connection and the response stream, on failure too.
				client.getConnectionManager().shutdown();
			}
		
		return result;
	}
	
	
	
	/**
	 * Shows a cancelable "Error" dialog with the given text, closed by its Okay button.
	 */
	private void errorDialog(String ErrorText){
	
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Error");
		builder.setMessage(ErrorText+"").setCancelable(true).setPositiveButton("Okay",
		    new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, final int id) {
		            dialog.dismiss();  }});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Chooses the card image for the digit passed to execute: 4 gives visa, 5 gives mastercard,
	 * and anything else gives ccard.
	 */
	protected class setCardImg extends AsyncTask<Integer, Void, Boolean>{
		/**
		 * Kept in a field so the Runnable below can read the digit.
		 */
		Integer firstDigit =0;
		
		@Override
		protected Boolean doInBackground(Integer... firstDigits) {
			
			firstDigit =  firstDigits[0];
			
			// The image change is posted to the UI thread, because views may only be changed
			// there; an exception while posting, such as when the fragment has no activity, is
			// only printed.
			new Thread(){
				public void run(){
					try{	
						
						getActivity().runOnUiThread(new Runnable() {
							public void run() {
								if(firstDigit == 4)
			      				  	{  cardType.setImageResource(visa);
			      					   	} 
								else if (firstDigit == 5)
			      				   	{    cardType.setImageResource(mastercard);
			      				   	} 
			      				else
			      				{  	cardType.setImageResource(ccard);	} 	 
							}
							
						});		
			    

					}catch (Exception e) { e.printStackTrace(); }
      			
				}
			}.start();
			
			// The result is not used; onPostExecute only calls the superclass.
			return true;
		}
		

		
		@Override
		 protected void onPostExecute(final Boolean success) {
			 super.onPostExecute(success); 
		}
	} 
}
