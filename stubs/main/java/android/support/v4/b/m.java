// Stand-in for the Android support library's FragmentManager (obfuscated name m), wrapping
// android.app.FragmentManager.
package android.support.v4.b;

import android.app.FragmentManager;

public final class m {
    public final FragmentManager f;

    public m(FragmentManager f) {
        this.f = f;
    }

    /** beginTransaction. */
    public r a() {
        return new r(f.beginTransaction());
    }
}
