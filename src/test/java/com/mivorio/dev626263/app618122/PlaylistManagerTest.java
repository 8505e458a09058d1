/*
 * Parameterized Robolectric tests run the same cases against three playlist-manager services, one
 * per audio screen. Each parameter row supplies a manager subclass that serves test track arrays,
 * plus the screen's static status, expanding and current-playlist accessors. setUp listens for the
 * manager's result broadcasts, creates the service, fills ARRAYS and installs a current playlist.
 * Tests send EXPAND, LOAD and CANCEL intents through startCommand, and await polls for the
 * broadcast each one produces. tearDown clears the static ARRAYS.
 */
package com.mivorio.dev626263.app618122;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The three playlist managers, driven by intents as the audio screens drive them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Extra names share this fixed prefix, while the action and broadcast names come from
     * prefix(), which includes the screen.
     */
    static final String EXTRA = "com.mivorio.dev626263.app618122.PlaylistManager.extra.";
    /**
     * These ids are only keys of ARRAYS: the expand intent passes them as the *_RES_ID extras, and
     * the overridden getStringArray answers them.
     */
    static final int FILES = 0x7f990001, TITLES = 0x7f990002, DESCRIPTIONS = 0x7f990003, TYPES = 0x7f990004;
    /** The track arrays the managers read, standing in for a screen's *_track_* arrays. */
    static final Map<Integer, String[]> ARRAYS = new HashMap<>();

    /**
     * Wraps the real Resources in an anonymous subclass built on the same assets, display metrics
     * and configuration; ids found in ARRAYS get the test arrays, and every other id falls through
     * to the real lookup.
     */
    static Resources withTrackArrays(Resources base) {
        return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                return ARRAYS.containsKey(id) ? ARRAYS.get(id) : super.getStringArray(id);
            }
        };
    }

    /**
     * Each subclass is the class the test builds as the service, so the manager reads its track
     * arrays through withTrackArrays while the rest of its code runs unchanged.
     */
    public static class Manager03 extends Audio151403_PlaylistManager {
        @Override
        public Resources getResources() {
            return withTrackArrays(super.getResources());
        }
    }

    public static class Manager45 extends Audio151445_PlaylistManager {
        @Override
        public Resources getResources() {
            return withTrackArrays(super.getResources());
        }
    }

    public static class Manager58 extends Audio151458_PlaylistManager {
        @Override
        public Resources getResources() {
            return withTrackArrays(super.getResources());
        }
    }

    /**
     * Each row holds the screen name, the service class and method references cast to the
     * constructor's functional types; "{0}" names each run after its screen. The 151403 manager
     * exposes its status as getStatus, the other two as readStatus.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        return Arrays.asList(
                new Object[] {"Audio151403", Manager03.class,
                        (Function<ContextWrapper, PlaylistStatus>) Audio151403_PlaylistManager::getStatus,
                        (Function<ContextWrapper, Boolean>) Audio151403_PlaylistManager::isExpanding,
                        (Consumer<Playlist>) Audio151403_PlaylistManager::setCurrentPlaylist,
                        (Supplier<Playlist>) Audio151403_PlaylistManager::getCurrentPlaylist},
                new Object[] {"Audio151445", Manager45.class,
                        (Function<ContextWrapper, PlaylistStatus>) Audio151445_PlaylistManager::readStatus,
                        (Function<ContextWrapper, Boolean>) Audio151445_PlaylistManager::isExpanding,
                        (Consumer<Playlist>) Audio151445_PlaylistManager::setCurrentPlaylist,
                        (Supplier<Playlist>) Audio151445_PlaylistManager::getCurrentPlaylist},
                new Object[] {"Audio151458", Manager58.class,
                        (Function<ContextWrapper, PlaylistStatus>) Audio151458_PlaylistManager::readStatus,
                        (Function<ContextWrapper, Boolean>) Audio151458_PlaylistManager::isExpanding,
                        (Consumer<Playlist>) Audio151458_PlaylistManager::setCurrentPlaylist,
                        (Supplier<Playlist>) Audio151458_PlaylistManager::getCurrentPlaylist});
    }

    private final String screen;
    private final Class<? extends Service> managerClass;
    private final Function<ContextWrapper, PlaylistStatus> status;
    private final Function<ContextWrapper, Boolean> isExpanding;
    private final Consumer<Playlist> setCurrent;
    private final Supplier<Playlist> getCurrent;
    private final List<Intent> received = new ArrayList<>();
    private Application app;
    private ServiceController<? extends Service> manager;
    /**
     * send increments this before each call, so every startCommand gets a new start id.
     */
    private int startId;

    public PlaylistManagerTest(String screen, Class<? extends Service> managerClass,
            Function<ContextWrapper, PlaylistStatus> status, Function<ContextWrapper, Boolean> isExpanding,
            Consumer<Playlist> setCurrent, Supplier<Playlist> getCurrent) {
        this.screen = screen;
        this.managerClass = managerClass;
        this.status = status;
        this.isExpanding = isExpanding;
        this.setCurrent = setCurrent;
        this.getCurrent = getCurrent;
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // The filter matches only this screen's five result broadcasts, because every action
        // carries the screen-specific prefix.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix() + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver only collects intents; await claims them one by one and drives delivery by
        // idling the main looper.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // Only create() runs here; the first start command arrives with the first send.
        manager = Robolectric.buildService(managerClass).create();
        // The default tracks are two assets; setTracks also builds their titles and descriptions.
        setTracks(new String[] {"track_1.ogg", "track_2.ogg"}, new String[] {"asset", "asset"});
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        // For "Audio151403", substring(5) gives "151403", so the path is
        // "Audio151403/playlist_618122_626263_151403".
        builder.path = screen + "/playlist_618122_626263_" + screen.substring(5);
        builder.ownerClassName = "com.mivorio.dev626263.app618122." + screen;
        // Each test starts with a current playlist set through the screen's static setter.
        setCurrent.accept(builder.build());
    }

    @After
    public void tearDown() {
        // ARRAYS is static, so without clearing it one case's tracks, such as the radio playlist,
        // would reach the next case.
        ARRAYS.clear();
    }

    @Test
    public void expandSavesTheListAndLoadGivesItBack() {
        // The expand intent sets SAVE_AFTER_EXPANDING, so EXPANDED must be followed by SAVED for
        // the same file name.
        send(expand("tones.json"));
        Intent expanded = await("PLAYLIST_EXPANDED");
        Playlist built = getCurrent.get();
        assertEquals(built.id, expanded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(Arrays.asList("track_1.ogg", "track_2.ogg"), uris(built));
        assertEquals("tones.json", await("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, status.apply(app));

        // The current playlist is cleared first, so the comparisons after LOAD show a playlist
        // rebuilt from the saved file rather than the old object.
        setCurrent.accept(null);
        // A max age of 60000 ms is large enough for the file saved a moment ago to count as fresh.
        send(load("tones.json", 60000L));
        assertEquals(built.id, await("PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = getCurrent.get();
        assertEquals(uris(built), uris(loaded));
        // The saved file keeps titles: index 0 was given "Low tone" by setTracks.
        assertEquals("Low tone", loaded.getItem(0).title);
        assertEquals(built.folder, loaded.folder);
        assertEquals(PlaylistStatus.FRESH, status.apply(app));
    }

    @Test
    public void expandHandsTheExpandedListToAPlayWaitingForIt() {
        AudioService player = Robolectric.buildService(AudioService.class).create().get();
        // A PLAY intent that carries only a playlist id and a pending LOAD, sent before that
        // playlist has been expanded.
        Intent play = new Intent("com.mivorio.dev626263.app618122.audio.action.PLAY", null, app, AudioService.class);
        play.putExtra("com.mivorio.dev626263.app618122.extra.PLAYLIST_ID", getCurrent.get().id);
        // The pending LOAD targets the manager class with a max age of 0 and is immutable.
        play.putExtra("com.mivorio.dev626263.app618122.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
                load("tones.json", 0L).setClass(app, managerClass), PendingIntent.FLAG_IMMUTABLE));
        // The player starts with this PLAY before the expand is sent.
        player.onStartCommand(play, 0, 1);

        send(expand("tones.json"));
        await("PLAYLIST_EXPANDED");
        // After EXPANDED, the waiting player holds the two expanded tracks.
        assertEquals(Arrays.asList("track_1.ogg", "track_2.ogg"), uris(player.getPlaylist()));
    }

    @Test
    public void loadAnswersStaleNotFoundAndErrorForAnEmptyName() throws Exception {
        send(expand("tones.json"));
        await("PLAYLIST_SAVED");
        // Sleeping 20 ms makes the saved file older than the next LOAD's 10 ms max age, so the
        // answer is STALE.
        Thread.sleep(20);
        send(load("tones.json", 10L));
        assertEquals("STALE", await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        // A name with no saved file gives a NOT_LOADED broadcast with NOT_FOUND, not an ERROR
        // broadcast.
        send(load("missing.json", 0L));
        assertEquals("NOT_FOUND", await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        send(load("", 0L));
        assertEquals("ERROR_LOADING", await("ERROR").getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_LOADING, status.apply(app));
    }

    @Test
    public void cancelStopsARunningExpandWhileTheStatusIsReadable() throws Exception {
        CountDownLatch served = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // Port 0 lets the system pick a free port; the server serves an M3U list that stalls
        // partway through.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/radio.m3u", exchange -> {
            // A response length of 0 sends a chunked body of unknown length, so the client can
            // read the first entry while the handler is blocked.
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            out.write("#EXTM3U\n#EXTINF:-1,Radio one\nhttp://127.0.0.1/one\n".getBytes("UTF-8"));
            out.flush();
            // served tells the test that the first entry has been flushed, so the expand is now
            // inside the download.
            served.countDown();
            try {
                // The handler holds the connection for up to 10 s until the test releases it,
                // which keeps the manager mid-expand.
                release.await(10, TimeUnit.SECONDS);
            }
            catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // The second entry is written only after release, which comes after CANCEL has been
            // sent.
            out.write("http://127.0.0.1/two\n".getBytes("UTF-8"));
            exchange.close();
        });
        server.start();
        try {
            // A single track of type "playlist" points at the server, so expanding it means
            // downloading and parsing the list.
            setTracks(new String[] {"http://127.0.0.1:" + server.getAddress().getPort() + "/radio.m3u"},
                    new String[] {"playlist"});
            send(expand("radio.json"));
            assertTrue(served.await(10, TimeUnit.SECONDS));
            // The status and isExpanding are read while the worker is blocked in the download.
            assertEquals(PlaylistStatus.EXPANDING, status.apply(app));
            assertTrue(isExpanding.apply(app));

            // CANCEL is sent before release, so the download is unblocked only after the cancel
            // request is in.
            send(new Intent(prefix() + "action.CANCEL"));
            release.countDown();
            assertEquals("CANCELLED_EXPANDING", await("ERROR").getStringExtra(EXTRA + "STATUS"));
            assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status.apply(app));
            // No radio.json must exist, because the cancelled expand never reached the save step.
            assertFalse(app.getFileStreamPath("radio.json").exists());
        }
        finally {
            // Stopping the server in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    /**
     * Builds arrays of the same length as files: title "Low tone" at index 0 and "High tone" after
     * it, and descriptions "Tone 1", "Tone 2" and so on; all four arrays go into ARRAYS under the
     * ids the expand intent passes.
     */
    static void setTracks(String[] files, String[] types) {
        String[] titles = new String[files.length];
        String[] descriptions = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            titles[i] = i == 0 ? "Low tone" : "High tone";
            descriptions[i] = "Tone " + (i + 1);
        }
        ARRAYS.put(FILES, files);
        ARRAYS.put(TITLES, titles);
        ARRAYS.put(DESCRIPTIONS, descriptions);
        ARRAYS.put(TYPES, types);
    }

    /**
     * getUri is collected for each index so that playlists can be compared as plain lists.
     */
    static List<String> uris(Playlist playlist) {
        List<String> uris = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            uris.add(playlist.getUri(i));
        }
        return uris;
    }

    private String prefix() {
        return "com.mivorio.dev626263.app618122." + screen + ".PlaylistManager.";
    }

    private Intent expand(String filename) {
        Intent intent = new Intent(prefix() + "action.EXPAND");
        intent.putExtra(EXTRA + "FILES_RES_ID", FILES);
        intent.putExtra(EXTRA + "TITLES_RES_ID", TITLES);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", DESCRIPTIONS);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", TYPES);
        intent.putExtra(EXTRA + "FILENAME", filename);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    private Intent load(String filename, long maxAge) {
        Intent intent = new Intent(prefix() + "action.LOAD");
        intent.putExtra(EXTRA + "FILENAME", filename);
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        return intent;
    }

    private void send(Intent intent) {
        // Each call reuses the same service instance, delivering the intent with flags 0 and the
        // next start id.
        manager.withIntent(intent).startCommand(0, ++startId);
    }

    /** Waits for the broadcast the manager's worker thread sends. */
    private Intent await(String name) {
        String action = prefix() + "broadcast." + name;
        // Waits at most 10 s of wall-clock time.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // LocalBroadcastManager delivers by posting to the main looper, so the looper is idled
            // on each pass before received is checked.
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : received) {
                if (action.equals(intent.getAction())) {
                    // Returning right after the remove ends the iteration; broadcasts that did not
                    // match stay in the list for later awaits.
                    received.remove(intent);
                    return intent;
                }
            }
            try {
                // A short sleep gives the manager's worker thread time before the next poll.
                Thread.sleep(5);
            }
            catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // The failure message lists the broadcasts left unclaimed.
        fail("No " + name + " broadcast; got " + received);
        return null;
    }
}
