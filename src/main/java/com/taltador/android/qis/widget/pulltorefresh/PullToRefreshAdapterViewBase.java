/*
 * Adapts the pull-to-refresh layout to AbsListView subclasses. The adapter and item-click listener
 * go straight to the wrapped list. An empty view is moved into the FrameLayout that holds the
 * list, so pulling works even when the list has no rows. The two readiness checks the base class
 * asks before a pull tell whether the first or the last row is fully in view. Lists that implement
 * EmptyViewMethodAccessor send their own setEmptyView back here, so this class reaches them only
 * through setEmptyViewInternal.
 */
package com.taltador.android.qis.widget.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;

import com.taltador.android.qis.widget.pulltorefresh.internal.EmptyViewMethodAccessor;

/**
 * Pull-to-refresh around a list: passes the adapter, empty view and item clicks to the list.
 */
public abstract class PullToRefreshAdapterViewBase<T extends AbsListView> extends PullToRefreshBase<T> {

    /**
     * The empty view now placed in the wrapper, kept so the next setEmptyView call can take it out
     * again.
     */
    private View mEmptyView;

    public PullToRefreshAdapterViewBase(Context context) {
        super(context);
    }

    public PullToRefreshAdapterViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(ListAdapter adapter) {
        getRefreshableView().setAdapter(adapter);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        getRefreshableView().setOnItemClickListener(listener);
    }

    /**
     * Moves the view into this layout, over the list, so that it can be pulled too while the
     * list is empty.
     */
    public final void setEmptyView(View newEmptyView) {
        FrameLayout wrapper = getRefreshableViewWrapper();
        // The old view is removed only while it is still a child of the wrapper; if it has been
        // moved elsewhere it is left where it is.
        if (mEmptyView != null && mEmptyView.getParent() == wrapper) {
            wrapper.removeView(mEmptyView);
        }
        if (newEmptyView != null) {
            ViewGroup.LayoutParams old = newEmptyView.getLayoutParams();
            // A view can have only one parent, and addView throws if it already has one, so the
            // new view is detached first.
            ViewParent parent = newEmptyView.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(newEmptyView);
            }
            // Keeps the view's own width and height but centres it in the wrapper; with no params
            // it gets full width and wrapped height.
            FrameLayout.LayoutParams lp = old != null
                    ? new FrameLayout.LayoutParams(old.width, old.height, Gravity.CENTER)
                    : new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
            wrapper.addView(newEmptyView, lp);
        }
        T list = getRefreshableView();
        // On the internal lists, setEmptyView leads back into this method, so calling it here
        // would recurse without end; setEmptyViewInternal reaches the platform method directly.
        if (list instanceof EmptyViewMethodAccessor) {
            ((EmptyViewMethodAccessor) list).setEmptyViewInternal(newEmptyView);
        } else {
            list.setEmptyView(newEmptyView);
        }
        mEmptyView = newEmptyView;
    }

    @Override
    protected boolean isReadyForPullStart() {
        T list = getRefreshableView();
        ListAdapter adapter = list.getAdapter();
        // With no adapter, no items or no rows laid out yet there is nothing to scroll, so a pull
        // is allowed.
        if (adapter == null || adapter.isEmpty() || list.getChildCount() == 0) {
            return true;
        }
        // Ready only when row 0 is showing and its top edge is not above the top padding, meaning
        // the list is scrolled fully to the top.
        return list.getFirstVisiblePosition() <= 0
                && list.getChildAt(0).getTop() >= list.getPaddingTop();
    }

    @Override
    protected boolean isReadyForPullEnd() {
        T list = getRefreshableView();
        ListAdapter adapter = list.getAdapter();
        if (adapter == null || adapter.isEmpty() || list.getChildCount() == 0) {
            return true;
        }
        int last = list.getLastVisiblePosition();
        // The last item must be on screen; with 20 items the last visible position must be 19.
        if (last < list.getCount() - 1) {
            return false;
        }
        // getChildAt counts only the visible children, so the position is shifted by the first
        // visible one; first 12 and last 19 gives child 7.
        View lastChild = list.getChildAt(last - list.getFirstVisiblePosition());
        return lastChild != null
                && lastChild.getBottom() <= list.getHeight() - list.getPaddingBottom();
    }
}
