package com.bravevel.eqchart_rk_1.dialog;

public interface DeviceSelectListener {
    /**
     * Receives the Bluetooth address of the device picked from the list.
     */
    void onDeviceSelected(String address);
}
