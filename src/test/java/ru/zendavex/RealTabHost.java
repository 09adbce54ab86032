package ru.zendavex;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own TabHost shadow looks the tab widget up in the activity, which finds none
 * while a fragment builds its view (UserProfileFragment styles its tabs there). With these empty
 * shadows in place TabHost and its tab specs run their real code. They are registered for every
 * test in robolectric.properties, so no test meets a TabHost that another shadow made.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    /** Its tab specs, likewise. */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
