package ru.zendavex.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

/**
 * Pager of the full-screen photo screens. A zoomed photo keeps the horizontal drag until it
 * reaches its edge; only then does the pager turn the page.
 */
public class LPViewPager extends ViewPager {

    public LPViewPager(Context context) {
        super(context);
    }

    public LPViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        if (v instanceof ImageViewTouch) {
            return ((ImageViewTouch) v).canScroll(dx);
        }
        return super.canScroll(v, checkV, dx, x, y);
    }
}
