/*
 * Configures and drives the root dashboard screen: most overrides return fixed layout, decoration,
 * analytics and toolbar settings for the base activity to read, and a click on a grid item opens
 * another activity. The item's position indexes the class-name array resource, and that class name
 * goes to ActivityLauncher. When shared element transitions are enabled, the handler first
 * resolves the target's app bar layout from its theme, then gives the tapped item's views per-item
 * transition names and pairs them with names in the target.
 */
package com.calratia.Don.Omar.Dutty.Love;

import android.content.Context;
import android.content.Intent;
import android.databinding.ViewDataBinding;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calratia.Don.Omar.Dutty.Love.databinding.DashboardItemBinding;

import java.util.ArrayList;
import java.util.List;

public class Dashboard_000
		extends DashboardActivity
		implements OnItemClickListener, DashboardCallbacks {

	private static final boolean rootDashboard = true;

	/**
	 * Static, so one instance is shared by every Dashboard_000 and outlives any single activity;
	 * getItemBindingUtils creates it on first use.
	 */
	private static DefaultItemBindingUtils itemBindingUtils;

	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private boolean animateEnter = true;
	private boolean animateExit = true;

	@Override
	protected boolean isRootDashboard() {
		return rootDashboard;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Dashboard_000_activity_title);
	}

	@Override
	protected int getLayoutStyle() {
		return 0;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Dashboard";
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isHiddenActivity() {
		return false;
	}

	@Override
	protected boolean isShareActionEnabled() {
		return true;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getShowAdsOnDashboard() {
		return true;
	}

	@Override
	protected int getDecorationType() {
		return 1;
	}

	@Override
	protected boolean getBackgroundImageEnabled() {
		return false;
	}

	@Override
	protected int getBackgroundImageDrawableId() {
		return 0;
	}

	@Override
	public String[] getClassNamesArray(Context context) {
		return context.getResources()
				.getStringArray(R.array.activity_000_classes);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected int getLayoutMaxSpansPortrait() {
		return 4;
	}

	@Override
	protected int getLayoutMaxSpansLandscape() {
		return 5;
	}

	@Override
	protected int getLayoutMinSpans() {
		return 4;
	}

	@Override
	protected float getLayoutMaxSpanSize() {
		return 0.0F;
	}

	@Override
	protected float getLayoutMinSpanSize() {
		return 180.0F;
	}

	@Override
	protected boolean getLayoutMatchNaturalSpanSize() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected float getDecorationSize() {
		return 4.0F;
	}

	@Override
	protected boolean isParentReachable() {
		// The && short-circuits: isRootDashboard returns true, so the result is false and
		// parentChecker.isParentReachable is never called.
		return (!isRootDashboard()) && (parentChecker
				.isParentReachable(this, "material"));
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.material_dashboard_vertical_main);
	}

	@Override
	protected int getLayoutColumns() {
		return 4;
	}

	@Override
	protected DashboardAdapter createAdapter() {
		return new DashboardAdapter(this, this, "16:9");
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setToolbarTitle(R.string.Dashboard_000_activity_title);
	}

	@Override
	public ItemBindingUtils getItemBindingUtils() {
		// The first call from any instance stores the helper in the static field, and later calls
		// return that same object.
		if (itemBindingUtils == null) {
			itemBindingUtils = new DefaultItemBindingUtils();
		}
		return itemBindingUtils;
	}

	public Class<DashboardItemBinding> getItemBindingClass() {
		return DashboardItemBinding.class;
	}

	public DashboardItemBinding getBinding(ViewDataBinding viewDataBinding)
			throws ClassCastException {
		// Class.cast throws ClassCastException for any other binding type and passes null through
		// unchanged.
		return DashboardItemBinding.class.cast(
				viewDataBinding);
	}

	/**
	 * Intent.FLAG_ACTIVITY_CLEAR_TOP: an existing instance in the task is brought
	 * forward and the activities above it are finished.
	 */
	public static Intent createIntent(Context context) {
		Intent intent = new Intent(context, Dashboard_000.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return intent;
	}

	@Override
	public void onItemClick(View view,
	                        ItemViewHolder itemViewHolder) {
		// Unpacks the holder into its adapter position, item id and binding and forwards them to
		// the four-argument overload.
		onItemClick(view, itemViewHolder.getAdapterPosition(),
				itemViewHolder.getItemId(), itemViewHolder.binding);
	}

	public void onItemClick(View view, int position, long itemId,
	                        ViewDataBinding viewDataBinding) {
		getResources().getStringArray(
				R.array.activity_000_titles);
		String[] classNames = getResources().getStringArray(
				R.array.activity_000_classes);
		// A position at or beyond the end of the class array does nothing, so there is no launch
		// and the click state is left as it was.
		if (position < classNames.length) {
			String className = classNames[position];
			boolean collapsingToolbar = false;
			boolean noImage = false;
			if (sharedElementsEnabled) {
				// pick shared element names from the target activity's app bar layout
				int appBarLayout = ThemeUtils.resolveAttribute(
						ThemeUtils.resolveTheme(this,
								className), R.attr.app_bar_layout);
				// Maps the target's app bar layout to two flags: standard_app_bar_no_image gives
				// noImage only, collapsing_app_bar_with_image gives collapsingToolbar only,
				// collapsing_app_bar_no_image sets both, and any other layout leaves both false.
				if (appBarLayout != R.layout.standard_app_bar_no_image) {
					if (appBarLayout != R.layout.collapsing_app_bar_with_image) {
						if (appBarLayout == R.layout.collapsing_app_bar_no_image) {
							collapsingToolbar = true;
							noImage = true;
						}
					} else {
						collapsingToolbar = true;
					}
				} else {
					noImage = true;
				}
				DashboardItemBinding binding = (DashboardItemBinding) viewDataBinding;
				ConstraintLayout itemRoot = binding.itemRoot;
				if (itemRoot != null) {
					// Appending the item id keeps the names unique per item; item id 7 gives
					// "item_root_7" here, and "item_image_7" and "item_title_7" below.
					ViewCompat.setTransitionName(itemRoot, "item_root_" + itemId);
				}
				TintableImageView itemImage =
						binding.itemImage;
				if (itemImage != null) {
					ViewCompat.setTransitionName(itemImage,
							"item_image_" + itemId);
				}
				View statusBarBackground = findViewById(
						android.R.id.statusBarBackground);
				View navigationBarBackground = findViewById(
						android.R.id.navigationBarBackground);
				List sharedElements = new ArrayList(8);
				if (itemImage != null) {
					// The image is paired with the target's app bar when it shows only a solid
					// color or the target has no image; otherwise it maps to the target's activity
					// image.
					if (itemImage.getDrawable() instanceof ColorDrawable || noImage) {
						sharedElements.add(Pair.create(itemImage,
								"app_bar_layout"));
					} else {
						sharedElements.add(Pair.create(itemImage,
								"activity_image"));
					}
				}
				TextView itemTitle = binding.itemTitle;
				if (itemTitle != null) {
					ViewCompat.setTransitionName(itemTitle, "item_title_" + itemId);
					// A collapsing target toolbar takes the title under "collapsing_toolbar";
					// every other layout uses "toolbar".
					if (collapsingToolbar) {
						sharedElements.add(
								Pair.create(itemTitle, "collapsing_toolbar"));
					} else {
						sharedElements.add(
								Pair.create(itemTitle, "toolbar"));
					}
				}
				// These two names match the platform's transition names for the status and
				// navigation bar backgrounds (Window.STATUS_BAR_BACKGROUND_TRANSITION_NAME and
				// NAVIGATION_BAR_BACKGROUND_TRANSITION_NAME).
				sharedElements.add(Pair.create(statusBarBackground,
						"android:status:background"));
				sharedElements.add(Pair.create(navigationBarBackground,
						"android:navigation:background"));
				sharedElements.add(Pair.create(toolbar,
						"toolbar"));
				sharedElements.toArray(new Pair[sharedElements.size()]);
				ActivityLauncher.launch(this, className);
			} else {
				ActivityLauncher.launch(this,
						classNames[position]);
			}
			// Reached after either launch branch, so the shared click state is cleared for every
			// click on a valid position.
			ClickTransitionState.pending = false;
			ClickTransitionState.clickCount = 0;
		}
	}

	/**
	 * Walks the view tree depth-first: each view's background drawable loses its callback, and
	 * each group's children are visited before removeAllViews detaches them, so the index loop
	 * sees a stable child list.
	 */
	private void unbindDrawables(View view) {
		if (view != null) {
			if (view.getBackground() != null) {
				view.getBackground().setCallback(null);
			}
			if ((view instanceof ViewGroup)) {
				int i = 0;
				while (i < ((ViewGroup) view).getChildCount()) {
					unbindDrawables(((ViewGroup) view).getChildAt(i));
					i++;
				}
				((ViewGroup) view).removeAllViews();
			}
		}
	}
}
