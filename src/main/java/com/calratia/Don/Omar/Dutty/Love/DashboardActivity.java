/*
 * Base activity for a dashboard grid. onCreate finds the dashboard_list RecyclerView and gives it
 * a GridLayoutManager whose span count getSpanCount derives from the screen width and the
 * subclass's limits. It adds equal spacing around each item when a decoration type is set, and
 * attaches the subclass's adapter. The abstract getters supply all configuration, and the adapter
 * later calls back getItemBindingUtils to fill each item.
 */
package com.calratia.Don.Omar.Dutty.Love;

import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A grid of the app's screens. The subclass's overrides set the layout, its columns and spans,
 * the item decoration and the adapter.
 */
public abstract class DashboardActivity extends AndromoActivity implements DashboardCallbacks {

	/**
	 * Set once at construction: true on API level 21 and above.
	 */
	protected boolean sharedElementsEnabled = Build.VERSION.SDK_INT >= 21;

	protected abstract boolean isRootDashboard();

	protected abstract int getLayoutStyle();

	protected abstract boolean isHiddenActivity();

	protected abstract boolean isShareActionEnabled();

	protected abstract boolean getShowAdsOnDashboard();

	protected abstract int getDecorationType();

	protected abstract boolean getBackgroundImageEnabled();

	protected abstract int getBackgroundImageDrawableId();

	protected abstract int getLayoutMaxSpansPortrait();

	protected abstract int getLayoutMaxSpansLandscape();

	protected abstract int getLayoutMinSpans();

	protected abstract float getLayoutMaxSpanSize();

	protected abstract float getLayoutMinSpanSize();

	protected abstract boolean getLayoutMatchNaturalSpanSize();

	protected abstract float getDecorationSize();

	protected abstract int getLayoutColumns();

	protected abstract DashboardAdapter createAdapter();

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// super.onCreate runs first; dashboard_list must already be in the content view here, or
		// list is null.
		RecyclerView list = findViewById(R.id.dashboard_list);
		// Layout style 0 scrolls vertically and any other value scrolls horizontally; the span
		// count is computed once, at creation.
		list.setLayoutManager(new GridLayoutManager(this, getSpanCount(), getLayoutStyle() == 0
				? GridLayoutManager.VERTICAL : GridLayoutManager.HORIZONTAL, false));
		// Decoration type 0 adds no spacing.
		if (getDecorationType() != 0) {
			// The size is in dp: 4 at density 2.0 gives 8 px on every side of every item, so
			// neighbouring items sit 16 px apart.
			final int space = (int) (getDecorationSize() * getResources().getDisplayMetrics().density);
			list.addItemDecoration(new RecyclerView.ItemDecoration() {
				@Override
				public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
					outRect.set(space, space, space, space);
				}
			});
		}
		list.setAdapter(createAdapter());
	}

	/**
	 * The columns, fewer where the screen can't give each the minimum span size (when spans
	 * match their natural size), more where a span would pass the maximum size (0: none), and
	 * always between the minimum and the orientation's maximum span count.
	 */
	private int getSpanCount() {
		Configuration config = getResources().getConfiguration();
		// For example, 3 columns on a 300 dp wide screen with a minimum span size of 120: 300/120
		// truncates to 2, giving 2 columns. A maximum span size of 200 gives ceil(300/200) = 2,
		// which keeps 2. A portrait maximum of 4 and a minimum of 1 leave 2.
		int spans = getLayoutColumns();
		if (getLayoutMatchNaturalSpanSize() && getLayoutMinSpanSize() > 0) {
			spans = Math.min(spans, (int) (config.screenWidthDp / getLayoutMinSpanSize()));
		}
		if (getLayoutMaxSpanSize() > 0) {
			spans = Math.max(spans, (int) Math.ceil(config.screenWidthDp / getLayoutMaxSpanSize()));
		}
		int maxSpans = config.orientation == Configuration.ORIENTATION_LANDSCAPE
				? getLayoutMaxSpansLandscape() : getLayoutMaxSpansPortrait();
		// The minimum span count wins if it exceeds the orientation's maximum.
		return Math.max(getLayoutMinSpans(), Math.min(maxSpans, spans));
	}

	/**
	 * Re-declared abstract, so every subclass must supply it; the adapter calls it through
	 * DashboardCallbacks for each item it binds.
	 */
	@Override
	public abstract ItemBindingUtils getItemBindingUtils();
}
