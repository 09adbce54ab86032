// Stand-in for Play services Tasks' Tasks: makes finished tasks for the other stand-ins.
package com.google.android.gms.tasks;

public final class Tasks {
    private Tasks() {}

    public static <TResult> Task<TResult> forResult(TResult result) {
        return new Task<TResult>(true, result);
    }
}
