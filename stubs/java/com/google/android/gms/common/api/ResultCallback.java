/* Stand-in for Google Play services (not served here; needs the Play services app): takes a call's result. */
package com.google.android.gms.common.api;

/** Takes the result of a {@link PendingResult}. */
public interface ResultCallback<R> {

    void onResult(R result);
}
