// Stand-in for the phone's media library (compiled with the tests and the start only): a MediaStore
// provider whose external audio table lists the sound files in the folder named by the system
// property "eqchart.phone.music" (title and artist from the file name, duration from the file,
// marked as music); the internal table is empty. install() serves it under MediaStore's authority
// and makes each listed file playable by Robolectric's MediaPlayer for its length, with one
// audio track for MediaExtractor.
package com.bravevel.eqchart_rk_1.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaFormat;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class PhoneMedia extends ContentProvider {
    public static final String SETTING = "eqchart.phone.music";

    private static final String[] COLUMNS = {
            MediaStore.Audio.AudioColumns._ID, MediaStore.Audio.AudioColumns.DATA,
            MediaStore.Audio.AudioColumns.TITLE, MediaStore.Audio.AudioColumns.ARTIST,
            MediaStore.Audio.AudioColumns.ALBUM, MediaStore.Audio.AudioColumns.ALBUM_ID,
            MediaStore.Audio.AudioColumns.DURATION, MediaStore.Audio.AudioColumns.IS_MUSIC,
            MediaStore.Audio.AudioColumns.DISPLAY_NAME, MediaStore.Audio.AudioColumns.MIME_TYPE,
            MediaStore.Audio.AudioColumns.SIZE};

    public static void install() {
        Robolectric.setupContentProvider(PhoneMedia.class, MediaStore.AUTHORITY);
        for (SoundFile song : songs()) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.file.getPath()),
                    new ShadowMediaPlayer.MediaInfo(song.durationMs, 0));
            MediaFormat format = new MediaFormat();
            format.setString(MediaFormat.KEY_MIME, "audio/" + song.extension);
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(song.file.getPath()), format, new byte[0]);
        }
        // As on a device, a command in the wrong state reports an error and then completion.
        ShadowMediaPlayer.setCreateListener((player, shadow) ->
                shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
    }

    private static List<SoundFile> songs() {
        List<SoundFile> songs = new ArrayList<>();
        String folder = System.getProperty(SETTING);
        File[] files = folder == null ? null : new File(folder).listFiles();
        if (files == null) return songs;
        Arrays.sort(files);
        for (File file : files) {
            SoundFile song = new SoundFile(file);
            if (file.isFile() && song.playable()) songs.add(song);
        }
        return songs;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        if (!"external".equals(uri.getPathSegments().get(0))) return cursor;
        int id = 1;
        for (SoundFile song : songs()) {
            String album = song.file.getParentFile().getName();
            cursor.addRow(new Object[]{id++, song.file.getPath(), song.title, song.artist, album,
                    album.hashCode() & 0x7FFFFFFF, song.durationMs, 1, song.file.getName(),
                    song.extension.equals("wav") ? "audio/x-wav" : "audio/mpeg", song.file.length()});
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
