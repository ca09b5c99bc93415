/*
 * Product list adapter for the items one user is selling. getData builds the request URL from a
 * fixed API base and mUserID, fetches the body with Utils.getStringResponseFromUrl using the
 * supplied HttpGet, and parses it into ProductItems.
 */
package com.app.intelligent.snapsell.view;

import android.support.v4.app.Fragment;

import com.app.intelligent.snapsell.misc.Utils;
import com.app.intelligent.snapsell.model.ProductItem;

import java.util.Collection;
import java.util.List;

import org.apache.http.client.methods.HttpGet;

public class ProductSellingListAdapter extends ProductListAdapter {

	private String mUserID;
	
	public ProductSellingListAdapter(Fragment fragment, String userID) {
		super(fragment);
		mUserID = userID;
	}

	@Override
	protected Collection<ProductItem> getData(int pageNum, HttpGet httpMethod) {
		
		String url = String.format("%ssellingListsGet.php?userID=%s", "https://www.shop-market.example/api/", mUserID);
		String responseBody = Utils.getStringResponseFromUrl(url, httpMethod);
		
		List<ProductItem> itemList = ProductItem.parseJSonString(responseBody);
		
		return itemList;
	}

}
