/*
 * Exercises AudioCacheService end to end under Robolectric. A local HttpServer stands in for the
 * sound host, and a receiver records every cache broadcast. Each test picks its own index file
 * through switchTo, then drives the service through its methods or through command intents.
 * Assertions read the recorded broadcasts as "NAME subject" strings from taken, together with
 * files on disk, notifications and started services from Robolectric's shadows.
 */
package com.elreza.trainsounds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Runs the cache's work from AudioCacheService's actions and methods against sound files served
 * on 127.0.0.1. The test does the host's part (Host).
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String ACTION = "com.elreza.trainsounds.AudioCache.action.";
    private static final String EXTRA = "com.elreza.trainsounds.extra.";
    /**
     * Distinct bodies let a test tell which file was saved.
     */
    private static final byte[] HORN = "horn sound".getBytes();
    private static final byte[] BELL = "bell sound".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Holds the slow response after its first 16 KiB until the test releases it or ten seconds
     * pass.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private HttpServer server;
    private String horn;
    private String bell;
    private String slow;
    private final Host host = new Host();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the URLs.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Any path other than horn.ogg gets the bell body, so bell.ogg and index.html both
            // answer 200.
            byte[] body = path.endsWith("horn.ogg") ? HORN : BELL;
            boolean isSlow = path.endsWith("slow.ogg");
            // slow.ogg is 64 KiB, sent with its full length so the client's progress total is
            // 65536.
            if (isSlow) body = new byte[64 * 1024];
            // The .html path is served as text/html with a charset parameter, which the downloader
            // compares without the parameter.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/ogg");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (isSlow) {
                    // Sends one 16 KiB chunk, then blocks, so the cancel test sees progress of
                    // exactly 16384 out of 65536.
                    out.write(body, 0, 16 * 1024);
                    out.flush();
                    slowRelease.await(10, TimeUnit.SECONDS);
                    out.write(body, 16 * 1024, body.length - 16 * 1024);
                } else {
                    out.write(body);
                }
            } catch (InterruptedException | java.io.IOException e) {
                // The client went away.
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        horn = base + "horn.ogg";
        bell = base + "bell.ogg";
        slow = base + "slow.ogg";

        // AsyncTask work, such as a FileDeleter's, then runs at once on the calling thread instead
        // of a pool thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        IntentFilter filter = new IntentFilter();
        // The receiver records these cache broadcasts. FileDownloader's own actions use another
        // prefix, so they are not recorded.
        for (String name : new String[]{"ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED", "DELETED", "LOADED", "SAVED", "ERROR", "STATUS_CHANGE"}) {
            filter.addAction("com.elreza.trainsounds.AudioCache.broadcast." + name);
        }
        // Broadcasts that carry CATEGORY_DEFAULT match only a filter that lists it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        service = host.create(AudioCacheService.class);
    }

    /** The broadcast manager outlives the test, so nothing of this one may listen on. */
    @After
    public void tearDown() {
        host.stopAll();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Releases a slow response that is still waiting, so its handler can finish before the
        // server stops.
        slowRelease.countDown();
        server.stop(0);
    }

    private void command(String action, String extra, Object value) {
        // The action gets the cache action prefix. Only String and Boolean values become extras,
        // so a null value sends the action with no extra at all.
        Intent intent = new Intent(ACTION + action, null, app, AudioCacheService.class);
        if (value instanceof String) intent.putExtra(EXTRA + extra, (String) value);
        if (value instanceof Boolean) intent.putExtra(EXTRA + extra, (Boolean) value);
        host.start(intent);
        host.settle();
    }

    /** The broadcasts so far, as "NAME subject", and forgets them. */
    private List<String> taken() {
        List<String> seen = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // The name is the text after the action's last dot; for example, an action ending in
            // .DOWNLOADED gives DOWNLOADED.
            String name = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
            String subject = intent.getStringExtra(EXTRA + "FROM_URI");
            // The subject falls back from FROM_URI to FILENAME to FILE, and when all three are
            // absent it prints as null.
            if (subject == null) subject = intent.getStringExtra(EXTRA + "FILENAME");
            if (subject == null) subject = intent.getStringExtra(EXTRA + "FILE");
            // A STATUS_CHANGE is listed under its new status, so a cancelled download shows as
            // "CANCELLED" followed by its URL.
            if ("STATUS_CHANGE".equals(name)) name = intent.getStringExtra(EXTRA + "STATUS");
            seen.add(name + " " + subject);
        }
        broadcasts.clear();
        return seen;
    }

    private void switchTo(String filename) {
        // Registering null leaves nothing in memory for filename, so the service takes that index
        // from its file. The switch's own broadcasts are then dropped so each test starts clean.
        AudioCacheService.putCache(filename, null);
        service.setCurrentFile(filename);
        host.settle();
        taken();
    }

    @Test
    public void downloadWritesTheFileAndAnswersAlreadyInCacheTheSecondTime() throws Exception {
        switchTo("download.idx");
        Intent autoplay = new Intent("autoplay");
        Intent download = new Intent(ACTION + "DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", horn)
                .putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", PendingIntent.getBroadcast(app, 0, autoplay, PendingIntent.FLAG_IMMUTABLE));
        host.start(download);
        // The foreground notification is already up before the queued work runs.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        host.settle();

        List<String> seen = taken();
        assertTrue(seen.toString(), seen.contains("DOWNLOADING " + horn));
        assertTrue(seen.toString(), seen.contains("DOWNLOADED " + horn));
        assertTrue(service.isInCache(horn));
        File file = new File(service.getFilePath(horn));
        assertEquals(service.getCacheDirectory(), file.getParent());
        assertArrayEquals(HORN, Files.readAllBytes(file.toPath()));
        // The AUTOPLAY_INTENT was sent, so the app's first broadcast is the "autoplay" intent.
        assertEquals("autoplay", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());

        // The same request a second time finds the file and answers ALREADY_IN_CACHE.
        host.start(download);
        host.settle();
        assertTrue(taken().contains("ALREADY_IN_CACHE " + horn));

        // A file already in the cache starts no download, so the next one still ends the
        // foreground notification and saves the index.
        assertTrue(service.queueDownload(bell));
        host.settle();
        List<String> after = taken();
        assertTrue(after.toString(), after.contains("DOWNLOADED " + bell));
        assertTrue(after.toString(), after.contains("SAVED download.idx"));
        assertTrue(shadowOf(service).isForegroundStopped());

        // A page is no sound: refused, and nothing is kept of it.
        String page = horn.replace("horn.ogg", "index.html");
        service.queueDownload(page);
        host.settle();
        assertTrue(taken().contains("ERROR " + page));
        assertFalse(new File(service.getFilePath(page)).exists());
    }

    @Test
    public void cancelledDownloadLeavesNoPartialFile() throws Exception {
        switchTo("cancel.idx");
        // startDownload only queues the request, so the intent it started is handed to the host to
        // run.
        assertTrue(service.startDownload(slow, false, false, null));
        host.start(shadowOf(app).getNextStartedService());
        File file = new File(service.getFilePath(slow));
        Notification progress = null;
        // Polls up to 500 times at 10 ms, about five seconds, idling the main looper so the
        // progress notification gets posted.
        for (int wait = 0; wait < 500 && progress == null; wait++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            progress = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                    .getNotification(R.id.audio_download_notification);
        }
        assertEquals(16 * 1024, progress.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(64 * 1024, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));

        // cancelDownload starts its own intent, which the host runs next while the server is still
        // holding the response.
        service.cancelDownload(slow);
        host.start(shadowOf(app).getNextStartedService());
        // Only now does the server send the rest, so the blocked read returns and the downloader
        // sees the cancel before writing that chunk.
        slowRelease.countDown();
        host.settle();

        assertEquals(CacheItem.Status.CANCELLED, service.getCacheItem(slow).status);
        assertTrue(taken().contains("CANCELLED " + slow));
        assertFalse(file.exists());
    }

    @Test
    public void deleteRemovesTheFileOrReportsWhyItCannot() throws Exception {
        switchTo("delete.idx");
        service.queueDownload(horn);
        service.queueDownload(bell);
        host.settle();
        taken();

        command("DELETE", "FROM_URI", horn);
        assertTrue(taken().contains("DELETED " + horn));
        assertFalse(new File(service.getFilePath(horn)).exists());
        assertFalse(service.isInCache(horn));

        File blocked = new File(service.getFilePath(bell));
        // Replacing bell's file with a non-empty directory makes File.delete fail, so DELETE has
        // to report an error.
        blocked.delete();
        new File(blocked, "inside").mkdirs();
        command("DELETE", "FROM_URI", bell);
        // The error is the first broadcast recorded since taken cleared the list.
        Intent error = broadcasts.get(0);
        assertEquals(bell, error.getStringExtra(EXTRA + "FILE"));
        assertEquals("Unable to delete " + blocked.getPath(), error.getStringExtra(EXTRA + "ERROR_MESSAGE"));

        // A deletion still running when the service ends finishes all the same.
        service.queueDownload(horn);
        host.settle();
        taken();
        // deleteCachedFile returns true once a deletion is under way. Its DELETED broadcast
        // arrives only after the service stops and the main looper idles.
        assertTrue(service.deleteCachedFile(horn));
        host.stop(AudioCacheService.class);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(taken().contains("DELETED " + horn));
    }

    @Test
    public void savedIndexIsLoadedBackAndBadFilesAreErrors() throws Exception {
        switchTo("saved.idx");
        service.setStatus(horn, CacheItem.Status.DOWNLOADED);
        // Two entry changes, then SAVE_CACHE saves the current index, saved.idx, as the SAVED
        // broadcast shows.
        service.setEntryFlag(horn, true);
        command("SAVE_CACHE", "FILENAME", "");
        assertTrue(taken().contains("SAVED saved.idx"));
        // Right after a save nothing has changed, so ONLY_IF_CHANGED starts no further work and
        // sends nothing.
        command("SAVE_CACHE", "ONLY_IF_CHANGED", true);
        assertNull(shadowOf(app).peekNextStartedService());
        assertEquals(0, taken().size());

        // A new service in a new process: nothing registered, the index comes from the file.
        host.stop(AudioCacheService.class);
        AudioCacheService.putCache("saved.idx", null);
        service = host.create(AudioCacheService.class);
        service.setCurrentFile("saved.idx");
        host.settle();
        // Making saved.idx current on the fresh service loads it from its file and brings back
        // horn's entry.
        assertEquals("LOADED saved.idx", taken().get(0));
        assertTrue(service.isInCache(horn));
        // LOAD_CACHE without a FILENAME extra loads the current index again.
        command("LOAD_CACHE", "FILENAME", null);
        assertEquals("LOADED saved.idx", taken().get(0));

        try (FileOutputStream out = app.openFileOutput("bad.idx", Context.MODE_PRIVATE)) {
            // These bytes are not a readable index, as the ERROR that follows shows.
            out.write(new byte[]{0, 0, 0, 1, 0});
        }
        switchTo("other.idx");
        service.setCurrentFile("bad.idx");
        host.settle();
        assertTrue(taken().contains("ERROR "));
        // A missing file also gives ERROR as the first broadcast.
        command("LOAD_CACHE", "FILENAME", "missing.idx");
        assertEquals("ERROR ", taken().get(0));
    }

    @Test
    public void switchingFilesSavesTheOldIndexAndActivatesTheNew() {
        switchTo("first.idx");
        service.setStatus(horn, CacheItem.Status.READY);
        // Switching away saves the old index to its file and leaves the new one without horn.
        service.setCurrentFile("second.idx");
        host.settle();
        assertTrue(taken().contains("SAVED first.idx"));
        assertFalse(service.hasEntry(horn));
        assertTrue(app.getFileStreamPath("first.idx").isFile());

        // No settle is needed here: switching back finds first.idx's entries at once.
        service.setCurrentFile("first.idx");
        assertTrue(service.hasEntry(horn));
    }

    @Test
    public void prefetchMergesAnotherIndexAndDeletesIt() {
        switchTo("prefetched.idx");
        service.setStatus(bell, CacheItem.Status.READY);
        command("SAVE_CACHE", "FILENAME", "");
        // After saving, prefetched.idx is unregistered, so only its file remains to be merged.
        AudioCacheService.putCache("prefetched.idx", null);
        switchTo("main.idx");

        // The prefetch merges the other index's entries into main.idx and deletes that file.
        service.prefetchFile("prefetched.idx");
        host.settle();
        assertEquals("LOADED prefetched.idx", taken().get(0));
        assertTrue(service.hasEntry(bell));
        assertFalse(app.getFileStreamPath("prefetched.idx").exists());

        // Prefetching files that are gone, absent.idx twice, must end with no service started.
        service.prefetchFile("prefetched.idx");
        service.prefetchFile("absent.idx");
        host.settle();
        service.prefetchFile("absent.idx");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadFinishingAfterASwitchIsRecordedInItsOwnIndex() {
        switchTo("before.idx");
        service.queueDownload(horn);
        // The download intent is taken before the switch and run after it.
        Intent download = shadowOf(app).getNextStartedService();
        service.setCurrentFile("after.idx");
        host.start(download);
        host.settle();

        assertTrue(taken().contains("DOWNLOADED " + horn));
        assertFalse(service.hasEntry(horn));
        // The result goes into the index the request was queued under, which getCache reads back.
        assertTrue(AudioCacheService.getCache("before.idx").isCached(horn));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void entryChangesAreBroadcast() {
        switchTo("entries.idx");
        service.setStatus(horn, CacheItem.Status.QUEUED);
        service.setEntryProgress(horn, 40, CacheItem.Status.DOWNLOADING);
        service.setEntrySize(horn, 100);
        // Broadcasts are delivered when the main looper idles.
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly two broadcasts arrive, because the size change sends none.
        assertEquals(List.of("QUEUED " + horn, "DOWNLOADING " + horn), taken());
        CacheItem item = service.getCacheItem(horn);
        assertEquals(40, item.progress);
        assertEquals(100, item.size);
        assertFalse(service.isInCache(horn));
        // An unknown URL gets no file path and an entry that reports READY.
        assertEquals("", service.getFilePath(bell));
        assertEquals(CacheItem.Status.READY, service.getCacheItem(bell).status);
    }

    @Test
    public void indexDropsTheLeastRecentlyUsedEntriesWithTheirFiles() {
        switchTo("full.idx");
        service.queueDownload(horn);
        service.queueDownload(bell);
        host.settle();
        File hornFile = new File(service.getFilePath(horn));
        File bellFile = new File(service.getFilePath(bell));
        bellFile.delete();
        // bell's file becomes a non-empty directory, so its later eviction cannot delete it.
        new File(bellFile, "inside").mkdirs();
        taken();

        // With a default size of N, horn, bell and N - 1 new entries make N + 1, one over the
        // limit. So the least recently used entry, horn, is dropped with its file.
        for (int i = 0; i < AudioCacheService.getDefaultCacheSize() - 1; i++) {
            service.setStatus("http://127.0.0.1/" + i, CacheItem.Status.READY);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(taken().contains("DELETED " + horn));
        assertFalse(hornFile.exists());
        assertTrue(service.hasEntry(bell));

        // One more entry evicts bell. Its file cannot be deleted, so an ERROR is broadcast, yet
        // the entry is gone.
        service.setStatus("http://127.0.0.1/last", CacheItem.Status.READY);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(taken().contains("ERROR " + bell));
        assertFalse(service.hasEntry(bell));
    }
}
