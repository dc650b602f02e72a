/*
 * Shows one bitmap fitted and centred in the view and lets the user pinch-zoom it between 1x and
 * 2x and drag it while zoomed. onLayout records the view size, and resetSize, like setImage, turns
 * it into a fit scale held in matrix plus centring offsets left and top. Touch events go first to
 * a ScaleGestureDetector whose ScaleListener changes mScaleFactor and the pan offset and calls
 * scale(), which sets the isScale flag that enables one-finger panning in onTouchEvent and that
 * ZoomImageViewFlow reads. draw combines offset, centring, zoom and fit scale when painting.
 */
package com.taltador.android.qis.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.taltador.android.utils.Logger;

import java.util.concurrent.atomic.AtomicBoolean;

public class ZoomImageView extends View {
    private static final String TAG = "ZoomImageView";

    private static final float DEFAULT_SCALE_RATIO = 2.0f;
    private static final int INVALID_POINTER_ID = -1;
    private static final int FIRST_POSITION = 0;

    /**
     * Zoom on top of the fit scale; onScale keeps it within 1 to DEFAULT_SCALE_RATIO.
     */
    private float mScaleFactor = 1.f;
    /**
     * Pan offset, added to left and top. After clamping the zoomed image covers the view, or is
     * centred on an axis where it is smaller than the view.
     */
    private float mPosX;
    private float mPosY;

    private float mLastTouchX;
    private float mLastTouchY;

    /**
     * True while zoomed far enough to change the truncated scaled width; only then does a
     * one-finger move pan.
     */
    private boolean isScale = false;

    private int mActivePointerId = INVALID_POINTER_ID;

    private ScaleGestureDetector mScaleDector;
    private Bitmap currentImage;

    private int width;
    private int height;

    private Paint paint;

    private Matrix matrix;

    int currentPosition;
    private int scaleWidth;
    private int scaleHeight;
    // The image's fitted size at 1x, before zoom.
    private int fitWidth;
    private int fitHeight;

    private int left = 0;
    private int top = 0;

    private float dx;
    private OnImageSwitchListener onSwitchListener;

    // SYNCHRONIZATION
    private AtomicBoolean sync = new AtomicBoolean(true);

    public interface OnImageSwitchListener {
        public void onImageSwitched(int position);
    }

    public ZoomImageView(Context context) {
        super(context);
        load(context);
    }

    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        load(context);
    }

    private void load(Context context) {
        currentPosition = FIRST_POSITION;
        paint = new Paint();
        mScaleDector = new ScaleGestureDetector(context, new ScaleListener());
        matrix = new Matrix();
    }

    /**
     * Events are consumed only while an image is set; with none this returns false and the touch
     * is not handled here.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean result = false;

        if (currentImage != null) {
            // Let the ScaleGestureDetector inspect all events.
            mScaleDector.onTouchEvent(ev);

            final int action = ev.getAction();
            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN: {
                    final float x = ev.getX();
                    final float y = ev.getY();

                    mLastTouchX = x;
                    mLastTouchY = y;
                    mActivePointerId = ev.getPointerId(0);
                    break;
                }

                case MotionEvent.ACTION_MOVE:
                    // Position is read for the active pointer only, so a second finger added
                    // during a pinch does not move the pan base.
                    final int pointerIndex = ev.findPointerIndex(mActivePointerId);
                    final float x = ev.getX(pointerIndex);
                    final float y = ev.getY(pointerIndex);

                    // Only move if the ScaleGestureDetector isn't processing a gesture.
                    if (!mScaleDector.isInProgress() && isScale) {
                        dx = x - mLastTouchX;
                        float dy = y - mLastTouchY;

                        mPosX += dx;
                        mPosY += dy;

                        // Clamps keep the image edges covering the view. A square image in a
                        // 480x800 view is fitted to 480x480 with top 160; at 2x mPosX stays within
                        // [-480, 0] and mPosY within [-320, -160].
                        float minX = width - left - mScaleFactor * fitWidth;
                        float minY = height - top - mScaleFactor * fitHeight;
                        // minX above -left means the zoomed image is narrower than the view, so it
                        // is centred; at 1x the square example gives minY 160, above -160, and
                        // mPosY becomes (160 - 160) / 2 = 0.
                        mPosX = minX > -left ? (minX - left) / 2 : Math.max(minX, Math.min(-left, mPosX));
                        mPosY = minY > -top ? (minY - top) / 2 : Math.max(minY, Math.min(-top, mPosY));

                        invalidate();
                    }

                    // The base is updated even when not panning, so the first pan after a pinch or
                    // while unzoomed starts from here and does not jump.
                    mLastTouchX = x;
                    mLastTouchY = y;

                    break;

                case MotionEvent.ACTION_UP: {
                    mActivePointerId = INVALID_POINTER_ID;
                    break;
                }

                case MotionEvent.ACTION_CANCEL: {
                    mActivePointerId = INVALID_POINTER_ID;
                    break;
                }

                case MotionEvent.ACTION_POINTER_UP: {
                    // The index of the lifting pointer is packed into the action bits and is
                    // unpacked with the mask and shift.
                    final int pointerIndex1 = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK)
                            >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                    final int pointerId = ev.getPointerId(pointerIndex1);
                    if (pointerId == mActivePointerId) {
                        // This was our active pointer going up. Choose a new active pointer and adjust accordingly.
                        final int newPointerIndex = pointerIndex1 == 0 ? 1 : 0;
                        mLastTouchX = ev.getX(newPointerIndex);
                        mLastTouchY = ev.getY(newPointerIndex);
                        mActivePointerId = ev.getPointerId(newPointerIndex);
                    }
                    break;
                }
            }

            result = true;
        }

        return result;
    }

    /**
     * The canvas is moved to the pan offset plus centring, then scaled by the zoom, and matrix
     * applies the fit scale, so bitmap pixel x lands at mPosX + left + mScaleFactor * fitScale *
     * x. A missing or recycled bitmap leaves only the black fill.
     */
    @Override
    public void draw(Canvas canvas) {
        canvas.drawRGB(0, 0, 0);
        canvas.translate(mPosX + left, mPosY + top);
        canvas.save();
        canvas.scale(mScaleFactor, mScaleFactor);
        if (currentImage != null && !currentImage.isRecycled())
            canvas.drawBitmap(currentImage, matrix, paint);
        canvas.restore();
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        /**
         * Multiplies the zoom by the gesture's step and clamps it; appliedScaleFactor is the step
         * that survived, e.g. at 1.8 a step of 1.25 gives 2.25, clamped to 2.0, so the applied
         * step is 2.0 / 1.8, about 1.11, and at a limit it is 1 and the offset is unchanged.
         */
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Don't let the object get too small or too large.
            float previousScaleFactor = mScaleFactor;
            mScaleFactor *= detector.getScaleFactor();
            mScaleFactor = Math.max(1.0f, Math.min(mScaleFactor, DEFAULT_SCALE_RATIO));
            float appliedScaleFactor = mScaleFactor / previousScaleFactor;

            Logger.d(TAG, "delta scale factor:" + detector.getScaleFactor() + "mScaleFactor: " + mScaleFactor);

            // scale() runs before the offset update, so at 1x it zeroes the offset and the focus
            // formula then starts from 0.
            scale();

            if (detector.getScaleFactor() < 0) {
                mPosX *= detector.getScaleFactor();
                mPosY *= detector.getScaleFactor();
            } else {
                // Keep the focus point in place while scaling.
                mPosX = detector.getFocusX() - (detector.getFocusX() - mPosX) * appliedScaleFactor;
                mPosY = detector.getFocusY() - (detector.getFocusY() - mPosY) * appliedScaleFactor;
            }

            // Same limits as a pan.
            float minX = width - left - mScaleFactor * fitWidth;
            float minY = height - top - mScaleFactor * fitHeight;
            mPosX = minX > -left ? (minX - left) / 2 : Math.max(minX, Math.min(-left, mPosX));
            mPosY = minY > -top ? (minY - top) / 2 : Math.max(minY, Math.min(-top, mPosY));

            // Returning true makes the detector measure the next step from this event.
            return true;
        }
    }

    /**
     * Fits the new bitmap inside the view, keeping aspect ratio, with the smaller of the two axis
     * ratios; a 1000x500 bitmap in a 480x800 view gets scale 0.48, fits to 480x240, left 0 and top
     * 280. The image must not be null, and a zero-sized one keeps the previous fit.
     */
    public void setImage(Bitmap image) {
        currentImage = image;

        int bitmapWidth = currentImage.getWidth();
        int bitmapHeight = currentImage.getHeight();

        if (bitmapWidth != 0 && bitmapHeight != 0) {
            double scaleX = ((double) width) / bitmapWidth;
            double scaleY = ((double) height) / bitmapHeight;

            double scale;
            if (scaleX < scaleY) {
                scale = scaleX;
            } else {
                scale = scaleY;
            }

            // These are locals. The fitted size is kept for the pan limits.
            int scaleWidth = (int) (bitmapWidth * scale);
            int scaleHeight = (int) (bitmapHeight * scale);
            fitWidth = scaleWidth;
            fitHeight = scaleHeight;

            left = (width - scaleWidth) / 2;
            top = (height - scaleHeight) / 2;

            matrix.setScale((float) scale, (float) scale);
        }

        invalidate();
    }

    /**
     * Repeats the fit from setImage for the current view size and does nothing without an image;
     * scale stays 1, only for the log, when the bitmap has a zero side.
     */
    private void resetSize() {
        if (currentImage != null) {
            int bitmapWidth = currentImage.getWidth();
            int bitmapHeight = currentImage.getHeight();

            Log.d(TAG, "Image size:" + bitmapWidth + "x" + bitmapHeight);

            double scale = 1;

            if (bitmapWidth != 0 && bitmapHeight != 0) {
                double scaleX = ((double) width) / bitmapWidth;
                double scaleY = ((double) height) / bitmapHeight;

                if (scaleX < scaleY) {
                    scale = scaleX;
                } else {
                    scale = scaleY;
                }

                int scaleWidth = (int) (bitmapWidth * scale);
                int scaleHeight = (int) (bitmapHeight * scale);
                fitWidth = scaleWidth;
                fitHeight = scaleHeight;

                left = (width - scaleWidth) / 2;
                top = (height - scaleHeight) / 2;

                matrix.setScale((float) scale, (float) scale);
            }

            Log.d(TAG, "Scale: " + scale);

            invalidate();
        }
    }

    /**
     * isScale comes from comparing integer-truncated widths, so a zoom barely above 1 still counts
     * as unzoomed: 1.001 * 480 truncates to 480, panning stays off and the offset is zeroed.
     */
    private void scale() {
        scaleWidth = (int) ((double) mScaleFactor * width);
        scaleHeight = (int) ((double) mScaleFactor * height);

        if (width != scaleWidth) {
            isScale = true;
        } else {
            isScale = false;
            mPosY = 0;
            mPosX = 0;
        }

        sync.set(false);
        sync.set(true);
        invalidate();
    }

    /**
     * Every layout records the new size and refits the image, so a size change recomputes
     * fitWidth, fitHeight, left and top.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        width = right - left;
        height = bottom - top;

        resetSize();
    }

    public boolean isScale() {
        return isScale;
    }

    public void setScale(boolean isScale) {
        this.isScale = isScale;
    }

    public OnImageSwitchListener getOnSwitchListener() {
        return onSwitchListener;
    }

    public void setOnSwitchListener(OnImageSwitchListener onSwitchListener) {
        this.onSwitchListener = onSwitchListener;
    }
}
