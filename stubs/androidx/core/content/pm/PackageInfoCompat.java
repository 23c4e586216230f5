// A stand-in for androidx.core.content.pm.PackageInfoCompat (androidx has no jar here), written from the app's callers.
package androidx.core.content.pm;

import android.content.pm.PackageInfo;

public final class PackageInfoCompat {
    public static long getLongVersionCode(PackageInfo info) {
        return info.getLongVersionCode();
    }
}
