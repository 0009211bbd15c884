/*
 * Draws its text with a stroked outline under the normal fill, optionally fills with a vertical
 * gradient, and applies a font chosen by number. Font number 0 also surrounds the text with a
 * space on each side. Constructors read the font styleable, then init marks the font as read and
 * sets the current text again, so that padding applies to text set from the layout. onDraw places
 * the outline at the first line's position and lets TextView draw the fill over it.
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
import android.view.Gravity;
import android.widget.TextView;

import com.seltaren.officespin.R;
import com.seltaren.officespin.utils.TextViewFonts;

public class StrokeTextView extends TextView {

	private static final float OUTLINE_PROPORTION = 0.1f;
	private static final int defaulColor = Color.BLACK;
	/**
	 * Chooses the typeface through TextViewFonts, and whether setText pads the text with spaces.
	 */
	private int mFont = 100;
	private final Paint mStrokePaint = new Paint();
	private boolean useGradientColor = false;
	private int gradient_start_color = defaulColor;
	private int gradient_end_color = defaulColor;
	/**
	 * Set only by the attribute constructors; a view built from code alone keeps 0, a fully
	 * transparent outline.
	 */
	private int strokeColor;
	/**
	 * Pixel height of a lowercase a, used for the gradient band.
	 */
	private int textHeight=50;
	/**
	 * False while TextView's constructor sets the layout's text, before mFont is read; init sets
	 * the text again once it is.
	 */
	private boolean fontRead;
	
	public StrokeTextView(Context context) {
		super(context);
		init(context);
	}

	public StrokeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);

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

	public StrokeTextView(Context context, AttributeSet attrs, int defStyle) {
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
	 * Example: with font 0 and layout text "Go", the text is first stored unpadded during
	 * TextView's constructor; setting it here turns it into " Go ".
	 */
	public void init(Context context) {
		fontRead = true;
		setText(getText());
		if (!isInEditMode()) {
			TextViewFonts.setFont(mFont, this);
			Rect bounds = new Rect();
			// Measured after the font is set, so the band matches the chosen typeface.
			getPaint().getTextBounds("a", 0, 1, bounds);
			textHeight = bounds.height();
			
			if (useGradientColor) {
					Shader textShader = new LinearGradient(getWidth()/2, (getHeight()-textHeight)/2, getWidth()/2, (getHeight()+textHeight)/2, 
							gradient_start_color, gradient_end_color, Shader.TileMode.MIRROR);
				
				this.getPaint().setShader(textShader);
				
			}
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// init runs before the view has a size, so the gradient is centred on the text here.
		if (useGradientColor && !isInEditMode()) {
			getPaint().setShader(new LinearGradient(w / 2, (h - textHeight) / 2, w / 2,
					(h + textHeight) / 2, gradient_start_color, gradient_end_color,
					Shader.TileMode.MIRROR));
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (!isInEditMode()) {
			final float textSize = super.getTextSize();

			final String mText = super.getText().toString();

			setupPaint();
			mStrokePaint.setColor(strokeColor);
			// The outline is a tenth of the text size wide; for example, 30 px text gets a 3 px
			// stroke.
			mStrokePaint.setStrokeWidth(textSize * OUTLINE_PROPORTION);
			mStrokePaint.setTextSize(textSize);
			mStrokePaint.setFlags(super.getPaintFlags());
			mStrokePaint.setTypeface(super.getTypeface());
			// Both branches draw the outline where the layout places the text's first line, so it
			// follows the gravity and the padding as the fill does.
			switch(this.getGravity())
			{
			case Gravity.CENTER:
			case Gravity.CENTER_HORIZONTAL:
				// The whole string is drawn on the first line's baseline, so the outline lines up
				// with the fill for single-line text.
				canvas.drawText(mText, getCompoundPaddingLeft() + getLayout().getLineLeft(0), getBaseline(),
						mStrokePaint);
				break;
				default:
					canvas.drawText(mText, getCompoundPaddingLeft() + getLayout().getLineLeft(0), getBaseline(),
							mStrokePaint);
				
			}
		}

		super.onDraw(canvas);
	}


	private final void setupPaint() {
		mStrokePaint.setAntiAlias(true);

		mStrokePaint.setStyle(Paint.Style.STROKE);
	}

	/**
	 * TextView's single-argument setText passes through this overload, so the padding rule covers
	 * every text change.
	 */
	@Override
	  public void setText(CharSequence text, BufferType type) {
	      
	    // During TextView's constructor this class's field initializers haven't run, so mFont
	    // reads 0; treating that state as 100 keeps the text from being padded before the real
	    // font number is known.
	    switch (fontRead ? this.mFont : 100) {
		case 0:
			super.setText(" " + text + " ", type);
			break;
		default:
			super.setText(text, type);

		}

	  }
}
