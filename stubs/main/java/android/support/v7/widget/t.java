// Stand-in for the Android support library's DefaultItemAnimator (obfuscated name t); the
// RecyclerView stand-in does not animate.
package android.support.v7.widget;

public class t extends RecyclerView.ItemAnimator {
}
