package com.elreza.trainsounds;

/**
 * Fallback that shows only the item's own title and URL, with every track field blank.
 */
final class Audioplayer_1601509805_aa373725bd$17 implements Runnable {
    final Audioplayer_1601509805_aa373725bd owner;
    final AudioItem item;
    
    Audioplayer_1601509805_aa373725bd$17(final Audioplayer_1601509805_aa373725bd owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audioplayer_1601509805_aa373725bd.access$4600(this.owner);
        this.owner.itemTitle = this.item.title;
        this.owner.trackArtist = "";
        this.owner.trackAlbum = "";
        this.owner.trackGenre = "";
        this.owner.trackComment = "";
        this.owner.itemUrl = this.item.url;
        Audioplayer_1601509805_aa373725bd.access$4400(this.owner);
        this.owner.infoLoaded = true;
        Audioplayer_1601509805_aa373725bd.access$4800(this.owner);
        this.owner.showDialog(2);
    }
}
