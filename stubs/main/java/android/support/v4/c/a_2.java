// Stand-in for the Android support library's ContextCompat.getDrawable (obfuscated name a_2).
package android.support.v4.c;

import android.content.Context;
import android.graphics.drawable.Drawable;

public final class a_2 {
    private a_2() {
    }

    /** getDrawable. */
    public static Drawable a(Context context, int id) {
        return context.getDrawable(id);
    }
}
