package com.seltaren.officespin.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class MyWeightedRelativeLayout extends RelativeLayout {

	public MyWeightedRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MyWeightedRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyWeightedRelativeLayout(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The params are rewritten before super measures the children, so the first pass already
		// uses the pixel sizes. Once rewritten, the sizes are positive and are not recomputed if
		// the parent size changes.
		int heightPixels = MeasureSpec.getSize(heightMeasureSpec);
		int widthPixels = MeasureSpec.getSize(widthMeasureSpec);

		int temp = this.getChildCount();

		for (int i = 0; i < temp; i++) {
			View child = this.getChildAt(i);
			LayoutParams params = (LayoutParams) child.getLayoutParams();
			int height = params.height;
			int width = params.width;

			// sizes below -100 encode a fraction of the parent: abs(size) / 10000
			if (height < -100) {
				float ratio = this.getPercentage(height);
				// For example, a height of -2500 on an 800px parent gives 0.25, so 200px. The
				// result is capped at the parent size.
				int newHeight = (int) (heightPixels * ratio);
				newHeight = Math.min(newHeight, heightPixels);
				params.height = newHeight;
			}
			if (width < -100) {
				float ratio = this.getPercentage(width);
				int newWidth = (int) (widthPixels * ratio);
				newWidth = Math.min(newWidth, widthPixels);
				params.width = newWidth;
			}
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * @param i
	 *            a number < -100
	 * @return the fraction abs(i) / 10000
	 */
	public float getPercentage(int i) {
		return ((float) i * -1) / 10000;
	}
}
