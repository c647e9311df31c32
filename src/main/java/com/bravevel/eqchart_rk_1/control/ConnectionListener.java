/*
 * Callbacks that A2dpConnector's receiver fires on A2DP connect, disconnect and bond events.
 */
package com.bravevel.eqchart_rk_1.control;

public interface ConnectionListener {
    void onConnected();
    void onDisconnected();
    void onBonded();
}
