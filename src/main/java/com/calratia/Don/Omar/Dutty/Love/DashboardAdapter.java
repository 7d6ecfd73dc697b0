/*
 * Adapter showing one dashboard item per title. The titles are read from activity_000_titles once,
 * at construction. Each holder's click goes to the listener together with the holder. Binding is
 * handed to the activity's ItemBindingUtils with the fixed aspect ratio.
 */
package com.calratia.Don.Omar.Dutty.Love;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calratia.Don.Omar.Dutty.Love.databinding.DashboardItemBinding;

/**
 * One item per title of activity_000_titles; a tap goes to the OnItemClickListener.
 */
public class DashboardAdapter extends RecyclerView.Adapter<ItemViewHolder> {

	private final DashboardCallbacks callbacks;
	private final OnItemClickListener listener;
	private final String aspectRatio;
	/**
	 * Read once, so the item count and positions never change during the adapter's life.
	 */
	private final String[] titles;

	public DashboardAdapter(DashboardActivity activity, OnItemClickListener listener, String aspectRatio) {
		this.callbacks = activity;
		this.listener = listener;
		this.aspectRatio = aspectRatio;
		this.titles = activity.getResources().getStringArray(R.array.activity_000_titles);
		// Ids equal positions, which stay stable because the titles array is fixed.
		setHasStableIds(true);
	}

	@Override
	public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final ItemViewHolder holder = new ItemViewHolder(
				DashboardItemBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false));
		// The listener is attached once per holder, not per bind; passing the holder lets the
		// receiver read the item's current position at click time.
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				listener.onItemClick(view, holder);
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(ItemViewHolder holder, int position) {
		// The activity's ItemBindingUtils is fetched again on every bind, and the aspect ratio is
		// passed through unchanged.
		callbacks.getItemBindingUtils().bind(holder.binding, titles[position], aspectRatio);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemCount() {
		return titles.length;
	}
}
