// Stand-in for the multidex support library (android.support.multidex.MultiDex): as the library does on
// Android 5 and later, install has nothing to do.
package android.support.multidex;

import android.content.Context;

public class MultiDex {
    public static void install(Context context) {
    }
}
