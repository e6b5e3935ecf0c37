package fr.hk.cat;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

/**
 * Reads attributes of a context's theme.
 */
public final class ThemeAttrs {

	private ThemeAttrs() {}

	static int getColor(Context context, int attr) {
		TypedArray a = context.obtainStyledAttributes(new int[]{attr});
		try {
			// Gives 0, transparent black, when the theme does not set the attribute.
			return a.getColor(0, 0);
		} finally {
			// Recycling in finally returns the array for reuse even when reading throws.
			a.recycle();
		}
	}

	/**
	 * @return the resource the attribute points at, or 0 if the theme does not set it.
	 */
	static int getResourceId(Context context, int attr) {
		TypedArray a = context.obtainStyledAttributes(new int[]{attr});
		try {
			return a.getResourceId(0, 0);
		} finally {
			a.recycle();
		}
	}

	static Context themedContext(Context context, int themeRes) {
		return new ContextThemeWrapper(context, themeRes);
	}

	/**
	 * @return the theme's primary text colour.
	 */
	static int getForegroundColor(Context context) {
		return getColor(context, android.R.attr.textColorPrimary);
	}

	/**
	 * @return the colour at the theme's disabled alpha.
	 */
	static int getDimmedColor(Context context, int color) {
		TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
		try {
			// Scales the colour's own alpha; 0.5 applies when the theme has no disabledAlpha.
			// Example: alpha 255 at 0.5 gives 127.5, rounded to 128.
			int alpha = Math.round(a.getFloat(0, 0.5f) * Color.alpha(color));
			return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
		} finally {
			a.recycle();
		}
	}
}
