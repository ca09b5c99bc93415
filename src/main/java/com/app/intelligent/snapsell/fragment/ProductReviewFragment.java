/*
 * Shows the reviews of one product along with a summary of them. onCreate reads the product ID
 * from the fragment arguments. onCreateView sets the summary widgets to zero and starts
 * FetchDataTask, which downloads and parses the reviews off the main thread. When the task
 * finishes, and only while the fragment is still attached, it installs a ReviewAdapter on the
 * list. It also replaces the placeholder summary with the average rating, shown both as a
 * percentage and on a five-star bar.
 */
package com.app.intelligent.snapsell.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.app.intelligent.snapsell.R;
import com.app.intelligent.snapsell.misc.Utils;
import com.app.intelligent.snapsell.model.ProductReviewItem;
import com.bumptech.glide.Glide;

import java.text.SimpleDateFormat;
import java.util.List;

import org.apache.http.client.methods.HttpGet;

public class ProductReviewFragment extends BaseFragment
{
	private TextView mSatisfactionRateText;
	private TextView mReviewCountText;
	private RatingBar mRatingBar;
	private ListView mListView;
	private String mProductID;
	
	public static final String EXTRA_PRODUCT_ID = "product_id";
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		// The arguments bundle must carry EXTRA_PRODUCT_ID. getArguments() returns null for a
		// fragment created without arguments, and this line then throws.
		mProductID = bundle.getString(EXTRA_PRODUCT_ID);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fragment_product_review, container, false);
		mSatisfactionRateText = (TextView)v.findViewById(R.id.product_satisfaction_rate_text);
		mReviewCountText = (TextView)v.findViewById(R.id.product_review_count_text);
		mRatingBar = (RatingBar)v.findViewById(R.id.product_rating_bar);
		mListView = (ListView)v.findViewById(android.R.id.list);
		
		// These placeholders stay until the download completes, and they match what onPostExecute
		// writes for an empty review list.
		mSatisfactionRateText.setText("0%");
		mReviewCountText.setText(String.format(getString(R.string.satisfaction_from_reviews), 0));
		mRatingBar.setRating(0);
		
		// The task starts each time the view is created, so the reviews are fetched again whenever
		// the view is rebuilt.
		new FetchDataTask(mProductID).execute();
		return v;
	}
	
	private class ReviewAdapter extends BaseAdapter
	{
		/**
		 * Built with the default locale, so the month abbreviation follows the device language.
		 * Rows read as day, short month name, then four-digit year.
		 */
		private final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd MMM yyyy");
		private List<ProductReviewItem> mReviews;
		
		public ReviewAdapter(List<ProductReviewItem> reviews)
		{
			mReviews = reviews;
		}
		
		@Override
		public int getCount() 
		{
			return mReviews.size();
		}

		@Override
		public Object getItem(int position) 
		{
			return mReviews.get(position);
		}

		@Override
		public long getItemId(int position) 
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			// Get the item for this position.
			ProductReviewItem item = mReviews.get(position);
			
			View v = convertView;
			// Rows are recycled: a ViewHolder is built only when a fresh row is inflated, and the
			// tag is read back on every call, so reused rows skip the findViewById lookups.
			if (v == null)
			{
				v = LayoutInflater.from(parent.getContext()).inflate(R.layout.review_item_layout, parent, false);
				ImageView profilePicture = (ImageView)v.findViewById(R.id.profile_picture);
				TextView usernameTextView = (TextView)v.findViewById(R.id.user_name_text);
				TextView dateTextView = (TextView)v.findViewById(R.id.post_date_text);
				TextView contentTextView = (TextView)v.findViewById(R.id.post_content_text);
				RatingBar ratingBar = (RatingBar)v.findViewById(R.id.ratingBar);
				ViewHolder vh = new ViewHolder(profilePicture, usernameTextView, dateTextView, contentTextView, ratingBar);
				v.setTag(vh);
			}
			
			ViewHolder vh = (ViewHolder)v.getTag();
			vh.usernameTextView.setText(item.username);
			vh.dateTextView.setText(DATE_FORMAT.format(item.updatedDate));
			vh.contentTextView.setText(item.reviewText);
			vh.ratingBar.setRating((float)item.rating);
			// Glide.with(getActivity()) ties the image load to the activity's lifecycle, and
			// dontAnimate skips the crossfade into the avatar view.
			Glide.with(getActivity())
				 .load(item.avatarURL)
				 .dontAnimate()
				 .into(vh.profilePicture);
			return v;
		}
		
		class ViewHolder
		{
			final ImageView profilePicture;
			final TextView usernameTextView;
			final TextView dateTextView;
			final TextView contentTextView;
			final RatingBar ratingBar; 
			
			ViewHolder(ImageView pp, TextView username, TextView date, TextView content, RatingBar rating)
			{
				profilePicture = pp;
				usernameTextView = username;
				dateTextView = date;
				contentTextView = content;
				ratingBar = rating;
			}
		}
		
	}
	
	protected class FetchDataTask extends AsyncTask<Integer, Void, List<ProductReviewItem>>
	{
		/**
		 * The product ID is copied into the task when it is constructed, so doInBackground does
		 * not read the fragment's field.
		 */
		private String mProductID;
		public FetchDataTask(String productId)
		{
			mProductID = productId;
		}
		
		@Override
		protected List<ProductReviewItem> doInBackground(Integer... params) 
		{
			HttpGet httpMethod = new HttpGet();
			String url = String.format("%sreviewGet.php?productID=%s", "https://www.shop.example/api/", mProductID);
			String responseBody = Utils.getStringResponseFromUrl(url, httpMethod);
			
			List<ProductReviewItem> reviews = ProductReviewItem.parseJSonString(responseBody);
			return reviews;
		}
		
		@Override
		protected void onPostExecute(List<ProductReviewItem> reviews)
		{
			// Views are updated only while the fragment is attached, because getString and the
			// widgets need a live host.
			if (isAdded())
			{
				mListView.setAdapter(new ReviewAdapter(reviews));
				float rating = 0.0f;
				for (ProductReviewItem ri : reviews)
				{
					rating += ri.rating;
				}
				
				// Averages the ratings on a 0–1 scale. For example, ratings 4, 5 and 3 sum to 12,
				// and 12 / (3 * 5) = 0.8, shown as "80%" and as 4 stars. An empty list skips the
				// division and stays at 0.
				if (reviews.size() != 0)
					rating /= (reviews.size() * 5);
				else
					rating = 0.0f;
				
				// %.0f rounds to a whole percent and %% prints a literal percent sign, so 0.8
				// becomes "80%".
				mSatisfactionRateText.setText(String.format("%.0f%%", rating * 100));
				mReviewCountText.setText(String.format(getString(R.string.satisfaction_from_reviews), reviews.size()));
				mRatingBar.setRating(rating * 5);
			}
		}
	}
}
