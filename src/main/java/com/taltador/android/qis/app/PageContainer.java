/*
 * Keeps static references to six BadgeView instances and updates them from counts: a positive
 * count is shown as text, while zero or a negative count hides the badge. Views must be registered
 * through the setters before counts are sent, because a count arriving while the view is null is
 * dropped, not stored for later. Coupon and news counts also update their copies in the More area;
 * order and more counts touch only their own badge.
 */
package com.taltador.android.qis.app;

import com.taltador.android.qis.widget.BadgeView;

/**
 * <P>
 * This class is used for rendering some element on the page dynamically, such
 * as badge view.
 * </P>
 */
public class PageContainer {

    /**
     * These static references outlive any one screen; registering a view replaces the previous
     * one, and passing null switches updates for that badge off.
     */
    private static BadgeView orderBadge;

    private static BadgeView newsBadge;

    private static BadgeView couponBadge;

    private static BadgeView moreBadge;

    private static BadgeView newsBadgeInMore;

    private static BadgeView couponBadgeInMore;

    public static void setMoreBadgeCount(int count) {
        if (moreBadge != null) {
            if (count > 0) {
                moreBadge.setText(Integer.toString(count));
                moreBadge.show();
            } else {
                moreBadge.hide();
            }
        }
    }

    public static void setCouponBadgeCount(int count) {
        if (couponBadge != null) {
            if (count > 0) {
                couponBadge.setText(Integer.toString(count));
                couponBadge.show();
            } else {
                couponBadge.hide();
            }
        }
        // Runs outside the null check, so the More copy updates even when couponBadge is
        // unregistered; setCouponBadgeCount(3) shows "3" on both, and 0 hides both.
        setCouponBadgCountInMore(count);
    }

    private static void setCouponBadgCountInMore(int count) {
        if (couponBadgeInMore != null) {
            if (count > 0) {
                couponBadgeInMore.setText(Integer.toString(count));
                couponBadgeInMore.show();
            } else {
                couponBadgeInMore.hide();
            }
        }
    }

    public static void setNewsBadgeCount(int count) {
        if (newsBadge != null) {
            if (count > 0) {
                newsBadge.setText(Integer.toString(count));
                newsBadge.show();
            } else {
                newsBadge.hide();
            }
        }

        setNewsBadgeCountInMore(count);
    }

    /**
     * Public, so the More copy of the news badge can be updated on its own without touching
     * newsBadge.
     */
    public static void setNewsBadgeCountInMore(int count) {
        if (newsBadgeInMore != null) {
            if (count > 0) {
                newsBadgeInMore.setText(Integer.toString(count));
                newsBadgeInMore.show();
            } else {
                newsBadgeInMore.hide();
            }
        }
    }

    public static void setOrderBadgeCount(int count) {
        if (orderBadge != null) {
            if (count > 0) {
                orderBadge.setText(Integer.toString(count));
                orderBadge.show();
            } else {
                orderBadge.hide();
            }
        }
    }

    public static void setCouponBadge(BadgeView badgeView) {
        PageContainer.couponBadge = badgeView;
    }

    public static void setNewsBadge(BadgeView newsBadge) {
        PageContainer.newsBadge = newsBadge;
    }

    public static void setOrderBadge(BadgeView orderBadge) {
        PageContainer.orderBadge = orderBadge;
    }

    public static void setCouponBadgeInMore(BadgeView couponBadge) {
        PageContainer.couponBadgeInMore = couponBadge;
    }

    public static void setNewsBadgeInMore(BadgeView newsBadge) {
        PageContainer.newsBadgeInMore = newsBadge;
    }

    public static void setMoreBadge(BadgeView moreBadge) {
        PageContainer.moreBadge = moreBadge;
    }

}
