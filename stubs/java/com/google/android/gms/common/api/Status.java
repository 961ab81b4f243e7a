/* Stand-in for Google Play services (not served here; needs the Play services app): how a call ended. */
package com.google.android.gms.common.api;

/** How a call ended: a code from {@link CommonStatusCodes} and an optional message. */
public final class Status {

    private final int statusCode;
    private final String statusMessage;

    public Status(int statusCode) {
        this(statusCode, null);
    }

    public Status(int statusCode, String statusMessage) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
    }

    /** True when the code is {@link CommonStatusCodes#SUCCESS}. */
    public boolean isSuccess() {
        return statusCode == CommonStatusCodes.SUCCESS;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /** A message about the code, or null. */
    public String getStatusMessage() {
        return statusMessage;
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + statusCode + ", statusMessage=" + statusMessage + "}";
    }
}
