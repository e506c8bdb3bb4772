/*
 * Runs each test twice, once per playlist manager class. The parameter rows adapt the two classes'
 * differently named static methods to one set of interfaces: load intent, status, and getting and
 * setting the current playlist. Tests build action intents from the class's prefix and hand them
 * straight to Host.start. They then call finish, which settles the worker thread and returns the
 * local broadcasts received as short strings such as "PLAYLIST_NOT_LOADED NOT_FOUND". State
 * carries from one intent to the next through the static current playlist, the recorded status and
 * the saved playlist file, so a test can save with one intent and read back with a later one.
 */
package com.elreza.trainsounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Runs the load, expand, save and cancel of each playlist manager through its own intents, as the
 * host would start it.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra names carry no class id, so both managers are sent the same keys.
     */
    private static final String EXTRA = "com.elreza.trainsounds.PlaylistManager.extra.";

    /**
     * LoadIntent and StatusReader let a method reference stand for each class's static method,
     * whatever it is named.
     */
    interface LoadIntent {
        Intent create(Context context, String filename);
    }

    interface StatusReader {
        PlaylistStatus read(ContextWrapper context);
    }

    /**
     * The name pattern labels each run with its id, the first element of its row.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        // Each row gives the constructor's arguments in order.
        return Arrays.asList(
                new Object[]{"aa373725bd", Audioplayer_1601509805_aa373725bd_PlaylistManager.class,
                        (LoadIntent) Audioplayer_1601509805_aa373725bd_PlaylistManager::loadIntent,
                        (StatusReader) Audioplayer_1601509805_aa373725bd_PlaylistManager::readStatus,
                        (Consumer<Playlist>) Audioplayer_1601509805_aa373725bd_PlaylistManager::setCurrentPlaylist,
                        (Supplier<Playlist>) Audioplayer_1601509805_aa373725bd_PlaylistManager::getCurrentPlaylist},
                new Object[]{"6ba82e9a8a", Audioplayer_1601509805_6ba82e9a8a_PlaylistManager.class,
                        (LoadIntent) Audioplayer_1601509805_6ba82e9a8a_PlaylistManager::createLoadIntent,
                        (StatusReader) Audioplayer_1601509805_6ba82e9a8a_PlaylistManager::getStatus,
                        (Consumer<Playlist>) Audioplayer_1601509805_6ba82e9a8a_PlaylistManager::setLastPlaylist,
                        (Supplier<Playlist>) Audioplayer_1601509805_6ba82e9a8a_PlaylistManager::getLastPlaylist});
    }

    private final String prefix;
    private final Class<? extends IntentService> managerClass;
    private final LoadIntent loadIntent;
    private final StatusReader statusReader;
    private final Consumer<Playlist> setCurrent;
    private final Supplier<Playlist> current;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver and emptied by finish, so each finish returns only what the sends
     * since the last one produced.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final Host host = new Host();

    public PlaylistManagerTest(String id, Class<? extends IntentService> managerClass, LoadIntent loadIntent,
                               StatusReader statusReader, Consumer<Playlist> setCurrent, Supplier<Playlist> current) {
        // For example, id aa373725bd gives actions such as
        // com.elreza.trainsounds.Audioplayer_1601509805_aa373725bd.PlaylistManager.action.LOAD.
        this.prefix = "com.elreza.trainsounds.Audioplayer_1601509805_" + id + ".PlaylistManager.";
        this.managerClass = managerClass;
        this.loadIntent = loadIntent;
        this.statusReader = statusReader;
        this.setCurrent = setCurrent;
        this.current = current;
    }

    @Before
    public void setUp() {
        // The current playlist is static, so it is cleared before each test.
        setCurrent.accept(null);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        // A filter must contain every category an intent carries, so broadcasts sent with the
        // default category would miss the receiver without this.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Creating the IntentService runs its onCreate, which starts the worker thread that
        // cancelStopsAnExpansion looks for.
        host.create(managerClass);
    }

    @After
    public void tearDown() {
        host.stopAll();
    }

    private void send(Intent intent) {
        // Bypasses startService, so the intent needs the explicit component that action gives it
        // for Host.start to find the class.
        host.start(intent);
    }

    private Intent action(String name) {
        // This constructor sets both the action and the explicit component; the data URI is left
        // null.
        return new Intent(prefix + "action." + name, null, app, managerClass);
    }

    private Intent expandIntent(String filename) {
        // The four resource arrays are passed by id, and the tests expect three tracks, Horn, Bell
        // and Whistle, from them.
        Intent expand = action("EXPAND");
        expand.putExtra(EXTRA + "FILES_RES_ID", R.array.track_files);
        expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles);
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions);
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types);
        expand.putExtra(EXTRA + "FILENAME", filename);
        expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return expand;
    }

    /** Waits for the worker thread, then delivers the local broadcasts it sent. */
    private List<String> finish() {
        host.settle();
        List<String> seen = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Keeps the part after the last dot of the action, so "...broadcast.ERROR" becomes
            // "ERROR", then appends the STATUS extra when there is one.
            String name = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
            String status = intent.getStringExtra(EXTRA + "STATUS");
            seen.add(status != null ? name + " " + status : name);
        }
        broadcasts.clear();
        return seen;
    }

    private static List<String> titles(Playlist playlist) {
        List<String> titles = new ArrayList<>();
        for (Playlist.Track track : playlist.tracks) {
            titles.add(track.title);
        }
        return titles;
    }

    @Test
    public void expandSavesAPlaylistThatALaterLoadReadsBack() {
        Playlist collapsed = new Playlist("trains", "Trains");
        collapsed.description = "Sounds of trains";
        setCurrent.accept(collapsed);

        send(expandIntent("trains.playlist"));
        // Order matters: the expansion is reported before the save that follows it.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), finish());
        assertEquals(Arrays.asList("Horn", "Bell", "Whistle"), titles(current.get()));
        assertEquals(PlaylistStatus.SAVED, statusReader.read(app));

        // Cleared so that the load, and not the earlier expansion, is what fills the current
        // playlist.
        setCurrent.accept(null);
        send(loadIntent.create(app, "trains.playlist"));
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), finish());
        Playlist loaded = current.get();
        assertEquals("trains", loaded.id);
        assertEquals("Sounds of trains", loaded.description);
        assertEquals(Arrays.asList("Horn", "Bell", "Whistle"), titles(loaded));
        // Checks that the load keeps each track's file as well as its title.
        assertEquals("whistle.ogg", loaded.tracks.get(2).file);
        assertEquals(PlaylistStatus.FRESH, statusReader.read(app));
    }

    @Test
    public void loadReportsAMissingFileAStaleOneAndNoName() throws Exception {
        send(loadIntent.create(app, "missing.playlist"));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), finish());

        setCurrent.accept(new Playlist("old", "Old"));
        send(action("SAVE").putExtra(EXTRA + "FILENAME", "old.playlist"));
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), finish());
        // The 20 ms sleep makes the saved file older than the 10 ms maximum age passed next, so
        // that load has to report STALE.
        Thread.sleep(20);
        send(action("LOAD").putExtra(EXTRA + "FILENAME", "old.playlist").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), finish());

        // LOAD with no file name is expected to fail with a general error rather than NOT_FOUND,
        // and to record ERROR_LOADING.
        send(action("LOAD"));
        assertEquals(Arrays.asList("ERROR ERROR_LOADING"), finish());
        assertEquals(PlaylistStatus.ERROR_LOADING, statusReader.read(app));
    }

    @Test
    public void saveWithoutAPlaylistOrFileNameIsAnError() {
        // setUp left no current playlist, so saving fails even with a file name.
        send(action("SAVE").putExtra(EXTRA + "FILENAME", "none.playlist"));
        assertEquals(Arrays.asList("ERROR ERROR_SAVING"), finish());

        setCurrent.accept(new Playlist("trains", "Trains"));
        // Now there is a playlist but no file name, which is expected to give the same error.
        send(action("SAVE"));
        assertEquals(Arrays.asList("ERROR ERROR_SAVING"), finish());
        assertEquals(PlaylistStatus.ERROR_SAVING, statusReader.read(app));
    }

    @Test
    public void cancelStopsAnExpansion() {
        Playlist collapsed = new Playlist("trains", "Trains");
        setCurrent.accept(collapsed);
        Looper worker = null;
        // IntentService names its worker thread "IntentService[name]"; the test expects the
        // manager to pass its simple class name, and worker stays null if no thread matches.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("IntentService[" + managerClass.getSimpleName() + "]")) worker = looper;
        }
        // Holds the worker so that the cancel reaches the expansion it queued.
        shadowOf(worker).pause();
        send(expandIntent("trains.playlist"));
        send(action("CANCEL"));
        // After unPause the worker runs what was queued; the test expects only a
        // CANCELLED_EXPANDING error, with neither EXPANDED nor SAVED sent.
        shadowOf(worker).unPause();

        assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING"), finish());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, statusReader.read(app));
        // assertSame checks that the very object set above is still current, so the cancelled
        // expansion replaced nothing.
        assertSame(collapsed, current.get());
    }
}
