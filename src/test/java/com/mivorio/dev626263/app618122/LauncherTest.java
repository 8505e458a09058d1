/*
 * Robolectric tests of the launcher activity, built fresh in each test with setup(). One test
 * checks the action bar title, then taps the last list row, "Email Us", and checks the mail intent
 * it starts: its action, address, subject and body. The other turns on strict activity checks so
 * that no mail app resolves; it then expects a toast, no started activity and a launcher that
 * keeps running.
 */
package com.mivorio.dev626263.app618122;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void launcherShowsTitleAndEmailEntrySendsMail() {
        Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
        assertEquals("The Power Of Istighfar", launcher.getSupportActionBar().getTitle());
        ListView list = (ListView) launcher.findViewById(R.id.list);
        // The email row is found as the last row, so the same index still works if rows are added
        // above it.
        int email = list.getCount() - 1;
        assertEquals("Email Us", list.getItemAtPosition(email));

        // No row view is passed; the position and the id are both the index of the last row.
        list.performItemClick(null, email, email);

        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, intent.getAction());
        assertEquals("mailto:contact@example.com", intent.getDataString());
        assertEquals("A message about The Power Of Istighfar", intent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Write your message here.", intent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void emailEntryWithNoEmailAppToastsAndStaysOnTheLauncher() {
        Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
        // With checkActivities(true), starting an activity that nothing resolves throws, and no
        // mail handler is registered here, so the launcher takes its failure path.
        shadowOf(launcher.getApplication()).checkActivities(true);
        ListView list = (ListView) launcher.findViewById(R.id.list);
        int email = list.getCount() - 1;

        list.performItemClick(null, email, email);

        assertNull(shadowOf(launcher).getNextStartedActivity());
        assertEquals("No email app is set up.", ShadowToast.getTextOfLatestToast());
        assertFalse(launcher.isFinishing());
    }
}
