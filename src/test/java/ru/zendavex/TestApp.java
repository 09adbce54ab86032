package ru.zendavex;

import android.content.Context;

import java.io.IOException;

import ru.zendavex.app.LPApplication;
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
        getSharedPreferences("lpsettings", Context.MODE_PRIVATE).edit()
                .putString("last_base_url", server.getBaseUrl()).commit();
        super.onCreate();
    }
}
