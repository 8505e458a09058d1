/*
 * Checks the two listener classes nested in Audio151403 against a screen built by Robolectric.
 * LoaderListener records an error message into the screen's trackInfoError only for some error
 * codes, and it shows the info dialog once tags arrive. MetadataListener sets trackInfoAvailable
 * and rebuilds the same dialog's message from album and genre.
 */
package com.mivorio.dev626263.app618122;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Audio151403 track-info callbacks, the pieces left of that screen. */
@RunWith(RobolectricTestRunner.class)
public class Audio151403Test {

    @Test
    public void onlyCodesMinus3AndMinus1RecordAFailureAndTagsFoundShowTheInfoDialog() {
        Audio151403 screen = Robolectric.buildActivity(Audio151403.class).setup().get();
        AudioItem item = new AudioItem("Tone", "A tone", "track_1.ogg", AudioItem.TrackType.ASSET);
        Audio151403.LoaderListener loaderListener = new Audio151403.LoaderListener(screen, item);
        // Code -2 leaves trackInfoError null, so this code does not count as a failure.
        loaderListener.onError("not found", -2);
        assertNull(screen.trackInfoError);
        loaderListener.onError("unreachable", -3);
        assertEquals("unreachable", screen.trackInfoError);
        loaderListener.onError("refused", -1);
        // Code 0 arrives after -1 and leaves "refused" in place, so a code that is not recorded
        // does not clear an earlier failure.
        loaderListener.onError("later", 0);
        assertEquals("refused", screen.trackInfoError);

        TrackInfo info = new TrackInfo();
        info.artist = "Sox";
        loaderListener.onTrackInfo(info);
        // Idling the main looper runs the work queued there before the latest dialog is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The message joins title, artist and description with newlines: "Tone", "Sox", "A tone".
        assertEquals("Tone\nSox\nA tone", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        // Robolectric prepares a managed dialog only when it creates it: dropped, it is made again.
        screen.removeDialog(2);
        TrackMetadata metadata = new TrackMetadata();
        metadata.album = "Tones";
        metadata.genre = "Test tone";
        new Audio151403.MetadataListener(screen, item).onMetadataLoaded(metadata);
        assertTrue(screen.trackInfoAvailable);
        // Album and the "Genre: " line now sit between title and description, and there is no
        // artist line because this metadata has none.
        assertEquals("Tone\nTones\nGenre: Test tone\nA tone",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }
}
