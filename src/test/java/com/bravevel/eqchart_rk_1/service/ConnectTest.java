package com.bravevel.eqchart_rk_1.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.ToggleButton;
import com.bravevel.eqchart_rk_1.R;
import com.bravevel.eqchart_rk_1.dialog.BtDeviceDialog;
import com.bravevel.eqchart_rk_1.dialog.ProgressDialog;
import com.bravevel.eqchart_rk_1.host.AppHost;
import com.bravevel.eqchart_rk_1.host.FakeDsp;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

    @Test
    public void connectJob() {
        FakeDsp dsp = FakeDsp.install(FakeDsp.DEFAULT_ADDRESS, FakeDsp.DEFAULT_NAME);
        dsp.setSlot(FakeDsp.INPUT, 3);
        dsp.setSlot(FakeDsp.MODE, 4);
        AppHost host = AppHost.start();
        host.activity.findViewById(R.id.btn_dev_connect).performClick();
        host.run(1000);
        BtDeviceDialog list = host.dialog(BtDeviceDialog.class);
        assertNotNull(list);
        ListView view = (ListView) list.getView().findViewById(R.id.lv_bt_devices);
        assertEquals(1, view.getCount());
        System.out.println("ITEM " + view.getAdapter().getItem(0));
        view.performItemClick(null, 0, 0);
        boolean percent = false;
        for (int i = 0; i < 300 && !host.connected(); i++) {
            host.run(50);
            ProgressDialog p = host.dialog(ProgressDialog.class);
            if (p != null && p.messageView != null && p.messageView.getText().toString().endsWith("%")) percent = true;
        }
        System.out.println("TOAST " + ShadowToast.getTextOfLatestToast());
        assertTrue(host.connected());
        assertTrue(percent);
        assertTrue(host.activity.findViewById(R.id.layout_dsp_mode_4).isSelected());
        assertTrue(host.activity.findViewById(R.id.tv_input_2).isSelected());
    }
}
