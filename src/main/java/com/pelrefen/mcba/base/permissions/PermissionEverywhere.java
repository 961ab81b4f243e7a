/*
 * A static entry point that only builds a PermissionRequest. Nothing is asked until call() or
 * enqueue() is invoked on the result.
 */
package com.pelrefen.mcba.base.permissions;

import android.content.Context;

/**
 * Makes getting permissions easy
 */
public class PermissionEverywhere {

    public static PermissionRequest getPermission(
            Context context,
            String[] permissions,
            int requestCode,
            String pushTitle,
            String pushMessage,
            int smallIconId) {

        return new PermissionRequest(context, permissions, requestCode, pushTitle, pushMessage, smallIconId);
    }
}
