/*
 * Hosts a WebView that shows either a configured default page or an asset page picked by an intent
 * extra, and routes non-web links such as tel, sms, mailto, geo, market and vnd.youtube to other
 * apps through intents. For each navigation, PageWebViewClient decides whether the WebView loads
 * the URL or hands it off, recording the last handled URL in currentUrl so an about:blank
 * navigation can replay it. PageChromeClient answers geolocation prompts, parking the callback and
 * origin in activity fields until onRequestPermissionsResult answers request code 1. Page start
 * and finish callbacks toggle pageLoading and the refresh item's animation, and lifecycle methods
 * pause, resume and save the WebView and cookie syncing.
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
import android.view.MenuInflater;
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

public class Custompage414009 extends MivorioActivity {
	/**
	 * Assigned from the layout in onCreate; the later callbacks use the instance set there.
	 */
	WebView webView;
    /**
     * Null until onCreateOptionsMenu runs, which is why every animation call checks it first.
     */
    MenuItem refreshItem;
    /**
     * -1 means not yet resolved; onCreate resolves it once and keeps any value already set.
     */
    int activityId = -1;
    /**
     * Both location permissions are always requested together under request code 1, which
     * onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static ActivityChecker parentChecker = new ActivityChecker();

    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Custompage414009_activity_title); }

    @Override
    protected String getActivityTypeForAnalytics() { return "Custom Page"; }

    private int pendingMode = -1;
    /**
     * When true, every URL not matched by an earlier branch of handleUrlLoading goes through the
     * conversion branch, including sms and smsto, which then skip the dedicated SMS intent branch.
     */
    private boolean handleIntentUrls = true;
    /**
     * Set in onPageStarted and cleared in onPageFinished, so onCreateOptionsMenu can start the
     * animation for a load that began before the menu existed.
     */
    private boolean pageLoading = false;
    /**
     * While false, onCreate leaves geolocation off in the settings and the chrome client denies
     * every prompt at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * One flag drives the built-in zoom, zoom support, overview mode and wide viewport settings in
     * onCreate.
     */
    private boolean zoomEnabled = true;


    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    private static boolean isWithinAssetFolder(String url) {
        if (url.indexOf('\\') >= 0) {
            return false;
        }
        Uri uri = Uri.parse(url);
        for (String segment : uri.getPathSegments()) {
            if (segment == null || "..".equals(segment.trim()) || segment.indexOf('\\') >= 0 || segment.indexOf('/') >= 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Looks up a public no-argument WebView method by name through reflection and calls it; a null
     * webView or any lookup or invocation failure leaves the call as a no-op.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null)
        {
            try {
                Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                // Ignore
            }
        }
    }

    /**
     * Loading is shown by expanding the refresh item's action view; onPageFinished collapses it
     * again.
     */
    protected final void startRefreshAnimation() {
        if (refreshItem != null){ MenuItemCompat.expandActionView(refreshItem); }
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    private final class PageChromeClient extends WebChromeClient
    {
        /**
         * Grants twice the estimated size, so an estimate of 5 MB raises the quota to 10 MB.
         */
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        /**
         * Decision order: geolocation disabled means deny; both permissions already granted means
         * allow; otherwise the request is parked in geoCallback and geoOrigin and the permissions
         * are requested, with a rationale dialog first if either permission calls for one. The
         * third invoke argument false means the answer is not retained for later requests.
         */
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }

            if (ContextCompat.checkSelfPermission(Custompage414009.this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Custompage414009.this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED) {

                callback.invoke(origin, true, false);
                return;
            }

            // A second prompt arriving before the first is answered overwrites these fields.
            geoCallback = callback;
            geoOrigin = origin;
            if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage414009.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                    ActivityCompat.shouldShowRequestPermissionRationale(Custompage414009.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                String message = getString(R.string.location_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK asks the system, whose answer arrives in onRequestPermissionsResult;
                        // Cancel denies straight away.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Custompage414009.this, locationPermissions, 1);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                geoCallback.invoke(geoOrigin, false, false);
                                break;
                        }
                    }
                };
                // Dismissing the dialog with back or an outside touch also counts as a denial.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        geoCallback.invoke(geoOrigin, false, false);
                    }
                };
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(Custompage414009.this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener);
                alertDialog.create().show();
            } else {
                ActivityCompat.requestPermissions(Custompage414009.this, locationPermissions, 1);
            }
        }
    }

    private final class PageWebViewClient extends WebViewClient {
        /**
         * The last URL this client handled or handed off, read by the about:blank branch to replay
         * it.
         */
        String currentUrl = "";

        /**
         * Records the URI, then starts an activity for it; any failure shows the given message
         * only when the resource id is non-zero and returns false. handleUrlLoading ignores the
         * result and consumes the navigation either way.
         */
        private boolean launchActivityForUri(String action, Uri uri, int errorMessageResource)
        {
            currentUrl = uri.toString();
            try
            {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
            }
            catch (Exception e)
            {
                if (errorMessageResource != 0) { Toast.makeText(getApplicationContext(), errorMessageResource, Toast.LENGTH_SHORT).show(); }
                return false;
            }
            return true;
        }

        /**
         * Same shape as launchActivityForUri, but the intent is built from the URI and its sms or
         * smsto scheme, and a failure always shows the generic no-app message.
         */
        private boolean launchIntentForUri(Uri uri, String scheme)
        {
            currentUrl = uri.toString();
            try
            {
                Intent intent = DeviceCapabilities.createSmsIntent(uri, scheme);
                startActivity(intent);
            }
            catch (Exception e)
            {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
            return true;
        }

        /**
         * Returning true stops the WebView from loading the URL; false lets it load. Branch order
         * matters: app links are checked first, then the fixed schemes, then the handleIntentUrls
         * branch, which catches everything left when that flag is true, so the asset and
         * about:blank branches are only reached when it is false.
         */
        private boolean handleUrlLoading(WebView view, Uri uri)
        {
            String scheme = uri.getScheme();
            String urlString = uri.toString();

            // An app link is always consumed, even when opening it fails and only a toast is
            // shown.
            if (UriChecks.isAppLink(uri)) {
                if (!DeviceCapabilities.openInternalLink(Custompage414009.this, uri))
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(uri)), Toast.LENGTH_SHORT).show();

                currentUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // If it is a telephone request
                uri = UriConverter.convert(UriChecks.normalizeTel(uri), UriConverter.NUMBER);
                launchActivityForUri(Intent.ACTION_DIAL, uri, R.string.dialer_not_available);
                return true;
            } else if (!handleIntentUrls && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                    // Reached only when handleIntentUrls is false; otherwise sms links fall into
                    // the conversion branch below.
                    launchIntentForUri(UriConverter.convert(uri, UriConverter.NUMBER), scheme);
                    return true;
            } else if ("mailto".equals(scheme)) {
                    launchActivityForUri(Intent.ACTION_VIEW, UriConverter.convert(uri, UriConverter.ADDRESS), R.string.no_email_clients_configured);
                    return true;
            } else if ("geo".equals(scheme)) {
                    launchActivityForUri(Intent.ACTION_VIEW, UriConverter.convert(uri, UriConverter.ADDRESS), R.string.no_app_found_to_open_map_location);
                    return true;
            } else if ("market".equals(scheme)) {
                    launchActivityForUri(Intent.ACTION_VIEW, UriConverter.convert(uri, UriConverter.NUMBER), R.string.no_app_found_to_open_market_link);
                    return true;
            } else if ("vnd.youtube".equals(scheme)) {
                    launchActivityForUri(Intent.ACTION_VIEW, UriConverter.convert(uri, UriConverter.VIDEO), R.string.no_app_found_to_open_url);
                    return true;
            } else if (handleIntentUrls) {
                Uri convertedUri = null;
                String convertedText = null;
                try {
                    // URLs meant for the WebView are recorded and loaded in place; any other URL
                    // is converted and opened externally.
                    if (UriChecks.shouldLoadInWebView(uri)) {
                        currentUrl = urlString;
                        return false;
                    }
                    convertedUri = UriConverter.toExternalUri(uri);
                    convertedText = convertedUri.toString();
                    try
                    {
                        // A missing app only produces a toast here, so the navigation is still
                        // consumed and currentUrl keeps the converted text.
                        DeviceCapabilities.openUrl(view.getContext(), convertedText);
                    }
                    catch (ActivityNotFoundException anfEx)
                    {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    currentUrl = convertedText;
                    return true;
                } catch (Exception ex) {
                    // Any other exception still consumes the navigation; the toast shows the
                    // original URI for WebView URLs or when conversion failed, and the converted
                    // URI when conversion succeeded.
                    if (UriChecks.shouldLoadInWebView(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.formatForDisplay(UriChecks.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                    } else if (convertedUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(convertedUri)), Toast.LENGTH_SHORT).show();
                        currentUrl = convertedText;
                        return true;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                    }
                    currentUrl = urlString;
                    return true;
                }
            } else if ("file:///android_asset/webkit/".equals(urlString)) {
                return false;
            } else if ("about:blank".equalsIgnoreCase(urlString)) {
                // Re-handle the last URL if it used one of the schemes handled above
                Uri lastUri = Uri.parse(currentUrl);
                boolean processed = false;
                if (lastUri != null) {
                    String hrefScheme = lastUri.getScheme();
                    if ("mivorio".equals(hrefScheme) || "tel".equals(hrefScheme) || "mailto".equals(hrefScheme) || "geo".equals(hrefScheme) || "market".equals(hrefScheme) || "vnd.youtube".equals(hrefScheme) || "sms".equals(hrefScheme) || "smsto".equals(hrefScheme)) {
                        processed = true;
                    }
                }
                if (processed) {
                    handleUrlLoading(view, lastUri);
                } else {
                    view.loadUrl(currentUrl);
                }
                return true;
            }
            // Default case: the URL is recorded and loaded by the WebView itself.
            currentUrl = urlString;
            return false;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed without loading, and currentUrl takes that value.
            if (url == null || url.equals(""))
            {
                currentUrl = url;
                return true;
            }
            Uri uri = Uri.parse(url);
            return handleUrlLoading(view, uri);
        }

        /**
         * Newer platforms call this request-based overload; both overloads end up in
         * handleUrlLoading.
         */
        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            return handleUrlLoading(view, uri);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            // Do Nothing
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            pageLoading = false;
            if (refreshItem != null){ MenuItemCompat.collapseActionView(refreshItem); }
            // Flushes cookies from memory to storage once each page finishes.
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Each page start, including one from a refresh, restarts the animation.
            pageLoading = true;
            startRefreshAnimation();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Do Nothing
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Passes every request through unchanged.
            return super.shouldInterceptRequest(view, url);
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Only resolved when no id is set yet, so a preset value survives.
        if (activityId == -1) { activityId = ActivityIdResolver.resolve(this); }
        setToolbarTitle(R.string.Custompage414009_activity_title);

		// Must run before the CookieSyncManager.getInstance calls in onResume, onPause and
		// onPageFinished.
		CookieSyncManager.createInstance(this);
		webView = ((WebView)findViewById(R.id.webView1));
        // Clients and settings are applied before any load below, so the first page already uses
        // them.
        webView.setWebChromeClient(new PageChromeClient());

        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

		webView.setWebViewClient(new PageWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// The database path is built from this app's package name.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Mixed content compatibility and third-party cookies are only set on Lollipop and
            // later, where these calls exist.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            //noinspection NewApi
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// On-screen zoom buttons are always hidden, so zoomEnabled allows pinch zoom without them.
		webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are offered to another app by URL and MIME type; if none can handle them, the
        // URL is opened instead.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try
                {
                    startActivity(i);
                }
                catch (ActivityNotFoundException ex)
                {
                    DeviceCapabilities.openUrl(webView.getContext(), url);
                }
            }
        });

        Intent intent = getIntent();
		String extra = "";
		if (intent != null)
			extra = intent.getStringExtra("com.mivorio.dev626263.app618122.NAVIGATION_PAGE");

		if (extra == null || extra.equals("")) {
			if (savedInstanceState != null)
				webView.restoreState(savedInstanceState);
			else
				webView.loadUrl(getString(R.string.Custompage414009_webview_content));
		} else {

			String localUrl = "file:///android_asset/Custompage414009" + extra;
			if (isWithinAssetFolder(localUrl))
				webView.loadUrl(localUrl);
			else
				webView.loadUrl(getString(R.string.Custompage414009_webview_content));
		}

        // The content ad is requested here and again in onDelayedAdLoad.
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdPlacement.AdPosition.CONTENT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.webview_options_menu, menu);
        // If a page started loading before the menu existed, the animation is started now that the
        // item is available.
        refreshItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
            startRefreshAnimation();
        }
        return super.onCreateOptionsMenu(menu);
	}

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdPlacement.AdPosition.CONTENT);
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {        
	    // Back walks the WebView history first and only leaves the activity when there is none.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
	        webView.goBack();
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
    	case R.id.refresh:
    		// Reloading triggers onPageStarted, which restarts the refresh animation.
    		if (webView != null)
    			webView.reload();
    		return true;
    	default:
    		return super.onOptionsItemSelected(item);
	    }
	}

	@Override
	protected void onPause() {
		super.onPause();
        // Pauses the WebView and stops cookie syncing; onResume reverses both in the same order
        // after super.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
	}


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        boolean permissionGranted = false;
        switch (requestCode) {
            case 1: {
                if (geoCallback != null && geoOrigin != null)
                {
                    if (grantResults.length > 0)
                    {
                        permissionGranted = true;
                        for (int result : grantResults)
                        {
                            if (result != PackageManager.PERMISSION_GRANTED)
                                permissionGranted = false;
                        }
                    }
                    geoCallback.invoke(geoOrigin, permissionGranted, false);
                    geoCallback = null;
                    geoOrigin = null;
                }
                else
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

	@Override
	protected void onResume() {
		super.onResume();
        invokeWebViewMethod("onResume");
        // Restarts the cookie syncing stopped in onPause.
        CookieSyncManager.getInstance().startSync();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the WebView history in the bundle; onCreate restores it only when no navigation
		// extra is present.
		webView.saveState(outState);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

}
