package com.bravevel.eqchart_rk_1.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import com.bravevel.eqchart_rk_1.R;

/**
 * Yes/no question. The message may be set before or after the dialog shows; each answer goes to
 * the listener with the caller's messageId.
 */
public final class MessageDialog extends android.support.v4.app.DialogFragment {

    /**
     * Must be set before a button is pressed.
     */
    public ConfirmListener listener;

    /**
     * Tells the listener which question was answered.
     */
    public int messageId;

    private String message = "";

    private TextView messageView;
    private Button yesButton;
    private Button noButton;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_message, container, false);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        messageView = (TextView) view.findViewById(R.id.tv_msg);
        messageView.setText(message);

        yesButton = (Button) view.findViewById(R.id.btn_msg_yes);
        yesButton.setOnClickListener(clickListener);

        noButton = (Button) view.findViewById(R.id.btn_msg_no);
        noButton.setOnClickListener(clickListener);

        return view;
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view == yesButton) {
                listener.onConfirm(messageId, true);
            } else if (view == noButton) {
                listener.onConfirm(messageId, false);
            }
        }
    };

    public final void setMessage(String message) {
        this.message = message;
        if (messageView != null) {
            messageView.setText(message);
        }
    }
}
