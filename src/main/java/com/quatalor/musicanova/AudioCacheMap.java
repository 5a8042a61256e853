/*
 * Holds cache entries per uri in a concurrent map, saves them as one JSON object in an app-private
 * file, and builds paths for downloads in a musicanova folder under the public Music directory.
 * Setters go through item, which adds an entry on first use; getters go through getItem, which
 * never adds one. setState reports to statusCallback and mergeFrom reports deletions to
 * deleteListener. read returns a fresh map with no listeners.
 */
package com.quatalor.musicanova;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache entries of the tracks, keyed by uri. It is kept as JSON in a file of the app's
 * files; the downloaded tracks go to a folder in the shared Music folder.
 */
public class AudioCacheMap
{
    public interface DeleteListener
    {
        void onDeleted(String fromUri, String toPath, boolean result);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Either listener may be null or replaced from any thread. Each use copies the field to a
     * local first, so the value that is null-checked is the value that is called.
     */
    public volatile StatusListener statusCallback;
    public volatile DeleteListener deleteListener;
    /**
     * ConcurrentHashMap rejects null keys, so a null key throws NullPointerException in every
     * getter and setter.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener)
    {
        this.deleteListener = deleteListener;
    }

    private CacheItem item(String key)
    {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }

    /**
     * Unknown keys get CacheItem.empty() and nothing is stored, so reading a key never makes
     * isInCache true.
     */
    public CacheItem getItem(String key)
    {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public boolean isInCache(String key)
    {
        return items.containsKey(key);
    }

    public boolean isDownloaded(String key)
    {
        return getItem(key).flagged;
    }

    public String getFilePath(String key)
    {
        return getItem(key).path;
    }

    public CacheItem.CacheState getState(String key)
    {
        return getItem(key).state;
    }

    public void setState(String key, CacheItem.CacheState state)
    {
        // The state is stored before the listener runs, so a listener that calls getState sees the
        // new value.
        item(key).state = state;
        StatusListener listener = statusCallback;
        if (listener != null)
            listener.onStatusChanged(key, state);
    }

    public void setPath(String key, String path)
    {
        item(key).path = path;
    }

    public void setFlag(String key, boolean flag)
    {
        item(key).flagged = flag;
    }

    public void setProgress(String key, int progress)
    {
        item(key).progress = progress;
    }

    public String getDirectory()
    {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "musicanova").getPath();
    }

    /** A path in the cache folder named after the uri's last segment, unique to the uri. */
    public String createPath(String uri)
    {
        String name = Uri.parse(uri).getLastPathSegment();
        // The prefix is the uri's hash in hex. A hash of 255 gives ff_song.mp3, and a hash of -1
        // gives ffffffff_song.mp3.
        return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + "_" + (name != null ? name : "track")).getPath();
    }

    /**
     * Takes the entries of another map that this one lacks. Where both hold a downloaded file
     * for the same uri at different paths, this map's file stays and the other is deleted.
     */
    public void mergeFrom(AudioCacheMap other)
    {
        for (CacheItem theirs : other.items.values()) {
            CacheItem ours = items.get(theirs.fileName);
            // An absent entry is taken over as the same CacheItem object. Where both maps hold the
            // key, a file is deleted only when both entries are flagged and their paths differ:
            // ours at /a and theirs at /b deletes /b. In any other overlap our entry stays, theirs
            // is dropped, and no file is touched.
            if (ours == null) {
                items.put(theirs.fileName, theirs);
            } else if (ours.flagged && theirs.flagged && !ours.path.equals(theirs.path)) {
                // File.delete returns false when the file is missing or cannot be removed. That
                // result is passed to the listener, not thrown.
                boolean deleted = new File(theirs.path).delete();
                DeleteListener listener = deleteListener;
                if (listener != null)
                    listener.onDeleted(theirs.fileName, theirs.path, deleted);
            }
        }
    }

    /** Reads a map saved by write; throws FileNotFoundException when there is none. */
    public static AudioCacheMap read(Context context, String filename) throws IOException
    {
        StringBuilder text = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine())
                text.append(line);
        }
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            JSONObject json = new JSONObject(text.toString());
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Every entry must be an object with path, state, flagged and progress. A missing
                // or mistyped field fails the whole read, and no partial map is returned.
                JSONObject entry = json.getJSONObject(key);
                CacheItem item = map.item(key);
                item.path = entry.getString("path");
                item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
                item.flagged = entry.getBoolean("flagged");
                item.progress = entry.getInt("progress");
            }
        } catch (JSONException | IllegalArgumentException e) {
            // JSON errors and unknown state names from valueOf both reach the caller as
            // IOException.
            throw new IOException(e);
        }
        return map;
    }

    public void write(Context context, String filename) throws IOException
    {
        try {
            JSONObject json = new JSONObject();
            for (CacheItem item : items.values()) {
                json.put(item.fileName, new JSONObject().put("path", item.path).put("state", item.state.name())
                        .put("flagged", item.flagged).put("progress", item.progress));
            }
            // The file is opened only after the JSON is complete, so a failure while building
            // leaves the old file as it was. MODE_PRIVATE then replaces its contents.
            try (Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), StandardCharsets.UTF_8)) {
                writer.write(json.toString());
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
