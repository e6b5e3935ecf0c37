package fr.hk.cat;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this project: it loads no ad and leaves the ad
 * area empty.
 */
public final class AdLoader {

	private AdLoader() {}

	static void loadAd(Activity activity, LinearLayout adLayout) {
		if (adLayout != null) {
			adLayout.removeAllViews();
		}
	}

	static void reset() {}
}
