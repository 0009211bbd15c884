/*
 * Flies a burst of coin images from a source view to a destination view inside a root view group,
 * with optional pulsing of the destination. initValues must run first, because the coin width and
 * height it records set the landing offsets and the size of every generated bitmap. startAnimation
 * turns both views' centres into root-relative pixels and derives a travel time from the distance
 * at a fixed dp speed. It then posts a self-rescheduling Runnable that launches one coin per run
 * at random intervals. Each launch reports to the listener at once, and a second delayed Runnable
 * reports when the coin arrives.
 */
package com.seltaren.officespin.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.seltaren.officespin.R;
import com.seltaren.officespin.model.CoinsAnimationModel;
import com.seltaren.officespin.utils.Constants;

import java.util.Random;

public class CoinsAnimation {
	
	/**
	 * Times are in milliseconds. MIN_NUMER and MAX_NUMER clamp the coin count, and MIN_DELAY and
	 * MAX_DELAY bound the gap between launches.
	 */
	public static final int FADE_TIME = 100, MIN_NUMER = 5, 
			MAX_NUMER = 20, MIN_DELAY = 40, MAX_DELAY = 225, PULSING_TIME = 200;
	
	public static final double SPEED = 300; //in dp/s;
	
	/**
	 * These stay 0 until initValues runs. createRandomCoin cannot build a bitmap or pick a sparkle
	 * offset with zero sizes.
	 */
	public static int coinHeight, coinWidth;
	
	public static void initValues(Context context){
		BitmapFactory.Options dimensions = new BitmapFactory.Options();
		// Only the bounds are decoded, so no pixel memory is allocated.
		dimensions.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(context.getResources(), R.drawable.animation_coin, dimensions);
		
		coinHeight = dimensions.outHeight;
		coinWidth = dimensions.outWidth;
	}
	
	
	
	
	public static void startAnimation(boolean succes, final View sourceView, final View destinationView, 
			final ViewGroup rootView,  final int number, CoinsAnimationModel.AnimationOffsetsModel offsetDetails,
			final CoinsAnimationInterface listener){
		
		final Context context = sourceView.getContext();
		
		// When succes is false nothing is animated and the listener is never called.
		if(succes){
			
			final Point finalDestOffset = scalePoint(offsetDetails.destOffset);
			final Point finalDestSpread = scalePoint(offsetDetails.destSpread);
			final Point finalSourceSpread = scalePoint(offsetDetails.sourceSpread);
			
			final boolean pulsing = offsetDetails.pulsing;
			
			// Clamps the count to 5..20, so 3 becomes 5, 50 becomes 20 and 12 stays 12.
			final int finalnumber = Math.max(Math.min(number, MAX_NUMER), MIN_NUMER);
			
			final int[] locationRoot = new int[2];
			rootView.getLocationOnScreen(locationRoot);
			
			final int[] locationSource = new int[2];
			sourceView.getLocationOnScreen(locationSource);
			final Rect rectSource = new Rect(locationSource[0], locationSource[1],
						locationSource[0] + sourceView.getWidth(), locationSource[1] + sourceView.getHeight());
			
			final int[] locationDest = new int[2];
			destinationView.getLocationOnScreen(locationDest);
			final Rect rectDest = new Rect(locationDest[0], locationDest[1],
					locationDest[0] + destinationView.getWidth(), locationDest[1] + destinationView.getHeight());
			
			
			final Handler handler = new Handler();
			
			final Random random = new Random();
			
			// Start and end points are relative to the root view. The end is shifted up and left
			// by one coin size.
			final int x1 = rectSource.left + (rectSource.right-rectSource.left)/2 - locationRoot[0];
			final int x2 = (rectDest.left + (rectDest.right-rectDest.left)/2 - locationRoot[0]) 
					- coinWidth;
			final int y1 = rectSource.top + (rectSource.bottom-rectSource.top)/2 - locationRoot[1];
			final int y2 = (rectDest.top + (rectDest.bottom-rectDest.top)/2 - locationRoot[1])
					- coinHeight;
			
			// Distance is converted to dp and divided by SPEED. For example, 900 px at density 3
			// is 300 dp, which gives 1000 ms.
			final int translateTime = (int) ((Math.sqrt(Math.pow(x1-x2, 2) + Math.pow(y1-y2, 2)) 
					/ Constants.getPixelDensity()) / SPEED * 1000);
			
			final Animation pulsingAnim = AnimationUtils.loadAnimation(context, R.anim.scale_reverse);
			pulsingAnim.setDuration(PULSING_TIME);
			pulsingAnim.setRepeatCount(1);
			pulsingAnim.setInterpolator(new LinearInterpolator());
			
			// Single-element arrays let the anonymous Runnables update shared counters.
			final int[] counter = {0};
			final int[] delay = {0};
			final int[] coinReachedCounter = {0};
			
			
			handler.postDelayed(new Runnable(){
				@Override
				public void run() {
					ImageView coinImg = new ImageView(context);
					coinImg.setImageBitmap(createRandomCoin(context));
					
					// The offset lies in [-spread, spread). Each spread must scale to at least 1
					// px, since nextInt rejects a bound of 0.
					int temp = random.nextInt(finalSourceSpread.x*2) - finalSourceSpread.x;
					int xStart = x1 + temp;			
					temp = random.nextInt(finalDestSpread.x*2) - finalDestSpread.x;
					int xEnd = (x2 + temp) + finalDestOffset.x;
					
					
					temp = random.nextInt(finalSourceSpread.y*2) - finalSourceSpread.y;
					int yStart = y1 + temp;
					temp = random.nextInt(finalDestSpread.y*2)- finalDestSpread.y;
					int yEnd = (y2 + temp) + finalDestOffset.y;
					
					
					// Each coin's flight is shortened by the previous gap, which is 0 for the
					// first coin; translateTime 1000 and a gap of 120 give 880 ms.
					int time = Math.abs(translateTime - delay[0]);
					
					AnimationSet animationSet = new AnimationSet(false); 

					Animation translateAnim = new TranslateAnimation(xStart, xEnd, yStart, yEnd);
					translateAnim.setInterpolator(new LinearInterpolator());
					translateAnim.setDuration(time);
					animationSet.addAnimation(translateAnim);
			
					Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);
					fadeIn.setDuration(FADE_TIME);
					fadeIn.setInterpolator(new LinearInterpolator());
					animationSet.addAnimation(fadeIn);
					
					Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
					fadeOut.setDuration(FADE_TIME);
					fadeOut.setInterpolator(new LinearInterpolator());
					// The fade-out ends exactly when the flight ends, so coins vanish on arrival.
					fadeOut.setStartOffset(time - FADE_TIME);
					animationSet.addAnimation(fadeOut);
					
					
					int randomAngle = random.nextInt(91);			
					Animation rotateAnim = new RotateAnimation(0.0f, (float)randomAngle);
					rotateAnim.setDuration(0);
					
					// Keeps the final, fully transparent state after the set finishes.
					animationSet.setFillAfter(true);
					
					rootView.addView(coinImg);
					coinImg.startAnimation(animationSet);	
					
					SoundEffectsClass.playCoinsSound(context, time);
					
					// The next gap lies in [40, 225) ms. It schedules the next launch and also
					// trims the next coin's flight time.
					delay[0] = random.nextInt(MAX_DELAY - MIN_DELAY) + MIN_DELAY;
					
					// This Runnable fires when the coin's flight ends. At that moment it bumps the
					// arrival count and pulses the destination.
					handler.postDelayed(new Runnable(){
						@Override
						public void run() {
							coinReachedCounter[0] += 1;
							listener.coinReached(finalnumber, coinReachedCounter[0]);
							if(pulsing){
								// Uses the gap current at arrival, which later launches may
								// already have changed.
								pulsingAnim.setDuration(delay[0]/2);
								destinationView.startAnimation(pulsingAnim);		
							}
						}
					}, time);
					
					counter[0] += 1;
					listener.coinThrown(finalnumber, counter[0]);
					// Rescheduling stops once finalnumber coins have been launched.
					if(counter[0] < finalnumber)
						handler.postDelayed(this, delay[0]);
				}			
			}, 0);
			
		}
	}
	
	
	
	/**
	 * Draws the coin rotated between 0 and 90 degrees about its centre onto a canvas twice the
	 * coin's size. In about 75 of 100 cases a sparkle is added at a random offset within plus or
	 * minus 30 percent of the coin size.
	 */
	public static Bitmap createRandomCoin(Context context){
		Bitmap coin = BitmapFactory.decodeResource(context.getResources(), R.drawable.animation_coin);
		
		Random rand = new Random();
		int randNr = rand.nextInt(100);
		
		int randomAngle = rand.nextInt(91);	
		Matrix matrix = new Matrix();
		matrix.postRotate(-randomAngle, coin.getWidth()/2, coin.getHeight()/2);
		
		Bitmap bmOverlay;
		if(randNr < 75){		
			bmOverlay = Bitmap.createBitmap(coinWidth*2, coinHeight*2, coin.getConfig());
			Canvas canvas = new Canvas(bmOverlay);
			canvas.drawBitmap(coin, matrix, null);
					
			Bitmap sparkle = BitmapFactory.decodeResource(context.getResources(), R.drawable.animation_sparkle);
			int xPos = rand.nextInt((int)(coinWidth*0.6)) - (int)(coinWidth * 0.3);
			int yPos = rand.nextInt((int)(coinHeight*0.6)) - (int)(coinHeight * 0.3);
			
			canvas.drawBitmap(sparkle, xPos, yPos, null);	
		}
		else{
			bmOverlay = Bitmap.createBitmap(coinWidth*2, coinHeight*2, coin.getConfig());
			Canvas canvas = new Canvas(bmOverlay);
			canvas.drawBitmap(coin, matrix, null);	
		}
		
		return bmOverlay;
	}
	
	
	/**
	 * Converts dp to pixels, truncating; for example, (10, 5) at density 2.75 becomes (27, 13).
	 */
	public static Point scalePoint(Point point){
		Point newPoint = new Point();
		
		newPoint.x = (int)(point.x * Constants.getPixelDensity());
		newPoint.y = (int)(point.y * Constants.getPixelDensity());
				
		return newPoint;
	}


	
	
	/**
	 * Both callbacks receive the clamped total and a running count that starts at 1.
	 */
	public static interface CoinsAnimationInterface{
		public void coinReached(int total, int current);
		public void coinThrown(int total, int current);
	};
	

}
