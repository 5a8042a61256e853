/*
 * Shows one playlist, built from resource arrays or loaded and expanded through
 * Audio449499_PlaylistManager, and drives a bound AudioService and AudioCacheService with it.
 * onStart binds both services and registers three local broadcast receivers, and onStop undoes
 * this; because the service references arrive asynchronously, most paths check them for null.
 * Commands go out as startService intents, and service broadcasts update the buttons, seek bar,
 * times and title only while the service plays this list. Row context menus offer track info,
 * sound settings behind a permission chain, sharing and cache actions. Shuffle and repeat modes
 * persist in shared preferences and are copied to both lists.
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

/**
 * refreshAdapter passes this activity to PlaylistAdapter three times: as View click listener, as
 * item-click listener and as context-menu builder. Control-button taps, row taps and row context
 * menus therefore all come back to onClick, onItemClick and onCreateItemContextMenu in this class.
 */
public class Audio449499 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuBuilder
{
    // ------ CONSTANTS ------

    private static final String ANALYTICS_EVENT_TYPE = "Audio";

    /**
     * Keys of the saved-instance Bundle. onSaveInstanceState writes them and onCreate reads them
     * back, so renaming a key on only one side silently drops that value after recreation.
     */
    private static final String BAD_HTML_KEY = "LastBad7Html";
    /**
     * Present in the Bundle only while a track-info lookup was in progress. onCreate reads it back
     * as pendingTrackItem and then requests the playlist with a max age of 0 instead of one day.
     */
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    /**
     * Restored into showingTrackInfo. onPrepareDialog fills the info dialog only while that flag
     * is true, and onCreate also uses it to pass a max age of 0 when loading an expandable
     * playlist.
     */
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_DESC_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    /**
     * Written only when the info dialog is showing and its scroll view exists. onCreate therefore
     * reads it with a default of 0, and in that case the dialog opens at the top.
     */
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    /**
     * Stores refreshSpinning, which is true only when a spinner was requested before the refresh
     * menu item existed. After recreation, onCreateOptionsMenu sees the flag and starts the
     * spinner.
     */
    private static final String REFRESH_SPINNING_KEY = "StartProgressWhenActionReady";
    private static final String REFRESH_NEEDED_KEY = "NeedRefreshAction";
    private static final String EXPANDABLE_KEY = "PlaylistIsExpandable";
    /**
     * Holds the last text given to setTrackTitle. onCreate puts it back in the title view at once,
     * before any service broadcast can arrive.
     */
    private static final String STATUS_TEXT_KEY = "StatusText";

    /**
     * These three codes serve three roles: context-menu group ids for the sound items, the
     * requestCode handed to requestPermissions, and values of permissionRequestCode.
     * onContextItemSelected, requestStorageAndSetRingtone and onRequestPermissionsResult therefore
     * all switch on the same numbers.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;

    /**
     * Sound types sent to SetRingtoneService in the RINGTONE_TYPE extra and turned into labels by
     * getRingtoneTypeLabel. They are not the request codes: request 3 maps to ALARM, whose value
     * is 4, and getRingtoneTypeLabel throws for any value other than 1, 2 or 4.
     */
    private static final int RINGTONE = 1;
    private static final int NOTIFICATION = 2;
    private static final int ALARM = 4;

    /**
     * Request code for the system write-settings screen that requestWriteSettings starts.
     * onActivityResult continues the pending sound request only for this code.
     */
    private static final int ACTIVITY_REQUEST_SYSTEM_SETTINGS = 50;

    /**
     * Managed-dialog ids used with showDialog and removeDialog. DIALOG_WAIT is shown while a
     * track's info is fetched, and its onPrepareDialog starts the fetch. showTrackInfo then
     * removes it and shows DIALOG_TRACK_INFO.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_WAIT = 3;

    /**
     * savePlaybackState stores the playlist's current track index under this key.
     */
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    /**
     * savePlaybackState writes this key together with CURRENT_TRACK_KEY into the activity's own
     * preferences; its value is the name of the playlist's playbackState.
     */
    private static final String CURRENT_STATE_KEY = "playerState";
    /**
     * The shuffle and repeat keys live in the separate file returned by getPrefs. They hold enum
     * names that getShuffleMode and getRepeatMode turn back into enums with valueOf.
     */
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms. onCreate and onRestart pass it to loadPlaylist as the
     * maximum age of the saved playlist file.
     */
    private static final long MIN_EXPAND_FREQ = 24 * 60 * 60 * 1000;    // 1 day


    // ------ MEMBERS ------

    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Set in onCreate. All three receivers are registered in onStart and unregistered in onStop
     * through this LocalBroadcastManager, so they only get broadcasts sent through it inside the
     * app's process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Cached button views. updatePlayPauseButtons looks them up again when they are null and shows
     * only one at a time: pause while this list is playing, play otherwise.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Each receiver field is non-null exactly while its receiver is registered. onStart creates
     * and registers a receiver only if its field is null, and onStop unregisters it and nulls the
     * field, so a second onStart cannot register a duplicate.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * String resource for the fallback station name used in share text. It stays -1 until onCreate
     * fills it from StationNames.getDefault, and is kept if already set.
     */
    int defaultStringRes = -1;
    /**
     * Holds the PERMISSION_REQUEST_* code of a ringtone request in progress; -1 means none. It has
     * to outlive the asynchronous hops through the write-settings screen, the rationale dialog and
     * the permission prompt. Every exit path resets it together with permissionRequestPosition.
     */
    private int permissionRequestCode = -1;      // 1 = ringtone, 2 = notification, 3 = alarm
    /**
     * The playlist position of the chosen track (the context menu item id). startSetRingtone
     * receives it as listPosition. -1 means no request is pending.
     */
    private int permissionRequestPosition = -1;

    /**
     * Becomes true in cacheConnection.onServiceConnected, and false on disconnect or in onStop.
     * onStart binds the cache service only while it is false.
     */
    private boolean cacheServiceBound;
    private AudioCacheListener cacheSession;

    /**
     * Read from PodcastPreferences in onStart, each time the activity becomes visible.
     */
    private PlayerType playbackType = PlayerType.STREAM;

    /**
     * A single Toast that showToast reuses: it sets new text on it and shows it again, so rapid
     * shuffle or repeat messages replace each other rather than stacking up.
     */
    private Toast toast = null;
    /**
     * Starting tints for the controls. applyToolbarTheme, called from onCreate and
     * onToolbarSwatchReady, replaces both values. secondaryColor tints the shuffle and repeat
     * indicators while they are off.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * Window color received in onToolbarSwatchReady, painted as the background of the music
     * controls layout.
     */
    private int toolbarColor;

    /**
     * Set in onCreate. playTrackAt, updatePlayerUi, the receivers and the prev/next handlers call
     * getAdapter on it without a null check, so it must exist before any of them run.
     */
    protected RecyclerView playlistRecycler;
    protected LinearLayoutManager layoutManager;
    /**
     * The list this screen shows. It can be replaced by the manager's loaded list, or, in
     * onServiceConnected, by the service's own object when the two are sameAs. After that swap,
     * shuffling or moving the cursor here changes the service's list as well.
     */
    private Playlist playlist;
    /**
     * serviceBinding is set when bindService is called, and serviceBound when the connection
     * arrives. onStart binds only when both are false; onStop unbinds when either is true and then
     * clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean configChanging;

    /**
     * Obtained through the binder once playerConnection connects, and nulled only in onDestroy, so
     * it stays set through onStop. Code that runs before the first binding completes sees null and
     * has to check for it.
     */
    private AudioService audioService;
    /**
     * Set when cacheConnection connects. While it is null, CacheSyncTask returns without changes,
     * and the download and delete actions fall back to startService intents.
     */
    private AudioCacheService audioCacheService;

    /**
     * Each flag gates both adding its item in onCreateItemContextMenu and acting on that item in
     * onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share item from the toolbar menu.
     */
    private boolean shareActionEnabled = true;


    /**
     * True from showTrackInfo until the info dialog's OK button or a cancel. It is saved across
     * recreation, and onPrepareDialog fills the dialog only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * URL of the last stream whose info fetch failed. The fetch listener's onError writes it, and
     * isDifferentFromLastFailed reads it to skip refetching that stream. It is saved under
     * BAD_HTML_KEY, and volatile so a write from another thread is seen by later reads.
     */
    volatile String lastFailedUrl;
    /**
     * The item whose info is being fetched. The info context action sets it and onPrepareDialog
     * reads it for DIALOG_WAIT. showTrackInfo, the wait dialog's cancel, an asset open failure and
     * onDestroy clear it. It is saved as a Parcelable so a recreated activity knows a lookup was
     * running.
     */
    AudioItem pendingTrackItem;
    /**
     * Inflated in onCreateDialog for DIALOG_TRACK_INFO. onPrepareDialog and onSaveInstanceState
     * look up the field views and the scroll view inside it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog. onSaveInstanceState captures it, a posted scrollTo in
     * onPrepareDialog restores it, and showTrackInfo resets it to 0 for each new dialog.
     */
    int trackInfoScrollY;
    /**
     * Field texts for the info dialog. A null or empty value hides that field's heading, divider
     * and text; an empty title shows the track_has_no_title string instead.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The running lookup: an HtmlFetchTask, AssetLoadTask or MetadataLoadTask. It is kept so the
     * wait dialog's cancel and onDestroy can cancel it, and showTrackInfo clears it when a result
     * arrives.
     */
    TrackInfoTask trackInfoTask;

    /**
     * At most one pass runs at a time: syncCacheStates cancels the previous task before starting
     * another, and onStop cancels the current one.
     */
    private CacheSyncTask cacheSyncTask;

    // Brings the rows' cache states in line with the cached files and the playing track
    private void syncCacheStates()
    {
        // Cancelling the older pass makes its loop stop at the next isCancelled check and its
        // onPostExecute return early, so only the newest pass redraws the rows. This method runs
        // when the cache service connects and after every STATE_CHANGED broadcast for this list.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // Set before execute because doInBackground reads the playlist and both services through
        // this reference.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }


    /**
     * True when Playlist.isExpandable finds tracks that need expanding. It decides whether
     * onCreate loads the saved list or builds one from resources, whether onStop saves the list,
     * and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Whether the refresh item stays in the options menu. It is set together with
     * playlistExpandable and saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Captured in onCreateOptionsMenu. It is null before the menu exists or when there is no
     * refresh action; in that case startRefreshAnimation only records the request.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshSpinning;
    /**
     * Reset to false in onCreate. When true, refreshAdapter or onServiceConnected starts track 0
     * once both the list and the service exist.
     */
    private boolean pendingAutoPlay;
    /**
     * Row index taken from the launching intent's AutoPlayTrack extra; -1 means none. Whichever of
     * refreshAdapter and onServiceConnected first finds both a playlist and a service consumes it
     * and resets it to -1, so it plays at most once.
     */
    private int autoPlayTrack = -1;

    /**
     * Last text given to setTrackTitle. Several handlers compare it with the no_track string to
     * decide whether to overwrite or clear the title, and it is saved across recreation.
     */
    private String statusText;

    private SeekBar seekBar;
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView currentTitleView;
    /**
     * Created together with the activity, on the main thread. Task callbacks post dialog removal
     * and display through it so that work runs on the UI thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * The visibility the blinker applies on its next tick. It flips after each tick, so the
     * current-time view alternates between shown and hidden.
     */
    private boolean titleBlinkVisible = false;



    // ------ NESTED CLASSES ------

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Only the RINGTONE_SET and ERROR actions from the filter built in onStart reach this
            // receiver, and neither branch changes the screen.
            String action = intent.getAction();
            boolean matched = false;

            if ("com.quatalor.musicanova.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                matched = true;
            }
            else if ("com.quatalor.musicanova.SetRingtoneService.ERROR".equals(action))
            {
                matched = true;
            }
        }
    }

    /**
     * Handles the manager's results. LOADED and EXPANDED take the list from
     * Audio449499_PlaylistManager.getLastPlaylist(), NOT_LOADED starts an expansion, and an
     * expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.quatalor.musicanova.Audio449499.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist field is replaced, because afterwards sameAs would
                // compare the service's list with the new object. The service counts as linked
                // when it has no list yet or holds one that is sameAs the old list.
                boolean playerLinked = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().sameAs(playlist));

                // Read from preferences before the swap, so the loaded list takes the user's
                // stored modes rather than whatever the file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Get the playlist loaded by the Playlist Manager
                Playlist p = Audio449499_PlaylistManager.getLastPlaylist();
                // A null result leaves the current list and the screen untouched.
                if (p != null)
                {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Runs before refreshAdapter, so the new list already carries the service's
                    // current index and playback state when the rows redraw.
                    syncServiceToPlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Also save the newly-loaded playlist
                    savePlaylist();

                    // Only a linked service is pointed at the new object, and its retryCount is
                    // cleared at the same time.
                    if (playerLinked)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updatePlayerUi();
                    // updatePlayerUi never starts the blinker, so a service paused on this list
                    // needs the blinking time restored here.
                    if (audioService != null && isPlayingThisPlaylist())
                    {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        {
                            if (titleBlinker != null)
                            {
                                titleBlinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.quatalor.musicanova.Audio449499.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved list, so the list is expanded from the resource arrays; this
                // also starts the refresh spinner, and EXPANDED arrives later.
                expandPlaylist();
            }
            else if ("com.quatalor.musicanova.Audio449499.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same replacement as in the LOADED branch, with the same reason for computing
                // playerLinked before the playlist field changes.
                boolean playerLinked = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().sameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Get the playlist loaded by the Playlist Manager
                Playlist p = Audio449499_PlaylistManager.getLastPlaylist();
                if (p != null)
                {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServiceToPlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Don't save the playlist here! It was already saved by the PlaylistManager

                    if (playerLinked)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // Runs even when no list came back, so the spinner started by expandPlaylist
                // cannot outlive the request.
                stopRefreshAnimation();
            }
            else if ("com.quatalor.musicanova.Audio449499.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.quatalor.musicanova.Audio449499.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The extra carries a PlaylistStatus name; when it is missing, the switch is
                // skipped.
                String statusString = intent.getStringExtra("com.quatalor.musicanova.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        // Only an expansion error changes the screen, by ending the spinner; load
                        // and save errors are ignored here.
                        case ERROR_EXPANDING:
                        {
                            stopRefreshAnimation();
                        }
                        break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Mirrors AudioService broadcasts onto the controls. onStart registers it for STATE_CHANGED,
     * NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, TRACK_CHANGED and ERROR.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Broadcasts about a list other than this one are dropped, so another screen's
            // playback never moves this seek bar or title. Until the service is bound, this check
            // drops every broadcast.
            if (!isPlayingThisPlaylist())
            {
                return;
            }

            if ("com.quatalor.musicanova.broadcast.STATE_CHANGED".equals(action))
            {
                String stateText = intent.getStringExtra("com.quatalor.musicanova.extra.STATE");
                intent.getIntExtra("com.quatalor.musicanova.extra.PLAYER_TYPE", 0);

                // valueOf throws IllegalArgumentException for a name that is not a PlaybackState
                // constant, and NullPointerException when the STATE extra is missing.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state)
                {
                    // Preparing counts as playing for the buttons, so pause shows while the track
                    // loads; the position and time start over at 0:00.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopTitleBlink();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                    }
                    break;
                    // onStop nulls seekBar, so a Stopped broadcast after a restart looks the view
                    // up again before resetting it.
                    case Stopped:
                    {
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        stopTitleBlink();

                        // On stop, the title is cleared unless it already shows no_track. For
                        // example, a title 'Song A' becomes empty, while the no_track text stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                    }
                    break;
                    case Playing:
                    {
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                    }
                    break;
                    // Paused leaves the play button showing and starts blinking the current-time
                    // view; Preparing, Stopped and Playing stop the blink.
                    case Paused:
                    {
                        updatePlayPauseButtons(false);

                        if (titleBlinker != null)
                        {
                            titleBlinker.start();
                        }
                    }
                    break;
                }

                // Every state change re-runs the cache sync and redraws the rows, because a row's
                // state depends on whether its track is playing, paused or stopped.
                syncCacheStates();
                RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.quatalor.musicanova.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position is applied only while the seek bar view is cached. After onStop
                    // it stays null until updatePlayerUi looks it up again.
                    int seekPosition = intent.getIntExtra("com.quatalor.musicanova.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.quatalor.musicanova.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // A null or empty text shows no_track. Non-empty text is blanked while the service
                // is stopped, unless the title already shows no_track.
                String text = intent.getStringExtra("com.quatalor.musicanova.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0)
                {
                    // While stopped, clear the text unless "No Track" is showing
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }
                }
                else
                {
                    text = getString(R.string.no_track);
                }

                setTrackTitle(text);
            }
            else if ("com.quatalor.musicanova.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.quatalor.musicanova.broadcast.ERROR".equals(action))
            {
                // The service's error message replaces the title. Because setTrackTitle also
                // stores it in statusText, the message survives recreation.
                String statusString = intent.getStringExtra("com.quatalor.musicanova.extra.ERROR_MESSAGE");
                if (statusString != null)
                {
                    setTrackTitle(statusString);
                }
            }
        }
    }

    /**
     * Runs in the background and reconciles each row's cache record with the file on storage and
     * with the service's current track. doInBackground returns whether any record changed, and
     * onPostExecute redraws the rows only in that case.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio449499 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean modified = false;

            // Until both a playlist and the cache service exist, the pass changes nothing and
            // returns false.
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                // Both policies are read once per pass. Storage availability decides whether
                // cached files count as saved, and download permission decides whether queued
                // items are re-enqueued.
                boolean cacheAllowed = CachePolicy.isStorageAvailable();
                boolean downloadAllowed = CachePolicy.isDownloadAllowed();

                // With the player service, the loop also fixes playing and streaming states;
                // without it, the second loop only checks saved files.
                if (activity.audioService != null)
                {
                    boolean isPlayingThisPlaylist = activity.playlist.sameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, rows are compared with
                    // AudioItem.empty() rather than with the service's item. The current-row
                    // update below also requires isPlayingThisPlaylist.
                    AudioItem currentAudioItem = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    final int n = activity.playlist.size();
                    for (int i = 0; i < n; i++)
                    {
                        // Checked for each row, so a pass cancelled by syncCacheStates or onStop
                        // stops early.
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                        {
                            continue;
                        }

                        String url = item.uri;
                        boolean isCurrentAudioItem = AudioItem.areSame(item, currentAudioItem);

                        // Only rows with a downloaded record are checked against storage here; the
                        // current-row update further down runs for every row.
                        if (activity.audioCacheService.isDownloaded(url))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);

                            // Check that cached items still exist if storage is allowed, set "saved" flag if they do
                            if (cacheItem.flagged)
                            {
                                boolean isSaved = cacheAllowed && activity.isCachedFileAvailable(cacheItem.fileName);

                                if (!isSaved)
                                {
                                    activity.audioCacheService.setItemFlag(url, false);
                                    modified = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean isSaved = cacheAllowed && activity.isCachedFileAvailable(cacheItem.fileName);

                                // If the item is saved, mark it with a flag; if it's just cached, change state to NONE
                                if (isSaved)
                                {
                                    activity.audioCacheService.setItemFlag(url, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }

                                modified = true;
                            }


                            CacheItem.CacheState status = cacheItem.state;


                            // Find any dangling QUEUED downloads and enqueue them
                            if (downloadAllowed && status == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isCacheable() && !item.type.isStream())
                                {
                                    activity.audioCacheService.enqueueDownload(item.uri);
                                }
                            }
                            else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                            {
                                if (!isPlayingThisPlaylist || !isCurrentAudioItem)
                                {
                                    // Set states of any "orphaned" playing/streaming routines
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }
                        }

                        // The service's current track gets its live state: STREAMING or PLAYING
                        // while playing, PAUSED while paused. In any other state its record is
                        // left as it is.
                        if (isPlayingThisPlaylist && isCurrentAudioItem)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                }
                                else
                                {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                }
                                modified = true;
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                modified = true;
                            }
                        }
                    }
                }

                else
                {
                    // Without a player service only the saved-file checks run; playing and queued
                    // states are left alone.
                    final int n = activity.playlist.size();
                    for (int i = 0; i < n; i++)
                    {
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                        {
                            continue;
                        }

                        String url = item.uri;
                        if (activity.audioCacheService.isDownloaded(url))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);

                            // Check that cached items still exist if storage is allowed, set "saved" flag if they do
                            if (cacheItem.flagged)
                            {
                                boolean isSaved = cacheAllowed && activity.isCachedFileAvailable(cacheItem.fileName);

                                if (!isSaved)
                                {
                                    activity.audioCacheService.setItemFlag(url, false);
                                    modified = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean isSaved = cacheAllowed && activity.isCachedFileAvailable(cacheItem.fileName);

                                // If the item is saved, mark it with a flag; if it's just cached, change state to NONE
                                if (isSaved)
                                {
                                    activity.audioCacheService.setItemFlag(url, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }

                                modified = true;
                            }
                        }
                    }
                }
            }

            // Boxed so that onPostExecute can cast the Object result back to Boolean.
            return new Boolean(modified);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean modified = (Boolean)result;
            if (isCancelled())
            {
                return;
            }

            // The rows are redrawn only when a record changed, and only while the recycler and its
            // adapter exist.
            if (modified)
            {
                if (activity.playlistRecycler != null)
                {
                    RecyclerView.Adapter adapter = activity.playlistRecycler.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }


    // ------ METHODS ------

    @Override
    public void onItemClick(int index)
    {
        // A negative index, such as -1, is ignored.
        if (index < 0)
        {
            return;
        }

        // playTrackAt moves this list's cursor and, when the service is bound, hands it this list
        // and asks it to play.
        playTrackAt(index);

        String eventName = getAnalyticsEventName();
        String params = getActivityTitleForAnalytics();
    }

    /**
     * Every item uses the row position as its item id and the action as its group id: 6 for info,
     * 1 to 3 for sound settings, 4 for share. onContextItemSelected reads both back.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // A missing list or an invalid position leaves the menu with neither items nor title.
        if (playlist == null || !playlist.isValidIndex(position))
        {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            // Track info is offered only when the row has an item; the other actions are added
            // either way.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone item appears only on devices with telephony, and startSetRingtone checks
        // this again.
        if (ringtoneMenuEnabled && hasTelephony())
        {
            menu.add(PERMISSION_REQUEST_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationMenuEnabled)
        {
            menu.add(PERMISSION_REQUEST_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmMenuEnabled)
        {
            menu.add(PERMISSION_REQUEST_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareMenuEnabled)
        {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches on the group id set by onCreateItemContextMenu and uses the item id as the row
     * position. An item id of -1 goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        if (itemId == -1)
        {
            return super.onContextItemSelected(item);
        }

        // Playback actions report an analytics event
        boolean trackAction = false;
        switch (item.getGroupId())
        {
            // Stores the item and shows the wait dialog; onPrepareDialog for DIALOG_WAIT starts
            // the actual lookup.
            case 6:
            {
                if (playlist != null)
                {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null)
                    {
                        selected.type.isStream();
                        pendingTrackItem = selected;
                        showDialog(DIALOG_WAIT);
                    }
                }
            }
            break;

            // Sound items: if system settings can already be written, the flow goes straight to
            // the storage permission. Otherwise it opens the write-settings screen first, and
            // onActivityResult resumes the chain.
            case PERMISSION_REQUEST_RINGTONE:
                if (ringtoneMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStorageAndSetRingtone(PERMISSION_REQUEST_RINGTONE, itemId);
                    }
                    else
                    {
                        requestWriteSettings(PERMISSION_REQUEST_RINGTONE, itemId);
                    }
                }
                break;

            case PERMISSION_REQUEST_NOTIFICATION:
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStorageAndSetRingtone(PERMISSION_REQUEST_NOTIFICATION, itemId);
                    }
                    else
                    {
                        requestWriteSettings(PERMISSION_REQUEST_NOTIFICATION, itemId);
                    }
                }
                break;

            case PERMISSION_REQUEST_ALARM:
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStorageAndSetRingtone(PERMISSION_REQUEST_ALARM, itemId);
                    }
                    else
                    {
                        requestWriteSettings(PERMISSION_REQUEST_ALARM, itemId);
                    }
                }
                break;

            case 4:
            {
                if (shareMenuEnabled)
                {
                    if (playlist != null)
                    {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null)
                        {
                            // buildNowPlayingText wraps the item's title, details and URL in the
                            // listening_to string. An empty result falls back to the default
                            // station name.
                            String nowPlaying = buildNowPlayingText(selected);
                            if (nowPlaying.length() == 0)
                            {
                                nowPlaying = getString(R.string.listening_to, StationNames.getName(this, defaultStringRes));
                            }

                            // A plain-text ACTION_SEND lets the user pick any app that accepts
                            // shared text.
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            startActivity(intent);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;

            // Download the track, then play it
            case 11:
            {
                // Builds the PLAY intent that the cache service fires through a PendingIntent once
                // the download finishes. It carries the track index, player type, playlist id,
                // manager prefix, and a PendingIntent that reloads the saved playlist file.
                if (playlist != null)
                {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isCacheable() && !selected.type.isStream())
                    {
                        // A fresh request code keeps PendingIntent.getService from matching and
                        // reusing an existing PendingIntent, since extras are ignored when Android
                        // compares intents.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = selected.title;
                        Intent playIntent = new Intent("com.quatalor.musicanova.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.quatalor.musicanova.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.quatalor.musicanova.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                        {
                            playIntent.putExtra("com.quatalor.musicanova.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.quatalor.musicanova.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio449499_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.quatalor.musicanova.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio449499_PlaylistManager.createLoadIntent(this, "Audio449499_playlist.json");
                        playIntent.putExtra("com.quatalor.musicanova.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null)
                        {
                            // With the cache service bound, the download starts directly.
                            // Otherwise a DOWNLOAD intent starts the service with the same URI and
                            // autoplay PendingIntent.
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(selected.uri, false, true, autoplayIntent);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.quatalor.musicanova.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.quatalor.musicanova.extra.FROM_URI", selected.uri);
                                downloadIntent.putExtra("com.quatalor.musicanova.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.quatalor.musicanova.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                            // Marks the action for the analytics calls after the switch.
                            trackAction = true;
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            break;

            // Download the track only
            case 12:
            {
                // Download only: the URI is enqueued when the service is bound, otherwise sent as
                // a DOWNLOAD intent with AUTOPLAY false. Streams and non-cacheable items are
                // skipped.
                if (playlist != null)
                {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isCacheable() && !selected.type.isStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.enqueueDownload(selected.uri);
                        }
                        else
                        {
                            Intent downloadIntent = new Intent("com.quatalor.musicanova.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.quatalor.musicanova.extra.FROM_URI", selected.uri);
                            downloadIntent.putExtra("com.quatalor.musicanova.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
            }
            break;

            case 13:
            {
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null)
                    {
                        audioCacheService.cancelDownload(selected.uri);
                    }
                }
            }
            break;

            // Both groups play the row through playTrackAt.
            case 14:
            case 15:
                playTrackAt(itemId);
                trackAction = true;
                break;

            case 16:
            {
                // Pause applies only when the service plays this list and this row is its current
                // track; the stop group below uses the same test.
                if (audioService != null && playlist != null
                        && playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.retryCount = 0;
                    audioService.setResumePending(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            break;

            case 17:
            {
                if (audioService != null && playlist != null
                        && playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.retryCount = 0;
                    audioService.setResumePending(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            break;

            // Rewind the track to the beginning
            case 18:
            {
                // Rewind: for the service's current track it seeks to 0 and clears the download
                // progress. For any other row it only clears the progress, which needs the cache
                // service.
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;
                    if (playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.retryCount = 0;
                        audioService.setResumePending(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.setDownloadProgress(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setDownloadProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    }

                    if (changed)
                    {
                        RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;

            case 19:
            {
                // Deletes the cached file directly, or through a DELETE intent when the cache
                // service is not bound.
                if (playlist != null)
                {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCached(selected.uri);
                        }
                        else
                        {
                            Intent deleteIntent = new Intent("com.quatalor.musicanova.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.quatalor.musicanova.extra.FROM_URI", selected.uri);
                            startService(deleteIntent);
                        }
                    }
                }
            }
            break;

            // Groups not handled here go to the superclass.
            default:
                return super.onContextItemSelected(item);
        }

        if (trackAction)
        {
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }

        // Handled groups report true even when their guards skipped the action.
        return true;
    }

    // Create the Dialogs
    @Override
    protected Dialog onCreateDialog(int dialogId)
    {
        // The info dialog's view is kept in trackInfoView so onPrepareDialog can fill it each time
        // the dialog is shown.
        switch (dialogId)
        {
            case DIALOG_TRACK_INFO:
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                final Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int id)
                        {
                            // Clearing the flag on OK or cancel keeps onSaveInstanceState from
                            // recording the dialog as open.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        showingTrackInfo = false;
                    }
                })
                    .create();
                return dialog;
            }

            case DIALOG_WAIT:
            {
                ProgressDialog waitDialog = new ProgressDialog(this);
                waitDialog.setMessage(getString(R.string.getting_track_info));
                waitDialog.setIndeterminate(true);
                // Cancelling the wait dialog cancels the lookup, clears the pending item and
                // removes the dialog, so a later request builds a fresh one.
                waitDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            pendingTrackItem = null;
                            removeDialog(DIALOG_WAIT);
                        }
                    }
                });
                return waitDialog;
            }
        }

        return super.onCreateDialog(dialogId);
    }

    /**
     * Runs on every showDialog. For the info dialog it fills the fields from the trackInfo
     * strings; for the wait dialog it starts the lookup for pendingTrackItem.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        super.onPrepareDialog(dialogId, dialog);

        if (dialogId == DIALOG_TRACK_INFO)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    // A null or empty title shows the track_has_no_title string.
                    String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                            trackInfoTitle : getString(R.string.track_has_no_title);
                    titleText.setText(title);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each optional field shows its heading, divider and text together when non-empty,
                // and hides all three otherwise. The album, year, stream and description blocks
                // below follow the same rule.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after layout. ScrollView clamps scrollTo
                        // to its content, which has no height before layout.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Restore the saved scroll position
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }

        else if (dialogId == DIALOG_WAIT)
        {
            // Copied to a final local so the callbacks below still refer to this item after
            // pendingTrackItem is cleared.
            final AudioItem trackItem = pendingTrackItem;
            if (trackItem != null)
            {
                // Streams: get the Shoutcast info
                if (trackItem.type.isStream())
                {
                    // A stream whose last fetch failed skips the network and shows the dialog
                    // without server info.
                    if (isDifferentFromLastFailed(trackItem.uri))
                    {
                        pendingTrackItem = trackItem;

                        HtmlFetchTask.ResultListener listener = new HtmlFetchTask.ResultListener()
                        {
                            @Override
                            public void onResult(ShoutcastInfo result)
                            {
                                showTrackInfo(trackItem, result);
                            }

                            @Override
                            public void onError(String url, int code)
                            {
                                // Recording the URL makes the next request for this stream skip
                                // the fetch.
                                lastFailedUrl = trackItem.uri;
                                showTrackInfo(trackItem, ShoutcastInfo.empty());
                            }
                        };

                        HtmlFetchTask fetchTask = new HtmlFetchTask(listener);
                        // Stored so the wait dialog's cancel and onDestroy can cancel it.
                        trackInfoTask = fetchTask;
                        fetchTask.execute(new String[]{trackItem.uri});
                    }
                    else
                    {
                        showTrackInfo(trackItem, ShoutcastInfo.empty());
                    }
                }

                // Other tracks: read the metadata
                else
                {
                    pendingTrackItem = trackItem;
                    // Whatever metadata arrives, the dialog is built from the item's own title and
                    // description, because showTrackInfo sets artist, album and year to empty.
                    TrackInfoCallback metadataListener = new TrackInfoCallback()
                    {
                        @Override
                        public void onTrackInfo(TrackInfo taskResult)
                        {
                            showTrackInfo(trackItem, ShoutcastInfo.empty());
                        }
                    };

                    // If it's an asset, use the AssetLoadTask to get metadata instead
                    if (trackItem.isAsset())
                    {
                        AssetLoadTask task = new AssetLoadTask(metadataListener);
                        trackInfoTask = task;

                        try
                        {
                            String track = trackItem.uri;

                            // Asset paths are relative to the playlist folder
                            String folder = playlist != null ? playlist.folder : null;
                            // Asset example: folder "audio" and url "a.mp3" give "audio/a.mp3".
                            // A null or empty folder, or no playlist yet, leaves the url as it is.
                            if (folder != null && !"".equals(folder))
                            {
                                track = folder + "/" + track;
                            }

                            // openFd throws IOException when the path is missing or the asset is
                            // stored compressed, because it can only hand out a file descriptor
                            // for an uncompressed asset.
                            AssetFileDescriptor afd = getAssets().openFd(track);
                            task.execute(new AssetFileDescriptor[]{afd});
                        }
                        catch (IOException e)
                        {
                            // On failure the lookup state is cleared and the wait dialog is
                            // removed through a post, so the removal happens after the current
                            // showDialog call returns.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (uiHandler != null)
                            {
                                uiHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(DIALOG_WAIT);
                                    }
                                });
                            }
                        }
                    }

                    // Regular local audio file
                    else
                    {
                        MetadataLoadTask task = new MetadataLoadTask(metadataListener);
                        trackInfoTask = task;
                        task.execute(new String[]{trackItem.uri});
                    }
                }
            }
            else
            {
                // Without a pending item there is nothing to look up, so the wait dialog is
                // removed and an error toast is shown.
                if (uiHandler != null)
                {
                    uiHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(DIALOG_WAIT);

                            Toast.makeText(Audio449499.this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Builds 'title (artist, album, year)' with only the parts present, separated by commas, and
     * adds the URI for remote items. With no title, it uses the URI alone. Example: title 'Song',
     * no artist, album 'LP', year '1999' and a remote uri U give 'Song (LP, 1999) U', then wrapped
     * in listening_to.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String nowPlaying = "";
        if (item != null)
        {
            final String track = item.title;
            if (track != null && track.length() > 0)
            {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;

                nowPlaying = track;

                // The parenthesis opens only when at least one detail exists, and closes under the
                // same test further down.
                if (hasArtist || hasAlbum || hasYear)
                {
                    nowPlaying += " (";
                }

                if (hasArtist)
                {
                    nowPlaying += artist;

                    if (hasAlbum)
                    {
                        nowPlaying += ", " + album;
                    }

                    if (hasYear)
                    {
                        nowPlaying += ", " + year;
                    }
                }
                else if (hasAlbum)
                {
                    nowPlaying += album;

                    if (hasYear)
                    {
                        nowPlaying += ", " + year;
                    }
                }
                else if (hasYear)
                {
                    nowPlaying += year;
                }

                if (hasArtist || hasAlbum || hasYear)
                {
                    nowPlaying += ")";
                }

                if (item.isRemote())
                {
                    if (nowPlaying.length() > 0)
                    {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            }
            else
            {
                // No title: the URI alone is used; a null or empty URI leaves an empty string for
                // listening_to.
                String url = item.uri;
                if (url != null && url.length() > 0)
                {
                    nowPlaying = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Called from the lookup callbacks. The task and the pending item are cleared at once, and the
     * dialog work is posted to the UI thread.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        trackInfoTask = null;

        pendingTrackItem = null;
        if (uiHandler != null)
        {
            uiHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_WAIT);

                    // Compares by identity: info counts as empty only when it is the same object
                    // that ShoutcastInfo.empty() returns here.
                    if (info != null && info != ShoutcastInfo.empty())
                    {
                        String nl = System.getProperty("line.separator");

                        String desc = info.getTitle();
                        // A non-empty server title is appended after a blank line. For item 'Radio
                        // One' and server title 'Now: Song', the title becomes 'Radio One', two
                        // line separators, then 'Now: Song'.
                        trackInfoTitle = desc.length() > 0 ? item.title + nl + nl + info.getTitle() : item.title;
                        // Five lines: online or offline depending on status != 0, current and
                        // unique listeners, peak listeners, maximum listeners, and bitrate.
                        trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
                                getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + nl +
                                getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + nl +
                                getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + nl +
                                getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Each new dialog starts scrolled to the top, and artist, album and year are
                    // blanked so their sections hide.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // showDialog calls onPrepareDialog, which fills the views from the fields set
                    // just above.
                    showDialog(DIALOG_TRACK_INFO);

                    isDifferentFromLastFailed(item.uri);
                }
            });
        }
    }

    /**
     * True only for a non-null URL that differs from lastFailedUrl; a null URL gives false.
     * Example: with lastFailedUrl null, url 'a' gives true; after 'a' fails, 'a' gives false.
     */
    private boolean isDifferentFromLastFailed(String url)
    {
        if (url != null && !url.equals(lastFailedUrl))
        {
            return true;
        }

        return false;
    }

    /**
     * Asks the cache service for the full path of a cached file name and checks that the file
     * exists. Returns false when the service is missing or the name is null or empty.
     * CacheSyncTask calls it from its background pass.
     */
    private boolean isCachedFileAvailable(String path)
    {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When enabled, the share item is pinned to the toolbar with its icon; otherwise it is
        // removed.
        if (shareActionEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needed, and a spin requested before the menu existed
        // starts now.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        // Defaults for the switch; each mode item replaces them before calling the setter.
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

        int id = item.getItemId();
        switch (id)
        {
            case R.id.shuffle_mode_off:
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;

            // Repeat items need a playlist, while the shuffle items above work without one because
            // setShuffleMode checks for it.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.share:
            {
                String nowPlaying = "";

                // Prefers the service's now-playing text while it has a prepared track, skipping
                // the no_track text, and adds the URI for remote items. This follows the service
                // even when it plays another list.
                if (audioService != null && audioService.isPrepared())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        nowPlaying = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote())
                    {
                        if (nowPlaying.length() > 0)
                        {
                            nowPlaying += " ";
                        }

                        nowPlaying += audioItem.uri;
                    }
                }
                else if (playlist != null)
                {
                    int index = playlist.getCurrentIndex();
                    if (index != -1)
                    {
                        AudioItem currentItem = playlist.getCurrentItem();
                        nowPlaying = buildNowPlayingText(currentItem);
                    }
                }

                // Nothing to share, so it falls back to the default station name.
                if (nowPlaying.length() == 0)
                {
                    nowPlaying = getString(R.string.listening_to, StationNames.getName(this, defaultStringRes));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

                startActivity(intent);
                handled = true;
            }
            break;

            case R.id.refresh:
            {
                // Saves the scroll position and playback state, then asks the manager to re-expand
                // the list and starts the spinner.
                savePlaybackState();
                expandPlaylist();

                String eventName = getAnalyticsEventName();
                String params = getActivityTitleForAnalytics();

                handled = true;
            }
            break;

            // This item only reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
        }

        // Handled items return true; the rest go to the superclass.
        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
            {
                return true;
            }
        }
        else
        {
            return true;
        }

        return false;
    }

    /**
     * Each time the menu is prepared, the submenu items matching the stored shuffle and repeat
     * modes are checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

        MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenu != null)
        {
            SubMenu sub = shuffleModeMenu.getSubMenu();
            if (sub != null)
            {
                shuffleMode = getShuffleMode();
                int modeId = R.id.shuffle_mode_on;
                switch (shuffleMode)
                {
                    case SHUFFLE:
                        modeId = R.id.shuffle_mode_on;
                        break;

                    case SEQUENTIAL:
                        modeId = R.id.shuffle_mode_off;
                        break;
                }

                MenuItem temp = sub.findItem(modeId);
                if (temp != null)
                {
                    temp.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenu != null)
        {
            SubMenu sub = repeatModeMenu.getSubMenu();
            if (sub != null)
            {
                repeatMode = getRepeatMode();
                int modeId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case OFF:
                        modeId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem temp = sub.findItem(modeId);
                if (temp != null)
                {
                    temp.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            // Play: hands this list to the service and asks it to play the list's current index,
            // or 0 when there is no list.
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, Audio449499.this, audioService.getClass());

                    intent.putExtra("com.quatalor.musicanova.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);

                    intent.putExtra("com.quatalor.musicanova.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    String eventName = getAnalyticsEventName();
                    String params = getActivityTitleForAnalytics();
                }
            }

            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, Audio449499.this, audioService.getClass());
                    startService(pauseIntent);
                }
            }

            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, Audio449499.this, audioService.getClass());
                    startService(stopIntent);
                }
            }

            else if (id == R.id.prev)
            {
                // When the service plays this list, it moves to the previous track. Otherwise only
                // this list's cursor moves and the rows redraw, without starting playback; next
                // works the same way.
                if (isPlayingThisPlaylist())
                {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(),
                            null, Audio449499.this, audioService.getClass());
                    startService(prevIntent);
                }
                else if (playlist != null)
                {
                    playlist.previous();

                    RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(),
                        null, Audio449499.this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
            }

            else if (id == R.id.indicator_shuffle)
            {
                // Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    String msg = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(shuffleMode, msg);
                }
                else
                {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    String msg = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(shuffleMode, msg);
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case OFF:
                    {
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        String msg = getString(R.string.repeating_current_song);
                        setRepeatMode(repeatMode, msg);
                    }
                    break;

                    case ONE_TRACK:
                    {
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        String msg = getString(R.string.repeating_all_songs);
                        setRepeatMode(repeatMode, msg);
                    }
                    break;

                    case ALL_TRACKS:
                    {
                        repeatMode = Playlist.RepeatMode.OFF;
                        String msg = getString(R.string.repeat_is_off);
                        setRepeatMode(repeatMode, msg);
                    }
                    break;
                }
            }
        }
    }

    /**
     * On the first call it creates the adapter with this activity as all three listeners; later
     * calls only swap in the current playlist. It then restores the scroll position saved by
     * savePlaybackState and, if the service is bound, consumes any pending autoplay.
     */
    void refreshAdapter()
    {
        if (playlistRecycler == null)
        {
            return;
        }

        RecyclerView.Adapter list = playlistRecycler.getAdapter();
        if (list == null)
        {
            list = new PlaylistAdapter(this, this, this,
                playlist, R.layout.audio_list_row_audio449499);
            playlistRecycler.setAdapter(list);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)playlistRecycler.getAdapter();

            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // 'listIndex' is the first fully visible row, saved in onPause and on refresh; it is 0
            // when nothing was saved.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null)
        {
            // Automatic play on tap
            if (autoPlayTrack >= 0)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean linked = playlist.sameAs(servicePlaylist);

                // Starts the requested row only when the service is stopped or paused on another
                // list, so playback already running is not restarted. Example: with the service
                // paused on another list and autoPlayTrack 3, row 3 plays.
                if (audioService.isStopped() || (audioService.isPaused() && !linked))
                {
                    playTrackAt(autoPlayTrack);
                }

                // Cleared whether or not the track played, so a launch with AutoPlayTrack plays at
                // most once.
                autoPlayTrack = -1;
                pendingAutoPlay = false;
            }

            // Automatic play from the start of the list
            else if (pendingAutoPlay)
            {
                boolean same = playlist.sameAs(audioService.getPlaylist());
                // Same rule applies when starting from row 0.
                if (audioService.isStopped() || (audioService.isPaused() && !same))
                {
                    playTrackAt(0);
                }

                pendingAutoPlay = false;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Created before onStart registers any receiver through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio449499_activity_title);

        ViewStub controller = (ViewStub)findViewById(R.id.music_controls);
        if (controller != null)
        {
            // Sets the control layout into the stub. With NO_ID, the inflated view keeps the id
            // its layout gives it rather than taking a new one.
            controller.setLayoutResource(R.layout.music_controls);
            controller.setInflatedId(View.NO_ID);

            if (controller.inflate() == null)
            {
                controller.setVisibility(View.GONE);
            }
        }

        // Each control is wired to onClick here; updatePlayPauseButtons looks up play and pause
        // again if these fields are null.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleBtn = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleBtn != null)
        {
            shuffleBtn.setOnClickListener(this);
        }

        ImageButton repeatBtn = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatBtn != null)
        {
            repeatBtn.setOnClickListener(this);
        }

        playlistRecycler = (RecyclerView)findViewById(R.id.recycler);
        // The recycler must exist in audio_main, since other methods use it without null checks.
        playlistRecycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistRecycler.setLayoutManager(layoutManager);

        if (defaultStringRes == -1)
        {
            defaultStringRes = StationNames.getDefault(this);
        }

        boolean startTask = false;
        if (savedInstanceState != null)
        {
            // Restores the info-dialog and refresh state that onSaveInstanceState saved under the
            // same keys.
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            lastFailedUrl = savedInstanceState.getString(BAD_HTML_KEY);

            pendingTrackItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (pendingTrackItem != null)
            {
                // A saved pending item means a lookup was running; startTask makes the playlist
                // load below use a max age of 0.
                startTask = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESC_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            refreshSpinning = savedInstanceState.getBoolean(REFRESH_SPINNING_KEY);
            needRefreshAction = savedInstanceState.getBoolean(REFRESH_NEEDED_KEY);
            playlistExpandable = savedInstanceState.getBoolean(EXPANDABLE_KEY);
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // Row to autoplay; -1 when the extra is absent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // If the manager is already loading or expanding, no new request starts, and the manager's
        // broadcast delivers the list later.
        if (!Audio449499_PlaylistManager.isLoadingOrExpanding(this))
        {

            // Expandable lists come from the saved file through the manager; the others are built
            // here from resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio449499_track_types,
                    R.array.Audio449499_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;

                long maxAgeMillis = 0;
                // A normal start accepts a saved file up to 86,400,000 ms old. With the info
                // dialog open or a lookup pending, 0 is passed instead.
                if (!showingTrackInfo && !startTask)
                {
                    maxAgeMillis = MIN_EXPAND_FREQ;
                }

                loadPlaylist(maxAgeMillis);
            }
            else
            {
                // Create the Playlist from resources
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The id, expand mode and owner must match the builder in expandPlaylist, so
                // both paths produce the same playlist identity.
                builder.id = "Audio449499/playlist_875428_647135_449499";
                // Tracks come from four parallel resource arrays: files, titles, descriptions and
                // types.
                builder = builder.addTracks(this, R.array.Audio449499_track_files, R.array.Audio449499_track_titles,
                        R.array.Audio449499_track_descriptions, R.array.Audio449499_track_types);

                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();

                // No broadcast follows for a list built here, so the rows are bound immediately.
                refreshAdapter();
            }
        }
        else
        {
            // On a fresh start the flags are computed again; after recreation the saved values are
            // kept.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio449499_track_types,
                        R.array.Audio449499_track_files);

                needRefreshAction = playlistExpandable;
            }

            // If an expansion is already running, the spinner is requested again, and it starts
            // once the menu exists.
            if (Audio449499_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Volume keys on this screen change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show a banner ad
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Save rotation
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // Passing -1 makes applyToolbarTheme take its colors from the toolbar_theme attribute.
        applyToolbarTheme(-1);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return ANALYTICS_EVENT_TYPE;
    }

    // Returns the Activity title for Analytics tracking purposes
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio449499_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Back from the write-settings screen: if writing is now allowed and the request was not
        // dropped, the flow continues to the storage permission. Otherwise the pending request is
        // dropped.
        if (requestCode == ACTIVITY_REQUEST_SYSTEM_SETTINGS)
        {
            if (canWriteSettings())
            {
                // Check that a permission request hasn't been handled already, e.g. if Back was pressed
                if (permissionRequestCode != -1 && permissionRequestPosition != -1)
                {
                    requestStorageAndSetRingtone(permissionRequestCode, permissionRequestPosition);
                }
            }
            else
            {
                permissionRequestCode = -1;
                permissionRequestPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // Cancels a running lookup, then drops the pending item and the service reference.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        // Each pause stores the first visible row, together with the list's playback state and
        // current index.
        super.onPause();
        savePlaybackState();

        configChanging = false;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable lists are refreshed on restart. An EXPANDED status expands again, and a
        // SAVED status reloads with a one-day maximum age.
        if (playlistExpandable)
        {
            AdManager.onActivityRestart();

            PlaylistStatus status = Audio449499_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(MIN_EXPAND_FREQ);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set when the framework retains state across a configuration change; onPause sets it back
        // to false.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The pending item is saved only while a lookup runs, which is how onCreate can tell that
        // a lookup was interrupted.
        if (pendingTrackItem != null)
        {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingTrackItem);
        }

        outState.putString(BAD_HTML_KEY, lastFailedUrl);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        // The scroll position is read from the live dialog view; when the dialog is closed, no
        // scroll value is written.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESC_KEY, trackInfoDescription);
        outState.putBoolean(REFRESH_SPINNING_KEY, refreshSpinning);
        outState.putBoolean(REFRESH_NEEDED_KEY, needRefreshAction);
        outState.putBoolean(EXPANDABLE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Start up/bind the player service
        playbackType = PodcastPreferences.getPlayerType(this);

        // Binds the player only once: a START intent with BIND_AUTO_CREATE creates the service if
        // needed, and serviceBinding blocks a second bind until onStop.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent startIntent = new Intent("com.quatalor.musicanova.audio.action.START",
                    null, this, AudioService.class);
            startIntent.putExtra("com.quatalor.musicanova.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound)
        {
            // Binds the cache service while it is not connected; syncCacheStates runs when the
            // connection arrives.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Set up the receiver for communication with the AudioService
        if (audioServiceReceiver == null)
        {
            // The filter lists the five service actions, plus CATEGORY_DEFAULT.
            IntentFilter intentFilter = new IntentFilter("com.quatalor.musicanova.broadcast.STATE_CHANGED");

            intentFilter.addAction("com.quatalor.musicanova.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.quatalor.musicanova.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.quatalor.musicanova.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.quatalor.musicanova.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create the new Receiver
            audioServiceReceiver = new AudioServiceReceiver();

            // Register the new Receiver if it was successfully created
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Set up the receiver to set ringtones
        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.quatalor.musicanova.SetRingtoneService.RINGTONE_SET");

            intentFilter.addAction("com.quatalor.musicanova.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create the new receiver
            setRingtoneReceiver = new SetRingtoneReceiver();

            // Register the receiver if it was created successfully
            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Set up the receiver for communication with the Playlist Manager
        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.quatalor.musicanova.Audio449499.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.quatalor.musicanova.Audio449499.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.quatalor.musicanova.Audio449499.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.quatalor.musicanova.Audio449499.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.quatalor.musicanova.Audio449499.PlaylistManager.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create the new receiver
            playlistManagerReceiver = new PlaylistManagerReceiver();

            // Register the receiver if it was created successfully
            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Refreshes the controls from whatever service reference is held; playerConnection
        // refreshes them again once binding completes.
        updatePlayerUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Saves the expandable list unless the manager is still saving or expanding it.
        if (playlistExpandable && !Audio449499_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        // Stops a running cache pass before the services are unbound.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds when a bind was requested or completed, then clears both flags so the next
        // onStart binds again.
        if (serviceBound || serviceBinding)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheServiceBound)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached views are dropped, so setTrackTitle and updatePlayerUi look them up again;
        // progressUpdater stops reposting while seekBar is null.
        currentTitleView = null;
        seekBar = null;

        // The spinner stops because no manager broadcast can reach this activity until onStart
        // registers again.
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int windowColor, int toolbarColor)
    {
        // Use the window color as the background of the music controls
        if (windowColor != -1)
        {
            // Uses the window color as the background of the controls; -1 means there is none.
            this.toolbarColor = windowColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        // Receives the toolbarColor parameter, not the field set above from the window color.
        applyToolbarTheme(toolbarColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        // Layout the base activity uses for this screen's content.
        setContentView(R.layout.audio_main);
    }

    /**
     * Moves this list's cursor, then asks the service to play that row with this list. If the
     * player is not bound, the play intent is also used to bind; otherwise the controls refresh at
     * once.
     */
    private void playTrackAt(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)playlistRecycler.getAdapter();
        // The adapter supplies the item. With no adapter or no item nothing is played, although
        // the cursor has already moved.
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setResumePending(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.quatalor.musicanova.extra.TRACK_INDEX", index);
                startService(intent);

                // Nulling the title view makes updatePlayerUi reload the title from the service.
                currentTitleView = null;
                if (!serviceBound)
                {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updatePlayerUi();
                }
            }
        }
    }

    // Update the play/pause buttons, seek bar and track texts
    private void updatePlayerUi()
    {
        // Looked up on each call, since onStop nulls the cached seek bar.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // Only show the player state if the player is playing this list
            if (audioService == null || !isPlayingThisPlaylist())
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopTitleBlink();

                RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            seekBar.setEnabled(true);
            if (audioService.isPrepared())
            {
                // Once the track is prepared, the seek bar's max becomes the duration, so progress
                // and max use the service's own units.
                seekBar.setMax(audioService.getDuration());

                // Music state could have changed while activity was stopped, update title
                if (currentTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                String message = "";
                int position = audioService.getCurrentPosition();
                // A position of -1 from the service means there is no position yet, shown as 0:00.
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    message = TimeFormatter.format(position);
                }
                else
                {
                    seekBar.setProgress(0);
                    message = "0:00";
                }
                setCurrentTimeText(message);

                int duration = audioService.getDuration();
                if (duration != -1)
                {
                    message = TimeFormatter.format(duration);
                }
                else
                {
                    message = "0:00";
                }
                setTotalTimeText(message);

                // Update UI only while playing
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                seekBar.setProgress(0);
            }

            // Progress slider listener
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    if (fromUser && audioService != null)
                    {
                        if (isPlayingThisPlaylist())
                        {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }
                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                }
            });

            // Finally sets the buttons from the live playing state.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Shows pause only when whilePlaying is true and the service plays this list. For example,
     * while another list plays, this screen shows play.
     */
    private void updatePlayPauseButtons(boolean whilePlaying)
    {
        boolean enabled = whilePlaying && isPlayingThisPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setVisibility(enabled ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Asks the manager to rebuild the list from the resource arrays and save it afterwards. Before
     * the request, a playlist with this list's id, owner and current modes is stored as the
     * manager's last playlist; then the spinner starts. The result arrives as PLAYLIST_EXPANDED or
     * an ERROR broadcast.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.quatalor.musicanova.Audio449499.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio449499_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // Same id, expand mode and owner as the builder in onCreate.
        builder.id = "Audio449499/playlist_875428_647135_449499";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Playlist original = builder.build();
        Audio449499_PlaylistManager.setLastPlaylist(original);

        intent.putExtra("com.quatalor.musicanova.PlaylistManager.extra.FILES_RES_ID", R.array.Audio449499_track_files);
        intent.putExtra("com.quatalor.musicanova.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio449499_track_titles);
        intent.putExtra("com.quatalor.musicanova.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio449499_track_descriptions);
        intent.putExtra("com.quatalor.musicanova.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio449499_track_types);

        intent.putExtra("com.quatalor.musicanova.PlaylistManager.extra.FILENAME", "Audio449499_playlist.json");
        // Asks the manager to save the result after expanding, which is why the EXPANDED handler
        // does not save.
        intent.putExtra("com.quatalor.musicanova.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Removes the progress view from the refresh item and clears any deferred spin request.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshSpinning = false;
    }

    /**
     * With the menu item present, the spinner shows now; otherwise refreshSpinning defers it until
     * onCreateOptionsMenu.
     */
    void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshSpinning = false;
        }
        else
        {
            // Start once the menu item is available
            refreshSpinning = true;
        }
    }

    /**
     * Requests the saved list file with a maximum age. The answer comes back as PLAYLIST_LOADED,
     * PLAYLIST_NOT_LOADED or an ERROR broadcast.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.quatalor.musicanova.Audio449499.PlaylistManager.action.LOAD", null, this,
                Audio449499_PlaylistManager.class);
        intent.putExtra("com.quatalor.musicanova.PlaylistManager.extra.FILENAME", "Audio449499_playlist.json");
        intent.putExtra("com.quatalor.musicanova.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The manager takes the list to save from setLastPlaylist, so that call comes before the SAVE
     * request.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.quatalor.musicanova.Audio449499.PlaylistManager.action.SAVE", null, this,
                Audio449499_PlaylistManager.class);
        intent.putExtra("com.quatalor.musicanova.PlaylistManager.extra.FILENAME", "Audio449499_playlist.json");

        Audio449499_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    // Connect to the AudioService
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder holds a reference to the service; the null checks below allow for it
            // yielding null.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.reference.get();
            serviceBound = true;

            updatePlayerUi();
            if (audioService != null && isPlayingThisPlaylist())
            {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                {
                    if (titleBlinker != null)
                    {
                        titleBlinker.start();
                    }
                }
            }

            // Associate the playlist with the audio service
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service with no list, or with an empty one, takes this list.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setResumePending(false);
                }

                // Use the service's copy when it holds the same playlist
                else if (playlist.sameAs(servicePlaylist))
                {
                    // From here on, both sides share one object, so cursor, shuffle and playback
                    // state stay in step; the adapter is pointed at that object too.
                    playlist = servicePlaylist;
                    audioService.retryCount = 0;
                    audioService.setResumePending(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)playlistRecycler.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Play track requested by click on list
                if (autoPlayTrack >= 0)
                {
                    // Runs after the list is linked, so the index refers to the list the service
                    // now holds. Playback under way is not restarted.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.sameAs(audioService.getPlaylist())))
                    {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                }

                // Play from the beginning of the list
                else if (pendingAutoPlay)
                {
                    // Unlike a tap request, this starts row 0 whatever the service is doing.
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }
            // Once the service is known, the indicators follow the stored modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }
        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag changes; the audioService reference is kept.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.reference.get();
            cacheServiceBound = true;
            // switchFile and prefetch run on the service before syncCacheStates. CacheSyncTask
            // does nothing until audioCacheService is set here.
            audioCacheService.switchFile("audio_cache.dat");

            audioCacheService.prefetch("Audio449499_cache.dat");
            syncCacheStates();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag and the session are cleared; audioCacheService is kept.
            cacheServiceBound = false;

            cacheSession = null;
        }
    };

    // Hand the playlist to the audio service, keeping the service's current track where possible
    private void syncServiceToPlaylist(Playlist newPlaylist)
    {
        // Both callers in this class assign newPlaylist to the playlist field first, so
        // matches(playlist) compares the service's list with the new one.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.verify();
                // If the service's list does not match, it must still be sameAs the new list.
                // Otherwise the method returns and the service keeps its own list.
                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.sameAs(newPlaylist))
                    {
                        return;
                    }

                    // The service list's index is kept when the item at that index is still the
                    // current item. Otherwise the current item is searched in the new list, first
                    // as an item and then by URI, giving -1 if absent. Example: if the service's
                    // index is 2 but it plays a track now at index 5 of the new list, the cursor
                    // becomes 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index outside the new list leaves that list's cursor unchanged.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Whenever the service had a list, the new list takes on the service's playback
                // state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // This hand-over is also reached when the service had no list.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton btn = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (btn != null)
        {
            int color = 0;
            // SHUFFLE tints the icon with primaryColor. SEQUENTIAL, and any other mode, restore
            // the plain icon and use secondaryColor.
            switch (mode)
            {
                default:
                case SEQUENTIAL:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;

                case SHUFFLE:
                    color = primaryColor;
                    break;
            }

            btn.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView btn = (ImageView)findViewById(R.id.indicator_repeat);
        if (btn != null)
        {
            int color = 0;
            // ONE_TRACK swaps to the repeat-one icon. OFF and ALL_TRACKS both use the plain icon
            // and differ only by the final filter: secondaryColor for OFF, primaryColor for
            // ALL_TRACKS.
            switch (mode)
            {
                default:
                case OFF:
                {
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                }
                break;

                case ONE_TRACK:
                {
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                }
                break;

                case ALL_TRACKS:
                {
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = ThemeUtils.getColor(this, R.attr.colorPrimary);
                    btn.setColorFilter(color);
                    color = primaryColor;
                }
                break;
            }

            btn.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private SharedPreferences getPrefs()
    {
        // A named file rather than getPreferences, so the modes are kept apart from the
        // per-activity row position and playback state.
        SharedPreferences prefs = getSharedPreferences("com.quatalor.musicanova.AudioActivity", MODE_PRIVATE);
        return prefs;
    }

    /**
     * Stores the mode on this list and shuffles it at once when turned on, then does the same for
     * the service's list. Finally it persists the mode name and shows the message, if there is
     * one.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        // Store the shuffle setting, and if it's "on," shuffle the playlist immediately
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        AudioService player = audioService;
        Playlist servicePlaylist = null;
        if (player != null)
        {
            servicePlaylist = player.getPlaylist();
        }

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;

            // Shuffle the service's playlist too unless it has the same tracks as ours
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service's list is shuffled only when there is no local list, or when
                // hasSameOrder reports that it differs from the just-shuffled local list.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PLAYLIST_MODE_KEY, mode.name());
                // commit writes synchronously, so the stored mode is in place before
                // getShuffleMode next reads it.
                editor.commit();
            }
        }

        // Show any appropriate message as a toast
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * The preferences file decides the mode, with SEQUENTIAL as the default, and a stored name
     * that is not a ShuffleMode constant makes valueOf throw. The list, service and SEQUENTIAL
     * fallbacks run only when prefs is null.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null)
        {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_KEY,
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Applies the mode to the service first, then to this list, the indicator and the preferences
     * file, and shows the message if there is one.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        AudioService player = audioService;
        if (player != null)
        {
            player.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }

        // Show any appropriate message as a toast
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Follows the same rule as getShuffleMode, with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null)
        {
            mode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    private void savePlaybackState()
    {
        // Runs only once the layout manager exists. It saves the first fully visible row, or 0
        // when there is none, and refreshAdapter scrolls back to it.
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
            {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);

                    if (playlist != null)
                    {
                        // The playback state name and the current index are written in the same
                        // commit.
                        editor.putString(CURRENT_STATE_KEY, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Ignores null or empty messages and creates the shared Toast on first use.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }

    }

    /**
     * With -1, primaryColor becomes the text color of the toolbar_theme style and stays unchanged
     * if the attribute is missing; any other value becomes primaryColor directly. secondaryColor
     * is derived from the same style, or else equals primaryColor.
     */
    private void applyToolbarTheme(int toolbarSwatch)
    {
        if (toolbarSwatch == -1)
        {
            int res = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (res != 0)
            {
                toolbarSwatch = ThemeUtils.getTextColor(ThemeUtils.obtainStyle(this, res));
                this.primaryColor = toolbarSwatch;
            }
        }
        else
        {
            this.primaryColor = toolbarSwatch;
        }

        // Set secondary color to default
        this.secondaryColor = this.primaryColor;
        int res = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (res != 0)
        {
            this.secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainStyle(this, res), this.primaryColor);
        }

        // Play, pause, prev, next and the time and title texts use primaryColor. The shuffle and
        // repeat indicators start with secondaryColor until their update methods recolor them.
        ImageView iv = (ImageView)findViewById(R.id.play);
        if (iv != null)
        {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView)findViewById(R.id.pause);
        if (iv != null)
        {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView)findViewById(R.id.track_title);
        if (titleText != null)
        {
            titleText.setTextColor(primaryColor);
        }

        TextView currentTimeText = (TextView)findViewById(R.id.time_current);
        if (currentTimeText != null)
        {
            currentTimeText.setTextColor(primaryColor);
        }

        iv = (ImageView)findViewById(R.id.prev);
        if (iv != null)
        {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView)findViewById(R.id.next);
        if (iv != null)
        {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView)findViewById(R.id.indicator_shuffle);
        if (iv != null)
        {
            iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView)findViewById(R.id.indicator_repeat);
        if (iv != null)
        {
            iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = (TextView)findViewById(R.id.time_total);
        if (totalTimeText != null)
        {
            totalTimeText.setTextColor(primaryColor);
        }
    }

    private void setCurrentTimeText(String text)
    {
        // The title blinker toggles this same view.
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when the view is missing, so saved state and later title
     * comparisons see the latest text.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (currentTitleView == null)
        {
            currentTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (currentTitleView != null)
        {
            currentTitleView.setText(title);
        }
    }

    /**
     * 'Audio' is lowercased and '_event' appended, giving 'audio_event'.
     */
    private static String getAnalyticsEventName()
    {
        String name = "Audio";
        name = name.toLowerCase();
        name += "_event";

        return name;
    }

    /**
     * Stops the blinker and makes the time visible again, since a tick may have left it INVISIBLE.
     * It does nothing while the time view is not cached.
     */
    void stopTitleBlink()
    {
        if (titleBlinker != null && currentTimeView != null)
        {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each tick sets the current-time view to the stored visibility and then flips that value, so
     * the time blinks while paused; the timing of the ticks is up to BlinkTimer.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                int visible = titleBlinkVisible ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(visible);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * requestCode is a PERMISSION_REQUEST_* code and listPosition the track's place in the list.
     * Both are stored first because the permission answer arrives later, in
     * onRequestPermissionsResult. The request code sent is requestCode, so that method can dispatch
     * on it.
     */
    private void requestStorageAndSetRingtone(int requestCode, int listPosition)
    {
        permissionRequestCode = requestCode;
        permissionRequestPosition = listPosition;

        final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int hasPermission = ContextCompat.checkSelfPermission(this, permission);
        // Without the storage permission, a rationale dialog is shown first when the platform asks
        // for one; otherwise the permission is requested directly.
        if (hasPermission != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int button)
                            {
                                switch (button)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        {
                                            // Reads the field because this listener runs later;
                                            // the field still holds requestCode unless another
                                            // request has replaced it.
                                            ActivityCompat.requestPermissions(Audio449499.this,
                                                    new String[]{permission}, permissionRequestCode);
                                        }
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        {
                                            permissionRequestCode = -1;
                                            permissionRequestPosition = -1;
                                        }
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            public  void onCancel(DialogInterface dialog)
                            {
                                permissionRequestCode = -1;
                                permissionRequestPosition = -1;
                            }
                        });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
            }

            // Wait for response in onRequestPermissionsResult(), below
        }
        else
        {
            // Permission already granted: request code 1 maps to RINGTONE, 2 to NOTIFICATION and 3
            // to ALARM (value 4), and the pending request is cleared at once.
            switch (requestCode)
            {
                case PERMISSION_REQUEST_RINGTONE:
                {
                    startSetRingtone(listPosition, RINGTONE);
                }
                break;

                case PERMISSION_REQUEST_NOTIFICATION:
                {
                    startSetRingtone(listPosition, NOTIFICATION);
                }
                break;

                case PERMISSION_REQUEST_ALARM:
                {
                    startSetRingtone(listPosition, ALARM);
                }
                break;
            }

            permissionRequestCode = -1;
            permissionRequestPosition = -1;
        }
    }

    /**
     * Asks the user to allow writing system settings. OK opens the system screen for this package
     * with ACTIVITY_REQUEST_SYSTEM_SETTINGS, and onActivityResult continues from there; Cancel or
     * Back drops the pending request.
     */
    private void requestWriteSettings(int requestCode, int listPosition)
    {
        permissionRequestCode = requestCode;
        permissionRequestPosition = listPosition;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int button)
                    {
                        switch (button)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                {
                                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                    // The package: URI opens the settings screen on this app's own
                                    // entry.
                                    intent.setData(Uri.parse("package:com.quatalor.musicanova"));
                                    startActivityForResult(intent, ACTIVITY_REQUEST_SYSTEM_SETTINGS);
                                }
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                {
                                    permissionRequestCode = -1;
                                    permissionRequestPosition = -1;
                                }
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        permissionRequestCode = -1;
                        permissionRequestPosition = -1;
                    }
                });
    }

    /**
     * Uses the stored list position. An empty grantResults array, as when the prompt is dismissed,
     * starts nothing, and the pending request is cleared afterwards for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
        String permissions[], int[] grantResults)
    {
        // If request is cancelled, the result arrays will be empty
        switch (requestCode)
        {
            case PERMISSION_REQUEST_RINGTONE:
            {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtone(permissionRequestPosition, RINGTONE);
                }
            }
            break;

            case PERMISSION_REQUEST_NOTIFICATION:
            {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtone(permissionRequestPosition, NOTIFICATION);
                }
            }
            break;

            case PERMISSION_REQUEST_ALARM:
            {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtone(permissionRequestPosition, ALARM);
                }
            }
            break;

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            break;
        }

        permissionRequestCode = -1;
        permissionRequestPosition = -1;
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the row is valid, the
     * track is not a stream, and, for ringtones, that the device has telephony; each failure shows
     * a toast. Otherwise SetRingtoneService receives the item, folder and type, and reports back
     * to SetRingtoneReceiver.
     */
    private void startSetRingtone(int listPosition, int type)
    {
        boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (!externalStorageAvailable)
        {
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null)
        {
            AudioItem item = playlist.isValidIndex(listPosition) ? playlist.getItem(listPosition) : null;
            if (item != null)
            {
                if (item.type.isStream())
                {
                    String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type));
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    return;
                }

                if (!hasTelephony() && type == RINGTONE)
                {
                    String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.quatalor.musicanova.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.quatalor.musicanova.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.quatalor.musicanova.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            }
            else
            {
                String message = getString(R.string.error_could_not_get_selected_item);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String message = getString(R.string.error_no_playlist);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a sound type to its label. Only 1, 2 and 4 are valid; anything else throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int type)
    {
        int resId = 0;
        switch (type)
        {
            case RINGTONE:
                resId = R.string.ringtone;
                break;

            case NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    /**
     * From API 23 (M) on, writing system settings needs a user grant, checked with
     * Settings.System.canWrite; earlier versions allow it without one.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }
        else
        {
            canWrite = true;
        }

        return canWrite;
    }

    /**
     * Each run updates the progress and time from the service and reposts itself after 1000 ms
     * while the service plays. It stops once playback stops, the service reference is null, or
     * seekBar has been cleared.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getCurrentPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // Keep updating as long as we're playing
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * True only when the service and the list both exist and the service's list is sameAs this
     * one.
     */
    private boolean isPlayingThisPlaylist()
    {
        return (audioService != null && playlist != null && playlist.sameAs(audioService.getPlaylist()));
    }

    /**
     * A missing TelephonyManager counts as having telephony.
     */
    private boolean hasTelephony()
    {
        TelephonyManager mgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        boolean telephony = mgr == null || mgr.getPhoneType() != 0;       // 0 = phone type none, not running on a phone

        return telephony;
    }

    /**
     * The same listener handles OK and Cancel, so callers switch on the button; the cancel
     * listener covers Back.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener callback,
                                   DialogInterface.OnCancelListener cancel)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, callback)
            .setNegativeButton(android.R.string.cancel, callback)
            .setOnCancelListener(cancel)
            .create()
            .show();
    }
}
