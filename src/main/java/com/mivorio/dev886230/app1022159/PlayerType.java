/*
 * A single value: every track uses the same streaming playback path.
 */
package com.mivorio.dev886230.app1022159;

/**
 * How tracks are played: streamed by the app's own player.
 */
enum PlayerType {
    STREAM
}
