/*
 * Draws a filled pie slice that grows clockwise from twelve o'clock by the angle given to
 * setAngle, inside a square sized from the screen width rather than the view. init builds that
 * square once. onDraw shifts the canvas so a screen-width square sits centered in the view, then
 * draws the arc there.
 */
package com.seltaren.officespin.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.seltaren.officespin.utils.Constants;

public class MyProgressView extends View {

	private Paint circlePaint;
	private static final float sizePercentage = 0.84f;
	private static final String myGreen = "#7bc858";
	private RectF oval;
	private float mAngle = 0;

	public MyProgressView(Context context) {
		super(context);
		init(context);
	}

	public MyProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public MyProgressView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public void init(Context context) {
		circlePaint = new Paint();
		circlePaint.setColor(Color.parseColor(myGreen));
		// With a 1000px screen width, temp is 840 and extra 160, giving the square
		// (160,160)-(840,840) centered at 500.
		float temp = Constants.getScreenWidth() * sizePercentage;
		float extra = Constants.getScreenWidth() - temp;
		oval = new RectF(extra, extra, temp, temp);

	}

	@Override
	protected void onDraw(Canvas canvas) {

		if (!this.isInEditMode()) {
			// Centers the screen-width square in the view; a view narrower than the screen gives a
			// negative shift.
			int changeInX = (this.getWidth() - Constants.getScreenWidth()) / 2;
			int changeInY = (this.getHeight() - Constants.getScreenWidth()) / 2;
			canvas.translate(changeInX, changeInY);
			canvas.saveLayer(oval, null, 4);
			canvas.drawArc(oval, 270, mAngle, true, circlePaint);
		} else {
			super.onDraw(canvas);
		}
		super.onDraw(canvas);
	}

	/**
	 * Sweep in degrees; 360 fills the circle, and invalidate schedules the redraw.
	 */
	public void setAngle(float angle) {
		mAngle = angle;
		invalidate();
	}
}
