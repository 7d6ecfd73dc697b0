/*
 * Base for the app's screens. onCreate runs the subclass's layout hook first and only then looks
 * up R.id.toolbar, because before that hook the view does not exist. Subclasses also answer,
 * through the abstract methods, whether a toolbar is used, whether up can reach a parent, and the
 * labels used for analytics.
 */
package com.calratia.Don.Omar.Dutty.Love;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: the subclass's setContentView() hook lays out the screen inside
 * onCreate, and the layout's toolbar becomes the action bar.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	protected Toolbar toolbar;

	/**
	 * Tells whether "up" can reach a parent: one of the activity's parent class names is an
	 * activity of this app.
	 */
	public static class ParentChecker {
		/**
		 * Walks the parent class names in order and returns at the first one the package manager
		 * resolves to an activity. An empty array gives false.
		 */
		public boolean isParentReachable(AndromoActivity activity, String style) {
			for (String className : activity.getParentClassNamesArray()) {
				Intent intent = new Intent().setClassName(activity, className);
				if (activity.getPackageManager().resolveActivity(intent, 0) != null) {
					return true;
				}
			}
			return false;
		}
	}

	protected abstract boolean isParentReachable();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract void setContentView();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean getHandleCustomWindowColor();

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView();
		// When this returns true, the layout must contain R.id.toolbar, because the action bar
		// from getSupportActionBar() is then used without a null check.
		if (isToolbarEnabled()) {
			toolbar = findViewById(R.id.toolbar);
			setSupportActionBar(toolbar);
			getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	protected void setToolbarTitle(int resId) {
		// The resource id is passed straight to setTitle, which the toolbar then shows as the
		// action bar title.
		setTitle(resId);
	}

	/**
	 * Called with the colours of a toolbar image's swatch; -1 leaves the background as it is. The
	 * screens here have no toolbar image, so only subclasses that get a swatch call it.
	 */
	protected void onToolbarSwatchReady(int overrideBackground, int textColor) {
	}

	/** Loads the screen's ads once it is shown; the ad service is a stand-in (AdHelper). */
	public void onDelayedAdLoad() {
	}

	/** The menu that the screen has inflated, with the base's share item where addShare asks for it. */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addShare) {
		return super.onCreateOptionsMenu(menu);
	}
}
