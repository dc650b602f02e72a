/*
 * Two-method contract that keeps a view's setEmptyView apart from an internal variant; each
 * method's comment names the superclass it calls.
 */
package com.taltador.android.qis.widget.pulltorefresh.internal;

import android.view.View;

public interface EmptyViewMethodAccessor {

    /**
     * Calls upto AbsListView#setEmptyView(View)
     */
    public void setEmptyView(View emptyView);

    /**
     * Calls upto AdapterView#setEmptyView(View)
     */
    public void setEmptyViewInternal(View emptyView);
}
