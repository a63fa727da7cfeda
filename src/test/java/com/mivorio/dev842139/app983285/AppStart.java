/*
 * Starts whichever activity the manifest marks as launcher, lets it run for two seconds, and then
 * prints its title, its activity class, its toolbar menu titles and the text its content views
 * show. It asserts nothing, so the printed lines are the whole result.
 */
package com.mivorio.dev842139.app983285;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the manifest's launcher activity and prints what its screen shows:
 * mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() throws Exception {
		// The launch intent comes from the package manager, so the manifest decides which activity
		// is started.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity page = Robolectric.buildActivity(type, launch).setup().get();
		// This is a two-second deadline that the host's await polls against, so the page's
		// background loading has time to finish before anything is printed.
		final long until = System.currentTimeMillis() + 2000;
		new AppHost().await(() -> System.currentTimeMillis() > until);
		System.out.println("== " + page.getTitle() + " (" + type.getSimpleName() + ")");
		Menu menu = ((Toolbar) page.findViewById(R.id.toolbar)).getMenu();
		for (int i = 0; i < menu.size(); i++) {
			System.out.println("menu: " + menu.getItem(i).getTitle());
		}
		print(page.findViewById(android.R.id.content));
	}

	/**
	 * Walks the view tree depth first. A WebView prints its URL. The toolbar is skipped because
	 * its menu was already printed. A shown TextView prints its text. A group recurses into its
	 * children. Any other view prints nothing.
	 */
	private static void print(View view) {
		if (view instanceof WebView) {
			System.out.println("web page: " + ((WebView) view).getUrl());
		}
		else if (view instanceof Toolbar) {
			return;
		}
		else if (view instanceof TextView && view.isShown()) {
			System.out.println(((TextView) view).getText());
		}
		else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
