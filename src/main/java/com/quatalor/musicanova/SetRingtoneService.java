/*
 * Handles each request on IntentService's worker thread, one at a time. It picks the public folder
 * that matches the requested sound type, inserts a MediaStore audio row flagged for that type,
 * copies the track's bytes into it, and makes the row's URI the default for the type. From Android
 * 10 on the bytes go through the content resolver; before that, they are written to a file in the
 * folder. Exactly one local broadcast answers every intent.
 */
package com.quatalor.musicanova;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Registers a track (AUDIO_ITEM, an asset found in AUDIO_FOLDER, a downloaded copy or its URL)
 * with MediaStore in the shared Ringtones, Notifications or Alarms folder, copies it there and
 * makes it the default sound of RINGTONE_TYPE. Answers RINGTONE_SET or ERROR. Streams are refused.
 */
public class SetRingtoneService extends IntentService
{
    private static final String PREFIX = "com.quatalor.musicanova.SetRingtoneService.";

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Defaults to TYPE_RINGTONE; any value other than alarm or notification is filed under
        // Ringtones.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String result = "ERROR";
        if (item != null && !item.type.isStream()) {
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
            // The file name is the last path segment of the track's uri, used both as the display
            // name and as the target file name.
            String name = Uri.parse(item.uri).getLastPathSegment();
            // The path a downloaded copy would have; it is read only when that file exists.
            File cached = new File(AudioCacheMap.EMPTY.createPath(item.uri));
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            // Exactly one of the three flags is true for alarm, notification or ringtone; any
            // other type value sets none of them.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            // From Android 10 on MediaStore places the file; before, it is written to the folder.
            File target = new File(Environment.getExternalStoragePublicDirectory(directory), name);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            else
                values.put(MediaStore.MediaColumns.DATA, target.getPath());
            try {
                Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // Before Android 10 the public folder may not exist yet, so it is created before
                // writing.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
                    target.getParentFile().mkdirs();
                // Source order: an asset, under folder when one is given; otherwise the downloaded
                // copy; otherwise the uri fetched over the network.
                try (InputStream in = item.isAsset() ? getAssets().open(folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri)
                        : cached.exists() ? new FileInputStream(cached) : new URL(item.uri).openStream();
                     OutputStream out = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? getContentResolver().openOutputStream(uri) : new FileOutputStream(target)) {
                    byte[] buffer = new byte[65536];
                    for (int n = in.read(buffer); n != -1; n = in.read(buffer))
                        out.write(buffer, 0, n);
                }
                // Reached only after the whole copy has succeeded, so a failed copy never becomes
                // the default sound.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                result = "RINGTONE_SET";
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }
        // One broadcast per intent, with the action PREFIX plus RINGTONE_SET or ERROR.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + result).addCategory(Intent.CATEGORY_DEFAULT));
    }
}
