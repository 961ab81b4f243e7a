/* Stand-in for Google Play services (not served here; needs the Play services app): why a connection failed. */
package com.google.android.gms.common;

/** Why a connection to Google Play services failed. */
public class ConnectionResult {

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        return "ConnectionResult{errorCode=" + errorCode + "}";
    }
}
