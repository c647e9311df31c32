/*
 * Receives whether PasswordSetupDialog accepted and saved a new password.
 */
package com.bravevel.eqchart_rk_1.dialog;

public interface PasswordSetupCallback {
    void onResult(boolean valid);
}
