/*
 * Shows the tracks of a playlist as a two-column grid and plays or describes them. At creation it
 * listens for playlist broadcasts, binds AudioCacheService and asks the playlist manager to load
 * the saved playlist. If that fails, the receiver asks for an expansion from resources instead,
 * and either outcome ends in showPlaylist. A tap hands the item to an ItemLoader that ends in
 * playItem. A long press reads the cached file's tags on a plain thread and posts one of three
 * runnables to the main thread; these fill the info fields that composeInfoText turns into dialog
 * 2, while dialog 3 shows progress.
 */
package com.elreza.trainsounds;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The player screen: the tracks of its playlist in a grid. A tap loads a track through
 * AudioCacheService and plays it, a long press shows what its file says of it (dialog 2).
 */
public class Audioplayer_1601509805_aa373725bd extends Activity {
    /**
     * Used both as the playlist file to load and as the name of a playlist made by expansion,
     * which is also saved under it.
     */
    static final String PLAYLIST_FILE = "playlist";
    /**
     * Handed to the cache service through setCurrentFile once the service is bound.
     */
    static final String AUDIO_CACHE_FILE = "audio_cache";
    private static final String PLAYLIST_EXTRA_PREFIX = "com.elreza.trainsounds.PlaylistManager.extra.";

    /**
     * Cleared before each load. It is set by ItemLoadCallback for error codes -3 and -1 or by
     * playItem on an IOException, and shown by the load's error runnable.
     */
    String errorMessage;
    /**
     * This and the following info fields are filled together by TrackInfoCallback or
     * ItemInfoFallback, then read by composeInfoText; they hold the last track whose info was
     * shown.
     */
    String itemTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String itemUrl;
    /**
     * Controls whether onCreateDialog builds dialog 2; each fill of the info fields clears it and
     * then sets it again.
     */
    boolean infoLoaded;

    /**
     * The text dialog 2 shows, built by composeInfoText.
     */
    private String infoText;
    /**
     * Null until the service is bound and after a disconnect; loadItem and showTrackInfo check it
     * first.
     */
    private AudioCacheService cacheService;
    private MediaPlayer mediaPlayer;
    private TextView statusView;
    /**
     * Rebuilt by showPlaylist and read by TrackAdapter, both on the main thread.
     */
    private final List<AudioItem> items = new ArrayList<>();
    private final TrackAdapter adapter = new TrackAdapter();

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast holds only if AudioCacheService's binder is a ServiceBinder of that
            // service; otherwise it throws ClassCastException.
            cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
            // Runs on the main thread right after the field is set, so no tap can reach the
            // service before the cache file is named.
            cacheService.setCurrentFile(AUDIO_CACHE_FILE);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    /**
     * A playlist loaded or expanded is shown; where none could be loaded, one is expanded from the
     * app's string arrays and saved.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // PLAYLIST_NOT_LOADED leads to an expansion; PLAYLIST_LOADED and the expanded
            // broadcast both show the manager's current playlist.
            if ((Audioplayer_1601509805_aa373725bd_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                expandPlaylist();
            } else {
                showPlaylist(Audioplayer_1601509805_aa373725bd_PlaylistManager.getCurrentPlaylist());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player);
        statusView = findViewById(R.id.status);
        RecyclerView trackList = findViewById(R.id.track_list);
        // 2 is the number of columns in the grid.
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        trackList.setAdapter(adapter);
        // One player serves the whole activity and is reset before each track.
        mediaPlayer = new MediaPlayer();

        String broadcastPrefix = Audioplayer_1601509805_aa373725bd_PlaylistManager.getPrefix() + "broadcast.";
        IntentFilter filter = new IntentFilter(broadcastPrefix + "PLAYLIST_LOADED");
        filter.addAction(broadcastPrefix + "PLAYLIST_NOT_LOADED");
        filter.addAction(Audioplayer_1601509805_aa373725bd_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        // Needed for broadcasts that add CATEGORY_DEFAULT, which an IntentFilter without that
        // category would reject.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load starts below, so its reply cannot arrive unheard.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        // Binding and loading go on in parallel: the playlist may show before the service is
        // bound, and taps do nothing until it is.
        startService(Audioplayer_1601509805_aa373725bd_PlaylistManager.loadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        // Undone in the reverse order of onCreate; after release the player can no longer be used.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        mediaPlayer.release();
        super.onDestroy();
    }

    private void expandPlaylist() {
        // A new Playlist built from PLAYLIST_FILE and the app name is made current before the
        // expand request is sent.
        Audioplayer_1601509805_aa373725bd_PlaylistManager.setCurrentPlaylist(new Playlist(PLAYLIST_FILE, getString(R.string.app_name)));
        Intent expand = new Intent(Audioplayer_1601509805_aa373725bd_PlaylistManager.getPrefix() + "action.EXPAND", null,
                this, Audioplayer_1601509805_aa373725bd_PlaylistManager.class);
        // These extras give the manager the resource ids of the four string arrays, the file to
        // save to and the flag to save once expanded.
        expand.putExtra(PLAYLIST_EXTRA_PREFIX + "FILES_RES_ID", R.array.track_files);
        expand.putExtra(PLAYLIST_EXTRA_PREFIX + "TITLES_RES_ID", R.array.track_titles);
        expand.putExtra(PLAYLIST_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.track_descriptions);
        expand.putExtra(PLAYLIST_EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.track_types);
        expand.putExtra(PLAYLIST_EXTRA_PREFIX + "FILENAME", PLAYLIST_FILE);
        expand.putExtra(PLAYLIST_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
        startService(expand);
    }

    private void showPlaylist(Playlist playlist) {
        items.clear();
        if (playlist != null) {
            for (Playlist.Track track : playlist.tracks) {
                // The URL is the server URL string followed directly by the track's file, with no
                // separator added between them.
                items.add(new AudioItem(track.title, getString(R.string.sound_server_url) + track.file));
            }
        }
        // A null playlist leaves the grid empty.
        adapter.notifyDataSetChanged();
    }

    private void loadItem(AudioItem item) {
        // A tap before the service is bound is ignored.
        if (cacheService == null) return;
        errorMessage = null;
        new ItemLoader(this, cacheService, item, new ItemLoadCallback(this, item), new Runnable() {
            @Override
            public void run() {
                // Shows whatever errorMessage holds when the loader runs this runnable; a null
                // message gives an empty status line.
                statusView.setText(errorMessage);
            }
        }).load();
    }

    /**
     * Shows dialog 3 while the tags of the item's cached file are read off the main thread.
     */
    private void showTrackInfo(final AudioItem item) {
        // The progress dialog is shown first, and every outcome below removes it.
        showDialog(3);
        // Worked out on the main thread before the thread starts, and only for URLs the cache
        // holds; otherwise null.
        final String path = cacheService != null && cacheService.isInCache(item.url) ? cacheService.getFilePath(item.url) : null;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Runnable result;
                // With no cached path, or a path whose file is gone, only the title and URL are
                // shown.
                if (path == null || !new File(path).isFile()) {
                    result = new ItemInfoFallback(Audioplayer_1601509805_aa373725bd.this, item);
                } else {
                    try {
                        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                        final TrackInfo trackInfo;
                        try {
                            retriever.setDataSource(path);
                            trackInfo = new TrackInfo(tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE));
                        } finally {
                            // Released in finally, so a failed setDataSource does not leave the
                            // retriever open.
                            retriever.release();
                        }
                        result = new Runnable() {
                            @Override
                            public void run() {
                                // Built after the retriever is released; the tags reach the main
                                // thread in the final trackInfo.
                                new TrackInfoCallback(Audioplayer_1601509805_aa373725bd.this, item).onTrackInfo(trackInfo);
                            }
                        };
                    } catch (IOException | RuntimeException e) {
                        // Any failure while reading the tags, runtime exceptions included, ends in
                        // a toast instead of dialog 2.
                        result = new TrackInfoFailure(Audioplayer_1601509805_aa373725bd.this);
                    }
                }
                // All view and dialog changes happen in the posted runnable, on the main thread.
                runOnUiThread(result);
            }
        }).start();
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // Missing tags become "", so the info text never shows null.
        return value != null ? value : "";
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 3 is a progress dialog; removeDialog(3) in each outcome discards it, so the next
        // long press builds a new one.
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.reading_track_info));
            return progress;
        }
        // Dialog 2 is built only once info is loaded, and it keeps the infoText it was built with,
        // which is why earlier ones are removed. Without loaded info, the id falls through to the
        // superclass.
        if (id == 2 && infoLoaded) {
            return new AlertDialog.Builder(this)
                    .setTitle(itemTitle)
                    .setMessage(infoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        return super.onCreateDialog(id);
    }

    /**
     * Plays the loaded item's file.
     */
    static void playItem(Audioplayer_1601509805_aa373725bd owner, AudioItem item, ItemResult result) {
        try {
            // reset returns the player to its idle state, the only state in which setDataSource is
            // allowed.
            owner.mediaPlayer.reset();
            owner.mediaPlayer.setDataSource(result.path);
            // prepare is synchronous and runs on the calling thread.
            owner.mediaPlayer.prepare();
            owner.mediaPlayer.start();
            owner.statusView.setText(item.title);
        } catch (IOException e) {
            owner.errorMessage = e.getMessage();
            // The error text goes to the status line and also stays in errorMessage.
            owner.statusView.setText(owner.errorMessage);
        }
    }

    /**
     * The info read is over: what was shown of an earlier track no longer holds.
     */
    static void clearInfoLoaded(Audioplayer_1601509805_aa373725bd owner) {
        owner.infoLoaded = false;
    }

    /**
     * Composes dialog 2's text from the info fields.
     */
    static void composeInfoText(Audioplayer_1601509805_aa373725bd owner) {
        // The format string takes the title, artist, album, genre and URL in this order.
        owner.infoText = owner.getString(R.string.track_info, owner.itemTitle, owner.trackArtist,
                owner.trackAlbum, owner.trackGenre, owner.itemUrl);
    }

    /**
     * Once the info is loaded, drops the dialog 2 made for earlier info, so that the next
     * showDialog(2) makes one with this info.
     */
    static void dropEarlierInfoDialog(Audioplayer_1601509805_aa373725bd owner) {
        if (owner.infoLoaded) {
            owner.removeDialog(2);
        }
    }

    /**
     * Callback for an item load on behalf of the owner activity.
     */
    static final class ItemLoadCallback implements ItemLoader.Callback {
        final Audioplayer_1601509805_aa373725bd owner;
        final AudioItem item;

        ItemLoadCallback(final Audioplayer_1601509805_aa373725bd owner, final AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onItemReady(ItemResult result) {
            // Playback and its status text are handled in playItem.
            Audioplayer_1601509805_aa373725bd.playItem(this.owner, this.item, result);
        }

        @Override
        public final void onItemError(String message, int errorCode) {
            // Only codes -3 and -1 store the message. Any other error leaves errorMessage unchanged.
            if (errorCode == -3 || errorCode == -1) {
                this.owner.errorMessage = message;
            }
        }
    }

    /**
     * Copies the item and its track info into the owner's fields before dialog 2 is shown.
     */
    static final class TrackInfoCallback implements TrackInfoListener {
        final Audioplayer_1601509805_aa373725bd owner;
        final AudioItem item;

        TrackInfoCallback(final Audioplayer_1601509805_aa373725bd owner, final AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(final TrackInfo trackInfo) {
            // Closes the progress dialog before dialog 2 is rebuilt.
            this.owner.removeDialog(3);
            Audioplayer_1601509805_aa373725bd.clearInfoLoaded(this.owner);
            this.owner.itemTitle = this.item.title;
            // A null trackInfo leaves the three tag fields blank, as the fallback does.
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
            Audioplayer_1601509805_aa373725bd.composeInfoText(this.owner);
            // Set before dropEarlierInfoDialog and showDialog(2), so both see the info as loaded.
            this.owner.infoLoaded = true;
            Audioplayer_1601509805_aa373725bd.dropEarlierInfoDialog(this.owner);
            this.owner.showDialog(2);
        }
    }

    /**
     * Fallback that shows only the item's own title and URL, with every track field blank.
     */
    static final class ItemInfoFallback implements Runnable {
        final Audioplayer_1601509805_aa373725bd owner;
        final AudioItem item;

        ItemInfoFallback(final Audioplayer_1601509805_aa373725bd owner, final AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void run() {
            // Takes the same steps as TrackInfoCallback given no trackInfo.
            this.owner.removeDialog(3);
            Audioplayer_1601509805_aa373725bd.clearInfoLoaded(this.owner);
            this.owner.itemTitle = this.item.title;
            this.owner.trackArtist = "";
            this.owner.trackAlbum = "";
            this.owner.trackGenre = "";
            this.owner.trackComment = "";
            this.owner.itemUrl = this.item.url;
            Audioplayer_1601509805_aa373725bd.composeInfoText(this.owner);
            this.owner.infoLoaded = true;
            Audioplayer_1601509805_aa373725bd.dropEarlierInfoDialog(this.owner);
            this.owner.showDialog(2);
        }
    }

    /**
     * Closes dialog 3 and reports that track info could not be fetched.
     */
    static final class TrackInfoFailure implements Runnable {
        final Audioplayer_1601509805_aa373725bd owner;

        TrackInfoFailure(final Audioplayer_1601509805_aa373725bd owner) {
            this.owner = owner;
        }

        @Override
        public final void run() {
            // The info fields and any earlier dialog 2 are left as they were.
            this.owner.removeDialog(3);
            Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

    private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The root of track_item must be a TextView, because binding casts itemView to one.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.track_item, parent, false);
            // An empty subclass, since RecyclerView.ViewHolder is abstract.
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Listeners are set again on every bind, so a recycled view acts on its new item.
            final AudioItem item = items.get(position);
            ((TextView) holder.itemView).setText(item.title);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    loadItem(item);
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    showTrackInfo(item);
                    // Returning true consumes the long press, so no click follows it.
                    return true;
                }
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
