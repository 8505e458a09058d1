/*
 * Base for Robolectric tests of the audio screens: it binds real AudioService and
 * AudioCacheService instances so that the app's bindService calls reach them, and opens the screen
 * by tapping its entry in the launcher list. After each tap or menu choice, deliver hands every
 * intent the app started to its service until none are left, recording each intent's action in
 * order. The media player shadow gives every source a fixed length and records each source it is
 * given. startId is shared by both services, so start ids keep rising across all deliveries in a
 * test.
 */
package com.mivorio.dev626263.app618122;

import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the audio screen tests share: the services bound as Android would, the screen opened from
 * its launcher entry, started intents handed to their services, and taps on the screen. A test
 * class extends it; its @Before runs before the test's own.
 */
abstract class AudioScreenHarness<A extends MivorioActivity> {

    static final String P = "com.mivorio.dev626263.app618122.";

    private final Class<A> type;
    private final String title;
    private final String folder;

    final Application app = RuntimeEnvironment.getApplication();
    final List<String> actions = new ArrayList<>();
    final List<DataSource> sources = new ArrayList<>();
    /**
     * The same instances receive bound calls and the intents step hands over.
     */
    AudioService audio;
    AudioCacheService cache;
    ActivityController<A> controller;
    A screen;
    /**
     * Each onStartCommand from step gets the next id, for example 1, 2, 3 across both services.
     */
    int startId;

    /** The screen's class, its launcher entry's title and its asset folder. */
    AudioScreenHarness(Class<A> type, String title, String folder) {
        this.type = type;
        this.title = title;
        this.folder = folder;
    }

    @Before
    public void bindServices() throws Exception {
        // The support LocalBroadcastManager and the cache registry are static: fresh ones per test.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Clears a map an earlier test left under this name.
        AudioCacheService.registerCache("audio_cache.dat", null);
        // Robolectric's MediaPlayer: every source lasts 5 s and takes 50 ms to prepare.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            // Recorded so tests can see which sources the screen had played.
            sources.add(source);
            return new ShadowMediaPlayer.MediaInfo(5000, 50);
        });
        audio = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // A bindService with this intent gets the audio service's binder, so the screen talks to
        // the instance held in audio.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(P + "audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), audio.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    static void answer(HttpExchange exchange, int code, byte[] body) throws IOException {
        // An empty body is sent with length -1, which tells HttpServer there is no body; 0 would
        // mean a chunked body of unknown length.
        exchange.sendResponseHeaders(code, body.length > 0 ? body.length : -1);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    static String url(HttpServer on, String path) {
        return "http://127.0.0.1:" + on.getAddress().getPort() + path;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idle(long millis) {
        // Advances the looper's clock by millis and runs tasks due by then, such as the 50 ms
        // preparation of each source.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 500 times, 10 ms apart (about 5 s), delivering started intents each round.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            deliver();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Taps the screen's launcher entry and starts the screen it opens, with the extras given. */
    void open(Intent extras) {
        Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
        ListView list = (ListView) launcher.findViewById(R.id.list);
        int position = 0;
        // Scans the launcher list for the item equal to this screen's title.
        while (!title.equals(list.getItemAtPosition(position))) {
            position++;
        }
        list.performItemClick(null, position, position);
        // The extras are added to the intent the launcher started before the screen is built from
        // it.
        Intent intent = shadowOf(launcher).getNextStartedActivity().putExtras(extras);
        controller = Robolectric.buildActivity(type, intent).setup();
        screen = controller.get();
    }

    /** Hands one started intent to its service, as Android would; false when there was none. */
    boolean step() {
        // Idles first, so intents started by tasks posted to the main looper are queued before the
        // next one is taken.
        idle();
        Intent intent = shadowOf(app).getNextStartedService();
        if (intent == null) {
            return false;
        }
        actions.add(intent.getAction());
        String name = intent.getComponent().getClassName();
        if (name.equals(AudioService.class.getName())) {
            audio.onStartCommand(intent, 0, ++startId);
        } else if (name.equals(AudioCacheService.class.getName())) {
            cache.onStartCommand(intent, 0, ++startId);
        } else {
            // Any other component goes to startOther, which a test class may override to keep its
            // own service.
            startOther(name, intent);
        }
        idle();
        return true;
    }

    /** Hands the intents the app started to its services, as Android would. */
    void deliver() {
        // Loops until the queue is empty, including intents started while earlier ones were being
        // handled.
        while (step()) {
        }
    }

    /** Runs an intent service's work for the intent; a test may keep its own service instead. */
    void startOther(String name, Intent intent) {
        try {
            // Each call builds a fresh service instance and runs its work for the intent
            // synchronously.
            Robolectric.buildIntentService(Class.forName(name).asSubclass(IntentService.class), intent)
                    .create().handleIntent();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** A list of (file, title, type) tracks in the screen's folder. */
    Playlist playlist(String... tracks) {
        // Tracks come as flat triples: 6 strings give n = 2 tracks, and strings past the last full
        // triple are ignored.
        int n = tracks.length / 3;
        String[] files = new String[n], titles = new String[n], types = new String[n];
        for (int i = 0; i < n; i++) {
            files[i] = tracks[3 * i];
            titles[i] = tracks[3 * i + 1];
            types[i] = tracks[3 * i + 2];
        }
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.path = folder;
        return builder.addTracks(files, titles, titles, types).build();
    }

    View view(int id) {
        return screen.findViewById(id);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    View row(int index) {
        return ((RecyclerView) view(R.id.recycler)).getChildAt(index);
    }

    void tap(int id) {
        view(id).performClick();
        deliver();
    }

    /** The items a long-press on the row shows. */
    List<MenuItem> contextMenu(int index) {
        // Builds the menu a long-press on the row would show.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(index).createContextMenu(menu);
        List<MenuItem> items = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            items.add(menu.getItem(i));
        }
        return items;
    }

    static List<String> labels(List<MenuItem> items) {
        List<String> labels = new ArrayList<>();
        for (MenuItem item : items) {
            labels.add(item.getTitle().toString());
        }
        return labels;
    }

    void choose(int index, String label) {
        for (MenuItem item : contextMenu(index)) {
            if (label.equals(item.getTitle().toString())) {
                // Selects the item on the screen directly, then delivers whatever that started.
                screen.onContextItemSelected(item);
                deliver();
                return;
            }
        }
        // The failure message lists the labels the menu actually had.
        throw new AssertionError(label + " not in " + labels(contextMenu(index)));
    }

    Dialog infoDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // A hidden view gives null, so tests can tell a hidden field from an empty one.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }
}
