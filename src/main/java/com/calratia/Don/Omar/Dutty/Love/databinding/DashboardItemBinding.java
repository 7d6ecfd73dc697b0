/*
 * The constructor is private, so inflate is the only way to get a binding. The root must be a
 * ConstraintLayout or the cast fails, and the image and title are looked up once by id.
 */
package com.calratia.Don.Omar.Dutty.Love.databinding;

import android.databinding.ViewDataBinding;
import android.support.constraint.ConstraintLayout;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calratia.Don.Omar.Dutty.Love.R;
import com.calratia.Don.Omar.Dutty.Love.TintableImageView;

/**
 * Binding of the dashboard item layout: its root, image and title.
 */
public class DashboardItemBinding extends ViewDataBinding {

	public final ConstraintLayout itemRoot;
	public final TintableImageView itemImage;
	public final TextView itemTitle;

	private DashboardItemBinding(ConstraintLayout root) {
		super(root);
		itemRoot = root;
		itemImage = root.findViewById(R.id.item_image);
		itemTitle = root.findViewById(R.id.item_title);
	}

	/**
	 * attach and parent pass straight to LayoutInflater, and parent supplies the root's layout
	 * parameters.
	 */
	public static DashboardItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attach) {
		return new DashboardItemBinding((ConstraintLayout) inflater.inflate(
				R.layout.dashboard_item, parent, attach));
	}
}
