package com.elreza.trainsounds;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that track info could not be fetched.
 */
final class Audioplayer_1601509805_aa373725bd$18 implements Runnable {
    final Audioplayer_1601509805_aa373725bd owner;
    
    Audioplayer_1601509805_aa373725bd$18(final Audioplayer_1601509805_aa373725bd owner) {
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
