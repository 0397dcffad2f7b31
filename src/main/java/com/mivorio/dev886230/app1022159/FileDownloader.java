/*
 * An IntentService that downloads one URI per queued request to a file and reports each stage as a
 * local broadcast: DOWNLOADING before the transfer, PROGRESS during it, then DOWNLOADED, ERROR or
 * CANCELLED. onHandleIntent reads the request extras on the worker thread. downloadFile then
 * resolves the target file, holds a Wi-Fi lock and hands the transfer to DownloadHelper with a
 * fresh ProgressReporter. A CANCEL request is acted on in onStartCommand on the main thread while
 * a transfer may be running, so currentUri, timestamp, cancelled and the reporter are volatile
 * state shared by both threads. Each broadcast copies the request's extras when there is a request
 * intent.
 */
package com.mivorio.dev886230.app1022159;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

	/**
	 * Created in onCreate, so every broadcast goes to receivers registered in this app's process.
	 */
	LocalBroadcastManager broadcastManager;

	/**
	 * Written by onHandleIntent before the transfer starts, and compared by onStartCommand to
	 * decide whether a CANCEL targets the running download.
	 */
	private volatile String currentUri;
	private volatile boolean cancelled;
	// Set once onStartCommand has broadcast CANCELLED, so the end of the download does not again.
	private volatile boolean cancelReported;
	/**
	 * TIMESTAMP extra of the current request, 0 when it is absent; onStartCommand uses it to
	 * ignore a cancel older than this request.
	 */
	private volatile long timestamp;

	/**
	 * Replaced for each download so that a cancel can set the flag of the reporter that the
	 * running transfer polls.
	 */
	volatile ProgressReporter progressListener;

	public FileDownloader() {
		super(FileDownloader.class.getSimpleName());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Setting both flags makes the running reporter return true from its next onProgress call,
		// even when stopping was not caused by a cancel.
		cancelled = true;
		if(progressListener != null) {
			progressListener.cancelled = true;
		}
		super.onDestroy();
	}

	/**
	 * @param uri	Uri to download
	 * @param path	Absolute path to file. If this path is a directory, a file is created in it with a name
	 *				guessed from the uri.
	 * @param acceptHeader	Sets the 'Accept' HTTP header
	 * @param unacceptableMimeTypes	Array list of Content-Types to not download (e.g. image/png)
	 * @param intent	Original intent from this service
	 * @throws IllegalArgumentException
	 */
	private File downloadFile(String uri, String path, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
		// onHandleIntent already rejects a missing uri or path with an ERROR broadcast, so this
		// early null return sends nothing.
		if(uri == null || path == null) {
			return null;
		}
		WifiManager.WifiLock wifiLock = null;
		try {
			File file = new File(path);
			if(file.isDirectory()) {
				String filename = URLUtil.guessFileName(uri, null, null);
				if(filename == null) {
					// This is not an IOException, so it passes the catch below and leaves
					// onHandleIntent; the finally block still runs.
					throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
				}
				file = new File(file, filename);
			}
			// With overwrite off, an existing file is returned untouched, and the caller reports
			// DOWNLOADED without any DOWNLOADING or PROGRESS broadcast.
			if(!overwrite && file.exists()) {
				return file;
			}

			WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, "Exampleco-FileDownloader");

			if(wifiLock != null) {
				// A lock that is not reference counted is freed by a single release no matter how
				// often it was acquired, which matches the single release in finally.
				wifiLock.setReferenceCounted(false);
				try {
					wifiLock.acquire();
				}
				catch(UnsupportedOperationException e) {
					// Continue the download without the lock
					e.printStackTrace();
				}
			}

			String toPath = file.getAbsolutePath();
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.mivorio.dev886230.app1022159.FileDownloader.broadcast.DOWNLOADING");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			if(intent != null) {
				broadcastIntent.putExtras(intent.getExtras());
			}
			// These puts come after the copied extras, so they replace them; for example, a
			// TO_PATH of a directory is sent as the full path with the guessed file name appended.
			broadcastIntent.putExtra("com.mivorio.dev886230.app1022159.extra.FROM_URI", uri);
			broadcastIntent.putExtra("com.mivorio.dev886230.app1022159.extra.TO_PATH", toPath);
			broadcastManager.sendBroadcast(broadcastIntent);

			// Assigned before the transfer begins, so a cancel that arrives mid-download can reach
			// this reporter.
			progressListener = new ProgressReporter(uri, new Intent(intent));
			DownloadHelper.download(uri, file, acceptHeader, unacceptableMimeTypes, progressListener);
			return file;
		}
		catch(IOException e) {
			e.printStackTrace();
			// Any IOException from the transfer becomes an ERROR broadcast with the exception
			// message, and the method returns null.
			broadcastError(uri, e.getMessage(), intent);
			return null;
		}
		finally {
			// The isHeld check covers the case where acquire threw above and the lock was never
			// taken.
			if(wifiLock != null && wifiLock.isHeld()) {
				wifiLock.release();
			}
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A cancel was dealt with in onStartCommand, so its queued intent downloads nothing.
		if("com.mivorio.dev886230.app1022159.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			return;
		}
		currentUri = intent.getStringExtra("com.mivorio.dev886230.app1022159.extra.FROM_URI");
		timestamp = intent.getLongExtra("com.mivorio.dev886230.app1022159.extra.TIMESTAMP", 0);
		String toPath = intent.getStringExtra("com.mivorio.dev886230.app1022159.extra.TO_PATH");
		String acceptHeader = intent.getStringExtra("com.mivorio.dev886230.app1022159.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev886230.app1022159.extra.UNACCEPTABLE_MIME_TYPES");
		// OVERWRITE defaults to true, so an existing file is replaced unless the request turns it
		// off.
		boolean overwrite = intent.getBooleanExtra("com.mivorio.dev886230.app1022159.extra.OVERWRITE", true);
		if(currentUri == null || toPath == null) {
			broadcastError(currentUri, getString(R.string.error_invalid_parameters), intent);
			return;
		}
		File file = downloadFile(currentUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
		// Checked before the file, so a cancelled run reports CANCELLED even when a file was
		// returned, unless onStartCommand reported it already.
		if(cancelled) {
			if(!cancelReported) {
				broadcastCancelled(currentUri, intent);
			}
		}
		else if(file != null) {
			String fromUri = currentUri;
			String absolutePath = file.getAbsolutePath();
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.mivorio.dev886230.app1022159.FileDownloader.broadcast.DOWNLOADED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			if(intent != null) {
				broadcastIntent.putExtras(intent.getExtras());
			}
			broadcastIntent.putExtra("com.mivorio.dev886230.app1022159.extra.FROM_URI", fromUri);
			broadcastIntent.putExtra("com.mivorio.dev886230.app1022159.extra.TO_PATH", absolutePath);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			String action = intent.getAction();
			if(action != null && action.equals("com.mivorio.dev886230.app1022159.FileDownloader.action.CANCEL")) {
				String uri = intent.getStringExtra("com.mivorio.dev886230.app1022159.extra.FROM_URI");
				long itemTimestamp = intent.getLongExtra("com.mivorio.dev886230.app1022159.extra.TIMESTAMP", 0);
				// A 0 on either side always matches; otherwise the cancel must not be older than
				// the request. For example, a cancel stamped 1000 against a request stamped 1200
				// is ignored, while one stamped 1200 matches.
				boolean recentEnough = (itemTimestamp == 0 || timestamp == 0) || itemTimestamp >= timestamp;
				// Since && binds tighter than ||, a cancel with no FROM_URI matches
				// unconditionally, even when nothing is downloading. Otherwise the uri must be
				// non-empty, equal currentUri and be recentEnough.
				if(uri == null || uri.length() > 0 && uri.equals(currentUri) && recentEnough) {
					cancelled = true;
					if(progressListener != null) {
						progressListener.cancelled = true;
					}
					broadcastCancelled(currentUri, intent);
					cancelReported = true;

					// stopSelf without a start id ends the service even with other requests still
					// queued, and onDestroy then runs.
					stopSelf();
				}
			}
		}
		// The cancel intent is still passed on and queued like any other start; onHandleIntent
		// skips it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Called only from the worker thread. FROM_URI may be null when the request lacked it.
	 */
	private void broadcastError(String uri, String errorMessage, Intent intent) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev886230.app1022159.FileDownloader.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if(intent != null) {
			broadcastIntent.putExtras(intent.getExtras());
		}
		broadcastIntent.putExtra("com.mivorio.dev886230.app1022159.extra.FROM_URI", uri);
		broadcastIntent.putExtra("com.mivorio.dev886230.app1022159.extra.ERROR_MESSAGE", errorMessage);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Both callers pass currentUri, so FROM_URI names the running download rather than the uri in
	 * the cancel intent.
	 */
	private void broadcastCancelled(String uri, Intent intent) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev886230.app1022159.FileDownloader.broadcast.CANCELLED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if(intent != null) {
			broadcastIntent.putExtras(intent.getExtras());
		}
		broadcastIntent.putExtra("com.mivorio.dev886230.app1022159.extra.FROM_URI", uri);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Turns DownloadHelper's size and progress callbacks into PROGRESS broadcasts, and carries the
	 * cancel flag back through onProgress's return value.
	 */
	private final class ProgressReporter implements DownloadHelper.ProgressListener {

		private long totalBytes;
		private String fromUri;
		private Intent originalIntent;

		volatile boolean cancelled;

		ProgressReporter(String fromUri, Intent originalIntent) {
			this.fromUri = fromUri;
			this.originalIntent = originalIntent;
		}

		// Progress step: 5% of the total size, but no less than 2 MiB
		@Override
		public final int getProgressStep() {
			// For a 100 MiB total, 5% is 5242880 bytes, which exceeds the floor. For 10 MiB, 5% is
			// 524288, so the step becomes 2097152. Before setTotalBytes is called the total is 0,
			// and the floor applies.
			return Math.max((int) (totalBytes * 0.05), 2097152);
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}

		@Override
		public final boolean onProgress(long progressBytes) {
			// Once cancelled, no further PROGRESS broadcasts are sent, and true is returned on
			// every call.
			if(!cancelled) {
				FileDownloader.this.sendProgressBroadcast(fromUri, progressBytes, totalBytes, originalIntent);
			}
			return cancelled;
		}
	}

	/**
	 * TOTAL_BYTES is whatever setTotalBytes last stored, which is 0 if it was never called.
	 */
	private void sendProgressBroadcast(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev886230.app1022159.FileDownloader.broadcast.PROGRESS");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if(originalIntent != null) {
			broadcastIntent.putExtras(originalIntent.getExtras());
		}
		broadcastIntent.putExtra("com.mivorio.dev886230.app1022159.extra.FROM_URI", fromUri);
		broadcastIntent.putExtra("com.mivorio.dev886230.app1022159.extra.PROGRESS_BYTES", progressBytes);
		broadcastIntent.putExtra("com.mivorio.dev886230.app1022159.extra.TOTAL_BYTES", totalBytes);
		broadcastManager.sendBroadcast(broadcastIntent);

	}
}
