package com.app.intelligent.snapsell.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's name for the served pinned-section list view (de.halfbit:pinned-section-listview):
 * rows whose view type the adapter marks as pinned stay at the top while their section scrolls.
 */
public class PinnedSectionListView extends de.halfbit.pinnedsection.PinnedSectionListView {

    /**
     * Because this only extends the library's interface, adapters declared against the app's name
     * are accepted by the library as they are.
     */
    public interface PinnedSectionListAdapter extends de.halfbit.pinnedsection.PinnedSectionListView.PinnedSectionListAdapter {
    }

    /**
     * Only the constructors used by layout inflation are provided.
     */
    public PinnedSectionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinnedSectionListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
