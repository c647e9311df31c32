/*
 * Main screen of a DSP controller app. It hosts the title bar, mode, delay, EQ, settings, mixer
 * and music-player fragments, binds to BTService and AudioPlayService, and turns every panel
 * callback into a slot write on BTService. Device events come back through btServiceListener. The
 * usual order is: service connect pushes defaults and restores link modes; the title bar starts a
 * scan or the device dialog; startConnection links; onLinkConnected starts a sync; onSyncDone
 * starts RefreshThread. From then on, a 500 ms tick on uiHandler polls the input source and drives
 * USB folder and track loading. That loading is coordinated through shared flags such as ready,
 * refreshing, mediaAvailable, folderInfoReady and needsRefresh.
 */
package com.bravevel.eqchart_rk_1.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.bravevel.eqchart_rk_1.R;
import com.bravevel.eqchart_rk_1.control.A2dpConnector;
import com.bravevel.eqchart_rk_1.control.ConnectionListener;
import com.bravevel.eqchart_rk_1.delay.DelayFragment;
import com.bravevel.eqchart_rk_1.delay.DeviceController;
import com.bravevel.eqchart_rk_1.delay.EqCommander;
import com.bravevel.eqchart_rk_1.delay.EqFragment;
import com.bravevel.eqchart_rk_1.delay.MainCallback;
import com.bravevel.eqchart_rk_1.delay.MainFragment;
import com.bravevel.eqchart_rk_1.delay.MixerFragment;
import com.bravevel.eqchart_rk_1.delay.ParamListener;
import com.bravevel.eqchart_rk_1.delay.ParamSink;
import com.bravevel.eqchart_rk_1.delay.SettingsFragment;
import com.bravevel.eqchart_rk_1.delay.TitleBarFragment;
import com.bravevel.eqchart_rk_1.delay.TitleBarListener;
import com.bravevel.eqchart_rk_1.dialog.BtDeviceDialog;
import com.bravevel.eqchart_rk_1.dialog.ConfirmListener;
import com.bravevel.eqchart_rk_1.dialog.DeviceSelectListener;
import com.bravevel.eqchart_rk_1.dialog.InputListener;
import com.bravevel.eqchart_rk_1.dialog.InputSelectDialog;
import com.bravevel.eqchart_rk_1.dialog.MessageDialog;
import com.bravevel.eqchart_rk_1.dialog.ProgressDialog;
import com.bravevel.eqchart_rk_1.music.AudioPlayService;
import com.bravevel.eqchart_rk_1.playlist.MusicPlayerFragment;
import com.bravevel.eqchart_rk_1.playlist.PlayerControl;
import com.bravevel.eqchart_rk_1.receiver.CallStateCallback;
import com.bravevel.eqchart_rk_1.receiver.PhoneReceiver;
import com.bravevel.eqchart_rk_1.service.BTService;
import com.bravevel.eqchart_rk_1.service.DeviceCallback;
import com.bravevel.eqchart_rk_1.service.PacketInfo;
import com.bravevel.eqchart_rk_1.service.StringPacket;
import com.bravevel.eqchart_rk_1.table.BandIdTable;
import com.bravevel.eqchart_rk_1.table.CommandTable;
import com.bravevel.eqchart_rk_1.table.OffsetTable;
import com.bravevel.eqchart_rk_1.value.PrefsHelper;
import com.bravevel.eqchart_rk_1.value.ToastHelper;
import com.bravevel.eqchart_rk_1.value.ValueCodec;

/**
 * Owns every panel and dialog and all of the connection state. Callbacks from the fragments,
 * BTService, A2dpConnector and PhoneReceiver all run against these fields, so the flags below are
 * the only coordination between them.
 */
public class MainActivity extends FragmentActivity {
	/**
	 * Holds the binding to AudioPlayService. The bound instance is handed to the music panel's
	 * audio fragment, which uses it as its player.
	 */
	private final class AudioServiceHelper {

		/*
		 * Audio Service connection.
		 */
		ServiceConnection audioConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {

				// The binder returned by AudioPlayService is cast to its local binder type to
				// reach the service object in this process.
				audioPlayService = ((AudioPlayService.AudioPlayBinder) service).getService();

				// The audio fragment cannot play local songs until this assignment happens,
				// because its player is only set here.
				musicPanel.audioFragment.player = audioPlayService;

				new StringBuilder().append("onServiceConnected Service: ").append(audioPlayService.toString());
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {

				new StringBuilder().append("onServiceDisconnected Service: ").append(audioPlayService.toString());
				// Cleared on disconnect. Code that reads audioPlayService after this point sees
				// null until the service binds again.
				audioPlayService = null;
			}
		};

		/**
		 * Context used to build the bind intent in onCreate.
		 */
		Context context;

		public AudioServiceHelper(Context context) {

			this.context = context;
		}
	}

	/*
	 * BT Service helper.
	 */
	private final class BtHelper {

		/**
		 * Address of the last connection attempt, set by startConnection. It is written to
		 * preferences only in onLinkConnected, so an attempt that fails leaves the stored address
		 * unchanged.
		 */
		String address;

		/*
		 * BT Service connection.
		 */
		ServiceConnection btConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {

				// From here on, every listener that calls btService.setSlotAndEnable has a target.
				// Before this callback runs, btService is null.
				btService = ((BTService.LocalBinder) service).getService();

				// Routes every device event from the service to btServiceListener in this
				// activity.
				btService.controller = btServiceListener;

				// Each panel, and the EQ chart and setup views, keep their own reference to the
				// same service instance and read slot values through it when they refresh.
				modePanel.btService = btService;
				generalPanel.btService = btService;
				eqPanel.btService = btService;
				eqPanel.chart.btService = btService;
				eqPanel.setup.btService = btService;
				settingPanel.btService = btService;
				mixerPanel.btService = btService;

				new StringBuilder().append("Service: ").append(btService.toString());

				// 기본값 지정.
				int sliderValue = ValueCodec.encodeGain(false, 100);
				// Writes the same encodeGain(false, 100) value into the first slider row and, in
				// the loop below, into the six channel gain slots given by channelGainIds[0..5].
				btService.setSlot(BandIdTable.sliderRowIds[0], sliderValue);

				for (int fidx = 0; fidx < 6; fidx++) {
					int fval = ValueCodec.encodeGain(false, 100);
					btService.setSlot(BandIdTable.channelGainIds[fidx], fval);
				}

				// Puts channels 0 to 5 into a known default state. Each channel is saved and its
				// filters and gains are reset. Then a limiter threshold of 200 and an attack of 3
				// are sent, along with the first low and high filter mode codes. The low filter
				// gets the second-to-last frequency: with 31 entries that is frequencies[29]. The
				// high filter gets frequencies[1]. Finally EQ is enabled. Each sendParam goes
				// through eqListener to setSlotAndEnable.
				for (int ch = 0; ch < 6; ch++) {
					eqPanel.saveChannel(ch);
					eqPanel.resetFilters(ch);
					eqPanel.resetGains(ch);
					eqPanel.commander.sendParam(BandIdTable.limiterThreshold[ch], 200);
					eqPanel.commander.sendParam(BandIdTable.limiterAttack[ch], 3);
					eqPanel.commander.sendParam(BandIdTable.lowFilterMode[ch], ValueCodec.lowFilterCodes[0]);
					eqPanel.commander.sendParam(BandIdTable.highFilterMode[ch], ValueCodec.highFilterCodes[0]);
					eqPanel.commander.sendParam(BandIdTable.lowFilterFreq[ch],
							ValueCodec.encodeFrequency(ValueCodec.frequencies[ValueCodec.frequencies.length - 2]));
					eqPanel.commander.sendParam(BandIdTable.highFilterFreq[ch],
							ValueCodec.encodeFrequency(ValueCodec.frequencies[1]));
					eqPanel.commander.sendParam(BandIdTable.eqEnable[ch], 1);
					eqPanel.recordChange(ch, 11, 0, 1);
				}

				// The panels redraw from the slot values written just above, not from the device,
				// because no sync has run yet.
				modePanel.refresh();
				generalPanel.refreshAll();
				eqPanel.refreshUi();
				settingPanel.refreshUi();
				mixerPanel.setMixMode(sourceType);

				// sourceType is still its starting value of 2 here. The title bar, mode panel,
				// music panel and mixer show that source until the first tick or sync reads slot
				// 1569.
				titleBar.setInputIndex(sourceType);
				modePanel.setInputSelected(sourceType);

				musicPanel.setInputSource(sourceType);
				mixerPanel.setMixMode(sourceType);

				// currentPage and previousPage are both POS_MAIN at this point. showPage therefore
				// takes its else branch and hides every panel except the mode panel.
				showPage();

				// Link modes saved by the set*Source callbacks are restored with a default of 0.
				// That default makes no copy pair active.
				int syncFront = (int) PrefsHelper.getPref(context, "app_data", "sync_front", 0);
				int syncRear = (int) PrefsHelper.getPref(context, "app_data", "sync_rear", 0);
				int syncSw = (int) PrefsHelper.getPref(context, "app_data", "sync_sw", 0);
				int syncB = (int) PrefsHelper.getPref(context, "app_data", "sync_b", 0);

				// The delay panel and the EQ panel each hold their own copy of the four pair
				// modes. Both copies must be kept in step, as the set*Source callbacks also do.
				generalPanel.pair01Mode = syncFront;
				generalPanel.pair23Mode = syncRear;
				generalPanel.pair45Mode = syncSw;
				generalPanel.pair67Mode = syncB;

				eqPanel.linkCh12 = syncFront;
				eqPanel.linkCh34 = syncRear;
				eqPanel.linkCh56 = syncSw;
				eqPanel.linkCh78 = syncB;

				// A settings group shows as selected only for the two values that make its
				// set*Source callback copy one channel onto the other: front 1/2, rear 3/4, sub
				// 5/6 and B 7/8. Any other stored value leaves the group unselected.
				if (syncFront == 1 || syncFront == 2) {
					settingPanel.groups[0].setSelected(true);
				} else {
					settingPanel.groups[0].setSelected(false);
				}

				if (syncRear == 3 || syncRear == 4) {
					settingPanel.groups[1].setSelected(true);
				} else {
					settingPanel.groups[1].setSelected(false);
				}

				if (syncSw == 5 || syncSw == 6) {
					settingPanel.groups[2].setSelected(true);
				} else {
					settingPanel.groups[2].setSelected(false);
				}

				if (syncB == 7 || syncB == 8) {
					settingPanel.groups[3].setSelected(true);
				} else {
					settingPanel.groups[3].setSelected(false);
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {

				new StringBuilder().append("onServiceDisconnected Service: ").append(btService.toString());
				// Any later use of btService fails until the service binds again.
				btService = null;
			}
		};
		/*
		 * Context helper.
		 */
		Context context;

		public BtHelper(Context context) {

			this.context = context;
		}

		/**
		 * With no address stored, the device list is shown for the user to pick. Otherwise a BLE
		 * scan runs on the service for a fixed 5000 ms. onDeviceFound compares each result with
		 * the stored address, and onScanFinished falls back to the device dialog when nothing
		 * matched.
		 */
		final void scanDevices() {

			String saved = getSavedAddress();

			if (saved.equals("00:00:00:00:00:00")) {

				showDeviceDialog();
			} else {

				BTService service = btService;

				// Clears results from an earlier scan so that they are not reported again in this
				// one.
				if (!service.scanResults.isEmpty()) {
					service.scanResults.clear();
				}

				service.adapter = ((BluetoothManager) service.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
				// The stop task is queued before the scan starts. Every scan is therefore ended by
				// stopScanTask after 5 s, unless onDeviceFound stops it first on a match.
				service.handler.postDelayed(service.stopScanTask, 5000L);
				service.scanning = true;
				service.adapter.startLeScan(service.scanCallback);

				// The progress dialog stays up until onScanFinished, onLinkFailed or a later sync
				// step dismisses it.
				showProgress(getResources().getString(R.string.device_searching));
			}
		}

		/**
		 * Returns the stored device address, or the same default string that scanDevices compares
		 * against when none has been saved.
		 */
		public final String getSavedAddress() {

			String saved = (String) PrefsHelper.getPref(context, "app_data", "bt_address", "00:00:00:00:00:00");

			return saved;
		}
	}

	/*
	 * Refresh request task.
	 */
	private final class RefreshThread extends Thread {

		/**
		 * Posts one tick to uiHandler every 500 ms for as long as refreshing is true, so all tick
		 * work runs on the handler's thread, not this one. Setting refreshing to false ends the
		 * loop after the current sleep. An interrupt is only printed, and the loop continues.
		 */
		@Override
		public void run() {

			super.run();

			while (refreshing) {

				postUiTick();

				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Request code for the Bluetooth enable intent; checked in onActivityResult.
	 */
	private static final int REQ_CODE = 1;
	/**
	 * Request code for the runtime permission request in onCreate.
	 */
	private static final int REQ_PERMISSIONS = 2560;
	/**
	 * Page ids stored in currentPage and previousPage. They arrive from the mode panel through
	 * onPageSelected and are switched on in showPage and handleBack.
	 */
	private static final int POS_GENERAL = 0;
	private static final int POS_EQ = 1;
	private static final int POS_SETTING = 2;
	private static final int POS_MIXER = 3;
	private static final int POS_MUSIC = 4;
	private static final int POS_MAIN = 5;
	private AudioPlayService audioPlayService;
	private AudioServiceHelper audioServiceHelper;
	private A2dpConnector a2dpConnector;
	private BTService btService;
	private BtHelper btHelper;
	private TitleBarFragment titleBar;
	private MainFragment modePanel;
	private DelayFragment generalPanel;
	EqFragment eqPanel;
	private SettingsFragment settingPanel;
	private MixerFragment mixerPanel;
	private ProgressDialog progressDialog;
	private MusicPlayerFragment musicPanel;
	private PhoneReceiver phoneReceiver;
	private RefreshThread refreshThread;
	private BtDeviceDialog btDeviceDialog;
	private InputSelectDialog inputDialog;
	private MessageDialog messageDialog;
	private ToastHelper toast;

	/**
	 * Gates the input source polling in the tick. It is cleared by resets, by link loss and for 4
	 * s after onInputSelected, and set again by onSyncDone or by the delayed task in
	 * onInputSelected.
	 */
	private boolean ready;
	/**
	 * True while a RefreshThread is running. onSyncDone checks it so that it never starts a second
	 * thread, and clearing it stops the current one.
	 */
	private boolean refreshing;
	/**
	 * Tracks btService.isUsbReady(). Updated by onUsbStatus on every status report and by
	 * onSyncDone after each sync.
	 */
	private boolean mediaAvailable;
	/**
	 * True once the whole USB folder and track tree is known, either from a finished scan or
	 * restored from preferences. While it is false, leaving the music page discards the partial
	 * list.
	 */
	private boolean folderInfoReady;
	/**
	 * waitingInit and initCounter delay the media refresh until the third status report after
	 * media appears; see onUsbStatus.
	 */
	private boolean waitingInit;
	private int initCounter = 0;
	/**
	 * Created with the no-argument constructor during activity construction, so it runs on the
	 * main thread. It handles tick message 0 and every delayed task in this class.
	 */
	private Handler uiHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			// Only what 0 is ever sent, by postUiTick. Any other value is ignored.
			switch (msg.what) {

				case 0:

					// Ticks do nothing until the service reports ready.
					if (btService.ready) {

						// 입력 소스 상태를 수집.
						int src = (btService.getSlotValue(1569) & 0x0f);
						if (ready && src > 0) {

							sourceType = src;

							titleBar.setInputIndex(sourceType);
							modePanel.setInputSelected(sourceType);

							// On a source change, the old source is shut down first. Leaving 2
							// pauses phone playback, and leaving 7 deactivates the service's media
							// handling and closes any progress dialog. The new source is then set
							// up.
							if (sourceType != lastSourceType) {

								if (lastSourceType == 2) {
									musicPanel.pausePlayback();
								} else if (lastSourceType == 7) {
									btService.setActive(false);
									dismissProgress();
								}

								musicPanel.setInputSource(sourceType);
								mixerPanel.setMixMode(sourceType);

								// For source 2, playback starts at once if A2DP is already
								// connected. Otherwise the audio link is built: connect directly
								// if the device is bonded, else request a bond. When the
								// connection arrives, btAudioListener.onConnected starts playback.
								if (sourceType == 2) {
									if (a2dpConnector.connected) {
										musicPanel.startPlayback();
									} else {

										A2dpConnector connector = a2dpConnector;
										connector.listener.onBonded();

										if (connector.device.getBondState() == BluetoothDevice.BOND_BONDED) {

											new StringBuilder().append("createBond already - ").append(connector.device.getAddress());
											connector.connect();
										} else {

											new StringBuilder().append("createBond now - ").append(connector.device.getAddress());
											// createBond is only called on API 19 and above. Below
											// that, nothing more happens here.
											if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
												connector.device.createBond();
											}
										}
									}
								} else if (sourceType == 7) {
									// Entering source 7 with media present also cancels any
									// pending media-init count from onUsbStatus.
									if (mediaAvailable) {

										needsRefresh = true;
										btService.setActive(true);
										waitingInit = false;
										initCounter = 0;
									}
								}

								// Updated only inside the change branch, so each transition is
								// handled exactly once.
								lastSourceType = sourceType;
							}
						}

						// 동기화 상태를 수집.
						BTService service = btService;
						// While the link is up, slot 1568 is flagged for reading on every tick.
						if (service.connected) {
							service.slots[1568].setReadPending(true);
						}

						// With USB media playing through source 7, idleTicks counts ticks while
						// the playlist is at playState 0. On the 11th such tick (count above 10,
						// about 5.5 s), the counter resets and the folder of the current track is
						// reopened. playState 1 resets the counter.
						if (sourceType == 7 && mediaAvailable) {

							// 곡 정보에 대한 재생 상태를 수집.
							if (musicPanel.playState == 0) {

								idleTicks++;

								if (idleTicks > 10) {

									idleTicks = 0;
									// A negative index means the current track is not in any known
									// folder, so nothing is reopened.
									int folderIndex = btService.getTrackFolderIndex(currentTrackId);

									if (folderIndex >= 0) {
										loadFolderTracks(folderIndex);
									}
								}
							} else if (musicPanel.playState == 1) {
								idleTicks = 0;
							}
						}

						// needsRefresh is a one-shot request set by several callbacks and cleared
						// here on the first tick that sees it. If the music page with source 7 and
						// media is not showing at that moment, the request is dropped.
						if (needsRefresh) {

							needsRefresh = false;

							if (currentPage == POS_MUSIC && sourceType == 7 && mediaAvailable) {

								// Without folder info, a full folder load starts with a progress
								// dialog. With it, only the current track's ID3 data is re-read.
								if (!folderInfoReady) {
									startFolderLoad();
									showProgress(getResources().getString(R.string.folder_info_updating));
								} else {
									btService.startId3Read();
								}
							}
						}
					}

					break;

				default:
					break;
			}

			super.handleMessage(msg);
		}
	};
	/**
	 * 1-based preset number in the range 1 to 8. recallPreset receives callingMode - 1, and
	 * onSyncDone resets out-of-range values to 1.
	 */
	private int callingMode = 1;
	/**
	 * Input source code, starting at 2. lastSourceType starts equal to it, so the first real
	 * change is detected by comparing the two.
	 */
	private int sourceType = 2;
	private int lastSourceType = sourceType;
	/**
	 * Tick counter used for the idle folder reload in the tick handler. It is reset by loadMore,
	 * selection changes, folder loads and track listing.
	 */
	private int idleTicks = 0;
	/**
	 * Title bar actions: id 1 toggles the device connection, id 0 acts as back and id 2 opens the
	 * input selector. Other ids are ignored.
	 */
	TitleBarListener titleBarListener = new TitleBarListener() {

		@Override
		public void onTitleAction(int id, boolean selected) {

			if (id == 1) {

				// Connecting depends on the adapter state. A missing adapter only shows a toast. A
				// disabled one is enabled through the system dialog, whose result continues in
				// onActivityResult. An enabled one starts scanDevices immediately.
				if (selected) {

					// Bluetooth 지원 여부를 확인한다.
					BluetoothAdapter adapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();

					if (adapter == null) {
						toast.show(getResources().getString(R.string.bt_useless));
					} else if (!adapter.isEnabled()) {
						Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
						startActivityForResult(intent, REQ_CODE);
					} else {
						btHelper.scanDevices();
						toast.show(getResources().getString(R.string.bt_opened));
					}

					// The connected indicator stays off until onSyncDone sets it, after the link
					// and first sync complete.
					titleBar.setDevConnected(false);
				} else {

					// Disconnecting closes the service link and marks both the title bar and the
					// music panel as disconnected.
					btService.closeLink();
					toast.show(getResources().getString(R.string.dev_disconnected));

					titleBar.setDevConnected(false);
					musicPanel.setDeviceConnected(false);
				}
			} else if (id == 0) {

				handleBack();
			} else if (id == 2) {

				// 입력 소스를 선택한다.
				if (inputDialog == null) {

					inputDialog = new InputSelectDialog();
					inputDialog.listener = inputListener;
				}

				if (!inputDialog.isAdded()) {
					inputDialog.show(getSupportFragmentManager(), "dialog_style");
				}
			}
		}
	};
	/**
	 * The delay panel, EQ, settings, mixer and mode panels all write parameters through
	 * btService.setSlotAndEnable with the address and value unchanged.
	 */
	ParamSink generalListener = new ParamSink() {

		@Override
		public void setParam(int address, int value) {

			btService.setSlotAndEnable(address, value);
		}
	};
	EqCommander eqListener = new EqCommander() {

		@Override
		public void closeEq() {

			// Closing the EQ panel goes through the same path as the back key, returning to the
			// main page and portrait orientation.
			handleBack();
		}

		@Override
		public void sendParam(int address, int value) {

			btService.setSlotAndEnable(address, value);
		}
	};
	DeviceController settingListener = new DeviceController() {

		@Override
		public void onPasswordSetup(boolean isValid) {

			if (isValid) {
				toast.show(getResources().getString(R.string.password_setup_ok));
			} else {
				toast.show(getResources().getString(R.string.password_setup_fail));
			}
		}

		// Deleting a preset writes one command to slot 1567. The high byte is 0xb5 and the low
		// byte is the index: idx 3 gives 0xb503. The mask keeps only 8 bits, so 0x1ff gives
		// 0xb5ff. Polling then stops, and a full sync starts after 3 s.
		@Override
		public void deleteMode(int idx) {

			if (btService.ready) {

				int encoded = idx & 0xff;
				encoded |= 0xb500;

				btService.setSlotAndEnable(1567, encoded);

				refreshing = false;
				ready = false;

				String content = getResources().getString(R.string.reset_preset_ing);
				showProgress(content);

				// Runs on uiHandler after the delay. startSync(true) leads to onSyncDone, which
				// restarts polling and the tick thread.
				Runnable task = new Runnable() {
					public void run() {
						dismissProgress();
						btService.startSync(true);
					}
				};
				uiHandler.postDelayed(task, 3000);

			} else {
				toast.show(getResources().getString(R.string.device_disconnected));
			}
		}

		@Override
		public void recallMode(int idx) {

			// Nothing is sent when the requested preset is already current. Otherwise the mode
			// panel is updated first, and the progress dialog stays up through the recall and the
			// sync that onPresetRecalled starts.
			if (btService.ready) {

				if (callingMode != idx) {

					callingMode = idx;
					modePanel.setSelectedMode(callingMode);

					showProgress(getResources().getString(R.string.calling_mode));
					btService.recallPreset(callingMode - 1);
				}
			} else {
				toast.show(getResources().getString(R.string.device_disconnected));
			}
		}

		@Override
		public void onLinkAllActive() {

			toast.show(getResources().getString(R.string.sound_all_selected));
		}

		@Override
		public void resetFactory() {

			if (btService.ready) {

				// Clearing these flags stops the tick thread and source polling until the next
				// onSyncDone restarts them. The resync waits 5 s here, against 3 s for a single
				// preset.
				btService.setSlotAndEnable(1567, 0xa5a6);

				refreshing = false;
				ready = false;

				String content = getResources().getString(R.string.reset_factory_ing);
				showProgress(content);

				Runnable task = new Runnable() {
					public void run() {
						dismissProgress();
						btService.startSync(true);
					}
				};
				uiHandler.postDelayed(task, 5000);

			} else {
				toast.show(getResources().getString(R.string.device_disconnected));
			}
		}

		// Saving uses a 1-based preset number, so idx 1 writes presets[0]. The name and save flag
		// are queued on the preset, and the service is marked busy with pollPhase 3. If the
		// service is ready but not connected, nothing is queued and no message is shown.
		@Override
		public void saveMode(int idx, byte[] blob) {

			if (btService.ready) {

				BTService service = btService;
				int presetIndex = idx - 1;

				if (service.connected) {
					service.selectedPreset = presetIndex;
					service.busy = true;
					service.presets[presetIndex].setName(blob);
					service.presets[presetIndex].setSavePending(true);
					service.pollPhase = 3;
				}
			} else {
				toast.show(getResources().getString(R.string.device_disconnected));
			}
		}

		@Override
		public void setAllSource(int link) {

			// Both panels keep their own copy of the all-link mode and read it when they apply
			// later edits.
			generalPanel.linkAll = link;
			eqPanel.linkAll = link;

			// Link values 1..4 copy channel 0..3 to every other channel listed in
			// OffsetTable.linkChannels. Any other value only stores the link mode.
			if (link == 1) {
				copyToAllChannels(0);
			} else if (link == 2) {
				copyToAllChannels(1);
			} else if (link == 3) {
				copyToAllChannels(2);
			} else if (link == 4) {
				copyToAllChannels(3);
			}
		}

		@Override
		public void setBSource(int link) {

			// Kept for the next start, where onServiceConnected restores it.
			PrefsHelper.putPref(MainActivity.this, "app_data", "sync_b", link);
			generalPanel.pair67Mode = link;
			eqPanel.linkCh78 = link;

			// Mode 7 copies channel 6 onto 7 and mode 8 copies 7 onto 6. The front, rear and sub
			// pairs below follow the same pattern with channels 0/1, 2/3 and 4/5. Any other value
			// only records the mode.
			if (link == 7) {
				DelayFragment.onLinkChanged();
				eqPanel.copyChannel(6, 7);
			} else if (link == 8) {
				DelayFragment.onLinkChanged();
				eqPanel.copyChannel(7, 6);
			}
		}

		@Override
		public void setFrontSource(int link) {

			// Kept for the next start, where onServiceConnected restores it.
			PrefsHelper.putPref(MainActivity.this, "app_data", "sync_front", link);
			generalPanel.pair01Mode = link;
			eqPanel.linkCh12 = link;

			if (link == 1) {
				DelayFragment.onLinkChanged();
				eqPanel.copyChannel(0, 1);
			} else if (link == 2) {
				DelayFragment.onLinkChanged();
				eqPanel.copyChannel(1, 0);
			}
		}

		@Override
		public void setRearSource(int link) {

			// Kept for the next start, where onServiceConnected restores it.
			PrefsHelper.putPref(MainActivity.this, "app_data", "sync_rear", link);
			generalPanel.pair23Mode = link;
			eqPanel.linkCh34 = link;

			if (link == 3) {
				DelayFragment.onLinkChanged();
				eqPanel.copyChannel(2, 3);
			} else if (link == 4) {
				DelayFragment.onLinkChanged();
				eqPanel.copyChannel(3, 2);
			}
		}

		@Override
		public void setSwSource(int link) {

			// Kept for the next start, where onServiceConnected restores it.
			PrefsHelper.putPref(MainActivity.this, "app_data", "sync_sw", link);
			generalPanel.pair45Mode = link;
			eqPanel.linkCh56 = link;

			if (link == 5) {
				DelayFragment.onLinkChanged();
				eqPanel.copyChannel(4, 5);
			} else if (link == 6) {
				DelayFragment.onLinkChanged();
				eqPanel.copyChannel(5, 4);
			}
		}

		@Override
		public void setParam(int address, int value) {

			btService.setSlotAndEnable(address, value);
		}
	};
	ParamListener mixerListener = new ParamListener() {

		@Override
		public void setParam(int address, int value) {

			btService.setSlotAndEnable(address, value);
		}
	};
	MainCallback modeListener = new MainCallback() {

		@Override
		public void onAdvancedToggled(boolean isValid) {

			if (!isValid) {

				toast.show(getResources().getString(R.string.password_incorrect));
			}
		}

		// Mirrors recallMode in the settings listener, but keeps the settings panel in step
		// instead of the mode panel.
		@Override
		public void onDspModeSelected(int idx) {

			if (btService.ready) {

				if (callingMode != idx) {

					callingMode = idx;
					settingPanel.setModeIndex(callingMode);

					showProgress(getResources().getString(R.string.calling_mode));

					btService.recallPreset(callingMode - 1);
				}
			} else {
				toast.show(getResources().getString(R.string.device_disconnected));
			}
		}

		@Override
		public void onInputSelected(int idx) {

			// OffsetTable.inputCodes maps a list position to an input code. Codes are 1-based, because
			// the name array is indexed with code - 1.
			int code = OffsetTable.inputCodes[idx];

			new StringBuilder().append("input: ").append(getResources().getStringArray(R.array.input_item)[code - 1]);

			// The code is written to slot 1555 at once. ready is then false for 4000 ms, and
			// during that time the tick neither reads slot 1569 nor changes sourceType or the
			// title bar. The selection shown here is therefore not replaced by an older device
			// value.
			btService.setSlotAndEnable(1555, code);

			titleBar.setInputIndex(code);
			modePanel.setInputSelected(code);

			ready = false;

			Runnable task = new Runnable() {
				public void run() {
					ready = true;
				}
			};
			uiHandler.postDelayed(task, 4000);
		}

		@Override
		public void onPageSelected(int pageId) {

			// Any id is accepted. showPage switches only on the POS_* values it knows.
			currentPage = pageId;

			showPage();
		}

		@Override
		public void onParamChanged(int address, int value) {

			btService.setSlotAndEnable(address, value);
		}
	};
	PlayerControl musicListener = new PlayerControl() {

		@Override
		public void selectInput(int code) {

			if (btService.ready) {

				if (code == 7 && !mediaAvailable) {
					toast.show(getResources().getString(R.string.no_media));
				}

				btService.setSlotAndEnable(1555, code);

				if (code == 2) {
					musicPanel.pausePlayback();
				} else if (code == 7) {
					btService.setActive(false);
				}
			}
		}

		@Override
		public void refreshList() {

			// A refresh is offered only after folder info is complete. The dialog's messageId 1
			// makes confirmListener run the action 1 reload. While a load is still running, only a
			// toast is shown.
			if (btService.ready) {

				if (folderInfoReady) {

					if (messageDialog == null) {

						messageDialog = new MessageDialog();
						messageDialog.listener = confirmListener;
						messageDialog.setCancelable(false);
					}

					if (!messageDialog.isAdded()) {
						messageDialog.show(getSupportFragmentManager(), "message_dialog");
					}
					messageDialog.messageId = 1;
					messageDialog.setMessage(getResources().getString(R.string.msg_refresh));
				} else {
					toast.show(getResources().getString(R.string.folder_info_updating));
				}
			}
		}

		@Override
		public void loadMore() {

			// Scrolling the folder view restarts the idle count, which delays the tick's automatic
			// reload by another 11 ticks.
			if (musicPanel.playState == 0) {
				idleTicks = 0;
			}
		}

		@Override
		public void showFolders() {

			musicPanel.setPlaylistFolder(0, getResources().getString(R.string.folder_list));
			musicPanel.clearPlaylist();
			musicPanel.playlistFragment.refresh();

			int i;
			// folderCursor is the last folder index, so folders 0 to folderCursor are walked. For
			// example, a cursor of 4 covers five folders. Folders not marked as listed are
			// skipped, but the added items keep their folder index as the id.
			int count = btService.folderCursor + 1;

			for (i = 0; i < count; i++) {

				PacketInfo folder = btService.getFolder(i);

				if (folder.isListed()) {
					musicPanel.addPlaylistItem(i, folder.getText());
				}
			}
		}

		@Override
		public void selectItem(int position) {

			// playState 0 is handled as the folder list, so a tap opens that folder. In state 1
			// the list shows tracks, and the tap is turned into an absolute track number. For
			// example, folder start 20 and position 3 request track 23.
			if (musicPanel.playState == 0) {

				loadFolderTracks(position);

			} else if (musicPanel.playState == 1) {

				selectedItemOffset = position;

				PacketInfo folder = btService.getFolder(currentFolderIndex);
				int folderStartPosition = folder.getParam1();
				int trackOrder = folderStartPosition + selectedItemOffset;

				btService.requestTrackPlay(trackOrder);
				musicPanel.setPlaylistSelection(selectedItemOffset);
			}
		}

		@Override
		public void sendAction(int actionId) {

			// Actions 0, 1 and 5 go straight to the player. When shuffle is on, 3 and 4 are
			// replaced by a random track. Any other id sends nothing.
			if (actionId == 0) {
				btService.requestPlayerCommand(0);
			} else if (actionId == 1) {
				btService.requestPlayerCommand(1);
			} else if (actionId == 3) {

				if (musicPanel.shuffleButton.isChecked()) {
					setRandomPlay();
				} else {
					btService.requestPlayerCommand(3);
				}
			} else if (actionId == 4) {

				if (musicPanel.shuffleButton.isChecked()) {
					setRandomPlay();
				} else {
					btService.requestPlayerCommand(4);
				}
			} else if (actionId == 5) {
				btService.requestPlayerCommand(5);
			}
		}

		@Override
		public void setVolume(int volumeRate) {

			// The 0 to 100 rate is mapped to a slot value by ValueCodec.volumeToSlot and written
			// to slot 1909. onSyncDone reads it back through slotToVolume.
			if (btService.ready) {
				musicPanel.setVolume(volumeRate);

				int volume = ValueCodec.volumeToSlot(volumeRate);
				btService.setSlotAndEnable(1909, volume);
			}
		}
	};
	ConnectionListener btAudioListener = new ConnectionListener() {

		@Override
		public void onBonded() {

			toast.show(getResources().getString(R.string.bt_audio_connecting));
		}

		@Override
		public void onConnected() {

			toast.show(getResources().getString(R.string.bt_audio_connected));

			// Playback starts when the audio link comes up only if the phone source is still
			// selected.
			if (sourceType == 2) {
				musicPanel.startPlayback();
			}
		}

		@Override
		public void onDisconnected() {

			toast.show(getResources().getString(R.string.bt_audio_disconnected));

			musicPanel.pausePlayback();
		}
	};

	/**
	 * Pauses and resumes USB playback around phone calls. The requests are sent only while the
	 * service is ready and source 7 is active.
	 */
	CallStateCallback callStateListener = new CallStateCallback() {

		@Override
		public void onCallBusy() {

			if (btService.ready && sourceType == 7) {

				// The device request is sent only when the media status low nibble is 2, the same
				// value that checks the play toggle, and only then is the stick resumed after the
				// call.
				if ((btService.usbStatus & 0x0f) == 2) {

					btService.requestPlayerCommand(1);
					wasPlayingBeforeCall = true;
				}
			}
		}

		@Override
		public void onCallIdle() {

			if (btService.ready && sourceType == 7) {

				// Playback resumes only if this app paused it for the call and the device now
				// reports status 3. The flag is cleared after every idle call, resumed or not.
				if ((btService.usbStatus & 0x0f) == 3 && wasPlayingBeforeCall) {

					btService.requestPlayerCommand(0);
				}

				wasPlayingBeforeCall = false;
			}
		}
	};
	/**
	 * Set by onCallBusy and cleared by onCallIdle. It keeps playback from starting after a call
	 * that began while already paused.
	 */
	private boolean wasPlayingBeforeCall = false;
	/**
	 * Receives every device event from BTService through its controller field. Most handlers do
	 * nothing unless btService.ready or mediaAvailable is set.
	 */
	DeviceCallback btServiceListener = new DeviceCallback() {

		@Override
		public void onPlayDuration(int minutes, int seconds) {

			if (btService.ready) {

				MusicPlayerFragment panel = musicPanel;

				// Time fields belong to the USB source, so other sources leave them untouched. The
				// total in seconds sets the progress range: 3:25 gives 205.
				if (panel.inputSource == 7) {
					panel.totalMinutes = minutes;
					panel.totalMinText.setText(String.format("%02d:", minutes));
				}

				if (panel.inputSource == 7) {
					panel.totalSeconds = seconds;
					panel.totalSecText.setText(String.format("%02d", seconds));
					panel.durationSeconds = panel.totalMinutes * 60 + panel.totalSeconds;
					panel.progressBar.setMax(panel.durationSeconds);
				}
			}
		}

		@Override
		public void onPlayPosition(int minutes, int seconds) {

			if (btService.ready) {

				MusicPlayerFragment panel = musicPanel;

				if (panel.inputSource == 7) {
					panel.curMinutes = minutes;
					panel.timeMinText.setText(String.format("%02d:", minutes));
				}

				if (panel.inputSource == 7) {

					// A new minute value is recorded first. A seconds value of 0 is accepted only
					// on the report where the minute changed. Progress is set only while the
					// position is within the known duration.
					boolean minuteChanged = panel.curMinutes != panel.lastMinutes;
					if (minuteChanged) {
						panel.lastMinutes = panel.curMinutes;
					}

					// 같은 분 안에서 0초 값은 무시한다.
					if (minuteChanged || seconds != 0) {

						panel.curSeconds = seconds;
						panel.timeSecText.setText(String.format("%02d", seconds));
						panel.positionSeconds = panel.curMinutes * 60 + panel.curSeconds;

						if (panel.positionSeconds <= panel.durationSeconds) {
							panel.progressBar.setProgress(panel.positionSeconds);
						}
					}
				}

				if (mediaAvailable && musicPanel.shuffleButton.isChecked()) {

					// With shuffle on and media present, a random track is requested once 1 s or
					// less remains. For example, duration 205 and position 204 trigger it.
					if (musicPanel.durationSeconds - musicPanel.positionSeconds <= 1) {

						setRandomPlay();
					}
				}
			}
		}

		@Override
		public void onTrackCounter(int trackNow, int trackAll) {

			if (btService.ready) {

				// Reports with a zero count are ignored. The stored trackNow and trackTotal are
				// used later by isStoredFolderMatch and the track info text, even when the source
				// is not 7.
				if (trackNow > 0 && trackAll > 0) {

					MainActivity.this.trackNow = trackNow;
					MainActivity.this.trackTotal = trackAll;

					MusicPlayerFragment panel = musicPanel;
					int now = MainActivity.this.trackNow;
					int total = MainActivity.this.trackTotal;

					if (panel.inputSource == 7) {
						panel.trackNowCount = now;
						panel.trackAllCount = total;
						panel.trackNowText.setText(String.format("%d", now));
						panel.trackAllText.setText(String.format("%d", total));
					}
				}
			}
		}

		@Override
		public void onPlayMode(int repeat, int format) {

			if (btService.ready) {

				MusicPlayerFragment panel = musicPanel;

				if (panel.inputSource == 7) {

					switch (repeat) {

						// repeat 0 selects the repeat-all icons and 8 the repeat-one icons. Any
						// other value keeps the icons already set.
						case 0:
							panel.repeatIconRes = R.drawable.btn_repeat_all_normal;
							panel.repeatPressRes = R.drawable.btn_repeat_all_press;
							break;

						case 8:
							panel.repeatIconRes = R.drawable.btn_repeat_1_normal;
							panel.repeatPressRes = R.drawable.btn_repeat_1_press;
							break;

						default:
							break;
					}

					panel.repeatButton.setBackgroundResource(panel.repeatIconRes);
				}

				// The format code is looked up in CommandTable.trackFormCodes, which runs in step
				// with the track_form names. A match shows its name and returns from the whole
				// method. A code with no match clears the text.
				if (panel.inputSource == 7 && format != panel.trackForm) {

					panel.trackForm = format;

					for (int i = 0; i < panel.getResources().getStringArray(R.array.track_form).length; i++) {

						if (panel.trackForm == CommandTable.trackFormCodes[i]) {
							panel.trackFormText.setText(panel.getResources().getStringArray(R.array.track_form)[i]);
							return;
						}
					}

					panel.trackFormText.setText("");
				}
			}
		}

		@Override
		public void onTrackListed(int trackId) {

			if (mediaAvailable) {

				// Track id 0 ends the progress dialog and restarts the idle count.
				if (trackId == 0) {

					idleTicks = 0;
					dismissProgress();
				}

				// In the track view, a track is added only if it belongs to the open folder; its
				// getLength value holds the folder index. Its row is trackId minus the folder
				// start: track 23 in a folder starting at 20 lands at row 3.
				if (musicPanel.playState == 1) {

					PacketInfo folder = btService.getFolder(currentFolderIndex);
					int folderStartPosition = folder.getParam1();

					StringPacket track = btService.getTrack(trackId);

					if (currentFolderIndex == track.getLength()) {

						int trackOrder = trackId - folderStartPosition;

						musicPanel.addPlaylistItemAt(trackOrder, trackOrder, track.getText());

						if (currentTrackId == track.getCommand()) {
							musicPanel.setPlaylistSelection(trackOrder);
						}
					}
				}

				// The info text shows the 1-based track number and the total on two lines.
				String tstr = String.format("%d\n%d", trackId + 1, MainActivity.this.trackTotal);
				musicPanel.playlistFragment.setTrackInfo(tstr);
			}
		}

		@Override
		public void onScanFinished() {

			String message = getResources().getString(R.string.no_match_device);
			toast.show(message);

			dismissProgress();

			// The device list replaces the failed automatic scan, so the user can choose another
			// device.
			showDeviceDialog();
		}

		@Override
		public void onUsbStatus() {

			if (btService.ready) {

				// When media appears, the report that sets mediaAvailable counts as the first. On
				// the third report (counter above 2), a refresh is requested if source 7 is
				// active. When media disappears, folder state is cleared and the service state is
				// reset.
				if (btService.isUsbReady()) {

					if (!mediaAvailable) {

						mediaAvailable = true;

						waitingInit = true;
						initCounter = 0;
					}

					if (waitingInit) {

						initCounter++;
						if (initCounter > 2) {

							initCounter = 0;
							waitingInit = false;

							if (sourceType == 7) {
								needsRefresh = true;
							}
						}

					}

				} else {

					if (mediaAvailable) {

						mediaAvailable = false;

						folderInfoReady = false;
						waitingInit = false;
						initCounter = 0;

						btService.resetState();
					}
				}

				MusicPlayerFragment panel = musicPanel;
				// The low 4 bits carry the play state: 2 checks the play button, 3 unchecks it,
				// and any other value leaves it as it is.
				int status = (btService.usbStatus) & 0x0f;

				if (panel.inputSource == 7) {
					if (status == 2) {
						panel.playPauseButton.setChecked(true);
					} else if (status == 3) {
						panel.playPauseButton.setChecked(false);
					}
				}

				musicPanel.setMediaPresent(btService.isUsbReady());
			}
		}

		@Override
		public void onId3TrackRead() {

			if (mediaAvailable) {

				musicPanel.setTrackId3(btService.curTrack.getText());

				// Two loads end here. After startFolderLoad, the folder list is shown if folder
				// info is already known or the stored tree matches the current media; otherwise a
				// new folder scan starts. After the refresh confirmation, the stored counts are
				// zeroed so that isStoredFolderMatch fails, and the tree is rebuilt.
				if (loadingFolders) {

					loadingFolders = false;

					if (folderInfoReady || isStoredFolderMatch()) {

						folderInfoReady = true;

						int count = btService.folders.size();
						// Sets the cursor to the last folder index, so the loop below covers every
						// folder the service holds.
						btService.folderCursor = count - 1;

						count = btService.folderCursor + 1;

						for (int i = 0; i < count; i++) {

							PacketInfo folder = btService.getFolder(i);
							if (folder.isListed()) {
								musicPanel.addPlaylistItem(i, folder.getText());
							}
						}

						dismissProgress();
					} else {

						btService.resetFolderTree();
					}
				} else if (loadingTracks) {

					loadingTracks = false;

					PrefsHelper.putPref(getApplicationContext(), "app_data", "folder_max", 0);
					PrefsHelper.putPref(getApplicationContext(), "app_data", "track_max", 0);

					btService.resetFolderTree();
				}
			}
		}

		@Override
		public void onProgress(int percent) {

			// Updates only the percentage line of an open dialog. With no dialog showing, the
			// value is dropped.
			if (progressDialog != null) {

				ProgressDialog dialog = progressDialog;

				if (dialog.messageView != null) {
					dialog.messageView.setText(percent + "%");
				}
			}
		}

		@Override
		public void onPresetSaved(int mode) {

			String message = getResources().getString(R.string.save_ok);
			toast.show(message);

			// The device reports a 0-based mode, so mode 0 becomes preset 1.
			callingMode = mode + 1;

			modePanel.setSelectedMode(callingMode);
			settingPanel.setModeIndex(callingMode);
		}

		@Override
		public void onFolderListed(int trackId) {

			// Folder entries are added only while the playlist is in folder view.
			if (mediaAvailable && musicPanel.playState == 0) {

				PacketInfo folder = btService.getFolder(trackId);

				musicPanel.addPlaylistItem(trackId, folder.getText());
			}
		}

		@Override
		public void onPresetRecallStarted() {

			showProgress(getResources().getString(R.string.calling_mode));
		}

		@Override
		public void onSyncStarted() {

			String content = getResources().getString(R.string.reloading);
			toast.show(content);

			showProgress(content);
		}

		@Override
		public void onDeviceFound(String address) {

			// Only the stored address ends the scan. Other devices found during the scan are
			// ignored.
			if (btHelper.getSavedAddress().equals(address)) {

				btService.stopScan();

				startConnection(address);
			}
		}

		@Override
		public void onLinkLost() {

			folderInfoReady = false;

			needsRefresh = false;

			A2dpConnector connector = a2dpConnector;

			// The A2DP proxy and the state receiver are released so that startConnection can set
			// them up again on the next link. receiverRegistered keeps the receiver from being
			// unregistered twice.
			if (connector.a2dpProfile != null) {
				connector.adapter.closeProfileProxy(BluetoothProfile.A2DP, connector.a2dpProfile);
			}

			if (connector.receiverRegistered) {
				connector.receiverRegistered = false;
				connector.context.unregisterReceiver(connector.receiver);
			}

			// These stop the tick thread and source polling until the next onSyncDone.
			refreshing = false;
			ready = false;
		}

		@Override
		public void onVolumeRead(int volume) {

			musicPanel.setVolume(volume);
		}

		@Override
		public void onSyncDone() {

			// All of the work runs 500 ms later on uiHandler.
			Runnable task = new Runnable() {
				public void run() {

					String content = getResources().getString(R.string.reloading_ok);
					toast.show(content);

					int level = ValueCodec.slotToVolume(btService.getSlotValue(1909));
					musicPanel.setVolume(level);

					// 입력 소스 상태를 수집.
					int src = (btService.getSlotValue(1569) & 0x0f);
					// A zero source keeps the previous sourceType. A real change pauses phone
					// playback when leaving source 2.
					if (src > 0) {

						sourceType = src;

						titleBar.setInputIndex(sourceType);
						modePanel.setInputSelected(sourceType);

						musicPanel.setInputSource(sourceType);
						mixerPanel.setMixMode(sourceType);

						if (sourceType != lastSourceType) {

							if (lastSourceType == 2) {
								musicPanel.pausePlayback();
							}

							lastSourceType = sourceType;
						}
					}

					// Preset numbers outside 1 to 8 from slot 1563 fall back to 1.
					callingMode = btService.getSlotValue(1563);
					if (callingMode == 0 || callingMode > 8) {
						callingMode = 1;
					}

					modePanel.setSelectedMode(callingMode);
					settingPanel.setModeIndex(callingMode);

					modePanel.refresh();
					generalPanel.refreshAll();
					eqPanel.refreshUi();
					settingPanel.refreshUi();
					mixerPanel.setMixMode(sourceType);

					MusicPlayerFragment.refresh();

					currentTrackId = 0;
					mediaAvailable = btService.isUsbReady();
					musicPanel.setMediaPresent(mediaAvailable);

					// A running tick thread means this sync followed a preset recall, so the music
					// refresh is requested and the dialog closed. Otherwise all 8 preset names are
					// queued for reading, and onPresetNameRead closes the dialog once they are
					// done.
					if (refreshing) {

						needsRefresh = true;

						dismissProgress();

					} else {

						for (int i = 0; i < 8; i++) {

							BTService service = btService;

							if (service.connected) {
								service.busy = true;
								service.presets[i].setNameReadPending(true);
								service.pollPhase = 3;
							}
						}
					}

					// The refreshing flag ensures only one RefreshThread runs at a time. It is set
					// back to false by resets and by onLinkLost.
					if (!refreshing) {

						refreshing = true;
						ready = true;

						refreshThread = new RefreshThread();
						refreshThread.start();
					}

					titleBar.setDevConnected(true);
					musicPanel.setDeviceConnected(true);
				}
			};
			uiHandler.postDelayed(task, 500);
		}

		@Override
		public void onCurrentTrack(int trackId) {

			if (btService.ready) {

				// Track changes are tracked only on the music page with source 7 and media
				// present, and only for a new nonzero track id.
				if (currentPage == POS_MUSIC && sourceType == 7) {

					if (mediaAvailable) {

						if (trackId != currentTrackId && trackId > 0) {

							currentTrackId = trackId;

							int folderIndex = btService.getTrackFolderIndex(currentTrackId);

							if (folderIndex >= 0) {

								// In track view, the new track is highlighted if it is in the open
								// folder. Otherwise its folder's tracks replace the list.
								if (musicPanel.playState == 1) {

									if (folderIndex == currentFolderIndex) {

										musicPanel.playlistFragment.refresh();

										PacketInfo folder = btService.getFolder(currentFolderIndex);
										int folderStartPosition = folder.getParam1();
										int trackCount = folder.getParam3();

										for (int j = 0; j < trackCount; j++) {

											int trackOrder = folderStartPosition + j;

											StringPacket track = btService.getTrack(trackOrder);

											if (currentTrackId == track.getCommand()) {

												musicPanel.setPlaylistSelection(j);
												musicPanel.setPlaylistTrack(j);

												break;
											}
										}
									} else {
										loadFolderTracks(folderIndex);
									}
								}

								// The current track's position is found by matching its id against
								// each track's command value. That position gives the ID3 text
								// shown.
								int trackIndex = -1;
								for (int k = 0; k < btService.tracks.size(); k++) {
									if (currentTrackId == btService.tracks.get(k).getCommand()) {
										trackIndex = k;
										break;
									}
								}

								musicPanel.setFolderName(btService.getFolder(folderIndex).getText());
								musicPanel.setTrackId3(btService.getTrack(trackIndex).getText());

							} else {

								// For a track in no known folder, a new ID3 read is started, but
								// only when no folder or track load is already running.
								if (!loadingFolders && !loadingTracks) {

									btService.startId3Read();
								}
							}
						}
					}
				}
			}
		}

		@Override
		public void onDownloadStarted() {

			showProgress(getResources().getString(R.string.downloading));
		}

		@Override
		public void onPresetNameRead() {

			// Only acts once every preset read is finished, which is the last step of the preset
			// reload started in onSyncDone.
			if (btService.allPresetsIdle()) {

				needsRefresh = true;

				settingPanel.updateModeName();

				dismissProgress();
			}
		}

		@Override
		public void onPresetRecalled() {

			toast.show(getResources().getString(R.string.call_mode_ok));
			// After a recall, the device values are resynced so that every panel shows the
			// recalled preset.
			btService.startSync(false);
		}

		@Override
		public void onFolderScanDone() {

			folderInfoReady = true;

			// The tree is saved to preferences so that a later isStoredFolderMatch can restore it
			// without a rescan.
			Runnable task = new Runnable() {
				public void run() {

					savePlaylist();
				}
			};
			uiHandler.post(task);
		}

		@Override
		public void onPresetNameSaved() {

			String content = getResources().getString(R.string.save_ok);
			toast.show(content);

			settingPanel.refreshUi();
		}

		@Override
		public void onId3FolderRead() {

			if (mediaAvailable) {

				musicPanel.setFolderName(btService.curFolder.getText());
			}
		}

		@Override
		public void onDownloadDone() {

			String content = getResources().getString(R.string.downloading_ok);
			toast.show(content);

			dismissProgress();
		}

		@Override
		public void onLinkConnected() {

			String message = getResources().getString(R.string.dev_connect_ok);
			toast.show(message);

			showProgress(message);
			// The address is stored only after the link is up, for the next automatic scan.
			btService.startSync(true);

			PrefsHelper.putPref(btHelper.context, "app_data", "bt_address", btHelper.address);
		}

		@Override
		public void onLinkConnecting() {

			String message = getResources().getString(R.string.dev_connecting);
			toast.show(message);

			showProgress(message);
		}

		@Override
		public void onLinkFailed() {

			String message = getResources().getString(R.string.dev_connect_fail);
			toast.show(message);

			titleBar.setDevConnected(false);
			musicPanel.setDeviceConnected(false);

			dismissProgress();
		}
	};
	/**
	 * Index of the folder whose tracks are shown in track view. Also used when turning a list
	 * position into a track number.
	 */
	private int currentFolderIndex;
	/**
	 * Id of the playing track, compared with StringPacket.getCommand(). onSyncDone resets it to 0.
	 */
	private int currentTrackId;
	/**
	 * Both start at POS_MAIN. showPage compares the two, so equal values mean no transition.
	 */
	private int currentPage = POS_MAIN;
	private int previousPage = POS_MAIN;
	private int selectedItemOffset;
	/**
	 * Last nonzero counters from onTrackCounter. trackNow is 1-based.
	 */
	private int trackNow;
	private int trackTotal;
	/**
	 * Mark which load phase onId3TrackRead is finishing: a folder load from startFolderLoad, or a
	 * track reload from the refresh confirmation.
	 */
	private boolean loadingFolders = false;
	private boolean loadingTracks = false;
	private boolean needsRefresh = false;

	DeviceSelectListener deviceSelectListener = new DeviceSelectListener() {

		@Override
		public void onDeviceSelected(String address) {

			// The dialog is closed and released after the connection starts, so the next
			// showDeviceDialog builds a new one.
			startConnection(address);

			if (btDeviceDialog != null) {
				btDeviceDialog.dismiss();
				btDeviceDialog = null;
			}
		}
	};

	InputListener inputListener = new InputListener() {

		@Override
		public void onFillItems() {

			inputDialog.setTitle(getResources().getString(R.string.input_title));

			for (int i = 0; i < OffsetTable.inputCodes.length; i++) {

				// Row i shows the name for code inputCodes[i]; the names are indexed from 0, so
				// code 2 uses entry 1.
				inputDialog.setItem(i, getResources().getStringArray(R.array.input_item)[OffsetTable.inputCodes[i] - 1]);
			}
		}

		@Override
		public void onItemSelected(int index) {

			int code = OffsetTable.inputCodes[index];

			new StringBuilder().append("input: ").append(getResources().getStringArray(R.array.input_item)[code - 1]);

			// Unlike onInputSelected, this path does not clear ready, so the next tick may update
			// sourceType from slot 1569 straight away.
			btService.setSlotAndEnable(1555, code);

			if (inputDialog != null) {
				inputDialog.dismiss();
				inputDialog = null;
			}
		}
	};
	ConfirmListener confirmListener = new ConfirmListener() {

		@Override
		public void onConfirm(int action, boolean success) {

			if (messageDialog != null) {
				messageDialog.dismiss();
				messageDialog = null;
			}

			// Action 0 is the exit confirmation. Action 1 restarts the track load with
			// loadingTracks set, so onId3TrackRead clears the stored counts afterwards.
			if (action == 0) {
				if (success) {
					finish();
				}
			} else if (action == 1) {
				if (success) {

					// Folder state is cleared and an ID3 read starts with loadingTracks set. The
					// playlist goes back to an empty folder view under a progress dialog until
					// onId3TrackRead finishes.
					folderInfoReady = false;

					idleTicks = 0;

					btService.resetState();
					btService.startId3Read();

					loadingTracks = true;

					musicPanel.setPlaylistFolder(0, getResources().getString(R.string.folder_list));
					musicPanel.clearPlaylist();
					musicPanel.playlistFragment.refresh();

					showProgress(getResources().getString(R.string.folder_info_updating));
				}
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// BT Device open.
		if (requestCode == REQ_CODE) {
			// After the user enables Bluetooth, the scan starts as if it had already been on. Any
			// other result code shows nothing.
			if (resultCode == RESULT_OK) {
				btHelper.scanDevices();
				toast.show(getResources().getString(R.string.bt_open_successful));
			} else if (resultCode == RESULT_CANCELED) {
				toast.show(getResources().getString(R.string.bt_open_fail));
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);

		int orientation = getResources().getConfiguration().orientation;
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {

			// The EQ chart is rebuilt 100 ms after the switch to landscape that showPage requests
			// for the EQ page.
			if (currentPage == POS_EQ) {

				Runnable task = new Runnable() {
					public void run() {

						eqPanel.chart.setupChart();
						eqPanel.refreshUi();
					}
				};
				uiHandler.postDelayed(task, 100);

			} else {

			}
		} else {

		}

		int keyboard = newConfig.hardKeyboardHidden;
		if (keyboard == Configuration.HARDKEYBOARDHIDDEN_YES) {

		} else {

		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);

		// 화면 방향을 Portrait 로 지정.
		if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		titleBar = new TitleBarFragment();
		titleBar.listener = titleBarListener;

		modePanel = new MainFragment();
		modePanel.callback = modeListener;

		generalPanel = new DelayFragment();
		generalPanel.paramSink = generalListener;

		eqPanel = new EqFragment();
		eqPanel.commander = eqListener;

		settingPanel = new SettingsFragment();
		settingPanel.listener = settingListener;

		mixerPanel = new MixerFragment();
		mixerPanel.paramListener = mixerListener;

		musicPanel = new MusicPlayerFragment();
		musicPanel.controller = musicListener;

		// All panels are added at once, and hidden apart from the mode panel by the showPage call
		// in onServiceConnected.
		getSupportFragmentManager().beginTransaction()
				.add(R.id.layout_titlebar, titleBar)

				.add(R.id.layout_main, modePanel)
				.add(R.id.layout_general, generalPanel)
				.add(R.id.layout_eq, eqPanel)
				.add(R.id.layout_setting, settingPanel)
				.add(R.id.layout_mixer, mixerPanel)
				.add(R.id.layout_musicplayer, musicPanel)
				.commit();

		toast = new ToastHelper(this);

		btHelper = new BtHelper(this);
		Intent btIntent = new Intent(btHelper.context, BTService.class);
		// Both services bind asynchronously. btService stays null until onServiceConnected runs,
		// and panel listeners that use it rely on that having happened.
		bindService(btIntent, btHelper.btConnection, Context.BIND_AUTO_CREATE);

		audioServiceHelper = new AudioServiceHelper(this);
		Intent audioIntent = new Intent(audioServiceHelper.context, AudioPlayService.class);
		bindService(audioIntent, audioServiceHelper.audioConnection, Context.BIND_AUTO_CREATE);

		a2dpConnector = new A2dpConnector(this);
		a2dpConnector.listener = btAudioListener;

		phoneReceiver = new PhoneReceiver();
		// The call state callback is set statically on PhoneReceiver.
		PhoneReceiver.setCallback(callStateListener);

		// On API 23 and above, all six permissions are requested together if any one of them is
		// missing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// 사용자 권한 요청.
			if (this.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
					|| this.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
					|| this.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
					|| this.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED
					|| this.checkSelfPermission(Manifest.permission.PROCESS_OUTGOING_CALLS) != PackageManager.PERMISSION_GRANTED
					|| this.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {

				this.requestPermissions(new String[]{
						Manifest.permission.READ_EXTERNAL_STORAGE,
						Manifest.permission.ACCESS_FINE_LOCATION,
						Manifest.permission.ACCESS_COARSE_LOCATION,
						Manifest.permission.READ_PHONE_STATE,
						Manifest.permission.PROCESS_OUTGOING_CALLS,
						Manifest.permission.RECORD_AUDIO
				}, REQ_PERMISSIONS);
			}
		}

		// Sets a shared scale factor used by ValueCodec.
		ValueCodec.qScale = 1.0;
	}

	@Override
	protected void onDestroy() {

		// As on a disconnect, the audio proxy and receiver are released and the refresh thread
		// ends. Pending delayed tasks are removed before unbinding, so none of them run against a
		// service that is gone.
		btServiceListener.onLinkLost();
		uiHandler.removeCallbacksAndMessages(null);

		unbindService(btHelper.btConnection);
		unbindService(audioServiceHelper.audioConnection);

		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back is always consumed here, so the activity is closed only through the exit dialog on
		// the main page.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			handleBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {

		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions,
				grantResults);
		if (requestCode == REQ_PERMISSIONS) {
			if (grantResults != null && permissions != null) {

				for (int i = 0; i < grantResults.length; i++) {

					new StringBuilder().append(String.format("permissions[%d]: ", i)).append(permissions[i]).append(String.format(" grantResults: %d", grantResults[i]));
					// Local songs are loaded as soon as storage read access is granted.
					if (permissions[i].equals(Manifest.permission.READ_EXTERNAL_STORAGE)
							&& grantResults[i] == PackageManager.PERMISSION_GRANTED) {

						musicPanel.audioFragment.loadSongs();
					}
				}
			}

		}
	}

	@Override
	protected void onResume() {

		super.onResume();

		// The EQ panel redraws 100 ms after resuming, as it does after a rotation.
		if (currentPage == POS_EQ) {

			Runnable task = new Runnable() {
				public void run() {

					eqPanel.refreshUi();
				}
			};
			uiHandler.postDelayed(task, 100);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		return;
	}

	@Override
	protected void onStart() {

		super.onStart();
	}

	@Override
	protected void onStop() {

		super.onStop();
	}

	/**
	 * One progress dialog is reused for every long operation. Each call only replaces the label,
	 * so the last caller's message is shown.
	 */
	private void showProgress(String message) {

		if (progressDialog == null) {

			progressDialog = new ProgressDialog(this);
			progressDialog.setCancelable(false);
		}

		if (!progressDialog.isAdded()) {
			progressDialog.show(getSupportFragmentManager(), "dialog_style");
		}

		ProgressDialog dialog = progressDialog;
		dialog.labelText = message;
		if (dialog.labelView != null) {
			dialog.labelView.setText(dialog.labelText);
		}

		// Any percentage text from a previous use is cleared. onProgress fills it in
		// later.
		if (progressDialog.messageView != null) {
			progressDialog.messageView.setText("");
		}
	}

	private void showDeviceDialog() {

		// Created lazily and not cancelable, so it stays until deviceSelectListener dismisses it
		// after a choice.
		if (btDeviceDialog == null) {

			btDeviceDialog = new BtDeviceDialog(MainActivity.this);
			btDeviceDialog.listener = deviceSelectListener;
			btDeviceDialog.setCancelable(false);
		}

		if (!btDeviceDialog.isAdded()) {
			btDeviceDialog.show(getSupportFragmentManager(), "dialog_style");
		}
	}

	/**
	 * Starts both links for one device: the A2DP audio connection and the BTService control link.
	 * Because BTService is used directly, this must not run before the service binds.
	 */
	private void startConnection(String address) {

		btHelper.address = address;

		// 오디오 연결에는 역순으로 뒤집은 주소를 사용한다.
		A2dpConnector connector = a2dpConnector;
		// The colon-separated groups are reversed, not the characters: 11:22:33:44:55:66 becomes
		// 66:55:44:33:22:11.
		String[] parts = address.split(":");
		String reversed;
		if (parts == null) {
			reversed = null;
		} else {
			StringBuilder builder = new StringBuilder();
			for (int i = 0; i < parts.length; i++) {
				builder.append(parts[parts.length - 1 - i]);
				if (i != parts.length - 1) {
					builder.append(":");
				}
			}
			reversed = builder.toString();
		}
		connector.address = reversed;

		new StringBuilder().append("btAudioStart BT-Audio - ").append(connector.address);

		connector.adapter = BluetoothAdapter.getDefaultAdapter();
		// The remote device is looked up only for a well-formed address. The profile proxy and the
		// receiver are set up in every case.
		if (BluetoothAdapter.checkBluetoothAddress(connector.address)) {
			connector.device = connector.adapter.getRemoteDevice(connector.address);
		}
		connector.adapter.getProfileProxy(connector.context, connector.profileListener, BluetoothProfile.A2DP);

		IntentFilter filter = new IntentFilter(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		connector.context.registerReceiver(connector.receiver, filter);
		// This flag is what lets onLinkLost unregister the receiver exactly once.
		connector.receiverRegistered = true;
		connector.connected = false;

		// The slot count 1933, the device id 4106 (0x100A) and the handshake slot are set on every
		// connection attempt, before connect() is called.
		btService.slotCapacity = 1933;
		btService.expectedId = 4106;
		btService.handshakeSlot = 1565;

		BTService service = btService;
		service.deviceAddress = address;
		service.retryCount = 0;
		service.connect();
	}

	private void copyToAllChannels(int source) {

		EqFragment panel = eqPanel;
		// Copies the source channel onto every channel in OffsetTable.linkChannels except itself.
		// With source 1 and linkChannels {0,1,2,3}, channel 1 is copied to 0, 2 and 3.
		for (int i = 0; i < OffsetTable.linkChannels.length; i++) {
			if (source != OffsetTable.linkChannels[i]) {
				panel.copyChannel(source, OffsetTable.linkChannels[i]);
			}
		}
	}

	private void setRandomPlay() {

		// With the full tree known, any track in the list can be picked. Otherwise the pick is
		// limited to the first trackCursor tracks loaded so far. Because Math.random is below 1,
		// the index stays below the bound.
		if (folderInfoReady) {

			if (btService.tracks.size() > 0) {

				int ridx = (int) (Math.random() * btService.tracks.size());

				new StringBuilder().append("****** setRandomPlay available: ").append(btService.tracks.size());

				btService.requestTrackPlay(ridx);
			}

		} else if (btService.trackCursor > 0) {

			int ridx = (int) (Math.random() * btService.trackCursor);

			new StringBuilder().append("****** setRandomPlay available: ").append(btService.trackCursor);

			btService.requestTrackPlay(ridx);
		}
	}

	private void savePlaylist() {

		// The counts go in app_data. Each folder and track is stored under keys prefixed with its
		// index, such as 3-trackString, which isStoredFolderMatch reads back.
		PrefsHelper.putPref(MainActivity.this, "app_data", "folder_max", btService.folders.size());
		PrefsHelper.putPref(MainActivity.this, "app_data", "track_max", btService.tracks.size());

		BTService service = btService;
		if (service.folders.size() > 0) {
			for (int i = 0; i < service.folders.size(); i++) {
				PacketInfo folder = service.folders.get(i);
				PrefsHelper.putPref(service, "folder_data", String.format("%d-folderCluster", i), folder.getCommand());
				PrefsHelper.putPref(service, "folder_data", String.format("%d-trackStartIndex", i), folder.getParam1());
				PrefsHelper.putPref(service, "folder_data", String.format("%d-trackEndIndex", i), folder.getParam2());
				PrefsHelper.putPref(service, "folder_data", String.format("%d-trackNum", i), folder.getParam3());
				PrefsHelper.putPref(service, "folder_data", String.format("%d-folderString", i), folder.getText());
				PrefsHelper.putPref(service, "folder_data", String.format("%d-isChecked", i), folder.isFlagF());
				PrefsHelper.putPref(service, "folder_data", String.format("%d-isListed", i), folder.isListed());
			}
		}

		BTService trackService = btService;
		if (trackService.tracks.size() > 0) {
			for (int i = 0; i < trackService.tracks.size(); i++) {
				StringPacket track = trackService.tracks.get(i);
				PrefsHelper.putPref(trackService, "track_data", String.format("%d-trackCluster", i), track.getCommand());
				PrefsHelper.putPref(trackService, "track_data", String.format("%d-folderIndex", i), track.getLength());
				PrefsHelper.putPref(trackService, "track_data", String.format("%d-trackString", i), track.getText());
				PrefsHelper.putPref(trackService, "track_data", String.format("%d-isChecked", i), track.isFlag());
			}
		}
	}

	/**
	 * Restores the saved tree only when it matches the inserted media. Both stored counts must be
	 * positive, and the stored track count must equal the device total and exceed 10. The stored
	 * name of the current track (trackNow 5 reads key 4-trackString) and its folder name must both
	 * equal the ID3 text.
	 */
	private boolean isStoredFolderMatch() {

		// 폴더 구성 데이터가 있으면 로딩.
		int folderMax = (Integer) PrefsHelper.getPref(this, "app_data", "folder_max", 0);
		int trackMax = (Integer) PrefsHelper.getPref(this, "app_data", "track_max", 0);

		if (folderMax > 0 && trackMax > 0) {

			if (trackMax == trackTotal && trackMax > 10) {

				String keyname = String.format("%d-trackString", trackNow - 1);
				String trackStr = (String) PrefsHelper.getPref(this, "track_data", keyname, "");

				String trackStrID3 = btService.curTrack.getText();

				new StringBuilder().append("trackStr: ").append(trackStr).append("  trackStrID3: ").append(trackStrID3);

				if (trackStr.equals(trackStrID3)) {

					int trackIdx = (Integer) PrefsHelper.getPref(this, "track_data", String.format("%d-folderIndex", trackNow - 1), 0);
					keyname = String.format("%d-folderString", trackIdx);
					String folderStr = (String) PrefsHelper.getPref(this, "folder_data", keyname, "");

					String folderStrID3 = btService.curFolder.getText();

					new StringBuilder().append("folderStr: ").append(folderStr).append("  folderID3: ").append(folderStrID3);

					if (folderStr.equals(folderStrID3)) {
						btService.loadFolders(folderMax);
						btService.loadTracks(trackMax);

						return true;
					}
				}
			}
		}

		return false;
	}

	private void handleBack() {

		switch (currentPage) {

			// The main page asks for confirmation before finishing. Every other known page returns
			// to the main page.
			case POS_MAIN:
				AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
				builder.setMessage(getResources().getString(R.string.exit_warn))
						.setPositiveButton(getResources().getString(R.string.ok),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										finish();
									}
								})
						.setNegativeButton(getResources().getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								})
						.show();
				break;

			case POS_GENERAL:
			case POS_EQ:
			case POS_SETTING:
			case POS_MIXER:
			case POS_MUSIC:
				currentPage = POS_MAIN;
				showPage();
				break;

			default:
				break;
		}
	}

	private void loadFolderTracks(int index) {

		// The header shows the folder name with a trailing slash. Rows 0 to param3 - 1 hold tracks
		// param1 onward: start 20 with 4 tracks fills rows 0 to 3 from tracks 20 to 23. If the
		// playing track is not among them, row 0 is marked as the current track.
		currentFolderIndex = index;

		musicPanel.setPlaylistFolder(1, btService.getFolder(currentFolderIndex).getText() + "/");
		musicPanel.clearPlaylist();
		musicPanel.playlistFragment.refresh();

		PacketInfo folder = btService.getFolder(currentFolderIndex);
		int folderStartPosition = folder.getParam1();
		int trackCount = folder.getParam3();

		boolean selectedInFolder = false;
		int i;

		for (i = 0; i < trackCount; i++) {

			int trackOrder = folderStartPosition + i;

			StringPacket track = btService.getTrack(trackOrder);

			int trackOrderInFolder = i;
			musicPanel.addPlaylistItemAt(trackOrderInFolder, trackOrderInFolder, track.getText());

			if (currentTrackId == track.getCommand()) {

				musicPanel.setPlaylistSelection(trackOrderInFolder);
				musicPanel.setPlaylistTrack(trackOrderInFolder);

				selectedInFolder = true;
			}
		}

		if (!selectedInFolder) {

			int trackIndex = 0;
			musicPanel.setPlaylistTrack(trackIndex);
		}
	}

	private void showPage() {

		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

		if (currentPage != previousPage) {

			// A partial folder list is thrown away when leaving the music page before folder info
			// is complete, so the next visit starts the load again.
			if (previousPage == POS_MUSIC) {

				if (!folderInfoReady) {

					btService.resetState();

					musicPanel.setPlaylistFolder(0, getResources().getString(R.string.folder_list));
					musicPanel.clearPlaylist();
					musicPanel.playlistFragment.refresh();
				}
			}

			switch (currentPage) {

				case POS_GENERAL:

					transaction.show(generalPanel).hide(modePanel).commit();

					generalPanel.refreshAll();
					break;

				case POS_EQ:
					transaction.show(eqPanel).hide(modePanel).commit();
					// The EQ page forces landscape and hides the title bar. Returning to the main
					// page sets portrait again and shows the title bar.
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					titleBar.setLayoutVisible(false);
					break;

				case POS_SETTING:

					transaction.show(settingPanel).hide(modePanel).commit();

					settingPanel.setModeIndex(callingMode);
					settingPanel.refreshUi();
					break;

				case POS_MIXER:

					transaction.show(mixerPanel).hide(modePanel).commit();
					mixerPanel.setMixMode(sourceType);
					break;

				case POS_MUSIC:

					transaction.show(musicPanel).hide(modePanel).commit();

					MusicPlayerFragment.refresh();

					// Any refresh already queued is dropped, because the code below starts the
					// same folder load or ID3 read directly.
					needsRefresh = false;

					if (sourceType == 7 && mediaAvailable) {

						if (!folderInfoReady) {
							startFolderLoad();
							showProgress(getResources().getString(R.string.folder_info_updating));
						} else {
							btService.startId3Read();
						}
					}
					break;

				case POS_MAIN:
					// Returning to the main page hides only the page that was showing before.
					switch (previousPage) {

						case POS_GENERAL:
							transaction.show(modePanel).hide(generalPanel).commit();
							break;

						case POS_EQ:
							transaction.show(modePanel).hide(eqPanel).commit();
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
							break;

						case POS_SETTING:
							transaction.show(modePanel).hide(settingPanel).commit();
							break;

						case POS_MIXER:
							transaction.show(modePanel).hide(mixerPanel).commit();
							break;

						case POS_MUSIC:
							transaction.show(modePanel).hide(musicPanel).commit();
							break;
					}

					modePanel.refresh();
					titleBar.setLayoutVisible(true);
					titleBar.inputButton.setVisibility(View.VISIBLE);
					break;
			}

			if (currentPage != POS_MAIN) {
				titleBar.inputButton.setVisibility(View.GONE);
			}

			// Recording the page here makes a repeated call with the same page fall into the else
			// branch.
			previousPage = currentPage;

		} else {

			if (currentPage == POS_MAIN) {

				transaction.show(modePanel)
						.hide(generalPanel)
						.hide(eqPanel)
						.hide(settingPanel)
						.hide(mixerPanel)
						.hide(musicPanel)
						.commit();
			}
		}
	}

	/**
	 * Called from RefreshThread. The message is handed to uiHandler, so all tick work runs on the
	 * main thread.
	 */
	private synchronized void postUiTick() {

		Message msg = Message.obtain();
		msg.what = 0;

		uiHandler.sendMessage(msg);
	}

	private void startFolderLoad() {

		idleTicks = 0;

		btService.resetState();

		Runnable task = new Runnable() {
			public void run() {
				btService.startId3Read();
			}
		};
		// The ID3 read starts 1 s after the reset. loadingFolders tells onId3TrackRead which load phase
		// just finished.
		uiHandler.postDelayed(task, 1000);

		// Set right away, although the ID3 read runs 1 s later, so onCurrentTrack does not start
		// its own read in the meantime.
		loadingFolders = true;

		musicPanel.setPlaylistFolder(0, getResources().getString(R.string.folder_list));
	}

	private void dismissProgress() {

		if (progressDialog != null) {
			progressDialog.dismiss();
			// The field is nulled, so the next showProgress creates a new dialog, and onProgress
			// ignores updates until one exists.
			progressDialog = null;
		}
	}
}
