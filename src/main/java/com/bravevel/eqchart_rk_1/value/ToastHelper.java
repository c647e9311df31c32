/*
 * Shows short toasts through one reused Toast whose view comes from Toast.makeText, which gives
 * setText a message view to write into, so each show replaces the text of the same toast.
 */
package com.bravevel.eqchart_rk_1.value;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

public final class ToastHelper {
    View view;
    Toast toast;

    public ToastHelper(Context context) {
        view = Toast.makeText(context, "", Toast.LENGTH_SHORT).getView();
        toast = new Toast(context);
        toast.setView(view);
        toast.setDuration(Toast.LENGTH_SHORT);
    }

    public final void show(CharSequence text) {
        toast.setText(text);
        toast.show();
    }
}
