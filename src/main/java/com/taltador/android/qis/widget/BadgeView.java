/*
 * Styles a TextView as a rounded badge and splices it over a target view. The constructor sets the
 * look and hands the target to applyTo, which swaps the target in its parent for a FrameLayout
 * holding the target and then the badge. createLayoutParams turns mPosition into corner gravity,
 * and setBadgePosition reapplies it only once the badge sits in a FrameLayout. show and hide only
 * switch visibility; the text is set by the caller through the TextView methods.
 */
package com.taltador.android.qis.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A small red count badge laid over a target view. The target is moved into a FrameLayout that
 * takes its place and layout parameters; the badge stays hidden until show().
 */
public class BadgeView extends TextView {

    /**
     * Corner code read by createLayoutParams; any value other than 1, 3, 4 or 5 falls to the
     * default top right.
     */
    private int mPosition = 2;

    public BadgeView(Context context, View target) {
        super(context);
        // Sizes below are in dp, scaled by screen density; at density 2 the padding is 10 by 2 px
        // and the minimum width 36 px.
        float density = getResources().getDisplayMetrics().density;
        setTextColor(Color.WHITE);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        setTypeface(Typeface.DEFAULT_BOLD);
        setGravity(Gravity.CENTER);
        setSingleLine(true);
        int padH = Math.round(5 * density);
        int padV = Math.round(1 * density);
        setPadding(padH, padV, padH, padV);
        setMinWidth(Math.round(18 * density));
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.rgb(0xD3, 0x2F, 0x2F));
        // A 9 dp corner radius, half the 18 dp minimum width, rounds the ends of the shape.
        background.setCornerRadius(9 * density);
        setBackground(background);
        setVisibility(View.GONE);
        // With a null target the badge is not placed anywhere, so the caller has to add it to a
        // layout itself.
        if (target != null) {
            applyTo(target);
        }
    }

    private void applyTo(View target) {
        ViewParent parent = target.getParent();
        // A target not yet in a ViewGroup is left alone and the badge stays detached.
        if (!(parent instanceof ViewGroup)) {
            return;
        }
        ViewGroup group = (ViewGroup) parent;
        // Index and layout params are read before removal so the container takes the target's
        // exact slot and sizing.
        int index = group.indexOfChild(target);
        ViewGroup.LayoutParams lp = target.getLayoutParams();
        FrameLayout container = new FrameLayout(getContext());
        // The target has to leave its parent before the container can take it, since a view has
        // only one parent.
        group.removeView(target);
        if (lp != null) {
            group.addView(container, index, lp);
        } else {
            group.addView(container, index);
        }
        // The target fills the container, so the container is the target's size; the badge is
        // added second so it draws on top.
        container.addView(target, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        container.addView(this, createLayoutParams());
    }

    /** 1 top left, 2 top right (default), 3 bottom left, 4 bottom right, 5 centre. */
    public void setBadgePosition(int position) {
        mPosition = position;
        // Before the badge is in a FrameLayout there is nothing to update; applyTo reads mPosition
        // when it attaches the badge.
        if (getLayoutParams() instanceof FrameLayout.LayoutParams) {
            setLayoutParams(createLayoutParams());
        }
    }

    private FrameLayout.LayoutParams createLayoutParams() {
        int gravity;
        switch (mPosition) {
            case 1:
                gravity = Gravity.LEFT | Gravity.TOP;
                break;
            case 3:
                gravity = Gravity.LEFT | Gravity.BOTTOM;
                break;
            case 4:
                gravity = Gravity.RIGHT | Gravity.BOTTOM;
                break;
            case 5:
                gravity = Gravity.CENTER;
                break;
            default:
                gravity = Gravity.RIGHT | Gravity.TOP;
                break;
        }
        // Wrap content keeps the badge as big as its text, held at the chosen corner by gravity.
        return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, gravity);
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
    }
}
