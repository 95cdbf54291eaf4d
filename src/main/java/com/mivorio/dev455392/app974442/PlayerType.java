package com.mivorio.dev455392.app974442;

/**
 * How the player plays a track.
 */
public enum PlayerType {
    STREAM
}
