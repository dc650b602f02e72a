/*
 * Follows each gesture through the list's own touch callbacks: a down records the start point and
 * the row under it, and the first move past the touch slop decides, once per gesture, whether it
 * is a row swipe or is left to the list. During a swipe the touched row's offset follows the
 * finger, and on release the row snaps open or shut. MenuAdapter wraps every caller row in a
 * MenuLayout that places content and menu side by side and shifts both by that offset. mOpenedView
 * is shared by the touch code, the adapter and the button listeners, and names the row kept open.
 */
package com.taltador.android.qis.widget.swipemenu;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

/**
 * A ListView whose rows slide left under the finger to show the menu that the SwipeMenuCreator
 * builds. A swipe past half the menu width leaves it open; a tap on a menu button calls
 * OnMenuItemClickListener, and the menu closes unless the listener returns true. Rows of a
 * BaseSwipListAdapter can be excluded with getSwipEnableByPosition.
 */
public class SwipeMenuListView extends ListView {

    /**
     * Return true to keep the menu open after the tap; index is the button's order in the
     * SwipeMenu, counted from 0.
     */
    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    /**
     * Called once when a move becomes a swipe, and once when that swipe is released or cancelled.
     */
    public interface OnSwipeListener {
        void onSwipeStart(int position);

        void onSwipeEnd(int position);
    }

    /**
     * NONE until the first move past the slop, then SWIPE for a row swipe or OTHER when the list
     * keeps the gesture; every down resets it to NONE.
     */
    private static final int STATE_NONE = 0;
    private static final int STATE_SWIPE = 1;
    private static final int STATE_OTHER = 2;

    private SwipeMenuCreator mMenuCreator;
    private OnMenuItemClickListener mOnMenuItemClickListener;
    private OnSwipeListener mOnSwipeListener;
    private MenuAdapter mMenuAdapter;

    /**
     * Distance in pixels the finger must move before a gesture is classified.
     */
    private int mTouchSlop;
    private int mState = STATE_NONE;
    private float mDownX, mDownY;
    /**
     * Offset of the touched row at the down, so a swipe that starts on an open row continues from
     * its open position.
     */
    private int mOffsetAtDown;
    /**
     * Row under the down point, or null; only the gesture that starts on a row can swipe it.
     */
    private MenuLayout mTouchView;
    /**
     * Closed when a down lands on another row, when a button tap closes its menu, or when
     * smoothOpenMenu opens another row.
     */
    private MenuLayout mOpenedView;

    public SwipeMenuListView(Context context) {
        super(context);
        init(context);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        mMenuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        mOnMenuItemClickListener = listener;
    }

    public void setOnSwipeListener(OnSwipeListener listener) {
        mOnSwipeListener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Wrapping makes every row a MenuLayout; the open row is dropped because its view belongs
        // to the old adapter.
        mMenuAdapter = adapter == null ? null : new MenuAdapter(adapter);
        mOpenedView = null;
        super.setAdapter(mMenuAdapter);
    }

    /** Opens the menu of the row at this adapter position, if the row is on screen. */
    public void smoothOpenMenu(int position) {
        // The child index counts header views and starts at the first visible position; for an
        // off-screen row getChildAt returns null, which fails the instanceof test, so nothing
        // happens.
        View child = getChildAt(position + getHeaderViewsCount() - getFirstVisiblePosition());
        if (child instanceof MenuLayout) {
            MenuLayout layout = (MenuLayout) child;
            if (mOpenedView != null && mOpenedView != layout) {
                // The previously opened row is snapped shut at once before this one opens fully.
                mOpenedView.setOffset(0);
            }
            layout.setOffset(layout.getMenuWidth());
            mOpenedView = layout;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Sees the down and every move first, even over clickable row content, so it can take a
        // horizontal swipe away from the row's children.
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mState = STATE_NONE;
                mTouchView = findLayoutAt(ev);
                // A down on any other row, or outside all rows, closes the open menu at once.
                if (mOpenedView != null && mOpenedView != mTouchView) {
                    mOpenedView.setOffset(0);
                    mOpenedView = null;
                }
                // Later moves are computed relative to where the row already was, so a half-open
                // row does not jump back to 0.
                mOffsetAtDown = mTouchView != null ? mTouchView.mOffset : 0;
                break;
            case MotionEvent.ACTION_MOVE:
                // Returning true makes the children receive a cancel and sends the rest of the
                // gesture to onTouchEvent.
                if (checkSwipeStart(ev)) {
                    return true;
                }
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // When the list itself took the down, e.g. over a non-clickable row, moves arrive
                // here without the intercept check; cancelListTouch then clears the list's pressed
                // row.
                if (mState == STATE_NONE && checkSwipeStart(ev)) {
                    cancelListTouch(ev);
                }
                if (mState == STATE_SWIPE) {
                    // Offset grows as the finger goes left: a down at x 300 on a closed row, now
                    // at x 180, gives 120, which setOffset clamps to 0..menu width.
                    mTouchView.setOffset(Math.round(mOffsetAtDown + mDownX - ev.getX()));
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mState == STATE_SWIPE) {
                    // The list's own handling is cancelled so the release is not taken as a row
                    // click.
                    finishSwipe();
                    cancelListTouch(ev);
                    return true;
                }
                // A gesture that never became a swipe ends here, and the list handles the up as
                // usual.
                mState = STATE_NONE;
                break;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * A gesture is decided only once; after that this just reports whether the state is SWIPE.
     */
    private boolean checkSwipeStart(MotionEvent ev) {
        if (mState != STATE_NONE) {
            return mState == STATE_SWIPE;
        }
        float dx = ev.getX() - mDownX;
        float dy = ev.getY() - mDownY;
        // A move past the slop that is at least as vertical as horizontal is left to the list for
        // scrolling; a tie counts as vertical.
        if (Math.abs(dy) > mTouchSlop && Math.abs(dy) >= Math.abs(dx)) {
            mState = STATE_OTHER;
            return false;
        }
        // Still within the slop horizontally: stay undecided and check again on the next move.
        if (Math.abs(dx) <= mTouchSlop) {
            return false;
        }
        // A swipe needs a touched row, a menu wider than 0, a position the adapter allows, and a
        // leftward move or a row that was already partly open, so a rightward move can close it.
        if (mTouchView != null && mTouchView.getMenuWidth() > 0 && canSwipe(mTouchView.mPosition)
                && (dx < 0 || mOffsetAtDown > 0)) {
            mState = STATE_SWIPE;
            if (getParent() != null) {
                // Keeps parents such as a ScrollView from taking the rest of the gesture.
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            if (mOnSwipeListener != null) {
                mOnSwipeListener.onSwipeStart(mTouchView.mPosition);
            }
            return true;
        }
        // Anything else, e.g. a rightward move on a closed row, leaves the whole gesture to the
        // list.
        mState = STATE_OTHER;
        return false;
    }

    private void finishSwipe() {
        mState = STATE_NONE;
        // More than half the menu width opens it fully: with a 200-pixel menu, an offset of 101
        // opens it and 100 closes it.
        if (mTouchView.mOffset > mTouchView.getMenuWidth() / 2) {
            mTouchView.setOffset(mTouchView.getMenuWidth());
            mOpenedView = mTouchView;
        } else {
            mTouchView.setOffset(0);
            if (mOpenedView == mTouchView) {
                mOpenedView = null;
            }
        }
        if (mOnSwipeListener != null) {
            mOnSwipeListener.onSwipeEnd(mTouchView.mPosition);
        }
    }

    /** Resets the list's own touch handling (pressed row, pending clicks). */
    private void cancelListTouch(MotionEvent ev) {
        // A copy with its action changed, so super sees a cancel at the same point; the copy is
        // recycled after use.
        MotionEvent cancel = MotionEvent.obtain(ev);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.onTouchEvent(cancel);
        cancel.recycle();
    }

    private boolean canSwipe(int position) {
        ListAdapter inner = mMenuAdapter == null ? null : mMenuAdapter.getWrappedAdapter();
        // Adapters other than BaseSwipListAdapter allow every row; position is the one
        // MenuAdapter.getView last bound to the row.
        return !(inner instanceof BaseSwipListAdapter)
                || ((BaseSwipListAdapter) inner).getSwipEnableByPosition(position);
    }

    private MenuLayout findLayoutAt(MotionEvent ev) {
        // pointToPosition counts headers, so subtracting the first visible position gives the
        // child index; a header or footer child is no MenuLayout and yields null.
        int position = pointToPosition((int) ev.getX(), (int) ev.getY());
        if (position == INVALID_POSITION) {
            return null;
        }
        View child = getChildAt(position - getFirstVisiblePosition());
        return child instanceof MenuLayout ? (MenuLayout) child : null;
    }

    private SwipeMenu createMenu() {
        SwipeMenu menu = new SwipeMenu();
        // Without a creator the menu is empty, its width is 0, and the row cannot be swiped.
        if (mMenuCreator != null) {
            mMenuCreator.create(menu);
        }
        return menu;
    }

    /** Wraps each row of the caller's adapter in a MenuLayout. */
    private class MenuAdapter implements WrapperListAdapter {
        private final ListAdapter mAdapter;

        MenuAdapter(ListAdapter adapter) {
            mAdapter = adapter;
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return mAdapter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MenuLayout layout;
            if (convertView instanceof MenuLayout) {
                layout = (MenuLayout) convertView;
                // A relayout of the same row keeps its menu open; a row reused for another
                // position starts closed.
                if (layout.mPosition != position) {
                    if (layout == mOpenedView) {
                        mOpenedView = null;
                    }
                    layout.setOffset(0);
                }
                // The caller's adapter gets the previous content view to recycle; setContent skips
                // re-adding it when the same view comes back.
                layout.setContent(mAdapter.getView(position, layout.mContent, parent));
                // A recycled row whose menu has zero width gets a new menu once a creator is set;
                // a row that has a menu keeps it, so the creator runs once per row view, not on
                // every bind.
                if (layout.getMenuWidth() == 0 && mMenuCreator != null) {
                    layout.setMenu(createMenu());
                }
            } else {
                layout = new MenuLayout(getContext());
                layout.setContent(mAdapter.getView(position, null, parent));
                layout.setMenu(createMenu());
            }
            // Read by the next reuse check, by canSwipe and by the button listeners.
            layout.mPosition = position;
            return layout;
        }

        @Override
        public int getCount() {
            return mAdapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return mAdapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return mAdapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return mAdapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            return mAdapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return mAdapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return mAdapter.isEmpty();
        }

        @Override
        public boolean areAllItemsEnabled() {
            return mAdapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return mAdapter.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            // Observers go straight to the caller's adapter, so its notifyDataSetChanged reaches
            // the list.
            mAdapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            mAdapter.unregisterDataSetObserver(observer);
        }
    }

    /** A row: the caller's view, with the menu buttons to its right, shifted left by mOffset. */
    private class MenuLayout extends ViewGroup {
        View mContent;
        LinearLayout mMenuView;
        SwipeMenu mMenu;
        /**
         * Caller's adapter position last bound to this row.
         */
        int mPosition;
        /**
         * How far content and menu are shifted left, kept within 0..getMenuWidth() by setOffset.
         */
        int mOffset;

        MenuLayout(Context context) {
            super(context);
        }

        /** Rows built without a parent fill the list's width, as in a plain ListView. */
        @Override
        protected LayoutParams generateDefaultLayoutParams() {
            return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        }

        /**
         * The content is replaced only when the adapter returns a different view, and it always
         * sits at child index 0, under the menu.
         */
        void setContent(View content) {
            if (content == mContent) {
                return;
            }
            if (mContent != null) {
                removeView(mContent);
            }
            mContent = content;
            addView(content, 0);
        }

        /**
         * Each button's click reports its own index and the row's mPosition read at click time, so
         * a recycled row reports its current position.
         */
        void setMenu(SwipeMenu menu) {
            if (mMenuView != null) {
                removeView(mMenuView);
            }
            mMenu = menu;
            mMenuView = new LinearLayout(getContext());
            mMenuView.setOrientation(LinearLayout.HORIZONTAL);
            int index = 0;
            for (SwipeMenuItem item : menu.getMenuItems()) {
                TextView button = new TextView(getContext());
                button.setText(item.getTitle());
                button.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.getTitleSize());
                button.setTextColor(item.getTitleColor());
                button.setGravity(Gravity.CENTER);
                button.setBackground(item.getBackground());
                final int buttonIndex = index++;
                button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With no listener set, the menu always closes after a tap.
                        boolean keepOpen = mOnMenuItemClickListener != null
                                && mOnMenuItemClickListener.onMenuItemClick(mPosition, mMenu, buttonIndex);
                        if (!keepOpen) {
                            setOffset(0);
                            if (mOpenedView == MenuLayout.this) {
                                mOpenedView = null;
                            }
                        }
                    }
                });
                // Each button is as wide as its item's width in pixels and as tall as the row.
                mMenuView.addView(button, new LinearLayout.LayoutParams(item.getWidth(),
                        LinearLayout.LayoutParams.MATCH_PARENT));
            }
            addView(mMenuView);
        }

        /**
         * Summed from the items on every call, so it is 0 for an empty or missing menu.
         */
        int getMenuWidth() {
            int width = 0;
            if (mMenu != null) {
                for (SwipeMenuItem item : mMenu.getMenuItems()) {
                    width += item.getWidth();
                }
            }
            return width;
        }

        void setOffset(int offset) {
            // Clamped to 0..menu width: 250 on a 200-pixel menu becomes 200, and -30 becomes 0.
            offset = Math.max(0, Math.min(offset, getMenuWidth()));
            if (offset != mOffset) {
                // Children are moved in place by the difference without a new layout pass; going
                // from 0 to 120 gives delta -120, a move left.
                int delta = mOffset - offset;
                mOffset = offset;
                if (mContent != null) {
                    mContent.offsetLeftAndRight(delta);
                }
                if (mMenuView != null) {
                    mMenuView.offsetLeftAndRight(delta);
                }
                invalidate();
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The content's own LayoutParams drive its measure; without any, it fills the width
            // and wraps its height.
            ViewGroup.LayoutParams lp = mContent.getLayoutParams();
            int contentWidth = lp != null ? lp.width : LayoutParams.MATCH_PARENT;
            int contentHeight = lp != null ? lp.height : LayoutParams.WRAP_CONTENT;
            mContent.measure(getChildMeasureSpec(widthMeasureSpec, 0, contentWidth),
                    getChildMeasureSpec(heightMeasureSpec, 0, contentHeight));
            // Under an UNSPECIFIED width the row is as wide as its content; otherwise it takes the
            // given width.
            int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                    ? mContent.getMeasuredWidth() : MeasureSpec.getSize(widthMeasureSpec);
            // The row is as tall as its content, and the menu is forced to exactly the menu width
            // and that height.
            int height = mContent.getMeasuredHeight();
            if (mMenuView != null) {
                mMenuView.measure(MeasureSpec.makeMeasureSpec(getMenuWidth(), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            }
            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int width = r - l;
            // Content starts mOffset pixels left of the row's left edge and the menu mOffset
            // pixels left of its right edge, so at offset 0 the menu lies just outside the row.
            mContent.layout(-mOffset, 0, -mOffset + mContent.getMeasuredWidth(), mContent.getMeasuredHeight());
            if (mMenuView != null) {
                mMenuView.layout(width - mOffset, 0, width - mOffset + mMenuView.getMeasuredWidth(),
                        mMenuView.getMeasuredHeight());
            }
        }
    }
}
