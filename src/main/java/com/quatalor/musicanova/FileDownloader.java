/*
 * Queued download intents are handled one at a time on the IntentService worker. Each one streams
 * its FROM_URI over HTTP into TO_PATH plus ".part" and renames that to TO_PATH when complete.
 * CANCEL intents are seen in onStartCommand on the main thread, before they are queued, and put
 * their uri in a concurrent set that the worker checks before starting and after every read. Every
 * broadcast echoes the request's extras so receivers can tell which download it concerns.
 */
package com.quatalor.musicanova;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads a uri to a file, one intent at a time, and reports DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR as local broadcasts. The CANCEL action cancels the download of
 * its FROM_URI, running or queued.
 */
public class FileDownloader extends IntentService
{
    private static final String EXTRA = "com.quatalor.musicanova.extra.";
    private static final String BROADCAST = "com.quatalor.musicanova.FileDownloader.broadcast.";
    private static final String ACTION_CANCEL = "com.quatalor.musicanova.FileDownloader.action.CANCEL";

    /**
     * The main thread adds to this set and the worker removes from it, which is why it is
     * concurrent. A cancel for a uri that is not downloading stays here and cancels the next
     * request for that uri.
     */
    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
            cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // CANCEL intents still reach the queue through super.onStartCommand; their uri is already
        // recorded, so they are skipped here.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction()))
            return;
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        File target = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        if (cancelled.remove(fromUri)) {
            send(intent, "CANCELLED");
            return;
        }
        // An existing target counts as downloaded unless OVERWRITE is true, and then nothing is
        // fetched.
        if (target.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            send(intent, "DOWNLOADED");
            return;
        }
        send(intent, "DOWNLOADING");
        // Writing to the .part file keeps a half-written download from ever sitting at TO_PATH,
        // where it would look complete.
        File part = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Any status other than 200 ends as ERROR, with the uri and code in the message.
            if (code != HttpURLConnection.HTTP_OK)
                throw new IOException(fromUri + ": HTTP " + code);
            ArrayList<String> unaccepted = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            String type = connection.getContentType();
            // The media type is compared without parameters: "text/html; charset=utf-8" is looked
            // up as "text/html".
            if (unaccepted != null && type != null && unaccepted.contains(type.split(";")[0].trim()))
                throw new IOException(fromUri + ": " + type);
            // This is -1 when the server sends no length, and PROGRESS then carries -1 as
            // TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            long done = 0;
            part.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[65536];
                for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                    // Checked after each read of up to 64 KiB. The stream is closed before the
                    // partial file is deleted.
                    if (cancelled.remove(fromUri)) {
                        out.close();
                        part.delete();
                        send(intent, "CANCELLED");
                        return;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    // Progress goes on a copy of the request, so later broadcasts sent from the
                    // request itself carry no progress extras.
                    send(new Intent(intent).putExtra(EXTRA + "PROGRESS_BYTES", done).putExtra(EXTRA + "TOTAL_BYTES", total), "PROGRESS");
                }
            }
            // A failed rename becomes an IOException and ends as ERROR.
            if (!part.renameTo(target))
                throw new IOException(target.getPath());
            send(intent, "DOWNLOADED");
        } catch (IOException e) {
            // The partial file is removed on any IOException, and ERROR carries the exception's
            // message.
            part.delete();
            send(new Intent(intent).putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()), "ERROR");
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    /** Sends the request's extras back under the broadcast's action. */
    private void send(Intent request, String broadcast)
    {
        Intent intent = new Intent(BROADCAST + broadcast).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
