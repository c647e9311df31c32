/*
 * Lets the user set a new password by typing it twice. The click listener checks both entries and,
 * on success, stores the password under "password" in the "app_data" preferences, the same entry
 * PasswordDialog compares against. It then reports true or false through callback. OK never
 * dismisses the dialog, and Cancel dismisses it without a callback. The lifecycle overrides only
 * pass through to the superclass.
 */
package com.bravevel.eqchart_rk_1.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import com.bravevel.eqchart_rk_1.R;
import com.bravevel.eqchart_rk_1.value.PrefsHelper;

public final class PasswordSetupDialog extends android.support.v4.app.DialogFragment {

    public PasswordSetupCallback callback;

    private EditText firstPasswordField;
    private EditText confirmPasswordField;
    private Button okButton;
    private Button cancelButton;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_password_setup, container, false);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        firstPasswordField = (EditText) view.findViewById(R.id.ed_password_1);
        confirmPasswordField = (EditText) view.findViewById(R.id.ed_password_2);

        okButton = (Button) view.findViewById(R.id.btn_msg_yes);
        okButton.setOnClickListener(clickListener);

        cancelButton = (Button) view.findViewById(R.id.btn_msg_no);
        cancelButton.setOnClickListener(clickListener);

        return view;
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view == okButton) {
                // Both entries must be exactly 6 characters long and equal, and the code checks
                // nothing else about their content. For example, "123456" and "123456" are saved
                // and report true, "12345" twice reports false, and "123456" with "654321" reports
                // false.
                final int length = 6;
                final boolean input1Valid = firstPasswordField.getText().toString().length() == length;
                final boolean input2Valid = confirmPasswordField.getText().toString().length() == length;
                if (input1Valid && input2Valid) {
                    final String input1 = firstPasswordField.getText().toString();
                    final String input2 = confirmPasswordField.getText().toString();
                    if (input1.equals(input2)) {
                        // The first field is read again here, and its text equals input1 at this
                        // point. callback must be set before OK is pressed.
                        PrefsHelper.putPref(getActivity(), "app_data", "password", firstPasswordField.getText().toString());
                        callback.onResult(true);
                    } else {
                        // Every failing case reports false and calls putPref at no point, so the
                        // stored password stays as it was.
                        callback.onResult(false);
                    }
                } else {
                    callback.onResult(false);
                }
            } else if (view == cancelButton) {
                dismiss();
            }
        }
    };

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }

    @Override
    public final void onDetach() {
        super.onDetach();
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }
}
