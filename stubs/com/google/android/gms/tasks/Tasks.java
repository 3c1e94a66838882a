/*
 * Stand-in for Google's Play services Tasks helper (com.google.android.gms.tasks): await gives a
 * Task's result or throws its failure wrapped in an ExecutionException. forResult and forException
 * are how the Wear OS data layer stand-in makes its Tasks.
 */
package com.google.android.gms.tasks;

import java.util.concurrent.ExecutionException;

public final class Tasks {
    private Tasks() {
    }

    public static <TResult> TResult await(Task<TResult> task)
            throws ExecutionException, InterruptedException {
        if (task.getException() != null) {
            throw new ExecutionException(task.getException());
        }
        return task.getResult();
    }

    public static <TResult> Task<TResult> forResult(TResult result) {
        return new Task<>(result, null);
    }

    public static <TResult> Task<TResult> forException(Exception exception) {
        return new Task<>(null, exception);
    }
}
