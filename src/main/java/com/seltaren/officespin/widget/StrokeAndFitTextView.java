/*
 * Draws its text with a stroked outline under the normal fill, optionally fills with a vertical
 * gradient, and applies a font chosen by number. It shrinks the text size so the string fits on
 * one line within the available width, never above the starting size. Constructors read the font
 * styleable first, then init records the starting size and a measuring paint. onMeasure and
 * onTextChanged both run the refit. onDraw strokes the outline and then lets TextView draw the
 * fill on top.
 */
package com.seltaren.officespin.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.seltaren.officespin.R;
import com.seltaren.officespin.utils.TextViewFonts;

public class StrokeAndFitTextView extends TextView {

	/**
	 * The outline width is this fraction of the text size; for example, 40 px text gets a 4 px
	 * stroke.
	 */
	private static final float OUTLINE_PROPORTION = 0.1f;
	private static final int defaulColor = Color.BLACK;
	private final Paint mStrokePaint = new Paint();
	/**
	 * Font number passed to TextViewFonts.setFont.
	 */
	private int mFont = 100;
	/**
	 * Text size at construction, the upper limit for every refit.
	 */
	private float initTextSize;
	private boolean useGradientColor = false;
	private int gradient_start_color = defaulColor;
	private int gradient_end_color = defaulColor;
	/**
	 * Pixel height of a lowercase a in the current paint; it sets the height of the gradient band.
	 */
	private int textHeight = 50;
	/**
	 * Runs at the end of each constructor, after the attributes are read, so font and gradient
	 * settings are in place.
	 */
	public void init(Context context) {
		initTextSize = getTextSize();
		// A separate paint used only for measuring, so the refit never changes the paint that
		// draws the text.
		mTestPaint = new Paint();
		mTestPaint.set(this.getPaint());
		if (!isInEditMode()) {
			TextViewFonts.setFont(mFont, this);
			TextViewFonts.setFont(mFont, this);
			
			Rect bounds = new Rect();
			// Measured after the font is set, so the height reflects the chosen typeface.
			getPaint().getTextBounds("a", 0, 1, bounds);
			textHeight = bounds.height();
			
			if (useGradientColor) {
				Shader textShader = new LinearGradient(getWidth()/2, (getHeight()-textHeight)/2, getWidth()/2, (getHeight()+textHeight)/2, 
					gradient_start_color, gradient_end_color, Shader.TileMode.MIRROR);
				
				this.getPaint().setShader(textShader);
				
			}
		}
	}

	public StrokeAndFitTextView(Context context) {
		super(context);
		init(context);
	}

	public StrokeAndFitTextView(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray arr = context.obtainStyledAttributes(attrs,
				R.styleable.font);
		if(arr!=null){
			// Defaults are font 100 and black.
			mFont = arr.getInt(R.styleable.font_font, 100);
			strokeColor = arr.getColor(R.styleable.font_stroke_color, defaulColor);
			useGradientColor = arr.getBoolean(R.styleable.font_use_gradient, false);	
			gradient_start_color = arr.getColor(R.styleable.font_gradient_start_color, defaulColor);
			gradient_end_color = arr.getColor(R.styleable.font_gradient_end_color, defaulColor);
			arr.recycle();
		}
		init(context);
	}

	public StrokeAndFitTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray arr = context.obtainStyledAttributes(attrs,
				R.styleable.font);
		if(arr!=null){
			
			mFont = arr.getInt(R.styleable.font_font, 100);
			strokeColor = arr.getColor(R.styleable.font_stroke_color, defaulColor);
			useGradientColor = arr.getBoolean(R.styleable.font_use_gradient, false);	
			gradient_start_color = arr.getColor(R.styleable.font_gradient_start_color, defaulColor);
			gradient_end_color = arr.getColor(R.styleable.font_gradient_end_color, defaulColor);
			arr.recycle();
		}
		init(context);
	}

	/**
	 * Set only by the attribute constructors; a view built from code alone keeps 0, a fully
	 * transparent outline.
	 */
	private int strokeColor;

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// init runs before the view has a size, so the gradient is centred on the text here.
		if (useGradientColor && !isInEditMode()) {
			// Example: h 100 and textHeight 30 give a gradient from y 35 to 65; MIRROR repeats it
			// back and forth outside that band.
			getPaint().setShader(new LinearGradient(w / 2, (h - textHeight) / 2, w / 2,
					(h + textHeight) / 2, gradient_start_color, gradient_end_color,
					Shader.TileMode.MIRROR));
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (!isInEditMode()) {
			// Read on every draw, so the outline follows the size chosen by the last refit.
			final float textSize = super.getTextSize();

			final String mText = super.getText().toString();

			setupPaint();
			mStrokePaint.setColor(strokeColor);
			mStrokePaint.setStrokeWidth(textSize * OUTLINE_PROPORTION);
			mStrokePaint.setTextSize(textSize);
			// Copying the view's paint flags keeps the outline's underline, strike-through and
			// similar flags in step with the fill.
			mStrokePaint.setFlags(super.getPaintFlags());
			mStrokePaint.setTypeface(super.getTypeface());

			// The outline goes at the left padding and the baseline, then super.onDraw paints the
			// fill over it, leaving only the stroke's outer half visible.
			canvas.drawText(mText, getPaddingLeft(), getBaseline(),
					mStrokePaint);
		}

		super.onDraw(canvas);
	}

	private Paint mTestPaint;

	/* Re size the font so the specified text fits in the text box
	 * 
	 * assuming the text box is as wide as the Parent View
	 * 
	 * textSize value is based on the pixel of device and not sp
	 * 
	 * */
	private void refitText(String text, int textWidth) {
		// Search bounds in pixels; the result can't go below 2 or above 100, and is then limited
		// further by the starting size.
		float maxTextSize = 100.f;
		float minTextSize = 2.f;
		
		// Width is zero until the first layout, including while TextView's constructor sets text
		// before mTestPaint exists, so the refit is skipped then.
		if (textWidth > 0) {
			int availableWidth = textWidth - this.getPaddingLeft()
					- this.getPaddingRight();

				float textLength=mTestPaint.measureText(text);
				
				// Copies the live paint so the measurement uses the same typeface and flags as the
				// drawn text.
				mTestPaint.set(this.getPaint());
				
				// binary search for the largest size that fits
				while (maxTextSize - minTextSize > 0.5f ) {
					// Keeps minTextSize fitting and maxTextSize not fitting, halving the gap until
					// it is within 0.5 px, about 8 steps. Example: if the text is 8 px wide per
					// unit of size and 300 px are available, it settles just under 37.5.
					float _size =  (maxTextSize + minTextSize) / 2;
					
					mTestPaint.setTextSize(_size);
					textLength = mTestPaint.measureText(text);
					
						// Equal width counts as not fitting, so the chosen size is always narrower
						// than the available width.
						if (textLength >= availableWidth)
							maxTextSize = _size;
						else
							minTextSize = _size;
					
				}
				
				// never grow beyond the initial text size
				minTextSize = Math.min(minTextSize, initTextSize);
				// Applied in pixels, since the search sizes are pixel values.
				this.setTextSize(TypedValue.COMPLEX_UNIT_PX, minTextSize);
			
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The width comes from the parent's spec, not from the measured width.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int parentWidth = View.MeasureSpec.getSize(widthMeasureSpec);
	  
		// refit text
		refitText(this.getText().toString(), parentWidth);

	}

	@Override
	protected void onTextChanged(final CharSequence text, final int start,
			final int before, final int after) {
		// Uses the current width, which is zero before the first layout, so changes made then
		// aren't refitted.
		refitText(text.toString(), this.getWidth());

	}

	/**
	 * Run on every draw; makes the outline paint antialiased and stroke-only.
	 */
	private final void setupPaint() {
		mStrokePaint.setAntiAlias(true);

		mStrokePaint.setStyle(Paint.Style.STROKE);
	}

}
