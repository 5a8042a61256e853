/*
 * Runs playlist load, expand and save requests on an IntentService worker thread, one request at a
 * time, and reports each outcome as a local broadcast whose action is built from
 * getActionPrefix(). Each step records a PlaylistStatus both in the status field and in private
 * shared preferences, so readStatus and the isLoading, isExpanding and isSaving helpers can be
 * queried without binding to the service. The playlist most recently loaded or expanded is kept in
 * a static field, and EXPAND and SAVE both start from it, so one must be loaded or set with
 * setCurrentPlaylist first. A CANCEL intent is handled in onStartCommand rather than queued, and
 * it flags the running loader or builder.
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

public class Audio449495_PlaylistManager extends IntentService {
	
	/**
	 * Static so it outlives a service instance, which IntentService stops once its queue is empty;
	 * it is replaced after each successful load or expand.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker; each load or save replaces it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private LocalBroadcastManager broadcastManager;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set by a CANCEL intent and checked after a load and before an expand starts.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status written by setStatus; the broadcasts take their STATUS
	 * extra from here.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public static String getActionPrefix() {
		return "com.quatalor.musicanova.Audio449495.PlaylistManager.";
	}
	
	/**
	 * A maximum age of 0 makes loadPlaylist accept a file of any age; without that extra,
	 * onHandleIntent would apply its default of 86400000 ms.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(getActionPrefix() + "action.LOAD",
			null,
			context, 
			Audio449495_PlaylistManager.class);
		i.putExtra("com.quatalor.musicanova.PlaylistManager.extra.FILENAME", filename);
		i.putExtra("com.quatalor.musicanova.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		
		return i;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	} 

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus current = readStatus(context);
		// EXPANDING counts as both loading and saving, so during an expand isLoading and isSaving
		// both return true.
		return ((current == PlaylistStatus.LOADING)
			|| (current == PlaylistStatus.EXPANDING));
	}

	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus current = readStatus(context);
		return ((current == PlaylistStatus.SAVING)
			|| (current == PlaylistStatus.EXPANDING));
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The preference file name is the action prefix without its trailing dot; setStatus writes
		// the same file, so both must keep this name.
		SharedPreferences prefs = 
			context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1),
				Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(
			getActionPrefix().substring(0, getActionPrefix().length() - 1),
			Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so the status is stored before any following
				// broadcast and a receiver calling readStatus sees it.
				editor.commit();
			}
		}
	}

	private void broadcastError(final String filename, final String playlistId) {
		Intent i = new Intent();
		i.setAction(getActionPrefix() + "broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status set just before, such as ERROR_SAVING or CANCELLED_EXPANDING, so a
		// single ERROR action covers every failure.
		i.putExtra("com.quatalor.musicanova.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			i.putExtra("com.quatalor.musicanova.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			i.putExtra("com.quatalor.musicanova.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(i);
	}
	
	private void savePlaylist(Playlist playlist, final String filename) {
		// No playlist or a null or empty filename fails at once with ERROR_SAVING and an ERROR
		// broadcast whose filename may be null.
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
			return;
			
		try {
			// The loader is stored in the field before saving so onStartCommand and onDestroy can
			// reach it; SAVED and PLAYLIST_SAVED follow only when save returns without an
			// IOException.
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);

			// broadcast result
			Intent i = new Intent();
			i.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra("com.quatalor.musicanova.PlaylistManager.extra.FILENAME", filename);
			broadcastManager.sendBroadcast(i);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Returns null when the read is cancelled or fails, or when the file is stale or missing. The
	 * status set here tells which case occurred. On cancel the status is left as the caller set
	 * it.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) { 
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader == null)
			return playlist;;
		
		try {
			// Taken before the load, so the file's age is measured from when the request started.
			final long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
			if (loader.isCancelled() || loader.isFailed())
				return playlist;
			
			final long delta = now - loader.timestamp;
			// A maxAgeMillis of 0 or less skips the age test. Otherwise, with a limit of 86400000
			// and a timestamp 90000000 ms before now, delta exceeds the limit and the status
			// becomes STALE; a timestamp later than now gives a negative delta and is also STALE.
			if ((maxAgeMillis <= 0) || ((delta >= 0) && (delta <= maxAgeMillis))) {
				playlist = loader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told here, before onHandleIntent sends PLAYLIST_LOADED.
				AudioService.onPlaylistLoaded(playlist);
			} else {
				setStatus(PlaylistStatus.STALE);
			}
		} catch (FileNotFoundException e) {
			// A missing file is reported as NOT_FOUND rather than as a loading error; this catch
			// must stay ahead of the IOException one.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	
	public Audio449495_PlaylistManager() {
		super(Audio449495_PlaylistManager.class.getSimpleName());
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast in the class goes through this manager, so it must be set before any
		// intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
	
		if (intent == null)
			return;
			
		final String action = intent.getAction();
		if ((getActionPrefix() + "action.LOAD").equals(action)) {
			
			// Written before the filename is checked, so isLoading is true for the whole request.
			setStatus(PlaylistStatus.LOADING);
			
			final String filename = intent.getStringExtra("com.quatalor.musicanova.PlaylistManager.extra.FILENAME"); 
			final long maxAgeMillis = intent.getLongExtra("com.quatalor.musicanova.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L); 
			if ((filename == null) || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			// load playlist, then broadcast result
			final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// Checked after loading and wins even when a playlist was read: the status becomes
			// CANCELLED_LOADING and an ERROR broadcast is sent instead of PLAYLIST_LOADED.
			if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist == null) {
				Intent i = new Intent();
				i.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				// The reason left by loadPlaylist, such as STALE, NOT_FOUND or ERROR_LOADING.
				i.putExtra("com.quatalor.musicanova.PlaylistManager.extra.STATUS", status.name());
				i.putExtra("com.quatalor.musicanova.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(i);
			} else if (playlist != null) {
				Intent i = new Intent();
				i.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				// The playlist becomes current before the broadcast, so receivers calling
				// getCurrentPlaylist see it.
				setCurrentPlaylist(playlist);
				i.putExtra("com.quatalor.musicanova.PlaylistManager.extra.FILENAME", filename);
				i.putExtra("com.quatalor.musicanova.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
				broadcastManager.sendBroadcast(i);
			}
		} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
			
			setStatus(PlaylistStatus.EXPANDING); 
			
			final Playlist sourcePlaylist = getCurrentPlaylist();
			if (sourcePlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String sourcePlaylistId = sourcePlaylist.id;
			
			Playlist expandedPlaylist = null;
			// All four ids default to 0; each must name a string-array resource, since
			// Resources.getStringArray throws NotFoundException for an unknown id.
			final int videoDataResId = intent.getIntExtra("com.quatalor.musicanova.PlaylistManager.extra.FILES_RES_ID", 0);
			final int titlesResId = intent.getIntExtra("com.quatalor.musicanova.PlaylistManager.extra.TITLES_RES_ID", 0);
			final int descriptionsResId = intent.getIntExtra("com.quatalor.musicanova.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			final int trackTypesResId = intent.getIntExtra("com.quatalor.musicanova.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String filename = intent.getStringExtra("com.quatalor.musicanova.PlaylistManager.extra.FILENAME"); 
			// A missing filename is null and passes this test; savePlaylist then reports
			// ERROR_SAVING for it.
			final boolean saveAfterExpanding = (!"".equals(filename)
				&& intent.getBooleanExtra("com.quatalor.musicanova.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
			
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sourcePlaylist.id);
				expandedPlaylist = null;
				return;
			} else {
				if (sourcePlaylist != null) {
					final Resources resources = getResources();
					if (resources != null) {
						// Stored in the field before the tracks are added so a CANCEL can reach it
						// mid-build; the source description, cover, author, language and owner
						// class are copied onto it.
						expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
						if (expander != null) {
							final String[] videoData = resources.getStringArray(videoDataResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypesAsIds = resources.getStringArray(trackTypesResId);
							expander.description = sourcePlaylist.description;
							expander.coverUrl = sourcePlaylist.coverUrl;
							expander.author = sourcePlaylist.author;
							expander.language = sourcePlaylist.language;
							expander.ownerClassName = sourcePlaylist.ownerClassName;
							expandedPlaylist = expander.addTracks(videoData, titles, descriptions, trackTypesAsIds).build();
						}
					}
				}
			}
		
			// A cancel arriving during addTracks or build is detected here through the builder,
			// not through the cancelled flag.
			if ((expander != null) && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sourcePlaylistId);
			} else if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// Order: status EXPANDED, AudioService notified, current playlist replaced, then
				// the PLAYLIST_EXPANDED broadcast.
				AudioService.onPlaylistExpanded(expandedPlaylist);
				if (expandedPlaylist != null) {
					Intent i = new Intent();
					i.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					setCurrentPlaylist(expandedPlaylist);
					i.putExtra("com.quatalor.musicanova.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
					broadcastManager.sendBroadcast(i);
				}
				if (saveAfterExpanding) {
					// Saving moves the status to SAVING and then SAVED or ERROR_SAVING, so
					// EXPANDED is not the final status when this runs.
					savePlaylist(expandedPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, sourcePlaylistId);
			}
		} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra("com.quatalor.musicanova.PlaylistManager.extra.FILENAME");
			// SAVE writes the current static playlist; the intent supplies only the filename.
			final Playlist playlistToSave = getCurrentPlaylist();
			savePlaylist(playlistToSave, filename);
		} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
			// effect while onHandleIntent is still busy with an earlier request.
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		// The CANCEL intent is still passed on and queued; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// A loader that is loading or saving is marked cancelled, except while the status is
		// SAVING, when it is left alone.
		if ((status != PlaylistStatus.SAVING) && (loader != null)
				&& (loader.isLoading() || loader.isSaving()))
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		if ((expander != null) && (expander.isStarted() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}
}
