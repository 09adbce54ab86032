/*
 * Lays out every row of the adapter in one pass, left to right from x = 0, and scrolls them with
 * the view's own scrollX, which is kept between 0 and the rows' total width minus the view's
 * width. Each touch event goes to a GestureDetector before the children see it. Drags move the
 * scroll position directly. Flings are handed to the Scroller, which computeScroll steps frame by
 * frame. A tap is mapped to the row under it and reported as both a selection and an item click.
 * The data observer requests a new layout when the adapter's data changes, and that layout
 * rebuilds all rows.
 */
package ru.zendavex.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

/**
 * A list that lays its adapter's rows out side by side and scrolls them sideways. A tap on a row
 * selects it and is reported to the OnItemSelectedListener.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    /**
     * Is null until setAdapter is called, and the data observer is registered only on the adapter
     * held here.
     */
    private ListAdapter adapter;
    /**
     * Sum of the measured widths of all rows at the last layout, and 0 with no adapter; maxScroll
     * uses it to bound every scroll.
     */
    private int contentWidth;
    private final Scroller scroller;
    private final GestureDetector gestureDetector;

    /**
     * A change keeps the current offset, and onLayout pulls it back if the rows became narrower;
     * an invalidation returns to the start instead.
     */
    private final DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            requestLayout();
            invalidate();
        }

        @Override
        public void onInvalidated() {
            scrollTo(0, 0);
            requestLayout();
            invalidate();
        }
    };

    public HorizontalListView(Context context) {
        this(context, null);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Stops a running fling so the touch catches the list; returning true is what lets
                // the detector report the scroll, fling or tap that follows.
                scroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceX is the previous x minus the current x, so a finger moving left gives a
                // positive value and the content follows it; e.g. scrollX 100 and a 30 px drag
                // left gives 130, capped at maxScroll.
                scrollTo(clampScroll(getScrollX() + (int) distanceX), 0);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Velocity is negated because a rightward fling must lower scrollX; the fling is
                // bounded to 0..maxScroll horizontally and fixed at 0 vertically.
                scroller.fling(getScrollX(), 0, (int) -velocityX, 0, 0, maxScroll(), 0, 0);
                postInvalidate();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Rows are laid out in content coordinates, so the scroll offset is added to the
                // touch position; a tap at 50 with scrollX 300 hits content x 350.
                int x = (int) e.getX() + getScrollX();
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    if (x >= child.getLeft() && x < child.getRight()) {
                        // The child index is the adapter position because onLayout appends exactly
                        // one child per item, in order.
                        int position = i;
                        OnItemSelectedListener listener = getOnItemSelectedListener();
                        if (listener != null) {
                            listener.onItemSelected(HorizontalListView.this, child, position,
                                    adapter.getItemId(position));
                        }
                        performItemClick(child, position, adapter.getItemId(position));
                        return true;
                    }
                }
                // A tap past the last row, or with no rows, selects nothing.
                return false;
            }
        });
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            // Unregistering the old adapter stops its later changes from relaying out this list.
            this.adapter.unregisterDataSetObserver(dataObserver);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(dataObserver);
        }
        scrollTo(0, 0);
        // The old adapter's rows are dropped at once rather than kept until the next layout.
        removeAllViewsInLayout();
        requestLayout();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
    }

    private int maxScroll() {
        // E.g. contentWidth 900 and width 400 give 500; content narrower than the view gives 0, so
        // it cannot scroll.
        return Math.max(0, contentWidth - getWidth());
    }

    private int clampScroll(int x) {
        return Math.max(0, Math.min(maxScroll(), x));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Every pass discards all children and asks the adapter for new views with no view to
        // reuse.
        removeAllViewsInLayout();
        int x = 0;
        int height = bottom - top;
        if (adapter != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                View child = adapter.getView(i, null, this);
                ViewGroup.LayoutParams params = child.getLayoutParams();
                if (params == null) {
                    params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.MATCH_PARENT);
                }
                // The true flag adds the row without requesting another layout, which would
                // otherwise repeat this pass endlessly.
                addViewInLayout(child, -1, params, true);
                // MATCH_PARENT and WRAP_CONTENT are negative, so both measure the row at its
                // natural width; only a positive width is forced.
                int widthSpec = params.width > 0
                        ? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
                        : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
                // Any height that is not a positive size becomes the list's full height.
                int heightSpec = params.height > 0
                        ? MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY)
                        : MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
                child.measure(widthSpec, heightSpec);
                child.layout(x, 0, x + child.getMeasuredWidth(), child.getMeasuredHeight());
                // Rows abut with no gap; widths 120 and 80 place them at 0..120 and 120..200, and
                // contentWidth becomes 200.
                x += child.getMeasuredWidth();
            }
        }
        contentWidth = x;
        // After the data shrinks, the old offset may exceed the new maxScroll and is pulled back.
        if (getScrollX() != clampScroll(getScrollX())) {
            scrollTo(clampScroll(getScrollX()), 0);
        }
    }

    @Override
    public void computeScroll() {
        // Returns true while a fling runs; each step moves the list and asks for another frame,
        // which calls this again.
        if (scroller.computeScrollOffset()) {
            scrollTo(clampScroll(scroller.getCurrX()), 0);
            postInvalidate();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean handled = gestureDetector.onTouchEvent(ev);
        // The gesture detector runs first, so a tap on a clickable row is still counted here.
        return super.dispatchTouchEvent(ev) || handled;
    }
}
