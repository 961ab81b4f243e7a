/*
 * Checks whether every listed permission is granted to the app.
 */
package com.pelrefen.mcba.base.permissions;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

class Util {

    public static boolean hasPermission(Context context, String[] permissions) {
        // Before API 23 permissions are granted at install, so the result is true; an empty array
        // also yields true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission : permissions) {
                if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }
}
