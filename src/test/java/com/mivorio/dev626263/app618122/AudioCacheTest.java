/*
 * Robolectric tests that drive the audio cache service and its helper intent services against a
 * local HTTP server, recording every local broadcast they send. Each test starts the cache service
 * and hands each intent the app starts to its service on the test thread, mostly through runNext.
 * It then checks the broadcast actions in order, the cache state, the files on disk and the posted
 * notifications. The server's slow path holds its answer halfway until the test releases it, so
 * cancels can arrive while a download is running. setUp gives each test a fresh broadcast manager
 * and server, and tearDown releases any held answer and stops the server.
 */
package com.mivorio.dev626263.app618122;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * Every recorded action has this prefix stripped, so tests compare short names such as
     * "FileDownloader.broadcast.DOWNLOADED".
     */
    private static final String PKG = "com.mivorio.dev626263.app618122.";
    private static final String EXTRA = PKG + "extra.";
    private static final String FD = PKG + "FileDownloader.broadcast.";
    private static final String CACHE = PKG + "AudioCache.broadcast.";
    /**
     * 50000 zero bytes; every path declares and sends this many, so tests check file lengths and
     * PROGRESS_BYTES against BODY.length.
     */
    private static final byte[] BODY = new byte[50000];

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The receiver appends to actions and broadcasts together, so an index found in actions picks
     * the matching Intent in broadcasts.
     */
    private final List<String> actions = new ArrayList<>();
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Counts requests served on any path, so a test can show that a download made no request at
     * all.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * slowStarted opens once the slow path has sent its first 1000 bytes; slowRelease holds back
     * the remaining 49000 until a test or tearDown counts it down, or 10 s pass.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // The support library's LocalBroadcastManager is a static singleton: a fresh one per test
        // keeps receivers of earlier tests' services away.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Port 0 lets the system pick a free port; url() reads back the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A pool lets a slow answer blocked on slowRelease leave other requests free to be served
        // at the same time.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/tone.mp3", exchange -> answer(exchange, 200, "audio/mpeg"));
        server.createContext("/missing.mp3", exchange -> answer(exchange, 404, "audio/mpeg"));
        // Answers 200 but with an HTML content type, which the downloader is expected to reject.
        server.createContext("/page.mp3", exchange -> answer(exchange, 200, "text/html; charset=utf-8"));
        server.createContext("/slow.mp3", exchange -> {
            requests.incrementAndGet();
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The full length is declared up front, so after the first 1000 bytes the client sees
            // an open stream, not an ended one.
            exchange.sendResponseHeaders(200, BODY.length);
            OutputStream out = exchange.getResponseBody();
            out.write(BODY, 0, 1000);
            out.flush();
            slowStarted.countDown();
            try {
                // Even on timeout or interruption the rest of the body is still written and the
                // stream closed.
                slowRelease.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            out.write(BODY, 1000, BODY.length - 1000);
            out.close();
        });
        server.start();

        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"}) {
            filter.addAction(FD + action);
        }
        for (String action : new String[]{"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR"}) {
            filter.addAction(CACHE + action);
        }
        // An intent that carries the default category still matches; one without categories
        // matches either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts reach this receiver only when the main looper runs, which is why
                // tests call idle or waitFor before checking.
                actions.add(intent.getAction().substring(PKG.length()));
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Releases a slow answer still waiting on its latch, so its server thread ends instead of
        // waiting out its 10 s.
        slowRelease.countDown();
        server.stop(0);
    }

    /**
     * Writes the whole BODY whatever the status, so a 404 also comes with a 50000-byte body.
     */
    private void answer(HttpExchange exchange, int code, String type) throws IOException {
        requests.incrementAndGet();
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, BODY.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(BODY);
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * No component is set, so the intent reaches the service only when a test hands it over
     * directly.
     */
    private static Intent cacheIntent(String action, String uri) {
        return new Intent(PKG + "AudioCache.action." + action).putExtra(EXTRA + "FROM_URI", uri);
    }

    /**
     * Takes the next intent the app started off Robolectric's queue, so each started intent is
     * handled once; fails unless it targets the given class.
     */
    private Intent nextStarted(Class<?> service) {
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull(intent);
        assertEquals(service.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Runs the next started request of an IntentService on this thread, as its worker would. */
    private <T extends android.app.IntentService> void runNext(Class<T> service) {
        // handleIntent runs the service's work synchronously here; the idle afterwards delivers
        // the broadcasts it posted.
        Robolectric.buildIntentService(service, nextStarted(service)).create().handleIntent();
        idle();
    }

    /**
     * Runs the tasks posted to the main looper, which is where the local broadcasts are delivered.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 1000 times, 10 ms apart (about 10 s), idling each time because the work runs on
     * other threads; on failure the message lists the actions seen.
     */
    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); ++i) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(actions.toString(), condition.getAsBoolean());
    }

    private int notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size();
    }

    private int count(String action) {
        int n = 0;
        for (String a : actions) {
            n += a.equals(action) ? 1 : 0;
        }
        return n;
    }

    /** A cached entry whose file is on disk, set up the way a finished download leaves it. */
    private String addCachedFile(AudioCacheService service, String uri) throws IOException {
        // Leaves an empty file at the path the cache generates and marks the uri cached, so the
        // service treats it as downloaded without any request.
        String path = service.cache.generatePath(uri);
        new File(path).getParentFile().mkdirs();
        new FileOutputStream(path).close();
        service.cache.setPath(uri, path);
        service.setCacheFlag(uri, true);
        return path;
    }

    private static void writeCacheFile(String key, String uri) {
        // Registers a one-entry map under the file name the saver intent names, runs the saver,
        // then registers null so the service a test builds afterwards starts without that map.
        AudioCacheMap map = new AudioCacheMap(null);
        map.setCached(uri, true);
        map.setState(uri, CacheItem.CacheState.DOWNLOADED);
        AudioCacheService.registerCache(key, map);
        Intent save = new Intent().putExtra(EXTRA + "FILENAME", key);
        Robolectric.buildIntentService(AudioCacheSaver.class, save).create().handleIntent();
        AudioCacheService.registerCache(key, null);
    }

    @Test
    public void downloadIntentCachesTrackShowsProgressAndPlays() {
        String uri = url("/tone.mp3");
        Intent play = new Intent(PKG + "audio.action.PLAY").setClass(app, AudioCacheService.class);
        // Sending this later shows up as a started service with the PLAY action, which the last
        // assertion checks.
        PendingIntent autoplay = PendingIntent.getService(app, 0, play, PendingIntent.FLAG_IMMUTABLE);
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class,
                cacheIntent("DOWNLOAD", uri).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay))
                .create().startCommand(0, 1).get();
        assertEquals(1, notifications());

        runNext(FileDownloader.class);

        assertEquals(Arrays.asList("FileDownloader.broadcast.DOWNLOADING", "FileDownloader.broadcast.PROGRESS",
                "FileDownloader.broadcast.DOWNLOADED", "AudioCache.broadcast.DOWNLOADING",
                "AudioCache.broadcast.DOWNLOADED"), actions);
        // Index 1 is the PROGRESS broadcast; with one 50000-byte body it reports all 50000 bytes.
        assertEquals(BODY.length, broadcasts.get(1).getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
        CacheItem item = service.getItem(uri);
        assertTrue(item.cached);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        File file = new File(service.getCachePath(item.fileName));
        assertEquals(service.getPath(uri), file.getPath());
        assertEquals(new File(app.getFilesDir(), "cached_audio"), file.getParentFile());
        assertEquals(BODY.length, file.length());
        assertEquals(0, notifications());
        assertEquals(PKG + "audio.action.PLAY", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void downloadOfCachedTrackOrWhileOfflineLeavesNoNotification() throws IOException {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        String uri = url("/tone.mp3");
        String path = addCachedFile(controller.get(), uri);

        controller.withIntent(cacheIntent("DOWNLOAD", uri)).startCommand(0, 1);
        idle();

        assertEquals(Arrays.asList("AudioCache.broadcast.ALREADY_IN_CACHE"), actions);
        assertEquals(path, broadcasts.get(0).getStringExtra(EXTRA + "TO_PATH"));
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(0, notifications());

        // Offline nothing is queued either; a later download still clears its notification.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(controller.get().download(url("/other.mp3"), false, false, null));
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(0, notifications());
    }

    @Test
    public void refusedAnswerIsAnErrorWithoutFile() {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        String[][] cases = {{url("/missing.mp3"), "HTTP 404 Not Found for "}, {url("/page.mp3"), "Unacceptable content type text/html for "}};
        for (String[] c : cases) {
            // Cleared per case, so the expected list and the broadcast indices start fresh.
            actions.clear();
            broadcasts.clear();
            service.onStartCommand(cacheIntent("DOWNLOAD", c[0]), 0, 1);
            runNext(FileDownloader.class);

            assertEquals(Arrays.asList("FileDownloader.broadcast.DOWNLOADING", "FileDownloader.broadcast.ERROR",
                    "AudioCache.broadcast.DOWNLOADING", "AudioCache.broadcast.ERROR"), actions);
            assertEquals(c[1] + c[0], broadcasts.get(1).getStringExtra(EXTRA + "ERROR_MESSAGE"));
            assertFalse(service.isCached(c[0]));
            assertEquals(CacheItem.CacheState.ERROR, service.getItem(c[0]).state);
            // The cache directory must hold no partial file after the refused answer.
            assertEquals(0, new File(service.cache.getDirectory()).list().length);
            assertEquals(0, notifications());
        }
    }

    @Test
    public void cancelDownloadStopsRunningDownloadWithoutFile() throws Exception {
        String uri = url("/slow.mp3");
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class,
                cacheIntent("DOWNLOAD", uri)).create().startCommand(0, 1).get();
        // The controller's startCommand would run the download on this thread; the service's own
        // onStartCommand hands it to its worker thread as on a device.
        IntentServiceController<FileDownloader> downloader = Robolectric.buildIntentService(FileDownloader.class).create();
        downloader.get().onStartCommand(nextStarted(FileDownloader.class), 0, 1);
        // Once this returns, the download is mid-stream with 49000 bytes still held back.
        assertTrue(slowStarted.await(10, TimeUnit.SECONDS));
        waitFor(() -> service.getItem(uri).state == CacheItem.CacheState.DOWNLOADING);

        service.cancelDownload(uri);
        // Hands the downloader the intent cancelDownload started, while the first download is
        // still running on its worker.
        downloader.get().onStartCommand(nextStarted(FileDownloader.class), 0, 2);
        // The downloader called stopSelf, after which Android destroys it.
        downloader.destroy();
        slowRelease.countDown();
        // Releasing the held bytes lets the stalled read go on; the test then waits for two
        // CANCELLED broadcasts from the downloader.
        waitFor(() -> count("FileDownloader.broadcast.CANCELLED") == 2);

        assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(uri).state);
        assertFalse(service.isCached(uri));
        assertFalse(actions.contains("FileDownloader.broadcast.DOWNLOADED"));
        assertEquals(0, new File(service.cache.getDirectory()).list().length);
        assertEquals(0, notifications());
    }

    @Test
    public void deleteIntentRemovesCachedFile() throws Exception {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService service = controller.get();
        String uri = url("/tone.mp3");
        String path = addCachedFile(service, uri);

        controller.withIntent(cacheIntent("DELETE", uri)).startCommand(0, 1);
        // Polls instead of idling once, so the check holds whichever thread the deletion finishes
        // on.
        waitFor(() -> actions.contains("AudioCache.broadcast.DELETED"));

        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri));
        // The DELETED broadcast carries both the uri and the removed file's path.
        assertEquals(uri, broadcasts.get(0).getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(path, broadcasts.get(0).getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void cacheFileIsLoadedMergedAndSaved() throws Exception {
        writeCacheFile("audio_cache.dat", "http://a/one.mp3");
        writeCacheFile("Audio151445_cache.dat", "http://a/two.mp3");
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        // The service is reached through its binder, as a bound client would reach it.
        AudioCacheService service = (AudioCacheService) ((LocalBinder) controller.get().onBind(new Intent())).serviceReference.get();

        service.selectCache("audio_cache.dat");
        runNext(AudioCacheLoader.class);
        assertTrue(service.isCached("http://a/one.mp3"));

        service.mergeAndDelete("Audio151445_cache.dat");
        runNext(AudioCacheLoader.class);
        // Deleting the merged file is polled for rather than expected at once.
        waitFor(() -> !app.getFileStreamPath("Audio151445_cache.dat").exists());
        assertTrue(service.isCached("http://a/one.mp3"));
        assertTrue(service.isCached("http://a/two.mp3"));
        // A missing per-screen file is remembered and not asked for again.
        service.mergeAndDelete("Audio151458_cache.dat");
        runNext(AudioCacheLoader.class);
        service.mergeAndDelete("Audio151458_cache.dat");
        service.mergeAndDelete("Audio151445_cache.dat");
        assertNull(shadowOf(app).getNextStartedService());

        controller.destroy();
        // Destroying the service started a saver, which is run here before the saved file is read
        // back.
        runNext(AudioCacheSaver.class);
        AudioCacheMap saved;
        try (FileInputStream in = app.openFileInput("audio_cache.dat")) {
            saved = AudioCacheMap.readFrom(in);
        }
        assertTrue(saved.isCached("http://a/one.mp3"));
        assertTrue(saved.isCached("http://a/two.mp3"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, saved.getState("http://a/two.mp3"));
    }

    @Test
    public void downloadAskedForBeforeTheCacheIsSelectedIsKept() {
        // Clears any map a previous test left under this name, so the download is asked for before
        // any cache is loaded.
        String uri = url("/tone.mp3");
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class,
                cacheIntent("DOWNLOAD", uri)).create().startCommand(0, 1).get();
        service.selectCache("audio_cache.dat");
        runNext(FileDownloader.class);
        // The loader runs after the download finished; the item must still be cached afterwards.
        runNext(AudioCacheLoader.class);

        assertTrue(service.isCached(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(uri).state);
    }

    @Test
    public void downloadEndingAfterCacheSwitchIsRecordedInItsOwnFile() throws Exception {
        String uri = url("/tone.mp3");
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        service.selectCache("a.dat");
        runNext(AudioCacheLoader.class);
        service.onStartCommand(cacheIntent("DOWNLOAD", uri), 0, 1);
        service.selectCache("b.dat");
        runNext(FileDownloader.class);
        runNext(AudioCacheSaver.class);
        runNext(AudioCacheLoader.class);
        // After the switch the downloader's result has not yet been reported as a cache download.
        assertFalse(actions.contains("AudioCache.broadcast.DOWNLOADED"));

        // Running the updater reports the download and records it in a.dat.
        runNext(AudioCacheUpdater.class);

        assertEquals(uri, broadcasts.get(actions.indexOf("AudioCache.broadcast.DOWNLOADED")).getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(0, notifications());
        AudioCacheMap saved;
        try (FileInputStream in = app.openFileInput("a.dat")) {
            saved = AudioCacheMap.readFrom(in);
        }
        assertTrue(saved.isCached(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, saved.getState(uri));
        // The path saved in a.dat points at the complete 50000-byte file.
        assertEquals(BODY.length, new File(saved.getPath(uri)).length());
        assertFalse(service.containsItem(uri));
    }

    @Test
    public void downloaderKeepsExistingFileAndIgnoresOtherCancels() throws Exception {
        File existing = new File(app.getFilesDir(), "kept.mp3");
        new FileOutputStream(existing).close();
        Robolectric.buildIntentService(FileDownloader.class, new Intent()
                .putExtra(EXTRA + "FROM_URI", url("/tone.mp3"))
                .putExtra(EXTRA + "TO_PATH", existing.getPath())
                .putExtra(EXTRA + "OVERWRITE", false)).create().handleIntent();
        idle();
        assertEquals(Arrays.asList("FileDownloader.broadcast.DOWNLOADED"), actions);
        assertEquals(0, requests.get());
        assertEquals(0, existing.length());

        String uri = url("/slow.mp3");
        File target = new File(app.getFilesDir(), "slow.mp3");
        IntentServiceController<FileDownloader> downloader = Robolectric.buildIntentService(FileDownloader.class).create();
        downloader.get().onStartCommand(new Intent()
                .putExtra(EXTRA + "FROM_URI", uri)
                .putExtra(EXTRA + "TO_PATH", target.getPath())
                .putExtra(EXTRA + "TIMESTAMP", 2000L), 0, 1);
        assertTrue(slowStarted.await(10, TimeUnit.SECONDS));
        String cancel = PKG + "FileDownloader.action.CANCEL";
        // This cancel names a different uri than the running download.
        downloader.get().onStartCommand(new Intent(cancel).putExtra(EXTRA + "FROM_URI", url("/tone.mp3")), 0, 2);
        // The same uri, but TIMESTAMP 1000 is older than the download's 2000.
        downloader.get().onStartCommand(new Intent(cancel).putExtra(EXTRA + "FROM_URI", uri)
                .putExtra(EXTRA + "TIMESTAMP", 1000L), 0, 3);
        slowRelease.countDown();
        // Two DOWNLOADED in total: one from the kept file above and one from the slow download.
        waitFor(() -> count("FileDownloader.broadcast.DOWNLOADED") == 2);
        downloader.destroy();

        assertFalse(actions.contains("FileDownloader.broadcast.CANCELLED"));
        assertEquals(BODY.length, target.length());
    }

    @Test
    public void downloadIntoAFolderIsNamedAfterTheUrl() {
        File folder = new File(app.getFilesDir(), "downloads");
        folder.mkdirs();
        Robolectric.buildIntentService(FileDownloader.class, new Intent()
                .putExtra(EXTRA + "FROM_URI", url("/tone.mp3"))
                .putExtra(EXTRA + "TO_PATH", folder.getPath())).create().handleIntent();
        idle();

        assertEquals(new File(folder, "tone.mp3").getPath(), broadcasts.get(actions.indexOf("FileDownloader.broadcast.DOWNLOADED")).getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(BODY.length, new File(folder, "tone.mp3").length());
    }

    @Test
    public void cancelStopsWhateverRunsAndIsNoDownloadItself() {
        String cancel = PKG + "FileDownloader.action.CANCEL";
        // With no extras a cancel is for whatever runs; one for another uri is ignored.
        for (Intent intent : new Intent[] {new Intent(cancel), new Intent(cancel).putExtra(EXTRA + "FROM_URI", url("/tone.mp3"))}) {
            IntentServiceController<FileDownloader> downloader = Robolectric.buildIntentService(FileDownloader.class, intent).create();
            downloader.get().onStartCommand(intent, 0, 1);
            // What the worker then does with the queued cancel.
            downloader.handleIntent();
            idle();
        }
        assertEquals(Arrays.asList("FileDownloader.broadcast.CANCELLED"), actions);
        assertEquals(0, requests.get());
    }
}
