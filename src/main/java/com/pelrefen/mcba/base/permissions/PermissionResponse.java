/*
 * Immutable holder of what a permission request returned; the permissions and request code are
 * kept but not read here, and the one check works on the grant results.
 */
package com.pelrefen.mcba.base.permissions;

import android.content.pm.PackageManager;

/**
 * The answer to a permission request.
 */
public class PermissionResponse {
    private final String[] permissions;
    private final int[] grantResults;
    private final int requestCode;

    public PermissionResponse(String[] permissions, int[] grantResults, int requestCode) {
        this.permissions = permissions;
        this.grantResults = grantResults;
        this.requestCode = requestCode;
    }

    /**
     * True when every permission asked for was granted.
     */
    public boolean isGranted() {
        // Null or empty results count as refused, as does a single denied entry among many:
        // [GRANTED, DENIED] gives false.
        if (grantResults == null || grantResults.length == 0) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
