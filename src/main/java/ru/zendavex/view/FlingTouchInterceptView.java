/*
 * Layout that routes touch events to registered FlingListItemView rows so a row can keep its
 * horizontal swipe while other views also receive the gesture. Rows are held in listeners, exposed
 * through getListenersList; onInterceptTouchEvent offers each event to them and takes over the
 * gesture when one handles it. onTouchEvent then forwards events to swiping rows, tracks in
 * interceptActive whether a dismissed row should keep capturing events, and drops rows that have
 * left the view tree.
 */
package ru.zendavex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.HashMap;

public class FlingTouchInterceptView extends RelativeLayout {
    private Context context;
    public boolean interceptActive;
    /**
     * Each row maps to itself, so the map is used as a set.
     */
    private HashMap<ViewGroup, ViewGroup> listeners;
    public HashMap<ViewGroup, ViewGroup> pendingRemoval;

    public FlingTouchInterceptView(Context context) {
        super(context);
        this.listeners = new HashMap();
        this.pendingRemoval = new HashMap();
        this.interceptActive = false;
        this.context = context;
    }

    public FlingTouchInterceptView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.listeners = new HashMap();
        this.pendingRemoval = new HashMap();
        this.interceptActive = false;
        this.context = context;
    }

    public FlingTouchInterceptView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.listeners = new HashMap();
        this.pendingRemoval = new HashMap();
        this.interceptActive = false;
        this.context = context;
    }

    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean parentIntercept;
        // While intercept mode is active, every event is taken by this view.
        if (this.interceptActive) parentIntercept = true;
        else parentIntercept = super.onInterceptTouchEvent(ev);
        synchronized (this.listeners) {
            for (ViewGroup v : this.listeners.values()) {
                // Outside intercept mode, the first row whose onTouchEvent returns true makes this
                // view intercept the gesture.
                if ((!this.interceptActive) && (v.onTouchEvent(ev))) {
                    return true;
                }
            }
        }
        return parentIntercept;
    }

    public boolean onTouchEvent(MotionEvent ev) {
        boolean handled = false;
        boolean interceptAvailable = false;
        boolean interceptReleased = false;

        // The superclass always sees the event; its result is returned only when no row handled it
        // and intercept mode is off.
        boolean superOnTouchEvent = super.onTouchEvent(ev);
        boolean possibleInterceptState = this.interceptActive;
        synchronized (this.listeners) {
            for (ViewGroup v : this.listeners.values()) {
                if ((v instanceof FlingListItemView)) {
                    FlingListItemView flv = (FlingListItemView) v;
                    // Removal is deferred because changing listeners while iterating its values
                    // would throw ConcurrentModificationException.
                    if (v.getParent() == null) {
                        // detached rows are dropped after the loop
                        this.pendingRemoval.put(v, v);
                    } else if ((flv.position >= ((ListView) v.getParent()).getFirstVisiblePosition() - 1) && (flv.position <= ((ListView) v.getParent()).getLastVisiblePosition() - 1)) {
                        // Swiping rows receive the event outside intercept mode; inside it, only
                        // dismissed ones do.
                        if ((flv.swiping) && ((!this.interceptActive) || ((this.interceptActive) && (flv.dismissed)))) {
                            v.onTouchEvent(ev);
                            handled = true;
                        }
                        // On actions other than down and move, a dismissed row turns intercept
                        // mode on, and in intercept mode a dismissed row that has stopped
                        // animating releases it.
                        if ((ev.getAction() != 0) && (ev.getAction() != 2)) {
                            if (!this.interceptActive) {
                                if (flv.dismissed)
                                    possibleInterceptState = true;
                            } else if ((this.interceptActive) && (flv.dismissed) && (!flv.animating)) {
                                handled = false;
                                interceptReleased = true;
                            } else if ((this.interceptActive) && (flv.dismissed)) {
                                possibleInterceptState = true;
                            }
                        }
                        if (flv.dismissed) {
                            interceptAvailable = true;
                        }
                        if ((handled) && (this.interceptActive)) ;
                    }
                }
            }
            this.interceptActive = possibleInterceptState;
        }
        // Intercept mode also ends when no visible row is dismissed.
        if (interceptReleased || !interceptAvailable)
            this.interceptActive = false;
        synchronized (this.pendingRemoval) {
            for (ViewGroup v : this.pendingRemoval.keySet()) {
                this.listeners.remove(v);
            }
            this.pendingRemoval.clear();
        }
        // With no rows left there is nothing to route to, so intercept mode is cleared.
        if (this.listeners.size() == 0) {
            this.interceptActive = false;
        }
        return (handled) || (this.interceptActive) ? true : superOnTouchEvent;
    }

    public synchronized HashMap<ViewGroup, ViewGroup> getListenersList() {
        return this.listeners;
    }

    public synchronized void clearListeners() {
        this.listeners.clear();
        this.interceptActive = false;
    }
}
