package com.elreza.trainsounds;

/**
 * Copies the item and its track info into the owner's fields before dialog 2 is shown.
 */
final class Audioplayer_1601509805_aa373725bd$16 implements TrackInfoListener {
    final Audioplayer_1601509805_aa373725bd owner;
    final AudioItem item;
    
    Audioplayer_1601509805_aa373725bd$16(final Audioplayer_1601509805_aa373725bd owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        Audioplayer_1601509805_aa373725bd.access$4600(this.owner);
        this.owner.itemTitle = this.item.title;
        if (trackInfo != null) {
            this.owner.trackArtist = trackInfo.artist;
            this.owner.trackAlbum = trackInfo.album;
            this.owner.trackGenre = trackInfo.genre;
        }
        else {
            this.owner.trackArtist = "";
            this.owner.trackAlbum = "";
            this.owner.trackGenre = "";
        }
        // The comment is always cleared; it is never taken from trackInfo.
        this.owner.trackComment = "";
        this.owner.itemUrl = this.item.url;
        Audioplayer_1601509805_aa373725bd.access$4400(this.owner);
        // Set before access$4800 and showDialog(2), so both see the info as loaded.
        this.owner.infoLoaded = true;
        Audioplayer_1601509805_aa373725bd.access$4800(this.owner);
        this.owner.showDialog(2);
    }
}
