/*
 * Single-method callback that is handed a SwipeMenu through create.
 */
package com.taltador.android.qis.widget.swipemenu;

public interface SwipeMenuCreator {

    void create(SwipeMenu menu);

}
