/*
 * Lays the loaded adapter views side by side, each as wide as the flow at left = position × width,
 * and moves between them by scrolling the flow itself. Touches become drags once horizontal
 * movement passes the slop; on release the fling velocity or the scroll position picks a target
 * page, snapToScreen animates the Scroller there, and computeScroll calls completeSwitch when it
 * ends. completeSwitch sets mCurrentScreen, reloads the children around it through fillPages and
 * tells the indicator and the switch listener. setAdapter, setSelection and data changes stop any
 * animation, reset or clamp the page, refill and jump straight to it.
 */
package com.taltador.android.qis.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows one adapter view per page, side by side; a horizontal swipe or fling moves to the next or
 * previous page and the flow snaps to whole pages. Only the pages within sideBuffer of the current
 * one are kept as children.
 */
public class ViewFlow extends AdapterView<Adapter> {

    public interface ViewSwitchListener {
        /** Called when the flow has settled on a new page. */
        void onSwitched(View view, int position);
    }

    public interface SwitchCompleteListener {
        /** Called when the user swipes on past the last page. */
        void onSwitchCompleted();
    }

    /**
     * Pixels per second a release must exceed to turn to the neighbouring page however short the
     * drag.
     */
    private static final int SNAP_VELOCITY = 1000;
    private static final int INVALID_SCREEN = -1;

    /** The page on screen, or null without pages. */
    protected View currentView;
    /** True while more than one finger is down. */
    protected boolean twoPoints;

    /**
     * Pages kept on each side of the current one; with 2 and current page 5 of 10, positions 3 to
     * 7 are children.
     */
    private int mSideBuffer = 2;
    private Adapter mAdapter;
    private int mCurrentScreen;
    /**
     * Target page of a pending snap, or INVALID_SCREEN when none; completeSwitch consumes it.
     */
    private int mNextScreen = INVALID_SCREEN;
    /** Adapter position of the first child. */
    private int mFirstLoaded;
    private Scroller mScroller;
    private VelocityTracker mVelocityTracker;
    private int mTouchSlop;
    private int mMaximumVelocity;
    private boolean mDragging;
    /**
     * The down point decides the drag against the slop; mLastX is the previous x used for each
     * move's delta.
     */
    private float mDownX, mDownY, mLastX;
    private FlowIndicator mIndicator;
    private ViewSwitchListener mViewSwitchListener;
    private SwitchCompleteListener mSwitchCompleteListener;
    /**
     * Any data change refills every page, keeping the current page clamped to the new count.
     */
    private final DataSetObserver mDataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            reload();
        }

        @Override
        public void onInvalidated() {
            reload();
        }
    };

    public ViewFlow(Context context) {
        super(context);
        init(context);
    }

    public ViewFlow(Context context, int sideBuffer) {
        super(context);
        mSideBuffer = sideBuffer;
        init(context);
    }

    public ViewFlow(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        mScroller = new Scroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    public void setOnViewSwitchListener(ViewSwitchListener listener) {
        mViewSwitchListener = listener;
    }

    public void setOnSwitchCompleteListener(SwitchCompleteListener listener) {
        mSwitchCompleteListener = listener;
    }

    public void setFlowIndicator(FlowIndicator indicator) {
        mIndicator = indicator;
        if (indicator != null) {
            indicator.setViewFlow(this);
            // Reports the current page at once so the indicator starts in step.
            indicator.onSwitched(currentView, mCurrentScreen);
        }
    }

    @Override
    public Adapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(Adapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataSetObserver);
        }
        mAdapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(mDataSetObserver);
        }
        // A running animation would otherwise finish with a page switch on the new adapter.
        mScroller.forceFinished(true);
        mNextScreen = INVALID_SCREEN;
        mCurrentScreen = 0;
        removeAllViewsInLayout();
        fillPages(true);
        // Page 0 begins at x = 0.
        scrollTo(0, 0);
        if (mIndicator != null) {
            mIndicator.onSwitched(currentView, mCurrentScreen);
        }
    }

    @Override
    public View getSelectedView() {
        return currentView;
    }

    @Override
    public void setSelection(int position) {
        int count = getPageCount();
        if (count == 0) {
            return;
        }
        mScroller.forceFinished(true);
        mNextScreen = INVALID_SCREEN;
        // Out-of-range positions are clamped: setSelection(12) with 5 pages shows page 4.
        mCurrentScreen = Math.max(0, Math.min(position, count - 1));
        fillPages(false);
        // Jumps without animation; before layout the width is 0, and onLayout scrolls to the page
        // once the width is known.
        scrollTo(mCurrentScreen * getWidth(), 0);
        notifySwitched();
    }

    private int getPageCount() {
        return mAdapter == null ? 0 : mAdapter.getCount();
    }

    private void reload() {
        int count = getPageCount();
        mScroller.forceFinished(true);
        mNextScreen = INVALID_SCREEN;
        // With a count of 0 the min gives -1 and the max raises it to 0.
        mCurrentScreen = Math.max(0, Math.min(mCurrentScreen, count - 1));
        // Rebinding asks the adapter for every page again, since kept views may show old data.
        fillPages(true);
        scrollTo(mCurrentScreen * getWidth(), 0);
        if (mIndicator != null) {
            mIndicator.onSwitched(currentView, mCurrentScreen);
        }
    }

    /**
     * Makes the children the pages around the current one. Pages already loaded are kept unless
     * rebind is set; the others' views are handed back to the adapter as convert views.
     */
    private void fillPages(boolean rebind) {
        int count = getPageCount();
        List<View> spare = new ArrayList<View>();
        // Indexed by adapter position so kept children go back in order.
        View[] kept = new View[count];
        // Window of positions to load: current page plus or minus the side buffer, clipped to 0
        // and count - 1; it is empty when count is 0.
        int first = Math.max(0, mCurrentScreen - mSideBuffer);
        int last = Math.min(count - 1, mCurrentScreen + mSideBuffer);
        // Child i holds adapter position mFirstLoaded + i from the previous fill.
        for (int i = 0; i < getChildCount(); i++) {
            int position = mFirstLoaded + i;
            if (!rebind && position >= first && position <= last) {
                kept[position] = getChildAt(i);
            } else {
                spare.add(getChildAt(i));
            }
        }
        removeAllViewsInLayout();
        for (int position = first; position <= last; position++) {
            View child = kept[position];
            if (child == null) {
                // Missing pages reuse dropped children as convert views in order; when none are
                // left the adapter gets null and makes its own.
                child = mAdapter.getView(position, spare.isEmpty() ? null : spare.remove(0), this);
            }
            ViewGroup.LayoutParams lp = child.getLayoutParams();
            if (lp == null) {
                lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
            }
            // Adding in layout skips a layout request per child; the single requestLayout below
            // covers them.
            addViewInLayout(child, -1, lp, true);
        }
        // onLayout places child i at (mFirstLoaded + i) × width, so this must match the children
        // just added.
        mFirstLoaded = first;
        // The current page is child mCurrentScreen - first; with page 7 and buffer 2 that is child
        // 2.
        currentView = count == 0 ? null : getChildAt(mCurrentScreen - first);
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        // Every page is exactly as wide as the flow; children get the flow's height spec
        // unchanged.
        int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int maxHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(childWidthSpec, heightMeasureSpec);
            maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
        }
        // Unless the height is exact, the flow takes the tallest loaded page, bounded by the spec.
        int height = heightMode == MeasureSpec.EXACTLY
                ? MeasureSpec.getSize(heightMeasureSpec)
                : resolveSize(maxHeight, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Positions are absolute, so page 3 at width 1080 starts at x 3240 even when fewer
            // pages are loaded; the scroll offset brings it into view.
            int left = (mFirstLoaded + i) * width;
            child.layout(left, 0, left + child.getMeasuredWidth(), child.getMeasuredHeight());
        }
        // Realigns to the page after a size change, but leaves a running animation or drag alone.
        if (mScroller.isFinished() && !mDragging) {
            scrollTo(mCurrentScreen * width, 0);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Recorded on each event before any handling, for code that reads the protected field.
        twoPoints = ev.getPointerCount() > 1;
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Without pages there is nothing to swipe, so touches are left to the children and
        // parents.
        if (getChildCount() == 0) {
            return false;
        }
        trackVelocity(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTouch(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                checkDragStart(ev);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                releaseVelocity();
                break;
        }
        // Returns true once a horizontal drag starts, taking the rest of the gesture from the
        // child page.
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (getChildCount() == 0) {
            return false;
        }
        trackVelocity(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTouch(ev);
                return true;
            case MotionEvent.ACTION_MOVE:
                checkDragStart(ev);
                if (mDragging) {
                    // A finger moving left gives a positive dx and scrolls toward higher pages.
                    int dx = (int) (mLastX - ev.getX());
                    mLastX = ev.getX();
                    // Scroll is held between the first and last page, so a drag never goes past
                    // either end.
                    int maxX = (getPageCount() - 1) * getWidth();
                    scrollTo(Math.max(0, Math.min(getScrollX() + dx, maxX)), 0);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (mDragging) {
                    // Velocity in pixels per second, capped at the system's maximum fling speed.
                    mVelocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
                    float velocityX = mVelocityTracker.getXVelocity();
                    int last = getPageCount() - 1;
                    // Positive velocity is a rightward fling, which brings in the previous page.
                    if (velocityX > SNAP_VELOCITY && mCurrentScreen > 0) {
                        snapToScreen(mCurrentScreen - 1);
                    } else if (velocityX < -SNAP_VELOCITY && mCurrentScreen < last) {
                        snapToScreen(mCurrentScreen + 1);
                    } else {
                        // On the last page, a fast leftward fling or a leftward drag of over a
                        // quarter width counts as going past the end: at width 1080 that is more
                        // than 270 px.
                        boolean pastEnd = mCurrentScreen == last
                                && (velocityX < -SNAP_VELOCITY || mDownX - ev.getX() > getWidth() / 4);
                        // Slow releases snap to whichever page covers the middle of the view.
                        snapToDestination();
                        if (pastEnd && mSwitchCompleteListener != null) {
                            mSwitchCompleteListener.onSwitchCompleted();
                        }
                    }
                }
                mDragging = false;
                releaseVelocity();
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    snapToDestination();
                }
                mDragging = false;
                releaseVelocity();
                return true;
        }
        return false;
    }

    private void startTouch(MotionEvent ev) {
        if (!mScroller.isFinished()) {
            // A touch during the snap animation finishes the switch at once.
            mScroller.abortAnimation();
            // Jumps to the animation's end so the page is whole before the new gesture.
            scrollTo(mScroller.getFinalX(), 0);
            completeSwitch();
        }
        mDownX = mLastX = ev.getX();
        mDownY = ev.getY();
        mDragging = false;
    }

    private void checkDragStart(MotionEvent ev) {
        // A drag starts only when horizontal travel passes the slop and exceeds vertical travel,
        // so vertical gestures go to children or parents.
        if (!mDragging && Math.abs(ev.getX() - mDownX) > mTouchSlop
                && Math.abs(ev.getX() - mDownX) > Math.abs(ev.getY() - mDownY)) {
            mDragging = true;
            mLastX = ev.getX();
            if (getParent() != null) {
                // Stops an enclosing scrolling parent from taking the rest of the swipe.
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        }
    }

    private void trackVelocity(MotionEvent ev) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
    }

    private void releaseVelocity() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    /** Scrolls to the page that covers most of the view. */
    public void snapToDestination() {
        int width = getWidth();
        if (width == 0) {
            return;
        }
        // Adds half a width before integer division: at width 1080, scroll 1600 gives (1600 + 540)
        // / 1080 = 1 and scroll 1700 gives 2.
        snapToScreen((getScrollX() + width / 2) / width);
    }

    private void snapToScreen(int whichScreen) {
        int count = getPageCount();
        if (count == 0) {
            return;
        }
        // Clamped target; completeSwitch reads it when the scroll ends.
        mNextScreen = Math.max(0, Math.min(whichScreen, count - 1));
        int delta = mNextScreen * getWidth() - getScrollX();
        // Already on the page, so no animation starts and the switch is finished here.
        if (delta == 0) {
            completeSwitch();
            return;
        }
        // Duration is 2 ms per pixel, at most 600 ms: a 200 px move takes 400 ms.
        mScroller.startScroll(getScrollX(), 0, delta, 0, Math.min(Math.abs(delta) * 2, 600));
        invalidate();
    }

    @Override
    public void computeScroll() {
        // Each frame moves the scroll and asks for another redraw until the Scroller finishes; the
        // call after that finishes the pending switch.
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            postInvalidate();
        } else if (mNextScreen != INVALID_SCREEN) {
            completeSwitch();
        }
    }

    private void completeSwitch() {
        // startTouch and computeScroll can both reach here for one snap; the first clears
        // mNextScreen, so the second does nothing.
        if (mNextScreen == INVALID_SCREEN) {
            return;
        }
        boolean changed = mNextScreen != mCurrentScreen;
        mCurrentScreen = mNextScreen;
        mNextScreen = INVALID_SCREEN;
        // Snapping back to the same page skips the refill and callbacks.
        if (changed) {
            fillPages(false);
            notifySwitched();
        }
    }

    private void notifySwitched() {
        if (mIndicator != null) {
            mIndicator.onSwitched(currentView, mCurrentScreen);
        }
        if (mViewSwitchListener != null) {
            mViewSwitchListener.onSwitched(currentView, mCurrentScreen);
        }
    }

    @Override
    protected void onScrollChanged(int h, int v, int oldh, int oldv) {
        super.onScrollChanged(h, v, oldh, oldv);
        if (mIndicator != null) {
            // Passes raw scroll offsets; CircleFlowIndicator divides them by the width to get a
            // fractional page.
            mIndicator.onScrolled(h, v, oldh, oldv);
        }
    }
}
