package com.bravevel.eqchart_rk_1.delay;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravevel.eqchart_rk_1.R;
import com.bravevel.eqchart_rk_1.value.ValueCodec;

/**
 * The low-pass (side 0) or high-pass (side 1) cell of the EQ setup strip: the cutoff slot, shown
 * as OFF at its end of the table, and the type and slope texts the strip fills in. Clicks report
 * the side through listener. Values and highlights set before the cell has its view are shown
 * once it has.
 */
public final class FilterView extends android.support.v4.app.Fragment {

    public FilterListener listener;
    public int frequency;
    public int typeIndex;
    public int rateIndex;
    public TextView typeText, rateText;

    private final int side;
    private View root;
    private TextView frequencyText;
    private boolean selected, frequencyFocused;

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == frequencyText) listener.onFilterClick(side);
            else if (v == typeText) listener.onFilterTypeClick(side);
            else if (v == rateText) listener.onFilterRateClick(side);
        }
    };

    public FilterView(int side) {
        this.side = side;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.cell_eq_filter, container, false);
        ((TextView) root.findViewById(R.id.tv_filter_title))
                .setText(side == 0 ? R.string.eq_filter_l : R.string.eq_filter_h);
        frequencyText = (TextView) root.findViewById(R.id.tv_filter_freq);
        typeText = (TextView) root.findViewById(R.id.tv_filter_type);
        rateText = (TextView) root.findViewById(R.id.tv_filter_rate);
        frequencyText.setOnClickListener(clickListener);
        typeText.setOnClickListener(clickListener);
        rateText.setOnClickListener(clickListener);
        show();
        return root;
    }

    public void setFrequency(int slot) {
        frequency = slot;
        show();
    }

    public void setFilterSelected(boolean selected) {
        this.selected = selected;
        show();
    }

    public void setFrequencyFocused(boolean focused) {
        frequencyFocused = focused;
        show();
    }

    private void show() {
        if (root == null) return;
        root.setSelected(selected);
        frequencyText.setActivated(frequencyFocused);
        double freq = ValueCodec.slotToFrequency(frequency);
        frequencyText.setText(isOff(side, freq) ? "OFF" : BandView.formatFrequency(freq));
    }

    /**
     * A cutoff past its end of the table: above the second-last entry (low-pass), below entry 1
     * (high-pass).
     */
    static boolean isOff(int side, double freq) {
        double[] f = ValueCodec.filterFrequencies;
        return side == 0 ? freq > f[f.length - 2] : freq < f[1];
    }
}
