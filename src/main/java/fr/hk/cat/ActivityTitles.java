package fr.hk.cat;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Titles of the app's activities, as their manifest labels.
 */
public final class ActivityTitles {

	private ActivityTitles() {}

	/**
	 * @param index position in activity_000_classes, or -1 for the app's own label.
	 */
	static String getTitle(Context context, int index) {
		PackageManager pm = context.getPackageManager();
		if (index >= 0) {
			// Array entries are class names relative to the app's package, joined here with a dot.
			String className = context.getPackageName() + "." + context.getResources().getStringArray(R.array.activity_000_classes)[index];
			try {
				return pm.getActivityInfo(new ComponentName(context, className), 0).loadLabel(pm).toString();
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		// Used for a negative index and for an activity the package manager cannot find.
		return context.getApplicationInfo().loadLabel(pm).toString();
	}
}
