package ru.zendavex.view;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

/**
 * Starts locked because scrollingEnabled defaults to false, and locks itself again after
 * over-scrolling at the bottom.
 */
public class LockableScrollView extends ScrollView {
    // true if we can scroll (not locked)
    // false if we cannot scroll (locked)
    private boolean scrollingEnabled;
    private boolean atBottom;
    public int width, height;

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.width = w;
        this.height = h;
    }

    public void setScrollingEnabled(boolean enabled) {
        scrollingEnabled = enabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            // Returning false on DOWN while locked means the rest of that gesture is not delivered
            // here.
            case MotionEvent.ACTION_DOWN:
                // if we can scroll pass the event to the superclass
                if (scrollingEnabled) {
                    return super.onTouchEvent(ev);
                }
                // only continue to handle the touch event if scrolling enabled
                return scrollingEnabled; // scrollingEnabled is always false at this point
            default:
                return super.onTouchEvent(ev);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Don't do anything with intercepted touch events if scrolling disabled
        if (!scrollingEnabled) {
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }
    
    /**
     * Expects at least one child. Example: child bottom 1500, height 500, scrollY 1000 gives diff
     * 0, so atBottom is set.
     */
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // Grab the last child placed in the ScrollView, we need it to determinate the bottom position.
        View view = (View) getChildAt(getChildCount() - 1);
        // Calculate the scrolldiff
        int diff = (view.getBottom() - (getHeight() + getScrollY()));
        // if diff is zero, then the bottom has been reached
        if (diff == 0) {
            atBottom = true;
        } else {
            atBottom = false;
        }
        super.onScrollChanged(l, t, oldl, oldt);
    }
    
    /**
     * Over-scrolling at the bottom locks scrolling; over-scrolling anywhere else unlocks it.
     */
    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        // if we are at bottom lock the scrolling
        scrollingEnabled = !atBottom;
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
    }

    protected LockableScrollView() {
        super(null);
    }
}
