/*
 * Builds the settings screen and turns taps, slider moves and dialog picks into calls on the
 * DeviceController held in listener. refreshUi reads the current values back from BTService slots.
 * Source and mode picking share one InputSelectDialog: the click handler sets pageType and
 * subMode, onFillItems uses them to choose the title and items, and onItemSelected reads them
 * again to decide which call to make. The confirm and password dialogs report back through
 * choiceListener and passwordListener, which dismiss and drop the dialog before acting. The views
 * exist only after onCreateView, and btService and listener must be set before refreshUi,
 * updateModeName or any tap that reaches them.
 */
package com.bravevel.eqchart_rk_1.delay;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bravevel.eqchart_rk_1.R;
import com.bravevel.eqchart_rk_1.dialog.ConfirmListener;
import com.bravevel.eqchart_rk_1.dialog.InputListener;
import com.bravevel.eqchart_rk_1.dialog.InputSelectDialog;
import com.bravevel.eqchart_rk_1.dialog.MessageDialog;
import com.bravevel.eqchart_rk_1.dialog.PasswordSetupCallback;
import com.bravevel.eqchart_rk_1.dialog.PasswordSetupDialog;
import com.bravevel.eqchart_rk_1.service.BTService;
import com.bravevel.eqchart_rk_1.value.ValueCodec;

import java.io.UnsupportedEncodingException;

public final class SettingsFragment extends Fragment {
	
	/**
	 * Container ids for the four groups. Group i takes its labels from track_title entries 2i and
	 * 2i+1 and uses i as its subMode when picking a source.
	 */
	private static final int[] groupLayoutIds = {
			R.id.layout_group_1, R.id.layout_group_2, R.id.layout_group_3, R.id.layout_group_4,
		};
	
	/**
	 * Source of slot values and stored presets, read by refreshUi and updateModeName. Nothing in
	 * this class assigns it.
	 */
	public BTService btService;
	/**
	 * Receives every action that changes the device. onDetach sets it to null.
	 */
	public DeviceController listener;

	/**
	 * A group's selected state marks that a source has been chosen for it. A tap on a selected
	 * group clears the selection and sends source 0.
	 */
	public LinearLayout[] groups;
	
	private TextView[] leftLabels;
	private TextView[] rightLabels;
	private ImageView[] linkIcons;
	
	private ToggleButton linkFrontButton, linkRearButton;
	private ToggleButton linkSwButton, linkAllButton;
	
	private TextView noiseGateText;
	private Button noiseGateSubButton, noiseGateAddButton;
	
	private Button setupModeButton, recallModeButton, saveModeButton, deleteModeButton;
	private EditText modeNameEdit;
	/**
	 * One-based preset number. It indexes presets as modeIndex - 1 and is sent as-is to
	 * recallMode, saveMode and deleteMode.
	 */
	private int modeIndex = 1;
	/**
	 * The last name computed by updateModeName. It is copied into both the name field and the
	 * setup button.
	 */
	private String modeName;
	
	private Button resetFactoryButton, passwordSetupButton;
	private SeekBar usbVolumeSeekBar, btVolumeSeekBar;
	private TextView usbVolumeText, btVolumeText;
	
	private TextView aboutDeviceText, aboutVersionText;
	
	/**
	 * An index into ValueCodec.levels, not the raw slot value. It is clamped to that array's
	 * bounds on each tap.
	 */
	private int noiseGate;
	
	@Override
	public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		final View root = inflater.inflate(R.layout.fragment_setting, container, false);
		
		this.groups = new LinearLayout[4];
		this.leftLabels = new TextView[4];
		this.rightLabels = new TextView[4];
		
		this.linkIcons = new ImageView[4];
		
		// Each group's children are looked up inside that group's own container, so the shared ids
		// tv_group_1, tv_group_2 and iv_group_link resolve once per group. For example, group 2
		// gets track_title entries 4 and 5.
		for (int i = 0; i < 4; i++) {
			this.groups[i] = (LinearLayout) root.findViewById(SettingsFragment.groupLayoutIds[i]);
			
			this.leftLabels[i] = (TextView) this.groups[i].findViewById(R.id.tv_group_1);
			this.leftLabels[i].setOnClickListener(this.clickListener);
			this.leftLabels[i].setText(this.getResources().getStringArray(R.array.track_title)[2 * i]);
			
			this.rightLabels[i] = (TextView) this.groups[i].findViewById(R.id.tv_group_2);
			this.rightLabels[i].setOnClickListener(this.clickListener);
			this.rightLabels[i].setText(this.getResources().getStringArray(R.array.track_title)[2 * i + 1]);
			
			this.linkIcons[i] = (ImageView) this.groups[i].findViewById(R.id.iv_group_link);
			this.linkIcons[i].setOnClickListener(this.clickListener);
		}
		
		this.linkFrontButton = (ToggleButton) root.findViewById(R.id.btn_link_front);
		this.linkFrontButton.setOnClickListener(this.clickListener);
		
		this.linkRearButton = (ToggleButton) root.findViewById(R.id.btn_link_rear);
		this.linkRearButton.setOnClickListener(this.clickListener);
		
		this.linkSwButton = (ToggleButton) root.findViewById(R.id.btn_link_sw);
		this.linkSwButton.setOnClickListener(this.clickListener);
		
		this.linkAllButton = (ToggleButton) root.findViewById(R.id.btn_link_all);
		this.linkAllButton.setOnClickListener(this.clickListener);
		
		this.noiseGateText = (TextView) root.findViewById(R.id.tv_noise_gate);
		
		this.noiseGateSubButton = (Button) root.findViewById(R.id.btn_noise_gate_sub);
		this.noiseGateSubButton.setOnClickListener(this.clickListener);
		this.noiseGateAddButton = (Button) root.findViewById(R.id.btn_noise_gate_add);
		this.noiseGateAddButton.setOnClickListener(this.clickListener);
		
		this.setupModeButton = (Button) root.findViewById(R.id.btn_setup_mode);
		this.setupModeButton.setOnClickListener(this.clickListener);
		this.recallModeButton = (Button) root.findViewById(R.id.btn_recall_mode);
		this.recallModeButton.setOnClickListener(this.clickListener);
		this.saveModeButton = (Button) root.findViewById(R.id.btn_save_mode);
		this.saveModeButton.setOnClickListener(this.clickListener);
		this.deleteModeButton = (Button) root.findViewById(R.id.btn_delete_mode);
		this.deleteModeButton.setOnClickListener(this.clickListener);
		
		this.modeNameEdit = (EditText) root.findViewById(R.id.ed_mode_name);
		// Takes focus off the name field once the view is inflated. The click handler does the
		// same after every tap.
		this.modeNameEdit.clearFocus();
		
		this.resetFactoryButton = (Button) root.findViewById(R.id.btn_reset_factory);
		this.resetFactoryButton.setOnClickListener(this.clickListener);
		this.passwordSetupButton = (Button) root.findViewById(R.id.btn_password_setup);
		this.passwordSetupButton.setOnClickListener(this.clickListener);
		
		this.usbVolumeSeekBar = (SeekBar) root.findViewById(R.id.seekbar_vol_usb);
		this.usbVolumeSeekBar.setOnSeekBarChangeListener(this.seekBarListener);
		// A maximum of 100 matches the clamp in refreshUi and the 0–100 range passed to
		// volumeToSlot.
		this.usbVolumeSeekBar.setMax(100);
		this.btVolumeSeekBar = (SeekBar) root.findViewById(R.id.seekbar_vol_bt);
		this.btVolumeSeekBar.setOnSeekBarChangeListener(this.seekBarListener);
		this.btVolumeSeekBar.setMax(100);
		this.usbVolumeText = (TextView) root.findViewById(R.id.tv_vol_usb);
		this.btVolumeText = (TextView) root.findViewById(R.id.tv_vol_bt);
		
		this.aboutDeviceText = (TextView) root.findViewById(R.id.tv_about_device);
		this.aboutDeviceText.setText(String.format("%s %s", 
				this.getResources().getString(R.string.about_device), 
				this.getResources().getString(R.string.app_name)));
		this.aboutVersionText = (TextView) root.findViewById(R.id.tv_about_version);
		this.aboutVersionText.setText(String.format("%s %s", 
				this.getResources().getString(R.string.about_software_version), 
				this.getResources().getString(R.string.app_version)));
		
		return root;
	}
	
	/**
	 * Decodes slot 1566 into a noise-gate index and slots 1909 (USB) and 1901 (BT) into volumes,
	 * then shows them. Only the upper bound is clamped, so a decoded volume of 120 shows as 100.
	 * Because setProgress here is not a user change, seekBarListener sends nothing back.
	 */
	public final void refreshUi() {
		this.noiseGate = ValueCodec.toIndex(this.btService.getSlotValue(1566));
		this.noiseGateText.setText(String.format("%d", this.noiseGate));
		
		int progress;
		
		progress = ValueCodec.slotToVolume(this.btService.getSlotValue(1909));
		if (progress > 100) progress = 100;
		this.usbVolumeSeekBar.setProgress(progress);
		this.usbVolumeText.setText(String.format("%d", progress));
		
		progress = ValueCodec.slotToVolume(this.btService.getSlotValue(1901));
		if (progress > 100) progress = 100;
		this.btVolumeSeekBar.setProgress(progress);
		this.btVolumeText.setText(String.format("%d", progress));
		
		this.updateModeName();
	}
	
	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * If the preset for modeIndex has a stored name, the first nameLength bytes are decoded as
	 * GBK. Otherwise a default is built from the dsp_mode_name string plus the index, so index 3
	 * gives that label followed by 3. If the encoding is unsupported, modeName keeps its earlier
	 * value, which is null on first use.
	 */
	public final void updateModeName() {
		try {
			final int nameLength = this.btService.presets[this.modeIndex - 1].getNameLength();
			
			if (nameLength > 0) {
				this.modeName = new String(
						this.btService.presets[this.modeIndex - 1].getName(), 0, nameLength, "GBK");
			}
			else {
				this.modeName = String.format("%s%d", 
						this.getResources().getString(R.string.dsp_mode_name), this.modeIndex);
			}
		}
		catch (final UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		this.modeNameEdit.setText(this.modeName);
		this.setupModeButton.setText(this.modeName);
	}
	
	/**
	 * Indexes of 0 or below are ignored. No upper bound is checked here, so the index must fit
	 * btService.presets.
	 */
	public final void setModeIndex(final int index) {
		if (index > 0) {
			this.modeIndex = index;
			
			this.updateModeName();
		}
	}
	
	@Override
	public final void onDetach() {
		this.listener = null;
		
		super.onDetach();
	}
	
	/**
	 * One listener serves every clickable view, telling them apart by reference. Because a
	 * ToggleButton flips its checked state before onClick runs, isChecked below reports the new
	 * state.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public final void onClick(final View view) {
			// The loop does not break. For a group tap, none of the later else-if branches can
			// match, so only the loop acts.
			for (int i = 0; i < 4; i++) {
				if ((view == leftLabels[i]) 
						|| (view == rightLabels[i]) 
						|| (view == linkIcons[i])) {
					if (SettingsFragment.this.groups[i].isSelected()) {
						// cancel
						
						SettingsFragment.this.groups[i].setSelected(false);
						switch (i) {
						case 0:
							SettingsFragment.this.listener.setFrontSource(0);
							break;
							
						case 1:
							SettingsFragment.this.listener.setRearSource(0);
							break;
							
						case 2:
							SettingsFragment.this.listener.setSwSource(0);
							break;
							
						case 3:
							SettingsFragment.this.listener.setBSource(0);
							break;
						}
					}
					else {
						// pageType 0 always takes case 0 in the switch, so subMode becomes the
						// group index i.
						SettingsFragment.this.pageType = 0;
						
						switch (SettingsFragment.this.pageType) {
						case 0:
							SettingsFragment.this.subMode = i;
							break;
						}
						
						// The dialog is created lazily and wired to selectListener. It is reused
						// until onItemSelected dismisses it and drops the reference.
						if (SettingsFragment.this.selectDialog == null) {
							SettingsFragment.this.selectDialog = new InputSelectDialog();
							SettingsFragment.this.selectDialog.listener = SettingsFragment.this.selectListener;
						}
						
						// The isAdded check keeps a second tap from showing the same dialog twice.
						if (!SettingsFragment.this.selectDialog.isAdded()) {
							SettingsFragment.this.selectDialog.show(SettingsFragment.this.getFragmentManager(), "dialog_style");
						}
					}
				}
			}
			
			if (view == linkFrontButton) {
				// Switching the toggle on is undone at once. The toggle only becomes checked in
				// onItemSelected, after a source is picked. While link-all is checked,
				// onLinkAllActive is called and no dialog opens.
				if (SettingsFragment.this.linkFrontButton.isChecked()) {
					SettingsFragment.this.linkFrontButton.setChecked(false);
					
					if (SettingsFragment.this.linkAllButton.isChecked()) {
						SettingsFragment.this.listener.onLinkAllActive();
					}
					else {
						SettingsFragment.this.pageType = 0;
						
						switch (SettingsFragment.this.pageType) {
						case 0:
							SettingsFragment.this.subMode = 0;
							break;
						}
						
						if (SettingsFragment.this.selectDialog == null) {
							SettingsFragment.this.selectDialog = new InputSelectDialog();
							SettingsFragment.this.selectDialog.listener = SettingsFragment.this.selectListener;
						}
						
						if (!SettingsFragment.this.selectDialog.isAdded()) {
							SettingsFragment.this.selectDialog.show(SettingsFragment.this.getFragmentManager(), "dialog_style");
						}
					}
				}
				else {
					// Switching the toggle off clears the front source by sending 0.
					SettingsFragment.this.listener.setFrontSource(0);
				}
			}
			else if (view == linkRearButton) {
				if (SettingsFragment.this.linkRearButton.isChecked()) {
					SettingsFragment.this.linkRearButton.setChecked(false);
					
					if (SettingsFragment.this.linkAllButton.isChecked()) {
						SettingsFragment.this.listener.onLinkAllActive();
					}
					else {
						SettingsFragment.this.pageType = 0;
						
						switch (SettingsFragment.this.pageType) {
						case 0:
							SettingsFragment.this.subMode = 1;
							break;
						}
						
						if (SettingsFragment.this.selectDialog == null) {
							SettingsFragment.this.selectDialog = new InputSelectDialog();
							SettingsFragment.this.selectDialog.listener = SettingsFragment.this.selectListener;
						}
						
						if (!SettingsFragment.this.selectDialog.isAdded()) {
							SettingsFragment.this.selectDialog.show(SettingsFragment.this.getFragmentManager(), "dialog_style");
						}
					}
				}
				else {
					SettingsFragment.this.listener.setRearSource(0);
				}
			}
			else if (view == linkSwButton) {
				// The SW toggle follows the same pattern with subMode 2, but it does not check
				// link-all first.
				if (SettingsFragment.this.linkSwButton.isChecked()) {
					SettingsFragment.this.linkSwButton.setChecked(false);
					
					SettingsFragment.this.pageType = 0;
					
					switch (SettingsFragment.this.pageType) {
					case 0:
						SettingsFragment.this.subMode = 2;
						break;
					}
					
					if (SettingsFragment.this.selectDialog == null) {
						SettingsFragment.this.selectDialog = new InputSelectDialog();
						SettingsFragment.this.selectDialog.listener = SettingsFragment.this.selectListener;
					}
					
					if (!SettingsFragment.this.selectDialog.isAdded()) {
						SettingsFragment.this.selectDialog.show(SettingsFragment.this.getFragmentManager(), "dialog_style");
					}
				}
				else {
					SettingsFragment.this.listener.setSwSource(0);
				}
			}
			else if (view == linkAllButton) {
				// Link-all uses subMode 4. onItemSelected clears the front and rear links before
				// applying it.
				if (SettingsFragment.this.linkAllButton.isChecked()) {
					// link all
					
					SettingsFragment.this.linkAllButton.setChecked(false);

					SettingsFragment.this.pageType = 0;
					
					switch (SettingsFragment.this.pageType) {
					case 0:
						SettingsFragment.this.subMode = 4;
						break;
					}
					
					if (SettingsFragment.this.selectDialog == null) {
						SettingsFragment.this.selectDialog = new InputSelectDialog();
						SettingsFragment.this.selectDialog.listener = SettingsFragment.this.selectListener;
					}
					
					if (!SettingsFragment.this.selectDialog.isAdded()) {
						SettingsFragment.this.selectDialog.show(SettingsFragment.this.getFragmentManager(), "dialog_style");
					}
				}
				else {
					// cancel all
					
					SettingsFragment.this.listener.setAllSource(0);
				}
			}
			else if (view == setupModeButton) {
				// pageType 1 switches the shared dialog to the mode list. subMode is left
				// unchanged and is not read on this page.
				SettingsFragment.this.pageType = 1;
				
				if (SettingsFragment.this.selectDialog == null) {
					SettingsFragment.this.selectDialog = new InputSelectDialog();
					SettingsFragment.this.selectDialog.listener = SettingsFragment.this.selectListener;
				}
				
				if (!SettingsFragment.this.selectDialog.isAdded()) {
					SettingsFragment.this.selectDialog.show(SettingsFragment.this.getFragmentManager(), "dialog_style");
				}
			}
			else if (view == recallModeButton) {
				// recall dsp mode
				
				SettingsFragment.this.listener.recallMode(SettingsFragment.this.modeIndex);
			}
			else if (view == saveModeButton) {
				// save dsp mode
				
				try {
					// What is sent is the current text of the name field encoded as GBK, not
					// modeName. If the encoding is unsupported, nothing is sent.
					SettingsFragment.this.listener.saveMode(
							SettingsFragment.this.modeIndex, 
							SettingsFragment.this.modeNameEdit.getText().toString().getBytes("GBK"));
				}
				catch (final UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			else if (view == deleteModeButton) {
				// delete dsp mode
				
				showConfirmDialog(1, SettingsFragment.this.getResources().getString(R.string.reset_preset));
			}
			else if (view == noiseGateSubButton) {
				// The index never goes below 0. At 0, tapping again resends levels[0] to slot 1566
				// and shows 0.
				SettingsFragment.this.noiseGate--;
				if (SettingsFragment.this.noiseGate < 0) SettingsFragment.this.noiseGate = 0;
				
				SettingsFragment.this.listener.setParam(1566, 
						ValueCodec.levels[SettingsFragment.this.noiseGate]);
				SettingsFragment.this.noiseGateText.setText(
						String.format("%d", SettingsFragment.this.noiseGate));
			}
			else if (view == noiseGateAddButton) {
				SettingsFragment.this.noiseGate++;
				// The index is clamped at the last index of levels, so taps past the top keep
				// resending the highest value.
				if (SettingsFragment.this.noiseGate >= ValueCodec.levels.length) 
					SettingsFragment.this.noiseGate = ValueCodec.levels.length - 1;
				
				SettingsFragment.this.listener.setParam(1566, 
						ValueCodec.levels[SettingsFragment.this.noiseGate]);
				SettingsFragment.this.noiseGateText.setText(
						String.format("%d", SettingsFragment.this.noiseGate));
			}
			else if (view == resetFactoryButton) {
				// reset to factory
				
				showConfirmDialog(0, SettingsFragment.this.getResources().getString(R.string.reset_factory));
			}
			else if (view == passwordSetupButton) {
				// password setup
				
				pwdSetupDialog();
			}
			
			// Runs after every click, whichever branch handled it.
			SettingsFragment.this.modeNameEdit.clearFocus();
		}
	};
	
	/**
	 * Both dialogs are created on demand and set to null once they report a result, so the next
	 * use builds a new one.
	 */
	private MessageDialog messageDialog;
	private PasswordSetupDialog passwordDialog;
	
	// id 0: reset to factory, id 1: delete dsp mode
	ConfirmListener choiceListener = new ConfirmListener() {
		
		// The dialog is dismissed before the id is checked, so a declined confirmation also closes
		// it. The id matches the one passed to showConfirmDialog.
		@Override
		public final void onConfirm(final int id, final boolean confirmed) {
			if (SettingsFragment.this.messageDialog != null) {
				SettingsFragment.this.messageDialog.dismiss();
				SettingsFragment.this.messageDialog = null;
			}
			
			if (id == 0) {
				if (confirmed) {
					SettingsFragment.this.listener.resetFactory();
				}
			}
			else if (id == 1) {
				if (confirmed) {
					// The mode deleted is the one current at confirmation time, not necessarily
					// the one shown when the dialog opened.
					SettingsFragment.this.listener.deleteMode(SettingsFragment.this.modeIndex);
				}
			}
		}
	};
	
	PasswordSetupCallback passwordListener = 
			new PasswordSetupCallback() {
				
				@Override
				public final void onResult(final boolean valid) {
					// Dismisses and drops the dialog first, then forwards the result whether it is
					// valid or not.
					if (SettingsFragment.this.passwordDialog != null) {
						SettingsFragment.this.passwordDialog.dismiss();
						SettingsFragment.this.passwordDialog = null;
					}
					
					SettingsFragment.this.listener.onPasswordSetup(valid);
				}
			};
	
	/**
	 * One dialog instance is shared by the source page and the mode page.
	 */
	private InputSelectDialog selectDialog;
	// 0: sound source selection, 1: dsp mode selection
	private int pageType;
	/**
	 * Values 0 to 3 are the group indexes (front, rear, SW, B) and 4 is link-all. It is read only
	 * when pageType is 0.
	 */
	private int subMode;
	
	SeekBar.OnSeekBarChangeListener seekBarListener = 
			new SeekBar.OnSeekBarChangeListener() {
				
				@Override
				public final void onStopTrackingTouch(final SeekBar seekBar) {
				}
				
				@Override
				public final void onStartTrackingTouch(final SeekBar seekBar) {
				}
				
				@Override
				public final void onProgressChanged(final SeekBar seekBar,
						final int progress, final boolean fromUser) {
					// The fromUser check keeps the setProgress calls in refreshUi from being sent
					// back to the device.
					if (fromUser) {
						if (seekBar == SettingsFragment.this.usbVolumeSeekBar) {
							SettingsFragment.this.usbVolumeText.setText(String.format("%d", progress));
							
							// Slot 1909 is the USB volume. The 0–100 progress is encoded with
							// ValueCodec.volumeToSlot.
							final int transactionVal = ValueCodec.volumeToSlot(progress);
							SettingsFragment.this.listener.setParam(1909, transactionVal);
						}
						else if (seekBar == SettingsFragment.this.btVolumeSeekBar) {
							SettingsFragment.this.btVolumeText.setText(String.format("%d", progress));
							
							// Slot 1901 is the BT volume and uses the same 0–100 encoding as USB.
							final int transactionVal = ValueCodec.volumeToSlot(progress);
							SettingsFragment.this.listener.setParam(1901, transactionVal);
						}
					}
				}
			};
			
	/**
	 * Fills and handles the shared dialog. The title and items are chosen by pageType and subMode,
	 * and each item is written at its position in the chosen resource array.
	 */
	InputListener selectListener = new InputListener() {
		
		@Override
		public final void onFillItems() {
			switch (SettingsFragment.this.pageType) {
			case 0:
				switch(SettingsFragment.this.subMode) {
				case 0:
					SettingsFragment.this.selectDialog.setTitle(
							SettingsFragment.this.getResources().getString(R.string.sound_front_text));
					
					for (int i = 0; 
							i < SettingsFragment.this.getResources().getStringArray(R.array.sound_front_item).length; 
							i++) {
						SettingsFragment.this.selectDialog.setItem(
								i, 
								SettingsFragment.this.getResources().getStringArray(R.array.sound_front_item)[i]);
					}
					
					break;
					
				case 1:
					SettingsFragment.this.selectDialog.setTitle(
							SettingsFragment.this.getResources().getString(R.string.sound_rear_text));
					
					for (int i = 0; 
							i < SettingsFragment.this.getResources().getStringArray(R.array.sound_rear_item).length; 
							i++) {
						SettingsFragment.this.selectDialog.setItem(
								i, 
								SettingsFragment.this.getResources().getStringArray(R.array.sound_rear_item)[i]);
					}
					
					break;
					
				case 2:
					SettingsFragment.this.selectDialog.setTitle(
							SettingsFragment.this.getResources().getString(R.string.sound_sw_text));
					
					
					for (int i = 0; 
							i < SettingsFragment.this.getResources().getStringArray(R.array.sound_sw_item).length; 
							i++) {
						SettingsFragment.this.selectDialog.setItem(
								i, 
								SettingsFragment.this.getResources().getStringArray(R.array.sound_sw_item)[i]);
					}
					
					break;
					
				case 3:
					SettingsFragment.this.selectDialog.setTitle(
							SettingsFragment.this.getResources().getString(R.string.sound_b_text));
					
					for (int i = 0; 
							i < SettingsFragment.this.getResources().getStringArray(R.array.sound_b_item).length; 
							i++) {
						SettingsFragment.this.selectDialog.setItem(
								i, 
								SettingsFragment.this.getResources().getStringArray(R.array.sound_b_item)[i]);
					}
					
					break;
					
				case 4:
					SettingsFragment.this.selectDialog.setTitle(
							SettingsFragment.this.getResources().getString(R.string.sound_all_text));
					
					for (int i = 0; 
							i < SettingsFragment.this.getResources().getStringArray(R.array.sound_all_item).length; 
							i++) {
						SettingsFragment.this.selectDialog.setItem(
								i, 
								SettingsFragment.this.getResources().getStringArray(R.array.sound_all_item)[i]);
					}
					
					break;
				}
				
				break;
				
			case 1:
				SettingsFragment.this.selectDialog.setTitle(
						SettingsFragment.this.getResources().getString(R.string.setup_mode_text));
				
				for (int i = 0; 
						i < SettingsFragment.this.getResources().getStringArray(R.array.setup_mode_item).length; 
						i++) {
					SettingsFragment.this.selectDialog.setItem(
							i, 
							SettingsFragment.this.getResources().getStringArray(R.array.setup_mode_item)[i]);
				}
				
				break;
			}
		}
		
		@Override
		public final void onItemSelected(final int index) {
			switch (SettingsFragment.this.pageType) {
			case 0:
				switch(SettingsFragment.this.subMode) {
				case 0:
					SettingsFragment.this.groups[0].setSelected(true);
					
					SettingsFragment.this.linkFrontButton.setChecked(true);
					SettingsFragment.this.listener.setFrontSource(index + 1);
					
					break;
					
				case 1:
					SettingsFragment.this.groups[1].setSelected(true);
					
					SettingsFragment.this.linkRearButton.setChecked(true);
					SettingsFragment.this.listener.setRearSource(index + 3);
					
					break;
					
				case 2:
					SettingsFragment.this.groups[2].setSelected(true);
					
					SettingsFragment.this.linkSwButton.setChecked(true);
					SettingsFragment.this.listener.setSwSource(index + 5);
					
					break;
					
				case 3:
					SettingsFragment.this.groups[3].setSelected(true);
					
					// B has no link toggle, so only its group selection is set.
					SettingsFragment.this.listener.setBSource(index + 7);
					
					break;
					
				case 4:
					// Front and rear toggles are cleared and both sources reset to 0 before the
					// link-all source (index + 1) is sent.
					SettingsFragment.this.linkFrontButton.setChecked(false);
					SettingsFragment.this.linkRearButton.setChecked(false);
					SettingsFragment.this.listener.setFrontSource(0);
					SettingsFragment.this.listener.setRearSource(0);
					
					SettingsFragment.this.linkAllButton.setChecked(true);
					SettingsFragment.this.listener.setAllSource(index + 1);
					
					break;
				}
				
				break;
				
			case 1:
				// The list index is zero-based, so it is shifted to the one-based modeIndex.
				// setModeIndex then refreshes the shown name.
				setModeIndex(index + 1);
				
				break;
			}
			
			// dismiss
			if (SettingsFragment.this.selectDialog != null) {
				SettingsFragment.this.selectDialog.dismiss();
				SettingsFragment.this.selectDialog = null;
			}
		}
	};
	
	/**
	 * The dialog is made non-cancelable, so it closes only through choiceListener. messageId is
	 * set after show and tells onConfirm which action to run (0 reset, 1 delete).
	 */
	private void showConfirmDialog(final int id, final String message) {
		if (this.messageDialog == null) {
			this.messageDialog = new MessageDialog();
			this.messageDialog.listener = this.choiceListener;
			this.messageDialog.setCancelable(false);
		}
		
		if (!this.messageDialog.isAdded()) {
			this.messageDialog.show(this.getFragmentManager(), "message_dialog");
		}
		
		this.messageDialog.messageId = id;
		this.messageDialog.setMessage(message);
	}
	
	/**
	 * Reuses the pending dialog if there is one, shows it only when not already added, and makes
	 * it non-cancelable so only passwordListener closes it.
	 */
	private void pwdSetupDialog() {
		if (this.passwordDialog == null) {
			this.passwordDialog = new PasswordSetupDialog();
			this.passwordDialog.callback = this.passwordListener;
			this.passwordDialog.setCancelable(false);
		}
		
		if (!this.passwordDialog.isAdded()) {
			this.passwordDialog.show(this.getFragmentManager(), "dialog_style");
		}
	}

}
