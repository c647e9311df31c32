package com.bravevel.eqchart_rk_1.dialog;

/**
 * Answer of a MessageDialog: the id its caller set in messageId, and yes (true) or no (false).
 */
public interface ConfirmListener {
    void onConfirm(int id, boolean yes);
}
