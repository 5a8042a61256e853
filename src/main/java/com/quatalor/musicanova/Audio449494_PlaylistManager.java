/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent's LOAD, EXPAND, SAVE or CANCEL action. Each step records a status in a
 * private shared-preferences file, so other components can poll it through the static getStatus,
 * isLoading, isExpanding and isSaving helpers. Results go out as local broadcasts carrying
 * filename, playlist id or status extras. A loaded or expanded playlist is kept in a static field;
 * EXPAND and SAVE work on whatever that field holds, so a LOAD or setCurrentPlaylist call must
 * come first. CANCEL is acted on in onStartCommand by setting a flag and cancelling any running
 * loader or expander.
 */
package com.quatalor.musicanova;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio449494_PlaylistManager extends IntentService {
    /**
     * Root for the action and broadcast names below, and also the name of the preferences file
     * that holds the status.
     */
    static final String PLAYLIST_MANAGER = "com.quatalor.musicanova.Audio449494.PlaylistManager";
    private static final String PLAYLIST_MANAGER_ACTION = PLAYLIST_MANAGER + ".action.";
    private static final String PLAYLIST_MANAGER_BROADCAST = PLAYLIST_MANAGER + ".broadcast.";
    private static final String LOAD = PLAYLIST_MANAGER_ACTION + "LOAD";
    private static final String EXPAND = PLAYLIST_MANAGER_ACTION + "EXPAND";
    private static final String SAVE = PLAYLIST_MANAGER_ACTION + "SAVE";
    private static final String CANCEL = PLAYLIST_MANAGER_ACTION + "CANCEL";
    private static final String PLAYLIST_LOADED =
            PLAYLIST_MANAGER_BROADCAST + "PLAYLIST_LOADED";
    private static final String PLAYLIST_EXPANDED =
            PLAYLIST_MANAGER_BROADCAST + "PLAYLIST_EXPANDED";
    private static final String PLAYLIST_NOT_LOADED =
            PLAYLIST_MANAGER_BROADCAST + "PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED =
            PLAYLIST_MANAGER_BROADCAST + "PLAYLIST_SAVED";
    private static final String ERROR = PLAYLIST_MANAGER_BROADCAST + "ERROR";

    /**
     * Extra keys use their own prefix, separate from the action and broadcast names.
     */
    static final String PLAYLIST_MANAGER_EXTRA = "com.quatalor.musicanova.PlaylistManager.extra.";
    /**
     * Used both as the preferences key for the stored status and as the broadcast extra carrying
     * the status name.
     */
    private static final String STATUS = PLAYLIST_MANAGER_EXTRA + "STATUS";
    static final String FILENAME = PLAYLIST_MANAGER_EXTRA + "FILENAME";
    static final String FILES_RES_ID = PLAYLIST_MANAGER_EXTRA + "FILES_RES_ID";
    /**
     * A value of zero or less turns off the staleness check in loadPlaylist. An intent without
     * this extra gets one day.
     */
    static final String MAX_AGE_MILLISECS = PLAYLIST_MANAGER_EXTRA + "MAX_AGE_MILLISECS";
    static final String PLAYLIST_ID = PLAYLIST_MANAGER_EXTRA + "PLAYLIST_ID";
    static final String SAVE_AFTER_EXPANDING = PLAYLIST_MANAGER_EXTRA + "SAVE_AFTER_EXPANDING";
    static final String TITLES_RES_ID = PLAYLIST_MANAGER_EXTRA + "TITLES_RES_ID";
    static final String DESCRIPTIONS_RES_ID = PLAYLIST_MANAGER_EXTRA + "DESCRIPTIONS_RES_ID";
    static final String TRACK_TYPES_RES_ID = PLAYLIST_MANAGER_EXTRA + "TRACK_TYPES_RES_ID";

    /**
     * Static, so it outlives a single service instance and can be read by callers through
     * getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * The fields marked volatile are written on the main thread by onStartCommand and read on the
     * worker thread by onHandleIntent.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * In-memory copy of the stored status, used to fill STATUS extras. setStatus keeps the two in
     * step.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;
    /**
     * Set by a CANCEL intent. Nothing in this class clears it, so it stays set for the rest of
     * this service instance.
     */
    private volatile boolean cancelled;

    public Audio449494_PlaylistManager() {
        super("Audio449494_PlaylistManager");
    }

    /**
     * Max age is set to zero, so the file is accepted however old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent ret = new Intent(LOAD, null, context,
                Audio449494_PlaylistManager.class);
        ret.putExtra(FILENAME, filename);
        ret.putExtra(MAX_AGE_MILLISECS, 0L);
        return ret;
    }

    /**
     * Returns null when the file is stale, missing or unreadable, and the matching status is
     * recorded. On loader failure the status is ERROR_LOADING; on cancel it also returns null but
     * leaves the status as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist ret = null;

        // Kept in a field, not a local, so onStartCommand and onDestroy can mark it cancelled
        // while load runs.
        this.loader = new Playlist.PlaylistLoader();

        if(this.loader != null) {
            PlaylistStatus status = PlaylistStatus.UNKNOWN;

            try {
                // Taken before loading, so the age is measured from when the request began.
                long currentTimeMillis = System.currentTimeMillis();

                this.loader.load (this, filename);
                if (this.loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                if (this.loader.isCancelled () || this.loader.isFailed()) {
                    return ret;
                }

                // Example: with maxAgeMillis 86,400,000 (one day), a timestamp 90,000,000 ms
                // before now gives age 90,000,000, which counts as STALE. A timestamp in the
                // future gives a negative age, which is also STALE.
                long loaderTimeMillis = this.loader.timestamp;
                long loadedAge = currentTimeMillis - loaderTimeMillis;

                if (maxAgeMillis > 0 && (loadedAge < 0 || loadedAge > maxAgeMillis)) {
                    status = PlaylistStatus.STALE;
                } else {
                    ret = this.loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told first. The PLAYLIST_LOADED broadcast is sent later by
                    // onHandleIntent.
                    AudioService.onPlaylistLoaded(ret);
                    return ret;
                }
            }
            catch(FileNotFoundException e) {
                // This catch must come before IOException because FileNotFoundException is a
                // subclass of it.
                status = PlaylistStatus.NOT_FOUND;
            }
            catch(IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }

            // Reached only for STALE, NOT_FOUND or ERROR_LOADING from an exception.
            setStatus(status);
        }

        return ret;
    }

    /**
     * Reads the status from preferences, so it works from any context without a running service. A
     * missing key gives UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences =
                context.getSharedPreferences(PLAYLIST_MANAGER, MODE_PRIVATE);

        if(preferences != null && preferences.contains(STATUS)) {
            status = PlaylistStatus.valueOf(
                    preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getActionPrefix() {
        return PLAYLIST_MANAGER + ".";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
     * broadcast. An IOException from save falls through to the same path.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so the cancel paths in onStartCommand and onDestroy act
            // on this save.
            this.loader = new Playlist.PlaylistLoader (playlist);
            if (this.loader == null)
                return;
            try {
                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();

                intent.setAction(PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(FILENAME, filename);
                // Returns early so the error handling below runs only on failure.
                this.broadcaster.sendBroadcast(intent);
                return;
            }
            catch(IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so a getStatus call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences =
                getSharedPreferences(PLAYLIST_MANAGER, MODE_PRIVATE);

        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null) {
                editor.putString(STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra tells receivers which step failed. Filename and playlist id are added only
     * when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();

        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS, this.status.name());
        if(filename != null) {
            intent.putExtra(FILENAME, filename);
        }
        if(playlistId != null) {
            intent.putExtra(PLAYLIST_ID, playlistId);
        }
        this.broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist () {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        // EXPANDING counts as loading here and as saving in isSaving.
        return status == PlaylistStatus.LOADING ||
               status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.SAVING ||
               status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled. Every broadcast in this class goes through it and
        // stays within the app.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is under way the loader is left running, so the file write is not cut
        // short. Otherwise a loading or saving loader is marked cancelled.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.loader != null &&
                (this.loader.isLoading() || this.loader.isSaving ()))
                this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (this.expander != null &&
            (this.expander.isStarted () || this.expander.isRunning ()))
            this.expander.cancel();
        super.onDestroy ();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            final String action = intent.getAction();

            if(LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(FILENAME);
                // Without the extra, files older than one day are treated as STALE.
                final long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);

                // An empty or missing filename fails at once, without creating a loader.
                if(filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation counts if it came from the CANCEL flag, the loader, or the
                    // expander.
                    if (!this.cancelled &&
                        (this.loader == null || ! this.loader.isCancelled ()) &&
                        (this.expander == null || ! this.expander.isCancelled ())) {
                        // A loaded playlist replaces the shared current playlist, and receivers
                        // get its filename and id.
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();

                                broadcastIntent.setAction(PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(FILENAME, filename);
                                broadcastIntent.putExtra(PLAYLIST_ID, playlist.id);
                                this.broadcaster.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // A null result means loadPlaylist set STALE, NOT_FOUND or
                            // ERROR_LOADING. That status is passed on so receivers can tell why.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(STATUS, this.status.name());
                            broadcastIntent.putExtra(FILENAME, filename);
                            this.broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Overrides whatever status loadPlaylist left behind.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            }
            else if(EXPAND.equals(action)) {
                String filename;

                setStatus(PlaylistStatus.EXPANDING);
                // Snapshot of the shared playlist, so a later change to the static field does not
                // affect this expansion.
                Playlist source = currentPlaylist;

                if (source != null) {
                    Playlist expanded = null;
                    String sourcePlaylistId = source.id;
                    // Resource ids default to 0 when the extra is absent.
                    int filesResourceId = intent.getIntExtra(FILES_RES_ID, 0);
                    int titlesResourceId = intent.getIntExtra(TITLES_RES_ID, 0);
                    int descriptionsResourceId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResourceId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);

                    filename = intent.getStringExtra(FILENAME);
                    // The save needs both the flag and a filename that is not empty. A null
                    // filename passes this test, and savePlaylist then records ERROR_SAVING.
                    boolean saveAfterExpanding =
                            ! "".equals(filename) &&
                            intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);

                    // A CANCEL received earlier stops the work before any resources are read.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    } else {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // The builder is seeded with the source's id and title, so the
                            // expanded playlist keeps the same id in its broadcast.
                            this.expander = new Playlist.PlaylistBuilder(source.id, source.title);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResourceId);
                                String[] titles = resources.getStringArray(titlesResourceId);
                                String[] descriptions = resources.getStringArray(descriptionsResourceId);
                                String[] trackTypes = resources.getStringArray(trackTypesResourceId);

                                this.expander.description = source.description;
                                this.expander.coverUrl = source.coverUrl;
                                this.expander.author = source.author;
                                this.expander.source = source.source;
                                this.expander.ownerClassName = source.ownerClassName;
                                // The four resource arrays are passed side by side to addTracks,
                                // and build produces the expanded playlist.
                                expanded = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Give up if the expander was cancelled.
                    if (this.expander != null && this.expander.isCancelled ()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    } else {
                        if (expanded != null) {
                            // AudioService is told before the shared playlist is replaced and the
                            // broadcast is sent.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expanded);

                            if (expanded != null) {
                                Intent broadcastIntent = new Intent();

                                broadcastIntent.setAction(PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = expanded;
                                broadcastIntent.putExtra(PLAYLIST_ID, expanded.id);
                                this.broadcaster.sendBroadcast(broadcastIntent);
                            }

                            // Runs after the broadcast, so the status then moves on to SAVING and
                            // ends as SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(expanded, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, sourcePlaylistId);
                        }
                    }
                } else {
                    // With no current playlist there is no id to report, so the error broadcast
                    // carries neither extra.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if(SAVE.equals(action)) {
                setStatus (PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(FILENAME);

                // Uses the shared playlist. If nothing was loaded or expanded, savePlaylist
                // records ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            else if(CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null &&
            CANCEL.equals(intent.getAction())) {
            this.cancelled = true; // Checked in onHandleIntent
            if (this.loader != null)
                this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            if (this.expander != null)
                this.expander.cancel();
            // Asks the service to stop. onDestroy then cancels any loader or expander that is
            // still active.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
