package com.bravevel.eqchart_rk_1.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import com.bravevel.eqchart_rk_1.R;

/**
 * Busy indicator with a label and a second line for the percentage. The owner sets labelText
 * before the dialog shows and writes both views directly while it is shown.
 */
public final class ProgressDialog extends android.support.v4.app.DialogFragment {

    public String labelText = "";

    public TextView labelView;
    public TextView messageView;

    public ProgressDialog(Context context) {
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_progress, container, false);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        labelView = (TextView) view.findViewById(R.id.tv_progress_label);
        labelView.setText(labelText);

        messageView = (TextView) view.findViewById(R.id.tv_progress_message);

        return view;
    }
}
