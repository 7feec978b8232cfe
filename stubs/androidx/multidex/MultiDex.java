// Stand-in for the multidex support library (androidx.multidex.MultiDex): as the library does on
// Android 5 and later, install has nothing to do.
package androidx.multidex;

import android.content.Context;

public class MultiDex {
    public static void install(Context context) {
    }
}
