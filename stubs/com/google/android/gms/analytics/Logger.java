// Stand-in for Google Analytics' Logger: only its level is set, and nothing reads it.
package com.google.android.gms.analytics;

public final class Logger {
    private int logLevel;

    Logger() {}

    public void setLogLevel(int level) {
        logLevel = level;
    }
}
