/*
 * Pairs a display title with the full URL the player loads and caches by.
 */
package com.elreza.trainsounds;

/**
 * A track as the player screen lists it.
 */
final class AudioItem {
    final String title;
    final String url;

    AudioItem(String title, String url) {
        this.title = title;
        this.url = url;
    }
}
