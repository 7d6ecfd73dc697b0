/*
 * View holder that keeps the item's data binding, whose root is the item view, so binding code
 * reaches the views directly.
 */
package com.calratia.Don.Omar.Dutty.Love;

import android.support.v7.widget.RecyclerView;

import com.calratia.Don.Omar.Dutty.Love.databinding.DashboardItemBinding;

public class ItemViewHolder extends RecyclerView.ViewHolder {

	public final DashboardItemBinding binding;

	public ItemViewHolder(DashboardItemBinding binding) {
		super(binding.getRoot());
		this.binding = binding;
	}
}
