// Stand-in for SwipeRefreshLayoutBottom (a copied, unpublished variant of the support SwipeRefreshLayout):
// the support SwipeRefreshLayout itself, so its OnRefreshListener, setOnRefreshListener, setRefreshing and
// isRefreshing are the ones the app calls; the pull gesture is the usual one at the top of the list.
package android.support.library21.custom;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

public class SwipeRefreshLayoutBottom extends SwipeRefreshLayout {
    public SwipeRefreshLayoutBottom(Context context) {
        super(context);
    }

    public SwipeRefreshLayoutBottom(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
