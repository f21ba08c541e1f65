package com.evnotro.gharsenikaltehi;

/**
 * Holds the playback states that the audio service's STATE_CHANGED broadcast names.
 */
final class AudioService {
    enum PlaybackState {
        Stopped,
        Preparing,
        Playing,
        Paused
    }
}
