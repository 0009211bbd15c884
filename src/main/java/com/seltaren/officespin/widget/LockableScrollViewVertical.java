package com.seltaren.officespin.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * ScrollView that ignores scrolling gestures until unlocked, and it starts locked.
 */
public class LockableScrollViewVertical extends ScrollView {

    // true if we can scroll (not locked)
    // false if we cannot scroll (locked)
    private boolean mScrollable = false;

    public LockableScrollViewVertical(Context context) {
        super(context);
    }

    public LockableScrollViewVertical(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LockableScrollViewVertical(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setIsScrollable(boolean isScrollable) {
        this.mScrollable = isScrollable;
    }

    public boolean getIsScrollable() {
        return this.mScrollable;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While locked, a drag that starts on a child is not taken over for scrolling either.
        return mScrollable && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            // Returning false on ACTION_DOWN while locked means the rest of that gesture is not
            // delivered here, so its MOVE events never reach the default branch.
            case MotionEvent.ACTION_DOWN:
                // if we can scroll pass the event to the superclass
                if (mScrollable)
                    return super.onTouchEvent(ev);
                // only continue to handle the touch event if scrolling enabled
                return mScrollable;
            default:
                return super.onTouchEvent(ev);
        }
    }
}
