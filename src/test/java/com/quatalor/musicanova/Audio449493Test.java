/*
 * Runs the shared screen checks on Audio449493, whose track info keeps the file's own title while
 * showing the artist read from its tags.
 */
package com.quatalor.musicanova;

import static org.junit.Assert.assertEquals;

import android.media.MediaMetadataRetriever;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;

public class Audio449493Test extends ScreenTest<Audio449493>
{
    public Audio449493Test()
    {
        super(Audio449493.class);
    }

    @Override
    protected void clearManager()
    {
        Audio449493_PlaylistManager.setCurrentPlaylist(null);
    }

    /** This screen keeps the track's own title beside the tags it reads. */
    @Test
    @Override
    public void trackInfoOfAFileAndOfAnAssetShowsTheirTags() throws Exception
    {
        DataSource source = DataSource.toDataSource(fileUri, new HashMap<String, String>());
        // Both a title tag and an artist tag are set, so the asserts below prove the title tag is
        // passed over rather than merely absent.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Evening Tune");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Nova Band");
        choose(1, R.string.audio_context_menu_track_info);
        assertEquals(file, trackInfo(R.id.title_text));
        assertEquals("Nova Band", trackInfo(R.id.artist_text));
    }
}
