/*
 * Wraps a song with the group id and header text the playlist rows use.
 */
package com.bravevel.eqchart_rk_1.music;

public final class PlaylistEntry {
    public SongInfo song;
    public String header;
    public int groupId;

    public PlaylistEntry(SongInfo song) {
        this.song = song;
    }
}
