/*
 * Draws a full-screen guide overlay by stretching one background bitmap into horizontal strips
 * around one or two full-width picture bands. initScreenWidth must run first, because it loads the
 * background and sets the width used to scale the pictures. Then initParams1 runs, then
 * initParams2, which checks its band against overlay2TopY as left by initParams1. releasePics
 * recycles the bitmaps and resets all band state.
 */
package com.taltador.android.qis.widget.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.taltador.android.qis.R;

public class GuideView extends View{

    /**
     * Sets which edge of a picture sits at the y passed to initParams; any non-zero value other
     * than ALIGN_TOP is treated as bottom alignment.
     */
    public static final int ALIGN_NONE = 0;
    public static final int ALIGN_TOP = 1;
    public static final int ALIGN_BOTTOM = 2;

    private float screenWidth;
    private float screenHeight;

    private int align1 = ALIGN_NONE;
    private int align2 = ALIGN_NONE;

    private Bitmap bgBitmap;
    private Bitmap bitmap1;
    private Bitmap bitmap2;

    private Rect bgBitmapRect;
    private Rect bitmap1Rect;
    private RectF bitmap1DstRect;
    private Rect bitmap2Rect;
    private RectF bitmap2DstRect;

    /**
     * Band edges in screen pixels: strip from 0 to overlay1BottomY, picture 1 to overlay2TopY,
     * strip to overlay2BottomY, picture 2 to overlay3TopY, then a strip to the screen bottom.
     */
    private float overlay1BottomY;
    private float overlay2TopY;
    private float overlay2BottomY;
    private float overlay3TopY;

    public GuideView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Paint p = new Paint();

        if(align1 != ALIGN_NONE){
            canvas.drawBitmap(bgBitmap, bgBitmapRect, new RectF(0, 0, screenWidth, overlay1BottomY), p);
            canvas.drawBitmap(bitmap1, bitmap1Rect, bitmap1DstRect, p);
        }

        if(align2 != ALIGN_NONE){
            // Each strip beside a picture extends one pixel past the picture's edge, so the strip
            // and the picture overlap by one pixel.
            canvas.drawBitmap(bgBitmap, bgBitmapRect, new RectF(0, overlay2TopY - 1, screenWidth, overlay2BottomY + 1), p);
            canvas.drawBitmap(bitmap2, bitmap2Rect, bitmap2DstRect, p);
            canvas.drawBitmap(bgBitmap, bgBitmapRect, new RectF(0, overlay3TopY - 1, screenWidth, screenHeight), p);
        }else{
            // With no second picture, one strip runs from below picture 1 to the bottom. If
            // initParams1 also failed, overlay2TopY is 0 and this strip covers the whole screen.
            canvas.drawBitmap(bgBitmap, bgBitmapRect, new RectF(0, overlay2TopY - 1, screenWidth, screenHeight), p);
        }
    }

    public void initScreenWidth(float screenWidth ,float screenHeight){
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        bgBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.guide_bg);
        bgBitmapRect = new Rect(0, 0, bgBitmap.getWidth(), bgBitmap.getHeight());
    }

    public void releasePics(){
        if(bgBitmap != null && (!bgBitmap.isRecycled())){
            bgBitmap.recycle();
            bgBitmap = null;
        }
        if(bitmap1 != null && (!bitmap1.isRecycled())){
            bitmap1.recycle();
            bitmap1 = null;
        }
        if(bitmap2 != null && (!bitmap2.isRecycled())){
            bitmap2.recycle();
            bitmap2= null;
        }

        bgBitmapRect = null;
        bitmap1Rect = null;
        bitmap1DstRect = null;
        bitmap2Rect = null;
        bitmap2DstRect = null;

        align1 = 0;
        align2 = 0;
        overlay1BottomY = 0;
        overlay2TopY = 0;
        overlay2BottomY = 0;
        overlay3TopY = 0;
    }

    /**
     * Returns true only when picture 1 is aligned and its scaled band fits on screen. Example:
     * screenWidth 1080 and a 540 by 200 picture give scale 2 and height 400. ALIGN_TOP at y 300
     * yields the band 300 to 700. Bottom alignment at y 300 yields -100 to 300, which fails the
     * bounds check and resets the band to zero.
     */
    public boolean initParams1(float picAlign1Y, int picId1, int align1) {
        boolean flag = true;
        this.align1 = align1;
        if(align1 != ALIGN_NONE){
            bitmap1 = BitmapFactory.decodeResource(getResources(), picId1);
            int w1 = bitmap1.getWidth();
            int h1 = bitmap1.getHeight();
            float w1Dst = screenWidth;
            float scale1 = w1Dst / w1;
            float h1Dst = scale1 * h1;
            if(align1 == ALIGN_TOP ){
                overlay1BottomY = picAlign1Y;
                overlay2TopY = picAlign1Y + h1Dst;
            }else{
                overlay1BottomY = picAlign1Y - h1Dst;
                overlay2TopY = picAlign1Y;
            }
            bitmap1Rect = new Rect(0, 0, w1, h1);
            bitmap1DstRect = new RectF(0, overlay1BottomY, w1Dst, overlay2TopY);

            // A band past either screen edge turns picture 1 off; bitmap1 is kept and recycled
            // later by releasePics.
            if(overlay1BottomY < 0 || overlay2TopY > screenHeight){
                this.align1 = ALIGN_NONE;
                overlay1BottomY = 0;
                overlay2TopY = 0;
                flag = false;
            }
        }else{
            overlay1BottomY = 0;
            overlay2TopY = 0;
            flag = false;
        }
        return flag;
    }

    /**
     * Returns true only when picture 2 fits on screen and starts at or below the bottom of picture
     * 1. Otherwise align2 becomes ALIGN_NONE and onDraw paints a single strip from overlay2TopY
     * down.
     */
    public boolean initParams2(float picAlign2Y, int picId2, int align2){
        boolean flag = false;
        this.align2 = align2;
        if(align2 != ALIGN_NONE){
            bitmap2 = BitmapFactory.decodeResource(getResources(), picId2);
            int w2 = bitmap2.getWidth();
            int h2 = bitmap2.getHeight();
            float w2Dst = screenWidth;
            float scale2 = w2Dst / w2;
            float h2Dst = scale2 * h2;
            if(align2 == ALIGN_TOP){
                overlay2BottomY = picAlign2Y;
                overlay3TopY = picAlign2Y + h2Dst;
            }else{
                overlay2BottomY = picAlign2Y - h2Dst;
                overlay3TopY = picAlign2Y;
            }
            bitmap2Rect = new Rect(0, 0, w2, h2);
            bitmap2DstRect = new RectF(0, overlay2BottomY, w2Dst, overlay3TopY);

            if(overlay2BottomY < 0 || overlay3TopY > screenHeight){
                this.align2 = ALIGN_NONE;
                flag = false;
            }else{
                // A top above overlay2TopY would overlap picture 1, so that case also turns
                // picture 2 off.
                if(overlay2BottomY < overlay2TopY){
                    this.align2 = ALIGN_NONE;
                }else{
                    flag = true;
                }
            }
        }
        return flag;
    }
}
