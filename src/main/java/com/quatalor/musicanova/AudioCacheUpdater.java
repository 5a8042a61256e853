/*
 * Loads the named map, marks one entry as downloaded at the given path, saves the whole map, and
 * broadcasts SAVED or ERROR within the app. All of this runs on the IntentService worker thread
 * under a foreground notification.
 */
package com.quatalor.musicanova;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED records a finished download, KEY at PATH, in the cache map file
 * AUDIO_CACHE_FILENAME that is not the service's current one, and answers SAVED or ERROR with
 * the request's extras. It is started in the foreground.
 */
public class AudioCacheUpdater extends IntentService
{
    private static final String EXTRA = "com.quatalor.musicanova.extra.";

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        startForeground(R.id.audio_download_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download).build());
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getMap(filename);
            // The live map is used when AudioCacheService holds one. Otherwise the file is read,
            // and a missing file starts an empty map. Any other read failure ends in ERROR with
            // nothing written.
            if (map == null) {
                try {
                    map = AudioCacheMap.read(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            map.setPath(key, intent.getStringExtra(EXTRA + "PATH"));
            map.setFlag(key, true);
            // setState comes last, so a status listener on the map already sees the new path and
            // flag.
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            // The whole map is saved, so every other entry in it is written too.
            map.write(this, filename);
            result = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        stopForeground(true);
        Intent broadcast = new Intent("com.quatalor.musicanova.AudioCacheUpdater.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
