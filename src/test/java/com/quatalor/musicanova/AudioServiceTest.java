/*
 * Exercises AudioService through start intents, the way the screens send them, with Robolectric's
 * fake MediaPlayer in place of real decoding. setUp makes every source last 60000 ms and prepare
 * at once, makes the broken url fail with an IOException, and keeps the latest player so a test
 * can fire its completion. The receiver turns the service's local broadcasts into a readable list
 * of events. send delivers one action and then idles the main looper, so posted work runs before
 * the asserts. The file also covers Playlist shuffling, the hand-off of a playlist from a manager,
 * and SetRingtoneService.
 */
package com.quatalor.musicanova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.ContentUris;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Environment;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
    /**
     * Prefix of the service's broadcast actions; the next constant is the prefix for their extras.
     */
    private static final String BROADCAST = "com.quatalor.musicanova.broadcast.";
    private static final String EXTRA = "com.quatalor.musicanova.extra.";
    /**
     * Registered in setUp to throw on setDataSource, so every attempt to play it fails to prepare.
     */
    private static final String BROKEN = LoopbackServer.BASE + "/music/broken.wav";

    private final List<String> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A state change is recorded as its STATE extra, such as "Playing", and an error as
            // "ERROR " followed by its message.
            String action = intent.getAction().substring(BROADCAST.length());
            if (action.equals("STATE_CHANGED"))
                action = intent.getStringExtra(EXTRA + "STATE");
            else if (action.equals("ERROR"))
                action = "ERROR " + intent.getStringExtra(EXTRA + "ERROR_MESSAGE");
            // Position and now-playing-text updates are dropped, so the asserted lists hold only
            // track, state and error events.
            if (!action.equals("POSITION_CHANGED") && !action.equals("NOW_PLAYING_TEXT_CHANGED"))
                broadcasts.add(action);
        }
    };
    private Application app;
    private ServiceController<AudioService> controller;
    private AudioService service;
    private MediaPlayer player;

    @Before
    public void setUp()
    {
        app = RuntimeEnvironment.getApplication();
        // MediaInfo(60000, 0) means each track lasts 60000 ms and prepares with no delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.addException(DataSource.toDataSource(BROKEN), new IOException("unreadable"));
        // Holds the newest player the service creates, so a test can invoke its completion
        // listener.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = mediaPlayer);
        IntentFilter filter = new IntentFilter();
        for (String b : new String[]{"STATE_CHANGED", "TRACK_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "ERROR"})
            filter.addAction(BROADCAST + b);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // The service is started once with the START action before any test sends a playback
        // action.
        controller = Robolectric.buildService(AudioService.class,
                new Intent("com.quatalor.musicanova.audio.action.START")).create().startCommand(0, 1);
        // The service object is reached through the reference that its binder carries.
        service = ((ServiceBinder<AudioService>) controller.get().onBind(new Intent())).reference.get();
    }

    @After
    public void tearDown()
    {
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private Playlist playlist(String... uris)
    {
        String[] titles = new String[uris.length];
        String[] types = new String[uris.length];
        for (int i = 0; i < uris.length; i++) {
            titles[i] = "Track " + i;
            types[i] = "file";
        }
        // The titles array is passed twice and every track has type "file". The list's id is what
        // the manager test puts in its play intent.
        return new Playlist.PlaylistBuilder("Audio449267/test", "Test").addTracks(uris, titles, titles, types).build();
    }

    /** Sends an audio action to the service as a screen's startService does, then lets it run. */
    private void send(String action, int trackIndex)
    {
        Intent intent = new Intent(action, null, app, AudioService.class);
        // A value of -1 leaves the index extra off; otherwise the intent is an explicit one aimed
        // at AudioService.
        if (trackIndex != -1)
            intent.putExtra(EXTRA + "TRACK_INDEX", trackIndex);
        controller.withIntent(intent).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playsPausesResumesSkipsSeeksAndStops()
    {
        service.setPlaylist(playlist("morning.wav", LoopbackServer.BASE + "/music/evening.wav"));
        send(service.getPlayAction(), 0);
        // One play yields a track change, then the Preparing state, then Playing, in that order.
        assertEquals(List.of("TRACK_CHANGED", "Preparing", "Playing"), broadcasts);
        assertTrue(service.isPlaying());
        assertEquals("Track 0", service.getNowPlayingText());
        assertEquals(60000, service.getDuration());

        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        // Playing again after a pause resumes without moving off track 0.
        send(service.getPlayAction(), -1);
        assertTrue(service.isPlaying());
        assertEquals(0, service.getPlaylist().getCurrentIndex());

        // Next and previous move between the two tracks and keep playing.
        send(service.getNextAction(), -1);
        assertEquals("Track 1", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
        send(service.getPreviousAction(), -1);
        assertEquals("Track 0", service.getCurrentItem().title);

        // seekTo is called directly, and the looper is idled before the position is read.
        service.seekTo(30000);
        shadowOf(Looper.getMainLooper()).idle();
        // The player goes on from where it was sought to.
        assertTrue(service.getCurrentPosition() >= 30000 && service.getCurrentPosition() < 31000);

        broadcasts.clear();
        send(service.getStopAction(), -1);
        assertEquals(List.of("Stopped"), broadcasts);
        assertTrue(service.isStopped());
        // A stopped service reports -1 as its position.
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void endOfTrackFollowsTheRepeatMode()
    {
        Playlist list = playlist(LoopbackServer.BASE + "/a.wav", LoopbackServer.BASE + "/b.wav");
        service.setPlaylist(list);
        // Starts on index 1, the last track, so each completion below is an end-of-list case.
        send(service.getPlayAction(), 1);

        // The mode is changed on the same Playlist object that the service holds.
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        shadowOf(player).invokeCompletionListener();
        shadowOf(Looper.getMainLooper()).idle();
        // ONE_TRACK replays index 1; ALL_TRACKS then wraps from 1 to 0.
        assertEquals(1, list.getCurrentIndex());
        assertTrue(service.isPlaying());

        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        shadowOf(player).invokeCompletionListener();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list.getCurrentIndex());

        list.repeatMode = Playlist.RepeatMode.OFF;
        // Back on the last track with repeat off, completion stops playback. This is checked
        // without idling the looper, so the stop happens within the callback itself.
        list.setCurrentIndex(1);
        shadowOf(player).invokeCompletionListener();
        assertTrue(service.isStopped());
    }

    @Test
    public void shuffleVisitsEveryTrackOnceBeforeTheEnd()
    {
        Playlist list = playlist("a.wav", "b.wav", "c.wav", "d.wav", "e.wav");
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.setCurrentIndex(2);
        // The shuffle runs with index 2 current, and the walk starts from 2.
        list.shuffle();
        List<Integer> visited = new ArrayList<>(List.of(2));
        // next returns false at the end of the order, which ends the loop; all five indexes must
        // each appear once.
        while (list.next(Playlist.AdvanceReason.MANUAL))
            visited.add(list.getCurrentIndex());
        assertEquals(5, visited.size());
        assertEquals(5, visited.stream().distinct().count());
        // Back through the same order.
        assertTrue(list.previous());
        // Worked example: visited is [2, a, b, c, d] and the current index is d, so previous must
        // land on c, which is visited.get(3).
        assertEquals(visited.get(3), Integer.valueOf(list.getCurrentIndex()));
    }

    @Test
    public void trackThatFailsToPrepareSendsErrorAfterRetries()
    {
        service.setPlaylist(playlist(BROKEN));
        send(service.getPlayAction(), 0);
        // The error names the track by its title.
        assertEquals("ERROR Unable to play Track 0", broadcasts.get(broadcasts.size() - 1));
        assertEquals(3, service.retryCount);
        assertTrue(service.isStopped());
    }

    @Test
    public void playRequestWaitsForItsPlaylistFromTheManager()
    {
        Playlist list = playlist(LoopbackServer.BASE + "/a.wav", LoopbackServer.BASE + "/b.wav");
        Intent load = Audio449267_PlaylistManager.createLoadIntent(app, "list.json");
        // The play intent names the wanted playlist by its id and carries an immutable
        // PendingIntent that starts the manager's load.
        Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 1).putExtra(EXTRA + "PLAYLIST_ID", list.id)
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", android.app.PendingIntent.getService(app, 1, load, android.app.PendingIntent.FLAG_IMMUTABLE));
        controller.withIntent(play).startCommand(0, 3);
        // With no playlist yet, the service stays stopped and fires the load intent instead.
        assertTrue(service.isStopped());
        assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());

        // Handing over the loaded list lets the waiting request play index 1.
        AudioService.onPlaylistLoaded(list);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPlaying());
        assertEquals("Track 1", service.getNowPlayingText());
    }

    @Test
    public void ringtoneIsSetFromAnAssetAndRefusedForALiveStream()
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SetRingtoneService ringtones = Robolectric.buildService(SetRingtoneService.class).create().get();
        Uri inserted = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1);
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        // Captures what the service writes to the media row that the insert returns.
        shadowOf(ringtones.getContentResolver()).registerOutputStream(inserted, copy);
        List<String> answers = new ArrayList<>();
        BroadcastReceiver answer = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                answers.add(intent.getAction().substring("com.quatalor.musicanova.SetRingtoneService.".length()));
            }
        };
        IntentFilter filter = new IntentFilter("com.quatalor.musicanova.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.quatalor.musicanova.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(answer, filter);

        // onHandleIntent is called directly, so each request finishes before the next one starts.
        ringtones.onHandleIntent(new Intent()
                .putExtra("com.quatalor.musicanova.SetRingtoneService.AUDIO_ITEM", new AudioItem("Morning", "", "morning.wav", AudioItem.Type.FILE))
                .putExtra("com.quatalor.musicanova.SetRingtoneService.AUDIO_FOLDER", "Audio449267")
                .putExtra("com.quatalor.musicanova.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE));
        // A live stream cannot be made a ringtone, so this request answers ERROR.
        ringtones.onHandleIntent(new Intent()
                .putExtra("com.quatalor.musicanova.SetRingtoneService.AUDIO_ITEM", new AudioItem("Radio", "", LoopbackServer.BASE + "/live", AudioItem.Type.LIVE_STREAM))
                .putExtra("com.quatalor.musicanova.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_ALARM));
        // Idling delivers both local broadcasts before the receiver is removed.
        shadowOf(Looper.getMainLooper()).idle();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(answer);

        // The answers arrive in request order: the file succeeds and the stream fails.
        assertEquals(List.of("RINGTONE_SET", "ERROR"), answers);
        assertEquals(4044, copy.size());
        assertEquals(inserted, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        // Only the file's request inserts a media row.
        assertEquals(1, shadowOf(ringtones.getContentResolver()).getInsertStatements().size());
    }
}
