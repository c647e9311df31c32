/*
 * Each setter stores a slot value or a highlight flag and calls show, which converts all three
 * slots through ValueCodec and pushes the texts, the cell's selection and each value's activation
 * to the views in one pass. The cell shows index + 1 as its number, while clicks report the
 * zero-based index given to the constructor.
 */
package com.bravevel.eqchart_rk_1.delay;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravevel.eqchart_rk_1.R;
import com.bravevel.eqchart_rk_1.value.ValueCodec;

/**
 * One band cell of the EQ setup strip: gain, frequency and Q as slot values, shown in dB, Hz and
 * plain Q; the type letter is set by the strip. Clicking a value reports it through listener.
 * Values and highlights set before the cell has its view are shown once it has.
 */
public final class BandView extends android.support.v4.app.Fragment {

    public BandListener listener;
    /**
     * Slot 200 is shown for the gain until setGain is called; frequency and q start at slot 0.
     */
    public int gain = 200;
    public int frequency;
    public int q;
    public TextView typeText;
    /** The cell's root view. */
    public View P;

    private final int index;
    private TextView gainText, frequencyText, qText;
    private boolean selected, gainFocused, frequencyFocused, qFocused;

    /**
     * One listener serves all three value texts and tells them apart by identity, so a click on
     * any other view does nothing. listener must be set before any value is tapped.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == gainText) listener.onGainClick(index);
            else if (v == frequencyText) listener.onFrequencyClick(index);
            else if (v == qText) listener.onQClick(index);
        }
    };

    public BandView(int index) {
        this.index = index;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        P = inflater.inflate(R.layout.cell_eq_band, container, false);
        ((TextView) P.findViewById(R.id.tv_band_num)).setText(String.valueOf(index + 1));
        gainText = (TextView) P.findViewById(R.id.tv_band_gain);
        frequencyText = (TextView) P.findViewById(R.id.tv_band_freq);
        qText = (TextView) P.findViewById(R.id.tv_band_q);
        typeText = (TextView) P.findViewById(R.id.tv_band_type);
        gainText.setOnClickListener(clickListener);
        frequencyText.setOnClickListener(clickListener);
        qText.setOnClickListener(clickListener);
        show();
        return P;
    }

    public void setGain(int slot) {
        gain = slot;
        show();
    }

    public void setFrequency(int slot) {
        frequency = slot;
        show();
    }

    public void setQ(int slot) {
        q = slot;
        show();
    }

    public void setBandSelected(boolean selected) {
        this.selected = selected;
        show();
    }

    public void setGainFocused(boolean focused) {
        gainFocused = focused;
        show();
    }

    public void setFrequencyFocused(boolean focused) {
        frequencyFocused = focused;
        show();
    }

    public void setQFocused(boolean focused) {
        qFocused = focused;
        show();
    }

    private void show() {
        // P is the readiness check: it stays null until onCreateView, so earlier calls only record
        // state for the next show.
        if (P == null) return;
        P.setSelected(selected);
        gainText.setActivated(gainFocused);
        frequencyText.setActivated(frequencyFocused);
        qText.setActivated(qFocused);
        // Gain is shown in dB to one decimal and Q to two decimals.
        gainText.setText(String.format("%.1fdB", ValueCodec.slotToDecibel(gain)));
        frequencyText.setText(formatFrequency(ValueCodec.slotToFrequency(frequency)));
        qText.setText(String.format("%.2f", ValueCodec.slotToQ(q)));
    }

    /** Hz as the strip shows it: 31.5Hz, 250Hz, 1.25kHz, 12.5kHz. */
    static String formatFrequency(double freq) {
        // Below 100 Hz one decimal; from 100 to under 1000 whole hertz, truncated by the int cast,
        // so 999.9 shows as 999Hz; from 1000 to under 10000 kHz with two decimals; above that kHz
        // with one.
        if (freq < 100.0) return String.format("%.1fHz", freq);
        if (freq < 1000.0) return String.format("%dHz", (int) freq);
        if (freq < 10000.0) return String.format("%.2fkHz", freq / 1000.0);
        return String.format("%.1fkHz", freq / 1000.0);
    }
}
