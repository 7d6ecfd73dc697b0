/*
 * Robolectric tests of the dashboard screen. Each test builds Dashboard_000 and lays out its list.
 * The tests check four things: the list shows four entries under the screen's title, tapping an
 * entry starts the matching activity and names its title for a transition, a click past the fourth
 * entry starts nothing, and an AspectRatioImageView whose parentId names no view above it keeps
 * the exact size it is offered.
 */
package com.calratia.Don.Omar.Dutty.Love;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

	/**
	 * setup() takes the activity through create, start and resume. The 480 by 800 layout is needed
	 * because a RecyclerView binds no view holders until it is laid out, and without it
	 * findViewHolderForAdapterPosition would return null.
	 */
	private Dashboard_000 open() {
		Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
		RecyclerView list = dashboard.findViewById(R.id.dashboard_list);
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		return dashboard;
	}

	@Test
	public void showsTheFourScreensUnderItsTitleAndOpensTheTappedOne() {
		Dashboard_000 dashboard = open();
		assertEquals(dashboard.getString(R.string.Dashboard_000_activity_title), dashboard.getTitle());
		RecyclerView list = dashboard.findViewById(R.id.dashboard_list);
		assertEquals(4, list.getAdapter().getItemCount());
		// Position 2 is the third entry, so its title and the class it starts must both be
		// Audio353087's, which shows the adapter order and the click target agree.
		ItemViewHolder holder = (ItemViewHolder) list.findViewHolderForAdapterPosition(2);
		assertEquals(dashboard.getString(R.string.Audio353087_activity_title), holder.binding.itemTitle.getText().toString());

		holder.itemView.performClick();
		Intent started = shadowOf(dashboard).getNextStartedActivity();
		assertEquals("com.calratia.Don.Omar.Dutty.Love.Audio353087", started.getComponent().getClassName());
		// The transition name carries the adapter position, here 2.
		assertEquals("item_title_2", holder.binding.itemTitle.getTransitionName());
	}

	@Test
	public void aPositionPastTheClassesStartsNothing() {
		Dashboard_000 dashboard = open();
		ItemViewHolder holder = (ItemViewHolder) ((RecyclerView) dashboard.findViewById(R.id.dashboard_list))
				.findViewHolderForAdapterPosition(0);
		// Position 4 is one past the last of the four entries; row 0's view and binding are only
		// passed through as arguments.
		dashboard.onItemClick(holder.itemView, 4, 4, holder.binding);
		assertNull(shadowOf(dashboard).getNextStartedActivity());
	}

	@Test
	public void anImageWhoseAncestorIdIsNotAboveItMeasuresToItsOwnSpace() {
		Dashboard_000 dashboard = open();
		AspectRatioImageView image = new AspectRatioImageView(dashboard, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.parentId, "@id/recycler").addAttribute(R.attr.widthRatio, "0.5").build());
		((ViewGroup) dashboard.findViewById(android.R.id.content)).addView(image);
		// With EXACTLY 200 by 100 the test expects the offered 200, not 0.5 of some ancestor's
		// width, because the image sits in the content frame and not inside a view with id
		// recycler.
		image.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
		assertEquals(200, image.getMeasuredWidth());
	}
}
