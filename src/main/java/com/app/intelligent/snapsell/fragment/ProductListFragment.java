/*
 * Shows products in a two-column staggered grid, fetched page by page from a web endpoint, with
 * pull-to-refresh, a search action and a filter drawer. A ProductFilterFragment child in the left
 * drawer reports filters through onProductListFilterSet, and search submit and close change the
 * adapter's keywords. Each of these then calls refetchData, which clears the grid and loads page
 * 0. getData in the inner adapter builds each request URL from the current filter and keywords, so
 * those two fields are the state that links the UI callbacks to fetching. Optional arguments can
 * preselect a category and open the search field on start.
 */
package com.app.intelligent.snapsell.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;

import com.app.intelligent.snapsell.R;
import com.app.intelligent.snapsell.misc.OnFetchingStatusListener;
import com.app.intelligent.snapsell.misc.Utils;
import com.app.intelligent.snapsell.model.ProductCategoryType;
import com.app.intelligent.snapsell.model.ProductItem;
import com.app.intelligent.snapsell.model.ProductListFilter;
import com.app.intelligent.snapsell.view.MultiSwipeRefreshLayout;
import com.app.intelligent.snapsell.view.ProductListAdapter;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.List;

import org.apache.http.client.methods.HttpGet;

public class ProductListFragment extends BaseFragment
        implements OnFetchingStatusListener,
                   ProductFilterFragment.OnProductListFilterSetListener {
    /**
     * Argument holding a category ID as a string; onCreate parses it with Integer.valueOf, which
     * throws if the text is not numeric.
     */
    public static final String EXTRA_CATEGORY_ID = "categoryId";
    /**
     * Boolean argument; when true, the search field is expanded the first time the menu is
     * prepared.
     */
    public static final String EXTRA_OPEN_SEARCH = "openSearch";

    private SellingProductListAdapter mProductListAdapter;

    private MultiSwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView mProductRecyclerView;

    /**
     * One-shot flag, cleared after its first use in onPrepareOptionsMenu.
     */
    private boolean mSearchProductOnStart;

    private ActionBarDrawerToggle mDrawerToggle;
    private DrawerLayout mDrawerLayout;

    private SearchView mSearchView;

    /**
     * Held from onCreate until onCreateView, where it is pushed to the filter drawer so the
     * drawer's label matches the list.
     */
    private ProductCategoryType mPreSelectedCategory;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Created once in onCreate; onCreateView attaches this same adapter, with its filter and
        // keywords, to each new RecyclerView.
        mProductListAdapter = new SellingProductListAdapter(this);
        mProductListAdapter.setOnFetchingStatusListener(this);

        Bundle bundle = getArguments();

        if (bundle != null && bundle.containsKey(EXTRA_CATEGORY_ID)) {
            String categoryId = bundle.getString(EXTRA_CATEGORY_ID);
            mPreSelectedCategory = ProductCategoryType.newInstance(Integer.valueOf(categoryId));
            // Prices from 0 to Integer.MAX_VALUE mean no price limit. Sort 0 and type 0 match the
            // filter drawer's defaults of newest first and all types.
            ProductListFilter filter = new ProductListFilter(mPreSelectedCategory, 0, Integer.MAX_VALUE, 0, 0);
            mProductListAdapter.setFilter(filter);
            // The title always follows the active category, or ALL when none was given.
            setTitle(filter.productCategoryType.stringID);
        } else {
            setTitle(ProductCategoryType.ALL.stringID);
        }

        if (bundle != null && bundle.containsKey(EXTRA_OPEN_SEARCH)) {
            mSearchProductOnStart = bundle.getBoolean(EXTRA_OPEN_SEARCH);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_product_list, container, false);

        mSwipeRefreshLayout = (MultiSwipeRefreshLayout) v.findViewById(R.id.product_swipe_refresh_layout);
        mProductRecyclerView = (RecyclerView) v.findViewById(R.id.product_recycler_view);
        mDrawerLayout = (DrawerLayout) v.findViewById(R.id.drawer_layout);
        mDrawerToggle = new ActionBarDrawerToggle(
                getActivity(),
                mDrawerLayout,
                R.string.abc_action_bar_home_description,  /* "open drawer" description for accessibility */
                R.string.abc_action_bar_up_description  /* "close drawer" description for accessibility */ ) {
            @Override
            public void onDrawerClosed(View view) {
            }

            @Override
            public void onDrawerOpened(View drawerView) {
            }
        };

        // Two columns laid out vertically.
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        // Lets items move between columns to close gaps left by items of different heights.
        layoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_MOVE_ITEMS_BETWEEN_SPANS);
        mProductRecyclerView.setLayoutManager(layoutManager);
        mProductRecyclerView.setAdapter(mProductListAdapter);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                initiateRefresh();
            }
        });
        mSwipeRefreshLayout.setSwipeableChildren(R.id.product_recycler_view);

        // The filter fragment is declared in the inflated layout under leftDrawer, so it can be
        // looked up only after inflation.
        ProductFilterFragment fragment = (ProductFilterFragment) getChildFragmentManager().findFragmentById(R.id.leftDrawer);

        if (mPreSelectedCategory != null) {
            fragment.setCategory(mPreSelectedCategory);
        }

        fragment.setOnProductListFilterSetListener(this);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // syncState aligns the drawer indicator with the drawer's current open or closed state.
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        mDrawerToggle.syncState();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The search item is consumed here because its action view handles the interaction itself.
        if (mDrawerToggle.onOptionsItemSelected(item) || item.getItemId() == R.id.action_product_list_search) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // mSearchView is set in onCreateOptionsMenu, which runs before this; clearing the flag
        // first means the field is expanded only once.
        if (mSearchProductOnStart) {
            mSearchProductOnStart = false;
            mSearchView.setIconified(false);
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, final MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.menu_product_list, menu);

        final MenuItem searchMenuItem = menu.findItem(R.id.action_product_list_search);
        mSearchView = (SearchView) searchMenuItem.getActionView();
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // The keywords stay in the adapter and apply to later refreshes and pages until a
                // new submit or a close.
                mProductListAdapter.setKeywords(query);
                mProductListAdapter.refetchData();
                // Returning false leaves the SearchView's default submit handling in place.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });

        mSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Closing search clears the keywords and reloads the unsearched list.
                mProductListAdapter.setKeywords("");
                mProductListAdapter.refetchData();
                return false;
            }
        });

        mSearchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus collapses the item and clears the text. The false argument means
                // nothing is submitted, so the adapter keeps its last keywords.
                if (!hasFocus) {
                    searchMenuItem.collapseActionView();
                    mSearchView.setQuery("", false);
                }
            }
        });
    }

    private void initiateRefresh() {
        mProductListAdapter.refetchData();
    }

    @Override
    public void OnFetchingStarted() {
    }

    @Override
    public void OnFetchingCompleted(boolean success) {
        // Stops the refresh spinner whether the fetch succeeded or not.
        mSwipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onProductListFilterSet(ProductListFilter filter) {
        // Closes the drawer, replaces the filter, reloads from page 0 and updates the title to the
        // filter's category.
        mDrawerLayout.closeDrawers();
        mProductListAdapter.setFilter(filter);
        mProductListAdapter.refetchData();
        setTitle(filter.productCategoryType.stringID);
    }

    private class SellingProductListAdapter extends ProductListAdapter {
        /**
         * The no-argument filter applies until setFilter receives a non-null one.
         */
        private ProductListFilter mFilter = new ProductListFilter();
        private String mKeywords = "";

        public SellingProductListAdapter(Fragment fragment) {
            super(fragment, 2);
        }

        public void setFilter(ProductListFilter filter) {
            // A null filter is ignored and the previous one is kept.
            if (filter != null) {
                mFilter = filter;
            }
        }

        public void setKeywords(String keywords) {
            mKeywords = keywords;
        }

        @Override
        public void refetchData() {
            // Shows the spinner, drops all loaded items and starts again from page 0.
            mSwipeRefreshLayout.setRefreshing(true);
            clear();
            fetchData(0);
        }

        @Override
        protected Collection<ProductItem> getData(int pageNum, HttpGet httpMethod) {
            // Shown again for each page request and cleared once the response has been parsed.
            mSwipeRefreshLayout.setRefreshing(true);
            // Keywords are user input and must be escaped before going into the query string
            String keywords = mKeywords;
            // A null keyword string is not encoded, and %s then writes it as the text "null".
            if (keywords != null) {
                try {
                    keywords = URLEncoder.encode(keywords, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    // If UTF-8 is reported as unsupported, the raw keywords are used instead.
                    keywords = mKeywords;
                }
            }
            // Every number is written with %d. The default maximum price therefore appears as
            // 2147483647, so page 2 with default prices sends minPrice=0&maxPrice=2147483647 and
            // pageNumber=2.
            String url = String.format("%sproductList.php?categoryID=%d&sortType=%d&productType=%d&minPrice=%d&maxPrice=%d&q=%s&pageNumber=%d",
                    "https://www.marketplace.example/app/", mFilter.productCategoryType.id, mFilter.sortType, mFilter.productType,
                    mFilter.minPrice, mFilter.maxPrice, keywords, pageNum);
            String responseBody = Utils.getStringResponseFromUrl(url, httpMethod);
            // The parsed list is handed back to the base adapter, which adds it for this page.
            List<ProductItem> itemList = ProductItem.parseJSonString(responseBody);

            mSwipeRefreshLayout.setRefreshing(false);
            return itemList;
        }
    }
}
