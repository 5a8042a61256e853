/*
 * Tests HtmlFetchTask against a loopback server and MetadataLoadTask against Robolectric's
 * metadata shadow. fetch() clears the last outcome and runs the task; the listener stores either
 * the parsed info or the failing URL and code. The tests then change what the server answers, or
 * close it, and check which of the two was stored.
 */
package com.quatalor.musicanova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest
{
    /**
     * The task is given this path, while the tests serve the status page at /7.html on the same
     * server.
     */
    private static final String STREAM = LoopbackServer.BASE + "/live";

    private ShoutcastInfo info;
    private String failure;

    /** Runs the task as a screen does and waits for its answer on the main thread. */
    private void run(AsyncTask<String, Void, ?> task, String uri) throws Exception
    {
        // get blocks until the background work is done, throwing after 10 seconds. The result is
        // delivered on the main looper, so idle is needed before the listener has been called.
        task.execute(uri).get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void fetch() throws Exception
    {
        // Both are cleared so a value left from an earlier fetch cannot pass an assertion.
        info = null;
        failure = null;
        run(new HtmlFetchTask(new HtmlFetchTask.ResultListener()
        {
            @Override
            public void onResult(ShoutcastInfo result)
            {
                info = result;
            }

            @Override
            public void onError(String url, int code)
            {
                failure = url + " " + code;
            }
        }), STREAM);
    }

    @Test
    public void statusPageIsParsedForAnOnlineAndAnOfflineStation() throws Exception
    {
        try (LoopbackServer server = new LoopbackServer()) {
            // The fields are read by position: 12 current listeners, 1 status, 40 peak, 100 max, 9
            // unique, 128 bitrate, and the rest is the title.
            server.serve("/7.html", "<html><body>12,1,40,100,9,128,Nova - Morning Song</body></html>");
            fetch();
            assertEquals(1, info.status);
            assertEquals(12, info.currentListeners);
            assertEquals(40, info.peakListeners);
            assertEquals(100, info.maxListeners);
            assertEquals(9, info.uniqueListeners);
            assertEquals(128, info.bitrate);
            assertEquals("Nova - Morning Song", info.getTitle());

            // An offline station has status 0, and its empty last field gives an empty title.
            server.serve("/7.html", "<html><body>0,0,40,100,0,0,</body></html>");
            fetch();
            assertEquals(0, info.status);
            assertEquals("", info.getTitle());
        }
    }

    @Test
    public void failuresGiveTheirCodes() throws Exception
    {
        try (LoopbackServer server = new LoopbackServer()) {
            // The server is up but serves no page, which gives the HTTP failure code.
            fetch();
            assertEquals(STREAM + " " + HtmlFetchTask.FAILED_HTTP, failure);

            // A page without the comma-separated fields gives the parse failure code instead.
            server.serve("/7.html", "<html><body>It works!</body></html>");
            fetch();
            assertEquals(STREAM + " " + HtmlFetchTask.FAILED_PARSE, failure);
        }
        // Once the server is closed, no connection can be made. onResult is never called, so info
        // stays null from the reset.
        fetch();
        assertEquals(STREAM + " " + HtmlFetchTask.FAILED_CONNECTION, failure);
        assertNull(info);
    }

    @Test
    public void fileTagsAreRead() throws Exception
    {
        String uri = LoopbackServer.BASE + "/music/evening.wav";
        // The shadow keys its metadata by this data source, so only the same uri returns these
        // tags.
        DataSource source = DataSource.toDataSource(uri, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Evening");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Nova Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Days");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        // A one-element array lets the lambda store the result. If the callback never runs,
        // read[0] stays null and the first assertion throws.
        TrackInfo[] read = new TrackInfo[1];
        run(new MetadataLoadTask(result -> read[0] = result), uri);
        assertEquals("Evening", read[0].title);
        assertEquals("Nova Band", read[0].artist);
        assertEquals("Days", read[0].album);
        assertEquals("2024", read[0].year);
    }
}
