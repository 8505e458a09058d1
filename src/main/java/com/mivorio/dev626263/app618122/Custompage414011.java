/*
 * An Android screen that shows a page in a WebView and sends links by URI scheme either to the
 * WebView or to other apps. onCreate sets up the WebView with JavaScript, DOM and database
 * storage, cookies and optional zoom. It then picks the first page from an intent extra, saved
 * state or a string resource, and loads an ad. CustomWebViewClient routes each link and keeps
 * lastUrl so it can replay it after about:blank. CustomWebChromeClient answers geolocation prompts
 * by holding the callback and origin in fields until a request with code 1 finishes in
 * onRequestPermissionsResult. The lifecycle methods pause and resume the WebView and cookie
 * syncing.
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

public class Custompage414011 extends MivorioActivity 
{
	WebView webView;
	MenuItem refreshItem;
	/**
	 * -1 marks the id as not yet resolved, so onCreate asks ActivityIdResolver only once.
	 */
	int activityId= -1;
	
	private int pendingState = -1;
	/**
	 * When true, links that UriChecks does not keep in the WebView are opened in other apps, and
	 * sms/smsto links go through that generic branch instead of the SMS intent.
	 */
	private boolean handleUrlsExternally = true;
	/**
	 * Set in onPageStarted and cleared in onPageFinished; onCreateOptionsMenu reads it to restart
	 * the spinner if the menu is built while a page is loading.
	 */
	private boolean pageLoading = false;
	/**
	 * False here, so onCreate leaves geolocation off and every page prompt is denied without
	 * asking the user.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives five zoom and viewport settings in onCreate at once.
	 */
	private boolean zoomEnabled = true;
	
	/**
	 * Set while a permission request or rationale dialog is open, and read when the answer arrives
	 * asynchronously; onRequestPermissionsResult clears both fields.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;
    /**
     * Both permissions are requested together, and onRequestPermissionsResult allows location only
     * if every one of them is granted.
     */
    private static String[] locationPermissions = {
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
        };
        
        /**
         * Static, so every instance of this screen shares one checker.
         */
        private static MivorioActivity.ActivityChecker parentChecker = new MivorioActivity.ActivityChecker();
        
        /**
         * Calls a public no-argument WebView method by name through reflection; if the method does
         * not exist or throws, the call is dropped silently.
         */
        private void invokeWebViewMethod(final String name)
        {
                // Guards against calls before onCreate has assigned webView.
                if (webView == null)
             	   return;
                
                try
                {
                        final Method method = WebView.class.getMethod(name);
                        method.invoke(webView);
                }
                catch (NoSuchMethodException e)
                {
                        // Ignore
                }
                catch (IllegalAccessException e)
                {
                        // Ignore
                }
                catch (InvocationTargetException e)
                {
                        // Ignore
                }
        }

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Expanding the action view shows the loading indicator; this does nothing until
	 * onCreateOptionsMenu has stored refreshItem.
	 */
	protected final void startRefreshAnimation()
	{
		if (refreshItem != null)
			MenuItemCompat.expandActionView(refreshItem);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Custompage414011_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Custom Page";
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		if (activityId == -1)
			activityId = ActivityIdResolver.resolve(this);
		setToolbarTitle(R.string.Custompage414011_activity_title);

		// The cookie sync manager must exist before onPause, onResume and onPageFinished call
		// getInstance.
		CookieSyncManager.createInstance(this);
		
		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new CustomWebChromeClient());

		if (geolocationEnabled)
			webView.getSettings().setGeolocationEnabled(true);
		
		webView.setWebViewClient(new CustomWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // The database path is built from the package name, for example
        // /data/data/<package>/databases/.
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        
        // Mixed content mode and the third-party cookie setting are only available from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
        	webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
        {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
    	
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom follows zoomEnabled, but the on-screen zoom buttons stay hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        
		// Handle download requests from the WebView
		webView.setDownloadListener(new DownloadListener() 
		{
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
		    {
				// Hands the download URL and MIME type to any app that can view them; if no app
				// matches, DeviceCapabilities.openUrl retries with the URL alone.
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

		// Set default URL as first page
		String contentUrl = "";

		// getStringExtra returns null when the extra is missing, and the null check below handles
		// that.
		Intent intent = getIntent();
		if (intent != null)
			contentUrl = intent.getStringExtra("com.mivorio.dev626263.app618122.NAVIGATION_PAGE");
		// Priority for the first page: intent extra, then saved WebView state, then the default
		// content resource.
		if (contentUrl != null && !contentUrl.equals("")) 
		{
			contentUrl = "file:///android_asset/" + "Custompage414011" + contentUrl;
			webView.loadUrl(contentUrl);
		}

		else if (savedInstanceState != null)
		{
			// Restores the back/forward history written by onSaveInstanceState.
			webView.restoreState(savedInstanceState);
		}
		
		else
			webView.loadUrl(getString(R.string.Custompage414011_webview_content));
		
		
		// onDelayedAdLoad repeats the same call into the same layout.
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdPlacement.AdPosition.CONTENT);
	}
	
 	@Override
    public boolean onCreateOptionsMenu(Menu menu) 
 	{
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // Kept so startRefreshAnimation and onPageFinished can expand and collapse the item later.
        refreshItem = menu.findItem(R.id.refresh);

	    // The menu can be created after onPageStarted has already run, so the spinner is started
	    // again here.
	    if (pageLoading)
            startRefreshAnimation();

	    return super.onCreateOptionsMenu(menu);
 	}
 	
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdPlacement.AdPosition.CONTENT);
	}
 	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
	}
	
	@Override 
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// The back key walks the WebView history first and reaches the activity only when there is
		// no page to go back to.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) 
	    {
			webView.goBack();
	        return true;
	    } 

	     return super.onKeyDown(keyCode, event); 
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		if (item.getItemId() != R.id.refresh)
			return super.onOptionsItemSelected(item);

		// A reload fires onPageStarted, which starts the refresh animation.
		if (webView != null)
			webView.reload();

		return true;
	}

	
    @Override
      protected void onPause() 
    {
		super.onPause();
		// Pauses the WebView and stops cookie syncing; onResume undoes both in the same order.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Only a code-1 request with a pending geolocation prompt is handled here; any other
        // result goes to the superclass.
        if (requestCode != 1 || pendingGeoCallback == null || pendingGeoOrigin == null)
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        boolean allowLocation = false;

        // An empty result array leaves location denied. Otherwise every entry must be granted, so
        // [GRANTED, DENIED] gives false.
        if (grantResults.length > 0)
        {
            allowLocation = true;
            for (int result : grantResults)
            {
                if (result != PackageManager.PERMISSION_GRANTED)
                {
                    allowLocation = false;
                    break;
                }
            }
        }

        // The last argument is false, so the WebView does not keep the decision. Clearing the
        // fields afterwards means a later code-1 result without a prompt goes to the superclass.
        pendingGeoCallback.invoke(pendingGeoOrigin, allowLocation, false);
        pendingGeoCallback = null;
        pendingGeoOrigin = null;
    }
    
	@Override
      protected void onResume() 
    {
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	 public void onSaveInstanceState(Bundle outState) 
	{
	    super.onSaveInstanceState(outState);
	    // Writes the WebView history into the same bundle that onCreate later passes to
	    // restoreState.
	    webView.saveState(outState);
	 }
	
	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.webview_main);
	}

    private final class CustomWebChromeClient extends WebChromeClient 
    {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
                long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) 
        {
            // Grants twice the estimated size; an estimate of 5 MB raises the quota to 10 MB.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
        {
        	if (!geolocationEnabled)
        	{
        		callback.invoke(origin, false, false);
        		return;
        	}
            // Ask for the location permissions if either one is missing
            if (ContextCompat.checkSelfPermission(Custompage414011.this, Manifest.permission.ACCESS_FINE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(Custompage414011.this,
                            Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            {
                // Stored before asking, because the answer arrives later in
                // onRequestPermissionsResult or in the dialog listeners.
                pendingGeoCallback = callback;
                pendingGeoOrigin = origin;

                // If neither permission needs a rationale, the system request is shown at once;
                // otherwise the dialog below explains first.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(Custompage414011.this, Manifest.permission.ACCESS_FINE_LOCATION)
                        && !ActivityCompat.shouldShowRequestPermissionRationale(Custompage414011.this, Manifest.permission.ACCESS_COARSE_LOCATION))
                {
                    ActivityCompat.requestPermissions(Custompage414011.this, locationPermissions, 1);
                }
                else
                {
                    final String message = getString(R.string.location_permission_request);

                    // Explain why location is needed before asking again
                    final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Uses the same request code 1, so the result is resolved in
                                    // onRequestPermissionsResult.
                                    ActivityCompat.requestPermissions(Custompage414011.this, locationPermissions, 1);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                    break;
                            }
                        }
                    };

                    final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            // Dismissing the dialog without a button denies location, the same as
                            // the negative button.
                            pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                        }
                    };

                    new AlertDialog.Builder(Custompage414011.this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                            .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
                }
            }
            else
            	// We already have permission to use location
                callback.invoke(origin, true, false);
        }
    }    
    
    private final class CustomWebViewClient extends WebViewClient 
    {
        /**
         * The last URL handled or handed off; the about:blank branch of handleUrlLoad replays it.
         */
        String lastUrl = "";
        
        /**
         * Sends an SMS intent built by DeviceCapabilities. lastUrl is set before the attempt, so a
         * failed launch is still remembered; any exception shows a toast and returns false.
         */
        private boolean launchUriIntent(Uri uri, String scheme)
        {
			try 
			{
				lastUrl = uri.toString();
				Intent i = DeviceCapabilities.createSmsIntent(uri, scheme);
				startActivity(i);
			}
			catch (Exception ex)
			{
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
			return true;
        }
        
        /**
         * Starts a generic action intent; passing 0 as the message id turns off the failure toast.
         */
        private boolean launchActionIntent(String action, Uri uri, int unavailableMsgId)
        {
			try 
			{
				lastUrl = uri.toString();
				Intent i = new Intent(action, uri);
				startActivity(i);
			}
			catch (Exception ex)
			{
				if (unavailableMsgId != 0)
					Toast.makeText(getApplicationContext(), unavailableMsgId, Toast.LENGTH_SHORT).show();
				return false;
			}
			return true;
        }
 
        /**
         * Returns true when this code has handled the URL and the WebView must not load it, and
         * false to let the WebView load it. Checks run in order: app links, tel, sms (only when
         * not handling externally), mailto, geo, market, vnd.youtube, then the external or
         * internal fallback.
         */
        private boolean handleUrlLoad(WebView view, Uri uri)
        {
        	String scheme = uri.getScheme();
			String url = uri.toString();			
			
			if (UriChecks.isAppLink(uri))
			{
				// An app link counts as handled even if opening it fails, so the WebView never
				// loads it.
				if (!DeviceCapabilities.openInternalLink(Custompage414011.this, uri))
				{
					Toast.makeText(getApplicationContext(), 
							getString(R.string.failed_to_open_url, UriChecks.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
		        lastUrl = uri.toString();
				return true;	
			}
			else if ("tel".equals(scheme))
			{
				// The number is normalized and converted, then ACTION_DIAL opens the dialer with
				// it without placing the call.
				launchActionIntent(Intent.ACTION_DIAL, UriConverter.convert(UriChecks.normalizeTel(uri), UriConverter.NUMBER), R.string.dialer_not_available);
				return true;
			}
			else if (!handleUrlsExternally && ("sms".equals(scheme) || "smsto".equals(scheme)))
			{
		        launchUriIntent(UriConverter.convert(uri, UriConverter.NUMBER), scheme);
				return true;
			}
			else if ("mailto".equals(scheme))
			{
				launchActionIntent(Intent.ACTION_VIEW, UriConverter.convert(uri, UriConverter.ADDRESS), R.string.no_email_clients_configured);
				return true;
			}
			else if ("geo".equals(scheme))
			{
				launchActionIntent(Intent.ACTION_VIEW, UriConverter.convert(uri, UriConverter.ADDRESS), R.string.no_app_found_to_open_map_location);
				return true;
			}
			else if ("market".equals(scheme))
			{
				launchActionIntent(Intent.ACTION_VIEW, UriConverter.convert(uri, UriConverter.NUMBER), R.string.no_app_found_to_open_market_link);
				return true;
			}
			else if ("vnd.youtube".equals(scheme))
			{
				launchActionIntent(Intent.ACTION_VIEW, UriConverter.convert(uri, UriConverter.VIDEO), R.string.no_app_found_to_open_url);
				return true;
			}
			else if (handleUrlsExternally)
			{
				Uri uriModified = null;
				
		        try
				{
		        	if (UriChecks.shouldLoadInWebView(uri))
		        	{
		        		lastUrl = url;
						return false;
		        	}
		        	
					uriModified = UriConverter.toExternalUri(uri);
			        url = uriModified.toString(); // Reuse url variable for use as out-of-scope variable below
			        try
			        {
			        	DeviceCapabilities.openUrl(view.getContext(), url);
			        }
			        catch (ActivityNotFoundException e)
			        {
			        	Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			        }
			        lastUrl = url;
			        return true;
				}
				catch (Exception e)
				{
				}
				
				// Opening the URL failed; tell the user
				if (UriChecks.shouldLoadInWebView(uri))
		        {
					Toast.makeText(getApplicationContext(), 
							getString(R.string.failed_to_open_url, 
									UriChecks.formatForDisplay(UriChecks.toDisplayString(uri))),
									Toast.LENGTH_SHORT).show();
					lastUrl = url;
		        }
		        else
		        {
			        // A non-null uriModified means the conversion succeeded, so the toast shows
			        // the converted form; null means the conversion itself threw.
			        if (uriModified != null)
			        {
			        	Toast.makeText(getApplicationContext(), 
			        			getString(R.string.failed_to_open_url, UriChecks.toDisplayString(uriModified)), 
			        			Toast.LENGTH_SHORT).show();
				        lastUrl = url;
				        return true;
			        }

			        Toast.makeText(getApplicationContext(), 
		        			getString(R.string.failed_to_open_url, UriChecks.toDisplayString(uri)), 
		        			Toast.LENGTH_SHORT).show();
			        
			        lastUrl = url;
		        }
				
				// Every failure path returns true, so the WebView does not load a URL that could
				// not be opened.
				return true;
			}
			
			else
			{		        
				// This asset URL is always left to the WebView, and lastUrl is not updated.
				if ("file:///android_asset/webkit/".equals(url))
					return false;
				
				// On about:blank, handle the last URL again: device schemes go to their apps, anything else is reloaded
				if ("about:blank".equalsIgnoreCase(url))
				{					
				    Uri lastUri = Uri.parse(lastUrl);
			        String lastScheme = null;
			        boolean deviceScheme = false;
			        
				    if (lastUri != null && ((lastScheme = lastUri.getScheme()) != null))
				    {
						deviceScheme = "mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme)
								|| "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) ||
	                    			"sms".equals(lastScheme) || "smsto".equals(lastScheme);
				    }
				    
				    if (deviceScheme)
				    {
				    	handleUrlLoad(view, lastUri);
				        return true;
				    }
				    
					view.loadUrl(lastUrl);
					return true;
				}
				
				// Any other URL is recorded and left for the WebView to load.
				lastUrl = url;				
			}
		
			return false;
        }
		
		@Override
		@TargetApi(Build.VERSION_CODES.N) 
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) 
		{
			// The API 24+ overload passes the request's Uri straight to the shared routing logic.
			return handleUrlLoad(view, request.getUrl());
		}



		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) 
		{
			// A null or empty URL is recorded and swallowed, so nothing is loaded.
			if (url == null || url.equals("")) 
			{
				lastUrl = url;
				return true;
			}
			
		    return handleUrlLoad(view, Uri.parse(url));
		}
		
		@Override
	    public WebResourceResponse shouldInterceptRequest(WebView view, String url) 
	    {
			return super.shouldInterceptRequest(view, url);
	    }
		
        @Override
        public void onLoadResource(WebView view, String url) 
        {
        }        
       
        @Override
        public void onPageFinished(WebView view, String url) 
        {
        	// Clears the loading flag, collapses the spinner and writes the cookies to storage.
        	pageLoading = false;
        	if (refreshItem != null)
            	MenuItemCompat.collapseActionView(refreshItem);

        	CookieSyncManager.getInstance().sync();
        } 

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) 
        {
        	// Marks loading so that a menu built later also shows the spinner.
        	pageLoading = true;
        	startRefreshAnimation();
        } 
        
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) 
        {
        }
    }   
}
