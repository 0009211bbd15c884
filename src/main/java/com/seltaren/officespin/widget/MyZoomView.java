/*
 * Pans and zooms its content over a map whose size comes from MapActivity, and handles every touch
 * itself instead of passing it to children. dispatchTouchEvent sends one-finger events to panning
 * and tap detection and two-finger events to pinch zoom. Both update the shared offset
 * smoothZoomX/smoothZoomY and the zoom factor, which onDraw applies to the canvas. Each change to
 * the offset passes through clampX and clampY, which also record the edge reached in scrollFlagOnX
 * and scrollFlagOnY for the listener's onScroll.
 */
package com.seltaren.officespin.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

import com.seltaren.officespin.mapScreeen.MapActivity;
import com.seltaren.officespin.utils.Constants;

public class MyZoomView extends HorizontalScrollView {

	/**
	 * Edge flags, -1 until the first clamp; afterward they hold END_LEFT, END_RIGHT or
	 * SCROLL_ON_X, and likewise for Y.
	 */
	public int scrollFlagOnX = -1;
	public int scrollFlagOnY = -1;
	public static final int END_LEFT = 0;
	public static final int END_RIGHT = 1;
	public static final int END_TOP = 2;
	public static final int END_BOTTOM = 3;
	public static final int SCROLL_ON_X = 4;
	public static final int SCROLL_ON_Y = 5;
	private static final int ELIPSED_TIME = 1000;
	/**
	 * Computed once, when the class loads, from the screen size Constants reports at that moment.
	 */
	private static final int halfWidth = Constants.getScreenWidth() / 2;

	private static final int halfHeight = Constants.getScreenHeight() / 2;

	private float touchStartX;
	private float touchStartY;
	private float touchLastX;
	private float touchLastY;
	private float zoom = 1f;
	private float currentZoom = 1f;
	private float minZoom = 1f;
	private float maxZoom = 10f;
	/**
	 * Canvas offset of the content in screen pixels, 0 or negative once clamped.
	 */
	private float smoothZoomY;
	private float smoothZoomX;
	private float oldSmoothZoomX;
	private float startd;
	/**
	 * The content point held at the screen center during a pinch, captured when the second finger
	 * goes down.
	 */
	private float zoomX;
	private float zoomY = 0;
	private float oldSmoothZoomY = 0;
	private long mCurrentTime;
	private long lastTapTime;
	private boolean scrolling;
	private boolean pinching;

	private float lastd;

	ZoomViewListener listener;

	public interface ZoomViewListener {

		public void onZooming(float zoomFactor, float xZoom, float yZoom);

		public void onZoomStarted(float zoomFactor, float xZoom, float yZoom);

		public void onZoomEnded(float zoomFactor, float xZoom, float yZoom);

		public void onItemClickListener(float x, float y);

		public void onScroll(int flagX, int flagY);
	}

	public MyZoomView(Context context) {
		super(context);
		init();
	}

	public MyZoomView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MyZoomView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public float getZoom() {
		return zoom;
	}

	public void setDefaulZoom(float val) {
		zoom = val;
	}

	public float getMaxZoom() {
		return maxZoom;
	}

	public void setMaxZoom(float maxZoom) {
		// values below 1 are ignored
		if (!(maxZoom < 1.0F)) {
			this.maxZoom = maxZoom;
		}
	}

	/**
	 * No range check here; zoomTo applies minZoom first and maxZoom last, so maxZoom wins if the
	 * two cross.
	 */
	public void setMinZoom(float value) {
		minZoom = value;
	}

	public void zoomTo(float zoom, float x, float y) {
		this.zoom = Math.max(zoom, minZoom);
		this.zoom = Math.min(this.zoom, maxZoom);
		// Puts content point (x, y) at the screen center: with x 500, zoom 2 and halfWidth 540,
		// the offset is -(1000 - 540) = -460 before clamping.
		smoothZoomX = clampX(-(x * this.zoom - halfWidth));
		smoothZoomY = clampY(-(y * this.zoom - halfHeight));
		reDraw();
	}

	public ZoomViewListener getListener() {
		return listener;
	}

	public void setListner(ZoomViewListener listener) {
		this.listener = listener;
	}

	public void init() {
		this.setWillNotDraw(false);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// A map taller than the screen forces an exact height of MAP_HEIGTH.
		if (MapActivity.MAP_HEIGTH > Constants.getScreenHeight()) {
			super.onMeasure(widthMeasureSpec,
					MeasureSpec.makeMeasureSpec(MapActivity.MAP_HEIGTH, MeasureSpec.EXACTLY));
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	public boolean dispatchTouchEvent(MotionEvent ev) {
		int poiterCount = ev.getPointerCount();
		if (poiterCount == 1) {
			processSingleTouchEvent(ev);

		} else if (poiterCount == 2) {

			processDoubleTouchEvent(ev);

		}
		// Returning true without calling super means children never receive these touches; events
		// with three or more pointers are dropped.
		return true;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return super.onInterceptTouchEvent(ev);
	}

	private boolean processSingleTouchEvent(MotionEvent ev) {
		boolean ret = true;

		float x = ev.getX();
		float y = ev.getY();
		float lx = x - touchStartX;
		float ly = y - touchStartY;

		// l is the distance from the touch start and dx/dy the step since the previous event, both
		// computed before the switch updates the fields.
		float l = (float) Math.hypot(lx, ly);
		float dx = x - touchLastX;
		float dy = y - touchLastY;
		touchLastX = x;
		touchLastY = y;

		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			touchStartX = x;
			touchStartY = y;
			touchLastX = x;
			touchLastY = y;
			lastTapTime = System.currentTimeMillis();
			break;
		case MotionEvent.ACTION_UP:

			// a short, nearly stationary touch counts as a tap
			if (l < 30.0f && System.currentTimeMillis() - lastTapTime < 300 && listener != null) {
				// Converts the touch start to content coordinates: touchStartX 300, offset -200
				// and zoom 2 give 250.
				listener.onItemClickListener((touchStartX - smoothZoomX) / zoom, (touchStartY - smoothZoomY) / zoom);
				ret = false;
			}
			break;
		case MotionEvent.ACTION_MOVE:

			// A drag moves the content by the finger's step, and clamping stops it at the map
			// edges.
			smoothZoomX += dx;
			smoothZoomX = clampX(smoothZoomX);
			smoothZoomY += dy;
			smoothZoomY = clampY(smoothZoomY);
			scrolling = true;
			reDraw();
			if (listener != null) {
				listener.onScroll(scrollFlagOnX, scrollFlagOnY);
			}

			break;
		default:
			break;
		}

		return ret;
	}

	private void processDoubleTouchEvent(MotionEvent ev) {

		int action;
		scrolling = false;
		float x0 = ev.getX(0);
		float y0 = ev.getY(0);
		float x1 = ev.getX(1);
		float y1 = ev.getY(1);
		// d is the finger spread, dd its change since the previous two-finger event and ld its
		// change since the pinch start.
		float d = (float) Math.hypot(x1 - x0, y1 - y0);
		float dd = d - lastd;
		lastd = d;
		float ld = Math.abs(d - startd);
		Math.atan2(y1 - y0, x1 - x0);

		action = ev.getAction() & MotionEvent.ACTION_MASK;
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			startd = d;

			pinching = false;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			// The second finger's first distance is where a pinch is measured from.
			startd = d;
			currentZoom = zoom;
			oldSmoothZoomX = smoothZoomX;
			oldSmoothZoomY = smoothZoomY;
			// Inverse of zoomTo's formula: offset -460, zoom 2 and half-width 540 yield 500, the
			// content x now at the screen center.
			zoomX = -((oldSmoothZoomX - Constants.getScreenWidth() / 2) / currentZoom);
			zoomY = -((oldSmoothZoomY - Constants.getScreenHeight() / 2) / currentZoom);
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// continue single-finger tracking from the pointer that stays down
			int temp = ev.getActionIndex();
			oldSmoothZoomX = smoothZoomX;
			oldSmoothZoomY = smoothZoomY;
			switch (temp) {

			case 0:

				touchStartX = x1;
				touchStartY = y1;
				touchLastX = x1;
				touchLastY = y1;
				break;
			case 1:
				touchStartX = x0;
				touchStartY = y0;
				touchLastX = x0;
				touchLastY = y0;

				break;
			default:
				break;
			}

			break;
		case MotionEvent.ACTION_MOVE:
			// A pinch begins once the spread has changed by more than 30px, then continues on
			// every move; until then control falls through to default, which keeps pinching false.
			if (pinching || ld > 30.0f) {
				pinching = true;
				// d / (d - dd) is the spread now over the spread at the previous event: a spread
				// going from 200 to 220 turns zoom 2 into 2.2.
				float tempZoom = Math.max(minZoom, zoom * d / (d - dd));
				tempZoom = Math.min(tempZoom, maxZoom);
				this.zoomTo(tempZoom, zoomX, zoomY);
				break;
			}
		default:
			pinching = false;
			break;
		}

	}

	@Override
	protected void onDraw(Canvas canvas) {
		myDrawMethod(canvas);

	}

	private void reDraw() {
		invalidate();
	}

	public Canvas myDrawMethod(Canvas canvas) {
		// The transform stays on the canvas, so children drawn after onDraw appear shifted and
		// scaled.
		if (this.getChildCount() != 0) {
			if (scrolling) {
				canvas.translate(smoothZoomX, smoothZoomY);

				canvas.scale(zoom, zoom);
			} else {
				canvas.translate(smoothZoomX, smoothZoomY);
				canvas.scale(zoom, zoom);
			}
		}
		return canvas;
	}

	// Test the horizontal edges of the content and fix smoothZoomX to respect
	// the edges.
	private float clampX(float val) {
		// The offset must lie between minVal and 0: a 2000px-wide map at zoom 1 on a 1080px screen
		// allows -920 to 0.
		float minVal = -(MapActivity.MAP_WIDTH * zoom - Constants.getScreenWidth());
		float max_val;
		if (val > 0) {
			scrollFlagOnX = END_LEFT;
			max_val = 0;
		} else if (val < minVal) {
			scrollFlagOnX = END_RIGHT;
			max_val = minVal;
		} else {
			scrollFlagOnX = SCROLL_ON_X;
			max_val = val;
		}
		return max_val;
	}

	private float clampY(float val) {
		float minVal = -(MapActivity.MAP_HEIGTH * zoom - Constants.getScreenHeight());
		// Capping at 0 pins a map shorter than the screen to the top.
		minVal = Math.min(minVal, 0);
		if (val > 0) {
			scrollFlagOnY = END_TOP;
			minVal = 0;
		} else if (val < minVal) {
			scrollFlagOnY = END_BOTTOM;
		} else {
			scrollFlagOnY = SCROLL_ON_Y;
			minVal = val;
		}
		return minVal;
	}

}
