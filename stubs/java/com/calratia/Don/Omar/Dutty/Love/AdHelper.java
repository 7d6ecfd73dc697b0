// Stand-in (stubs/): the ad service, not rebuilt; see the class comment.
package com.calratia.Don.Omar.Dutty.Love;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: the screens' calls run and no ad is shown.
 */
public class AdHelper {

	public static void loadInto(Activity activity, LinearLayout container) {
	}

	public static void resume() {
	}
}
