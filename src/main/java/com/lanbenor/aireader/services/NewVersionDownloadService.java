/*
 * onStartCommand creates the DownLoader only on the first start; later starts find downLoader set
 * and do nothing, so at most one download runs per service instance. Every way the download can
 * end (finish, stop or error) reaches stopSelf through the listener, including an exception thrown
 * at once by download.
 */
package com.lanbenor.aireader.services;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import com.framework.winsland.common.download.DownloadProgressListener;
import com.lanbenor.aireader.downLoader.DownLoader;
import com.lanbenor.aireader.protocol.GetPackage;
import com.lanbenor.aireader.ui.BookShelfActivity;

import java.io.File;

/**
 * Downloads the new version's package (GetPackage's URL) into BookShelfActivity.AppSoftPath,
 * hands it to the installer and stops itself; it also stops when the download fails. While it
 * runs, the screens do not check for a new version again.
 */
public class NewVersionDownloadService extends Service {
	private static final String TAG = NewVersionDownloadService.class.getSimpleName();
	private static final String APK_NAME = "aireader.apk";

	private DownLoader downLoader = null;

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service can be started but not bound.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (downLoader == null) {
			downLoader = new DownLoader(new GetPackage().getDownloadNewVersionUrl(),
					new File(BookShelfActivity.AppSoftPath), APK_NAME);
			try {
				downLoader.download(listener, null);
			} catch (Exception e) {
				listener.onDownloadError(e, null);
			}
		}
		// START_NOT_STICKY: if the process is killed, the system does not restart the service on
		// its own.
		return START_NOT_STICKY;
	}

	private final DownloadProgressListener listener = new DownloadProgressListener() {

		public void onDownloadStart(String downloadurl, Object mark) {
		}

		public void onDownloadSize(String downloadurl, int size, Object mark) {
		}

		public void onDownloadFinish(String downloadurl, Object mark) {
			Intent install = new Intent(Intent.ACTION_VIEW);
			// The path is AppSoftPath + APK_NAME by concatenation, so AppSoftPath must end with a
			// separator to name the same file that the DownLoader was given as directory and name.
			install.setDataAndType(Uri.fromFile(new File(BookShelfActivity.AppSoftPath + APK_NAME)),
					"application/vnd.android.package-archive");
			// Needed because the activity is started from a Service context, which has no task of
			// its own.
			install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(install);
			stopSelf();
		}

		public void onDownloadStop(String downloadurl, boolean delete, Object mark) {
			stopSelf();
		}

		public void onDownloadError(Exception e, Object mark) {
			Log.e(TAG, "new version download failed: " + e);
			stopSelf();
		}
	};
}
