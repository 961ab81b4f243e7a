package com.pelrefen.mcba.base.permissions;

class Const {
    /**
     * Key to the grant results
     */
    public final static String GRANT_RESULT = "grant_result";
    /**
     * Key to a string set of permissions
     */
    public final static String PERMISSIONS_ARRAY = "permissions_array";
    /**
     * Key to a request code
     */
    public final static String REQUEST_CODE = "request_code";

    public static final String RESULT_RECEIVER = "result_receiver";
    /**
     * Default request code
     */
    public final static int DEFAULT_CODE = 123;
}
