/*
 * Drives the app in a Robolectric test the way a user would, and reports each screen. The
 * manifest's launch intent opens the first activity. Each step from the "steps" property then goes
 * through perform, which acts on the top activity. Next comes settle, which calls Device.pump and
 * follows activities started or finished until nothing changes. Last comes show, which prints the
 * visible texts, any new toast and a showing dialog, and saves a PNG. Controllers sit on a stack
 * whose top is the current screen, and extras and the last outside intent are kept between steps.
 */
package com.calratia.Don.Omar.Dutty.Love;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start on Robolectric: opens the manifest's launcher activity and performs the steps
 * given in the system property "steps", separated by ';', as a user would:
 * tap ID_NAME, row N, longpress N ENTRY, menu ID_NAME, dialog positive|negative|neutral, back,
 * wait MILLIS, seek MILLIS (drags the seek bar there), notification (taps the player's notification);
 * and the device's answers: permission allow|deny, settings allow|deny (the return from the write-settings screen), storage STATE, extra NAME N (an int extra for the next activity). After each step it prints the screen and saves it as target/start-N.png.
 * Run with: mvn -q test -Dtest=Start -Dsteps="row 0;back"
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	/**
	 * Stack of activity controllers with the current screen on top; open pushes, and settle pops
	 * only while more than one is left, so the launcher activity is never popped.
	 */
	private final Deque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();
	/**
	 * Toast text seen by the previous show, so the same toast is printed once; a new toast with
	 * identical text is not printed either.
	 */
	private String lastToast;
	/**
	 * Counts the saved screens: the start screen is start-0.png and step N gives start-N.png.
	 */
	private int shot;
	/**
	 * Ints gathered by "extra" steps; they go into the next intent that names a component and are
	 * then cleared.
	 */
	private final Bundle extras = new Bundle();
	/**
	 * Last intent without a component, kept so that a "settings" step can answer it with a result.
	 */
	private Intent outside;

	@Test
	public void start() throws Exception {
		Device.setUp();
		// If the manifest declares no launcher activity this intent is null, and open throws on
		// it.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		open(launch);
		show("start");
		// The default "" splits to one empty step, which is skipped, so only the start screen is
		// shown.
		String steps = System.getProperty("steps", "");
		for (String step : steps.split(";")) {
			if (!step.trim().isEmpty()) {
				// The limit of 3 keeps spaces in the last part: "longpress 2 Add to list" gives
				// {"longpress", "2", "Add to list"}.
				perform(step.trim().split("\\s+", 3));
				show(step.trim());
			}
		}
	}

	private Activity top() {
		// The stack is empty only when the launcher class failed to load; peek then gives null and
		// this throws.
		return activities.peek().get();
	}

	@SuppressWarnings("unchecked")
	private void open(Intent intent) {
		System.out.println("started activity: " + intent);
		// An implicit intent (another app or a system screen) is not built, only remembered.
		if (intent.getComponent() == null) {
			outside = intent;
			return;
		}
		// The extras go in before the build so that onCreate sees them, and clearing them keeps
		// them to this one activity.
		intent.putExtras(extras);
		extras.clear();
		Class<? extends Activity> type;
		try {
			type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			System.out.println("  not in the build: " + intent.getComponent().getClassName());
			return;
		}
		// The screen being left is paused and stopped before setup() creates, starts and resumes
		// the new one.
		if (!activities.isEmpty()) {
			activities.peek().pause().stop();
		}
		activities.push(Robolectric.buildActivity(type, intent).setup());
	}

	private void perform(String[] step) throws Exception {
		Activity activity = top();
		switch (step[0]) {
			case "tap":
				// An unknown id name gives 0, findViewById then gives null, and performClick
				// throws.
				activity.findViewById(id(step[1])).performClick();
				break;
			case "row":
				row(Integer.parseInt(step[1])).performClick();
				break;
			case "longpress":
				ContextMenuBuilder menu = new ContextMenuBuilder(activity);
				row(Integer.parseInt(step[1])).createContextMenu(menu);
				for (int i = 0; i < menu.size(); i++) {
					// Only the entry whose title equals the third part is selected; every other
					// entry is printed, so "longpress N" alone lists the menu.
					if (step.length > 2 && step[2].contentEquals(menu.getItem(i).getTitle())) {
						activity.onContextItemSelected(menu.getItem(i));
					} else {
						System.out.println("  context menu: " + menu.getItem(i).getTitle());
					}
				}
				break;
			case "menu":
				shadowOf(activity).clickMenuItem(id(step[1]));
				break;
			case "dialog":
				Dialog dialog = ShadowDialog.getLatestDialog();
				// -1, -2 and -3 are DialogInterface's BUTTON_POSITIVE, BUTTON_NEGATIVE and
				// BUTTON_NEUTRAL; any word but positive or negative picks neutral.
				int which = step[1].equals("positive") ? -1 : step[1].equals("negative") ? -2 : -3;
				if (dialog instanceof android.support.v7.app.AlertDialog) {
					((android.support.v7.app.AlertDialog) dialog).getButton(which).performClick();
				} else {
					((android.app.AlertDialog) dialog).getButton(which).performClick();
				}
				break;
			case "back":
				activity.onBackPressed();
				break;
			// Needs a view with the id "seekbar" in the top activity; the value is passed as the
			// progress, from the user and not animated.
			case "seek":
				// ProgressBar's own path for a drag: the listener gets the change as from the user.
				ReflectionHelpers.callInstanceMethod(activity.findViewById(id("seekbar")), "setProgressInternal",
						ClassParameter.from(int.class, Integer.parseInt(step[1])), ClassParameter.from(boolean.class, true),
						ClassParameter.from(boolean.class, false));
				break;
			case "notification":
				NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
				// Only a notification posted under the id R.id.audio_playback_notification is
				// found; its content intent is sent, and settle then follows whatever it starts.
				Notification player = shadowOf(notifications).getNotification(R.id.audio_playback_notification);
				if (player == null) {
					System.out.println("  no player notification");
				} else {
					System.out.println("  notification: " + player.extras.getCharSequence(Notification.EXTRA_TITLE)
							+ " / " + player.extras.getCharSequence(Notification.EXTRA_TEXT));
					player.contentIntent.send();
				}
				break;
			case "permission":
				ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
				// New int arrays hold 0, which is PERMISSION_GRANTED, so "allow" answers granted
				// for each permission and "deny" overwrites every entry with PERMISSION_DENIED.
				int[] results = new int[request.requestedPermissions.length];
				if (step[1].equals("allow")) {
					// Granting in the application shadow as well makes later permission checks
					// agree with the answer.
					shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
				} else {
					Arrays.fill(results, PackageManager.PERMISSION_DENIED);
				}
				activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
				break;
			case "settings":
				// The device state is set before the result is delivered, so the activity sees the
				// new setting while it handles RESULT_OK or RESULT_CANCELED.
				Device.allowWriteSettings(step[1].equals("allow"));
				shadowOf(activity).receiveResult(outside, step[1].equals("allow") ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
				break;
			case "storage":
				ShadowEnvironment.setExternalStorageState(step[1]);
				break;
			case "extra":
				extras.putInt(step[1], Integer.parseInt(step[2]));
				break;
			case "wait":
				Device.waitFor(Long.parseLong(step[1]));
				break;
			default:
				System.out.println("  unknown step: " + step[0]);
		}
		// Runs after every step, unknown ones included, so that the screen printed next is the one
		// the step led to.
		settle();
	}

	/** Serves the looper and services, and follows the activities that the app starts or finishes. */
	private void settle() {
		// Loops until a round neither starts nor finishes an activity, since a newly opened one
		// may start another at once.
		boolean busy = true;
		while (busy) {
			Device.pump();
			busy = false;
			// Each call takes one started intent from the queue, so several starts are opened one
			// per round.
			Intent started = shadowOf(top()).getNextStartedActivity();
			if (started != null) {
				open(started);
				busy = true;
			} else if (top().isFinishing() && activities.size() > 1) {
				// The finished screen is destroyed and the one below it is restarted and resumed,
				// as on return from an activity.
				activities.pop().pause().stop().destroy();
				activities.peek().restart().resume();
				busy = true;
			}
		}
	}

	/**
	 * Scrolls and lays the list out at 1080x1920 so that the holder for the position is bound; a
	 * position that is out of range or not laid out gives a null holder, and this throws.
	 */
	private View row(int position) {
		// The first RecyclerView found depth-first from the decor view.
		RecyclerView list = find(top().getWindow().getDecorView(), RecyclerView.class);
		list.scrollToPosition(position);
		list.measure(0, 0);
		list.layout(0, 0, 1080, 1920);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	private int id(String name) {
		return top().getResources().getIdentifier(name, "id", top().getPackageName());
	}

	/**
	 * Depth-first search that returns the view itself when it matches and null when nothing in the
	 * tree matches.
	 */
	private static <T> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private void show(String step) throws Exception {
		Activity activity = top();
		System.out.println("== " + step);
		System.out.println("activity: " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\""
				+ (activity.isFinishing() ? " (finished)" : ""));
		View root = activity.getWindow().getDecorView();
		// Exact 480x800 measure and layout give the tree the same size as the bitmap drawn below.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		StringBuilder texts = new StringBuilder();
		texts(root, texts);
		System.out.println("texts:" + texts);
		String toast = ShadowToast.getTextOfLatestToast();
		if (toast != null && !toast.equals(lastToast)) {
			System.out.println("toast: " + toast);
		}
		lastToast = toast;
		Dialog dialog = ShadowDialog.getLatestDialog();
		// A dialog that was dismissed is still the latest one but is not printed.
		if (dialog != null && dialog.isShowing()) {
			StringBuilder dialogTexts = new StringBuilder();
			texts(dialog.getWindow().getDecorView(), dialogTexts);
			System.out.println("dialog:" + dialogTexts);
		}
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		// Only the activity's decor view is drawn, so a dialog in its own window is not in the
		// PNG.
		root.draw(new Canvas(bitmap));
		File file = new File("target/start-" + (shot++) + ".png");
		// The target folder must exist, or opening the file throws.
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: " + file);
	}

	private static void texts(View view, StringBuilder out) {
		// A view that is not visible is skipped along with its children, so the texts of gone or
		// hidden subtrees never print.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(" [").append(((TextView) view).getText()).append(']');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
