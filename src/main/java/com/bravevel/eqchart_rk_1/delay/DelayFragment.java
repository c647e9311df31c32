/*
 * Shows the gain, delay, mute and polarity settings of speaker tracks, reads each current value
 * back from btService, and writes every edit through paramSink. Mute buttons, per-track TrackView
 * clicks, the GainDialog and drags in DelayView all end in paramSink.setParam. Each then refreshes
 * the affected text from btService and calls applyTrackChange, which copies the edit to a paired
 * track and, for mute and gain, to linked channels. In mode 1 updateDelayPoint turns the first
 * four delays into a listener position and moves the DelayView marker there. onCreateView must run
 * and both public btService and paramSink must be set before any listener fires or refreshAll is
 * called.
 */
package com.bravevel.eqchart_rk_1.delay;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bravevel.eqchart_rk_1.R;
import com.bravevel.eqchart_rk_1.dialog.GainDialog;
import com.bravevel.eqchart_rk_1.dialog.GainDialogListener;
import com.bravevel.eqchart_rk_1.service.BTService;
import com.bravevel.eqchart_rk_1.table.BandIdTable;
import com.bravevel.eqchart_rk_1.table.OffsetTable;
import com.bravevel.eqchart_rk_1.value.ValueCodec;
import com.bravevel.eqchart_rk_1.view.DelayListener;
import com.bravevel.eqchart_rk_1.view.DelayView;

public final class DelayFragment extends Fragment {
    /**
     * The three id tables are indexed by track number 0 to 7 in the same order, and onCreateView
     * pairs them by that index.
     */
    private static final int[] muteButtonIds = {
            R.id.btn_spk_mute_fl, R.id.btn_spk_mute_fr,
            R.id.btn_spk_mute_rl, R.id.btn_spk_mute_rr,
            R.id.btn_spk_mute_ml, R.id.btn_spk_mute_mr,
            R.id.btn_spk_mute_bl, R.id.btn_spk_mute_br
    };

    private static final int[] fragmentContainerIds = {
            R.id.layout_track_fl, R.id.layout_track_fr,
            R.id.layout_track_rl, R.id.layout_track_rr,
            R.id.layout_track_ml, R.id.layout_track_mr,
            R.id.layout_track_bl, R.id.layout_track_br
    };

    private static final int[] trackLayoutIds = {
            R.id.layout_track_1, R.id.layout_track_2,
            R.id.layout_track_3, R.id.layout_track_4,
            R.id.layout_track_5, R.id.layout_track_6,
            R.id.layout_track_7, R.id.layout_track_8
    };

    /**
     * Parallel arrays indexed by track, built with eight entries in onCreateView.
     */
    private LinearLayout[] trackLayouts;
    private ToggleButton[] muteButtons;
    private GainDialog dialog;
    private TrackView[] trackViews;

    /**
     * Track that dialog callbacks write to; onGainClick and onDelayClick set it before the dialog
     * is shown.
     */
    private int selectedTrack = 0;

    private LinearLayout delayModeLayout;
    private TextView customButton;
    private TextView moveButton;
    private LinearLayout resetLayout;
    private Button resetButton;
    private ImageView carPic;
    private DelayView delayView;
    private LinearLayout delayViewLayout;

    public BTService btService;

    /**
     * A nonzero mode makes applyTrackChange mirror edits between the two tracks of the pair, while
     * updateLinkedButtons highlights both only for the specific values it tests.
     */
    public int pair01Mode = 0;
    public int pair23Mode = 0;
    public int pair45Mode = 0;
    public int pair67Mode = 0;

    /**
     * A nonzero value copies mute and gain edits to every track in OffsetTable.linkChannels, except
     * edits made on tracks 4 and 5.
     */
    public int linkAll = 0;

    /**
     * 0 shows the car picture and 1 shows the DelayView with its position marker; set only through
     * setMode.
     */
    private int mode;
    /**
     * Receives every parameter write made by this fragment.
     */
    public ParamSink paramSink;

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Scans tracks 0 to 5, the ones whose layouts stay visible.
            for (int i = 0; i < 6; i++) {
                if (view == muteButtons[i]) {
                    // A ToggleButton has already flipped its checked state when onClick runs, so
                    // this is the new state.
                    boolean isChecked = muteButtons[i].isChecked();
                    paramSink.setParam(BandIdTable.channelMuteIds[i], ValueCodec.encodeMute(isChecked));
                    applyTrackChange(i, 0, ValueCodec.encodeMute(isChecked), false);
                }
            }
            if (view == customButton) {
                setMode(0);
            } else if (view == moveButton) {
                setMode(1);
            } else if (view == resetButton) {
                // Reset writes zero delay to tracks 0 to 5 and redraws their texts; the marker is
                // recomputed only while the position view is showing.
                for (int i = 0; i < 6; i++) {
                    paramSink.setParam(BandIdTable.channelDelayIds[i], 0);
                    updateDelayText(i);
                }
                if (mode == 1) updateDelayPoint();
            }
        }
    };

    /**
     * Clears the highlight on tracks 0 to 5, then highlights the selected track and, if its pair
     * mode has one of the tested values, its partner too.
     */
    private void updateLinkedButtons() {
        for (int j = 0; j < 6; j++) {
            trackViews[j].setHighlighted(false);
        }

        trackViews[selectedTrack].setHighlighted(true);
        if ((pair01Mode == 1 || pair01Mode == 2)
                && (selectedTrack == 0 || selectedTrack == 1)) {
            trackViews[0].setHighlighted(true);
            trackViews[1].setHighlighted(true);
        }
        if ((pair23Mode == 3 || pair23Mode == 4)
                && (selectedTrack == 2 || selectedTrack == 3)) {
            trackViews[2].setHighlighted(true);
            trackViews[3].setHighlighted(true);
        }
        if ((pair45Mode == 5 || pair45Mode == 6)
                && (selectedTrack == 4 || selectedTrack == 5)) {
            trackViews[4].setHighlighted(true);
            trackViews[5].setHighlighted(true);
        }
    }

    TrackListener trackListener = new TrackListener() {
        @Override
        public void onGainClick(int track) {
            selectedTrack = track;
            updateLinkedButtons();

            // The dialog is created once and reused for both gain and delay; dialogCallback tells
            // the two apart through selectedTrack and the callback method used.
            if (dialog == null) {
                dialog = new GainDialog();
                dialog.dialogListener = dialogCallback;
            }

            // Checking isAdded keeps a second click from showing the same dialog fragment twice.
            if (!dialog.isAdded())
                dialog.show(getFragmentManager(), "dialog_style");

            dialog.mode = 0;
            // Title is the base string followed by the track's name from the array, indexed by
            // track.
            dialog.title = getResources().getString(R.string.gain_title)
                    + getResources().getStringArray(R.array.track_title)[selectedTrack];

            int raw = btService.getSlotValue(BandIdTable.channelGainIds[selectedTrack]);
            int dB = ValueCodec.decodeGain(raw);
            // Decoded gains above 40 are shown with 40 taken off, and onGainChanged adds 40 back
            // to any positive value: a decoded 46 shows as 6, and picking 6 writes 46.
            if (dB > 40) dB -= 40;
            dialog.gain = dB;
        }

        @Override
        public void onInvertToggle(int track, boolean inverted) {
            selectedTrack = track;
            updateLinkedButtons();

            // The gain word carries both the level and the invert flag, so the level is read first
            // and written back unchanged.
            int word = BandIdTable.channelGainIds[track];

            int dB = ValueCodec.decodeGain(btService.getSlotValue(word));

            // The flag is written as the invert bit of the gain word. The decoded gain is kept,
            // and action 3 copies the same bit to a paired track.
            int code = ValueCodec.encodeGain(inverted, dB);

            paramSink.setParam(word, code);
            // encodedValue is passed as 0 because action 3 rebuilds the partner's word from
            // invertState and the partner's own gain.
            applyTrackChange(track, 3, 0, inverted);
        }

        @Override
        public void onDelayClick(int track) {
            selectedTrack = track;
            updateLinkedButtons();

            if (dialog == null) {
                dialog = new GainDialog();
                dialog.dialogListener = dialogCallback;
            }

            if (!dialog.isAdded())
                dialog.show(getFragmentManager(), "dialog_style");

            dialog.mode = 1;
            dialog.title = getResources().getString(R.string.delay_title)
                    + getResources().getStringArray(R.array.track_title)[selectedTrack];

            int raw = btService.getSlotValue(
                    BandIdTable.channelDelayIds[selectedTrack]);
            // Raw delay is shown in steps of 48 per 1000 raw units, rounded: raw 1000 gives 48 and
            // raw 30 gives 1.44, so 1.
            int steps = (int) Math.round(raw * 48.0 / 1000.0);

            dialog.delay = steps;
        }
    };

    DelayListener delayListener = new DelayListener() {
        @Override
        public void onDelaysChanged(int[] delays) {
            // DelayView reports four delays, which go to tracks 0 to 3 as given, with no step
            // conversion and no mirroring.
            for (int j = 0; j < 4; j++) {
                int word = BandIdTable.channelDelayIds[j];

                paramSink.setParam(word, delays[j]);
                updateDelayText(j);
            }
        }
    };

    GainDialogListener dialogCallback = new GainDialogListener() {
        @Override
        public void onGainChanged(int gain) {
            // Undoes the minus-40 shown by onGainClick for positive values; zero and negatives are
            // written unchanged.
            int dB = gain;
            if (dB > 0) dB += 40;

            int word = BandIdTable.channelGainIds[selectedTrack];

            // The stored invert flag is kept so a gain change leaves polarity alone.
            boolean invert = ValueCodec.decodeInvert(btService.getSlotValue(word));
            int code = ValueCodec.encodeGain(invert, dB);

            paramSink.setParam(word, code);
            updateGainText(selectedTrack);
            // Action 1 passes the full code; the partner and linked tracks take only its gain part
            // and keep their own invert flag.
            applyTrackChange(selectedTrack, 1, code, false);
        }

        @Override
        public void onDelayPreview(int ticks) {
            // The ticks value is written to the delay word unchanged, the text refreshed, and the
            // same value mirrored with action 2.
            int word = BandIdTable.channelDelayIds[selectedTrack];
            paramSink.setParam(word, ticks);
            updateDelayText(selectedTrack);
            applyTrackChange(selectedTrack, 2, ticks, false);
        }

        @Override
        public void onDialogClosed() {
            // The marker is recomputed once when the dialog closes, not on every preview.
            if (mode == 1) updateDelayPoint();
        }
    };

    /**
     * Places the DelayView marker at the point whose distances to four speakers match the delays
     * of tracks 0 to 3. Does nothing until the view reports itself initialized.
     */
    private void updateDelayPoint() {
        int[] delays = new int[4];
        for (int i = 0; i < 4; i++) {
            int w = BandIdTable.channelDelayIds[i];
            delays[i] = btService.getSlotValue(w);
        }
        DelayView view = delayView;
        // The marker's area is the grid inset by the tracer radius on every side, so the marker's
        // centre stays inside the grid.
        if (view.initialized) {
            Rect rect = new Rect((int) (view.gridLeft + view.tracer.radius),
                    (int) (view.gridTop + view.tracer.radius),
                    (int) (view.gridRight - view.tracer.radius),
                    (int) (view.gridBottom - view.tracer.radius));
            double[] distances = new double[6];
            int width = rect.width();
            int height = rect.height();
            // the drawing area stands for a 1500 x 1700 cabin
            double scaleX = width / 1500.0;
            double scaleY = height / 1700.0;
            for (int i = 0; i < 4; i++) {
                distances[i] = delays[i] / 1000.0;
            }
            // Worked example: raw delays 2000, 1000, 1000, 1000 give 2, 1, 1, 1; the largest is 2,
            // so remaining delays 0, 1, 1, 1 become distances 0, 346, 346, 346.
            double maxDelay = distances[0];
            for (int i = 1; i < 4; i++) {
                if (maxDelay < distances[i]) {
                    maxDelay = distances[i];
                }
            }
            // delay left to each speaker, turned into a path length at 346 per unit
            for (int i = 0; i < 4; i++) {
                distances[i] = maxDelay - distances[i];
                distances[i] *= 346.0;
            }

            // for every sweep step, intersect the circles of neighbouring speaker pairs
            DelayView.Crossing[] crossings = new DelayView.Crossing[1000];
            for (int i = 0; i < 1000; i++) {
                crossings[i] = view.new Crossing();

                double dist0 = distances[0] + DelayView.sweepOffset(i);
                double dist2 = distances[2] + DelayView.sweepOffset(i);
                // The circles meet only when their radii sum to at least the speaker spacing, 1700
                // on this side. Subtracting the two circle equations gives y, where 2.89E06 is
                // 1700 squared.
                if (1700.0 <= dist0 + dist2) {
                    double y = (dist0 * dist0 - dist2 * dist2 - 2.89E06) / -3400.0;
                    double square = dist2 * dist2 - y * y;
                    // Rounding can push the square slightly below zero, so it is clamped before
                    // the root, and y is clamped to the box edge.
                    if (square < 0.0) {
                        square = 0.0;
                    }
                    if (y < 0.0) {
                        y = 0.0;
                    }
                    double x = Math.sqrt(square);
                    // Intersections are kept only within 0 to 1600 across and 0 to 1800 up, a
                    // little beyond the box; otherwise found stays false for this step.
                    if (x <= 1600.0 && y <= 1800.0 && x >= 0.0 && y >= 0.0) {
                        crossings[i].x1 = x;
                        crossings[i].y1 = y;
                        crossings[i].found1 = true;
                    }
                }

                double dist3 = distances[3] + DelayView.sweepOffset(i);
                double dist2b = DelayView.sweepOffset(i) + distances[2];
                if (1500.0 <= dist3 + dist2b) {
                    // Same method along the bottom edge, where speakers are 1500 apart and 2.25E06
                    // is 1500 squared.
                    double x = (dist3 * dist3 - dist2b * dist2b - 2.25E06) / -3000.0;
                    double square = dist2b * dist2b - x * x;
                    if (x < 0.0) {
                        x = 0.0;
                    }
                    if (square < 0.0) {
                        square = 0.0;
                    }
                    double y = Math.sqrt(square);
                    if (x <= 1600.0 && y <= 1800.0 && x >= 0.0 && y >= 0.0) {
                        crossings[i].x2 = x;
                        crossings[i].y2 = y;
                        crossings[i].found2 = true;
                    }
                }

                double dist1 = distances[1] + DelayView.sweepOffset(i);
                double dist3b = distances[3] + DelayView.sweepOffset(i);
                if (1700.0 <= dist1 + dist3b) {
                    double y = (dist1 * dist1 - dist3b * dist3b - 2.89E06) / -3400.0;
                    double square = dist3b * dist3b - y * y;
                    if (square < 0.0) {
                        square = 0.0;
                    }
                    if (y < 0.0) {
                        y = 0.0;
                    }
                    double x = Math.sqrt(square);
                    if (x <= 1600.0 && y <= 1800.0 && x >= 0.0 && y >= 0.0) {
                        // y and x are measured from track 3's corner, so x is mirrored to place
                        // the point from the left edge.
                        crossings[i].x3 = 1500.0 - x;
                        crossings[i].y3 = y;
                        crossings[i].found3 = true;
                    }
                }

                double dist1b = distances[1] + DelayView.sweepOffset(i);
                double dist0b = DelayView.sweepOffset(i) + distances[0];
                if (1500.0 <= dist1b + dist0b) {
                    double x = (dist1b * dist1b - dist0b * dist0b - 2.25E06) / -3000.0;
                    double square = dist0b * dist0b - x * x;
                    if (x < 0.0) {
                        x = 0.0;
                    }
                    if (square < 0.0) {
                        square = 0.0;
                    }
                    double y = Math.sqrt(square);
                    if (x <= 1600.0 && y <= 1800.0 && x >= 0.0 && y >= 0.0) {
                        crossings[i].x4 = x;
                        // Measured down from the top edge, then flipped so y counts up from the
                        // bottom like the other crossings.
                        crossings[i].y4 = 1700.0 - y;
                        crossings[i].found4 = true;
                    }
                }
            }

            // per pair of neighbouring intersections, the sweep step where they come closest
            double best1 = 3200.0;
            double best2 = 3200.0;
            double best3 = 3200.0;
            double best4 = 3200.0;
            int index1 = 0;
            int index2 = 0;
            int index3 = 0;
            int index4 = 0;
            int[] found = {0, 0, 0, 0, 0, 0};
            for (int i = 0; i < 1000; i++) {
                if (crossings[i].found1 && crossings[i].found2) {
                    double dist = Math.abs(crossings[i].x1 - crossings[i].x2)
                            + Math.abs(crossings[i].y1 - crossings[i].y2);
                    if (dist < best1) {
                        found[0] = 1;
                        index1 = i;
                        best1 = dist;
                    }
                }
                if (crossings[i].found2 && crossings[i].found3) {
                    double dist = Math.abs(crossings[i].x2 - crossings[i].x3)
                            + Math.abs(crossings[i].y2 - crossings[i].y3);
                    if (dist < best2) {
                        found[1] = 1;
                        index2 = i;
                        best2 = dist;
                    }
                }
                if (crossings[i].found3 && crossings[i].found4) {
                    double dist = Math.abs(crossings[i].x3 - crossings[i].x4)
                            + Math.abs(crossings[i].y3 - crossings[i].y4);
                    if (dist < best3) {
                        found[2] = 1;
                        index3 = i;
                        best3 = dist;
                    }
                }
                if (crossings[i].found1 && crossings[i].found4) {
                    double dist = Math.abs(crossings[i].x1 - crossings[i].x4)
                            + Math.abs(crossings[i].y1 - crossings[i].y4);
                    if (dist < best4) {
                        found[3] = 1;
                        index4 = i;
                        best4 = dist;
                    }
                }
            }

            // Each gap compares one pair's best crossing with its neighbouring pair's best
            // crossing, taken at their own sweep steps; gaps stay at 3200 when no step matched.
            double gap1 = 3200.0;
            double gap2 = 3200.0;
            double gap3 = 3200.0;
            double gap4 = 3200.0;
            if (found[0] > 0) {
                gap1 = Math.abs(crossings[index1].x1 - crossings[index2].x2)
                        + Math.abs(crossings[index1].y1 - crossings[index2].y2);
            }
            if (found[1] > 0) {
                gap2 = Math.abs(crossings[index2].x2 - crossings[index3].x3)
                        + Math.abs(crossings[index2].y2 - crossings[index3].y3);
            }
            if (found[2] > 0) {
                gap3 = Math.abs(crossings[index3].x3 - crossings[index4].x4)
                        + Math.abs(crossings[index3].y3 - crossings[index4].y4);
            }
            if (found[3] > 0) {
                gap4 = Math.abs(crossings[index1].x1 - crossings[index4].x4)
                        + Math.abs(crossings[index1].y1 - crossings[index4].y4);
            }

            // The crossing with the smallest gap wins, earlier gaps winning ties; if none is below
            // 3200 the marker goes to (0,0).
            double pointX;
            double pointY;
            double best;
            if (3200.0 > gap1) {
                pointX = crossings[index1].x1;
                pointY = crossings[index1].y1;
                best = gap1;
            } else {
                best = 3200.0;
                pointY = 0.0;
                pointX = 0.0;
            }
            if (best > gap2) {
                pointX = crossings[index2].x2;
                pointY = crossings[index2].y2;
                best = gap2;
            }
            if (best > gap3) {
                pointX = crossings[index3].x3;
                pointY = crossings[index3].y3;
                best = gap3;
            }
            if (best > gap4) {
                pointX = crossings[index4].x4;
                pointY = crossings[index4].y4;
            }

            // x is scaled directly, while y is flipped because screen y grows downward: with
            // height 340 and scaleY 0.2, pointY 850 gives 340 − 170 = 170 plus the radius.
            float markerX = (float) (pointX * scaleX) + view.tracer.radius;
            float markerY = (float) height - (float) (pointY * scaleY) + view.tracer.radius;
            view.tracer.setX(markerX);
            view.tracer.setY(markerY);
            view.invalidate();
        }
    }

    /**
     * Mode 1 computes the marker before showing the view; any value other than 0 or 1 only changes
     * the field.
     */
    private void setMode(int selectedMode) {
        mode = selectedMode;
        if (mode == 0) {
            customButton.setSelected(true);
            moveButton.setSelected(false);
            carPic.setVisibility(View.VISIBLE);
            delayViewLayout.setVisibility(View.INVISIBLE);
        } else if (mode == 1) {
            updateDelayPoint();
            customButton.setSelected(false);
            moveButton.setSelected(true);
            carPic.setVisibility(View.INVISIBLE);
            delayViewLayout.setVisibility(View.VISIBLE);
        }
    }

    public static void onLinkChanged() {
    }

    /**
     * Applies the same minus-40 adjustment as onGainClick so the text matches what the dialog
     * shows.
     */
    private void updateGainText(int track) {
        int w = BandIdTable.channelGainIds[track];
        int dB = ValueCodec.decodeGain(btService.getSlotValue(w));
        if (dB > 40) dB -= 40;
        trackViews[track].gainText.setText(String.format("%d", dB));
    }

    private void updateDelayText(int track) {
        int w = BandIdTable.channelDelayIds[track];
        int raw = btService.getSlotValue(w);

        int steps = (int) Math.round(raw * 48.0 / 1000.0);

        // Steps go back to raw units before display: raw 1000 gives 48 steps, then 1000 again,
        // shown as 1.000MS and 1000 × 346 / 10000 = 34.60CM. Raw 30 gives 1 step, 21 after
        // rounding, shown as 0.021MS and 0.73CM.
        double ms = Math.round(steps * 1000.0 / 48.0) / 1000.0;
        double cm = Math.round(steps * 1000.0 / 48.0) * 346.0 / 100.0 / 100.0;

        TrackView tv = trackViews[track];
        // The step count is stored on the TrackView along with the two texts.
        tv.delaySteps = steps;
        tv.cmText.setText(String.format("%.2fCM", cm));
        tv.msText.setText(String.format("%.3fMS", ms));
    }

    private void updateMuteState(int track) {
        int w = BandIdTable.channelMuteIds[track];
        boolean isMuted = ValueCodec.decodeMute(btService.getSlotValue(w));
        muteButtons[track].setChecked(isMuted);
    }

    private void updateInvertState(int track) {
        int w = BandIdTable.channelGainIds[track];
        boolean isInverted = ValueCodec.decodeInvert(btService.getSlotValue(w));
        trackViews[track].invertButton.setChecked(isInverted);
    }

    /**
     * Rereads every shown value for tracks 0 to 5 from btService, so it suits calling after the
     * stored values change elsewhere.
     */
    public void refreshAll() {
        for (int j = 0; j < 6; j++) {
            updateGainText(j);
            updateDelayText(j);
            updateMuteState(j);
            updateInvertState(j);
        }
        updateLinkedButtons();
        if (mode == 1) updateDelayPoint();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Each of the eight tracks gets a layout, a mute button wired to clickListener and a
        // TrackView wired to trackListener.
        View view = inflater.inflate(R.layout.fragment_general, container, false);
        trackLayouts = new LinearLayout[8];
        muteButtons = new ToggleButton[8];
        trackViews = new TrackView[8];
        for (int i = 0; i < 8; i++) {
            trackLayouts[i] = (LinearLayout) view.findViewById(trackLayoutIds[i]);
            muteButtons[i] = (ToggleButton) view.findViewById(muteButtonIds[i]);
            muteButtons[i].setOnClickListener(clickListener);
            trackViews[i] = new TrackView(i);
            trackViews[i].trackListener = trackListener;
        }

        // All TrackViews are added as child fragments in one transaction; commit schedules it
        // rather than running it at once.
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        for (int i = 0; i < 8; i++) {
            ft.add(fragmentContainerIds[i], trackViews[i]);
        }
        ft.commit();

        // Tracks 6 and 7 are created but their layouts are hidden.
        for (int i = 6; i < 8; i++) {
            trackLayouts[i].setVisibility(View.GONE);
        }

        delayModeLayout = (LinearLayout) view.findViewById(R.id.layout_delay_mode);

        customButton = (TextView) view.findViewById(R.id.tv_delay_custom);
        customButton.setOnClickListener(clickListener);

        moveButton = (TextView) view.findViewById(R.id.tv_delay_move);
        moveButton.setOnClickListener(clickListener);

        resetLayout = (LinearLayout) view.findViewById(R.id.layout_delay_reset);
        resetButton = (Button) view.findViewById(R.id.btn_delay_reset);
        resetButton.setOnClickListener(clickListener);

        carPic = (ImageView) view.findViewById(R.id.iv_carpic);
        delayView = (DelayView) view.findViewById(R.id.delay_view);
        delayView.setDelayViewListener(delayListener);
        // 1.5 and 1.7 match the 1500 by 1700 box that updateDelayPoint maps onto the view.
        delayView.setWidthReal(1.5f);
        delayView.setHeightReal(1.7f);
        delayViewLayout = (LinearLayout) view.findViewById(R.id.layout_delay_view);

        // Starting in mode 0 avoids computing the marker before DelayView is laid out.
        setMode(0);

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            delayView.updateLayout();
        }
    }

    @Override
    public void onDetach() {
        // The sink is dropped when the fragment leaves its host, so the host must set it again
        // after reattaching.
        paramSink = null;
        super.onDetach();
    }

    /**
     * Action 0 copies mute, 1 gain level, 2 delay and 3 the invert flag. The partner is the other
     * track of the pair when that pair's mode is nonzero. Mirrored writes call paramSink and the
     * refresh methods directly, not this method, so the copy does not cascade. With linkAll set,
     * only mute and gain are also copied to the linked channels.
     */
    private void applyTrackChange(int track, int action, int encodedValue, boolean invertState) {
        int mirror = -1;

        switch (track) {
            case 0: if (pair01Mode != 0) mirror = 1; break;
            case 1: if (pair01Mode != 0) mirror = 0; break;
            case 2: if (pair23Mode != 0) mirror = 3; break;
            case 3: if (pair23Mode != 0) mirror = 2; break;
            case 4: if (pair45Mode != 0) mirror = 5; break;
            case 5: if (pair45Mode != 0) mirror = 4; break;
            case 6: if (pair67Mode != 0) mirror = 7; break;
            case 7: if (pair67Mode != 0) mirror = 6; break;
            default: mirror = -1; break;
        }

        if (mirror != -1) {
            if (action == 0) {
                // 미러 대상의 Q(Mute) 워드를 직접 갱신
                int w = BandIdTable.channelMuteIds[mirror];
                paramSink.setParam(w, encodedValue);
                updateMuteState(mirror); // 음소거 버튼 갱신
            } else if (action == 1) {
                // 미러 대상의 F(게인) 워드를 직접 갱신
                int gainWord = BandIdTable.channelGainIds[mirror];
                int raw = btService.getSlotValue(gainWord);

                // Only the level comes from the source's code; the partner keeps its own invert
                // flag.
                int gain = ValueCodec.decodeGain(encodedValue);
                boolean isInvert = ValueCodec.decodeInvert(raw);

                int stillEncoded = ValueCodec.encodeGain(isInvert, gain);
                paramSink.setParam(gainWord, stillEncoded);
                updateGainText(mirror); // TrackView 텍스트 갱신
            } else if (action == 2) {
                // 미러 대상의 T(딜레이) 워드를 직접 갱신
                int w = BandIdTable.channelDelayIds[mirror];
                paramSink.setParam(w, encodedValue);
                updateDelayText(mirror); // TrackView 텍스트 갱신
            } else if (action == 3) {
                // 미러 대상의 F(반전) 비트를 직접 갱신
                int w = BandIdTable.channelGainIds[mirror];
                int raw = btService.getSlotValue(w);
                int rawGain = ValueCodec.decodeGain(raw);

                int newWord = ValueCodec.encodeGain(invertState, rawGain);
                paramSink.setParam(w, newWord);
                updateInvertState(mirror); // TrackView 아이콘 갱신
            }
        }

        if (track == 4 || track == 5) return;

        if (linkAll != 0) {
            for (int j = 0; j < OffsetTable.linkChannels.length; j++) {
                // The source track is skipped; its partner can be written again here if it is also
                // a linked channel.
                if (track == OffsetTable.linkChannels[j]) continue;

                int c = OffsetTable.linkChannels[j];
                if (action == 0) {
                    int w = BandIdTable.channelMuteIds[c];
                    paramSink.setParam(w, encodedValue);
                    updateMuteState(c); // 연동 대상 음소거 버튼 업데이트
                } else if (action == 1) {
                    int wordF = BandIdTable.channelGainIds[c];
                    int raw = btService.getSlotValue(wordF);

                    int gain = ValueCodec.decodeGain(encodedValue);
                    boolean isInvert = ValueCodec.decodeInvert(raw);

                    int newWordF = ValueCodec.encodeGain(isInvert, gain);
                    paramSink.setParam(wordF, newWordF);
                    updateGainText(c); // 연동 대상 텍스트 업데이트
                }
            }
        }
    }
}
