// Stand-in for BadgeView (com.readystatesoftware.viewbadger, a modified copy): a small centred TextView on a
// rounded coloured background, or on a drawable the app gives; shown unplaced, it takes its own size at the
// top right of the frame it is added to.
package com.readystatesoftware.viewbadger;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class BadgeView extends TextView {

    public BadgeView(Context context) {
        this(context, null);
    }

    public BadgeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        int pad = (int) (5 * context.getResources().getDisplayMetrics().density);
        setPadding(pad, 0, pad, 0);
        setGravity(Gravity.CENTER);
        if (attrs == null) {
            setTextColor(Color.WHITE);
            setBadgeBackgroundColor(Color.RED);
        }
    }

    public void setBadgeBackgroundColor(int color) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(color);
        background.setCornerRadius(8 * getResources().getDisplayMetrics().density);
        setBackground(background);
    }

    public void setCustomBackground(Drawable drawable) {
        setBackground(drawable);
    }

    public void show() {
        if (getLayoutParams() == null) {
            setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
        }
        setVisibility(VISIBLE);
    }
}
