/*
 * Draws a guide overlay with one or two see-through circle bitmaps cut out of a stretched
 * background, each labelled by a text bitmap. initScreenWidth loads the background and the text
 * scale. initParams1 and initParams2 each decode a circle and its text and compute the background
 * rectangles around it. onDraw paints every rectangle that is set: full-height columns beside the
 * circles, then strips above and below each circle with the circle between them, then the texts on
 * top. initParams1 must run before initParams2, because the second trims the centre column that
 * the first created.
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

public class PiecesGuideView extends View{
    /**
     * Names which corner of a text bitmap sits at the (textLeft, textTop) point given to
     * initParams; ALIGN_NONE or any other value sets no text rectangle.
     */
    public static final int ALIGN_NONE = 0;
    public static final int ALIGN_TOP_LEFT = 1;
    public static final int ALIGN_TOP_RIGHT = 2;
    public static final int ALIGN_BOTTOM_LEFT = 3;
    public static final int ALIGN_BOTTOM_RIGHT = 4;

    private float screenWidth;
    private float screenHeight;
    private float scale;

    private Bitmap bgBmp;//背景
    private Bitmap circleBmp1;//圈子1
    private Bitmap textBmp1;//文字1
    private Bitmap circleBmp2;//圈子2
    private Bitmap textBmp2;//文字2

    private Rect bgBR;//背景矩形
    private Rect circleBR1;//圈子1的实际矩形
    private RectF circleDstBR1;//圈子1的目标矩形
    private Rect textBR1;//文字1的实际矩形
    private RectF textDstBR1;//文字1的目标矩形

    private Rect circleBR2;//圈子2的实际矩形
    private RectF circleDstBR2;//圈子2的目标矩形
    private Rect textBR2;//文字2的实际矩形
    private RectF textDstBR2;//文字2的目标矩形

    /**
     * Full-height background columns: left of circle 1, between the two circles, and right of
     * circle 2.
     */
    private RectF leftBgBR;
    private RectF centerBgBR;
    private RectF rightBgBR;

    /**
     * Background strips above and below each circle, within that circle's column.
     */
    private RectF top1BgBR;
    private RectF bottom1BgBR;
    private RectF top2BgBR;
    private RectF bottom2BgBR;

    public PiecesGuideView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Paint p = new Paint();

        //画背景 按照item1、item2、背景进行切分
        if (leftBgBR != null) {
            // The null checks let the view draw before the params are set. After releasePics every
            // rectangle and bitmap is null, so nothing is drawn.
            canvas.drawBitmap(bgBmp, bgBR, leftBgBR, p);
        }
        if (centerBgBR != null) {
            canvas.drawBitmap(bgBmp, bgBR, centerBgBR, p);
        }
        if (rightBgBR != null) {
            canvas.drawBitmap(bgBmp, bgBR, rightBgBR, p);
        }

        // circleBmp1 also marks that all circle-1 rectangles exist, since initParams1 sets them
        // together.
        if(circleBmp1 != null){
            canvas.drawBitmap(bgBmp, bgBR, top1BgBR, p);
            //画圈子1（透明）
            canvas.drawBitmap(circleBmp1, circleBR1, circleDstBR1, p);
            //画圈子1下方的背景
            canvas.drawBitmap(bgBmp, bgBR, bottom1BgBR, p);
        }

        if(circleBmp2 != null){
            canvas.drawBitmap(bgBmp, bgBR, top2BgBR, p);
            //画圈子2（透明）
            canvas.drawBitmap(circleBmp2, circleBR2, circleDstBR2, p);
            //画圈子2下方的背景
            canvas.drawBitmap(bgBmp, bgBR, bottom2BgBR, p);
        }
        // Texts are painted last so they sit above every background piece.
        if(textBmp1 != null){
            canvas.drawBitmap(textBmp1, textBR1, textDstBR1, p);
        }
        if(textBmp2 != null){
            canvas.drawBitmap(textBmp2, textBR2, textDstBR2, p);
        }
    }

    public void initScreenWidth(float screenWidth ,float screenHeight){
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        bgBmp = BitmapFactory.decodeResource(getResources(), R.drawable.guide_bg);
        bgBR = new Rect(0, 0, bgBmp.getWidth(), bgBmp.getHeight());
        // Text bitmaps are drawn at this multiple of their pixel size. Example: a 284-pixel-wide
        // guide_bg on an 828-pixel screen gives 284*828/(414*284) = 2.
        scale = 284*screenWidth/(414*bgBmp.getWidth());
    }

    /**
     * Keeps screenWidth, screenHeight and scale. initScreenWidth has to run again to reload the
     * background before new params are drawn.
     */
    public void releasePics(){
        if(bgBmp != null && (!bgBmp.isRecycled())){
            bgBmp.recycle();
            bgBmp = null;
        }
        if(circleBmp1 != null && (!circleBmp1.isRecycled())){
            circleBmp1.recycle();
            circleBmp1 = null;
        }
        if(textBmp1 != null && (!textBmp1.isRecycled())){
            textBmp1.recycle();
            textBmp1 = null;
        }
        if(circleBmp2 != null && (!circleBmp2.isRecycled())){
            circleBmp2.recycle();
            circleBmp2 = null;
        }
        if(textBmp2 != null && (!textBmp2.isRecycled())){
            textBmp2.recycle();
            textBmp2 = null;
        }

        top1BgBR = null;
        bottom1BgBR = null;
        top2BgBR = null;
        bottom2BgBR = null;
        bgBR = null;

        circleBR1 = null;
        circleDstBR1 = null;
        textBR1= null;
        textDstBR1 = null;

        circleBR2 = null;
        circleDstBR2 = null;
        textBR2 = null;
        textDstBR2 = null;

        leftBgBR = null;
        centerBgBR = null;
        rightBgBR = null;
    }

    /**
     * The circle bitmap is stretched to exactly w1Dst by h1Dst, whatever its own aspect ratio.
     * Example on a 1080 by 1920 screen with x 100, y 400 and a 200 by 200 circle: the left column
     * spans 0 to 100 and the centre column 300 to 1080. Between x 100 and 300, the strip above
     * spans 0 to 400 and the strip below 600 to 1920. Always returns true.
     */
    public boolean initParams1(float x1Dst, float y1Dst, float w1Dst, float h1Dst, int circle1Id
            , float textLeft1, float textTop1, int text1Id, int align1) {
        circleBmp1 = BitmapFactory.decodeResource(getResources(), circle1Id);

        //透明圈子1的参数
        int w1 = circleBmp1.getWidth();
        int h1 = circleBmp1.getHeight();
        circleBR1 = new Rect(0, 0, w1, h1);
        circleDstBR1 = new RectF(x1Dst, y1Dst, x1Dst + w1Dst, y1Dst + h1Dst);

        //文字1参数
        textBmp1 = BitmapFactory.decodeResource(getResources(), text1Id);
        int textW1 = textBmp1.getWidth();
        int textH1 = textBmp1.getHeight();
        float textW1Dst = scale * textW1;
        float textH1Dst = scale * textH1;
        textBR1 = new Rect(0, 0, textW1, textH1);
        // For ALIGN_BOTTOM_RIGHT the point is the text's lower-right corner, so the text extends
        // left and up from it.
        if(align1 == ALIGN_TOP_LEFT){
            textDstBR1 = new RectF(textLeft1, textTop1, textLeft1 + textW1Dst, textTop1 + textH1Dst);
        }else if(align1 == ALIGN_TOP_RIGHT){
            textDstBR1 = new RectF(textLeft1 - textW1Dst, textTop1, textLeft1, textTop1 + textH1Dst);
        }else if(align1 == ALIGN_BOTTOM_LEFT){
            textDstBR1 = new RectF(textLeft1, textTop1 - textH1Dst, textLeft1 + textW1Dst, textTop1);
        }else if(align1 == ALIGN_BOTTOM_RIGHT){
            textDstBR1 = new RectF(textLeft1 - textW1Dst, textTop1 - textH1Dst, textLeft1, textTop1);
        }

        leftBgBR = new RectF(0, 0, x1Dst, screenHeight);
        centerBgBR = new RectF(x1Dst + w1Dst, 0, screenWidth, screenHeight);
        top1BgBR = new RectF(x1Dst, 0, x1Dst + w1Dst, y1Dst);
        bottom1BgBR = new RectF(x1Dst, y1Dst + h1Dst, x1Dst + w1Dst, screenHeight);

        return true;
    }

    public boolean initParams2(float x2Dst, float y2Dst, float w2Dst, float h2Dst, int circle2Id
            , float textLeft2, float textTop2, int text2Id, int align2) {
        circleBmp2 = BitmapFactory.decodeResource(getResources(), circle2Id);

        //透明圈子2的参数
        int w2 = circleBmp2.getWidth();
        int h2 = circleBmp2.getHeight();
        circleBR2 = new Rect(0, 0, w2, h2);
        circleDstBR2 = new RectF(x2Dst, y2Dst, x2Dst + w2Dst, y2Dst + h2Dst);

        //文字2参数
        textBmp2 = BitmapFactory.decodeResource(getResources(), text2Id);
        int textW2 = textBmp2.getWidth();
        int textH2 = textBmp2.getHeight();
        float textW2Dst = scale * textW2;
        float textH2Dst = scale * textH2;
        textBR2 = new Rect(0, 0, textW2, textH2);
        if(align2 == ALIGN_TOP_LEFT){
            textDstBR2 = new RectF(textLeft2, textTop2, textLeft2 + textW2Dst, textTop2 + textH2Dst);
        }else if(align2 == ALIGN_TOP_RIGHT){
            textDstBR2 = new RectF(textLeft2 - textW2Dst, textTop2, textLeft2, textTop2 + textH2Dst);
        }else if(align2 == ALIGN_BOTTOM_LEFT){
            textDstBR2 = new RectF(textLeft2, textTop2 - textH2Dst, textLeft2 + textW2Dst, textTop2);
        }else if(align2 == ALIGN_BOTTOM_RIGHT){
            textDstBR2 = new RectF(textLeft2 - textW2Dst, textTop2 - textH2Dst, textLeft2, textTop2);
        }

        // Without initParams1 the centre column starts at x 0. Otherwise its right edge moves from
        // screenWidth to x2Dst: with circle 2 at x 700 and width 200, the centre spans 300 to 700
        // and the right column 900 to 1080.
        if(centerBgBR == null) {
            centerBgBR = new RectF(0, 0, x2Dst, screenHeight);
        }else{
            centerBgBR.right = x2Dst;
        }
        // The columns tile without overlap only while circle 2 lies to the right of circle 1's
        // column.
        rightBgBR = new RectF(x2Dst + w2Dst, 0, screenWidth, screenHeight);
        top2BgBR = new RectF(x2Dst, 0, x2Dst + w2Dst, y2Dst);
        bottom2BgBR = new RectF(x2Dst, y2Dst + h2Dst, x2Dst + w2Dst, screenHeight);
        return true;
    }
}
