// Stand-in for the Android support library's FragmentActivity (obfuscated name i), over
// android.app.Activity.
package android.support.v4.b;

import android.app.Activity;

public class i extends Activity {
    private m manager;

    /** getSupportFragmentManager. */
    public final m b() {
        if (manager == null) {
            manager = new m(getFragmentManager());
        }
        return manager;
    }
}
