/*
 * Receives PasswordDialog's result on whether the entered password matched.
 */
package com.bravevel.eqchart_rk_1.dialog;

public interface PasswordCallback {
    void onResult(boolean valid);
}
