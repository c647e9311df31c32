/*
 * Covers the password gate on the advanced pages and the dialog that changes the password. Tests
 * unlock through AppHost, read the toast, and check the visibility of layout_base and
 * layout_advanced. newPassword fills and confirms the PasswordSetupDialog that is showing.
 * Restarting the host checks what was stored: a changed password replaces 666666, and refused
 * attempts leave it in place.
 */
package com.bravevel.eqchart_rk_1.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.EditText;
import com.bravevel.eqchart_rk_1.R;
import com.bravevel.eqchart_rk_1.host.AppHost;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PasswordTest {
    private AppHost host;

    @After
    public void stop() {
        host.stop();
    }

    /** Types the two fields of the shown password-setup dialog and presses OK. */
    private void newPassword(String first, String second) {
        // The dialog is found as the PasswordSetupDialog fragment, which must be showing; the 300
        // ms run after OK lets the toast and the dismissal happen.
        View dialog = host.fragment(PasswordSetupDialog.class).getView();
        ((EditText) dialog.findViewById(R.id.ed_password_1)).setText(first);
        ((EditText) dialog.findViewById(R.id.ed_password_2)).setText(second);
        dialog.findViewById(R.id.btn_msg_yes).performClick();
        host.run(300);
    }

    @Test
    public void unlockAdvancedAndChangePassword() {
        host = AppHost.start();
        // A wrong password shows a toast and keeps the advanced layout hidden; the right one swaps
        // layout_base for layout_advanced.
        host.unlock("111111");
        assertEquals("Wrong password", host.toast());
        assertEquals(View.GONE, host.view(R.id.layout_advanced).getVisibility());
        host.unlock("666666");
        assertEquals(View.VISIBLE, host.view(R.id.layout_advanced).getVisibility());
        assertEquals(View.GONE, host.view(R.id.layout_base).getVisibility());

        host.tap(R.id.btn_page_setting);
        host.tap(R.id.btn_password_setup);
        newPassword("a1b2c3", "a1b2c3");
        assertEquals("Password changed", host.toast());
        assertNull(host.fragment(PasswordSetupDialog.class));

        // After the restart, the old password is refused and only the new one opens the advanced
        // pages.
        host.stop();
        host = AppHost.start();
        host.unlock("666666");
        assertEquals(View.GONE, host.view(R.id.layout_advanced).getVisibility());
        host.unlock("a1b2c3");
        assertEquals(View.VISIBLE, host.view(R.id.layout_advanced).getVisibility());
    }

    @Test
    public void mismatchedAndWrongLengthAreRefused() {
        host = AppHost.start();
        host.unlock("666666");
        host.tap(R.id.btn_page_setting);

        // Each pair is refused: mismatched entries, five characters and seven characters; the only
        // length accepted in these tests is six.
        String[][] refused = {{"123456", "123465"}, {"12345", "12345"}, {"1234567", "1234567"}};
        for (String[] typed : refused) {
            host.tap(R.id.btn_password_setup);
            newPassword(typed[0], typed[1]);
            assertEquals("Password not changed", host.toast());
        }

        // After the refusals, a restart still opens the advanced pages with the starting password.
        host.stop();
        host = AppHost.start();
        host.unlock("666666");
        assertEquals(View.VISIBLE, host.view(R.id.layout_advanced).getVisibility());
    }
}
