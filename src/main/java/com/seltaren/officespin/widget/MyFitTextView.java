/*
 * Shrinks a TextView's text size until the text fits the width it is measured at, never going
 * above the size it was created with, and pads the text with spaces for font 0. onMeasure and
 * onTextChanged both pass the current text and a width to refitText. refitText binary-searches a
 * size on a scratch copy of the view's paint, then commits it with setTextSize.
 */
package com.seltaren.officespin.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.seltaren.officespin.R;
import com.seltaren.officespin.utils.TextViewFonts;

public class MyFitTextView extends TextView {

	private static final float OUTLINE_PROPORTION = 0.1F;

	// Text size at construction; refitting never grows beyond it
	private float initTextSize;

	private int mFont = 100;
	/**
	 * Scratch paint measured at trial sizes, so the real paint changes only once per refit.
	 */
	private Paint mTestPaint;

	public MyFitTextView(Context context) {
		super(context);
		init(context);
	}

	public MyFitTextView(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.font);

		if (array != null) {
			mFont = array.getInt(R.styleable.font_font, 100);
			array.recycle();
		}
		init(context);
	}

	public MyFitTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.font);

		if (array != null) {
			mFont = array.getInt(R.styleable.font_font, 100);

			array.recycle();
		}
		init(context);
	}

	public void init(Context context) {
		initTextSize = getTextSize();

		mTestPaint = new Paint();
		mTestPaint.set(this.getPaint());

		TextViewFonts.setFont(mFont, this);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	private void refitText(String s, int textWidth) {

		// A width of 0, as before the first layout, leaves the size alone.
		if (textWidth > 0) {
			int availableWidth = textWidth - getPaddingLeft() - getPaddingRight();
			// Text that already fits returns here, so a shrunk size is not grown back when the
			// text gets shorter.
			if (getPaint().measureText(s) <= availableWidth) {
				return;
			}

			float maxSize = 100f;
			float minSize = 2f;

			// Binary search for the largest size that fits the available width
			mTestPaint.set(this.getPaint());
			// Stops when the range is at most 0.5px, and a size whose width reaches the available
			// width becomes the new upper bound. Example: if the text measures 5px per unit of
			// size and 100px are available, minSize settles just under 20.
			while ((maxSize - minSize) > 0.5F) {
				float size = (maxSize + minSize) / 2;
				mTestPaint.setTextSize(size);
				if (mTestPaint.measureText(s) >= availableWidth) {
					maxSize = size;
				} else {
					minSize = size;
				}
			}
			minSize = Math.min(minSize, initTextSize);
			setTextSize(TypedValue.COMPLEX_UNIT_PX, minSize);
		}

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int parentWidth = View.MeasureSpec.getSize(widthMeasureSpec);
		refitText(this.getText().toString(), parentWidth);
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int before, int after) {
		// getWidth is 0 before layout, so text set then is skipped here and left to onMeasure.
		refitText(text.toString(), this.getWidth());
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		switch (mFont) {
		case 0:
			// Font 0 gets a space on each side of the text, and refitText measures those spaces
			// too.
			super.setText(" " + text + " ", type);
			break;
		default:
			super.setText(text, type);
			break;
		}
	}
}
