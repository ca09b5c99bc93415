/*
 * Shows a sectioned menu of buy-side or sell-side transaction entries, chosen by a radio group.
 * Each row has an icon, a label, an optional coming-soon note and a count badge. Badge counts come
 * from FetchNotificationTask, which fetches the current user's notifications off the main thread,
 * stores them in mNotifications, then tells whichever adapter is installed to redraw. A refresh
 * runs when the view is created, on swipe-to-refresh and whenever the fragment becomes visible
 * again. Tapping a row maps its section and row to a detail screen, which is added over this
 * fragment in the same container while this one is hidden and the step is put on the back stack.
 */
package com.app.intelligent.snapsell.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.app.intelligent.snapsell.FragmentContainerActivity;
import com.app.intelligent.snapsell.R;
import com.app.intelligent.snapsell.SnapSellApplication;
import com.app.intelligent.snapsell.misc.SectionedIndex;
import com.app.intelligent.snapsell.misc.Utils;
import com.app.intelligent.snapsell.model.AwaitingType;
import com.app.intelligent.snapsell.model.SnapSellUser;
import com.app.intelligent.snapsell.model.TransactionNotifications;
import com.app.intelligent.snapsell.model.VoucherListViewType;
import com.app.intelligent.snapsell.view.MultiSwipeRefreshLayout;
import com.app.intelligent.snapsell.view.SectionedListAdapter;

import org.apache.http.client.methods.HttpGet;

public class TransactionListFragment extends BaseFragment implements RadioGroup.OnCheckedChangeListener, AdapterView.OnItemClickListener{
	private ListView mListView;
	/**
	 * Latest counts from the server. It is null until the first fetch finishes, or after a fetch
	 * that yields nothing, and then every badge is hidden. Both adapters read it on each
	 * getChildView call, so it is shared state between the task and whichever adapter is current.
	 */
	private TransactionNotifications mNotifications;
	private RadioGroup mTransactionSelectionRadioGroup;
	
	private MultiSwipeRefreshLayout mSwipeRefreshLayout;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Starts a refresh each time the fragment turns visible. One case is Back popping a detail
	 * screen that onItemClick added while hiding this one, so counts changed there show up here.
	 */
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden){
			new FetchNotificationTask().execute();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_transaction_list,container, false);
		mTransactionSelectionRadioGroup = (RadioGroup)v.findViewById(R.id.transaction_selection_group);
		mSwipeRefreshLayout = (MultiSwipeRefreshLayout)v.findViewById(R.id.multi_swipe_refresh_layout);
		mListView = (ListView)v.findViewById(android.R.id.list);
		// Buy is the starting list. onItemClick decides buy or sell from the checked radio button
		// rather than from this adapter, so the button and adapter must agree.
		mListView.setAdapter(new TransactionBuyAdapter());
		mListView.setOnItemClickListener(this);
		mTransactionSelectionRadioGroup.setOnCheckedChangeListener(this);
		
		mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                initiateRefresh();
            }
        });
		mSwipeRefreshLayout.setSwipeableChildren(android.R.id.list);
		// The first fetch starts here. Until its onPostExecute runs, the adapter draws from
		// whatever mNotifications already holds, with zero badges when it is null.
		initiateRefresh();
		
		setTitle(R.string.transaction_title);
		return v;
	}

	/**
	 * Each call starts a new task, and overlapping calls are not merged. Each task's onPostExecute
	 * replaces mNotifications in the order the tasks finish.
	 */
	private void initiateRefresh() {
        new FetchNotificationTask().execute();
    }
	
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// A fresh adapter is installed on each switch. It reads the shared mNotifications, so the
		// counts show at once without a new fetch.
		if (checkedId==R.id.buy_radio){
			mListView.setAdapter(new TransactionBuyAdapter());
		}
		else if (checkedId==R.id.sell_radio){
			mListView.setAdapter(new TransactionSellAdapter());
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
        // The adapter turns the flat list position into a section number and a row number within
        // that section. These are compared below against the contentIDs layout of the adapter that
        // matches the checked radio button.
        SectionedIndex si = ((SectionedListAdapter)parent.getAdapter()).getSectionIndex(position);
        
        Fragment fragment = null;
        Bundle bundle = new Bundle();
        
        // Worked example for buy: section 1, index 3 (the fourth awaiting row) opens
        // BuyAwaitingFragment with AwaitingType.REVIEW under ARG_AWAITING_TYPE. Any section and
        // index pair without a branch leaves fragment null, so the tap does nothing.
        if (mTransactionSelectionRadioGroup.getCheckedRadioButtonId() == R.id.buy_radio){
            if (si.section == 0){
                if (si.index==0){
                    fragment = new TransactionBuyLikeListFragment();
                }
                else if (si.index==1){
                    fragment = new TransactionBuyFaqListFragment();
                }
                else if (si.index==2){
                    fragment = new TransactionBuyShoppingCartFragment();
                }
            }
            else if (si.section == 1){
                if (si.index == 0){
                    BuyAwaitingFragment f = new BuyAwaitingFragment();
                    bundle.putSerializable("ARG_AWAITING_TYPE",AwaitingType.PAYMENT);
                    fragment = f;
                }
                else if (si.index == 1){
                    BuyAwaitingFragment f = new BuyAwaitingFragment();
                    bundle.putSerializable("ARG_AWAITING_TYPE",AwaitingType.SHIPPING);
                    fragment = f;
                }
                else if (si.index == 2){
                    BuyAwaitingFragment f = new BuyAwaitingFragment();
                    bundle.putSerializable("ARG_AWAITING_TYPE",AwaitingType.RECEIVE);
                    fragment = f;
                }
                else if (si.index == 3){
                    BuyAwaitingFragment f = new BuyAwaitingFragment();
                    bundle.putSerializable("ARG_AWAITING_TYPE",AwaitingType.REVIEW);
                    fragment = f;
                }
                else if (si.index == 4){
                    BuyAwaitingFragment f = new BuyAwaitingFragment();
                    bundle.putSerializable("ARG_AWAITING_TYPE",AwaitingType.ALL);
                    fragment = f;
                }
            }
            else if (si.section == 2){
                if (si.index == 0){
                    fragment = new TransactionBuyFundBalanceFragment();
                }
                else if (si.index==2){
                    // The voucher list reads its mode from the voucherListType argument as the
                    // enum's int id, not the enum itself.
                    bundle.putInt("voucherListType", VoucherListViewType.MY_VOUCHER.id);
                    fragment = new VoucherListFragment();
                }
            }
        }
        else{
            // Any checked id other than the buy radio lands here, including -1 when no button is
            // checked. Taps on rows of sell section 2 match no branch and do nothing.
            if (si.section == 0){
                if (si.index==0){
                	fragment = new TransactionSellProductSellingFragment();
                }
                else if (si.index==1){
                    fragment = new TransactionSellFaqListFragment();
                }
                else if (si.index==2){
                	fragment = new VoucherListFragment();
                	bundle.putInt("voucherListType", VoucherListViewType.MY_SHOP_VOUCHER.id);
                }
            }
            else if (si.section == 1){
                if (si.index == 0){
                    SellAwaitingFragment f = new SellAwaitingFragment();
                    bundle.putSerializable("ARG_AWAITING_TYPE",AwaitingType.PAYMENT);
                    fragment = f;
                }
                else if (si.index == 1){
                    SellAwaitingFragment f = new SellAwaitingFragment();
                    bundle.putSerializable("ARG_AWAITING_TYPE",AwaitingType.SHIPPING);
                    fragment = f;
                }
                else if (si.index == 2){
                    SellAwaitingFragment f = new SellAwaitingFragment();
                    bundle.putSerializable("ARG_AWAITING_TYPE",AwaitingType.RECEIVE);
                    fragment = f;
                }
                else if (si.index == 3){
                    SellAwaitingFragment f = new SellAwaitingFragment();
                    bundle.putSerializable("ARG_AWAITING_TYPE",AwaitingType.REVIEW);
                    fragment = f;
                }
                else if (si.index == 4){
                    SellAwaitingFragment f = new SellAwaitingFragment();
                    bundle.putSerializable("ARG_AWAITING_TYPE",AwaitingType.ALL);
                    fragment = f;
                }
            }
            
            // sales summary opens in its own container activity instead of a fragment transaction
            else if (si.section==3){
            	if (si.index==0){
            		// The launch does not set fragment, so the transaction below is skipped and
            		// this fragment stays as it is under the new activity.
            		FragmentContainerActivity.launch(this.getActivity(), SalesSummaryFragment.class, null, null);
            	}
            	else if (si.index==1){
            		// The sell-side account balance row reuses the buy-side fund balance screen.
            		fragment = new TransactionBuyFundBalanceFragment();
            	}
            }
        }
        
        // The bundle may be filled before or after the fragment is created. Arguments are only
        // attached here, before the commit.
        if (fragment != null){
            fragment.setArguments(bundle);
            FragmentTransaction transaction = this.getFragmentManager().beginTransaction();
            // Adding into this fragment's own container id and hiding this one, rather than
            // replacing it, keeps this instance and its state alive. Popping the back stack shows
            // it again and fires onHiddenChanged(false), which refreshes the counts.
            transaction.add(this.getId(), fragment);
            transaction.addToBackStack(null);
            transaction.hide(this);
            transaction.commit();
        }
        
	}
	
	/**
	 * Buy-side menu. contentIDs[section][row] holds a drawable id at [0] and a string id at [1],
	 * and the array lengths give the section and row counts. Row positions are tied to the index
	 * checks in onItemClick and in the badge code below, so inserting a row shifts both.
	 */
	private class TransactionBuyAdapter extends SectionedListAdapter{

		private int[][][] contentIDs = new int[][][]{
				new int[][]{
						new int[]{R.drawable.buy_like_list,R.string.buy_like_list},
						new int[]{R.drawable.buy_faq_answer,R.string.buy_faq_answer},
						new int[]{R.drawable.buy_shopping_cart,R.string.buy_shopping_cart},
						},
				new int[][]{
						new int[]{R.drawable.buy_awaiting_payment, R.string.buy_awaiting_payment},
						new int[]{R.drawable.buy_awaiting_seller_shipout, R.string.buy_awaiting_seller_ship_out},
						new int[]{R.drawable.buy_awaiting_shipment, R.string.buy_awaiting_shipment},
						new int[]{R.drawable.buy_awaiting_review, R.string.buy_awaiting_review},
						new int[]{R.drawable.buy_all_order_history, R.string.buy_all_order_history},
						new int[]{R.drawable.buy_claim_report, R.string.buy_claim_report},
						},
				new int[][]{
						new int[]{R.drawable.buy_account_balance,R.string.buy_account_balance},
						new int[]{R.drawable.buy_points,R.string.buy_points},
						new int[]{R.drawable.buy_vouchers,R.string.buy_vouchers},
						},
						
		};

		@Override
		public int getSectionCount() {
			return contentIDs.length;
		}

		@Override
		public int getChildCount(int sectionIndex) {
			return contentIDs[sectionIndex].length;
		}

		@Override
		public View getSectionView(int sectionIndex, View convertView,
				ViewGroup parent) {
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.transaction_section_layout, parent,false);
			return v;
		}

		@Override
		public View getChildView(int sectionIndex, int childIndex,
				View convertView, ViewGroup parent) {
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.transaction_item_layout, parent,false);
			TextView primaryTextView = (TextView)v.findViewById(R.id.primary_text);
			TextView secondaryTextView = (TextView)v.findViewById(R.id.secondary_text);
			ImageView imageView = (ImageView)v.findViewById(R.id.icon);
			// Rows are read straight from contentIDs, so sectionIndex and childIndex must be
			// within its bounds.
			imageView.setImageResource(contentIDs[sectionIndex][childIndex][0]);
			primaryTextView.setText(contentIDs[sectionIndex][childIndex][1]);
			
			TextView badgeText = (TextView)v.findViewById(R.id.badge_text);
			// Reset to zero first so that rows without a count, and all rows when mNotifications
			// is null, show no badge.
			setBadgeTextValue(badgeText, 0);
			
			// Only the cart row and the first four awaiting rows carry counts. For example, a
			// buyAwaitingPayment of 3 shows a visible badge "3" on section 1 row 0.
			if (mNotifications != null){
				if (sectionIndex == 0){
                    if (childIndex == 2){
                        setBadgeTextValue(badgeText, mNotifications.buyShoppingCart);
                    }
                }
                else if (sectionIndex == 1){
                    if (childIndex == 0){
                        setBadgeTextValue(badgeText, mNotifications.buyAwaitingPayment);
                    }
                    else if (childIndex == 1){
                        setBadgeTextValue(badgeText, mNotifications.buyAwaitingShipOut);
                    }
                    else if (childIndex == 2){
                        setBadgeTextValue(badgeText, mNotifications.buyAwaitingShipment);
                    }
                    else if (childIndex == 3){
                        setBadgeTextValue(badgeText, mNotifications.buyAwaitingReview);
                    }
                }
			}
			
			// show coming soon
			secondaryTextView.setText("");
			// The claim report row (section 1 row 5) and the points row (section 2 row 1) are
			// marked coming soon. The text was cleared just above so other rows show nothing.
			if (sectionIndex == 1){
				if (childIndex == 5){
					secondaryTextView.setText(R.string.coming_soon);
				}
			}
			else if (sectionIndex == 2){
				if (childIndex == 1){
					secondaryTextView.setText(R.string.coming_soon);
				}
			}
			
			return v;
		}

		/**
		 * Returns null for every position. onItemClick works from the section index instead of
		 * from items.
		 */
		@Override
		public Object getItem(int position) {
			return null;
		}
		
	}
	
	/**
	 * Sell-side counterpart with four sections. Section 3 holds the sales summary and account
	 * balance rows, and every row of section 2 is labelled coming soon.
	 */
	private class TransactionSellAdapter extends SectionedListAdapter{

		private int[][][] contentIDs = new int[][][]{
				new int[][]{
						new int[]{R.drawable.sell_products_selling,R.string.sell_products_selling},
						new int[]{R.drawable.sell_faq_question,R.string.sell_faq_question},
						new int[]{R.drawable.sell_shop_vouchers, R.string.sell_shop_voucher_lists},
						},
				new int[][]{
						new int[]{R.drawable.sell_awaiting_payment, R.string.sell_awaiting_payment},
						new int[]{R.drawable.sell_new_orders, R.string.sell_new_orders},
						new int[]{R.drawable.sell_shipped_out, R.string.sell_shipped_out},
						new int[]{R.drawable.sell_item_received, R.string.sell_item_received},
						new int[]{R.drawable.sell_all_order_history, R.string.sell_all_order_history},

						},
				new int[][]{
						new int[]{R.drawable.sell_cancel_order, R.string.sell_cancel_order},
						new int[]{R.drawable.sell_return_order, R.string.sell_return_order},
						new int[]{R.drawable.sell_exchange_order, R.string.sell_exchange_order},
						new int[]{R.drawable.sell_non_receipt_claim, R.string.sell_non_receipt_claim},
						},
				new int[][]{
						new int[]{R.drawable.sell_sales_summary, R.string.sell_sales_summary},
						new int[]{R.drawable.sell_account_balance, R.string.sell_account_balance},
						},
						
		};

		@Override
		public int getSectionCount() {
			return contentIDs.length;
		}

		@Override
		public int getChildCount(int sectionIndex) {
			return contentIDs[sectionIndex].length;
		}

		@Override
		public View getSectionView(int sectionIndex, View convertView,
				ViewGroup parent) {
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.transaction_section_layout, parent,false);
			return v;
		}

		@Override
		public View getChildView(int sectionIndex, int childIndex,
				View convertView, ViewGroup parent) {
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.transaction_item_layout, parent,false);
			TextView primaryTextView = (TextView)v.findViewById(R.id.primary_text);
			TextView secondaryTextView = (TextView)v.findViewById(R.id.secondary_text);
			ImageView imageView = (ImageView)v.findViewById(R.id.icon);
			imageView.setImageResource(contentIDs[sectionIndex][childIndex][0]);
			primaryTextView.setText(contentIDs[sectionIndex][childIndex][1]);
			
			TextView badgeText = (TextView)v.findViewById(R.id.badge_text);
			setBadgeTextValue(badgeText, 0);
			
			// Badges go on the FAQ row of section 0 and on rows 0 to 3 of section 1. All other
			// rows keep the zero set above.
			if (mNotifications != null){
				if (sectionIndex == 0){
                    if (childIndex == 1){
                        setBadgeTextValue(badgeText, mNotifications.sellFaq);
                    }
                }
                else if (sectionIndex == 1){
                    if (childIndex == 0){
                        setBadgeTextValue(badgeText, mNotifications.sellAwaitingPayment);
                    }
                    else if (childIndex == 1){
                        setBadgeTextValue(badgeText, mNotifications.sellNewOrders);
                    }
                    else if (childIndex == 2){
                        setBadgeTextValue(badgeText, mNotifications.sellShippedOut);
                    }
                    else if (childIndex == 3){
                        setBadgeTextValue(badgeText, mNotifications.sellItemReceived);
                    }
                }
			}
			
			// show coming soon
			secondaryTextView.setText("");
			if (sectionIndex == 2){
				secondaryTextView.setText(R.string.coming_soon);
			}
			
			return v;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}
		
	}
	
	/**
	 * Writes the count as text and shows the badge only when it is positive. A value of 5 shows
	 * "5", while 0 or a negative value hides it with GONE so it takes no layout space.
	 */
	private static void setBadgeTextValue(TextView badgeText,int value){
    	badgeText.setText(""+value);
    	if (value > 0){
    		badgeText.setVisibility(View.VISIBLE);
    	}
    	else{
    		badgeText.setVisibility(View.GONE);
    	}
	}
	
	/**
	 * Loads notification counts for the signed-in user. The result is null when no user is signed
	 * in or the request returns no body. Parsing the body is left to
	 * TransactionNotifications.parseJSONString.
	 */
	private class FetchNotificationTask extends AsyncTask<Void,Void,TransactionNotifications>{
	    @Override
	    protected void onPreExecute() {
            // Turns the spinner on for refreshes started in code too, not only for those begun by
            // a swipe.
            mSwipeRefreshLayout.setEnabled(true);
            mSwipeRefreshLayout.setRefreshing(true);
	    }
	    
        @Override
        protected TransactionNotifications doInBackground(Void... params) {
        	TransactionNotifications notif = null;
            SnapSellUser user = SnapSellApplication.instance().getCurrentUser();
            if (user != null){
                HttpGet httpMethod = new HttpGet();
                // The user's id goes into the userID query parameter as is, without URL encoding.
                String url = String.format("%slistsGet.php?userID=%s", "https://api.shop-app.example/app/", user.id);
                String responseBody = Utils.getStringResponseFromUrl(url, httpMethod);
                
                if (responseBody != null){
                	notif = TransactionNotifications.parseJSONString(responseBody);
                }
            }
            return notif;
        }
        
        @Override
        protected void onPostExecute(TransactionNotifications notifications) {
			// The result replaces the old counts even when null, so a failed fetch clears all
			// badges. The adapter installed at that moment then redraws its rows.
			mNotifications = null;
            mSwipeRefreshLayout.setRefreshing(false);
            mNotifications = notifications;
            ((BaseAdapter)mListView.getAdapter()).notifyDataSetChanged();
        }
        
	}

}
