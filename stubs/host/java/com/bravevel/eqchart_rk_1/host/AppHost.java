// App host launcher (compiled with the tests and the start only): starts MainActivity on
// Robolectric the way Android does, for every area's tests and the start command, and drives it.
//   AppHost.start()   a fresh app process: clears the app's static state (the song cache, the call
//                     state), grants the permissions MainActivity asks for, turns Bluetooth on, lets
//                     bindService create the real BTService / AudioPlayService, and launches
//                     MainActivity (create, start, resume). stop() finishes it again.
//   start(dsp)        start(), then connect(dsp).
//   run(ms)           moves background threads and the main looper together, in 10 ms steps.
//   until(done, ms)   runs in small steps until done holds, at most ms; whether it holds.
//   connect(dsp)      drives the app's own UI: the title-bar connect toggle, then the device
//                     list if it shows, until the sync has ended (toggle on, progress gone).
//   settle()          runs until the app is idle again after a resync, at most 20 s.
//   fragment(type)    the added fragment (page or shown dialog) of that class, or null.
//   view/text/tap     a view of the activity by id, its text, a click on it (then 300 ms run);
//   pick/answer       a row of the shown input list, yes or no to the shown message;
//   unlock(password)  the main page's advanced button and the password dialog; toast() the last.
//   touch(v, ...)     one touch event of the given action at (x, y) in v.
package com.bravevel.eqchart_rk_1.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;
import com.bravevel.eqchart_rk_1.R;
import com.bravevel.eqchart_rk_1.activity.MainActivity;
import com.bravevel.eqchart_rk_1.dialog.BtDeviceDialog;
import com.bravevel.eqchart_rk_1.dialog.InputSelectDialog;
import com.bravevel.eqchart_rk_1.dialog.MessageDialog;
import com.bravevel.eqchart_rk_1.dialog.PasswordDialog;
import com.bravevel.eqchart_rk_1.dialog.ProgressDialog;
import com.bravevel.eqchart_rk_1.music.SongLibrary;
import com.bravevel.eqchart_rk_1.receiver.PhoneReceiver;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public final class AppHost {
    private final ActivityController<MainActivity> controller;
    public final MainActivity activity;

    private AppHost(ActivityController<MainActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
    }

    public static AppHost start() {
        // Robolectric keeps classes loaded from one test to the next; a new process would not.
        ReflectionHelpers.setStaticField(SongLibrary.class, "cachedSongs", null);
        ReflectionHelpers.setStaticField(PhoneReceiver.class, "inCall", false);
        PhoneReceiver.setCallback(null);
        System.setProperty("robolectric.bindRealServices", "true");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.PROCESS_OUTGOING_CALLS, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        AppHost host = new AppHost(Robolectric.buildActivity(MainActivity.class).setup());
        host.run(100);
        return host;
    }

    public static AppHost start(FakeDsp dsp) {
        AppHost host = start();
        host.connect(dsp);
        return host;
    }

    public void stop() {
        controller.pause().stop().destroy();
        run(100);
    }

    public void run(long ms) {
        for (long t = 0; t < ms; t += 10) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
        }
    }

    public boolean until(BooleanSupplier done, long maxMs) {
        for (long t = 0; t < maxMs && !done.getAsBoolean(); t += 50) {
            run(50);
        }
        return done.getAsBoolean();
    }

    public void connect(FakeDsp dsp) {
        activity.findViewById(R.id.btn_dev_connect).performClick();
        for (int i = 0; i < 300 && !connected(); i++) {
            run(100);
            ListView view = deviceList();
            ListAdapter items = view == null ? null : view.getAdapter();
            for (int k = 0; items != null && k < items.getCount(); k++) {
                if (items.getItem(k).toString().contains(dsp.address)) {
                    view.performItemClick(items.getView(k, null, view), k, k);
                    break;
                }
            }
        }
        if (!connected()) throw new AssertionError("no connection to " + dsp.address);
    }

    public boolean connected() {
        return ((ToggleButton) activity.findViewById(R.id.btn_dev_connect)).isChecked()
                && fragment(ProgressDialog.class) == null;
    }

    /** The shown device list's rows, or null. */
    public ListView deviceList() {
        BtDeviceDialog list = fragment(BtDeviceDialog.class);
        return list == null || list.getView() == null ? null : (ListView) list.getView().findViewById(R.id.lv_bt_devices);
    }

    public void settle() {
        until(this::connected, 20000);
        run(500);
    }

    public <T extends Fragment> T fragment(Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.isAdded()) return type.cast(f);
        }
        return null;
    }

    public View view(int id) {
        return activity.findViewById(id);
    }

    public String text(int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** The text of the TextView with that id inside parent. */
    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    public void tap(int id) {
        view(id).performClick();
        run(300);
    }

    /** Picks a row of the shown InputSelectDialog. */
    public void pick(int position) {
        ListView list = (ListView) fragment(InputSelectDialog.class).getView().findViewById(R.id.lv_select_items);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        run(300);
    }

    /** Answers the shown MessageDialog. */
    public void answer(boolean yes) {
        fragment(MessageDialog.class).getView().findViewById(yes ? R.id.btn_msg_yes : R.id.btn_msg_no).performClick();
        run(300);
    }

    /** Opens the password dialog from the main page and types the password. */
    public void unlock(String password) {
        tap(R.id.btn_advanced);
        View dialog = fragment(PasswordDialog.class).getView();
        ((EditText) dialog.findViewById(R.id.ed_password)).setText(password);
        dialog.findViewById(R.id.btn_msg_yes).performClick();
        run(300);
    }

    public String toast() {
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    public static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }
}
