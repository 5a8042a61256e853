/*
 * Loads, expands and saves a Playlist as an IntentService, so each request intent is handled on
 * one worker thread, one at a time, and the intent's action picks the branch. Each step records a
 * PlaylistStatus both in the volatile status field and in private shared preferences under
 * "STATUS", which lets the static query methods report progress to other components. Results leave
 * as local broadcasts carrying the filename, playlist id or status. A static field holds the
 * playlist that a load or expand produced, and the expand and save actions read it, so they need
 * an earlier load or a call to setLoadedPlaylist. Cancel intents are caught in onStartCommand on
 * the calling thread, before the superclass queues them.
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

public class Audio449491_PlaylistManager extends IntentService {
	
    /**
     * Action prefix shared by the request actions and the broadcast actions below. Extras use
     * their own separate prefix.
     */
    private final static String ACTION_PREFIX_ 
     = "com.quatalor.musicanova.Audio449491.PlaylistManager.";    
    final static String ACTION_LOAD_ 
     = ACTION_PREFIX_ + "action.LOAD";
    final static String ACTION_EXPAND_ 
     = ACTION_PREFIX_ + "action.EXPAND";
    final static String ACTION_SAVE_ 
     = ACTION_PREFIX_ + "action.SAVE";
    final static String ACTION_CANCEL_ 
     = ACTION_PREFIX_ + "action.CANCEL";
    
    final static String EXTRA_PREFIX_ 
     = "com.quatalor.musicanova.PlaylistManager.extra.";
    private final static String EXTRA_FILENAME_ 
     = EXTRA_PREFIX_ + "FILENAME";
    private final static String EXTRA_MAX_AGE_MILLISECS_ 
     = EXTRA_PREFIX_ + "MAX_AGE_MILLISECS";
    private final static String EXTRA_FILES_RES_ID_ 
     = EXTRA_PREFIX_ + "FILES_RES_ID";
    private final static String EXTRA_TITLES_RES_ID_ 
     = EXTRA_PREFIX_ + "TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES_ID_ 
     = EXTRA_PREFIX_ + "DESCRIPTIONS_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID_ 
     = EXTRA_PREFIX_ + "TRACK_TYPES_RES_ID";
    private final static String EXTRA_SAVE_AFTER_EXPANDING_ 
     = EXTRA_PREFIX_ + "SAVE_AFTER_EXPANDING";
    final static String EXTRA_PLAYLIST_ID_ 
     = EXTRA_PREFIX_ + "PLAYLIST_ID"; 

    /**
     * Broadcast actions are built on the action prefix, so a receiver can match them using
     * getActionPrefix().
     */
    final static String ACTION_BROADCAST_PREFIX_ 
     = ACTION_PREFIX_ 
       + "broadcast.";
    final static String ACTION_BROADCAST_PLAYLIST_LOADED_ 
     = ACTION_BROADCAST_PREFIX_ + "PLAYLIST_LOADED";
    private final static String ACTION_BROADCAST_PLAYLIST_NOT_LOADED_
     = ACTION_BROADCAST_PREFIX_ + "PLAYLIST_NOT_LOADED";
    private final static String ACTION_BROADCAST_PLAYLIST_EXPANDED_
     = ACTION_BROADCAST_PREFIX_ + "PLAYLIST_EXPANDED";
    final static String ACTION_BROADCAST_PLAYLIST_SAVED_
     = ACTION_BROADCAST_PREFIX_ + "PLAYLIST_SAVED";
    final static String ACTION_BROADCAST_ERROR_LOADING_EXPANDING_
     = ACTION_BROADCAST_PREFIX_ + "ERROR";
    final static String EXTRA_STATUS_
     = EXTRA_PREFIX_ + "STATUS";  

    /**
     * Written by onStartCommand on the main thread and read by the worker thread, hence volatile.
     * Nothing in this class ever clears it, so it stays set for every later intent this instance
     * handles.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last setStatus call. broadcastError copies its name into EXTRA_STATUS_.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager; 
    /**
     * Replaced by each load or save, and expander by each expand. onStartCommand and onDestroy
     * reach into them from the main thread to cancel work.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    
    /**
     * Static, so it outlives the service instance. It is set by a successful load or expand, or by
     * setLoadedPlaylist, and it is read by expand and save.
     */
    private static Playlist loadedPlaylist;

	public Audio449491_PlaylistManager() {
		super("Audio449491_PlaylistManager");
	}
	
    /**
     * The max age of 0 makes loadPlaylist accept the file at any age. An intent without this extra
     * would fall back to a 24 hour limit in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
	    Intent result;
	    String action;
	    
		action = Audio449491_PlaylistManager.ACTION_LOAD_;
		result = new Intent(action, null, context, Audio449491_PlaylistManager.class);
		result.putExtra(
			Audio449491_PlaylistManager.EXTRA_FILENAME_, filename);
		result.putExtra(
			Audio449491_PlaylistManager.EXTRA_MAX_AGE_MILLISECS_, 0L);
	    return(result);
    }
    
    /**
     * Returns null when the read is cancelled or fails, or when the file is stale, missing or
     * unreadable. On cancel the status stays as the caller left it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
      Playlist result;
      PlaylistStatus newStatus;
      
      result = null;
      loader = new Playlist.PlaylistLoader();
      if (loader == null) {
    	  return(result);
      }

      try {
    	// The file's age is measured from the moment before the read starts.
    	long startTime = System.currentTimeMillis();
        loader.load(this, filename);
        if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
        if (loader.isCancelled() || loader.isFailed()) {
          return(result);
        }

        // For example, a file stamped 1,800,000 ms before startTime, checked against a max age of
        // 3,600,000, is FRESH. A timestamp later than startTime gives a negative age, which counts
        // as STALE whenever a max age is set.
        long fileAge = startTime - loader.timestamp;
        // No max age given, or file is not older than the max age specified
        if (maxAgeMillisecs <= 0L
            || (fileAge >= 0L && fileAge <= maxAgeMillisecs)) {
          result = loader.readPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService is notified here, before onHandleIntent sends the LOADED broadcast.
          AudioService.onPlaylistLoaded(result);
        }
        // File is older than specified max age
        else {
          setStatus(PlaylistStatus.STALE);
          result = null;
        }
      }
      // Unable to load, either because file was not found or some other error occurred
      catch (FileNotFoundException fnfe) {
        newStatus = PlaylistStatus.NOT_FOUND;
        setStatus(newStatus);
      }
      catch (IOException ie) {
        ie.printStackTrace();
        newStatus = PlaylistStatus.ERROR_LOADING;
        setStatus(newStatus);  
      }
      
      return(result);
    }
    
    /**
     * Reads the persisted status rather than the field, so any component with a context can query
     * it. It returns UNKNOWN when nothing has been stored yet. valueOf throws
     * IllegalArgumentException if the stored name is not a PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
      PlaylistStatus result;
      SharedPreferences prefs;
      String statusName;
      
      result = PlaylistStatus.UNKNOWN;
      prefs = context.getSharedPreferences("com.quatalor.musicanova.Audio449491.PlaylistManager", Context.MODE_PRIVATE);
      if (prefs != null && prefs.contains("STATUS")) {
    	statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
    	result = PlaylistStatus.valueOf(statusName);
      }
      
      return(result);
    }
    
    public static String getActionPrefix() {
    	return(ACTION_PREFIX_);
    }

    /**
     * Lets a caller supply the playlist that the EXPAND and SAVE actions will work on.
     */
    static void setLoadedPlaylist(Playlist value) {
      loadedPlaylist = value;
    }
    
    private void savePlaylist(Playlist playlistToSave, String filename) {
      boolean success;
      
      success = false;
      // A null playlist or a null or empty filename skips the write and falls through to
      // ERROR_SAVING and the error broadcast.
      if (playlistToSave != null && filename != null && ! "".equals(filename)) {
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlistToSave);
        if (loader == null) {
          return;
        }
        
        try {
          loader.save(this, filename);
          // SAVED is recorded only after save returns without an IOException.
          setStatus(PlaylistStatus.SAVED);
          success = true;
          Intent intent = new Intent();
          intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED_);
          intent.addCategory(Intent.CATEGORY_DEFAULT);
          intent.putExtra(EXTRA_FILENAME_, filename);
          broadcastManager.sendBroadcast(intent);
        }
        catch (IOException ie) {
            ie.printStackTrace();
        }
      }
      // Every failure path ends here, and the error broadcast carries the filename even when it is
      // null or empty.
      if (! success) {
        setStatus(PlaylistStatus.ERROR_SAVING);  
        broadcastError(filename, null);
      }
    }
    
    /**
     * The preference file name and the "STATUS" key must match those in getStatus.
     */
    private void setStatus(PlaylistStatus newStatus) {
      SharedPreferences prefs;
      SharedPreferences.Editor editor;

      status = newStatus;
      
      prefs = this.getSharedPreferences("com.quatalor.musicanova.Audio449491.PlaylistManager", Context.MODE_PRIVATE);
      if (prefs != null) {
        editor = prefs.edit();
        if (editor != null) {
          editor.putString("STATUS", newStatus.name());
          // commit writes synchronously, so readers of getStatus see the new value as soon as this
          // returns.
          editor.commit();
        }
      }
    }
    
    /**
     * The status extra comes from the status field, so callers set the status first. A null
     * filename or playlist id is left out of the intent.
     */
    private void broadcastError(String filename, String playlistId) {
      Intent intent;
      
      intent = new Intent();
      intent.setAction(ACTION_BROADCAST_ERROR_LOADING_EXPANDING_);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_STATUS_, status.name());
      if (filename != null) {
          intent.putExtra(EXTRA_FILENAME_, filename);
      }
      if (playlistId != null) {
          intent.putExtra(EXTRA_PLAYLIST_ID_, playlistId);
      }
      broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
	    return(loadedPlaylist);
	}

    /**
     * These three checks read the persisted status, so an activity can call them statically while
     * the worker runs.
     */
    static boolean isExpanding(ContextWrapper context) {
      boolean result;
      PlaylistStatus status;
      
      result = false;
      status = Audio449491_PlaylistManager.getStatus(context);
      result = status == PlaylistStatus.EXPANDING;
      return(result);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
      boolean result;
      PlaylistStatus status;
      
      result = false;
      status = Audio449491_PlaylistManager.getStatus(context);
      result = status == PlaylistStatus.LOADING
        || status == PlaylistStatus.EXPANDING;
      return(result);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
      boolean result;
      PlaylistStatus status;
      
      result = false;
      status = Audio449491_PlaylistManager.getStatus(context);
      result = status == PlaylistStatus.SAVING
        || status == PlaylistStatus.EXPANDING;
      return(result);     
    }

	@Override
	public void onCreate() {
		super.onCreate();

        // onHandleIntent depends on this being set; onCreate runs before any intent is delivered.
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING, the loader is left alone so the write can finish. Otherwise
		// an active load or save is marked cancelled. The expander is cancelled whatever the
		// status.
		if (status != PlaylistStatus.SAVING) {
  	      if (loader != null 
  	        && (loader.isLoading() || loader.isSaving())) {
  	        loader.state = Playlist.PlaylistLoader.State.CANCELLED;
  	      }
		}
  	    if (expander != null
  	      && (expander.isStarted() || expander.isRunning())) {
  	      expander.cancel();
        }

		super.onDestroy();
	}

    /**
     * Runs on the IntentService worker thread. Each action sets its in-progress status first, so
     * the isLoading/isExpanding/isSaving checks report true during the work.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
      String filename;
      long maxAgeMillisecs;
      Playlist playlist;
      String playlistId;
      Resources resources;
      int fileResId;
      int titlesResId;
      int descriptionsResId;
      int trackTypesResId;
      boolean saveAfterExpanding;
      String[] sourceFiles;
      String[] sourceTitles;
      String[] sourceDescriptions;
      String[] sourceTrackTypes;
      Playlist.PlaylistBuilder builder;
      Playlist loadedPlaylist;

      if (intent != null) {
        final String action = intent.getAction();
        if (ACTION_LOAD_.equals(action)) {
          setStatus(PlaylistStatus.LOADING);
          filename = intent.getStringExtra(EXTRA_FILENAME_);
          // The fallback is 86,400,000 ms (24 hours). createLoadIntent always supplies 0 instead.
          maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS_, 24L * 3600L * 1000L);
          if (filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(filename, null);
          }
          else {
            playlist = loadPlaylist(filename, maxAgeMillisecs);
            // Cancellation is tested first. loadPlaylist returns null without changing the status
            // on cancel, so without this test a cancelled load would go out as NOT_LOADED with
            // status LOADING.
            if (cancelled /* Cancelled loading or expanding */
              || (loader != null && loader.isCancelled())
              || (expander != null && expander.isCancelled())) {
              setStatus(PlaylistStatus.CANCELLED_LOADING);
              broadcastError(filename, null);
            }
            // Playlist wasn't loaded - either file didn't exist or was too old
            else if (playlist == null) {
              // The status sent here is STALE, NOT_FOUND or ERROR_LOADING.
              Intent broadcast = new Intent();
              broadcast.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED_);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              broadcast.putExtra(EXTRA_STATUS_, status.name());
              broadcast.putExtra(EXTRA_FILENAME_, filename);
              broadcastManager.sendBroadcast(broadcast);            
            }
            else if (playlist != null) {
              Intent broadcast = new Intent();
              broadcast.setAction(ACTION_BROADCAST_PLAYLIST_LOADED_);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              // The static playlist is stored before the broadcast, so a receiver calling
              // getLoadedPlaylist sees the new playlist.
              Audio449491_PlaylistManager.loadedPlaylist = playlist;
              broadcast.putExtra(EXTRA_FILENAME_, filename);
              broadcast.putExtra(EXTRA_PLAYLIST_ID_, playlist.id);
              broadcastManager.sendBroadcast(broadcast);
            }
          }
        } else if (ACTION_EXPAND_.equals(action)) {
          // Rebuilds the loaded playlist with its same metadata plus tracks read from four
          // string-array resources named by id in the extras.
          setStatus(PlaylistStatus.EXPANDING);
          loadedPlaylist = Audio449491_PlaylistManager.getLoadedPlaylist();
          if (loadedPlaylist != null) {
            playlistId = loadedPlaylist.id;
            fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID_, 0);
            titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID_, 0);
            descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID_, 0);
            trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID_, 0);
            filename = intent.getStringExtra(EXTRA_FILENAME_);
            // A save is made only if the flag is set and the filename is not empty. A null
            // filename passes this check, and savePlaylist then rejects it with ERROR_SAVING.
            saveAfterExpanding = !"".equals(filename)
              && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING_, false);
            playlist = null;  
            // The cancel flag is checked only here, before the build. A cancel that arrives during
            // the build is seen through expander.isCancelled below.
            if (cancelled) {
              setStatus(PlaylistStatus.CANCELLED_EXPANDING);
              broadcastError(null, loadedPlaylist.id);
              return;
            }
            else if (loadedPlaylist != null) {
              resources = getResources();
              if (resources != null) {
                // The builder takes the id and title, and the remaining metadata is copied over
                // below, so the expanded playlist keeps the loaded playlist's identity.
                expander = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.title);
                if (expander != null) {
                  sourceFiles = resources.getStringArray(fileResId);
                  sourceTitles = resources.getStringArray(titlesResId);
                  sourceDescriptions = resources.getStringArray(descriptionsResId);
                  sourceTrackTypes = resources.getStringArray(trackTypesResId);
                  builder = expander;
                  builder.description = loadedPlaylist.description;
                  builder.category = loadedPlaylist.category;
                  builder.author = loadedPlaylist.author;
                  builder.version = loadedPlaylist.version;
                  builder.ownerClassName = loadedPlaylist.ownerClassName;
                  // The four arrays go to addTracks as parallel lists.
                  playlist = builder
                   .addTracks(sourceFiles, sourceTitles, sourceDescriptions, sourceTrackTypes)
                   .build();
                }
              }
            }
            // A cancelled build is reported as CANCELLED_EXPANDING even if build returned a
            // playlist.
            if (expander != null && expander.isCancelled()) {
              setStatus(PlaylistStatus.CANCELLED_EXPANDING);
              broadcastError(null, playlistId);
            }
            else if (playlist != null) {
              setStatus(PlaylistStatus.EXPANDED);
              AudioService.onPlaylistExpanded(playlist);
              if (playlist != null) {
                Intent broadcast = new Intent();
                broadcast.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED_);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // The expanded playlist replaces the loaded one, so a later SAVE writes the
                // expanded version.
                Audio449491_PlaylistManager.loadedPlaylist = playlist;
                broadcast.putExtra(EXTRA_PLAYLIST_ID_, playlist.id);
                broadcastManager.sendBroadcast(broadcast);
              }
              // The save runs on the same worker thread after the EXPANDED broadcast, so the
              // status moves EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
              if (saveAfterExpanding) {
                savePlaylist(playlist, filename);
              }
            }
            else {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, playlistId);
            }
          }
          else {
            // With nothing loaded, the error broadcast carries neither a filename nor a playlist
            // id.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
          }
        }
        else if (Audio449491_PlaylistManager.ACTION_SAVE_.equals(action)) {
          // Saves whatever the static field holds. savePlaylist sets SAVING again itself, and a
          // null playlist ends in ERROR_SAVING.
          setStatus(PlaylistStatus.SAVING);
          savePlaylist(Audio449491_PlaylistManager.getLoadedPlaylist(), intent
           .getStringExtra(Audio449491_PlaylistManager.EXTRA_FILENAME_));
        }
        else if (Audio449491_PlaylistManager.ACTION_CANCEL_.equals(action)) {
        	// Cancelling is handled in onStartCommand
        }
      }
    }
    
    /**
     * Runs on the main thread before super queues the intent, so a cancel takes effect while an
     * earlier intent is still being handled. The cancel intent itself is still queued and reaches
     * onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
  	  if (intent != null && Audio449491_PlaylistManager.ACTION_CANCEL_.equals(intent.getAction())) {
  		cancelled = true;
  		if (loader != null) {
  		  loader.state = Playlist.PlaylistLoader.State.CANCELLED;
  		}
  		if (expander != null) {
  		  expander.cancel();
  		}
  		stopSelf();
  	  }
      return super.onStartCommand(intent, flags, startId);
    }
}
