package com.calratia.Don.Omar.Dutty.Love;

import android.content.Context;

/**
 * Implemented by the dashboard activity; the adapter calls getItemBindingUtils on every bind.
 */
public interface DashboardCallbacks {
	String[] getClassNamesArray(Context context);

	ItemBindingUtils getItemBindingUtils();
}
