package fr.hk.cat;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;

/**
 * Base of the app's screens: sets the subclass's layout, its action bar and title, and tells the
 * subclass the action bar's colour.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Tells whether a screen has a parent to navigate up to.
	 */
	static class ParentHelper {
		/**
		 * The theme argument is not consulted; only a parent activity declared in the manifest
		 * counts.
		 */
		boolean isReachable(Activity activity, String theme) {
			return NavUtils.getParentActivityName(activity) != null;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout is set before the action bar is read, so a subclass that installs its own
		// toolbar there already has it.
		setContentView();
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null && isToolbarEnabled()) {
			// Detail screens never show the up arrow, even when a parent is reachable.
			actionBar.setDisplayHomeAsUpEnabled(isParentReachable() && !isDetailActivity());
		}
	}

	/**
	 * Called once the subclass's onCreate has looked its views up.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// -1 stands for no colour; the status bar colour is always passed as -1 here.
		onToolbarSwatchReady(isToolbarEnabled() ? ThemeAttrs.getColor(this, R.attr.colorPrimary) : -1, -1);
		// Posted to the decor view, so ad loading runs on a later main-thread message, once
		// creation has finished.
		getWindow().getDecorView().post(new Runnable() {
			@Override
			public void run() {
				onDelayedAdLoad();
			}
		});
	}

	/**
	 * Sets the screen's layout.
	 */
	protected abstract void setContentView();

	protected boolean isParentReachable() {
		return false;
	}

	protected boolean isDetailActivity() {
		return false;
	}

	public void onDelayedAdLoad() {}

	protected void setToolbarTitle(int titleRes) {
		setTitle(titleRes);
	}

	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showDefaultItems) {
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * @param actionBarColor colour of the action bar, or -1 for none.
	 * @param statusBarColor colour of the status bar, or -1 for none.
	 */
	protected void onToolbarSwatchReady(int actionBarColor, int statusBarColor) {}

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isToolbarEnabled();
}
