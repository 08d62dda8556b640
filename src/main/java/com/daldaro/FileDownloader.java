/*
 * Downloads one file per queued intent on the IntentService worker thread, holding a Wi-Fi lock
 * meanwhile, and reports each stage as a local broadcast (downloading, progress, downloaded,
 * cancelled, error) carrying the request's extras. onStartCommand runs on the main thread and
 * handles cancels at once, by matching them against the volatile fromUri and timestamp of the
 * request in progress. A matching cancel sets both the service flag and the current
 * ProgressListener's flag, and onProgress hands that flag back to Downloader. onCreate must set
 * broadcaster before any send method runs.
 */
package com.daldaro;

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
	 * Written on the worker thread and read by onStartCommand on the main thread, so a cancel can
	 * tell which request is running.
	 */
	private volatile String fromUri;
	private volatile long timestamp;

	/**
	 * Reset at the start of each request; onHandleIntent checks it after the download, so a cancel
	 * wins over a finished file.
	 */
	private volatile boolean cancelled;

	/**
	 * Replaced for each download, so a cancel flag set on it reaches only the transfer in
	 * progress.
	 */
	volatile ProgressListener listener;
	LocalBroadcastManager broadcaster;

	public FileDownloader() {
		super("FileDownloader");
	}

	private File downloadFile(String fromUri, String toPath, String accept, Collection<String> unacceptableMime, boolean overwrite, Intent source) {
		if (fromUri == null || toPath == null)
			return null;

		File target = new File(toPath);
		if (target.isDirectory()) {
			String targetName = URLUtil.guessFileName(fromUri, null, null);
			if (targetName == null)
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));

			target = new File(target, targetName);
		}

		if (!overwrite && target.exists())
			return target;

		WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiManager.WifiLock lock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
		try {
			if (lock != null) {
				// Not reference counted, so the single release in finally frees it. If acquire
				// fails, the download still goes ahead without the lock.
				lock.setReferenceCounted(false);
				try {
					lock.acquire();
				} catch (UnsupportedOperationException e) {
					e.printStackTrace();
				}
			}

			final String actualToPath = target.getAbsolutePath();
			sendDownloadingBroadcast(fromUri, actualToPath, source);

			// A copy of the source intent, so every progress broadcast carries the request's
			// extras.
			listener = new ProgressListener(fromUri, new Intent(source));
			Downloader.download(fromUri, target, accept, unacceptableMime, listener);
		} catch (IOException e) {
			e.printStackTrace();

			sendErrorBroadcast(fromUri, e.getMessage(), source);
			return null;
		} finally {
			if (lock != null && lock.isHeld())
				lock.release();
		}

		return target;
	}

	private void sendDownloadingBroadcast(String fromUri, String toPath, Intent source) {
		Intent intent = new Intent();
		intent.setAction("com.daldaro.FileDownloader.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The request's extras go in first, so FROM_URI and TO_PATH put after them replace any
		// keys of the same name.
		if (source != null)
			intent.putExtras(source.getExtras());
		intent.putExtra("com.daldaro.extra.FROM_URI", fromUri);
		intent.putExtra("com.daldaro.extra.TO_PATH", toPath);

		broadcaster.sendBroadcast(intent);
	}

	private void sendCancelledBroadcast(String fromUri, Intent source) {
		Intent intent = new Intent();
		intent.setAction("com.daldaro.FileDownloader.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (source != null)
			intent.putExtras(source);
		intent.putExtra("com.daldaro.extra.FROM_URI", fromUri);

		broadcaster.sendBroadcast(intent);
	}

	private void sendErrorBroadcast(String fromUri, String errorMessage, Intent source) {
		Intent intent = new Intent();
		intent.setAction("com.daldaro.FileDownloader.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (source != null)
			intent.putExtras(source);
		intent.putExtra("com.daldaro.extra.FROM_URI", fromUri);
		intent.putExtra("com.daldaro.extra.ERROR_MESSAGE", errorMessage);

		broadcaster.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Stops a download still running on the worker thread when the service is torn down.
		cancelled = true;
		if (listener != null)
			listener.cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A cancel is acted on in onStartCommand; it is queued only so that the service stops
		// once the downloads before it are done.
		if ("com.daldaro.FileDownloader.action.CANCEL".equals(intent.getAction()))
			return;
		cancelled = false;
		fromUri = intent.getStringExtra("com.daldaro.extra.FROM_URI");
		timestamp = intent.getLongExtra("com.daldaro.extra.TIMESTAMP", 0L);

		String toPath = intent.getStringExtra("com.daldaro.extra.TO_PATH");
		String accept = intent.getStringExtra("com.daldaro.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableMime = intent.getStringArrayListExtra("com.daldaro.extra.UNACCEPTABLE_MIME_TYPES");

		// Overwrite defaults to true when the extra is absent.
		boolean overwrite = intent.getBooleanExtra("com.daldaro.extra.OVERWRITE", true);

		if (fromUri == null || toPath == null) {
			sendErrorBroadcast(fromUri, getString(R.string.error_invalid_parameters), intent);
			return;
		}

		File file = downloadFile(fromUri, toPath, accept, unacceptableMime, overwrite, intent);
		// Checked before the file result, so a cancelled request never reports as downloaded, even
		// when a file was returned.
		if (cancelled) {
			sendCancelledBroadcast(fromUri, intent);
			return;
		}

		if (file != null)
			sendDownloadedBroadcast(fromUri, file, intent);
	}

	private void sendDownloadedBroadcast(String fromUri, File target, Intent source) {
		final String toPath = target.getAbsolutePath();
		Intent intent = new Intent();
		intent.setAction("com.daldaro.FileDownloader.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (source != null)
			intent.putExtras(source.getExtras());
		intent.putExtra("com.daldaro.extra.FROM_URI", fromUri);
		intent.putExtra("com.daldaro.extra.TO_PATH", toPath);

		broadcaster.sendBroadcast(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null && action.equals("com.daldaro.FileDownloader.action.CANCEL")) {
				String fromUri = intent.getStringExtra("com.daldaro.extra.FROM_URI");
				long timestamp = intent.getLongExtra("com.daldaro.extra.TIMESTAMP", 0L);

				boolean timestampMatch = true;
				// A cancel is stale only when both timestamps are nonzero and it is the older one.
				// For example, a cancel stamped 100 against a running request stamped 200 is
				// ignored, while a 0 on either side skips the test.
				if (timestamp != 0 && this.timestamp != 0 && timestamp < this.timestamp) {
					// this cancellation request is obsolete
					timestampMatch = false;
				}

				// A null URI cancels whatever is running, an empty one never matches, and any
				// other must equal the current URI.
				if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && timestampMatch)) {
					cancelled = true;
					if (listener != null)
						listener.cancelled = true;

					sendCancelledBroadcast(this.fromUri, intent);
				}
			}
		}

		// The cancel intent is still queued here, and onHandleIntent discards it.
		return super.onStartCommand(intent, flags, startId);
	}

	private final class ProgressListener implements Downloader.ProgressCallback {
		private String fromUri;
		private Intent sourceIntent;
		volatile boolean cancelled;

		private long totalBytes;

		ProgressListener(String fromUri, Intent sourceIntent) {
			this.fromUri = fromUri;
			this.sourceIntent = sourceIntent;
		}

		@Override
		public final int getMinProgressStep() {
			// notify interval is 5% of total bytes, no less than 2MB
			return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}

		@Override
		public final boolean onProgress(long progressBytes) {
			if (!cancelled) {
				Intent intent = new Intent();
				intent.setAction("com.daldaro.FileDownloader.broadcast.PROGRESS");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				if (sourceIntent != null)
					intent.putExtras(sourceIntent.getExtras());
				intent.putExtra("com.daldaro.extra.FROM_URI", fromUri);

				intent.putExtra("com.daldaro.extra.PROGRESS_BYTES", progressBytes);
				intent.putExtra("com.daldaro.extra.TOTAL_BYTES", totalBytes);

				broadcaster.sendBroadcast(intent);
			}
			return cancelled;
		}
	}
}
