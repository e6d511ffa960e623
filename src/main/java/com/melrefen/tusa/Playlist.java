/*
 * Holds a playlist's details and tracks, with two kinds of cancellable work on it. Job keeps a
 * volatile state that moves from PENDING to RUNNING to DONE or FAILED, while a CANCELLED set from
 * another thread is kept to the end. PlaylistFile stores a playlist in app-private files as a long
 * timestamp, six UTF strings, a track count and four UTF strings per track, and reads them back in
 * the same order. PlaylistExpander turns parallel arrays into tracks, and build() makes the
 * Playlist.
 */
package com.melrefen.tusa;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;

/** A playlist: its details and its tracks. */
public class Playlist {
    public final String id;
    public final String title;
    public final String author;
    public final String artwork;
    public final String description;
    public final String category;
    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(final String id, final String title, final String author, final String artwork, final String description, final String category) {
        this.id = id;
        this.title = title;
        this.author = author;
        this.artwork = artwork;
        this.description = description;
        this.category = category;
    }

    /** A piece of work that another thread can cancel by setting state to CANCELLED. */
    abstract static class Job {
        /**
         * Volatile so that a CANCELLED set by another thread is seen by the worker's loop checks.
         */
        public volatile PlaylistFile.FileState state = PlaylistFile.FileState.PENDING;

        /** False when the job was cancelled before it started. */
        final boolean start() {
            if (state == PlaylistFile.FileState.CANCELLED) return false;
            state = PlaylistFile.FileState.RUNNING;
            return true;
        }

        final void end(final PlaylistFile.FileState endState) {
            // A cancel that lands during the work wins over DONE or FAILED.
            if (state != PlaylistFile.FileState.CANCELLED) state = endState;
        }

        public final boolean isPending() {
            return state == PlaylistFile.FileState.PENDING;
        }

        public final boolean isRunning() {
            return state == PlaylistFile.FileState.RUNNING;
        }

        public final boolean isFailed() {
            return state == PlaylistFile.FileState.FAILED;
        }

        public final boolean isCancelled() {
            return state == PlaylistFile.FileState.CANCELLED;
        }
    }

    /** Reads or writes a playlist file in the app's private files. */
    public static class PlaylistFile extends Job {
        public enum FileState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /** when the file was written, in milliseconds since the epoch */
        public long timestamp;
        private Playlist playlist;

        /** to read a playlist */
        public PlaylistFile() {
        }

        /** to write the given playlist */
        public PlaylistFile(final Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; a cancel stops it with no playlist read. */
        public void read(final Context context, final String filename) throws IOException {
            // When cancelled before starting, nothing is read and playlist keeps its earlier
            // value, which is null for a reader.
            if (!start()) return;
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
                final long written = in.readLong();
                final Playlist read = new Playlist(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF());
                // A count of zero or below gives no tracks; a file shorter than its count ends in
                // EOFException, which is caught below.
                for (int n = in.readInt(); n > 0; n--) {
                    // The try closes the stream, and timestamp and playlist stay untouched.
                    if (isCancelled()) return;
                    read.tracks.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
                }
                // Set only after every track is read, so a partial playlist is never exposed.
                timestamp = written;
                playlist = read;
                end(FileState.DONE);
            } catch (final IOException e) {
                end(FileState.FAILED);
                throw e;
            }
        }

        /** Writes the file through a temporary one, so a cancel leaves the old file as it was. */
        public void write(final Context context, final String filename) throws IOException {
            final String part = filename + ".part";
            try {
                // InterruptedIOException is an IOException, so this goes through the catch below,
                // whose end keeps CANCELLED.
                if (!start()) throw new InterruptedIOException("cancelled");
                try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(part, Context.MODE_PRIVATE)))) {
                    // Set as writing starts, so it changes even when the write later fails.
                    timestamp = System.currentTimeMillis();
                    out.writeLong(timestamp);
                    // Each string must be non-null for writeUTF; one over 65535 encoded bytes
                    // throws UTFDataFormatException, an IOException, and the write fails.
                    for (final String text : new String[] {playlist.id, playlist.title, playlist.author, playlist.artwork, playlist.description, playlist.category}) {
                        out.writeUTF(text);
                    }
                    out.writeInt(playlist.tracks.size());
                    for (final AudioItem track : playlist.tracks) {
                        if (isCancelled()) throw new InterruptedIOException("cancelled");
                        out.writeUTF(track.title);
                        out.writeUTF(track.description);
                        out.writeUTF(track.file);
                        out.writeUTF(track.trackType);
                    }
                }
                // Renamed only after the try has closed and flushed the stream.
                if (!context.getFileStreamPath(part).renameTo(context.getFileStreamPath(filename))) {
                    throw new IOException("unable to write " + filename);
                }
                end(FileState.DONE);
            } catch (final IOException e) {
                // Every failure, including a cancel or a failed rename, removes the temporary
                // file.
                context.deleteFile(part);
                end(FileState.FAILED);
                throw e;
            }
        }

        /** The playlist read, or the one given to write. */
        public Playlist createPlaylist(final Context context) {
            // Null for a reader whose read did not complete.
            return playlist;
        }
    }

    /** Builds a playlist with the tracks given as parallel arrays. */
    public static class PlaylistExpander extends Job {
        private final String id;
        public String title;
        public String author;
        public String artwork;
        public String description;
        public String category;
        private final List<AudioItem> tracks = new ArrayList<>();

        public PlaylistExpander(final String id, final String title) {
            this.id = id;
            this.title = title;
        }

        /** Adds one track for each file; a cancel stops it. */
        public PlaylistExpander expand(final String[] files, final String[] titles, final String[] descriptions, final String[] trackTypes) {
            if (start()) {
                // titles, descriptions and trackTypes must be at least as long as files: with 3
                // files and 2 titles, the third step throws ArrayIndexOutOfBoundsException.
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    tracks.add(new AudioItem(titles[i], descriptions[i], files[i], trackTypes[i]));
                }
                // After a cancel, end keeps CANCELLED, and the tracks added so far remain for
                // build.
                end(PlaylistFile.FileState.DONE);
            }
            return this;
        }

        public Playlist build() {
            // Each call makes a new Playlist with the tracks gathered so far.
            final Playlist playlist = new Playlist(id, title, author, artwork, description, category);
            playlist.tracks.addAll(tracks);
            return playlist;
        }

        public void cancel() {
            // Sets CANCELLED unconditionally, even over DONE.
            state = PlaylistFile.FileState.CANCELLED;
        }
    }
}
