package ru.zendavex;

import android.content.Context;

import java.io.IOException;

import com.activeandroid.sebbia.ActiveAndroid;

import org.robolectric.util.ReflectionHelpers;

import ru.zendavex.app.LPApplication;
import ru.zendavex.utill.SessionCookieManager;
import server.ApiServer;

/**
 * The app as the manifest starts it, pointed at a stand-in server on a free port through the
 * lpsettings/last_base_url preference that LPApplication.onCreate reads.
 */
public class TestApp extends LPApplication {
    public static ApiServer server;

    @Override
    public void onCreate() {
        try {
            if (server == null) server = ApiServer.start(0);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // This test's database is opened before this application takes over, so that work an earlier
        // test left running never reads the old database into this application's client.
        ActiveAndroid.initialize(this);
        // Robolectric makes a new application for every test but keeps static fields, and the app
        // registers only its first instance: each test's application takes over as a new process would.
        ReflectionHelpers.setStaticField(LPApplication.class, "instance", this);
        ReflectionHelpers.setStaticField(LPApplication.class, "createdOnce", false);
        ReflectionHelpers.setStaticField(LPApplication.class, "initDone", false);
        SessionCookieManager.getInstance().getCookieStore().removeAll();
        getSharedPreferences("lpsettings", Context.MODE_PRIVATE).edit()
                .putString("last_base_url", server.getBaseUrl()).commit();
        super.onCreate();
    }
}
