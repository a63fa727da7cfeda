package com.mivorio.dev842139.app983285;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Locale;

/**
 * Base of every page: it sets the page's layout and toolbar up, and offers the other pages of
 * getParentClassNamesArray() as options-menu entries, so every page can be reached from any other.
 */
public abstract class MivorioActivity extends AppCompatActivity {
	private static final int NAVIGATION_GROUP = 1000;

	/**
	 * Tells whether the theme of an activity (else of the application) belongs to a theme family,
	 * for example "material", by the theme's resource name.
	 */
	public static class ThemeChecker {
		public boolean matchesTheme(Context context, String family) {
			int theme = ResourceUtil.getActivityStyle(context);
			return theme != 0 && context.getResources().getResourceEntryName(theme)
					.toLowerCase(Locale.ROOT).contains(family.toLowerCase(Locale.ROOT));
		}
	}

	/** Sets the page's layout; called from onCreate. */
	protected abstract void setContentView();

	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean isParentReachable() {
		return false;
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	/** False lets the theme colour the status bar. */
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	protected String getActivityTypeForAnalytics() {
		return "";
	}

	protected String getActivityTitleForAnalytics() {
		return String.valueOf(getTitle());
	}

	/** Called once the page is built, with the toolbar colour; -1 means none. */
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
	}

	/** Called when a delayed ad load is due; the ad stand-in never asks for one. */
	public void onDelayedAdLoad() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (isToolbarEnabled() && toolbar != null) {
			setSupportActionBar(toolbar);
			getSupportActionBar().setDisplayHomeAsUpEnabled(isDetailActivity());
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), -1);
	}

	protected void setToolbarTitle(int resId) {
		setTitle(resId);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return onCreateOptionsMenu(getMenuInflater(), menu, true);
	}

	/** Adds an entry for each other page when isParentReachable(). */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaults) {
		if (isParentReachable()) {
			String[] pages = getParentClassNamesArray();
			PackageManager pm = getPackageManager();
			for (int i = 0; i < pages.length; i++) {
				if (pages[i].equals(getClass().getName())) {
					continue;
				}
				try {
					CharSequence label = pm.getActivityInfo(new ComponentName(this, pages[i]), 0).loadLabel(pm);
					menu.add(NAVIGATION_GROUP, Menu.FIRST + i, Menu.CATEGORY_SECONDARY, label);
				}
				catch (PackageManager.NameNotFoundException e) {
					// not a page of this app
				}
			}
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		if (item.getGroupId() == NAVIGATION_GROUP) {
			startActivity(new Intent().setClassName(this, getParentClassNamesArray()[item.getItemId() - Menu.FIRST]));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
