/*
 * Strategy for filling a dashboard item: the adapter passes the item's binding, its title and the
 * dashboard's aspect ratio.
 */
package com.calratia.Don.Omar.Dutty.Love;

import com.calratia.Don.Omar.Dutty.Love.databinding.DashboardItemBinding;

/**
 * Fills a dashboard item's views.
 */
public interface ItemBindingUtils {
	void bind(DashboardItemBinding binding, String title, String aspectRatio);
}
