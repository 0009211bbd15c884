/*
 * Rotates and shifts a TextView's drawing by amounts read from the inclinedText XML attributes,
 * and applies a font chosen by number through TextViewFonts. The constructors read the attributes,
 * and init applies the font except in the layout editor. onDraw wraps TextView's drawing in a
 * rotation about the view center followed by a translation, restoring the canvas afterward.
 */
package com.seltaren.officespin.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

import com.seltaren.officespin.R;
import com.seltaren.officespin.utils.TextViewFonts;

public class InclinedTextView2 extends TextView {

    /**
     * Rotation in degrees, positive turning clockwise on screen, as Canvas.rotate takes it.
     */
    float angle = 0;
    /**
     * Font number for TextViewFonts; the one-argument constructor keeps 100, while the attribute
     * constructors use 0 when the attribute is absent.
     */
    private int mFont = 100;
    private float translateOnX = 0;
    private float translateOnY = 0;
    /**
     * When true, the translations are fractions of the view size instead of pixels.
     */
    private boolean inPercantage = false;
    private boolean resize = false;
    private boolean stopReDraw = false;

    public InclinedTextView2(Context context) {
        super(context);
        this.init();
    }

    public InclinedTextView2(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.inclinedText);

        if (array != null) {
            angle = array.getFloat(R.styleable.inclinedText_angle, 0);
            mFont = array.getInt(R.styleable.inclinedText_font_style, 0);
            translateOnX = array.getFloat(R.styleable.inclinedText_translateOnX, 0);
            translateOnY = array.getFloat(R.styleable.inclinedText_translateOnY, 0);
            inPercantage = array.getBoolean(R.styleable.inclinedText_inPercentage, false);
            resize = array.getBoolean(R.styleable.inclinedText_resize, false);
            array.recycle();
        }
        this.init();
    }

    public InclinedTextView2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.inclinedText);

        if (array != null) {
            angle = array.getFloat(R.styleable.inclinedText_angle, 0);
            mFont = array.getInt(R.styleable.inclinedText_font_style, 0);
            translateOnX = array.getFloat(R.styleable.inclinedText_translateOnX, 0);
            translateOnY = array.getFloat(R.styleable.inclinedText_translateOnY, 0);
            inPercantage = array.getBoolean(R.styleable.inclinedText_inPercentage, false);
            resize = array.getBoolean(R.styleable.inclinedText_resize, false);
            array.recycle();
        }
        this.init();
    }


    public void init() {
        if (!isInEditMode()) {
            TextViewFonts.setFont(mFont, this);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        // Rotation comes first, so the translation below moves along the tilted axes.
        canvas.rotate(angle, getWidth() / 2, getHeight() / 2);
        if (inPercantage) {
            float temp = this.getTextSize();
            if (translateOnX > 0) {
                temp = -temp;
            }

            // Example: in a 200x100 view with translateOnX 0.1, translateOnY 0.2 and 30px text,
            // the shift is (100*0.2, 200*0.1 - 30) = (20, -10); with translateOnX at or below 0
            // the text size is added instead of subtracted.
            canvas.translate(getHeight() * translateOnY, (getWidth() * translateOnX) + temp);
        } else {
            canvas.translate(translateOnX, translateOnY);
        }
        super.onDraw(canvas);
        canvas.restore();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
