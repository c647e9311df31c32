/*
 * Two notifications: one when a call starts ringing or goes off-hook, and one when the line
 * returns to idle.
 */
package com.bravevel.eqchart_rk_1.receiver;

public interface CallStateCallback
{
    void onCallBusy();

    void onCallIdle();
}
