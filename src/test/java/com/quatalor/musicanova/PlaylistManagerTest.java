/*
 * Tests the playlist manager services through their load, save, expand and cancel intents. Most
 * tests call onHandleIntent on one manager directly, idle the main looper so local broadcasts
 * arrive, and compare the broadcast names, the STATUS extra and the status stored in shared
 * preferences. The current playlist is static, so tests set it before acting and tearDown clears
 * it. The last test starts each of the nine managers the way the system does, through ServiceHost,
 * together with the audio service.
 */
package com.quatalor.musicanova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.app.PendingIntent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    /**
     * Actions and broadcasts carry the screen number in their prefix, while the extras prefix has
     * none, so one set of extra names works for every manager.
     */
    private static final String PREFIX = "com.quatalor.musicanova.Audio449267.PlaylistManager.";
    private static final String EXTRA = "com.quatalor.musicanova.PlaylistManager.extra.";

    /**
     * Filled by the receiver registered in setUp, and cleared by handle before each intent so it
     * holds only that intent's broadcasts.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private Context context;
    private Audio449267_PlaylistManager manager;

    @Before
    public void setUp()
    {
        context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(PREFIX + "broadcast." + b);
        // A filter matches an intent only if it lists every category the intent carries, so
        // broadcasts sent with the default category need this line.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context c, Intent intent)
            {
                broadcasts.add(intent);
            }
        }, filter);
        // Only onCreate is run here, so intents reach the worker only through handle's direct
        // onHandleIntent call and run on the test thread.
        manager = Robolectric.buildService(Audio449267_PlaylistManager.class).create().get();
    }

    @After
    public void tearDown()
    {
        // The current playlist is static and outlives the service, so without this reset one
        // test's playlist would leak into the next.
        Audio449267_PlaylistManager.setCurrentPlaylist(null);
    }

    private Intent intent(String action, String filename)
    {
        return new Intent(PREFIX + "action." + action).putExtra(EXTRA + "FILENAME", filename);
    }

    /** Runs the intent on the manager and returns the broadcasts it sent. */
    private List<String> handle(Intent intent)
    {
        broadcasts.clear();
        manager.onHandleIntent(intent);
        // LocalBroadcastManager delivers through a handler on the main looper, so no receiver runs
        // until that looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> actions = new ArrayList<>();
        for (Intent b : broadcasts)
            actions.add(b.getAction().substring(PREFIX.length() + "broadcast.".length()));
        return actions;
    }

    private String lastStatusExtra()
    {
        // Reads the newest broadcast, so the caller must have seen at least one or get() throws.
        return broadcasts.get(broadcasts.size() - 1).getStringExtra(EXTRA + "STATUS");
    }

    private void saveTwoTracks(String filename)
    {
        // The id holds a folder before the slash; the load test expects that folder, Audio449267,
        // back on the loaded playlist.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio449267/list", "List");
        Audio449267_PlaylistManager.setCurrentPlaylist(builder.addTracks(
                new String[]{"morning.wav", LoopbackServer.BASE + "/music/evening.wav"},
                new String[]{"Morning", "Evening"}, new String[]{"", ""}, new String[]{"file", "file"}).build());
        assertEquals(List.of("PLAYLIST_SAVED"), handle(intent("SAVE", filename)));
        assertEquals(PlaylistStatus.SAVED, Audio449267_PlaylistManager.getStatus(manager));
    }

    @Test
    public void savedPlaylistLoadsBackWhileFresh()
    {
        saveTwoTracks("list.json");
        Audio449267_PlaylistManager.setCurrentPlaylist(null);

        // 86400000 ms is 24 hours, so a file saved moments ago is well inside the limit.
        Intent load = intent("LOAD", "list.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
        assertEquals(List.of("PLAYLIST_LOADED"), handle(load));
        Playlist loaded = Audio449267_PlaylistManager.getCurrentPlaylist();
        assertEquals("Audio449267/list", loaded.id);
        assertEquals(2, loaded.size());
        assertEquals(LoopbackServer.BASE + "/music/evening.wav", loaded.getUri(1));
        assertEquals("Audio449267", loaded.folder);
        assertEquals(PlaylistStatus.FRESH, Audio449267_PlaylistManager.getStatus(manager));
    }

    @Test
    public void stalePlaylistAndMissingFileAreNotLoaded() throws Exception
    {
        saveTwoTracks("old.json");
        File file = new File(context.getFilesDir(), "old.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Backdates the saved timestamp by two days, 172800000 ms, which is past the one-day limit
        // the next LOAD applies.
        json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        Audio449267_PlaylistManager.setCurrentPlaylist(null);

        // Without a max age the manager allows one day.
        assertEquals(List.of("PLAYLIST_NOT_LOADED"), handle(intent("LOAD", "old.json")));
        assertEquals("STALE", lastStatusExtra());
        // A max age of 0 takes the file however old it is.
        assertEquals(List.of("PLAYLIST_LOADED"), handle(Audio449267_PlaylistManager.createLoadIntent(context, "old.json")));

        assertEquals(List.of("PLAYLIST_NOT_LOADED"), handle(intent("LOAD", "missing.json")));
        assertEquals("NOT_FOUND", lastStatusExtra());
        // An empty file name is expected to give an ERROR broadcast rather than
        // PLAYLIST_NOT_LOADED.
        assertEquals(List.of("ERROR"), handle(intent("LOAD", "")));
        assertEquals("ERROR_LOADING", lastStatusExtra());
    }

    private Intent expandIntent()
    {
        // Expansion starts from an empty playlist with the saved id, so all rows it ends with come
        // from the resource arrays and the feed.
        Audio449267_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("Audio449267/list", "List").build());
        return intent("EXPAND", "expanded.json")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio449267_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio449267_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio449267_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio449267_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    @Test
    public void expandAddsTheFeedsEpisodesAndSaves() throws Exception
    {
        // The server is closed before the assertions, so everything checked comes from the single
        // fetch made during handle.
        try (LoopbackServer server = new LoopbackServer().servePodcast()) {
            assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), handle(expandIntent()));
        }
        Playlist expanded = Audio449267_PlaylistManager.getCurrentPlaylist();
        // Five rows: three from the arrays, then the feed's two episodes at indices 3 and 4.
        assertEquals(5, expanded.size());
        assertEquals("Episode 1", expanded.getItem(3).title);
        assertEquals(LoopbackServer.BASE + "/music/episode2.wav", expanded.getUri(4));
        assertTrue(new File(context.getFilesDir(), "expanded.json").exists());
        assertEquals(PlaylistStatus.SAVED, Audio449267_PlaylistManager.getStatus(manager));
    }

    @Test
    public void expandFailsWhenTheFeedCannotBeRead()
    {
        // No server is running here, so fetching the feed fails, and the expected missing file
        // shows nothing is saved after a failed expansion.
        assertEquals(List.of("ERROR"), handle(expandIntent()));
        assertEquals("ERROR_EXPANDING", lastStatusExtra());
        assertFalse(new File(context.getFilesDir(), "expanded.json").exists());

        Audio449267_PlaylistManager.setCurrentPlaylist(null);
        // With no playlist and no resource-id extras, EXPAND is still expected to report
        // ERROR_EXPANDING rather than stay silent.
        assertEquals(List.of("ERROR"), handle(intent("EXPAND", "expanded.json")));
        assertEquals("ERROR_EXPANDING", lastStatusExtra());
    }

    @Test
    public void cancelTurnsLaterWorkIntoCancelledErrors()
    {
        saveTwoTracks("list.json");
        // CANCEL is delivered through onStartCommand instead of the worker, and the LOAD and
        // EXPAND handled afterwards are each expected to end as cancelled errors.
        manager.onStartCommand(intent("CANCEL", null), 0, 1);

        assertEquals(List.of("ERROR"), handle(intent("LOAD", "list.json")));
        assertEquals("CANCELLED_LOADING", lastStatusExtra());
        handle(expandIntent());
        // Only the first broadcast is checked, since the cancelled expansion may send more than
        // one.
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void staticQueriesReadTheStoredStatus()
    {
        // A manager with nothing stored in its preferences reports UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, Audio449267_PlaylistManager.getStatus(manager));
        // The preferences file name is the action prefix without its trailing dot; mode 0 is
        // MODE_PRIVATE.
        context.getSharedPreferences("com.quatalor.musicanova.Audio449267.PlaylistManager", 0)
                .edit().putString("STATUS", "EXPANDING").commit();
        // A stored EXPANDING status is expected to count as loading, expanding and
        // saving-or-expanding all at once.
        assertTrue(Audio449267_PlaylistManager.isLoading(manager));
        assertTrue(Audio449267_PlaylistManager.isExpanding(manager));
        assertTrue(Audio449267_PlaylistManager.isSavingOrExpanding(manager));

        // Saving leaves SAVED stored, which the queries below treat as neither loading nor saving
        // or expanding.
        saveTwoTracks("list.json");
        assertFalse(Audio449267_PlaylistManager.isLoading(manager));
        assertFalse(Audio449267_PlaylistManager.isSavingOrExpanding(manager));
    }

    /**
     * Each of the nine managers, run as the system runs it: an expansion reaches a play request
     * that waits for its playlist, a cancel before an expansion ends it with one error, and a
     * file it can't read is reported as ERROR_LOADING.
     */
    @Test
    public void everyManagerHandsOnExpansionsCancelsAndFailedLoads() throws Exception
    {
        // Every track the shadow player opens reports 60000 ms of duration and no preparation
        // delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        for (String screen : new String[]{"267", "284", "481", "487", "491", "493", "494", "495", "499"}) {
            String prefix = "com.quatalor.musicanova.Audio449" + screen + ".PlaylistManager.";
            // Loaded by name, so a missing manager class fails the test with
            // ClassNotFoundException.
            Class<?> type = Class.forName("com.quatalor.musicanova.Audio449" + screen + "_PlaylistManager");
            List<String> sent = new ArrayList<>();
            BroadcastReceiver receiver = new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context c, Intent intent)
                {
                    // Records action and status together, e.g. broadcast.ERROR
                    // CANCELLED_EXPANDING, so one list comparison checks both.
                    sent.add(intent.getAction().substring(prefix.length()) + " " + intent.getStringExtra(EXTRA + "STATUS"));
                }
            };
            IntentFilter filter = new IntentFilter(prefix + "broadcast.ERROR");
            filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
            // Writes an empty playlist under this manager's id, so the LOAD below has a file to
            // read.
            new Playlist.PlaylistLoader(new Playlist.PlaylistBuilder("Audio449" + screen + "/list", "List").build()).save(context, "list.json");
            Intent load = new Intent(prefix + "action.LOAD", null, context, type).putExtra(EXTRA + "FILENAME", "list.json");
            // Reuses expandIntent's resource-id extras but points the component and action at this
            // screen's manager.
            Intent expand = expandIntent().setComponent(load.getComponent()).setAction(prefix + "action.EXPAND");
            try (ServiceHost host = new ServiceHost(RuntimeEnvironment.getApplication()); LoopbackServer server = new LoopbackServer().servePodcast()) {
                // Asks the audio service for track 4 of a playlist that is empty until expansion
                // adds the two episodes, handing it the load as an immutable PendingIntent it can
                // start.
                host.audio.withIntent(new Intent(host.audio.get().getPlayAction())
                        .putExtra("com.quatalor.musicanova.extra.TRACK_INDEX", 4).putExtra("com.quatalor.musicanova.extra.PLAYLIST_ID", "Audio449" + screen + "/list")
                        .putExtra("com.quatalor.musicanova.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1, load, PendingIntent.FLAG_IMMUTABLE))).startCommand(0, 1);
                host.run();
                // Expands without saving, so list.json keeps the empty playlist written above.
                context.startService(expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", false));
                host.run();
                // Row 4 is Episode 2 only after expansion, so this shows the waiting play request
                // picked up the expanded playlist.
                assertEquals(screen, "Episode 2", host.audio.get().getNowPlayingText());

                context.startService(new Intent(prefix + "action.CANCEL").setComponent(load.getComponent()));
                context.startService(expand);
                host.run();
                // The list must hold exactly one entry, which also proves the earlier load and
                // expansion sent no ERROR or PLAYLIST_NOT_LOADED.
                assertEquals(screen, List.of("broadcast.ERROR CANCELLED_EXPANDING"), sent);
            }
            sent.clear();
            // A lone brace is not valid JSON, so the next load has to fail while parsing.
            Files.write(new File(context.getFilesDir(), "list.json").toPath(), "{".getBytes(StandardCharsets.UTF_8));
            context.startService(load);
            try (ServiceHost host = new ServiceHost(RuntimeEnvironment.getApplication())) {
                host.run();
            }
            assertEquals(screen, List.of("broadcast.PLAYLIST_NOT_LOADED ERROR_LOADING"), sent);
            // Unregistering keeps this receiver from catching the next manager's broadcasts, whose
            // prefix it does not match anyway.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        }
    }
}
