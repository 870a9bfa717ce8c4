package com.gardaza.permissionhelper;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * An activity that asks the system for runtime permissions and answers through a PermissionResult.
 */
public class ActivityManagePermission extends AppCompatActivity {

    /**
     * Replies under any other request code are left to the superclass alone.
     */
    private static final int REQUEST_PERMISSIONS = 1010;
    /**
     * Only the latest caller is kept: asking again before a reply replaces the first callback.
     */
    private PermissionResult permissionResult;

    /**
     * Calls permissionGranted at once when every permission is held; otherwise asks the system for
     * the missing ones and answers from onRequestPermissionsResult.
     */
    public void askCompactPermissions(String[] permissions, PermissionResult permissionResult) {
        this.permissionResult = permissionResult;
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            permissionResult.permissionGranted();
        } else {
            // Only the permissions not yet held are asked for.
            ActivityCompat.requestPermissions(this, missing.toArray(new String[missing.size()]), REQUEST_PERMISSIONS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_PERMISSIONS || permissionResult == null) {
            return;
        }
        // An empty result, as after an interrupted request, is reported as a plain denial.
        boolean granted = grantResults.length > 0;
        boolean forever = false;
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                // Denied without the system offering to ask again: "don't ask again" was chosen.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                    forever = true;
                }
            }
        }
        // When one reply holds both kinds of denial, forever-denial is reported.
        if (granted) {
            permissionResult.permissionGranted();
        } else if (forever) {
            permissionResult.permissionForeverDenied();
        } else {
            permissionResult.permissionDenied();
        }
    }

    /** Opens this app's page of the system settings, where the user can grant permissions. */
    public void openSettingsApp(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + context.getPackageName()));
        context.startActivity(intent);
    }
}
