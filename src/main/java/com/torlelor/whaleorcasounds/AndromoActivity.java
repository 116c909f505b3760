package com.torlelor.whaleorcasounds;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

public abstract class AndromoActivity extends Activity {

	// Tells whether the activity has a parent screen to go up to
	public static class ParentChecker {
		public boolean isReachable(Activity activity, String theme) {
			String className = activity.getClass().getName();
			String classPrefix = activity.getPackageName() + ".";
			// The activity must be an AndromoActivity, or this cast throws ClassCastException.
			for (String name : ((AndromoActivity)activity).getParentClassNamesArray()) {
				if (!className.equals(classPrefix + name)) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Decides both whether Up is shown in onCreate and whether Up is handled in
	 * onOptionsItemSelected.
	 */
	protected abstract boolean isParentReachable();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isToolbarEnabled();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	// Sets the activity's layout
	protected abstract void setContentView();

	protected abstract String getActivityTitleForAnalytics();

	// Called once the toolbar's colour is known
	protected abstract void onToolbarSwatchReady(int swatch, int pressedSwatch);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();

		// Show the toolbar, with Up navigation when there is a parent screen
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			if (isToolbarEnabled()) {
				actionBar.show();
				actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
			} else {
				actionBar.hide();
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The toolbar takes the primary colour of the toolbar theme
		int swatch = -1;
		int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			swatch = ThemeUtils.getPrimaryColor(ThemeUtils.getTheme(this, toolbarTheme));
		}
		// The controls on it take the activity theme's primary colour
		onToolbarSwatchReady(swatch, ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
	}

	public void setToolbarTitle(int resId) {
		setTitle(resId);
	}

	// Finishes the options menu the subclass has filled
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean option) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up goes back to the parent screen
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			// Up only finishes this activity, returning to whatever is below it on the back stack;
			// no parent intent is built.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Hands the platform hook to onRetainCustomNonConfigurationInstance, which subclasses
		// override; its default of null retains nothing.
		return onRetainCustomNonConfigurationInstance();
	}

	public Object onRetainCustomNonConfigurationInstance() {
		return null;
	}

	// Called when an ad arrives late (the ad stand-in never does)
	public void onDelayedAdLoad() {
	}
}
