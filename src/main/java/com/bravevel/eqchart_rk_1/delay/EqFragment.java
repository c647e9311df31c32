/*
 * Shows and edits the equalizer of one channel at a time. A chart child fragment and a setup child
 * fragment report edits through bandListener and setupListener. These handlers write each value to
 * a device slot through commander.sendParam and then redraw the other view, while current values
 * are read back with btService.getSlotValue. Each slot is a per-channel base from BandIdTable plus
 * four times the band index. Most edits then pass through recordChange, which repeats them on
 * linked channels by the page codes of addressOf. The listeners read the shared fields
 * currentChannel, eqIndex, filterSide and selectDialogType, and onCreateView must run first, since
 * it builds every view and child fragment the other methods use.
 */
package com.bravevel.eqchart_rk_1.delay;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.bravevel.eqchart_rk_1.R;
import com.bravevel.eqchart_rk_1.dialog.ConfirmListener;
import com.bravevel.eqchart_rk_1.dialog.InputListener;
import com.bravevel.eqchart_rk_1.dialog.InputSelectDialog;
import com.bravevel.eqchart_rk_1.dialog.MessageDialog;
import com.bravevel.eqchart_rk_1.service.BTService;
import com.bravevel.eqchart_rk_1.table.BandIdTable;
import com.bravevel.eqchart_rk_1.table.OffsetTable;
import com.bravevel.eqchart_rk_1.value.ValueCodec;

public final class EqFragment extends android.support.v4.app.Fragment
{

	private Button backButton = null;
	private LinearLayout phlLayout = null;
	private TextView eqNumText = null;
	private TextView typePeakText = null;
	private TextView typeHighText = null;
	private TextView typeLowText = null;
	private TextView bypassCover = null;
	/**
	 * Eight buttons are built, but only indexes 0 to 5 are matched by the click handler or cleared
	 * by updateRadioButtons.
	 */
	private RadioButton[] channelButtons = null;
	private MessageDialog messageDialog = null;
	private InputSelectDialog selectDialog = null;
	/**
	 * Index into the BandIdTable arrays, also copied to the chart and setup fragments by
	 * selectChannel.
	 */
	private int currentChannel = 0;
	/**
	 * Chooses what the shared select dialog lists and sets: 0 filter type, 1 filter rate, 2
	 * limiter release time.
	 */
	private int selectDialogType = 0;
	/**
	 * 0 means the low filter and any other value the high filter.
	 */
	private int filterSide = 0;
	/**
	 * Zero-based band index, so a band's slots sit at a table base plus eqIndex * 4.
	 */
	private int eqIndex = 0;
	public EqSetupFragment setup = null;
	
	/**
	 * Gains stored by saveChannel, 15 per channel at index track * 15 + band.
	 */
	private int[] savedGains = new int[248];
	
	public BTService btService = null;
	public EqCommander commander = null;
	public EqChartFragment chart = null;
	
	// link modes of the channel pairs 1/2, 3/4, 5/6, 7/8 and of all channels
	public int linkCh12 = 0;
	public int linkCh34 = 0;
	public int linkCh56 = 0;
	public int linkCh78 = 0;
	public int linkAll = 0;
	
	private static final int[] CHANNEL_BUTTON_IDS = {
		R.id.rd_ch1, R.id.rd_ch2, R.id.rd_ch3, R.id.rd_ch4, R.id.rd_ch5, R.id.rd_ch6, R.id.rd_ch7, R.id.rd_ch8
	};
	
	/**
	 * Changes the label and highlight only when EQ is enabled on the channel and setup.editMode is
	 * 0, 1 or 2; otherwise the old ones stay. A type slot of 5 highlights the high text, 6 the low
	 * text, and any other value peak. With eqIndex 2 the label reads EQ-3.
	 */
	private void refreshEqType()
	{
		int value = btService.getSlotValue(BandIdTable.eqEnable[currentChannel]);
      boolean flag;
      flag = setup.editMode == 0 || setup.editMode == 1 || setup.editMode == 2;
      if (flag && value != 0)
		{
			eqNumText.setText(String.format("EQ-%d", eqIndex + 1));
			value = btService.getSlotValue(BandIdTable.type[currentChannel] + eqIndex * 4);
			typePeakText.setSelected(false);
			typeHighText.setSelected(false);
			typeLowText.setSelected(false);
			if (value == 5)
			{
				typeHighText.setSelected(true);
			}
			else if (value == 6)
			{
				typeLowText.setSelected(true);
			}
			else
			{
				typePeakText.setSelected(true);
			}
		}
	}
	
	/**
	 * Pages 0 to 3 are per band and add band * 4, while the others are one slot per channel and
	 * ignore band. Page 10 and any unknown code fall to the default, limiter release. Example:
	 * table 1, page 2, band 3 gives BandIdTable.q[1] + 12.
	 */
	private static int addressOf(int table, int page, int band)
	{
		switch (page)
		{
			case 0:
				return BandIdTable.gain[table] + band * 4;
			case 1:
				return BandIdTable.frequency[table] + band * 4;
			case 2:
				return BandIdTable.q[table] + band * 4;
			case 3:
				return BandIdTable.type[table] + band * 4;
			case 4:
				return BandIdTable.lowFilterFreq[table];
			case 5:
				return BandIdTable.lowFilterMode[table];
			case 6:
				return BandIdTable.highFilterFreq[table];
			case 7:
				return BandIdTable.highFilterMode[table];
			case 8:
				return BandIdTable.limiterThreshold[table];
			case 9:
				return BandIdTable.limiterAttack[table];
			case 11:
				return BandIdTable.eqEnable[table];
			default:
				return BandIdTable.limiterRelease[table];
		}
	}
	
	/**
	 * The target is written only when its read value differs from the source, so matching slots
	 * cost no message.
	 */
	private void copyIfChanged(int from, int to)
	{
		int value = btService.getSlotValue(from);
	  int prev = btService.getSlotValue(to);
	  if (value != prev)
		{
			commander.sendParam(to, value);
		}
	}
	
	/**
	 * Channel buttons 0 to 5 switch channel and redraw. The type texts send codes 7, 5 and 6 for
	 * peak, high and low, which refreshEqType reads back to pick the highlight.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			// The loop does not return, so the checks below still run, but a channel button
			// matches none of them.
			for (int i = 0; i < 6; i++)
			{
				if (v == channelButtons[i])
				{
					selectChannel(i);
					refreshUi();
				}
			}
			if (v == typePeakText)
			{
				setFilterType(7);
				return;
			}
			if (v == typeHighText)
			{
				setFilterType(5);
				return;
			}
			if (v == typeLowText)
			{
				setFilterType(6);
				return;
			}
			if (v == backButton)
			{
				commander.closeEq();
				return;
			}
		}
	};
	
	/**
	 * Takes edits made on the chart and writes them to the current channel and band, then
	 * refreshes the setup panel so its values follow the chart.
	 */
	EqBandListener bandListener = new EqBandListener()
	{
		public void onGainChanged(int value)
		{
			int i = BandIdTable.gain[currentChannel] + eqIndex * 4;
			commander.sendParam(i, value);
			setup.refreshBandGain(setup.selectedBand);
			setup.syncParamsFromBand(setup.selectedBand);
			recordChange(currentChannel, 0, eqIndex, value);
		}
		
		public void onFrequencyChanged(int value)
		{int index = BandIdTable.frequency[currentChannel] + eqIndex * 4;
			commander.sendParam(index, value);
			setup.refreshBandFrequency(setup.selectedBand);
			setup.syncParamsFromBand(setup.selectedBand);
			recordChange(currentChannel, 1, eqIndex, value);
		}
		
		public void onFilterFreqChanged(int value)
		{ if (filterSide == 0)
			{
				int index = BandIdTable.lowFilterFreq[currentChannel];
				commander.sendParam(index, value);
				setup.refreshFilterBands();
				recordChange(currentChannel, 4, 0, value);
			}
			else
			{
				int index = BandIdTable.highFilterFreq[currentChannel];
				commander.sendParam(index, value);
				setup.refreshFilterBands();
				EqFragment.this.recordChange(currentChannel, 6, 0, value);
			}
		}
	};
	
	/**
	 * Takes edits from the setup panel; after each write the chart curves are redrawn rather than
	 * the panel itself.
	 */
	EqController setupListener = new EqController()
	{
		
		public void onBandSelected(int band)
		{
			// Markers are updated before eqIndex changes. Then every marker is deselected and only
			// the new band is marked, and needsRedraw asks the chart view to draw again.
			chart.updateBandMarkers();
			eqIndex = band;
			EqChartFragment chartFragment = chart;
			chartFragment.selectedBand = band;
			for (int i = 0; i < chartFragment.bandMarkers.length; i++)
			{
				chartFragment.bandMarkers[i].selected = false;
			}
			chartFragment.bandMarkers[chartFragment.selectedBand].selected = true;
			chartFragment.chartView.needsRedraw = true;
			refreshEqType();
		}
		
		public void onFilterTypeClick(int side)
		{
			filterSide = side;
			chart.selectFilter(filterSide);
			chart.updateFilterCurves();
			// selectDialogType must be set before the dialog is shown, because onFillItems
			// builds its title and items from it.
			selectDialogType = 0;
			// The dialog is built on first use and again after onItemSelected drops it. It is
			// shown only when not already added, so a second tap does not show it twice.
			if (selectDialog == null)
			{
				selectDialog = new InputSelectDialog();
				selectDialog.listener = styleListener;
			}
			if (!selectDialog.isAdded())
			{
			  selectDialog.show(getFragmentManager(), "dialog_style");
			}
		}
		
		public void onFilterRateClick(int side)
		{
			filterSide = side;
			chart.selectFilter(filterSide);
			chart.updateFilterCurves();
			// Same flow as onFilterTypeClick, but type 1 makes the dialog list rates.
			selectDialogType = 1;
			if (selectDialog == null)
			{
				selectDialog = new InputSelectDialog();
				selectDialog.listener = styleListener;
			}
			if (!selectDialog.isAdded())
			{
				selectDialog.show(getFragmentManager(), "dialog_style");
			}
		}
		
		public void onFilterSelected(int side)
		{
			filterSide = side;
			// Moves the chart from a band to a filter: the selection is cleared and then the
			// chosen side is highlighted.
			chart.clearSelection();
			chart.selectFilter(filterSide);
			chart.updateFilterCurves();
			refreshEqType();
		}
		
		public void onLimiterThresholdChanged(int value)
		{
			int index = BandIdTable.limiterThreshold[currentChannel];
			commander.sendParam(index, value);
			recordChange(currentChannel, 8, 0, value);
		}
		
		public void onLimiterAttackChanged(int value)
		{
			int index = BandIdTable.limiterAttack[currentChannel];
			commander.sendParam(index, value);
			recordChange(currentChannel, 9, 0, value);
		}
		
		public void onEqModeChanged(int mode)
		{
			chart.chartView.setEQMode(mode);
		}
		
		public void onLimiterReleaseTimeClick()
		{
			selectDialogType = 2;
			if (selectDialog == null)
			{
				selectDialog = new InputSelectDialog();
				selectDialog.listener = styleListener;
			}
			if (!selectDialog.isAdded())
			{
				selectDialog.show(getFragmentManager(), "dialog_style");
			}
		}
		
		public void onGainChanged(int value)
		{
			int index = BandIdTable.gain[currentChannel] + eqIndex * 4;
			commander.sendParam(index, value);
			chart.updateEqCurve();
			recordChange(currentChannel, 0, eqIndex, value);
		}
		
		public void onFrequencyChanged(int value)
		{
			int index = BandIdTable.frequency[currentChannel] + eqIndex * 4;
			commander.sendParam(index, value);
			chart.updateEqCurve();
			recordChange(currentChannel, 1, eqIndex, value);
		}
		
		public void onBypassChanged(boolean bypass)
		{
			int index = BandIdTable.eqEnable[currentChannel];
			int i;
			// Bypass writes 0 to the enable slot, otherwise 1; refreshUi then reads the slot again
			// to show or hide the cover.
			if (bypass)
			{
				i = 0;
			}
			else
			{
				i = 1;
			}
			commander.sendParam(index, i);
			recordChange(currentChannel, 11, 0, i);
			refreshUi();
			
		}
		
		public void onBandDeselected()
		{
			chart.clearSelection();
			chart.updateBandMarkers();
			refreshEqType();
		}
		
		public void onResetClick()
		{
			if (messageDialog == null)
			{
				messageDialog = new MessageDialog();
				messageDialog.listener = EqFragment.this.messageListener;
				// With cancelling off, back and outside taps do not close the dialog, so it ends
				// only through messageListener.
				messageDialog.setCancelable(false);
			}
			if (!messageDialog.isAdded())
			{
				messageDialog.show(EqFragment.this.getFragmentManager(), "message_dialog");
			}
			// Id 0 marks the reset request, and onConfirm acts only on type 0 with a positive
			// answer.
			messageDialog.messageId = 0;
			messageDialog.setMessage(getResources().getString(R.string.eq_reset_title));
		}
		
		public void onQChanged(int value)
		{
			int index = BandIdTable.q[currentChannel] + eqIndex * 4;
			// The value is divided by ValueCodec.qScale and the int cast truncates it toward zero.
			// The truncated value is both sent and recorded, as resetFilters does for its default
			// Q.
			double scaled = value / ValueCodec.qScale;
			commander.sendParam(index, (int)scaled);
			chart.updateEqCurve();
			recordChange(currentChannel, 2, eqIndex, (int)scaled);
		}
		
		public void onLowFilterFreqChanged(int value)
		{
			int index = BandIdTable.lowFilterFreq[currentChannel];
			commander.sendParam(index, value);
			chart.updateFilterCurves();
			recordChange(currentChannel, 4, 0, value);
		}
		
		public void onHighFilterFreqChanged(int value)
		{
			int index = BandIdTable.highFilterFreq[currentChannel];
			commander.sendParam(index, value);
			chart.updateFilterCurves();
			recordChange(currentChannel, 6, 0, value);
		}
		
		
	};
	
	/**
	 * Fills and answers the shared select dialog by selectDialogType and filterSide, which the
	 * click handlers set before showing it.
	 */
	InputListener styleListener = new InputListener()
	{
		public void onFillItems()
		{
			switch (selectDialogType)
			{
				case 0:
					if (filterSide == 0) {
						selectDialog.setTitle(EqFragment.this.getResources().getString(R.string.filter_l_type));
					} else {
						selectDialog.setTitle(EqFragment.this.getResources().getString(R.string.filter_h_type));
					}
					// Item positions follow the string array order, and onItemSelected gets these
					// positions back as indexes.
					for (int i = 0; i < EqFragment.this.getResources().getStringArray(R.array.filter_type).length; i++) {
						selectDialog.setItem(i, EqFragment.this.getResources().getStringArray(R.array.filter_type)[i]);
					}
					break;
				case 1:
					if (filterSide == 0) {
						selectDialog.setTitle(EqFragment.this.getResources().getString(R.string.filter_l_rate));
					} else {
						selectDialog.setTitle(EqFragment.this.getResources().getString(R.string.filter_h_rate));
					}
					for (int i = 0; i < EqFragment.this.getResources().getStringArray(R.array.filter_rate).length; i++) {
						selectDialog.setItem(i, EqFragment.this.getResources().getStringArray(R.array.filter_rate)[i]);
					}
					break;
				case 2:
					selectDialog.setTitle(EqFragment.this.getResources().getString(R.string.limiter_release_time));
					for (int i = 0; i < EqFragment.this.getResources().getStringArray(R.array.limiter_releasetime).length; i++) {
						selectDialog.setItem(i, EqFragment.this.getResources().getStringArray(R.array.limiter_releasetime)[i]);
					}
					break;
			}
		}
		
		public void onItemSelected(int position)
		{
			switch (selectDialogType)
			{
				case 0:
				case 1:
					int i;
					int j;
					// Type and rate form one mode code, so the side's current type and rate
					// indexes are read from setup and only the one the dialog chose is replaced.
					if (filterSide == 0)
					{
						i = setup.lowFilter.typeIndex;
					}
					else
					{
						i = setup.highFilter.typeIndex;
					}
					if (filterSide == 0)
					{
						j = setup.lowFilter.rateIndex;
					}
					else
					{
						j = setup.highFilter.rateIndex;
					}
					if (selectDialogType == 0)
					{
						i = position;
					}
					else
					{
						j = position;
					}
					// filter codes are stored per type, one row of rates after another
					int index = ValueCodec.typeOffsets[i] + j;
					int address;
					int value;
					// Example: choosing rate 2 while the low filter's type index is 1 reads
					// lowFilterCodes[typeOffsets[1] + 2], writes it to the low filter mode slot
					// and records it as page 5.
					if (filterSide == 0)
					{
						address = BandIdTable.lowFilterMode[currentChannel];
						value = ValueCodec.lowFilterCodes[index];
					}
					else
					{
						address = BandIdTable.highFilterMode[currentChannel];
						value = ValueCodec.highFilterCodes[index];
					}
					commander.sendParam(address, value);
					EqFragment.this.recordChange(currentChannel, filterSide == 0 ? 5 : 7, 0, value);
					break;
				case 2:
					int address2 = BandIdTable.limiterRelease[currentChannel];
					// The position indexes releaseTimeCodes directly, so the release-time string
					// array and the code table must line up.
					int value2 = ValueCodec.releaseTimeCodes[position];
					commander.sendParam(address2, value2);
					EqFragment.this.recordChange(currentChannel, 10, 0, value2);
					break;
				default:
					break;
			}
			// After each choice the dialog is dismissed and dropped, and the next click builds a
			// new one with styleListener.
			refreshUi();
			if (selectDialog != null)
			{
				selectDialog.dismiss();
				selectDialog = null;
			}
		}
	};
	
	ConfirmListener messageListener = new ConfirmListener()
	{
		
		public void onConfirm(int type, boolean flag)
		{
			// The dialog is dropped on every answer, so onResetClick creates a fresh one next
			// time.
			if (messageDialog != null)
			{
				messageDialog.dismiss();
				messageDialog = null;
			}
			if (type == 0 && flag)
			{
				// EQ is turned on if it was bypassed, and the enable value 1 is recorded for
				// linked channels even when it was already on.
				if (btService.getSlotValue(BandIdTable.eqEnable[currentChannel]) == 0)
				{
					commander.sendParam(BandIdTable.eqEnable[currentChannel], 1);
				}
				recordChange(currentChannel, 11, 0, 1);
				resetGains(currentChannel);
				// Gains are reset at once, but filters only after 2000 ms, and then the gains are
				// saved, both on the channel that was reset even if another is picked meanwhile.
				final int channel = currentChannel;
				// new Handler() binds to the looper of the thread running onConfirm, so the
				// delayed step runs on that same thread.
				new Handler().postDelayed(new Runnable()
				{
					
					public void run()
					{
						resetFilters(channel);
						saveChannel(channel);
						refreshUi();
					}
				}, 2000);
			}
		}
	};
	
	/**
	 * A linked pair is checked together when the current channel is in it and its field holds one
	 * of two values: 1 or 2 for channels 1/2, 3 or 4 for 3/4, 5 or 6 for 5/6. linkCh78 and linkAll
	 * play no part here.
	 */
	private void updateRadioButtons() {
		int i;
		for (i = 0; i < 6; i++)
		{
			this.channelButtons[i].setChecked(false);
		}
		this.channelButtons[this.currentChannel].setChecked(true);
		if (((this.linkCh12 == 1) || (this.linkCh12 == 2)) && ((this.currentChannel == 0) || (this.currentChannel == 1))) {
			this.channelButtons[0].setChecked(true);
			this.channelButtons[1].setChecked(true);
		}
		if (((this.linkCh34 == 3) || (this.linkCh34 == 4)) && ((this.currentChannel == 2) || (this.currentChannel == 3))) {
			this.channelButtons[2].setChecked(true);
			this.channelButtons[3].setChecked(true);
		}
		if (((this.linkCh56 == 5) || (this.linkCh56 == 6)) && ((this.currentChannel == 4) || (this.currentChannel == 5))) {
			this.channelButtons[4].setChecked(true);
			this.channelButtons[5].setChecked(true);
		}
	}
	
	/**
	 * Only stores the channel and updates the buttons; callers run refreshUi to show the new
	 * channel's values, as clickListener does.
	 */
	public final void selectChannel(int track) {
		this.currentChannel = track;
		this.chart.channel = this.currentChannel;
		this.setup.channel = this.currentChannel;
		updateRadioButtons();
	}

	/**
	 * refreshUi runs before recordChange, so linked channels get the type after the screen is
	 * redrawn.
	 */
	public final void setFilterType(int type) {
		this.commander.sendParam(BandIdTable.type[this.currentChannel] + this.eqIndex * 4, type);
		refreshUi();
		recordChange(this.currentChannel, 3, this.eqIndex, type);
	}

	public final void saveChannel(int track) {
		// Example: channel 2, band 3 is stored at savedGains[33].
		for (int offset = 0; offset < 15; ++offset) {
			int value = this.btService.getSlotValue(BandIdTable.gain[track] + offset * 4);
			this.savedGains[(track * 15 + offset)] = value;
		}
	}

	@Override
	public final void onDetach() {
		// After detaching, commander is null, and every handler here sends through it.
		this.commander = null;
		super.onDetach();
	}

	public final void resetGains(int track) {
		// Each of the 15 bands goes to the slot value of a 0.0 gain; bands already there are
		// skipped, so they are neither sent nor mirrored.
		for (int offset = 0; offset < 15; ++offset) {
		    int defaultGain = ValueCodec.gainToSlot(0.0D);
			int address = BandIdTable.gain[track] + offset * 4;
			int current = this.btService.getSlotValue(address);
			if (current == defaultGain)
				continue;
			this.commander.sendParam(address, defaultGain);
			recordChange(track, 0, offset, defaultGain);
		}
	}

	public final void resetFilters(int track) {
		// For each band, frequency goes back to the ValueCodec.frequencies entry picked by
		// OffsetTable.tickOffsets, Q goes to qToSlot(5.7f) scaled and truncated as in onQChanged,
		// and type goes to 7, the peak code. A slot is sent and recorded only when it differs.
		for (int offset = 0; offset < 15; ++offset) {
			int address = BandIdTable.frequency[track] + offset * 4;
			int defaultValue = ValueCodec.encodeFrequency(ValueCodec.frequencies[OffsetTable.tickOffsets[offset]]);
			int current = this.btService.getSlotValue(address);
			if (current != defaultValue) {
				this.commander.sendParam(address, defaultValue);
				recordChange(track, 1, offset, defaultValue);
			}
			address = BandIdTable.q[track] + offset * 4;
			defaultValue = (int)(ValueCodec.qToSlot(5.7f) / ValueCodec.qScale);
			current = this.btService.getSlotValue(address);
			if (current != defaultValue) {
				this.commander.sendParam(address, defaultValue);
				recordChange(track, 2, offset, defaultValue);
			}
			address = BandIdTable.type[track] + offset * 4;
			defaultValue = 7;
			current = this.btService.getSlotValue(address);
			if (current == defaultValue)
				continue;
			this.commander.sendParam(address, defaultValue);
			recordChange(track, 3, offset, defaultValue);
		}
	}

	// mirrors a change to the linked partner channel and, when all are linked, to the other listed channels
	public final void recordChange(int track, int target, int offset, int value) {
		// auxTrack stays -1 when the pair's link field is 0 or track is outside 0 to 7, and target
		// is a page code for addressOf. Example: track 1 with linkCh12 set, page 0, band 3 sends
		// to BandIdTable.gain[0] + 12.
		int auxTrack = -1;
		switch (track) {
			case 0:
				if (this.linkCh12 != 0)
					auxTrack = 1;
				break;
			case 1:
				if (this.linkCh12 != 0)
					auxTrack = 0;
				break;
			case 2:
				if (this.linkCh34 != 0)
					auxTrack = 3;
				break;
			case 3:
				if (this.linkCh34 != 0)
					auxTrack = 2;
				break;
			case 4:
				if (this.linkCh56 != 0)
					auxTrack = 5;
				break;
			case 5:
				if (this.linkCh56 != 0)
					auxTrack = 4;
				break;
			case 6:
				if (this.linkCh78 != 0)
					auxTrack = 7;
				break;
			case 7:
				if (this.linkCh78 != 0)
					auxTrack = 6;
				break;
		}

		// The channel that made the change is not written here, because its callers have already
		// sent to it.
		if (auxTrack != -1) {
			int addr = addressOf(auxTrack, target, offset);
			this.commander.sendParam(addr, value);
		}

		// A channel that is both the pair partner and listed in OffsetTable.linkChannels receives the
		// same value twice.
		if ((track != 4) && (track != 5)) {
			boolean cond;
			if (this.linkAll != 0)
				cond = true;
			else
				cond = false;
			if (cond) {
				for (int i = 0; i < OffsetTable.linkChannels.length; ++i)
					if (track != OffsetTable.linkChannels[i]) {
						int addr = addressOf(OffsetTable.linkChannels[i], target, offset);
						this.commander.sendParam(addr, value);
					}
			}
		}
	}

	/**
	 * Copies all 15 bands, both filters and the enable flag from one channel to another,
	 * skipping slots that already match. Limiter settings are not copied, and the copy is
	 * not mirrored through recordChange.
	 */
	public final void copyChannel(int from, int to) {
		for (int offset = 0; offset < 15; ++offset) {
			copyIfChanged(BandIdTable.gain[from] + offset * 4, BandIdTable.gain[to] + offset * 4);
			copyIfChanged(BandIdTable.frequency[from] + offset * 4, BandIdTable.frequency[to] + offset * 4);
			copyIfChanged(BandIdTable.q[from] + offset * 4, BandIdTable.q[to] + offset * 4);
			copyIfChanged(BandIdTable.type[from] + offset * 4, BandIdTable.type[to] + offset * 4);
		}
		copyIfChanged(BandIdTable.lowFilterFreq[from], BandIdTable.lowFilterFreq[to]);
		copyIfChanged(BandIdTable.lowFilterMode[from], BandIdTable.lowFilterMode[to]);
		copyIfChanged(BandIdTable.highFilterFreq[from], BandIdTable.highFilterFreq[to]);
		copyIfChanged(BandIdTable.highFilterMode[from], BandIdTable.highFilterMode[to]);
		copyIfChanged(BandIdTable.eqEnable[from], BandIdTable.eqEnable[to]);
	}
	
	/**
	 * Redraws from the slot values: every band marker, the filter and total curves, the setup
	 * panel, the type highlight, the bypass cover (shown when the enable slot is 0) and the
	 * channel buttons.
	 */
	public final void refreshUi() {
		EqChartFragment chart = this.chart;
		for (int i = 0; i < chart.bandMarkers.length; ++i) {
			chart.updateBand(i);
		}
		chart.updateFilterCurves();
		chart.updateTotalCurve();
		chart.chartView.redraw();
		this.setup.refreshAllBands();
		refreshEqType();
		if (this.btService.getSlotValue(BandIdTable.eqEnable[this.currentChannel]) == 0) {
			this.bypassCover.setVisibility(View.VISIBLE);
		} else {
			this.bypassCover.setVisibility(View.GONE);
		}
		updateRadioButtons();
	}
	
	@Override
	public final void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
	}
	
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_eq, group, false);
		backButton = (Button)view.findViewById(R.id.btn_back);
		backButton.setOnClickListener(clickListener);
		phlLayout = (LinearLayout)view.findViewById(R.id.layout_eq_phl);
		eqNumText = (TextView)view.findViewById(R.id.tv_eq_num);
		typePeakText = (TextView)view.findViewById(R.id.tv_eq_type_p);
		typePeakText.setOnClickListener(clickListener);
		typeHighText = (TextView)view.findViewById(R.id.tv_eq_type_h);
		typeHighText.setOnClickListener(clickListener);
		typeLowText = (TextView)view.findViewById(R.id.tv_eq_type_l);
		typeLowText.setOnClickListener(clickListener);
		bypassCover = (TextView)view.findViewById(R.id.tv_bypass_cover);
		// Setting a listener makes the cover clickable, and since clickListener has no branch for
		// it, a tap on it changes nothing.
		bypassCover.setOnClickListener(clickListener);
		channelButtons = new RadioButton[8];
		int i;
		for (i = 0; i < 8; i++)
		{
			channelButtons[i] = (RadioButton)view.findViewById(CHANNEL_BUTTON_IDS[i]);
			channelButtons[i].setText(getResources().getStringArray(R.array.track_title)[i]);
			channelButtons[i].setOnClickListener(clickListener);
		}
		
		// Buttons at indexes 6 and 7 are hidden, so only six channels can be picked.
		for (i = 6; i < 8; i++)
		{
			channelButtons[i].setVisibility(View.GONE);
		}
		
		// The child fragments get their listeners before the transaction. The commit runs later,
		// so selectChannel(0) only sets fields on them and draws nothing yet.
		chart = new EqChartFragment();
		chart.listener = bandListener;
		setup = new EqSetupFragment();
		setup.controller = setupListener;
		getChildFragmentManager().beginTransaction().add(R.id.layout_eq_chart, chart).add(R.id.layout_eq_setup, setup).commit();
		selectChannel(0);
		return view;
	}
}
