/*
 * Robolectric tests of the player screen: they start the activity, wait for its track list, then
 * click and long-click rows and check playback, the audio cache, dialogs and toasts. setUp starts
 * a local server with 20 ms pieces, binds the cache service through Host and clears the shared
 * current playlist. tearDown destroys every started screen, then the services, then the server.
 * savePlaylist writes a playlist whose tracks point at that server, and cached downloads a track
 * of the current playlist and returns its local path.
 */
package com.melrefen.tusa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
    private final Host host = new Host();
    /**
     * Every started screen is kept here for tearDown; a test that destroys one itself removes it
     * first.
     */
    private final List<ActivityController<Audioplayer_1606321385_6b67793ccf>> screens = new ArrayList<>();
    private LocalAudioServer server;
    private AudioCacheApi cache;

    @Before
    public void setUp() throws Exception {
        server = new LocalAudioServer(20);
        cache = host.bindCacheService();
        // The current playlist is static, so it is cleared to stop one test's playlist from
        // reaching the next screen.
        Audioplayer_1606321385_6b67793ccf_PlaylistManager.setCurrentPlaylist(null);
    }

    @After
    public void tearDown() {
        for (final ActivityController<Audioplayer_1606321385_6b67793ccf> screen : screens) screen.pause().stop().destroy();
        host.destroy();
        server.close();
    }

    /** Starts the screen and waits until it lists the playlist's tracks. */
    private Audioplayer_1606321385_6b67793ccf start() {
        final ActivityController<Audioplayer_1606321385_6b67793ccf> controller = Robolectric.buildActivity(Audioplayer_1606321385_6b67793ccf.class).setup();
        screens.add(controller);
        // Rows appear only once the playlist work has run and the list has been laid out, so
        // waiting on them covers both.
        host.await(() -> list(controller.get()).getChildCount() > 0);
        return controller.get();
    }

    private static RecyclerView list(final Audioplayer_1606321385_6b67793ccf screen) {
        return (RecyclerView) screen.findViewById(R.id.tracks);
    }

    private static List<String> titles(final Audioplayer_1606321385_6b67793ccf screen) {
        final List<String> titles = new ArrayList<>();
        // Only laid-out rows are read, so this gives what the list currently shows, in order.
        for (int i = 0; i < list(screen).getChildCount(); i++) titles.add(((TextView) list(screen).getChildAt(i)).getText().toString());
        return titles;
    }

    /** A saved playlist whose tracks the local server serves. */
    private void savePlaylist() throws Exception {
        final Playlist playlist = new Playlist("local", "Local", "", "", "", "");
        playlist.tracks.add(new AudioItem("Served", "From the local server", server.url("/audio/served.mp3"), "audio/mpeg"));
        playlist.tracks.add(new AudioItem("Tagless", "Unreadable tags", server.url("/audio/tagless.mp3"), "audio/mpeg"));
        // Saved under the screen's playlist filename, so the next start loads this playlist rather
        // than the one from resources.
        new Playlist.PlaylistFile(playlist).write(host.app, Audioplayer_1606321385_6b67793ccf.PLAYLIST_FILENAME);
    }

    private String cached(final int track) {
        final String uri = Audioplayer_1606321385_6b67793ccf_PlaylistManager.getCurrentPlaylist().tracks.get(track).file;
        // The download completes asynchronously, so after the call reports true the helper waits
        // until the cache holds the item before asking for its path.
        assertTrue(cache.downloadAudio(uri));
        host.await(() -> cache.isItemCached(uri));
        return cache.getItemPath(uri);
    }

    private static String dialogText() {
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    @Test
    public void firstRunShowsTheExpandedPlaylistAndTheNextRunTheSavedOne() {
        final List<Intent> broadcasts = host.record(Audioplayer_1606321385_6b67793ccf_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        // On a first run with no saved file the screen shows the titles from resources and then
        // saves the playlist, which loading the file later must reproduce; no load broadcast is
        // sent on this run.
        final List<String> expected = List.of(host.app.getResources().getStringArray(R.array.track_titles));
        assertEquals(expected, titles(start()));
        host.await(() -> host.app.getFileStreamPath(Audioplayer_1606321385_6b67793ccf.PLAYLIST_FILENAME).exists());
        assertTrue(broadcasts.isEmpty());

        screens.remove(0).pause().stop().destroy();
        // Clearing the static playlist makes the second screen load the saved file, which sends
        // exactly one load broadcast.
        Audioplayer_1606321385_6b67793ccf_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(expected, titles(start()));
        assertEquals(1, broadcasts.size());
    }

    @Test
    public void tappingATrackCachesItsAudioAndPlaysItButNotWithoutNetwork() throws Exception {
        savePlaylist();
        // Every data source reports a 1,000 ms duration and no preparation delay, so playback can
        // start.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Created before the screen so that the screen's start requests reach this same instance
        // through Host.
        final AudioService audio = host.service(AudioService.class);
        final Audioplayer_1606321385_6b67793ccf screen = start();
        host.await(() -> screen.audioCache != null);
        final ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept to restore connectivity after the offline attempt.
        final NetworkInfo network = connectivity.getActiveNetworkInfo();

        // With no active network the click must neither download nor create a player.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        list(screen).getChildAt(0).performClick();
        // settle is used because the check is that nothing happens.
        host.settle();
        assertNull(audio.player);
        assertEquals(screen.getString(R.string.unable_to_download), screen.lastMessage);
        assertEquals(screen.lastMessage, ShadowToast.getTextOfLatestToast());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        list(screen).getChildAt(0).performClick();
        host.await(() -> audio.player != null);
        final String uri = server.url("/audio/served.mp3");
        assertTrue(cache.isItemCached(uri));
        // The player reads the cached file, not the server URL.
        assertEquals(DataSource.toDataSource(cache.getItemPath(uri)), shadowOf(audio.player).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(audio.player).getState());
    }

    @Test
    public void longPressingATrackShowsItsInfo() throws Exception {
        savePlaylist();
        final Audioplayer_1606321385_6b67793ccf screen = start();
        host.await(() -> screen.audioCache != null);
        list(screen).getChildAt(0).performLongClick();
        // Before the track is cached, the info holds only the title and the description.
        assertEquals("Served\nFrom the local server", dialogText());

        final String path = cached(0);
        // Tags are keyed on the cached file's path; artist, album and genre then appear between
        // the title and the description.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Rivers");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_GENRE, "Folk");
        list(screen).getChildAt(0).performLongClick();
        host.await(() -> dialogText().contains("Ann"));
        assertEquals("Served\nAnn\nRivers\nFolk\nFrom the local server", dialogText());

        // Reading the second track's tags throws, which the screen must report with a toast.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(cached(1)), new IllegalArgumentException("no tags"));
        list(screen).getChildAt(1).performLongClick();
        host.await(() -> screen.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
    }
}
