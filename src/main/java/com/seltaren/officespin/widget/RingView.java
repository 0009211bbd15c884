/*
 * Draws a ring image, scaled to a square the width of the screen and centred in the view, and
 * shows only the arc for the current angle. It draws into an offscreen layer and then erases the
 * remaining pie wedge with a CLEAR-mode paint. setAngle stores the angle, rotates the bitmap
 * matrix and redraws. Negative angles also mirror the ring so it fills the other way.
 */
package com.seltaren.officespin.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.seltaren.officespin.R;
import com.seltaren.officespin.utils.Constants;

public class RingView extends View {

	private Bitmap ring;
	private Paint arcPaint;
	private RectF oval;
	private float mAngle=0.0f;
	Matrix matrix = new Matrix();
	public RingView(Context context) {
		super(context);
		init(context);
	}

	public RingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public RingView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	public void init(Context context) {
		ring = BitmapFactory.decodeResource(getResources(), R.drawable.ring);
		// Each side becomes the screen width, whatever the view's own size.
		ring = Bitmap.createScaledBitmap(ring, Constants.getScreenWidth() , Constants.getScreenWidth() , true);
		arcPaint = new Paint();
		// CLEAR mode erases pixels inside the saved layer instead of painting them.
		arcPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
	    // One pixel larger on every side, so the erasing wedge also covers the ring's edge pixels.
	    oval = new RectF(-1, -1, ring.getWidth() + 1, ring.getHeight() + 1);

	}

	@Override
	protected void onDraw(Canvas canvas) {

		canvas.translate( (getWidth() - ring.getWidth()) / 2,(getHeight() - ring.getHeight()) / 2);
		// 4: layer with alpha channel
		canvas.saveLayer(oval, null,
                    4);

		canvas.drawBitmap(ring, matrix, null);
		// Canvas angles run clockwise from 3 o'clock, so -90 is the top. At 90 the wedge starts at
		// 0 and sweeps 270, leaving the top-to-right quarter. At -90 it starts at the top and
		// sweeps 270, leaving the left-to-top quarter.
		if(mAngle>=0)
		 canvas.drawArc(oval, mAngle-90, 360-mAngle, true, arcPaint);
		 else	            
		 canvas.drawArc(oval, -90, 360+mAngle, true, arcPaint);
	}

	public void setAngle(float angle,boolean invert) {
		mAngle = angle;
		rotateBitmap(mAngle);
		invalidate();
	}

	/**
	 * Negative angles rotate by 360 minus the angle, then mirror horizontally about the centre.
	 * For example, -30 rotates by 390, which is 30, and then flips.
	 */
	public void rotateBitmap(float angle){
		
		if(angle<0)
	    {
		 matrix.setRotate( 360.0f-angle, ring.getWidth() / 2, ring.getHeight() / 2);
		 matrix.postScale(-1, 1, ring.getWidth() / 2, ring.getHeight() / 2);
	    }
		else
		matrix.setRotate( angle, ring.getWidth() / 2, ring.getHeight() / 2);
	}
}
