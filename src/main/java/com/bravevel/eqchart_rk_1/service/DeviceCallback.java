package com.bravevel.eqchart_rk_1.service;

/**
 * Device event listener. The band variants carry a band index before the value; the toggle, save
 * and connection methods carry no value.
 */
public interface DeviceCallback
{
    void onSyncStart();

    void onGainChanged(int gain);

    void onBandGainChanged(int band, int gain);

    void onNameReceived(String name);

    void onSyncEnd();

    void onFrequencyChanged(int frequency);

    void onBandFrequencyChanged(int band, int frequency);

    void onQueryStart();

    void onQualityChanged(int quality);

    void onBandQualityChanged(int band, int quality);

    void onPowerToggle();

    void onModeChanged(int mode);

    void onBandModeChanged(int band, int mode);

    void onMuteToggle();

    void onChannelChanged(int channel);

    void onPresetSave();

    void onPresetLoad(int index);

    void onRestoreDefaults();

    void onSave();

    void onLoad();

    void onReset();

    void onReadStatus();

    void onWriteStatus();

    void onConnect();

    void onDisconnect();

    void onRetry();

    void onTimeout();

    void onError();
}
