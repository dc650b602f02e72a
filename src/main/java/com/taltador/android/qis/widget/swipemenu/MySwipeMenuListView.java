/*
 * Makes the list report the summed height of all its rows instead of scrolling them, by giving the
 * base measure a height limit no parent would set; swiping works as in the base class.
 */
package com.taltador.android.qis.widget.swipemenu;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A SwipeMenuListView as tall as all its rows, for use inside a ScrollView.
 */
public class MySwipeMenuListView extends SwipeMenuListView {

    public MySwipeMenuListView(Context context) {
        super(context);
    }

    public MySwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MySwipeMenuListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The limit is shifted right by two because a MeasureSpec keeps its mode in the top two
        // bits; AT_MOST makes ListView measure every row.
        super.onMeasure(widthMeasureSpec,
                MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }
}
