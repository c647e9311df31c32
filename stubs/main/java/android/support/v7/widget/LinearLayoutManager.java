// Stand-in for the Android support library's LinearLayoutManager: the ListView-based RecyclerView
// stand-in always lays rows out vertically.
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public LinearLayoutManager(Context context) {
    }
}
