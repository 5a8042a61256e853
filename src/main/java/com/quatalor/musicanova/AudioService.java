/*
 * Keeps one MediaPlayer for the current track of a Playlist and moves through that playlist as
 * PLAY, PAUSE, STOP, NEXT and PREVIOUS intents arrive or tracks end. Each track goes through
 * startCurrent, which builds a fresh player and prepares it asynchronously; onPrepared starts it,
 * onCompletion advances and onError retries the same track. Every state change passes through
 * setState, which broadcasts it, keeps the foreground notification in step and schedules the
 * once-a-second position broadcasts. When a PLAY names a playlist the service does not hold, it
 * records the wanted id and index and waits for onPlaylistLoaded to hand that playlist over.
 */
package com.quatalor.musicanova;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer in the foreground, with a notification that
 * has previous, play or pause, next and stop. Started with the audio actions, bound through a
 * ServiceBinder, and tells its state, track, position, now-playing text and errors as local
 * broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener
{
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /**
     * Clients must build the same strings: an action is this prefix plus PLAY, PAUSE and so on, a
     * broadcast is BROADCAST plus a name such as STATE_CHANGED, and an extra is EXTRA plus a key
     * such as TRACK_INDEX.
     */
    private static final String ACTION = "com.quatalor.musicanova.audio.action.";
    private static final String BROADCAST = "com.quatalor.musicanova.broadcast.";
    private static final String EXTRA = "com.quatalor.musicanova.extra.";
    /** A track that fails is tried again this many times before ERROR is sent. */
    private static final int MAX_RETRIES = 3;
    private static final int NOTIFICATION_ID = 1;

    /** The running service, which takes a playlist that it waits for from a playlist manager. */
    private static AudioService running;

    /** Tries of the current track after a failure; clients reset it when they start a track. */
    public int retryCount;

    private Playlist playlist;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private boolean prepared;
    private boolean resumePending;
    private String nowPlayingText = "";
    private String pendingPlaylistId;
    private int pendingIndex = -1;
    private LocalBroadcastManager broadcaster;
    private AudioManager audioManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Posts itself again every second only while Playing. After a pause or stop, the next run
     * broadcasts nothing and the loop ends; setState posts it again on each entry into Playing,
     * and releasePlayer drops any pending run.
     */
    private final Runnable positionUpdate = new Runnable()
    {
        @Override
        public void run()
        {
            if (state == PlaybackState.Playing) {
                broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", getCurrentPosition()));
                handler.postDelayed(this, 1000L);
            }
        }
    };

    /**
     * Static entry point for playlist managers. It does nothing when no service is running, and
     * only the instance that ran onCreate last receives the playlist.
     */
    static void onPlaylistLoaded(Playlist playlist)
    {
        AudioService service = running;
        if (service != null)
            service.offer(playlist);
    }

    /**
     * An expanded playlist is handled exactly like a freshly loaded one.
     */
    static void onPlaylistExpanded(Playlist playlist)
    {
        onPlaylistLoaded(playlist);
    }

    /** Plays the track a PLAY request waited for once its playlist arrives. */
    private void offer(Playlist loaded)
    {
        // Example: PLAY for id "p" at index 3 arrives while the service holds nothing. When "p"
        // with at least four tracks loads, track 3 plays; if "p" has two tracks, it is ignored and
        // the request stays pending. Clearing pendingPlaylistId first keeps a later load of "p"
        // from restarting the track.
        if (loaded != null && pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id) && loaded.isValidIndex(pendingIndex)) {
            pendingPlaylistId = null;
            playlist = loaded;
            play(pendingIndex);
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Set here so onPlaylistLoaded can reach this instance; onDestroy clears it only if it
        // still points here.
        running = this;
        broadcaster = LocalBroadcastManager.getInstance(this);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // From API 26 the channel must exist before startForeground posts on "audio_playback".
        // IMPORTANCE_LOW keeps the notification silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_playback", getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent matches no action below and only returns START_NOT_STICKY.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            // The load path needs a playlist id that differs from the held playlist and a load
            // intent. Without either, the branches below play within the held playlist. If send
            // fails, the pending request is dropped and nothing plays.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id)) && loadIntent != null) {
                // Started without the screen of that playlist: have its manager load it first.
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    pendingPlaylistId = null;
                }
            } else if (index == -1 && state == PlaybackState.Paused) {
                resume();
            } else {
                // Index order: the explicit index, else the playlist's current index, else 0. With
                // no playlist, play reports no_track.
                play(index != -1 ? index : playlist != null ? playlist.getCurrentIndex() : 0);
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            // The new current track is started only when the playlist reports that it moved;
            // otherwise playback is left as it is.
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL))
                startCurrent();
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null && playlist.previous())
                startCurrent();
        }
        // The system does not recreate the service on its own after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        // stop releases the player, gives up audio focus and leaves the foreground before the
        // static reference is cleared.
        stop();
        if (running == this)
            running = null;
        super.onDestroy();
    }

    public String getPlayAction()
    {
        return ACTION + "PLAY";
    }

    public String getPauseAction()
    {
        return ACTION + "PAUSE";
    }

    public String getStopAction()
    {
        return ACTION + "STOP";
    }

    public String getNextAction()
    {
        return ACTION + "NEXT";
    }

    public String getPreviousAction()
    {
        return ACTION + "PREVIOUS";
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
    }

    public AudioItem getCurrentItem()
    {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    public PlaybackState getPlaybackState()
    {
        return state;
    }

    public boolean isPlaying()
    {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused()
    {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped()
    {
        return state == PlaybackState.Stopped;
    }

    public boolean isPrepared()
    {
        return prepared;
    }

    public boolean isStreaming()
    {
        AudioItem item = getCurrentItem();
        return item != null && item.type.isStream();
    }

    public String getNowPlayingText()
    {
        return nowPlayingText;
    }

    /** The position in milliseconds, or -1 before the track is prepared. */
    public int getCurrentPosition()
    {
        // Guarded by prepared because, between releasePlayer and onPrepared, the player is either
        // null or not yet ready to report a position.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** The length in milliseconds, or -1 when it is not known, as for a live stream. */
    public int getDuration()
    {
        return prepared ? player.getDuration() : -1;
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode)
    {
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** Whether playback paused by a passing loss of audio focus comes back with the focus. */
    public void setResumePending(boolean resumePending)
    {
        this.resumePending = resumePending;
    }

    public void seekTo(int position)
    {
        if (prepared) {
            // The requested position is broadcast at once rather than after the seek completes.
            // Before preparation the call does nothing at all.
            player.seekTo(position);
            broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position));
        }
    }

    private void play(int index)
    {
        // A missing playlist or out-of-range index sends a no_track ERROR and leaves the current
        // player untouched.
        if (playlist == null || !playlist.isValidIndex(index)) {
            sendError(getString(R.string.no_track));
            return;
        }
        playlist.setCurrentIndex(index);
        startCurrent();
    }

    /** Prepares the current track: an asset, a downloaded copy in the cache, or the uri itself. */
    private void startCurrent()
    {
        // Releasing the old player first keeps its listeners from firing for the new track.
        // TRACK_CHANGED and NOW_PLAYING_TEXT_CHANGED go out before the Preparing state, and the
        // now-playing text is the track's title.
        AudioItem item = playlist.getCurrentItem();
        releasePlayer();
        nowPlayingText = item.title;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED").putExtra(EXTRA + "TRACK_INDEX", playlist.getCurrentIndex()));
        broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", nowPlayingText));
        setState(PlaybackState.Preparing);
        try {
            if (item.isAsset()) {
                // Example: folder "rock" and uri "a.mp3" open asset "rock/a.mp3"; a null or empty
                // folder opens "a.mp3".
                String name = playlist.folder != null && !playlist.folder.isEmpty() ? playlist.folder + "/" + item.uri : item.uri;
                // MediaPlayer allows the descriptor to be closed once setDataSource returns, so
                // try-with-resources closes it right away.
                try (AssetFileDescriptor afd = getAssets().openFd(name)) {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
            } else {
                // A track with a downloaded copy at the path AudioCacheMap.EMPTY gives for its uri
                // plays from that file; otherwise it plays from the uri itself.
                File cached = new File(AudioCacheMap.EMPTY.createPath(item.uri));
                player.setDataSource(cached.exists() ? cached.getPath() : item.uri);
            }
            // Returns at once; onPrepared or onError follows later on this player.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A source that cannot be opened goes through the same retry path as a player error.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        // prepared is set before start so getCurrentPosition, getDuration and seekTo read the live
        // player. Audio focus is requested again for every prepared track.
        prepared = true;
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp)
    {
        // When the playlist reports no next track, playback stops and the player is released.
        if (playlist.next(Playlist.AdvanceReason.TRACK_ENDED))
            startCurrent();
        else
            stop();
    }

    /** A failed track is tried again up to MAX_RETRIES times, then playback stops with ERROR. */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        // Example: starting from 0, the first three errors restart the same track, leaving
        // retryCount at 3; the fourth sends ERROR. Returning true tells MediaPlayer the error was
        // handled, so onCompletion is not called for it.
        if (retryCount < MAX_RETRIES) {
            retryCount++;
            startCurrent();
        } else {
            String title = nowPlayingText;
            stop();
            sendError(getString(R.string.unable_to_play_track, title));
        }
        return true;
    }

    @Override
    public void onAudioFocusChange(int focusChange)
    {
        // A transient loss pauses and marks the track for resuming, and regaining focus resumes
        // only when marked. A permanent loss pauses without the mark, so the user must press play.
        // The mark is set after pause because pause clears it.
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT && state == PlaybackState.Playing) {
            pause();
            resumePending = true;
        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN && resumePending) {
            resume();
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            pause();
        }
    }

    private void pause()
    {
        // Only a Playing player pauses; from Preparing or Stopped this does nothing.
        if (state == PlaybackState.Playing) {
            player.pause();
            resumePending = false;
            setState(PlaybackState.Paused);
        }
    }

    private void resume()
    {
        if (state == PlaybackState.Paused) {
            // Clearing the mark keeps a later focus gain from starting playback again.
            resumePending = false;
            player.start();
            setState(PlaybackState.Playing);
        }
    }

    private void stop()
    {
        // Focus is abandoned even if it was never requested. The state is set only when it
        // changes, so a repeated stop sends no second STATE_CHANGED.
        releasePlayer();
        audioManager.abandonAudioFocus(this);
        if (state != PlaybackState.Stopped)
            setState(PlaybackState.Stopped);
    }

    private void releasePlayer()
    {
        // The position loop is removed and prepared cleared before release, so nothing reads a
        // released player.
        handler.removeCallbacks(positionUpdate);
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState)
    {
        state = newState;
        // PLAYER_TYPE is always 0 here. Preparing, Playing and Paused all keep the service in the
        // foreground, and the notification is rebuilt so its middle button matches the state.
        // Stopped removes the notification.
        broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", state.name()).putExtra(EXTRA + "PLAYER_TYPE", 0));
        if (state == PlaybackState.Stopped) {
            stopForeground(true);
        } else {
            startForeground(NOTIFICATION_ID, buildNotification());
            if (state == PlaybackState.Playing)
                handler.postDelayed(positionUpdate, 1000L);
        }
    }

    private Notification buildNotification()
    {
        // The middle button is Pause while Playing and Play otherwise, which sends a PLAY with no
        // index. The notification is ongoing only while playing, so it can be swiped away when
        // paused.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "audio_playback")
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setOngoing(state == PlaybackState.Playing)
                .setShowWhen(false)
                .addAction(android.R.drawable.ic_media_previous, getString(R.string.previous), actionIntent(getPreviousAction()))
                .addAction(state == PlaybackState.Playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        getString(state == PlaybackState.Playing ? R.string.pause : R.string.play),
                        actionIntent(state == PlaybackState.Playing ? getPauseAction() : getPlayAction()))
                .addAction(android.R.drawable.ic_media_next, getString(R.string.next), actionIntent(getNextAction()))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.stop), actionIntent(getStopAction()));
        // A tap opens the screen that handed over the playlist.
        if (playlist != null && playlist.ownerClassName != null) {
            // The owner screen gets "fromNotification" set to true so it can tell it was opened
            // from here.
            Intent open = new Intent().setClassName(this, playlist.ownerClassName).putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }

    private PendingIntent actionIntent(String action)
    {
        // Each button's intent carries only its action, and the request code comes from that
        // action's hash.
        return PendingIntent.getService(this, action.hashCode(), new Intent(action, null, this, AudioService.class), PendingIntent.FLAG_IMMUTABLE);
    }

    private void sendError(String message)
    {
        broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private void broadcast(Intent intent)
    {
        // Every broadcast carries CATEGORY_DEFAULT, and an intent filter matches only if it lists
        // every category of the intent, so receivers' filters must include it.
        broadcaster.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }
}
