package com.calratia.Don.Omar.Dutty.Love;

import android.view.View;

/**
 * Receives a tapped dashboard item's view and holder; the adapter calls it from each holder's
 * click listener.
 */
public interface OnItemClickListener {
	void onItemClick(View view, ItemViewHolder itemViewHolder);
}
