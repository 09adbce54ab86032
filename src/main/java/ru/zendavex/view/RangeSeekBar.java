/*
 * Holds both thumb positions as fractions from 0 to 1. It converts them to values of T through the
 * absolute bounds, and to pixels along a track inset by the thumb radius at both ends. A touch
 * picks the nearer thumb and then moves it with the finger, converting x back to a fraction. The
 * minimum thumb never passes the maximum thumb. Drawing puts a grey full-width track under a
 * coloured segment between the thumbs, with the thumbs on top. The listener is called only from
 * touch tracking, and the setters do not call it.
 */
package ru.zendavex.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * Slider with two thumbs that selects a range of whole numbers between an absolute minimum and
 * maximum (the age-range picker). The listener hears every change made by dragging.
 */
public class RangeSeekBar<T extends Number> extends View {

    /**
     * Receives the selected bounds converted to T after every tracked touch step.
     */
    public interface OnRangeSeekBarChangeListener<T> {
        void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
    }

    /**
     * Fixed at construction; every conversion between fractions and values goes through them.
     */
    private final T absoluteMinValue, absoluteMaxValue;
    /**
     * Either image may be null if its resource cannot be decoded, and drawThumb then draws a
     * circle.
     */
    private final Bitmap thumbImage, thumbPressedImage;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Insets both ends of the track so that a thumb at either extreme stays inside the padding.
     */
    private final float thumbRadius;
    /**
     * Selected values as fractions of the whole range, 0 at the minimum and 1 at the maximum.
     */
    private double normalizedMinValue = 0d, normalizedMaxValue = 1d;
    /**
     * 0 none, 1 the minimum thumb, 2 the maximum thumb.
     */
    private int pressedThumb = 0;
    /**
     * May be null, in which case changes are not reported.
     */
    private OnRangeSeekBarChangeListener<T> listener;

    public RangeSeekBar(T absoluteMinValue, T absoluteMaxValue, Context context, int thumbResource,
                        int thumbPressedResource) {
        super(context);
        this.absoluteMinValue = absoluteMinValue;
        this.absoluteMaxValue = absoluteMaxValue;
        thumbImage = BitmapFactory.decodeResource(getResources(), thumbResource);
        thumbPressedImage = BitmapFactory.decodeResource(getResources(), thumbPressedResource);
        float density = getResources().getDisplayMetrics().density;
        // A 48 px wide thumb gives a radius of 24; with no image and a density of 2, the radius is
        // also 24.
        thumbRadius = thumbImage != null ? thumbImage.getWidth() / 2f : 12 * density;
        setFocusable(true);
    }

    public T getSelectedMinValue() {
        // With bounds 18..80, the fraction 0.5 gives 18 + 31 = 49.
        return toValue(normalizedMinValue);
    }

    public T getSelectedMaxValue() {
        return toValue(normalizedMaxValue);
    }

    public void setSelectedMinValue(T value) {
        // The value is clamped into the range and not past the other thumb; with the maximum at
        // 30, setSelectedMinValue(40) leaves the minimum at 30.
        normalizedMinValue = Math.min(normalize(value), normalizedMaxValue);
        invalidate();
    }

    public void setSelectedMaxValue(T value) {
        normalizedMaxValue = Math.max(normalize(value), normalizedMinValue);
        invalidate();
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        this.listener = listener;
    }

    private double normalize(T value) {
        double range = absoluteMaxValue.doubleValue() - absoluteMinValue.doubleValue();
        // Equal bounds give a zero range, so 0 is returned instead of dividing by zero.
        if (range == 0) {
            return 0d;
        }
        // With bounds 18..80, the value 25 gives 7 / 62, about 0.113; values outside the bounds
        // are pinned to 0 or 1.
        double n = (value.doubleValue() - absoluteMinValue.doubleValue()) / range;
        return Math.max(0d, Math.min(1d, n));
    }

    @SuppressWarnings("unchecked")
    private T toValue(double normalized) {
        double v = absoluteMinValue.doubleValue()
                + normalized * (absoluteMaxValue.doubleValue() - absoluteMinValue.doubleValue());
        // The result type follows absoluteMinValue: Integer and Long are rounded, and any other
        // Number becomes a Double.
        if (absoluteMinValue instanceof Integer) {
            return (T) Integer.valueOf((int) Math.round(v));
        } else if (absoluteMinValue instanceof Long) {
            return (T) Long.valueOf(Math.round(v));
        }
        return (T) Double.valueOf(v);
    }

    private float toScreen(double normalized) {
        // With width 300, no padding and radius 20, the usable track is 260 px and the fraction
        // 0.5 lands at 20 + 130 = 150.
        return (float) (getPaddingLeft() + thumbRadius
                + normalized * (getWidth() - getPaddingLeft() - getPaddingRight() - 2 * thumbRadius));
    }

    private double toNormalized(float x) {
        float width = getWidth() - getPaddingLeft() - getPaddingRight() - 2 * thumbRadius;
        // A view not yet laid out, or narrower than two thumbs, has no usable track, and every x
        // maps to 0.
        if (width <= 0) {
            return 0d;
        }
        // With the numbers above, x = 280 gives (280 - 20) / 260 = 1, and dragging past either end
        // pins the thumb there.
        return Math.max(0d, Math.min(1d, (x - getPaddingLeft() - thumbRadius) / width));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the offered width unless none is offered, and then uses 200 px.
        int width = MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED
                ? MeasureSpec.getSize(widthMeasureSpec) : 200;
        // The height is the thumb's diameter plus padding; only an AT_MOST limit can reduce it.
        int height = Math.max(getSuggestedMinimumHeight(), (int) (2 * thumbRadius))
                + getPaddingTop() + getPaddingBottom();
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
            height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerY = getHeight() / 2f;
        float minX = toScreen(normalizedMinValue);
        float maxX = toScreen(normalizedMaxValue);
        paint.setStrokeWidth(thumbRadius / 3);
        paint.setColor(Color.LTGRAY);
        // Order matters: the coloured segment covers the grey track, and the thumbs cover both.
        canvas.drawLine(toScreen(0d), centerY, toScreen(1d), centerY, paint);
        paint.setColor(Color.rgb(51, 181, 229));
        canvas.drawLine(minX, centerY, maxX, centerY, paint);
        drawThumb(canvas, minX, centerY, pressedThumb == 1);
        drawThumb(canvas, maxX, centerY, pressedThumb == 2);
    }

    private void drawThumb(Canvas canvas, float x, float centerY, boolean pressed) {
        Bitmap image = pressed ? thumbPressedImage : thumbImage;
        if (image != null) {
            // Centres the bitmap on the thumb's position.
            canvas.drawBitmap(image, x - image.getWidth() / 2f, centerY - image.getHeight() / 2f, paint);
        } else {
            // The fallback circle uses the paint's current colour, the segment colour set in
            // onDraw.
            canvas.drawCircle(x, centerY, thumbRadius, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            // A disabled bar does not consume touches.
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // the thumb nearer to the touch is taken; on a tie the one that can still move
                float minX = toScreen(normalizedMinValue), maxX = toScreen(normalizedMaxValue);
                float dMin = Math.abs(event.getX() - minX), dMax = Math.abs(event.getX() - maxX);
                // E.g. with both thumbs at x = 150, a touch at 140 takes the minimum thumb and a
                // touch at 160 takes the maximum thumb.
                if (dMin < dMax || (dMin == dMax && event.getX() < minX)) {
                    pressedThumb = 1;
                } else {
                    pressedThumb = 2;
                }
                if (getParent() != null) {
                    // Keeps a scrolling parent from taking over the drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                setPressed(true);
                // The chosen thumb jumps to the touch point at once, and the listener is told.
                trackTouch(event);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (pressedThumb != 0) {
                    trackTouch(event);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Both an up and a cancel apply the last position before releasing the thumb.
                if (pressedThumb != 0) {
                    trackTouch(event);
                }
                pressedThumb = 0;
                setPressed(false);
                invalidate();
                return true;
        }
        // Any other action goes to View's default handling.
        return super.onTouchEvent(event);
    }

    private void trackTouch(MotionEvent event) {
        double value = toNormalized(event.getX());
        if (pressedThumb == 1) {
            // The thumbs stop against each other instead of crossing; the listener is called even
            // when the value did not change.
            normalizedMinValue = Math.min(value, normalizedMaxValue);
        } else {
            normalizedMaxValue = Math.max(value, normalizedMinValue);
        }
        invalidate();
        if (listener != null) {
            listener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue());
        }
    }
}
