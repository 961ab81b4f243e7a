/*
 * Receives the PermissionResponse once an enqueued request finishes.
 */
package com.pelrefen.mcba.base.permissions;

public interface PermissionResultCallback {
    void onComplete(PermissionResponse response);
}
