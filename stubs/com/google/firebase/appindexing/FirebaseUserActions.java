// Stand-in for Firebase App Indexing's FirebaseUserActions: logs started and ended actions, sends nothing.
package com.google.firebase.appindexing;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUserActions {
    private static final FirebaseUserActions INSTANCE = new FirebaseUserActions();

    public static FirebaseUserActions getInstance() {
        return INSTANCE;
    }

    public Task<Void> start(Action action) {
        Log.v("FirebaseUserActions", "stand-in, not sent: start " + action);
        return Tasks.forResult(null);
    }

    public Task<Void> end(Action action) {
        Log.v("FirebaseUserActions", "stand-in, not sent: end " + action);
        return Tasks.forResult(null);
    }
}
