// Stand-in for the Android support library's DividerItemDecoration (obfuscated name u, vertical);
// a(Drawable) is setDrawable.
package android.support.v7.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class u extends RecyclerView.ItemDecoration {
    Drawable d;

    public u(Context context) {
    }

    /** setDrawable. */
    public void a(Drawable drawable) {
        d = drawable;
    }
}
