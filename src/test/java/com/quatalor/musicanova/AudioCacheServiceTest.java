/*
 * Drives AudioCacheService against a local LoopbackServer serving 200000 bytes, following each
 * request through its cache states and local broadcasts. Each test binds a service through a
 * ServiceHost, issues requests, then runs the started services so the queued work finishes. The
 * receiver records only the suffix of each cache broadcast. The service keeps static per-file
 * maps, so tearDown clears them along with the server, receiver and hosts to keep tests apart.
 */
package com.quatalor.musicanova;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    private static final String TRACK = LoopbackServer.BASE + "/music/evening.wav";
    /**
     * Prefix of every cache broadcast action; the receiver keeps only what follows it.
     */
    private static final String BROADCAST = "com.quatalor.musicanova.AudioCache.broadcast.";

    /**
     * Filled with i cast to a byte, so the values cycle through 0..127 and then -128..-1. A
     * dropped or shifted block therefore fails the byte comparison.
     */
    private final byte[] audio = new byte[200000];
    private final List<String> broadcasts = new ArrayList<>();
    private Application app;
    private LoopbackServer server;
    /**
     * Every host bound during a test, closed in tearDown.
     */
    private final List<ServiceHost> hosts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            broadcasts.add(intent.getAction().substring(BROADCAST.length()));
        }
    };

    @Before
    public void setUp() throws Exception
    {
        app = RuntimeEnvironment.getApplication();
        // Downloads need mounted external storage; failedDownloadEndsInError shows that download
        // returns false once the storage is removed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (int i = 0; i < audio.length; i++)
            audio[i] = (byte) i;
        server = new LoopbackServer().serve("/music/evening.wav", audio);
        IntentFilter filter = new IntentFilter();
        for (String b : new String[]{"DOWNLOADING", "DOWNLOADED", "ERROR", "DELETED", "LOADED", "SAVED"})
            filter.addAction(BROADCAST + b);
        // Lets broadcasts that carry the default category match, since an IntentFilter rejects any
        // intent category it does not list.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown()
    {
        server.close();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        for (ServiceHost host : hosts)
            host.close();
        // putMap with null drops the static map kept for each file name, so the next test does not
        // see this test's entries.
        AudioCacheService.putMap("tracks.dat", null);
        AudioCacheService.putMap("other.dat", null);
    }

    /** Binds a running service as the screens do. */
    private AudioCacheService bind()
    {
        ServiceHost host = new ServiceHost(app);
        hosts.add(host);
        return host.cache.get();
    }

    /** Runs the services that were started, as the system would. */
    private void runStartedServices() throws Exception
    {
        // Only the most recently bound host is run.
        hosts.get(hosts.size() - 1).run();
    }

    @Test
    public void downloadEndsWithTheFileOnDisk() throws Exception
    {
        AudioCacheService service = bind();
        assertTrue(service.download(TRACK, false, false, null));
        // Nothing runs until the started services do, so the request stays queued.
        assertEquals(CacheItem.CacheState.QUEUED, service.getItem(TRACK).state);
        runStartedServices();

        assertEquals(List.of("DOWNLOADING", "DOWNLOADED"), broadcasts);
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(TRACK).state);
        assertTrue(service.isDownloaded(TRACK));
        // The cached file must hold every byte served, in order.
        assertArrayEquals(audio, Files.readAllBytes(new File(service.getFilePath(TRACK)).toPath()));

        // A second request finds it in the cache.
        broadcasts.clear();
        assertTrue(service.download(TRACK, false, false, null));
        shadowOf(Looper.getMainLooper()).idle();
        // A cache hit goes straight to READY, with no download broadcast and no foreground
        // notification.
        assertEquals(CacheItem.CacheState.READY, service.getItem(TRACK).state);
        assertTrue(broadcasts.isEmpty());
        assertFalse(shadowOf(service).isLastForegroundNotificationAttached());
    }

    @Test
    public void failedDownloadEndsInError() throws Exception
    {
        AudioCacheService service = bind();
        // A path the server was never given to serve.
        String missing = LoopbackServer.BASE + "/music/missing.wav";
        service.download(missing, false, false, null);
        runStartedServices();

        assertEquals(CacheItem.CacheState.ERROR, service.getItem(missing).state);
        assertEquals(List.of("DOWNLOADING", "ERROR"), broadcasts);
        // A failed download leaves no file behind at its cache path.
        assertFalse(new File(service.getFilePath(missing)).exists());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // With the storage removed, the request is refused at once.
        assertFalse(service.download(TRACK, false, false, null));
        assertFalse(shadowOf(service).isLastForegroundNotificationAttached());
    }

    @Test
    public void downloadsOutliveASwitchOfFiles() throws Exception
    {
        // Started before any file is current, it lands in the first file's map.
        AudioCacheService service = bind();
        service.download(TRACK, false, false, null);
        service.switchFile("tracks.dat");
        // Switching files does not drop a queued download.
        assertEquals(CacheItem.CacheState.QUEUED, service.getItem(TRACK).state);
        runStartedServices();
        assertTrue(service.isDownloaded(TRACK));
        assertFalse(shadowOf(service).isLastForegroundNotificationAttached());

        // One that fails after a switch to another file still ends.
        String missing = LoopbackServer.BASE + "/music/missing.wav";
        service.download(missing, false, false, null);
        service.switchFile("other.dat");
        runStartedServices();
        // The failed download is no longer pending, even though the service switched to another
        // file before it ran.
        assertFalse(service.isPending(missing));
        assertFalse(shadowOf(service).isLastForegroundNotificationAttached());
    }

    @Test
    public void cancelledDownloadLeavesNoFile() throws Exception
    {
        AudioCacheService service = bind();
        service.download(TRACK, false, false, null);
        // The cancel reaches the downloader before its worker takes up the download.
        service.cancelDownload(TRACK);
        runStartedServices();

        // The cancelled item stays CANCELLED and has written nothing.
        assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(TRACK).state);
        assertFalse(new File(service.getFilePath(TRACK)).exists());
    }

    @Test
    public void savedMapLoadsBackIntoANewService() throws Exception
    {
        AudioCacheService service = bind();
        service.switchFile("tracks.dat");
        // Runs the load of tracks.dat before anything is downloaded.
        runStartedServices();
        service.download(TRACK, false, false, null);
        // The download, then the save of the map when the last download ends.
        runStartedServices();
        assertTrue(broadcasts.contains("SAVED"));
        assertTrue(new File(app.getFilesDir(), "tracks.dat").exists());

        // Dropping the in-memory map makes the new service read tracks.dat back from disk.
        AudioCacheService.putMap("tracks.dat", null);
        AudioCacheService reloaded = bind();
        reloaded.switchFile("tracks.dat");
        // The map is loaded only when the started services run, so the track is not known yet.
        assertFalse(reloaded.isDownloaded(TRACK));
        runStartedServices();
        assertTrue(reloaded.isDownloaded(TRACK));
        // The reloaded entry points at the same cached file.
        assertEquals(service.getFilePath(TRACK), reloaded.getFilePath(TRACK));
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception
    {
        AudioCacheService service = bind();
        service.download(TRACK, false, false, null);
        runStartedServices();
        File file = new File(service.getFilePath(TRACK));

        assertTrue(service.deleteCached(TRACK));
        // Deletion completes asynchronously, so this polls up to 100 times at 20 ms each, idling
        // the main looper so that DELETED is delivered.
        for (int i = 0; i < 100 && !broadcasts.contains("DELETED"); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(file.exists());
        assertFalse(service.isDownloaded(TRACK));
        // After deletion the item is READY again.
        assertEquals(CacheItem.CacheState.READY, service.getItem(TRACK).state);
    }
}
