/*
 * Shows a single WebView page and decides, link by link, whether the page loads inside it or goes
 * to another app. onCreate sets up the WebView and picks its first content in this order: an asset
 * page named by an intent extra, then saved WebView state, then a default URL from resources.
 * PageViewClient sends tel, sms, mailto, geo, market, vnd.youtube and app links to intents, and
 * records each handled URL in lastUrl so a later about:blank can repeat it. PageChromeClient
 * answers geolocation prompts, keeping the pending callback and origin in fields until
 * onRequestPermissionsResult settles them under request code 1. The page-start and page-finish
 * events expand and collapse the refresh menu item through pageLoading and refreshItem, whichever
 * comes first, the menu or the page.
 */
package com.mivorio.dev626263.app618122;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Custompage414159 extends MivorioActivity {

    /**
     * -1 means not yet resolved; onCreate asks ActivityIdResolver only while it still holds -1.
     */
    int activityId = -1;

    WebView webView;

    MenuItem refreshItem;
    /**
     * While true, sms and smsto links skip their own branch in handleUrl and fall into the general
     * external-link branch, which returns in every path. When false, sms links get their own
     * intent, and URLs with no special scheme go on to the about:blank and plain-load checks.
     */
    private boolean handleExternalLinks = true;
    /**
     * Set by onPageStarted and cleared by onPageFinished, so onCreateOptionsMenu can tell whether
     * a load began before the menu existed.
     */
    private boolean pageLoading = false;

    /**
     * Gates both the WebView geolocation setting in onCreate and whether geolocation prompts are
     * pursued or denied at once.
     */
    private boolean locationEnabled = false;

    /**
     * Feeds four zoom and viewport settings together; the on-screen zoom buttons stay hidden
     * either way.
     */
    private boolean zoomEnabled = true;

    /**
     * Pending geolocation answer, kept between the prompt and the permission result; only
     * onRequestPermissionsResult clears it.
     */
    private GeolocationPermissions.Callback geoCallback = null;

    /**
     * Origin that goes with geoCallback and must be passed back with it.
     */
    private String geoOrigin = null;

    /**
     * Both location permissions are requested together under request code 1, and the result
     * handler needs every one of them granted.
     */
    private static String[] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    // Calls a no-argument WebView method by name, ignoring any failure.
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                // getMethod finds only public methods; onPause and onResume pass "onPause" and
                // "onResume".
                WebView.class.getMethod(methodName).invoke(webView);
            }
            catch (NoSuchMethodException nsme) { }
            catch (IllegalAccessException iae) { }
            catch (InvocationTargetException ite) { }
        }
    }

    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static MivorioActivity.ActivityChecker parentChecker = new MivorioActivity.ActivityChecker();
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Custompage414159_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Custom Page";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Resolved only once per instance, so a value already set is kept.
        if (activityId == -1) {
            activityId = ActivityIdResolver.resolve(this);
        }

        setToolbarTitle(R.string.Custompage414159_activity_title);
        CookieSyncManager.createInstance(this);
        // webView1 must exist in the current layout, or webView is null and the next call throws.
        webView = (WebView)findViewById(R.id.webView1);

        webView.setWebChromeClient(new PageChromeClient());

        // Geolocation is switched on only when prompts will be honoured by PageChromeClient.
        if (locationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new PageViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // The path is built from the package name, so package "a.b" gives
        // "/data/data/a.b/databases/".
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content mode and third-party cookies are set only on Lollipop and later, where
        // these calls exist.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // A download is handed to any app that can view the URL with its MIME type; if none
        // exists, DeviceCapabilities.openUrl gets the bare URL instead.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                }
                catch (ActivityNotFoundException exception) {
                    DeviceCapabilities.openUrl(webView.getContext(), url);
                }
            }
        });

        // getStringExtra returns null when the extra is absent, which the check below also covers.
        String startPage = "";
        Intent intent = getIntent();
        if (intent != null) {
            startPage = intent.getStringExtra("com.mivorio.dev626263.app618122.NAVIGATION_PAGE");
        }

        if (startPage != null && !startPage.equals("")) {
            String url = "file:///android_asset/Custompage414159" + startPage;
            webView.loadUrl(url);
        }
        else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        }
        else {
            webView.loadUrl(getString(R.string.Custompage414159_webview_content));
        }

        // onDelayedAdLoad repeats this same request into the same layout.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdPlacement.AdPosition.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        this.refreshItem = menu.findItem(R.id.refresh);
        // The page may have started loading before the menu existed, when startRefreshAnimation()
        // had no item to act on; this repeats that step now.
        if (pageLoading) {
            startRefreshAnimation();
        }
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The refresh item is consumed even when there is no WebView, so it never reaches the
        // superclass.
        if (item.getItemId() == R.id.refresh) {
            if (webView != null) {
                webView.reload();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the WebView and stops cookie syncing; onResume undoes both in the same order.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    protected void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back first walks the WebView's own history; only when there is none does it reach the
        // activity's default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The saved state is restored in onCreate only when no start-page extra is present.
        webView.saveState(outState);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdPlacement.AdPosition.CONTENT);
    }

    /**
     * Expands the refresh item's action view while a page loads, and onPageFinished collapses it
     * again. Before the menu exists this does nothing, which is why onCreateOptionsMenu calls it
     * again.
     */
    protected final void startRefreshAnimation() {

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    private final class PageViewClient extends WebViewClient {
        /**
         * Last URL that was handled or allowed to load, replayed when about:blank comes in.
         */
        String lastUrl = "";

        private PageViewClient() {
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * The request-based variant only extracts the Uri, so both overloads share handleUrl.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            return handleUrl(view, uri);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String newUrl) {
            // A null or empty URL is recorded and consumed, so the WebView never loads it.
            if (newUrl != null && !newUrl.equals("")) {
                Uri uri = Uri.parse(newUrl);
                return handleUrl(view, uri);
            }
            else {
                lastUrl = newUrl;
                return true;
            }
        }

        /**
         * Returns false to let the WebView load the URI itself and true when it has been handled
         * here. The checks run in a fixed order: app links, then special schemes, then external
         * handling, then the asset and about:blank cases.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String urlString = uri.toString();

            // App links are opened inside the app; a failure shows a toast, but the link is
            // consumed either way.
            if (UriChecks.isAppLink(uri)) {
                if (!DeviceCapabilities.openInternalLink(Custompage414159.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }
            if ("tel".equals(scheme)) {
                // The number is normalised before conversion, and ACTION_DIAL opens the dialer
                // with it rather than placing a call.
                launchIntent(Intent.ACTION_DIAL, UriConverter.convert(UriChecks.normalizeTel(uri), UriConverter.NUMBER), R.string.dialer_not_available);
                return true;
            }
            else if (!handleExternalLinks && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                uri = UriConverter.convert(uri, UriConverter.NUMBER);
                launchUri(uri, scheme);
                return true;
            }
            else if ("mailto".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, UriConverter.convert(uri, UriConverter.ADDRESS), R.string.no_email_clients_configured);
                return true;
            }
            else if ("geo".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, UriConverter.convert(uri, UriConverter.ADDRESS), R.string.no_app_found_to_open_map_location);
                return true;
            }
            else if ("market".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, UriConverter.convert(uri, UriConverter.NUMBER), R.string.no_app_found_to_open_market_link);
                return true;
            }
            else if ("vnd.youtube".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, UriConverter.convert(uri, UriConverter.VIDEO), R.string.no_app_found_to_open_url);
                return true;
            }
            else if (handleExternalLinks) {
                // Declared outside the try so the catch can tell how far conversion got before the
                // exception.
                Uri sourceUri = null;
                String url = null;
                try {
                    // URIs the WebView should show load in place; all others are converted and
                    // opened externally.
                    if (UriChecks.shouldLoadInWebView(uri)) {
                        lastUrl = urlString;
                        return false;
                    }
                    sourceUri = UriConverter.toExternalUri(uri);
                    url = sourceUri.toString();
                    try {
                        DeviceCapabilities.openUrl(view.getContext(), url);
                    } catch (ActivityNotFoundException exception) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = url;
                    return true;
                }
                catch (Exception exception1) {
                    // Picks the toast text by how far the try got. A URI meant for the WebView
                    // shows in formatted form, a converted URI shows the converted form, and
                    // otherwise the original is shown; each case is still consumed.
                    if (UriChecks.shouldLoadInWebView(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.formatForDisplay(UriChecks.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                        lastUrl = urlString;
                        return true;
                    }
                    else if (sourceUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(sourceUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                        return true;
                    }
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                    lastUrl = urlString;
                    return true;
                }
            }

            // Reached only while handleExternalLinks is false; the webkit asset root is left to
            // the WebView.
            if ("file:///android_asset/webkit/".equals(urlString)) {
                return false;
            }

            // Repeats the last handled URL instead of showing a blank page. For example, with
            // lastUrl "tel:123" the dial intent is started again rather than loaded.
            if ("about:blank".equalsIgnoreCase(urlString)) {
                Uri backUri = Uri.parse(lastUrl);
                boolean backUrlIsSpecialScheme = false;
                if (backUri != null) {
                    String lastScheme = backUri.getScheme();
                    // Same schemes as the branches above, plus "mivorio".
                    backUrlIsSpecialScheme = "mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme);
                }
                if (backUrlIsSpecialScheme) {
                    handleUrl(view, backUri);
                }
                else {
                    view.loadUrl(lastUrl);
                }
                return true;
            }

            // Plain URLs are recorded and loaded by the WebView.
            lastUrl = urlString;
            return false;
        }

        /**
         * lastUrl is set before the attempt, so an about:blank replay can retry even after a
         * failure. handleUrl returns true whatever this returns.
         */
        private boolean launchUri(Uri uri, String scheme) {
            lastUrl = uri.toString();

            try {
                Intent intent = DeviceCapabilities.createSmsIntent(uri, scheme);
                startActivity(intent);
                return true;
            }
            catch (Exception exception) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }

            return false;
        }

        /**
         * An errorMessage of 0 suppresses the toast. lastUrl is recorded first, as in launchUri.
         */
        private boolean launchIntent(String action, Uri uri, int errorMessage) {
            lastUrl = uri.toString();

            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            }
            catch (Exception exception) {
                if (errorMessage != 0) {
                    Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
                }
            }

            return false;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Clears the loading flag, collapses the refresh indicator and writes cookies out
            // through CookieSyncManager.
            pageLoading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            CookieSyncManager.getInstance().sync();

        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Sets the flag first, so that a menu created mid-load still starts the indicator.
            pageLoading = true;
            startRefreshAnimation();
        }
    }

    private final class PageChromeClient extends WebChromeClient {
        private PageChromeClient() {
        }

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size; for example, an estimate of 5 MB gives a 10 MB
            // quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (locationEnabled) {
                // With both permissions already held, the origin is allowed without being
                // remembered (retain is false).
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Custompage414159.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        android.support.v4.content.ContextCompat.checkSelfPermission(Custompage414159.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                }
                else {
                    // Stored before any request or dialog, because the dialog listeners and
                    // onRequestPermissionsResult answer through these fields.
                    geoCallback = callback;
                    geoOrigin = origin;

                    // With no rationale needed for either permission, the system request goes out
                    // directly; otherwise an explanation dialog comes first.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(Custompage414159.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
                            !ActivityCompat.shouldShowRequestPermissionRationale(Custompage414159.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        ActivityCompat.requestPermissions(Custompage414159.this, locationPermissions, 1);
                    }
                    else {
                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // OK goes on to the system request; Cancel denies the origin at
                                // once.
                                switch (i) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Custompage414159.this, locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog without a button also denies the origin.
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };
                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage414159.this);
                        builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);
                        builder.create().show();
                    }
                }
            }
            else {
                callback.invoke(origin, false, false);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 with a pending callback is handled here; everything else goes to the
        // superclass.
        if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
            boolean allGranted = false;
            // An empty result array, as when the request is interrupted, leaves allGranted false,
            // so the origin is denied.
            if (grantResults.length > 0) {
                allGranted = true;
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        allGranted = false;
                        break;
                    }
                }
            }

            geoCallback.invoke(geoOrigin, allGranted, false);
            // Cleared so that a later result cannot answer the same prompt twice.
            geoCallback = null;
            geoOrigin = null;
        }
        else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
