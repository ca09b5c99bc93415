/*
 * Shows a grid of categories two per row, with an optional banner pager as the first row, in a
 * RecyclerView. addBanner and addCategories append to the two lists and notify the view;
 * getItemCount and getItemViewType derive the rows from both list sizes. Position 0 is the banner
 * row only while mBanners is non-empty, and each category row works out its two list indices from
 * its position. Banner taps go to a BannerAdapter listener and category taps to
 * CategoryClickListener.
 */
package com.app.intelligent.snapsell.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.intelligent.snapsell.R;
import com.app.intelligent.snapsell.model.Banner;
import com.app.intelligent.snapsell.model.Category;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.util.ArrayList;
import java.util.List;

import me.relex.circleindicator.CircleIndicator;

public class CategoryAdapter extends RecyclerView.Adapter {
    /**
     * View type ids; getItemViewType returns the banner type only for position 0 and only when
     * mBanners is non-empty.
     */
    private static final int VIEWTYPE_BANNER = 1;
    private static final int VIEWTYPE_CATEGORY = 2;

    private Context mContext;
    private List<Category> mCategories;
    private List<Banner> mBanners;
    /**
     * Read only when a BannerViewHolder is built, so it must be set before the banner row is first
     * created to reach that pager.
     */
    private BannerAdapter.BannerClickListener mBannerListener;

    private CategoryClickListener mCategoryListener;

    public CategoryAdapter(Context context) {
        mContext = context;
        mCategories = new ArrayList<>();
        mBanners = new ArrayList<>();
    }

    /**
     * Banners are appended and never cleared, so repeated calls build up a single banner row
     * rather than adding rows.
     */
    public void addBanner(List<Banner> banners) {
        if (banners == null || banners.size() < 1)
            return;

        boolean hadBanners = mBanners.size() > 0;
        mBanners.addAll(banners);
        // The first banners add the banner row at position 0; later ones refresh it.
        if (hadBanners) {
            notifyItemChanged(0);
        } else {
            notifyItemInserted(0);
        }
    }

    /**
     * A full refresh is used because new categories may fill the empty second cell of the old last
     * row as well as add rows: 3 categories plus 2 more changes row 2 and adds row 3.
     */
    public void addCategories(List<Category> categories) {
        if (categories == null || categories.size() < 1)
            return;

        mCategories.addAll(categories);
        notifyDataSetChanged();
    }

    public void setBannerOnClickListener(BannerAdapter.BannerClickListener listener) {
        mBannerListener = listener;
    }

    public void setCategoryClickListener(CategoryClickListener listener) {
        mCategoryListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        View view;
        switch (viewType) {
            case VIEWTYPE_BANNER:
                view = View.inflate(mContext, R.layout.cell_banners, null);
                viewHolder = new BannerViewHolder(view);
                break;
            case VIEWTYPE_CATEGORY:
                view = View.inflate(mContext, R.layout.cell_category, null);
                viewHolder = new CategoriesViewHolder(view);
            default:
                break;
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Switches on the same view type used in onCreateViewHolder, which is what lets the casts
        // below match the holder.
        switch (getItemViewType(position)) {
            case VIEWTYPE_BANNER:
                ((BannerViewHolder) holder).bind(mBanners);
                break;
            case VIEWTYPE_CATEGORY:
                ((CategoriesViewHolder) holder).bind(position);
                break;
            default:
                break;
        }
    }

    @Override
    public int getItemViewType(int position) {
        return (position == 0 && mBanners.size() > 0) ? VIEWTYPE_BANNER : VIEWTYPE_CATEGORY;
    }

    /**
     * Example: 5 categories with banners gives ceil(2.5) = 3 category rows plus 1 banner row, 4 in
     * all; with no banners, 3.
     */
    @Override
    public int getItemCount() {
        // Two categories per row, plus the banner row when banners are present
        return (int) Math.ceil(mCategories.size() / 2f) + (mBanners.size() > 0 ? 1 : 0);
    }

    /**
     * Holds a ViewPager with its own BannerAdapter, built once per holder and refilled on each
     * bind.
     */
    private class BannerViewHolder extends RecyclerView.ViewHolder {

        private ViewPager mViewPager;
        private CircleIndicator mIndicator;
        private BannerAdapter mAdapter;

        public BannerViewHolder(View v) {
            super(v);
            mViewPager = (ViewPager) v.findViewById(R.id.vpBanners);
            mIndicator = (CircleIndicator) v.findViewById(R.id.ciIndicator);
            mAdapter = new BannerAdapter(mContext);
            if (mBannerListener != null) {
                mAdapter.setOnClickListener(mBannerListener);
            }
            mViewPager.setAdapter(mAdapter);
        }

        public void bind(List<Banner> banners) {
            mAdapter.setBanner(banners);
            // Reattached after the adapter gets new banners so the indicator's dots follow the
            // pager's current contents.
            mIndicator.setViewPager(mViewPager);
        }
    }

    private class CategoriesViewHolder extends RecyclerView.ViewHolder {

        /**
         * Parallel two-slot arrays: index 0 is the left cell and index 1 the right cell of the
         * row.
         */
        private ImageView[] mImages;
        private TextView[] mText;
        private ImageView[] mNiv;
        private FrameLayout[] mLayout;

        private ImageView mImage1;
        private ImageView mImage2;

        public CategoriesViewHolder(View v) {
            super(v);

            mImage1 = (ImageView) v.findViewById(R.id.ivCateogry1);
            mImage2 = (ImageView) v.findViewById(R.id.ivCateogry2);
            mImages = new ImageView[]{mImage1, mImage2};

            TextView text1 = (TextView) v.findViewById(R.id.tvCategory1);
            TextView text2 = (TextView) v.findViewById(R.id.tvCategory2);
            mText = new TextView[]{text1, text2};

            ImageView niv1 = (ImageView) v.findViewById(R.id.nivCateogry1);
            ImageView niv2 = (ImageView) v.findViewById(R.id.nivCateogry2);
            mNiv = new ImageView[]{niv1, niv2};

            FrameLayout fl1 = (FrameLayout) v.findViewById(R.id.flCateogry1);
            FrameLayout fl2 = (FrameLayout) v.findViewById(R.id.flCateogry2);
            mLayout = new FrameLayout[]{fl1, fl2};

        }

        public void bind(int position) {
            // With a banner at 0, row p shows categories 2p-2 and 2p-1; for example, row 3 covers
            // indices 4 and 5. With no banners, row p is counted as p + 1, so row 0 shows
            // categories 0 and 1.
            position = mBanners.size() > 0 ? position : position + 1;

            int endingIndex = position * 2;
            int startingIndex = endingIndex - 2;
            int ivIndex = 0;

            // The loop stops at the list end, so with an odd count the second cell of the last row
            // is hidden below rather than keep what a recycled holder showed before.
            for (int i = startingIndex; i < endingIndex && i < mCategories.size(); i++) {
                mLayout[ivIndex].setVisibility(View.VISIBLE);
                // The title stays hidden until Glide reports the image ready; on failure it stays
                // hidden.
                mText[ivIndex].setVisibility(View.GONE);

                final Category category = mCategories.get(i);

                // A final copy for the listener, since ivIndex keeps changing as the loop runs.
                final int finalIvIndex = ivIndex;
                Glide.with(mContext).load(category.imageUrl)
                        .dontAnimate().listener(new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                        // Returning false in both callbacks leaves Glide's own handling of the
                        // target as it would be without a listener.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        mText[finalIvIndex].setVisibility(View.VISIBLE);
                        return false;
                    }
                }).into(mImages[ivIndex]);

                mText[ivIndex].setText(category.name);
                // Replaced on every bind so a recycled cell reports the category it shows now, not
                // an earlier one.
                mLayout[ivIndex].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mCategoryListener != null) {
                            mCategoryListener.onCategoryClicked(category);
                        }
                    }
                });
                ivIndex++;
            }
            // INVISIBLE rather than GONE keeps the empty cell's space in the row.
            for (; ivIndex < mLayout.length; ivIndex++) {
                mLayout[ivIndex].setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Receives the Category bound to the tapped cell at bind time.
     */
    public interface CategoryClickListener {
        public void onCategoryClicked(Category category);
    }
}
