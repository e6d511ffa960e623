/*
 * Tests the playlist manager service through intents: each request goes to app.startService, Host
 * runs the started services and the main looper, and the request's result is the first broadcast
 * recorded. setUp clears the static current playlist and records all five of the manager's
 * broadcast actions before any request. run clears that record first, so its first entry belongs
 * to the request just sent. The tests cover loading, expanding from resource arrays and saving,
 * saving with nothing loaded, and a cancel plus the status kept in shared preferences.
 */
package com.melrefen.tusa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String STATUS = Audioplayer_1606321385_6b67793ccf_PlaylistManager.EXTRA_STATUS;
    private static final String FILENAME = Audioplayer_1606321385_6b67793ccf_PlaylistManager.EXTRA_FILENAME;
    private static final String PLAYLIST_ID = Audioplayer_1606321385_6b67793ccf_PlaylistManager.EXTRA_PLAYLIST_ID;
    private final Host host = new Host();
    private List<Intent> broadcasts;

    @Before
    public void setUp() {
        Audioplayer_1606321385_6b67793ccf_PlaylistManager.setCurrentPlaylist(null);
        broadcasts = host.record(Audioplayer_1606321385_6b67793ccf_PlaylistManager.BROADCAST_PLAYLIST_LOADED, Audioplayer_1606321385_6b67793ccf_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED,
            Audioplayer_1606321385_6b67793ccf_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED, Audioplayer_1606321385_6b67793ccf_PlaylistManager.BROADCAST_PLAYLIST_SAVED, Audioplayer_1606321385_6b67793ccf_PlaylistManager.BROADCAST_ERROR);
    }

    @After
    public void tearDown() {
        host.destroy();
    }

    private Intent request(final String action) {
        // The action is the manager's prefix plus the given suffix, and the explicit component
        // sends it to the manager service.
        return new Intent(Audioplayer_1606321385_6b67793ccf_PlaylistManager.getPrefix() + action, null, host.app, Audioplayer_1606321385_6b67793ccf_PlaylistManager.class);
    }

    /** Runs the request and returns the broadcast that ends it. */
    private Intent run(final Intent request) {
        broadcasts.clear();
        host.app.startService(request);
        // Host.await fails the test if no broadcast comes within its round limit.
        host.await(() -> !broadcasts.isEmpty());
        // Only the first broadcast counts; any later one from the same request, such as the save
        // after an expand, is left in the list.
        return broadcasts.get(0);
    }

    private static Playlist playlist() {
        // Every field is set, so that expanding onto this playlist can be shown to keep fields
        // such as the author.
        final Playlist playlist = new Playlist("mix", "Mix", "Ann", "art.png", "A mix", "Music");
        playlist.tracks.add(new AudioItem("One", "First", "http://music/1.mp3", "audio/mpeg"));
        playlist.tracks.add(new AudioItem("Two", "Second", "http://music/2.mp3", "audio/mpeg"));
        return playlist;
    }

    @Test
    public void loadGivesASavedPlaylistAndTellsWhyNoneWasLoaded() throws Exception {
        new Playlist.PlaylistFile(playlist()).write(host.app, "saved");
        Intent result = run(Audioplayer_1606321385_6b67793ccf_PlaylistManager.createLoadIntent(host.app, "saved"));
        assertEquals(Audioplayer_1606321385_6b67793ccf_PlaylistManager.BROADCAST_PLAYLIST_LOADED, result.getAction());
        assertEquals("mix", result.getStringExtra(PLAYLIST_ID));
        // A successful load replaces the current playlist with the file's contents.
        assertEquals("Two", Audioplayer_1606321385_6b67793ccf_PlaylistManager.getCurrentPlaylist().tracks.get(1).title);

        result = run(Audioplayer_1606321385_6b67793ccf_PlaylistManager.createLoadIntent(host.app, "missing"));
        assertEquals(Audioplayer_1606321385_6b67793ccf_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED, result.getAction());
        // A missing file gives a NOT_LOADED result, not an error, with its reason in the status
        // extra.
        assertEquals("NOT_FOUND", result.getStringExtra(STATUS));

        Thread.sleep(5); // the file gets older, on the real clock or on Robolectric's paused one
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        // A maximum age of 1 ms, against a file that is now older than that, makes the load end
        // with status STALE.
        result = run(request("action.LOAD").putExtra(FILENAME, "saved").putExtra(Audioplayer_1606321385_6b67793ccf_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 1L));
        assertEquals("STALE", result.getStringExtra(STATUS));

        // An empty filename is not treated as a missing file but gives an error broadcast with
        // ERROR_LOADING.
        result = run(Audioplayer_1606321385_6b67793ccf_PlaylistManager.createLoadIntent(host.app, ""));
        assertEquals(Audioplayer_1606321385_6b67793ccf_PlaylistManager.BROADCAST_ERROR, result.getAction());
        assertEquals("ERROR_LOADING", result.getStringExtra(STATUS));
    }

    @Test
    public void expandBuildsThePlaylistFromTheResourcesAndSavesIt() {
        final Playlist first = playlist();
        // Expanding builds on the current playlist: tracks come from the resource arrays while the
        // author stays this playlist's.
        Audioplayer_1606321385_6b67793ccf_PlaylistManager.setCurrentPlaylist(first);
        final Intent expand = request("action.EXPAND")
            .putExtra(Audioplayer_1606321385_6b67793ccf_PlaylistManager.EXTRA_FILES_RES_ID, R.array.track_files)
            .putExtra(Audioplayer_1606321385_6b67793ccf_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.track_titles)
            .putExtra(Audioplayer_1606321385_6b67793ccf_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.track_descriptions)
            .putExtra(Audioplayer_1606321385_6b67793ccf_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.track_types)
            .putExtra(Audioplayer_1606321385_6b67793ccf_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true)
            .putExtra(FILENAME, "expanded");
        assertEquals(Audioplayer_1606321385_6b67793ccf_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED, run(expand).getAction());
        final String[] files = host.app.getResources().getStringArray(R.array.track_files);
        final Playlist expanded = Audioplayer_1606321385_6b67793ccf_PlaylistManager.getCurrentPlaylist();
        // One track per entry in the files array, in the same order, as the last track's file
        // shows.
        assertEquals(files.length, expanded.tracks.size());
        assertEquals(files[files.length - 1], expanded.tracks.get(files.length - 1).file);
        assertEquals("Ann", expanded.author);
        // Expanding hands the very same object to AudioService's static playlist.
        assertSame(expanded, AudioService.playlist);
        // The save is announced after the expand result that run returned, so it is awaited on its
        // own by action and filename.
        host.await(() -> Host.has(broadcasts, Audioplayer_1606321385_6b67793ccf_PlaylistManager.BROADCAST_PLAYLIST_SAVED, FILENAME, "expanded"));

        // Loading the saved file back gives the same track count and descriptions.
        run(Audioplayer_1606321385_6b67793ccf_PlaylistManager.createLoadIntent(host.app, "expanded"));
        final Playlist loaded = Audioplayer_1606321385_6b67793ccf_PlaylistManager.getCurrentPlaylist();
        assertEquals(files.length, loaded.tracks.size());
        assertEquals(expanded.tracks.get(1).description, loaded.tracks.get(1).description);

        Audioplayer_1606321385_6b67793ccf_PlaylistManager.setCurrentPlaylist(null);
        // With no current playlist to build on, the same request fails with ERROR_EXPANDING.
        assertEquals("ERROR_EXPANDING", run(expand).getStringExtra(STATUS));
    }

    @Test
    public void saveWithNothingLoadedIsAnError() {
        final Intent result = run(request("action.SAVE").putExtra(FILENAME, "nothing"));
        assertEquals(Audioplayer_1606321385_6b67793ccf_PlaylistManager.BROADCAST_ERROR, result.getAction());
        assertEquals("ERROR_SAVING", result.getStringExtra(STATUS));
        // A failed save leaves no file behind.
        assertFalse(host.app.getFileStreamPath("nothing").exists());
    }

    @Test
    public void cancelBeforeALoadIsHandledCancelsItAndTheStoredStatusSaysSo() throws Exception {
        new Playlist.PlaylistFile(playlist()).write(host.app, "saved");
        // The cancel is started before the load and Host runs started services in the order they
        // were started, so the manager handles the cancel first.
        host.app.startService(request("action.CANCEL"));
        final Intent result = run(Audioplayer_1606321385_6b67793ccf_PlaylistManager.createLoadIntent(host.app, "saved"));
        assertEquals(Audioplayer_1606321385_6b67793ccf_PlaylistManager.BROADCAST_ERROR, result.getAction());
        assertEquals("CANCELLED_LOADING", result.getStringExtra(STATUS));
        // The outcome is also kept as the stored status, which getStatus reads back.
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audioplayer_1606321385_6b67793ccf_PlaylistManager.getStatus(host.app));
        assertFalse(Audioplayer_1606321385_6b67793ccf_PlaylistManager.isLoadingOrExpanding(host.app));

        // Writing the status straight into the manager's preferences file shows that both queries
        // read the stored value, and that EXPANDING counts as both loading and saving.
        host.app.getSharedPreferences("com.melrefen.tusa.Audioplayer_1606321385_6b67793ccf.PlaylistManager", 0).edit().putString("STATUS", "EXPANDING").commit();
        assertTrue(Audioplayer_1606321385_6b67793ccf_PlaylistManager.isLoadingOrExpanding(host.app));
        assertTrue(Audioplayer_1606321385_6b67793ccf_PlaylistManager.isSavingOrExpanding(host.app));
    }
}
