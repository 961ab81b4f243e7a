/* Stand-in for Google Play services (not served here; needs the Play services app): a call's result. */
package com.google.android.gms.common.api;

/** The result of a call; the stand-ins finish their work first, so the result is already known. */
public class PendingResult<R> {

    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    /** Calls the callback with the result. */
    public void setResultCallback(ResultCallback<? super R> callback) {
        callback.onResult(result);
    }
}
