/*
 * Expandable list that lets the user pull past either end by a fixed bounce distance and, whenever
 * a group expands, collapses every other group so only the expanded one stays open.
 */
package ru.zendavex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

public class BounceListView extends ExpandableListView implements ExpandableListView.OnGroupExpandListener {
    private int bounceHeight;
    private Context context;
    private int overScrollY;

    public BounceListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initBounce();
    }

    private void initBounce() {
        // 100 dp converted to pixels; for example, density 2.0 gives 200 px.
        this.bounceHeight = (int) (this.context.getResources().getDisplayMetrics().density * 100.0f);
        // The view registers itself as listener, so onGroupExpand runs on each expand.
        setOnGroupExpandListener(this);
    }

    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        this.overScrollY = scrollY;
        // The caller's vertical over-scroll limit is replaced by bounceHeight, so the list can be
        // dragged that far past its ends; scrollY is stored in overScrollY first.
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, this.bounceHeight, isTouchEvent);
    }

    public void onGroupExpand(int groupPos) {
        collapseOtherGroups(groupPos);
    }

    public void collapseOtherGroups(int groupPosition) {
        // groupCount is read from the adapter on each expand, so an adapter must be set before any
        // group expands.
        int groupCount = getExpandableListAdapter().getGroupCount();
        for (int i = 0; i < groupCount; i++) {
            if (i != groupPosition) {
                collapseGroup(i);
            }
        }
    }
}
