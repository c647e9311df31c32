/*
 * Drives the app's Bluetooth connect path under Robolectric against a FakeDsp, using the app's own
 * views and dialogs. Each test gets a fresh FakeDsp from the field initializer and starts the app
 * through AppHost. Time moves only through run or until, which step background threads and the
 * main looper together. The tests cover picking from the scan list, reconnecting by saved address,
 * a brief radio drop, an absent device, a failed handshake and frame reassembly. Two tests read
 * BTService fields by reflection. The FakeDsp outlives an AppHost restart inside one test, so its
 * slots carry over.
 */
package com.bravevel.eqchart_rk_1.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.widget.ListView;
import android.widget.ToggleButton;
import com.bravevel.eqchart_rk_1.R;
import com.bravevel.eqchart_rk_1.dialog.BtDeviceDialog;
import com.bravevel.eqchart_rk_1.dialog.ProgressDialog;
import com.bravevel.eqchart_rk_1.host.AppHost;
import com.bravevel.eqchart_rk_1.host.FakeDsp;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    /**
     * JUnit builds a new instance per test, so every test starts with factory slots and a device
     * in range that advertises every 250 ms.
     */
    private final FakeDsp dsp = FakeDsp.install(FakeDsp.DEFAULT_ADDRESS, FakeDsp.DEFAULT_NAME);
    private AppHost host;

    @After
    public void stopApp() {
        // Tests that fail before starting the app leave host null. stop() pauses, stops and
        // destroys the activity, then runs 100 ms.
        if (host != null) host.stop();
    }

    private void click(int id) {
        host.view(id).performClick();
    }

    private boolean toggleOn() {
        return ((ToggleButton) host.view(R.id.btn_dev_connect)).isChecked();
    }

    private String savedAddress() {
        // Null means nothing has been saved yet. absentDeviceGivesNoMatchListThenFailure writes
        // this key itself to take the saved-address path.
        return RuntimeEnvironment.getApplication().getSharedPreferences("app_data", Context.MODE_PRIVATE)
                .getString("bt_address", null);
    }

    @Test
    public void connectJob() {
        dsp.setSlot(FakeDsp.INPUT, 3);
        dsp.setSlot(FakeDsp.MODE, 4);
        host = AppHost.start();
        click(R.id.btn_dev_connect);
        // until polls in 50 ms steps for at most 10 s. Without it the dialog may not exist yet and
        // deviceList() would return null.
        host.until(() -> host.deviceList() != null && host.deviceList().getCount() == 1, 10000);
        // No saved address: the list shows what the scan finds, the stand-in by name and address.
        ListView list = host.deviceList();
        assertEquals(1, list.getCount());
        // Each row is the device name and address joined by a newline. DEFAULT_NAME is "DSP".
        assertEquals("DSP\n" + dsp.address, list.getItemAtPosition(0));
        list.performItemClick(null, 0, 0);
        boolean percent = false;
        // The progress dialog is gone once connected() holds, so it is sampled at every 50 ms
        // step, up to 400 steps (20 s). percent records whether it ever showed a bare number
        // followed by %.
        for (int i = 0; i < 400 && !host.connected(); i++) {
            host.run(50);
            ProgressDialog p = host.fragment(ProgressDialog.class);
            percent |= p != null && p.messageView != null && p.messageView.getText().toString().matches("\\d+%");
        }
        assertTrue(host.connected());
        assertTrue(percent);
        assertTrue(dsp.isLinked());
        // The scan was stopped, so no LE callback is left for FakeDsp's tick to advertise to.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        assertEquals(dsp.address, savedAddress());
        // The main page shows the mode and input the stand-in holds.
        assertTrue(host.view(R.id.layout_dsp_mode_4).isSelected());
        assertTrue(host.view(R.id.tv_input_2).isSelected());
        assertFalse(host.view(R.id.tv_input_1).isSelected());

        // A control's change lands in the stand-in's slot.
        click(R.id.tv_input_1);
        // By the same offset, clicking tv_input_1 writes 2 into INPUT.
        host.until(() -> dsp.slot(FakeDsp.INPUT) == 2, 10000);
        assertEquals(2, dsp.slot(FakeDsp.INPUT));

        // Toggle off: disconnected.
        click(R.id.btn_dev_connect);
        // isLinked needs the GATT still open, so this waits for the app to close its side.
        host.until(() -> host.toast().equals("Disconnected") && !toggleOn() && !dsp.isLinked(), 10000);
        assertEquals("Disconnected", host.toast());
        assertFalse(toggleOn());
        assertFalse(dsp.isLinked());

        // Restart: the saved address is found by the scan and connected with no list.
        host.stop();
        host = AppHost.start();
        click(R.id.btn_dev_connect);
        // Up to 300 steps of 50 ms. The check runs at every step, so the device list must never
        // appear on this path.
        for (int i = 0; i < 300 && !host.connected(); i++) {
            host.run(50);
            assertNull(host.fragment(BtDeviceDialog.class));
        }
        assertTrue(host.connected());
        assertTrue(dsp.isLinked());
        // The FakeDsp kept INPUT = 2 from the earlier click, and the resync shows it as
        // tv_input_1.
        assertTrue(host.view(R.id.tv_input_1).isSelected());
    }

    @Test
    public void briefDropReconnectsWithOneLinkThread() {
        host = AppHost.start(dsp);
        BTService service = ReflectionHelpers.getField(host.activity, "btService");
        // Kept to compare identity after the drop: a reconnect has to install a new thread and end
        // this one.
        Thread player = ReflectionHelpers.getField(service, "linkThread");
        // setPresent(false) drops the link at once with status 8. Making it present again right
        // away lets the reconnect succeed.
        dsp.setPresent(false);
        dsp.setPresent(true);
        host.until(() -> ReflectionHelpers.getField(service, "linkThread") != player && dsp.isLinked(), 20000);
        assertTrue(dsp.isLinked());
        assertFalse(player.isAlive());
    }

    @Test
    public void absentDeviceGivesNoMatchListThenFailure() {
        // commit writes synchronously, so the address is in place before the app starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("app_data", Context.MODE_PRIVATE).edit()
                .putString("bt_address", dsp.address).commit();
        dsp.setPresent(false);
        host = AppHost.start();
        click(R.id.btn_dev_connect);
        host.until(() -> host.toast().equals("No matching device found"), 20000);
        assertEquals("No matching device found", host.toast());
        // The list is still shown after the failure toast, with no rows.
        assertEquals(0, host.deviceList().getCount());
        // Heard once in the list, gone again when picked: the connection times out.
        dsp.setPresent(true);
        // Once present, the next tick (within 250 ms) advertises, so a row appears.
        host.until(() -> host.deviceList().getCount() > 0, 10000);
        // Going absent before the click makes FakeDsp ignore the connectGatt, so the app can only
        // time out.
        dsp.setPresent(false);
        host.deviceList().performItemClick(null, 0, 0);
        host.until(() -> host.toast().equals("Connecting…"), 10000);
        assertEquals("Connecting…", host.toast());
        host.until(() -> host.toast().equals("Connection failed") && !toggleOn()
                && host.fragment(ProgressDialog.class) == null, 20000);
        assertEquals("Connection failed", host.toast());
        assertFalse(toggleOn());
        assertNull(host.fragment(ProgressDialog.class));
    }

    @Test
    public void busyHandshakeFailsAndDropsTheLink() {
        // Slot 1565 reads 1 while the app pings: BTService must give up, report and disconnect.
        dsp.setSlot(1565, 1);
        host = AppHost.start();
        click(R.id.btn_dev_connect);
        host.until(() -> host.deviceList() != null && host.deviceList().getCount() > 0, 10000);
        host.deviceList().performItemClick(null, 0, 0);
        // The link does come up before the handshake fails; linked remembers that, because it is
        // gone by the end. Up to 200 steps of 50 ms.
        boolean linked = false;
        for (int i = 0; i < 200 && !host.toast().equals("Connection failed"); i++) {
            host.run(50);
            linked |= dsp.isLinked();
        }
        assertTrue(linked);
        assertEquals("Connection failed", host.toast());
        assertFalse(toggleOn());
        assertFalse(dsp.isLinked());
        // A failed handshake must not store the address.
        assertNull(savedAddress());
    }

    @Test
    public void framesAreReassembledAndBadCrcDropped() {
        host = AppHost.start(dsp);
        BTService service = ReflectionHelpers.getField(host.activity, "btService");
        // Noise, a good read reply for id 1000, the same for id 1001 with a broken CRC, and a
        // good one for id 1002, sent as 20-byte notifications that cut through the frames.
        byte[] good = {(byte) 0x80, 0x07, 0x06, 0x03, (byte) 0xE7, 0x12, 0x34, 0, 0};
        byte[] bad = {(byte) 0x80, 0x07, 0x06, 0x03, (byte) 0xE8, 0x56, 0x78, 0, 0};
        byte[] next = {(byte) 0x80, 0x07, 0x06, 0x03, (byte) 0xE9, 0x0B, (byte) 0xCD, 0, 0};
        for (byte[] f : new byte[][] {good, bad, next}) {
            // CRC over the first 7 bytes, stored high byte first, as FakeDsp.sendFrame does.
            int crc = Crc16.computeCrc16(f, 7);
            f[7] = (byte) (crc >> 8);
            f[8] = (byte) crc;
        }
        // Corrupting the CRC's low byte after computing it makes only the middle frame fail its
        // check.
        bad[8]++;
        // Noise sits at 0–1, good at 2–10, bad at 11–19 and next at 20–28. sendBytes delivers
        // pieces of 20 and 9 bytes.
        byte[] raw = new byte[2 + 27];
        raw[0] = 0x11;
        raw[1] = 0x22;
        System.arraycopy(good, 0, raw, 2, 9);
        System.arraycopy(bad, 0, raw, 11, 9);
        System.arraycopy(next, 0, raw, 20, 9);
        // The rejected frame must leave id 1001 at its earlier value.
        int kept = service.getSlotValue(1001);
        dsp.sendBytes(raw);
        host.run(100);
        assertEquals(0x1234, service.getSlotValue(1000));
        assertEquals(kept, service.getSlotValue(1001));
        assertEquals(0x0BCD, service.getSlotValue(1002));
    }
}
