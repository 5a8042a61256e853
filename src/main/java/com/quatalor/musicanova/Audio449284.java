/*
 * Shows a playlist of audio tracks and controls playback through a bound AudioService, with
 * downloaded copies tracked by a bound AudioCacheService. When the track list is expandable,
 * Audio449284_PlaylistManager loads, expands and saves it through started-service intents, and
 * reports results as local broadcasts to PlaylistManagerReceiver; otherwise the playlist is built
 * directly from resource arrays. onStart binds both services and registers the receivers, and
 * onStop undoes all of it, so audioService and audioCacheService are null-checked wherever they
 * are used. Playback commands go out as startService intents, and state comes back as local
 * broadcasts to AudioServiceReceiver, which updates the seek bar, buttons and title and reruns
 * CacheSyncTask. A per-track context menu sets ringtones through SetRingtoneService after
 * permission prompts, shares, manages the cache and opens a track-info dialog that is filled
 * asynchronously.
 */
package com.quatalor.musicanova;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio449284 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuBuilder {

    private static boolean flagEnabled = true;

    /**
     * Shared by every instance of the activity; isParentReachable asks it whether the parent named
     * "material" can be reached from this screen.
     */
    private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();

    /**
     * Set only from onToolbarSwatchReady when a real colour arrives (not -1), and painted onto the
     * music controls strip.
     */
    private int toolbarColor;

    // ---------------------------------------------------------------------
    // Analytics
    // ---------------------------------------------------------------------

    private static String getAnalyticsCategory() {
        // Evaluates to "audio_event". The play paths below call it together with
        // getActivityTitleForAnalytics.
        return "Audio".toLowerCase() + "_event";
    }

    @Override protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio449284_activity_title);
    }

    @Override protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    // ---------------------------------------------------------------------
    // Dialogs
    // ---------------------------------------------------------------------

    protected static final int DIALOG_TRACK_INFO = 2;
    /**
     * DIALOG_GET_TRACK_INFO is the indeterminate progress dialog whose onPrepareDialog starts the
     * metadata fetch. When the fetch ends, that dialog is removed and DIALOG_TRACK_INFO is shown
     * with the results held in the trackInfo fields.
     */
    protected static final int DIALOG_GET_TRACK_INFO = 3;

    // ---------------------------------------------------------------------
    // Constants
    // ---------------------------------------------------------------------

    private static final int PERMISSION_REQUEST_WRITE_FILES = 1;
    /**
     * These codes double as the typeId passed to setRingtoneOrSound and as the requestCode of
     * requestPermissions. This lets onRequestPermissionsResult map each one back to a
     * RingtoneManager type: 1 is the ringtone, 2 the notification sound and 3 the alarm sound.
     */
    private static final int PERMISSION_REQUEST_WRITE_FILES_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_WRITE_FILES_ALARM = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending ringtone action.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Group ids for the per-track context menu. Every item's id is the track index, so
     * onContextItemSelected switches on the group to pick the action. onCreateItemContextMenu adds
     * the SEPARATOR group, which opens track info, plus the RINGTONE, NOTIFICATION, ALARM and
     * SHARE groups.
     */
    private static final int COG_MENU_GROUP_SEPARATOR = 6;
    private static final int COG_MENU_GROUP_RINGTONE = 1;
    private static final int COG_MENU_GROUP_NOTIFICATION = 2;
    private static final int COG_MENU_GROUP_ALARM = 3;
    private static final int COG_MENU_GROUP_SHARE = 4;
    private static final int COG_MENU_GROUP_CACHE_ENABLE = 11;
    private static final int COG_MENU_GROUP_CACHE_DISABLE = 12;
    private static final int COG_MENU_GROUP_CACHE_RESET = 13;
    private static final int COG_MENU_GROUP_PLAY = 14;
    private static final int COG_MENU_GROUP_PLAY_OPTIONS = 15;
    private static final int COG_MENU_GROUP_PAUSE = 16;
    private static final int COG_MENU_GROUP_STOP = 17;
    private static final int COG_MENU_GROUP_FAVORITES = 18;
    private static final int COG_MENU_GROUP_DELETE_FROM_CACHE = 19;

    // ---------------------------------------------------------------------
    // State
    // ---------------------------------------------------------------------

    private Playlist playlist;
    /**
     * Filled from the binder in audioServiceConnection and cleared in onDestroy. Between onStop
     * and the next connection it can still hold the last instance while serviceBound is false.
     */
    private AudioService audioService;
    private boolean serviceBound = false;

    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * Set as soon as bindService is called, before the connection callback arrives. onStart uses
     * it to avoid binding twice, and onStop uses it to unbind even when the connection never
     * completed.
     */
    private boolean serviceBindRequested = false;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist is
     * expandable and is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is up; cleared by its OK button and by cancel. It is saved
     * in instance state, and in onCreate it suppresses the normal playlist max age.
     */
    boolean showingTrackInfo;

    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Holds at most one running sync; syncCacheStates cancels the previous task before starting a
     * new one, and onStop cancels and clears it.
     */
    private CacheSyncTask cacheSyncTask;

    // Brings the rows' cache states in line with the cached files and the playing track
    private void syncCacheStates() {
        // Cancelling the earlier run lets only the newest pass refresh the rows, because
        // onPostExecute skips its adapter refresh once a task is cancelled.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
        }
        this.cacheSyncTask = new CacheSyncTask();
        // Must be set before execute, since doInBackground reads the playlist and both services
        // through this reference.
        this.cacheSyncTask.activity = this;
        this.cacheSyncTask.execute();
    }
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheListener cacheDeferred;

    /**
     * Overwritten in onStart from PodcastPreferences.getPlayerType.
     */
    private PlayerType playerType
            = PlayerType.STREAM;

    /**
     * Created when the activity is constructed on the main thread, so runnables posted here run on
     * that thread. The fetch callbacks use it to change dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Recorded in onCreate from the default display's rotation; -1 means it has not been read.
     */
    private int displayRotation = -1;

    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;

    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, or -1 for none. It is consumed
     * once by whichever of audioServiceConnection or refreshAdapter first finds both a playlist
     * and a connected service.
     */
    private int autoPlayTrack = -1;
    /**
     * Asks for playback from track 0 once the playlist and service are both ready. It is reset to
     * false in onCreate and cleared whenever it is consumed.
     */
    private boolean autoPlayPending;
    /**
     * Remembers that the refresh animation was requested before the menu item existed.
     * onCreateOptionsMenu starts the animation when it finds this flag set.
     */
    private boolean startProgressWhenReady;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Whether the track list comes from Audio449284_PlaylistManager (load, expand, save) rather
     * than straight from resource arrays. It decides the onRestart and onStop playlist handling.
     */
    private boolean playlistExpandable;

    private Toast toast = null;

    /**
     * Last text passed to setTrackTitle, recorded even when the view is missing. It is compared
     * with the no_track string to decide whether the title should be refreshed or blanked, and it
     * is saved across recreation.
     */
    private String statusText;

    private View trackInfoView;

    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;

    /**
     * Together with pendingTrackIndex, this remembers a ringtone action across the rationale
     * dialog, the system permission prompt and the write-settings screen. -1 means nothing is
     * pending, and both fields are reset after every outcome, including refusal.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Starting values only; onCreate calls applyThemeColors(-1), which replaces both from the
     * theme when its toolbar style resolves.
     */
    private int accentColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Phase of the pause blink: each BlinkTimer tick shows the current-time view when this is
     * true, hides it otherwise, then flips the flag.
     */
    private boolean titleVisible = false;

    /**
     * -1 until onCreate takes StationNames.getDefault. It names the station in the fallback share
     * text.
     */
    int stationId = -1;

    /**
     * trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast and
     * trackInfoDescription hold what the track-info dialog shows. They are filled before
     * showDialog(DIALOG_TRACK_INFO), read in onPrepareDialog, and saved in instance state so a
     * recreated activity can show the dialog again.
     */
    String trackInfoTitle;
    /**
     * Vertical scroll of the dialog's description; it is reset to 0 for fresh info and taken from
     * the live ScrollView in onSaveInstanceState.
     */
    int trackInfoScrollY;

    String trackInfoAlbum; String trackInfoArtist; String trackInfoYear; String trackInfoShoutcast; String trackInfoDescription;

    /**
     * Item whose details are being fetched; while it is non-null the progress dialog is active. It
     * is saved as the "GettingTrackInfo" parcelable, and onCreate treats its presence as a fetch
     * interrupted by recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata task, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask pendingInfoTask;
    /**
     * Uri of the last stream whose status fetch failed, written from the fetch error callback.
     * isNewHtml compares against it so that the same failing stream skips the fetch next time.
     */
    volatile String lastBadHtml;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The binder is the service's ServiceBinder, and the service instance comes from its
            // reference.
            Audio449284.this.audioService = (AudioService) ((ServiceBinder) binder).reference.get();
            Audio449284.this.serviceBound = true;
            Audio449284.this.updateControls();
            // A paused service that holds this activity's playlist restarts the blinking time
            // display after reconnection.
            if (Audio449284.this.audioService != null && Audio449284.this.isCurrentPlaylistPlaying()
                    && Audio449284.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                Audio449284.this.startBlink();
            }

            // Reconciles the playlists. If the service already holds a non-empty playlist that
            // sameAs reports equal to ours, the activity adopts the service's instance, and the
            // adapter with it, so both share the current index and state. If the service's
            // playlist is null or empty, ours is handed over. A different non-empty playlist in
            // the service is left alone.
            if (Audio449284.this.playlist != null && Audio449284.this.audioService != null) {
                Playlist servicePlaylist = Audio449284.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio449284.this.playlist.sameAs(servicePlaylist)) {
                        Audio449284.this.playlist = servicePlaylist;
                        Audio449284.this.audioService.retryCount = 0;
                        Audio449284.this.audioService.setResumePending(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)Audio449284.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio449284.this.audioService.setPlaylist(Audio449284.this.playlist);
                    Audio449284.this.audioService.retryCount = 0;
                    Audio449284.this.audioService.setResumePending(false);
                }
                // Launch autoplay starts only when the service is stopped, or paused on some other
                // playlist, so a track already playing here is not restarted. The request is
                // consumed either way.
                if (Audio449284.this.autoPlayTrack >= 0) {
                    if (Audio449284.this.audioService.isStopped() || (Audio449284.this.audioService.isPaused()
                            && !Audio449284.this.playlist.sameAs(Audio449284.this.audioService.getPlaylist())))
                        Audio449284.this.playTrack(Audio449284.this.autoPlayTrack);
                    Audio449284.this.autoPlayTrack = -1;
                    Audio449284.this.autoPlayPending = false;
                } else if (Audio449284.this.autoPlayPending) {
                    Audio449284.this.playTrack(0);
                    Audio449284.this.autoPlayPending = false;
                }
            }
            // Runs on every connection, even without a playlist, since the indicators read
            // persisted modes rather than the service.
            Audio449284.this.updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Audio449284.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(
                ComponentName componentName, IBinder binder) {
            Audio449284.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).reference.get();
            Audio449284.this.cacheServiceBound = true;
            // The cache service is pointed at its files before syncCacheStates runs, since
            // CacheSyncTask reads cache items through audioCacheService.
            Audio449284.this.audioCacheService.switchFile("audio_cache.dat");
            Audio449284.this.audioCacheService.prefetch("Audio449284_cache.dat");
            Audio449284.this.syncCacheStates();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Audio449284.this.cacheServiceBound = false;
            Audio449284.this.cacheDeferred = null;
        }
    };

    // Toggles the current time display while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // currentTimeView is found lazily by setCurrentTimeText, so the tick does nothing
            // until that view has been looked up. Each tick applies the current phase and then
            // flips titleVisible.
            if (Audio449284.this.currentTimeView != null) {
                Audio449284.this.currentTimeView.setVisibility(
                        Audio449284.this.titleVisible ? TextView.VISIBLE : TextView.INVISIBLE);
                Audio449284.this.titleVisible = !Audio449284.this.titleVisible;
            }
        }
    });

    // ---------------------------------------------------------------------
    // Track info or metadata discovery result listener
    // ---------------------------------------------------------------------

    private String buildListeningText(AudioItem metadata) {
        // Builds the "listening to" text for sharing. With title "Song", empty album, artist
        // "Band" and year "1999" it gives "Song (Band, 1999)". An album comes first when present,
        // for example "Song (LP, Band, 1999)". A remote item also gets " " plus its uri. With no
        // title the uri alone is used, and null metadata yields listening_to with an empty
        // argument.
        String nowPlaying = "";
        if (metadata != null) {
            String streamTitle = metadata.title;
            if (streamTitle != null && streamTitle.length() > 0) {
                String album = metadata.album;
                String artist = metadata.artist;
                String year = metadata.year;
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);
                if (haveAlbum || haveArtist || haveYear) {
                    String result = streamTitle + " (";
                    if (haveAlbum) {
                        result += album;
                        if (haveArtist) {
                            result += ", " + artist;
                        }
                        if (haveYear) {
                            result += ", " + year;
                        }
                    } else if (haveArtist) {
                        result += artist;
                        if (haveYear) {
                            result += ", " + year;
                        }
                    } else if (haveYear) {
                        result += year;
                    }
                    result += ")";
                    streamTitle = result;
                }

                // Append the item's address when it is meant to be shared
                if (metadata.isRemote()) {
                    String address = metadata.uri;
                    if (streamTitle.length() > 0) {
                        streamTitle += " ";
                    }
                    streamTitle += address;
                }
                nowPlaying = streamTitle;
            } else {
                String address = metadata.uri;
                if (address != null && address.length() > 0) {
                    nowPlaying = metadata.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Fills the dialog fields for a live stream. Artist, album and year are cleared so that
     * onPrepareDialog hides those sections, and the description comes from the item.
     */
    private void fillTrackInfo(AudioItem metadata, ShoutcastInfo shoutcastInfo) {
        String shoutcastText;
        // The comparison is by reference, so it excludes only the very object that
        // ShoutcastInfo.empty() returns. That is the object the error path passes in.
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // When the status carries its own title, it follows the item title after a blank line:
            // "Station", separator, separator, "Now on air".
            this.trackInfoTitle = shoutcastInfo.getTitle().length() > 0
                    ? metadata.title + lineSeparator + lineSeparator + shoutcastInfo.getTitle()
                    : metadata.title;
            // Five lines, each ended by the platform line separator except the last: online or
            // offline depending on a non-zero status, current with unique listeners, peak
            // listeners, maximum listeners, and bitrate.
            shoutcastText = new StringBuilder()
                    .append(this.getString(shoutcastInfo.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_current_listeners,
                            Integer.valueOf(shoutcastInfo.currentListeners),
                            Integer.valueOf(shoutcastInfo.uniqueListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(shoutcastInfo.peakListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_max_listeners,
                            Integer.valueOf(shoutcastInfo.maxListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_bitrate,
                            Integer.valueOf(shoutcastInfo.bitrate))).toString();
        } else {
            this.trackInfoTitle = metadata.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = metadata.description;
    }

    /**
     * Called from the stream fetch callbacks and from the paths that skip the fetch. The pending
     * fields are cleared first so the progress dialog's cancel listener no longer sees a task. The
     * dialog swap is posted to the main-thread handler, so it happens after the caller returns and
     * on the UI thread whichever thread made the call.
     */
    void showTrackInfo(
            final AudioItem metadata, final ShoutcastInfo newShoutcastInfo) {
        this.pendingInfoTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    Audio449284.this.removeDialog(DIALOG_GET_TRACK_INFO);
                    Audio449284.this.fillTrackInfo(metadata, newShoutcastInfo);
                    Audio449284.this.trackInfoScrollY = 0;
                    Audio449284.this.showingTrackInfo = true;
                    Audio449284.this.showDialog(DIALOG_TRACK_INFO);
                    Audio449284.this.isNewHtml(metadata.uri);
                }
            });
        }
    }

    /**
     * True only for a non-null uri that differs from lastBadHtml. For example, with lastBadHtml
     * "s" the uri "s" gives false and the status fetch is skipped; null always gives false.
     */
    private boolean isNewHtml(String html) {
        boolean isNew = false;
        if (html != null) {
            if (!html.equals(this.lastBadHtml)) {
                isNew = true;
            }
        }
        return isNew;
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise it checks
     * the file at the service's path for the name.
     */
    private boolean isCachedFileOnDisk(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    // ---------------------------------------------------------------------
    // UI & playback control
    // ---------------------------------------------------------------------

    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener that branches on which; the cancel listener covers
        // back-press and touches outside, where no button fires.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Moves the local playlist to the index, then plays it only when the adapter has an item there
     * and the service is bound. Otherwise it returns quietly with only the index moved. The play
     * action is sent through startService so that playback outlives the binding.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        AudioItem track = null;
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        if (adapter != null) {
            track = (AudioItem)adapter.getItem(index);
        }
        if (track != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.retryCount = 0;

            this.audioService.setResumePending(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.quatalor.musicanova.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Dropping the cached title view makes the next updateControls look it up again and
            // take the service's now-playing text.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                // Binding here is reached only when a service instance exists but serviceBound is
                // false, as after onStop. The reconnection then runs audioServiceConnection,
                // including its updateControls.
                this.bindService(intent,
                        this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateControls();
            }
        }
    }

    /**
     * Looks the seek bar up again on every call, since onStop drops the reference. It has two
     * modes: live controls when the service holds this playlist, and reset controls with the
     * no_track title otherwise.
     */
    private void updateControls() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isCurrentPlaylistPlaying()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());

                    // The title is replaced from the service only when it is not yet shown, not
                    // yet recorded, or still the no_track placeholder, so an error message or
                    // other status text is not overwritten.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int seekPosition = this.audioService.getCurrentPosition();
                    String seekPositionText;
                    // -1 from the service means no position is known, so the bar and label show
                    // zero. Any other value is shown as TimeFormatter formats it.
                    if (seekPosition != -1) {
                        this.seekBar.setProgress(seekPosition);
                        seekPositionText = TimeFormatter.format(seekPosition);
                    } else {
                        this.seekBar.setProgress(0);
                        seekPositionText = "0:00";
                    }
                    this.setCurrentTimeText(seekPositionText);

                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        this.setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        this.setTotalTimeText("0:00");
                    }

                    // Starts the one-second progressUpdater chain only while audio is actually
                    // playing; the runnable reschedules itself for as long as the service keeps
                    // playing.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // Only user drags seek, and only while the service holds this playlist. The time
                // label follows the drag either way.
                SeekBar.OnSeekBarChangeListener seekChanger =
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(
                                    SeekBar seekBar, int progress, boolean fromUser) {
                                if (fromUser && audioService != null) {
                                    if (isCurrentPlaylistPlaying()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTimeText(TimeFormatter.format(progress));
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        };
                this.seekBar.setOnSeekBarChangeListener(seekChanger);

                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlink();
                // Rows are redrawn so they drop any playing marks once this playlist is no longer
                // the service's.
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * When the menu item does not exist yet, the request is remembered and onCreateOptionsMenu
     * replays it.
     */
    void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Runs every 1000 ms while the service reports playing, updating bar and label. It stops
     * rescheduling as soon as isPlaying is false, or when the service or seek bar is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (Audio449284.this.seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Exactly one of play and pause is visible: pause only when the service is playing this
        // activity's playlist, play in every other case. Buttons are looked up lazily.
        boolean show = isPlaying && isCurrentPlaylistPlaying();
        if (Audio449284.this.playButton == null) {
            Audio449284.this.playButton = (ImageButton)Audio449284.this.findViewById(R.id.play);
        }
        if (Audio449284.this.playButton != null) {
            if (show) {
                Audio449284.this.playButton.setVisibility(View.GONE);
            } else {
                Audio449284.this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (Audio449284.this.pauseButton == null) {
            Audio449284.this.pauseButton = (ImageButton)Audio449284.this.findViewById(R.id.pause);
        }
        if (Audio449284.this.pauseButton != null) {
            if (show) {
                Audio449284.this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                Audio449284.this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // ---------------------------------------------------------------------
    // Ringtones
    // ---------------------------------------------------------------------

    private void requestWriteSettingsPermission(int typeId, int trackIndex) {
        // Stores the action so onActivityResult can resume it. OK opens the system write-settings
        // screen for this package; the negative button and cancel both clear the pending values.
        this.pendingRequestCode = typeId;
        this.pendingTrackIndex = trackIndex;
        this.showConfirmDialog(
                this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.quatalor.musicanova"));
                                Audio449284.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            }
                            default:
                            {
                                Audio449284.this.pendingRequestCode = -1;
                                Audio449284.this.pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio449284.this.pendingRequestCode = -1;
                        Audio449284.this.pendingTrackIndex = -1;
                    }
                });
    }

    private void setRingtoneOrSound(int typeId, final int trackIndex) {
        // The pending values are stored first so the rationale dialog and the permission callback
        // can find the track later.
        this.pendingRequestCode = typeId;
        this.pendingTrackIndex = trackIndex;
        // Without storage permission the method either explains and then asks, or asks at once.
        // The typeId serves as the request code, so onRequestPermissionsResult knows which sound
        // type to set. It returns with the pending values still stored for that callback.
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showConfirmDialog(
                        this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch(which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        ActivityCompat.requestPermissions(
                                                Audio449284.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                Audio449284.this.pendingRequestCode);
                                        break;
                                    }
                                    default:
                                    {
                                        Audio449284.this.pendingRequestCode = -1;
                                        Audio449284.this.pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio449284.this.pendingRequestCode = -1;
                                Audio449284.this.pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        typeId);
            }
            return;
        }

        // With permission already held, typeId maps straight to the RingtoneManager type: 1 to
        // ringtone, 2 to notification, 3 to alarm. The pending values are then cleared.
        switch (typeId) {
            case PERMISSION_REQUEST_WRITE_FILES:
                this.setRingtoneForItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSION_REQUEST_WRITE_FILES_NOTIFICATION:
                this.setRingtoneForItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSION_REQUEST_WRITE_FILES_ALARM:
                this.setRingtoneForItem(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        // Only one permission is requested, so only the first grant result is checked. The track
        // index comes from the value stored by setRingtoneOrSound, and the pending values are
        // cleared afterwards whatever the outcome, including denial and unrelated codes.
        switch (requestCode) {
            case PERMISSION_REQUEST_WRITE_FILES:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneForItem(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSION_REQUEST_WRITE_FILES_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneForItem(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_WRITE_FILES_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneForItem(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The resultCode is not consulted; canWriteSettings is checked directly. The ringtone flow
        // resumes only when both pending values survived, and it may still stop for the storage
        // permission prompt.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.setRingtoneOrSound(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Runs a series of checks, each failure showing a long toast: external storage must be
     * mounted, a playlist present, the index valid and the item not a live stream. For the
     * ringtone type only, isMobileNetwork must also report a phone-capable device. Then
     * SetRingtoneService is started with the item, the playlist folder and the type.
     */
    private void setRingtoneForItem(int trackIndex, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                                Audio449284.this,
                                getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        boolean isWifi = true;
                        if (type == RingtoneManager.TYPE_RINGTONE) {
                            if (!this.isMobileNetwork()) {
                                isWifi = false;
                            }
                        }
                        if (!isWifi) {
                            Toast.makeText(
                                    Audio449284.this,
                                    getString(R.string.unable_to_set_ringtone_on_wifi),
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra(
                                    "com.quatalor.musicanova.SetRingtoneService.AUDIO_ITEM",
                                    item);
                            intent.putExtra(
                                    "com.quatalor.musicanova.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra(
                                    "com.quatalor.musicanova.SetRingtoneService.RINGTONE_TYPE",
                                    type);
                            this.startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(
                            Audio449284.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(
                        Audio449284.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    Audio449284.this,
                    getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    // ---------------------------------------------------------------------
    // UI
    // ---------------------------------------------------------------------

    @Override protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Both time setters find their view on first use and do nothing while it is absent.
     */
    private void setCurrentTimeText(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }
    }

    /**
     * statusText is recorded before the view lookup, so the text survives in instance state even
     * when the title view is missing.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Names the sound type for toast messages; any type other than ringtone, notification or alarm
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int typeStringId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeStringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeStringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeStringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException(
                        "Invalid type: " + ringtoneType);
        }
        return this.getString(typeStringId);
    }

    @Override protected void onToolbarSwatchReady(int backgroundColor, int bodyTextColor) {
        // -1 means no extracted background, so the controls keep their current colour; the body
        // text colour is passed on, where -1 means fall back to the theme.
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout controlLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(bodyTextColor);
    }

    /**
     * With seed -1 the accent becomes the text colour of the toolbar_theme style. When that
     * attribute resolves to 0, the accent keeps its previous value. The secondary colour comes
     * from the same style with the accent as its fallback. The accent then tints play, pause,
     * prev, next, the title and both times, and the secondary colour tints the shuffle and repeat
     * indicators.
     */
    private void applyThemeColors(int seedColor) {
        if (seedColor == -1) {
            int accentColorResId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (accentColorResId != 0) {
                seedColor = ThemeUtils.getTextColor(
                        ThemeUtils.obtainStyle(this, accentColorResId));
                this.accentColor = seedColor;
            }
        } else {
            this.accentColor = seedColor;
        }

        this.secondaryColor = this.accentColor;
        int secondaryColorResId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (secondaryColorResId != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.obtainStyle(this, secondaryColorResId),
                    this.accentColor);
        }

        ImageView playView = (ImageView)this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(
                    this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(
                    this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.accentColor);
        }
        TextView currentTimeView = (TextView)this.findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(this.accentColor);
        }
        ImageView prevView = (ImageView)this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(
                    this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView)this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(
                    this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(
                    this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(
                    this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView)this.findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(this.accentColor);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleView = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            int color;
            // SHUFFLE is tinted with the accent and keeps its drawable. SEQUENTIAL and any other
            // value get the plain shuffle icon in the secondary colour.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.secondaryColor;
                    break;
                case SHUFFLE:
                    color = this.accentColor;
                    break;
                default:
                    shuffleView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            int color;
            // ONE_TRACK swaps to the repeat-one icon. ONE_TRACK and ALL_TRACKS end tinted with the
            // accent through the final setColorFilter, while OFF and any other value show the
            // plain icon in the secondary colour.
            switch (repeatMode) {
                case OFF:
                    repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.secondaryColor;
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.accentColor;
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    color = this.accentColor;
                    break;
                default:
                    repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateModeIndicators() {
        // Both indicators read the persisted modes, so they show the stored preference rather than
        // the service's playlist.
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    /**
     * One Toast is reused, so rapid taps replace the shown text instead of queueing new toasts.
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        CharSequence currentText = "";
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, currentText, Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    @Override protected void onUserLeaveHint() {
    }

    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                // Any shuffle mode other than SEQUENTIAL checks the "on" item, and repeat falls
                // back to the "off" item for OFF or an unknown mode.
                Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
                int menuItemId;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    menuItemId = R.id.shuffle_mode_off;
                } else {
                    menuItemId = R.id.shuffle_mode_on;
                }
                MenuItem selectedItem = shuffleMenu.findItem(menuItemId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem selectedItem = repeatMenu.findItem(menuItemId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    // ---------------------------------------------------------------------
    // Dialogs (for showing track info)
    // ---------------------------------------------------------------------

    @Override protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        android.support.v7.app.AlertDialog.Builder builder;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView so that onPrepareDialog and
                // onSaveInstanceState can reach its children later.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Audio449284.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio449284.this.showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;

            case DIALOG_GET_TRACK_INFO:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling during a fetch stops the task and removes the dialog, so the next
                // showDialog builds a fresh one and onPrepareDialog starts a new fetch.
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (Audio449284.this.pendingInfoTask != null) {
                                    Audio449284.this.pendingInfoTask.cancel(true);
                                    Audio449284.this.pendingInfoTask = null;
                                    Audio449284.this.pendingTrackItem = null;
                                    Audio449284.this.removeDialog(DIALOG_GET_TRACK_INFO);
                                }
                            }
                        });
                dialog = progressDialog;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on every showDialog, including re-showing after recreation. DIALOG_TRACK_INFO fills
        // its views from the trackInfo fields, while DIALOG_GET_TRACK_INFO starts the fetch.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Filled only while showingTrackInfo is true, which every path sets just before
                // showDialog.
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String title = this.trackInfoTitle;
                        // A null or empty title shows the track_has_no_title string instead.
                        if (title == null || title.length() <= 0) {
                            title = this.getString(R.string.track_has_no_title);
                        }
                        titleText.setText(title);
                    }

                    // Each section below (artist, album, year, stream status, description) shows
                    // its heading, divider and text together when the value is non-empty, and
                    // hides all three with GONE otherwise.
                    View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                    View artistDivider = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistDivider != null) {
                            artistDivider.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(this.trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistDivider != null) {
                            artistDivider.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                    View albumDivider = this.trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumDivider != null) {
                            albumDivider.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(this.trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumDivider != null) {
                            albumDivider.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                    View yearDivider = this.trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearDivider != null) {
                            yearDivider.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(this.trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearDivider != null) {
                            yearDivider.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastDivider = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastDivider != null) {
                            shoutcastDivider.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(this.trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastDivider != null) {
                            shoutcastDivider.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                    View descriptionDivider = this.trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionDivider != null) {
                            descriptionDivider.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(this.trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The saved scroll is applied through post so it runs after the
                                // description text has been laid out.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, Audio449284.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionDivider != null) {
                            descriptionDivider.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_GET_TRACK_INFO:
            {
                // Takes the item stored by the context menu or restored from instance state. With
                // no item there is nothing to fetch, so removal of the progress dialog is posted.
                final AudioItem metadata = this.pendingTrackItem;
                if (metadata != null) {
                    // Depending on the type of track, fetch the stream's status page or load the
                    // metadata directly.
                    if (metadata.type.isLiveStream()) {
                        // For a live stream, only fetch again if it differs from the last bad result.
                        boolean htmlHasChanged = this.isNewHtml(metadata.uri);
                        if (htmlHasChanged) {
                            this.pendingTrackItem = metadata;
                            // Both callbacks end in showTrackInfo, which clears the pending fields
                            // and swaps the dialogs.
                            HtmlFetchTask.ResultListener fetchTarget = new HtmlFetchTask.ResultListener() {
                                @Override
                                public void onError(String url, int code) {
                                    // A failed result keeps the stream's uri in lastBadHtml and
                                    // the dialog still opens, without listener statistics.
                                    Audio449284.this.lastBadHtml = url;
                                    Audio449284.this.showTrackInfo(metadata, ShoutcastInfo.empty());
                                }

                                @Override
                                public void onResult(ShoutcastInfo newShoutcastInfo) {
                                    Audio449284.this.showTrackInfo(metadata, newShoutcastInfo);
                                }
                            };
                            HtmlFetchTask infoTask = new HtmlFetchTask(fetchTarget);
                            // Stored so that the progress dialog's cancel and onDestroy can stop
                            // the running fetch.
                            this.pendingInfoTask = infoTask;
                            infoTask.execute(metadata.uri);
                        } else {
                            this.showTrackInfo(metadata, ShoutcastInfo.empty());
                        }
                    } else {
                        this.pendingTrackItem = metadata;
                        // Fields come from the loaded TrackInfo when there is one, and otherwise
                        // from the item's own title, artist, album and year. The stream-status
                        // section is cleared, so only the description comes from the item in both
                        // cases.
                        TrackInfoCallback metadataLoadTarget = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo newMetadata) {
                                TrackInfo source = newMetadata != null ? newMetadata
                                        : new TrackInfo(metadata.title, metadata.artist, metadata.album, metadata.year);
                                Audio449284.this.pendingInfoTask = null;
                                Audio449284.this.pendingTrackItem = null;
                                Audio449284.this.removeDialog(DIALOG_GET_TRACK_INFO);
                                Audio449284.this.trackInfoTitle = source.title;
                                Audio449284.this.trackInfoAlbum = source.album;
                                Audio449284.this.trackInfoArtist = source.artist;
                                Audio449284.this.trackInfoYear = source.year;
                                Audio449284.this.trackInfoShoutcast = "";
                                Audio449284.this.trackInfoDescription = metadata.description;
                                Audio449284.this.trackInfoScrollY = 0;
                                Audio449284.this.showingTrackInfo = true;
                                Audio449284.this.showDialog(DIALOG_TRACK_INFO);
                            }
                        };

                        // Bundled assets are opened as a file descriptor for AssetLoadTask; every
                        // other item is handed to MetadataLoadTask by uri.
                        if (metadata.isAsset()) {
                            AssetLoadTask task = new AssetLoadTask(metadataLoadTarget);
                            this.pendingInfoTask = task;
                            try {
                                String suppliedFile = metadata.uri;
                                String audioFolder = playlist != null ? playlist.folder : null;
                                String audioFile;
                                // The asset path is the playlist's audioFolder joined to the item
                                // uri. For example, folder "music" and uri "a.mp3" give
                                // "music/a.mp3". A null or empty folder, or no playlist yet, uses
                                // the uri as it is.
                                if (audioFolder == null || "".equals(audioFolder)) {
                                    audioFile = suppliedFile;
                                } else {
                                    audioFile = audioFolder + "/" + suppliedFile;
                                }

                                AssetFileDescriptor afd = this.getAssets().openFd(audioFile);
                                task.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                this.pendingInfoTask = null;
                                this.pendingTrackItem = null;
                                if (this.handler != null) {
                                    this.handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Audio449284.this.removeDialog(DIALOG_GET_TRACK_INFO);
                                            Audio449284.this.trackInfoTitle = metadata.title;
                                            Audio449284.this.trackInfoAlbum = metadata.album;
                                            Audio449284.this.trackInfoArtist = metadata.artist;
                                            Audio449284.this.trackInfoYear = metadata.year;
                                            Audio449284.this.trackInfoShoutcast = "";
                                            Audio449284.this.trackInfoDescription = metadata.description;
                                            Audio449284.this.trackInfoScrollY = 0;
                                            Audio449284.this.showingTrackInfo = true;
                                            Audio449284.this.showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            MetadataLoadTask task = new MetadataLoadTask(metadataLoadTarget);
                            this.pendingInfoTask = task;
                            task.execute(metadata.uri);
                        }
                    }
                } else {
                    if (this.handler != null) {
                        this.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Audio449284.this.removeDialog(DIALOG_GET_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    // ---------------------------------------------------------------------
    // Context menu for tracks
    // ---------------------------------------------------------------------

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        // An invalid index or missing playlist leaves the menu empty. Every entry's item id is the
        // track index, which onContextItemSelected reads back.
        if (this.playlist != null && this.playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(COG_MENU_GROUP_SEPARATOR, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires a device with a phone; isMobileNetwork is false
            // only when the TelephonyManager reports PHONE_TYPE_NONE.
            if (this.ringtoneAllowed && this.isMobileNetwork()) {
                menu.add(COG_MENU_GROUP_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                menu.add(COG_MENU_GROUP_NOTIFICATION, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                menu.add(COG_MENU_GROUP_ALARM, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                menu.add(COG_MENU_GROUP_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track index. -1 marks an item that this menu did not create, so
        // it goes to the superclass.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        boolean trackPlayed = false;
        Intent intent;
        int groupId = item.getGroupId();
        switch (groupId) {
            case COG_MENU_GROUP_RINGTONE:
                if (this.ringtoneAllowed) {
                    // canWriteSettings is always true below API 23. Otherwise the write-settings
                    // screen is shown first, and onActivityResult resumes through
                    // setRingtoneOrSound.
                    if (this.canWriteSettings()) {
                        this.setRingtoneOrSound(PERMISSION_REQUEST_WRITE_FILES, trackIndex);
                    } else {
                        this.requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_FILES, trackIndex);
                    }
                }
                break;

            case COG_MENU_GROUP_NOTIFICATION:
                if (this.notificationAllowed) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneOrSound(PERMISSION_REQUEST_WRITE_FILES_NOTIFICATION, trackIndex);
                    } else {
                        this.requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_FILES_NOTIFICATION, trackIndex);
                    }
                }
                break;

            case COG_MENU_GROUP_ALARM:
                if (this.alarmAllowed) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneOrSound(PERMISSION_REQUEST_WRITE_FILES_ALARM, trackIndex);
                    } else {
                        this.requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_FILES_ALARM, trackIndex);
                    }
                }
                break;

            case COG_MENU_GROUP_SHARE:
                if (this.shareAllowed) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem metadata = this.playlist.getItem(trackIndex);
                        if (metadata != null) {
                            // Share text for the chosen track comes from buildListeningText, with
                            // the station name as the fallback text.
                            String nowPlaying = this.buildListeningText(metadata);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, StationNames.getName(this, this.stationId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(
                                    Audio449284.this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                }
                break;

            case COG_MENU_GROUP_CACHE_ENABLE:
                if (this.playlist != null) {
                    AudioItem metadata = this.playlist.getItem(trackIndex);
                    // Only cacheable items that are not live streams are downloaded.
                    if (metadata != null && metadata.isCacheable() && !metadata.type.isLiveStream()) {
                        // A PendingIntent is built that starts the AudioService play action for
                        // this track, with the playlist id, the manager's action prefix, the title
                        // when there is one, and a nested PendingIntent that reloads
                        // "Audio449284_playlist.json". The cache service can fire it after the
                        // download, so playback may start even if this activity is gone. Fresh
                        // request codes from IdGenerator keep each PendingIntent from matching an
                        // earlier one, since extras alone do not tell PendingIntents apart.
                        int requestCode = IdGenerator.next();
                        Playlist playlist = this.playlist;
                        String title = metadata.title;
                        Intent listener = new Intent(
                                "com.quatalor.musicanova.audio.action.PLAY",
                                null, this, AudioService.class);
                        listener.putExtra("com.quatalor.musicanova.extra.TRACK_INDEX", trackIndex);
                        listener.putExtra(
                                "com.quatalor.musicanova.extra.PLAYER_TYPE", 0);

                        if (playlist != null) {
                            listener.putExtra(
                                    "com.quatalor.musicanova.extra.PLAYLIST_ID",
                                    playlist.id);
                        }
                        listener.putExtra(
                                "com.quatalor.musicanova.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio449284_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            listener.putExtra("com.quatalor.musicanova.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio449284_PlaylistManager.createLoadIntent(
                                this, "Audio449284_playlist.json");
                        listener.putExtra("com.quatalor.musicanova.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playIntent = PendingIntent.getService(this, requestCode, listener, 0);
                        if (playIntent == null) {
                            Toast.makeText(
                                    Audio449284.this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            break;
                        }
                        // With the cache service bound the download is requested directly;
                        // otherwise a DOWNLOAD intent starts the service and carries the autoplay
                        // PendingIntent.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(metadata.uri, false, true, playIntent);
                        } else {
                            // Fire an intent out to the service
                            intent = new Intent(
                                    "com.quatalor.musicanova.AudioCache.action.DOWNLOAD",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(
                                    "com.quatalor.musicanova.extra.FROM_URI",
                                    metadata.uri);
                            intent.putExtra(
                                    "com.quatalor.musicanova.extra.AUTOPLAY", true);
                            intent.putExtra(
                                    "com.quatalor.musicanova.extra.AUTOPLAY_INTENT", playIntent);
                            this.startService(intent);
                        }
                        trackPlayed = true;
                    }
                }
                break;

            case COG_MENU_GROUP_CACHE_RESET:
                // Cancelling a download needs the bound cache service; with no binding nothing is
                // sent.
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem metadata = this.playlist.getItem(trackIndex);
                    if (metadata != null) {
                        this.audioCacheService.cancelDownload(metadata.uri);
                    }
                }
                break;

            case COG_MENU_GROUP_CACHE_DISABLE: {
                if (this.playlist != null) {
                    AudioItem metadata = this.playlist.getItem(trackIndex);
                    // Queues a download of a cacheable, non-live item with no autoplay, directly
                    // when bound or otherwise through a DOWNLOAD intent with AUTOPLAY false.
                    if (metadata != null && metadata.isCacheable() && !metadata.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.enqueueDownload(metadata.uri);
                        } else {
                            // Fire an intent out to the service
                            //
                            intent = new Intent(
                                    "com.quatalor.musicanova.AudioCache.action.DOWNLOAD",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(
                                    "com.quatalor.musicanova.extra.FROM_URI",
                                    metadata.uri);
                            intent.putExtra(
                                    "com.quatalor.musicanova.extra.AUTOPLAY", false);
                            this.startService(intent);
                        }
                    }
                }
                break;
            }

            case COG_MENU_GROUP_PLAY:
            case COG_MENU_GROUP_PLAY_OPTIONS:
                this.playTrack(trackIndex);
                trackPlayed = true;
                break;

            case COG_MENU_GROUP_PAUSE:
                if (this.audioService != null && this.playlist != null) {
                    // Pause and stop act only when the chosen track is the current one of the
                    // playlist the service is playing.
                    if (this.isCurrentPlaylistPlaying() && this.playlist.isCurrentIndex(trackIndex)) {
                        this.audioService.retryCount = 0;
                        this.audioService.setResumePending(false);
                        intent = new Intent(
                                this.audioService.getPauseAction(),
                                null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                }
                break;

            case COG_MENU_GROUP_STOP:
                if (this.audioService != null && this.playlist != null) {
                    if (this.isCurrentPlaylistPlaying() && this.playlist.isCurrentIndex(trackIndex)) {
                        this.audioService.retryCount = 0;
                        this.audioService.setResumePending(false);
                        intent = new Intent(
                                this.audioService.getStopAction(),
                                null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                }
                break;

            case COG_MENU_GROUP_FAVORITES:
                if (this.audioService != null && this.playlist != null) {
                    boolean restarted = false;
                    // For the track being played, playback seeks to 0 and, when the cache service
                    // is bound, its download progress is reset. For any other track only the
                    // progress is reset, and only when bound. Rows are redrawn only when something
                    // changed.
                    if (this.isCurrentPlaylistPlaying() && this.playlist.isCurrentIndex(trackIndex)) {
                        this.audioService.retryCount = 0;
                        this.audioService.setResumePending(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setDownloadProgress(this.playlist.getUri(trackIndex), 0);
                        }
                        restarted = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setDownloadProgress(this.playlist.getUri(trackIndex), 0);
                        restarted = true;
                    }
                    if (restarted) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case COG_MENU_GROUP_DELETE_FROM_CACHE:
                if (this.playlist != null) {
                    AudioItem metadata = this.playlist.getItem(trackIndex);
                    if (metadata != null) {
                        // With no binding, deletion goes through a DELETE intent that starts the
                        // cache service.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCached(metadata.uri);
                        } else {
                            // Fire an intent out to the service
                            //
                            intent = new Intent(
                                    "com.quatalor.musicanova.AudioCache.action.DELETE",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(
                                    "com.quatalor.musicanova.extra.FROM_URI",
                                    metadata.uri);
                            this.startService(intent);
                        }
                    }
                }
                break;

            case COG_MENU_GROUP_SEPARATOR:
                if (this.playlist != null) {
                    AudioItem metadata = this.playlist.getItem(trackIndex);
                    if (metadata != null) {
                        // Storing the item before showDialog matters, since onPrepareDialog for
                        // DIALOG_GET_TRACK_INFO reads it to start the fetch.
                        this.pendingTrackItem = metadata;
                        this.showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;

            default:
                // We're not interested, pass up the chain
                return super.onContextItemSelected(item);
        }
        // Only the download-and-play and play groups set trackPlayed.
        if (trackPlayed) {
            getAnalyticsCategory();
            this.getActivityTitleForAnalytics();
        }
        return true;
    }

    // ---------------------------------------------------------------------
    // Menu for the activity
    // ---------------------------------------------------------------------

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is disabled the item is removed; otherwise it is pinned to the action bar
        // with the share icon.
        if (!this.shareMenuEnabled) {
            menu.removeItem(R.id.share);
        } else {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        // The refresh item is kept only when needRefreshAction is set, and a refresh animation
        // requested before the menu existed is started now. Otherwise the reference is cleared so
        // the animation methods skip it.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Uses the AndromoActivity overload that takes the inflater, the menu and a flag; the flag
        // passed is false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int menuItemId = item.getItemId();
        switch (menuItemId) {
            // The shuffle items leave handled false, so super.onOptionsItemSelected also sees
            // them. The repeat items count as handled only when a playlist exists.
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.share: {
                String text = "";
                Playlist playlist;
                // When the service has a prepared track, its now-playing text is used unless it is
                // empty or the no_track placeholder, and a remote item's uri is appended.
                // Otherwise the text is built from the playlist's current item. If the text is
                // still empty, the station name is used.
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else {
                    playlist = this.playlist;
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem metadata = playlist.getCurrentItem();
                        text = this.buildListeningText(metadata);
                    }
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, StationNames.getName(this, this.stationId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                handled = true;
                break;
            }

            case R.id.stop:
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(
                            this.audioService.getStopAction(),
                            null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
                handled = true;
                break;

            case R.id.refresh:
                // Refresh first records the scroll position and the playback state, then asks the
                // manager to expand the playlist again.
                this.savePlaybackState();
                this.expandPlaylist();
                getAnalyticsCategory();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.goto_current_track:
            {
                // This item always shows the no_current_track toast.
                Toast.makeText(
                        Audio449284.this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                handled = true;
            }
        }
        return handled;
    }

    // ---------------------------------------------------------------------
    // Auxiliary methods
    // ---------------------------------------------------------------------

    private boolean canWriteSettings() {
        boolean result = true;
        // Settings.System.canWrite exists from API 23; below that the method returns true.
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences audioPrefs = this.getPrefs();
        if (audioPrefs != null) {
            // The stored name defaults to SEQUENTIAL and is parsed with valueOf, which throws for
            // a name that is not a ShuffleMode constant. The playlist, service and SEQUENTIAL
            // fallbacks are reached only when getPrefs returns null.
            String shuffleModeString = audioPrefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeString);
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences audioPrefs = this.getPrefs();
        if (audioPrefs != null) {
            // Same scheme as getShuffleMode: the name is stored under PREF_REPEAT_MODE with OFF as
            // the default, and the fallbacks apply only when there are no preferences.
            String repeatModeString = audioPrefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private boolean isCurrentPlaylistPlaying() {
        // True when the service holds a playlist that sameAs reports equal to this one, whether it
        // is playing, paused or stopped.
        boolean result = false;
        if (this.audioService != null && this.playlist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            result = playlist.sameAs(servicePlaylist);
        }
        return result;
    }

    private boolean isMobileNetwork() {
        // Reports whether the device has phone hardware, not which network is active: it is false
        // only for PHONE_TYPE_NONE and true when no TelephonyManager is returned.
        boolean result = true;
        TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            result = false;
        }
        return result;
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        /**
         * Registered on the local broadcast manager in onStart. Every broadcast is ignored while
         * the service holds a different playlist.
         */
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isCurrentPlaylistPlaying()) {
                if ("com.quatalor.musicanova.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.quatalor.musicanova.extra.STATE");
                    intent.getIntExtra("com.quatalor.musicanova.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        // Preparing shows the new title, switches to the pause button, stops the
                        // blink and zeroes the position display.
                        case Preparing:
                            if (audioService != null) {
                                Audio449284.this.setTrackTitle(audioService.getNowPlayingText());
                            }
                            Audio449284.this.updatePlayPauseButtons(true);
                            Audio449284.this.stopBlink();
                            if (Audio449284.this.seekBar != null) {
                                Audio449284.this.seekBar.setProgress(0);
                            }
                            Audio449284.this.setCurrentTimeText("0:00");
                            break;

                        case Playing:
                            Audio449284.this.updateControls();
                            Audio449284.this.updatePlayPauseButtons(true);

                            Audio449284.this.stopBlink();
                            break;

                        case Paused:
                            Audio449284.this.updatePlayPauseButtons(false);
                            Audio449284.this.startBlink();
                            break;

                        // Stopped resets the controls and blanks the title, unless the title
                        // already shows the no_track placeholder.
                        case Stopped:
                            Audio449284.this.resetSeekBar();
                            Audio449284.this.updatePlayPauseButtons(false);
                            Audio449284.this.stopBlink();
                            if (Audio449284.this.statusText != null &&
                                    !Audio449284.this.statusText.equals(getString(R.string.no_track))) {
                                Audio449284.this.setTrackTitle("");
                            }
                            break;

                        default:
                            break;
                    }
                    // Each state change reruns the cache sync, so rows move between PLAYING,
                    // PAUSED, STREAMING and STOPPED, and the rows are redrawn at once.
                    Audio449284.this.syncCacheStates();
                    RecyclerView.Adapter adapter = Audio449284.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.quatalor.musicanova.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio449284.this.seekBar != null) {
                        int position = intent.getIntExtra("com.quatalor.musicanova.extra.SEEK_POSITION", 0);
                        Audio449284.this.seekBar.setProgress(position);
                        Audio449284.this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.quatalor.musicanova.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String title = intent.getStringExtra("com.quatalor.musicanova.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track. Once stopped, incoming text blanks the title
                    // unless the title already shows no_track.
                    if (title == null || title.length() == 0) {
                        title = Audio449284.this.getString(R.string.no_track);
                    } else {
                        if (Audio449284.this.audioService != null && Audio449284.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                                Audio449284.this.statusText != null && !Audio449284.this.statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                    Audio449284.this.setTrackTitle(title);
                } else if ("com.quatalor.musicanova.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.quatalor.musicanova.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.quatalor.musicanova.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio449284.this.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    // ---------------------------------------------------------------------
    // Ringtone service receivers
    // ---------------------------------------------------------------------

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.quatalor.musicanova.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.quatalor.musicanova.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // ---------------------------------------------------------------------
    // Playlist manager receiver
    // ---------------------------------------------------------------------

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.quatalor.musicanova.Audio449284.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // needRestart compares the service's playlist with the old this.playlist, so it
                // must be computed before the new playlist replaces it. It is true when the
                // service has no playlist or holds the previous one.
                boolean needRestart = Audio449284.this.audioService != null &&
                        (Audio449284.this.audioService.getPlaylist() == null ||
                                Audio449284.this.audioService.getPlaylist().sameAs(Audio449284.this.playlist));
                // The persisted modes are read before the swap and copied onto the new playlist,
                // so a reload never changes the user's shuffle or repeat choice.
                Playlist.RepeatMode previousRepeatMode = Audio449284.this.getRepeatMode();
                Playlist.ShuffleMode previousShuffleMode = Audio449284.this.getShuffleMode();
                Playlist newPlaylist = Audio449284_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio449284.this.playlist = newPlaylist;
                    Audio449284.this.playlist.repeatMode = previousRepeatMode;
                    Audio449284.this.playlist.shuffleMode = previousShuffleMode;
                    Audio449284.this.syncWithServicePlaylist(Audio449284.this.playlist);
                    Audio449284.this.refreshAdapter();
                    Audio449284.this.updateModeIndicators();
                    // A freshly loaded playlist is saved back through the manager, and a service
                    // that held the old playlist gets the new one with its retry count reset.
                    Audio449284.this.savePlaylist();
                    if (needRestart) {
                        Audio449284.this.audioService.setPlaylist(Audio449284.this.playlist);
                        Audio449284.this.audioService.retryCount = 0;
                    }
                    Audio449284.this.updateControls();
                    if (Audio449284.this.audioService != null && Audio449284.this.isCurrentPlaylistPlaying()
                            && Audio449284.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Audio449284.this.startBlink();
                    }
                }
            } else if ("com.quatalor.musicanova.Audio449284.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager could not load the playlist, it is expanded again from the
                // resource arrays.
                Audio449284.this.expandPlaylist();
            } else if ("com.quatalor.musicanova.Audio449284.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.quatalor.musicanova.Audio449284.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same sequence as PLAYLIST_LOADED without the save, since expandPlaylist asks the
                // manager to save after expanding. The refresh animation stops whether or not a
                // playlist arrived.
                boolean needRestart = Audio449284.this.audioService != null &&
                        (Audio449284.this.audioService.getPlaylist() == null ||
                                Audio449284.this.audioService.getPlaylist().sameAs(Audio449284.this.playlist));
                Playlist.RepeatMode previousRepeatMode = Audio449284.this.getRepeatMode();
                Playlist.ShuffleMode previousShuffleMode = Audio449284.this.getShuffleMode();
                Playlist newPlaylist = Audio449284_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio449284.this.playlist = newPlaylist;
                    Audio449284.this.playlist.repeatMode = previousRepeatMode;
                    Audio449284.this.playlist.shuffleMode = previousShuffleMode;
                    Audio449284.this.syncWithServicePlaylist(Audio449284.this.playlist);
                    Audio449284.this.refreshAdapter();
                    Audio449284.this.updateModeIndicators();
                    if (needRestart) {
                        Audio449284.this.audioService.setPlaylist(Audio449284.this.playlist);
                        Audio449284.this.audioService.retryCount = 0;
                    }
                }
                Audio449284.this.stopRefreshAnimation();
            } else if ("com.quatalor.musicanova.Audio449284.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING has an effect: it stops the refresh animation started by
                // expandPlaylist. A null status is ignored.
                String statusName = intent.getStringExtra("com.quatalor.musicanova.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                        {
                            Audio449284.this.stopRefreshAnimation();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    // ---------------------------------------------------------------------
    // Audio cache service receiver
    // ---------------------------------------------------------------------

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override public void onReceive(Context context, Intent intent) {
        }
    }

    // ---------------------------------------------------------------------
    // Handlers for user interface interaction
    // ---------------------------------------------------------------------

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                Intent intent;
                // Play needs a connected service. It hands over this playlist and starts its
                // current index, or index 0 when there is no playlist.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.retryCount = 0;
                    intent = new Intent(this.audioService.getPlayAction(), null,
                            this, this.audioService.getClass());
                    intent.putExtra("com.quatalor.musicanova.extra.TRACK_INDEX",
                            this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.quatalor.musicanova.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getAnalyticsCategory();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(
                            this.audioService.getStopAction(),
                            null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    Intent pauseIntent = new Intent(
                            this.audioService.getPauseAction(),
                            null, this, this.audioService.getClass());
                    this.startService(pauseIntent);
                }
            } else if (id == R.id.prev) {
                // When the service holds this playlist, prev and next are sent to the service.
                // Otherwise only the local cursor moves and the rows are redrawn, or a toast
                // appears when there is no playlist.
                if (this.isCurrentPlaylistPlaying()) {
                    Intent prevIntent = new Intent(
                            this.audioService.getPreviousAction(),
                            null, this, this.audioService.getClass());
                    this.startService(prevIntent);
                } else {
                    if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(
                                Audio449284.this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (this.isCurrentPlaylistPlaying()) {
                    Intent nextIntent = new Intent(
                            this.audioService.getNextAction(),
                            null, this, this.audioService.getClass());
                    this.startService(nextIntent);
                } else {
                    if (this.playlist != null) {
                        this.playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(
                                Audio449284.this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF,
                // ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast naming the new mode.
                Playlist.ShuffleMode existingShuffleMode = this.getShuffleMode();
                if (existingShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(
                            Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(
                            Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode existingRepeatMode = this.getRepeatMode();
                switch (existingRepeatMode) {
                    case OFF:
                        this.setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(
                                Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    // ---------------------------------------------------------------------
    // Handlers for playlist item interaction
    // ---------------------------------------------------------------------

    @Override
    public final void onItemClick(int trackIndex) {
        // A negative index, such as RecyclerView.NO_POSITION (-1), is ignored.
        if (trackIndex < 0) {
            return;
        }
        this.playTrack(trackIndex);
        getAnalyticsCategory();
        this.getActivityTitleForAnalytics();
    }

    // ---------------------------------------------------------------------
    // Miscellaneous operations
    // ---------------------------------------------------------------------

    void refreshAdapter() {
        // The first call creates the adapter with this activity as context, click listener and
        // context-menu builder. Later calls hand the current playlist to the existing adapter.
        if (this.recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(
                    this, this,
                    this, this.playlist, R.layout.audio_list_row_audio449284));
        } else {
            adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                ((PlaylistAdapter)adapter).setPlaylist(this.playlist);
            }
        }
        // Scrolls back to "listIndex", which savePlaybackState wrote into the activity-private
        // preferences; 0 when it was never saved.
        SharedPreferences settings = this.getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int savedIndex = settings.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(savedIndex);
            }
        }
        // Consumes a pending autoplay with the same rule as the service connection, so whichever
        // of the two runs last with both playlist and service available plays the track.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean playlistIsCurrent = this.playlist.sameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistIsCurrent)) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayPending = false;
                this.autoPlayTrack = -1;
            } else if (this.autoPlayPending) {
                boolean playlistIsCurrent = this.playlist.sameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistIsCurrent)) {
                    playTrack(0);
                }
                this.autoPlayPending = false;
            }
        }
    }

    // Hands the new playlist to the audio service, keeping the service's current track selected.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist. A null service playlist skips the
        // index carry-over and the state copy, but the new playlist is still handed over.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.verify();
                // When the service's playlist does not match the activity's but is sameAs the new
                // one, the service's track position is carried over. Otherwise, when sameAs fails,
                // the method returns without handing the new playlist to the service.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.sameAs(newPlaylist)) {
                        return;
                    }
                    // Uses the service's current index when its item is still the service's
                    // current item. Otherwise it searches the new playlist by item, then by uri.
                    // For example, a service playing uri "b" at old index 1, with "b" at index 3
                    // in the new list, moves the selection to 3. An invalid result leaves the
                    // selection unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.retryCount = 0;
        }
    }

    private void savePlaybackState() {
        if (this.layoutManager != null) {
            // Stores the first fully visible row, or 0 when none is fully visible. With a playlist
            // it also stores the playback state name and the current track index. commit writes
            // synchronously.
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences settings = this.getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Shuffle and repeat modes live in this named file, separate from the activity-private file
     * that getPreferences gives for listIndex.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.quatalor.musicanova.AudioActivity", MODE_PRIVATE);
    }

    private void setRepeatMode(
            Playlist.RepeatMode repeatMode, String prompt) {
        // Applies the mode to the service and the local playlist, repaints the indicator, persists
        // the name, then toasts the prompt unless it is null or empty.
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (prompt != null && prompt.length() > 0) {
            this.showToast(prompt);
        }
    }

    private void setShuffleMode(
            Playlist.ShuffleMode shuffleMode, String prompt) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            // Turning shuffle on reorders the local playlist at once.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's playlist is shuffled only when hasSameOrder reports it differs from
            // the local one, or there is no local playlist. A service sharing this playlist, or
            // holding one already in the same order, is not reshuffled.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (prompt != null && prompt.length() > 0) {
            this.showToast(prompt);
        }
    }

    private void resetSeekBar() {
        // Finds the seek bar lazily, since onStop drops the reference, then zeroes the bar and the
        // time label.
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    private void startBlink() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    void stopBlink() {
        // Acts only once currentTimeView is known, and forces it visible so a stopped blink never
        // leaves the time hidden.
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // ---------------------------------------------------------------------
    // Cache synchronization task
    //
    // Brings the cache state of each playlist item in line with the files on
    // disk and with the track the audio service is currently playing.
    // ---------------------------------------------------------------------

    final class CacheSyncTask
            extends AsyncTask<Object, Void, Boolean> {
        /**
         * Set by syncCacheStates before execute; every field this task touches is read through
         * this reference.
         */
        Audio449284 activity;

        CacheSyncTask() {
            super();
        }

        /**
         * Runs off the main thread. Without a playlist or a bound cache service it does no work
         * and returns false. The result tells onPostExecute whether any cache state changed.
         * Cancellation is checked before each item, so a newer sync can stop an older one
         * mid-list.
         */
        @Override protected final Boolean doInBackground(Object ... params) {
            Playlist playlist = this.activity.playlist;
            boolean workDone = false;
            if (playlist != null &&
                    this.activity.audioCacheService != null) {
                boolean cachingAllowed = CachePolicy.isAllowed();
                boolean resumeQueued = CachePolicy.isDownloadAllowed();
                if (activity.audioService != null) {
                    // When the service holds this playlist, its current item marks the track being
                    // played. Otherwise AudioItem.empty() stands in, so no row matches that track.
                    boolean servicePlaylist = activity.playlist.sameAs(this.activity.audioService.getPlaylist());
                    AudioItem currentTrackItem = servicePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = this.activity.playlist.size();
                    for (int i = 0; i < trackCount && !this.isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean fromCurrentTrack = AudioItem.areSame(item, currentTrackItem);
                            if (this.activity.audioCacheService.isInCache(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                // For a cached item, a flagged entry is unflagged when caching is
                                // disallowed or its file is missing. An unflagged DOWNLOADED entry
                                // is flagged when its file exists and is reset to NONE otherwise.
                                if (cacheItem.flagged) {
                                    // Clear the downloaded flag when the file is no longer on disk
                                    if (!(cachingAllowed && activity.isCachedFileOnDisk(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        workDone = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingAllowed && activity.isCachedFileOnDisk(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    workDone = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED entries are queued again when downloads are allowed; this
                                // does not count as a change. PLAYING or STREAMING entries that
                                // are not the service's current track become STOPPED.
                                if (resumeQueued && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.enqueueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!servicePlaylist || !fromCurrentTrack)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    workDone = true;
                                }
                            }
                            // Mark the current track as playing if appropriate
                            if (servicePlaylist && fromCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    workDone = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    workDone = true;
                                }
                            }
                        }
                    }
                } else {
                    // The audio service isn't running, so don't attempt to mark the current track.
                    int trackCount = this.activity.playlist.size();
                    for (int i = 0; i < trackCount && !this.isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (this.activity.audioCacheService.isInCache(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                // Without a service only the downloaded flag is reconciled:
                                // flagged entries whose file still exists, and unflagged entries
                                // that are not DOWNLOADED, are skipped with no change.
                                if (cacheItem.flagged) {
                                    if (cachingAllowed && activity.isCachedFileOnDisk(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingAllowed && activity.isCachedFileOnDisk(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                workDone = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService audioCacheService_1 = this.activity.audioCacheService;
            }
            return workDone;
        }

        @Override protected final void onCancelled() {
        }

        @Override protected final void onPostExecute(Boolean workDone) {
            // Rows are redrawn only for an uncancelled run that changed something and while the
            // list view exists.
            if (!this.isCancelled() && workDone && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Names of the parent screens come from the activity_000_classes string array.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    // ---------------------------------------------------------------------
    // Handlers
    // ---------------------------------------------------------------------

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Receivers are registered on this manager in onStart, so the services' broadcasts stay
        // within the app.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Audio449284_activity_title);

        ViewStub controlStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.music_controls);
            // An inflated id of -1 (View.NO_ID) lets the inflated controls keep the ids from their
            // own layout, which the findViewById calls below rely on.
            controlStub.setInflatedId(-1);
            View stubView = controlStub.inflate();
            if (stubView == null) {
                controlStub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton topNextButton = (ImageButton)this.findViewById(R.id.next);
        if (topNextButton != null) {
            topNextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Create an adapter for the recycler view of audio items
        //
        this.recyclerView = (RecyclerView)findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (this.stationId == -1) {
            this.stationId = StationNames.getDefault(this);
        }

        boolean isRebooting = false;
        if (savedInstanceState != null) {
            // Keys here mirror onSaveInstanceState. A restored pendingTrackItem means a fetch was
            // interrupted by recreation, which isRebooting records.
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            isRebooting = this.pendingTrackItem == null ? false : true;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            // -1 when the launch intent asks for no autoplay.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayPending = false;
        // While the manager is not loading, an expandable list is loaded through the manager and
        // arrives via PLAYLIST_LOADED. A fixed list is built here from the resource arrays and
        // shown at once.
        if (!Audio449284_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(
                    this, R.array.Audio449284_track_types, R.array.Audio449284_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                boolean maybe = !this.showingTrackInfo && !isRebooting;
                // The load normally accepts a saved playlist up to 86400000 ms (24 hours) old.
                // While the track-info dialog is showing or a fetch was interrupted, 0 is passed
                // instead.
                long maxAge = maybe ? 86400000L : 0L;
                this.loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.id = "Audio449284/playlist_875428_647135_449284";
                Playlist.PlaylistBuilder loadedBuilder = playlistBuilder.addTracks(
                        this, R.array.Audio449284_track_files, R.array.Audio449284_track_titles,
                        R.array.Audio449284_track_descriptions, R.array.Audio449284_track_types);
                loadedBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loadedBuilder.shuffleMode = this.getShuffleMode();
                loadedBuilder.repeatMode = this.getRepeatMode();
                loadedBuilder.ownerClassName = this.getClass().getName();
                this.playlist = loadedBuilder.build();
                this.refreshAdapter();
            }
        } else {
            // During a load in progress the result comes later through PlaylistManagerReceiver.
            // The expandable flags are recomputed only on a fresh start, since a restore already
            // carries them.
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(
                    this, R.array.Audio449284_track_types, R.array.Audio449284_track_files);
            }
            if (Audio449284_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // Hardware volume keys then adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContainer = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adContainer);

        Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors for theme colours until onToolbarSwatchReady delivers extracted
        // ones.
        this.applyThemeColors(-1);
    }

    @Override public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override protected void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        // Start service if not already started
        Intent intent;
        // Binds with the START action unless a binding is already active or requested; the
        // connection callback then reconciles playlists and autoplay.
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            intent = new Intent("com.quatalor.musicanova.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.quatalor.musicanova.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!this.cacheServiceBound) {
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Receive broadcasts from audio service
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.quatalor.musicanova.broadcast.STATE_CHANGED");
            filter.addAction("com.quatalor.musicanova.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.quatalor.musicanova.broadcast.POSITION_CHANGED");
            filter.addAction("com.quatalor.musicanova.broadcast.TRACK_CHANGED");
            filter.addAction("com.quatalor.musicanova.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(
                        this.audioServiceReceiver, filter);
            }
        }

        // Receive responses from SetRingtoneService
        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.quatalor.musicanova.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.quatalor.musicanova.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(
                        this.setRingtoneReceiver, filter);
            }
        }

        // Receive notifications from playlist manager
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.quatalor.musicanova.Audio449284.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.quatalor.musicanova.Audio449284.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.quatalor.musicanova.Audio449284.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.quatalor.musicanova.Audio449284.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.quatalor.musicanova.Audio449284.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(
                        this.playlistManagerReceiver, filter);
            }
        }

        // Refreshes the controls at once from whatever service reference survives; the connection
        // callback refreshes them again.
        this.updateControls();
    }

    @Override protected void onRestart() {
        super.onRestart();
        // On return to an expandable screen, an EXPANDED status triggers a new expansion, while
        // SAVED reloads the file with the 24-hour max age.
        if (this.playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio449284_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override protected void onResume() {
        super.onResume();
    }

    @Override protected void onPause() {
        super.onPause();
        // Saving here records the scroll position and playback state before the activity can be
        // stopped or killed.
        savePlaybackState();
        this.retainingInstance = false;
    }

    @Override protected void onStop() {
        super.onStop();

        // Save the playlist unless the playlist manager is already busy with it
        if (this.playlistExpandable) {
            // Skipped while the manager is saving or expanding, since that work already persists
            // the playlist.
            if (!Audio449284_PlaylistManager.isSavingOrExpanding(this)) {
                this.savePlaylist();
            }
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Unbinding also covers a bind that was requested but never connected. The flags are
        // cleared so onStart binds again.
        if (this.serviceBound || this.serviceBindRequested) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }

        if (this.cacheServiceBound) {
            this.unbindService(this.cacheServiceConnection);
            this.cacheServiceBound = false;
        }

        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Views are dropped so they are looked up again after restart. Stopping the animation
        // removes the progress action view from the refresh item.
        this.trackTitleView = null;
        this.seekBar = null;

        this.stopRefreshAnimation();
    }

    @Override protected void onDestroy() {
        // Stops any running metadata fetch so its callback does not show dialogs on a destroyed
        // activity.
        if (this.pendingInfoTask != null) {
            this.pendingInfoTask.cancel(true);
            this.pendingInfoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;

        super.onDestroy();
    }

    /**
     * Seeds the manager's current playlist with a built playlist carrying only the id, expand
     * mode, modes and owner class. The intent then passes the resource array ids, the file name
     * and SAVE_AFTER_EXPANDING, and the filled playlist returns through PLAYLIST_EXPANDED, which
     * stops the animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.quatalor.musicanova.Audio449284.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(),
                Audio449284_PlaylistManager.class);

        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.id = "Audio449284/playlist_875428_647135_449284";
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = this.getShuffleMode();
        playlistBuilder.repeatMode = this.getRepeatMode();
        playlistBuilder.ownerClassName = this.getClass().getName();
        Audio449284_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        intent.putExtra("com.quatalor.musicanova.PlaylistManager.extra.FILES_RES_ID", R.array.Audio449284_track_files);
        intent.putExtra("com.quatalor.musicanova.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio449284_track_titles);
        intent.putExtra("com.quatalor.musicanova.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio449284_track_descriptions);
        intent.putExtra("com.quatalor.musicanova.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio449284_track_types);

        intent.putExtra("com.quatalor.musicanova.PlaylistManager.extra.FILENAME", "Audio449284_playlist.json");
        intent.putExtra("com.quatalor.musicanova.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        this.startRefreshAnimation();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    private void savePlaylist() {
        Intent intent = new Intent(
                "com.quatalor.musicanova.Audio449284.PlaylistManager.action.SAVE",
                null, this, Audio449284_PlaylistManager.class);
        intent.putExtra("com.quatalor.musicanova.PlaylistManager.extra.FILENAME", "Audio449284_playlist.json");
        // The playlist is passed through the manager's static holder before the SAVE intent is
        // sent, so the manager finds it when it handles the intent.
        Audio449284_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private void loadPlaylist(long requestedMaxAge) {
        Intent intent = new Intent(
                "com.quatalor.musicanova.Audio449284.PlaylistManager.action.LOAD",
                null, this, Audio449284_PlaylistManager.class);
        intent.putExtra("com.quatalor.musicanova.PlaylistManager.extra.FILENAME", "Audio449284_playlist.json");
        // The max age in milliseconds limits how old a saved file may be; the result arrives as
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        intent.putExtra("com.quatalor.musicanova.PlaylistManager.extra.MAX_AGE_MILLISECS", requestedMaxAge);
        this.startService(intent);
    }

    @Override public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration-change restart; onPause clears the flag.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Keys match the reads in onCreate. The scroll position is taken from the live dialog view
        // only while the dialog is showing; otherwise no TrackInfoScrollY key is written and
        // onCreate restores 0.
        if (this.pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", this.lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo) {
            if (this.trackInfoView != null) {
                View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    this.trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putString("StatusText", this.statusText);
    }
}
