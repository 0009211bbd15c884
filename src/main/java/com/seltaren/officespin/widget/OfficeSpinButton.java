/*
 * Slides the view down on press and back up on release or cancel, but only when the boucing
 * attribute is set. A press shorter than 200 ms also plays the click sound. Each touch event is
 * timed and animated here and then always handed to ImageView's own handling, so click listeners
 * keep working. The two static animation helpers are public and also used by ScalableImageView2,
 * so any change to them affects both widgets.
 */
package com.seltaren.officespin.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.seltaren.officespin.R;
import com.seltaren.officespin.engine.SoundEffectsClass;

import java.util.Calendar;

public class OfficeSpinButton extends ImageView {

	/**
	 * Threshold in milliseconds between press and release below which the touch counts as a click
	 * and plays the sound.
	 */
	private static final int MAX_CLICK_DURATION = 200;
	/**
	 * Written on ACTION_DOWN and read on the following ACTION_UP, so it only holds a meaningful
	 * value during a press.
	 */
	private long startClickTime;
	private boolean boucing=false;
	
	/**
	 * The code-only constructor leaves boucing false and skips init, so a button built this way
	 * never animates.
	 */
	public OfficeSpinButton(Context context) {
		super(context);
	}

	/**
	 * Reads the boucing flag from the officeSpinBtn styleable and recycles the array before init
	 * runs.
	 */
	public OfficeSpinButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray arr = context.obtainStyledAttributes(attrs,
				R.styleable.officeSpinBtn);
		if(arr!=null){
			// It defaults to false, so the button stays still unless the attribute is set.
			boucing = arr.getBoolean(R.styleable.officeSpinBtn_boucing, false);
			arr.recycle();
		}
		init();
	}

	public OfficeSpinButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray arr = context.obtainStyledAttributes(attrs,
				R.styleable.officeSpinBtn);
		if(arr!=null){
			boucing = arr.getBoolean(R.styleable.officeSpinBtn_boucing, false);
			arr.recycle();
		}
		init();
	}

	public void init() {
	}
	
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {

		case MotionEvent.ACTION_DOWN:
            startClickTime = Calendar.getInstance().getTimeInMillis();
            if(boucing)
            startBoucing(getContext(), OfficeSpinButton.this);
            break;
        case MotionEvent.ACTION_UP:
             // For example, a press at 1000 ms and a release at 1150 ms gives 150, which is under
             // 200 and plays the sound; a release at 1250 gives 250 and stays silent.
             long clickDuration = Calendar.getInstance().getTimeInMillis() - startClickTime;
             if(boucing)
            startFall(getContext(), OfficeSpinButton.this);
             if(clickDuration < MAX_CLICK_DURATION) {
                     SoundEffectsClass.playClickSound(getContext());
             }
             
             break;
        case MotionEvent.ACTION_CANCEL:
             // A parent that takes the gesture over cancels it: the button comes back up.
             if(boucing)
            startFall(getContext(), OfficeSpinButton.this);
             break;
		}

		// Returning the superclass result keeps ImageView's press state and click callbacks,
		// whatever the branches above did.
		return super.onTouchEvent(event);
	}
	
	/**
	 * Moves the view down from 0 to the boucing_distance dimension. setFillAfter keeps it at that
	 * offset after the animation ends, until startFall replaces it.
	 */
	public static void startBoucing(Context context, View view) {
		Animation an = new TranslateAnimation(0, 0, 0, context
				.getResources().getDimension(R.dimen.boucing_distance));
		an.setFillAfter(true);
		view.startAnimation(an);
	}

	/**
	 * Plays the reverse translation, from boucing_distance back to 0, and keeps the view at rest
	 * afterwards. Starting it replaces any running press animation on the same view.
	 */
	public static void startFall(Context context, View view) {
		Animation an = new TranslateAnimation(0, 0, context
				.getResources().getDimension(R.dimen.boucing_distance), 0);
		an.setFillAfter(true);
		view.startAnimation(an);
	}
}
