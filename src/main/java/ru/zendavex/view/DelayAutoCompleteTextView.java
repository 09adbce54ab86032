/*
 * Auto-complete field that delays filtering by autoCompleteDelay ms (750 by default) and shows an
 * optional progress bar while a delayed filter is pending. performFiltering either filters at once
 * or queues the text on filterHandler, and each new request replaces the queued one.
 * onFilterComplete hides the indicator again, and lastFilterText carries the previous query
 * between calls so short queries can skip the delay.
 */
package ru.zendavex.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ProgressBar;

public class DelayAutoCompleteTextView extends AutoCompleteTextView {
    private int autoCompleteDelay;
    private ProgressBar loadingIndicator;
    private String lastFilterText;
    private int lowIgnoreLoadingEdge;
    private int highIgnoreLoadingEdge;
    private final Handler filterHandler;

    public void setLoadingIndicator(ProgressBar loadingIndicator) {
        this.loadingIndicator = loadingIndicator;
    }

    public DelayAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.lowIgnoreLoadingEdge = 3;
        this.highIgnoreLoadingEdge = 3;

        this.autoCompleteDelay = 750;

        this.lastFilterText = "";

        this.filterHandler = new Handler() {
            public void handleMessage(Message msg) {
                // Runs the deferred filter with the queued text; obtainMessage(what, obj) leaves
                // arg1 at 0, so keyCode arrives as 0.
                DelayAutoCompleteTextView.super.performFiltering((CharSequence) msg.obj, msg.arg1);
            }
        };
    }

    public void setAutoCompleteDelay(int autoCompleteDelay) {
        this.autoCompleteDelay = autoCompleteDelay;
    }

    protected void performFiltering(CharSequence text, int keyCode) {
        // The lowercase copy is used only for the decisions below; the original text is what gets
        // filtered.
        String filterText = text.toString().toLowerCase();
        // The immediate path is considered only when an indicator exists and no delayed filter is
        // showing it.
        if ((this.loadingIndicator != null) && (this.loadingIndicator.getVisibility() == View.INVISIBLE)) {
            // Filters at once for empty text, for a query of at most lowIgnoreLoadingEdge chars
            // that prefixes the last one (e.g. "ab" after "abc" with edge 3), or for a query
            // longer than highIgnoreLoadingEdge while the adapter still holds results.
            if ((filterText.isEmpty()) ||
                    ((filterText.length() <= this.lowIgnoreLoadingEdge) && (this.lastFilterText.startsWith(filterText))) || ((
                    (filterText.length() > this.highIgnoreLoadingEdge) && (getAdapter().getCount() != 0)))) {
                super.performFiltering(text, keyCode);
                // Only queries at least lowIgnoreLoadingEdge long are remembered, so deleting
                // below that length keeps the longer query for the prefix test.
                if (filterText.length() >= this.lowIgnoreLoadingEdge)
                    this.lastFilterText = filterText;
                return;
            }
        }
        if (filterText.length() >= this.lowIgnoreLoadingEdge)
            this.lastFilterText = filterText;
        setLoadingIndicatorVisibility(View.VISIBLE);

        // Dropping queued message 100 before posting restarts the delay on each keystroke, so only
        // the last text typed within autoCompleteDelay is filtered.
        this.filterHandler.removeMessages(100);
        this.filterHandler.sendMessageDelayed(this.filterHandler.obtainMessage(100, text), this.autoCompleteDelay);
    }

    /**
     * Hiding the indicator re-opens the immediate path in performFiltering.
     */
    public void onFilterComplete(int count) {
        setLoadingIndicatorVisibility(View.INVISIBLE);
        super.onFilterComplete(count);
    }

    public void setLoadingIndicatorVisibility(int visibility) {
        if (this.loadingIndicator != null) this.loadingIndicator.setVisibility(visibility);
    }

    public void setLowIgnoreLoadingEdge(int lowIgnoreLoadingEdge) {
        this.lowIgnoreLoadingEdge = lowIgnoreLoadingEdge;
    }

    public void setHighIgnoreLoadingEdge(int highIgnoreLoadingEdge) {
        this.highIgnoreLoadingEdge = highIgnoreLoadingEdge;
    }
}
