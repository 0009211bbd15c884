/*
 * Zooms the first child between 1x and 2x with a pinch and reports scroll range, offset and extent
 * adjusted for that zoom. Every touch goes first to FrameLayout and then to a
 * ScaleGestureDetector. Its listener multiplies the shared mScaleFactor and clamps it. It then
 * resizes the child to its size at the first pinch times that factor. The compute methods read the
 * same factor, plus the child's pivot, so the scroll indicators follow the zoom.
 */
package com.seltaren.officespin.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;

public class PinchZoomScrollView extends FrameLayout {

	/**
	 * Zoom is clamped to the range 1.0 to 2.0, so the content can never shrink below its first
	 * measured size.
	 */
	private static final float MIN_ZOOM_AMOUNT = 1.0f;
	private static final float MAX_ZOOM_AMOUNT = 2.0f;

	private ScaleGestureDetector mScaleDetector;
	/**
	 * Current zoom, shared by the scale listener, which writes it, and the scroll compute methods,
	 * which read it.
	 */
	private float mScaleFactor = 1.f;

	public PinchZoomScrollView(Context context) {
		super(context);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleListener(
				this));
	}

	public PinchZoomScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleListener(
				this));
	}

	public PinchZoomScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleListener(
				this));
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Let the ScaleGestureDetector inspect all events.
		super.onTouchEvent(ev);
		mScaleDetector.onTouchEvent(ev);
		// Returning true unconditionally claims the gesture, so the detector keeps receiving the
		// move and up events of a pinch.
		return true;
	}

	/**
	 * With no child the range is just the inner height; otherwise the frame's own range is used
	 * unscaled, unlike the horizontal case.
	 */
	@Override
	protected int computeVerticalScrollRange() {
		final int count = getChildCount();
		final int contentHeight = getHeight() - getPaddingBottom()
				- getPaddingTop();
		if (count == 0) {
			return contentHeight;
		}

		int scrollRange = super.computeVerticalScrollRange();

		return scrollRange;
	}

	/**
	 * Shifts the offset by the vertical minimum, which is zero or negative, so zoomed content
	 * reports a larger offset.
	 */
	@Override
	protected int computeVerticalScrollOffset() {
		return Math.max(0, super.computeVerticalScrollOffset())
				- getScrollVerticalMin();
	}

	/**
	 * Range is the child's right edge, stretched by how far scrollX lies outside 0 to
	 * overscrollRight, then scaled and shifted. Example: right 800 and content width 600 give
	 * overscrollRight 200. scrollX 250 adds 50, giving 850. At scale 1.5 with pivotX 400 the
	 * minimum is -200, so the result is 1075.
	 */
	@Override
	protected int computeHorizontalScrollRange() {
		final int count = getChildCount();
		final int contentWidth = getWidth() - getPaddingLeft()
				- getPaddingRight();
		if (count == 0) {
			return contentWidth;
		}

		int scrollRange = getChildAt(0).getRight();
		final int scrollX = getScrollX();
		final int overscrollRight = Math.max(0, scrollRange - contentWidth);
		if (scrollX < 0) {
			scrollRange -= scrollX;
		} else if (scrollX > overscrollRight) {
			scrollRange += scrollX - overscrollRight;
		}

		return (int) (scrollRange * mScaleFactor + getScrollHorizontalMin());
	}

	@Override
	protected int computeHorizontalScrollOffset() {
		return Math.max(0, super.computeHorizontalScrollOffset())
				- getScrollHorizontalMin();
	}

	/**
	 * Adding the negative minimum shrinks the extent as zoom grows, so the indicator thumb gets
	 * smaller.
	 */
	@Override
	protected int computeVerticalScrollExtent() {
		return getHeight() + getScrollVerticalMin();
	}

	@Override
	protected int computeHorizontalScrollExtent() {
		return getWidth() + getScrollHorizontalMin();
	}

	/**
	 * The minimum is (1 - scale) times the child's pivot. For example, scale 2 and pivotX 300 give
	 * -300. With the scale never below 1, a non-negative pivot gives zero or less.
	 */
	private int getScrollHorizontalMin() {
		int min = 0;
		if (getChildCount() >= 1) {
			View column = getChildAt(0);
			// Multiply by 1-scaleFactor because pivotX will be the center of
			// scaling, but
			// we want 0 pivot for this to work.
			min = (int) ((1 - mScaleFactor) * column.getPivotX());

		}
		return min;
	}

	private int getScrollVerticalMin() {
		int min = 0;
		if (getChildCount() >= 1) {
			View column = getChildAt(0);
			// Multiply by 1-scaleFactor because pivotY will be the center of
			// scaling, but
			// we want 0 pivot for this to work.
			min = (int) ((1 - mScaleFactor) * column.getPivotY());

		}
		return min;
	}

	/**
	 * How far the scaled child overhangs the padded area, plus the vertical minimum, floored at 0.
	 * Example: height 1000 at scale 1.5 is 1500. With an 800 inner height and pivot 500 (minimum
	 * -250) the range is 450.
	 */
	private int getScrollVerticalRange() {
		int range = 0;

		if (getChildCount() > 0) {
			View child = getChildAt(0);

			range = (int) Math.max(0, child.getHeight() * mScaleFactor
					- (getHeight() - getPaddingBottom() - getPaddingTop())
					+ getScrollVerticalMin());
		}
		return range;
	}

	/**
	 * Same computation as the vertical range, using widths and left and right padding.
	 */
	private int getScrollHorizontalRange() {
		int range = 0;

		if (getChildCount() > 0) {
			View child = getChildAt(0);

			range = (int) Math.max(0, child.getWidth() * mScaleFactor
					- (getWidth() - getPaddingRight() - getPaddingLeft())
					+ getScrollHorizontalMin());
		}
		return range;
	}

	/**
	 * Cleared on the first onScale so the child's size is captured once. Later zooms then scale
	 * that original size instead of compounding on the enlarged one.
	 */
	private boolean shownForTheFirstTime = true;
	private float refChildWidth;
	private float refChildHeight;
	private float referenceTextSize;

	private class ScaleListener extends
			ScaleGestureDetector.SimpleOnScaleGestureListener {
		/**
		 * The detector holds the listener for the view's lifetime; the container is reached
		 * through this reference on each scale event.
		 */
		private WeakReference<PinchZoomScrollView> containerRef;

		public ScaleListener(PinchZoomScrollView container) {
			containerRef = new WeakReference<PinchZoomScrollView>(container);
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {

			// getScaleFactor is the ratio since the previous scale event, so multiplying
			// accumulates the total zoom across the gesture.
			mScaleFactor *= detector.getScaleFactor();

			// Don't let the object get too small or too large.
			mScaleFactor = Math.max(MIN_ZOOM_AMOUNT,
					Math.min(mScaleFactor, MAX_ZOOM_AMOUNT));

			// Requires a child at index 0; the first call also records that child's current size
			// as the zoom reference.
			View content = containerRef.get().getChildAt(0);
			if (shownForTheFirstTime) {
				shownForTheFirstTime = false;
				refChildWidth = content.getWidth();
				refChildHeight = content.getHeight();
			}
			// FrameLayout.LayoutParams sized from the reference; for example, a 600x400 reference
			// at 1.25 becomes 750x500.
			LayoutParams params = new LayoutParams(
					Math.round(mScaleFactor * refChildWidth),
					Math.round(mScaleFactor * refChildHeight));
			content.setLayoutParams(params);
			System.out.println("this.width="+containerRef.get().getWidth());
		    System.out.println("content.width="+Math.round(mScaleFactor * refChildWidth));
			
			content.invalidate();
			content.requestLayout();
			// Applies the new params through the parent as well, then invalidates and relayouts
			// the container so the scroll methods see the new size.
			containerRef.get().updateViewLayout(content, params);
			containerRef.get().invalidate();
			containerRef.get().requestLayout();
			return true;

		}

	}

}
