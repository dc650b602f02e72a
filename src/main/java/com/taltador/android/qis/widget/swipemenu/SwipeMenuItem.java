/*
 * Plain holder of one button's settings, filled through the public setters and read by
 * SwipeMenuListView through the package-private getters when it builds a row's buttons and sums
 * the menu width.
 */
package com.taltador.android.qis.widget.swipemenu;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

/**
 * One button of a SwipeMenu. Width in pixels, title size in sp.
 */
public class SwipeMenuItem {

    private String title;
    private int titleSize = 16;
    private int titleColor = Color.WHITE;
    private Drawable background;
    /**
     * Stays 0 until setWidth; a 0-width button takes no space, and a menu whose widths sum to 0
     * cannot be swiped open.
     */
    private int width;

    public SwipeMenuItem(Context context) {
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTitleSize(int titleSize) {
        this.titleSize = titleSize;
    }

    public void setTitleColor(int titleColor) {
        this.titleColor = titleColor;
    }

    public void setBackground(Drawable background) {
        this.background = background;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    String getTitle() {
        return title;
    }

    int getTitleSize() {
        return titleSize;
    }

    int getTitleColor() {
        return titleColor;
    }

    Drawable getBackground() {
        return background;
    }

    int getWidth() {
        return width;
    }
}
