/*
 * Hosts one WebView screen that loads a bundled asset page named by an intent extra, a saved
 * WebView state, or a configured start URL, and spins the toolbar refresh item while a page loads.
 * The page client records the last started URL in currentUrl. When that URL fails, it shows a
 * blank page and a retry dialog, and it sends tel, sms, mailto, geo, market and vnd.youtube links
 * to native apps. The chrome client answers location prompts, keeping the callback and origin in
 * shared fields until onRequestPermissionsResult reports the runtime permission outcome for
 * request code 1. Lifecycle callbacks pause and resume the WebView and cookie syncing.
 */
package com.mivorio.dev842139.app983285;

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
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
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

public class Website742335 extends MivorioActivity {
  /**
   * While false, onCreate leaves WebView geolocation off and ChromeClient denies every location
   * prompt.
   */
  private boolean geolocationEnabled = false;
  /**
   * Drives the built-in zoom, zoom support, overview mode and wide viewport settings together in
   * onCreate.
   */
  private boolean zoomEnabled = true;
  /**
   * Set by ChromeClient when a runtime permission request is needed and cleared by
   * onRequestPermissionsResult after answering; both pending fields must be non-null for that
   * method to handle request code 1.
   */
  private GeolocationPermissions.Callback pendingGeoCallback = null;
  private String pendingGeoOrigin = null;

  /**
   * Both permissions are requested together, and a prompt is granted without asking only when both
   * are already held.
   */
  private static String[] LOCATION_PERMISSIONS = new String[]{
      Manifest.permission.ACCESS_FINE_LOCATION,
      Manifest.permission.ACCESS_COARSE_LOCATION
  };

  MenuItem refreshItem;
  WebView webView;
  /**
   * -1 means not yet resolved, so onCreate reads the style from ResourceUtil only when no value
   * was set earlier.
   */
  int activityStyle = -1;
  private int pendingId = -1;
  /**
   * While false, sms and smsto links go through launchUri and the LinkUtils branch of
   * handleUrlOverride is skipped.
   */
  private boolean useExternalHandler = false;
  /**
   * Kept so onCreateOptionsMenu can start the spinner when the menu is built after a page has
   * already started loading.
   */
  private boolean loading = false;
  /**
   * True between onResume and onPause; handleLoadError shows its dialog only while this is true.
   */
  private boolean resumed;
  /**
   * Last URL a page started loading, other than about:blank; refresh, error handling and the retry
   * button all use it.
   */
  private String currentUrl;

  /**
   * Looks up a public no-argument WebView method by name through reflection and calls it, doing
   * nothing when the view is null; every lookup or invocation failure is swallowed, so the call is
   * best-effort.
   */
  private void invokeWebViewMethod(String name) {
    if (webView != null) {
      try {
        Method m = WebView.class.getMethod(name);
        m.invoke(webView);
      } catch (NoSuchMethodException e) {
      } catch (IllegalAccessException e) {
      } catch (InvocationTargetException e) {
      }
    }
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Website";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Website742335_activity_title);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if (activityStyle == -1) {
      activityStyle = ResourceUtil.getActivityStyle(this);
    }

    setToolbarTitle(R.string.Website742335_activity_title);
    // The sync manager must exist before onPause, onResume and onPageFinished call getInstance on
    // it.
    CookieSyncManager.createInstance(this);

    webView = (WebView) findViewById(R.id.webView1);
    webView.setWebChromeClient(new ChromeClient());
    if (geolocationEnabled) {
      webView.getSettings().setGeolocationEnabled(true);
    }
    webView.setWebViewClient(new WebPageClient());
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    webView.getSettings().setLightTouchEnabled(true);
    webView.getSettings().setDatabaseEnabled(true);
    // Database files go under the app's own data directory, built from the package name.
    webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
    webView.getSettings().setDomStorageEnabled(true);
    // Mixed-content mode and third-party cookies are only set on Lollipop and later.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
      CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
    }
    if (Build.VERSION.SDK_INT > 7) {
      webView.getSettings().setPluginState(WebSettings.PluginState.ON);
    }
    // Pinch zoom follows zoomEnabled while the on-screen zoom buttons stay hidden.
    webView.getSettings().setBuiltInZoomControls(zoomEnabled);
    webView.getSettings().setDisplayZoomControls(false);
    webView.getSettings().setSupportZoom(zoomEnabled);
    webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
    webView.getSettings().setUseWideViewPort(zoomEnabled);
    // A download is offered to an app for its URL and MIME type; if none accepts it, the URL is
    // opened through LinkUtils instead.
    webView.setDownloadListener(new DownloadListener() {
      public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(Uri.parse(url), mimeType);
        try {
          startActivity(i);
        } catch (ActivityNotFoundException e) {
          LinkUtils.openUrl(webView.getContext(), url);
        }
      }
    });

    // An empty default keeps the blank check below valid when there is no intent; getStringExtra
    // may still give null, which the check also covers.
    String startPage = "";
    Intent intent = getIntent();
    if (intent != null) {
      startPage = intent.getStringExtra(LinkUtils.NAVIGATION_PAGE);
    }

    if (startPage == null || startPage.equals("")) {
      if (savedInstanceState != null) {
        webView.restoreState(savedInstanceState);
      } else {
        webView.loadUrl(getString(R.string.Website742335_webview_content));
      }
    } else {
      String pageUrl = "file:///android_asset/Website742335" + startPage;
      webView.loadUrl(pageUrl);
    }

    // The ad is loaded here and loaded again in onDelayedAdLoad into the same layout.
    AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  //Menu and UI handling code\\
  protected final void startRefreshAnimation() {
    // Swaps the refresh item for a progress view; before the menu exists there is no item, and
    // onCreateOptionsMenu starts it later through the loading flag.
    if (refreshItem != null)
      android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.webview_options_menu, menu);

    refreshItem = menu.findItem(R.id.refresh);
    if (loading)
      startRefreshAnimation();

    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.refresh:
        if (webView != null) {
          // Loading currentUrl instead of reloading means that after an error has replaced the
          // page with about:blank, refresh goes back to the failed URL and not to the blank page.
          if (currentUrl != null) {
            webView.loadUrl(currentUrl);
          } else {
            webView.reload();
          }
        }
        break;

      default:
        return super.onOptionsItemSelected(item);
    }
    return true;
  }
  //end

  //Event Code\\
  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Back key navigates the WebView history first
    if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
      webView.goBack();
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  protected void setContentView() {
    // Supplies the layout that holds webView1 and contentAdLayout, which onCreate looks up.
    setContentView(R.layout.webview_main);

  }

  @Override
  public void onPause() {
    super.onPause();

    // WebView.onPause is called through reflection by name, so the call is skipped quietly if it
    // cannot be made.
    invokeWebViewMethod("onPause");

    CookieSyncManager.getInstance().stopSync();
    resumed = false;
  }

  @Override
  public void onResume() {
    super.onResume();

    invokeWebViewMethod("onResume");

    CookieSyncManager.getInstance().startSync();
    resumed = true;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Only request code 1 with a pending location prompt is handled here; every other result goes
    // to the superclass.
    if (requestCode != 1 || pendingGeoCallback == null || pendingGeoOrigin == null) {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      return;
    }
    // Location is allowed only when every requested permission was granted
    boolean granted = grantResults.length > 0;
    for (int result : grantResults) {
      if (result != PackageManager.PERMISSION_GRANTED) {
        granted = false;
        break;
      }
    }
    // The last argument false tells the WebView not to remember the decision; the fields are then
    // cleared so no later result can reuse this callback.
    pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
    pendingGeoCallback = null;
    pendingGeoOrigin = null;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (webView != null) {
      // Pairs with restoreState in onCreate, which is used only when no start page extra is given.
      webView.saveState(outState);
    }
  }

  @Override
  public void onStart() {
    super.onStart();
  }

  @Override
  public void onStop() {
    super.onStop();
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }
  // end Event Code\\

  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  /**
   * One checker instance is shared by every instance of this activity.
   */
  private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();

  protected boolean isParentReachable() {
    return themeChecker.matchesTheme(this, "material");
  }

  protected boolean isToolbarEnabled() {
    return true;
  }

  // Web client that hands links the WebView does not handle itself to native apps:
  // tel:, sms: and smsto:, mailto:, geo:, market: and vnd.youtube:.
  // With the external handler enabled, other links may be opened through LinkUtils.
  final class WebPageClient extends WebViewClient {
    /**
     * Last link seen by the override logic; the about:blank branch of handleUrlOverride uses it to
     * retry that link.
     */
    String lastUri = "";

    // Prevent further loading to avoid lots of page loads. We throw up a dialog instead.
    private void handleLoadError(final WebView view, String url) {
      // Only an error for the main page URL is acted on, so failures for other URLs are ignored.
      // about:blank does not replace currentUrl in onPageStarted, and onPageFinished clears
      // history for it, so Back does not return to the failed page.
      if (currentUrl != null && currentUrl.equals(url)) {
        view.loadUrl("about:blank");

        // The dialog is built only while the activity is in the foreground and not finishing.
        if (resumed && !isFinishing()) {
          android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website742335.this);
          builder.setTitle("No Internet connection");
          builder.setMessage("Please check your connection and try again.");
          builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              if (currentUrl != null) {
                view.loadUrl(currentUrl);
              }
            }
          });
          builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
            }
          });
          builder.create().show();
        }
      }
    }

    /**
     * Both error overloads, the request-based one and the older one, send the failing URL to the
     * same handler.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.N)
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
      String url = request.getUrl().toString();
      handleLoadError(view, url);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String url) {
      handleLoadError(view, url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      // Skipping about:blank keeps currentUrl pointing at the failed page, so retry and refresh go
      // back to it.
      if (!url.equals("about:blank"))
        currentUrl = url;

      loading = true;
      startRefreshAnimation();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      loading = false;

      if (refreshItem != null)
        android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);

      // Cookies are flushed after each finished page.
      CookieSyncManager.getInstance().sync();

      if (url.equals("about:blank")) {
        view.clearHistory();
      }
    }

    @Override
    public void onLoadResource(WebView view, String url) {
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
      return super.shouldInterceptRequest(view, url);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.N)
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      Uri uri = request.getUrl();
      return handleUrlOverride(view, uri);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String sUrl) {
      // A null or empty URL is not parsed. It is stored as lastUri, and the load is cancelled by
      // returning true.
      if (sUrl != null && !sUrl.equals("")) {
        Uri uri = Uri.parse(sUrl);   // convert actual link to a URI
        return handleUrlOverride(view, uri);
      }
      lastUri = sUrl;
      return true;
    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
      // The WebView is destroyed and the field nulled. Returning true reports the crash as
      // handled, and the null checks in the refresh, back-key and pause/resume code then skip the
      // view.
      if (webView != null) {
        webView.destroy();
        webView = null;
      }
      return true;
    }

    /**
     * Records lastUri before launching. On any exception it shows the given string resource,
     * unless it is 0, and returns false. The callers in handleUrlOverride return true either way,
     * so the WebView never loads these links itself.
     */
    private boolean startIntent(String action, Uri uri, int error) {
      lastUri = uri.toString();

      try {
        Intent intent = new Intent(action, uri);
        startActivity(intent);
      } catch (Exception e) {
        if (error != 0)
          Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
        return false;
      }
      return true;
    }

    /**
     * Returns true when the link was handled outside the WebView or dropped, and false to let the
     * WebView load it. The checks run in order: app links, native schemes, the external handler,
     * the asset root, about:blank, then the default.
     */
    private final boolean handleUrlOverride(WebView view, Uri uri) {
      String scheme = uri.getScheme();
      final String url = uri.toString();

      if (UriUtils.isAppLink(uri)) {
        if (!LinkUtils.openAppLink(Website742335.this, uri)) {
          Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayName(uri)), Toast.LENGTH_SHORT).show();
        }
        lastUri = uri.toString();
        return true;
      }

      // <a href="tel:5551234567">Call Me</a>
      if ("tel".equals(scheme)) {
        // ACTION_DIAL opens the dialer with the number filled in and leaves placing the call to
        // the user.
        startIntent(Intent.ACTION_DIAL, UriBuilder.fromString(UriUtils.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
        return true;
      }

      // <a href="sms:5551234567">SMS Me</a> or <a href="smsto:5551234567">SMS Me</a>
      if (!useExternalHandler && ("sms".equals(scheme) || "smsto".equals(scheme))) {
        launchUri(UriBuilder.withFlags(uri, 5432), scheme);
        return true;
      }

      if ("mailto".equals(scheme)) {
        startIntent(Intent.ACTION_VIEW, UriBuilder.withFlags(uri, 5418), R.string.no_email_clients_configured);
        return true;
      }

      // <a href="geo:34.24,101.23">Map it</a>
      if ("geo".equals(scheme)) {
        startIntent(Intent.ACTION_VIEW, UriBuilder.withFlags(uri, 5418), R.string.no_app_found_to_open_map_location);
        return true;
      }

      // <a href="market://details?id=java.sun.com"/>...</a>
      if ("market".equals(scheme)) {
        startIntent(Intent.ACTION_VIEW, UriBuilder.withFlags(uri, 5432), R.string.no_app_found_to_open_market_link);
        return true;
      }

      if ("vnd.youtube".equals(scheme)) {
        startIntent(Intent.ACTION_VIEW, UriBuilder.withFlags(uri, 5383), R.string.no_app_found_to_open_url);
        return true;
      }

      // Use LinkUtils to open
      if (useExternalHandler) {
        Uri newUri = null;
        String newUrl = null;
        try {
          if (UriUtils.isWebLink(uri)) {
            lastUri = url;
            return false;
          }

          newUri = UriBuilder.normalize(uri);
          newUrl = newUri.toString();
          try {
            LinkUtils.openUrl(view.getContext(), newUrl);
          } catch (ActivityNotFoundException ex) {
            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
          }
          lastUri = newUrl;
          return true;
        } catch (Exception e) {
          // If normalizing or opening throws, the toast names the link. When a normalized URI was
          // already built, its name is used and lastUri records it.
          if (UriUtils.isWebLink(uri)) {
            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatDisplayName(UriUtils.getDisplayName(uri))), Toast.LENGTH_SHORT).show();
          } else if (newUri != null) {
            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayName(newUri)), Toast.LENGTH_SHORT).show();
            lastUri = newUrl;
            return true;
          } else {
            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayName(uri)), Toast.LENGTH_SHORT).show();
          }
          lastUri = url;
          return true;
        }
      }

      // The bundled webkit asset folder URL always loads in the WebView.
      if ("file:///android_asset/webkit/".equals(url)) {
        return false;
      }

      // On about:blank, retry the last link.
      if ("about:blank".equalsIgnoreCase(url)) {
        // If the last link used one of the listed native schemes, it is dispatched again through
        // this method; otherwise the WebView loads it, e.g. a recorded http link is loaded again.
        Uri blocked = Uri.parse(lastUri);
        boolean valid = blocked != null &&
            ("mivorio".equals(blocked.getScheme()) ||
                "tel".equals(blocked.getScheme()) ||
                "mailto".equals(blocked.getScheme()) ||
                "geo".equals(blocked.getScheme()) ||
                "market".equals(blocked.getScheme()) ||
                "vnd.youtube".equals(blocked.getScheme()) ||
                "sms".equals(blocked.getScheme()) ||
                "smsto".equals(blocked.getScheme()));

        if (valid) {
          handleUrlOverride(view, blocked);
        } else {
          view.loadUrl(lastUri);
        }
        return true;
      }

      // Any other link is recorded and loaded by the WebView itself.
      lastUri = url;
      return false;
    }

    /**
     * The intent is built by LinkUtils from the URI and scheme; any launch failure shows the
     * generic no-app toast and returns false.
     */
    private boolean launchUri(final Uri uri, String scheme) {
      lastUri = uri.toString();

      try {
        Intent intent = LinkUtils.createIntent(uri, scheme);
        startActivity(intent);
      } catch (Exception e) {
        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
        return false;
      }
      return true;
    }
  }

  /**
   * Answers WebView location prompts against the runtime location permissions and grants database
   * storage quota.
   */
  final class ChromeClient extends WebChromeClient {

    @Override
    public void onGeolocationPermissionsShowPrompt(final String origin,
                                                   GeolocationPermissions.Callback callback) {
      // With geolocation off, the prompt is denied without asking, as in the else branch below.
      if (geolocationEnabled) {
        if (android.support.v4.content.ContextCompat.checkSelfPermission(Website742335.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
            android.support.v4.content.ContextCompat.checkSelfPermission(Website742335.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
          // Both permissions are already held, so the origin is allowed without storing anything.
          callback.invoke(origin, true, false);
        } else {
          // Stored so the permission result, or the rationale dialog below, can answer this prompt
          // later.
          pendingGeoCallback = callback;
          pendingGeoOrigin = origin;

          // If neither permission needs a rationale, the system request is made at once; otherwise
          // a dialog explains it first.
          if (!android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(Website742335.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
              !android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(Website742335.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            android.support.v4.app.ActivityCompat.requestPermissions(Website742335.this, LOCATION_PERMISSIONS, 1);
          } else {
            String message = getString(R.string.location_permission_request);

            // One listener serves both buttons: OK starts the system request, and Cancel denies
            // the pending origin.
            DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    android.support.v4.app.ActivityCompat.requestPermissions(Website742335.this, LOCATION_PERMISSIONS, 1);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                    pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                    break;
                }
              }
            };
            // Dismissing the dialog without a button also denies the pending origin.
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
              public void onCancel(DialogInterface dialog) {
                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
              }
            };

            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website742335.this);
            builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, positiveListener)
                .setNegativeButton(android.R.string.cancel, positiveListener)
                .setOnCancelListener(cancelListener);
            builder.create().show();
          }
        }
      } else {
        callback.invoke(origin, false, false);
      }
    }

    /**
     * Each database is granted twice the estimated size, e.g. an estimate of 5,000,000 bytes sets
     * a 10,000,000-byte quota; currentQuota and totalUsedQuota are not considered.
     */
    @Override
    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
                                        long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
      // double the initial suggested size.
      quotaUpdater.updateQuota(estimatedSize * 2);
    }
  }
}
