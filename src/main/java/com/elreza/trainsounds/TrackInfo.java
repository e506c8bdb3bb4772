/*
 * Carries the artist, album and genre of one track as an immutable value for TrackInfoListener.
 */
package com.elreza.trainsounds;

/**
 * Tags read from a track's file.
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String genre;

    TrackInfo(String artist, String album, String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }
}
