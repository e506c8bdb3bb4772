/*
 * Loads, expands and saves playlists on the worker thread of an IntentService, and reports each
 * outcome by local broadcast. It also saves a status value in shared preferences, so other
 * components can poll it through the static helpers without binding to the service. onStartCommand
 * runs on the main thread and acts on CANCEL at once by marking the current reader and expander
 * cancelled. onHandleIntent handles LOAD, EXPAND and SAVE one at a time in queue order. The static
 * lastPlaylist passes a loaded or expanded playlist on to a later EXPAND or SAVE, which report an
 * error if it is still null.
 */
package com.elreza.trainsounds;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1601509805_6ba82e9a8a_PlaylistManager extends IntentService
{
    private static final String PREFS_NAME = "com.elreza.trainsounds.Audioplayer_1601509805_6ba82e9a8a.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";

    /**
     * Mirrors the status kept in preferences; broadcastError and the NOT_LOADED broadcast read
     * this field, so setStatus must run before they do.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private static final String ACTION_PREFIX = "com.elreza.trainsounds.Audioplayer_1601509805_6ba82e9a8a.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Receivers must read extras under these keys, which use their own prefix rather than
     * ACTION_PREFIX.
     */
    private static final String EXTRA_PREFIX = "com.elreza.trainsounds.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECONDS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private LocalBroadcastManager broadcastManager;

    /**
     * Written on the main thread by onStartCommand and read on the worker thread by
     * onHandleIntent; volatile makes the write visible across them. No code here sets it back to
     * false.
     */
    private volatile boolean cancelled;

    /**
     * Held in fields rather than locals so onStartCommand and onDestroy can reach the operation
     * currently running on the worker thread and cancel it.
     */
    private volatile Playlist.PlaylistStore reader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static, so it outlives each service instance for as long as the process lives; the service
     * stops itself once its queue is empty.
     */
    private static Playlist lastPlaylist;
    public static String getActionPrefix() {return ACTION_PREFIX;}

    public Audioplayer_1601509805_6ba82e9a8a_PlaylistManager() {
        super("Audioplayer_1601509805_6ba82e9a8a_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, which needs a value above 0,
     * so the file is read whatever its age. The one-day default in onHandleIntent applies only
     * when this extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1601509805_6ba82e9a8a_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECONDS, 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. Enum valueOf throws
     * IllegalArgumentException if the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_KEY_STATUS))
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    /**
     * Reads the persisted value rather than the instance field, so it works from any component
     * even while no service instance exists.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Reads the header first and only reads the full playlist if the header is fresh enough.
     * Example: maxAge 86,400,000, now 1,000,000,000, header timestamp 900,000,000 gives age
     * 100,000,000, which is over the limit, so the status becomes STALE and null is returned. A
     * timestamp later than now gives a negative age and is also STALE. Cancellation without
     * failure returns null and leaves the status as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
    {
        reader = new Playlist.PlaylistStore();
        if (reader == null) return null;

        Playlist playlist = null;

        try
        {
            // Taken before the header read, so the time spent reading does not count toward the
            // age.
            long currentTime = System.currentTimeMillis();
            reader.readHeader(this, filename);
            if (reader.isCancelled() || reader.hasFailed())
            {
                if (reader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
            long age = currentTime - reader.timestamp;
            if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds))
            {
                setStatus(PlaylistStatus.STALE);
            }
            else
            {
                playlist = reader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told before the service sends its own LOADED broadcast from
                // onHandleIntent.
                AudioService.onPlaylistLoaded(playlist);
            }
        }
        catch (FileNotFoundException e)
        {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Reports ERROR_SAVING when there is no playlist or filename. Otherwise it writes through a
     * new PlaylistStore and sends SAVED or an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Replaces the reader field, so a CANCEL that arrives during the write targets this store.
        reader = new Playlist.PlaylistStore(playlist);
        if (reader == null) return;

        try
        {
            reader.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field and the preference are always updated together; commit writes synchronously, so a
     * getStatus call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        saveStatusPref(PREFS_KEY_STATUS, status);
    }

    private void saveStatusPref(String key, PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString(key, status.name());
                prefsEditor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the current status name, so listeners can tell an ERROR_*, CANCELLED_* or other
     * state apart; filename and id are added only when known.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            // LOAD: sets LOADING, loads, then sends LOADED with the playlist id, NOT_LOADED with
            // the status, or an error if cancelled.
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
                // Runs after loadPlaylist returns, so a cancel requested during the load replaces
                // whatever status loadPlaylist set with CANCELLED_LOADING.
                if (cancelled || (reader != null && reader.isCancelled()) || (expander != null && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null)
                {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast is sent, so a receiver that calls
                    // getLastPlaylist gets this playlist.
                    lastPlaylist = playlist;
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
                else
                {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Here the status is typically STALE, NOT_FOUND or ERROR_LOADING as set by
                    // loadPlaylist.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                // EXPAND: builds a full playlist from the collapsed lastPlaylist and four
                // string-array resources, keeping its id, name and metadata.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist collapsedPlaylist = lastPlaylist;
                if (collapsedPlaylist != null)
                {
                    String idOfCollapsedList = collapsedPlaylist.id;
                    // Each id defaults to 0 when absent; getStringArray throws
                    // Resources.NotFoundException for an id that does not exist.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename is excluded here; a null filename with the flag set
                    // reaches savePlaylist, which reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlist;
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, collapsedPlaylist.id);
                        return;
                    }
                    else if (collapsedPlaylist != null)
                    {
                        Resources resources = getResources();
                        if (resources == null)
                        {
                            playlist = null;
                        }
                        else
                        {
                            expander = new Playlist.PlaylistExpander(collapsedPlaylist.id, collapsedPlaylist.name);
                            if (expander != null)
                            {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                expander.description = collapsedPlaylist.description;
                                expander.source = collapsedPlaylist.source;
                                expander.creator = collapsedPlaylist.creator;
                                expander.artwork = collapsedPlaylist.artwork;

                                playlist = expander.setTracks(files, titles, descriptions, trackTypes).expand();
                            }
                            else
                            {
                                playlist = null;
                            }
                        }
                    }
                    else
                    {
                        playlist = null;
                    }
                    // Checked before success, so an expansion cancelled midway is reported as
                    // CANCELLED_EXPANDING even if a playlist came back.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, idOfCollapsedList);
                    }
                    else if (playlist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the collapsed playlist, while lastPlaylist is
                        // replaced just below by the expanded one.
                        AudioService.onPlaylistExpanded(collapsedPlaylist);
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        lastPlaylist = playlist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                        // The save runs after the EXPANDED broadcast, so listeners see EXPANDED,
                        // then SAVED or an error.
                        if (saveAfterExpanding)
                        {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, idOfCollapsedList);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // SAVE writes whatever lastPlaylist holds; savePlaylist reports ERROR_SAVING if it
                // is null.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = lastPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as soon as the intent arrives, not when the worker reaches it in the
     * queue, so CANCEL can interrupt work already running. The intent is still passed to super and
     * queued, and onHandleIntent ignores it there.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (reader != null)
                    reader.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        // A store that is mid-save is left running, so a write in progress is not cut short when
        // the service is destroyed.
        if (status != PlaylistStatus.SAVING && reader != null && (reader.isPending() || reader.isRunning()))
            reader.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;

        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }
}
