/*
 * Draws its image rotated about the view's centre by an angle given through setRotationAngle. That
 * call also records the direction flag as the selected state. changeImage swaps between two
 * pointer drawables.
 */
package com.seltaren.officespin.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.seltaren.officespin.R;

public class RotateImage extends ImageView {

	private float mAngle = 0.0f;
	Bitmap bitmap;
	Paint paint;

	public RotateImage(Context context) {
		super(context);
		init(getContext());
	}

	public RotateImage(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(getContext());
	}

	public RotateImage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(getContext());
	}

	public void init(Context context) {

	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// Rotating the canvas before ImageView draws turns the image only; the view's bounds and
		// touch area stay unrotated.
		canvas.rotate(mAngle, getWidth() / 2, getHeight() / 2);
		super.onDraw(canvas);
	}

	public void setRotationAngle(float angle,boolean goodDirection) {
		mAngle = angle;
		// Selected becomes true when goodDirection is true, so any state-dependent drawing can
		// follow the direction.
		setSelected(goodDirection);
		invalidate();
	}

	public void changeImage(boolean wrongDirection) {
		if(wrongDirection)
			setImageResource(R.drawable.main_spinner2_pointer);
		else
			setImageResource(R.drawable.main_spinner1_pointer);
	}
	
}
