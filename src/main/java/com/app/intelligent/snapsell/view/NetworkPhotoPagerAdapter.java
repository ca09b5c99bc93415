/*
 * Builds a ThumbnailPagerAdapter with a null first argument and one MediaInfoHolder per URL.
 */
package com.app.intelligent.snapsell.view;

import android.net.Uri;

import com.app.intelligent.snapsell.model.MediaInfoHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager with one page per photo URL: ThumbnailPagerAdapter over remote entries only.
 */
public class NetworkPhotoPagerAdapter extends ThumbnailPagerAdapter {

    public NetworkPhotoPagerAdapter(List<String> photoURLs) {
        super(null, remote(photoURLs));
    }

    private static ArrayList<MediaInfoHolder> remote(List<String> photoURLs) {
        ArrayList<MediaInfoHolder> holders = new ArrayList<MediaInfoHolder>();
        for (String url : photoURLs) {
            // Each holder gets null, the parsed Uri and the flags true and false. An unparseable
            // URL still yields a Uri, so no entry is dropped.
            holders.add(new MediaInfoHolder(null, Uri.parse(url), true, false));
        }
        return holders;
    }
}
