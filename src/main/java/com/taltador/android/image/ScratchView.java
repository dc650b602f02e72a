/*
 * A scratch-card view that draws a top bitmap over a bottom bitmap, where moving a finger over the
 * top image makes a disc of its pixels transparent so the bottom image shows through. initView
 * must be called before the first draw. On the first onDraw, the top image is scaled to fit the
 * view, the bottom image is scaled to fit within the top, both are centered, and the top's pixels
 * are copied into an array. Touches then edit that array, and every draw rebuilds the top bitmap
 * from it.
 */
package com.taltador.android.image;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ScratchView extends View {
	private Bitmap topBitmap = null;
	private Bitmap bottomBitmap = null;
	private int[] topPixels = null;
	private int topWidth;
	private int topHeight;
	private boolean isUpdate = false;
	private float paintX = 0;
	private float paintY = 0;
	/**
	 * Radius in pixels of the cleared disc; updateBitMap raises it to 80 or 100 on views at least
	 * 480 or 960 pixels wide.
	 */
	private int R = 40;
	private static Paint paint = new Paint();
	private Handler handler;
	public static final int ScratchViewMessage = 1;
	private boolean isHander = false;

	public ScratchView(Context context) {
		super(context);
	}

	public ScratchView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void initView(Activity context, Bitmap top, Bitmap bottom,
			Handler hander) {
		this.handler = hander;
		this.bottomBitmap = bottom;
		this.topBitmap = top;
		topWidth = topBitmap.getWidth();
		topHeight = topBitmap.getHeight();
	}

	/**
	 * Takes the smaller ratio so the bitmap fits inside the box and keeps its aspect; for example,
	 * 1000x500 into 480x800 gives min(0.48, 1.6) = 0.48, which is 480x240.
	 */
	private Matrix minZoom(float aPhoneWidth, float aPhoneHeight, Bitmap abt) {

		Matrix matrix = new Matrix();
		float btWidth = abt.getWidth();
		float btHeight = abt.getHeight();

		float scaleWidth = aPhoneWidth / btWidth;
		float scaleHeight = aPhoneHeight / btHeight;

		float minScaleR = Math.min(scaleWidth, scaleHeight);

		matrix.postScale(minScaleR, minScaleR);

		return matrix;

	}

	public boolean onTouchEvent(MotionEvent event) {

		int action = event.getAction();
		float atouchX = event.getX();
		float atouchY = event.getY();
		boolean isOver = false;
		// Touch coordinates are in view space, so they are tested against the image rectangle
		// offset by the centering origin.
		if (atouchX >= paintX
				&& atouchX <= (topWidth + paintX)
				&& atouchY > paintY
				&& atouchY < (topHeight + paintY)) {
			isOver = true;
		}
		if (action == MotionEvent.ACTION_MOVE && isOver) {
			int touchX = (int) event.getX();
			int touchY = (int) event.getY();
			handlePoint();
			setAlpha(0, touchX - (int) paintX, touchY - (int) paintY);

			this.postInvalidate();
		}

		super.onTouchEvent(event);
		return true;
	}

	private void handlePoint() {
		// The flag means the handler gets only the first scratch's message.
		if (!isHander) {
			Message m = Message.obtain();
			m.what = ScratchViewMessage;
			handler.sendMessage(m);
			isHander = true;
		}
	}

	private void updateBitMap(float w, float h) {
		// This runs once; it waits for onDraw because only then does the view have a real size.
		if (!isUpdate) {
			Matrix m = minZoom(w, h, topBitmap);
			topBitmap = Bitmap.createBitmap(topBitmap, 0, 0,
					topBitmap.getWidth(), topBitmap.getHeight(), m, true);
			topWidth = topBitmap.getWidth();
			topHeight = topBitmap.getHeight();
			m = minZoom(topWidth, topHeight, bottomBitmap);
			bottomBitmap = Bitmap.createBitmap(bottomBitmap, 0, 0,
					bottomBitmap.getWidth(), bottomBitmap.getHeight(), m, true);
			topPixels = new int[topWidth * topHeight];
			topBitmap.getPixels(topPixels, 0, topWidth, 0, 0, topWidth,
					topHeight);
			paintX = (w - topWidth) / 2;
			paintY = (h - topHeight) / 2;
			isUpdate = true;
			if (w >= 960f) {
				R = 100;
			} else if (w >= 480f) {
				R = 80;
			}

		}
	}

	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		updateBitMap(getWidth(), getHeight());
		if (!topBitmap.isRecycled())
			topBitmap.recycle();
		// The bitmap is rebuilt from topPixels each frame because scratching edits only the array.
		topBitmap = Bitmap.createBitmap(topPixels, topWidth, topHeight,
				Bitmap.Config.ARGB_8888);

		canvas.drawBitmap(bottomBitmap, paintX, paintY, paint);
		canvas.drawBitmap(topBitmap, paintX, paintY, paint);
	}

	private void setAlpha(int alpha, int indexX, int indexY) {

		// percent to 0..255
		alpha = alpha * 255 / 100;

		// fill concentric circles up to radius R

		int i, j;
		int x, y;
		// Each ring r sets the pixels at height floor(sqrt(r²-i²)) above and below every column i;
		// for r=5, i=3 that is 4.
		for (int r = 0; r <= R; r++) {
			for (i = -r; i <= r; i++) {
				x = indexX + i;
				if (x >= topWidth || x < 0)
					continue;
				y = (int) Math.sqrt(r * r - i * i);
				j = indexY + y;
				setPixAlpha(alpha, x, j);
				j = indexY - y;
				setPixAlpha(alpha, x, j);
			}
		}

	}

	private void setPixAlpha(int alpha, int x, int y) {

		// Columns were already checked by the caller, so after this row check the index stays in
		// bounds.
		if (y < 0 || y >= topHeight) {
			return;
		}
		int index = x + y * topWidth; // x, y index
		topPixels[index] = (alpha << 24) | (topPixels[index] & 0x00FFFFFF);

	}
}
