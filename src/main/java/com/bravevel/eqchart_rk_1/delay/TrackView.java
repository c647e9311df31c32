package com.bravevel.eqchart_rk_1.delay;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bravevel.eqchart_rk_1.R;

/**
 * One output's row on the general page: channel name, gain, delay (ms and cm) and the phase
 * invert toggle. Taps go to trackListener with the row's track number.
 */
public final class TrackView extends android.support.v4.app.Fragment {
    public TrackListener trackListener;

    public TextView gainText;
    public TextView msText;
    public TextView cmText;
    public ToggleButton invertButton;

    /** The delay in 48 kHz steps, as last shown. */
    public int delaySteps;

    private int track;
    private View row;
    private View delayLayout;
    private boolean highlighted;

    /** Used when the framework restores the fragment; the track comes back from the arguments. */
    public TrackView() {
    }

    public TrackView(int track) {
        Bundle args = new Bundle();
        args.putInt("track", track);
        setArguments(args);
    }

    /** Lights the row; kept until the view exists. */
    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
        if (row != null) row.setSelected(highlighted);
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view == gainText) {
                trackListener.onGainClick(track);
            } else if (view == delayLayout) {
                trackListener.onDelayClick(track);
            } else if (view == invertButton) {
                trackListener.onInvertToggle(track, invertButton.isChecked());
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        track = getArguments().getInt("track");
        row = inflater.inflate(R.layout.fragment_track, container, false);
        row.setSelected(highlighted);

        TextView nameText = (TextView) row.findViewById(R.id.tv_track_name);
        nameText.setText(getResources().getStringArray(R.array.track_title)[track]);

        gainText = (TextView) row.findViewById(R.id.tv_track_gain);
        gainText.setOnClickListener(clickListener);

        delayLayout = row.findViewById(R.id.layout_track_delay);
        delayLayout.setOnClickListener(clickListener);
        msText = (TextView) row.findViewById(R.id.tv_track_ms);
        cmText = (TextView) row.findViewById(R.id.tv_track_cm);

        invertButton = (ToggleButton) row.findViewById(R.id.tb_track_invert);
        invertButton.setOnClickListener(clickListener);
        return row;
    }
}
