// Stand-in for the Android support library's FragmentTransaction (obfuscated name r), wrapping
// android.app.FragmentTransaction.
package android.support.v4.b;

import android.app.Fragment;
import android.app.FragmentTransaction;

public final class r {
    private final FragmentTransaction t;

    r(FragmentTransaction t) {
        this.t = t;
    }

    /** add. */
    public r a(int containerId, Fragment fragment) {
        t.add(containerId, fragment);
        return this;
    }

    /** replace. */
    public r b(int containerId, Fragment fragment) {
        t.replace(containerId, fragment);
        return this;
    }

    /** hide. */
    public r b(Fragment fragment) {
        t.hide(fragment);
        return this;
    }

    /** show. */
    public r c(Fragment fragment) {
        t.show(fragment);
        return this;
    }

    /** commit. */
    public int a() {
        return t.commit();
    }

    /** commitAllowingStateLoss. */
    public int b() {
        return t.commitAllowingStateLoss();
    }
}
