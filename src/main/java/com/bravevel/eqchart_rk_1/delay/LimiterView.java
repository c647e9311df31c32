/*
 * Stores the limiter's threshold and release slots plus three highlight flags. show renders the
 * threshold through slotToDecibel and the release through slotToMilliseconds each time a setter
 * runs. The release-time text is only a reference handed to the strip, which writes it itself; it
 * is null until onCreateView.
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
 * The limiter cell of the EQ setup strip: threshold and release slots and the release-time text
 * the strip fills in. Clicks report through listener. Values and highlights set before the cell
 * has its view are shown once it has.
 */
public final class LimiterView extends android.support.v4.app.Fragment {

    public LimiterListener listener;
    /**
     * Threshold slot 200 and release slot 3 are shown until the setters are called.
     */
    public int threshold = 200;
    public int release = 3;
    public int releaseTimeIndex;
    public TextView releaseTimeText;

    private View root;
    private TextView thresholdText, releaseText;
    private boolean selected, thresholdFocused, releaseFocused;

    /**
     * Taps are matched by view identity, so other views do nothing; listener must be set before
     * the first tap.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == thresholdText) listener.onLimiterThresholdClick();
            else if (v == releaseText) listener.onLimiterReleaseClick();
            else if (v == releaseTimeText) listener.onLimiterReleaseTimeClick();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.cell_eq_limiter, container, false);
        thresholdText = (TextView) root.findViewById(R.id.tv_limiter_threshold);
        releaseText = (TextView) root.findViewById(R.id.tv_limiter_release);
        // This public reference is replaced on each onCreateView, so the strip must fetch it after
        // the view exists.
        releaseTimeText = (TextView) root.findViewById(R.id.tv_limiter_release_time);
        thresholdText.setOnClickListener(clickListener);
        releaseText.setOnClickListener(clickListener);
        releaseTimeText.setOnClickListener(clickListener);
        show();
        return root;
    }

    public void setThreshold(int slot) {
        threshold = slot;
        show();
    }

    public void setRelease(int slot) {
        release = slot;
        show();
    }

    public void setLimiterSelected(boolean selected) {
        this.selected = selected;
        show();
    }

    public void setThresholdFocused(boolean focused) {
        thresholdFocused = focused;
        show();
    }

    public void setReleaseFocused(boolean focused) {
        releaseFocused = focused;
        show();
    }

    private void show() {
        // root is the readiness check: it stays null before onCreateView, so earlier calls only
        // record fields.
        if (root == null) return;
        root.setSelected(selected);
        thresholdText.setActivated(thresholdFocused);
        releaseText.setActivated(releaseFocused);
        // Threshold to one decimal in dB, release to one decimal in ms.
        thresholdText.setText(String.format("%.1fdB", ValueCodec.slotToDecibel(threshold)));
        releaseText.setText(String.format("%.1fms", ValueCodec.slotToMilliseconds(release)));
    }
}
