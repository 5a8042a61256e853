/*
 * Handles one load request at a time on the IntentService worker thread. It reads the named map
 * file and broadcasts the outcome within the app.
 */
package com.quatalor.musicanova;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache map file into AudioCacheService's maps and answers LOADED, FILE_NOT_FOUND or
 * ERROR with the request's FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.quatalor.musicanova.extra.FILENAME");
        String result = "LOADED";
        // FileNotFoundException is caught before IOException, its superclass. A missing file gives
        // FILE_NOT_FOUND, any other read or parse failure gives ERROR, and putMap runs only when
        // read returns a map.
        try {
            AudioCacheService.putMap(filename, AudioCacheMap.read(this, filename));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        // For example, a missing file sends the action ending in broadcast.FILE_NOT_FOUND, which
        // carries every extra of the request.
        Intent broadcast = new Intent("com.quatalor.musicanova.AudioCacheLoader.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
