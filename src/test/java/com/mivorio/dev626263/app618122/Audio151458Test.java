/*
 * Drives the Audio151458 screen under Robolectric through AudioScreenHarness, with a working and a
 * dead loopback HTTP server for statistics and track requests. savedList writes a playlist file
 * before the screen opens, as an earlier start would have left it. The tests cover how the list is
 * expanded and saved, refresh, track info for streams and tagged assets, player controls and kept
 * modes, setting a notification sound, re-downloading a remote track whose file is missing, and
 * auto-play.
 */
package com.mivorio.dev626263.app618122;

import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The audio screen Audio151458 opened from the launcher: its expandable list, the two slips it
 * had, and the jobs it shares with Audio151445 driven through its own code.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio151458Test extends AudioScreenHarness<Audio151458> {

    /**
     * Asset folder of this screen's tracks, also handed to the harness.
     */
    private static final String FOLDER = "Audio151458/playlist_618122_626263_151458";
    /**
     * File name in the app's files directory where the expanded list is saved and read back.
     */
    private static final String SAVED = "Audio151458_playlist.json";

    /**
     * Counts statistics requests that reach deadServer; one is expected after two info requests.
     */
    private final AtomicInteger badStatistics = new AtomicInteger();
    private HttpServer server;
    private HttpServer deadServer;

    public Audio151458Test() {
        super(Audio151458.class, "Audio 2", FOLDER);
    }

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Neither server gets its own executor, because every handler answers at once.
        server.createContext("/7.html", exchange -> answer(exchange, 200, "<body>3,1,5,100,2,128,Song A</body>".getBytes("UTF-8")));
        // A 30-byte body is all the remote-track test needs to produce a cached file.
        server.createContext("/tone.ogg", exchange -> answer(exchange, 200, "OggS tone of 30 bytes.........".getBytes("UTF-8")));
        server.start();
        deadServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        deadServer.createContext("/7.html", exchange -> {
            badStatistics.incrementAndGet();
            answer(exchange, 404, new byte[0]);
        });
        deadServer.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
        deadServer.stop(0);
    }

    /** Leaves a saved list of (file, title, type) tracks, as an earlier start would have. */
    private void savedList(String... tracks) throws Exception {
        // Writing under SAVED makes the next start load this list instead of expanding the
        // playlist entry.
        new Playlist.PlaylistFile(playlist(tracks)).write(app, SAVED);
    }

    private List<String> rowTitles() {
        RecyclerView list = (RecyclerView) view(R.id.recycler);
        List<String> titles = new ArrayList<>();
        // Reads only attached child views, so titles follow the rows currently laid out.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    private void tapRow(int index) {
        // The click starts playback through the service; deliver and 100 ms of clock let it begin.
        row(index).performClick();
        deliver();
        idle(100);
    }

    private MenuItem refreshItem() {
        // No invalidate here: the refresh item is read as the last menu build left it.
        return ((Toolbar) view(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    private List<String> longPress(int index) {
        return labels(contextMenu(index));
    }

    /** Asks for a track's info and returns the dialog; Robolectric prepares a managed dialog only once, so it is dropped first. */
    private Dialog trackInfo(int index) throws InterruptedException {
        screen.removeDialog(2);
        screen.showingTrackInfo = false;
        choose(index, "Track info");
        waitFor(() -> screen.showingTrackInfo);
        return infoDialog();
    }

    @Test
    public void firstStartExpandsShowsAndSavesTheListNextStartLoadsItAndRefreshExpandsItAgain() {
        List<String> tones = Arrays.asList("Tone at 330 Hz", "Tone at 550 Hz", "Tone at 770 Hz");
        open(new Intent());
        // The first action recorded on opening is the manager's LOAD.
        assertTrue(step());
        assertEquals(P + "Audio151458.PlaylistManager.action.LOAD", actions.get(0));
        // Nothing saved yet: the manager expands the .m3u entry while the refresh item spins.
        assertTrue(refreshItem().isActionViewExpanded());
        deliver();
        assertTrue(actions.contains(P + "Audio151458.PlaylistManager.action.EXPAND"));
        // Once the expansion is delivered, the refresh spinner collapses and the three tones are
        // listed.
        assertFalse(refreshItem().isActionViewExpanded());
        assertEquals(tones, rowTitles());
        assertEquals("A one-second tone from the playlist file",
                ((TextView) ((RecyclerView) view(R.id.recycler)).getChildAt(0).findViewById(R.id.row_description)).getText().toString());
        assertTrue(new File(app.getFilesDir(), SAVED).exists());
        // The expanded list is written to SAVED and its status is marked SAVED.
        assertEquals(PlaylistStatus.SAVED, Audio151458_PlaylistManager.readStatus(screen));

        controller.pause().stop().destroy();
        actions.clear();
        open(new Intent());
        deliver();
        // The second start finds the saved list, so no EXPAND is sent, yet the same titles appear.
        assertFalse(actions.contains(P + "Audio151458.PlaylistManager.action.EXPAND"));
        assertEquals(tones, rowTitles());

        actions.clear();
        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        assertTrue(refreshItem().isActionViewExpanded());
        deliver();
        // Refresh sends exactly one EXPAND and nothing else.
        assertEquals(Arrays.asList(P + "Audio151458.PlaylistManager.action.EXPAND"), actions);
        assertFalse(refreshItem().isActionViewExpanded());
        assertEquals(tones, rowTitles());
    }

    @Test
    public void liveStreamInfoShowsStatisticsAndAFailedStreamIsNotAskedAgain() throws Exception {
        savedList(url(server, "/;stream.mp3"), "Radio", "stream", url(deadServer, "/;stream.mp3"), "Dead radio", "stream");
        open(new Intent());
        deliver();

        Dialog dialog = trackInfo(0);
        String nl = System.getProperty("line.separator");
        // Only "Song A" follows the blank line, since this server's page has no text after it.
        assertEquals("Radio" + nl + nl + "Song A", text(dialog, R.id.title_text));
        assertEquals("Online" + nl + "Listeners: 3 (2 unique)" + nl + "Peak listeners: 5" + nl
                + "Maximum listeners: 100" + nl + "Bitrate: 128", text(dialog, R.id.shoutcast_text));
        for (int i = 0; i < 2; i++) {
            dialog = trackInfo(1);
            assertEquals("Dead radio", text(dialog, R.id.title_text));
            assertNull(text(dialog, R.id.shoutcast_text));
        }
        assertEquals(1, badStatistics.get());
    }

    @Test
    public void assetTrackInfoShowsItsTagsAndTheFileTagLinesOnce() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        String first;
        try (AssetFileDescriptor one = app.getAssets().openFd(FOLDER + "/track_1.ogg")) {
            first = "asset@" + one.getStartOffset();
        }
        ShadowMediaMetadataRetriever.addMetadata(first, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sox");
        ShadowMediaMetadataRetriever.addMetadata(first, MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER, "1");
        ShadowMediaMetadataRetriever.addMetadata(first, MediaMetadataRetriever.METADATA_KEY_GENRE, "Test tone");
        ShadowMediaMetadataRetriever.addMetadata(first, MediaMetadataRetriever.METADATA_KEY_SAMPLERATE, "22050");
        open(new Intent());
        deliver();

        String nl = System.getProperty("line.separator");
        // The description is the file's own text, then "Genre: Test tone", then the sample rate
        // with " Hz" appended; the title gets " - 1" from the track number tag.
        String description = "A one-second tone from the playlist file" + nl + "Genre: Test tone" + nl + "Sampling rate: 22050 Hz";
        // Showing the info twice checks that the tag lines are not appended a second time.
        for (int i = 0; i < 2; i++) {
            Dialog dialog = trackInfo(0);
            assertEquals("Tone at 330 Hz - 1", text(dialog, R.id.title_text));
            assertEquals("Sox", text(dialog, R.id.artist_text));
            assertEquals(description, text(dialog, R.id.description_text));
        }
    }

    @Test
    public void playerControlsShuffleRepeatAndShareWorkOnThisScreen() {
        open(new Intent());
        deliver();
        assertEquals("No track", text(R.id.track_title));
        tapRow(1);
        assertTrue(audio.isPlaying());
        assertEquals("Tone at 550 Hz", text(R.id.track_title));
        assertEquals("0:05", text(R.id.time_total));
        // The expanded list keeps its screen: the player's notification leads back to it.
        assertEquals(Audio151458.class.getName(), shadowOf(shadowOf(audio).getLastForegroundNotification().contentIntent)
                .getSavedIntent().getComponent().getClassName());
        tap(R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        tap(R.id.play);
        assertTrue(audio.isPlaying());
        tap(R.id.next);
        idle(100);
        assertEquals("Tone at 770 Hz", text(R.id.track_title));
        tap(R.id.prev);
        idle(100);
        assertEquals("Tone at 550 Hz", text(R.id.track_title));
        SeekBar seekBar = (SeekBar) view(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        idle();
        assertEquals("0:03", text(R.id.time_current));
        assertEquals(3000, audio.getCurrentPosition());

        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Tone at 550 Hz", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        choose(0, "Share");
        assertEquals("Listening to Tone at 330 Hz", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        assertTrue(shadowOf(screen).clickMenuItem(R.id.stop));
        deliver();
        assertTrue(audio.isStopped());

        ImageView shuffle = (ImageView) view(R.id.indicator_shuffle);
        ImageView play = (ImageView) view(R.id.play);
        tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(play.getColorFilter(), shuffle.getColorFilter());
        tap(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((ImageView) view(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());

        // The next start shows the modes chosen.
        controller.pause().stop().destroy();
        open(new Intent());
        deliver();
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((ImageView) view(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        assertEquals(((ImageView) view(R.id.play)).getColorFilter(), ((ImageView) view(R.id.indicator_shuffle)).getColorFilter());
    }

    @Test
    public void setAsNotificationSoundMakesTheTrackTheDefault() {
        AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // Settings and storage are already allowed, so setting the sound asks nothing.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open(new Intent());
        deliver();

        choose(2, "Set as notification sound");
        // Only the notification default is set; the ringtone default stays null.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void remoteTrackWhoseFileIsGoneIsDownloadedAndPlayedThenDeletedFromItsMenu() throws Exception {
        // The cache holds the track as downloaded, but its file is gone: the screen's cache sync
        // offers it for download again.
        String tone = url(server, "/tone.ogg");
        // Unlike the Audio151445 case, no DOWNLOADED state is set; the cached flag and path alone
        // must still be synced away.
        AudioCacheMap saved = new AudioCacheMap(null);
        saved.setPath(tone, saved.generatePath(tone));
        saved.setCached(tone, true);
        AudioCacheService.registerCache("audio_cache.dat", saved);
        savedList("track_1.ogg", "Tone at 330 Hz", "asset", tone, "Remote tone", "remote");
        open(new Intent());
        deliver();
        waitFor(() -> !cache.isCached(tone));
        // An asset row never offers Download.
        assertFalse(longPress(0).contains("Download"));
        assertTrue(longPress(1).containsAll(Arrays.asList("Download and play", "Download")));

        choose(1, "Download and play");
        waitFor(() -> cache.isCached(tone));
        deliver();
        idle(100);
        assertTrue(audio.isPlaying());
        assertEquals("Remote tone", text(R.id.track_title));

        String path = cache.getPath(tone);
        assertTrue(longPress(1).contains("Delete download"));
        choose(1, "Delete download");
        waitFor(() -> !cache.isCached(tone));
        assertFalse(new File(path).exists());
    }

    @Test
    public void autoPlayTrackInTheIntentPlaysThatTrack() {
        // AutoPlayTrack 2 picks the third row, "Tone at 770 Hz".
        open(new Intent().putExtra("AutoPlayTrack", 2));
        deliver();
        idle(100);
        assertTrue(audio.isPlaying());
        assertEquals("Tone at 770 Hz", text(R.id.track_title));
    }
}
