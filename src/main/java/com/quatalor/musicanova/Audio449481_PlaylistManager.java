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

/**
 * An {@link IntentService} that loads a {@link Playlist} from a file, expands it with the tracks read from
 * string-array resources and saves it to a file.
 * The status of the operation (see {@link PlaylistStatus}) is kept in the app's private preferences area,
 * and the results are sent as local broadcasts.
 */
public class Audio449481_PlaylistManager extends IntentService {

  /**
   * Written by onStartCommand on the main thread while onHandleIntent runs on the worker thread,
   * hence volatile.
   */
  private volatile Playlist.PlaylistLoader worker;
  private volatile Playlist.PlaylistBuilder expander;
  private volatile boolean cancelled;
  private volatile PlaylistStatus status;
  private LocalBroadcastManager broadcastManager;
  /**
   * Static, so it outlives each service instance. LOAD and EXPAND replace it; EXPAND and SAVE read
   * it.
   */
  private static Playlist sharedPlaylist;
  
  static final String PREFS_NAME = "com.quatalor.musicanova.Audio449481.PlaylistManager";

  private static final String ACTION_PREFIX = "com.quatalor.musicanova.Audio449481.PlaylistManager.";

  /**
   * Broadcast action: A broadcast is emitted when a playlist has been loaded
   * from solid storage.
   */
  public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

  /**
   * Broadcast action: A broadcast is emitted when a playlist could not be loaded.
   */
  public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

  /**
   * Broadcast action: A broadcast is emitted when a playlist has been saved
   * to disk.
   */
  public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

  /**
   * Broadcast action: A broadcast is emitted when a playlist has been expanded.
   */
  public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

  /**
   * Broadcast action: A broadcast is emitted when a playlist operation had an error.
   */
  public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

  /**
   * Action: Loads a playlist from solid storage.
   */
  private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

  /**
   * Action: Expands the playlist and, if requested, saves it to disk.
   */
  private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

  /**
   * Action: Saves a playlist to disk.
   */
  private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

  /**
   * Action: Cancels the playlist load and expansion operation.
   */
  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

  /**
   * Extra keys use this prefix, not ACTION_PREFIX. Senders and receivers must build keys from
   * these constants to match.
   */
  private static final String EXTRA_PREFIX = "com.quatalor.musicanova.PlaylistManager.";

  /**
   * Extra: The name of the file from/to which a playlist should be read/written
   */
  private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

  /**
   * Extra: The resource id of a string array holding the track files.
   */
  private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";

  /**
   * Extra: The resource id of a string array holding the track titles.
   */
  private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";

  /**
   * Extra: The resource id of a string array holding the track descriptions.
   */
  private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

  /**
   * Extra: The resource id of a string array holding the track types.
   */
  private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

  /**
   * Extra: Whether to save a playlist after it has been expanded.
   */
  private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

  /**
   * Extra: The unique identifier of a playlist.
   */
  private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

  /**
   * Extra: The max age of a playlist, in millisecs, after which it is considered stale
   */
  private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

  /**
   * Extra: The status of the playlist manager, a value from PlaylistStatus
   */
  private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
  
  /**
   * Holds PlaylistStatus.name(), which readStatus turns back with valueOf.
   */
  private static final String PREF_STATUS = "STATUS";

  public Audio449481_PlaylistManager() {
    super("Audio449481_PlaylistManager");
    status = PlaylistStatus.UNKNOWN;
  }

  /*
   * Utility method to create the intent used to load a playlist
   */
  
  static Intent createLoadIntent(Context context, String filename) {
    Intent result = new Intent(Audio449481_PlaylistManager.ACTION_LOAD, null, context, Audio449481_PlaylistManager.class);
    result.putExtra(EXTRA_FILENAME, filename);
    // A max age of 0 turns the staleness check off. Without this extra, onHandleIntent applies a
    // one-day default.
    result.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
    return result;
  }
  
  /**
   * Returns null when the file is stale, missing, unreadable, cancelled or failed. A cancel writes
   * no status here, so LOADING remains.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist result = null;
    PlaylistStatus loadFailedStatus = PlaylistStatus.ERROR_LOADING;
    worker = new Playlist.PlaylistLoader();
    if(worker != null) {
      try {
        // Taken before load, so age counts from the request. For example, a max age of 86,400,000
        // and a timestamp 25 hours old give age 90,000,000, which is STALE.
        long now = System.currentTimeMillis();
        worker.load(this, filename);
        if (worker.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
        if(!worker.isCancelled() && !worker.isFailed()) {
          long age = now - worker.timestamp;
          // A negative age means a timestamp in the future, which is also treated as stale.
          if(maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
            setStatus(PlaylistStatus.STALE);
          } else {
            result = worker.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);  
            AudioService.onPlaylistLoaded(result);
          }
        }
      } catch (FileNotFoundException e) {
        loadFailedStatus = PlaylistStatus.NOT_FOUND;
        setStatus(loadFailedStatus);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(loadFailedStatus);
      }
    }
    return result;
  }
  
  /**
   * Static and backed by preferences, so callers without the service instance see the last status
   * any instance wrote. Returns UNKNOWN when nothing is stored.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if(prefs != null) {
      if(prefs.contains(PREF_STATUS)) {
        result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
      }
    }
    return result;
  }
  
  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }
  
  /*
   * Sets the shared playlist
   */
  static void setSharedPlaylist(Playlist playlist) {
    sharedPlaylist = playlist;
  }
  
  private void savePlaylist(Playlist playlist, String filename) {
    // A null or empty filename ends as ERROR_SAVING plus an error broadcast.
    if(playlist != null && filename != null && (!"".equals(filename))) {
      setStatus(PlaylistStatus.SAVING);
      worker = new Playlist.PlaylistLoader(playlist);
      if(worker != null) {
        try {
          worker.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(Audio449481_PlaylistManager.ACTION_PLAYLIST_SAVED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra(EXTRA_FILENAME, filename);
          broadcastManager.sendBroadcast(broadcastIntent);
        } catch (IOException e) {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
      }
    } else {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }
  
  /**
   * Both broadcastError and the preferences read status. commit() writes synchronously, so
   * readStatus sees the value once this returns.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if(prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if(editor != null) {
        editor.putString(PREF_STATUS, status.name());
        editor.commit();
      }
    }
  }
  
  /**
   * Sends the current status field, so callers set the status before calling this.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(Audio449481_PlaylistManager.ACTION_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    if(filename != null) {
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if(playlistId != null) {
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  static Playlist getSharedPlaylist() {
    return sharedPlaylist;
  }
  
  /**
   * These checks use the persisted status, not the status field of this instance.
   */
  static boolean isExpanding(ContextWrapper context) {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }
  
  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Must exist before onHandleIntent runs, since every broadcast goes through it.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A save in progress is left to finish. Only a load in progress is marked cancelled.
    if(status != PlaylistStatus.SAVING) {
      if(worker != null) {
        if(worker.isLoading() || worker.isSaving()) {
          worker.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
      }
    }
    if(expander != null) {
      if(expander.isStarted() || expander.isRunning()) {
        expander.cancel();
      }
    }
    super.onDestroy();
  }

  /**
   * Handles the loading, expansion or saving of a playlist.
   *
   * @param intent The intent that triggered the playlist operations.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if(intent != null) {
      String action = intent.getAction();
      if(ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // 24 * 60 * 60 * 1000 = 86,400,000 ms.
        final long millisecsInADay = 24 * 60 * 60 * 1000;
        long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, millisecsInADay);
        if(filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
          // A cancel from onStartCommand can arrive while the load runs, so every flag is checked
          // after it returns.
          if(!cancelled && (worker == null || !worker.isCancelled()) && (expander == null || !expander.isCancelled())) {
            if(loadedPlaylist != null) {
              if(loadedPlaylist != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(Audio449481_PlaylistManager.ACTION_PLAYLIST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Set before the broadcast so receivers can read it through getSharedPlaylist.
                sharedPlaylist = loadedPlaylist;
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                broadcastManager.sendBroadcast(broadcastIntent);
              }
            } else {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(Audio449481_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Status here is STALE, NOT_FOUND or ERROR_LOADING.
              broadcastIntent.putExtra(EXTRA_STATUS, status.name());
              broadcastIntent.putExtra(EXTRA_FILENAME, filename);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
          }  else {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
        }
      }
      else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);

        Playlist expandedPlaylist = null;
        // Local copy, so a concurrent setSharedPlaylist cannot change the playlist during
        // expansion.
        Playlist playlist = sharedPlaylist;

        if(playlist != null) {
          String playlistId = playlist.id;
          
          final String EMPTY_STRING = "";
          // Each id defaults to 0, which getStringArray rejects with Resources.NotFoundException,
          // so all four must be supplied.
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename passes this test. savePlaylist then reports ERROR_SAVING.
          boolean save = !EMPTY_STRING.equals(filename) &&
          intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

          // Covers a cancel that arrived before expansion started.
          if(cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          } else {
            if(playlist != null) {
              Resources resources = getResources();
              if(resources != null) {
                expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                if(expander != null) {
                  String[] files = resources.getStringArray(filesResId);
                  String[] titles = resources.getStringArray(titlesResId);
                  String[] descriptions = resources.getStringArray(descriptionsResId);
                  String[] types = resources.getStringArray(typesResId);
                  expander.description = playlist.description;
                  expander.category = playlist.category;
                  expander.source = playlist.source;
                  expander.createdAt = playlist.createdAt;
                  expander.ownerClassName = playlist.ownerClassName;
                  expandedPlaylist =
                    expander.addTracks(files,
                               titles,
                               descriptions,
                               types).build();
                }
              }
            }
          }

          if(expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }  else {
            if(expandedPlaylist != null) {
              setStatus(PlaylistStatus.EXPANDED);
              AudioService.onPlaylistExpanded(expandedPlaylist);
              if(expandedPlaylist != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(Audio449481_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Replaced before the broadcast and before any save, so SAVE and receivers use the
                // expanded playlist.
                sharedPlaylist = expandedPlaylist;
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                broadcastManager.sendBroadcast(broadcastIntent);
              }
              if(save) {
                // Runs after the EXPANDED broadcast, so status goes on to SAVING and then SAVED or
                // ERROR_SAVING.
                savePlaylist(expandedPlaylist, filename);
              }
            } else {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, playlistId);
            }
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(sharedPlaylist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // cancelling is handled in onStartCommand()
      }
    }
  }

  /**
   * Runs on the main thread as soon as an intent arrives. The cancel therefore takes effect while
   * an earlier intent is still being handled.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if(intent != null) {
      String action = intent.getAction();
      if(Audio449481_PlaylistManager.ACTION_CANCEL.equals(action)) {
        // Never reset for this instance. A later EXPAND reaching the same instance is reported as
        // CANCELLED_EXPANDING.
        cancelled = true;
        if(worker != null) {
          worker.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if(expander != null) {
          expander.cancel();
        }
        // this service is to die
        stopSelf();
      }
    }
    // The CANCEL intent is still queued and reaches onHandleIntent, where it does nothing.
    return super.onStartCommand(intent, flags, startId);
  }


}
