// Stands in for the Sebbia fork of ActiveAndroid: the Application base class that opens the database.
package com.activeandroid.sebbia.app;

import com.activeandroid.sebbia.ActiveAndroid;

public class Application extends android.app.Application {
    @Override
    public void onCreate() {
        super.onCreate();
        ActiveAndroid.initialize(this);
    }
}
