/*
 * Asks for the password and reports through callback whether the entry equals the value stored
 * under "password" in the "app_data" preferences, which PasswordSetupDialog writes. onCreateView
 * inflates the layout and wires both buttons to one click listener, which tells them apart by
 * reference. OK reports a result but leaves the dialog open, while Cancel dismisses it without
 * calling the callback. The lifecycle overrides only pass through to the superclass.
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

public final class PasswordDialog extends android.support.v4.app.DialogFragment {

    public PasswordCallback callback;

    private EditText passwordField;
    private Button okButton;
    private Button cancelButton;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_password, container, false);
        // Requested here, before the fragment sets this view as the dialog's content, because a
        // window feature must be requested before content is added.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        passwordField = (EditText) view.findViewById(R.id.ed_password);

        okButton = (Button) view.findViewById(R.id.btn_msg_yes);
        okButton.setOnClickListener(clickListener);

        cancelButton = (Button) view.findViewById(R.id.btn_msg_no);
        cancelButton.setOnClickListener(clickListener);

        return view;
    }

    /**
     * Works only after onCreateView, since it compares the clicked view with the button fields set
     * there.
     */
    private  View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view == okButton) {
                // The match uses exact, case-sensitive String.equals, with no trimming of the
                // entry.
                final String valid = (String)PrefsHelper.getPref(getActivity(), "app_data", "password", "666666");
                final String input = passwordField.getText().toString();
                if (input.equals(valid)) {
                    // callback must be set before OK is pressed, and the dialog stays open after
                    // either result.
                    callback.onResult(true);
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
