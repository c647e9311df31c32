package com.bravevel.eqchart_rk_1.delay;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import com.bravevel.eqchart_rk_1.R;
import com.bravevel.eqchart_rk_1.dialog.InputSelectDialog;
import com.bravevel.eqchart_rk_1.dialog.MessageDialog;
import com.bravevel.eqchart_rk_1.dialog.PasswordDialog;
import com.bravevel.eqchart_rk_1.dialog.PasswordSetupDialog;
import com.bravevel.eqchart_rk_1.host.AppHost;
import org.robolectric.shadows.ShadowToast;

/** Taps and reads on the running app for the main-page, settings and dialog tests. */
public final class Ui {
    public final AppHost host;

    public Ui(AppHost host) {
        this.host = host;
    }

    public View view(int id) {
        return host.activity.findViewById(id);
    }

    public String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    public void tap(int id) {
        view(id).performClick();
        host.run(300);
    }

    /** Picks a row of the shown InputSelectDialog. */
    public void pick(int position) {
        ListView list = (ListView) host.dialog(InputSelectDialog.class).getView().findViewById(R.id.lv_select_items);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        host.run(300);
    }

    /** Answers the shown MessageDialog. */
    public void answer(boolean yes) {
        host.dialog(MessageDialog.class).getView().findViewById(yes ? R.id.btn_msg_yes : R.id.btn_msg_no).performClick();
        host.run(300);
    }

    /** Opens the password dialog from the main page and types the password. */
    public void unlock(String password) {
        tap(R.id.btn_advanced);
        View dialog = host.dialog(PasswordDialog.class).getView();
        ((EditText) dialog.findViewById(R.id.ed_password)).setText(password);
        dialog.findViewById(R.id.btn_msg_yes).performClick();
        host.run(300);
    }

    /** Types the two fields of the shown password-setup dialog and presses OK. */
    public void newPassword(String first, String second) {
        View dialog = host.dialog(PasswordSetupDialog.class).getView();
        ((EditText) dialog.findViewById(R.id.ed_password_1)).setText(first);
        ((EditText) dialog.findViewById(R.id.ed_password_2)).setText(second);
        dialog.findViewById(R.id.btn_msg_yes).performClick();
        host.run(300);
    }

    public String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Runs until the app is idle again after a resync (no progress dialog), at most 20 s. */
    public void settle() {
        for (int i = 0; i < 200 && !host.connected(); i++) {
            host.run(100);
        }
        host.run(500);
    }
}
