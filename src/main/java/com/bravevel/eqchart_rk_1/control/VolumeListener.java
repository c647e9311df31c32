/*
 * Receives each clamped volume value that VolumeRepeater reports on a tick.
 */
package com.bravevel.eqchart_rk_1.control;

public interface VolumeListener {
    void onVolumeChanged(int newValue);
}
