/*
 * Runs playlist load, save and expand jobs on an IntentService worker, one queued intent at a
 * time, and reports each outcome as a local broadcast. Progress is written both to a volatile
 * field and to private SharedPreferences, so other components can poll it through the static
 * is...() checks without an instance of the service. A static current playlist links the jobs: a
 * successful load or expand replaces it, and save and expand read it, so a playlist must be loaded
 * or set before expanding or saving. Cancel intents are caught in onStartCommand on the main
 * thread and reach the running store or expander through shared volatile fields.
 */
package com.elreza.trainsounds;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1601509805_aa373725bd_PlaylistManager extends IntentService {

    /**
     * Actions the worker dispatches on; loadIntent is the only shown builder of a request, and
     * CANCEL is acted on in onStartCommand rather than by the worker.
     */
    private static final String ACTION_LOAD = "com.elreza.trainsounds.Audioplayer_1601509805_aa373725bd.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.elreza.trainsounds.Audioplayer_1601509805_aa373725bd.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.elreza.trainsounds.Audioplayer_1601509805_aa373725bd.PlaylistManager.action.EXPAND";
    protected static final String ACTION_CANCEL = "com.elreza.trainsounds.Audioplayer_1601509805_aa373725bd.PlaylistManager.action.CANCEL";

    /**
     * Outcome broadcasts; NOT_LOADED and ERROR carry the status name in EXTRA_STATUS so receivers
     * can tell the cause.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.elreza.trainsounds.Audioplayer_1601509805_aa373725bd.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.elreza.trainsounds.Audioplayer_1601509805_aa373725bd.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.elreza.trainsounds.Audioplayer_1601509805_aa373725bd.PlaylistManager.broadcast.PLAYLIST_SAVED";
    protected static final String BROADCAST_PLAYLIST_EXPANDED = "com.elreza.trainsounds.Audioplayer_1601509805_aa373725bd.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = "com.elreza.trainsounds.Audioplayer_1601509805_aa373725bd.PlaylistManager.broadcast.ERROR";

    /**
     * PREFIX is returned by getPrefix; PREFS_NAME names the preferences file that holds the
     * persisted status.
     */
    private static final String PREFIX = "com.elreza.trainsounds.Audioplayer_1601509805_aa373725bd.PlaylistManager.";
    private static final String PREFS_NAME = "com.elreza.trainsounds.Audioplayer_1601509805_aa373725bd.PlaylistManager";

    /**
     * Extra keys are built on their own prefix, distinct from the one used by the actions and
     * broadcasts.
     */
    private static final String EXTRA_PREFIX = "com.elreza.trainsounds.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Zero or negative turns the staleness check off in loadPlaylist; when the extra is missing
     * onHandleIntent uses one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Preferences key under which setStatus stores the PlaylistStatus name.
     */
    private static final String STATUS = "STATUS";
    /**
     * In-memory copy of the last status written; volatile because onDestroy reads it on the main
     * thread while the worker writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel intent and not cleared in the shown code, so every later load or expand in
     * this service instance reports a cancelled outcome.
     */
    private volatile boolean cancelled;

    /**
     * The store and expander of the job in progress, published so onStartCommand and onDestroy can
     * cancel them from the main thread.
     */
    private volatile Playlist.PlaylistStore playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;

    private LocalBroadcastManager broadcastManager;

    private static Playlist currentPlaylist;

    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * Reads the persisted status rather than the field, so it answers from any context.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status ==PlaylistStatus.LOADING || status ==PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) ==PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status ==PlaylistStatus.SAVING || status ==PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1601509805_aa373725bd_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Sets max age 0, which disables the staleness check, so a stored playlist is accepted
     * whatever its timestamp.
     */
    static Intent loadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1601509805_aa373725bd_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return  loadIntent;
    }

    public Audioplayer_1601509805_aa373725bd_PlaylistManager() {
        super("Audioplayer_1601509805_aa373725bd_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A store that is saving is left to finish; a store still reading is marked cancelled, and
        // a pending or running expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null) {
                if (playlistStore.isPending() || playlistStore.isRunning())
                    playlistStore.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning())
                playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Returns null when the playlist is stale, not found, unreadable, or the header read was
     * cancelled or failed. A failed read sets ERROR_LOADING; a cancelled one leaves the status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistStore();
        if (playlistStore != null) {
            PlaylistStatus errorStatus;
            try {
                // Taken before the header is read, so the time spent reading does not count
                // towards the age.
                long currentTimeMillis = System.currentTimeMillis();
                playlistStore.readHeader(this, filename);
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    long age = currentTimeMillis - playlistStore.timestamp;
                    // Example: with maxAgeMillis 86,400,000 (one day), a header stamped two days
                    // ago gives an age near 172,800,000 and is STALE; a timestamp in the future
                    // gives a negative age and is STALE too. With maxAgeMillis 0 neither test
                    // runs.
                    if (maxAgeMillis>0 && (age<0 || age>maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistStore.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The service is told before onHandleIntent sets the current playlist and
                        // broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                // Returning here skips the setStatus below, which only the two catch blocks reach.
                return playlist;
            } catch (FileNotFoundException e1) {
                // A missing file is reported as NOT_FOUND without a stack trace; other I/O
                // failures become ERROR_LOADING.
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e1) {
                e1.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(errorStatus);
        }
        return playlist;
    }
    
    /**
     * Gives UNKNOWN when nothing was ever stored; a stored name that matches no PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS))
            status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }
    
    /**
     * Every transition goes to both the field and preferences, so the static checks and
     * broadcastError report the same value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        putStatus(STATUS, status);
    }
    
    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is stored before the worker goes
                // on and before the broadcast that follows it.
                editor.commit();
            }
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is set before the filename is checked, so even an empty request shows in
                // isLoadingOrExpanding until it turns to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if (filename != null && !"".equals(filename)) {
                    Playlist newPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation wins over any result: the service flag, a cancelled store or a
                    // cancelled expander left from an earlier job turns even a loaded playlist
                    // into CANCELLED_LOADING.
                    if (cancelled || playlistStore != null && playlistStore.isCancelled() || playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (newPlaylist != null) {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced only on success, right before its
                            // id is broadcast.
                            currentPlaylist = newPlaylist;
                            i.putExtra(EXTRA_FILENAME, filename);
                            i.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
                            broadcastManager.sendBroadcast(i);
                        } else {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Tells receivers why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
                            i.putExtra(EXTRA_STATUS, status.name());
                            i.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(i);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current when this intent is handled, not when it was
                // sent.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Snapshot of the current playlist; its id is kept so error broadcasts can name it
                // when expansion fails or is cancelled.
                final Playlist unexpandedPlaylist = currentPlaylist;
                Playlist expandedCurrentPlaylist = null;
                final String playlistId;
                if (unexpandedPlaylist != null) {
                    playlistId = unexpandedPlaylist.id;
                    // Resource ids of four string arrays describing the tracks; each is 0 when its
                    // extra is absent.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving follows expansion only when the flag is set and the filename is not
                    // the empty string.
                    final boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                        return;
                    } else if (unexpandedPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(unexpandedPlaylist.id,
                                    unexpandedPlaylist.name);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The expander receives the unexpanded playlist's description,
                                // category, artwork and options along with the track arrays.
                                playlistExpander.description = unexpandedPlaylist.description;
                                playlistExpander.category = unexpandedPlaylist.category;
                                playlistExpander.artwork = unexpandedPlaylist.artwork;
                                playlistExpander.options = unexpandedPlaylist.options;
                                expandedCurrentPlaylist = playlistExpander.setTracks(files, titles, descriptions,
                                        trackTypes).expand();
                            }
                        }
                    }
                    // The expander may be cancelled from onStartCommand while expand runs; that is
                    // reported as cancelled even if a playlist came back.
                    if (playlistExpander != null  && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expandedCurrentPlaylist != null) {
                        // EXPANDED is stored and the service handed the old playlist before the
                        // current playlist is swapped and PLAYLIST_EXPANDED is sent.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(unexpandedPlaylist);
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedCurrentPlaylist;
                        i.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
                        broadcastManager.sendBroadcast(i);
                        // The save sends its own PLAYLIST_SAVED or ERROR broadcast after the
                        // EXPANDED one.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedCurrentPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No playlist was loaded or set, so there is nothing to expand and the error
                    // carries neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // onStartCommand runs on the main thread while onHandleIntent occupies the worker, so
            // a cancel has to act here to reach a job in progress.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf without a start id asks the whole service to stop, not just this
                // request.
                stopSelf();
            }
        }
        // The cancel intent is still queued here, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null or empty filename, or an IOException from write all end in
        // ERROR_SAVING below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistStore(playlist);
            if (playlistStore == null) {
                return;
            }
            try {
                playlistStore.write(this, filename);
                // SAVED is stored before the broadcast so receivers that read the status already
                // see it.
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Sends the current status name so one ERROR action covers failed and cancelled loads, saves
     * and expansions; filename and playlist id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            i.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(i);
        
    }
}
