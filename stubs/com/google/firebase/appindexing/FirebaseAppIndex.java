// Stand-in for Firebase App Indexing's FirebaseAppIndex: logs updates and removals, indexes nothing.
package com.google.firebase.appindexing;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseAppIndex {
    private static final FirebaseAppIndex INSTANCE = new FirebaseAppIndex();

    public static FirebaseAppIndex getInstance() {
        return INSTANCE;
    }

    public Task<Void> update(Indexable... indexables) {
        Log.v("FirebaseAppIndex", "stand-in, not indexed: " + indexables.length + " document(s)");
        return Tasks.forResult(null);
    }

    public Task<Void> removeAll() {
        Log.v("FirebaseAppIndex", "stand-in: removeAll");
        return Tasks.forResult(null);
    }
}
