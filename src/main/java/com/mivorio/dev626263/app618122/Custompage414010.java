/*
 * Hosts a WebView screen that loads one of three things: a bundled asset page named by an intent
 * extra, a state restored from a bundle, or a default URL from a string resource. Two inner
 * clients handle browser events. The chrome client raises storage quotas and routes geolocation
 * prompts through the runtime permission flow; it keeps the pending callback and origin in fields
 * until onRequestPermissionsResult answers them. The view client tracks page loading to drive the
 * refresh menu item and decides, per URL scheme, whether the view loads a URL or another app opens
 * it. onCreate must assign webView before the key, save and menu handlers run, since they use it.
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
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
import java.lang.reflect.Method;

public class Custompage414010 extends MivorioActivity {

    /**
     * The value -1 means not yet resolved, and onCreate replaces it only while it still holds -1.
     */
    int activityId = -1;

    WebView webView;
    private int pendingCode = -1;
    /**
     * Set to true here. In that case handleUrlScheme skips its dedicated sms/smsto branch, sends
     * ordinary links through the external-link branch, and never reaches the about:blank replay
     * logic.
     */
    private boolean externalLinksEnabled = true;
    MenuItem refreshItem;
    /**
     * onPageStarted sets this and onPageFinished clears it. onCreateOptionsMenu reads it so that a
     * menu created in the middle of a load still shows the refresh animation.
     */
    private boolean pageLoading = false;
    /**
     * Set to false here, so onCreate never turns on WebView geolocation and every page prompt is
     * denied at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * One flag drives built-in zoom, zoom support, overview mode and wide viewport together in
     * onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * Holds the geolocation request that is still waiting for an answer. It is stored before
     * permissions are requested because the result arrives later in onRequestPermissionsResult,
     * which invokes it and then clears both fields.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;
    /**
     * Requested with request code 1, which is the only code onRequestPermissionsResult treats as a
     * location answer.
     */
    private static String[] locationPermissions = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Static, so every instance of this screen shares one checker, built once by the static
     * initializer below and queried by isParentReachable.
     */
    private static MivorioActivity.ActivityChecker parentChecker;


    static {
        parentChecker = new MivorioActivity.ActivityChecker();
    }

    /**
     * Looks up a public no-argument WebView method by name through reflection and invokes it.
     * Lookup, access and invocation failures are all swallowed, so a missing method makes the call
     * do nothing. onPause and onResume use it to pause and resume the view.
     */
    private void callWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
                // ignore exception
            } catch (IllegalAccessException e) {
                // ignore exception
            } catch (InvocationTargetException e) {
                // ignore exception
            }
        }
    }

    /**
     * Accepts the extra only if no path segment equals "..", checked after percent-decoding. For
     * example, "a/b.html" passes, while "x/../y" and "%2E%2E/y", which decodes to "../y", both
     * fail.
     */
    private static boolean isWithinPageAssets(String filename) {
        // Backslashes are turned into slashes first, so "..\secret" also splits into a ".."
        // segment.
        String decoded = Uri.decode(filename).replace('\\', '/');
        for (String segment : decoded.split("/")) {
            if (segment.equals("..")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Does nothing before the menu exists. onCreateOptionsMenu calls it again once refreshItem is
     * set, if a load is still running.
     */
    protected final void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Custompage414010_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Custom Page";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Keeps any id that is already set and resolves one only on first creation.
        if (activityId == -1) {
            activityId = ActivityIdResolver.resolve(this);
        }

        setToolbarTitle(R.string.Custompage414010_activity_title);

        // Must run before the CookieSyncManager.getInstance() calls in onPause, onResume and
        // onPageFinished.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new PageChromeClient());
        // Geolocation is enabled on the view only when the flag allows it; otherwise the chrome
        // client denies prompts anyway.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new PageWebViewClient());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Builds the database folder from the app package name under /data/data.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // These settings exist only from API 21: mixed HTTP/HTTPS content in compatibility mode,
        // and third-party cookies accepted for this view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // Plugins are switched on only above API level 7.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);

        // Always disable the zoom buttons.
        webView.getSettings().setDisplayZoomControls(false);

        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Hands each download to an app that can view the URL with its reported MIME type. If no
        // such app exists, it falls back to DeviceCapabilities.openUrl with the bare URL.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                Uri uri = Uri.parse(url);
                i.setDataAndType(uri, mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    DeviceCapabilities.openUrl(webView.getContext(), url);
                }
            }
        });

        // getStringExtra returns null when the extra is absent, so the check below tests for both
        // null and empty.
        String filename = "";
        Intent intent = getIntent();
        if (intent != null) {
            filename = intent.getStringExtra("com.mivorio.dev626263.app618122.NAVIGATION_PAGE");
        }

        String url = null;
        if (filename != null && !filename.equals("") && isWithinPageAssets(filename)) {
            url = "file:///android_asset/" + "Custompage414010" + filename;
            webView.loadUrl(url);
        } else if (bundle != null) {
            webView.restoreState(bundle);
        } else {
            webView.loadUrl(getString(R.string.Custompage414010_webview_content));
        }

        // onDelayedAdLoad repeats this same call into the same layout.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdPlacement.AdPosition.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);

        // Stored so that onPageStarted and onPageFinished can expand and collapse it later.
        refreshItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
            startRefreshAnimation();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdPlacement.AdPosition.CONTENT);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through WebView history first. Only when there is no page to return to does
        // the key reach the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item except refresh goes to the superclass; refresh reloads the current page and
        // reports the event consumed.
        if (item.getItemId() != R.id.refresh) {
            return super.onOptionsItemSelected(item);
        }

        if (webView != null) {
            webView.reload();
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The WebView is paused and cookie syncing stopped here; onResume reverses both in the
        // same order.
        callWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Handles only request code 1 while a geolocation callback is pending. Any other result is
        // passed up unchanged.
        if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
            // An empty result array, which Android delivers when the request is interrupted,
            // counts as a denial. Otherwise access is granted only if every entry is granted, so
            // fine granted and coarse denied gives false.
            if (grantResults.length > 0) {
                boolean granted = true;
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
                // The third argument, false, tells WebView not to remember the decision, so the
                // page is asked again on its next request.
                geoCallback.invoke(geoOrigin, granted, false);
            } else {
                geoCallback.invoke(geoOrigin, false, false);
            }
            // Clearing both fields stops a later result with code 1 from invoking a callback that
            // has already been answered.
            geoCallback = null;
            geoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        callWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Writes the view's history into the same bundle that onCreate passes to restoreState.
        webView.saveState(bundle);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    /**
     * Answers WebView storage-quota and geolocation requests on behalf of the activity.
     */
    private final class PageChromeClient extends WebChromeClient {
        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier,
                long currentQuota, long estimatedSize, long totalUsedQuota,
                WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size, so an estimate of 5 MB yields a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                // When both location permissions are already held, the origin is allowed right
                // away and nothing is stored.
                if (ContextCompat.checkSelfPermission(Custompage414010.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(Custompage414010.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                    return;
                }

                geoCallback = callback;
                geoOrigin = origin;
                // If either permission calls for a rationale, a dialog explains the request first.
                // OK requests the permissions; Cancel or dismissing the dialog denies the stored
                // origin.
                if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage414010.this, Manifest.permission.ACCESS_FINE_LOCATION)
                        || ActivityCompat.shouldShowRequestPermissionRationale(Custompage414010.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    String message = getString(R.string.location_permission_request);
                    DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            switch (id) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Custompage414010.this, locationPermissions, 1);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    geoCallback.invoke(geoOrigin, false, false);
                                    break;

                                default:
                                    break;
                            }
                        }
                    };
                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            geoCallback.invoke(geoOrigin, false, false);
                        }
                    };
                    new AlertDialog.Builder(Custompage414010.this)
                            .setMessage(message)
                            .setPositiveButton(android.R.string.ok, dialogListener)
                            .setNegativeButton(android.R.string.cancel, dialogListener)
                            .setOnCancelListener(cancelListener)
                            .create()
                            .show();
                } else {
                    // No rationale is needed, so the system permission prompt is shown directly;
                    // the answer comes back through onRequestPermissionsResult.
                    ActivityCompat.requestPermissions(Custompage414010.this, locationPermissions, 1);
                }
            } else {
                // Geolocation is turned off for this screen, so the origin is refused without
                // remembering the decision.
                callback.invoke(origin, false, false);
            }
        }
    }

    private final class PageWebViewClient extends WebViewClient {
        /**
         * Records the last URL this client handled, including failed launches. The about:blank
         * case in handleUrlScheme uses it to replay or reload that URL.
         */
        String lastUrl = "";

        /**
         * Records the URI before launching, so even a failed attempt becomes lastUrl. Any
         * exception while building or starting the SMS intent shows a toast and returns false.
         */
        private boolean launchUriIntent(Uri uri, String scheme) {
            lastUrl = uri.toString();
            Intent i;
            try {
                i = DeviceCapabilities.createSmsIntent(uri, scheme);
                startActivity(i);
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
            return true;
        }

        /**
         * Starts the given action on the URI. An errorStringId of 0 turns off the failure toast;
         * either way a failure returns false.
         */
        private boolean launchIntentWithFallback(String action, Uri uri, int errorStringId) {
            lastUrl = uri.toString();
            Intent i;
            try {
                i = new Intent(action, uri);
                startActivity(i);
            } catch (Exception e) {
                if (errorStringId != 0) {
                    Toast.makeText(getApplicationContext(), errorStringId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
            return true;
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
            // intentionally empty
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            // Ends the loading state, stops the refresh animation, and flushes cookies to storage
            // after each page.
            pageLoading = false;
            if (refreshItem != null) {
                MenuItemCompat.collapseActionView(refreshItem);
            }
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            pageLoading = true;
            startRefreshAnimation();
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // intentionally empty
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Returns true when the view must not load the URI itself, either because it was handed
         * off or because it was blocked, and false to let the WebView load it. The checks run in a
         * fixed order: app links, then special schemes, then the external-link branch, then asset
         * and about:blank handling.
         */
        final boolean handleUrlScheme(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();

            // An app link is always reported as handled, even when opening it fails; the failure
            // only shows a toast.
            if (UriChecks.isAppLink(uri)) {
                if (!DeviceCapabilities.openInternalLink(Custompage414010.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }

            // Special schemes count as handled even when no app could open them.
            if ("tel".equals(scheme)) {
                // Telephone links are normalized and converted, then opened in the dialer rather
                // than called directly.
                launchIntentWithFallback(Intent.ACTION_DIAL, UriConverter.convert(UriChecks.normalizeTel(uri), UriConverter.NUMBER), R.string.dialer_not_available);
                return true;
            }
            if (!externalLinksEnabled && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchUriIntent(UriConverter.convert(uri, UriConverter.NUMBER), scheme);
                return true;
            }
            if ("mailto".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, UriConverter.convert(uri, UriConverter.ADDRESS), R.string.no_email_clients_configured);
                return true;
            }
            if ("geo".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, UriConverter.convert(uri, UriConverter.ADDRESS), R.string.no_app_found_to_open_map_location);
                return true;
            }
            if ("market".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, UriConverter.convert(uri, UriConverter.NUMBER), R.string.no_app_found_to_open_market_link);
                return true;
            }
            if ("vnd.youtube".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, UriConverter.convert(uri, UriConverter.VIDEO), R.string.no_app_found_to_open_url);
                return true;
            }

            // Every path through this branch returns. Links the WebView should load return false;
            // everything else returns true after a handoff or a failure toast.
            if (externalLinksEnabled) {
                Uri externalUri = null;
                String convertedUrl = null;
                boolean converted = false;
                try {
                    // Links meant for the view are loaded in place, and lastUrl is updated before
                    // returning.
                    if (UriChecks.shouldLoadInWebView(uri)) {
                        lastUrl = url;
                        return false;
                    }
                    externalUri = UriConverter.toExternalUri(uri);
                    convertedUrl = externalUri.toString();
                    converted = true;
                } catch (Exception e) {
                    // reported by the toast below
                }

                // An ActivityNotFoundException only shows a toast but still counts as handled. Any
                // other exception falls through to the failure toasts below.
                if (converted) {
                    try {
                        try {
                            DeviceCapabilities.openUrl(view.getContext(), convertedUrl);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        lastUrl = convertedUrl;
                        return true;
                    } catch (Exception e2) {
                        // reported by the toast below
                    }
                }

                // Chooses which form of the link the failure toast shows: the formatted original
                // when the view could load it, the converted URI when conversion succeeded, and
                // otherwise the original.
                if (UriChecks.shouldLoadInWebView(uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.formatForDisplay(UriChecks.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                    lastUrl = url;
                } else if (externalUri != null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(externalUri)), Toast.LENGTH_SHORT).show();
                    lastUrl = convertedUrl;
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                    lastUrl = url;
                }
                return true;
            }

            if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            }
            // about:blank replays lastUrl. If that URL used one of the special schemes, the
            // handoff runs again; otherwise the view reloads it. For example, after a tel: link, a
            // following about:blank opens the dialer path once more.
            if ("about:blank".equalsIgnoreCase(url)) {
                Uri lastUri = Uri.parse(lastUrl);
                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    if ("mivorio".equals(lastScheme)
                            || "tel".equals(lastScheme)
                            || "mailto".equals(lastScheme)
                            || "geo".equals(lastScheme)
                            || "market".equals(lastScheme)
                            || "vnd.youtube".equals(lastScheme)
                            || "sms".equals(lastScheme)
                            || "smsto".equals(lastScheme)) {
                        handleUrlScheme(view, lastUri);
                        return true;
                    }
                }
                view.loadUrl(lastUrl);
                return true;
            }

            lastUrl = url;
            return false;
        }

        /**
         * The API 24 overload passes the request URL to the same routine as the string overload
         * below.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrlScheme(view, request.getUrl());
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String string) {
            // A null or empty URL is stored as lastUrl and blocked by returning true.
            if (string != null && !string.equals("")) {
                return handleUrlScheme(view, Uri.parse(string));
            }

            lastUrl = string;
            return true;
        }
    }

}
