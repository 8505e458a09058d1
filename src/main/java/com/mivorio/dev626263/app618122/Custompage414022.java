/*
 * Shows one custom page in a WebView and sends links the page should not load itself to other apps
 * or screens. onCreate sets up the WebView and picks what to show: an asset page named in the
 * starting intent, then saved WebView state, then a URL from a string resource. PageClient's load
 * callbacks set pageLoading and drive the refresh item's action view; onCreateOptionsMenu reads
 * the same flag in case a load began before the menu existed. ChromeClient keeps a pending
 * geolocation callback and origin, which onRequestPermissionsResult answers once the system dialog
 * returns. PageClient records each URL it handles in lastUrl so that a later about:blank
 * navigation can replay it.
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

public class Custompage414022 extends MivorioActivity
{
  /**
   * -1 means the id has not been resolved yet; onCreate replaces it only while it still holds that
   * value.
   */
  int activityId = -1;
  /**
   * One checker is shared by every instance of this activity; isParentReachable asks it about the
   * "material" parent.
   */
  private static MivorioActivity.ActivityChecker parentChecker = new MivorioActivity.ActivityChecker();

  WebView webView;
  MenuItem refreshItem;

  private int settingIndex = -1;
  /**
   * Chooses which branch handleUrl takes for links that no scheme check has claimed.
   */
  private boolean externalLinks = true;
  /**
   * Written by PageClient.onPageStarted and onPageFinished. onCreateOptionsMenu reads it so that a
   * menu built during a load still shows the refresh animation.
   */
  private boolean pageLoading = false;

  @SuppressWarnings("FieldCanBeLocal")
  private boolean geolocationEnabled = false;
  /**
   * Drives four WebView settings in onCreate: built-in zoom, zoom support, overview mode and wide
   * viewport.
   */
  private boolean zoomEnabled = true;

  /**
   * The WebView's geolocation request is held here while the runtime permission dialog is open.
   * The pair is cleared once onRequestPermissionsResult answers it.
   */
  private GeolocationPermissions.Callback pendingGeoCallback = null;
  private String pendingGeoOrigin = null;

  /**
   * Looks up a public no-argument WebView method by name and calls it on webView. A missing
   * method, an access failure or an exception thrown inside the call is swallowed, and nothing
   * happens while webView is null.
   */
  private void invokeWebViewMethod(String name)
  {
    if (webView != null)
    {
      try
      {
        WebView.class.getMethod(name).invoke(webView);
      }
      catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ignored) {
        // Method does not exist, do nothing
      }
    }
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Custom Page";
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Custompage414022_activity_title);
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.webview_main);
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  protected boolean isParentReachable()
  {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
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
    // The activity id is looked up only if it has not already been set.
    if (activityId == -1) activityId = ActivityIdResolver.resolve(this);
    setToolbarTitle(R.string.Custompage414022_activity_title);

    // onPause, onResume and onPageFinished call CookieSyncManager.getInstance(), which depends on
    // this instance having been created first.
    CookieSyncManager.createInstance(this);
    webView = (WebView)findViewById(R.id.webView1);
    webView.setWebChromeClient(new ChromeClient());
    if (geolocationEnabled)
    {
      webView.getSettings().setGeolocationEnabled(true);
    }
    webView.setWebViewClient(new PageClient());
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    webView.getSettings().setLightTouchEnabled(true);
    webView.getSettings().setDatabaseEnabled(true);
    // Storage goes under the app's own data directory, built from the package name.
    webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
    webView.getSettings().setDomStorageEnabled(true);
    // From Lollipop on, mixed HTTP/HTTPS content is allowed in compatibility mode and third-party
    // cookies are accepted for this WebView.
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
    // A download is handed to the system as a VIEW intent with the reported MIME type. If no
    // activity accepts it, DeviceCapabilities.openUrl is tried with the bare URL.
    webView.setDownloadListener(new DownloadListener()
    {
      public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(url), mimeType);
        try
        {
          startActivity(intent);
        }
        catch (ActivityNotFoundException e)
        {
          DeviceCapabilities.openUrl(webView.getContext(), url);
        }
      }
    });

    String page = "";
    Intent startingIntent = getIntent();
    if (startingIntent != null)
    {
      page = startingIntent.getStringExtra("com.mivorio.dev626263.app618122.NAVIGATION_PAGE");
    }
    // The intent survives recreation, so when the extra is present it wins over savedInstanceState
    // and the asset page reloads instead of being restored.
    if ((page != null) && (!page.equals("")))
    {
      String filePath = "file:///android_asset/Custompage414022" + page;
      webView.loadUrl(filePath);
    }
    else if (savedInstanceState != null)
    {
      webView.restoreState(savedInstanceState);
    }
    else
    {
      webView.loadUrl(getString(R.string.Custompage414022_webview_content));
    }

    // onDelayedAdLoad repeats this call into the same layout.
    AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdPlacement.AdPosition.CONTENT);
  }

  @Override
  public boolean onCreateOptionsMenu(android.view.Menu menu)
  {
    getMenuInflater().inflate(R.menu.webview_options_menu, menu);
     // Kept so that startRefreshAnimation and onPageFinished can expand and collapse it. It stays
     // null until the menu is built, and both of those callers check for that.
     refreshItem = menu.findItem(R.id.refresh);
    if (pageLoading) this.startRefreshAnimation();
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
    // Back first walks the WebView's history. The activity handles the key only when the WebView
    // has no earlier page.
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
    // Only the refresh item is handled here. It reloads the current page and reports the item
    // consumed even if webView is null.
    if (item.getItemId() != R.id.refresh)
    {
      return super.onOptionsItemSelected(item);
    }
    if (webView != null)
    {
      webView.reload();
    }
    return true;
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    // Pauses the WebView and stops cookie syncing; onResume restarts both in the same order.
    invokeWebViewMethod("onPause");
    CookieSyncManager.getInstance().stopSync();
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
    // Stores the WebView's history in the activity bundle; onCreate restores it only when no page
    // extra is present.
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

  /**
   * The expanded action view acts as the loading indicator. This is a no-op until
   * onCreateOptionsMenu has captured the item.
   */
  protected final void startRefreshAnimation()
  {
    if (refreshItem != null)
    {
      MenuItemCompat.expandActionView(refreshItem);
    }
  }

  private final class ChromeClient extends WebChromeClient
  {
    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback)
    {
      // When geolocation is off, every page request is denied at once. When it is on, the request
      // is allowed only if both fine and coarse location are already granted; otherwise it is
      // parked until the user decides.
      if (geolocationEnabled)
      {
        if ((ContextCompat.checkSelfPermission(Custompage414022.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
            (ContextCompat.checkSelfPermission(Custompage414022.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED))
        {
          // The third argument false means WebView does not remember the decision, so the origin
          // is asked again next time.
          callback.invoke(origin, true, false);
        }
        else
        {
          // Stored before any dialog appears, because the answer arrives later in a different
          // callback.
          pendingGeoCallback = callback;
          pendingGeoOrigin = origin;
          // If the system advises showing a rationale for either permission, an explanation dialog
          // appears. OK goes on to the system request with code 1; Cancel or dismissing the dialog
          // denies the origin.
          if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage414022.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
              ActivityCompat.shouldShowRequestPermissionRationale(Custompage414022.this, Manifest.permission.ACCESS_COARSE_LOCATION))
          {
            String msg = getString(R.string.location_permission_request);
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
            {
              public void onClick(final DialogInterface dialog, final int id)
              {
                switch (id)
                {
                  case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(Custompage414022.this, LOCATION_PERMISSIONS, 1);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                    pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                    break;
                }
              }
            };
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
            {
              public void onCancel(DialogInterface dialogInterface)
              {
                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
              }
            };
            // noinspection ConstantConditions
            new AlertDialog.Builder(Custompage414022.this).setMessage(msg).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
          }
          else
          {
            // No rationale is needed, so the system permission request is made directly with the
            // same code 1 that onRequestPermissionsResult checks.
            ActivityCompat.requestPermissions(Custompage414022.this, LOCATION_PERMISSIONS, 1);
          }
        }
      }
      else
      {
        callback.invoke(origin, false, false);
      }
    }

    @Override
    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater)
    {
      // Grants twice the estimated size; for example, an estimate of 5 MB yields a 10 MB quota.
      quotaUpdater.updateQuota(2 * estimatedDatabaseSize);
    }
  }
  /**
   * Both permissions are requested together, and the result handler needs every entry granted.
   */
  private static String[] LOCATION_PERMISSIONS = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // Only code 1 with a parked request is handled here; any other result goes to the superclass.
    if ((requestCode != 1) || (pendingGeoCallback == null) || (pendingGeoOrigin == null))
    {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    else
    {
      // An empty result (e.g. the request was interrupted) counts as denied
      boolean granted = grantResults.length > 0;
      // A single non-granted entry denies the request. For example, [GRANTED, DENIED] gives false,
      // and only [GRANTED, GRANTED] allows it.
      if (grantResults.length > 0)
      {
        for (int grantResult : grantResults)
        {
          if (grantResult != PackageManager.PERMISSION_GRANTED)
          {
            granted = false;
            break;
          }
        }
      }
      // The pair is cleared after answering, so a later code-1 result with nothing parked falls
      // through to the superclass.
      pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
      pendingGeoCallback = null;
      pendingGeoOrigin = null;
    }
  }

  @SuppressWarnings("RedundantIfStatement")
  private final class PageClient extends WebViewClient
  {
    /**
     * Records the last URL that handleUrl or its helpers dealt with. The about:blank case replays
     * it.
     */
    String lastUrl = "";

    /**
     * lastUrl is recorded before the launch, so it is kept even when no activity accepts the
     * intent. Any launch failure shows the given message, unless its id is 0, and returns false.
     */
    private boolean launchAction(String action, Uri uri, int errorMsgId)
    {
      lastUrl = uri.toString();
      try
      {
        Intent intent = new Intent(action, uri);
        startActivity(intent);
        return true;
      }
      catch (Exception ex)
      {
        if (errorMsgId != 0)
        {
          Toast.makeText(getApplicationContext(), errorMsgId, Toast.LENGTH_SHORT).show();
        }
        return false;
      }
    }

    /**
     * Like launchAction, but DeviceCapabilities builds the intent from the URI and its sms/smsto
     * scheme, and a failure always shows the generic "no app" message.
     */
    private boolean launchIntent(Uri uri, String scheme)
    {
      lastUrl = uri.toString();
      try
      {
        Intent intent = DeviceCapabilities.createSmsIntent(uri, scheme);
        startActivity(intent);
        return true;
      }
      catch (Exception ex)
      {
        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
        return false;
      }
    }

    /**
     * Uses the shouldOverrideUrlLoading convention: true means the WebView does not load the URI,
     * and false lets it load. The checks run in a fixed order, so app links and scheme handlers
     * take priority over the externalLinks rules.
     */
    private boolean handleUrl(WebView view, Uri uri)
    {
      String scheme = uri.getScheme();
      String url = uri.toString();
      // App links open inside the app. They are consumed even when opening fails, and the failure
      // is reported with the link's display form.
      if (UriChecks.isAppLink(uri))
      {
        if (!DeviceCapabilities.openInternalLink(Custompage414022.this, uri))
        {
          Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
        }
        lastUrl = uri.toString();
        return true;
      }
      if ("tel".equals(scheme))
      {
        // The number is normalized and converted, then the dialer opens with it pre-filled rather
        // than placing a call.
        launchAction(Intent.ACTION_DIAL, UriConverter.convert(UriChecks.normalizeTel(uri), UriConverter.NUMBER), R.string.dialer_not_available);
        return true;
      }
      // sms and smsto are handed off here only when externalLinks is false. Otherwise they fall
      // into the externalLinks block below.
      if ((!externalLinks) && (("sms".equals(scheme)) || ("smsto".equals(scheme))))
      {
        launchIntent(UriConverter.convert(uri, UriConverter.NUMBER), scheme);
        return true;
      }
      // This and the next three scheme cases ignore launchAction's result, so the URI is consumed
      // even when no app can open it.
      if ("mailto".equals(scheme))
      {
        launchAction(Intent.ACTION_VIEW, UriConverter.convert(uri, UriConverter.ADDRESS), R.string.no_email_clients_configured);
        return true;
      }
      if ("geo".equals(scheme))
      {
        launchAction(Intent.ACTION_VIEW, UriConverter.convert(uri, UriConverter.ADDRESS), R.string.no_app_found_to_open_map_location);
        return true;
      }
      if ("market".equals(scheme))
      {
        launchAction(Intent.ACTION_VIEW, UriConverter.convert(uri, UriConverter.NUMBER), R.string.no_app_found_to_open_market_link);
        return true;
      }
      if ("vnd.youtube".equals(scheme))
      {
        launchAction(Intent.ACTION_VIEW, UriConverter.convert(uri, UriConverter.VIDEO), R.string.no_app_found_to_open_url);
        return true;
      }
      // With externalLinks set, web links load in the WebView and anything else is resolved and
      // handed to another app. Every path except web links returns true, so the checks below run
      // only when externalLinks is false.
      if (externalLinks)
      {
        String resolvedUrl = null;
        Uri resolved = null;
        try
        {
          // URIs that UriChecks accepts for in-page loading are left to the WebView.
          if (UriChecks.shouldLoadInWebView(uri))
          {
            lastUrl = url;
            return false;
          }
          // Any other URI is converted to an external form and opened elsewhere. An
          // ActivityNotFoundException only shows a message, and the link still counts as handled.
          resolved = UriConverter.toExternalUri(uri);
          resolvedUrl = resolved.toString();
          try
          {
            DeviceCapabilities.openUrl(view.getContext(), resolvedUrl);
          }
          catch (ActivityNotFoundException ignored)
          {
            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
          }
          lastUrl = resolvedUrl;
          return true;
        }
        catch (Exception ignored)
        {
          // Resolving or opening the link failed, report which URL could not be opened
          if (UriChecks.shouldLoadInWebView(uri))
          {
            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.formatForDisplay(UriChecks.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
          }
          else
          {
            // A resolved URI that then failed to open is named in the message and recorded. If
            // resolution itself threw, the original URI is reported instead.
            if (resolved != null)
            {
              Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(resolved)), Toast.LENGTH_SHORT).show();
              lastUrl = resolvedUrl;
              return true;
            }
            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
          }
          lastUrl = url;
          return true;
        }
      }
      // This exact asset directory URL is always left for the WebView to load.
      if ("file:///android_asset/webkit/".equals(url))
      {
        return false;
      }
      // Navigating to about:blank replays lastUrl. If its scheme is one of those handed to other
      // apps, it is routed through handleUrl again; for example, a lastUrl of "tel:123" reopens
      // the dialer. Any other lastUrl is reloaded in the WebView. Either way the blank page itself
      // is never shown.
      if ("about:blank".equalsIgnoreCase(url))
      {
        Uri lastUri = Uri.parse(lastUrl);
        boolean handled = false;
        if (lastUri != null)
        {
          String lastScheme = lastUri.getScheme();
          handled = ("mivorio".equals(lastScheme)) || ("tel".equals(lastScheme)) || ("mailto".equals(lastScheme)) || ("geo".equals(lastScheme)) || ("market".equals(lastScheme)) || ("vnd.youtube".equals(lastScheme)) || ("sms".equals(lastScheme)) || ("smsto".equals(lastScheme));
        }
        if (handled)
        {
          this.handleUrl(view, lastUri);
        }
        else
        {
          view.loadUrl(lastUrl);
        }
        return true;
      }
      // Ordinary URLs are recorded and loaded in the WebView.
      lastUrl = url;
      return false;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
      // A null or empty URL is consumed, so nothing loads, and it is still recorded as lastUrl.
      if ((url == null) || (url.equals("")))
      {
        lastUrl = url;
        return true;
      }
      return this.handleUrl(view, Uri.parse(url));
    }

    /**
     * On API 24 and later this variant receives the request's parsed Uri directly and does not
     * apply the empty-URL check.
     */
    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest webResourceRequest)
    {
      return this.handleUrl(view, webResourceRequest.getUrl());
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
    public void onPageStarted(WebView view, String url, Bitmap favicon)
    {
      // Starts the refresh indicator and sets the flag that a later onCreateOptionsMenu checks.
      pageLoading = true;
      startRefreshAnimation();
    }

    @Override
    public void onPageFinished(WebView view, String url)
    {
      // Stops the indicator and flushes cookies from memory to storage so that cookies the page
      // set are persisted.
      pageLoading = false;
      if (refreshItem != null)
      {
        MenuItemCompat.collapseActionView(refreshItem);
      }
      CookieSyncManager.getInstance().sync();
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
    {
    }
  }
}
