/*
 * Runs the shared screen checks on Audio449487, with its own track-info check and another for a
 * station whose status page names no song.
 */
package com.quatalor.musicanova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.media.MediaMetadataRetriever;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;

public class Audio449487Test extends ScreenTest<Audio449487>
{
    public Audio449487Test()
    {
        super(Audio449487.class);
    }

    @Override
    protected void clearManager()
    {
        Audio449487_PlaylistManager.setCurrentPlaylist(null);
    }

    /** This screen shows a file's own fields once the tags are read. */
    @Test
    @Override
    public void trackInfoOfAFileAndOfAnAssetShowsTheirTags() throws Exception
    {
        DataSource source = DataSource.toDataSource(fileUri, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Nova Band");
        choose(1, R.string.audio_context_menu_track_info);
        // The file's own name stays the title even after an artist tag is read, and no artist is
        // shown.
        assertEquals(file, trackInfo(R.id.title_text));
        assertEquals("A tune to download", trackInfo(R.id.description_text));
        assertNull(trackInfo(R.id.artist_text));
    }

    /** A status page without a song title counts as no info here. */
    @Test
    public void stationWithoutASongShowsNoStatus() throws Exception
    {
        // Once the tags are stripped, the body splits into seven fields with an empty seventh.
        // ShoutcastInfo therefore parses it, and getTitle returns an empty string.
        server.serve("/7.html", "<html><body>3,1,40,100,2,128,</body></html>");
        choose(2, R.string.audio_context_menu_track_info);
        // The dialog falls back to the item's own title and shows no status text.
        assertEquals("Radio Nova", trackInfo(R.id.title_text));
        assertNull(trackInfo(R.id.shoutcast_text));
    }
}
