package com.welrenex.molpaylib;

import android.os.Bundle;
import android.util.Log;

import com.welrenex.molpaylib.settings.MerchantInfo;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The library's helpers: resource lookup by name in the host app, amount formats, and the
 * payment request to the gateway.
 */
public class JSONnString {

	/** The id of the host app's resource type/name, read from its generated R; 0 when there is none. */
	public static int getResourseIdByName(String packageName, String type, String name) {
		try {
			// Nested classes are named with '$', so a type of "layout" reads packageName.R$layout.
			// This lets the library reach the host app's resources without its own R.
			return Class.forName(packageName + ".R$" + type).getField(name).getInt(null);
		} catch (Exception e) {
			Log.w("JSONnString", "no resource " + type + "/" + name);
			return 0;
		}
	}

	/** Rupiah have no cents and group thousands with dots: "1500000" gives "1.500.000", or "Rp 1.500.000" with the symbol. */
	public static String toRupiahFormat(String amount, boolean withSymbol) {
		// Starting from US symbols keeps the result independent of the device locale; only the
		// grouping separator is changed.
		DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
		symbols.setGroupingSeparator('.');
		// A null or non-numeric amount throws here. Fractions are rounded half-even to whole
		// rupiah: "2500.5" gives "2.500".
		String formatted = new DecimalFormat("#,##0", symbols).format(Double.parseDouble(amount));
		return withSymbol ? "Rp " + formatted : formatted;
	}

	/** Two decimals with grouped thousands: 1234.5 gives "1,234.50". */
	public static String printAmount(float amount) {
		// Locale.US fixes '.' as the decimal point and ',' as the grouping separator on every
		// device.
		return String.format(Locale.US, "%,.2f", amount);
	}

	/**
	 * Posts the order (from the launch extras), the card data and the CVV to the gateway and
	 * returns the page it answers with, or a short error page when it can't be reached.
	 */
	public static String paymentHttp(Bundle extras, String cardJsonArray, String cvv) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("merchantID", MerchantInfo.MERCHANT_ID));
		params.add(new BasicNameValuePair("orderID", extras.getString("OrderId")));
		// Always two decimals with a dot: 12.5f is sent as "12.50". A missing "Amount" extra reads
		// as 0 and is sent as "0.00".
		params.add(new BasicNameValuePair("amount", String.format(Locale.US, "%.2f", extras.getFloat("Amount"))));
		params.add(new BasicNameValuePair("currency", extras.getString("Currency")));
		params.add(new BasicNameValuePair("channel", extras.getString("Channel")));
		params.add(new BasicNameValuePair("cards", cardJsonArray));
		params.add(new BasicNameValuePair("cvv", cvv));
		params.add(new BasicNameValuePair("returnURL", MerchantInfo.RETURN_URL));
		String unreachable = "<html><body><p>The payment service can't be reached. Please try again later.</p></body></html>";
		HttpPost post = new HttpPost(MerchantInfo.PAYMENT_URL);
		try {
			// The entity constructor declares UnsupportedEncodingException. If it is thrown, the
			// caller gets the same page as for a failed connection.
			post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		} catch (IOException e) {
			return unreachable;
		}
		return request(post, unreachable);
	}

	/** The cards the gateway keeps for this merchant, as {"result":[...]}; none when it can't be reached. */
	public static String storedCards() {
		// The fallback is an empty result list, so callers parse a failure the same way as a
		// merchant with no cards.
		return request(new HttpGet(MerchantInfo.CARDS_URL + "?merchantID=" + MerchantInfo.MERCHANT_ID), "{\"result\":[]}");
	}

	/** The body the gateway answers the request with, or the fallback when it can't be reached. */
	private static String request(HttpUriRequest request, String fallback) {
		DefaultHttpClient client = new DefaultHttpClient();
		// Only connecting is limited, to 10 s; no read timeout is set here.
		HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000);
		try {
			// Any HTTP status is read as the answer, so error pages are returned too. A missing
			// entity throws and leads to the fallback.
			return convertStreamToString(client.execute(request).getEntity().getContent());
		} catch (Exception e) {
			Log.w("JSONnString", request.getURI() + " failed: " + e);
			return fallback;
		} finally {
			// The body is fully read inside the try, so shutting down here on every path loses
			// nothing.
			client.getConnectionManager().shutdown();
		}
	}

	/**
	 * Reads to the end of the stream, then closes it. The bytes are decoded as UTF-8 whatever
	 * charset the response declares.
	 */
	public static String convertStreamToString(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int read; (read = in.read(buffer)) != -1; ) {
			out.write(buffer, 0, read);
		}
		in.close();
		return out.toString("UTF-8");
	}
}
