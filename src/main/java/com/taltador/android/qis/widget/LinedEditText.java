/*
 * Draws evenly spaced horizontal rules across an EditText, one line height apart down the whole
 * view, before the normal text drawing so the text sits on top.
 */
package com.taltador.android.qis.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.EditText;

public class LinedEditText extends EditText {
    private static final String TAG = "getLine";

    private Rect mRect;
    private Paint mPaint;
    private float basicline, linedistance;
    private int linecount;

    // This constructor is used by LayoutInflater
    public LinedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        mRect = new Rect();
        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(0x56727081);

        linecount = 15;
        basicline = 35.0f;
        linedistance = 39.0f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // get current line count
        getLineCount();

        final Rect r = mRect;
        final Paint paint = mPaint;

        getLineBounds(0, r);

        // Rows come from integer division, so a partial row at the bottom gets no rule; height 600
        // with line height 40 gives 15 rows and rules at y 41, 81 up to 561.
        int rowcount = getHeight() / getLineHeight();
        int h = getLineHeight();

        for (int j = 1; j < rowcount; j++) {
            canvas.drawLine(0, j * h + 1, r.right, j * h + 1, paint);
        }

        super.onDraw(canvas);
    }
}
