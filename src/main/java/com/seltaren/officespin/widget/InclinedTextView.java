/*
 * Draws the view's text tilted 20 degrees counterclockwise around the view center, with an outline
 * behind a vertically graded fill. The outline paint is set up once at construction from the text
 * size and paint flags in effect then. onDraw strokes the text with that paint, then lets TextView
 * draw its own glyphs on the same rotated canvas, tinted by a gradient shader.
 */
package com.seltaren.officespin.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.TextView;

import com.seltaren.officespin.utils.Fonts;

public class InclinedTextView extends TextView {

	/**
	 * Outline width as a fraction of text size: a 40px text gets a 5.2px stroke.
	 */
	private static final float OUTLINE_PROPORTION = 0.13F;
	private final Paint mStrokePaint = new Paint();
	/**
	 * Height of a lowercase glyph, used to span the gradient; it stays 50 in the layout editor,
	 * where it is not measured.
	 */
	private int textHeight = 50;

	public InclinedTextView(Context context) {
		super(context);
		init();
	}

	public InclinedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public InclinedTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public void init() {
		float textSize = super.getTextSize();
		mStrokePaint.setAntiAlias(true);
		mStrokePaint.setStyle(Paint.Style.STROKE);
		mStrokePaint.setColor(Color.parseColor("#5b2a11"));
		// Set from the size at construction only; later text size changes do not reach the stroke
		// paint.
		mStrokePaint.setStrokeWidth(textSize * OUTLINE_PROPORTION);
		mStrokePaint.setTextSize(textSize);
		mStrokePaint.setFlags(super.getPaintFlags());
		if (!isInEditMode()) {
			setTypeface(Fonts.setBlackLightD(getContext()));
			mStrokePaint.setTypeface(Fonts.setBlackLightD(getContext()));
			Rect bounds = new Rect();
			getPaint().getTextBounds("a", 0, 1, bounds);
			textHeight = bounds.height();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The gradient runs across a textHeight-tall band centered vertically in the view and
		// mirrors beyond it.
		getPaint().setShader(new LinearGradient(getWidth() / 2, (getHeight() - textHeight) / 2, getWidth() / 2, (getHeight() + textHeight) / 2, Color.parseColor("#fffb00"), Color.parseColor("#e27300"), Shader.TileMode.MIRROR));
		String text = super.getText().toString();
		canvas.save();
		canvas.rotate(-20, getWidth() / 2, getHeight() / 2);
		// The stroke goes down first so the filled glyphs from super.onDraw land on top of it.
		canvas.drawText(text, (getWidth() - mStrokePaint.measureText(text)) / 2, getBaseline(), mStrokePaint);
		super.onDraw(canvas);
		canvas.restore();
	}
}
