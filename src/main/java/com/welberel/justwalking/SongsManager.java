/*
 * Builds a list of playable audio entries, each a map of strings. Before Android Q it walks a
 * folder tree on disk and keeps files with known audio extensions. From Q onward it queries
 * MediaStore for rows flagged as music. Every call appends to the same list field, so a second
 * call on one instance also returns the earlier entries.
 */
package com.welberel.justwalking;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

class SongsManager {

    /**
     * Shared by the recursive calls, which add to it directly instead of merging returned lists.
     */
    private final ArrayList<HashMap<String, String>> songsList = new ArrayList<>();

    private final Context context;

    SongsManager(Context c) {
        this.context = c;
    }

    ArrayList<HashMap<String, String>> getPlayList(String rootPath) {

        String temp;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {

            File home = new File(rootPath);

            // A null listing returns null. In a nested call that null is ignored, and the entries
            // gathered so far stay in the list.
            if (home.length() > 0) {
                File[] listFiles = home.listFiles();
                if (listFiles == null) {
                    return null;
                }
                for (File file : listFiles) {
                    // Extensions match case-insensitively, so "Song.MP3" counts as an mp3.
                    if (file.isFile() && file.canRead() && (file.getName().toLowerCase().endsWith(".mp3") || file.getName().toLowerCase().endsWith(".m4a") || file.getName().toLowerCase().endsWith(".wav") || file.getName().toLowerCase().endsWith(".flac") || file.getName().toLowerCase().endsWith(".aac"))) {
                        HashMap<String, String> song = new HashMap<>();
                        temp = file.getName();
                        // strip the extension
                        temp = temp.substring(0, temp.lastIndexOf('.'));
                        song.put("songTitle", temp);
                        song.put("songPath", file.getPath());
                        songsList.add(song);
                    } else if (file.isDirectory()) {
                        // The return value is discarded because the nested call adds to songsList
                        // itself.
                        getPlayList(file.getAbsolutePath());
                    } else {
                        Common.LogMessage("Don't know what to do with " + file.getPath());
                    }
                }
            }
        } else { // for mediastore
            try {
                Cursor cursor;
                String[] columns = new String[]{
                        MediaStore.Audio.Media._ID,
                        MediaStore.Audio.Media.TITLE,
                        MediaStore.Audio.Media.ARTIST,
                        MediaStore.Audio.Media.DURATION,
                        MediaStore.MediaColumns.DISPLAY_NAME,};

                // These rows carry a "songID" instead of a "songPath", and their DISPLAY_NAME
                // title keeps the file extension.
                cursor = context.getContentResolver().query(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns,
                        MediaStore.Audio.Media.IS_MUSIC + "=1", null, null);
                while (cursor.moveToNext()) {
                    HashMap<String, String> song = new HashMap<>();
                    temp = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
                    song.put("songID", temp);
                    temp = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME));
                    song.put("songTitle", temp);
                    songsList.add(song);
                }
                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // return songs list array
        return songsList;
    }
}
