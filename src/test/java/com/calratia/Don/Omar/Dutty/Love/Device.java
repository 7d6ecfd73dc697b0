/*
 * A shadow of Instrumentation that keeps one ServiceController per service class in static state
 * shared across tests. service() creates controllers on demand, getServiceConnectionDataWrapper
 * binds through them, and pump() repeatedly idles the main looper, delivers queued start intents
 * as start commands and destroys services that stopped themselves. Because the maps and start ids
 * outlive a test, setUp() must run before each test and stopServices() after it.
 */
package com.calratia.Don.Omar.Dutty.Love;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import stubs.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's part for services, which Robolectric leaves to its user: a bound service is
 * created and its binder handed to the connection, a started service is created and given its
 * intents, and one that stopped itself is destroyed. Every test has it and Dialogs through robolectric.properties.
 * setUp() gives the audio screens their device: the stub server (stubs/), a 30 s media info for each
 * data source of the MediaPlayer shadow, mounted external storage and no write-settings access. Dialogs prepares a managed
 * dialog on every showDialog and dismisses a removed one, as Android does (Robolectric's shadow does
 * neither).
 */
@Implements(Instrumentation.class)
public class Device extends ShadowInstrumentation {

	/**
	 * Keyed by the service's class name, so each class has at most one live controller.
	 */
	static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	/** Robolectric records each bind intent as started too: these are not start commands. */
	private static final Set<Intent> bindIntents = Collections.newSetFromMap(new IdentityHashMap<Intent, Boolean>());
	/**
	 * A single counter for all services; it is not cleared in setUp(), so ids start from 1 and
	 * keep rising across tests.
	 */
	private static int startId;
	/** The last start id each started service was given: stopSelf(id) stops it only with this one. */
	private static final Map<String, Integer> lastStartIds = new HashMap<>();

	@Implements(Activity.class)
	public static class Dialogs extends ShadowActivity {
		@Implementation
		@Override
		protected boolean showDialog(int id, Bundle args) {
			// Only a dialog already created for this id gets onPrepareDialog here; a dialog not
			// yet created gets no call from this method.
			Dialog dialog = getDialogById(id);
			if (dialog != null) {
				// Reflection is used because onPrepareDialog is protected on the activity.
				ReflectionHelpers.callInstanceMethod(realActivity, "onPrepareDialog",
						ReflectionHelpers.ClassParameter.from(int.class, id), ReflectionHelpers.ClassParameter.from(Dialog.class, dialog));
			}
			return super.showDialog(id, args);
		}

		@Implementation
		@Override
		protected void removeDialog(int id) {
			Dialog dialog = getDialogById(id);
			if (dialog != null) {
				dialog.dismiss();
			}
			super.removeDialog(id);
		}
	}

	/** Stops the services that a test left running, so that none of them answers a later test's broadcasts. */
	static void stopServices() {
		for (ServiceController<? extends Service> controller : services.values()) {
			controller.destroy();
		}
		services.clear();
	}

	static void setUp() {
		stopServices();
		bindIntents.clear();
		lastStartIds.clear();
		AudioCacheService.registerMap("audio_cache.dat", null);
		StubServer.start(new File("stubs/files"));
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
		ShadowEnvironment.setExternalStorageState("mounted");
		allowWriteSettings(false);
	}

	/** The user's answer on the write-settings screen. */
	static void allowWriteSettings(boolean allow) {
		AppOpsManager appOps = (AppOpsManager) RuntimeEnvironment.getApplication().getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(appOps).setMode("android:write_settings", Process.myUid(), RuntimeEnvironment.getApplication().getPackageName(),
				allow ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	@Override
	protected ServiceConnectionDataWrapper getServiceConnectionDataWrapper(Intent intent) {
		// Stored by identity so that pump() can tell this very intent apart when Robolectric also
		// queues it among the started services.
		bindIntents.add(intent);
		ServiceController<? extends Service> controller = service(intent);
		if (controller == null) {
			// With no component or an unknown class, Robolectric's own handling is used.
			return super.getServiceConnectionDataWrapper(intent);
		}
		// onBind runs on every bind, against the one shared instance.
		IBinder binder = controller.get().onBind(intent);
		return new ServiceConnectionDataWrapper(intent.getComponent(), binder);
	}

	/** The running service that the intent names, created where it is not running yet. */
	@SuppressWarnings("unchecked")
	static ServiceController<? extends Service> service(Intent intent) {
		ComponentName component = intent.getComponent();
		if (component == null) {
			return null;
		}
		ServiceController<? extends Service> controller = services.get(component.getClassName());
		if (controller == null) {
			try {
				Class<? extends Service> type = (Class<? extends Service>) Class.forName(component.getClassName());
				// create() runs onCreate once; later binds and starts reuse this controller until
				// it is destroyed.
				controller = Robolectric.buildService(type, intent).create();
			} catch (ClassNotFoundException e) {
				return null;
			}
			services.put(component.getClassName(), controller);
		}
		return controller;
	}

	/** Idles the main looper and serves the started services until nothing is left to do. */
	static void pump() {
		boolean busy = true;
		while (busy) {
			ShadowLooper.idleMainLooper();
			busy = false;
			Intent intent;
			while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
				// An intent that came from a bind is taken out of the set and skipped, so a plain
				// bind never reaches onStartCommand.
				ServiceController<? extends Service> controller = bindIntents.remove(intent) ? null : service(intent);
				if (controller != null) {
					// Each start gets the next global id. Setting busy makes the outer loop idle
					// the looper again, since the command may post work or start further services.
					controller.withIntent(intent).startCommand(0, ++startId);
					lastStartIds.put(intent.getComponent().getClassName(), startId);
					busy = true;
				}
			}
			// The keys are copied to an array because entries are removed inside the loop.
			for (String name : services.keySet().toArray(new String[0])) {
				ServiceController<? extends Service> controller = services.get(name);
				int stopId = shadowOf(controller.get()).getStopSelfId();
				// A stop id of 0 stops the service whatever start came last, while a stop with an
				// id counts only if it matches the last id given. For example, after starts with
				// ids 3 and 4, a stop with id 3 leaves the service running.
				if (shadowOf(controller.get()).isStoppedBySelf() && (stopId == 0 || stopId == lastStartIds.get(name))) {
					services.remove(name).destroy();
					busy = true;
				}
			}
		}
	}

	/** Lets background work run and the clock move on for the given time, serving the main looper meanwhile. */
	static void waitFor(long millis) {
		// Wall-clock time lets background threads run, and each 20 ms sleep also moves the main
		// looper's clock by 20 ms. The body runs at least once even for 0, and the last pump()
		// serves whatever the final round posted.
		long end = System.currentTimeMillis() + millis;
		do {
			pump();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
		} while (System.currentTimeMillis() < end);
		pump();
	}
}
