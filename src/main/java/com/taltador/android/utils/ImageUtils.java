package com.taltador.android.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public class ImageUtils {

	/**
	 * The drawable of any type (bitmap, shape, selector...) for a resource id.
	 */
	@SuppressWarnings("deprecation")
	public static Drawable getFromResource(Resources res, int resId) {
		return res.getDrawable(resId);
	}

	/**
	 * A copy of the bitmap clipped to the pie sector of its inscribed oval that starts at
	 * startAngle and runs sweepAngle degrees clockwise (0 = 3 o'clock, 270 = 12 o'clock; 360 or
	 * more = the whole oval). Outside the sector the copy is transparent.
	 */
	public static Bitmap toSectorBitmap(Bitmap bitmap, float startAngle, float sweepAngle) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		RectF oval = new RectF(0, 0, width, height);
		canvas.drawArc(oval, startAngle, sweepAngle, true, paint);

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, 0, 0, paint);
		return output;
	}

	private ImageUtils() {
	}
}
