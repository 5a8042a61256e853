/*
 * Runs playlist jobs on the IntentService worker thread, one queued intent at a time. LOAD reads a
 * saved playlist file and rejects it when it is older than a maximum age; EXPAND rebuilds the
 * current playlist with tracks from string-array resources and may then save it; SAVE writes the
 * current playlist to a file. Each step records a PlaylistStatus both in a field and in private
 * SharedPreferences, so other components can poll it through readStatus and the is* helpers.
 * Outcomes go out as local broadcasts. CANCEL is acted on at once in onStartCommand on the main
 * thread by flagging the running loader or builder.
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

public class Audio449284_PlaylistManager extends IntentService {
	
    public static final String ACTION_PREFIX 
			= "com.quatalor.musicanova.Audio449284.PlaylistManager.";
    public static final String ACTION_LOAD 
			= ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND 
			= ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE 
			= ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL 
			= ACTION_PREFIX + "action.CANCEL";
    public static final String EXTRA_PREFIX 
			= "com.quatalor.musicanova.PlaylistManager.extra.";
    public static final String EXTRA_FILENAME 
			= EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS 
			= EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID 
			= EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID 
			= EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID 
			= EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID 
			= EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID 
			= EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS 
			= EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING 
			= EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String BROADCAST_PREFIX 
			= "com.quatalor.musicanova.Audio449284.PlaylistManager.broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED 
			= BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED 
			= BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED 
			= BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED 
			= BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR 
			= BROADCAST_PREFIX + "ERROR";
	
    private static final String SETTINGS_NAME 
			= "com.quatalor.musicanova.Audio449284.PlaylistManager";
    private static final String SETTINGS_KEY_STATUS = "STATUS";
	
    /**
     * Last status set by setStatus. It is volatile because the worker thread writes it while
     * onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL in onStartCommand and never cleared, so once it is true every later
     * LOAD or EXPAND handled by this instance ends as cancelled.
     */
    private volatile boolean cancelled;
	
    /**
     * The loader of the running job, kept so onStartCommand and onDestroy can mark it cancelled
     * from the main thread. Each load and each save replaces it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
	
    /**
     * Shared by all instances and static callers. It is set when a load or expand succeeds and is
     * the source for EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
	
    /**
     * Created in onCreate; its broadcasts reach only receivers inside this app's process.
     */
    private LocalBroadcastManager broadcaster;
	
    public Audio449284_PlaylistManager() {
	super("Audio449284_PlaylistManager");
    }
	
    /**
     * Puts a maximum age of 0, which turns off the age check in loadPlaylist, so any readable file
     * is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
	Intent intent = new Intent(ACTION_LOAD, null, context,
				   Audio449284_PlaylistManager.class);
	intent.putExtra(EXTRA_FILENAME, filename);
	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
	return intent;
    }
	
    /**
     * Returns the playlist, or null when the file is missing, fails, is cancelled or is too old;
     * the status then tells which. Example: with maxAgeMillis 86400000 and a file written 90000000
     * ms before currentTime, fileAge exceeds the limit and the result is STALE with no playlist.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
	Playlist playlist = null;
	loader = new Playlist.PlaylistLoader();
	if(loader != null) {
	    try {
		long currentTime = System.currentTimeMillis();
		loader.load(this, filename);
		if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
		if(!loader.isCancelled() && !loader.isFailed()) {
		    long fileAge = currentTime - loader.timestamp;
		    // A timestamp later than now gives a negative age and is also treated as stale; a
		    // maxAgeMillis of 0 or less skips the check.
		    if(maxAgeMillis > 0L && 
		       (fileAge < 0L || fileAge > maxAgeMillis)) {	
			// Too old.
			setStatus(PlaylistStatus.STALE);
		    } else {
			playlist = loader.readPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService learns of the playlist before onHandleIntent sends the LOADED
			// broadcast.
			AudioService.onPlaylistLoaded(playlist);
		    }
		}
	    } catch(FileNotFoundException e) {
		setStatus(PlaylistStatus.NOT_FOUND);
	    } catch(IOException e) {
		e.printStackTrace();
		setStatus(PlaylistStatus.ERROR_LOADING);
	    }
	}
	return playlist;
    }
	
    /**
     * Reads the status stored by setStatus, or UNKNOWN when none was ever stored. The stored name
     * must match a PlaylistStatus constant, since valueOf rejects any other.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
	PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;
	SharedPreferences settings = ctx.getSharedPreferences(SETTINGS_NAME, 
							      MODE_PRIVATE);
	if(settings != null) {
	    if(settings.contains(SETTINGS_KEY_STATUS)) {
		String savedStatusName = 
		    settings.getString(SETTINGS_KEY_STATUS, 
				       PlaylistStatus.UNKNOWN.name());
		savedStatus = PlaylistStatus.valueOf(savedStatusName);
	    }
	}
	return savedStatus;
    }
	
    public static String getActionPrefix() {
	return ACTION_PREFIX;
    }
	
    static void setCurrentPlaylist(Playlist playlist) {
	Audio449284_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Success sets SAVED and broadcasts the file name. A null playlist, a null or empty name, or
     * an IOException all end in ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String savePlaylistFileName) {
	if(playlist != null &&
	   savePlaylistFileName != null &&
	   !"".equals(savePlaylistFileName)) {
	    setStatus(PlaylistStatus.SAVING);
	    loader = new Playlist.PlaylistLoader(playlist);
	    if(loader == null) {
		return;
	    }
	    try {
		loader.save(this, savePlaylistFileName);
		setStatus(PlaylistStatus.SAVED);
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, 
				savePlaylistFileName);
		broadcaster.sendBroadcast(intent);
		// Returning here keeps the success path from falling through to the error status below.
		return;
	    } catch(IOException e) {
		e.printStackTrace();
	    }
	}
	setStatus(PlaylistStatus.ERROR_SAVING);
	broadcastError(savePlaylistFileName, null);
    }

    /**
     * commit writes synchronously, so readStatus sees the new value as soon as this returns; the
     * field keeps the same value for later broadcasts.
     */
    private void setStatus(PlaylistStatus status) {
	this.status = status;
	SharedPreferences settings = getSharedPreferences(SETTINGS_NAME, 
							  MODE_PRIVATE);
	if(settings != null) {
	    SharedPreferences.Editor editor = settings.edit();
	    if(editor != null) {
		editor.putString(SETTINGS_KEY_STATUS, status.name());
		editor.commit();
	    }
	}
    }
	
    /**
     * Carries the current status name so receivers can tell which step failed; the file name and
     * playlist id are added only when known.
     */
    private void broadcastError(String playlistFileName, String playlistId) {
	Intent intent = new Intent();
	intent.setAction(BROADCAST_ERROR);
	intent.addCategory(Intent.CATEGORY_DEFAULT);
	intent.putExtra(EXTRA_STATUS, status.name());
	if(playlistFileName != null) {
	    intent.putExtra(EXTRA_FILENAME, playlistFileName);
	}
	if(playlistId != null) {
	    intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	}
	broadcaster.sendBroadcast(intent);
    }
	
    static Playlist getCurrentPlaylist() {
	return currentPlaylist;
    }
	
    static boolean isExpanding(ContextWrapper ctx) {
	return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }
	
    static boolean isLoading(ContextWrapper ctx) {
	PlaylistStatus savedStatus = readStatus(ctx);
	// An expand counts as loading as well.
	return savedStatus == PlaylistStatus.LOADING || 
	    savedStatus == PlaylistStatus.EXPANDING;
    }
	
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
    	PlaylistStatus savedStatus = readStatus(ctx);
    	return savedStatus == PlaylistStatus.SAVING || 
    		    savedStatus == PlaylistStatus.EXPANDING;
        }
	
    @Override
    public void onCreate() {
	super.onCreate();
	broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Marks a running load as cancelled and cancels a started or running builder, so a job still
     * on the worker thread can stop when the service goes away.
     */
    @Override
    public void onDestroy() {
		// A running save is left alone.
		if(status != PlaylistStatus.SAVING &&
		   loader != null && (loader.isLoading() || loader.isSaving())) {
		    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if(expander != null && (expander.isStarted() || expander.isRunning())) {
		    expander.cancel();
		}
		super.onDestroy();
    }

    /**
     * Handles one queued intent on the worker thread; an action it does not know does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
	String action, filename;
	long maxAgeMilliSecs;
	Playlist playlist = null;
	if(intent != null) {
	    action = intent.getAction();
	    if(ACTION_LOAD.equals(action)) {
		// LOADING is stored before the file name is checked, so pollers see the job at once.
		setStatus(PlaylistStatus.LOADING);
		filename = intent.getStringExtra(EXTRA_FILENAME);
		if(filename != null && !"".equals(filename)) {
		    // Without the extra, files older than 86400000 ms, one day, count as stale.
		    maxAgeMilliSecs = 
			intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
					    86400000L);
		    playlist = loadPlaylist(filename, maxAgeMilliSecs);
		    // A cancel can arrive from the main thread while loadPlaylist runs. Any of these flags
		    // turns the outcome into CANCELLED_LOADING, even if a playlist was read.
		    if(!cancelled && 
		       (loader == null || !loader.isCancelled()) && 
		       (expander == null || !expander.isCancelled())) {
			if(playlist != null) {
			    if(playlist != null) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// currentPlaylist is set before sending, so receivers that call getCurrentPlaylist
				// get the new playlist.
				currentPlaylist = playlist;
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, 
							 playlist.id);
				broadcaster.sendBroadcast(broadcastIntent);
			    }
			} else {
			    Intent broadcastIntent = new Intent();
			    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    // The status tells receivers why no playlist came back, for example STALE or
			    // NOT_FOUND.
			    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
			    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			    broadcaster.sendBroadcast(broadcastIntent);
			}
		    } else {
			setStatus(PlaylistStatus.CANCELLED_LOADING);
			broadcastError(filename, null);
		    }
		} else {
		    // A null or empty file name fails at once.
		    setStatus(PlaylistStatus.ERROR_LOADING);
		    broadcastError(filename, null);
		}
	    } else if(ACTION_EXPAND.equals(action)) {
		setStatus(PlaylistStatus.EXPANDING);
		// EXPAND builds on the playlist from an earlier load; without one it fails with
		// ERROR_EXPANDING and no id.
		Playlist oldPlaylist = currentPlaylist;
		if(oldPlaylist != null) {
		    int includeFilesResId = 0;
		    int includeTitlesResId = 0;
		    int includeDescriptionsResId = 0;
		    int includeTrackTypesResId = 0;
		    boolean savePlaylist = false;
		    String saveFilename = null; 
		    String[] includeFiles = null;
		    String[] includeTitles = null;
		    String[] includeDescriptions = null;
		    String[] includeTrackTypes = null;
		    String oldPlaylistId = oldPlaylist.id;
		    // Each id defaults to 0 when the extra is absent, and all four must name string
		    // arrays, since getStringArray throws for an id that names none.
		    includeFilesResId = 
			intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		    includeTitlesResId = 
			intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		    includeDescriptionsResId = 
			intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		    includeTrackTypesResId = 
			intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		    saveFilename = intent.getStringExtra(EXTRA_FILENAME);
		    // An empty file name turns saving off, whatever the flag says.
		    if(!"".equals(saveFilename)) {
			savePlaylist = 
			    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		    }
		    Playlist newPlaylist = null;
		    if(!cancelled) {
			if(oldPlaylist != null) {
			    Resources resources = getResources();
			    if(resources != null) {
				expander = 
				    new Playlist.PlaylistBuilder(oldPlaylist.id, 
							oldPlaylist.title);
				if(expander != null) {
				    includeFiles = resources.getStringArray(includeFilesResId);
				    includeTitles = 
					resources.getStringArray(includeTitlesResId);
				    includeDescriptions =
					resources.getStringArray(includeDescriptionsResId);
				    includeTrackTypes =
					resources.getStringArray(includeTrackTypesResId);
				    // The new playlist keeps the old id, name, description, image, author, owner and
				    // options. Only the tracks come from the resource arrays.
				    Playlist.PlaylistBuilder builder = expander;
				    builder.description = oldPlaylist.description;
				    builder.coverUrl = oldPlaylist.coverUrl;
				    builder.author = oldPlaylist.author;
				    builder.options = oldPlaylist.options;
				    builder.ownerClassName = oldPlaylist.ownerClassName;
				    newPlaylist = builder.addTracks(includeFiles, 
							     includeTitles, 
							     includeDescriptions, 
							     includeTrackTypes).build();
				}
			    }
			}
		    } else {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, oldPlaylist.id);
			return;
		    }
		    // The builder may have been cancelled from onStartCommand during build, and that
		    // outcome wins over a built playlist.
		    if(expander == null || !expander.isCancelled()) {
			if(newPlaylist != null) {
			    setStatus(PlaylistStatus.EXPANDED);
			    AudioService.onPlaylistExpanded(newPlaylist);
			    if(newPlaylist != null) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				currentPlaylist = newPlaylist;
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, 
							 newPlaylist.id);
				broadcaster.sendBroadcast(broadcastIntent);
			    }				    
			    // Saving after expanding moves the status from EXPANDED to SAVING, then to SAVED
			    // or ERROR_SAVING.
			    if(savePlaylist) {
				savePlaylist(newPlaylist, saveFilename);
			    }
			} else {
			    setStatus(PlaylistStatus.ERROR_EXPANDING);
			    broadcastError(null, oldPlaylistId);
			}
		    } else {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, oldPlaylistId);
		    }
		} else {
		    setStatus(PlaylistStatus.ERROR_EXPANDING);
		    broadcastError(null, null);
		}
	    } else if(ACTION_SAVE.equals(action)) {
		// savePlaylist sets SAVING again and then reports the result itself.
		setStatus(PlaylistStatus.SAVING);
		savePlaylist(currentPlaylist, 
			     intent.getStringExtra(Audio449284_PlaylistManager.EXTRA_FILENAME));
	    } else if(ACTION_CANCEL.equals(action)) {
		// Cancelling is handled in onStartCommand.
	    }
	}
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches the running job at
     * once instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
	if(intent != null) {
	    if(ACTION_CANCEL.equals(intent.getAction())) {
		cancelled = true;
		 if(loader != null) {
			 loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		 }
		if(expander != null) {
		    expander.cancel();
		}
		// Stopping the service leads to onDestroy, which repeats the cancelling for any job still
		// running.
		stopSelf();
	    }
	}
        return super.onStartCommand(intent, flags, startId);
    }
}
