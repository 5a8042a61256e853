/*
 * Shows one playlist of tracks with play, pause, previous, next, shuffle and repeat controls, and
 * drives playback through a bound AudioService and downloads through a bound AudioCacheService.
 * The playlist is either built at once from resource arrays or loaded and expanded in the
 * background by Audio449493_PlaylistManager, whose result arrives as a local broadcast that
 * PlaylistManagerReceiver installs and hands to the service. onStart binds both services and
 * registers three local broadcast receivers, and onStop unbinds and unregisters them all, so every
 * service reference and callback works inside that window. The playlist, audioService and
 * audioCacheService fields are shared by the click handlers, the receivers and the background
 * CacheSyncTask. A row's context menu sets ringtones through a chain of permission checks, or
 * opens a track info dialog whose contents are fetched asynchronously and kept across recreation
 * in the saved instance state.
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
 * The activity is its own click listener for the transport buttons, and its own item click
 * listener and context menu builder for the rows, which is why refreshTrackList passes this three
 * times to PlaylistAdapter.
 */
public class Audio449493 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuBuilder {

    private static boolean enabled = true;
    /**
     * Static, so one checker serves every instance; isParentReachable asks it with the key
     * "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Background color of the music controls, set only when onToolbarSwatchReady receives a swatch
     * other than -1.
     */
    private int themeColor;
    /**
     * The last text given to setTrackTitle. It is saved as "StatusText", and it is compared
     * against the no_track string to decide whether the title may be overwritten.
     */
    private String statusText;
    /**
     * Set when the playback connection connects and cleared only in onDestroy, not in onStop, so a
     * non-null value does not prove a live binding; serviceBound tracks that.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Null until cacheConnection connects. While it is null, the download and delete menu actions
     * send intents to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * At most one sync runs at a time: syncCacheStates cancels the previous task before it starts
     * a new one, and onStop cancels it and drops it.
     */
    private CacheSyncTask cacheSyncTask;

    // Brings the rows' cache states in line with the cached files and the playing track
    private void syncCacheStates()
    {
        // Cancelling first stops two tasks from rewriting the same cache states out of order.
        // cancel(true) also interrupts the worker, and the task's loops stop at the next
        // isCancelled check.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // The task reads the activity's fields directly from its background thread, so the
        // reference must be set before execute.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }
    /**
     * Inflated by onCreateDialog(2). onPrepareDialog fills it, and onSaveInstanceState reads its
     * scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog. It is saved only while the dialog shows, read back as 0
     * when absent, and applied by a post in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are written by showTrackInfo or the metadata callback, read by
     * onPrepareDialog(2), and saved to the bundle so a recreated activity can fill the dialog
     * again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. Context menu group 6 sets it before showDialog(3); the
     * fetch callbacks, onDestroy and a cancelled progress dialog clear it.
     */
    AudioItem pendingItem;
    /**
     * The fetch in flight for dialog 3. It is kept so that onDestroy or cancelling the progress
     * dialog can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose info fetch failed, which isDifferentBadHtml uses to skip a
     * repeat fetch. It is volatile so a write made on any thread is seen by the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays call for the PlaylistManager path. In that case the playlist
     * arrives by broadcast, is saved in onStop and is reloaded in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first of onServiceConnected and refreshTrackList to find both service and
     * playlist plays track 0, unless the service is busy with this playlist, and then clears the
     * flag.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView trackList;
    protected LinearLayoutManager trackLayoutManager;
    /**
     * The refresh menu item. It is null before the menu exists or when refresh was removed, and
     * then showRefreshAction only records the request in progressPending.
     */
    private MenuItem refreshItem;
    /**
     * Records a spinner request made before the menu existed; onCreateOptionsMenu replays it. It
     * is saved as "StartProgressWhenActionReady".
     */
    private boolean progressPending;
    /**
     * Whether the refresh item stays in the options menu. onCreate sets it to true only for
     * expandable playlists.
     */
    private boolean needRefresh;
    /**
     * True while the info dialog (id 2) is meant to be visible. Its OK and cancel handlers clear
     * it, and it is saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * The playlist shown in the list. It may become the very instance the service holds (see
     * onServiceConnected), so changes to it can affect playback.
     */
    private Playlist playlist;
    private AudioCacheListener cacheListener;
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    int defaultStringRes = -1;
    /**
     * The sound request code (1 ringtone, 2 notification, 3 alarm) and the track index, carried
     * through the rationale dialog, the system settings screen and the permission result. A value
     * of -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingPermissionArg = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One reused Toast, so a quick run of mode changes replaces the visible text instead of
     * queueing several toasts.
     */
    private Toast toast = null;
    /**
     * The two control colors are replaced by applyThemeColors during onCreate. These initial
     * values stay only when the toolbar theme attribute cannot be resolved.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * bindRequested blocks a second bindService while a connection is still pending. serviceBound
     * becomes true only in onServiceConnected. onStop clears both flags.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Feature switches that decide which row context menu entries exist and whether share is an
     * action in the toolbar.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Phase of the blink. The blinker runnable flips it on each tick.
     */
    private boolean indicatorBlinkOn = false;
    /**
     * Created on the thread that builds the activity, the main thread, so runnables posted from
     * fetch callbacks run where views and dialogs may be touched.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Rotation recorded once in onCreate, or -1 when no display is found.
     */
    private int displayRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" extra, or -1. It is used once by onServiceConnected or
     * refreshTrackList, whichever first has both a playlist and a service.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service object. Its value may be null, which
            // is why the later steps check audioService before use.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.reference.get();
            serviceBound = true;
            // The first UI refresh runs before the playlist handoff below, so it shows whatever
            // the service was already doing.
            updatePlaybackUi();

            if (audioService != null) {
                // When reconnecting to a paused playback of this playlist, the blinking
                // current-time label resumes.
                if (isPlayingThisPlaylist() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                // The service keeps any non-empty playlist that is not sameAs ours, so opening
                // this screen does not hijack another playlist's playback.
                Playlist p = audioService.getPlaylist();
                if (p != null && p.size() != 0) {
                    if (playlist.sameAs(p)) {
                        // Adopting the service's own instance means the list and the service share
                        // one current index and one playback state, so rows reflect playback with
                        // no copying.
                        playlist = p;
                        audioService.retryCount = 0;
                        audioService.setResumePending(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                } else {
                    // An empty or missing service playlist is replaced with ours. Retries and a
                    // pending resume are reset so nothing left over from before restarts.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setResumePending(false);
                }

                // Auto-play starts only when the service is stopped, or paused on a different
                // playlist. For example, AutoPlayTrack=2 while the service is paused on this
                // playlist plays nothing, and the request is still consumed.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.sameAs(audioService.getPlaylist())))
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Indicators are drawn from the stored preferences, which setShuffleMode and
            // setRepeatMode keep in step with both playlists.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its old reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.reference.get();
            cacheServiceBound = true;
            // The service is switched to its shared data file before this activity's file is
            // prefetched. The row sync then runs, because cache states can be read only now.
            audioCacheService.switchFile("audio_cache.dat");

            audioCacheService.prefetch("Audio449493_cache.dat");
            syncCacheStates();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // The listener is dropped together with the binding it came from.
            cacheListener = null;
        }
    };

    // toggles the current time text while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                // The label shows when the flag is on and hides when it is off, then the flag
                // flips, so each blinker tick alternates the visibility.
                currentTimeView.setVisibility(indicatorBlinkOn ? View.VISIBLE : View.INVISIBLE);
                indicatorBlinkOn = !indicatorBlinkOn;
            }
        }
    });

    /**
     * Runs on the UI thread through the seek bar's message queue. It reschedules itself every 1000
     * ms only while the service reports isPlaying, so it stops on its own after a pause or stop,
     * and updatePlaybackUi restarts it.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (progressBar != null)
                {
                    int pos = audioService.getCurrentPosition();
                    // A position of -1 means the service has none. SeekBar clamps the -1 to 0, and
                    // the label reads "0:00".
                    if (pos != -1)
                    {
                        progressBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else
                    {
                        progressBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    boolean started = audioService.isPlaying();
                    if (started)
                    {
                        progressBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the sentence used when sharing a track that the service is not playing. For example,
     * title "Song", artist "A", no album, year "1999" and a remote uri U give listening_to("Song
     * (A, 1999) U").
     */
    private String describeTrack(AudioItem item)
    {
        // The result is always passed through the listening_to format, so it is a non-empty
        // sentence even when trackInfo stays empty (a null item, or an item with neither title nor
        // uri).
        String trackInfo = "";
        if (item != null)
        {
            if (item.title != null && item.title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                trackInfo = item.title;
                // Parentheses appear only when at least one of artist, album or year is present,
                // and the present ones are joined by ", " in that order.
                if (hasArtist || hasAlbum || hasYear)
                {
                    trackInfo += " (";

                    if (hasArtist)
                    {
                        trackInfo += artist;

                        if (hasAlbum)
                        {
                            trackInfo += ", " + album;
                        }

                        if (hasYear)
                        {
                            trackInfo += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        trackInfo += album;

                        if (hasYear)
                        {
                            trackInfo += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        trackInfo += year;
                    }

                    trackInfo += ")";
                }

                // Remote items get their uri appended after a space. An item without a title shows
                // its uri alone, without this suffix.
                if (item.isRemote())
                {
                    if (trackInfo.length() > 0)
                    {
                        trackInfo += " ";
                    }

                    trackInfo += item.uri;
                }
            }
            else
            {
                if (item.uri != null && item.uri.length() > 0)
                {
                    trackInfo = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackInfo);
    }

    /**
     * Builds the screen in this order: the controls are inflated and wired, the list is set up,
     * saved state is restored, and then the playlist is created or requested. Service work waits
     * for onStart and the bind callbacks.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio449493_activity_title);

        // setInflatedId(NO_ID) lets the inflated root keep the id from its own layout.
        // onToolbarSwatchReady finds that root by R.id.music_controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
        // them often. The other buttons only need their listener.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // The layout must provide R.id.recycler: many later methods call trackList.getAdapter()
        // without a null check.
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        trackLayoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(trackLayoutManager);

        // -1 marks the value as unset. It is the string resource passed to StationNames.getName for
        // the fallback share text.
        if (defaultStringRes == -1)
        {
            defaultStringRes = StationNames.getDefault(this);
        }

        boolean trackInfoPending;
        // Every key read here is written by onSaveInstanceState under the same name, including
        // "LastBad7Html".
        if (savedInstanceState != null)
        {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pendingItem counts as info still being fetched, which below turns the
            // playlist load's maximum age into 0.
            if (pendingItem != null)
            {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The title restored from the saved text is written to the view at once, before any
            // service connects.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // -1, meaning no auto-play, when the extra is missing.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is not already loading, the decision is made now. When it is loading,
        // its broadcast will deliver the playlist.
        if (!Audio449493_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio449493_track_types,
                    R.array.Audio449493_track_files);
            if (playlistExpandable)
            {
                needRefresh = true;
                // The maximum age is 86400000 ms (24 hours) for a normal start, or 0 when the info
                // dialog is showing or a fetch is pending; the playlist arrives later through
                // PlaylistManagerReceiver.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            }
            else
            {
                // A fixed playlist is built synchronously from the four resource arrays, with
                // shuffle and repeat taken from preferences, and the list appears at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same id string is used in expandPlaylist.
                builder.id = "Audio449493/playlist_875428_647135_449493";
                builder.addTracks(this, R.array.Audio449493_track_files,
                        R.array.Audio449493_track_titles, R.array.Audio449493_track_descriptions,
                        R.array.Audio449493_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshTrackList();
            }
        }
        else
        {
            // On a fresh start the flags are computed again. On a restore the saved flags are
            // kept.
            if (savedInstanceState == null)
            {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio449493_track_types,
                        R.array.Audio449493_track_files);
            }

            // While the manager is expanding, the refresh spinner shows (or is deferred) until
            // PLAYLIST_EXPANDED or an ERROR broadcast hides it.
            if (Audio449493_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }

        // Hardware volume keys control the music stream while this screen has focus.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 asks for the toolbar theme's text color.
        applyThemeColors(-1);
    }

    /**
     * Play, pause and stop are sent as startService intents using the action names supplied by the
     * service, so the service is started and keeps playing after the activity unbinds.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();

            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // Play always pushes this activity's playlist to the service first, so
                    // pressing play switches the service over even when it was playing another
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    Intent setProgressIntent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    // Without a playlist, play asks for track 0.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    setProgressIntent.putExtra("com.quatalor.musicanova.extra.TRACK_INDEX", trackIndex);
                    setProgressIntent.putExtra("com.quatalor.musicanova.extra.PLAYER_TYPE", 0);
                    startService(setProgressIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent setProgressIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(setProgressIntent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent setProgressIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(setProgressIntent);
                }
            }
            else if (id == R.id.prev)
            {
                // Previous and next go through the service only when it holds this playlist.
                // Otherwise only the local cursor moves and the rows are redrawn, with no
                // playback.
                if (isPlayingThisPlaylist())
                {
                    Intent setProgressIntent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(setProgressIntent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent setProgressIntent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(setProgressIntent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Shuffle toggles between its two modes. The toast text says the new state.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with one toast per
                // step.
                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Share becomes a toolbar action or is removed. Refresh is kept only when needRefresh is true,
     * and it is captured in refreshItem so the spinner can be attached to it later.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        boolean result = false;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed is applied now that the item exists.
            if (progressPending)
            {
                showRefreshAction();
            }
        }
        else
        {
            // Clearing the field makes later showRefreshAction calls defer instead of touching a
            // removed item.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, result);
    }

    /**
     * Runs each time the menu opens and checks the submenu entry matching the stored modes. Any
     * repeat mode other than ONE_TRACK and ALL_TRACKS checks the "off" entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu sub = item.getSubMenu();
            if (sub != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem checkItem = sub.findItem(id);
                if (checkItem != null)
                {
                    checkItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu sub = item.getSubMenu();
            if (sub != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }

                MenuItem checkItem = sub.findItem(id);
                if (checkItem != null)
                {
                    checkItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A result of true means handled here. Branches that leave it false fall through to
     * super.onOptionsItemSelected at the end.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = true;
        int id = item.getItemId();

        if (id == R.id.share)
        {
            // Share text is chosen in this order: the service's now-playing text when it is
            // prepared, then the local playlist's current track, then the fallback below.
            String msg = "";

            if (audioService != null && audioService.isPrepared())
            {
                String nowPlaying = audioService.getNowPlayingText();
                // The no_track placeholder is not shared as if it were a title.
                if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                {
                    msg = getString(R.string.listening_to, nowPlaying);
                }

                // For a remote item the uri is appended even when the now-playing text was empty;
                // in that case the message is only the uri.
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null)
                {
                    if (currentItem.isRemote())
                    {
                        if (msg.length() > 0)
                        {
                            msg += " ";
                        }

                        msg += currentItem.uri;
                    }
                }
            }
            else
            {
                // An index of -1 means the playlist has no current track, so msg stays empty and
                // the fallback is used.
                if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    msg = describeTrack(playlist.getCurrentItem());
                }
            }

            // Last fallback: a listening_to message with the name in defaultStringRes.
            if (msg.length() == 0)
            {
                msg = getString(R.string.listening_to, StationNames.getName(this, defaultStringRes));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, msg);
            startActivity(intent);
        }
        else if (id == R.id.shuffle_mode_off)
        {
            // The result is set to false so the selection also reaches super.onOptionsItemSelected
            // after the mode is stored.
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            result = false;
        }
        else if (id == R.id.shuffle_mode_on)
        {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            result = false;
        }
        else if (id == R.id.repeat_mode_off)
        {
            // Without a playlist the repeat entries change nothing and go to super instead.
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
            else
            {
                result = false;
            }
        }
        else if (id == R.id.repeat_mode_single)
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
            else
            {
                result = false;
            }
        }
        else if (id == R.id.repeat_mode_all)
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
            else
            {
                result = false;
            }
        }
        else if (id == R.id.refresh)
        {
            // The list position is saved first, so that when the expanded playlist arrives
            // refreshTrackList scrolls back to it.
            savePlaybackState();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
        else if (id == R.id.goto_current_track)
        {
            // This entry only shows a toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent setProgressIntent = new Intent(audioService.getStopAction(),
                                                      null, this, audioService.getClass());
                startService(setProgressIntent);
            }
        }
        else
        {
            result = false;
        }

        if (!result)
        {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Rows built by onCreateItemContextMenu carry the track index as the item id and the action as
     * the group id. Groups 11 to 19 are also handled here; any other group, or an id of -1, goes
     * to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Intent intent = null;
        int trackIndex = item.getItemId();
        AudioItem playlistItem;
        boolean ok = false;

        if (trackIndex == -1)
        {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId())
        {
            // Setting a sound needs write-settings access first (API 23 and above) and storage
            // access second. The group number doubles as the request code 1, 2 or 3 through both
            // steps.
            case 1:
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(1, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;

            case 2:
                if (notificationSoundEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(2, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;

            case 3:
                if (alarmSoundEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(3, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;

            case 4:
                if (shareEnabled)
                {
                    if (playlist != null)
                    {
                        // A null item (for example a stale index) gives a toast instead of an
                        // intent, so nothing is started.
                        playlistItem = playlist.getItem(trackIndex);
                        if (playlistItem != null)
                        {
                            String msg = describeTrack(playlistItem);
                            if (msg.length() == 0)
                            {
                                msg = getString(R.string.listening_to, StationNames.getName(this, defaultStringRes));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, msg);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                           Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;

            case 6:
                // track info
                if (playlist != null)
                {
                    playlistItem = playlist.getItem(trackIndex);
                    if (playlistItem != null)
                    {
                        playlistItem.type.isLiveStream();
                        // The item is parked in pendingItem because showDialog(3) leads to
                        // onPrepareDialog, which reads it to start the fetch.
                        pendingItem = playlistItem;
                        showDialog(3);
                    }
                }
                break;

            case 11: // download and play
                if (playlist != null)
                {
                    playlistItem = playlist.getItem(trackIndex);
                    // Only cacheable, non-live items can be downloaded; other rows silently do
                    // nothing.
                    if (playlistItem != null && playlistItem.isCacheable() && !playlistItem.type.isLiveStream())
                    {
                        // Each PendingIntent gets a fresh request code from IdGenerator, so it
                        // stays distinct and does not replace a pending intent for another track.
                        int requestCode = IdGenerator.next();
                        Playlist playlistForIntent = playlist;
                        String title = playlistItem.title;

                        // After the download, this PLAY intent starts AudioService on the track.
                        // It names the playlist, the manager's action prefix and the title.
                        Intent actionIntent = new Intent("com.quatalor.musicanova.audio.action.PLAY", null, this,
                                AudioService.class);
                        actionIntent.putExtra("com.quatalor.musicanova.extra.TRACK_INDEX", trackIndex);
                        actionIntent.putExtra("com.quatalor.musicanova.extra.PLAYER_TYPE", 0);
                        if (playlistForIntent != null)
                        {
                            actionIntent.putExtra("com.quatalor.musicanova.extra.PLAYLIST_ID", playlistForIntent.id);
                        }
                        actionIntent.putExtra("com.quatalor.musicanova.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio449493_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            actionIntent.putExtra("com.quatalor.musicanova.extra.TITLE", title);
                        }

                        // A second PendingIntent that starts the manager's load of
                        // Audio449493_playlist.json travels inside the play intent.
                        Intent loadIntent = Audio449493_PlaylistManager.createLoadIntent(this, "Audio449493_playlist.json");
                        actionIntent.putExtra("com.quatalor.musicanova.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent onDownloadIntent = PendingIntent.getService(this, requestCode, actionIntent, 0);
                        if (onDownloadIntent != null)
                        {
                            // When the cache service is bound it is called directly. Otherwise a
                            // DOWNLOAD intent with AUTOPLAY true and the play PendingIntent starts
                            // it without a binding.
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(playlistItem.uri, false, true, onDownloadIntent);
                            }
                            else
                            {
                                String url = playlistItem.uri;
                                intent = new Intent("com.quatalor.musicanova.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.quatalor.musicanova.extra.FROM_URI", url);
                                intent.putExtra("com.quatalor.musicanova.extra.AUTOPLAY", true);
                                intent.putExtra("com.quatalor.musicanova.extra.AUTOPLAY_INTENT", onDownloadIntent);
                                startService(intent);
                            }
                            // Setting ok sends the selection through the analytics helpers after
                            // the switch.
                            ok = true;
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12: // download
                if (playlist != null)
                {
                    playlistItem = playlist.getItem(trackIndex);
                    if (playlistItem != null && playlistItem.isCacheable() && !playlistItem.type.isLiveStream())
                    {
                        // Plain download: either a direct enqueue, or a DOWNLOAD intent with
                        // AUTOPLAY false.
                        if (audioCacheService != null)
                        {
                            audioCacheService.enqueueDownload(playlistItem.uri);
                        }
                        else
                        {
                            String url = playlistItem.uri;

                            intent = new Intent("com.quatalor.musicanova.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.quatalor.musicanova.extra.FROM_URI", url);
                            intent.putExtra("com.quatalor.musicanova.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case 13: // Cancel
                // Cancelling needs the bound cache service; there is no intent fallback, so it
                // does nothing before the service connects.
                if (playlist != null && audioCacheService != null)
                {
                    playlistItem = playlist.getItem(trackIndex);
                    if (playlistItem != null)
                    {
                        audioCacheService.cancelDownload(playlistItem.uri);
                    }
                }
                break;

            case 14: // play
            case 15:
                playTrack(trackIndex);
                ok = true;
                break;

            case 16: // pause
                // Pause and stop act only when the row is the current track of the playlist the
                // service holds, so the menu of another row cannot stop unrelated playback.
                if (audioService != null && playlist != null &&
                    playlist.sameAs(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(trackIndex))
                {
                    audioService.retryCount = 0;
                    audioService.setResumePending(false);

                    Intent setProgressIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(setProgressIntent);
                }
                break;

            case 17: // stop
                if (audioService != null && playlist != null &&
                    playlist.sameAs(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(trackIndex))
                {
                    audioService.retryCount = 0;
                    audioService.setResumePending(false);

                    Intent setProgressIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(setProgressIntent);
                }
                break;

            case 18: // rewind
                // Rewind seeks to 0 and resets the download progress when the row is playing now;
                // otherwise it only resets the progress, and only if the cache service is bound.
                // Rows are redrawn only when one of these happened.
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;

                    if (playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.retryCount = 0;
                        audioService.setResumePending(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null)
                        {
                            audioCacheService.setDownloadProgress(playlist.getUri(trackIndex), 0);
                        }

                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setDownloadProgress(playlist.getUri(trackIndex), 0);
                        changed = true;
                    }

                    if (changed)
                    {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19: // delete
                if (playlist != null)
                {
                    playlistItem = playlist.getItem(trackIndex);
                    if (playlistItem != null)
                    {
                        // Delete calls the bound cache service directly, or sends a DELETE intent
                        // with the uri when it is not bound.
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCached(playlistItem.uri);
                        }
                        else
                        {
                            String url = playlistItem.uri;

                            intent = new Intent("com.quatalor.musicanova.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.quatalor.musicanova.extra.FROM_URI", url);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        if (ok)
        {
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }

        // Every handled group returns true, even when a guard meant nothing was done.
        return true;
    }

    /**
     * Null or empty messages are ignored. Otherwise the single toast has its text replaced and is
     * shown again.
     */
    private void showToast(String msg)
    {
        if (msg != null && msg.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * A named preferences file, so shuffle and repeat are shared with any activity that opens the
     * same name. savePlaybackState uses getPreferences, which belongs to this activity alone.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.quatalor.musicanova.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The fetch is cancelled and references are dropped. Unbinding already happened in onStop.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Asks the manager service to load the saved playlist JSON if it is not older than
     * maxAgeMillis. The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
     * triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.quatalor.musicanova.Audio449493.PlaylistManager.action.LOAD", null, this,
                Audio449493_PlaylistManager.class);
        intent.putExtra("com.quatalor.musicanova.PlaylistManager.extra.FILENAME", "Audio449493_playlist.json");
        intent.putExtra("com.quatalor.musicanova.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * A playlist with id and modes but no tracks is handed to the manager through
     * setCurrentPlaylist before the EXPAND intent starts, and the intent carries the resource
     * array ids and asks for a save afterwards. The answer is PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.quatalor.musicanova.Audio449493.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio449493_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio449493/playlist_875428_647135_449493";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Playlist p = builder.build();
        Audio449493_PlaylistManager.setCurrentPlaylist(p);
        intent.putExtra("com.quatalor.musicanova.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio449493_track_files);
        intent.putExtra("com.quatalor.musicanova.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio449493_track_titles);
        intent.putExtra("com.quatalor.musicanova.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio449493_track_descriptions);
        intent.putExtra("com.quatalor.musicanova.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio449493_track_types);
        intent.putExtra("com.quatalor.musicanova.PlaylistManager.extra.FILENAME", "Audio449493_playlist.json");
        intent.putExtra("com.quatalor.musicanova.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner shows now, or is deferred until the menu exists, and stays until the
        // expanded or error broadcast hides it.
        showRefreshAction();
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. Dismissing
     * with back calls the cancel listener.
     */
    private void showConfirmDialog(String message,
                                          DialogInterface.OnClickListener onClickListener,
                                          DialogInterface.OnCancelListener onCancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                                    .setMessage(message)
                                    .setPositiveButton(android.R.string.ok, onClickListener)
                                    .setNegativeButton(android.R.string.cancel, onClickListener)
                                    .setOnCancelListener(onCancelListener)
                                    .create()
                                    .show();
    }

    /**
     * The pending fields are recorded first because the permission request, the rationale dialog
     * and the result callback all finish after this method returns.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingPermissionArg = trackIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED)
        {
            // When the system says a rationale is due, the explanation is shown first, and the
            // permission is requested only after OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio449493.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Cancel, or any other button, drops the pending request
                                        // so onActivityResult cannot resume it later.
                                        pendingRequestCode = -1;
                                        pendingPermissionArg = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingPermissionArg = -1;
                            }
                        });
            }
            else
            {
                // the request code tells onRequestPermissionsResult() which sound type to set
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
            // Without the permission the method stops here, and onRequestPermissionsResult
            // finishes the job.
            return;
        }

        // Request codes 1, 2 and 3 map to the RingtoneManager types, the only values
        // getSoundTypeName accepts.
        switch (requestCode)
        {
            case 1:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        // After a direct set, the pending state is cleared so no later callback repeats it.
        pendingRequestCode = -1;
        pendingPermissionArg = -1;
    }

    /**
     * Explains why, then opens the system write-settings screen for this package with request code
     * 50. onActivityResult checks the access again and continues with setSoundWithPermission using
     * the stored code and index.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingPermissionArg = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            switch (which)
                                            {
                                                case DialogInterface.BUTTON_POSITIVE:
                                                {
                                                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                                    intent.setData(
                                                            Uri.parse("package:com.quatalor.musicanova"));
                                                    startActivityForResult(intent, 50);
                                                    break;
                                                }

                                                case DialogInterface.BUTTON_NEGATIVE:
                                                default:

                                                    pendingRequestCode = -1;
                                                    pendingPermissionArg = -1;
                                                    break;
                                            }
                                        }
                                    },
                                    new DialogInterface.OnCancelListener()
                                    {
                                        @Override
                                        public void onCancel(DialogInterface dialog)
                                        {
                                            pendingRequestCode = -1;
                                            pendingPermissionArg = -1;
                                        }
                                    });
    }

    /**
     * Turns a RingtoneManager type into the localized name used inside error messages.
     */
    private String getSoundTypeName(int soundType)
    {
        int resId = -1;

        switch (soundType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                // Only the RingtoneManager types are sound types. Request codes 1 to 3 must be
                // mapped before they reach here.
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(resId);
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * a phone radio for ringtones. Only then does it hand the item, folder and type to
     * SetRingtoneService, whose outcome is broadcast to SetRingtoneReceiver.
     */
    private void setRingtone(int trackIndex, int soundType)
    {
        AudioItem playlistItem = null;

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                // An invalid index, such as the -1 left after the pending fields were cleared,
                // leaves the item null and ends in the "could not get selected item" toast.
                if (playlist.isValidIndex(trackIndex))
                {
                    playlistItem = playlist.getItem(trackIndex);
                }

                if (playlistItem != null)
                {
                    if (playlistItem.type.isLiveStream())
                    {
                        String msg;

                        msg = getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(soundType));

                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Only the ringtone needs a phone radio. Notification and alarm
                        // sounds go ahead without one.
                        if (!hasCellularRadio() && soundType == RingtoneManager.TYPE_RINGTONE)
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.quatalor.musicanova.SetRingtoneService.AUDIO_ITEM", playlistItem);
                            intent.putExtra("com.quatalor.musicanova.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.quatalor.musicanova.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        }
                    }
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
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg)
    {
        // The mode is applied to both the activity's playlist and the service's playlist, because
        // they may be different objects.
        Playlist activityPlaylist = this.playlist;

        if (activityPlaylist != null)
        {
            activityPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                activityPlaylist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's playlist is shuffled only if its order differs from the just-shuffled
            // local one. When both fields hold one instance (adopted in onServiceConnected),
            // hasSameOrder is true and the list is not shuffled twice.
            boolean shuffle = shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (activityPlaylist == null || !servicePlaylist.hasSameOrder(activityPlaylist));
            if (shuffle)
            {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                String modeName = shuffleMode.name();
                editor.putString("PLAYLIST_MODE", modeName);
                // commit writes synchronously, so getShuffleMode sees the new value at once.
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0)
        {
            showToast(msg);
        }
    }

    /**
     * SHUFFLE tints the icon with primaryColor and leaves the drawable as it is. SEQUENTIAL, and
     * any other mode, restore the plain shuffle icon in secondaryColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton button;

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            int color;

            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;

                case SHUFFLE:
                    color = primaryColor;
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service is told first, then the local playlist is updated whether or not the two are the
     * same playlist, then the mode is stored and the toast is shown.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                String modeName = repeatMode.name();
                editor.putString("REPEAT_MODE", modeName);
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0)
        {
            showToast(msg);
        }
    }

    /**
     * ONE_TRACK gets the repeat-one icon; OFF and ALL_TRACKS use the plain repeat icon. Active
     * modes are tinted primaryColor and OFF is tinted secondaryColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView imgView;

        imgView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imgView != null)
        {
            int color;

            switch (repeatMode)
            {
                case OFF:
                    imgView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;

                case ONE_TRACK:
                    imgView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;

                case ALL_TRACKS:
                    imgView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imgView.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;

                default:
                    imgView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imgView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            imgView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Stored preferences decide the mode, with SEQUENTIAL as the default. A stored name that is
     * not a constant makes valueOf throw IllegalArgumentException. The playlist and service
     * fallbacks apply only when getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            String s = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(s);
        }

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Same lookup as getShuffleMode, with REPEAT_MODE and a default of OFF.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            String s = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(s);
        }

        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Binds both services and registers the three local receivers. Each step is guarded so a
     * repeated onStart does not bind or register twice. The closing updatePlaybackUi shows the "no
     * track" state until the service connects.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            // The bind intent carries the START action and player type 0. BIND_AUTO_CREATE creates
            // the service if it is not already running.
            Intent intent = new Intent("com.quatalor.musicanova.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.quatalor.musicanova.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound)
        {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.quatalor.musicanova.broadcast.STATE_CHANGED");
            filter.addAction("com.quatalor.musicanova.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.quatalor.musicanova.broadcast.POSITION_CHANGED");
            filter.addAction("com.quatalor.musicanova.broadcast.TRACK_CHANGED");
            filter.addAction("com.quatalor.musicanova.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Receivers go through LocalBroadcastManager, so only broadcasts sent inside this app
            // reach them.
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new
                    IntentFilter("com.quatalor.musicanova.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.quatalor.musicanova.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "com.quatalor.musicanova.Audio449493.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.quatalor.musicanova.Audio449493.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.quatalor.musicanova.Audio449493.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.quatalor.musicanova.Audio449493.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.quatalor.musicanova.Audio449493.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Undoes onStart: the expandable playlist is saved unless the manager is already saving, the
     * sync task is cancelled, both services are unbound and the receivers are unregistered.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable)
        {
            if (!Audio449493_PlaylistManager.isSaving(this))
            {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || bindRequested)
        {
            // A binding still waiting for its connection is unbound too.
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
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

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping the cached title view makes the next updatePlaybackUi take the title from the
        // service again, because it checks titleView == null.
        titleView = null;
        progressBar = null;
        // Any spinner is removed, and a deferred spinner request is cleared as well.
        hideRefreshAction();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The list position and track state are saved on every pause, so they survive even if the
        // activity is later killed without onStop.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * For expandable playlists, the manager's recorded status decides: EXPANDED expands again,
     * SAVED reloads with a 24-hour maximum age, and any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.onActivityRestart();

            PlaylistStatus status = Audio449493_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Writes the keys that onCreate reads back. The scroll offset is written only while the info
     * dialog shows, so otherwise it restores as 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the first fully visible row (0 when none is) plus the playlist's playback state and
     * current index in this activity's own preferences. refreshTrackList scrolls back to that row.
     */
    private void savePlaybackState()
    {
        if (trackLayoutManager != null)
        {
            int listIndex = trackLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        editor.putString("playerState",
                                         playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Compares playlists with sameAs only. It is true even when the service is stopped, as long as
     * it still holds this playlist.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null &&
                playlist.sameAs(audioService.getPlaylist());
    }

    /**
     * A missing TelephonyManager counts as having a radio. Only PHONE_TYPE_NONE counts as none,
     * and that hides the ringtone entry and blocks setting a ringtone.
     */
    private boolean hasCellularRadio()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True only for a non-null uri different from the last failed one. For example, after a fetch
     * fails for uri U, asking again for U skips the network and shows empty info.
     */
    private boolean isDifferentBadHtml(String html)
    {
        boolean canFetch = false;

        if (html != null && !html.equals(lastBadHtml))
        {
            canFetch = true;
        }

        return canFetch;
    }

    /**
     * False when the cache service is unbound or the name is empty. Otherwise it checks the disk
     * at the path the service gives.
     */
    private boolean hasCachedFile(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0 &&
                new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * The three text setters look up their view on first use, and do nothing if the view is
     * missing.
     */
    private void setCurrentTimeText(String value)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(value);
        }
    }

    private void setTotalTimeText(String value)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(value);
        }
    }

    private void setTrackTitle(String value)
    {
        // The text is recorded before the view lookup, so it is still saved and restored when no
        // title view exists.
        statusText = value;

        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null)
        {
            titleView.setText(value);
        }
    }

    /**
     * Pause shows only when enableStop is true and the service holds this playlist; otherwise play
     * shows. When both buttons exist, exactly one is visible.
     */
    private void updatePlayPauseButtons(boolean enableStop)
    {
        int vis;

        enableStop = enableStop && isPlayingThisPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            vis = enableStop ? View.GONE : View.VISIBLE;
            playButton.setVisibility(vis);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            vis = enableStop ? View.VISIBLE : View.GONE;
            pauseButton.setVisibility(vis);
        }
    }

    /**
     * Redraws the controls from the service's state. When the service holds another playlist, or
     * none, everything is reset to the "no track" state; otherwise the bar, times and title follow
     * the service, and the progress updater starts if it is playing.
     */
    private void updatePlaybackUi()
    {
        int duration;
        int position;

        // The seek bar is looked up on every call because onStop nulls the field.
        progressBar = (SeekBar) findViewById(R.id.seekbar);
        if (progressBar != null)
        {
            if (audioService == null || !isPlayingThisPlaylist())
            {
                progressBar.setEnabled(false);
                progressBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                progressBar.setEnabled(true);
                if (audioService.isPrepared())
                {
                    progressBar.setMax(audioService.getDuration());
                    // The title is overwritten from the service only when the view is not cached,
                    // no text is set, or the placeholder shows. A message from an ERROR broadcast
                    // therefore stays until one of those holds.
                    if (titleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    position = audioService.getCurrentPosition();
                    if (position != -1)
                    {
                        progressBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        progressBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    if (audioService.isPlaying())
                    {
                        progressBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    progressBar.setProgress(0);
                }

                // The listener is installed again on each call. It seeks only for user drags, and
                // only while the service holds this playlist.
                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser)
                        {
                            if (audioService != null)
                            {
                                if (isPlayingThisPlaylist())
                                {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }
                });

                boolean playing = audioService.isPlaying();
                updatePlayPauseButtons(playing);
            }
        }
    }

    /**
     * The playlist is passed to the manager through a static setter before the SAVE intent starts.
     * The PLAYLIST_SAVED answer is ignored.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.quatalor.musicanova.Audio449493.PlaylistManager.action.SAVE", null, this,
                Audio449493_PlaylistManager.class);
        intent.putExtra("com.quatalor.musicanova.PlaylistManager.extra.FILENAME", "Audio449493_playlist.json");
        Audio449493_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The local index is set first, so the row selection moves even when playback cannot start.
     * Playback needs an adapter item at the index and a service reference.
     */
    private void playTrack(int trackIndex)
    {
        boolean ok = true;

        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem selectedItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (selectedItem == null)
            ok = false;

        if (audioService == null)
            ok = false;

        if (ok)
        {
            // The service gets this playlist and a fresh retry count before the play intent names
            // the track.
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setResumePending(false);

            Intent intent = new
                    Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.quatalor.musicanova.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropping the cached title view makes the next updatePlaybackUi take the new track's
            // title from the service.
            titleView = null;

            // If not yet bound, it binds with the same intent and lets onServiceConnected refresh
            // the UI; otherwise it refreshes now.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Creates the adapter on the first call and swaps in the current playlist afterwards, then
     * scrolls to the row saved by savePlaybackState. After that it handles any auto-play request,
     * by the same rule as onServiceConnected.
     */
    void refreshTrackList()
    {
        if (trackList == null)
        {
            return;
        }

        if (trackList.getAdapter() == null)
        {
            trackList.setAdapter(new PlaylistAdapter(this, this, this,
                                                            playlist, R.layout.audio_list_row_audio449493));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        int listIndex = 0;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null)
        {
            listIndex = prefs.getInt("listIndex", 0);
            if (trackLayoutManager != null)
            {
                trackLayoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean playing = playlist.sameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playing))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                // With neither an index nor a pending flag there is nothing to start, so the
                // method ends here.
                if (!autoPlayPending)
                {
                    return;
                }

                boolean playing = playlist.sameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playing))
                {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    // hands the loaded playlist to the service, keeping its current track where possible
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // A service with no playlist simply gets the new one. A service playlist that neither
        // matches the activity's playlist nor is sameAs the new one makes the method return,
        // leaving the service untouched.
        if (audioService != null && newPlaylist != null)
        {
            Playlist originalPlaylist = audioService.getPlaylist();
            if (originalPlaylist != null)
            {
                Playlist.verify();
                if (!originalPlaylist.matches(playlist))
                {
                    if (!originalPlaylist.sameAs(newPlaylist))
                    {
                        return;
                    }

                    // The service's index is kept as it is when it still points at the service's
                    // current item. Otherwise the item is searched for in newPlaylist, first as an
                    // item and then by uri. For example, index -1 with uri U at row 5 of the new
                    // list gives 5.
                    int trackIndex = originalPlaylist.getCurrentIndex();
                    if (trackIndex == -1 ||
                        !AudioItem.areSame(originalPlaylist.getItem(trackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            trackIndex = newPlaylist.indexOf(item);
                            if (trackIndex == -1)
                            {
                                trackIndex = newPlaylist.indexOf(item.uri);
                            }
                        }
                        else
                        {
                            trackIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(trackIndex))
                    {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // The new playlist takes over the service's playback state, so its rows reflect
                // whether something is playing.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Puts the progress layout on the refresh item if it exists; otherwise it leaves a request
     * that onCreateOptionsMenu applies.
     */
    void showRefreshAction()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            progressPending = false;
        }
        else
        {
            progressPending = true;
        }
    }

    private void hideRefreshAction()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }

        progressPending = false;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio449493_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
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
        // Reachability of the parent screen is decided by the shared static checker with the key
        // "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * A swatch of -1 leaves the controls' background alone. The text color is applied in either
     * case, and -1 there means the theme's own color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchType, int textType)
    {
        if (swatchType != -1)
        {
            themeColor = swatchType;
            LinearLayout controlContainer = (LinearLayout)
                    findViewById(R.id.music_controls);
            if (controlContainer != null)
            {
                controlContainer.setBackgroundColor(themeColor);
            }
        }

        applyThemeColors(textType);
    }

    /**
     * The body is empty and super is not called, so nothing runs when the user leaves the screen.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this,
                           (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Negative positions, such as a row no longer bound, are ignored.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position < 0)
        {
            return;
        }

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    private static String getAnalyticsEventName()
    {
        // Evaluates to "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Each entry uses the track index as its item id and the action as its group id, which
     * onContextItemSelected reads back. An invalid index leaves the menu empty, and the ringtone
     * entry also needs a phone radio.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackIndex)
    {
        if (playlist != null && playlist.isValidIndex(trackIndex))
        {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);

                menu.add(6,
                         trackIndex,
                         0,
                         R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasCellularRadio())
            {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationSoundEnabled)
            {
                menu.add(2,
                         trackIndex,
                         0,
                         R.string.audio_context_menu_notification_sound);
            }

            if (alarmSoundEnabled)
            {
                menu.add(3,
                         trackIndex,
                         0,
                         R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    // -1 takes the text color of the toolbar theme
    private void applyThemeColors(int color)
    {
        // When no theme can be resolved, primaryColor keeps its earlier value. secondaryColor
        // starts equal to primaryColor and is derived from the toolbar theme when that attribute
        // exists.
        if (color == -1)
        {
            int toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                color = ThemeUtils.getTextColor(ThemeUtils.obtainStyle(this, toolbarTheme));
                primaryColor = color;
            }
        }
        else
        {
            primaryColor = color;
        }

        secondaryColor = primaryColor;
        int theme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (theme != 0)
        {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainStyle(this, theme), primaryColor);
        }

        ImageView controlImage;

        // Transport buttons and time texts use primaryColor. The shuffle and repeat indicators
        // start in secondaryColor until their update methods tint an active mode.
        controlImage = (ImageView) findViewById(R.id.play);
        if (controlImage != null)
        {
            controlImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        controlImage = (ImageView) findViewById(R.id.pause);
        if (controlImage != null)
        {
            controlImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText;
        TextView timeText;

        titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null)
        {
            titleText.setTextColor(primaryColor);
        }

        timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null)
        {
            timeText.setTextColor(primaryColor);
        }

        controlImage = (ImageView) findViewById(R.id.prev);
        if (controlImage != null)
        {
            controlImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN
            );
        }

        controlImage = (ImageView) findViewById(R.id.next);
        if (controlImage != null)
        {
            controlImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN
            );
        }

        controlImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (controlImage != null)
        {
            controlImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        controlImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (controlImage != null)
        {
            controlImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        timeText = (TextView) findViewById(R.id.time_total);
        if (timeText != null)
        {
            timeText.setTextColor(primaryColor);
        }
    }

    /**
     * Managed dialogs: id 2 is the info dialog around trackInfoView, filled later in
     * onPrepareDialog; id 3 is the spinner shown while a fetch runs. Other ids go to super.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                                            .setTitle(R.string.audio_context_menu_track_info)
                                            .setView(trackInfoView)
                                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                                            {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which)
                                                {
                                                    // Closing the info dialog by OK or by cancel clears
                                                    // the flag, so it is no longer saved as showing.
                                                    showingTrackInfo = false;
                                                }
                                            })
                                            .setOnCancelListener(new DialogInterface.OnCancelListener()
                                            {
                                                @Override
                                                public void onCancel(DialogInterface dialog)
                                                {
                                                    showingTrackInfo = false;
                                                }
                                            })
                                            .create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });

                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * For id 2 it fills the info view from the trackInfo fields. For id 3 it starts the fetch:
     * live streams go through HtmlFetchTask, assets through AssetLoadTask and other items through
     * MetadataLoadTask.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            if (this.showingTrackInfo && trackInfoView != null)
            {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null)
                {
                    String title = trackInfoTitle;
                    // A missing title shows the track_has_no_title text.
                    if (title == null || title.length() == 0)
                    {
                        title = getString(R.string.track_has_no_title);
                    }
                    titleTextView.setText(title);
                }

                View headerView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each of the five sections (artist, album, year, station data, description) shows
                // its heading, divider and text only when its value is non-empty, and hides all
                // three otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (headerView != null)
                    {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headerView != null)
                    {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (headerView != null)
                    {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headerView != null)
                    {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (headerView != null)
                    {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headerView != null)
                    {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (headerView != null)
                    {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headerView != null)
                    {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (headerView != null)
                    {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is posted so that it runs after the new text is laid out;
                            // the saved offset would be lost if applied before layout.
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
                    if (headerView != null)
                    {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            final AudioItem item = pendingItem;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    // A stream whose last fetch failed skips the network and is shown with empty
                    // station info at once.
                    if (isDifferentBadHtml(item.uri))
                    {
                        pendingItem = item;

                        HtmlFetchTask task = new HtmlFetchTask(new HtmlFetchTask.ResultListener()
                        {
                            @Override
                            public void onResult(ShoutcastInfo info)
                            {
                                onFetchResult(info, null);
                            }

                            @Override
                            public void onError(String url, int code)
                            {
                                onFetchResult(null, null);
                            }

                            void onFetchResult(ShoutcastInfo info, Exception e)
                            {
                                // A failure records the uri so the next request for the same
                                // stream skips the fetch; success clears the record.
                                if (e != null || info == null)
                                {
                                    lastBadHtml = item.uri;
                                }
                                else
                                {
                                    lastBadHtml = null;
                                }

                                showTrackInfo(item, info);
                            }
                        });

                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                    else
                    {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                }
                else
                {
                    pendingItem = item;

                    // The callback may run off the UI thread, so it clears the task state and
                    // posts the dialog swap to uiHandler. A null result leaves artist, album and
                    // year empty.
                    TrackInfoCallback listener = new TrackInfoCallback()
                    {
                        @Override
                        public void onTrackInfo(final TrackInfo result)
                        {
                            trackInfoTask = null;
                            pendingItem = null;
                            if (uiHandler != null)
                            {
                                uiHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        // The spinner is removed before the info dialog is shown,
                                        // and the station section is emptied because this is not a
                                        // live stream.
                                        removeDialog(3);
                                        trackInfoTitle = item.title;
                                        trackInfoShoutcast = "";

                                        if (result != null)
                                        {
                                            trackInfoArtist = result.artist;
                                            trackInfoAlbum = result.album;
                                            trackInfoYear = result.year;
                                        }
                                        else
                                        {
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                        }

                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };

                    if (item.isAsset())
                    {
                        AssetLoadTask task = new AssetLoadTask(listener);
                        trackInfoTask = task;

                        try
                        {
                            String path = item.uri;
                            String folder = playlist != null ? playlist.folder : null;

                            if (folder != null && !"".equals(folder))
                            {
                                // Asset paths are relative to the playlist folder when there is
                                // one. For example, folder "music" and uri "a.mp3" open
                                // "music/a.mp3".
                                path = folder + "/" + path;
                            }

                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        }
                        catch (IOException exc)
                        {
                            exc.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (uiHandler != null)
                            {
                                uiHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        showTrackInfo(item, ShoutcastInfo.empty());
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        MetadataLoadTask task = new MetadataLoadTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            }
            else
            {
                // A null pendingItem, for example after the fetch was cancelled, just removes the
                // spinner.
                if (uiHandler != null)
                {
                    uiHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Clears the fetch state at once, then on the UI thread swaps the spinner for the info dialog.
     * Artist, album and year are always emptied; station data fills the shoutcast section.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo)
    {
        trackInfoTask = null;
        pendingItem = null;

        if (uiHandler != null)
        {
            uiHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    String shoutcast = "";

                    removeDialog(3);

                    // The comparison is by identity, so only the shared empty instance is treated
                    // as having no data.
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty())
                    {

                        String lineSeparator = System.getProperty("line.separator");

                        // A non-empty station title goes after the track title with a blank line
                        // between them.
                        trackInfoTitle =
                                shoutcastInfo.getTitle().length() > 0 ?
                                        item.title + lineSeparator + lineSeparator + shoutcastInfo.getTitle() :
                                        item.title;

                        // Any status other than 0 counts as online.
                        String statusIndicator =
                                getString(
                                        shoutcastInfo.status != 0 ?
                                                R.string.metadata_status_online :
                                                R.string.metadata_status_offline);

                        shoutcast = statusIndicator +
                                lineSeparator +
                                getString(R.string.metadata_current_listeners,
                                          shoutcastInfo.currentListeners,
                                          shoutcastInfo.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners,
                                          shoutcastInfo.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners,
                                          shoutcastInfo.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * For codes 1 to 3 a grant sets the sound for the stored track index. A denial, or an empty
     * result (an interrupted request), does nothing. The pending state is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingPermissionArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingPermissionArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingPermissionArg, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingPermissionArg = -1;
    }

    /**
     * Request code 50 returns from the write-settings screen. Access is checked again with
     * canWriteSettings, not from resultCode, and the storage step continues only if both pending
     * fields are still set.
     */
    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent intent)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 &&
                    pendingPermissionArg != -1)
                {
                    setSoundWithPermission(pendingRequestCode, pendingPermissionArg);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingPermissionArg = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Below API 23 no runtime check exists, so the answer is true.
     */
    private boolean canWriteSettings()
    {
        boolean allowed = true;
        if (Build.VERSION.SDK_INT >= 23)
        {
            allowed = Settings.System.canWrite(this);
        }

        return allowed;
    }

    /**
     * Stops the blink only when the time view is cached, and leaves the label visible rather than
     * stuck hidden mid-blink.
     */
    void stopBlinking()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Registered for RINGTONE_SET and ERROR in onStart. Both branches are empty, so the outcome is
     * not reported on screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.quatalor.musicanova.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.quatalor.musicanova.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Installs playlists produced by the manager service. LOADED and EXPANDED replace the playlist
     * field with the manager's current playlist, keeping the stored modes, and pass it to the
     * service; NOT_LOADED falls back to expandPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean syncPlayer = true;

            if ("com.quatalor.musicanova.Audio449493.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // syncPlayer is decided before the playlist field is replaced, so it compares the
                // service's playlist with the old one. It is false when there is no service or the
                // service plays another playlist.
                if (audioService == null ||
                    (audioService.getPlaylist() != null && !audioService.getPlaylist().sameAs(playlist)))
                {
                    syncPlayer = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist p = Audio449493_PlaylistManager.getCurrentPlaylist();
                if (p != null)
                {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service's current track is carried over first; only then are the rows
                    // and indicators drawn.
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist is written back at once through the manager.
                    savePlaylist();
                    if (syncPlayer)
                    {
                        // audioService is non-null here because a null service makes syncPlayer
                        // false.
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updatePlaybackUi();

                    // Blinking resumes if the new playlist belongs to a paused playback.
                    if (audioService != null && isPlayingThisPlaylist() &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.quatalor.musicanova.Audio449493.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action))
            {
                expandPlaylist();
            }
            else if ("com.quatalor.musicanova.Audio449493.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action))
            {
                if (audioService == null ||
                    (audioService.getPlaylist() != null && !audioService.getPlaylist().sameAs(playlist)))
                {
                    syncPlayer = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio449493_PlaylistManager.getCurrentPlaylist();

                if (p != null)
                {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (syncPlayer)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // The spinner is hidden whether or not a playlist arrived.
                hideRefreshAction();
            }
            else if ("com.quatalor.musicanova.Audio449493.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.quatalor.musicanova.Audio449493.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.quatalor.musicanova.PlaylistManager.extra.STATUS");

                if (statusString != null)
                {
                    // A status name that is not a PlaylistStatus constant makes valueOf throw.
                    // Only ERROR_EXPANDING changes the UI.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);

                    switch (playlistStatus)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * onReceive has an empty body, so any broadcast delivered to it has no effect.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Every broadcast is ignored unless the service holds this playlist, so another playlist's
     * playback never changes this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
            {
                return;
            }

            AudioService.PlaybackState playbackState;
            if ("com.quatalor.musicanova.broadcast.STATE_CHANGED".equals(action))
            {
                // A missing STATE extra makes valueOf throw rather than fall to the default
                // branch.
                String musicStateString = intent.getStringExtra("com.quatalor.musicanova.extra.STATE");
                intent.getIntExtra("com.quatalor.musicanova.extra.PLAYER_TYPE", 0);

                playbackState = AudioService.PlaybackState.valueOf(musicStateString);
                switch (playbackState)
                {
                    // Preparing shows the new title and the pause button, and resets the bar and
                    // time to zero.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (progressBar != null)
                        {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Stopped resets the bar and shows the play button, and blanks the title
                    // unless it is the placeholder.
                    case Stopped:
                        if (progressBar == null)
                        {
                            progressBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (progressBar != null)
                        {
                            progressBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    // Playing redraws everything, which also restarts the progress updater.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused shows play and starts the blinking time label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // Every state change also triggers a cache row sync and a redraw, so the row icons
                // follow the playback state.
                syncCacheStates();
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.quatalor.musicanova.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates are applied only while the seek bar is cached; onStop nulls it.
                if (progressBar != null)
                {
                    int pos = intent.getIntExtra("com.quatalor.musicanova.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            }
            else if ("com.quatalor.musicanova.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.quatalor.musicanova.extra.NOW_PLAYING_TEXT");

                // An empty now-playing text shows the placeholder. A real text that arrives while
                // the service is stopped blanks the title, unless the placeholder already shows.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null)
                {
                    playbackState = audioService.getPlaybackState();
                    if (playbackState == AudioService.PlaybackState.Stopped)
                    {
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                        {
                            nowPlayingText = "";
                        }
                    }
                }

                setTrackTitle(nowPlayingText);
            }
            else if ("com.quatalor.musicanova.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.quatalor.musicanova.broadcast.ERROR".equals(action))
            {
                // Service errors replace the title until a later state change or text update.
                String errorMsg = intent
                        .getStringExtra("com.quatalor.musicanova.extra.ERROR_MESSAGE");
                if (errorMsg != null)
                {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    /**
     * Walks the playlist on a background thread and reconciles each downloaded track's cache
     * record with the files on disk and with the service's playback. It returns whether anything
     * changed, and onPostExecute redraws the rows in that case.
     */
    final class CacheSyncTask extends AsyncTask<Object, AudioItem, Boolean>
    {
        Audio449493 activity;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Boolean doInBackground(Object... params)
        {
            boolean dataSetChanged = false;

            boolean downloadPolicy;
            boolean cachePolicy;

            if (activity.playlist != null && activity.audioCacheService != null)
            {
                // downloadPolicy decides whether a cached file can count as present at all;
                // cachePolicy decides whether queued items are enqueued again.
                downloadPolicy = CachePolicy.isStorageAvailable();
                cachePolicy = CachePolicy.isDownloadAllowed();

                if (activity.audioService != null)
                {
                    boolean thisPlaylistIsPlaying = activity.playlist.sameAs(activity.audioService.getPlaylist());
                    // When another playlist plays, the empty item acts as a current item that
                    // matches no row.
                    AudioItem nowPlayingItem = thisPlaylistIsPlaying ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isItemNowPlaying = AudioItem.areSame(item, nowPlayingItem);

                            // Only uris the cache service reports as downloaded have their flags
                            // and stored states reconciled.
                            if (activity.audioCacheService.isDownloaded(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A flagged item stays flagged only while storage is available and
                                // its file exists; otherwise the flag is cleared.
                                if (cacheItem.flagged)
                                {
                                    if (!(downloadPolicy && activity.hasCachedFile(cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        dataSetChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (downloadPolicy && activity.hasCachedFile(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    dataSetChanged = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Items still QUEUED are enqueued again when allowed, but only if
                                // cacheable and not live.
                                if (cachePolicy &&
                                    cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isCacheable() && !item.type.isLiveStream())
                                    {
                                        activity.audioCacheService.enqueueDownload(item.uri);
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING ||
                                         cacheState == CacheItem.CacheState.STREAMING)
                                {
                                    // A PLAYING or STREAMING mark on a row that is not the
                                    // service's current track is turned into STOPPED.
                                    if (!thisPlaylistIsPlaying || !isItemNowPlaying)
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        dataSetChanged = true;
                                    }
                                }
                            }

                            // The current track's state comes from the service: STREAMING or
                            // PLAYING while it plays, PAUSED when paused. In any other state the
                            // row is left alone.
                            if (thisPlaylistIsPlaying && isItemNowPlaying)
                            {
                                CacheItem.CacheState state;
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        state = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else
                                {
                                    if (!activity.audioService.isPaused())
                                    {
                                        continue;
                                    }

                                    state = CacheItem.CacheState.PAUSED;
                                }

                                activity.audioCacheService.setStatus(uri, state);
                                dataSetChanged = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the flags are reconciled; no playback state is
                    // written.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (activity.audioCacheService.isDownloaded(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                if (cacheItem.flagged)
                                {
                                    // A flagged item whose file is still usable needs no change
                                    // and does not count as one.
                                    if (downloadPolicy && activity.hasCachedFile(cacheItem.fileName))
                                    {
                                        continue;
                                    }

                                    activity.audioCacheService.setItemFlag(uri, false);
                                }
                                else
                                {
                                    // Items in any state other than DOWNLOADED are skipped.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }

                                    if (downloadPolicy && activity.hasCachedFile(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                dataSetChanged = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }

            return dataSetChanged;
        }

        @Override
        protected final void onPostExecute(Boolean dataSetChanged)
        {
            // Nothing is redrawn after cancellation, when nothing changed, or when the list is
            // gone.
            if (!isCancelled() && dataSetChanged && activity.trackList != null)
            {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
