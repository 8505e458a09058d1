/*
 * Shows web content in a WebView on a toolbar screen, sends tapped links either to other apps or
 * into the WebView, answers page geolocation prompts and places an ad below the content. onCreate
 * configures the WebView, installs the two nested clients and picks what to load: an asset page
 * named by an intent extra, saved WebView state, or the default content string. The clients and
 * the activity share fields: loading and refreshItem drive the refresh spinner, and
 * pendingGeoCallback and pendingGeoOrigin carry a geolocation prompt across the runtime permission
 * request to onRequestPermissionsResult. The pause and resume callbacks pause and resume the
 * WebView and cookie syncing.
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

public class Custompage414024 extends MivorioActivity {
	/**
	 * Static, so one checker serves every instance; isParentReachable asks it about this activity
	 * with the "material" key.
	 */
	private static ActivityChecker parentChecker = new ActivityChecker();

	/**
	 * When true, handleUrl sends every url that shouldLoadInWebView rejects to an outside app and
	 * returns from that branch on every path, so sms and smsto links take that route and the asset
	 * and about:blank checks further down are reached only when this is false.
	 */
	private boolean externalLinks = true;
	/**
	 * Set by onPageStarted and cleared by onPageFinished; onCreateOptionsMenu reads it so a menu
	 * built mid-load still shows the spinner.
	 */
	private boolean loading = false;
	/**
	 * While false, WebView geolocation stays off and every prompt is answered with a denial.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * One switch for the five zoom and viewport settings in onCreate.
	 */
	private boolean zoomEnabled = true;
	/**
	 * Holds the WebView's geolocation callback and origin while a permission request or rationale
	 * dialog is outstanding; onRequestPermissionsResult answers and clears them.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	MenuItem refreshItem;

	WebView webView;

    /**
     * -1 marks the id as not yet resolved, so onCreate resolves it only once.
     */
    int activityId = -1;
	
	/**
	 * Requested together under request code 1, which onRequestPermissionsResult matches.
	 */
	private static String[] locationPermissions = new String[] {
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION,            
	};

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Custompage414024_activity_title);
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
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

    @Override
    protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}
    
    @Override
    public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	// true if the decoded path of the url has no ".." segment
	private static boolean hasNoParentSegments(String url) {
		String path = Uri.parse(url).getPath();
		if (path == null) {
			return false;
		}
		// Backslashes become slashes and segments are trimmed, so "a\..\b" and "/ .. /" are caught
		// as well.
		for (String segment : path.replace('\\', '/').split("/")) {
			if ("..".equals(segment.trim())) {
				return false;
			}
		}
		return true;
	}

	// invokes a no-argument WebView method by name, ignoring any failure
	private void callWebViewMethod(String name) {
		if (null != webView) {
			try {
				// getMethod finds only public no-argument methods; any lookup or invocation
				// failure is swallowed, so a missing method makes the call a no-op.
				WebView.class.getMethod(name).invoke(webView);
			}
			catch (NoSuchMethodException e) {
			}
			catch (IllegalAccessException e) {
			}
			catch (InvocationTargetException e) {
			}
		}
	}

	private final class CustomWebViewClient extends WebViewClient {
		/**
		 * Most recent url handled or loaded; the about:blank branch of handleUrl uses it to
		 * re-handle or reload that url.
		 */
		String lastUrl = "";

		/**
		 * Returns false on any exception and shows a toast only when errorId is nonzero; handleUrl
		 * ignores the result and reports the url as handled either way.
		 */
		private boolean launchIntent(String action, Uri intentUri, int errorId) {
			lastUrl = intentUri.toString();
			try {
				Intent intent = new Intent(action, intentUri);
				
				startActivity(intent);
				return true;
			}
			catch (Exception e) {
				if (errorId != 0) {
					Toast.makeText(getApplicationContext(), errorId, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}

		/**
		 * Builds the intent with DeviceCapabilities.createSmsIntent and toasts a generic "no app"
		 * message on any failure.
		 */
		private boolean launchIntentForUri(Uri uri, String scheme) {
			lastUrl = uri.toString();
			try {
				Intent intent = DeviceCapabilities.createSmsIntent(uri, scheme);
				
				startActivity(intent);
				return true;
			}
			catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		/**
		 * Returns true when the url was dealt with here and the WebView must not load it, false to
		 * let the WebView load it. Checks run in a fixed order: app links, then tel, sms, mailto,
		 * geo, market and vnd.youtube intents, then the externalLinks branch, then the asset and
		 * blank-page cases.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String uriString = uri.toString();

			if (UriChecks.isAppLink(uri)) {
				if (!DeviceCapabilities.openInternalLink(Custompage414024.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			}
			if ("tel".equals(scheme)) {
				// The tel url is normalized first and then converted as a number before
				// ACTION_DIAL opens the dialer.
				launchIntent(Intent.ACTION_DIAL, UriConverter.convert(UriChecks.normalizeTel(uri), UriConverter.NUMBER), R.string.dialer_not_available);
				return true;
			}

			if (!externalLinks && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				launchIntentForUri(UriConverter.convert(uri, UriConverter.NUMBER), scheme);
				return true;
			}
			
			if ("mailto".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, UriConverter.convert(uri, UriConverter.ADDRESS), R.string.no_email_clients_configured);
				return true;
			}
	
			if ("geo".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, UriConverter.convert(uri, UriConverter.ADDRESS), R.string.no_app_found_to_open_map_location);
				return true;
			}
	
			if ("market".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, UriConverter.convert(uri, UriConverter.NUMBER), R.string.no_app_found_to_open_market_link);
				return true;
			}
	
			if ("vnd.youtube".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, UriConverter.convert(uri, UriConverter.VIDEO), R.string.no_app_found_to_open_url);
				return true;
			}
			
			// With externalLinks on, urls that shouldLoadInWebView reports return false and load inside the
			// WebView; every other url is opened outside it and lastUrl records the normalized
			// form.
			if (externalLinks) {
				// Declared outside the try so the catch can tell whether conversion to an external
				// uri succeeded before the failure.
				Uri externalUri = null;
				try {
					if (UriChecks.shouldLoadInWebView(uri)) {
						lastUrl = uriString;
						return false;
					}
					externalUri = UriConverter.toExternalUri(uri);
					uriString = externalUri.toString();
					try {
						DeviceCapabilities.openUrl(view.getContext(), uriString);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					uri = externalUri;
					lastUrl = uriString;
					return true;
				} catch (Exception e) {
					if (UriChecks.shouldLoadInWebView(uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.formatForDisplay(UriChecks.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
						lastUrl = uriString;
						return true;
					}
					// A non-null externalUri means conversion worked and opening failed, so the
					// toast names the converted address.
					if (externalUri != null) {
						uri = externalUri;
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
						lastUrl = uriString;
						return true;
					}
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
					lastUrl = uriString;
					return true;
				}
			}
			
			if ("file:///android_asset/webkit/".equals(uriString)) {
				return false;
			}
			
			// a blank page re-handles or reloads the last requested url
			if ("about:blank".equalsIgnoreCase(uriString)) {
				uri = Uri.parse(lastUrl);
				if (uri != null) {
					scheme = uri.getScheme();
					boolean open = ("mivorio".equals(scheme) ||
							"tel".equals(scheme) ||
							"mailto".equals(scheme) ||
							"geo".equals(scheme) ||
							"market".equals(scheme) ||
							"vnd.youtube".equals(scheme) ||
							"sms".equals(scheme) ||
							"smsto".equals(scheme));
					if (open) {
						handleUrl(view, uri);
						return true;
					}
				}
				view.loadUrl(lastUrl);
			    return true;
			}

			lastUrl = uriString;
			return false;
		}

		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// On API 24 and later the request-based overload is called, and it delegates to the
			// same handleUrl.
			return handleUrl(view, request.getUrl());
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty url is consumed (returns true) rather than loaded, and lastUrl
			// records it.
			if ((null != url) && !url.equals("")) {
				return handleUrl(view, Uri.parse(url));
			}
			lastUrl = url;
			return true;
		}

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			loading = true;
			startRefreshAnimation();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			loading = false;
			// refreshItem is null until the options menu has been created.
			if (refreshItem != null) {
				MenuItemCompat.collapseActionView(refreshItem);
			}
			
			// Flushes cookies to storage after each page finishes.
			CookieSyncManager.getInstance().sync();
		}
		
	}

	/**
	 * Expanding the refresh item's action view shows the spinner; onPageFinished collapses it.
	 */
	protected final void startRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
		}
	}

	private final class CustomWebChromeClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size, e.g. an estimate of 5 MB yields a 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}
		
		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, final GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				// The prompt is granted at once only when both fine and coarse location are
				// already held; otherwise the callback is stored and permission is requested.
				boolean hasHighAccuracyPermission = (android.support.v4.content.ContextCompat.checkSelfPermission(Custompage414024.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
				boolean hasLowAccuracyPermission = (android.support.v4.content.ContextCompat.checkSelfPermission(Custompage414024.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
				if (hasHighAccuracyPermission && hasLowAccuracyPermission) {
					callback.invoke(origin, true, false);
				}
				else {
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;
					// With no rationale needed for either permission the system request goes out
					// directly; otherwise an explanation dialog comes first.
					if (!(ActivityCompat.shouldShowRequestPermissionRationale(Custompage414024.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
						  ActivityCompat.shouldShowRequestPermissionRationale(Custompage414024.this, Manifest.permission.ACCESS_COARSE_LOCATION))) {
						ActivityCompat.requestPermissions(Custompage414024.this, locationPermissions, 1);
					} else {
						String message = getString(R.string.location_permission_request);
						
						DialogInterface.OnClickListener showRequestListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
							        ActivityCompat.requestPermissions(Custompage414024.this, locationPermissions, 1);
									break;
							
								case DialogInterface.BUTTON_NEGATIVE:
									// Cancel and dismissal deny at once; OK sends the system
									// request, whose answer arrives in onRequestPermissionsResult.
									pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
									break;
								}
							}
						};
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}
						};
						new AlertDialog.Builder(Custompage414024.this)
	    					.setMessage(message)
	    					.setPositiveButton(android.R.string.ok, showRequestListener)
	    					.setNegativeButton(android.R.string.cancel, showRequestListener)
	    					.setOnCancelListener(cancelListener)
	    					.create()
	    					.show();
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
		// Other request codes, or a result with no stored prompt, go to the superclass.
		if (requestCode != 1 || pendingGeoCallback == null || pendingGeoOrigin == null) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}

		// Granted only when the array is non-empty and every entry is granted, e.g. [GRANTED,
		// DENIED] gives false and an empty (interrupted) result gives false.
		boolean granted = false;
		if (grantResults.length > 0) {
			granted = true;
			for (int granting : grantResults) {
				if (granting != PackageManager.PERMISSION_GRANTED) {
					granted = false;
					break;
				}
			}
		}
		
		// retain is false, so the WebView asks again on the next geolocation request.
		pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
		pendingGeoCallback = null;
		pendingGeoOrigin = null;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		if (activityId == -1) {
			activityId = ActivityIdResolver.resolve(this);
		}
		
		setToolbarTitle(R.string.Custompage414024_activity_title);    

		// Created here so the getInstance calls in onPageFinished, onPause and onResume have an
		// instance.
		CookieSyncManager.createInstance(this);
		
		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new CustomWebChromeClient());
		
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		
		webView.setWebViewClient(new CustomWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// Mixed-content mode and third-party cookies exist only from Lollipop (API 21) on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Pinch zoom stays available while the on-screen zoom buttons are hidden.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				// Downloads open in an app that views the mimetype; if none exists, the url is
				// passed to DeviceCapabilities.openUrl instead.
				Intent viewIntent = new Intent(Intent.ACTION_VIEW);
				viewIntent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(viewIntent);
				} catch (ActivityNotFoundException e) {
					DeviceCapabilities.openUrl(webView.getContext(), url);
				}
			}
		});
		
		String pageName = "";
		Intent startIntent = getIntent();
		if (startIntent != null) {
			pageName = startIntent.getStringExtra("com.mivorio.dev626263.app618122.NAVIGATION_PAGE");
		}
		
		String fileName = null;
		// getStringExtra returns null when the extra is absent, so null and empty both leave
		// fileName null.
		if (pageName != null && !pageName.equals("")) {
			fileName = "file:///android_asset/" + "Custompage414024" + pageName;
			if (!hasNoParentSegments(fileName)) {
				fileName = null;
			}
		}
		
		// An asset page from the intent wins over saved state, which wins over the default content
		// url.
		if (fileName != null) {
			webView.loadUrl(fileName);
		}
		else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} 
		else {
			webView.loadUrl(getString(R.string.Custompage414024_webview_content));
		}

		// onDelayedAdLoad repeats this same call into contentAdLayout.
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdPlacement.AdPosition.DEFAULT);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdPlacement.AdPosition.DEFAULT);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Pairs with restoreState in onCreate so the WebView's history survives recreation.
		webView.saveState(outState);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// The WebView is paused by name through callWebViewMethod, and cookie syncing stops until
		// onResume restarts it.
		callWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	protected void onResume() {
		super.onResume();
		callWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// refreshItem is set here; if a page is already loading the spinner starts immediately.
		refreshItem = menu.findItem(R.id.refresh);
		if (loading) {
			startRefreshAnimation();
		}
	    return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		    case R.id.refresh:
		    	if (null != webView)
		    		webView.reload();
		        return true;
		    default:
		        return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back walks the WebView's history first and leaves the screen only when there is no
	    // earlier page.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
	        webView.goBack();
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}

    private int lastState = -1;
}
