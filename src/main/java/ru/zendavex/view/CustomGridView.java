package ru.zendavex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

public class CustomGridView extends GridView {

    private boolean scrollingEnabled = true;
    private LockableScrollView globalScroll;
    private boolean atTop = true;

    public CustomGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setScrollingEnabled(boolean enabled) {
        scrollingEnabled = enabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // swallow ACTION_DOWN while scrolling is disabled
        if ((ev.getAction() == MotionEvent.ACTION_DOWN) && (!scrollingEnabled)) {
            // Returns false, so the grid does not receive the rest of this gesture.
            return scrollingEnabled;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // record whether the grid is scrolled to its very top
        if (scrollingEnabled) {
            View firstRow = getChildAt(0);
            if (firstRow != null) {
                // getHeight() cancels out, so this tests firstRow.getTop() + getScrollY() == 0.
                // For example, a top of -40 with scrollY 40 counts as at the top.
                if (firstRow.getTop() + getHeight() + getScrollY() == getHeight()) {
                    atTop = true;
                } else {
                    atTop = false;
                }
            } else { // no children: treat as being at the top
                atTop = true;
            }
            super.onScrollChanged(l, t, oldl, oldt);
        }
    }

    // parent scroll view that takes over scrolling once the grid is at its top
    public void setGlobalScroll(LockableScrollView globalScroll) {
        this.globalScroll = globalScroll;
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        // when at the top, let the parent scroll view scroll again
        if (atTop && globalScroll != null) {
            globalScroll.setScrollingEnabled(true);
        }
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
    }
}
