package com.ixtaren.qiroatalquranlengkap;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base class of the app's screens: sets the screen's layout through {@link #setContentView()},
 * sets up the toolbar (the window's action bar) and navigates Up to the first parent activity
 * that {@link #getParentClassNamesArray()} names.
 */
public abstract class AndromoActivity extends FragmentActivity {

	/** Tells whether an activity can navigate Up to one of its parents. */
	public static class ReachabilityChecker {

		/**
		 * The style argument is not read. An activity counts as reachable only if it is an
		 * AndromoActivity whose parent list names a class that loads and is not its own.
		 */
		public boolean isReachable(Activity activity, String style) {
			return activity instanceof AndromoActivity
					&& ((AndromoActivity) activity).findParentClass() != null;
		}
	}

	/** Sets the screen's layout; called from {@link #onCreate(Bundle)}. */
	protected abstract void setContentView();

	/**
	 * Subclasses override this. The default hides the Up arrow and makes onOptionsItemSelected
	 * ignore the home item.
	 */
	protected boolean isParentReachable() {
		return false;
	}

	/**
	 * Empty by default, so findParentClass returns null and no parent is reachable.
	 */
	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	protected String getActivityTitleForAnalytics() {
		return String.valueOf(getTitle());
	}

	protected String getActivityTypeForAnalytics() {
		return getClass().getSimpleName();
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/** Called with the toolbar's swatch colours once they are known; -1 means none. */
	protected void onToolbarSwatchReady(int color, int toolbarColor) {
	}

	/** Called when an ad is to be loaded again. */
	public void onDelayedAdLoad() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();

		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			if (isToolbarEnabled()) {
				actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
			} else {
				actionBar.hide();
			}
		}
	}

	protected void setToolbarTitle(int titleRes) {
		setTitle(titleRes);
	}

	/** Finishes the options menu that the screen has inflated. */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			Intent intent = new Intent(this, findParentClass());
			// CLEAR_TOP with SINGLE_TOP brings back an existing parent instance and drops the
			// screens above it, rather than stacking a new copy. finish then closes this screen.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Returns the first listed class that loads and is not this activity's own class. It returns
	 * null when the list is empty or no entry qualifies. Array order is the priority.
	 */
	private Class<?> findParentClass() {
		for (String name : getParentClassNamesArray()) {
			try {
				Class<?> parent = Class.forName(name);
				if (parent != getClass()) {
					return parent;
				}
			} catch (ClassNotFoundException e) {
				// not part of this build: try the next one
			}
		}
		return null;
	}
}
