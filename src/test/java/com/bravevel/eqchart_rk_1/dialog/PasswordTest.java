package com.bravevel.eqchart_rk_1.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import com.bravevel.eqchart_rk_1.R;
import com.bravevel.eqchart_rk_1.delay.Ui;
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

    private Ui start() {
        host = AppHost.start();
        return new Ui(host);
    }

    @Test
    public void unlockAdvancedAndChangePassword() {
        Ui ui = start();
        ui.unlock("111111");
        assertEquals("Wrong password", ui.toast());
        assertEquals(View.GONE, ui.view(R.id.layout_advanced).getVisibility());
        ui.unlock("666666");
        assertEquals(View.VISIBLE, ui.view(R.id.layout_advanced).getVisibility());
        assertEquals(View.GONE, ui.view(R.id.layout_base).getVisibility());

        ui.tap(R.id.btn_page_setting);
        ui.tap(R.id.btn_password_setup);
        ui.newPassword("a1b2c3", "a1b2c3");
        assertEquals("Password changed", ui.toast());
        assertNull(host.dialog(PasswordSetupDialog.class));

        host.stop();
        ui = start();
        ui.unlock("666666");
        assertEquals(View.GONE, ui.view(R.id.layout_advanced).getVisibility());
        ui.unlock("a1b2c3");
        assertEquals(View.VISIBLE, ui.view(R.id.layout_advanced).getVisibility());
    }

    @Test
    public void emptyMismatchedAndWrongLengthAreRefused() {
        Ui ui = start();
        ui.unlock("");
        assertEquals("Wrong password", ui.toast());
        assertEquals(View.GONE, ui.view(R.id.layout_advanced).getVisibility());
        ui.unlock("666666");
        ui.tap(R.id.btn_page_setting);

        String[][] refused = {{"", ""}, {"123456", "123465"}, {"12345", "12345"}, {"1234567", "1234567"}};
        for (String[] typed : refused) {
            ui.tap(R.id.btn_password_setup);
            ui.newPassword(typed[0], typed[1]);
            assertEquals("Password not changed", ui.toast());
        }

        host.stop();
        ui = start();
        ui.unlock("666666");
        assertEquals(View.VISIBLE, ui.view(R.id.layout_advanced).getVisibility());
    }
}
