// App host launcher (compiled with the tests and the start only): starts MainActivity on
// Robolectric the way Android does, for every area's tests and the start command.
//   AppHost.start()   grants the permissions MainActivity asks for, turns Bluetooth on, lets
//                     bindService create the real BTService / AudioPlayService, and launches
//                     MainActivity (create, start, resume). stop() finishes it again.
//   run(ms)           moves background threads and the main looper together, in 10 ms steps.
//   connect(dsp)      drives the app's own UI: the title-bar connect toggle, then the device
//                     list if it shows, until the sync has ended (toggle on, progress gone).
//   dialog(type)      the shown dialog fragment of that class, or null.
package com.bravevel.eqchart_rk_1.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ToggleButton;
import com.bravevel.eqchart_rk_1.R;
import com.bravevel.eqchart_rk_1.activity.MainActivity;
import com.bravevel.eqchart_rk_1.dialog.BtDeviceDialog;
import com.bravevel.eqchart_rk_1.dialog.ProgressDialog;
import java.util.concurrent.TimeUnit;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public final class AppHost {
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;

    private AppHost(ActivityController<MainActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
    }

    public static AppHost start() {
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

    public void connect(FakeDsp dsp) {
        activity.findViewById(R.id.btn_dev_connect).performClick();
        for (int i = 0; i < 300 && !connected(); i++) {
            run(100);
            BtDeviceDialog list = dialog(BtDeviceDialog.class);
            ListView view = list == null || list.getView() == null ? null
                    : (ListView) list.getView().findViewById(R.id.lv_bt_devices);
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
                && dialog(ProgressDialog.class) == null;
    }

    public <T extends Fragment> T dialog(Class<T> type) {
        for (Fragment f : activity.getFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.isAdded()) return type.cast(f);
        }
        return null;
    }
}
