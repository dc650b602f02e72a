/*
 * After each layout and scroll, finds the nearest pinned-type row at or above the first visible
 * position, gets a view for it from the adapter and draws that view at the top padding edge in
 * dispatchDraw, with a shadow under it. The list's scroll listener slot holds an internal listener
 * that forwards to the caller's and then calls updatePinnedSection; the data set observer only
 * forgets the cached section position so the next update rebuilds the view. Touches that start on
 * the drawn header are held back: a tap becomes an item click on the section row, and a vertical
 * move past the touch slop replays the held down event to the list so it scrolls.
 */
package com.taltador.android.qis.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

/**
 * A ListView that keeps the section row of the rows on screen drawn at its top. Section rows are
 * those whose view type the adapter reports as pinned; the next section pushes the pinned one up.
 */
public class PinnedSectionListView extends ListView {

    /**
     * The adapter, or an adapter wrapped inside WrapperListAdapters, implements this to mark which
     * view types are section rows.
     */
    public interface PinnedSectionListAdapter extends ListAdapter {
        boolean isItemViewTypePinned(int viewType);
    }

    private OnScrollListener mDelegateOnScrollListener;
    /**
     * Installed once in init; its onScroll recomputes the pinned row after the caller's listener
     * has run.
     */
    private final OnScrollListener mOnScrollListener = new OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (mDelegateOnScrollListener != null) {
                mDelegateOnScrollListener.onScrollStateChanged(view, scrollState);
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (mDelegateOnScrollListener != null) {
                mDelegateOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
            updatePinnedSection();
        }
    };
    /**
     * Clearing the position makes the next updatePinnedSection ask the adapter for a fresh section
     * view, since the cached one may show old data.
     */
    private final DataSetObserver mDataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            mPinnedPosition = INVALID_POSITION;
        }

        @Override
        public void onInvalidated() {
            mPinnedPosition = INVALID_POSITION;
        }
    };

    private ListAdapter mObservedAdapter;
    /**
     * Made by the adapter but never added as a child, so this class alone measures, lays out and
     * draws it.
     */
    private View mPinnedView;
    private int mPinnedPosition = INVALID_POSITION;
    /**
     * Zero or negative: how far the next section pushes the pinned row up.
     */
    private int mPinnedOffset;

    private boolean mShadowVisible = true;
    private GradientDrawable mShadow;
    private int mShadowHeight;

    private boolean mTouchOnPinned;
    /**
     * Copy of the down event that began on the pinned row, kept to replay to the list if a drag
     * starts; recycled when that touch ends.
     */
    private MotionEvent mPinnedDownEvent;
    private int mTouchSlop;

    public PinnedSectionListView(Context context) {
        super(context);
        init(context);
    }

    public PinnedSectionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PinnedSectionListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // Calls super so the override below does not store the internal listener as the delegate.
        super.setOnScrollListener(mOnScrollListener);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mShadow = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] { 0x40000000, 0x00000000 });
        mShadowHeight = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4,
                getResources().getDisplayMetrics()));
    }

    public void setShadowVisible(boolean visible) {
        mShadowVisible = visible;
        invalidate();
    }

    /** The listener is called as usual; the list keeps its own one underneath. */
    @Override
    public void setOnScrollListener(OnScrollListener listener) {
        // Only the internal listener reaches the real slot; any other listener, null included,
        // becomes the delegate, so pinned-row updates keep running.
        if (listener == mOnScrollListener) {
            super.setOnScrollListener(listener);
        } else {
            mDelegateOnScrollListener = listener;
        }
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The observer moves with the adapter so changes in an old adapter no longer reset this
        // list.
        if (mObservedAdapter != null) {
            mObservedAdapter.unregisterDataSetObserver(mDataSetObserver);
        }
        mObservedAdapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(mDataSetObserver);
        }
        // The old pinned view came from the previous adapter and must not be passed to the new one
        // as a convert view.
        mPinnedView = null;
        mPinnedPosition = INVALID_POSITION;
        super.setAdapter(adapter);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Rows can move in layout without a scroll callback, so the pinned row is recomputed here
        // too.
        updatePinnedSection();
    }

    private boolean isPinned(ListAdapter adapter, int position) {
        ListAdapter inner = adapter;
        // Unwraps adapters such as the header/footer wrapper ListView adds, stopping at the first
        // level that answers isItemViewTypePinned.
        while (inner instanceof WrapperListAdapter && !(inner instanceof PinnedSectionListAdapter)) {
            inner = ((WrapperListAdapter) inner).getWrappedAdapter();
        }
        if (!(inner instanceof PinnedSectionListAdapter)) {
            return false;
        }
        // The view type is asked of the outer adapter at the list position and checked with the
        // inner one; header, footer and ignored types are never pinned.
        int type = adapter.getItemViewType(position);
        return type != AdapterView.ITEM_VIEW_TYPE_HEADER_OR_FOOTER
                && type != AdapterView.ITEM_VIEW_TYPE_IGNORE
                && ((PinnedSectionListAdapter) inner).isItemViewTypePinned(type);
    }

    private void updatePinnedSection() {
        ListAdapter adapter = getAdapter();
        int first = getFirstVisiblePosition();
        // No rows, or the first visible position lies past the adapter's count, so nothing is
        // pinned.
        if (adapter == null || getChildCount() == 0 || first >= adapter.getCount()) {
            mPinnedView = null;
            return;
        }
        int section = INVALID_POSITION;
        // Walks back from the first visible row to the section it belongs to, one isPinned check
        // per row in between.
        for (int i = first; i >= 0; i--) {
            if (isPinned(adapter, i)) {
                section = i;
                break;
            }
        }
        // Nothing to pin above the first section, or while the section row itself is fully shown.
        if (section == INVALID_POSITION
                || (section == first && getChildAt(0).getTop() >= getPaddingTop())) {
            // Invalidates only when a pinned row was showing, so scrolling with none does not
            // force extra redraws.
            if (mPinnedView != null) {
                mPinnedView = null;
                invalidate();
            }
            return;
        }
        // The view is rebuilt only when the section changes or the cache was dropped, with the old
        // view passed as convert view.
        if (mPinnedView == null || section != mPinnedPosition) {
            mPinnedView = adapter.getView(section, mPinnedView, this);
            mPinnedPosition = section;
        }
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        ViewGroup.LayoutParams lp = mPinnedView.getLayoutParams();
        // A positive fixed height in the view's own params is used exactly; otherwise the row
        // takes its natural height.
        int heightSpec = lp != null && lp.height > 0
                ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        mPinnedView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
        // Laid out at the origin; dispatchDraw translates the canvas to place it.
        mPinnedView.layout(0, 0, mPinnedView.getMeasuredWidth(), mPinnedView.getMeasuredHeight());

        // The next section row on screen pushes the pinned one up.
        mPinnedOffset = 0;
        // Where the pinned row would end if nothing pushed it.
        int pinnedBottom = getPaddingTop() + mPinnedView.getHeight();
        // Starts at the second child, as the first is the section row or a row beneath it.
        // Example: a 60 px pinned row under zero padding and a next section with top 40 give
        // offset -20, drawing the pinned row 20 px higher.
        for (int i = 1; i < getChildCount(); i++) {
            int position = first + i;
            if (position < adapter.getCount() && isPinned(adapter, position)) {
                int top = getChildAt(i).getTop();
                if (top < pinnedBottom) {
                    mPinnedOffset = top - pinnedBottom;
                }
                break;
            }
        }
        // Redraws on every update so the pinned row follows its offset.
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mPinnedView != null) {
            int width = mPinnedView.getWidth();
            int height = mPinnedView.getHeight();
            canvas.save();
            // Clips to the row plus its shadow band, starting at the top padding, so a pushed-up
            // row is cut off instead of drawing into the padding.
            canvas.clipRect(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + width,
                    getPaddingTop() + height + mShadowHeight);
            canvas.translate(getPaddingLeft(), getPaddingTop() + mPinnedOffset);
            mPinnedView.draw(canvas);
            if (mShadowVisible) {
                // Bounds are in the translated space, just below the row, so the shadow moves up
                // with it.
                mShadow.setBounds(0, height, width, height + mShadowHeight);
                mShadow.draw(canvas);
            }
            canvas.restore();
        }
    }

    /**
     * A tap on the pinned row clicks its section; a drag that starts on it scrolls the list.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        // A down on the drawn header is kept from the list so the row under it is not pressed.
        if (action == MotionEvent.ACTION_DOWN && mPinnedView != null && isOnPinned(ev)) {
            mTouchOnPinned = true;
            mPinnedDownEvent = MotionEvent.obtain(ev);
            return true;
        }
        if (mTouchOnPinned) {
            // Once the finger moves vertically past the slop, the stored down goes first so the
            // list sees a whole gesture, then this move; later events take the normal path.
            if (action == MotionEvent.ACTION_MOVE
                    && Math.abs(ev.getY() - mPinnedDownEvent.getY()) > mTouchSlop) {
                MotionEvent down = mPinnedDownEvent;
                // Cleared before dispatch so the following events skip this branch.
                clearPinnedTouch();
                super.dispatchTouchEvent(down);
                down.recycle();
                return super.dispatchTouchEvent(ev);
            }
            if (action == MotionEvent.ACTION_UP) {
                // Position and view are read before clearing; the click goes to the section's
                // adapter position, checked against the count in case the data shrank.
                int position = mPinnedPosition;
                View view = mPinnedView;
                boolean inside = view != null && isOnPinned(ev);
                mPinnedDownEvent.recycle();
                clearPinnedTouch();
                if (inside && getAdapter() != null && position < getAdapter().getCount()) {
                    performItemClick(view, position, getAdapter().getItemId(position));
                }
            } else if (action == MotionEvent.ACTION_CANCEL) {
                mPinnedDownEvent.recycle();
                clearPinnedTouch();
            }
            // Other events of a held touch, such as small moves, are consumed here.
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    private void clearPinnedTouch() {
        mTouchOnPinned = false;
        mPinnedDownEvent = null;
    }

    private boolean isOnPinned(MotionEvent ev) {
        float x = ev.getX();
        float y = ev.getY();
        // Uses the pushed-up top so hits match the row as drawn.
        int top = getPaddingTop() + mPinnedOffset;
        return x >= getPaddingLeft() && x < getPaddingLeft() + mPinnedView.getWidth()
                && y >= top && y < top + mPinnedView.getHeight();
    }
}
