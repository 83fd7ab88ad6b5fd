// Stands in for androidx.multidex:multidex: every class is in one class path here, so there is nothing to install.
package androidx.multidex;

import android.content.Context;

public final class MultiDex {
    public static void install(Context context) {
    }
}
