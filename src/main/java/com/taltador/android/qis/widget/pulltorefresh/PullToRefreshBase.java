/*
 * Stacks a header row, a FrameLayout holding the view from createRefreshableView, and a footer row
 * in a vertical layout. Negative margins push both rows just outside the visible area, and
 * scrolling the whole layout brings them in. onInterceptTouchEvent records where a touch starts,
 * and checkDragStart uses the subclass readiness checks to decide whether the gesture is a pull.
 * Once the gesture is a pull, onTouchEvent moves the content through pullTo. On release it either
 * calls startRefreshing, which pins the row open and calls the listener, or calls resetPosition.
 * While mRefreshing is true every touch passes through, until onRefreshComplete clears it.
 */
package com.taltador.android.qis.widget.pulltorefresh;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Wraps a scrollable view between a header and a footer row. Pulling the view down at its top
 * (or up at its bottom in Mode.BOTH) past the row height and releasing starts a refresh and calls
 * the listener; onRefreshComplete hides the row again.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout implements ILoadingLayout {

    public enum Mode {
        /** Only a pull down at the top refreshes. */
        PULL_FROM_START,
        /** A pull down at the top or a pull up at the bottom. */
        BOTH
    }

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    /** The content follows the finger at half speed. */
    private static final float FRICTION = 2.0f;

    /**
     * The view built by the subclass; it is created once in the constructor and never replaced.
     */
    private final T mRefreshableView;
    private final FrameLayout mRefreshableViewWrapper;
    private final LoadingLayout mHeader;
    private final LoadingLayout mFooter;
    /**
     * Height of each loading row in pixels (60dp), which is also the scroll distance a pull must
     * reach to refresh.
     */
    private final int mLoadingHeight;
    /**
     * Distance a finger must move before the motion counts as a drag, as given by the system.
     */
    private final int mTouchSlop;

    private Mode mMode = Mode.PULL_FROM_START;
    /**
     * At most one of the two listeners is set, because each setter clears the other.
     */
    private OnRefreshListener<T> mOnRefreshListener;
    private OnRefreshListener2<T> mOnRefreshListener2;

    /**
     * The touch start point; in checkDragStart, mInitialY is moved to where the drag is
     * recognised.
     */
    private float mInitialX, mInitialY;
    private boolean mBeingDragged;
    /**
     * True for a pull at the top, which uses the header, and false for one at the bottom, which
     * uses the footer. checkDragStart sets it, and pullTo and startRefreshing read it.
     */
    private boolean mFromStart;
    /**
     * True from startRefreshing until onRefreshComplete; both touch handlers return false while it
     * is set.
     */
    private boolean mRefreshing;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // 60dp converted to pixels; at density 2 the row is 120 px.
        mLoadingHeight = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60,
                getResources().getDisplayMetrics()));

        // This runs inside the superclass constructor, before any subclass field initialisers, so
        // an implementation must not depend on its own instance fields.
        mRefreshableView = createRefreshableView(context, attrs);
        mRefreshableViewWrapper = new FrameLayout(context);
        mRefreshableViewWrapper.addView(mRefreshableView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        mHeader = new LoadingLayout(context, "Pull down to refresh", "Release to refresh");
        mFooter = new LoadingLayout(context, "Pull up to load more", "Release to load more");

        // Header and footer sit just outside the visible area; scrolling this layout shows them.
        LayoutParams hp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mLoadingHeight);
        // With a top margin of minus its height, the header sits right above the top edge; a
        // scrollY of -mLoadingHeight shows it in full.
        hp.topMargin = -mLoadingHeight;
        // super.addView is used because this class's addView override sends children into the
        // wrapped view instead.
        super.addView(mHeader, -1, hp);
        // Height 0 with weight 1 gives the wrapper all the space left. The negative margins cancel
        // the row heights, so the wrapper fills the whole layout.
        super.addView(mRefreshableViewWrapper, -1,
                new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        LayoutParams fp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mLoadingHeight);
        fp.bottomMargin = -mLoadingHeight;
        super.addView(mFooter, -1, fp);
    }

    /** Builds the wrapped view; it gets the same XML attributes as this layout. */
    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** True when the wrapped view shows its first line, so a pull down may start. */
    protected abstract boolean isReadyForPullStart();

    /** True when the wrapped view shows its last line, so a pull up may start. */
    protected abstract boolean isReadyForPullEnd();

    public final T getRefreshableView() {
        return mRefreshableView;
    }

    protected FrameLayout getRefreshableViewWrapper() {
        return mRefreshableViewWrapper;
    }

    /** Children declared inside this view in XML go into the wrapped view. */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // This also catches children inflated from XML; if the wrapped view is not a ViewGroup,
        // any child makes it throw.
        if (mRefreshableView instanceof ViewGroup) {
            ((ViewGroup) mRefreshableView).addView(child, index, params);
        } else {
            throw new UnsupportedOperationException("Refreshable View is not a ViewGroup so can't addView");
        }
    }

    public void setMode(Mode mode) {
        // Read again at each gesture, so a change applies from the next touch.
        mMode = mode;
    }

    public void setOnRefreshListener(OnRefreshListener<T> listener) {
        mOnRefreshListener = listener;
        mOnRefreshListener2 = null;
    }

    public void setOnRefreshListener(OnRefreshListener2<T> listener) {
        mOnRefreshListener2 = listener;
        mOnRefreshListener = null;
    }

    /** Ends a refresh started by a pull and hides the loading row. */
    public final void onRefreshComplete() {
        // Does nothing unless a refresh is running, so repeated calls are harmless.
        if (mRefreshing) {
            mRefreshing = false;
            resetPosition();
        }
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent ev) {
        // During a refresh nothing is intercepted, so the list scrolls as usual.
        if (mRefreshing) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The child still receives the DOWN event; later moves are measured from this
                // point.
                mInitialX = ev.getX();
                mInitialY = ev.getY();
                mBeingDragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                checkDragStart(ev);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mBeingDragged = false;
                break;
        }
        // Once a pull starts, returning true takes the rest of the gesture from the child and
        // sends it to onTouchEvent.
        return mBeingDragged;
    }

    @Override
    public final boolean onTouchEvent(MotionEvent ev) {
        if (mRefreshing) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Reached when no child takes the touch, e.g. over an empty view.
                if (isReadyForPullStart() || (mMode == Mode.BOTH && isReadyForPullEnd())) {
                    mInitialX = ev.getX();
                    mInitialY = ev.getY();
                    mBeingDragged = false;
                    return true;
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                checkDragStart(ev);
                if (mBeingDragged) {
                    // Only a recognised pull moves the content; other moves are consumed without
                    // effect.
                    pullTo(ev.getY());
                    return true;
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mBeingDragged) {
                    mBeingDragged = false;
                    if (ev.getActionMasked() == MotionEvent.ACTION_UP
                            && Math.abs(getScrollY()) >= mLoadingHeight) {
                        startRefreshing();
                    } else {
                        // A cancel or a short pull snaps the content back with no refresh.
                        resetPosition();
                    }
                }
                return true;
        }
        return false;
    }

    private void checkDragStart(MotionEvent ev) {
        if (mBeingDragged) {
            return;
        }
        float dy = ev.getY() - mInitialY;
        float dx = ev.getX() - mInitialX;
        // Moves within the touch slop, or more sideways than vertical, are ignored; with slop 16,
        // dy 20 and dx 25 no drag starts.
        if (Math.abs(dy) <= mTouchSlop || Math.abs(dy) <= Math.abs(dx)) {
            return;
        }
        // A downward move at the top pulls the header; an upward move at the bottom counts only in
        // Mode.BOTH.
        if (dy > 0 && isReadyForPullStart()) {
            mFromStart = true;
            mBeingDragged = true;
        } else if (dy < 0 && mMode == Mode.BOTH && isReadyForPullEnd()) {
            mFromStart = false;
            mBeingDragged = true;
        }
        if (mBeingDragged) {
            // Re-basing the start here makes the pull begin at zero instead of jumping by the slop
            // distance.
            mInitialY = ev.getY();
        }
    }

    private void pullTo(float y) {
        // FRICTION halves the finger movement, so a 300 px drag scrolls 150 px.
        int distance = Math.round((y - mInitialY) / FRICTION);
        if (mFromStart) {
            // Clamped at zero so moving back past the start point never shows the other row.
            distance = Math.max(0, distance);
            scrollTo(0, -distance);
            // The label switches to the release text once the row is fully shown.
            mHeader.setReleaseState(distance >= mLoadingHeight);
        } else {
            // For the footer the finger moves up and dy is negative, so the sign is flipped before
            // clamping.
            distance = Math.max(0, -distance);
            scrollTo(0, distance);
            mFooter.setReleaseState(distance >= mLoadingHeight);
        }
    }

    private void startRefreshing() {
        // Set first so that touches are already ignored while the listener runs.
        mRefreshing = true;
        if (mFromStart) {
            // Pins the row exactly in full view for as long as loading lasts.
            scrollTo(0, -mLoadingHeight);
            mHeader.setRefreshing();
        } else {
            scrollTo(0, mLoadingHeight);
            mFooter.setRefreshing();
        }
        // OnRefreshListener is called for either direction; OnRefreshListener2 gets a separate
        // call for each direction.
        if (mOnRefreshListener != null) {
            mOnRefreshListener.onRefresh(this);
        } else if (mOnRefreshListener2 != null) {
            if (mFromStart) {
                mOnRefreshListener2.onPullDownToRefresh(this);
            } else {
                mOnRefreshListener2.onPullUpToRefresh(this);
            }
        }
    }

    private void resetPosition() {
        scrollTo(0, 0);
        // Both rows are reset because resetPosition does not know which one was in use.
        mHeader.setReleaseState(false);
        mFooter.setReleaseState(false);
    }

    @Override
    public void setLastUpdatedLabel(CharSequence label) {
        mHeader.setSubLabel(label);
        mFooter.setSubLabel(label);
    }

    @Override
    public void setLoadingDrawable(Drawable drawable) {
        mHeader.setDrawable(drawable);
        mFooter.setDrawable(drawable);
    }

    @Override
    public void setPullLabel(CharSequence pullLabel) {
        // Both rows show the pull text right away; the release and refreshing texts appear only at
        // the next state change.
        mHeader.mPullLabel = pullLabel;
        mFooter.mPullLabel = pullLabel;
        mHeader.setReleaseState(false);
        mFooter.setReleaseState(false);
    }

    @Override
    public void setRefreshingLabel(CharSequence refreshingLabel) {
        mHeader.mRefreshingLabel = refreshingLabel;
        mFooter.mRefreshingLabel = refreshingLabel;
    }

    @Override
    public void setReleaseLabel(CharSequence releaseLabel) {
        mHeader.mReleaseLabel = releaseLabel;
        mFooter.mReleaseLabel = releaseLabel;
    }

    @Override
    public void setTextTypeface(Typeface tf) {
        mHeader.mLabel.setTypeface(tf);
        mHeader.mSubLabel.setTypeface(tf);
        mFooter.mLabel.setTypeface(tf);
        mFooter.mSubLabel.setTypeface(tf);
    }

    /** The row shown above (or below) the wrapped view while pulling and refreshing. */
    private static class LoadingLayout extends LinearLayout {
        /**
         * The two text lines and the spinner of one row; the outer class reads them directly to
         * set typefaces.
         */
        final TextView mLabel;
        final TextView mSubLabel;
        final ProgressBar mProgress;
        /**
         * Texts for the three states; the pull and release texts come from the constructor and the
         * refreshing text has a default.
         */
        CharSequence mPullLabel;
        CharSequence mReleaseLabel;
        CharSequence mRefreshingLabel = "Loading...";

        LoadingLayout(Context context, CharSequence pullLabel, CharSequence releaseLabel) {
            super(context);
            mPullLabel = pullLabel;
            mReleaseLabel = releaseLabel;
            setOrientation(HORIZONTAL);
            setGravity(Gravity.CENTER);
            setBackgroundColor(Color.rgb(0xF2, 0xF2, 0xF2));

            mProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
            mProgress.setIndeterminate(true);
            mProgress.setVisibility(GONE);
            LayoutParams pp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            pp.rightMargin = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
                    getResources().getDisplayMetrics()));
            addView(mProgress, pp);

            LinearLayout texts = new LinearLayout(context);
            texts.setOrientation(VERTICAL);
            texts.setGravity(Gravity.CENTER_HORIZONTAL);
            mLabel = new TextView(context);
            mLabel.setTextColor(Color.rgb(0x33, 0x33, 0x33));
            mLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            mLabel.setGravity(Gravity.CENTER_VERTICAL);
            mSubLabel = new TextView(context);
            mSubLabel.setTextColor(Color.rgb(0x66, 0x66, 0x66));
            mSubLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            mSubLabel.setVisibility(GONE);
            texts.addView(mLabel);
            texts.addView(mSubLabel);
            addView(texts);
            // The row starts out showing the pull text.
            setReleaseState(false);
        }

        void setReleaseState(boolean release) {
            // Any state other than refreshing hides the spinner that setRefreshing showed.
            mProgress.setVisibility(GONE);
            mLabel.setText(release ? mReleaseLabel : mPullLabel);
        }

        void setRefreshing() {
            mProgress.setVisibility(VISIBLE);
            mLabel.setText(mRefreshingLabel);
        }

        void setSubLabel(CharSequence label) {
            mSubLabel.setText(label);
            // A null or empty text hides the sub-label, so the row keeps a single line.
            mSubLabel.setVisibility(TextUtils.isEmpty(label) ? GONE : VISIBLE);
        }

        void setDrawable(Drawable drawable) {
            // Puts the drawable left of the label; null removes it.
            mLabel.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        }
    }
}
