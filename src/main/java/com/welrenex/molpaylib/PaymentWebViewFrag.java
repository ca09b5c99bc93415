package com.welrenex.molpaylib;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.welrenex.molpaylib.settings.MerchantInfo;

/**
 * Shows the gateway's page ("web") for the order in "bundle". When the gateway sends the buyer
 * to its return address, the result in that address (tranID, status, orderid) goes back to
 * WelreNexActivity.onFinishData.
 */
public class PaymentWebViewFrag extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		WebView webView = new WebView(getActivity());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every address other than the return one loads in the WebView as usual.
				// startsWith lets the return address match with any query attached.
				if (!url.startsWith(MerchantInfo.RETURN_URL)) {
					return false;
				}
				Uri uri = Uri.parse(url);
				Bundle result = new Bundle();
				result.putString(MerchantInfo.TXN_ID, uri.getQueryParameter("tranID"));
				result.putString(MerchantInfo.STATUS_CODE, uri.getQueryParameter("status"));
				result.putString(MerchantInfo.ORDER_ID, uri.getQueryParameter("orderid"));
				((WelreNexActivity) getActivity()).onFinishData(result);
				return true;
			}
		});
		// The payment address is the base URL, so relative links and forms in the gateway's HTML
		// resolve against the gateway.
		webView.loadDataWithBaseURL(MerchantInfo.PAYMENT_URL, getArguments().getString("web"), "text/html", "UTF-8", null);
		return webView;
	}
}
