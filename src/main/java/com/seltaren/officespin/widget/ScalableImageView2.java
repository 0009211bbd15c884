/*
 * Measures itself at the full width it is offered and derives its height from the drawable's
 * aspect ratio, capped at maxHeight. It has the same press and release slide as OfficeSpinButton,
 * controlled by the same boucing attribute and using its static helpers. If measuring throws, it
 * falls back to ImageView's own measuring and records that in isMeasured.
 */
package com.seltaren.officespin.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.seltaren.officespin.R;

public class ScalableImageView2 extends ImageView{
    ////////////////////////////////////////////////////////////////////////////
    //  Members
    ////////////////////////////////////////////////////////////////////////////
	public boolean isMeasured = true;
	/**
	 * Height cap in pixels, 4000 unless changed through setMaxHeight.
	 */
	public int maxHeight = 4000;
	private boolean boucing=false;
    ////////////////////////////////////////////////////////////////////////////
    //  Constructors and Initialization
    ////////////////////////////////////////////////////////////////////////////
	public ScalableImageView2(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
        TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.officeSpinBtn);
		if(arr!=null){
			boucing = arr.getBoolean(R.styleable.officeSpinBtn_boucing, false);	
			
			arr.recycle();
		}
        init();
    }

    public ScalableImageView2(Context context, AttributeSet attrs, int defStyle) 
    {
        super(context, attrs, defStyle);
        TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.officeSpinBtn);
		if(arr!=null){
			boucing = arr.getBoolean(R.styleable.officeSpinBtn_boucing, false);
			arr.recycle();
		}
        init();
    }

    public void init() 
    {
    	
    }

    ////////////////////////////////////////////////////////////////////////////
    //  Start of Implementation
    ////////////////////////////////////////////////////////////////////////////
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
    {
    	try{
        
        Drawable d = getDrawable();

        // With no drawable there is no aspect ratio, so the view takes no space.
        if (d == null)
            setMeasuredDimension(0, 0);
        else {
            
            // The size is taken whatever the spec's mode. Example: width 1080 with a 540x300
            // drawable gives ratio 2 and height 600. A 540x3000 drawable would give 6000, capped
            // to 4000.
            int width = View.MeasureSpec.getSize(widthMeasureSpec);
            // A zero intrinsic width makes the float ratio infinite; with a positive intrinsic
            // height the int cast then saturates and the cap brings it down to maxHeight.
            float ratio = (float) width / (float) d.getIntrinsicWidth();
            int height = (int) (d.getIntrinsicHeight() * ratio);
            if(height>maxHeight)
            	height = maxHeight;
            setMeasuredDimension(width, height);

        }
    	}
    	catch(Exception ex){
    		isMeasured = false;
    		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    	}
        
    }
    /**
     * Only down and up are handled, with no click timing or sound, and the superclass result is
     * returned unchanged.
     */
    @Override
	public boolean onTouchEvent(MotionEvent event) {
    	
		switch (event.getAction()) {

		case MotionEvent.ACTION_DOWN:
          if(boucing)
            OfficeSpinButton.startBoucing(getContext(), ScalableImageView2.this);
            break;
        case MotionEvent.ACTION_UP:
             if(boucing)
            OfficeSpinButton.startFall(getContext(), ScalableImageView2.this);
             
             break;
		}

		return super.onTouchEvent(event);
	}
    
    /**
     * Stores the cap used by onMeasure instead of passing it to ImageView.
     */
    @Override
    public void setMaxHeight(int maxheight) {
    	maxHeight = maxheight;
   }
}
