/*
 * Loads the device's audio once per process and keeps only entries flagged as music that run
 * longer than 40 seconds, then hands out sorted copies. The first caller pays for the full
 * MediaStore scan, and later calls reuse the cached list, including an empty one.
 */
package com.bravevel.eqchart_rk_1.music;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class SongLibrary {
    private static Object lock = new Object();
    private static volatile List<SongInfo> cachedSongs = null;

    private static List<SongInfo> loadCachedSongs(Context context) {
        // Double-checked locking: the volatile read skips the lock once the cache is filled, and
        // the second check stops a thread that waited on lock from scanning again.
        if (cachedSongs == null) {
            synchronized (lock) {
                if (cachedSongs == null) {
                    // Filled before it is published, so no caller sees a partial list.
                    List<SongInfo> found = new ArrayList<>();
                    List<SongInfo> songs = SongScanner.queryAllSongs(context);
                    for (SongInfo audio : songs)
                        if (audio.isMusic && audio.duration > 40_000)
                            found.add(audio);
                    cachedSongs = found;
                }
            }
        }
        return Collections.unmodifiableList(cachedSongs);
    }

    public static List<SongInfo> getSortedSongs(Context context, Comparator<? super SongInfo> comparator) {
        // Sorting a copy leaves the shared cache untouched, and the caller may freely change the
        // returned list.
        List<SongInfo> songs = new ArrayList<SongInfo>(loadCachedSongs(context));
        Collections.sort(songs, comparator);
        return songs;
    }
}
