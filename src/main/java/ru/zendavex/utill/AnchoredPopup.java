/*
 * Shows an inflated layout as a popup window over UserHomeActivity's drawer layout. show runs
 * layoutContent, which sizes the window, inflates the layout using the anchor view only for layout
 * params, binds the listeners stored by putExtra to child views by id, calls the content listener
 * and applies focus, background and animation. The window itself is shown later, from a posted
 * message. Offsets, insetDecor, style and listeners are read only when show runs, so they must be
 * set before it.
 */
package ru.zendavex.utill;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.flurry.android.FlurryAgent;
import com.gamemeet.datingapp.best.date.R;

import java.util.HashMap;

import ru.zendavex.app.LPApplication;
import ru.zendavex.ui.UserHomeActivity;

public class AnchoredPopup extends PopupWindow {
    private UserHomeActivity activity;
    private int anchorId;
    private int layoutId;
    private CloseListener closeListener;
    private int yOffset;
    private int xOffset;
    private OnDismissListener dismissListener;
    public Bundle args = new Bundle();
    /**
     * Maps a child view id to the listener bound to it when content is laid out; a second putExtra
     * for the same id replaces the first.
     */
    private HashMap<Integer, Object> extras = new HashMap<Integer, Object>();
    private int displayMode;
    private boolean insetDecor = false;
    private int animationStyle = R.style.pop_animation;
    private AnchoredPopup.ContentReadyListener contentListener;

    public AnchoredPopup(UserHomeActivity context, int baseViewId, int layoutId, int displayMode, OnDismissListener dismissListener) {
        super(context);
        activity = context;
        this.anchorId = baseViewId;
        this.layoutId = layoutId;
        this.displayMode = displayMode;
        this.dismissListener = dismissListener;
        // The dismiss listener is both registered with the window and kept in a field, because
        // hide swaps it out and must put the same one back.
        super.setOnDismissListener(dismissListener);
    }

    public void setContentListener(AnchoredPopup.ContentReadyListener listener) {
        this.contentListener = listener;
    }

    public void setCloseListener(CloseListener closeListener) {
        this.closeListener = closeListener;
    }

    public void putExtra(int viewId, Object listener) {
        extras.put(viewId, listener);
    }

    private void bindListener(int viewId, Object listener) {
        // Looks the id up in the current content view, so this only works after setContentView in
        // layoutContent. A click listener may go on any view found, a text watcher only on an
        // EditText, and any other pairing or a missing id leaves things unchanged.
        final View view = getContentView().findViewById(viewId);
        if (view != null) {
            if (listener instanceof View.OnClickListener && view instanceof View) {
                ((View) view).setOnClickListener((View.OnClickListener) listener);
            } else if (listener instanceof TextWatcher && view instanceof EditText) {
                ((EditText) view).addTextChangedListener((TextWatcher) listener);
            }
        }
    }

    private void layoutContent() {

        // установим высоту и ширину (режим 0 - по центру экрана)
        if (displayMode == 0) {
            // Mode 0 starts at full screen size. On tablets or with insetDecor, the offset
            // dimension is removed from each side: a 1080 by 1920 screen with offsets of 40 and 60
            // gives 1000 by 1800.
            int w = LPApplication.displayMetrics.widthPixels;
            int h = LPApplication.displayMetrics.heightPixels;

            if (LPApplication.isTablet || insetDecor) {
                w -= (LPApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.popup_window_horizontal_offset) * 2);
                h -= (LPApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.popup_window_vertical_offset) * 2);
            }

            setWidth(w);
            setHeight(h);
            setAttachedInDecor(false);
        }

        // закрепим контент
        LinearLayout v = (LinearLayout) activity.findViewById(anchorId);
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The anchor, which must be a LinearLayout, only supplies layout params; the freshly
        // inflated layout is not attached to it and becomes the content view.
        setContentView(inflater.inflate(layoutId, v, false));

        // привяжем слушателей
        for (Integer o : extras.keySet()) {
            int viewId = o;
            bindListener(viewId, extras.get(viewId));
        }

        // Runs after inflation and binding, so the listener can find and adjust child views of the
        // new content.
        if (contentListener != null) {
            contentListener.onContentReady();
        }

        setFocusable(true);

        if (!LPApplication.isTablet) {
            setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        setAnimationStyle(animationStyle);
    }


    public void show() {
        // Returning here keeps an already visible popup from being inflated again and having its
        // listeners rebound.
        if (isShowing()) {
            return;
        }
        layoutContent();
        // The window is shown from a message posted to the calling thread's looper, after
        // layoutContent has finished; if UserHomeActivity has no current instance, nothing is
        // shown.
        new Handler().post(new Runnable() {


            @Override
            public void run() {
                try {
                    if (UserHomeActivity.getInstance() != null) {
                        // Mode 0 centers the sized popup; every other mode pins it to the top of
                        // the drawer layout, shifted by the values from setXOffset and setYOffset.
                        if (displayMode == 0) {
                            showAtLocation((View) UserHomeActivity.getInstance().findViewById(LPApplication.isTablet ? R.id.drawer_layout : R.id.drawer_layout), Gravity.CENTER, 0, 0);
                        } else {
                            showAtLocation((View) UserHomeActivity.getInstance().findViewById(LPApplication.isTablet ? R.id.drawer_layout : R.id.drawer_layout), Gravity.TOP, xOffset, yOffset);
                        }
                    }
                } catch (Exception ex) {
                    // Any failure while showing is printed and reported as a Flurry event with the
                    // error text and stack trace; a failure while reporting is ignored.
                    ex.printStackTrace();
                    try {
                        HashMap<String, String> data = new HashMap<>();
                        data.put("error", String.valueOf(ex.toString()));
                        data.put("stack trace", LPApplication.stackTraceToString(ex));
                        FlurryAgent.logEvent("POPUP SHOW", data);
                    } catch (Exception e) {
                    }
                }
            }
        });

    }

    public void hide() {
        // Tells the close listener first, then dismisses with the dismiss listener detached so it
        // is not called for this close, and re-registers it afterwards.
        if (closeListener != null) {
            closeListener.onClose();
        }
        super.setOnDismissListener(null);
        dismiss();
        super.setOnDismissListener(dismissListener);
        show();
    }

    public void setYOffset(int yOffset) {
        this.yOffset = yOffset;
    }

    public void setXOffset(int xOffset) {
        this.xOffset = xOffset;
    }

    public static interface CloseListener {
        void onClose();
    }

    public void setInsetDecor(boolean insetDecor) {
        this.insetDecor = insetDecor;
    }

    public void setStyle(int style) {
        this.animationStyle = style;
    }

    public static interface ContentReadyListener {
        void onContentReady();
    }
}
