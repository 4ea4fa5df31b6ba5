package app.analytics.touch;

import android.content.pm.PackageManager;

public abstract class PackageInfoHelper {
    // Flags value 0: no extra package details requested.
    public static PackageManager.PackageInfoFlags defaultPackageInfoFlags() {
        // PackageInfoFlags exists only from API 33, so callers must check the SDK level first.
        return PackageManager.PackageInfoFlags.of(0L);
    }
}
