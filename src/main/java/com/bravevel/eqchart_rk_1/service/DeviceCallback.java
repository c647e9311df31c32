package com.bravevel.eqchart_rk_1.service;

/**
 * Events of the DSP link that BTService posts on the main thread: the link itself, the sync of
 * the slots, the presets, and the DSP's USB player.
 */
public interface DeviceCallback
{
    void onLinkConnecting();

    void onPresetSaved(int index);

    void onPlayPosition(int minutes, int seconds);

    void onDeviceFound(String address);

    void onLinkConnected();

    void onProgress(int percent);

    void onPlayDuration(int minutes, int seconds);

    void onLinkFailed();

    void onCurrentTrack(int trackId);

    void onTrackCounter(int trackNow, int trackAll);

    void onLinkLost();

    void onFolderListed(int index);

    void onPlayMode(int repeat, int format);

    void onSyncStarted();

    void onTrackListed(int index);

    void onSyncDone();

    void onVolumeRead(int volume);

    void onPresetNameRead();

    void onPresetNameSaved();

    void onPresetRecallStarted();

    void onPresetRecalled();

    void onDownloadStarted();

    void onDownloadDone();

    void onScanFinished();

    void onUsbStatus();

    void onFolderScanDone();

    void onId3FolderRead();

    void onId3TrackRead();
}
