/*
 * Base class for player-screen tests: a subclass gives the activity class and its expected row
 * count. open() builds the screen and waits until the adapter holds that many rows. Every action
 * (tap, menu, context entry) pumps Device afterwards, so services and broadcasts settle before the
 * test reads texts, dialogs, toasts or the AudioService. Each screen's playlist manager is the
 * class named after the screen plus _PlaylistManager, and it is reached by reflection.
 */
package com.calratia.Don.Omar.Dutty.Love;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives a player screen for its test: opens it and waits for its rows, picks a row's context-menu entry, taps,
 * clicks menu items and reads texts, toasts and the player service. After each test the screen, its services, the
 * cache map and the current playlist of the screen's PlaylistManager are dropped, so no test meets another's state.
 */
public abstract class ScreenDriver<A extends Activity> {

	private final Class<A> type;
	/**
	 * The list counts as loaded only when it holds exactly this many rows.
	 */
	private final int rows;
	ActivityController<A> controller;
	A screen;

	ScreenDriver(Class<A> type, int rows) {
		this.type = type;
		this.rows = rows;
	}

	@Before
	public void setUp() {
		Device.setUp();
	}

	/** Stops the screen, so that its receivers leave the process-wide LocalBroadcastManager, then its services. */
	@After
	public void tearDown() {
		close();
		Device.stopServices();
		AudioCacheService.registerMap("audio_cache.dat", null);
		// Clears the current playlist through reflection on <screen class>_PlaylistManager, since
		// each screen has its own manager class.
		ReflectionHelpers.callStaticMethod(type.getClassLoader(), type.getName() + "_PlaylistManager", "setCurrentPlaylist",
				ReflectionHelpers.ClassParameter.from(Playlist.class, null));
	}

	void open(Intent intent) {
		controller = Robolectric.buildActivity(type, intent).setup();
		screen = controller.get();
		// open() waits because the rows may arrive from background work after setup() returns.
		waitUntil(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == rows);
	}

	void open() {
		open(new Intent(RuntimeEnvironment.getApplication(), type));
	}

	void close() {
		if (controller == null) {
			return;
		}
		// The screen goes through pause and stop before destroy, and pump() then lets its services
		// react to the screen going away.
		controller.pause().stop().destroy();
		controller = null;
		Device.pump();
	}

	/** Asks until the answer is yes, for ten seconds at most; a yes is not asked for again. */
	static void waitUntil(BooleanSupplier done) {
		// 200 rounds of waitFor(50) take roughly ten seconds; the final assert checks once more,
		// so a timeout fails as an assertion.
		for (int i = 0; i < 200; i++) {
			if (done.getAsBoolean()) {
				return;
			}
			Device.waitFor(50);
		}
		assertTrue(done.getAsBoolean());
	}

	RecyclerView list() {
		return screen.findViewById(R.id.recycler);
	}

	View row(int position) {
		// The 2000 px height lets rows beyond the first screenful get view holders; a position
		// still not laid out gives null.
		list().measure(0, 0);
		list().layout(0, 0, 480, 2000);
		return list().findViewHolderForAdapterPosition(position).itemView;
	}

	String rowState(int position) {
		return ((TextView) row(position).findViewById(R.id.cache_state)).getText().toString();
	}

	/** Picks the row's context-menu entry; false where the row does not offer it. */
	boolean context(int position, String entry) {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		row(position).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			// contentEquals is used because a title is a CharSequence, not necessarily a String.
			if (entry.contentEquals(menu.getItem(i).getTitle())) {
				screen.onContextItemSelected(menu.getItem(i));
				Device.pump();
				return true;
			}
		}
		return false;
	}

	void tap(int id) {
		screen.findViewById(id).performClick();
		Device.pump();
	}

	void menu(int id) {
		shadowOf(screen).clickMenuItem(id);
		Device.pump();
	}

	/**
	 * Has the screen's playlist manager expand the screen's list, as a refresh does, while the player holds that list
	 * unexpanded and no screen is open.
	 */
	void expandWithTheScreenGone() {
		Context app = RuntimeEnvironment.getApplication();
		String name = type.getSimpleName();
		// The id is the name, a slash, playlist_823678_633959_ and the name from its sixth
		// character on, with no tracks. For example, a screen named Audio352715 gives
		// Audio352715/playlist_823678_633959_352715.
		Playlist unexpanded = new Playlist(name + "/playlist_823678_633959_" + name.substring(5), name, new ArrayList<AudioItem>());
		((AudioService) Device.service(new Intent(app, AudioService.class)).get()).setPlaylist(unexpanded);
		ReflectionHelpers.callStaticMethod(type.getClassLoader(), type.getName() + "_PlaylistManager", "setCurrentPlaylist",
				ReflectionHelpers.ClassParameter.from(Playlist.class, unexpanded));
		Intent expand = new Intent("com.calratia.Don.Omar.Dutty.Love." + name + ".PlaylistManager.action.EXPAND")
				.setClassName(app, type.getName() + "_PlaylistManager");
		// Each array name becomes a resource name, so TRACK_TYPES gives <name>_track_types and
		// FILES gives <name>_track_files. getIdentifier yields 0 where no such array exists.
		for (String array : new String[] {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}) {
			expand.putExtra("com.calratia.Don.Omar.Dutty.Love.PlaylistManager.extra." + array + "_RES_ID", app.getResources()
					.getIdentifier(name + "_track_" + array.toLowerCase().replace("track_", ""), "array", app.getPackageName()));
		}
		// This only queues the intent; it is delivered on the next Device.pump().
		app.startService(expand);
	}

	static AudioService service() {
		// Returns the instance that Device keeps, which is the same one pump() serves.
		return (AudioService) Device.services.get(AudioService.class.getName()).get();
	}

	String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	static String dialogText(int id) {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}
}
