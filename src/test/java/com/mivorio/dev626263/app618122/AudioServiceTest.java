/*
 * Drives AudioService through Robolectric the way a client would. setUp records every local
 * broadcast of five kinds, binds to the service and hands it a two-track playlist; each test then
 * sends start commands and advances the main looper's virtual clock so the shadow MediaPlayer can
 * prepare, play and finish tracks. Assertions read both the recorded broadcasts, through states()
 * and last(), and the service's getters, so each result depends on the order of commands and idle
 * periods. tearDown destroys the service after every test.
 */
package com.mivorio.dev626263.app618122;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** AudioService bound and commanded as the audio screens do, playing two asset tones. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Prefix for every action, extra and broadcast name the tests build.
     */
    static final String P = "com.mivorio.dev626263.app618122.";

    /**
     * Captured broadcasts in arrival order; states() and last() scan it.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private Application app;
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;
    /**
     * Incremented before each startCommand, so every command carries a new start id.
     */
    private int startId;

    @Before
    public void setUp() {
        // Robolectric's MediaPlayer: every source lasts 1 s and takes 50 ms to prepare.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 50));
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // Only these five actions are captured; any other broadcast never reaches the list.
        for (String name : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + name);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        controller = Robolectric.buildService(AudioService.class).create();
        Intent bind = new Intent(P + "audio.action.START", null, app, AudioService.class);
        // The binder from onBind holds a reference whose get() yields the service instance the
        // tests call directly.
        service = (AudioService) ((LocalBinder) controller.get().onBind(bind)).serviceReference.get();
        playlist = tones("track_1.ogg", "track_2.ogg");
        service.setPlaylist(playlist);
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    @Test
    public void playPlaysTheTrackPauseHoldsAndPlayResumes() {
        // With index -1 the assertions below expect the first track, index 0, to be chosen.
        command(service.getPlayAction(), -1);
        // command() idles for 0 ms and preparing takes 50 ms of looper time, so only "Preparing"
        // has been broadcast so far.
        assertEquals(Arrays.asList("Preparing"), states());
        assertEquals("Low tone", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
        assertEquals(0, last("TRACK_CHANGED").getIntExtra(P + "extra.TRACK_INDEX", -1));
        // 300 ms covers the 50 ms prepare and leaves about 250 ms of playback, which is why the
        // paused position below is at least 200.
        idle(300);
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(AudioService.PlayerState.Playing, playlist.playerState);
        assertEquals("Low tone", service.getNowPlayingText());
        assertEquals(1000, service.getDuration());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertFalse(shadowOf(service).isForegroundStopped());

        command(service.getPauseAction(), 0);
        int paused = service.getCurrentPosition();
        assertTrue(paused >= 200);
        idle(300);
        // While paused, 300 ms more of looper time leaves the position unchanged.
        assertEquals(paused, service.getCurrentPosition());
        assertTrue(service.isPaused());

        // Play is sent again with the current index, which resumes rather than restarting, so the
        // position keeps growing past the paused value.
        command(service.getPlayAction(), playlist.getCurrentIndex());
        idle(100);
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing"), states());
        assertTrue(service.getCurrentPosition() > paused);
    }

    @Test
    public void nextPlaysTheSecondTrackAndTheListEndFollowsRepeat() {
        command(service.getPlayAction(), 0);
        idle(100);
        command(service.getNextAction(), 0);
        idle(100);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("High tone", service.getNowPlayingText());
        assertTrue(service.isPlaying());

        // With ALL_TRACKS, the 1100 ms idle outlasts the 1000 ms second track, so playback wraps
        // to index 0.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        idle(1100);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        // With repeat OFF, track 0 ends after 1000 ms and moves to index 1; when that last track
        // ends 1000 ms later there is no next track, so playback stops and the index stays at 1.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        idle(1000);
        assertEquals(1, playlist.getCurrentIndex());
        idle(1000);
        assertEquals("Stopped", states().get(states().size() - 1));
        assertTrue(service.isStopped());
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void seekMovesThePositionAndStopStops() {
        command(service.getPlayAction(), 1);
        idle(100);
        service.seekTo(600);
        idle(10);
        // The seek is reported in a POSITION_CHANGED broadcast carrying the requested 600.
        assertEquals(600, last("POSITION_CHANGED").getIntExtra(P + "extra.SEEK_POSITION", -1));
        assertTrue(service.getCurrentPosition() >= 600);

        command(service.getStopAction(), 0);
        assertTrue(service.isStopped());
        assertFalse(service.isPrepared());
        // A stopped service reports -1 as its position.
        assertEquals(-1, service.getCurrentPosition());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals("Stopped", states().get(states().size() - 1));
    }

    @Test
    public void aTrackThatCannotBeOpenedGivesAnError() {
        // missing.ogg is not an asset; the one-file playlist gives it the title "Low tone", which
        // the error message quotes.
        service.setPlaylist(tones("missing.ogg"));
        command(service.getPlayAction(), 0);
        assertEquals("Unable to play Low tone", last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertTrue(service.isStopped());
    }

    @Test
    public void playForAnotherListLoadsItThroughItsManagerFirst() throws Exception {
        // The playlist is written to a file so the manager service can load it back.
        new Playlist.PlaylistFile(playlist).write(app, "Audio151445_playlist.json");
        // With no playlist set, the service has to fire the load intent before it can play.
        service.setPlaylist(null);
        Intent play = new Intent(P + "audio.action.PLAY", null, app, AudioService.class);
        play.putExtra(P + "extra.TRACK_INDEX", 1);
        play.putExtra(P + "extra.PLAYLIST_ID", playlist.id);
        play.putExtra(P + "extra.TITLE", "High tone");
        // The manager's load intent is wrapped in a PendingIntent for the service to send.
        play.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
                Audio151445_PlaylistManager.createLoadIntent(app, "Audio151445_playlist.json"), 0));
        controller.withIntent(play).startCommand(0, ++startId);
        // The TITLE extra is shown at once, before the playlist has loaded.
        assertEquals("High tone", service.getNowPlayingText());

        // Robolectric only records the started manager service, so the test builds it and runs its
        // command itself.
        Intent load = shadowOf(app).getNextStartedService();
        assertEquals(Audio151445_PlaylistManager.getPrefix() + "action.LOAD", load.getAction());
        Robolectric.buildService(Audio151445_PlaylistManager.class, load).create().startCommand(0, 1);
        // Real sleeps give work done off the main looper time to finish, while idling runs what it
        // posts back; after 1000 rounds the assertion below fails.
        for (int i = 0; i < 1000 && !service.isPlaying(); i++) {
            Thread.sleep(5);
            idle(10);
        }
        assertTrue(service.isPlaying());
        assertTrue(playlist.isEqualTo(service.getPlaylist()));
        assertEquals(1, service.getPlaylist().getCurrentIndex());
    }

    /**
     * The n-th file gets the n-th title for both title arrays, so a one-file playlist is always
     * "Low tone".
     */
    static Playlist tones(String... files) {
        String[] titles = {"Low tone", "High tone"};
        String[] types = {"asset", "asset"};
        return new Playlist.PlaylistBuilder("Audio151445/playlist_618122_626263_151445", "Tones")
                .addTracks(files, titles, titles, types).build();
    }

    /**
     * Sends an action with a track index as a start command, then runs whatever is already due on
     * the main looper without moving the clock.
     */
    private void command(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
        controller.withIntent(intent).startCommand(0, ++startId);
        idle(0);
    }

    /**
     * Moves the main looper's virtual clock forward, running each task that falls due; the shadow
     * MediaPlayer's prepare and playback follow this clock.
     */
    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * The STATE extra of each STATE_CHANGED broadcast, oldest first.
     */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith("STATE_CHANGED")) {
                states.add(intent.getStringExtra(P + "extra.STATE"));
            }
        }
        return states;
    }

    /**
     * The most recent broadcast of the named kind; the test fails if there is none.
     */
    private Intent last(String name) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(P + "broadcast." + name)) {
                found = intent;
            }
        }
        assertNotNull("No " + name + " broadcast", found);
        return found;
    }
}
