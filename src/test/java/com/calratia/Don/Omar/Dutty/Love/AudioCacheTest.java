/*
 * Tests the audio cache: AudioCacheService, its FileDownloader and AudioCacheLoader, run against a
 * local HttpServer. The server has four paths: a whole song that counts its requests, a slow song
 * that stops after 1000 bytes until the gate opens, an HTML page, and a 404. setUp starts the
 * server and binds the service, keeping a direct reference to it. It then collects every cache,
 * downloader and loader broadcast into received. Tests issue commands as service intents or direct
 * calls. await and awaitState then pump the device until the expected broadcast or item state
 * appears. The tests also cover cache files that are saved, loaded, switched and merged.
 */
package com.calratia.Don.Omar.Dutty.Love;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.class)
public class AudioCacheTest {
	/**
	 * The package prefix of every action and extra name these tests build.
	 */
	private static final String P = "com.calratia.Don.Omar.Dutty.Love.";
	/**
	 * The served song. setUp sets one byte to 42, so a zero-filled file of the same length would
	 * fail the byte comparison.
	 */
	private static final byte[] SONG = new byte[100000];

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> received = new ArrayList<>();
	/**
	 * Counts hits on /song.mp3, which shows that a cached uri is not fetched a second time.
	 */
	private final AtomicInteger songRequests = new AtomicInteger();
	/**
	 * Holds /slow.mp3 partway through its body. Tests open it to let the download finish, and
	 * tearDown always opens it so the handler thread never waits out its 10 s.
	 */
	private final CountDownLatch gate = new CountDownLatch(1);
	private HttpServer server;
	private String base;
	private AudioCacheService service;
	/**
	 * Captured at each PROGRESS broadcast, so it ends up holding the last progress the download
	 * notification showed.
	 */
	private Notification progressNotification;

	@Before
	public void setUp() throws Exception {
		Device.services.clear();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		SONG[7] = 42;
		// Port 0 lets the system pick a free port; base is built from the real port once the
		// server has started.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/song.mp3", ex -> {
			songRequests.incrementAndGet();
			ex.getResponseHeaders().add("Content-Type", "audio/mpeg");
			ex.sendResponseHeaders(200, SONG.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(SONG);
			}
		});
		server.createContext("/slow.mp3", ex -> {
			ex.getResponseHeaders().add("Content-Type", "audio/mpeg");
			ex.sendResponseHeaders(200, SONG.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(SONG, 0, 1000);
				out.flush();
				gate.await(10, TimeUnit.SECONDS);
				out.write(SONG, 1000, SONG.length - 1000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		server.createContext("/page.mp3", ex -> {
			ex.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
			// The body is 2 bytes, "hi", sent with an HTML content type that the download must
			// reject.
			ex.sendResponseHeaders(200, 2);
			ex.getResponseBody().write("hi".getBytes());
			ex.close();
		});
		server.createContext("/missing.mp3", ex -> {
			// A length of -1 tells HttpExchange to send no body with the 404.
			ex.sendResponseHeaders(404, -1);
			ex.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED"})
			filter.addAction(P + "AudioCache.broadcast." + action);
		filter.addAction(P + "FileDownloader.broadcast.PROGRESS");
		filter.addAction(P + "FileDownloader.broadcast.ERROR");
		filter.addAction(P + "FileDownloader.broadcast.CANCELLED");
		filter.addAction(P + "AudioCacheLoader.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// The service is bound before the receiver is registered, so the service field is set
		// before any test runs.
		bind();
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			received.add(intent);
			// The notification is read while the broadcast is handled, so the value kept matches
			// the progress just announced.
			if (intent.getAction().endsWith("PROGRESS"))
				progressNotification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
						.getNotification(R.id.audio_download_notification);
		}
	};

	/** LocalBroadcastManager outlives the test: its receivers go with it. */
	@After
	public void tearDown() {
		gate.countDown();
		server.stop(0);
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		// Destroys every service controller that Device has recorded in this test, so that the
		// next test starts with fresh services.
		for (Object controller : Device.services.values().toArray())
			((ServiceController<?>) controller).destroy();
	}

	private void bind() {
		app.bindService(new Intent(app, AudioCacheService.class), new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				// The binder is a ServiceBinder whose serviceRef gives the running service object
				// itself.
				service = (AudioCacheService) ((ServiceBinder<?>) binder).serviceRef.get();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		// Idling the main looper runs onServiceConnected, so service is set when bind returns.
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Builds an explicit AudioCacheService command. For example, "DOWNLOAD" becomes the action P +
	 * "AudioCache.action.DOWNLOAD", with the uri in the FROM_URI extra.
	 */
	private Intent command(String action, String uri) {
		Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
		intent.putExtra(P + "extra.FROM_URI", uri);
		return intent;
	}

	/** Serves the device until a broadcast of the action (AudioCache's unless named in full) arrives. */
	private Intent await(String action) {
		// "DOWNLOADED" becomes P + "AudioCache.broadcast.DOWNLOADED".
		// "FileDownloader.broadcast.ERROR" contains a dot, so it only gets P in front.
		String full = action.contains(".") ? P + action : P + "AudioCache.broadcast." + action;
		// Up to 200 rounds of 50 ms, that is 10 s of device time. The first matching intent wins,
		// so tests clear received before they wait for the same action again.
		for (int i = 0; i < 200; i++) {
			for (Intent intent : received)
				if (full.equals(intent.getAction()))
					return intent;
			Device.waitFor(50);
		}
		throw new AssertionError("no " + full);
	}

	private void awaitState(String uri, CacheItem.CacheState state) {
		// Polls the service's item for up to 200 rounds of 50 ms, then asserts, so a timeout fails
		// with the state actually reached.
		for (int i = 0; i < 200 && service.getItem(uri).state != state; i++)
			Device.waitFor(50);
		assertEquals(state, service.getItem(uri).state);
	}

	@Test
	public void downloadLandsInTheCacheThenAnswersAlreadyInCache() throws Exception {
		String uri = base + "song.mp3";
		// The autoplay PendingIntent must be fired once the download completes; this is checked as
		// the app's first broadcast intent.
		PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), 0);
		app.startService(command("DOWNLOAD", uri).putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", play));
		assertEquals(uri, await("DOWNLOADING").getStringExtra(P + "extra.FROM_URI"));
		String path = await("DOWNLOADED").getStringExtra(P + "extra.TO_PATH");

		// The file must land directly in the cache map's directory and hold every served byte.
		assertEquals(new File(service.cacheMap.getDirectory()), new File(path).getParentFile());
		assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
		assertTrue(service.isInCache(uri));
		assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(uri).state);
		// The last progress shown equals the full 100000 bytes.
		assertEquals(SONG.length, progressNotification.extras.getInt(Notification.EXTRA_PROGRESS));
		assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());

		// A second DOWNLOAD of a cached uri answers ALREADY_IN_CACHE with the same path. It must
		// not contact the server again, and it must leave the foreground state stopped.
		app.startService(command("DOWNLOAD", uri));
		assertEquals(path, await("ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
		assertEquals(1, songRequests.get());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void serverErrorsAndHtmlRepliesEndInErrorAndMissingParametersAreRefused() {
		// The 404 path must report "404" and the HTML path must report "text/html". Both leave the
		// item in the ERROR state.
		for (String name : new String[] {"missing.mp3", "page.mp3"}) {
			received.clear();
			String uri = base + name;
			app.startService(command("DOWNLOAD", uri));
			String message = await("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE");
			assertTrue(message, message.contains(name.equals("page.mp3") ? "text/html" : "404"));
			assertEquals(CacheItem.CacheState.ERROR, service.getItem(uri).state);
		}
		received.clear();
		// A FileDownloader start with no action is refused as invalid parameters.
		app.startService(new Intent(app, FileDownloader.class).putExtra(P + "extra.FROM_URI", base + "song.mp3"));
		assertEquals(app.getString(R.string.error_invalid_parameters),
				await("FileDownloader.broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
	}

	@Test
	public void cancelStopsTheRunningDownloadOnlyForItsUriAndNotWhenOlder() {
		String uri = base + "slow.mp3";
		app.startService(command("DOWNLOAD", uri));
		String path = await("DOWNLOADING").getStringExtra(P + "extra.TO_PATH");
		// Neither of these cancels may stop the download. One names another uri; the other carries
		// TIMESTAMP 1, older than the running download.
		for (Intent cancel : new Intent[] {
				new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class).putExtra(P + "extra.FROM_URI", base + "other.mp3"),
				new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class).putExtra(P + "extra.FROM_URI", uri).putExtra(P + "extra.TIMESTAMP", 1L)}) {
			app.startService(cancel);
			Device.waitFor(100);
			assertEquals(CacheItem.CacheState.DOWNLOADING, service.getItem(uri).state);
		}
		// A cancel through the service stops it. Opening the gate then lets the handler end, after
		// which the partial file must be gone.
		service.cancelDownload(uri);
		awaitState(uri, CacheItem.CacheState.CANCELLED);
		gate.countDown();
		Device.waitFor(300);
		assertFalse(new File(path).exists());
		assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(uri).state);
	}

	@Test
	public void aCancelOlderThanTheDownloadIsNotRunAsADownloadAfterIt() {
		String uri = base + "slow.mp3";
		app.startService(command("DOWNLOAD", uri));
		await("DOWNLOADING");
		// This older cancel arrives while the download runs. Once the gate opens, the download
		// must complete and stay DOWNLOADED, with the cancel not turning into a second download.
		app.startService(new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class).putExtra(P + "extra.FROM_URI", uri)
				.putExtra(P + "extra.TIMESTAMP", 1L));
		gate.countDown();
		await("DOWNLOADED");
		Device.waitFor(300);
		assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(uri).state);
	}

	@Test
	public void deleteRemovesTheCachedFileOrNamesTheOneItCannotDelete() throws Exception {
		String uri = base + "song.mp3";
		app.startService(command("DOWNLOAD", uri));
		String path = await("DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
		app.startService(command("DELETE", uri));
		assertEquals(path, await("DELETED").getStringExtra(P + "extra.TO_PATH"));
		assertFalse(new File(path).exists());
		assertFalse(service.isInCache(uri));

		// A directory with a child in it cannot be removed by a plain file delete. Pointing the
		// uri at it makes DELETE report that exact path in its error.
		File stuck = new File(path + ".dir");
		assertTrue(new File(stuck, "inside").mkdirs());
		service.cacheMap.setPath(uri, stuck.getPath());
		service.setFlag(uri, true);
		app.startService(command("DELETE", uri));
		assertEquals(app.getString(R.string.unable_to_delete_file, stuck.getPath()),
				await("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
	}

	@Test
	public void cacheFilesAreSavedLoadedSwitchedAndMergedOnce() {
		String uri = base + "song.mp3";
		service.setFlag(uri, true);
		service.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
		service.setCurrentFile("j5.dat"); // the first file keeps what was recorded before it
		await("ERROR"); // no such file yet: the FILE_NOT_FOUND path
		assertTrue(service.isInCache(uri));
		// SAVE_CACHE writes the current map to its file and names that file in SAVED.
		app.startService(new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class));
		assertEquals("j5.dat", await("SAVED").getStringExtra(P + "extra.FILENAME"));
		assertTrue(app.getFileStreamPath("j5.dat").exists());

		// A new service, holding an empty map for the file, reads it back.
		Device.services.remove(AudioCacheService.class.getName()).destroy();
		// A fresh map is registered for "j5.dat", so the new service starts without the uri until
		// LOAD_CACHE reads the file.
		AudioCacheService.registerMap("j5.dat", new AudioCacheMap(null));
		bind();
		service.setCurrentFile("j5.dat");
		assertFalse(service.isInCache(uri));
		received.clear();
		app.startService(new Intent(P + "AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class));
		assertEquals("j5.dat", await("LOADED").getStringExtra(P + "extra.FILENAME"));
		assertTrue(service.isInCache(uri));

		received.clear();
		// Switching files saves the old one first. The new file's map lacks the uri.
		service.setCurrentFile("j5b.dat");
		assertEquals("j5.dat", await("SAVED").getStringExtra(P + "extra.FILENAME"));
		assertFalse(service.isInCache(uri));
		received.clear();
		// The merge loads "j5.dat" and saves the result into the current file, "j5b.dat". It then
		// deletes "j5.dat", so a second merge with that file gone starts no service.
		service.mergeAndDelete("j5.dat");
		assertEquals("j5.dat", await("LOADED").getStringExtra(P + "extra.FILENAME"));
		assertEquals("j5b.dat", await("SAVED").getStringExtra(P + "extra.FILENAME"));
		Device.waitFor(200);
		assertTrue(service.isInCache(uri));
		assertFalse(app.getFileStreamPath("j5.dat").exists());
		service.mergeAndDelete("j5.dat");
		assertNull(shadowOf(app).getNextStartedService());

		// The loader is built and called directly with its CANCEL action, which ends in the
		// loader's ERROR broadcast.
		Robolectric.buildService(AudioCacheLoader.class).create().get().onHandleIntent(new Intent(P + "AudioCacheLoader.action.CANCEL"));
		await("AudioCacheLoader.broadcast.ERROR");
	}

	@Test
	public void aDownloadFinishingForAnotherCacheFileIsRecordedThere() throws Exception {
		String uri = base + "slow.mp3";
		// The download starts under "j6a.dat" and the current file switches to "j6b.dat" while it
		// runs. The finished download must still be recorded in "j6a.dat".
		service.setCurrentFile("j6a.dat");
		Device.waitFor(100);
		app.startService(command("DOWNLOAD", uri));
		await("DOWNLOADING");
		service.setCurrentFile("j6b.dat");
		Device.waitFor(200);
		gate.countDown();
		String path = await("DOWNLOADED").getStringExtra(P + "extra.TO_PATH");

		// A separate map reads "j6a.dat" back with a new CancelFlag and must find the uri at the
		// downloaded path. The service's current map must not have it.
		AudioCacheMap recorded = new AudioCacheMap(null);
		recorded.load(app, "j6a.dat", new CancelFlag());
		assertTrue(recorded.isInCache(uri));
		assertEquals(path, recorded.getPath(uri));
		assertNotNull(path);
		assertFalse(service.isInCache(uri));
	}
}
