/*
 * Runs the shared screen checks on Audio449481, clearing its shared playlist between tests. It
 * replaces the track-info check: reading the file's tags keeps the file's own title and shows no
 * artist, and a failed read ends in a toast.
 */
package com.quatalor.musicanova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.media.MediaMetadataRetriever;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;

public class Audio449481Test extends ScreenTest<Audio449481>
{
    public Audio449481Test()
    {
        super(Audio449481.class);
    }

    @Override
    protected void clearManager()
    {
        Audio449481_PlaylistManager.setSharedPlaylist(null);
    }

    /** This screen shows a file's own title and description once its tags are read, or says it couldn't. */
    @Test
    @Override
    public void trackInfoOfAFileAndOfAnAssetShowsTheirTags() throws Exception
    {
        // Keyed on fileUri with no headers. The retriever shadow answers only a source equal to
        // this one, for both the fake metadata and the later fake failure.
        DataSource source = DataSource.toDataSource(fileUri, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Nova Band");
        choose(1, R.string.audio_context_menu_track_info);
        assertEquals(file, trackInfo(R.id.title_text));
        assertNull(trackInfo(R.id.artist_text));

        screen.removeDialog(2);
        ShadowMediaMetadataRetriever.addException(source, new IllegalArgumentException("unreadable"));
        choose(1, R.string.audio_context_menu_track_info);
        // Polls for at most 250 rounds of 20 ms, idling the main looper each time. This lets the
        // look-up's result, posted from its background task, show the toast.
        for (int i = 0; i < 250 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(20);
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        assertEquals("Could not get track info", ShadowToast.getTextOfLatestToast());
    }
}
