/*
 * The callback through which a track's tags are delivered as a TrackInfo.
 */
package com.elreza.trainsounds;

interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
