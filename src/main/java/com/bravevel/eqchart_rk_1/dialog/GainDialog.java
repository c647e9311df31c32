package com.bravevel.eqchart_rk_1.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import com.bravevel.eqchart_rk_1.R;

/**
 * Edits one channel's gain (mode 0, 0..60) or delay (mode 1, in 48 kHz steps shown with ms and
 * cm). The owner sets mode, title and gain or delay right after show(); they are read when the
 * view is built. Every change is reported at once, and closing is reported too.
 */
public final class GainDialog extends android.support.v4.app.DialogFragment {

    private static final int MAX_GAIN = 60;
    /** 480 steps are 10 ms, more than the 6.55 ms the cabin diagonal gives. */
    private static final int MAX_DELAY = 480;

    public GainDialogListener dialogListener;

    /** 0 edits the gain, 1 the delay. */
    public int mode;
    public String title;
    public int gain;
    /** Delay in 48 kHz steps. */
    public int delay;

    private TextView valueText;
    private SeekBar seekBar;
    private Button minusButton;
    private Button plusButton;
    private Button okButton;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.dialog_gain, container, false);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        ((TextView) layout.findViewById(R.id.tv_gain_title)).setText(title);
        valueText = (TextView) layout.findViewById(R.id.tv_gain_value);

        seekBar = (SeekBar) layout.findViewById(R.id.sb_gain);
        seekBar.setMax(mode == 0 ? MAX_GAIN : MAX_DELAY);
        // The dialog is reused, so the bar must not take back the previous channel's saved state.
        seekBar.setSaveEnabled(false);
        seekBar.setProgress(mode == 0 ? gain : delay);
        seekBar.setOnSeekBarChangeListener(seekListener);

        minusButton = (Button) layout.findViewById(R.id.btn_gain_minus);
        minusButton.setOnClickListener(clickListener);
        plusButton = (Button) layout.findViewById(R.id.btn_gain_plus);
        plusButton.setOnClickListener(clickListener);
        okButton = (Button) layout.findViewById(R.id.btn_gain_ok);
        okButton.setOnClickListener(clickListener);

        showValue();
        return layout;
    }

    private void showValue() {
        if (mode == 0) {
            valueText.setText(String.format("%d", gain));
        } else {
            double ms = Math.round(delay * 1000.0 / 48.0) / 1000.0;
            double cm = Math.round(delay * 1000.0 / 48.0) * 346.0 / 100.0 / 100.0;
            valueText.setText(String.format("%d  %.3fMS  %.2fCM", delay, ms, cm));
        }
    }

    /** Takes a new value in the dialog's own unit, clamped to the range, and reports it. */
    private void setValue(int value) {
        value = Math.max(0, Math.min(seekBar.getMax(), value));
        seekBar.setProgress(value);
        if (mode == 0) {
            gain = value;
            dialogListener.onGainChanged(gain);
        } else {
            delay = value;
            // The owner stores the delay word, whose unit is 1000 per 48 steps.
            dialogListener.onDelayPreview((int) Math.round(delay * 1000.0 / 48.0));
        }
        showValue();
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view == minusButton) {
                setValue(seekBar.getProgress() - 1);
            } else if (view == plusButton) {
                setValue(seekBar.getProgress() + 1);
            } else if (view == okButton) {
                dismiss();
            }
        }
    };

    private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            if (fromUser) setValue(progress);
        }

        @Override
        public void onStartTrackingTouch(SeekBar bar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar bar) {
        }
    };

    @Override
    public final void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        dialogListener.onDialogClosed();
    }
}
