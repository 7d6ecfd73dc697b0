/*
 * Runs queued download requests on IntentService's single worker thread, saving each URI to a file
 * and announcing DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR through local broadcasts
 * that carry the request's own extras. Cancel requests are checked in onStartCommand on the main
 * thread, before they are queued, against the URI and timestamp of the running request; a match
 * sets the volatile cancelled flag and the listener's flag. ProgressListener returns that flag to
 * Downloader on each progress call, and a Wi-Fi lock is held for each transfer.
 */
package com.calratia.Don.Omar.Dutty.Love;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
	ProgressListener progressListener;
	/**
	 * Volatile because the worker thread writes these in onHandleIntent while onStartCommand reads
	 * them on the main thread to match cancel requests.
	 */
	private volatile String fromUri;
	private volatile long timestamp;
	private volatile boolean cancelled;

	LocalBroadcastManager broadcastManager;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Setting both flags means the listener's next onProgress returns true and sends no
		// further PROGRESS broadcast.
		cancelled = true;
		if (progressListener != null) {
			progressListener.cancelled = true;
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null && action.equals("com.calratia.Don.Omar.Dutty.Love.FileDownloader.action.CANCEL")) {
				String cancelUri = intent.getStringExtra("com.calratia.Don.Omar.Dutty.Love.extra.FROM_URI");
				long cancelTimestamp = intent.getLongExtra("com.calratia.Don.Omar.Dutty.Love.extra.TIMESTAMP", 0);
				boolean validTimestamp = true;
				// The timestamp check applies only when both values are nonzero: with a running
				// request stamped 2000, a cancel stamped 1500 is ignored, while 2000, 2500 or 0
				// passes.
				if (cancelTimestamp != 0 && timestamp != 0) {
					if (cancelTimestamp < timestamp) {
						validTimestamp = false;
					}
				}
				// && binds tighter than ||, so a cancel without a URI always matches, while one
				// with a URI must be non-empty, equal the running fromUri and pass the timestamp
				// check.
				if (cancelUri == null || cancelUri.length() > 0 && cancelUri.equals(fromUri) && validTimestamp) {
					cancelled = true;

					if (progressListener != null) {
						progressListener.cancelled = true;
					}

					broadcastCancelled(fromUri, intent);
					stopSelf();
				}
			}
		}
		// IntentService still queues the cancel intent, which is why onHandleIntent returns early
		// for that action.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A cancel was handled in onStartCommand; here it is not a download.
		if ("com.calratia.Don.Omar.Dutty.Love.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			return;
		}
		fromUri = intent.getStringExtra("com.calratia.Don.Omar.Dutty.Love.extra.FROM_URI");
		timestamp = intent.getLongExtra("com.calratia.Don.Omar.Dutty.Love.extra.TIMESTAMP", 0);
		String toPath = intent.getStringExtra("com.calratia.Don.Omar.Dutty.Love.extra.TO_PATH");
		String acceptHeader = intent.getStringExtra("com.calratia.Don.Omar.Dutty.Love.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.calratia.Don.Omar.Dutty.Love.extra.UNACCEPTABLE_MIME_TYPES");
		boolean overwrite = intent.getBooleanExtra("com.calratia.Don.Omar.Dutty.Love.extra.OVERWRITE", true);

		if (fromUri != null && toPath != null) {
			File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
			// Cancellation wins over a returned file, so a download that finished still ends in
			// CANCELLED if the flag was set.
			if (cancelled) {
				broadcastCancelled(fromUri, intent);
			} else if (file != null) {
				Intent downloadedIntent = new Intent();
				downloadedIntent.setAction("com.calratia.Don.Omar.Dutty.Love.FileDownloader.broadcast.DOWNLOADED");
				downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				if (intent != null) {
					// The request extras are copied first, so the FROM_URI and TO_PATH written
					// after them take priority; TO_PATH becomes the resolved file path, which
					// differs from the request's when that named a directory.
					downloadedIntent.putExtras(intent.getExtras());
				}
				downloadedIntent.putExtra("com.calratia.Don.Omar.Dutty.Love.extra.FROM_URI", fromUri);
				downloadedIntent.putExtra("com.calratia.Don.Omar.Dutty.Love.extra.TO_PATH", file.getAbsolutePath());
				broadcastManager.sendBroadcast(downloadedIntent);
			}
		} else {
			// Reached when the URI or the target path is missing; fromUri may itself be null in
			// that broadcast.
			broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
		}
	}


	/**
	 * Download a file to the specified path
	 *
	 * @param fromUri                  The Uri to download from.
	 * @param toPath                   The path to store the file into. If this path is an existing directory, the file name
	 *                                 will be guessed from the from Uri.
	 *                                 If overwrite is false and the file already exists, it is returned without downloading.
	 * @param acceptHeader             Optional value for the Accept Header request.
	 */
	private File downloadFile(final String fromUri, final String toPath, final String acceptHeader,
	                          final Collection<String> unacceptableMimeTypes,
	                          final boolean overwrite, final Intent intent) {
		// Returns the file after a transfer or when it exists and overwrite is false, and null
		// after an IOException, which is reported as ERROR; the IllegalArgumentException for an
		// unguessable name is caught neither here nor in onHandleIntent.
		if (fromUri != null && toPath != null) {
			File file = new File(toPath);
			if (file.isDirectory()) {
				// if toPath is a directory, try to get file name from Uri
				String fileName = URLUtil.guessFileName(fromUri, null, null);
				if (fileName != null) {
					file = new File(file, fileName);
				} else {
					throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
				}
			}

			// An existing file is returned without a DOWNLOADING broadcast, but onHandleIntent
			// still sends DOWNLOADED for it.
			if (!overwrite && file.exists()) {
				return file;
			}

			// hold a wifi lock while downloading
			WifiManager.WifiLock wifiLock = null;
			WifiManager wifiManager = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE));
			wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
			try {
				if (wifiLock != null) {
					// Without reference counting, one release frees the lock however many times it
					// was acquired.
					wifiLock.setReferenceCounted(false);
					try {
						wifiLock.acquire();
					} catch (UnsupportedOperationException e) {
						e.printStackTrace();
					}
				}

				String toFilePath = file.getAbsolutePath();
				Intent downloadingIntent = new Intent();
				downloadingIntent.setAction("com.calratia.Don.Omar.Dutty.Love.FileDownloader.broadcast.DOWNLOADING");
				downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
				if (intent != null) {
					downloadingIntent.putExtras(intent.getExtras());
				}
				downloadingIntent.putExtra("com.calratia.Don.Omar.Dutty.Love.extra.FROM_URI", fromUri);
				downloadingIntent.putExtra("com.calratia.Don.Omar.Dutty.Love.extra.TO_PATH", toFilePath);
				broadcastManager.sendBroadcast(downloadingIntent);

				progressListener = new ProgressListener(fromUri, new Intent(intent));

				Downloader.download(fromUri, file, acceptHeader, unacceptableMimeTypes, progressListener);

				// Returning from inside try still runs finally, so the lock is released both after
				// success and after an IOException.
				return file;
			} catch (IOException e) {
				e.printStackTrace();
				broadcastError(fromUri, e.getMessage(), intent);
			} finally {
				if (wifiLock != null) {
					if (wifiLock.isHeld()) {
						wifiLock.release();
					}
				}
			}
		}
		return null;
	}

	private void broadcastCancelled(final String fromUri, final Intent extrasIntent) {
		Intent intent = new Intent();
		intent.setAction("com.calratia.Don.Omar.Dutty.Love.FileDownloader.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (extrasIntent != null) {
			Bundle extras = extrasIntent.getExtras();
			if (extras != null) {
				intent.putExtras(extras);
			}
		}
		intent.putExtra("com.calratia.Don.Omar.Dutty.Love.extra.FROM_URI", fromUri);
		broadcastManager.sendBroadcast(intent);
	}


	private void broadcastError(final String fromUri, final String errorMessage, final Intent extrasIntent) {
		Intent intent = new Intent();
		intent.setAction("com.calratia.Don.Omar.Dutty.Love.FileDownloader.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (extrasIntent != null) {
			Bundle extras = extrasIntent.getExtras();
			if (extras != null) {
				intent.putExtras(extras);
			}
		}
		intent.putExtra("com.calratia.Don.Omar.Dutty.Love.extra.FROM_URI", fromUri);
		intent.putExtra("com.calratia.Don.Omar.Dutty.Love.extra.ERROR_MESSAGE", errorMessage);
		broadcastManager.sendBroadcast(intent);
	}

	private final class ProgressListener implements Downloader.Callback {
		private String fromUri;
		private long totalBytes;
		boolean cancelled;
		private Intent intent;

		ProgressListener(final String fromUri, final Intent intent) {
			this.fromUri = fromUri;
			this.intent = intent;
		}

		@Override
		public final int getChunkSize() {
			// 1024 * 2048 is 2,097,152 bytes: a 100,000,000-byte file gives 5,000,000-byte chunks,
			// a 10,000,000-byte file gives 500,000 so the floor wins, and before setTotalBytes the
			// floor is used.
			return Math.max((int) (totalBytes * 0.05), 1024 * 2048); // 5% of the total, but at least 2MB
		}

		@Override
		public final void setTotalBytes(final long totalBytes) {
			this.totalBytes = totalBytes;
		}

		@Override
		public final boolean onProgress(final long progressBytes) {
			if (!cancelled) {
				Intent progressIntent = new Intent();
				progressIntent.setAction("com.calratia.Don.Omar.Dutty.Love.FileDownloader.broadcast.PROGRESS");
				progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
				if (intent != null) {
					progressIntent.putExtras(intent.getExtras());
				}
				progressIntent.putExtra("com.calratia.Don.Omar.Dutty.Love.extra.FROM_URI", fromUri);
				progressIntent.putExtra("com.calratia.Don.Omar.Dutty.Love.extra.PROGRESS_BYTES", progressBytes);
				progressIntent.putExtra("com.calratia.Don.Omar.Dutty.Love.extra.TOTAL_BYTES", totalBytes);
				broadcastManager.sendBroadcast(progressIntent);
			}
			// The return value is the cancel flag, and once the flag is set no further PROGRESS
			// broadcasts are sent.
			return cancelled;
		}
	}
}
