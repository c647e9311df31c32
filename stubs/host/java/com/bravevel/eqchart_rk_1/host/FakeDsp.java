// Stand-in for the car-audio DSP the app remote-controls (compiled with the tests and the start
// only, never with the app). A simulated device on Robolectric's Bluetooth shadows that lets
// BTService and A2dpConnector run unchanged; every reply is computed from the state it holds.
//
// API (everything on the main thread, which is the test thread under Robolectric):
//   FakeDsp.install(address, name)  put the device in range: it shows in LE scans (through the
//                                   adapter's LE scan callbacks), accepts connectGatt and offers
//                                   service ae00 (ae01 write, ae02 notify + 2902 descriptor); its
//                                   Bluetooth-audio side (address with the colon groups reversed,
//                                   bonded) accepts the A2DP connect and reports its state.
//                                   DEFAULT_ADDRESS / DEFAULT_NAME are the usual values.
//   slot(uiId), setSlot(uiId, v)    the 4096 16-bit slots, by the app's 1-based id (wire = id-1).
//                                   Writing INPUT also sets STATUS (the source the app polls).
//   modeName(m), setModeName(m, s)  the 8 mode names (GBK, 14 bytes); activeMode() = slot(MODE).
//   setPresent(false)               out of range: no adverts, connections never complete, an open
//                                   link and the audio link drop. isLinked(), isAudioConnected().
//   usb                             the UsbStick (set by its constructor) that gets each (lo, hi, op)
//                                   triple of the app's 0x72 frames.
//   sendFrame(cmd, payload)         sends 80 L cmd payload crcHi crcLo (CRC-16/MODBUS over the
//                                   first L bytes) as 20-byte notifications, e.g. 0x71 frames;
//   sendBytes(raw)                  the same for raw bytes (broken frames for fault tests).
// Frames answered (notes/service.md section 4): 0x00 ping (id 0x100A), 0x06 read, 0x03 write
// (stored, then echoed), 0x61 bulk read (125 values), 0x04 name read, 0x10 name write (stores
// the current slots as that mode), 0x01 activate (loads the mode). The command slot takes 0xB5nn
// (delete mode nn) and 0xA5A6 (factory reset). A mode holds every slot outside the control
// block INPUT..STATUS; factory state is a flat EQ with the app's start-up defaults, everything
// else zero, input 2, mode 1, blank names.
package com.bravevel.eqchart_rk_1.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import com.bravevel.eqchart_rk_1.service.Crc16;
import com.bravevel.eqchart_rk_1.table.BandIdTable;
import com.bravevel.eqchart_rk_1.table.OffsetTable;
import com.bravevel.eqchart_rk_1.value.ValueCodec;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public final class FakeDsp {
    public static final String DEFAULT_ADDRESS = "00:11:22:33:44:55";
    public static final String DEFAULT_NAME = "DSP";
    public static final int INPUT = 1555, MODE = 1563;
    private static final int DEVICE_ID = 0x100A, COMMAND = 1567, STATUS = 1569;
    private static final UUID SERVICE = UUID.fromString("0000ae00-0000-1000-8000-00805f9b34fb");
    private static final UUID WRITE = UUID.fromString("0000ae01-0000-1000-8000-00805f9b34fb");
    private static final UUID NOTIFY = UUID.fromString("0000ae02-0000-1000-8000-00805f9b34fb");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final Charset GBK = Charset.forName("GBK");

    public final String address;
    private final String name, audioAddress;
    UsbStick usb;

    private final int[] slots = new int[4096];
    private final int[][] modes = new int[8][];
    private int[] factory;
    private final byte[][] names = new byte[8][];
    private final Handler main = new Handler(Looper.getMainLooper());
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final BluetoothDevice device, audioDevice;
    private final BluetoothA2dp a2dp;
    private boolean present = true, audioConnected;
    private volatile boolean notifying;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notifyChar;

    public static FakeDsp install(String address, String name) {
        return new FakeDsp(address, name);
    }

    private FakeDsp(String address, String name) {
        this.address = address;
        this.name = name;
        String[] parts = address.split(":");
        StringBuilder reversed = new StringBuilder();
        for (int i = parts.length - 1; i >= 0; i--) reversed.append(parts[i]).append(i > 0 ? ":" : "");
        audioAddress = reversed.toString();
        factoryReset();
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onGattConnection);
        audioDevice = adapter.getRemoteDevice(audioAddress);
        shadowOf(audioDevice).setName(name);
        shadowOf(audioDevice).setBondState(BluetoothDevice.BOND_BONDED);
        a2dp = ReflectionHelpers.callConstructor(BluetoothA2dp.class,
                ClassParameter.from(Context.class, RuntimeEnvironment.getApplication()),
                ClassParameter.from(BluetoothAdapter.class, adapter));
        try {
            Class<?> service = Class.forName("android.bluetooth.IBluetoothA2dp");
            ReflectionHelpers.setField(a2dp, "mService", Proxy.newProxyInstance(service.getClassLoader(),
                    new Class<?>[] {service}, (proxy, method, args) -> {
                        if (method.getName().equals("connect")) {
                            BluetoothDevice d = (BluetoothDevice) args[0];
                            main.postDelayed(() -> { if (present && d.getAddress().equals(audioAddress)) setAudio(true); }, 300);
                            return true;
                        }
                        throw new UnsupportedOperationException("A2DP " + method.getName());
                    }));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        tick();
    }

    public int slot(int uiId) {
        return slots[uiId - 1];
    }

    public void setSlot(int uiId, int value) {
        store(uiId - 1, value);
    }

    public int activeMode() {
        return slots[MODE - 1];
    }

    public String modeName(int mode) {
        return new String(names[mode - 1], GBK).trim();
    }

    public void setModeName(int mode, String text) {
        names[mode - 1] = Arrays.copyOf((text + "              ").getBytes(GBK), 14);
    }

    public boolean isLinked() {
        return gatt != null && notifying && !shadowOf(gatt).isClosed();
    }

    public boolean isAudioConnected() {
        return audioConnected;
    }

    public void setPresent(boolean on) {
        present = on;
        if (!on && gatt != null) {
            BluetoothGatt g = gatt;
            gatt = null;
            notifying = false;
            app.onConnectionStateChange(g, 8, BluetoothProfile.STATE_DISCONNECTED);
        }
        if (!on && audioConnected) setAudio(false);
    }

    public void sendFrame(int cmd, byte[] payload) {
        if (!isLinked()) return;
        int len = 3 + payload.length;
        byte[] f = new byte[len + 2];
        f[0] = (byte) 0x80;
        f[1] = (byte) len;
        f[2] = (byte) cmd;
        System.arraycopy(payload, 0, f, 3, payload.length);
        int crc = Crc16.computeCrc16(f, len);
        f[len] = (byte) (crc >> 8);
        f[len + 1] = (byte) crc;
        sendBytes(f);
    }

    public void sendBytes(byte[] raw) {
        if (!isLinked()) return;
        for (int i = 0; i < raw.length; i += 20) {
            notifyChar.setValue(Arrays.copyOfRange(raw, i, Math.min(raw.length, i + 20)));
            app.onCharacteristicChanged(gatt, notifyChar);
        }
    }

    // Every 250 ms: advertise to running LE scans, notice a link the app closed, and offer the
    // A2DP proxy again after the app closed it.
    private void tick() {
        if (present) {
            byte[] n = name.getBytes(Charset.forName("UTF-8"));
            byte[] advert = new byte[n.length + 5];
            advert[0] = 2; advert[1] = 1; advert[2] = 6; advert[3] = (byte) (n.length + 1); advert[4] = 9;
            System.arraycopy(n, 0, advert, 5, n.length);
            for (BluetoothAdapter.LeScanCallback cb : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
                cb.onLeScan(device, -50, advert);
            }
        }
        if (gatt != null && shadowOf(gatt).isClosed()) {
            gatt = null;
            notifying = false;
        }
        if (!shadowOf(adapter).hasActiveProfileProxy(BluetoothProfile.A2DP)) {
            shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, a2dp);
        }
        main.postDelayed(this::tick, 250);
    }

    private void onGattConnection(BluetoothGatt g) {
        if (!present) return;
        ShadowBluetoothGatt sg = shadowOf(g);
        BluetoothGattCallback to = sg.getGattCallback();
        BluetoothGattService svc = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic w = new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic n = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        n.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        svc.addCharacteristic(w);
        svc.addCharacteristic(n);
        sg.addDiscoverableService(svc);
        sg.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
                to.onConnectionStateChange(g, status, state);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                to.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                if (d.getUuid().equals(CCCD)) {
                    notifying = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                }
                to.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                byte[] frame = c.getValue().clone();
                main.post(() -> { if (gatt == g) receive(frame); });
                to.onCharacteristicWrite(g, c, status);
            }
        });
        main.postDelayed(() -> {
            if (present && !sg.isClosed()) {
                gatt = g;
                app = to;
                notifyChar = n;
                notifying = false;
                to.onConnectionStateChange(g, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
            }
        }, 100);
    }

    // One written frame (the app writes whole frames of at most 20 bytes); bad ones are ignored.
    private void receive(byte[] f) {
        int len = f.length > 4 ? f[1] & 0xFF : 0;
        if ((f[0] & 0xFF) != 0x80 || len + 2 != f.length || Crc16.computeCrc16(f, len) != u16(f, len)) return;
        int cmd = f[2] & 0xFF, p = f[3];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        switch (cmd) {
            case 0x00:
                put(out, DEVICE_ID);
                break;
            case 0x06:
                for (int i = 3; i + 1 < len; i += 2) {
                    int a = u16(f, i);
                    if (a < slots.length) { put(out, a); put(out, slots[a]); }
                }
                break;
            case 0x03:
                for (int i = 3; i + 3 < len; i += 4) {
                    int a = u16(f, i), v = u16(f, i + 2);
                    if (a < slots.length) { store(a, v); put(out, a); put(out, v); }
                }
                break;
            case 0x61: {
                int a = u16(f, 3);
                if (a >= slots.length) return;
                put(out, a);
                for (int k = a; k < Math.min(slots.length, a + 125); k++) put(out, slots[k]);
                break;
            }
            case 0x04:
                if (p < 1 || p > 8) return;
                out.write(p);
                out.write(names[p - 1], 0, 14);
                break;
            case 0x10:
                if (p < 1 || p > 8 || len != 18) return;
                names[p - 1] = Arrays.copyOfRange(f, 4, 18);
                modes[p - 1] = slots.clone();
                out.write(p);
                break;
            case 0x01:
                if (p < 1 || p > 8) return;
                load(p);
                out.write(p);
                break;
            case 0x72:
                for (int i = 3; i + 2 < len; i += 3) {
                    if (usb != null) usb.onCommand(f[i] & 0xFF, f[i + 1] & 0xFF, f[i + 2] & 0xFF);
                }
                return;
            default:
                return;
        }
        sendFrame(cmd, out.toByteArray());
    }

    private void store(int a, int v) {
        slots[a] = v;
        if (a == INPUT - 1) {
            slots[STATUS - 1] = v;
        } else if (a == COMMAND - 1 && v == 0xA5A6) {
            factoryReset();
        } else if (a == COMMAND - 1 && (v >> 8) == 0xB5 && (v & 0xFF) >= 1 && (v & 0xFF) <= 8) {
            modes[(v & 0xFF) - 1] = factory.clone();
            setModeName(v & 0xFF, "");
            if ((v & 0xFF) == activeMode()) load(v & 0xFF);
        }
    }

    private void load(int mode) {
        for (int a = 0; a < slots.length; a++) {
            if (a < INPUT - 1 || a >= STATUS) slots[a] = modes[mode - 1][a];
        }
        slots[MODE - 1] = mode;
    }

    private void factoryReset() {
        Arrays.fill(slots, 0);
        // Factory sound: the defaults the app itself writes at its start, a flat EQ on every output.
        slots[BandIdTable.sliderRowIds[0] - 1] = ValueCodec.encodeGain(false, 100);
        for (int ch = 0; ch < 8; ch++) {
            slots[BandIdTable.channelGainIds[ch] - 1] = ValueCodec.encodeGain(false, 100);
            slots[BandIdTable.eqEnable[ch] - 1] = 1;
            slots[BandIdTable.limiterThreshold[ch] - 1] = 200;
            slots[BandIdTable.limiterAttack[ch] - 1] = 3;
            slots[BandIdTable.lowFilterMode[ch] - 1] = ValueCodec.lowFilterCodes[0];
            slots[BandIdTable.highFilterMode[ch] - 1] = ValueCodec.highFilterCodes[0];
            slots[BandIdTable.lowFilterFreq[ch] - 1] = ValueCodec.encodeFrequency(ValueCodec.frequencies[ValueCodec.frequencies.length - 2]);
            slots[BandIdTable.highFilterFreq[ch] - 1] = ValueCodec.encodeFrequency(ValueCodec.frequencies[1]);
            for (int band = 0; band < 15; band++) {
                slots[BandIdTable.gain[ch] + band * 4 - 1] = ValueCodec.gainToSlot(0);
                slots[BandIdTable.frequency[ch] + band * 4 - 1] = ValueCodec.encodeFrequency(ValueCodec.frequencies[OffsetTable.tickOffsets[band]]);
                slots[BandIdTable.q[ch] + band * 4 - 1] = ValueCodec.qToSlot(5.7);
                slots[BandIdTable.type[ch] + band * 4 - 1] = 7;
            }
        }
        slots[INPUT - 1] = slots[STATUS - 1] = 2;
        slots[MODE - 1] = 1;
        factory = slots.clone();
        for (int m = 1; m <= 8; m++) {
            modes[m - 1] = factory.clone();
            setModeName(m, "");
        }
    }

    private void setAudio(boolean on) {
        audioConnected = on;
        int state = on ? BluetoothProfile.STATE_CONNECTED : BluetoothProfile.STATE_DISCONNECTED;
        shadowOf(a2dp).addDevice(audioDevice, state);
        Intent intent = new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
        intent.putExtra(BluetoothProfile.EXTRA_STATE, state);
        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, audioDevice);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }

    private static void put(ByteArrayOutputStream out, int v) {
        out.write(v >> 8);
        out.write(v);
    }

    private static int u16(byte[] f, int i) {
        return ((f[i] & 0xFF) << 8) | (f[i + 1] & 0xFF);
    }
}
