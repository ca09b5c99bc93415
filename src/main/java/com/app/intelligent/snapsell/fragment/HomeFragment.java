/*
 * Builds the home screen: a RecyclerView whose CategoryAdapter shows banners and categories. Two
 * background tasks, started in onCreate, load the banners and categories and push them into
 * mAdapter, which onCreateView creates. Clicks on banners and categories, and the search menu
 * action, open other screens through FragmentContainerActivity. A product banner first fetches the
 * full product in another task, then opens its detail screen.
 */
package com.app.intelligent.snapsell.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.app.intelligent.snapsell.FragmentContainerActivity;
import com.app.intelligent.snapsell.R;
import com.app.intelligent.snapsell.model.Banner;
import com.app.intelligent.snapsell.model.Category;
import com.app.intelligent.snapsell.model.ProductItem;
import com.app.intelligent.snapsell.provider.BannerProvider;
import com.app.intelligent.snapsell.provider.CategoryProvider;
import com.app.intelligent.snapsell.provider.ProductProvider;
import com.app.intelligent.snapsell.view.BannerAdapter;
import com.app.intelligent.snapsell.view.CategoryAdapter;

import java.util.List;

public class HomeFragment extends BaseFragment {

	private RecyclerView mList;
	private CategoryAdapter mAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Started in onCreate rather than onCreateView, so the data loads once per fragment
		// instance, not each time the view is rebuilt.
		new FetchBannerAsyncTask().execute();
		new FetchCategoriesAsyncTask().execute();

		// Without this flag onCreateOptionsMenu is never called and the search action never
		// appears.
		setHasOptionsMenu(true);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View v = inflater.inflate(R.layout.fragment_home, container, false);
		mList = (RecyclerView) v.findViewById(R.id.rvCategories);
		mAdapter = new CategoryAdapter(getActivity());
		mAdapter.setBannerOnClickListener(new BannerAdapter.BannerClickListener() {

			@Override
			public void onBannerClicked(Banner banner) {
				// The banner type picks the target screen. PRODUCT fetches the product first
				// because the banner carries only its id. CATEGORY and PROFILE pass an id straight
				// to the next screen. LINK hands the URL to any app that handles ACTION_VIEW. Any
				// other type does nothing.
				switch (banner.type) {
				case PRODUCT:
					new FetchProductItemAsyncTask(banner.productId).execute();
					break;
				case CATEGORY:
					String categoryId = banner.categoryId;
					Bundle bundle = new Bundle();
					// Same "categoryId" key as the category-click path, so ProductListFragment
					// receives the filter identically from both.
					bundle.putString("categoryId", categoryId);
					FragmentContainerActivity.launch(getActivity(), ProductListFragment.class, null, bundle, true);
					break;
				case LINK:
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(banner.url));
					startActivity(browserIntent);
					break;
				case PROFILE:
					String sellerId = banner.sellerId;
					Bundle profileBundle = new Bundle();
					profileBundle.putString("user_id", sellerId);
					FragmentContainerActivity.launch(getActivity(), UserProfileFragment.class, null, profileBundle);
					break;
				}
			}

		});

		mAdapter.setCategoryClickListener(new CategoryAdapter.CategoryClickListener() {

			@Override
			public void onCategoryClicked(Category category) {
				String categoryId = category.id;
				Bundle bundle = new Bundle();
				bundle.putString("categoryId", categoryId);
				FragmentContainerActivity.launch(getActivity(), ProductListFragment.class, null, bundle, true);
			}
		});

		mList.setLayoutManager(new LinearLayoutManager(getActivity()));
		mList.setAdapter(mAdapter);
		return v;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returning true marks the search item as handled; all other items go to the superclass.
		if (item.getItemId() == R.id.action_home_search) {
			Bundle bundle = new Bundle();
			// Opens ProductListFragment with no category and the "openSearch" flag set, instead of
			// a category filter.
			bundle.putBoolean("openSearch", true);
			FragmentContainerActivity.launch(getActivity(), ProductListFragment.class, null, bundle, true);
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		menuInflater.inflate(R.menu.menu_home, menu);
	}

	private class FetchProductItemAsyncTask extends AsyncTask<Void, Void, ProductItem> {

		/**
		 * Product id from the clicked banner, used as the only input of the detail lookup.
		 */
		private String productId;

		public FetchProductItemAsyncTask(String productId) {
			this.productId = productId;
		}

		@Override
		protected ProductItem doInBackground(Void... params) {
			ProductProvider provider = new ProductProvider();
			return provider.getProductDetail(productId);
		}

		@Override
		protected void onPostExecute(ProductItem productItem) {
			super.onPostExecute(productItem);

			// A null result, or a fragment that has been detached while loading, silently drops
			// the click.
			if (productItem != null && isAdded()) {
				Bundle bundle = new Bundle();
				bundle.putParcelable("product_item", productItem);
				// Together with the product itself, the detail screen receives an image index of
				// 0.
				bundle.putInt("image_index", 0);
				FragmentContainerActivity.launch(getActivity(), ProductDetailFragment.class, null, bundle, true);
			}
		}

	}

	private class FetchBannerAsyncTask extends AsyncTask<Void, Void, List<Banner>> {

		@Override
		protected List<Banner> doInBackground(Void... params) {
			BannerProvider provider = new BannerProvider();
			return provider.getBanner();
		}

		@Override
		protected void onPostExecute(List<Banner> result) {
			super.onPostExecute(result);
			// Runs on the main thread, so the adapter is updated there, with whatever list
			// BannerProvider returned.
			mAdapter.addBanner(result);
		}

	}

	private class FetchCategoriesAsyncTask extends AsyncTask<Void, Void, List<Category>> {

		@Override
		protected List<Category> doInBackground(Void... params) {
			CategoryProvider provider = new CategoryProvider();
			return provider.getCategories();
		}

		@Override
		protected void onPostExecute(List<Category> result) {
			super.onPostExecute(result);
			// Category results reach the same adapter as the banners, independently of when the
			// banner task finishes.
			mAdapter.addCategories(result);
		}

	}
}
