/*
 * Runs the shared screen checks on Audio449499, clearing its last playlist between tests, and
 * asserts that its track info ignores the file's tags.
 */
package com.quatalor.musicanova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.media.MediaMetadataRetriever;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;

public class Audio449499Test extends ScreenTest<Audio449499>
{
    public Audio449499Test()
    {
        super(Audio449499.class);
    }

    @Override
    protected void clearManager()
    {
        Audio449499_PlaylistManager.setLastPlaylist(null);
    }

    /** This screen shows a file's own title and description not its tags. */
    @Test
    @Override
    public void trackInfoOfAFileAndOfAnAssetShowsTheirTags() throws Exception
    {
        DataSource source = DataSource.toDataSource(fileUri, new HashMap<String, String>());
        // An artist tag is supplied, so its absence below shows the screen ignores tags rather
        // than finding none.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Nova Band");
        choose(1, R.string.audio_context_menu_track_info);
        assertEquals(file, trackInfo(R.id.title_text));
        assertNull(trackInfo(R.id.artist_text));
        // The description comes from the track entry itself, not from the file.
        assertEquals("A tune to download", trackInfo(R.id.description_text));
    }
}
