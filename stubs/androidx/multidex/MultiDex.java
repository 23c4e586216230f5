// A stand-in for androidx.multidex.MultiDex (androidx has no jar here), written from the app's callers:
// on the JVM every class is already on the class path, so install has nothing to do.
package androidx.multidex;

import android.content.Context;

public final class MultiDex {
    public static void install(Context context) { }
}
