/* Stand-in for Google Play services (not served here; needs the Play services app): status codes. */
package com.google.android.gms.common.api;

/** Codes found in a {@link Status}. */
public final class CommonStatusCodes {

    public static final int SUCCESS = 0;
    public static final int SIGN_IN_REQUIRED = 4;
    public static final int INVALID_ACCOUNT = 5;
    public static final int INTERNAL_ERROR = 8;
    public static final int DEVELOPER_ERROR = 10;
    public static final int ERROR = 13;
    public static final int API_NOT_CONNECTED = 17;

    private CommonStatusCodes() {
    }
}
