/*
 * Robolectric tests that launch the two web-page activities from explicit intents and drive them
 * by calling their web view client callbacks, menu items and key handlers directly. Each test then
 * checks what Robolectric recorded: the last URL loaded into the web view, the intents the page
 * started, the latest toast and the latest dialog. Intents that a page fires are passed back
 * through start, so a page opened from another page is built the same way as the first.
 */
package com.mivorio.dev842139.app983285;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * The intent must name an explicit component, because the class to build is read from it and
	 * getComponent would otherwise return null.
	 */
	private Activity start(Intent intent) throws Exception {
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity page = Robolectric.buildActivity(type, intent).setup().get();
		// Idling the main looper runs work the page posted during setup, so its first load has
		// happened before any assertion.
		shadowOf(page.getMainLooper()).idle();
		return page;
	}

	private Activity facebook() throws Exception {
		return start(new Intent().setClassName(app, Facebook68709.class.getName()));
	}

	private Activity website() throws Exception {
		return start(new Intent().setClassName(app, Website742335.class.getName()));
	}

	private static WebView webView(Activity page) {
		return (WebView) page.findViewById(R.id.webView1);
	}

	private static WebViewClient client(Activity page) {
		return shadowOf(webView(page)).getWebViewClient();
	}

	/**
	 * Scans the toolbar menu for a title. It returns null when the title is absent, which the
	 * tests use to check that a page leaves its own entry out of its menu.
	 */
	private static MenuItem menuItem(Activity page, String title) {
		Menu menu = ((Toolbar) page.findViewById(R.id.toolbar)).getMenu();
		for (int i = 0; i < menu.size(); i++) {
			if (title.contentEquals(menu.getItem(i).getTitle())) {
				return menu.getItem(i);
			}
		}
		return null;
	}

	@Test
	public void facebookOpensTheOtherWebPageFromItsNavigation() throws Exception {
		Activity facebook = facebook();
		assertEquals("Facebook", facebook.getTitle().toString());
		assertEquals(app.getString(R.string.Facebook68709_webview_content), shadowOf(webView(facebook)).getLastLoadedUrl());
		assertNull(menuItem(facebook, "Facebook"));
		assertNotNull(menuItem(facebook, "Audio 1"));

		// getNextStartedActivity removes the intent it returns, so each started intent can be read
		// only once.
		assertTrue(facebook.onOptionsItemSelected(menuItem(facebook, "Website")));
		Activity website = start(shadowOf(facebook).getNextStartedActivity());
		assertEquals("Website", website.getTitle().toString());
		assertEquals(app.getString(R.string.Website742335_webview_content), shadowOf(webView(website)).getLastLoadedUrl());
		assertNull(menuItem(website, "Website"));

		website.onOptionsItemSelected(menuItem(website, "Facebook"));
		assertEquals(Facebook68709.class.getName(), shadowOf(website).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void linksOpenTheirAppOrToastWhenNoneCan() throws Exception {
		// Each row holds the link, the action expected on the started intent, and the toast's
		// string resource id written as decimal text, which is parsed back when the toast is
		// checked.
		String[][] links = {
				{ "tel:5551234", Intent.ACTION_DIAL, "" + R.string.dialer_not_available },
				{ "sms:5551234", Intent.ACTION_SENDTO, "" + R.string.no_app_found_to_open_url },
				{ "smsto:5551234", Intent.ACTION_SENDTO, "" + R.string.no_app_found_to_open_url },
				{ "mailto:me@localhost", Intent.ACTION_VIEW, "" + R.string.no_email_clients_configured },
				{ "geo:34.24,101.23", Intent.ACTION_VIEW, "" + R.string.no_app_found_to_open_map_location },
				{ "market://details?id=x", Intent.ACTION_VIEW, "" + R.string.no_app_found_to_open_market_link },
				{ "vnd.youtube:abc", Intent.ACTION_VIEW, "" + R.string.no_app_found_to_open_url } };
		for (Activity page : new Activity[] { facebook(), website() }) {
			WebView view = webView(page);
			// Returning false for an http URL leaves the load to the web view itself.
			assertFalse(client(page).shouldOverrideUrlLoading(view, "http://localhost:8000/next"));
			for (String[] link : links) {
				assertTrue(client(page).shouldOverrideUrlLoading(view, link[0]));
				Intent started = shadowOf(page).getNextStartedActivity();
				assertEquals(link[1], started.getAction());
				assertEquals(link[0], started.getDataString());
			}
			// With activity checking on, starting an intent that no activity resolves throws,
			// which makes each page fall back to its toast. Turning it off again afterwards lets
			// the second page's first loop record intents again.
			shadowOf(app).checkActivities(true);
			for (String[] link : links) {
				assertTrue(client(page).shouldOverrideUrlLoading(view, link[0]));
				assertEquals(app.getString(Integer.parseInt(link[2])), ShadowToast.getTextOfLatestToast());
			}
			shadowOf(app).checkActivities(false);
		}
	}

	@Test
	public void appLinkOpensTheNamedPageOrToasts() throws Exception {
		Activity facebook = facebook();
		// The host of the app-scheme link names the page to open, and its path is loaded from that
		// page's asset folder.
		assertTrue(client(facebook).shouldOverrideUrlLoading(webView(facebook), "mivorio://Website742335/about.html"));
		Activity website = start(shadowOf(facebook).getNextStartedActivity());
		assertEquals("file:///android_asset/Website742335/about.html", shadowOf(webView(website)).getLastLoadedUrl());

		// An unknown page name starts nothing and puts the name into the failure toast.
		assertTrue(client(website).shouldOverrideUrlLoading(webView(website), "mivorio://Nowhere"));
		assertNull(shadowOf(website).getNextStartedActivity());
		assertEquals(app.getString(R.string.failed_to_open_url, "Nowhere"), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backWalksThePageHistoryThenLeaves() throws Exception {
		for (Activity page : new Activity[] { facebook(), website() }) {
			shadowOf(webView(page)).setCanGoBack(true);
			// While the web view can go back, the back key is consumed by exactly one goBack and
			// the page stays open.
			assertTrue(page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
			assertEquals(1, shadowOf(webView(page)).getGoBackInvocations());
			assertFalse(page.isFinishing());

			shadowOf(webView(page)).setCanGoBack(false);
			// Both down and up events are sent so that the activity's own back handling runs and
			// finishes the page.
			page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			assertTrue(page.isFinishing());
		}
		// with its renderer gone the page has no web view left, and back leaves it
		for (Activity page : new Activity[] { facebook(), website() }) {
			client(page).onRenderProcessGone(webView(page), null);
			page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			assertTrue(page.isFinishing());
		}
	}

	@Test
	public void failedPageShowsBlankAndRetryOrRefreshReloadsIt() throws Exception {
		for (Activity page : new Activity[] { facebook(), website() }) {
			WebView view = webView(page);
			String url = "http://localhost:8000/down";
			client(page).onPageStarted(view, url, null);
			// While a load is in progress, the Refresh item carries an action view, and finishing
			// a page load clears it.
			assertNotNull(menuItem(page, "Refresh").getActionView());
			client(page).onReceivedError(view, WebViewClient.ERROR_CONNECT, "refused", url);
			assertEquals("about:blank", shadowOf(view).getLastLoadedUrl());
			client(page).onPageStarted(view, "about:blank", null);
			client(page).onPageFinished(view, "about:blank");
			assertNull(menuItem(page, "Refresh").getActionView());

			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// The retry may be posted rather than run at once, so the looper is idled before the
			// URL is checked.
			shadowOf(page.getMainLooper()).idle();
			assertEquals(url, shadowOf(view).getLastLoadedUrl());

			view.loadUrl("about:blank");
			// The web view now shows about:blank, yet Refresh loads the failed URL, so the page
			// keeps the URL that failed, not the one currently shown.
			page.onOptionsItemSelected(menuItem(page, "Refresh"));
			assertEquals(url, shadowOf(view).getLastLoadedUrl());
		}
	}
}
