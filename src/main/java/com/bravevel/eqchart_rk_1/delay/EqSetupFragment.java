/*
 * Edits the equalizer of one channel: 31 band child fragments (only the first 15 shown and
 * refreshed), a low and a high filter view, and a hidden limiter view. Clicks on those views go to
 * the band, filter and limiter listeners. These set editMode and the selection, then load the
 * matching value into the edit fields. Holding the +/- buttons drives the VolumeRepeater, whose
 * callback stores the new value, converts it to a slot with ValueCodec, and pushes it to both the
 * controller and the view. refreshAllBands reads every value back from btService at
 * channel-specific BandIdTable addresses. onCreateView must run before any refresh, and btService
 * and controller must already be set.
 */
package com.bravevel.eqchart_rk_1.delay;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bravevel.eqchart_rk_1.R;
import com.bravevel.eqchart_rk_1.control.VolumeListener;
import com.bravevel.eqchart_rk_1.control.VolumeRepeater;
import com.bravevel.eqchart_rk_1.service.BTService;
import com.bravevel.eqchart_rk_1.table.BandIdTable;
import com.bravevel.eqchart_rk_1.value.ValueCodec;

/**
 * 초기설정 - Equalizer 편집
 */

public final class EqSetupFragment extends android.support.v4.app.Fragment {

    /**
     * Source of the device slot values read by the refresh and apply methods; it is used without a
     * null check.
     */
    public BTService btService;
    /**
     * Receives each edit and selection change made here; onDetach sets it to null.
     */
    EqController controller;

    /**
     * One child fragment per band, indices 0–30; bands 15–30 are created but hidden and never
     * refreshed.
     */
    BandView[] bands;

    /**
     * bandLayouts[i] is the container of bands[i]; setting it to GONE hides that band.
     */
    private LinearLayout[] bandLayouts;  // 31개 밴드 레이아웃
    HorizontalScrollView scrollView;

    private LimiterView limiterView;
    private LinearLayout limiterLayout;

    private TextView bypassCover;
    private ToggleButton peqModeToggle;
    private ToggleButton eqPassToggle;
    private Button eqResetButton;
    private Button peqUpButton;
    private Button peqDownButton;
    private Button subButton;
    private Button addButton;

    private  TextView paramsText;

    // 스크롤
    int scrollWindowWidth;
    /**
     * Set once after the first layout to 15 band widths, matching the number of visible bands.
     */
    int scrollMaxWidth;
    int bandWidth;

    /**
     * 0 selects the low filter and 1 the high filter; it decides which filter view a sweep writes
     * to, the sweep range and the OFF rule in the text.
     */
    private int filterType = 1; // 필터타입
    /**
     * The up/down buttons cycle editMode within 0–2 for bands or 4–5 for the limiter; 3 is only
     * entered by a filter click.
     */
    int editMode = 1; // 0 = Freq, 1 = Gain, 2 = Q, 3 = filterFreq, 4 = limiter, 5 = release 편집모드
    /**
     * Index into bands of the band being edited; it starts at 0 before any band is clicked.
     */
    int selectedBand;
    /**
     * Gain in tenths of a dB offset by 200, so the sweep range 0–400 covers -20.0 to +20.0 dB; for
     * example, 215 is +1.5 dB.
     */
    private int gainValue = 200;   // Gain 값
    /**
     * freq holds the table value at freqIndex after a sweep, but the exact decoded frequency after
     * syncParamsFromBand, which may lie between table entries.
     */
    private int freqIndex = 0;   // Freq Index
    private double freq = ValueCodec.frequencies[freqIndex];
    /**
     * Like freq, filterFreq is the table value after a sweep and the exact decoded value after
     * updateFilterFreq.
     */
    private int filterFreqIndex = 0;  // Cutoff Freq
    private double filterFreq = ValueCodec.filterFrequencies[filterFreqIndex];
    private int qIndex = 0;
    private double q = ValueCodec.qValues[qIndex];
    /**
     * Raw limiter slot values; a sweep keeps the threshold within 200–560 and the release within
     * 3–100.
     */
    private int limiterThreshold = 200;
    private int limiterRelease = 3;

    FilterView lowFilter;
    FilterView highFilter;
    /**
     * 1 shows the up/down buttons and allows frequency and Q editing; 0 hides them and keeps
     * editing on gain.
     */
    private int peqMode = 1;    // peq mode
    private VolumeRepeater sweepController; // +/- 버튼을 누르고 있는 동안 값을 반복 변경

    /**
     * Index used in every BandIdTable array to pick this channel's base addresses.
     */
    int channel = 0; // 채널 Index

    /**
     * Position i is the container id of band i; it is used both to find the layout and as the
     * target of the child fragment transaction.
     */
    private static final int[] bandLayoutIds = {
            R.id.layout_track_peq_1, R.id.layout_track_peq_2, R.id.layout_track_peq_3, R.id.layout_track_peq_4,
            R.id.layout_track_peq_5, R.id.layout_track_peq_6, R.id.layout_track_peq_7, R.id.layout_track_peq_8,
            R.id.layout_track_peq_9, R.id.layout_track_peq_10, R.id.layout_track_peq_11, R.id.layout_track_peq_12,
            R.id.layout_track_peq_13, R.id.layout_track_peq_14, R.id.layout_track_peq_15, R.id.layout_track_peq_16,
            R.id.layout_track_peq_17, R.id.layout_track_peq_18, R.id.layout_track_peq_19, R.id.layout_track_peq_20,
            R.id.layout_track_peq_21, R.id.layout_track_peq_22, R.id.layout_track_peq_23, R.id.layout_track_peq_24,
            R.id.layout_track_peq_25, R.id.layout_track_peq_26, R.id.layout_track_peq_27, R.id.layout_track_peq_28,
            R.id.layout_track_peq_29, R.id.layout_track_peq_30, R.id.layout_track_peq_31
    };

    /**
     * 이벤트 처리. 온클릭 리스너
     */
    private final View.OnClickListener clickListener = v -> {
        // A checked toggle means gain-only mode. The controller is told first, then the buttons
        // and every band are refreshed from the device.
        if (v == peqModeToggle) {
            if (peqModeToggle.isChecked()) {
                peqMode = 0;
            } else {
                peqMode = 1;
            }
            controller.onEqModeChanged(peqMode);
            updatePeqButtons();
            refreshAllBands();
        } else if(v==eqPassToggle){
            // The controller gets the toggle's new state; the bypass cover is updated later, in
            // refreshAllBands.
            controller.onBypassChanged(eqPassToggle.isChecked());

        } else if (v == eqResetButton) {
            controller.onResetClick();

        }else if (v==peqUpButton){
            // In filter mode the up button does nothing. Limiter modes alternate between 5 and 4.
            // Band modes go 2→1→0→2; for example, editMode 0 becomes -1 and wraps to 2.
            if(editMode==3){ //컷오프면 버튼 무반응
            }else if(editMode==4||editMode==5){
                editMode--;
                if(editMode<4){
                    editMode=5;
                }
                enableLimiter();
                updateParamsText(editMode);
            }else{  // 밴드 쪽
                editMode--;
                if(editMode<0){
                    editMode=2;
                }
                setBandMode(selectedBand, true, editMode);
                updateParamsText(editMode);
            }
        } else if(v==peqDownButton){
            // The mirror of the up button: band modes go 0→1→2→0, and the limiter modes alternate
            // 4→5→4.
            if(editMode==3){ //컷오프면 버튼 무반응
            }else if(editMode==4||editMode==5){
                editMode++;
                if(editMode>5){
                    editMode=4;
                }
                enableLimiter();
                updateParamsText(editMode);
            }else{
                editMode++;
                if(editMode>2){
                    editMode=0;
                }
                setBandMode(selectedBand, true, editMode);
                updateParamsText(editMode);
            }
        }
    };

    /**
     * On press, the sweep range and start value are loaded for the current editMode, then the
     * repeat starts: start(1) for the sub button, start(0) for the add button. Returning false
     * lets the button still handle the touch itself.
     */
    private final View.OnTouchListener touchListener = (v, event) -> {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (v == subButton || v == addButton) {
                if (editMode == 1) {   // gain
                    sweepController.minVolume = 0;
                    sweepController.maxVolume = 400;
                    sweepController.volume = gainValue;
                } else if (editMode == 0) {  // freq
                    sweepController.minVolume = 0;
                    sweepController.maxVolume = ValueCodec.frequencies.length - 1;
                    sweepController.volume = freqIndex;
                } else if (editMode == 2) {   //Q
                    sweepController.minVolume = 0;
                    sweepController.maxVolume = ValueCodec.qValues.length - 1;
                    sweepController.volume = qIndex;
                } else if (editMode == 3) {
                    // Each range includes its filter's OFF end. The high filter may reach index 0,
                    // which is below filterFrequencies[1] and shows as OFF. The low filter may
                    // reach the last index, which is above the second-to-last entry and shows as
                    // OFF.
                    if (filterType == 0) {
                        sweepController.minVolume = 1;
                        sweepController.maxVolume = ValueCodec.filterFrequencies.length - 1;
                    } else if (filterType == 1) {
                        sweepController.minVolume = 0;
                        sweepController.maxVolume = ValueCodec.filterFrequencies.length - 2;
                    }
                    // When filterType is neither 0 nor 1, the range keeps whatever bounds the
                    // previous press set.
                    sweepController.volume = filterFreqIndex;
                } else if (editMode == 4) {
                    sweepController.minVolume = 200;
                    sweepController.maxVolume = 560;
                    sweepController.volume = limiterThreshold;
                } else if (editMode == 5) {

                    sweepController.minVolume = 3;
                    sweepController.maxVolume = 100;
                    sweepController.volume = limiterRelease;
                }
                if (v == subButton) {
                    sweepController.start(1);
                } else {
                    sweepController.start(0);
                }
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            if (v == subButton || v == addButton) {
                sweepController.stop();
            }
        } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            if (v == subButton || v == addButton) {
                sweepController.stop();
            }
        }

        return false;
    };

    /**
     * VolumeRepeater calls this with each new value inside the min/max bounds set on press; the
     * value means an index, tenths of a dB or a raw slot, depending on editMode.
     */
    private final VolumeListener sweepListener = new VolumeListener() {
        @Override
        public void onVolumeChanged(int vol) {
            // The field for the current mode is updated first, then converted to a slot and pushed
            // to both the controller and the matching view. Both filters share encodeFrequency.
            if (editMode == 1) {              // gain
                gainValue = vol;
            } else if (editMode == 0) {        // Freq 이면
                freqIndex = vol;
                freq = ValueCodec.frequencies[freqIndex];  // 주파수 테이블 값 받아옴
                new StringBuilder()
                        .append("freq_index: ")
                        .append(freqIndex);
            } else if (editMode == 2) {    // Q 이면
                qIndex = vol;
                q = ValueCodec.qValues[qIndex];
            } else if (editMode == 3) { // filter
                filterFreqIndex = vol;
                filterFreq = ValueCodec.filterFrequencies[filterFreqIndex];
                new StringBuilder()
                        .append("filter freq_index: ")
                        .append(filterFreqIndex);
            } else if (editMode == 4) {
                limiterThreshold = vol;
            } else if (editMode == 5) {
                limiterRelease = vol;
            }
            // Gain is converted back to dB before encoding; for example, gainValue 230 gives (230
            // - 200) / 10 = 3.0 dB, which is passed to gainToSlot.
            if (editMode == 1) {
                int slotValue = ValueCodec.gainToSlot((gainValue - 200.0) / 10.0);
                controller.onGainChanged(slotValue);
                bands[selectedBand].setGain(slotValue);
            } else if (editMode == 0) {
                int slotValue = ValueCodec.encodeFrequency(freq);
                controller.onFrequencyChanged(slotValue);
                bands[selectedBand].setFrequency(slotValue);
            } else if (editMode == 2) {
                int slotValue = ValueCodec.qToSlot(q);
                controller.onQChanged(slotValue);
                bands[selectedBand].setQ(slotValue);
            } else if (editMode == 3) {
                // The filter slot is taken from the table frequency, and filterType picks both the
                // controller call and the view that is updated.
                int slotValue = ValueCodec.encodeFrequency(filterFreq);
                if (filterType == 0) {
                    controller.onLowFilterFreqChanged(slotValue);
                    lowFilter.setFrequency(slotValue);
                } else {
                    controller.onHighFilterFreqChanged(slotValue);
                    highFilter.setFrequency(slotValue);
                }
            } else if (editMode == 4) {
                controller.onLimiterThresholdChanged(limiterThreshold);
                limiterView.setThreshold(limiterThreshold);
            } else if (editMode == 5) {
                controller.onLimiterAttackChanged(limiterRelease);
                limiterView.setRelease(limiterRelease);
            }
            // The text always shows the mode that was just changed, so it follows every repeat
            // step.
            updateParamsText(editMode);
        }
    };

    /**
     * A gain click always edits gain. Frequency and Q clicks edit their own value only when
     * peqMode is 1; otherwise they fall back to gain.
     */
    BandListener bandListener = new BandListener() {
        @Override
        public void onGainClick(int band) {
            editMode = 1;
            selectBand(band);
        }

        @Override
        public void onFrequencyClick(int index) {
            if (peqMode == 1)
                editMode = 0;
            else
                editMode = 1;
            selectBand(index);
        }

        @Override
        public void onQClick(int index) {
            if (peqMode == 1)
                editMode = 2;
            else
                editMode = 1;
            selectBand(index);
        }
    };

    /**
     * All three clicks enter filter mode and select that filter first. The type and rate clicks
     * then forward the index to the controller as well.
     */
    FilterListener filterListener = new FilterListener() {
        @Override
        public void onFilterClick(int index) {
            editMode = 3;
            setFilterType(index);
        }

        @Override
        public void onFilterTypeClick(int index) {
            editMode = 3;
            setFilterType(index);
            controller.onFilterTypeClick(index);
        }

        @Override
        public void onFilterRateClick(int index) {
            editMode = 3;
            setFilterType(index);
            controller.onFilterRateClick(index);
        }
    };

    /**
     * Every limiter click enters mode 4 or 5 and moves the selection onto the limiter.
     */
    LimiterListener limiterListener = new LimiterListener() {
        @Override
        public void onLimiterThresholdClick() {
            editMode = 4;
            onLimiterChanged();
        }

        @Override
        public void onLimiterReleaseClick() {
            editMode = 5;
            onLimiterChanged();
        }

        @Override
        public void onLimiterReleaseTimeClick() {
            // Moves focus to the threshold, then the EQ page opens the release-time list.
            editMode = 4;
            onLimiterChanged();
            controller.onLimiterReleaseTimeClick();
        }
    };

    /**
     * Shows the channel's stored low-filter frequency slot without notifying the controller.
     */
    private void applyLowFilter() {
        int address = BandIdTable.lowFilterFreq[channel];
        int value = btService.getSlotValue(address);
        lowFilter.setFrequency(value);
    }

    private void applyHighFilter() {
        int address = BandIdTable.highFilterFreq[channel];
        int value = btService.getSlotValue(address);
        highFilter.setFrequency(value);
    }

    /**
     * Clears the selection and focus of all 31 bands; with enabled false, setBandMode only clears
     * focus.
     */
    private void resetBands() {
        for (int i = 0; i < bands.length; i++) {
            bands[i].setBandSelected(false);
            setBandMode(i, false, editMode);
        }
    }

    private void resetFilterViews() {
        lowFilter.setFilterSelected(false);
        lowFilter.setFrequencyFocused(false);
        highFilter.setFilterSelected(false);
        highFilter.setFrequencyFocused(false);
    }

    /**
     * Decodes the selected filter's slot and takes the first table entry at or above it. If no
     * entry is that large, the index stays 0. For example, a value between entries k-1 and k gives
     * index k. filterFreq keeps the exact decoded value for the text.
     */
    private void updateFilterFreq() {
        double freq = ValueCodec.slotToFrequency(filterType == 0 ? lowFilter.frequency : highFilter.frequency);
        filterFreqIndex = 0;
        for (int i = 0; i < ValueCodec.filterFrequencies.length; ++i) {
            if (freq <= ValueCodec.filterFrequencies[i]) {
                filterFreqIndex = i;
                break;
            }
        }
        filterFreq = freq;
        updateParamsText(editMode);
    }

    /**
     * Reading the threshold and release back from the view makes the next sweep start from what
     * the limiter shows. Bands and filters are then deselected and the controller is told that no
     * band is selected.
     */
    private void onLimiterChanged() {
        enableLimiter();
        limiterThreshold = limiterView.threshold;
        limiterRelease = limiterView.release;
        updateParamsText(editMode);
        resetBands();
        resetFilterViews();
        controller.onBandDeselected();
    }

    /**
     * Marks the limiter selected and focuses the threshold or release according to editMode; in
     * any other mode only the selection is set.
     */
    private void enableLimiter() {
        limiterView.setLimiterSelected(true);
        if (editMode == 4) {
            limiterView.setThresholdFocused(true);
            limiterView.setReleaseFocused(false);
        } else if (editMode == 5) {
            limiterView.setThresholdFocused(false);
            limiterView.setReleaseFocused(true);
        }
    }

    private void disableLimiter() {
        limiterView.setLimiterSelected(false);
        limiterView.setThresholdFocused(false);
        limiterView.setReleaseFocused(false);
    }

    //-----band-----

    private void setBandMode(int index, boolean enabled, int mode) {
        bands[index].setGainFocused(false);
        bands[index].setFrequencyFocused(false);
        bands[index].setQFocused(false);
        if (enabled) {
            switch (mode) {
                case 0: // freq
                    bands[index].setFrequencyFocused(true);
                    break;
                case 1: // gain
                    bands[index].setGainFocused(true);
                    break;
                case 2: // Q
                    bands[index].setQFocused(true);
                    break;
                default: {
                }
            }
        }
    }

    /**
     * @param checked See {@link ToggleButton#setChecked}
     */
    private void setEqPassChecked(boolean checked) {
        eqPassToggle.setChecked(checked);
    }

    /**
     * Frequencies use four formats: below 100 one decimal in Hz, below 1000 whole Hz (truncated),
     * below 10000 two decimals in kHz, else one decimal in kHz. For example, 1250 shows "1.25kHz".
     * String.format uses the default locale, so the decimal mark may differ.
     */
    private void updateParamsText(int mode) {
        if (mode == 1) { // Gain
            double gain = (gainValue - 200.0) / 10.0;

            paramsText.setText(String.format("%.1fdB", gain));

        } else if (mode == 0) { // Freq
            double freq = this.freq;
            if (freq < 100.0)
                paramsText.setText(String.format("%.1fHz", freq));
            else if (freq < 1000.0)
                paramsText.setText(String.format("%dHz", (int) freq));
            else if (freq < 10000.0)
                paramsText.setText(String.format("%.2fkHz", freq / 1000.0));
            else
                paramsText.setText(String.format("%.1fkHz", freq / 1000.0));
        } else if (mode == 2) { // Q
            paramsText.setText(String.format("%.2f", q));
        } else if (mode == 3) { // filter
            double freq = filterFreq;
            // The high filter shows OFF below the second table entry, and the low filter shows OFF
            // above the second-to-last; these match the sweep ends left to each filter.
            if (filterType == 1) {
                if (freq < ValueCodec.filterFrequencies[1])
                    paramsText.setText("OFF");
                else if (freq < 100.0)
                    paramsText.setText(String.format("%.1fHz", freq));
                else if (freq < 1000.0)
                    paramsText.setText(String.format("%dHz", (int) freq));
                else if (freq < 10000.0)
                    paramsText.setText(String.format("%.2fkHz", freq / 1000.0));
                else
                    paramsText.setText(String.format("%.1fkHz", freq / 1000.0));
            } else if (filterType == 0) {
                if (freq > ValueCodec.filterFrequencies[ValueCodec.filterFrequencies.length - 2])
                    paramsText.setText("OFF");
                else if (freq < 100.0)
                    paramsText.setText(String.format("%.1fHz", freq));
                else if (freq < 1000.0)
                    paramsText.setText(String.format("%dHz", (int) freq));
                else if (freq < 10000.0)
                    paramsText.setText(String.format("%.2fkHz", freq / 1000.0));
                else
                    paramsText.setText(String.format("%.1fkHz", freq / 1000.0));
            }
        } else if (mode == 4) {
            // Limiter values are stored as raw slots and decoded to dB or ms only for display.
            double threshold = ValueCodec.slotToDecibel(limiterThreshold);
            paramsText.setText(String.format("%.1fdB", threshold));
        } else if (mode == 5) {
            double release = ValueCodec.slotToMilliseconds(limiterRelease);
            paramsText.setText(String.format("%.1fms", release));
        }
    }

    /**
     * selectedBand is set first because setBandMode and the later mode switches use it. resetBands
     * also clears this band, so it is reselected afterwards. Syncing loads the band's slots into
     * the edit fields so a sweep starts from them. Filters and the limiter are deselected before
     * the controller is told.
     */
    private void selectBand(int index) {
        selectedBand = index;
        resetBands();
        bands[index].setBandSelected(true);
        setBandMode(index, true, editMode);
        syncParamsFromBand(index);
        resetFilterViews();
        disableLimiter();
        controller.onBandSelected(index);
    }

    /**
     * The filter view is selected before updateFilterFreq, which reads the frequency of whichever
     * view filterType now names.
     */
    private void setFilterType(int type) {
        filterType = type;
        resetFilterViews();
        if (filterType == 0) { // 0 : low
            lowFilter.setFilterSelected(true);
            lowFilter.setFrequencyFocused(true);
        } else {
            highFilter.setFilterSelected(true);
            highFilter.setFrequencyFocused(true);
        }
        updateFilterFreq();
        resetBands();
        disableLimiter();
        controller.onFilterSelected(filterType);
    }

    /**
     * Reloads only the currently selected filter from btService, then recomputes its index and
     * text.
     */
    public void refreshFilterBands() {
        if (filterType == 0) // 0 : low
            applyLowFilter();
        else
            applyHighFilter();
        updateFilterFreq();
    }

    /**
     * Finds the controls and attaches the click or touch listeners, then creates all child views.
     * They are added in a single transaction, which is committed before the sweep controller
     * exists.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_eqsetup, container, false);

        bypassCover = (TextView) view.findViewById(R.id.tv_bypass_cover);
        bypassCover.setOnClickListener(clickListener);
        peqModeToggle = (ToggleButton) view.findViewById(R.id.btn_peq_mode);
        peqModeToggle.setOnClickListener(clickListener);
        eqPassToggle = (ToggleButton) view.findViewById(R.id.btn_eq_pass);
        eqPassToggle.setOnClickListener(clickListener);
        eqResetButton = (Button) view.findViewById(R.id.btn_eq_reset);
        eqResetButton.setOnClickListener(clickListener);
        peqUpButton = (Button) view.findViewById(R.id.btn_peq_up);
        peqUpButton.setOnClickListener(clickListener);
        peqDownButton = (Button) view.findViewById(R.id.btn_peq_down);
        peqDownButton.setOnClickListener(clickListener);
        subButton = (Button) view.findViewById(R.id.btn_peq_sub);
        subButton.setOnTouchListener(touchListener);
        addButton = (Button) view.findViewById(R.id.btn_peq_add);
        addButton.setOnTouchListener(touchListener);

        paramsText = (TextView) view.findViewById(R.id.tv_peq_params);

        scrollView = (HorizontalScrollView) view.findViewById(R.id.peq_scrollview);
        // The widths are zero until layout has run. The listener removes itself on its first call,
        // so bandWidth is taken from bands[0].P only once; bands is filled later in this method,
        // before layout happens.
        scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                bandWidth=bands[0].P.getWidth();
                scrollWindowWidth = scrollView.getWidth();
                scrollMaxWidth = bandWidth * (15);
                
                new StringBuilder()
                        .append("widthPEQFragment: ")
                        .append(bandWidth);
                new StringBuilder()
                        .append("widthScrollViewWindow: ")
                        .append(scrollWindowWidth);
                new StringBuilder()
                        .append("widthScrollViewMax: ")
                        .append(scrollMaxWidth);

            }
        });

        // All 31 band fragments are created and given the shared band listener, even though only
        // 15 are shown.
        bandLayouts = new LinearLayout[31];
        bands = new BandView[31];
        for (int i = 0; i < bands.length; ++i) {
            bands[i] = new BandView(i);
            bands[i].listener = bandListener;
            bandLayouts[i] = (LinearLayout) view.findViewById(bandLayoutIds[i]);
        }

        lowFilter = new FilterView(0);
        lowFilter.listener = (filterListener);
        highFilter = new FilterView(1);
        highFilter.listener = (filterListener);
        limiterView = new LimiterView();
        limiterView.listener = (limiterListener);
        limiterLayout = (LinearLayout) view.findViewById(R.id.layout_track_limiter);
        limiterLayout.setVisibility(View.GONE);  //리미터 숨김

        // The filters and the limiter go into their own containers; the limiter container was set
        // to GONE just above.
        android.support.v4.app.FragmentTransaction t = getChildFragmentManager().beginTransaction();
        t.add(R.id.layout_track_filter_l, lowFilter)
                .add(R.id.layout_track_filter_h, highFilter)
                .add(R.id.layout_track_limiter, limiterView);

        for (int i = 0; i < bands.length; ++i) {


            t.add(bandLayoutIds[i], bands[i]); //밴드 31개 fragment 만든다
        }

        // Bands 15–30 stay attached but their containers are hidden, which matches the 15 bands
        // refreshed and the scroll width.
        for (int i = 15; i < bands.length; ++i) {

            bandLayouts[i].setVisibility(View.GONE);
        }
        t.commit();

        // The touch listener uses sweepController when a +/- button is pressed, so it is created
        // before the view is returned.
        sweepController = new VolumeRepeater();
        sweepController.listener = (sweepListener);

        // Applies the starting peqMode of 1, so the up/down buttons begin visible.
        updatePeqButtons();

        return view;
    }

    /**
     * See {@link #peqMode}.
     */
    public void updatePeqButtons() {
        // Mode 0 also forces gain editing and moves the selected band's focus to gain, since
        // frequency and Q cannot be reached with the buttons hidden.
        if (peqMode == 1) {
            peqUpButton.setVisibility(View.VISIBLE);
            peqDownButton.setVisibility(View.VISIBLE);
        } else if (peqMode == 0) {
            peqUpButton.setVisibility(View.INVISIBLE);
            peqDownButton.setVisibility(View.INVISIBLE);
            editMode = 1;
            setBandMode(selectedBand, true, editMode);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Only bands 0–14 are read. For each band, gain, frequency, Q and type come from slots 4 apart
     * per band, starting at the channel's base addresses.
     */
    public void refreshAllBands() {
        for (int i = 0; i < 15; ++i) {
            refreshBandGain(i);
            refreshBandFrequency(i);
            // Each band is 4 slots apart from its base address. For example, band 3 of the channel
            // reads q[channel] + 12. The value is scaled by qScale and truncated
            // to int before it is shown as the band's Q.
            int address = BandIdTable.q[channel] + i * 4; // numBand*4byte + idBandFour, 해당 채널, 해당 밴드 주소 구함
            int value = btService.getSlotValue(address);                // 주소넣고 값 가져옴
            double q = ValueCodec.qScale * value;
            bands[i].setQ((int) q);
            address = BandIdTable.type[channel] + (i * 4);  // numBand*4byte + idBandOne
            int type = btService.getSlotValue(address);
            // Type slot 5 shows H, 6 shows L, and any other value shows P.
            if (type == 5) { //H
                bands[i].typeText.setText("H");
            } else if (type == 6) { //L
                bands[i].typeText.setText("L");
            } else { //P
                bands[i].typeText.setText("P");
            }
        }

        applyLowFilter();  // filter_l
        applyHighFilter();


        // The stored filter code is looked up in lowFilterCodes; an unmatched code gives index 0.
        // The index is then split into groups of 9: 0–8 are type 0, 9–17 type 1, 18 and up type 2,
        // and the remainder is the rate. For example, index 12 is type 1, rate 3.
        int id = BandIdTable.lowFilterMode[channel];
        int slotValue = btService.getSlotValue(id);
        FilterView filter = lowFilter;
        int newSlot = 0;
        // filterAndRate slot value -> filterAndRate type & rate index
        for (int i = 0; i < ValueCodec.lowFilterCodes.length; ++i) {
            if (slotValue == ValueCodec.lowFilterCodes[i]) {
                newSlot = i;
                break;
            }
        }

        // type index, rate index 나누기
        if (newSlot >= 0 && newSlot < 9) {
            filter.typeIndex = 0;
            newSlot -= 0;
        } else if (newSlot >= 9 && newSlot < 18) {
            filter.typeIndex = 1;
            newSlot -= 9;
        } else {
            filter.typeIndex = 2;
            newSlot -= 18;
        }

        // set text
        filter.typeText.setText(filter.getResources()
                .getStringArray(R.array.filter_type)[filter.typeIndex]);
        filter.rateIndex = newSlot;
        filter.rateText.setText(filter.getResources()
                .getStringArray(R.array.filter_rate)[filter.rateIndex]);

        // The same decoding as the low filter, using highFilterCodes.
        id = BandIdTable.highFilterMode[channel];  // filter_h 주소 가져옴
        slotValue = btService.getSlotValue(id);
        filter = highFilter;
        newSlot = 0;
        // filterAndRate slot value -> filterAndRate type & rate index
        for (int i = 0; i < ValueCodec.highFilterCodes.length; ++i) {
            if (slotValue == ValueCodec.highFilterCodes[i]) {
                newSlot = i;
                break;
            }
        }

        // type index, rate index 나누기
        if (newSlot >= 0 && newSlot < 9) {
            filter.typeIndex = 0;
            newSlot -= 0;
        } else if (newSlot >= 9 && newSlot < 18) {
            filter.typeIndex = 1;
            newSlot -= 9;
        } else {
            filter.typeIndex = 2;
            newSlot -= 18;
        }

        // set text
        filter.typeText.setText(filter.getResources()
                .getStringArray(R.array.filter_type)[filter.typeIndex]);
        filter.rateIndex = newSlot;
        filter.rateText.setText(filter.getResources()
                .getStringArray(R.array.filter_rate)[filter.rateIndex]);

        // The threshold and release slots are given to the limiter view as they are, with no
        // conversion.
        int thres = btService.getSlotValue(BandIdTable.limiterThreshold[channel]); // Threshold
        limiterView.setThreshold(thres);

        int rel = btService.getSlotValue(BandIdTable.limiterAttack[channel]);  // Release
        limiterView.setRelease(rel);

        // The release-time code is looked up the same way; an unmatched code shows entry 0 of the
        // list.
        slotValue = btService.getSlotValue(BandIdTable.limiterRelease[channel]);  // 리미터 release time
        newSlot = 0; // release time index
        for (int i = 0; i < ValueCodec.releaseTimeCodes.length; ++i) {
            if (slotValue == ValueCodec.releaseTimeCodes[i]) {
                newSlot = i;
                break;
            }
        }
        LimiterView limiter = limiterView;
        limiter.releaseTimeIndex = newSlot;
        limiter.releaseTimeText.setText(limiter.getResources()
                .getStringArray(R.array.limiter_releasetime)[limiter.releaseTimeIndex]);

        // 현재 편집모드에 맞게 선택 상태 갱신
        if (editMode == 0 || editMode == 1 || editMode == 2) {  // freq, Gain, Q
            // Reselecting for the current mode reloads the edit fields and focus from the freshly
            // read values.
            selectBand(selectedBand);
        } else if (editMode == 3) {
            setFilterType(filterType);

        } else if (editMode == 4 || editMode == 5) { //
            onLimiterChanged();
        }

        // An eqEnable slot of 0 means bypass: the cover is shown and the pass toggle is checked;
        // any other value hides the cover.
        boolean bypass = btService.getSlotValue(BandIdTable.eqEnable[channel]) == 0;
        if (bypass) {
            bypassCover.setVisibility(View.VISIBLE);
            setEqPassChecked(true);
        } else {
            bypassCover.setVisibility(View.GONE);
            setEqPassChecked(false);
        }

    }

    /**
     * Reads the per-band slot at gain + 4 × index and passes it to the band's setGain.
     */
    public void refreshBandGain(int index) {
        int address = BandIdTable.gain[channel] + index * 4;
        int value = btService.getSlotValue(address);
        bands[index].setGain(value);
    }

    public void refreshBandFrequency(int index) {
        // Reads the per-band slot at frequency + 4 × index and passes it to the band's
        // setFrequency.
        int address = BandIdTable.frequency[channel] + index * 4;
        int value = btService.getSlotValue(address);
        bands[index].setFrequency(value);
    }

    /**
     * @param index select를 누르면 해당 밴드 안의 값들로 ui값 설정
     */
    void syncParamsFromBand(int index) {
        // Loads the band's stored slots into the edit fields, so the parameter text and the next
        // sweep start from the band's current values.
        int gainSlot = bands[index].gain;
        int freqSlot = bands[index].frequency;
        int qSlot = bands[index].q;
        // dB is turned back into tenths offset by 200, and the int cast truncates toward zero; for
        // example, -3.5 dB gives 165. Only the lower end is clamped, at 0.
        gainValue = (int) (ValueCodec.slotToDecibel(gainSlot) * 10.0 + 200.0);
        if (gainValue < 0)
            gainValue = 0;
        double closestFreq = ValueCodec.slotToFrequency(freqSlot);
        freqIndex = 0;
        // The index is the first table frequency at or above the decoded value, as in
        // updateFilterFreq, and stays 0 if none is that large.
        for (int i = 0; i < ValueCodec.frequencies.length; ++i) {
            if (closestFreq <= ValueCodec.frequencies[i]) {
                freqIndex = i;
                break;
            }
        }
        freq = closestFreq;
        // Unlike freq, q is replaced by the table value at the found index.
        qIndex = ValueCodec.qToIndex(ValueCodec.slotToQ(qSlot)); // q slot -> q value -> q index
        q = ValueCodec.qValues[qIndex];

        updateParamsText(editMode);
    }

    @Override
    public void onDetach() {
        // Clears the controller reference when the fragment is detached.
        controller=null;
        super.onDetach();
    }


}
