/*
 * A DrawerLayout subclass that takes over the back key. When the start drawer is open and the
 * activity's fragment back stack is empty, the key is passed on unconsumed; otherwise the drawer
 * is closed and the key is consumed. When the drawer is closed, back is never consumed. Setters
 * store the activity, frame, list drawer and navigation view for later use.
 */
package ru.zendavex.ui;

import android.content.Context;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.FrameLayout;
import android.widget.ListView;

public class LPDrawer extends DrawerLayout {

    public LPDrawer(Context context) {
        super(context);
    }

    public LPDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LPDrawer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public NavigationView navView;

    private FrameLayout frame;
    private ListView drawer;

    /**
     * With no activity set, back presses while isDrawerOpen(START) holds always go to the else branch and are
     * consumed.
     */
    private FragmentActivity activity; // Активити

    /**
     * This is captured once in setDrawer from the drawer's padding at that moment.
     */
    private int drawerPaddingTop;

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Only the back key is handled here; any other key goes to DrawerLayout's own handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isDrawerOpen(GravityCompat.START)) {
                if (activity != null && activity.getSupportFragmentManager().getBackStackEntryCount() == 0) { // нажатие не перехватываем
                    return false;
                } else { // иначе закрываем боковое меню
                    closeDrawer(GravityCompat.START);
                    return true;
                }
            } else {
                // With the drawer closed, this returns false without calling super, so
                // DrawerLayout's back handling is skipped and the key goes on to the activity.
                return false;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    public void setActivity(FragmentActivity activity) {
        this.activity = activity;
    }

    public void setFrame(FrameLayout frame) {
        this.frame = frame;
    }

    public void setDrawer(ListView drawer) {
        this.drawer = drawer;
        // The drawer must not be null, because its top padding is read at once.
        this.drawerPaddingTop = drawer.getPaddingTop();
    }

    public void setNavView(NavigationView navView) {
        this.navView = navView;
    }
}
