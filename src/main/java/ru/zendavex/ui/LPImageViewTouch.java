/*
 * A zoomable image view that toggles a set of overlay views on a single tap. One tap fades them
 * out over 250 ms and then hides them; the next tap shows them at once. The fading flag records
 * that the overlays are hidden, and it is passed on to lock the app's drawer while they are
 * hidden. setViews must be called before taps have any effect, because it creates both the view
 * list and the fade animation.
 */
package ru.zendavex.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import java.util.ArrayList;
import java.util.Arrays;

import ru.zendavex.app.LPApplication;

public class LPImageViewTouch extends ImageViewTouch {

    /**
     * This is true from the start of a fade-out until the next fade-in.
     */
    private boolean fading = false;
    private AlphaAnimation fadeAnimation;
    private ArrayList<View> views;

    public LPImageViewTouch(Context context) {
        super(context, null);
    }

    public LPImageViewTouch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LPImageViewTouch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setViews(View... v) {
        // The list is replaced, and fading is reset to false even if the old overlays are still
        // hidden.
        views = new ArrayList<>(Arrays.asList(v));

        fading = false;
        // One animation object is shared by all views, and its end callback hides every view in
        // the list, not only the ones that were animated.
        fadeAnimation = new AlphaAnimation(1.0f, 0.0f);
        fadeAnimation.setDuration(250);
        fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                try {
                    if (views == null) return;

                    for (View view : views) {
                        if(view != null) {
                            // An AlphaAnimation without fillAfter restores full opacity when it
                            // ends, so alpha and visibility are set here to keep the views hidden.
                            view.setAlpha(0.0f);
                            view.setVisibility(View.GONE);
                        }
                    }
                } catch (Exception e) {
                    Log.e(LPImageViewTouch.class.getSimpleName(), "", e);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    public ArrayList<View> getViews() {
        return views;
    }

    /*
     * Hide all top UI elements
     */
    private void fadeOutViews() {
        if (views == null) return;

        fading = true;

        for (View view : views) {
            // Only visible views are faded, and they are disabled first so that they cannot be
            // tapped while fading out.
            if(view != null && view.getVisibility() == View.VISIBLE) {
                view.setEnabled(false);
                view.startAnimation(fadeAnimation);
            }
        }
    }

    /*
     * Show all top UI elements
     */
    private void fadeInViews() {
        if (views == null) return;

        fading = false;

        for (View view : views) {
            if(view != null) {
                view.setEnabled(true);
                // clearAnimation stops a fade that is still running before full opacity and
                // visibility are restored.
                view.clearAnimation();
                view.setAlpha(1.0f);
                view.setVisibility(View.VISIBLE);
            }
        }
    }

    // The zoom library keeps these two protected; PhotoPagerAdapter sets them from outside.
    @Override
    public void setMinScale(float value) {
        super.setMinScale(value);
    }

    @Override
    public void setMaxScale(float value) {
        super.setMaxScale(value);
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event) {
        try {
            // fading flips inside the fade call before setDrawerLocked reads it, so the drawer is
            // locked while the overlays are hidden. If views is null, nothing flips.
            if (fading) fadeInViews();
            else fadeOutViews();

            LPApplication.getInstance().setDrawerLocked(UserHomeActivity.getInstance(), fading);
        } catch (Exception e) {
            Log.e(LPImageViewTouch.class.getSimpleName(), "", e);
        }

        // Every confirmed single tap is reported as handled.
        return true;
    }
}
