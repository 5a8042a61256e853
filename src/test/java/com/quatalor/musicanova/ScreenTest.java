/*
 * Checks the jobs a player screen does: showing its expanded playlist, playback controls, the
 * notification, seeking, shuffle and repeat, refresh, track info, ringtones, sharing and
 * downloads. A subclass names the screen class and clears its manager. setUp starts a loopback
 * server with the podcast feed, a stream status page and row 1's file, then opens the screen and
 * runs the services it starts through ServiceHost. Tests drive views, menus and dialogs, run the
 * services again, and check the AudioService state and the views. tearDown closes the screen, host
 * and server, then resets the static playlist and cache maps.
 */
package com.quatalor.musicanova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.HashMap;

/**
 * The jobs every screen does, run through one screen as Robolectric starts it. Rows 0 and 1 of
 * each screen's playlist are an asset and a file URL, row 2 a live stream, then the podcast's
 * episodes.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTest<S extends AndromoActivity>
{
    private final Class<S> screenClass;
    /**
     * The screen's simple class name, used as the prefix for its resource names and its cache map
     * file.
     */
    private final String name;
    protected Application app;
    protected LoopbackServer server;
    protected ServiceHost host;
    protected ActivityController<S> controller;
    protected S screen;
    /** The titles of rows 0 and 1, and the URL of row 1. */
    protected String asset, file, fileUri;

    protected ScreenTest(Class<S> screenClass)
    {
        this.screenClass = screenClass;
        this.name = screenClass.getSimpleName();
    }

    /** Forgets the playlist the screen's manager keeps for the run. */
    protected abstract void clearManager();

    private String[] array(String suffix)
    {
        // Builds a resource name from the screen name, e.g. Audio449267 and _track_titles give the
        // array Audio449267_track_titles; a missing array makes getIdentifier return 0, and
        // getStringArray then throws.
        return app.getResources().getStringArray(app.getResources().getIdentifier(name + suffix, "array", app.getPackageName()));
    }

    @Before
    public void setUp() throws Exception
    {
        app = RuntimeEnvironment.getApplication();
        // Reports external storage as mounted, so code that checks the storage state before
        // writing sees it as available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every track lasts 125000 ms, which the seek bar test expects to see shown as 2:05.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(125000, 0));
        server = new LoopbackServer().servePodcast()
                .serve("/7.html", "<html><body>12,1,40,100,9,128,Nova - Morning Song</body></html>");
        host = new ServiceHost(app);
        asset = array("_track_titles")[0];
        file = array("_track_titles")[1];
        fileUri = array("_track_files")[1];
        server.serve(Uri.parse(fileUri).getPath(), new byte[50000]);
        // The screen is opened last, so the feed and file are already served when its expansion
        // fetches them.
        open();
    }

    private void open() throws Exception
    {
        open(new Intent(app, screenClass));
    }

    private void open(Intent intent) throws Exception
    {
        // setup runs create, start and resume, and host.run then lets the services the screen
        // started do their work.
        controller = Robolectric.buildActivity(screenClass, intent).setup();
        screen = controller.get();
        host.run();
    }

    @After
    public void tearDown()
    {
        // The screen is destroyed before the host closes, so its unbinding reaches services that
        // are still there.
        controller.pause().stop().destroy();
        host.close();
        server.close();
        clearManager();
        // Both maps are static; clearing the screen's own map and the shared one stops downloads
        // from one test showing up in the next.
        AudioCacheService.putMap(name + "_cache.dat", null);
        AudioCacheService.putMap("audio_cache.dat", null);
    }

    /** Whether the user lets the app change system settings. */
    private void allowWriteSettings(boolean allowed)
    {
        // MODE_ERRORED is how the refusal is stored, so the screen sees write-settings access as
        // not granted.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private RecyclerView rows()
    {
        RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
        // A RecyclerView creates its child rows only when measured and laid out; 2000 px is tall
        // enough for every row, so child index matches row position.
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 2000);
        return rows;
    }

    private String rowText(int position, int id)
    {
        // Lays out again on each call, so the text reflects the adapter's latest data.
        return ((TextView) rows().getChildAt(position).findViewById(id)).getText().toString();
    }

    private void click(int id) throws Exception
    {
        screen.findViewById(id).performClick();
        host.run();
    }

    private AudioService audio()
    {
        return host.audio.get();
    }

    private boolean shown(int id)
    {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String text(int id)
    {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void opensWithItsPlaylistExpanded()
    {
        assertEquals(app.getString(app.getResources().getIdentifier(name + "_activity_title", "string", app.getPackageName())),
                screen.getTitle().toString());
        // Five rows: the three from the arrays and the two podcast episodes.
        assertEquals(5, rows().getChildCount());
        assertEquals(asset, rowText(0, R.id.title));
        assertEquals("Episode 2", rowText(4, R.id.title));
    }

    @Test
    public void tappingATrackPlaysIt() throws Exception
    {
        rows().getChildAt(1).performClick();
        host.run();
        assertTrue(audio().isPlaying());
        assertEquals(file, audio().getCurrentItem().title);
        assertEquals(file, text(R.id.track_title));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
    }

    @Test
    public void autoPlayTrackStartsAStoppedServiceOnly() throws Exception
    {
        controller.pause().stop().destroy();
        // AutoPlayTrack 4 is the last row, Episode 2, and the service is stopped at this point, so
        // it starts playing.
        open(new Intent(app, screenClass).putExtra("AutoPlayTrack", 4));
        assertTrue(audio().isPlaying());
        assertEquals("Episode 2", audio().getCurrentItem().title);

        // A playing service is not restarted.
        controller.pause().stop().destroy();
        open(new Intent(app, screenClass).putExtra("AutoPlayTrack", 1));
        assertEquals("Episode 2", audio().getCurrentItem().title);

        // Nor when it is recreated and its list comes before the service connects.
        shadowOf(app).declareActionUnbindable("com.quatalor.musicanova.audio.action.START");
        controller.recreate();
        screen = controller.get();
        host.run();
        // The screen binds the audio service before the cache; the adapter binds the cache too.
        for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
            // Picks the screen's own connection by its enclosing class and delivers only that one,
            // so the adapter's cache connection is left alone.
            if (connection.getClass().getEnclosingClass() == screenClass) {
                connection.onServiceConnected(new ComponentName(app, AudioService.class), audio().onBind(new Intent()));
                break;
            }
        }
        host.run();
        assertEquals("Episode 2", audio().getCurrentItem().title);
    }

    @Test
    public void controlsPlayPauseSkipAndStop() throws Exception
    {
        click(R.id.play);
        assertEquals(asset, audio().getCurrentItem().title);
        assertTrue(audio().isPlaying());
        click(R.id.pause);
        assertTrue(audio().isPaused());
        assertTrue(shown(R.id.play));
        click(R.id.next);
        assertEquals(file, audio().getCurrentItem().title);
        click(R.id.prev);
        assertEquals(asset, audio().getCurrentItem().title);
        // clickMenuItem returns true only when the item was found and handled.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.stop));
        host.run();
        assertTrue(audio().isStopped());
        assertTrue(shown(R.id.play));
    }

    @Test
    public void notificationSkipsAndOpensTheScreenThatPlayed() throws Exception
    {
        click(R.id.play);
        Notification notification = shadowOf(audio()).getLastForegroundNotification();
        assertEquals(asset, notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Action 2 is expected to skip ahead, which the next assertion shows by row 1 becoming
        // current.
        notification.actions[2].actionIntent.send();
        host.run();
        assertEquals(file, audio().getCurrentItem().title);
        // The saved intent is the one the notification's tap would send, so it must name this
        // screen and carry fromNotification.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(screenClass.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void seekBarSeeksAndShowsTheTimes() throws Exception
    {
        click(R.id.play);
        // 125000 ms is 2 minutes 5 seconds, shown as 2:05.
        assertEquals("2:05", text(R.id.time_total));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // fromUser is true, so the screen treats this as a drag by the user; 65000 ms shows as
        // 1:05.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 65000, true);
        shadowOf(Looper.getMainLooper()).idle();
        // The player goes on from where it was sought to.
        assertTrue(audio().getCurrentPosition() >= 65000 && audio().getCurrentPosition() < 66000);
        assertEquals("1:05", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreKeptAcrossARestart() throws Exception
    {
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        // The repeat indicator chose the current song; the menu then switches repeat to all
        // tracks.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.repeat_mode_all));
        click(R.id.play);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio().getShuffleMode());

        controller.pause().stop().destroy();
        open();
        // The menu is rebuilt and onPrepareOptionsMenu run by hand so the check marks come from
        // the restored modes.
        screen.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        android.view.Menu menu = ((android.support.v7.widget.Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void refreshFetchesTheFeedAgain() throws Exception
    {
        // Replaces the feed with a single item, so after refresh the screen shows the three array
        // rows plus Episode 3.
        server.serve("/podcast.xml", "<rss><channel><item><title>Episode 3</title>"
                + "<enclosure url=\"" + LoopbackServer.BASE + "/music/episode3.wav\"/></item></channel></rss>");
        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        host.run();
        assertEquals(4, rows().getChildCount());
        assertEquals("Episode 3", rowText(3, R.id.title));
    }

    @Test
    public void missingTrackAndPlaylistAreReported() throws Exception
    {
        assertTrue(shadowOf(screen).clickMenuItem(R.id.goto_current_track));
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());

        // A screen whose playlist manager hasn't answered yet has no playlist.
        ActivityController<S> loading = Robolectric.buildActivity(screenClass).setup();
        loading.get().findViewById(R.id.next).performClick();
        assertEquals("No playlist", ShadowToast.getTextOfLatestToast());
        loading.pause().stop().destroy();
    }

    /** Chooses an item of a row's context menu, as a long press shows it. */
    protected void choose(int position, int titleRes) throws Exception
    {
        // Builds the row's context menu directly instead of simulating a long press, then picks
        // the item by its shown title.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((PlaylistAdapter.ContextMenuBuilder) screen).onCreateItemContextMenu(menu, position);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(titleRes))) {
                screen.onContextItemSelected(menu.getItem(i));
                host.run();
                return;
            }
        }
        // Fails with the missing title, which shows which menu item the row lacked.
        throw new AssertionError("no " + screen.getString(titleRes));
    }

    /** Waits for the track info dialog and returns its text of the given view. */
    protected String trackInfo(int id) throws Exception
    {
        // Track info is fetched in the background, so this polls up to 250 times at 20 ms, about 5
        // seconds, for dialog 2.
        for (int i = 0; i < 250 && !Integer.valueOf(2).equals(shadowOf(screen).getLastShownDialogId()); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        TextView view = (TextView) shadowOf(screen).getDialogById(2).findViewById(id);
        // A hidden view gives null, so tests can assert that a field is absent.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void trackInfoOfAStreamShowsTheStationStatus() throws Exception
    {
        choose(2, R.string.audio_context_menu_track_info);
        // Row 2 is the live stream, so its info comes from the status page served in setUp.
        assertEquals("Radio Nova\n\nNova - Morning Song", trackInfo(R.id.title_text));
        assertTrue(trackInfo(R.id.shoutcast_text).startsWith("Station is on the air\nListeners: 12 (9 unique)"));
        assertNull(trackInfo(R.id.artist_text));
    }

    @Test
    public void trackInfoOfAFileAndOfAnAssetShowsTheirTags() throws Exception
    {
        // Tags are registered under row 1's URL with no headers, so a retriever given that URL
        // reads them back.
        DataSource file = DataSource.toDataSource(fileUri, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_TITLE, "Evening Tune");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Nova Band");
        choose(1, R.string.audio_context_menu_track_info);
        assertEquals("Evening Tune", trackInfo(R.id.title_text));
        assertEquals("Nova Band", trackInfo(R.id.artist_text));
        assertEquals("A tune to download", trackInfo(R.id.description_text));

        // Maps every file-descriptor source to the key "asset", so tags registered under that key
        // answer the asset, which is read through a descriptor.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Days");
        // Drops managed dialog 2 so the asset's info is built in a fresh dialog instead of the
        // file's dialog showing again.
        screen.removeDialog(2);
        choose(0, R.string.audio_context_menu_track_info);
        assertEquals("Days", trackInfo(R.id.album_text));
        assertEquals("A tune from the app", trackInfo(R.id.description_text));
    }

    @Test
    public void trackInfoBeingFetchedOutlivesARotation() throws Exception
    {
        // An executor that never runs tasks keeps the fetch pending, so wait dialog 3 stays up
        // through the rotation.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        choose(0, R.string.audio_context_menu_track_info);
        assertEquals(Integer.valueOf(3), shadowOf(screen).getLastShownDialogId());
        Bundle saved = new Bundle();
        controller.pause().stop().saveInstanceState(saved).destroy();
        // The system restores the wait dialog with the screen; Robolectric keeps no managed dialogs.
        Bundle dialogs = new Bundle();
        // These keys follow Activity's saved managed-dialog layout, so the restored screen finds
        // dialog 3 as if the system had kept it.
        dialogs.putIntArray("android:savedDialogIds", new int[]{3});
        dialogs.putBundle("android:dialog_3", new Bundle());
        saved.putBundle("android:savedDialogs", dialogs);
        controller = Robolectric.buildActivity(screenClass).setup(saved);
        screen = controller.get();
        host.run();
        // The restored screen must still build its full playlist despite the pending wait dialog.
        assertEquals(5, rows().getChildCount());
    }

    private AlertDialog latestDialog()
    {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void ringtoneAsksForWriteSettingsThenStorageAndSetsTheSound() throws Exception
    {
        allowWriteSettings(false);
        // With write settings refused, choosing ringtone first shows a dialog asking for that
        // access.
        choose(0, R.string.audio_context_menu_ringtone);
        assertEquals(screen.getString(R.string.write_settings_permission_request),
                ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString());
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        allowWriteSettings(true);
        // Once access is allowed and the settings screen returns, the flow goes on to ask for
        // storage permission.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Request code 1 answered as granted, after which the ringtone is set and its default URI
        // is no longer null.
        screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        host.run();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void refusalsSetNoSoundAndAStreamIsRefused() throws Exception
    {
        allowWriteSettings(false);
        choose(0, R.string.audio_context_menu_alarm_sound);
        latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Declining the dialog must not open the settings screen.
        assertNull(shadowOf(screen).getNextStartedActivityForResult());

        allowWriteSettings(true);
        choose(0, R.string.audio_context_menu_notification_sound);
        // Storage is denied for request code 2, so no notification sound may be set.
        screen.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        host.run();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Even with both permissions granted, the stream row is refused with a toast.
        choose(2, R.string.audio_context_menu_notification_sound);
        assertEquals("A live stream can't be set as notification sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesATrackAndTheApp() throws Exception
    {
        choose(1, R.string.audio_context_menu_share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // A track share names the row's title and URL; the screen's share below names only the
        // current title, row 0 here.
        assertEquals("Listening to " + file + " " + fileUri, share.getStringExtra(Intent.EXTRA_TEXT));

        assertTrue(shadowOf(screen).clickMenuItem(R.id.share));
        share = shadowOf(screen).getNextStartedActivity();
        assertEquals("Listening to " + asset, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Chooses an item of a row's cog menu, and runs the services it starts. */
    private void cog(int position, int titleRes) throws Exception
    {
        // cog runs the services it started, while cogOnly leaves them pending so the queued state
        // can be seen.
        cogOnly(position, titleRes);
        host.run();
    }

    private void cogOnly(int position, int titleRes)
    {
        rows().getChildAt(position).findViewById(R.id.cog).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            MenuItem item = popup.getMenu().getItem(i);
            // Items are matched by shown title, so a renamed string resource fails this with an
            // AssertionError.
            if (item.getTitle().toString().equals(screen.getString(titleRes))) {
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no " + screen.getString(titleRes));
    }

    @Test
    public void downloadsATrackForOfflinePlayThenDeletesIt() throws Exception
    {
        cog(1, R.string.download);
        assertEquals("Downloaded", rowText(1, R.id.state));
        // It lands in the shared map that every screen switches to.
        assertTrue(AudioCacheService.getMap("audio_cache.dat").isDownloaded(fileUri));
        // The path AudioCacheMap.EMPTY gives for the URL is where the downloaded copy is expected,
        // holding all 50000 bytes served.
        File copy = new File(AudioCacheMap.EMPTY.createPath(fileUri));
        assertEquals(50000, copy.length());

        cog(1, R.string.delete_download);
        // Deletion is asynchronous, so this polls up to 100 times at 20 ms, about 2 seconds, for
        // the file to go.
        for (int i = 0; i < 100 && copy.exists(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(copy.exists());
        assertEquals("", rowText(1, R.id.state));
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedCopy() throws Exception
    {
        cog(1, R.string.download_and_play);
        assertTrue(audio().isPlaying());
        assertEquals(file, audio().getCurrentItem().title);
    }

    @Test
    public void cancelledDownloadLeavesNoCopy() throws Exception
    {
        // The download is queued but not run, so cancelling it before it starts must leave no
        // file.
        cogOnly(1, R.string.download);
        assertEquals("Queued", rowText(1, R.id.state));
        cog(1, R.string.cancel_download);
        assertEquals("Cancelled", rowText(1, R.id.state));
        assertFalse(new File(AudioCacheMap.EMPTY.createPath(fileUri)).exists());
    }
}
