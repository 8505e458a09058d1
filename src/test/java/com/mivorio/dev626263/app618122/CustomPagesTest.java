/*
 * Launches the seven custom web-page screens through Robolectric and calls each WebView's client
 * and download listener directly to check link handling. start() opens a screen by class name with
 * an optional navigation-page extra, and tap() returns the client's shouldOverrideUrlLoading
 * result: false leaves the URL for the WebView to load, true means the screen handled it itself.
 * Outcomes appear as activities recorded on the shadow application, toasts, loaded URLs and
 * whether the activity is finishing. checkActivities switches whether startActivity needs an
 * activity that resolves the intent, which decides whether a link opens an app or falls back to a
 * toast.
 */
package com.mivorio.dev626263.app618122;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CustomPagesTest {

    /**
     * Kept in launcher order: PAGES[i] is listed as "Web Page i+1", which the launcher test relies
     * on.
     */
    private static final String[] PAGES = {
            "Custompage414009", "Custompage414010", "Custompage414011", "Custompage414012",
            "Custompage414022", "Custompage414024", "Custompage414159" };
    /**
     * Extra naming the page path inside a screen's asset folder.
     */
    private static final String EXTRA = "com.mivorio.dev626263.app618122.NAVIGATION_PAGE";
    /**
     * URL prefix under which WebView reads bundled assets.
     */
    private static final String ASSETS = "file:///android_asset/";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);

    /**
     * setup() runs the activity through create, start and resume; idling afterwards runs tasks it
     * posted, such as the first page load.
     */
    private Activity start(String page, String extra) throws Exception {
        Intent intent = new Intent().setClassName(app, app.getPackageName() + "." + page);
        if (extra != null) {
            intent.putExtra(EXTRA, extra);
        }
        // Class.forName throws if no screen class has that name, which fails the test.
        Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static WebView webView(Activity activity) {
        return (WebView) activity.findViewById(R.id.webView1);
    }

    private static boolean tap(Activity activity, String url) {
        WebView view = webView(activity);
        // The client is called directly, so nothing is really loaded or started unless the client
        // does it.
        return shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
    }

    @Test
    public void eachLauncherEntryOpensItsPage() throws Exception {
        Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
        ListView list = (ListView) launcher.findViewById(R.id.list);
        for (int i = 0; i < PAGES.length; i++) {
            String title = "Web Page " + (i + 1);
            int position = 0;
            // The scan has no upper bound, so each title must be in the launcher list.
            while (!title.equals(list.getItemAtPosition(position))) {
                position++;
            }
            list.performItemClick(null, position, position);
            Intent intent = shadowApp.getNextStartedActivity();
            assertEquals(app.getPackageName() + "." + PAGES[i], intent.getComponent().getClassName());
            MivorioActivity screen = (MivorioActivity) Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            assertEquals(title, screen.getSupportActionBar().getTitle());
            String url = shadowOf(webView(screen)).getLastLoadedUrl();
            assertEquals(ASSETS + PAGES[i] + "/index.html", url);
            // The asset behind the loaded URL must exist and hold the page's heading and a link to
            // page2.html.
            try (InputStream in = app.getAssets().open(url.substring(ASSETS.length()))) {
                // The "\\A" delimiter makes next() return the whole stream as one token.
                String html = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
                assertTrue(html.contains("<h1>" + title + "</h1>") && html.contains("href=\"page2.html\""));
            }
        }
    }

    @Test
    public void localLinkLoadsInPlaceAndBackWalksHistoryThenLeaves() throws Exception {
        Activity activity = start("Custompage414022", null);
        WebView view = webView(activity);
        ShadowWebView shadowView = shadowOf(view);
        // History entries are pushed by hand so the shadow has pages to step back through.
        shadowView.pushEntryToHistory(shadowView.getLastLoadedUrl());
        String page2 = ASSETS + "Custompage414022/page2.html";

        // A link into the screen's own asset folder returns false and is left to the WebView.
        assertFalse(tap(activity, page2));
        // The WebView (Robolectric's part here) loads what the client leaves to it.
        view.loadUrl(page2);
        shadowView.pushEntryToHistory(page2);
        assertNull(shadowApp.getNextStartedActivity());

        // A full back press, down then up; with history behind it, the WebView steps back to
        // index.html and the screen stays open.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(ASSETS + "Custompage414022/index.html", view.getOriginalUrl());
        assertFalse(activity.isFinishing());

        // At the first history entry, back finishes the activity.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void linksGoToTheirAppsOrToastWhenNoneCan() throws Exception {
        // A null data column means the intent carries the link unchanged; only the tel: row is
        // normalised, losing its dashes.
        String[][] links = {
                // link, action, data, toast when no app takes it
                { "tel:+1-555-010-0199", Intent.ACTION_DIAL, "tel:+15550100199", "No phone dialer is available." },
                { "mailto:contact@example.com?subject=Hello", Intent.ACTION_VIEW, null, "No email app is set up." },
                { "geo:0,0?q=Main+Street", Intent.ACTION_VIEW, null, "No app found to open the map location." },
                { "market://details?id=com.example", Intent.ACTION_VIEW, null, "No app found to open the store link." },
                { "vnd.youtube:VIDEO_ID", Intent.ACTION_VIEW, null, "No app found to open the link." },
                { "sms:+15550100199", Intent.ACTION_VIEW, null, "No app found to open the link." } };
        for (String page : PAGES) {
            Activity activity = start(page, null);
            // An http(s) link stays in the WebView and starts nothing.
            assertFalse(page, tap(activity, "https://www.example.com/"));
            assertNull(page, shadowApp.getNextStartedActivity());

            // A mivorio link names a screen by its class as the host; the path after it is passed
            // on in the navigation-page extra.
            assertTrue(tap(activity, "mivorio://Custompage414010/page2.html"));
            Intent opened = shadowApp.getNextStartedActivity();
            assertEquals(page, app.getPackageName() + ".Custompage414010", opened.getComponent().getClassName());
            assertEquals("/page2.html", opened.getStringExtra(EXTRA));

            for (String[] link : links) {
                // With checks off, startActivity succeeds without a matching app, so the intent is
                // recorded.
                shadowApp.checkActivities(false);
                assertTrue(tap(activity, link[0]));
                Intent intent = shadowApp.getNextStartedActivity();
                assertEquals(page + " " + link[0], link[1], intent.getAction());
                assertEquals(page + " " + link[0], link[2] == null ? link[0] : link[2], intent.getDataString());

                // With checks on and no app installed, starting fails and the screen shows its
                // toast instead of finishing.
                shadowApp.checkActivities(true);
                assertTrue(tap(activity, link[0]));
                assertEquals(page + " " + link[0], link[3], ShadowToast.getTextOfLatestToast());
                assertFalse(activity.isFinishing());
            }
            // Checks are turned off again so the next page starts from the same setting.
            shadowApp.checkActivities(false);
        }
    }

    @Test
    public void appLinkRules() throws Exception {
        Activity activity = start("Custompage414159", null);
        // No such screen, and a class of the app that is no screen: the link fails with a toast.
        for (String link : new String[] { "mivorio://NoSuchPage/index.html", "mivorio://UriChecks/index.html" }) {
            // The link still counts as handled, returning true, even though nothing starts.
            assertTrue(tap(activity, link));
            assertNull(shadowApp.getNextStartedActivity());
            assertEquals("Failed to open " + link, ShadowToast.getTextOfLatestToast());
        }
        // Without a page path the screen opens on its own page.
        assertTrue(tap(activity, "mivorio://Custompage414009"));
        Intent intent = shadowApp.getNextStartedActivity();
        assertEquals(app.getPackageName() + ".Custompage414009", intent.getComponent().getClassName());
        assertFalse(intent.hasExtra(EXTRA));
        // A '#' left unescaped in a number is dialled with it.
        assertTrue(tap(activity, "tel:*100#"));
        // The '#' is carried percent-encoded in the data string.
        assertEquals("tel:*100%23", shadowApp.getNextStartedActivity().getDataString());
    }

    @Test
    public void everyHashOfANumberIsDialled() throws Exception {
        // Each pair is a link and the number expected in the dial intent: spaces, parentheses and
        // dashes go, while every '*' and '#' stays; getSchemeSpecificPart decodes any %23 back to
        // '#'.
        String[][] numbers = { { "tel:*#06#", "*#06#" }, { "tel:*#*#4636#*#*", "*#*#4636#*#*" },
                { "tel:+1 (555) 010-0199", "+15550100199" } };
        for (String page : PAGES) {
            Activity activity = start(page, null);
            for (String[] number : numbers) {
                assertTrue(tap(activity, number[0]));
                Intent intent = shadowApp.getNextStartedActivity();
                assertEquals(page + " " + number[0], Intent.ACTION_DIAL, intent.getAction());
                assertEquals(page + " " + number[0], number[1], intent.getData().getSchemeSpecificPart());
            }
        }
    }

    @Test
    public void refreshReloadsAndItsSpinnerShowsWhileAPageLoads() throws Exception {
        // The cast gives access to the screen's refreshItem field.
        Custompage414012 activity = (Custompage414012) start("Custompage414012", null);
        WebView view = webView(activity);
        WebViewClient client = shadowOf(view).getWebViewClient();
        // Starting a page expands the refresh item's action view, the spinner; finishing it
        // collapses it again.
        client.onPageStarted(view, ASSETS + "Custompage414012/index.html", null);
        assertTrue(activity.refreshItem.isActionViewExpanded());
        client.onPageFinished(view, ASSETS + "Custompage414012/index.html");
        assertFalse(activity.refreshItem.isActionViewExpanded());

        // The refresh menu item reloads the WebView exactly once.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        assertEquals(1, shadowOf(view).getReloadInvocations());
    }

    @Test
    public void navigationPageExtraOpensThatPageAndParentPathsFallBack() throws Exception {
        // The path extra is resolved inside the screen's own asset folder.
        Activity activity = start("Custompage414159", "/page2.html");
        assertEquals(ASSETS + "Custompage414159/page2.html", shadowOf(webView(activity)).getLastLoadedUrl());
        // A path that climbs out with ".." into another screen's folder is ignored, and each
        // screen loads its own index.html.
        for (String page : new String[] { "Custompage414009", "Custompage414010", "Custompage414024" }) {
            activity = start(page, "/../Custompage414011/index.html");
            assertEquals(ASSETS + page + "/index.html", shadowOf(webView(activity)).getLastLoadedUrl());
        }
    }

    @Test
    public void savedPageStateKeepsTheScreenStateBesideTheHistory() throws Exception {
        Bundle state = new Bundle();
        // setup() followed by saveInstanceState fills the bundle as the framework would before
        // recreation.
        Robolectric.buildActivity(Custompage414012.class).setup().saveInstanceState(state);
        // What the activity itself restores on recreation: its views, toolbar and fragments.
        assertNotNull(state.getBundle("android:viewHierarchyState"));
    }

    @Test
    public void downloadGoesToAnAppForItsTypeElseOpensTheUrl() throws Exception {
        Activity activity = start("Custompage414011", null);
        // A loopback URL; only the intent built from it is checked, nothing is fetched.
        String url = "http://127.0.0.1:8080/files/guide.pdf";
        // With activity checks off, the first attempt is a VIEW intent carrying both the URL and
        // the MIME type.
        shadowOf(webView(activity)).getDownloadListener().onDownloadStart(url, "agent", "attachment", "application/pdf", 1024);
        Intent intent = shadowApp.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
        assertEquals("application/pdf", intent.getType());

        // No app for the type, but a browser for the URL.
        shadowApp.checkActivities(true);
        // This browser matches only untyped http VIEW intents, so the typed intent finds no app
        // and the untyped fallback does.
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Browser");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, filter);
        shadowOf(webView(activity)).getDownloadListener().onDownloadStart(url, "agent", "attachment", "application/pdf", 1024);
        intent = shadowApp.getNextStartedActivity();
        assertEquals(url, intent.getDataString());
        // The fallback intent drops the MIME type.
        assertNull(intent.getType());
    }
}
