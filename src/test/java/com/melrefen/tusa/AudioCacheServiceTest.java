/*
 * Robolectric tests of AudioCacheService, driven through the AudioCacheApi it is bound as, with a
 * LocalAudioServer answering the HTTP downloads. The service works asynchronously, so each test
 * acts, waits with host.await until a recorded local broadcast or a file state shows the result,
 * and then asserts on the cache and the files. setUp starts the server, gives NetworkChecker the
 * application and starts recording the cache's broadcasts before it binds, so nothing the service
 * sends is missed. tearDown destroys the host before closing the server.
 */
package com.melrefen.tusa;

import static com.melrefen.tusa.Host.has;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String BROADCAST = "com.melrefen.tusa.AudioCache.broadcast.";
    private static final String FILE = "com.melrefen.tusa.extra.FILE";
    private static final String FILENAME = "com.melrefen.tusa.extra.FILENAME";
    private static final String FROM_URI = "com.melrefen.tusa.extra.FROM_URI";
    private final Host host = new Host();
    private LocalAudioServer server;
    private AudioCacheApi cache;
    private List<Intent> broadcasts;

    @Before
    public void setUp() throws Exception {
        server = new LocalAudioServer(100);
        // Without this, NetworkChecker.isAvailable answers false and downloads would be refused.
        NetworkChecker.setContext(host.app);
        broadcasts = host.record(BROADCAST + "LOADED", BROADCAST + "SAVED", BROADCAST + "ERROR", BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "DELETED", BROADCAST + "DOWNLOADING", BROADCAST + "STATUS_CHANGE");
        cache = host.bindCacheService();
    }

    @After
    public void tearDown() {
        host.destroy();
        server.close();
    }

    /** Opens a cache that has no file yet, as on a first run. */
    private void openNew(final String name) {
        // openCache of a name with no file yet ends in an ERROR broadcast; clearing afterwards
        // keeps that broadcast out of the test's own checks.
        cache.openCache(name);
        host.await(() -> has(broadcasts, BROADCAST + "ERROR", FILE, ""));
        broadcasts.clear();
    }

    private List<String> statuses(final String uri) {
        // Collects the STATUS extra of each STATUS_CHANGE for uri in the order sent, e.g. QUEUED,
        // DOWNLOADING, DOWNLOADED.
        final List<String> statuses = new ArrayList<>();
        for (final Intent intent : broadcasts) {
            if (intent.getAction().equals(BROADCAST + "STATUS_CHANGE") && uri.equals(intent.getStringExtra(FILE))) {
                statuses.add(intent.getStringExtra("com.melrefen.tusa.extra.STATUS"));
            }
        }
        return statuses;
    }

    /** Saves a cache with one item under name while switching to next, then forgets it, as a new process would. */
    private void saveAndForget(final String name, final String uri, final int position, final String next) {
        openNew(name);
        cache.updateItem(uri, position, CacheItem.Status.READY);
        // Switching files saves the outgoing cache, awaited through its SAVED broadcast.
        cache.openCache(next);
        host.await(() -> has(broadcasts, BROADCAST + "SAVED", FILENAME, name));
        // Unregistering the name makes the next openCache of it read the file.
        AudioCacheService.registerCache(name, null);
    }

    private String download(final String uri) {
        assertTrue(cache.downloadAudio(uri));
        host.await(() -> has(broadcasts, BROADCAST + "DOWNLOADED", FROM_URI, uri));
        // The path the cache records for uri once it is downloaded.
        return cache.getItemPath(uri);
    }

    @Test
    public void openCacheBringsBackASavedCacheAndSavesTheOutgoingOne() {
        // An item set while no cache file is open; the last assertion expects it to survive the
        // save and the reload.
        cache.updateItem("http://music/early.mp3", 3, CacheItem.Status.READY); // before any file is open
        saveAndForget("first", "http://music/a.mp3", 42, "second");
        assertTrue(host.app.getFileStreamPath("first").exists());

        cache.openCache("first");
        host.await(() -> has(broadcasts, BROADCAST + "LOADED", FILENAME, "first"));
        assertEquals(42, cache.getCacheItem("http://music/a.mp3").position);
        assertEquals(3, cache.getCacheItem("http://music/early.mp3").position);
    }

    @Test
    public void downloadAudioCachesThePinnedFileAndAnswersFromTheCacheNextTime() throws Exception {
        openNew("downloads");
        final String uri = server.url("/audio/song.mp3");
        final String path = download(uri);
        // A fresh download passes through exactly these three statuses.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(uri));
        assertEquals(cache.getCacheDirectory(), new File(path).getParent());
        assertArrayEquals(LocalAudioServer.AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertTrue(cache.isItemCached(uri));
        assertTrue(cache.getCacheItem(uri).pinned);

        // Counts requests so that the second downloadAudio can be shown to answer ALREADY_IN_CACHE
        // without contacting the server.
        final int requests = server.requests.get();
        assertTrue(cache.downloadAudio(uri));
        host.await(() -> has(broadcasts, BROADCAST + "ALREADY_IN_CACHE", FROM_URI, uri));
        assertEquals(requests, server.requests.get());
        // The service has left the foreground by the end.
        assertTrue(shadowOf(host.service(AudioCacheService.class)).isForegroundStopped());
    }

    @Test
    public void downloadAudioFailsOnAPageAndDoesNotStartWithoutNetwork() {
        openNew("failures");
        final String page = server.url("/page.html");
        // Accepted while the network is up; the failure comes later as an ERROR broadcast, leaving
        // the status ERROR and no file at the item's path.
        assertTrue(cache.downloadAudio(page));
        host.await(() -> has(broadcasts, BROADCAST + "ERROR", FILE, page));
        assertEquals(CacheItem.Status.ERROR, cache.getCacheItem(page).status);
        assertFalse(new File(cache.getItemPath(page)).exists());

        // With no active network, NetworkChecker.isAvailable is false, so downloadAudio refuses at
        // once and returns false.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(cache.downloadAudio(server.url("/audio/offline.mp3")));
        assertTrue(shadowOf(host.service(AudioCacheService.class)).isForegroundStopped());
    }

    @Test
    public void cancelDownloadStopsARunningDownload() {
        openNew("cancel");
        final String uri = server.url("/slow/long.mp3");
        assertTrue(cache.downloadAudio(uri));
        // Cancels only after DOWNLOADING, so the copy is under way.
        host.await(() -> has(broadcasts, BROADCAST + "DOWNLOADING", FROM_URI, uri));
        cache.cancelDownload(uri);
        host.await(() -> statuses(uri).contains("CANCELLED"));
        assertFalse(cache.isItemCached(uri));
        assertFalse(new File(cache.getItemPath(uri)).exists());
        // Neither the target nor its ".part" file may remain after a cancel.
        assertFalse(new File(cache.getItemPath(uri) + ".part").exists());
    }

    @Test
    public void deleteItemRemovesTheFile() {
        openNew("delete");
        final String uri = server.url("/audio/gone.mp3");
        final String path = download(uri);
        // true means the deletion was accepted; the file is gone only after DELETED arrives.
        assertTrue(cache.deleteItem(uri));
        host.await(() -> has(broadcasts, BROADCAST + "DELETED", FROM_URI, uri));
        assertFalse(new File(path).exists());
        assertFalse(cache.isItemCached(uri));
    }

    @Test
    public void saveCacheWritesOnlyChangesWhenAskedAndLoadCacheOfAMissingFileIsAnError() {
        openNew("saved");
        cache.setItemStatus("http://music/b.mp3", CacheItem.Status.READY);
        // A SAVE_CACHE intent without ONLY_IF_CHANGED.
        host.app.startService(new Intent("com.melrefen.tusa.AudioCache.action.SAVE_CACHE").setClass(host.app, AudioCacheService.class));
        final File file = host.app.getFileStreamPath("saved");
        host.await(file::exists);
        // changed after the file was written, before its SAVED arrives: still to be saved
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        cache.setItemStatus("http://music/c.mp3", CacheItem.Status.READY);
        host.await(() -> has(broadcasts, BROADCAST + "SAVED", FILENAME, "saved"));
        // With ONLY_IF_CHANGED, the save runs here because c changed after the last write.
        final Intent onlyIfChanged = new Intent("com.melrefen.tusa.AudioCache.action.SAVE_CACHE").setClass(host.app, AudioCacheService.class).putExtra("com.melrefen.tusa.extra.ONLY_IF_CHANGED", true);
        broadcasts.clear();
        host.app.startService(onlyIfChanged);
        host.await(() -> has(broadcasts, BROADCAST + "SAVED", FILENAME, "saved"));
        assertTrue(file.delete());

        broadcasts.clear();
        // Nothing has changed since that save, so this one sends no broadcast and does not
        // recreate the deleted file.
        host.app.startService(onlyIfChanged);
        host.settle();
        assertTrue(broadcasts.isEmpty());
        assertFalse(file.exists());

        // Loading a name with no file is answered by ERROR.
        host.app.startService(new Intent("com.melrefen.tusa.AudioCache.action.LOAD_CACHE").setClass(host.app, AudioCacheService.class).putExtra(FILENAME, "missing"));
        host.await(() -> has(broadcasts, BROADCAST + "ERROR", FILE, ""));
    }

    @Test
    public void ensureLoadedMergesAnOldCacheAndDeletesItsFile() {
        saveAndForget("old", "http://music/c.mp3", 7, "new");
        // ensureLoaded brings the old file's item into the open cache, then removes the old file.
        cache.ensureLoaded("old");
        host.await(() -> has(broadcasts, BROADCAST + "LOADED", FILENAME, "old"));
        assertEquals(7, cache.getCacheItem("http://music/c.mp3").position);
        // Awaited because the removal may come after LOADED.
        host.await(() -> !host.app.getFileStreamPath("old").exists());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedInThatFile() {
        openNew("before");
        final String uri = server.url("/slow/moved.mp3");
        assertTrue(cache.downloadAudio(uri));
        // Switches files before the download's DOWNLOADED is awaited.
        cache.openCache("after");
        host.await(() -> has(broadcasts, BROADCAST + "DOWNLOADED", FROM_URI, uri));
        // The open cache, "after", does not get the item downloaded for "before".
        assertFalse(cache.isItemCached(uri));

        AudioCacheService.registerCache("before", null); // read it back from its file
        cache.openCache("before");
        host.await(() -> has(broadcasts, BROADCAST + "LOADED", FILENAME, "before"));
        // Read back from its file, "before" holds the finished download.
        assertTrue(cache.isItemCached(uri));
    }

    @Test
    public void pastItsSizeTheMapDropsTheLeastRecentlyUsedUnpinnedEntryAndItsFile() throws Exception {
        final List<String> deleted = new ArrayList<>();
        // The listener records each key dropped and whether its file was deleted.
        final AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + (success ? " deleted" : " kept")));
        final File pinnedFile = File.createTempFile("pinned", ".mp3");
        final File oldFile = File.createTempFile("old", ".mp3");
        map.setTargetPath("pinned", pinnedFile.getPath());
        map.setPinned("pinned", true);
        map.setTargetPath("old", oldFile.getPath());
        // The third key takes the map past the 2 it was built with.
        map.setTargetPath("new", "");

        // The least recently used entry, "pinned", is skipped because it is pinned, so "old" is
        // dropped and its file deleted.
        assertEquals(List.of("old deleted"), deleted);
        assertFalse(map.isLoaded("old"));
        assertFalse(oldFile.exists());
        assertTrue(map.isCached("pinned"));
        // The pinned file is kept, so the test removes it here itself.
        assertTrue(pinnedFile.delete());
    }
}
