/*
 * Holds a playlist's metadata and ordered tracks, together with two workers that produce one.
 * PlaylistStore writes a playlist to a binary file among the app's private files and reads it
 * back. PlaylistExpander builds a playlist from parallel string arrays. Both use the
 * PlaylistStoreState lifecycle, in which CANCELLED is checked between steps so a long read or
 * expansion returns null soon after a cancel.
 */
package com.elreza.trainsounds;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. PlaylistStore keeps one in a file of the app's files, and
 * PlaylistExpander builds one from the app's string arrays.
 */
public class Playlist {
    public final String id;
    public final String name;
    /**
     * These default to the empty string. PlaylistExpander may overwrite them with null, which
     * PlaylistStore then writes as empty.
     */
    public String description = "";
    public String category = "";
    public String options = "";
    public String source = "";
    public String creator = "";
    public String artwork = "";
    /**
     * Tracks keep their insertion order, which is the order written to and read from a file.
     */
    public final List<Track> tracks = new ArrayList<>();

    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String trackType;

        public Track(String file, String title, String description, String trackType) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * A playlist file: the time it was written, then the playlist. readHeader reads the time only,
     * so a stale file is judged without reading the rest. The state is volatile because the
     * managers cancel from the main thread while the worker thread reads.
     */
    public static class PlaylistStore {
        public enum PlaylistStoreState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        public volatile PlaylistStoreState state = PlaylistStoreState.PENDING;
        /**
         * Set by readHeader from the file, or by write to the time it just wrote, in milliseconds
         * since the epoch.
         */
        public long timestamp;

        private final Playlist playlist;
        /**
         * Set only by readHeader, and readPlaylist reopens this name, so readHeader must run first
         * on the same store.
         */
        private String filename;

        public PlaylistStore() {
            this(null);
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == PlaylistStoreState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistStoreState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistStoreState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == PlaylistStoreState.FAILED;
        }

        /** A cancel that came meanwhile is kept. */
        private void moveTo(PlaylistStoreState next) {
            // Without this guard, a read or write finishing after a cancel would overwrite
            // CANCELLED with FINISHED or FAILED, and the cancel would be lost.
            if (state != PlaylistStoreState.CANCELLED) {
                state = next;
            }
        }

        public void readHeader(Context context, String filename) throws IOException {
            // A cancelled store does nothing and leaves timestamp at its old value.
            if (isCancelled()) return;
            moveTo(PlaylistStoreState.RUNNING);
            this.filename = filename;
            try (DataInputStream in = open(context)) {
                // Only the first eight bytes are read, so checking a large playlist file costs no
                // more than its header.
                timestamp = in.readLong();
            } catch (IOException e) {
                moveTo(PlaylistStoreState.FAILED);
                throw e;
            }
        }

        /**
         * Reads the playlist of the file named to readHeader. Returns null when the store was
         * cancelled.
         */
        public Playlist readPlaylist(Context context) throws IOException {
            if (isCancelled()) return null;
            moveTo(PlaylistStoreState.RUNNING);
            try (DataInputStream in = open(context)) {
                // The timestamp is skipped because the file is opened again from its start.
                in.readLong();
                // Fields are read in exactly the order write puts them: id, name, six metadata
                // strings, then a track count and four strings per track.
                Playlist read = new Playlist(in.readUTF(), in.readUTF());
                read.description = in.readUTF();
                read.category = in.readUTF();
                read.options = in.readUTF();
                read.source = in.readUTF();
                read.creator = in.readUTF();
                read.artwork = in.readUTF();
                // A count of zero or less gives a playlist with no tracks.
                for (int count = in.readInt(); count > 0; --count) {
                    // Checked per track so a cancel stops a long file early; the stream still
                    // closes through try-with-resources.
                    if (isCancelled()) return null;
                    read.tracks.add(new Track(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
                }
                moveTo(PlaylistStoreState.FINISHED);
                return read;
            } catch (IOException e) {
                moveTo(PlaylistStoreState.FAILED);
                throw e;
            }
        }

        public void write(Context context, String filename) throws IOException {
            // write does not check for a cancel: it writes the whole file, and moveTo keeps the
            // state CANCELLED if a cancel came.
            moveTo(PlaylistStoreState.RUNNING);
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                    context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
                timestamp = System.currentTimeMillis();
                out.writeLong(timestamp);
                writeText(out, playlist.id);
                writeText(out, playlist.name);
                writeText(out, playlist.description);
                writeText(out, playlist.category);
                writeText(out, playlist.options);
                writeText(out, playlist.source);
                writeText(out, playlist.creator);
                writeText(out, playlist.artwork);
                out.writeInt(playlist.tracks.size());
                for (Track track : playlist.tracks) {
                    writeText(out, track.file);
                    writeText(out, track.title);
                    writeText(out, track.description);
                    writeText(out, track.trackType);
                }
                moveTo(PlaylistStoreState.FINISHED);
            } catch (IOException e) {
                moveTo(PlaylistStoreState.FAILED);
                throw e;
            }
        }

        private DataInputStream open(Context context) throws IOException {
            return new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        }

        private static void writeText(DataOutputStream out, String text) throws IOException {
            // null is written as the empty string, so a read never yields null. writeUTF throws
            // UTFDataFormatException, an IOException, for text over 65535 encoded bytes, and that
            // leaves the store FAILED.
            out.writeUTF(text != null ? text : "");
        }
    }

    /**
     * Builds a playlist from parallel arrays of track files, titles, descriptions and types; a
     * shorter array leaves the missing values empty.
     */
    public static class PlaylistExpander {
        /**
         * These default to null and are copied into the playlist as they are.
         */
        public String description;
        public String category;
        public String options;
        public String source;
        public String creator;
        public String artwork;

        private final String id;
        private final String name;
        /**
         * Empty arrays by default, so expand with no tracks set gives a playlist without tracks.
         */
        private String[] files = new String[0];
        private String[] titles = new String[0];
        private String[] descriptions = new String[0];
        private String[] trackTypes = new String[0];
        /**
         * Volatile so that a cancel from another thread is seen by the checks inside expand.
         */
        private volatile PlaylistStore.PlaylistStoreState state = PlaylistStore.PlaylistStoreState.PENDING;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        /**
         * Returns null when cancelled before or during the expansion.
         */
        public Playlist expand() {
            if (isCancelled()) return null;
            state = PlaylistStore.PlaylistStoreState.RUNNING;
            Playlist playlist = new Playlist(id, name);
            playlist.description = description;
            playlist.category = category;
            playlist.options = options;
            playlist.source = source;
            playlist.creator = creator;
            playlist.artwork = artwork;
            // files sets the number of tracks. For example, three files and two titles give a
            // third track whose title is empty.
            for (int i = 0; i < files.length; ++i) {
                if (isCancelled()) return null;
                playlist.tracks.add(new Track(files[i], valueAt(titles, i), valueAt(descriptions, i), valueAt(trackTypes, i)));
            }
            // A cancel after the last track still discards the result.
            if (isCancelled()) return null;
            state = PlaylistStore.PlaylistStoreState.FINISHED;
            return playlist;
        }

        public void cancel() {
            state = PlaylistStore.PlaylistStoreState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistStore.PlaylistStoreState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistStore.PlaylistStoreState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistStore.PlaylistStoreState.RUNNING;
        }

        private static String valueAt(String[] values, int index) {
            // A null or shorter array gives the empty string, so a missing value never becomes
            // null here.
            return values != null && index < values.length ? values[index] : "";
        }
    }
}
