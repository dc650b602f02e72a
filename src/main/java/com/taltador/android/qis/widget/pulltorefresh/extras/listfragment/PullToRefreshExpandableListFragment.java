/*
 * Subclass of PullToRefreshBaseListFragment whose only job is to hand the base fragment a
 * PullToRefreshExpandableListView when it calls onCreatePullToRefreshListView.
 */
package com.taltador.android.qis.widget.pulltorefresh.extras.listfragment;

import android.os.Bundle;
import android.view.LayoutInflater;

import com.taltador.android.qis.widget.pulltorefresh.PullToRefreshExpandableListView;

/**
 * 能够刷新的ExpandableListFragment.<p>
 * 类名 PullToRefreshExpandableListFragment<p>
 *
 */
public class PullToRefreshExpandableListFragment extends
        PullToRefreshBaseListFragment<PullToRefreshExpandableListView> {

    /*
     * (non-Javadoc)
     *
     * @see
     * com.taltador.android.qis.widget.pulltorefresh.extras.listfragment.
     * PullToRefreshBaseListFragment
     * #onCreatePullToRefreshListView(android.view.LayoutInflater,
     * android.os.Bundle)
     */
    @Override
    protected PullToRefreshExpandableListView onCreatePullToRefreshListView(LayoutInflater inflater,
            Bundle savedInstanceState) {
        // The view is built in code from the host activity, so getActivity() must be non-null
        // here; the inflater and saved state are not used.
        return new PullToRefreshExpandableListView(getActivity());
    }

}
