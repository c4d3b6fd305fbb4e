/*
 * Base activity for the app's screens: onCreate has the subclass lay out its content, then
 * installs the toolbar as the action bar, showing the up arrow only when isParentReachable says
 * so. Subclasses supply the layout, the parent class names and the flags through the abstract
 * methods. ParentChecker reads those parent names to decide at run time whether any of them is a
 * class that exists.
 */
package com.dravonex.songs.lasthits;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: lays out the screen's content, sets its toolbar up as the action bar
 * and declares the hooks each screen answers.
 */
public abstract class AndromoActivity extends AppCompatActivity {
	/**
	 * Tells whether a screen has a parent screen to go up to.
	 */
	public static class ParentChecker {
		/**
		 * True when the screen's parent classes name a class other than the screen's own that
		 * exists in the app. The theme name does not change the answer.
		 */
		public boolean isReachable(final Activity activity, final String themeName) {
			// Only these screens declare parent class names, so any other activity has no parent.
			if (!(activity instanceof AndromoActivity))
				return false;
			for (final String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
				// Names are relative to the app's package, e.g. "Home" becomes
				// "com.dravonex.songs.lasthits.Home".
				final String className = activity.getPackageName() + "." + name;
				// Skipping the screen's own class keeps it from counting as its own parent.
				if (className.equals(activity.getClass().getName()))
					continue;
				try {
					Class.forName(className);
					return true;
				} catch (final ClassNotFoundException e) {
					// not a screen of this app
				}
			}
			return false;
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setContentView must run first, because before it findViewById finds no toolbar.
		setContentView();
		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (isToolbarEnabled() && toolbar != null) {
			setSupportActionBar(toolbar);
			// getSupportActionBar is not null here because setSupportActionBar has just installed
			// the toolbar.
			getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	protected void setToolbarTitle(final int titleId) {
		setTitle(titleId);
	}

	/**
	 * Ends a screen's own onCreateOptionsMenu; true shows the menu.
	 */
	protected boolean onCreateOptionsMenu(final MenuInflater inflater, final Menu menu, final boolean showSearch) {
		return super.onCreateOptionsMenu(menu);
	}

	public void onDelayedAdLoad() {
	}

	/**
	 * Called with the toolbar's colour and its text colour; -1 means none.
	 */
	protected void onToolbarSwatchReady(final int swatch, final int textColor) {
	}

	protected abstract void setContentView();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();
}
