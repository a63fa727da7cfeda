/*
 * Hosts one WebView screen: onCreate configures the view, installs UrlWebViewClient and
 * ChromeClient, and loads a bundled asset page named by the launching intent, a saved state, or
 * the configured start URL, in that order of preference. UrlWebViewClient decides for each
 * navigation whether the WebView loads a link itself or hands it to another app through an intent,
 * and keeps the last handled link in lastUrl so a later about:blank navigation can replay it. Page
 * start and finish callbacks toggle pageLoading, which the options menu reads to show a progress
 * view on the refresh item. Geolocation prompts are parked in pendingLocationCallback and
 * pendingLocationOrigin until the runtime permission result arrives in onRequestPermissionsResult.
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
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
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

public class Facebook68709 extends MivorioActivity {
	WebView webView;
	/**
	 * -1 means not yet resolved; onCreate asks ResourceUtil for the style only while the value is
	 * still -1.
	 */
	int activityStyle = -1;
	private int savedFlags = -1;
	/**
	 * When true, sms and smsto links skip their own branch and every scheme not matched earlier
	 * goes through the generic branch in handleUrl; no code in this class sets it, so it stays
	 * false.
	 */
	private boolean handleAllSchemes = false;
	/**
	 * True between onPageStarted and onPageFinished; onCreateOptionsMenu reads it to restore the
	 * spinner when the menu is built after a load began.
	 */
	private boolean pageLoading = false;
    MenuItem refreshItem;
	/**
	 * While false, onCreate leaves WebView geolocation off and ChromeClient answers every prompt
	 * with a denial.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives built-in zoom, zoom support, overview mode and wide viewport together in onCreate.
	 */
	private boolean zoomEnabled = true;
	/**
	 * Requested together under request code 1, which onRequestPermissionsResult matches.
	 */
	private static String[] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };
    /**
     * Set only when a geolocation prompt needs a runtime permission request, and cleared once the
     * result has been passed to it.
     */
    private GeolocationPermissions.Callback pendingLocationCallback = null;
    private String pendingLocationOrigin = null;
    /**
     * URL of the most recently started page other than about:blank, so the error placeholder never
     * replaces the page that Retry and refresh reload.
     */
    private String currentUrl;
    /**
     * True between onResume and onPause; showConnectionError shows its dialog only while it is
     * true.
     */
    private boolean resumed;

	private static MivorioActivity.ThemeChecker parentChecker = new MivorioActivity.ThemeChecker();

    /**
     * Looks up a public no-argument WebView method by name through reflection and calls it; lookup
     * and call failures are swallowed, and nothing happens when webView is null, as after
     * onRenderProcessGone.
     */
    private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			}
			catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ignored) {
			}
		}
	}

	/**
	 * Routes every navigation through handleUrl: true keeps the WebView on its page (the link went
	 * elsewhere or was replayed), false lets the WebView load it.
	 */
	final class UrlWebViewClient extends WebViewClient {
		String lastUrl = ""; //keep track of last successfully opened Url
		
		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, String url) {
			// A null or empty link stops navigation, and lastUrl takes that empty value.
			if ((url == null) || (url.equals(""))) {
				lastUrl = url;
				return true; //we will handle empty links as page navigation stopping
			}
			else {
				Uri uri = Uri.parse(url);
				return handleUrl(view, uri);
			}
		}
		
		/**
		 * The request-based overload passes the request URL straight to handleUrl, without the
		 * empty-link check of the string overload.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, WebResourceRequest request) {
			return handleUrl(view, request.getUrl());
		}

		/*
		 * returns true if the url was handled outside of the WebView
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			// Checks run in a fixed order: app links, then the external schemes, then the
			// handleAllSchemes branch, then the asset and about:blank special cases.
			String uriScheme = uri.getScheme();
			String uriStr = uri.toString();
			// App links open through LinkUtils; a failure shows a toast with the link's display
			// name, and either way true is returned so the current page stays.
			if (UriUtils.isAppLink(uri)) {
				if (!LinkUtils.openAppLink(Facebook68709.this, uri))
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayName(uri)), Toast.LENGTH_SHORT).show();
				//don't change view
				lastUrl = uri.toString();
				return true;
			}
			//check different schemes & handle dialer, mailto, geo, market links
			if ("tel".equals(uriScheme)) {
				// The number is pulled out of the tel link and rebuilt through UriBuilder before
				// ACTION_DIAL; true is returned even when no dialer starts.
				String phoneNumber = UriUtils.getPhoneNumber(uri);
				launchIntentWithFallback(Intent.ACTION_DIAL, UriBuilder.fromString(phoneNumber, 5432), R.string.dialer_not_available);
				return true;
			}
			else if (    handleAllSchemes == false
					&& ("sms".equals(uriScheme) || "smsto".equals(uriScheme))) {
				launchExternalIntent(UriBuilder.withFlags(uri, 5432), uriScheme);
				return true;
			}
			else if ("mailto".equals(uriScheme)) {
				launchIntentWithFallback(Intent.ACTION_VIEW, UriBuilder.withFlags(uri, 5418), R.string.no_email_clients_configured);
				return true;
			} 
			else if ("geo".equals(uriScheme)) {
				launchIntentWithFallback(Intent.ACTION_VIEW, UriBuilder.withFlags(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			} 
			else if ("market".equals(uriScheme)) {
				launchIntentWithFallback(Intent.ACTION_VIEW, UriBuilder.withFlags(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			} 
			else if ("vnd.youtube".equals(uriScheme)) {
				launchIntentWithFallback(Intent.ACTION_VIEW, UriBuilder.withFlags(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}
			else if (handleAllSchemes) {
				Uri fixedUri = null;
				try {
					if (UriUtils.isWebLink(uri)) {
						lastUrl = uriStr;
						return false;
					}
					fixedUri = UriBuilder.normalize(uri);
					uriStr = fixedUri.toString();
					try {
						LinkUtils.openUrl(view.getContext(), uriStr);
					}
					catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = uriStr;
					return true; //don't change view
				}
				catch (Exception ignored) {
				}
				
				// After an exception the toast names the web link, the normalized link if
				// normalize succeeded, or the raw link; every case returns true, so the WebView
				// does not navigate.
				if (UriUtils.isWebLink(uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatDisplayName(UriUtils.getDisplayName(uri))), Toast.LENGTH_SHORT).show();
				}
				else if (fixedUri != null) {
					//don't change view
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayName(fixedUri)), Toast.LENGTH_SHORT).show();
					lastUrl = uriStr;
					return true;
				}
				else {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayName(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uriStr;
				return true;
			}

			// This asset URL is loaded by the WebView without updating lastUrl.
			if ("file:///android_asset/webkit/".equals(uriStr)) {
				return false;
			}
			else if ("about:blank".equalsIgnoreCase(uriStr)) {
				// handle the last external link again, or reload the last url
				Uri lastUri = Uri.parse(lastUrl);
				if (lastUri != null) {
					String scheme = lastUri.getScheme();
					if (    "mivorio".equals(scheme)
							|| "tel".equals(scheme)
							|| "mailto".equals(scheme)
							|| "geo".equals(scheme)
							|| "market".equals(scheme)
							|| "vnd.youtube".equals(scheme)
							|| "sms".equals(scheme)
							|| "smsto".equals(scheme) ) {
						handleUrl(view, lastUri);
					}
					else {
						view.loadUrl(lastUrl);
					}
				}
				else {
					view.loadUrl(lastUrl);
				}
				return true;
			}
			// Every remaining link is recorded and left to the WebView.
			lastUrl = uriStr;
			return false;
		}
		

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			if (!url.equals("about:blank")) {
                currentUrl = url;
			}
			pageLoading = true;
			showLoadingState();
		}
		
		@SuppressWarnings("deprecation")
		@Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Both error overloads funnel the failing URL into showConnectionError; this one
			// serves versions that do not call the request-based overload.
			showConnectionError(view, failingUrl);
        }
		
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			showConnectionError(view, request.getUrl().toString());
		}

        @Override
		public void onLoadResource(WebView view, String url) {
		}
		
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@TargetApi(Build.VERSION_CODES.O)
		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// Drops the crashed view and returns true so the app process keeps running; afterwards
			// the null checks in onKeyDown, onSaveInstanceState, refresh and invokeWebViewMethod
			// skip the view.
			if (webView != null) {
				webView.destroy();
				webView = null;
			}

			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Clears the spinner by removing the refresh item's action view, then flushes cookies
			// to storage.
			pageLoading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
			}
			CookieSyncManager.getInstance().sync();
			// Clearing history on the blank placeholder keeps the back key from stepping into
			// pages that preceded it.
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}
		
		/**
		 * Acts only when the failing URL is the current page, so a failed image or script with a
		 * different URL is ignored. The dialog appears only while resumed and not finishing; Retry
		 * reloads currentUrl, which survives because onPageStarted skips about:blank.
		 */
		private void showConnectionError(final WebView view, String url) {
			if (currentUrl != null && currentUrl.equals(url)) {
				//show a blank page instead of the failed one
				view.loadUrl("about:blank");
				if (resumed && !isFinishing()) {
					android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Facebook68709.this);
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");
					builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							if (currentUrl != null) {
								view.loadUrl(currentUrl);
							}
						}
					});
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
						}
					});
					builder.create().show();
				}
			}
		}

		private boolean launchExternalIntent(Uri intentUri, String scheme) {
			// Recorded before the attempt, so the about:blank replay can retry the same intent;
			// any failure gives a toast and false.
			lastUrl = intentUri.toString();
			try {
                Intent intent = LinkUtils.createIntent(intentUri, scheme);
				startActivity(intent);
				return true;
			}
			catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		private boolean launchIntentWithFallback(String action, Uri intentUri, int fallbackMessage) {
			// Same as launchExternalIntent but with a plain action intent; a fallbackMessage of 0
			// suppresses the toast.
			lastUrl = intentUri.toString();
			try {
				Intent intent = new Intent(action, intentUri);
				startActivity(intent);
				return true;
			}
			catch (Exception e) {
            if (fallbackMessage != 0)
				Toast.makeText(getApplicationContext(), fallbackMessage, Toast.LENGTH_SHORT).show();
				return false;
			}
		}
	}
	
	// handles database quota and geolocation prompts
	final class ChromeClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size; an estimate of 5 MB yields a 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}
		
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// With both location permissions held the origin is allowed at once, with retain false
			// so the choice is not remembered; otherwise the callback waits for the permission
			// request.
			if (geolocationEnabled) {
				if (     (ContextCompat.checkSelfPermission(Facebook68709.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
						&& (ContextCompat.checkSelfPermission(Facebook68709.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
					callback.invoke(origin, true, false);
				}
				else {
					pendingLocationCallback = callback;
					pendingLocationOrigin = origin;
					
					// check if we should show request info
					if (    (!ActivityCompat.shouldShowRequestPermissionRationale(Facebook68709.this, Manifest.permission.ACCESS_FINE_LOCATION))
							&& (!ActivityCompat.shouldShowRequestPermissionRationale(Facebook68709.this, Manifest.permission.ACCESS_COARSE_LOCATION))) {
						// No rationale needed, so the system request is shown directly; when one
						// is needed, OK requests the permissions while Cancel or dismissal denies
						// the pending origin.
						ActivityCompat.requestPermissions(Facebook68709.this, locationPermissions, 1);
					}
					else {
						String message = Facebook68709.this.getString(R.string.location_permission_request);
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Facebook68709.this, locationPermissions, 1);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									// make sure the callback is invoked
									pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
									break;
								}
							}
						};

						new android.support.v7.app.AlertDialog.Builder(Facebook68709.this)
								.setMessage(message)
								.setPositiveButton(android.R.string.ok, listener)
								.setNegativeButton(android.R.string.cancel, listener)
								.setOnCancelListener(new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										// make sure the callback is invoked
										pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
									}
								})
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
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// parentChecker is static, so every instance of this activity shares the one checker.
		return parentChecker.matchesTheme(this, "material");
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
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
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Website";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Facebook68709_activity_title);
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// The style is resolved after super.onCreate and only once per instance.
    	if (activityStyle == -1) {
    		activityStyle = ResourceUtil.getActivityStyle(this);
    	}
    	this.setToolbarTitle(R.string.Facebook68709_activity_title);
        CookieSyncManager.createInstance(this);
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());
        if (geolocationEnabled) {
        	webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new UrlWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Database files go under the app's own data directory, built from the package name.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// From Lollipop on, mixed content uses compatibility mode and third-party cookies are
		// accepted for this view.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				CookieManager cookieManager = CookieManager.getInstance();
				cookieManager.setAcceptThirdPartyCookies(webView, true);
			}
		}

		// Plugins are switched on for every SDK level above 7.
		if (Build.VERSION.SDK_INT > 7) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		
		// A download is offered to any app that views its URL with the reported MIME type; if none
		// exists the URL is opened through LinkUtils instead.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(intent);
				}
				catch (ActivityNotFoundException e) {
					//no app can open the download, open the url instead
					LinkUtils.openUrl(webView.getContext(), url);
				}
			}
		});
		
		String navigationPage = "";
		Intent intent = getIntent();
        //read the offline page requested by the navigation
        if (intent != null) {
        	navigationPage = intent.getStringExtra(LinkUtils.NAVIGATION_PAGE);
        }
        // An intent extra wins over saved state, which wins over the start URL resource. The extra
        // is appended directly to the asset base path, so an extra of "/page.html" becomes that
        // path plus "/page.html", and it must carry its own separator.
        boolean loadOfflinePage = (navigationPage != null ) && (!navigationPage.equals(""));
        if (loadOfflinePage) {
            String url = "file:///android_asset/Facebook68709" + navigationPage;
            webView.loadUrl(url);
        }
        else if (savedInstanceState != null) {
        	webView.restoreState(savedInstanceState);
        }
        else {
			webView.loadUrl(getString(R.string.Facebook68709_webview_content));
        }
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		// The ad container is filled here and again in onDelayedAdLoad.
		AdLoader.load(this, contentAdLayout);
    }
    
    @Override
    public void onDelayedAdLoad() {
    	super.onDelayedAdLoad();
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.load(this, contentAdLayout);
    }
    
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView's history; only when it cannot go back, or the view is
        // gone, does the activity handle the key.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (webView != null) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

	@Override
	public void onPause() {
		super.onPause();
		// The WebView is paused and cookie syncing stopped each time the activity leaves the
		// foreground; onResume reverses both.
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
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        //Save the WebView state here
    	if (webView != null) {
    		// Saved state is what onCreate restores when no offline page is requested.
    		webView.saveState(outState);
    	}
    }
    
    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.webview_options_menu, menu);
        // The refresh item is captured for the spinner; if a load began before the menu existed,
        // the spinner is applied now.
        refreshItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
        	showLoadingState();
        }
        return super.onCreateOptionsMenu(menu);
    }
    
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    // Prefers currentUrl so that after an error the real page loads again instead
                    // of the blank placeholder.
                    if (currentUrl != null) {
                        webView.loadUrl(currentUrl);
                    } else {
                        webView.reload();
                    }
                }
            return true;
        }
    	return super.onOptionsItemSelected(item);
	}
	
	protected final void showLoadingState() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
		}
	}

	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request code 1 matches the location request. Access is granted only if results are
		// non-empty and every entry is granted, so an empty array from an interrupted request
		// counts as denial. The pending pair is cleared after invoking, so a later result with
		// code 1 goes to super.
		if ((requestCode == 1) && (pendingLocationCallback != null) && (pendingLocationOrigin != null)) {
			boolean granted = true;
			if (grantResults.length > 0) {
				for (int result : grantResults) {
					// if user denied any permission, we don't take that
					if (result != PackageManager.PERMISSION_GRANTED) {
						granted = false;
						break;
					}
				}
			} else {
				granted = false;
			}
			pendingLocationCallback.invoke(pendingLocationOrigin, granted, false);
			pendingLocationCallback = null;
			pendingLocationOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
    }
}
