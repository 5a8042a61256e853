/*
 * Keeps a map of cached audio downloads for the current map file and runs the downloads, loads and
 * saves through separate services, which it talks to only by intents and local broadcasts.
 * download() and cancelDownload() start FileDownloader work, and FileDownloaderReceiver applies
 * the results to cacheMap. The loader, saver and updater receivers react to AudioCacheLoader,
 * AudioCacheSaver and AudioCacheUpdater results and re-announce them as AudioCache broadcasts. The
 * static caches registry holds maps by file name, so switchFile() can park one map and resume
 * another. activeDownloads and pendingDownloads keep the service in the foreground while downloads
 * run, and the last one to finish triggers a save when there are unsaved changes.
 */
package com.quatalor.musicanova;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.quatalor.musicanova.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheListener {
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Registry of maps by map file name, shared by every instance of the service. It stays null
	 * until the first putMap call, so getMap returns null before then.
	 */
	private static Map<String, AudioCacheMap> caches;
	/**
	 * Counts downloads that download() has queued. Every finished, cancelled or failed download
	 * counts it down, it is clamped at 0, and reaching 0 saves the current map and leaves the
	 * foreground.
	 */
	private int activeDownloads;
	/**
	 * URIs with a download in flight. The set is reset to null whenever it empties, so every
	 * reader checks for null first.
	 */
	private Set<String> pendingDownloads;

	/**
	 * Name of the map file whose save is running, or "" when none is. Saver broadcasts for any
	 * other name are ignored.
	 */
	private String savingFilename;
	/**
	 * hasUnsavedChanges compares lastActivityTime with lastSavedTime. On SAVED, lastSavedTime
	 * takes saveStartTime rather than the current time. Example: a save starts at 1000, a status
	 * change comes at 1500 and SAVED arrives at 2000; lastSavedTime becomes 1000, which is still
	 * below 1500, so the change stays unsaved.
	 */
	private long lastActivityTime, lastSavedTime, saveStartTime;
	/**
	 * Name passed to the running non-merge load, or "". startLoader uses it to skip a repeat
	 * request, and the loader receiver clears it.
	 */
	private String loadingFilename;
	/**
	 * A map file name to load once the running save ends. The saver receiver starts it, and
	 * startLoader clears it when it loads that name directly.
	 */
	private String queuedFilename;
	/**
	 * An empty value means no map file is current yet. In that case switchFile merges the existing
	 * map into the first file chosen instead of saving it.
	 */
	private String currentFilename = "";
	/**
	 * When non-null, it is told of each status change after the local broadcast has gone out.
	 */
	private StatusListener callback;
	/**
	 * Set in onCreate. Every broadcast and receiver registration goes through it, so none of them
	 * may run before onCreate.
	 */
	LocalBroadcastManager localBroadcastManager;

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * The map that all public queries and downloads work on. It is null after onDestroy, which is
	 * why most methods check it first.
	 */
	AudioCacheMap cacheMap;

	public AudioCacheService() {
		super();

		queuedFilename = "";
		// Reports the outcome of a map's file delete as DELETED, or as ERROR with a localized
		// message that names the path.
		mapListener = new AudioCacheMap.DeleteListener() {
			@Override
			// called when the map has tried to delete a file
			public final void onDeleted(String fromUri, String toPath, boolean result) {
				if(result) broadcastDeleted(fromUri, toPath);
				else broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
			}
		};
		// This map exists before onCreate, which keeps it unless it is null or
		// AudioCacheMap.EMPTY.
		cacheMap = new AudioCacheMap(mapListener);

		// The same callback is attached to whichever map is current, through onCreate,
		// setCurrentFile or the loader receiver, so it only runs after localBroadcastManager is
		// set.
		statusCallback = new StatusListener() {
			@Override
			public final void onStatusChanged(String filename, CacheState state) {
				// Stamping the time here is what makes hasUnsavedChanges true after any state
				// change, so saveCurrent has something to write.
				lastActivityTime = System.currentTimeMillis();

				Intent broadcast = new Intent();
		        broadcast.setAction("com.quatalor.musicanova.AudioCache.broadcast.STATUS_CHANGE");
		        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		        broadcast.putExtra("com.quatalor.musicanova.extra.STATUS", state.name());
		        broadcast.putExtra("com.quatalor.musicanova.extra.FILE", filename);
		        localBroadcastManager.sendBroadcast(broadcast);

				if(callback != null)
					callback.onStatusChanged(filename, state);
			}
		};
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binders get a ServiceBinder that wraps this instance, so bound clients call the public
		// methods directly.
		ServiceBinder<AudioCacheService> binder = new ServiceBinder<AudioCacheService>(this);
		return binder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks Android to call onRebind, rather than onBind, when clients bind
		// again.
		return true;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// Android O and later need the "audio_cache" channel for the notification built in
		// getNotificationBuilder to show. It is low importance, hidden on the lock screen, and has
		// no badge, lights or vibration.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);

			notificationManager.createNotificationChannel(notificationChannel);
		}

		// get the map for the service
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
			cacheMap = new AudioCacheMap(mapListener);
		// Attaching the callback makes the map's state changes produce STATUS_CHANGE broadcasts
		// and count as unsaved activity.
		cacheMap.statusCallback = statusCallback;

		// setup downloader receiver
		if(downloaderReceiver == null) {
			// Downloader results are registered once per instance, guarded by the null check
			// above, and unregistered in onDestroy.
			IntentFilter f = new IntentFilter("com.quatalor.musicanova.FileDownloader.broadcast.DOWNLOADED");
			f.addAction("com.quatalor.musicanova.FileDownloader.broadcast.DOWNLOADING");
			f.addAction("com.quatalor.musicanova.FileDownloader.broadcast.PROGRESS");
			f.addAction("com.quatalor.musicanova.FileDownloader.broadcast.CANCELLED");
			f.addAction("com.quatalor.musicanova.FileDownloader.broadcast.ERROR");
			f.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if(downloaderReceiver != null)
				localBroadcastManager.registerReceiver(downloaderReceiver, f);
		}

		// setup cache saver receiver
		if (saverReceiver == null) {
			IntentFilter f = new IntentFilter("com.quatalor.musicanova.AudioCacheSaver.broadcast.SAVED");
			f.addAction("com.quatalor.musicanova.AudioCacheSaver.broadcast.CANCELLED");
			f.addAction("com.quatalor.musicanova.AudioCacheSaver.broadcast.ERROR");
			f.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, f);
				// Starts with no save in progress, so the first saveCache call is not skipped.
				savingFilename = "";
			}
		}

		// setup cache loader receiver
		if (loaderReceiver == null) {
			// LOADED, FILE_NOT_FOUND, CANCELLED and ERROR from the loader. Each of them also
			// carries the MERGE_AND_DELETE flag that tells a prefetch apart from an ordinary load.
			IntentFilter f = new IntentFilter("com.quatalor.musicanova.AudioCacheLoader.broadcast.LOADED");
			f.addAction("com.quatalor.musicanova.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			f.addAction("com.quatalor.musicanova.AudioCacheLoader.broadcast.CANCELLED");
			f.addAction("com.quatalor.musicanova.AudioCacheLoader.broadcast.ERROR");
			f.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, f);
				// Starts with no load in progress, so startLoader accepts any non-empty name.
				loadingFilename = "";
			}
		}

		// setup updater receiver
		if(updaterReceiver == null) {
			// The updater reports on items written into a map file that is not current; see the
			// DOWNLOADED branch of FileDownloaderReceiver.
			IntentFilter f = new IntentFilter("com.quatalor.musicanova.AudioCacheUpdater.broadcast.SAVED");
			f.addAction("com.quatalor.musicanova.AudioCacheUpdater.broadcast.CANCELLED");
			f.addAction("com.quatalor.musicanova.AudioCacheUpdater.broadcast.ERROR");
			f.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if(updaterReceiver != null)
				localBroadcastManager.registerReceiver(updaterReceiver, f);
		}
	}

	/**
	 * filename must be non-null. A prefetch loads another map file with MERGE_AND_DELETE, so the
	 * loader receiver folds the current map into it, adopts the result, and deletes that file. It
	 * does not set loadingFilename, so it never blocks startLoader.
	 */
	public final void prefetch(String filename) {
		if(filename.length() > 0) {
			// skip files already known to be missing
			boolean notFound = false;
			if(filename.length() > 0) {
				SharedPreferences settings = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
				if(settings != null)
					notFound = settings.getBoolean("notfound_" + filename, false);
			}

			// The key read here is the one markNotFound writes. A file seen missing or already
			// merged is not requested again, and the current file is never prefetched.
			if(!notFound && !filename.equals(currentFilename)) {
				Intent iLoadCache = new Intent(this, AudioCacheLoader.class);
				iLoadCache.putExtra("com.quatalor.musicanova.extra.FILENAME", filename);
				iLoadCache.putExtra("com.quatalor.musicanova.extra.MERGE_AND_DELETE", true);
				startService(iLoadCache);
			}
		}
	}

	/**
	 * Starts a plain load of a map file; the LOADED broadcast then installs it through
	 * setCurrentFile. A null or empty name, or the name already being loaded, does nothing.
	 */
	final void startLoader(String filename) {
		// start the cache loader if we haven't already
		if(filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
			Intent iLoadCache = new Intent(this, AudioCacheLoader.class);
			iLoadCache.putExtra("com.quatalor.musicanova.extra.FILENAME", filename);
			// Set before the service starts, so a second call for the same name while the first is
			// running is ignored.
			loadingFilename = filename;
			startService(iLoadCache);

			// clear queued filename if it is the one being loaded:
			if(filename.equals(queuedFilename))
				queuedFilename = "";
		}
	}

	/**
	 * Returns null for a null or empty name, for a name never stored, and before any map has been
	 * stored at all.
	 */
	public static AudioCacheMap getMap(String filename) {
		if(filename != null && filename.length() > 0 && caches != null)
			return caches.get(filename);
		else return null;
	}

	/**
	 * A null map removes the entry; null or empty names are ignored.
	 */
	public static void putMap(String filename, AudioCacheMap map) {
		if(filename != null && filename.length() > 0) {
			// The registry is created lazily on the first store. ConcurrentHashMap rejects null
			// keys and values, which the checks here and the remove branch avoid.
			if(caches == null)
				caches = new ConcurrentHashMap<String, AudioCacheMap>();

			if(caches != null) {
				if(map != null)
					caches.put(filename, map);
				else caches.remove(filename);
			}
		}
	}

	/**
	 * Records in the "AudioCacheService" preferences that a map file should not be prefetched
	 * again. Null or empty names are ignored, and apply() writes asynchronously.
	 */
	private static void markNotFound(Context context, String filename) {
		// store this so we don't try loading it again
		if(filename != null && filename.length() > 0) {
			SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if(settings != null) {
				SharedPreferences.Editor prefs = settings.edit();
				if(prefs != null) {
					prefs.putBoolean("notfound_" + filename, true);
					prefs.apply();
				}
			}
		}
	}

	/**
	 * Receivers are unregistered before the final save, so this instance never sees the saver's
	 * reply to that save. The save also runs before cacheMap is cleared, because saveCurrent reads
	 * cacheMap.
	 */
	@Override
	public void onDestroy() {
		// stop receivers
		if(downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}

		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}

		if(updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Only writes when there has been activity since the last confirmed save. saveCache also
		// stores the map in caches, so it outlives this instance.
		saveCurrent();

		// stop the map from doing stuff
		if (cacheMap != null) {
			// remove the status callback so we don't call any of it while terminating
			cacheMap.statusCallback = null;

			// set the delete listener to null in case a delete callback comes while destroying
			cacheMap.deleteListener = null;
		}

		// From here on, the public methods that check cacheMap do nothing or return their empty
		// defaults.
		cacheMap = null;

		super.onDestroy();
	}

	/**
	 * Returns true when the URI is already pending, already cached with its file on disk, or newly
	 * queued. Returns false with no map, an empty URI, or when CachePolicy disallows caching. Only
	 * a queued download shows the notification and raises activeDownloads.
	 */
	public final boolean download(String fromUri, boolean overwriteTarget, boolean autoPlay, PendingIntent autoPlayIntent) {
		// A URI already in flight is reported as accepted without queuing it again, so one
		// download is never counted twice.
		if(isPending(fromUri)) {
			return true;
		}

		if(cacheMap != null && fromUri != null && fromUri.length() > 0 ) {
			// Skipped when overwriteTarget is set. If the map lists the URI but its file is gone,
			// control falls through and the file is downloaded again.
			if(!overwriteTarget && cacheMap.isInCache(fromUri)) {
				// already cached: only report it if the file still exists
				String toPath = cacheMap.getFilePath(fromUri);
				File f = new File(toPath);
				if(f.exists()) {
					cacheMap.setState(fromUri, CacheState.READY);

					Intent broadcast = new Intent();
			        broadcast.setAction("com.quatalor.musicanova.AudioCache.broadcast.ALREADY_IN_CACHE");
			        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			        broadcast.putExtra("com.quatalor.musicanova.extra.FROM_URI", fromUri);
			        broadcast.putExtra("com.quatalor.musicanova.extra.TO_PATH", toPath);
			        localBroadcastManager.sendBroadcast(broadcast);

					return true;
				}
			}

			// When CachePolicy disallows caching, the method returns false without touching the
			// notification or the counters.
			if(CachePolicy.isAllowed()) {
				// start notification
				Notification n = getNotificationBuilder().setContentText("").build();
				// Counted before the downloader starts. Each downloader or updater result for a
				// pending URI counts it back down.
				activeDownloads ++;
				// Called once per download, reusing the same notification id, so the service stays
				// in the foreground while any download runs.
				startForeground(R.id.audio_download_notification, n);

				cacheMap.setState(fromUri, CacheState.QUEUED);

				// we have to create this directory if it doesn't exist
				File cacheDir = new File(cacheMap.getDirectory());
				// mkdirs does nothing and returns false when the directory already exists, so
				// calling it every time is harmless.
				cacheDir.mkdirs();

				// The target path is created and recorded in the map first, and the intent reads
				// it back from the map so both agree.
				String toPath = cacheMap.createPath(fromUri);
				cacheMap.setPath(fromUri, toPath);

				Intent iDownloadFile = new Intent(this, FileDownloader.class);
				iDownloadFile.putExtra("com.quatalor.musicanova.extra.FROM_URI", fromUri);
				iDownloadFile.putExtra("com.quatalor.musicanova.extra.TO_PATH", cacheMap.getFilePath(fromUri));
				iDownloadFile.putExtra("com.quatalor.musicanova.extra.ACCEPT_HEADER", "audio/*");
				iDownloadFile.putExtra("com.quatalor.musicanova.extra.AUTOPLAY", autoPlay);
				// The receiver compares this tag with currentFilename to tell whether the result
				// still belongs to the current map, or must go to the map file it was started for.
				iDownloadFile.putExtra("com.quatalor.musicanova.extra.AUDIO_CACHE_FILENAME", currentFilename);
				iDownloadFile.putExtra("com.quatalor.musicanova.extra.TIMESTAMP", System.currentTimeMillis());

				if(autoPlayIntent != null)
					iDownloadFile.putExtra("com.quatalor.musicanova.extra.AUTOPLAY_INTENT", autoPlayIntent);

				// The downloader is always told not to overwrite. overwriteTarget only decides
				// whether the cache check above is skipped.
				iDownloadFile.putExtra("com.quatalor.musicanova.extra.OVERWRITE", false);

				ArrayList<String> unaccepted = new ArrayList<String>();
				unaccepted.add("text/html");
				iDownloadFile.putStringArrayListExtra("com.quatalor.musicanova.extra.UNACCEPTABLE_MIME_TYPES", unaccepted);
				startService(iDownloadFile);
				
				// Recorded after the downloader service is started. isPending then short-circuits
				// repeat calls for this URI until a result removes it.
				addPending(fromUri);
				
				return true;
			}
		}

		return false;
	}

	/**
	 * Queues a plain download that does not overwrite, does not autoplay, and carries no
	 * PendingIntent.
	 */
	public final boolean enqueueDownload(String downloadUri) {
		return download(downloadUri, false, false, null);
	}

	/**
	 * filename must be non-null. Asking for the current file returns at once. When no file is
	 * current, the existing map is merged into the new file's map; otherwise the current map is
	 * parked and saved under its own name first.
	 */
	public final void switchFile(String filename) {
		if (filename.length() > 0) {
			if (cacheMap != null) {
				// don't switch if we're already here:
				if (filename.equals(currentFilename)) return;

				// no current file yet: merge the current map into the new one
				if (currentFilename == null || currentFilename.length() <= 0) {
					setCurrentFile(filename, true);
					return;
				}

				// save the current map before switching; it gets this service's listeners back
				// when it is current again
				putMap(currentFilename, cacheMap);
				// Stored in caches and written to disk under the old name, so a later switch back
				// finds the same map object through getMap.
				saveCacheAs(currentFilename);
				// Detached so the parked map's later changes no longer broadcast or count as
				// activity. setCurrentFile reattaches both listeners if it becomes current again.
				cacheMap.statusCallback = null;
				cacheMap.deleteListener = null;
			}

			// No merge here, so items of the previous file stay with its parked map.
			setCurrentFile(filename, false);
		}
	}

	/**
	 * With no map stored for filename, a new map is registered under that name and a load is
	 * started; the loaded contents arrive later through the loader receiver. Either way, the map
	 * gets this service's listeners and, when merge is set, the previous map's items.
	 */
	private void setCurrentFile(String filename, boolean merge) {
		AudioCacheMap newCacheMap = getMap(filename);
		if (newCacheMap == null) {
			AudioCacheMap previousMap = cacheMap;
			// A fresh map, registered under filename before the load starts, so the LOADED
			// broadcast can find it through getMap.
			cacheMap = new AudioCacheMap(mapListener);
			cacheMap.statusCallback = statusCallback;
			if (merge && previousMap != null)
				cacheMap.mergeFrom(previousMap);
			putMap(filename, cacheMap);
			// The load runs asynchronously. Until LOADED arrives, the fresh map holds only the
			// items merged into it, or none at all.
			startLoader(filename);
		}
		else {
			newCacheMap.deleteListener = mapListener;
			newCacheMap.statusCallback = statusCallback;
			// The identity check keeps a map from being merged into itself when the stored map is
			// already current.
			if (merge && cacheMap != null && newCacheMap != cacheMap)
				newCacheMap.mergeFrom(cacheMap);
			cacheMap = newCacheMap;
		}

		// Set on both paths, so download tags and receiver checks use the new name from now on.
		currentFilename = filename;
	}

	/**
	 * Sends ERROR with an empty FILE, for failures that have no URI or message to report.
	 */
	final void broadcastError() {
	    Intent error = new Intent();
	    error.setAction("com.quatalor.musicanova.AudioCache.broadcast.ERROR");
	    error.addCategory(Intent.CATEGORY_DEFAULT);
	    error.putExtra("com.quatalor.musicanova.extra.FILE", "");
	    localBroadcastManager.sendBroadcast(error);
	}

	/**
	 * The second argument is sent as ERROR_MESSAGE, not as a path. Callers pass a localized
	 * message built from the path.
	 */
	final void broadcastErrorMessage(String fromUri, String toPath) {
	    Intent error = new Intent();
	    error.setAction("com.quatalor.musicanova.AudioCache.broadcast.ERROR");
	    error.addCategory(Intent.CATEGORY_DEFAULT);
	    error.putExtra("com.quatalor.musicanova.extra.ERROR_MESSAGE", toPath);
	    error.putExtra("com.quatalor.musicanova.extra.FILE", fromUri);
	    localBroadcastManager.sendBroadcast(error);
	}

	/**
	 * The value goes out as FILENAME. Callers pass the name of the map file that was loaded.
	 */
	final void broadcastLoaded(String fromUri) {
		Intent loaded = new Intent();
		loaded.setAction("com.quatalor.musicanova.AudioCache.broadcast.LOADED");
		loaded.addCategory(Intent.CATEGORY_DEFAULT);
		loaded.putExtra("com.quatalor.musicanova.extra.FILENAME", fromUri);
		localBroadcastManager.sendBroadcast(loaded);
	}

	final void broadcastCancelled(String fromUri) {
		Intent cancelled = new Intent();
		cancelled.setAction("com.quatalor.musicanova.AudioCache.broadcast.CANCELLED");
		cancelled.addCategory(Intent.CATEGORY_DEFAULT);
		cancelled.putExtra("com.quatalor.musicanova.extra.FILENAME", fromUri);
		localBroadcastManager.sendBroadcast(cancelled);
	}

	final void broadcastDownloaded(String fromUri, String toPath) {
		Intent downloaded = new Intent();
        downloaded.setAction("com.quatalor.musicanova.AudioCache.broadcast.DOWNLOADED");
        downloaded.addCategory(Intent.CATEGORY_DEFAULT);
        downloaded.putExtra("com.quatalor.musicanova.extra.FROM_URI", fromUri);
        downloaded.putExtra("com.quatalor.musicanova.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(downloaded);
	}

	final void broadcastDeleted(String fromUri, String toPath) {
		Intent deleted = new Intent();
        deleted.setAction("com.quatalor.musicanova.AudioCache.broadcast.DELETED");
        deleted.addCategory(Intent.CATEGORY_DEFAULT);
        deleted.putExtra("com.quatalor.musicanova.extra.FROM_URI", fromUri);
        deleted.putExtra("com.quatalor.musicanova.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(deleted);
	}

	/**
	 * Built once and reused. download() and the PROGRESS handler change the content text and
	 * progress of this one builder before each build.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if(notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}

		return notificationBuilder;
	}

	/**
	 * The set is created on first use, and ArraySet ignores a URI that is added twice.
	 */
	private void addPending(String fromUri) {
		if(pendingDownloads == null)
			pendingDownloads = new ArraySet<String>();

		pendingDownloads.add(fromUri);
	}

	/**
	 * False while the set is null, which is the state whenever nothing is in flight.
	 */
	final boolean isPending(String fromUri) {
		return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
	}

	public final void setItemFlag(String fromUri, boolean value) {
		if(cacheMap != null)
			cacheMap.setFlag(fromUri, value);
	}

	public final void setDownloadProgress(String fromUri, int value) {
		if(cacheMap != null)
			cacheMap.setProgress(fromUri, value);
	}

	/**
	 * Only sends a cancel request. The count and state change later, when the downloader's
	 * CANCELLED broadcast arrives.
	 */
	public final void cancelDownload(String fromUri) {
		if(cacheMap != null && fromUri != null && fromUri.length() > 0) {
			CacheItem.CacheState state = cacheMap.getState(fromUri);

			// URIs in any other state, or not in the map at all, have no download to cancel.
			if(state == CacheState.QUEUED || state == CacheState.DOWNLOADING) {
				Intent iCancelDownload = new Intent("com.quatalor.musicanova.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				iCancelDownload.putExtra("com.quatalor.musicanova.extra.FROM_URI", fromUri);
				iCancelDownload.putExtra("com.quatalor.musicanova.extra.TIMESTAMP", System.currentTimeMillis());
				iCancelDownload.putExtra("com.quatalor.musicanova.extra.AUDIO_CACHE_FILENAME", currentFilename);
				startService(iCancelDownload);
			}
		}
	}

	// receives the file downloader broadcasts
	public class FileDownloaderReceiver extends BroadcastReceiver {
		public FileDownloaderReceiver() {}

		@Override  
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String autoPlayCurrentFilename = intent.getStringExtra("com.quatalor.musicanova.extra.AUDIO_CACHE_FILENAME");
			// Downloads are tagged with currentFilename when they start; one started before any
			// file was current is in the current map, which took those items. If the service has
			// switched files since, events are applied only when the current map reports the URI
			// as downloaded.
			boolean isForCurrentMap = autoPlayCurrentFilename != null && (autoPlayCurrentFilename.equals(currentFilename) || autoPlayCurrentFilename.length() == 0);

			// A result tagged with another map file is still applied when the current map reports
			// the URI as downloaded.
			if("com.quatalor.musicanova.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.quatalor.musicanova.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 && (isForCurrentMap || cacheMap.isDownloaded(fromUri))) {
					String toPath = intent.getStringExtra("com.quatalor.musicanova.extra.TO_PATH");
					cacheMap.setState(fromUri, CacheState.DOWNLOADING);

					// Re-adding keeps a download counted as in flight even if it was not added by
					// this instance; the set ignores duplicates.
					addPending(fromUri);

					Intent broadcast = new Intent();
			        broadcast.setAction("com.quatalor.musicanova.AudioCache.broadcast.DOWNLOADING");
			        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			        broadcast.putExtra("com.quatalor.musicanova.extra.FROM_URI", fromUri);
			        broadcast.putExtra("com.quatalor.musicanova.extra.TO_PATH", toPath);
			        localBroadcastManager.sendBroadcast(broadcast);
				}
			}

			// This branch may run twice for one result: once on the current map, then through the
			// updater for the map file named in the tag.
			if("com.quatalor.musicanova.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.quatalor.musicanova.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0) {
					if (isForCurrentMap || cacheMap.isDownloaded(fromUri)) {
						String toPath = intent.getStringExtra("com.quatalor.musicanova.extra.TO_PATH");
						// The flag is set alongside the DOWNLOADED state, and deleteCached clears
						// it again.
						cacheMap.setFlag(fromUri, true);
						cacheMap.setState(fromUri, CacheState.DOWNLOADED);

						// The PendingIntent is fired only when AUTOPLAY was requested. If it has
						// been cancelled, the exception is swallowed and nothing is played.
						if (intent.getBooleanExtra("com.quatalor.musicanova.extra.AUTOPLAY", false)) {
							PendingIntent autoPlayIntent = (PendingIntent) intent.getParcelableExtra("com.quatalor.musicanova.extra.AUTOPLAY_INTENT");
							if (autoPlayIntent != null) {
								try {
									autoPlayIntent.send();
								} catch (PendingIntent.CanceledException e) {}
							}
						}

						// Decided before the URI leaves pendingDownloads, since isPending would be
						// false afterwards.
						boolean shouldDecrement = isForCurrentMap || isPending(fromUri);

						if (pendingDownloads != null) {
							// remove it now or else we won't see it as downloaded
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						// Sent after the pending entry is removed, so listeners that ask isPending
						// in response see the download as finished.
						broadcastDownloaded(fromUri, toPath);

						if (shouldDecrement) {
							activeDownloads--;

							// Clamped so extra results cannot push the count below zero. The map
							// is saved only if there were changes, then the notification is
							// removed.
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveCurrent();
								stopForeground(true);
							}
						}
					}

					// if the download is not for this map we need to handle it ourselves now
					if(!isForCurrentMap) {
						// The download belongs to a map file that is no longer current. The
						// updater writes the item into that file by name, and
						// AudioCacheUpdaterReceiver counts it down if it is still pending.
						String toPath = intent.getStringExtra("com.quatalor.musicanova.extra.TO_PATH");

						if (autoPlayCurrentFilename != null && autoPlayCurrentFilename.length() > 0 && fromUri != null && fromUri.length() > 0 && toPath != null && toPath.length() > 0) {
							// we must update the map to add this item explicitly (because now it's downloaded)
							Intent iSetItem = new Intent(getApplicationContext(), AudioCacheUpdater.class);
							// It is sent only with a non-empty tag, URI and path. An empty tag
							// counts as the current map, so it never reaches here.
							iSetItem.setAction("com.quatalor.musicanova.AudioCacheUpdater.action.SET_DOWNLOADED");

							// All the downloader's extras are copied, so the autoplay flag and
							// PendingIntent travel with the request. The extras below then
							// override the file name, key and path.
							if (intent != null) // copy extras
								iSetItem.putExtras(intent.getExtras());

							iSetItem.putExtra("com.quatalor.musicanova.extra.AUDIO_CACHE_FILENAME", autoPlayCurrentFilename);
							iSetItem.putExtra("com.quatalor.musicanova.extra.KEY", fromUri);
							iSetItem.putExtra("com.quatalor.musicanova.extra.PATH", toPath);
							ContextCompat.startForegroundService(AudioCacheService.this, iSetItem);
						}
					}
				}

				return;
			}

			// Progress goes only to the notification. The map gets no progress, and no status is
			// broadcast.
			if("com.quatalor.musicanova.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.quatalor.musicanova.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 && (isForCurrentMap || cacheMap.isDownloaded(fromUri))) {
					long progress = intent.getLongExtra("com.quatalor.musicanova.extra.PROGRESS_BYTES", 0);
					long filesize = intent.getLongExtra("com.quatalor.musicanova.extra.TOTAL_BYTES", 0);
					String toPath = intent.getStringExtra("com.quatalor.musicanova.extra.TO_PATH");

					// show only the file name
					if(toPath != null) {
						// Keeps only the last path segment. "/music/cache/song.mp3" becomes
						// "song.mp3"; a backslash is tried when there is no slash, and a null path
						// shows as "".
						int lastSlash = toPath.lastIndexOf('/');
	
						if (lastSlash < 0)
							lastSlash = toPath.lastIndexOf('\\');
	
						if (lastSlash >= 0)
							toPath = toPath.substring(lastSlash + 1);
					}
					else toPath = "";

					// Posting with the foreground notification's id replaces that notification
					// instead of adding a new one.
					Notification n = getNotificationBuilder().setContentText(toPath).setProgress((int) filesize, (int) progress, false).build();
					notificationManager.notify(R.id.audio_download_notification, n);
				}

				return;
			}

			if("com.quatalor.musicanova.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.quatalor.musicanova.extra.FROM_URI");
				// A download of a map switched away from is still counted down.
				if(fromUri != null && fromUri.length() > 0 && (isForCurrentMap || cacheMap.isDownloaded(fromUri) || isPending(fromUri))) {
					// The state changes only when the current map holds the URI; a download of
					// another map is only counted down.
					if(isForCurrentMap || cacheMap.isDownloaded(fromUri))
						cacheMap.setState(fromUri, CacheState.CANCELLED);

					// Pending entries are removed only on this path, together with the count, so
					// the two stay in step.
					boolean shouldDecrement = isForCurrentMap || isPending(fromUri);

					if(shouldDecrement) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						activeDownloads--;

						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrent();
							stopForeground(true);
						}
					}
				}

				return;
			}

			if("com.quatalor.musicanova.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.quatalor.musicanova.extra.FROM_URI");

				// The URI goes on as FILE with its ERROR_MESSAGE; with no message, a generic error
				// with an empty FILE is sent.
				if(fromUri != null && fromUri.length() > 0 && (isForCurrentMap || cacheMap.isDownloaded(fromUri) || isPending(fromUri))) {
					// With no message, broadcastError is sent, and the URI is dropped from the
					// broadcast.
					if(isForCurrentMap || cacheMap.isDownloaded(fromUri))
						cacheMap.setState(fromUri, CacheState.ERROR);
					String toPath = intent.getStringExtra("com.quatalor.musicanova.extra.ERROR_MESSAGE");

					if (toPath != null && toPath.length() > 0) {
				        Intent broadcast = new Intent();
				        broadcast.setAction("com.quatalor.musicanova.AudioCache.broadcast.ERROR");
				        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				        broadcast.putExtra("com.quatalor.musicanova.extra.FILE", fromUri);
				        broadcast.putExtra("com.quatalor.musicanova.extra.ERROR_MESSAGE", toPath);
				        localBroadcastManager.sendBroadcast(broadcast);
					}
					else broadcastError();

					// Counting down follows the same rule as for CANCELLED, so a failed download
					// frees its slot in activeDownloads.
					boolean shouldDecrement = isForCurrentMap || isPending(fromUri);

					if(shouldDecrement) {
						if(pendingDownloads != null) {
							pendingDownloads.remove(fromUri);

							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						activeDownloads--;

						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrent();
							stopForeground(true);
						}
					}
				}

				return;
			}
		}
	}

	// receives the cache updater broadcasts
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		public AudioCacheUpdaterReceiver() {}

		@Override  
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// The updater has written a downloaded item into a map file that is not current; this
			// completes that download here.
			if("com.quatalor.musicanova.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String savedKey = intent.getStringExtra("com.quatalor.musicanova.extra.KEY");
				if(savedKey != null && savedKey.length() > 0) {
					String path = intent.getStringExtra("com.quatalor.musicanova.extra.PATH");

					// Autoplay is fired here for downloads whose map file was not current when
					// they finished.
					if(intent.getBooleanExtra("com.quatalor.musicanova.extra.AUTOPLAY", false)) {
						PendingIntent autoPlayIntent = (PendingIntent) intent.getParcelableExtra("com.quatalor.musicanova.extra.AUTOPLAY_INTENT");
						if(autoPlayIntent != null) {
							try {
								autoPlayIntent.send();
							} catch (PendingIntent.CanceledException e) { }
						}
					}

					// A URI that was already removed on the DOWNLOADED path is only announced. It
					// is not counted down twice.
					if (isPending(savedKey)) {
						if (pendingDownloads != null) {
							// remove it now or else we won't see it as downloaded
							pendingDownloads.remove(savedKey);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						broadcastDownloaded(savedKey, path);
						activeDownloads--;

						if(activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrent();
							stopForeground(true);
						}
					}
					else broadcastDownloaded(savedKey, path);
				}

				return;
			}

			// Cancelled or failed updater writes only release the slot of a pending URI; nothing
			// is broadcast for them.
			if("com.quatalor.musicanova.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String savedKey = intent.getStringExtra("com.quatalor.musicanova.extra.KEY");
				if(savedKey != null && savedKey.length() > 0 && isPending(savedKey)) {
					if(pendingDownloads != null) {
						pendingDownloads.remove(savedKey);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}
					activeDownloads--;

					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveCurrent();
						stopForeground(true);
					}
				}

				return;
			}

			// Like CANCELLED, an updater error is not re-broadcast and only frees the pending
			// slot.
			if("com.quatalor.musicanova.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String savedKey = intent.getStringExtra("com.quatalor.musicanova.extra.KEY");
				if(savedKey != null && savedKey.length() > 0 && isPending(savedKey)) {
					if(pendingDownloads != null) {
						pendingDownloads.remove(savedKey);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}
					activeDownloads--;

					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveCurrent();
						stopForeground(true);
					}
				}

				return;
			}
		}
	}

	// receives the cache loader broadcasts
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		public AudioCacheLoaderReceiver() {}

		@Override  
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
	
			// Both kinds of load report LOADED; MERGE_AND_DELETE tells a prefetch apart from a
			// plain load.
			if("com.quatalor.musicanova.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.quatalor.musicanova.extra.FILENAME");
	
				if (filename != null && filename.length() > 0) {
					// Prefetch result: the loaded file's items are adopted into the current map,
					// and its file is then deleted.
					if (intent.getBooleanExtra("com.quatalor.musicanova.extra.MERGE_AND_DELETE", false)) {
						// merge only if it is not the current file
						if(filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
							// Depends on the loaded map being stored in caches under filename;
							// when none is, the broadcast is ignored.
							AudioCacheMap loadedMap = getMap(filename);
							if(loadedMap != null) {
								loadedMap.deleteListener = mapListener;
								loadedMap.statusCallback = statusCallback;

								// Items of the current map are merged into the loaded one, so
								// downloads known only to the current map are kept.
								if(loadedMap != cacheMap && cacheMap != null)
									loadedMap.mergeFrom(cacheMap);

								// swap this in:
								cacheMap = loadedMap;
								// The adopted map takes the current file's slot in caches. When no
								// file is current, putMap ignores the empty name.
								putMap(currentFilename, cacheMap);

								// delete the file for this map:
								File file = getFileStreamPath(filename);
								// getFileStreamPath resolves the name inside the app's private
								// files directory. The delete runs in the background, and its
								// result is ignored.
								String filePath = file.getAbsolutePath();
								if (file.exists()) {
									FileDeleteTask deleteFile = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
										@Override
										public final void onResult(boolean result) {
										}
									});
									deleteFile.execute(filePath);
								}

								// Marked so prefetch skips this name from now on, and its registry
								// entry is dropped because the current map now holds its items.
								markNotFound(AudioCacheService.this, filename);
								putMap(filename, null);
								lastActivityTime = System.currentTimeMillis();
								broadcastLoaded(filename);
							}
						}
					}
					else {
						// A plain LOAD result is applied only if the file is still current.
						// Results for a file switched away from are dropped.
						if (filename.equals(currentFilename)) {
							// getMap now returns the loaded map, which gets the listeners, and the
							// map in use is merged into it if it is a different object.
							setCurrentFile(filename, true);
							if (filename.equals(queuedFilename))
								queuedFilename = "";

							lastActivityTime = System.currentTimeMillis();
							broadcastLoaded(filename);
							// Cleared last, so a new load of this name is accepted only once the
							// result is installed.
							loadingFilename = "";
						}
					}
				}

				return;
			}

			if("com.quatalor.musicanova.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.quatalor.musicanova.extra.FILENAME");
				// Only the load currently in progress is reported. A stale cancel for an earlier
				// name is ignored.
				if(filename != null && filename.equals(loadingFilename)) {
					broadcastCancelled(filename);
					loadingFilename = "";
				}

				return;
			}

			if("com.quatalor.musicanova.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.quatalor.musicanova.extra.FILENAME");

				// A prefetch that finds no file marks the name, so prefetch skips it next time; no
				// error is broadcast.
				if(intent.getBooleanExtra("com.quatalor.musicanova.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, filename);
				}
				else if(filename != null && filename.equals(loadingFilename)) {
					broadcastError();
					loadingFilename = "";
				}

				return;
			}

			if("com.quatalor.musicanova.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.quatalor.musicanova.extra.FILENAME");

				// Prefetch errors are silent. Only an error in the tracked plain load is broadcast
				// and clears loadingFilename.
				if(!intent.getBooleanExtra("com.quatalor.musicanova.extra.MERGE_AND_DELETE", false) && filename != null && filename.equals(loadingFilename)) {
					broadcastError();
					loadingFilename = "";
				}

				return;
			}
		}
	}

	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		public AudioCacheSaverReceiver() {}

		@Override  
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
	
			// Only the save started by saveCache is acknowledged; a reply for any other name is
			// ignored.
			if("com.quatalor.musicanova.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.quatalor.musicanova.extra.FILENAME");
				if(filename != null && filename.equals(savingFilename)) {
					// The save start time is used rather than now, so activity that happened while
					// the save ran still counts as unsaved.
					lastSavedTime = saveStartTime;
					Intent broadcast = new Intent();
			        broadcast.setAction("com.quatalor.musicanova.AudioCache.broadcast.SAVED");
			        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			        broadcast.putExtra("com.quatalor.musicanova.extra.FILENAME", filename);
			        localBroadcastManager.sendBroadcast(broadcast);

					// Cleared before the queued load starts, so a later saveCache for any name can
					// proceed.
					savingFilename = "";
					// A load held back during the save starts now. startLoader clears
					// queuedFilename itself when the names match.
					if(queuedFilename != null && queuedFilename.length() > 0) {
						startLoader(queuedFilename);
						queuedFilename = "";
					}
				}

				return;
			}

			// A cancelled save is announced and, like a finished one, frees the slot and releases
			// any queued load.
			if("com.quatalor.musicanova.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.quatalor.musicanova.extra.FILENAME");
				if(filename != null && filename.equals(savingFilename)) {
					broadcastCancelled(filename);
					savingFilename = "";
					if(queuedFilename != null && queuedFilename.length() > 0) {
						startLoader(queuedFilename);
						queuedFilename = "";
					}
				}

				return;
			}

			// A failed save sends a generic ERROR. lastSavedTime is not advanced, so the changes
			// still count as unsaved.
			if("com.quatalor.musicanova.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.quatalor.musicanova.extra.FILENAME");
				if(filename != null && filename.equals(savingFilename)) {
					broadcastError();
					savingFilename = "";
					if(queuedFilename != null && queuedFilename.length() > 0) {
						startLoader(queuedFilename);
						queuedFilename = "";
					}
				}

				return;
			}
		}
	}

	/**
	 * True once a status change is stamped later than the start of the last confirmed save; 0
	 * against 0 gives false.
	 */
	private boolean hasUnsavedChanges() {
		return lastActivityTime > lastSavedTime;
	}

	/**
	 * Saves under currentFilename. With no current file, saveCache ignores the empty name.
	 */
	private void saveCurrent() {
		if(hasUnsavedChanges()) {
			System.currentTimeMillis();

			// current map will be saved from the service:
			saveCache(currentFilename, cacheMap);
		}
	}

	/**
	 * Only one save is tracked at a time. A request for the name already being saved is skipped,
	 * and a save under another name replaces savingFilename, so replies for the earlier name stop
	 * matching.
	 */
	private void saveCache(String filename, AudioCacheMap map) {
		// skip if this file is already being saved
		if(filename != null && filename.length() > 0 && map != null && !filename.equals(savingFilename)) {
			Intent iSaveCache = new Intent(this, AudioCacheSaver.class);

			// The map is stored in the shared registry under the name it is saved as, so getMap
			// finds this object by that name later.
			putMap(filename, map);
			iSaveCache.putExtra("com.quatalor.musicanova.extra.FILENAME", filename);
			savingFilename = filename;
			// Recorded so that a successful SAVED can set lastSavedTime to the moment the save
			// began.
			saveStartTime = System.currentTimeMillis();
			// Started as a foreground service, which on Android O and later lets it start even
			// when the app is in the background.
			ContextCompat.startForegroundService(this, iSaveCache);
		}
	}

	private void saveCacheAs(String filename) {
		saveCache(filename, cacheMap);
	}

	/**
	 * Does nothing when there is no map, such as after onDestroy.
	 */
	public final void setStatus(String fromUri, CacheState state) {
		if(cacheMap != null)
			cacheMap.setState(fromUri, state);
	}

	/**
	 * Intents start plain commands: START and SET_ITEM do nothing, SAVE_CACHE and LOAD_CACHE fall
	 * back to the current file name, and DOWNLOAD and DELETE forward their extras.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String intentAction = intent.getAction();

		if(intentAction.equals("com.quatalor.musicanova.AudioCache.action.START")) {
			// nothing to do
		}

		else if(intentAction.equals("com.quatalor.musicanova.AudioCache.action.SAVE_CACHE")) {
			// save, or only if changed when asked to
			String filename = intent.getStringExtra("com.quatalor.musicanova.extra.FILENAME");
			// An explicit name wins. If both it and currentFilename are empty, saveCache ignores
			// the request.
			if((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
				filename = currentFilename;
			}

			// ONLY_IF_CHANGED turns the save into a no-op when nothing has changed since the last
			// confirmed save.
			if(!intent.getBooleanExtra("com.quatalor.musicanova.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges())
				saveCacheAs(filename);
		}

		else if(intentAction.equals("com.quatalor.musicanova.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.quatalor.musicanova.extra.FILENAME");

			if((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
				filename = currentFilename;
			}

			// An empty name here is ignored by startLoader, as is the name already being loaded.
			startLoader(filename);
		}

		else if(intentAction.equals("com.quatalor.musicanova.AudioCache.action.SET_ITEM")) {
			// nothing to do
		}

		else if(intentAction.equals("com.quatalor.musicanova.AudioCache.action.DOWNLOAD")) {
			String fromUri = intent.getStringExtra("com.quatalor.musicanova.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.quatalor.musicanova.extra.OVERWRITE", false);
			boolean autoPlay = intent.getBooleanExtra("com.quatalor.musicanova.extra.AUTOPLAY", false);
			PendingIntent autoPlayIntent = (PendingIntent) intent.getParcelableExtra("com.quatalor.musicanova.extra.AUTOPLAY_INTENT");
			// The result is not returned anywhere. A refused download just sends no broadcast.
			download(fromUri, overwrite, autoPlay, autoPlayIntent);
		}

		else if(intentAction.equals("com.quatalor.musicanova.AudioCache.action.DELETE")) {
			// some delete requested
			String fromUri = intent.getStringExtra("com.quatalor.musicanova.extra.FROM_URI");
			deleteCached(fromUri);
		}

		// START_NOT_STICKY means Android does not recreate the service after killing it unless new
		// start intents are pending.
		return START_NOT_STICKY;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Returns true whenever the URI is in the cache, even if nothing is deleted. It returns false
	 * with no map, an empty URI, when caching is disallowed, or when the URI is not cached.
	 */
	public final boolean deleteCached(String fromUri) {
		if(cacheMap != null && fromUri != null && fromUri.length() > 0 && CachePolicy.isAllowed()) {
			// URIs that are not cached are left alone, and the method returns false for them.
			if (cacheMap.isInCache(fromUri)) {
				final String item = fromUri;
				final String path = cacheMap.getFilePath(fromUri);

				if (path != null && path.length() > 0) {
					File f = new File(path);
					// An existing file is deleted in the background; the flag is cleared and
					// DELETED is sent only if that succeeds.
					if(f.exists()) {
						// The callback reads cacheMap when it runs, so it updates whichever map is
						// current at that time.
						FileDeleteTask deleteFile = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
							@Override
							public final void onResult(boolean result) {
								if(result) {
									cacheMap.setFlag(item, false);
									cacheMap.setState(fromUri, CacheState.READY);
									broadcastDeleted(fromUri, path);
								}
								else broadcastErrorMessage(item, getString(R.string.unable_to_delete_file, path));
							}
						});
						deleteFile.execute(path);
						return true;
					}
					else {
						// When the file is already missing, the entry is reset at once without a
						// DELETED broadcast.
						cacheMap.setFlag(item, false);
						cacheMap.setState(fromUri, CacheState.READY);
					}
				}

				// Reached when the path is empty or the file is missing; the URI still counts as
				// handled.
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns CacheItem.empty() instead of null when there is no map.
	 */
	public final CacheItem getItem(String fromUri) {
		return cacheMap != null ? cacheMap.getItem(fromUri) : CacheItem.empty();
	}

	public final boolean isDownloaded(String key) {
		if(cacheMap != null)
			return cacheMap.isDownloaded(key);
		else return false;
	}

	public final boolean isInCache(String key) {
		if(cacheMap != null)
			return cacheMap.isInCache(key);
		else return false;
	}

	public final String getFilePath(String key) {
		if(cacheMap != null)
			return cacheMap.getFilePath(key);
		else return "";
	}

	/**
	 * This listener and statusCallback below have no initializers, so the values the constructor
	 * assigns are kept.
	 */
	private AudioCacheMap.DeleteListener mapListener;

	// cache statuses
	private StatusListener statusCallback;
}
