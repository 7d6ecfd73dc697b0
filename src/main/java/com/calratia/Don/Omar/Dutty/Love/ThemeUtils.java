/*
 * Static helpers that build Resources.Theme objects from style ids and read single attributes from
 * them. resolveTheme and getToolbarTheme each start from a new, empty theme, so the result holds
 * only the style applied to it. The colour getters read one attribute at a time and fall back to a
 * given colour when the theme leaves it unset.
 */
package com.calratia.Don.Omar.Dutty.Love;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

public class ThemeUtils {

	/**
	 * The theme that the manifest gives the named activity (the app's theme where it gives none).
	 */
	public static Resources.Theme resolveTheme(Context context, String className) {
		Resources.Theme theme = context.getResources().newTheme();
		try {
			theme.applyStyle(context.getPackageManager().getActivityInfo(
					new ComponentName(context, className), 0).getThemeResource(), true);
		} catch (PackageManager.NameNotFoundException e) {
			// A class that is not an activity in the manifest throws NameNotFoundException and
			// gets the application theme instead.
			theme.applyStyle(context.getApplicationInfo().theme, true);
		}
		return theme;
	}

	/**
	 * The resource id that the theme's attribute names, 0 where it names none.
	 */
	public static int resolveAttribute(Resources.Theme theme, int attr) {
		TypedValue value = new TypedValue();
		// Passing true follows references, so resourceId is the final resource and not another
		// attribute; a missing attribute gives 0.
		return theme.resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/** The toolbar theme that the context's theme names in the attribute, 0 where it names none. */
	public static int getToolbarThemeRes(Context context, int attr) {
		return resolveAttribute(context.getTheme(), attr);
	}

	public static Resources.Theme getToolbarTheme(Context context, int themeRes) {
		Resources.Theme theme = context.getResources().newTheme();
		// Force true lets the style's values replace any already set in the theme.
		theme.applyStyle(themeRes, true);
		return theme;
	}

	/** The theme's primary text colour, which shows on the toolbar's background. */
	public static int getPrimaryColor(Resources.Theme theme) {
		return getColor(theme, android.R.attr.textColorPrimary, Color.BLACK);
	}

	public static int getSecondaryColor(Resources.Theme theme, int fallbackColor) {
		return getColor(theme, android.R.attr.textColorSecondary, fallbackColor);
	}

	public static int getThemeColor(Context context, int attr) {
		return getColor(context.getTheme(), attr, 0);
	}

	private static int getColor(Resources.Theme theme, int attr, int fallbackColor) {
		// The one-element array puts the attribute at index 0. The array must be recycled, and the
		// finally does that even if getColor throws.
		TypedArray values = theme.obtainStyledAttributes(new int[] {attr});
		try {
			return values.getColor(0, fallbackColor);
		} finally {
			values.recycle();
		}
	}
}
