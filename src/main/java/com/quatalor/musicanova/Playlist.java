/*
 * Holds an ordered list of audio tracks with a current position, and steps through it in list
 * order or in a shuffled permutation while honouring the repeat mode. PlaylistBuilder gathers
 * tracks from parallel resource arrays, fetching an RSS-style feed for each podcast entry and
 * adding one track per episode; build() then copies its fields into a new Playlist and derives the
 * folder. PlaylistLoader writes a playlist's fields, tracks and current index as one JSON object
 * to an app-private file, and rebuilds a playlist from that file. The builder and loader keep
 * volatile flags or state, so another thread can poll or cancel them while they run. The shuffled
 * order itself is never stored: build() and load() both regenerate it, starting at the current
 * track.
 */
package com.quatalor.musicanova;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen with the position in them and the shuffle and repeat modes. Its id
 * reads "Folder/name": the part before the slash is the assets folder of its asset tracks.
 */
public class Playlist
{
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** MANUAL is a user's skip; TRACK_ENDED moves on when a track has played to its end. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    /** AUTOMATIC expands the entries whose track type is a podcast feed while tracks are added. */
    public enum ExpandMode { AUTOMATIC }

    public String id;
    public String title;
    public String description;
    public String source;
    public String coverUrl;
    public String category;
    public String author;
    public String version;
    public String language;
    public String colour;
    public String sortKey;
    public String sortOrder;
    public String options;
    public long createdAt;
    /**
     * Set by build() from id or restored by load(); the constructor leaves it null.
     */
    public String folder;
    public String ownerClassName;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * The constructor keeps the list it is given rather than copying it, so build() and load()
     * each pass a fresh list.
     */
    private final List<AudioItem> items;
    /** The play order in SHUFFLE mode: a permutation of the item indices. */
    private final List<Integer> order = new ArrayList<>();
    /**
     * Is -1 only while the list is empty: the constructor starts a non-empty list at 0, and
     * setCurrentIndex() ignores invalid indices.
     */
    private int currentIndex = -1;

    /**
     * Starts order as the identity [0, 1, ..., n-1], so SHUFFLE mode still plays in list order
     * until shuffle() is called.
     */
    Playlist(List<AudioItem> items)
    {
        this.items = items;
        for (int i = 0; i < items.size(); i++)
            order.add(i);
        if (!items.isEmpty())
            currentIndex = 0;
    }

    /** True when an entry of the arrays is a podcast feed that the manager must fetch. */
    public static boolean isExpandable(Context context, int trackTypesId, int filesId)
    {
        Resources res = context.getResources();
        String[] types = res.getStringArray(trackTypesId);
        String[] files = res.getStringArray(filesId);
        // Walks both arrays in step, stopping at the shorter one, and returns at the first PODCAST
        // entry whose file starts with http.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Type.parse(types[i]) == AudioItem.Type.PODCAST && files[i].startsWith("http"))
                return true;
        }
        return false;
    }

    public int size()
    {
        return items.size();
    }

    public boolean isValidIndex(int index)
    {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index)
    {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index)
    {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex()
    {
        return currentIndex;
    }

    public void setCurrentIndex(int index)
    {
        if (isValidIndex(index))
            currentIndex = index;
    }

    public boolean isCurrentIndex(int index)
    {
        // Checking -1 first keeps an empty list, whose currentIndex is also -1, from reporting
        // index -1 as current.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item)
    {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.areSame(items.get(i), item))
                return i;
        }
        return -1;
    }

    public int indexOf(String uri)
    {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri))
                return i;
        }
        return -1;
    }

    /** Whether the other is this very playlist object. */
    public boolean matches(Object other)
    {
        return this == other;
    }

    /** Kept for the screens' sync with the service: a playlist keeps no shared state to check. */
    public static void verify()
    {
    }

    /** Two playlists are the same list when they have the same id. */
    public boolean sameAs(Playlist other)
    {
        // A null id on this side never matches, not even another playlist whose id is also null.
        return other != null && id != null && id.equals(other.id);
    }

    public boolean hasSameOrder(Playlist other)
    {
        return other != null && order.equals(other.order);
    }

    /** A new random play order that starts at the current track. */
    public void shuffle()
    {
        // Example: order [0, 1, 2, 3] with currentIndex 2 might shuffle to [3, 0, 2, 1], then lose
        // the 2 and regain it in front as [2, 3, 0, 1].
        Collections.shuffle(order);
        if (currentIndex != -1) {
            // Integer.valueOf makes remove() drop the value currentIndex rather than the element
            // at that position.
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
    }

    private int position()
    {
        // The current track's place in play order: its position within order under SHUFFLE,
        // otherwise the index itself; indexAt() maps a place back to an index.
        return shuffleMode == ShuffleMode.SHUFFLE ? order.indexOf(currentIndex) : currentIndex;
    }

    private int indexAt(int position)
    {
        return shuffleMode == ShuffleMode.SHUFFLE ? order.get(position) : position;
    }

    /**
     * Moves to the next track in play order. A track that ended is repeated in ONE_TRACK mode,
     * and the end of the list wraps round in ALL_TRACKS mode. Returns false at the end of the
     * list, where the current track stays.
     */
    public boolean next(AdvanceReason reason)
    {
        if (items.isEmpty())
            return false;
        // Returning true without moving makes the caller replay the same track; a MANUAL skip
        // still advances in ONE_TRACK mode.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK)
            return true;
        // Example in SHUFFLE with order [2, 3, 0, 1]: currentIndex 0 sits at place 2, so the next
        // place, 3, gives index 1; from index 1 the next place would be 4, past the end.
        int position = position() + 1;
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS)
                return false;
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /** Moves to the previous track in play order; the first wraps to the last in ALL_TRACKS mode. */
    public boolean previous()
    {
        if (items.isEmpty())
            return false;
        // ONE_TRACK mode has no effect going back; from the first place this returns false unless
        // ALL_TRACKS wraps to the last place.
        int position = position() - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS)
                return false;
            position = items.size() - 1;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /** Builds a playlist from the resource arrays of a screen, expanding podcast feeds. */
    public static class PlaylistBuilder
    {
        public String id;
        public String title;
        public String description;
        public String source;
        public String coverUrl;
        public String category;
        public String author;
        public String version;
        public String language;
        public String colour;
        public String sortKey;
        public String sortOrder;
        public String options;
        public long createdAt = System.currentTimeMillis();
        public String ownerClassName;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile so that a cancel() or a progress check from another thread is seen while
         * addTracks runs.
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;
        private volatile boolean failed;

        /**
         * Leaves id and title null, so build() derives no folder and the built playlist never
         * matches another through sameAs().
         */
        public PlaylistBuilder(Context context)
        {
        }

        public PlaylistBuilder(String id, String title)
        {
            this.id = id;
            this.title = title;
        }

        public PlaylistBuilder addTracks(Context context, int filesId, int titlesId, int descriptionsId, int trackTypesId)
        {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesId), res.getStringArray(titlesId),
                    res.getStringArray(descriptionsId), res.getStringArray(trackTypesId));
        }

        /** Adds one track an entry; a podcast entry adds the episodes its feed lists. */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
        {
            started = true;
            running = true;
            try {
                // files sets the number of entries: shorter titles or descriptions give empty
                // strings, and a missing type is parsed from null. A cancel stops the loop before
                // the next entry and keeps the tracks already added.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    String title = i < titles.length ? titles[i] : "";
                    String description = i < descriptions.length ? descriptions[i] : "";
                    AudioItem.Type type = AudioItem.Type.parse(i < trackTypes.length ? trackTypes[i] : null);
                    // A podcast entry adds no track of its own, only the episodes its feed lists,
                    // in feed order.
                    if (type == AudioItem.Type.PODCAST)
                        addEpisodes(files[i]);
                    else
                        items.add(new AudioItem(title, description, files[i], type));
                }
            } finally {
                running = false;
            }
            return this;
        }

        /**
         * Reads the feed with a pull parser, one event at a time: an item start resets the fields,
         * an enclosure gives uri from its url attribute, and a closing title or description takes
         * the last text seen.
         */
        private void addEpisodes(String feedUrl)
        {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
                try (InputStream in = connection.getInputStream()) {
                    XmlPullParser parser = Xml.newPullParser();
                    parser.setInput(in, null);
                    String title = "", description = "", uri = null, text = "";
                    // Checking cancelled on every event lets a long feed stop midway; episodes
                    // already added are kept, but build() will return null.
                    for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                        String name = parser.getName();
                        if (event == XmlPullParser.START_TAG && "item".equals(name)) {
                            // Resetting at each item keeps an episode from inheriting the previous
                            // one's title, description or enclosure.
                            title = description = "";
                            uri = null;
                        } else if (event == XmlPullParser.START_TAG && "enclosure".equals(name)) {
                            uri = parser.getAttributeValue(null, "url");
                        } else if (event == XmlPullParser.TEXT) {
                            text = parser.getText();
                        } else if (event == XmlPullParser.END_TAG && "title".equals(name)) {
                            title = text.trim();
                        } else if (event == XmlPullParser.END_TAG && "description".equals(name)) {
                            description = text.trim();
                        } else if (event == XmlPullParser.END_TAG && "item".equals(name) && uri != null) {
                            items.add(new AudioItem(title, description, uri, AudioItem.Type.FILE));
                        }
                    }
                } finally {
                    connection.disconnect();
                }
            } catch (IOException | XmlPullParserException e) {
                // A failed feed does not stop addTracks from handling later entries, but it makes
                // build() return null for the whole builder.
                failed = true;
            }
        }

        /** The playlist, or null when a feed could not be read or the builder was cancelled. */
        public Playlist build()
        {
            if (failed || cancelled)
                return null;
            // Copying the list keeps later addTracks calls on this builder from changing a
            // playlist already built.
            Playlist playlist = new Playlist(new ArrayList<>(items));
            playlist.id = id;
            playlist.title = title;
            playlist.description = description;
            playlist.source = source;
            playlist.coverUrl = coverUrl;
            playlist.category = category;
            playlist.author = author;
            playlist.version = version;
            playlist.language = language;
            playlist.colour = colour;
            playlist.sortKey = sortKey;
            playlist.sortOrder = sortOrder;
            playlist.options = options;
            playlist.createdAt = createdAt;
            playlist.ownerClassName = ownerClassName;
            playlist.expandMode = expandMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // Example: id Jazz/night gives folder Jazz; an id that starts with a slash or has no
            // slash leaves folder null.
            if (id != null && id.indexOf('/') > 0)
                playlist.folder = id.substring(0, id.indexOf('/'));
            // Shuffling after the copy starts play order at track 0, the constructor's current
            // index.
            if (shuffleMode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
            return playlist;
        }

        /**
         * Only sets the flag: a running addTracks stops at its next entry or feed event, and
         * build() returns null from then on.
         */
        public void cancel()
        {
            cancelled = true;
        }

        public boolean isCancelled()
        {
            return cancelled;
        }

        public boolean isStarted()
        {
            return started;
        }

        public boolean isRunning()
        {
            return running;
        }
    }

    /** Loads and saves a playlist as JSON in a file of the app's files. */
    public static class PlaylistLoader
    {
        public enum State { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        /**
         * Volatile so another thread can set CANCELLED while load() reads, and can poll the
         * progress checks.
         */
        public volatile State state = State.IDLE;
        /** When the playlist was saved, in milliseconds. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader()
        {
        }

        public PlaylistLoader(Playlist playlist)
        {
            this.playlist = playlist;
        }

        /** Throws FileNotFoundException when no such file was saved; a file it can't parse fails. */
        public void load(Context context, String filename) throws IOException
        {
            state = State.LOADING;
            StringBuilder text = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8))) {
                // Line breaks are dropped when joining; save() writes the JSON on a single line,
                // so its own files lose nothing.
                for (String line = reader.readLine(); line != null && state != State.CANCELLED; line = reader.readLine())
                    text.append(line);
            }
            // A cancel during reading returns with state left CANCELLED and the previous playlist
            // untouched.
            if (state == State.CANCELLED)
                return;
            try {
                JSONObject json = new JSONObject(text.toString());
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    // Every item needs title, description, uri and type; a missing key throws
                    // JSONException and an unknown type name throws IllegalArgumentException, and
                    // both end in FAILED.
                    items.add(new AudioItem(item.getString("title"), item.getString("description"),
                            item.getString("uri"), AudioItem.Type.valueOf(item.getString("type"))));
                }
                Playlist loaded = new Playlist(items);
                // optString with a null fallback matches save(), since JSONObject.put drops a key
                // whose value is null.
                loaded.id = json.optString("id", null);
                loaded.title = json.optString("title", null);
                loaded.description = json.optString("description", null);
                loaded.source = json.optString("source", null);
                loaded.coverUrl = json.optString("coverUrl", null);
                loaded.category = json.optString("category", null);
                loaded.author = json.optString("author", null);
                loaded.version = json.optString("version", null);
                loaded.language = json.optString("language", null);
                loaded.colour = json.optString("colour", null);
                loaded.sortKey = json.optString("sortKey", null);
                loaded.sortOrder = json.optString("sortOrder", null);
                loaded.options = json.optString("options", null);
                loaded.createdAt = json.optLong("createdAt");
                loaded.folder = json.optString("folder", null);
                loaded.ownerClassName = json.optString("ownerClassName", null);
                // Both modes are required; an absent key or an unknown name fails the load.
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                // Defaults to 0; an index outside the list is ignored, which leaves the
                // constructor's 0, or -1 for an empty list.
                loaded.setCurrentIndex(json.optInt("currentIndex", 0));
                // Shuffling after the index is set puts the saved current track first in the new
                // play order.
                if (loaded.shuffleMode == ShuffleMode.SHUFFLE)
                    loaded.shuffle();
                // timestamp is required too; it is read before the playlist is replaced, so a
                // missing one fails with the old playlist kept.
                timestamp = json.getLong("timestamp");
                playlist = loaded;
                // Keeps a cancel that arrived while parsing, though the parsed playlist has
                // already been stored.
                if (state != State.CANCELLED)
                    state = State.LOADED;
            } catch (JSONException | IllegalArgumentException e) {
                // On failure the previously held playlist stays.
                state = State.FAILED;
            }
        }

        public Playlist readPlaylist(Context context)
        {
            return playlist;
        }

        public void save(Context context, String filename) throws IOException
        {
            state = State.SAVING;
            try {
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    array.put(new JSONObject().put("title", item.title).put("description", item.description)
                            .put("uri", item.uri).put("type", item.type.name()));
                }
                // Null fields are left out of the object. Only the current index is stored, not
                // the shuffled order, which load() rebuilds.
                JSONObject json = new JSONObject().put("id", playlist.id).put("title", playlist.title)
                        .put("description", playlist.description).put("source", playlist.source)
                        .put("coverUrl", playlist.coverUrl).put("category", playlist.category)
                        .put("author", playlist.author).put("version", playlist.version)
                        .put("language", playlist.language).put("colour", playlist.colour)
                        .put("sortKey", playlist.sortKey).put("sortOrder", playlist.sortOrder)
                        .put("options", playlist.options).put("createdAt", playlist.createdAt)
                        .put("folder", playlist.folder).put("ownerClassName", playlist.ownerClassName)
                        .put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
                        .put("currentIndex", playlist.currentIndex)
                        .put("timestamp", System.currentTimeMillis()).put("items", array);
                try (Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), StandardCharsets.UTF_8)) {
                    writer.write(json.toString());
                }
                state = State.SAVED;
            } catch (JSONException e) {
                // A JSON error is reported as FAILED and rethrown as an IOException, matching the
                // method's signature.
                state = State.FAILED;
                throw new IOException(e);
            }
        }

        public boolean isLoading()
        {
            return state == State.LOADING;
        }

        public boolean isSaving()
        {
            return state == State.SAVING;
        }

        public boolean isCancelled()
        {
            return state == State.CANCELLED;
        }

        public boolean isFailed()
        {
            return state == State.FAILED;
        }
    }
}
