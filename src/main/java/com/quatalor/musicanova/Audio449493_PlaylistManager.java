/*
 * An IntentService that runs playlist load, expand and save requests one at a time on its worker
 * thread and reports each outcome through local broadcasts. Every status change is also committed
 * to a private shared-preferences file, so the static helpers readStatus, isLoading, isSaving and
 * isExpanding can query it from other components. A load reads a file through
 * Playlist.PlaylistLoader, rejects it as stale by age, and publishes it as the static current
 * playlist. An expand builds a new playlist from resource string arrays on top of the current one
 * and may then save it. Cancel requests are caught in onStartCommand on the main thread, so they
 * can flag the loader, the builder and the cancelled field while a job is still running on the
 * worker thread.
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

public class Audio449493_PlaylistManager
        extends IntentService {

    // Prefix of the intent actions handled and sent by this class
    private static final String ACTION_PREFIX = "com.quatalor.musicanova.Audio449493.PlaylistManager.";

	// Shared preferences file name
	private static final String PREFS_FILE_NAME = "com.quatalor.musicanova.Audio449493.PlaylistManager";

	// Intent actions
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	/**
	 * This action is intercepted in onStartCommand, and by the time it reaches onHandleIntent
	 * there is nothing left to do.
	 */
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// Intent extras
	private static final String EXTRA_FILENAME = "com.quatalor.musicanova.PlaylistManager.extra.FILENAME";
	/**
	 * A value of zero or less turns off the staleness check in loadPlaylist.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.quatalor.musicanova.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.quatalor.musicanova.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.quatalor.musicanova.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.quatalor.musicanova.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.quatalor.musicanova.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.quatalor.musicanova.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.quatalor.musicanova.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.quatalor.musicanova.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// The current playlist, shared with the other components
    private static Playlist currentPlaylist;

	/**
	 * Assigned in onCreate, which runs before any intent is handled.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because setStatus writes it on the worker thread while onDestroy reads it on the
	 * main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Replaced by every load and save, so it always refers to the most recent job; the main thread
	 * cancels that job by setting its state.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Set only by an expand and kept afterwards, so a later load also sees a builder that an
	 * earlier expand left cancelled.
	 */
	private volatile Playlist.PlaylistBuilder expander;

	/**
	 * Set only by a cancel intent, and no shown code clears it, so any later loads on this
	 * instance report cancellation and any later expands stop early.
	 */
	private volatile boolean cancelled;

	/**
	 * Constructor
	 */
	public Audio449493_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio449493_PlaylistManager");
	}

	/**
	 * Create an intent to load a playlist
	 */
	static Intent createLoadIntent(Context context, String playlistFileName) {
		Intent intent = new Intent(
				ACTION_LOAD, null,
				context, Audio449493_PlaylistManager.class);
		intent.putExtra(
				EXTRA_FILENAME,
				playlistFileName);
		// A max age of 0 disables the staleness check, so a load started from this intent accepts
		// the file whatever its age.
		intent.putExtra(
				EXTRA_MAX_AGE_MILLISECS,
				(long)0);

		return intent;
	}

	/**
	 * Load a playlist
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		// Stays null on cancel, failure, staleness or an exception, and the caller reads the
		// status field to tell these cases apart.
		Playlist playlist = null;

		// Stored in the field so that onStartCommand and onDestroy can cancel this load.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {

			try {
				// Taken before loading, so the time the load itself takes does not add to the
				// file's age.
				long timeNow = System.currentTimeMillis();
				loader.load(
						this,
						fileName);
				// A cancelled load leaves the status at LOADING, and onHandleIntent then turns it
				// into CANCELLED_LOADING.
				if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				if (loader.isCancelled()
						|| loader.isFailed()) {
				    // The load was cancelled or failed
				    return playlist;
				}

				// For example, with maxAge 86,400,000 and a timestamp 90,000,000 ms before
				// timeNow, the age exceeds maxAge and the status becomes STALE without the
				// playlist being read. A timestamp later than timeNow gives a negative age, which
				// is also treated as stale.
				long ageOfFile = timeNow - loader.timestamp;
				if (maxAge > 0
						&& (ageOfFile < 0
						|| ageOfFile > maxAge)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told about the playlist before onHandleIntent stores it as
					// the current playlist and broadcasts it.
					AudioService.onPlaylistLoaded(playlist);
				}
			}
			catch (FileNotFoundException e) {
				// This catch must stay before the IOException one, because FileNotFoundException
				// is a subclass of IOException and Java rejects a catch that can never be reached.
				setStatus(PlaylistStatus.NOT_FOUND);

			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Read the playlist status from the preferences
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Returns UNKNOWN when no status has been stored yet; a stored name that is not a
		// PlaylistStatus constant makes valueOf throw IllegalArgumentException.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = 
			context.getSharedPreferences(
					PREFS_FILE_NAME,
					Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(
						prefs.getString(
								"STATUS",
								PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	/**
	 * Get the intent action prefix
	 */
	public static String getActionPrefix() {
		// Every broadcast this service sends uses this prefix followed by a "broadcast." name.
		return ACTION_PREFIX;
	}


	/**
	 * Store the current playlist
	 */
	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}

	/**
	 * Save the playlist to disk
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		// The error broadcast carries whatever filename was given, so it may be null.
		if (playlist == null
				|| filename == null
				|| "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Replaces the loader field, although onDestroy leaves a job alone while the status is
		// SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(
	        			this,
	        			filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				// PLAYLIST_SAVED is sent only after the status is SAVED, so a receiver that calls
				// isSaving gets false.
				intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Set the playlist manager status
	 * (This also updates the status in the Preferences)
	 */
	private void setStatus(PlaylistStatus status) {
		// commit writes synchronously, so when this returns, readStatus in other components
		// already sees the new value.
		this.status = status;
	
		SharedPreferences prefs = 
			getSharedPreferences(
				PREFS_FILE_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Broadcast an error with the current status
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status field is included here, so every caller calls setStatus first so that the
		// error reason is current.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Get the current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Check if the PlaylistManager is in the expanding state
	 */
	static boolean isExpanding(ContextWrapper context) {
		// This reads the persisted value rather than the instance field, so it works without a
		// running service.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Check if the PlaylistManager is in a loading or expanding state
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here and as saving in isSaving, so an expand in progress
		// makes both helpers return true.
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Check if the PlaylistManager is in a saving or expanding state
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// An in-progress save is left to finish; any other active loader job is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null
					&& (loader.isLoading()
					|| loader.isSaving())) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		if (expander != null
				&& (expander.isStarted()
				|| expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			// The cancel is handled here because onHandleIntent would only see it after the
			// running job has finished.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				this.cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}

		// The cancel intent still goes into the queue and reaches onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {

			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// Do the load on the work thread
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(
						EXTRA_FILENAME);
				// When the extra is missing, the default is 24 × 60 × 60 × 1000 = 86,400,000 ms;
				// createLoadIntent overrides this with 0.
				final long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						(long)(24/*hours*/ * 60/*minutes*/ * 60/*seconds*/ * 1000/*milliseconds*/));

				if (fileName == null
						|| "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}

				Playlist playlist = loadPlaylist(fileName, maxAgeMillis);

				// Cancellation is checked before the result, so a cancel wins even when a playlist
				// was returned.
				if (cancelled
				        || ((loader != null && loader.isCancelled())
		                || (expander != null && expander.isCancelled()))) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
				} else if (playlist != null) {
					// Notify listeners that the playlist is ready
					if (playlist != null) {
						Intent outgoingIntent = new Intent();
						outgoingIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
						outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// The playlist is stored before the broadcast goes out, so receivers that
						// call getCurrentPlaylist already see it.
						currentPlaylist = playlist;

						outgoingIntent.putExtra(EXTRA_FILENAME, fileName);
						outgoingIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

						broadcastManager.sendBroadcast(outgoingIntent);
					}

				} else {
					// The status carries the reason for the failure: STALE, NOT_FOUND or
					// ERROR_LOADING.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status field at this point holds STALE, NOT_FOUND or ERROR_LOADING, as
					// set by loadPlaylist.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}

			else if (ACTION_EXPAND.equals(action)) {
                // This keeps a single reference for the rest of the expand, even if another thread
                // replaces the static field.
                Playlist sharedPlaylist = currentPlaylist;
                Playlist newPlaylist;

                boolean save;

				setStatus(PlaylistStatus.EXPANDING);

				// Without a current playlist there is nothing to expand, so the error broadcast
				// carries no filename and no playlist ID.
				if (sharedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String playlistId = sharedPlaylist.id;

					// Get the resource IDs
					final int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID,
					        0);
			         final String fileName = intent.getStringExtra(
			                        EXTRA_FILENAME);
			        // A null filename passes this test, and savePlaylist then rejects it with
			        // ERROR_SAVING.
			        save = !"".equals(fileName)
						        && intent.getBooleanExtra(
                                        EXTRA_SAVE_AFTER_EXPANDING,
                                        false);

					// This catches a cancel that arrived before the expand started.
					if (cancelled) {
					    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					    broadcastError(null, playlistId);
					    newPlaylist = null;
					    return;
			        } else {
                        // Get some resources and create the playlist builder
                        newPlaylist = null;
                        if (sharedPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // Kept in the field so that a cancel from the main thread can
                                // reach the builder while addTracks and build are running.
                                this.expander = new Playlist.PlaylistBuilder(sharedPlaylist.id, sharedPlaylist.title);
                                if (expander != null) {
                                    final String[] files = resources.getStringArray(filesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                                    final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                    // Build the new playlist
                                    expander.createdAt = sharedPlaylist.createdAt;
                                    // The new playlist carries over the shared playlist's
                                    // metadata, and only the tracks come from the resource arrays.
                                    expander.author = sharedPlaylist.author;
                                    expander.description = sharedPlaylist.description;
									expander.version = sharedPlaylist.version;
                                    expander.ownerClassName = sharedPlaylist.ownerClassName;
                                    newPlaylist = expander.addTracks(
                                            files,
                                            titles,
                                            descriptions,
                                            trackTypes).build();
                                }
                            }
                        }
			        }

			        // A cancelled builder takes priority over any playlist it may have produced.
			        if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService is notified before currentPlaylist is replaced and the
						// broadcast is sent.
						AudioService.onPlaylistExpanded(newPlaylist);

						// Notify listeners that the playlist is expanded
						if (newPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = newPlaylist;

							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

							broadcastManager.sendBroadcast(broadcastIntent);
						}

						// When saving is requested, the status moves from EXPANDED to SAVING and
						// then to SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(newPlaylist, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}

			else if (ACTION_SAVE.equals(action)) {
                final String fileName = intent.getStringExtra(
                        EXTRA_FILENAME);

                setStatus(PlaylistStatus.SAVING);
				// If there is no current playlist or no filename, savePlaylist replaces SAVING
				// with ERROR_SAVING right away.
				savePlaylist(currentPlaylist, fileName);
			}

			else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand
			}
		}
	}
}
