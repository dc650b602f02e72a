/*
 * Draws a row of outlined dots, one per adapter item of the attached ViewFlow, and a filled dot at
 * the current page. ViewFlow drives it: setViewFlow resets it, onScrolled turns the flow's
 * horizontal scroll offset into a fractional page so the filled dot slides between outlines, and
 * onSwitched sets the whole page and remeasures. onMeasure sizes the view to the dots plus stroke,
 * and onDraw centres the row inside the padding.
 */
package com.taltador.android.qis.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * One dot per page of its ViewFlow, centred; the dot of the page on screen is filled and follows
 * the scrolling.
 */
public class CircleFlowIndicator extends View implements FlowIndicator {

    private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Dot radius and gap between dots, set to 4 dp and 8 dp in init().
     */
    private float mRadius;
    private float mSpacing;
    private ViewFlow mViewFlow;
    /** Page on screen, fractional while scrolling. */
    private float mPage;

    public CircleFlowIndicator(Context context) {
        super(context);
        init();
    }

    public CircleFlowIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        float density = getResources().getDisplayMetrics().density;
        // At density 2 the radius is 8 px and the gap 16 px, so dot centres are 32 px apart.
        mRadius = 4 * density;
        mSpacing = 8 * density;
        // Fill and outline share one grey so the filled dot matches the outlines.
        int color = Color.rgb(0x75, 0x75, 0x75);
        mFillPaint.setStyle(Paint.Style.FILL);
        mFillPaint.setColor(color);
        mStrokePaint.setStyle(Paint.Style.STROKE);
        // The 1.5 dp stroke is added in onMeasure so outlines at the edges are not clipped.
        mStrokePaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.5f,
                getResources().getDisplayMetrics()));
        mStrokePaint.setColor(color);
    }

    @Override
    public void setViewFlow(ViewFlow view) {
        mViewFlow = view;
        mPage = 0;
        requestLayout();
        invalidate();
    }

    @Override
    public void onScrolled(int h, int v, int oldh, int oldv) {
        // Before the flow is laid out its width is 0, and dividing by it is avoided by keeping the
        // old page.
        if (mViewFlow != null && mViewFlow.getWidth() > 0) {
            // Scroll offset over page width: at width 1080 a scroll of 1620 gives page 1.5,
            // halfway between the second and third dots.
            mPage = (float) h / mViewFlow.getWidth();
            invalidate();
        }
    }

    @Override
    public void onSwitched(View view, int position) {
        mPage = position;
        // The page count may have changed with the adapter.
        requestLayout();
        invalidate();
    }

    private int getPageCount() {
        if (mViewFlow == null || mViewFlow.getAdapter() == null) {
            return 0;
        }
        return mViewFlow.getAdapter().getCount();
    }

    private float getDotsWidth(int count) {
        // Count dots and one gap fewer: 3 dots at radius 8 and gap 16 give 3*16 + 2*16 = 80 px.
        return count == 0 ? 0 : count * 2 * mRadius + (count - 1) * mSpacing;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Half the stroke sticks out on each side, so the full stroke width is added once; ceil
        // rounds up to whole pixels.
        int width = (int) Math.ceil(getDotsWidth(getPageCount()) + mStrokePaint.getStrokeWidth())
                + getPaddingLeft() + getPaddingRight();
        int height = (int) Math.ceil(2 * mRadius + mStrokePaint.getStrokeWidth())
                + getPaddingTop() + getPaddingBottom();
        // resolveSize lets an exact or at-most size from the parent override the wanted one.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getPageCount();
        if (count == 0) {
            return;
        }
        float available = getWidth() - getPaddingLeft() - getPaddingRight();
        // Left edge of the centred row plus one radius to reach the first centre: with 200 px
        // available and an 80 px row, startX is left padding + 60 + 8.
        float startX = getPaddingLeft() + (available - getDotsWidth(count)) / 2 + mRadius;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float step = 2 * mRadius + mSpacing;
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(startX + i * step, cy, mRadius, mStrokePaint);
        }
        // Clamped so a scroll before the first page, past the last, or a page left over after the
        // count shrank still puts the filled dot on a drawn outline.
        float page = Math.max(0, Math.min(mPage, count - 1));
        canvas.drawCircle(startX + page * step, cy, mRadius, mFillPaint);
    }
}
