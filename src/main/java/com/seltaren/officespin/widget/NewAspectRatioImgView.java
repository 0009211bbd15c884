/*
 * Takes the view's height from the height spec, capped at maxHeight, and sets the width so the
 * drawable keeps its aspect ratio; the width spec is not consulted. Any exception during this
 * falls back to ImageView's own measuring.
 */
package com.seltaren.officespin.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class NewAspectRatioImgView extends ImageView {

	public int maxHeight = 4000;

	public NewAspectRatioImgView(Context context) {
		super(context);
	}
	public NewAspectRatioImgView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public NewAspectRatioImgView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		try {
			Drawable d = getDrawable();

			if (d == null) {
				// Without a drawable the view measures 0 by 0.
				setMeasuredDimension(0, 0);
			} else {
				int height = View.MeasureSpec.getSize(heightMeasureSpec);
				if (height > maxHeight)
					height = maxHeight;
				// scale the width by the same factor the drawable height is scaled
				float myRatio = (float) d.getIntrinsicHeight() / (float) (height);
				d.getIntrinsicWidth();
				int width = (int) (d.getIntrinsicWidth() / myRatio);
				setMeasuredDimension(width, height);
			}
		} catch (Exception e) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}


}
