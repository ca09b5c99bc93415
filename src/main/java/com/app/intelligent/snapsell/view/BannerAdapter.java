/*
 * Feeds a pager from a list of Banner objects. Each page is an inflated cell_banner view whose
 * image Glide loads from the banner's imageUrl, and a tap on a page goes to an optional
 * BannerClickListener. setBanner swaps the list and notifies the pager. The page view itself is
 * the key object, so isViewFromObject compares identity and destroyItem removes that same view.
 */
package com.app.intelligent.snapsell.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.app.intelligent.snapsell.R;
import com.app.intelligent.snapsell.model.Banner;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

public class BannerAdapter extends PagerAdapter {

    /**
     * Starts empty so getCount returns 0 before setBanner is called; setBanner then keeps the
     * caller's list reference rather than copying it.
     */
    private List<Banner> mBanners = new ArrayList<>();
    private Context mContext;
    private BannerClickListener mListener;

    public BannerAdapter(Context context) {
        mContext = context;
    }

    public void setBanner(List<Banner> banners) {
        mBanners = banners;
        notifyDataSetChanged();
    }

    public void setOnClickListener(BannerClickListener listener) {
        mListener = listener;
    }

    @Override
    public int getCount() {
        return mBanners.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Held in a final local so the click handler captures this page's banner rather than
        // looking the position up again later.
        final Banner banner = mBanners.get(position);

        View view = View.inflate(mContext, R.layout.cell_banner, null);
        ImageView bannerImage = (ImageView)view.findViewById(R.id.ivBanner);
        Glide.with(mContext).load(banner.imageUrl).dontAnimate().into(bannerImage);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read at click time, so one set after the pages already exist
                // still receives taps.
                if(mListener != null) {
                    mListener.onBannerClicked(banner);
                }
            }
        });

        // The same view is added to the container and returned as the page key, which is what
        // isViewFromObject and destroyItem rely on.
        container.addView(view);
        return view;
    }

    // Forces every page to be recreated when the banner list changes
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    public interface BannerClickListener {
        void onBannerClicked(Banner banner);
    }
}
