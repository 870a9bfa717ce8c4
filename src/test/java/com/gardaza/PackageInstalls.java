package com.gardaza;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

/**
 * The phone's part when a package is installed: the manifest's receivers for PACKAGE_ADDED get
 * the broadcast. (Robolectric's sendBroadcast skips manifest receivers whose filter has a data
 * scheme, so they are resolved through the package manager and called here.)
 */
public final class PackageInstalls {

    private PackageInstalls() {
    }

    public static void installed(Context context, String packageName) throws Exception {
        // The "package:" data is what a receiver filter with a data scheme matches on.
        Intent intent = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + packageName));
        // A new receiver instance is made for each call, so no receiver field carries over between
        // installs. The receiver class needs a public no-argument constructor.
        for (ResolveInfo info : context.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            ((BroadcastReceiver) Class.forName(info.activityInfo.name).newInstance()).onReceive(context, intent);
        }
    }
}
