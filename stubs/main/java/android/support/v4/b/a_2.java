// Stand-in for the Android support library's ContextCompat permission check (obfuscated name a_2).
package android.support.v4.b;

import android.content.Context;

public final class a_2 {
    private a_2() {
    }

    /** checkSelfPermission. */
    public static int a(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
