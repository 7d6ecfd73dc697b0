/*
 * getAppLabelRes reads the manifest label's resource id, and getLabel turns that id, or any string
 * id, into text.
 */
package com.calratia.Don.Omar.Dutty.Love;

import android.content.Context;

/**
 * The label that stands for the app where a screen has no track to name.
 */
public class ResourceResolver {

	/** The resource id of the app's label. */
	public static int getAppLabelRes(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	public static String getLabel(Context context, int labelRes) {
		return context.getString(labelRes);
	}
}
