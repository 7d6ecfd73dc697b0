/*
 * Default item binding: sets the title text and applies the aspect ratio as the image's
 * ConstraintLayout dimension ratio.
 */
package com.calratia.Don.Omar.Dutty.Love;

import android.support.constraint.ConstraintLayout;

import com.calratia.Don.Omar.Dutty.Love.databinding.DashboardItemBinding;

public class DefaultItemBindingUtils implements ItemBindingUtils {

	/**
	 * The aspect ratio ("16:9") is the image's ConstraintLayout dimension ratio.
	 */
	@Override
	public void bind(DashboardItemBinding binding, String title, String aspectRatio) {
		// The image's layout params are cast to ConstraintLayout params, so its parent in the item
		// layout must be a ConstraintLayout.
		binding.itemTitle.setText(title);
		((ConstraintLayout.LayoutParams) binding.itemImage.getLayoutParams()).dimensionRatio = aspectRatio;
	}
}
