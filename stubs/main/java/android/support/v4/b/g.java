// Stand-in for the Android support library's DialogFragment (obfuscated name g), over
// android.app.DialogFragment. Hooks as in h. No field or member type may be named "a" here.
package android.support.v4.b;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class g extends DialogFragment {
    /** The dialog (support library's mDialog); set before a(LayoutInflater, ViewGroup) runs. */
    public Dialog f;

    /** Shown but not yet attached, so k() blocks a second show before the commit runs. */
    private boolean pending;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        pending = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        a(savedInstanceState);
    }

    /** onCreate. */
    public void a(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        f = getDialog();
        return a(inflater, container);
    }

    /** onCreateView. */
    public View a(LayoutInflater inflater, ViewGroup container) {
        return null;
    }

    @Override
    public void onDetach() {
        f();
    }

    /** onDetach. */
    public void f() {
        super.onDetach();
    }

    /** getActivity. */
    public final Activity h() {
        return getActivity();
    }

    /** dismiss. */
    public final void a() {
        pending = false;
        dismiss();
    }

    /** setCancelable(false). */
    public final void b() {
        setCancelable(false);
    }

    /** show. */
    public final void a(m manager, String tag) {
        pending = true;
        show(manager.f, tag);
    }

    /** isAdded. */
    public final boolean k() {
        return pending || isAdded();
    }
}
