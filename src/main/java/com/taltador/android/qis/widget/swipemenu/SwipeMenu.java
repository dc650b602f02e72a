package com.taltador.android.qis.widget.swipemenu;

import java.util.ArrayList;
import java.util.List;

/**
 * The buttons a row of a SwipeMenuListView shows when swiped left.
 */
public class SwipeMenu {

    private final List<SwipeMenuItem> mItems = new ArrayList<SwipeMenuItem>();

    public void addMenuItem(SwipeMenuItem item) {
        mItems.add(item);
    }

    List<SwipeMenuItem> getMenuItems() {
        return mItems;
    }
}
