/*
 * Runs playlist work on the IntentService worker thread. Load requests read a playlist file and
 * accept it only if its timestamp is within a maximum age. Expand requests rebuild the last
 * playlist with tracks from string-array resources, and save requests write the last playlist to a
 * file. Each step records a PlaylistStatus in the volatile status field and in private shared
 * preferences, so the static helpers can check progress from other components, and each outcome is
 * sent as a local broadcast. The static lastPlaylist carries a load or expand result into later
 * expand and save requests, so one of those (or setLastPlaylist) must come first.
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

public class Audio449499_PlaylistManager extends IntentService {

    private static final String ACTION_LOAD = "com.quatalor.musicanova.Audio449499.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.quatalor.musicanova.Audio449499.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.quatalor.musicanova.Audio449499.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.quatalor.musicanova.Audio449499.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.quatalor.musicanova.Audio449499.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.quatalor.musicanova.Audio449499.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.quatalor.musicanova.Audio449499.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.quatalor.musicanova.Audio449499.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.quatalor.musicanova.Audio449499.PlaylistManager.broadcast.ERROR";

    private static final String PLAYLIST_FILENAME = "com.quatalor.musicanova.PlaylistManager.extra.FILENAME";
    private static final String PLAYLIST_STATUS = "com.quatalor.musicanova.PlaylistManager.extra.STATUS";
    private static final String PLAYLIST_ID = "com.quatalor.musicanova.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXPANDED_FILES_RES_ID = "com.quatalor.musicanova.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXPANDED_TITLES_RES_ID = "com.quatalor.musicanova.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXPANDED_DESCRIPTIONS_RES_ID = "com.quatalor.musicanova.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXPANDED_TRACK_TYPES_RES_ID = "com.quatalor.musicanova.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING = "com.quatalor.musicanova.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String PREFS_PLAYLIST_MANAGER = "com.quatalor.musicanova.Audio449499.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    /**
     * Used when a load intent has no max-age extra: 86400000 ms is 24 hours.
     */
    private static final long PLAYLIST_MAX_AGE_DEFAULT = 86400000L;

    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the last value written by setStatus; the error and not-loaded broadcasts send its name
     * as the reason.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
     * hence volatile; a save also replaces it.
     */
    private volatile Playlist.PlaylistLoader loader;

    public static final String PLAYLIST_MAX_AGE_MILLISECS = "com.quatalor.musicanova.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private volatile Playlist.PlaylistBuilder expander;


    /**
     * Set by a cancel intent; the load and expand branches check it before reporting a result.
     */
    private volatile boolean cancelled;

    /**
     * Shared across service instances. Successful loads and expansions set it, and so does
     * setLastPlaylist; expand and save requests read it.
     */
    private static Playlist lastPlaylist;
    public Audio449499_PlaylistManager() {
        super("Audio449499_PlaylistManager");
    }

    /**
     * Creates an intent for loading a playlist.
     *
     * @param context the context from which the intent is created.
     * @param playlistFilename the name of the playlist file to be loaded.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent =
                new Intent(ACTION_LOAD, null, context, Audio449499_PlaylistManager.class);
        intent.putExtra(PLAYLIST_FILENAME, playlistFilename);
        // A zero maximum age makes loadPlaylist accept the file at any age, unlike the 24-hour
        // default used when the extra is absent.
        intent.putExtra(PLAYLIST_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist read from the file, or null when the file is missing, the load failed
     * or was cancelled, or the file is too old; status records which case it was. A playlist that
     * is read is also passed to AudioService before it is returned.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if(loader != null) {
            try {
                // The clock is read before loading, so age is measured from the start of this
                // request. Example: with max age 86400000 and a file timestamp 3600000 ms earlier,
                // age is 3600000 and the file is accepted. A file timestamp later than this clock
                // gives a negative age, which counts as stale unless the max age is non-positive.
                long timestamp = System.currentTimeMillis();
                loader.load(this,playlistFilename);
                if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                // A cancelled load leaves status at LOADING and returns null; onHandleIntent then
                // reports the cancellation.
                if(!loader.isCancelled() && !loader.isFailed()) {
                    long age = timestamp - loader.timestamp;
                    // A non-positive maximum age accepts a playlist of any age.
                    if(maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch(FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        }
        return playlist;
    }

    /**
     * Reads the status saved by setStatus, so callers outside the service can see progress;
     * returns UNKNOWN if nothing has been stored. PlaylistStatus.valueOf throws
     * IllegalArgumentException if the stored text is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if(prefs != null) {
            if(prefs.contains(PREFS_STATUS)) {
                storedStatus = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return storedStatus;
    }

    /**
     * Returns the prefix of the PlaylistManager's action and broadcast names.
     */
    public static String getPrefix() {
        // The action and broadcast constants begin with this prefix; the extra keys use a
        // different one.
        return "com.quatalor.musicanova.Audio449499.PlaylistManager.";
    }

    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error
     * broadcast. Otherwise it wraps the playlist in a new loader that onDestroy can see, then
     * reports SAVED or ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String playlistFilename) {
        if(playlist == null || playlistFilename == null || "".equals(playlistFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
            return;
        }
        // With SAVING set here, onDestroy leaves the loader alone during the write.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if(loader  == null) {
            return;
        }
        try {
            loader.save(this, playlistFilename);
            setStatus(PlaylistStatus.SAVED);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(PLAYLIST_FILENAME, playlistFilename);
            broadcastManager.sendBroadcast(broadcastIntent);
        } catch(IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
        }
    }

    /**
     * commit writes synchronously, so a readStatus call made after this returns already sees the
     * new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(
                PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(PREFS_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status as the reason. Filename and id are added only when known, so
     * receivers must handle their absence.
     */
    private void broadcastError(String playlistFilename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(PLAYLIST_STATUS, status.name());
        if(playlistFilename != null) {
            broadcastIntent.putExtra(PLAYLIST_FILENAME, playlistFilename);
        }
        if(playlistId != null) {
            broadcastIntent.putExtra(PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns a reference to the last loaded or expanded playlist.
     */
    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    /**
     * These helpers check the stored status, not the field, so any component with a context can
     * call them without a service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus storedStatus = readStatus(context);
        return storedStatus == PlaylistStatus.LOADING || storedStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus storedStatus = readStatus(context);
        return storedStatus == PlaylistStatus.SAVING || storedStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Only an unfinished load is marked cancelled; while status is SAVING the loader is not
        // touched.
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }

        if(expander != null && (expander.isStarted() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Audio449499_PlaylistManager.ACTION_LOAD.equals(action)) {
                // Set before the filename is checked, so isLoadingOrExpanding reports true for the
                // whole request.
                setStatus(PlaylistStatus.LOADING);
                final String playlistFilename =
                        intent.getStringExtra(PLAYLIST_FILENAME);
                final long maxAgeMillisecs =
                        intent.getLongExtra(PLAYLIST_MAX_AGE_MILLISECS, PLAYLIST_MAX_AGE_DEFAULT);
                if (playlistFilename == null || "".equals(playlistFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillisecs);
                // Cancellation takes precedence over any result. The cancel flag, a cancelled
                // loader or a cancelled builder each end the request with CANCELLED_LOADING.
                if(cancelled || (loader != null && loader.isCancelled()) ||
                   (expander != null && expander.isCancelled()) ) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFilename, null);
                    return;
                }

                // status tells listeners why no playlist came back: STALE, NOT_FOUND or
                // ERROR_LOADING.
                if(playlist == null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(PLAYLIST_STATUS, status.name());
                    broadcastIntent.putExtra(PLAYLIST_FILENAME, playlistFilename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                }

                if(playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast is sent, so a receiver that calls
                    // getLastPlaylist gets this playlist.
                    lastPlaylist = playlist;
                    broadcastIntent.putExtra(PLAYLIST_FILENAME, playlistFilename);
                    broadcastIntent.putExtra(PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }

            } else if (Audio449499_PlaylistManager.ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist left by the last load, expansion or
                // setLastPlaylist; if there is none it fails with ERROR_EXPANDING.
                Playlist playlist = lastPlaylist;
                if(playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,null);
                    return;
                }
                String playlistId = playlist.id;
                // Each resource id defaults to 0 when its extra is missing.
                int expandedFilesResId =
                        intent.getIntExtra(EXPANDED_FILES_RES_ID, 0);
                int expandedTitlesResId =
                        intent.getIntExtra(EXPANDED_TITLES_RES_ID, 0);
                int expandedDescriptionsResId =
                        intent.getIntExtra(EXPANDED_DESCRIPTIONS_RES_ID, 0);
                int expandedTrackTypesResId =
                        intent.getIntExtra(EXPANDED_TRACK_TYPES_RES_ID, 0);
                String playlistFilename =
                        intent.getStringExtra(PLAYLIST_FILENAME);
                boolean saveAfterExpanding = false;
                // A null filename passes this check; savePlaylist then reports ERROR_SAVING for
                // it.
                if(!"".equals(playlistFilename)) {
                    saveAfterExpanding =
                            intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
                }
                Playlist expandedPlaylist = null;
                if(cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if(playlist != null) {
                    Resources res = getResources();
                    if(res != null) {
                        // The builder keeps the original id and title, and the lines below copy
                        // the other metadata, so only the tracks change.
                        expander = new Playlist.PlaylistBuilder(playlist.id,playlist.title);
                        if(expander != null) {
                            String[] expandedUris =
                                    res.getStringArray(expandedFilesResId);
                            String[] expandedTitles =
                                    res.getStringArray(expandedTitlesResId);
                            String[] expandedDescriptions =
                                    res.getStringArray(expandedDescriptionsResId);
                            String[] expandedTrackTypes =
                                    res.getStringArray(expandedTrackTypesResId);

                            expander.description = playlist.description;
                            expander.author = playlist.author;
                            expander.coverUrl = playlist.coverUrl;
                            expander.category = playlist.category;
                            expander.ownerClassName = playlist.ownerClassName;

                            // Tracks from the four resource arrays are added to the builder, which
                            // then produces the expanded playlist.
                            expandedPlaylist =
                                    expander.addTracks(expandedUris, expandedTitles, expandedDescriptions,expandedTrackTypes)
                                            .build();
                        }
                    }
                }
                // If a cancel intent or onDestroy cancelled the builder, any result is discarded.
                if(expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if(expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if(expandedPlaylist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replacing lastPlaylist means a later save request writes the expanded
                    // version.
                    lastPlaylist = expandedPlaylist;

                    broadcastIntent.putExtra(PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                // The save runs after the EXPANDED broadcast, so listeners receive expansion and
                // save as two separate events.
                if(saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, playlistFilename);
                    return;
                }
            } else if (Audio449499_PlaylistManager.ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String playlistFilename =
                        intent.getStringExtra(PLAYLIST_FILENAME);
                // Saves whatever lastPlaylist holds at this point, which may come from an earlier
                // load, expansion or setLastPlaylist.
                savePlaylist(lastPlaylist, playlistFilename);
            } else if (Audio449499_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here on the main thread because onHandleIntent runs queued requests one at a
            // time, so a cancel would otherwise wait behind the work it is meant to stop. The
            // intent still goes to super and later reaches onHandleIntent, where it has no effect.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if(loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if(expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which also cancels a loader or builder
                // that is still running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
