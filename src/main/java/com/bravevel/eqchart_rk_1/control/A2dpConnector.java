/*
 * Keeps the connected flag in step with Bluetooth events and lets the caller connect device
 * through the A2DP proxy. profileListener stores the proxy once the A2DP service is bound and sets
 * connected from device's current state. The receiver updates connected and calls listener on
 * connection-state and bond-state broadcasts, and a new bond also triggers connect(). device and
 * listener have to be set before these callbacks run, and connect() does nothing until the proxy
 * has arrived.
 */
package com.bravevel.eqchart_rk_1.control;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Tracks the bond and A2DP connection state of one Bluetooth device and
 * connects it through the A2DP profile's "connect" method looked up by reflection.
 */
public final class A2dpConnector {

    public boolean autoConnect;

    public Context context;

    public BluetoothAdapter adapter;
    /**
     * The one device whose state onServiceConnected reads and which connect() targets, so it
     * should be set before the proxy arrives.
     */
    public BluetoothDevice device;
    public String address;

    /**
     * Written by the receiver and by onServiceConnected. It becomes true on STATE_CONNECTED and
     * false on STATE_DISCONNECTED, and the connecting and disconnecting steps leave it unchanged.
     */
    public boolean connected;

    public boolean receiverRegistered;

    /**
     * Called without a null check, so it must be set before any connected, disconnected or bonded
     * broadcast arrives.
     */
    public ConnectionListener listener;

    public A2dpConnector() {}

    public A2dpConnector(Context context)
    {
        this.context = context;

    }

    /**
     * Looks up the public connect(BluetoothDevice) method on the proxy's runtime class and invokes
     * it. A failed lookup or invocation only prints a stack trace, so the caller learns nothing
     * either way and waits for a broadcast instead.
     */
    public final void connect()
    {
        if((a2dpProfile == null) || (device == null)){
            return;
        }

        Method connect;
        try {
            connect = a2dpProfile.getClass().getMethod("connect", BluetoothDevice.class);
            connect.invoke(a2dpProfile, device);

        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Null until onServiceConnected delivers the A2DP proxy, and nothing in this class clears it
     * afterwards.
     */
    public BluetoothA2dp a2dpProfile = null;

    public final BroadcastReceiver receiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            // Events are not matched against device, so a state change on any A2DP device updates
            // connected and notifies listener.
            switch(action){

                case BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED:

                    // A missing state extra reads as -1, which falls to the default case and
                    // changes nothing.
                    final int connState = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
                    BluetoothDevice dev;

                    switch(connState){
                        case BluetoothProfile.STATE_CONNECTED:
                            connected = true;
                            dev = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                            new StringBuilder("device: ").append(dev.getName()).append(" connected");
                            listener.onConnected();
                            break;
                        case BluetoothProfile.STATE_CONNECTING:
                            dev = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                            new StringBuilder("device: ").append(dev.getName()).append(" connecting");
                            break;
                        case BluetoothProfile.STATE_DISCONNECTED:
                            connected = false;
                            dev = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                            new StringBuilder("device: ").append(dev.getName()).append(" disconnected");
                            listener.onDisconnected();
                            break;
                        case BluetoothProfile.STATE_DISCONNECTING:
                            dev = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                            new StringBuilder("device: ").append(dev.getName()).append(" disconnecting");
                            break;
                        default:
                            break;
                    }
                    break;

                case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
                    // A missing bond extra reads as BOND_NONE, which calls neither listener nor
                    // connect().
                    final int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
                    final BluetoothDevice bondDev = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                    switch(bondState){
                        case BluetoothDevice.BOND_BONDED:
                            new StringBuilder("Device:").append(bondDev.getName()).append(" bonded.");
                            // A new bond is reported and triggers connect() at once. That call is
                            // still a no-op if the proxy has not arrived yet.
                            listener.onBonded();
                            connect();
                            break;
                        case BluetoothDevice.BOND_BONDING:
                            new StringBuilder("Device:").append(bondDev.getName()).append(" bonding.");
                            break;
                        case BluetoothDevice.BOND_NONE:
                            new StringBuilder("Device:").append(bondDev.getName()).append(" not bonded.");
                            break;
                        default: break;
                    }
                    break;
                default: break;
            }
        }
    };

    public BluetoothProfile.ServiceListener profileListener = new BluetoothProfile.ServiceListener() {
        // Empty, so a2dpProfile keeps the last proxy after the service disconnects.
        public void onServiceDisconnected(int profile) {}
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            if(profile == BluetoothProfile.A2DP){
                a2dpProfile = (BluetoothA2dp) proxy;

                // A connecting device already counts as connected
                if((a2dpProfile.getConnectionState(device) == BluetoothProfile.STATE_CONNECTED)
                        || (a2dpProfile.getConnectionState(device) == BluetoothProfile.STATE_CONNECTING)){
                    connected = true;
                } else connected = false;

            }
        }
    };
}
