/*
 * Puts an ExpandableListView inside the pull-to-refresh layout. The inner list gets the id
 * android.R.id.list. Its setEmptyView is sent to the outer layout, which moves the empty view into
 * the wrapper and then comes back through setEmptyViewInternal to the platform method.
 */
package com.taltador.android.qis.widget.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ExpandableListView;

import com.taltador.android.qis.widget.pulltorefresh.internal.EmptyViewMethodAccessor;

public class PullToRefreshExpandableListView extends PullToRefreshAdapterViewBase<ExpandableListView> {

    public PullToRefreshExpandableListView(Context context) {
        super(context);
    }

    public PullToRefreshExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ExpandableListView createRefreshableView(Context context, AttributeSet attrs) {
        ExpandableListView lv = new InternalExpandableListView(context, attrs);
        // Gives the list the standard list id so code can look it up by android.R.id.list.
        lv.setId(android.R.id.list);
        return lv;
    }

    /** Routes setEmptyView on the list back to the wrapper. */
    class InternalExpandableListView extends ExpandableListView implements EmptyViewMethodAccessor {

        InternalExpandableListView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        public void setEmptyView(View emptyView) {
            // Sends the call to the outer layout, so the empty view sits in the pullable wrapper.
            PullToRefreshExpandableListView.this.setEmptyView(emptyView);
        }

        @Override
        public void setEmptyViewInternal(View emptyView) {
            // super skips the override above; without it the two methods would call each other
            // forever.
            super.setEmptyView(emptyView);
        }
    }
}
