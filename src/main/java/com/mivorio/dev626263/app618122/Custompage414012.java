/*
 * Hosts a WebView that shows a bundled asset page, restored state or a default URL from resources,
 * with JavaScript, DOM storage, cookies and zoom set up in onCreate. PageViewClient decides per
 * link whether the WebView loads it or an intent hands it to another app, recording each handled
 * URL in lastUrl so a later about:blank can replay it. PageChromeClient answers geolocation
 * prompts, parking the callback and origin in fields until a rationale dialog or
 * onRequestPermissionsResult settles them. Page start and finish events set pageLoading and expand
 * or collapse the refresh menu item, and onCreateOptionsMenu reapplies that state if the menu
 * appears mid-load.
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

public class Custompage414012 extends MivorioActivity {
    /**
     * Both location permissions are requested together, and onRequestPermissionsResult counts the
     * request as granted only if every returned entry is granted.
     */
    private final static String [] LOCATION_PERMISSIONS = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

    private int pendingState = -1;
    /**
     * While true, handleUrl skips its sms/smsto branch, so those links reach the external branch,
     * and the asset and about:blank branches after it are only reached when this is false.
     */
    private boolean externalUrlHandling = true;

    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static ActivityChecker parentChecker = new ActivityChecker();
    private final static int PERMISSIONS_REQUEST_LOCATION = 1;

    /**
     * Written by onPageStarted and onPageFinished; read in onCreateOptionsMenu so a menu built
     * during a load still starts the refresh animation.
     */
    private boolean pageLoading = false;

    WebView webView;
    /**
     * Null until onCreateOptionsMenu runs, so the expand and collapse calls check it before use.
     */
    MenuItem refreshItem = null;

    /**
     * -1 marks an id not yet resolved; onCreate resolves it only in that case.
     */
    int activityId = -1;

    /**
     * While false, the WebView geolocation setting is left untouched and every prompt is denied at
     * once.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives the built-in zoom, zoom support, overview mode and wide viewport settings together in
     * onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * Holds the WebView's geolocation callback while a permission request or rationale dialog is
     * open; only onRequestPermissionsResult clears it.
     */
    private
    GeolocationPermissions.Callback pendingGeoCallback = null;
    private
    String pendingGeoOrigin = null;

    @Override
    public String[] getParentClassNamesArray() {

        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {

        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Calls a no-argument WebView method by name through reflection; failures are ignored.
     *
     * @param methodName name of the WebView method to call
     */
    private void invokeWebViewMethod(String methodName) {

        // The method is looked up with getMethod, which finds public methods only; a missing
        // method or a failing call is swallowed, so pause and resume forwarding is best effort and
        // does nothing before webView is assigned.
        if (webView != null) {
            try {
                Method m = WebView.class.getMethod(methodName);
                m.invoke(webView);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException nsme) {
            }

        }
    }

    /**
     * Does nothing before the menu exists; in that case onCreateOptionsMenu calls this itself when
     * a load is already under way.
     */
    protected final void startRefreshAnimation() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (activityId == -1)
            activityId = ActivityIdResolver.resolve(this);

        setToolbarTitle(R.string.Custompage414012_activity_title);

        // Created here, before onPause, onResume and onPageFinished call
        // CookieSyncManager.getInstance, which needs an existing instance.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);

        webView.setWebChromeClient(new PageChromeClient());

        // Only switched on when enabled, so a false flag leaves the WebView default in place.
        if (geolocationEnabled)
            webView.getSettings().setGeolocationEnabled(true);

        webView.setWebViewClient(new PageViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Built from the package name: a package "a.b" gives "/data/data/a.b/databases/".
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // Both calls need API 21: mixed HTTP content on HTTPS pages is allowed in compatibility
        // mode, and third-party cookies are accepted for this WebView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // Above ECLAIR_MR1 (API 7) means API 8 or later, the first level with setPluginState.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Built-in zoom stays on when zoomEnabled is true but the on-screen buttons are hidden,
        // leaving pinch gestures as the only zoom control.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Hands the download URL to an app registered for its MIME type. If none resolves,
        // DeviceCapabilities.openUrl gets the URL instead.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType,
                                        long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimeType);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException ex) {
                    DeviceCapabilities.openUrl(webView.getContext(), url);
                }
            }
        });

        // Starts as "" so a missing intent falls through to the later branches; getStringExtra can
        // still return null, which the test below also covers.
        String pageData = "";

        Intent i = getIntent();

        if (i != null) {
            pageData = i.getStringExtra("com.mivorio.dev626263.app618122.NAVIGATION_PAGE");
        }

        if (pageData != null && !pageData.equals("")) {
            String pageURI = "file:///android_asset/Custompage414012" + pageData;
            webView.loadUrl(pageURI);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Custompage414012_webview_content));
        }

        // The ad goes into the layout's contentAdLayout container; onDelayedAdLoad repeats the
        // same call later.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, AdPlacement.AdPosition.DEFAULT);

    }

    @Override
    protected void onPause() {
        super.onPause();
        invokeWebViewMethod("onPause");
        // Cookie syncing stops while paused and restarts in onResume, paired with the WebView
        // pause and resume calls.
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    protected void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(
            Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Saving the WebView history here is what lets the restoreState branch in onCreate bring
        // the page back after recreation.
        webView.saveState(bundle);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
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
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.webview_options_menu, menu);

        // Kept so the page client can expand or collapse this item's action view as loads start
        // and finish.
        refreshItem = menu.findItem(R.id.refresh);

        if (pageLoading)
            startRefreshAnimation();

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(
            MenuItem item) {
        switch (item.getItemId()) {

            // Reports the item as handled even when webView is null, so the superclass never sees
            // the refresh id.
            case R.id.refresh:
                if (webView != null) {
                    webView.reload();
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);

        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back first walks the WebView history; only when it has no earlier page does the
        // activity's own key handling run.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    private final class PageChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
                                            long estimatedSize, long spaceNeeded, WebStorage.QuotaUpdater quotaUpdater) {

            // The new quota is twice the estimated size, whatever the current quota: an estimate
            // of 5 MB grants 10 MB.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }



        /**
         * Three outcomes: deny when geolocation is off, grant when both location permissions are
         * already held, otherwise park the callback and ask for permission, with a rationale
         * dialog first if the system asks for one.
         */
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback geolocationPermissionsCallback) {

            // The third argument false means the answer is not retained, so the WebView prompts
            // again on the next request from this origin.
            if (!geolocationEnabled)
                geolocationPermissionsCallback.invoke(origin, false, false);
            else {
                // Both fine and coarse permissions must be granted; holding only one goes down the
                // request path.
                if (ContextCompat.checkSelfPermission(Custompage414012.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(Custompage414012.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    geolocationPermissionsCallback.invoke(origin, true, false);
                }
                else {
                    // Kept until onRequestPermissionsResult or the dialog answers
                    pendingGeoCallback = geolocationPermissionsCallback;
                    pendingGeoOrigin = origin;

                    // The dialog appears when the system wants a rationale for either permission.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage414012.this, Manifest.permission.ACCESS_FINE_LOCATION)
                            || ActivityCompat.shouldShowRequestPermissionRationale(Custompage414012.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String message = getString(R.string.location_permission_request);

                        DialogInterface.OnClickListener dialogButtonListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // OK starts the system request, whose answer arrives in
                                    // onRequestPermissionsResult and is passed to the stored
                                    // callback.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Custompage414012.this, LOCATION_PERMISSIONS, PERMISSIONS_REQUEST_LOCATION);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Cancel denies the stored origin without retaining the
                                        // answer.
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        // Dismissing the dialog with back or an outside tap denies just as the
                        // cancel button does.
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };

                        new AlertDialog.Builder(Custompage414012.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, dialogButtonListener)
                                .setNegativeButton(android.R.string.cancel, dialogButtonListener)
                                .setOnCancelListener(cancelListener)
                                .create()
                                .show();
                    }
                    else {
                        // No rationale needed, so the system request is shown directly.
                        ActivityCompat.requestPermissions(Custompage414012.this, LOCATION_PERMISSIONS, PERMISSIONS_REQUEST_LOCATION);
                    }
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Only this activity's own request code with a pending callback is consumed; any other
        // result, or one with nothing pending, goes to the superclass.
        if (requestCode == PERMISSIONS_REQUEST_LOCATION
                && pendingGeoCallback != null && pendingGeoOrigin != null) {

            boolean granted = true;

            // An empty result array counts as denial, and any non-granted entry denies: {GRANTED,
            // DENIED} gives false.
            if (grantResults.length > 0) {
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
            }
            else granted = false;

            pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);

            // Cleared so a later result with the same code cannot answer a callback that was
            // already used.
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
        }
        else super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private final class PageViewClient extends WebViewClient {

        /**
         * Last URL handled or loaded; the about:blank branch of handleUrl replays it.
         */
        String lastUrl = "";

        @Override
        public final void onLoadResource(
                WebView view, String url) {

        }

        @Override
        public final void onPageFinished(
                WebView view, String url) {

            // Loading ends here, so the refresh item collapses and cookies are flushed to storage.
            pageLoading = false;

            if (refreshItem != null)
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);

            CookieSyncManager.getInstance().sync();
        }

        @Override
        public final void onPageStarted(
                WebView webview, String url, Bitmap bitmap) {

            // Expands the refresh item if the menu exists; otherwise pageLoading lets
            // onCreateOptionsMenu do it later.
            pageLoading = true;
            startRefreshAnimation();
        }

        @Override
        public final void onReceivedError(
                WebView view, int errorCode, String description, String failingUrl) {

        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(
                WebView view, String url) {

            return super.shouldInterceptRequest(view, url);
        }

        /**
         * API 24 and later route the request overload here, and both overloads share handleUrl.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

            return handleUrl(view, request.getUrl());
        }

        @Override
        public final boolean shouldOverrideUrlLoading(
                WebView view, String url) {

            // A null or empty URL is consumed without loading, and lastUrl takes that value.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }

            return handleUrl(view, Uri.parse(url));
        }

        /**
         * Returns true when the activity has taken over the link and false when the WebView should
         * load it; app links are checked first, then fixed schemes, then the external branch.
         */
        private boolean handleUrl(WebView view, Uri uri) {

            String scheme = uri.getScheme();
            String url = uri.toString();

            // App links open inside the app; a toast reports failure, but the link counts as
            // handled either way.
            if (UriChecks.isAppLink(uri)) {

                if (!DeviceCapabilities.openInternalLink(Custompage414012.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }

                lastUrl = uri.toString();
                return true;
            }
            else if ("tel".equals(scheme)) {
                // Phone numbers are normalized first, and the dialer is used so nothing is dialed
                // without the user.
                launchIntent(Intent.ACTION_DIAL, UriConverter.convert(UriChecks.normalizeTel(uri), UriConverter.NUMBER), R.string.dialer_not_available);
                return true;
            }
            else if (!externalUrlHandling && ("sms".equals(scheme) || "smsto".equals(scheme)))  {
                openIntentForUri(UriConverter.convert(uri, UriConverter.NUMBER), scheme);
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
            else if (externalUrlHandling) {

                Uri adjusted = null;
                String adjustedUrl = null;

                try {
                    if (UriChecks.shouldLoadInWebView(uri)) {
                        lastUrl = url;
                        return false;
                    }

                    adjusted = UriConverter.toExternalUri(uri);

                    adjustedUrl = adjusted.toString();
                    try {
                        DeviceCapabilities.openUrl(view.getContext(), adjustedUrl);
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    lastUrl = adjustedUrl;
                    return true;
                } catch (Exception ex) {
                    if (UriChecks.shouldLoadInWebView(uri))
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.formatForDisplay(UriChecks.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                    else if (adjusted != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(adjusted)), Toast.LENGTH_SHORT).show();
                        lastUrl = adjustedUrl;
                        return true;
                    }
                    else
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                    lastUrl = url;
                }

                return true;
            }

            else if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            }

            else if ("about:blank".equalsIgnoreCase(url)) {
                // A blank page after a special link: handle that link again or reload the last page
                boolean isHandledScheme = false;

                Uri lastUri = Uri.parse(lastUrl);

                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    if ("mivorio".equals(lastScheme) || "tel".equals(lastScheme)
                            || "mailto".equals(lastScheme) || "geo".equals(lastScheme)
                            || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme)
                            || "sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
                        isHandledScheme = true;
                    }
                }

                if (isHandledScheme) {
                    // The replay's return value is ignored; the blank page itself is always
                    // consumed below.
                    handleUrl(view, lastUri);
                } else {
                    view.loadUrl(lastUrl);
                }
                return true;
            }

            else {
                // Any other URL is recorded and loaded in the WebView.
                lastUrl = url;
                return false;
            }
        }

        /**
         * Records lastUrl before the attempt, so an about:blank replay sees it even when no app
         * handles the intent; an errorMessageId of 0 suppresses the toast.
         */
        private boolean launchIntent(String action, Uri uri, int errorMessageId) {

            lastUrl = uri.toString();

            try {
                Intent i = new Intent(action, uri);
                startActivity(i);
                return true;
            } catch (Exception ex) {
                if (errorMessageId != 0) {
                    Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Records the URL the same way as launchIntent. DeviceCapabilities builds the intent for the given
         * scheme.
         */
        private boolean openIntentForUri(Uri uri, String scheme) {
            lastUrl = uri.toString();

            try {
                Intent i = DeviceCapabilities.createSmsIntent(uri, scheme);
                startActivity(i);
                return true;
            } catch (Exception ex) {
                // Unlike launchIntent, a failure here always shows the same generic message.
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {

        // Fixed type label sent with analytics for this screen.
        return "Custom Page";
    }

    @Override
    protected String getActivityTitleForAnalytics() {

        // Uses the same string resource as the toolbar title set in onCreate.
        return getString(R.string.Custompage414012_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {

        super.onDelayedAdLoad();

        // Loads into the same container and position that onCreate used.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, AdPlacement.AdPosition.DEFAULT);
    }
}
