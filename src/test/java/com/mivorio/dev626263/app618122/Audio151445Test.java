/*
 * Drives the Audio151445 screen end to end under Robolectric through the AudioScreenHarness
 * helpers, with two loopback HTTP servers answering statistics and track requests. setUp starts
 * both servers for each test, and tearDown releases any stalled download before stopping them. The
 * overrides of open and startOther deliver what the screen starts at once. They also route each
 * FileDownloader intent through a real IntentService controller, which is recreated after the
 * service stops itself. The tests cover playback controls, kept shuffle and repeat modes, sharing,
 * track info for assets and streams, rotation, setting sounds through the permission steps,
 * downloads with cancel and delete, and auto-play.
 */
package com.mivorio.dev626263.app618122;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The audio screen Audio151445 opened from the launcher, with its services bound as Android would. */
@RunWith(RobolectricTestRunner.class)
public class Audio151445Test extends AudioScreenHarness<Audio151445> {

    /**
     * Asset folder holding track_1.ogg and track_2.ogg; it is also handed to the harness, and the
     * asset descriptor offsets are taken from it.
     */
    private static final String FOLDER = "Audio151445/playlist_618122_626263_151445";
    /**
     * Body served by /tone.ogg; only its length matters, since the downloaded file's size is
     * compared with it.
     */
    private static final byte[] TONE = new byte[30000];

    /**
     * Counts requests that reach badServer's statistics page; the stream test expects exactly one
     * after two info requests.
     */
    private final AtomicInteger badStatistics = new AtomicInteger();
    /**
     * Held at 1 so the /tone.ogg handler stalls mid-body until a test, or tearDown, counts it
     * down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Null whenever no downloader service is alive; startOther creates it and clears it after the
     * service stops itself.
     */
    private IntentServiceController<FileDownloader> downloader;
    private HttpServer server;
    private HttpServer badServer;

    public Audio151445Test() {
        super(Audio151445.class, "Audio 1", FOLDER);
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, so parallel runs do not clash on a fixed one.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Without its own executor the server runs handlers on its one dispatching thread, so the
        // stalled tone response would hold up every other request.
        server.setExecutor(Executors.newCachedThreadPool());
        // The dialog later shows 3, 5, 100, 2 and 128 from these fields, and everything after the
        // sixth comma, "Song A, live", as the song, inner comma kept.
        server.createContext("/7.html", exchange -> answer(exchange, 200,
                "<html><body>3,1,5,100,2,128,Song A, live</body></html>".getBytes("UTF-8")));
        // The first download of the tone stalls after 1000 bytes until the test releases it.
        server.createContext("/tone.ogg", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
            // Announces all 30000 bytes, so the client keeps waiting for the rest after the first
            // 1000.
            exchange.sendResponseHeaders(200, TONE.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(TONE, 0, 1000);
                // Flushing pushes the first 1000 bytes out, letting the download reach DOWNLOADING
                // while the rest is held back.
                out.flush();
                // Waits at most 10 seconds; after that the rest of the body is written even if
                // nobody released it.
                release.await(10, TimeUnit.SECONDS);
                out.write(TONE, 1000, TONE.length - 1000);
            } catch (InterruptedException ignored) {
            }
        });
        server.start();
        // No executor is needed here, because its only handler answers at once.
        badServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        badServer.createContext("/7.html", exchange -> {
            badStatistics.incrementAndGet();
            // A 404 with an empty body makes the statistics request for the dead stream fail.
            answer(exchange, 404, new byte[0]);
        });
        badServer.start();
    }

    @After
    public void tearDown() {
        // Releasing first lets a stalled tone handler finish, instead of blocking for up to 10
        // seconds after the test.
        release.countDown();
        server.stop(0);
        badServer.stop(0);
        // Destroys a downloader left alive by a test, so its service does not outlive the test.
        if (downloader != null) {
            downloader.destroy();
        }
    }

    /** This screen is opened with what it started delivered. */
    @Override
    void open(Intent extras) {
        // The harness open runs first; deliver then handles the intents the screen started while
        // opening.
        super.open(extras);
        deliver();
    }

    /** Android ends a downloader that stops itself; the next intent starts a new one. */
    @Override
    void startOther(String name, Intent intent) {
        // Intents for other services keep the harness behaviour.
        if (!name.equals(FileDownloader.class.getName())) {
            super.startOther(name, intent);
            return;
        }
        // A previous command may have ended with the service stopping itself; dropping that
        // controller here makes the next line build a fresh service, as Android would.
        stopDownloaderIfStopped();
        if (downloader == null) {
            downloader = Robolectric.buildIntentService(FileDownloader.class).create();
        }
        // Pre-incrementing the harness's startId gives each command a new, rising id.
        downloader.get().onStartCommand(intent, 0, ++startId);
        // Checked again so a command that finishes and stops the service right away leaves no
        // stale controller behind.
        stopDownloaderIfStopped();
    }

    private void stopDownloaderIfStopped() {
        if (downloader != null && shadowOf(downloader.get()).isStoppedBySelf()) {
            downloader.destroy();
            downloader = null;
        }
    }

    /** Hands the service a list with the screen's id, as a saved list would be; the screen adopts it. */
    private void serviceList(String... tracks) {
        // Tracks come as (uri, title, type) triples, as in the calls below.
        audio.setPlaylist(playlist(tracks));
    }

    private List<MenuItem> longPress(int index) {
        return contextMenu(index);
    }

    private MenuItem menuItem(int id) {
        // Invalidating and idling rebuilds the toolbar menu, so the checked state read next
        // matches the current mode.
        screen.invalidateOptionsMenu();
        idle();
        return ((Toolbar) view(R.id.toolbar)).getMenu().findItem(id);
    }

    /**
     * Robolectric prepares a managed dialog only when it creates it; Android prepares it on every
     * showing. Dropping the closed dialog gets the next showing prepared.
     */
    private void closeInfo() {
        // Clearing showingTrackInfo makes the next waitFor wait for the new showing instead of
        // passing on the old flag.
        screen.removeDialog(2);
        screen.showingTrackInfo = false;
    }

    @Test
    public void listPlaysPausesBlinksResumesSkipsSeeksAndStops() {
        // An empty intent opens the asset list of three tracks with nothing playing.
        open(new Intent());
        assertEquals("No track", text(R.id.track_title));
        assertEquals(3, ((RecyclerView) view(R.id.recycler)).getChildCount());
        assertEquals("Higher tone", ((TextView) row(2).findViewById(R.id.row_title)).getText().toString());

        row(1).performClick();
        deliver();
        // Advancing the clock by 100 ms lets playback start before its state is read.
        idle(100);
        assertTrue(audio.isPlaying());
        assertEquals("High tone", text(R.id.track_title));
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        assertEquals(View.GONE, view(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.row_now_playing).getVisibility());
        assertEquals("0:05", text(R.id.time_total));
        // Two seconds of clock time move the current time from 0:00 to 0:02 on a 0:05 track.
        idle(2000);
        assertEquals("0:02", text(R.id.time_current));

        tap(R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        // While paused, the current time blinks: hidden after 500 ms, shown again after 1000 ms.
        idle(500);
        assertEquals(View.INVISIBLE, view(R.id.time_current).getVisibility());
        idle(500);
        assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());

        tap(R.id.play);
        assertTrue(audio.isPlaying());
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        // After resuming the blink stops, so 500 ms later the time is still visible.
        idle(500);
        assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());

        tap(R.id.next);
        idle(100);
        assertEquals("Higher tone", text(R.id.track_title));
        tap(R.id.prev);
        idle(100);
        assertEquals("High tone", text(R.id.track_title));

        SeekBar seekBar = (SeekBar) view(R.id.seekbar);
        // fromUser true makes the listener seek; 3000 ms shows as 0:03.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        idle();
        assertEquals(3000, audio.getCurrentPosition());
        assertEquals("0:03", text(R.id.time_current));

        assertTrue(shadowOf(screen).clickMenuItem(R.id.stop));
        deliver();
        assertTrue(audio.isStopped());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        // After stop the title is empty, whereas before any play it read "No track".
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatTurnWithToastIconAndMenuCheckAndAreKept() {
        open(new Intent());
        ImageView shuffle = (ImageView) view(R.id.indicator_shuffle);
        ImageView repeat = (ImageView) view(R.id.indicator_repeat);
        ImageView play = (ImageView) view(R.id.play);
        // Shuffle starts off; its tint differs from the play button's, and a matching tint means
        // on.
        assertNotEquals(play.getColorFilter(), shuffle.getColorFilter());

        tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(play.getColorFilter(), shuffle.getColorFilter());
        assertTrue(menuItem(R.id.shuffle_mode_on).isChecked());
        tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertNotEquals(play.getColorFilter(), shuffle.getColorFilter());
        assertTrue(menuItem(R.id.shuffle_mode_off).isChecked());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(play.getColorFilter(), shuffle.getColorFilter());

        // Each tap on the repeat indicator moves single, then all, then off; only single uses the
        // repeat-one icon, and off drops the active tint (i < 2).
        String[] toasts = {"Repeating the current track", "Repeating all tracks", "Repeat is off"};
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
        int[] checked = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
        for (int i = 0; i < 3; i++) {
            tap(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(icons[i], shadowOf(repeat.getDrawable()).getCreatedFromResId());
            assertEquals(i < 2, play.getColorFilter().equals(repeat.getColorFilter()));
            assertTrue(menuItem(checked[i]).isChecked());
        }
        // Choosing from the menu sets ONE_TRACK directly, even though the cycle above left repeat
        // off.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());

        // The next start shows the modes chosen.
        controller.pause().stop().destroy();
        open(new Intent());
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((ImageView) view(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        assertEquals(((ImageView) view(R.id.play)).getColorFilter(), ((ImageView) view(R.id.indicator_shuffle)).getColorFilter());
        assertTrue(menuItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void shareFromMenuAndFromLongPressSendsListeningToText() {
        open(new Intent());
        // Before any row plays, the menu share still sends a title; after row 2 plays, it names
        // that track.
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Listening to The Power Of Istighfar", shared.getStringExtra(Intent.EXTRA_TEXT));

        row(2).performClick();
        deliver();
        idle(100);
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Higher tone", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // Sharing from the long-press menu names the pressed row (Low tone), not the playing one
        // (Higher tone).
        choose(0, "Share");
        shared = shadowOf(screen).getNextStartedActivity();
        assertEquals("text/plain", shared.getType());
        assertEquals("Listening to Low tone", shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void assetTrackInfoShowsItsTagsOrTheTracksOwnTextWhenUnreadable() throws Exception {
        // Robolectric's MediaMetadataRetriever is told the tags of the first asset and that the
        // second cannot be read; asset descriptors are told apart by their offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        String first, second;
        try (AssetFileDescriptor one = app.getAssets().openFd(FOLDER + "/track_1.ogg");
             AssetFileDescriptor two = app.getAssets().openFd(FOLDER + "/track_2.ogg")) {
            first = "asset@" + one.getStartOffset();
            second = "asset@" + two.getStartOffset();
        }
        ShadowMediaMetadataRetriever.addMetadata(first, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged tone");
        ShadowMediaMetadataRetriever.addMetadata(first, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sox");
        ShadowMediaMetadataRetriever.addMetadata(first, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        // Making the second asset unreadable forces the dialog to fall back on the track's own
        // title and description.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(second), new IllegalArgumentException());
        open(new Intent());

        choose(0, "Track info");
        waitFor(() -> screen.showingTrackInfo);
        Dialog dialog = infoDialog();
        assertEquals("Tagged tone", text(dialog, R.id.title_text));
        assertEquals("Sox", text(dialog, R.id.artist_text));
        assertEquals("2024", text(dialog, R.id.year_text));
        // An asset has no album tag and no stream statistics, so both fields come back null.
        assertNull(text(dialog, R.id.album_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        assertEquals("A one-second tone at 440 Hz", text(dialog, R.id.description_text));
        closeInfo();
        choose(1, "Track info");
        waitFor(() -> screen.showingTrackInfo);
        dialog = infoDialog();
        assertEquals("High tone", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.artist_text));
        assertEquals("A one-second tone at 660 Hz", text(dialog, R.id.description_text));
    }

    @Test
    public void liveStreamInfoShowsServerStatisticsAndAFailedStreamIsNotAskedAgain() throws Exception {
        // The first stream points at the working server and the second at badServer, whose
        // statistics page answers 404.
        serviceList(url(server, "/;stream.mp3"), "Radio", "stream", url(badServer, "/;stream.mp3"), "Dead radio", "stream");
        open(new Intent());

        choose(0, "Track info");
        waitFor(() -> screen.showingTrackInfo);
        Dialog dialog = infoDialog();
        // The dialog text uses the platform line separator, so the expected strings are built with
        // it.
        String nl = System.getProperty("line.separator");
        // Title, a blank line, then the current song taken from the statistics page.
        assertEquals("Radio" + nl + nl + "Song A, live", text(dialog, R.id.title_text));
        assertEquals("Online" + nl + "Listeners: 3 (2 unique)" + nl + "Peak listeners: 5" + nl
                + "Maximum listeners: 100" + nl + "Bitrate: 128", text(dialog, R.id.shoutcast_text));
        // Asking twice for the dead stream: both showings lack statistics, and the count below
        // proves only the first one asked.
        for (int i = 0; i < 2; i++) {
            closeInfo();
            choose(1, "Track info");
            waitFor(() -> screen.showingTrackInfo);
            dialog = infoDialog();
            assertEquals("Dead radio", text(dialog, R.id.title_text));
            assertNull(text(dialog, R.id.shoutcast_text));
        }
        assertEquals(1, badStatistics.get());
    }

    @Test
    public void trackInfoDialogSurvivesRotation() throws Exception {
        open(new Intent());
        choose(2, "Track info");
        waitFor(() -> screen.showingTrackInfo);
        assertEquals("Higher tone", text(infoDialog(), R.id.title_text));

        // Recreation stands in for rotation; the recreated screen must still hold the chosen
        // track's info.
        screen = controller.recreate().get();
        idle();
        // Android shows a managed dialog again after recreation; Robolectric leaves that to the test.
        screen.showDialog(2);
        Dialog dialog = infoDialog();
        assertEquals("Higher tone", text(dialog, R.id.title_text));
        assertEquals("A one-second tone at 880 Hz", text(dialog, R.id.description_text));
    }

    @Test
    public void setAsRingtoneAsksWriteSettingsThenStorageThenMakesItTheDefault() throws Exception {
        AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // Denying WRITE_SETTINGS makes the screen ask for it before anything else.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open(new Intent());

        choose(0, "Set as ringtone");
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("To set a sound, allow the app to change system settings.",
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ((android.support.v7.app.AlertDialog) ask).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());

        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // With the setting now allowed, returning from settings moves on to the storage request
        // with code 1.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        assertEquals(Arrays.asList("android.permission.WRITE_EXTERNAL_STORAGE"),
                Arrays.asList(shadowOf(screen).getLastRequestedPermission().requestedPermissions));
        // No service starts while storage is still ungranted.
        assertNull(shadowOf(app).peekNextStartedService());

        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        // Granting code 1 lets the screen start the copy; deliver runs it.
        screen.onRequestPermissionsResult(1, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
                new int[] {PackageManager.PERMISSION_GRANTED});
        deliver();

        // Robolectric's MediaStore is that of Android 15: the copy is a MediaStore entry.
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        try (Cursor entry = app.getContentResolver().query(ringtone, new String[] {MediaStore.Audio.AudioColumns.IS_RINGTONE,
                MediaStore.Audio.AudioColumns.IS_ALARM, MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null)) {
            assertTrue(entry.moveToFirst());
            assertEquals(1, entry.getInt(0));
            assertEquals(0, entry.getInt(1));
            assertTrue(entry.getString(2).startsWith(Environment.DIRECTORY_RINGTONES));
        }
        try (InputStream copy = app.getContentResolver().openInputStream(ringtone);
             AssetFileDescriptor track = app.getAssets().openFd(FOLDER + "/track_1.ogg")) {
            // The copied stream holds as many bytes as the asset, so the whole track was copied.
            assertEquals(track.getLength(), copy.available());
        }
    }

    @Test
    public void storageExplanationBeforeASoundSpeaksOfAFile() {
        // With the rationale flag set, the screen explains the storage request before asking for
        // it.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
                "android.permission.WRITE_EXTERNAL_STORAGE", true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open(new Intent());

        choose(0, "Set as ringtone");
        assertEquals("The file is saved to shared storage on this device first. Allow access to storage?",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void liveStreamIsNotSetAsSound() {
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        serviceList(url(server, "/;stream.mp3"), "Radio", "stream");
        open(new Intent());

        choose(0, "Set as alarm sound");
        // A stream is refused with a toast, and the default alarm stays unset.
        assertEquals("A live stream cannot be the alarm sound", ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void remoteTrackIsDownloadedCancelledPlayedWhenDownloadedAndDeletedFromItsMenu() throws Exception {
        String tone = url(server, "/tone.ogg");
        AtomicInteger cancels = new AtomicInteger();
        // With the default category added, the filter also accepts the cancel broadcast when it
        // carries that category.
        IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.CANCELLED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                cancels.incrementAndGet();
            }
        }, filter);
        serviceList("track_1.ogg", "Low tone", "asset", tone, "Remote tone", "remote");
        open(new Intent());
        // Asset rows offer five items; the remote row adds its download and play entries.
        assertEquals(Arrays.asList("Track info", "Set as ringtone", "Set as notification sound", "Set as alarm sound", "Share"),
                labels(longPress(0)));
        assertEquals(Arrays.asList("Track info", "Set as ringtone", "Set as notification sound", "Set as alarm sound", "Share",
                "Download and play", "Download", "Play"), labels(longPress(1)));

        choose(1, "Download");
        // DOWNLOADING is reached only after the first 1000 bytes are flushed, while the server
        // still holds the rest.
        waitFor(() -> cache.getItem(tone).state == CacheItem.CacheState.DOWNLOADING);
        choose(1, "Cancel download");
        // Releasing the stalled response lets the cancelled download end on its own.
        release.countDown();
        // The downloader tells of the cancel at once and again once its download has stopped.
        waitFor(() -> cancels.get() == 2);
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(tone).state);
        assertFalse(cache.isCached(tone));

        // The latch is already at zero, so this second download receives the full body at once.
        choose(1, "Download and play");
        waitFor(() -> cache.isCached(tone));
        deliver();
        idle(100);
        assertTrue(audio.isPlaying());
        assertEquals(tone, audio.getCurrentItem().uri);
        assertEquals("Remote tone", text(R.id.track_title));
        assertEquals(TONE.length, new File(cache.getPath(tone)).length());
        // The last data source given to the player is the cached file, so playback reads the
        // download, not the URL.
        assertEquals(DataSource.toDataSource(cache.getPath(tone)), sources.get(sources.size() - 1));

        String path = cache.getPath(tone);
        // Once the track is cached and playing, its menu adds delete and playback entries.
        assertTrue(labels(longPress(1)).containsAll(Arrays.asList("Delete download", "Pause", "Stop", "Play from the start")));
        choose(1, "Delete download");
        waitFor(() -> !cache.isCached(tone));
        assertFalse(new File(path).exists());
    }

    @Test
    public void downloadedTrackWhoseFileIsGoneIsOfferedForDownloadAgain() throws Exception {
        String tone = url(server, "/tone.ogg");
        // The saved map marks the tone downloaded at a generated path, but no file is ever written
        // there.
        AudioCacheMap saved = new AudioCacheMap(null);
        saved.setPath(tone, saved.generatePath(tone));
        saved.setCached(tone, true);
        saved.setState(tone, CacheItem.CacheState.DOWNLOADED);
        // Registered under the cache file name, so the service starts from this map.
        AudioCacheService.registerCache("audio_cache.dat", saved);
        serviceList(tone, "Remote tone", "remote");
        open(new Intent());

        // The screen's sync finds the file missing and clears the cached flag.
        waitFor(() -> !cache.isCached(tone));
        assertTrue(labels(longPress(0)).containsAll(Arrays.asList("Download and play", "Download")));
    }

    @Test
    public void autoPlayTrackInTheIntentPlaysThatTrackOnce() {
        // AutoPlayTrack 2 plays the third row as soon as the screen opens.
        open(new Intent().putExtra("AutoPlayTrack", 2));
        idle(100);
        assertTrue(audio.isPlaying());
        assertEquals("Higher tone", text(R.id.track_title));

        tap(R.id.pause);
        // After a pause and a restart the track stays paused, so the extra is not acted on a
        // second time.
        controller.pause().stop();
        controller.restart().start().resume();
        deliver();
        assertTrue(audio.isPaused());
    }
}
