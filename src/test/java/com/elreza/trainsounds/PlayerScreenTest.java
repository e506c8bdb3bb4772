/*
 * Runs the player activity end to end against the local sound server. Each test calls start, which
 * creates the cache service so the activity can bind it, builds the activity through resume and
 * settles the services it starts. Tests then click or long-click rows of the track list. They read
 * the result from the status text, the cache folder, the latest dialog or the latest toast. setUp
 * resets the static cache entry and current playlist; tearDown destroys the activity, then the
 * services, then stops the server.
 */
package com.elreza.trainsounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import soundserver.SoundServer;

/**
 * The player screen from its start, with the stub sound server on this machine. Robolectric plays
 * and reads media only as the host registers it, so every file counts as playable.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    private final String hornUrl = app.getString(R.string.sound_server_url) + "horn.ogg";
    private final String bellUrl = app.getString(R.string.sound_server_url) + "bell.ogg";
    private SoundServer server;
    private ActivityController<Audioplayer_1601509805_aa373725bd> controller;
    private Audioplayer_1601509805_aa373725bd screen;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        // Port 8089 matches the sound_server_url resource; the folder path is relative, so the
        // tests must run from the project folder.
        server = new SoundServer(8089, new File("stubs/sounds")).start();
        // Every data source reports a 500 ms duration and no preparation delay, so any downloaded
        // file counts as playable at once.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(500, 0));
        AudioCacheService.putCache(Audioplayer_1601509805_aa373725bd.AUDIO_CACHE_FILE, null);
        Audioplayer_1601509805_aa373725bd_PlaylistManager.setCurrentPlaylist(null);
    }

    @After
    public void tearDown() {
        // The controller is null unless the test called start; every test here does.
        controller.destroy();
        host.stopAll();
        server.stop();
    }

    private void start() {
        // The cache service is created first so its binder is registered before the activity binds
        // it during setup.
        cache = host.create(AudioCacheService.class);
        controller = Robolectric.buildActivity(Audioplayer_1601509805_aa373725bd.class).setup();
        screen = controller.get();
        host.settle();
    }

    private List<String> shownTracks() {
        RecyclerView list = screen.findViewById(R.id.track_list);
        // Only laid-out rows exist as children, so this lists the rows shown, in order; the type
        // check ties the screen to the grid layout manager.
        assertTrue(list.getLayoutManager() instanceof ColumnGridLayoutManager);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row is expected to be a plain TextView holding the track title.
            titles.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    private TextView track(String title) {
        RecyclerView list = screen.findViewById(R.id.track_list);
        // A title that is not shown gives index -1, so getChildAt returns null and the caller's
        // click throws.
        return (TextView) list.getChildAt(shownTracks().indexOf(title));
    }

    private String status() {
        return ((TextView) screen.findViewById(R.id.status)).getText().toString();
    }

    /** Dialog 2, once it shows. */
    private static AlertDialog infoDialog() {
        Dialog latest = ShadowDialog.getLatestDialog();
        // ProgressDialog extends AlertDialog, so it has to be excluded; this gives null while only
        // the progress dialog, or nothing, is showing.
        return latest instanceof AlertDialog && !(latest instanceof ProgressDialog) && latest.isShowing() ? (AlertDialog) latest : null;
    }

    @Test
    public void firstStartExpandsAndSavesThePlaylistAndTheNextStartLoadsIt() {
        start();
        // With no saved playlist, the first start is expected to expand the playlist from
        // resources and save it.
        assertEquals(List.of("Horn", "Bell", "Whistle"), shownTracks());
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1601509805_aa373725bd_PlaylistManager.readStatus(app));

        controller.destroy();
        host.stopAll();
        // Clears the in-memory playlist so the second start has to read the saved file, which the
        // test expects to report FRESH.
        Audioplayer_1601509805_aa373725bd_PlaylistManager.setCurrentPlaylist(null);
        start();
        assertEquals(List.of("Horn", "Bell", "Whistle"), shownTracks());
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1601509805_aa373725bd_PlaylistManager.readStatus(app));
    }

    @Test
    public void tapPlaysTheDownloadedTrackOrShowsWhyItCouldNotLoad() {
        start();
        track("Horn").performClick();
        // Settling lets the cache service finish the download before the status and the cached
        // file are checked.
        host.settle();
        assertEquals("Horn", status());
        assertTrue(new File(cache.getFilePath(hornUrl)).isFile());

        // With the server down, Bell's download fails and the status is expected to show the
        // screen's errorMessage.
        server.stop();
        track("Bell").performClick();
        host.settle();
        assertNotNull(screen.errorMessage);
        assertEquals(screen.errorMessage, status());

        // Cached, so it plays without the server.
        track("Horn").performClick();
        // Checked without settling, so the cached track must start from the click itself.
        assertEquals("Horn", status());
    }

    @Test
    public void longPressShowsTheInfoReadFromTheTracksFile() throws Exception {
        start();
        track("Horn").performClick();
        // Both tracks are downloaded first so that metadata and the read failure can be keyed to
        // their cache paths.
        track("Bell").performClick();
        host.settle();
        String hornPath = cache.getFilePath(hornUrl);
        ShadowMediaMetadataRetriever.addMetadata(hornPath, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Train Sounds");
        ShadowMediaMetadataRetriever.addMetadata(hornPath, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Placeholder tones");
        ShadowMediaMetadataRetriever.addMetadata(hornPath, MediaMetadataRetriever.METADATA_KEY_GENRE, "Sound effects");
        // Bell's cached file is registered to throw when read, which the screen is expected to
        // report with a toast.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(cache.getFilePath(bellUrl)),
                new IllegalArgumentException("unreadable"));

        track("Horn").performLongClick();
        // The progress dialog shows at once on the long press; the info dialog comes later from
        // work on another thread, hence await.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        host.await(() -> infoDialog() != null);
        // track_info takes the title, artist, album, genre and URL in that order.
        assertEquals(app.getString(R.string.track_info, "Horn", "Train Sounds", "Placeholder tones", "Sound effects", hornUrl),
                shadowOf(infoDialog()).getMessage());

        // Not downloaded: only its title and URL, and none of the earlier track's info.
        track("Whistle").performLongClick();
        host.await(() -> infoDialog() != null);
        String whistleUrl = app.getString(R.string.sound_server_url) + "whistle.ogg";
        assertEquals(app.getString(R.string.track_info, "Whistle", "", "", "", whistleUrl),
                shadowOf(infoDialog()).getMessage());

        track("Bell").performLongClick();
        host.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
