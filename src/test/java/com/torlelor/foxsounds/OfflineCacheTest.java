/*
 * Tests the offline audio cache through the UI and AudioCacheService. Most tests open the playlist
 * via AppRule, long-press row 2 and choose a context action, then poll with app.until until the
 * cache status, files or notifications match. Files come from a local HTTP server whose contents
 * live in app.files. The tests cover progress notifications, playback of a finished download after
 * the activity is destroyed, cancelling, deleting, server errors, loading another or an old cache
 * file, and resetting a kept position.
 */
package com.torlelor.foxsounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OfflineCacheTest {
    /**
     * Row 2 of the playlist is this URI's entry, which is why the tests hold row 2.
     */
    private static final String REMOTE = "http://localhost:8765/files/remote.wav";
    private static final String EPISODE = "http://localhost:8765/files/episode1.wav";

    @Rule
    public final AppRule app = new AppRule(4000);

    private AudioCacheService cache() {
        // Looked up on every call because a test can swap in a new device with its own service.
        return app.device.service(AudioCacheService.class);
    }

    private CacheItem.Status status(String uri) {
        return cache().getCacheItem(uri).status;
    }

    private File file(String uri) {
        return new File(cache().getFilePath(uri));
    }

    private void open() {
        app.start();
        // Six rows mean the playlist has loaded; acting earlier could target a row that isn't
        // there yet.
        app.until(() -> app.rows().size() == 6);
    }

    private int notifications() {
        return shadowOf(app.device.app.getSystemService(NotificationManager.class)).getAllNotifications().size();
    }

    private void download() {
        // Starts a download of REMOTE from its context menu and waits until it has finished.
        app.device.hold(2);
        app.device.choose("Download");
        app.until(() -> status(REMOTE) == CacheItem.Status.DOWNLOADED);
    }

    @Test
    public void downloadArrivesWithProgressAndSavesTheCache() throws Exception {
        app.startServer(128);
        open();
        app.device.hold(2);
        app.device.choose("Download");
        // Both checks share one poll because the notification must be seen while the download is
        // still running.
        app.until(() -> status(REMOTE) == CacheItem.Status.DOWNLOADING && notifications() == 1);
        app.until(() -> status(REMOTE) == CacheItem.Status.DOWNLOADED);
        assertTrue(file(REMOTE).exists());
        assertEquals(new File(cache().getCacheDirectory()), file(REMOTE).getParentFile());
        assertEquals(32134, file(REMOTE).length());
        assertTrue(app.rows().get(2).endsWith("| Downloaded"));
        // Finishing also removes the notification and writes audio_cache.dat to the app's files
        // directory, which a later start reads.
        app.until(() -> notifications() == 0 && app.device.app.getFileStreamPath("audio_cache.dat").exists());

        // Asking again for a file that is in the cache downloads nothing and leaves no notification.
        assertTrue(cache().requestDownload(REMOTE));
        app.device.settle();
        assertEquals(CacheItem.Status.READY, status(REMOTE));
        assertEquals(0, notifications());
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedFileAfterTheActivityHasGone() throws Exception {
        app.startServer(128);
        open();
        app.device.hold(2);
        app.device.choose("Download and play");
        AudioService player = app.device.service(AudioService.class);
        // The activity is destroyed and the playlist cleared before playback starts, so the
        // download itself must finish and start playing.
        app.device.controller.pause().stop().destroy();
        player.setPlaylist(null);
        app.until(player::isPlaying);
        assertEquals("Remote Track", player.getCurrentItem().title);
        // Not streaming shows that the local file is being played rather than the URI.
        assertFalse(player.isStreaming());
        assertEquals(4000, player.getDuration());
        assertTrue(file(REMOTE).exists());
    }

    @Test
    public void cancelStopsTheDownloadAndLeavesNoFile() throws Exception {
        app.startServer(16);
        open();
        app.device.hold(2);
        app.device.choose("Download");
        // Cancel is only chosen once the download is running, so it acts on a live transfer.
        app.until(() -> status(REMOTE) == CacheItem.Status.DOWNLOADING);
        app.device.hold(2);
        app.device.choose("Cancel download");
        app.until(() -> status(REMOTE) == CacheItem.Status.CANCELLED);
        assertFalse(file(REMOTE).exists());
        assertTrue(app.rows().get(2).endsWith("| Download cancelled"));
    }

    @Test
    public void deleteRemovesTheFile() {
        open();
        download();
        app.device.hold(2);
        app.device.choose("Delete download");
        // Nothing after the separator means the row has no cache state left.
        app.until(() -> !file(REMOTE).exists() && app.rows().get(2).endsWith("| "));

        // A delete that ends after the service has gone resets the entry of the cache it was asked of.
        download();
        AudioCacheService service = cache();
        // The map is taken before onDestroy so the same map can still be checked after the service
        // has gone.
        AudioCacheMap asked = service.cache;
        service.deleteFile(REMOTE);
        service.onDestroy();
        app.until(() -> asked.getItem(REMOTE).status == CacheItem.Status.READY);
        assertFalse(asked.getItem(REMOTE).saved);
    }

    @Test
    public void anotherCacheLoadsAgainOnceItsLoadHasEnded() throws Exception {
        open();
        // Done for two URIs in turn: the second LOAD_CACHE of other.dat must load again after the
        // first load ended, and the service's current cache stays audio_cache.dat throughout.
        for (String uri : new String[] {EPISODE, REMOTE}) {
            AudioCacheMap other = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            other.setFileName(uri, "other.wav");
            AudioCacheSaver.write(app.device.app, "other.dat", other);
            app.device.app.startService(new Intent("com.example.foxsounds.AudioCache.action.LOAD_CACHE", null,
                    app.device.app, AudioCacheService.class).putExtra("com.example.foxsounds.extra.FILENAME", "other.dat"));
            app.until(() -> AudioCacheService.findCache("other.dat") != null && AudioCacheService.findCache("other.dat").hasEntry(uri));
        }
        assertEquals("audio_cache.dat", cache().currentFilename);
    }

    @Test
    public void errorStatusFromTheServerIsAnError() throws Exception {
        List<Intent> errors = new ArrayList<>();
        open();
        IntentFilter filter = new IntentFilter("com.example.foxsounds.AudioCache.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the download so that it catches the error broadcast.
        LocalBroadcastManager.getInstance(app.device.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent);
            }
        }, filter);
        // Removing the served file makes the server's reply an error.
        Files.delete(app.files.resolve("remote.wav"));
        app.device.hold(2);
        app.device.choose("Download");
        app.until(() -> status(REMOTE) == CacheItem.Status.ERROR);
        assertEquals(1, errors.size());
        assertFalse(file(REMOTE).exists());
        assertTrue(app.rows().get(2).endsWith("| Download failed"));

        // A page where audio was asked for is refused too.
        Files.write(app.files.resolve("page.html"), "<html></html>".getBytes());
        // Requested straight from the service, since the page has no playlist row.
        cache().requestDownload("http://localhost:8765/files/page.html");
        app.until(() -> status("http://localhost:8765/files/page.html") == CacheItem.Status.ERROR);
        // Each failed download sends one broadcast, so the count goes from 1 to 2.
        assertEquals(2, errors.size());
        assertFalse(file("http://localhost:8765/files/page.html").exists());
    }

    @Test
    public void oldCacheIsMergedOnceAndASecondStartKnowsTheDownload() throws Exception {
        // An old-format cache under Audio218687_cache.dat, holding EPISODE as a pinned, downloaded
        // item.
        AudioCacheMap old = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        old.setFileName(EPISODE, "episode1.wav");
        old.setPinned(EPISODE, true);
        old.setStatus(EPISODE, CacheItem.Status.DOWNLOADED);
        AudioCacheSaver.write(app.device.app, "Audio218687_cache.dat", old);
        open();
        app.until(() -> cache().hasEntry(EPISODE)
                && !app.device.app.getFileStreamPath("Audio218687_cache.dat").exists());
        assertTrue(AudioCacheService.isFileNotFound(app.device.app, "Audio218687_cache.dat"));
        download();
        app.until(() -> app.device.app.getFileStreamPath("audio_cache.dat").exists());
        app.device.controller.pause().stop().destroy();
        app.device.settle();

        // A new Device keeps the app's files, as a new process would, so the second open must read
        // both entries back from the saved cache.
        app.device = new Device();
        open();
        app.until(() -> cache().hasEntry(EPISODE) && cache().hasEntry(REMOTE));
        assertTrue(app.rows().get(2).endsWith("| Downloaded"));
    }

    @Test
    public void restartResetsTheKeptPositionOfAnotherTrack() {
        open();
        // Playing row 0 for a second and pausing keeps a position of at least 1000 ms under
        // chime.wav; playing row 1 and then restarting row 0 must set it to 0.
        app.device.tap(0);
        app.device.pass(Duration.ofSeconds(1));
        app.device.click(R.id.pause);
        assertTrue(cache().getCacheItem("chime.wav").position >= 1000);
        app.device.tap(1);
        app.device.hold(0);
        app.device.choose("Restart");
        assertEquals(0, cache().getCacheItem("chime.wav").position);
    }
}
