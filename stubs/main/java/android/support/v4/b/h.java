// Stand-in for the Android support library's Fragment (obfuscated name h), over android.app.Fragment.
// Each framework callback calls the obfuscated hook the app overrides; the hook's default calls the
// framework's super. No field or member type may be named "a" here (PlaylistFragment writes a.a.a.a_2).
package android.support.v4.b;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class h extends Fragment {
    /** The manager this fragment was added to (support library's mFragmentManager). */
    public m z;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        z = new m(getFragmentManager());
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
        return a(inflater, container);
    }

    /** onCreateView. */
    public View a(LayoutInflater inflater, ViewGroup container) {
        return null;
    }

    @Override
    public void onDestroyView() {
        s();
    }

    /** onDestroyView. */
    public void s() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        f();
    }

    /** onDetach. */
    public void f() {
        super.onDetach();
        z = null;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        a(hidden);
    }

    /** onHiddenChanged. */
    public void a(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    /** getActivity. */
    public final Activity h() {
        return getActivity();
    }

    /** getResources. */
    public final Resources i() {
        return getResources();
    }

    /** getChildFragmentManager. */
    public final m j() {
        return new m(getChildFragmentManager());
    }
}
