package com.taltador.android.qis.vo;

/**
 * Row of the multi-menu pinned list; the same data as a group-menu row.
 */
public class MultiMenuPinnedListItem extends GroupMenuPinnedListItem {

    private static final long serialVersionUID = 1L;
}
