package com.gardaza.permissionhelper;

/**
 * The answer to ActivityManagePermission.askCompactPermissions: all granted, some denied, or some
 * denied with "don't ask again" (only the app settings can grant them then).
 */
public interface PermissionResult {

    /**
     * Also called at once, with no dialog, when all were already held.
     */
    void permissionGranted();

    void permissionDenied();

    void permissionForeverDenied();
}
