/*
 * Runs one save request at a time on the IntentService worker thread. It looks up the live map by
 * name, writes it if there is one, and broadcasts the outcome within the app.
 */
package com.quatalor.musicanova;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map AudioCacheService keeps under FILENAME to that file and answers SAVED or ERROR.
 * It is started in the foreground.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        startForeground(R.id.audio_download_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download).build());
        String filename = intent.getStringExtra("com.quatalor.musicanova.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getMap(filename);
        // ERROR stays unless the map exists and write succeeds. A missing map means nothing is
        // written.
        String result = "ERROR";
        try {
            if (map != null) {
                map.write(this, filename);
                result = "SAVED";
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The notification is removed before the broadcast, on every path.
        stopForeground(true);
        // Only FILENAME is forwarded, not the request's other extras.
        Intent broadcast = new Intent("com.quatalor.musicanova.AudioCacheSaver.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.quatalor.musicanova.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
