/*
 * Runs the shared ScreenTest checks on Audio449267, clearing its manager's current playlist
 * between tests.
 */
package com.quatalor.musicanova;

public class Audio449267Test extends ScreenTest<Audio449267>
{
    public Audio449267Test()
    {
        super(Audio449267.class);
    }

    @Override
    protected void clearManager()
    {
        Audio449267_PlaylistManager.setCurrentPlaylist(null);
    }
}
