/*
 * A Bluetooth LE scan runs for as long as the dialog is up. Each new device is appended both to
 * addresses and, as display text, to items, so a row's position is its address's index. Scan
 * results are posted to the list view and applied there, the cancel button dismisses, and
 * onDismiss stops the scan with the same callback object that started it.
 */
package com.bravevel.eqchart_rk_1.dialog;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import com.bravevel.eqchart_rk_1.R;

import java.util.ArrayList;

/**
 * Lists the LE devices an LE scan finds, by name (or address when nameless). Picking one hands
 * its address to the listener; the scan runs while the dialog is shown and stops when it closes.
 */
public final class BtDeviceDialog extends android.support.v4.app.DialogFragment {

    /**
     * Must be set before a device is picked.
     */
    public DeviceSelectListener listener;

    /**
     * Taken from the BluetoothManager when the dialog is constructed.
     */
    private BluetoothAdapter adapter;
    private final ArrayList<String> addresses = new ArrayList<>();
    private ArrayAdapter<String> items;
    private ListView deviceList;
    private Button cancelButton;

    public BtDeviceDialog(Context context) {
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    private BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Posting to the list runs the change on the UI thread, where the ArrayAdapter and
            // ListView are updated, whatever thread delivers the scan result.
            deviceList.post(new Runnable() {
                @Override
                public void run() {
                    String address = device.getAddress();
                    // A scan reports the same device many times; checking the address keeps one
                    // row per device.
                    if (!addresses.contains(address)) {
                        String name = device.getName();
                        addresses.add(address);
                        // A nameless device is shown by its address alone; a named one shows the
                        // name over the address.
                        items.add((name == null || name.isEmpty()) ? address : name + "\n" + address);
                    }
                }
            });
        }
    };

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_bt_device, container, false);
        // Removes the dialog's title bar.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        items = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
        // A fresh adapter plus cleared addresses makes a recreated view start with both lists
        // empty and in step.
        addresses.clear();

        deviceList = (ListView) view.findViewById(R.id.lv_bt_devices);
        deviceList.setAdapter(items);
        deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes addresses directly because both lists are appended
                // together.
                listener.onDeviceSelected(addresses.get(position));
            }
        });

        cancelButton = (Button) view.findViewById(R.id.btn_bt_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // The scan starts last, once deviceList and items exist, because the callback uses both.
        adapter.startLeScan(scanCallback);

        return view;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        // stopLeScan takes the same callback instance; closing through the cancel button also ends
        // up here.
        adapter.stopLeScan(scanCallback);
        super.onDismiss(dialog);
    }
}
