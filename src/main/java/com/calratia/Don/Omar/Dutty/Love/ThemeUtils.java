package com.calratia.Don.Omar.Dutty.Love;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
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
			theme.applyStyle(context.getApplicationInfo().theme, true);
		}
		return theme;
	}

	/**
	 * The resource id that the theme's attribute names, 0 where it names none.
	 */
	public static int resolveAttribute(Resources.Theme theme, int attr) {
		TypedValue value = new TypedValue();
		return theme.resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}
}
