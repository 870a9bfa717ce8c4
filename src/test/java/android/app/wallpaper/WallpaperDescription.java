package android.app.wallpaper;

import android.util.SparseArray;

/**
 * Not the platform class: a placeholder for the Android 16 class that Robolectric 4.18.1's
 * ShadowWallpaperManager names in its method signatures. The SDK 35 jar the tests run on has no
 * such class, so without this one the shadow cannot load and every WallpaperManager call fails
 * with NoClassDefFoundError. Only the member the shadow calls; never used on SDK 35 paths.
 */
public final class WallpaperDescription {

    public SparseArray<?> getCropHints() {
        // An empty result, so the shadow sees no crop hints.
        return new SparseArray<>();
    }
}
