/*
 * Reads every row of the internal and then the external MediaStore audio table and turns each row
 * into a SongInfo, with internal rows first in the returned list. Each row is copied into a Bundle
 * keyed by column name, which the SongInfo constructor reads back using the same MediaStore column
 * names. No filtering happens here.
 */
package com.bravevel.eqchart_rk_1.music;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

public final class SongScanner {
    public static List<SongInfo> queryAllSongs(Context context) {
        List<SongInfo> audioList = new ArrayList<>();

        ContentResolver resolver = context.getApplicationContext().getContentResolver();
        Cursor cursor = resolver.query(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, null, null, null, null);
        // No provider gives no cursor, which reads as an empty table.
        if (cursor == null) cursor = new MatrixCursor(new String[0]);
        // On an empty cursor moveToFirst leaves it past the last row, so the loop runs zero times.
        cursor.moveToFirst();

        //get data for internal storage songs
        while (!cursor.isAfterLast()) {
            Bundle bundle = new Bundle();
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                // Only string and integer cells are copied; null, float and blob cells are left
                // out, so SongInfo treats those keys as absent and gets null or 0.
                int type = cursor.getType(i);
                String name = cursor.getColumnName(i);
                if (type == Cursor.FIELD_TYPE_STRING) {
                    String field = cursor.getString(i);
                    bundle.putString(name, field);
                } else if (type == Cursor.FIELD_TYPE_INTEGER) {
                    int field = cursor.getInt(i);
                    bundle.putInt(name, field);
                }
            }

            //add song
            SongInfo audio = new SongInfo(bundle);
            audioList.add(audio);

            //check for more
            cursor.moveToNext();
        }
        // Closed before the variable is reused for the external query.
        cursor.close();

        //get data for sdcard songs
        cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
        // Same fallback as for the internal table; the loop below repeats the internal-table copy
        // step for step.
        if (cursor == null) cursor = new MatrixCursor(new String[0]);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Bundle bundle = new Bundle();
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                int type = cursor.getType(i);

                String name = cursor.getColumnName(i);
                if (type == Cursor.FIELD_TYPE_STRING) {
                    String field = cursor.getString(i);
                    bundle.putString(name, field);
                } else if (type == Cursor.FIELD_TYPE_INTEGER) {
                    int field = cursor.getInt(i);
                    bundle.putInt(name, field);
                }
            }

            //add song
            SongInfo audio = new SongInfo(bundle);
            audioList.add(audio);

            //check for more
            cursor.moveToNext();
        }
        cursor.close();

        // Holds every audio row, music or not; SongLibrary applies the music and length filter.
        return audioList;
    }


}
