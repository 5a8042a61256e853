/*
 * Runs the shared ScreenTest checks on Audio449284, clearing its manager's current playlist
 * between tests.
 */
package com.quatalor.musicanova;

public class Audio449284Test extends ScreenTest<Audio449284>
{
    public Audio449284Test()
    {
        super(Audio449284.class);
    }

    @Override
    protected void clearManager()
    {
        Audio449284_PlaylistManager.setCurrentPlaylist(null);
    }
}
