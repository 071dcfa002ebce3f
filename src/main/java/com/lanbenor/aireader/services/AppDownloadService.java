/*
 * Binder calls add and cancel entries. The map's first key is always the package being fetched,
 * because running entries leave only when their download ends. startNext takes that key, builds a
 * DownLoader for it and passes the package name as the mark, which the listener hands back to
 * ended. ended removes the entry, broadcasts the outcome and calls startNext again, so the queue
 * drains one APK at a time. For example, with A running and B queued, A's finish removes A,
 * broadcasts "finish" and starts B.
 */
package com.lanbenor.aireader.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.framework.winsland.common.download.DownloadProgressListener;
import com.lanbenor.aireader.downLoader.DownLoader;
import com.lanbenor.aireader.protocol.PurchaseApp;
import com.lanbenor.aireader.protocol.bean.AppDetail;
import com.lanbenor.aireader.ui.BookShelfActivity;

import java.io.File;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Downloads the recommended apps' APKs into BookShelfActivity.AppSoftPath, one at a time, in the
 * order they were asked for. Every change is broadcast as ACTION_SEND with the app's
 * "package_name" and a "status": wait, start, stop, error or finish. When the last download ends
 * after the screens have closed, the service stops itself.
 */
public class AppDownloadService extends Service {
	private static final String TAG = AppDownloadService.class.getSimpleName();
	public static final String ACTION_SEND = "com.lanbenor.aireader.ui.downloadApp.sendBroadcast";

	private final DownloadBinder binder = new DownloadBinder();
	/** Queued and running downloads by package name, in request order. */
	private final Map<String, AppDetail> downloadList = Collections.synchronizedMap(new LinkedHashMap<String, AppDetail>());
	/**
	 * Has the same keys as downloadList, and entries are added to and removed from both maps
	 * together.
	 */
	private final Map<String, String> urls = Collections.synchronizedMap(new LinkedHashMap<String, String>());
	/**
	 * null while idle; start uses it to choose between starting at once and queuing with "wait".
	 */
	private DownLoader running = null;
	private String runningPackage = null;
	/**
	 * Set by closeActivity and cleared by every start; startNext stops the service only when this
	 * is set and the queue is empty.
	 */
	private boolean activityClosed = false;

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	public class DownloadBinder extends Binder {

		public void start(String url, AppDetail app) {
			activityClosed = false;
			// A package that is already queued or running is ignored, so repeated requests do not
			// queue it twice.
			if (downloadList.containsKey(app.package_name)) {
				return;
			}
			downloadList.put(app.package_name, app);
			urls.put(app.package_name, url);
			if (running == null) {
				startNext();
			} else {
				sendStatus(app.package_name, "wait");
			}
		}

		public void stop(AppDetail app) {
			// The running entry is not removed here; it leaves through ended once the listener
			// reports the stop. A package that is neither queued nor running is ignored.
			if (app.package_name.equals(runningPackage)) {
				running.stop();
			} else if (downloadList.remove(app.package_name) != null) {
				urls.remove(app.package_name);
				sendStatus(app.package_name, "stop");
			}
		}

		/**
		 * Returns the live synchronized map, so a caller iterating it must synchronize on the map.
		 */
		public Map<String, AppDetail> getDownloadList() {
			return downloadList;
		}

		/**
		 * Tells the app store that the app's package was handed to the installer.
		 */
		public void installInfo(AppDetail app) {
			// No listener is passed, so the reply is not read.
			new PurchaseApp(0, "1", String.valueOf(app.app), null);
		}

		/**
		 * The screen is going away: once nothing is left to download, the service stops.
		 */
		public void closeActivity() {
			activityClosed = true;
		}

		/**
		 * True while any download is queued or running.
		 */
		public boolean getIsDownload() {
			return !downloadList.isEmpty();
		}
	}

	private synchronized void startNext() {
		running = null;
		runningPackage = null;
		// An empty queue leaves the service idle unless the screens have closed.
		if (downloadList.isEmpty()) {
			if (activityClosed) {
				stopSelf();
			}
			return;
		}
		runningPackage = downloadList.keySet().iterator().next();
		// The APK is named after its package, in the AppSoftPath directory.
		running = new DownLoader(urls.get(runningPackage), new File(BookShelfActivity.AppSoftPath), runningPackage + ".apk");
		try {
			// If download throws at once, the error path runs ended, which removes this package
			// and tries the next one, so one failing download does not block the queue.
			running.download(listener, runningPackage);
		} catch (Exception e) {
			listener.onDownloadError(e, runningPackage);
		}
	}

	/**
	 * The download of the package named by mark ended: it leaves the list and the next one starts.
	 */
	private void ended(Object mark, String status) {
		String packageName = (String) mark;
		// Must happen before startNext; otherwise the first key would still be this package and
		// its download would start again.
		downloadList.remove(packageName);
		urls.remove(packageName);
		sendStatus(packageName, status);
		startNext();
	}

	private void sendStatus(String packageName, String status) {
		Log.d(TAG, packageName + " " + status);
		Intent intent = new Intent(ACTION_SEND);
		intent.putExtra("package_name", packageName);
		intent.putExtra("status", status);
		sendBroadcast(intent);
	}

	private final DownloadProgressListener listener = new DownloadProgressListener() {

		public void onDownloadStart(String downloadurl, Object mark) {
			sendStatus((String) mark, "start");
		}

		// The size is ignored, so no progress percentage is broadcast.
		public void onDownloadSize(String downloadurl, int size, Object mark) {
		}

		public void onDownloadFinish(String downloadurl, Object mark) {
			ended(mark, "finish");
		}

		public void onDownloadStop(String downloadurl, boolean delete, Object mark) {
			ended(mark, "stop");
		}

		public void onDownloadError(Exception e, Object mark) {
			ended(mark, "error");
		}
	};
}
