/*
 * Checks the custom views under Robolectric. The layOut helper measures a view to an exact width
 * and height and places it at the origin, as a parent would. The tests cover weighted child
 * sizing, text and outline drawing, the layout size kept after surfaceCreated, and touch
 * interception of a scroll view.
 */
package com.seltaren.officespin.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The custom views' own layout, text, outline, size and touch rules. */
@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {

	private final Context context = RuntimeEnvironment.getApplication();

	private static void layOut(View view, int width, int height) {
		view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		view.layout(0, 0, width, height);
	}

	@Test
	public void aWeightedChildHasItsShareOfTheParentFromTheFirstMeasure() {
		MyWeightedRelativeLayout parent = new MyWeightedRelativeLayout(context);
		View child = new View(context);
		// The negative sizes are read as weights. The expected 200 by 200 matches 5000/10000 of
		// the 400 width and 2500/10000 of the 800 height, right after the first measure.
		parent.addView(child, new RelativeLayout.LayoutParams(-5000, -2500));
		layOut(parent, 400, 800);

		assertEquals(200, child.getMeasuredWidth());
		assertEquals(200, child.getMeasuredHeight());
	}

	@Test
	public void strokeTextKeepsItsLayoutTextAndOutlinesItWhereTheFillStands() {
		AttributeSet attrs = Robolectric.buildAttributeSet()
				.addAttribute(android.R.attr.text, "Go").build();
		StrokeTextView label = new StrokeTextView(context, attrs);
		assertEquals("Go", label.getText().toString());

		label.setPadding(30, 0, 0, 0);
		layOut(label, 300, 100);
		// A one-element array lets the anonymous Canvas record x. It stays NaN if no stroke-style
		// text is drawn, and NaN fails the assertion below.
		final float[] outlineX = { Float.NaN };
		label.draw(new Canvas(Bitmap.createBitmap(300, 100, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				if (paint.getStyle() == Paint.Style.STROKE) {
					outlineX[0] = x;
				}
				super.drawText(text, x, y, paint);
			}
		});
		// With a left padding of 30 the fill text starts at x 30, so the outline must be drawn
		// there too, within half a pixel.
		assertEquals(30, outlineX[0], 0.5);
	}

	@Test
	public void aReplayBuiltWithoutASizeKeepsItsLayoutSize() {
		CameraReplay replay = new CameraReplay(context);
		new FrameLayout(context).addView(replay, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// The replay is never attached to a window, so no surface is created for it and
		// surfaceCreated is called directly.
		replay.surfaceCreated(replay.getHolder());

		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, replay.getLayoutParams().width);
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, replay.getLayoutParams().height);
	}

	@Test
	public void aLockedScrollViewDoesNotTakeADragFromItsChild() {
		LockableScrollViewVertical scroll = new LockableScrollViewVertical(context);
		View tall = new View(context);
		// A 2000-tall child in a 100-tall viewport gives the scroll view room to scroll.
		tall.setMinimumHeight(2000);
		scroll.addView(tall);
		layOut(scroll, 100, 100);
		long now = SystemClock.uptimeMillis();
		// No lock is set by the test, so the view is expected to be locked from construction. The
		// down at y 90 starts a gesture, and the move to y 10 is an 80-pixel upward drag that an
		// unlocked ScrollView would take.
		scroll.onInterceptTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 90, 0));

		assertFalse(scroll.onInterceptTouchEvent(
				MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 50, 10, 0)));
	}
}
