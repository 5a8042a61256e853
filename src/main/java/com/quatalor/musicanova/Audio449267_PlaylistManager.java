/*
 * Runs playlist load, expand and save requests one at a time on the worker thread of an
 * IntentService. Callers start it with action intents; results go out as local broadcasts carrying
 * the filename, the playlist id or the status. Each status change is mirrored into a field and
 * into SharedPreferences, so static helpers can query progress from other components without
 * binding. The last loaded or expanded playlist lives in a static field shared with callers. An
 * expand works on that playlist, so it needs an earlier load or setCurrentPlaylist. Cancel
 * requests are intercepted on the main thread in onStartCommand, so they reach work that is
 * already running.
 */
package com.quatalor.musicanova;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio449267_PlaylistManager extends IntentService
{
    /**
     * The volatile fields are written on the worker thread and read or changed from the main
     * thread in onStartCommand and onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean cancelled;
    /**
     * Shared by every instance and by callers; it is replaced after each successful load or
     * expansion.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    public static String getPrefsName() {
        return "com.quatalor.musicanova.Audio449267.PlaylistManager.";
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. A stored string that is not a
     * PlaylistStatus name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio449267_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * An expansion also counts as loading here.
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    public Audio449267_PlaylistManager() {
        super("Audio449267_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // cancel work still in progress, unless a save is running
        if (this.status != PlaylistStatus.SAVING && this.loader != null
                && (this.loader.isLoading() || this.loader.isSaving())) {
            this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }

        if (this.expander != null && (this.expander.isStarted() || this.expander.isRunning())) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel can set
        // flags while the worker thread is still busy with an earlier intent.
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction()))
            {
                // This flag is never cleared in this class, so later loads and expansions handled
                // by the same service instance also report cancellation.
                this.cancelled =  true;

                // stop loader and expander
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }

                if (this.expander != null) {
                    this.expander.cancel();
                }

                stopSelf();
            }
        }

        // The cancel intent is still queued by the superclass and is ignored when onHandleIntent
        // reaches it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                this.setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long millisecsToAllowStale = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, millisecsToAllowStale);

                // Cancellation is checked after loading, so a playlist read just before a cancel
                // is still dropped and reported as CANCELLED_LOADING.
                if (this.cancelled || (this.loader != null && this.loader.isCancelled())
                        || (this.expander != null && this.expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    if (playlist == null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(Audio449267_PlaylistManager.BROADCAST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here explains the failure: STALE, NOT_FOUND or ERROR_LOADING.
                        broadcast.putExtra(EXTRA_STATUS, this.status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        this.broadcastManager.sendBroadcast(broadcast);
                    }
                    else {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(Audio449267_PlaylistManager.BROADCAST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            this.broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;

                // The local variable shadows the static field, which is only reassigned after a
                // successful expansion.
                Playlist currentPlaylist = getCurrentPlaylist();

                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String playlistId = currentPlaylist.id;

                // Each of these ids must name a string array resource; the default 0 names none.
                int filesId  = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descId   = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int typesId  = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename still passes this test, and savePlaylist then reports
                // ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                }
                else if (currentPlaylist != null) {
                    Resources resources = this.getResources();
                    if (resources != null) {
                        this.expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);

                        if (this.expander != null) {
                            String[] fileUrls  = resources.getStringArray(filesId);
                            String[] titles    = resources.getStringArray(titlesId);
                            String[] desc      = resources.getStringArray(descId);
                            String[] trackTypes = resources.getStringArray(typesId);

                            // The expanded playlist keeps the id, title and metadata of the
                            // current playlist and gains the tracks from the resource arrays.
                            this.expander.description = currentPlaylist.description;
                            this.expander.source = currentPlaylist.source;
                            this.expander.coverUrl = currentPlaylist.coverUrl;
                            this.expander.category = currentPlaylist.category;
                            this.expander.ownerClassName = currentPlaylist.ownerClassName;

                            playlist = this.expander.addTracks(fileUrls, titles, desc, trackTypes).build();
                        }
                    }
                }

                // The expander may be cancelled from onStartCommand or onDestroy while addTracks
                // runs.
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // notify the service about the expansion
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio449267_PlaylistManager.currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        this.broadcastManager.sendBroadcast(broadcast);
                    }

                    if (saveAfterExpanding) {
                        // Saving runs on the same worker thread, so the status moves on from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        this.savePlaylist(playlist, filename);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // With no current playlist, savePlaylist reports ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand()
            }
        }
    }

    /**
     * Returns null when the load is cancelled, fails, finds no file or finds a stale copy; the
     * reason is left in status. A newly created loader replaces the field, so cancel requests
     * reach this load.
     */
    private Playlist loadPlaylist(final String filename, final long millisecsToAllowStale)
    {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The time is taken before loading, so the age is measured from the start of the
                // request.
                long now = System.currentTimeMillis();

                this.loader.load(this, filename);
                if (this.loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);

                if (loader.isCancelled() || loader.isFailed()) {
                    // nothing loaded, return null
                }
                else if (millisecsToAllowStale <= 0) {
                    playlist = this.loader.readPlaylist(this);

                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
                else {
                    final long diff = (now - this.loader.timestamp);
                    // A timestamp in the future counts as stale. For example, saved at 1,000,000
                    // ms and now 4,600,000 ms gives a diff of 3,600,000, well under the one-day
                    // default of 86,400,000, so the playlist is read.
                    if (diff < 0 || diff > millisecsToAllowStale) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }

                    playlist = this.loader.readPlaylist(this);

                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        this.setStatus(PlaylistStatus.SAVING);
        // The new loader replaces the field; because status is already SAVING, onDestroy will not
        // cancel this save.
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader == null) {
            return;
        }

        try {
            this.loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            Intent broadcast = new Intent();
            broadcast.setAction(Audio449267_PlaylistManager.BROADCAST_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

            broadcast.putExtra(EXTRA_FILENAME, filename);
            this.broadcastManager.sendBroadcast(broadcast);

        } catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field first so that broadcasts built right after this call carry the new status;
     * commit writes the preference synchronously on the calling thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Every error broadcast carries the current status name; the filename and playlist id are
     * added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(broadcast);
    }

    private static final String PREFS_NAME = "com.quatalor.musicanova.Audio449267.PlaylistManager";

    private static final String ACTION_LOAD  = "com.quatalor.musicanova.Audio449267.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.quatalor.musicanova.Audio449267.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.quatalor.musicanova.Audio449267.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.quatalor.musicanova.Audio449267.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_LOADED = "com.quatalor.musicanova.Audio449267.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_NOT_LOADED = "com.quatalor.musicanova.Audio449267.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_EXPANDED = "com.quatalor.musicanova.Audio449267.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_SAVED = "com.quatalor.musicanova.Audio449267.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.quatalor.musicanova.Audio449267.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.quatalor.musicanova.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.quatalor.musicanova.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.quatalor.musicanova.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.quatalor.musicanova.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.quatalor.musicanova.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.quatalor.musicanova.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.quatalor.musicanova.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.quatalor.musicanova.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.quatalor.musicanova.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Builds the only request that has a factory here. A maximum age of 0 makes the load accept a
     * saved playlist of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio449267_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
}
