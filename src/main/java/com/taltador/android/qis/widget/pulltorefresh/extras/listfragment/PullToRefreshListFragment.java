/*
 * Subclass of PullToRefreshBaseListFragment that creates a plain PullToRefreshListView when the
 * base fragment calls onCreatePullToRefreshListView.
 */
package com.taltador.android.qis.widget.pulltorefresh.extras.listfragment;

import android.os.Bundle;
import android.view.LayoutInflater;

import com.taltador.android.qis.widget.pulltorefresh.PullToRefreshListView;

/**
 * 能够刷新的ListFragment.<p>
 * 类名 PullToRefreshListFragment<p>
 *
 */
public class PullToRefreshListFragment extends PullToRefreshBaseListFragment<PullToRefreshListView> {

    /* (non-Javadoc)
     * @see com.taltador.android.qis.widget.pulltorefresh.extras.listfragment.PullToRefreshBaseListFragment
     *      #onCreatePullToRefreshListView(android.view.LayoutInflater, android.os.Bundle)
     */
    @Override
    protected PullToRefreshListView onCreatePullToRefreshListView(LayoutInflater inflater,
            Bundle savedInstanceState) {
        // The view is built in code with the activity as context; the inflater and saved state are
        // not used.
        return new PullToRefreshListView(getActivity());
    }

}
