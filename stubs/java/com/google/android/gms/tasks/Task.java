/* Stand-in for the Google Play services Task API (not served here): a task whose work is already done. */
package com.google.android.gms.tasks;

import android.app.Activity;

/**
 * The outcome of a piece of work: either a result or the exception that made it fail.
 * The stand-ins finish their work before handing out a task, so listeners are called at once.
 */
public final class Task<T> {

    private final T result;
    private final Exception exception;

    private Task(T result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    /** A task that succeeded with the given result. */
    public static <T> Task<T> forResult(T result) {
        return new Task<T>(result, null);
    }

    /** A task that failed with the given exception. */
    public static <T> Task<T> forException(Exception exception) {
        return new Task<T>(null, exception);
    }

    /** True when the work succeeded. */
    public boolean isSuccessful() {
        return exception == null;
    }

    /** Why the work failed, or null when it succeeded. */
    public Exception getException() {
        return exception;
    }

    /** Calls the listener with this finished task. */
    public Task<T> addOnCompleteListener(Activity activity, OnCompleteListener<T> listener) {
        listener.onComplete(this);
        return this;
    }
}
