/*
 * List row that can be dragged leftwards by touch and settles either back in place or held one row
 * height off to the left. onTouchEvent follows a gesture inside the row's on-screen bounds, found
 * by summing offsets up the view tree; a leftward drag past flingThreshold starts swiping, and
 * releasing more than half a row height left marks the row dismissed. settle then animates the
 * row, and a delayed runnable writes the final margins and resets the flags. While dismissed, a
 * tap inside the row calls settle with restore and dismiss, which slides it back, collapses its
 * height and reports position to DismissListener.
 */
package ru.zendavex.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.gamemeet.datingapp.best.date.R;

import ru.zendavex.app.LPApplication;

public class FlingListItemView extends RelativeLayout {
    /**
     * Both distances are read once from resources, in pixels, when the class loads.
     */
    private static float flingThreshold = LPApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.fling_treshold);
    private static float rowHeight = LPApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.user_list_row_height);
    /**
     * True while a settle animation runs; touch handling is suspended meanwhile.
     */
    public boolean animating;
    private Context context;
    /**
     * Touch-down point in raw coordinates; NaN means no gesture is tracked.
     */
    private float downX;
    private float downY;
    public boolean dismissed;
    private DismissListener dismissListener;
    /**
     * Armed by a down inside a dismissed row; the next up inside it restores the row.
     */
    private boolean clickPending;
    /**
     * Position reported to DismissListener; -1 until assigned.
     */
    public int position;
    public boolean swiping;
    private float swipeOffset;

    public FlingListItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // 0/0 evaluates to NaN, the "no touch down yet" marker checked in the move branch.
        this.downX = (0.0F / 0.0F);
        this.downY = (0.0F / 0.0F);
        this.swiping = false;
        this.animating = false;
        this.dismissed = false;
        this.position = -1;
        this.clickPending = false;
        this.context = context;
        initialize();
    }

    public boolean onTouchEvent(MotionEvent event) {
        // During animation the event is consumed only if a swipe is in progress.
        if (this.animating) return swiping;
        boolean result = false;

        // Row bounds obtained by summing offsets up to the root view, to be compared with raw
        // event coordinates.
        int translation_x = getLeftOffset(this);
        int translation_y = getTopOffset(this);
        int translation_x_max = translation_x + getWidth();
        int translation_y_max = translation_y + getHeight();


        // Events must lie inside the row horizontally; vertically they may leave it once swiping
        // has begun.
        if ((!dismissed) && (event.getRawX() > translation_x) && (event.getRawX() < translation_x_max)
                && ((swiping) || ((event.getRawY() > translation_y) && (event.getRawY() < translation_y_max)))) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ((View) null).getLayoutParams();
            switch (event.getAction()) {
            // Action 0 is ACTION_DOWN and 2 is ACTION_MOVE; every other action, such as up or
            // cancel, takes the default branch.
            case 0:
                this.downX = event.getRawX();
                this.downY = event.getRawY();
                break;
            default:
                // Releasing more than half a row height left of the down point dismisses; with 80
                // px rows, a 41 px drag does.
                if (this.downX - event.getRawX() > rowHeight / 2.0F) {
                    this.dismissed = true;
                }
                settle(null, false, false, false);
                break;
            case 2:
                if ((!Float.isNaN(this.downX)) && (event.getRawX() < this.downX)
                        && ((swiping) || (this.downX - event.getRawX() > flingThreshold))) {
                    result = true;
                    if (!swiping) {
                        // On the first qualifying move the origin is moved to one pixel right of
                        // the finger, so the row starts at a 1 px offset instead of jumping by the
                        // threshold.
                        this.downX = (event.getRawX() + 1.0F);
                    }
                    this.swipeOffset = (this.downX - event.getRawX());
                    // Shifting both margins by the offset moves the row left without changing its
                    // width.
                    params.rightMargin = ((int) this.swipeOffset);
                    params.leftMargin = (-1 * (int) this.swipeOffset);

                    ((View) null).setLayoutParams(params);
                } else {
                    result = swiping;
                }
                break;
            }
        }
        // A dismissed row stays in swiping state, which FlingTouchInterceptView checks when
        // routing events.
        swiping = ((result) || (dismissed)) ? true : false;

        if (dismissed) {
            // For a dismissed row, a down inside arms clickPending and a following up inside
            // restores the row; any event outside disarms it.
            if ((event.getRawX() > translation_x) && (event.getRawX() < translation_x_max)
                    && (event.getRawY() > translation_y) && (event.getRawY() < translation_y_max)) {
                if ((event.getAction() == 0) && (!this.clickPending))
                    this.clickPending = true;
                else if ((this.clickPending) && (event.getAction() == 1))
                    settle(null, true, false, true);
            } else {
                this.clickPending = false;
            }
        }
        return result;
    }

    /**
     * Adds getLeft up the parent chain until the parent is the root view; a row at left 10 inside
     * a list at left 20 gives 30.
     */
    private int getLeftOffset(View v) {
        if (v == null) return 0;
        if (v.getParent() == v.getRootView()) return v.getLeft();
        return v.getLeft() + getLeftOffset((View) v.getParent());
    }

    private int getTopOffset(View v) {
        if (v == null) return 0;
        if (v.getParent() == v.getRootView()) return v.getTop();
        return v.getTop() + getTopOffset((View) v.getParent());
    }

    // slides the row back into place (or keeps it swiped out when dismissed) and resets the margins afterwards
    public void settle(final View view, final boolean restore, boolean immediate, final boolean dismiss) {
        // A non-immediate settle is ignored while one is animating; an immediate one always
        // proceeds.
        if ((!immediate) && (this.animating)) return;
        this.downX = (0.0F / 0.0F);
        this.downY = (0.0F / 0.0F);

        // The drag offset is read before the margins are zeroed, so the translate animation starts
        // where the row visibly is.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
        float initialMargin = params.leftMargin;

        params.leftMargin = 0;
        params.rightMargin = 0;
        view.setLayoutParams(params);
        int animTime = 300;
        if (immediate) {
            this.swiping = false;
            this.dismissed = false;
            this.animating = false;
        } else {
            float finalMargin = 0.0F;
            // Restore slides in from -rowHeight to 0; otherwise the row animates from its drag
            // offset to 0, or to -rowHeight when dismissed.
            if (restore) {
                initialMargin = -rowHeight;
                finalMargin = 0.0F;
            } else if (this.dismissed)
                finalMargin = -rowHeight;

            TranslateAnimation slide = new TranslateAnimation(initialMargin, finalMargin, 0.0F, 0.0F);

            slide.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                    FlingListItemView.this.animating = true;
                }

                public void onAnimationRepeat(Animation animation) {
                }

                public void onAnimationEnd(Animation animation) {
                    animating = false;
                }
            });
            view.clearAnimation();
            slide.setDuration(animTime);

            // Fill-after holds the end offset on screen until the delayed runnable writes it into
            // the margins and clears the animation.
            slide.setFillAfter(true);
            view.startAnimation(slide);

            if (dismiss) {
                final int startHeight = getHeight();

                Animation heightAnim = new Animation() {
                    protected void applyTransformation(float interpolatedTime, Transformation transFormation) {
                        // Height shrinks linearly and is exactly 0 at the end; a 120 px row is 60
                        // px at time 0.5.
                        int height = interpolatedTime == 1.0F ? 0 : startHeight - (int) (startHeight * interpolatedTime);
                        FlingListItemView.this.getLayoutParams().height = height;
                        FlingListItemView.this.requestLayout();
                    }

                    public boolean willChangeBounds() {
                        return true;
                    }
                };
                heightAnim.setDuration(animTime);

                heightAnim.setFillAfter(true);

                startAnimation(heightAnim);
            }
        }

        // Runs after animTime, or at once when immediate, to make the animated end state permanent
        // in the layout params.
        final Handler h = new Handler();
        h.postDelayed(new Runnable() {
            public void run() {
                animating = false;
                if ((getParent() != null) && ((getParent() instanceof ListView))) {
                    ListView parent = (ListView) getParent();
                }

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
                params.leftMargin = 0;
                params.rightMargin = 0;
                // Restore clears both flags; a dismissed row keeps a -rowHeight/+rowHeight margin
                // pair so it stays shifted; otherwise only swiping is cleared.
                if (restore) {
                    dismissed = false;
                    swiping = false;
                } else if (FlingListItemView.this.dismissed) {
                    params.leftMargin = (-(int) rowHeight);
                    params.rightMargin = ((int) rowHeight);
                } else {
                    //reset flags for the swipe operation
                    swiping = false;
                }
                view.clearAnimation();
                view.setLayoutParams(params);
                invalidate();
                requestLayout();
                // The listener is nulled after firing, so later settles do not report the same
                // dismissal again.
                if ((dismiss) && (dismissListener != null)) {
                    dismissListener.onDismissed(position);
                    clickPending = false;
                    dismissListener = null;
                }
            }
        }, immediate ? 0 : animTime);
    }

    private void initialize() {
    }

    public static abstract interface DismissListener {
        public abstract void onDismissed(int position);
    }
}
