/*
 * Declares one constant, STREAM, whose ordinal is 0.
 */
package com.quatalor.musicanova;

/** How the screens hand tracks to the player; PLAYER_TYPE extras carry its ordinal. */
public enum PlayerType
{
    STREAM
}
