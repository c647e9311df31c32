/*
 * Receives what the playlist shows: the title, album, list position, progress in seconds, play
 * state, order mode and loop mode.
 */
package com.bravevel.eqchart_rk_1.playlist;

public interface PlayerView {
    void setTitle(String title);
    void setIndex(int position, int total);
    void setProgress(int positionSeconds, int durationSeconds);
    void setPlaying(boolean playing);
    void setAlbum(String album);
    void setListOrder(boolean listOrder);
    void setLoopWay(int loopWay);
}
