/* Stand-in for the Google Play services Task API (not served here): told when a task is done. */
package com.google.android.gms.tasks;

/** Called when a {@link Task} has finished. */
public interface OnCompleteListener<T> {

    /** The task is done; check {@link Task#isSuccessful()}. */
    void onComplete(Task<T> task);
}
