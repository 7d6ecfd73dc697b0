/*
 * Starts an activity of this app by its class name, through an explicit intent that carries no
 * extras.
 */
package com.calratia.Don.Omar.Dutty.Love;

import android.app.Activity;
import android.content.Intent;

public class ActivityLauncher {

	public static void launch(Activity activity, String className) {
		activity.startActivity(new Intent().setClassName(activity, className));
	}
}
