/*
 * Decodes drawables and crops bitmaps for views, trading resolution for memory on low-memory
 * devices.
 */
package com.seltaren.officespin.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

public class ImageLoader {

	/**
	 * Sets a drawable as the view's background, decoded at half size when lowMemory is set. A
	 * drawable that is not a bitmap is set as it is.
	 */
	public static void loadBackground(int drawableRes, View view, boolean lowMemory) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// A sample size of 2 keeps a quarter of the pixels: 1080 x 1920 decodes as 540 x 960.
		options.inSampleSize = lowMemory ? 2 : 1;
		Bitmap bitmap = BitmapFactory.decodeResource(view.getResources(), drawableRes, options);
		if (bitmap != null) {
			view.setBackgroundDrawable(new BitmapDrawable(view.getResources(), bitmap));
		} else {
			// decodeResource gives null for drawables that are not bitmaps, such as XML shapes, so
			// the resource is set directly.
			view.setBackgroundResource(drawableRes);
		}
	}

	/** The largest centred square of the bitmap. */
	public static Bitmap createSquareBitmap(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int side = Math.min(width, height);
		// Example: 400 x 300 gives a side of 300, cut from x 50, y 0.
		return Bitmap.createBitmap(bitmap, (width - side) / 2, (height - side) / 2, side, side);
	}
}
