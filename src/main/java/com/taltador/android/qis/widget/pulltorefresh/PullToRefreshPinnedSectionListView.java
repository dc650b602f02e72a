/*
 * Puts a PinnedSectionListView inside the pull-to-refresh layout. The inner list is a subclass
 * that takes the standard list id. Its setEmptyView is sent to the outer layout, which moves the
 * view into the wrapper and then reaches PinnedSectionListView's own method through
 * setEmptyViewInternal.
 */
package com.taltador.android.qis.widget.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.taltador.android.qis.widget.PinnedSectionListView;
import com.taltador.android.qis.widget.pulltorefresh.internal.EmptyViewMethodAccessor;

public class PullToRefreshPinnedSectionListView extends PullToRefreshAdapterViewBase<PinnedSectionListView> {

    public PullToRefreshPinnedSectionListView(Context context) {
        super(context);
    }

    public PullToRefreshPinnedSectionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected PinnedSectionListView createRefreshableView(Context context, AttributeSet attrs) {
        PinnedSectionListView lv = new InternalPinnedSectionListView(context, attrs);
        // Uses android.R.id.list as the id, as the other list wrappers do, so lookups by that id
        // find this view.
        lv.setId(android.R.id.list);
        return lv;
    }

    /** Routes setEmptyView on the list back to the wrapper. */
    class InternalPinnedSectionListView extends PinnedSectionListView implements EmptyViewMethodAccessor {

        InternalPinnedSectionListView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        public void setEmptyView(View emptyView) {
            // Sends the call to the enclosing layout, which owns placing the empty view.
            PullToRefreshPinnedSectionListView.this.setEmptyView(emptyView);
        }

        @Override
        public void setEmptyViewInternal(View emptyView) {
            // super reaches the inherited method and skips the override, so the call does not loop
            // back to the outer layout.
            super.setEmptyView(emptyView);
        }
    }
}
