package com.taltador.android.qis.widget.pulltorefresh.extras.listfragment;

import android.app.ListFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.taltador.android.qis.widget.pulltorefresh.PullToRefreshBase;

/**
 * A ListFragment whose list is replaced by the pull-to-refresh view that a subclass builds. The
 * inner list keeps the id android.R.id.list, so getListView() and setListAdapter() still work.
 */
public abstract class PullToRefreshBaseListFragment<T extends PullToRefreshBase<? extends AbsListView>>
        extends ListFragment {

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = super.onCreateView(inflater, container, savedInstanceState);
        View lv = layout.findViewById(android.R.id.list);
        ViewGroup parent = (ViewGroup) lv.getParent();
        int index = parent.indexOfChild(lv);
        parent.removeViewAt(index);
        parent.addView(onCreatePullToRefreshListView(inflater, savedInstanceState), index, lv.getLayoutParams());
        return layout;
    }

    protected abstract T onCreatePullToRefreshListView(LayoutInflater inflater, Bundle savedInstanceState);
}
