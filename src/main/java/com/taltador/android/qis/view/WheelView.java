/*
 * Draws a vertical list picker and turns touches into a change of the selected index. One row
 * height, getItemHeight, drives all the geometry: onMeasure sizes the view from it, onDraw places
 * the rows with it, and scrollRows converts dragged pixels into whole rows with it. A drag feeds
 * scrollRows directly. A fling runs a Scroller that computeScroll drains into scrollRows frame by
 * frame. A tap jumps by whole rows. Drags and taps end in settle, and a fling settles when its
 * Scroller finishes. Every index change goes through setCurrentItem, which clamps the index and
 * tells the listeners.
 */
package com.taltador.android.qis.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical picker wheel: the adapter's items stacked around the current one, which sits in the
 * highlighted middle row. Drag or fling to move, or tap a row to pick it. The adapter's maximum
 * length is the width in pixels the wheel asks for.
 */
public class WheelView extends android.view.View {

    /** Text size in pixels; 0 uses 18sp. */
    public int TEXT_SIZE;

    private WheelAdapter mAdapter;
    /**
     * Number of rows the measured height holds. onDraw paints mVisibleItems / 2 + 1 rows on each
     * side of the middle.
     */
    private int mVisibleItems = 5;
    /**
     * Index shown in the middle row. setAdapter and setCurrentItem keep it within 0..count-1, and
     * it is 0 while there are no items.
     */
    private int mCurrentItem;
    /** Offset of the rows from their rest position, in pixels. */
    private int mScrollOffset;
    /**
     * Called in the order added, on every change of mCurrentItem. During a drag or fling that
     * means once per row passed.
     */
    private final List<OnWheelChangedListener> mChangingListeners = new ArrayList<OnWheelChangedListener>();

    private final Paint mItemPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mCurrentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBandPaint = new Paint();
    private final Paint mLinePaint = new Paint();

    private Scroller mScroller;
    private VelocityTracker mVelocityTracker;
    /**
     * Scroller position already passed to scrollRows. It is reset to 0 with each fling, which also
     * starts at 0, so computeScroll feeds only the new delta.
     */
    private int mLastFlingY;
    private float mDownY, mLastY;
    /**
     * Set once a touch travels beyond the touch slop. At ACTION_UP it decides between a fling or
     * snap and a tap.
     */
    private boolean mMoved;
    private int mTouchSlop, mMinimumVelocity, mMaximumVelocity;

    public WheelView(Context context) {
        super(context);
        init(context);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        mScroller = new Scroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinimumVelocity = configuration.getScaledMinimumFlingVelocity();
        mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
        mItemPaint.setTextAlign(Paint.Align.CENTER);
        mItemPaint.setColor(Color.rgb(0x75, 0x75, 0x75));
        mCurrentPaint.setTextAlign(Paint.Align.CENTER);
        mCurrentPaint.setColor(Color.rgb(0x21, 0x21, 0x21));
        mCurrentPaint.setTypeface(Typeface.DEFAULT_BOLD);
        mBandPaint.setColor(Color.rgb(0xEE, 0xEE, 0xEE));
        mLinePaint.setColor(Color.rgb(0xBD, 0xBD, 0xBD));
    }

    public void setAdapter(WheelAdapter adapter) {
        mAdapter = adapter;
        // A half-finished drag offset has no meaning for the new items.
        mScrollOffset = 0;
        int count = getItemsCount();
        // Pulls the index back inside the new item count: index 7 with 5 items becomes 4, and with
        // no items it becomes 0. Listeners are not told of this change.
        if (mCurrentItem >= count) {
            mCurrentItem = Math.max(0, count - 1);
        }
        // The width depends on the items, so a new measure is needed as well as a redraw.
        requestLayout();
        invalidate();
    }

    public void setVisibleItems(int count) {
        mVisibleItems = count;
        requestLayout();
        invalidate();
    }

    public int getCurrentItem() {
        return mCurrentItem;
    }

    public void setCurrentItem(int index) {
        int count = getItemsCount();
        if (count == 0) {
            return;
        }
        // Out-of-range indexes are clamped, not rejected: with 10 items, -3 becomes 0 and 12
        // becomes 9.
        index = Math.max(0, Math.min(index, count - 1));
        // Listeners hear only real changes, with the old and new index. The redraw below happens
        // either way.
        if (index != mCurrentItem) {
            int old = mCurrentItem;
            mCurrentItem = index;
            for (OnWheelChangedListener listener : mChangingListeners) {
                listener.onChanged(this, old, index);
            }
        }
        invalidate();
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        mChangingListeners.add(listener);
    }

    private int getItemsCount() {
        return mAdapter == null ? 0 : mAdapter.getItemsCount();
    }

    private float getTextSizePx() {
        if (TEXT_SIZE > 0) {
            return TEXT_SIZE;
        }
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, getResources().getDisplayMetrics());
    }

    private int getItemHeight() {
        // A 30px text size gives 60px rows.
        return Math.round(getTextSizePx() * 2);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        mCurrentPaint.setTextSize(getTextSizePx());
        int textWidth = 0;
        for (int i = 0; i < getItemsCount(); i++) {
            String item = mAdapter.getItem(i);
            if (item != null) {
                textWidth = Math.max(textWidth, (int) Math.ceil(mCurrentPaint.measureText(item)));
            }
        }
        // The width is the larger of the adapter's maximum length and the widest item plus two
        // thirds of a row. With 60px rows and a 100px widest item that is max(maxLength, 140).
        int wanted = Math.max(mAdapter == null ? 0 : mAdapter.getMaximumLength(),
                textWidth + 2 * getItemHeight() / 3);
        int width = wanted + getPaddingLeft() + getPaddingRight();
        // For example, 5 rows of 60px give 300px plus padding. resolveSize then fits both values
        // to the parent's limits.
        int height = getItemHeight() * mVisibleItems + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float textSize = getTextSizePx();
        mItemPaint.setTextSize(textSize);
        mCurrentPaint.setTextSize(textSize);
        int itemHeight = getItemHeight();
        int width = getWidth();
        float centerX = getPaddingLeft() + (width - getPaddingLeft() - getPaddingRight()) / 2f;
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;

        // The band is one row tall and centred in the padded area, with a 1px line on each edge.
        // It spans the full width, padding included.
        float bandTop = centerY - itemHeight / 2f;
        float bandBottom = centerY + itemHeight / 2f;
        canvas.drawRect(0, bandTop, width, bandBottom, mBandPaint);
        canvas.drawRect(0, bandTop, width, bandTop + 1, mLinePaint);
        canvas.drawRect(0, bandBottom - 1, width, bandBottom, mLinePaint);

        Paint.FontMetrics fm = mItemPaint.getFontMetrics();
        // ascent is negative, so ascent -28 and descent 7 give a shift of +10.5. The glyphs then
        // span 17.5px above and below the row centre.
        float baselineShift = -(fm.ascent + fm.descent) / 2;
        // One row more than the visible half on each side, so a row sliding in during a scroll is
        // already painted. With 5 visible rows, i runs from -3 to 3.
        int half = mVisibleItems / 2 + 1;
        for (int i = -half; i <= half; i++) {
            int index = mCurrentItem + i;
            if (index < 0 || index >= getItemsCount()) {
                continue;
            }
            String text = mAdapter.getItem(index);
            if (text == null) {
                continue;
            }
            float y = centerY + i * itemHeight + mScrollOffset;
            // Every row shares the same mScrollOffset. Only the current index gets the bold paint,
            // even while it sits partway out of the band.
            canvas.drawText(text, centerX, y + baselineShift, i == 0 ? mCurrentPaint : mItemPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves the gesture to other views, and no velocity tracker is created.
        if (!isEnabled() || getItemsCount() == 0) {
            return false;
        }
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new touch stops a running fling where it is, without settling.
                mScroller.forceFinished(true);
                mDownY = mLastY = event.getY();
                mMoved = false;
                // Keeps a scrolling parent from taking the gesture away from the wheel.
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Nothing moves until the finger passes the slop. The first step after that
                // includes the distance already covered, because mLastY still holds the down
                // position.
                if (!mMoved && Math.abs(event.getY() - mDownY) > mTouchSlop) {
                    mMoved = true;
                }
                if (mMoved) {
                    scrollRows((int) (event.getY() - mLastY));
                    mLastY = event.getY();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mMoved) {
                    // Velocity is in pixels per second, capped at the system maximum. A slower
                    // release just snaps back.
                    mVelocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
                    int velocity = (int) mVelocityTracker.getYVelocity();
                    if (Math.abs(velocity) > mMinimumVelocity) {
                        mLastFlingY = 0;
                        // The fling starts at 0 with nearly unbounded limits. computeScroll turns
                        // its positions into row changes and stops it at the list ends.
                        mScroller.fling(0, 0, 0, velocity, 0, 0, -Integer.MAX_VALUE / 2, Integer.MAX_VALUE / 2);
                        invalidate();
                    } else {
                        settle();
                    }
                } else {
                    // A tap on a row above or below the middle picks that row.
                    float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
                    // With 60px rows, a tap 100px below the centre gives round(1.67) = 2, so the
                    // item two below becomes current. setCurrentItem clamps taps past either end.
                    int rows = Math.round((event.getY() - centerY) / getItemHeight());
                    setCurrentItem(mCurrentItem + rows);
                    settle();
                }
                releaseVelocity();
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture snaps back to rest and keeps whatever item it had reached.
                settle();
                releaseVelocity();
                break;
        }
        return true;
    }

    private void releaseVelocity() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    /** Moves the rows by dy pixels, changing the current item each time a row passes the middle. */
    private void scrollRows(int dy) {
        int itemHeight = getItemHeight();
        mScrollOffset += dy;
        // With 60px rows, moving an offset of 0 by +70 passes the 30px mark once: the offset
        // becomes 10 and the previous item becomes current. The loops stop at either end, leaving
        // any overshoot to the clamps below.
        while (mScrollOffset > itemHeight / 2 && mCurrentItem > 0) {
            mScrollOffset -= itemHeight;
            setCurrentItem(mCurrentItem - 1);
        }
        while (mScrollOffset < -itemHeight / 2 && mCurrentItem < getItemsCount() - 1) {
            mScrollOffset += itemHeight;
            setCurrentItem(mCurrentItem + 1);
        }
        // At either end the rows give only a little.
        int limit = itemHeight / 3;
        // With 60px rows the limit is 20px, so pulling the first item down by 50px leaves it 20px
        // down.
        if (mCurrentItem == 0 && mScrollOffset > limit) {
            mScrollOffset = limit;
        }
        if (mCurrentItem == getItemsCount() - 1 && mScrollOffset < -limit) {
            mScrollOffset = -limit;
        }
        invalidate();
    }

    private void settle() {
        // Snaps to rest in one step, with no animation, and leaves the current item as it is.
        mScrollOffset = 0;
        invalidate();
    }

    @Override
    public void computeScroll() {
        // computeScrollOffset advances the fling to the current time and returns false once the
        // fling has ended.
        if (mScroller.isFinished() || !mScroller.computeScrollOffset()) {
            return;
        }
        int y = mScroller.getCurrY();
        scrollRows(y - mLastFlingY);
        mLastFlingY = y;
        // Past an end means the rows have moved beyond the first item downward or the last item
        // upward. The fling is then stopped instead of pressing against the limit.
        boolean atEnd = (mCurrentItem == 0 && mScrollOffset > 0)
                || (mCurrentItem == getItemsCount() - 1 && mScrollOffset < 0);
        if (atEnd) {
            mScroller.forceFinished(true);
        }
        // A finished fling snaps to rest. Otherwise another frame is requested, and drawing calls
        // computeScroll again.
        if (mScroller.isFinished()) {
            settle();
        } else {
            postInvalidate();
        }
    }
}
