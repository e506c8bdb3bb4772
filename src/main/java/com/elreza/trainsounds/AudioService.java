/*
 * Holds the current playlist in a single volatile static field. Both callbacks simply replace it,
 * so the last one called wins and any thread reads the newest.
 */
package com.elreza.trainsounds;

/**
 * Keeps the playlist that playback follows. The playlist managers report to it from their worker
 * threads.
 */
final class AudioService {
    private static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    /**
     * Receives the playlist that was expanded; the managers publish its expanded form right after.
     */
    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
