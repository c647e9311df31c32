/*
 * Holds one audio row's MediaStore fields, built from a Bundle keyed by column name. title,
 * artist, album, filePath, duration and albumId are public for display and sorting, isMusic is
 * visible within the package for filtering, and the other fields are private. Every field is a
 * String, int or boolean, so default Java serialization writes them all.
 */
package com.bravevel.eqchart_rk_1.music;

import android.os.Bundle;
import android.provider.MediaStore;

import java.io.Serializable;

public final class SongInfo implements Serializable {
    public String title;
    public String artist;

    /**
     * In milliseconds, as MediaStore stores it; the adapter formats it as mm:ss and the library
     * keeps only values above 40000.
     */
    public int duration;
    public int albumId;

    public String filePath;
    public String album;

    boolean isMusic;

    private String albumKey;
    private String artistKey;
    private String titleKey;
    private int id;
    private int size;
    private int dateAdded;
    private int artistId;
    private int track;
    private int year;

    private String genre;
    private String composer;
    private String displayName;
    private String mimeType;

    private boolean isAlarm;
    private boolean isRingtone;
    private boolean isAlarmCopy;
    private boolean isNotification;
    private boolean isPodcast;

    /**
     * Bundle.getString returns null and getInt returns 0 for a missing key, so a column the
     * scanner skipped leaves its field null or 0 instead of failing.
     */
    public SongInfo(Bundle extras) {
        title = extras.getString(MediaStore.Audio.AudioColumns.TITLE);
        titleKey = extras.getString(MediaStore.Audio.AudioColumns.TITLE_KEY);
        artist = extras.getString(MediaStore.Audio.AudioColumns.ARTIST);
        artistKey = extras.getString(MediaStore.Audio.AudioColumns.ARTIST_KEY);
        album = extras.getString(MediaStore.Audio.AudioColumns.ALBUM);
        albumKey = extras.getString(MediaStore.Audio.AudioColumns.ALBUM_KEY);
        genre = null;
        composer = extras.getString(MediaStore.Audio.AudioColumns.COMPOSER);
        filePath = extras.getString(MediaStore.Audio.AudioColumns.DATA);
        displayName = extras.getString(MediaStore.Audio.AudioColumns.DISPLAY_NAME);
        mimeType = extras.getString(MediaStore.Audio.AudioColumns.MIME_TYPE);
        id = extras.getInt(MediaStore.Audio.AudioColumns._ID);
        size = extras.getInt(MediaStore.Audio.AudioColumns.SIZE);
        dateAdded = extras.getInt(MediaStore.Audio.AudioColumns.DATE_ADDED);
        duration = extras.getInt(MediaStore.Audio.AudioColumns.DURATION);
        artistId = extras.getInt(MediaStore.Audio.AudioColumns.ARTIST_ID);
        albumId = extras.getInt(MediaStore.Audio.AudioColumns.ALBUM_ID);
        track = extras.getInt(MediaStore.Audio.AudioColumns.TRACK);
        year = extras.getInt(MediaStore.Audio.AudioColumns.YEAR);
        // Only exactly 1 counts as true; 0, any other number and a missing key all give false.
        isAlarm = extras.getInt(MediaStore.Audio.AudioColumns.IS_ALARM) == 1;
        isRingtone = extras.getInt(MediaStore.Audio.AudioColumns.IS_RINGTONE) == 1;
        isMusic = extras.getInt(MediaStore.Audio.AudioColumns.IS_MUSIC) == 1;
        isAlarmCopy = extras.getInt(MediaStore.Audio.AudioColumns.IS_ALARM) == 1;
        isNotification = extras.getInt(MediaStore.Audio.AudioColumns.IS_NOTIFICATION) == 1;
        isPodcast = extras.getInt(MediaStore.Audio.AudioColumns.IS_PODCAST) == 1;
    }
}
