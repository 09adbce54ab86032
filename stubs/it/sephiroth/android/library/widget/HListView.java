// Stand-in for HListView (it.sephiroth horizontal list view): a horizontal scroll view whose row holds one
// view per adapter item, rebuilt (posted, so adapters may notify from inside getView) on every change.
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

public class HListView extends HorizontalScrollView {
    private final LinearLayout row;
    private ListAdapter adapter;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            requestRebuild();
        }

        @Override
        public void onInvalidated() {
            requestRebuild();
        }
    };

    private final Runnable rebuild = new Runnable() {
        @Override
        public void run() {
            row.removeAllViews();
            if (adapter == null) {
                return;
            }
            for (int i = 0; i < adapter.getCount(); i++) {
                // convertView is always null here and every item's view is built at once, unlike
                // the library's list, which creates only visible rows and recycles them.
                row.addView(adapter.getView(i, null, row));
            }
        }
    };

    public HListView(Context context) {
        this(context, null);
    }

    public HListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        addView(row, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    private void requestRebuild() {
        removeCallbacks(rebuild);
        post(rebuild);
    }

    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        requestRebuild();
    }

    /** Nothing is cached while scrolling here. */
    public void setScrollingCacheEnabled(boolean enabled) {}
}
