/*
 * Exercises Playlist and its nested builder and file classes through Robolectric, with a local
 * HTTP server standing in for a remote .m3u host. The server field and the static track arrays in
 * PlaylistManagerTest are shared with tearDown, which clears the arrays and stops any server still
 * set, so each test starts empty. The navigation and equality tests build lists directly from file
 * names via list(), without resources or network.
 */
package com.mivorio.dev626263.app618122;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Expanding a list's .m3u entry, walking a list with shuffle and repeat, and playlist file errors. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Holds the server only while a test still needs it; set back to null once a test stops it
     * itself, so tearDown skips it.
     */
    private HttpServer server;

    @After
    public void tearDown() {
        // setTracks fills static arrays that outlive a test, so they are emptied here before the
        // next one reads them.
        PlaylistManagerTest.ARRAYS.clear();
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void anExpandableListExpandsIntoTheTracksOfItsPlaylistFile() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/lists/radio.m3u", exchange -> {
            // Two entries: a duration of -1 with an absolute URL, which the test expects as a live
            // stream, and a 95-second relative name, which it expects to resolve against the
            // .m3u's directory, giving /lists/talk.mp3 on the same port.
            byte[] body = ("#EXTM3U\n#EXTINF:-1,Radio one\nhttp://127.0.0.1:9/live\n\n"
                    + "#EXTINF:95,A talk\ntalk.mp3\n").getBytes("UTF-8");
            // The declared length is the exact byte count of the body written next.
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            exchange.close();
        });
        server.start();
        String m3u = "http://127.0.0.1:" + server.getAddress().getPort() + "/lists/radio.m3u";
        PlaylistManagerTest.setTracks(new String[] {"track_1.ogg", m3u}, new String[] {"asset", "playlist"});
        // Swaps in resources carrying the arrays from setTracks, so isExpandable and addTracks
        // read those tracks rather than the app's own.
        Context screen = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public Resources getResources() {
                return PlaylistManagerTest.withTrackArrays(super.getResources());
            }
        };
        assertTrue(Playlist.isExpandable(screen, PlaylistManagerTest.TYPES, PlaylistManagerTest.FILES));

        Playlist playlist = new Playlist.PlaylistBuilder("Audio151458/playlist_618122_626263_151458", "Radio")
                .addTracks(screen, PlaylistManagerTest.FILES, PlaylistManagerTest.TITLES,
                        PlaylistManagerTest.DESCRIPTIONS, PlaylistManagerTest.TYPES).build();
        // The asset entry stays first and the .m3u entry is replaced in place by its two tracks,
        // giving three items in order.
        assertEquals(Arrays.asList("track_1.ogg", "http://127.0.0.1:9/live",
                "http://127.0.0.1:" + server.getAddress().getPort() + "/lists/talk.mp3"), PlaylistManagerTest.uris(playlist));
        assertTrue(playlist.getItem(0).isAsset());
        assertEquals("Radio one", playlist.getItem(1).title);
        assertTrue(playlist.getItem(1).type.isLiveStream());
        assertEquals("A talk", playlist.getItem(2).title);
        assertTrue(playlist.getItem(2).isCacheable());
        assertEquals("Audio151458/playlist_618122_626263_151458", playlist.folder);

        PlaylistManagerTest.setTracks(new String[] {"track_1.ogg"}, new String[] {"asset"});
        // With no playlist-typed entry left, the list is not expandable.
        assertFalse(Playlist.isExpandable(screen, PlaylistManagerTest.TYPES, PlaylistManagerTest.FILES));
        // Stopping the server first makes the .m3u unreadable, and build then returns null instead
        // of a partial list.
        server.stop(0);
        assertNull("An unreadable .m3u fails the expansion",
                new Playlist.PlaylistBuilder("x", "Radio").addTracks(new String[] {m3u}, new String[] {""},
                        new String[] {""}, new String[] {"playlist"}).build());
        server = null;
    }

    @Test
    public void advanceFollowsRepeatAndShuffleVisitsEveryTrackOnce() {
        Playlist playlist = list("a", "b", "c");
        // The first manual advance on a fresh list lands on index 0, and previous from 0 wraps to
        // the last index, 2.
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
        assertFalse("The list ends with repeat OFF", playlist.advance(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());
        // ONE_TRACK keeps index 2 on an automatic advance, but a manual advance still moves on and
        // wraps from 2 to 0.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.advance(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());

        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        Set<Integer> visited = new HashSet<>();
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Each pass checks that previous undoes an advance under shuffle, then advances for real;
        // three distinct indices from three tracks means each track came up once.
        for (int i = 0; i < 3; i++) {
            visited.add(playlist.getCurrentIndex());
            int before = playlist.getCurrentIndex();
            playlist.advance(Playlist.AdvanceReason.AUTOMATIC);
            playlist.previous();
            assertEquals(before, playlist.getCurrentIndex());
            playlist.advance(Playlist.AdvanceReason.AUTOMATIC);
        }
        assertEquals(3, visited.size());
    }

    @Test
    public void isSameAsIsTheSameListAndIsEqualToAlsoTheSameTracks() {
        Playlist first = list("a", "b");
        Playlist reloaded = list("a", "b");
        Playlist expanded = list("a", "b", "c");
        // Same folder and name make the lists the same even with a different track count;
        // isEqualTo also compares the tracks.
        assertTrue(first.isSameAs(expanded));
        assertFalse(first.isEqualTo(expanded));
        assertTrue(first.isEqualTo(reloaded));
        assertFalse(first.isSameAs(null));
        assertFalse(first.isEqualTo(null));
        // Finds the item at the same index in a separately built list; an empty item matches
        // nothing and gives -1.
        assertEquals(1, expanded.indexOfItem(first.getItem(1)));
        assertEquals(-1, first.indexOfItem(AudioItem.empty()));
    }

    @Test
    public void playlistFileReportsAMissingOrBrokenFileAndStopsWhenCancelled() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        try {
            new Playlist.PlaylistFile().read(context, "none.json");
            fail();
        }
        catch (FileNotFoundException expected) {
            // The managers' NOT_FOUND.
        }
        // A lone bracket is unfinished JSON, so reading fails and the reader is marked as failed.
        try (OutputStream out = context.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
            out.write("[".getBytes("UTF-8"));
        }
        Playlist.PlaylistFile broken = new Playlist.PlaylistFile();
        try {
            broken.read(context, "broken.json");
            fail();
        }
        catch (IOException expected) {
            assertTrue(broken.hasFailed());
        }

        Playlist.PlaylistFile writer = new Playlist.PlaylistFile(list("a"));
        // Cancelling before writing makes write throw and leaves no file behind.
        writer.action = Playlist.PlaylistFile.PlaylistFileAction.CANCEL;
        try {
            writer.write(context, "cancelled.json");
            fail();
        }
        catch (IOException expected) {
            assertFalse(context.getFileStreamPath("cancelled.json").exists());
        }
        new Playlist.PlaylistFile(list("a")).write(context, "saved.json");
        Playlist.PlaylistFile reader = new Playlist.PlaylistFile();
        // A cancelled read does not throw; it marks the reader cancelled, and createPlaylist then
        // yields null.
        reader.action = Playlist.PlaylistFile.PlaylistFileAction.CANCEL;
        reader.read(context, "saved.json");
        assertTrue(reader.isCancelled());
        assertNull(reader.createPlaylist(context));
    }

    /**
     * Each name serves as file, title and description, all of type remote in folder "list", so two
     * calls with the same names build equal lists.
     */
    private static Playlist list(String... files) {
        String[] types = new String[files.length];
        Arrays.fill(types, "remote");
        return new Playlist.PlaylistBuilder("list", "List").addTracks(files, files, files, types).build();
    }
}
