/*
 * Long-running service that watches connectivity and download events and starts or stops book
 * downloads to match. A broadcast receiver turns each connectivity change into a NetStateChanged
 * sent through ObSender. The service is an ObSender observer, so it receives that object in
 * onUpdate. It waits two seconds for changes to settle, then posts NET_CONNECTED or
 * NET_DISCONNECTED to msgHandler. The handler starts downloads on connect, subject to the
 * Wi-Fi-only preference, and stops them on disconnect. onUpdate also routes download results to
 * BookDownload.
 */
package com.lanbenor.aireader.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.framework.winsland.common.BaseService;
import com.framework.winsland.common.ObSender;
import com.framework.winsland.common.bean.LanbenorError;
import com.lanbenor.aireader.AireaderData;
import com.lanbenor.aireader.AireaderPrefs;
import com.lanbenor.aireader.AireaderProtocol;
import com.lanbenor.aireader.BookDownload;
import com.lanbenor.aireader.MessageCode;
import com.lanbenor.aireader.NetCheck;
import com.lanbenor.aireader.ui.bean.CommonMessage;
import com.lanbenor.aireader.ui.bean.FileDownloaderResult;
import com.lanbenor.aireader.ui.bean.MebTransOk;
import com.lanbenor.aireader.ui.bean.MyDownloadBookObject;
import com.lanbenor.aireader.ui.bean.NetStateChanged;
import com.lanbenor.fbreader.library.BooksDatabase;

import java.util.Observable;

public class CommonObserverService extends BaseService{
	private final static String TAG = CommonObserverService.class.getSimpleName();
	/**
	 * Private handler codes, passed only from the delayed runnable to msgHandler.
	 */
	private final static int NET_CONNECTED = 1000;
	private final static int NET_DISCONNECTED = 1001;
	
	/**
	 * Fetched from AireaderData once, when the class is initialised.
	 */
	public static final BooksDatabase myDatabase = AireaderData.getInstance().getMyDatabase();

	private static NetCheck nc = null;
	private static int currNetMode = 0;
	/**
	 * Time of the last NetStateChanged. It is static, so it outlives an instance, and its starting
	 * value of 0 never triggers a cancel.
	 */
	private static long netChangeTick = 0;
	private Runnable delayRun;

	private Handler msgHandler;
	private int changeType = -1;
	private boolean isConnected = false;

	/**
	 * Posts each connectivity change as NetStateChanged, with the net mode as its type (1 = Wi-Fi).
	 */
	private BroadcastReceiver netReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int mode = AireaderProtocol.checkCurrNet(context);
			ObSender.getInstance().SendObj(new NetStateChanged(mode != NetCheck.NET_MODE_NONE, mode));
		}
	};
	
	@Override
	public void onCreate() {
		Log.d(TAG,TAG +" onCreate");
		nc = new NetCheck(getApplicationContext(),"aireader");
		currNetMode = nc.getCurrNetMode();

		// Created in onCreate, so it is bound to the main looper that runs service callbacks.
		msgHandler = new Handler(){
			 @Override
			 public void handleMessage(Message msg) {
				 switch (msg.what) {
				 case NET_CONNECTED:
					 currNetMode = AireaderProtocol.checkCurrNet(getApplicationContext());
					 Log.i(TAG, "NET_CONNECTED : type=" + msg.arg1 + " DownStatus=" + BookDownload.Instance().getDownStatus());

					 // Example: with key_wifi true and arg1 a mobile mode, downloads do not start.
					 // With arg1 NET_MODE_WIFI or key_wifi false, they start unless the status is
					 // already 1.
					 boolean onlyWifi = AireaderPrefs.getInstance().getBoolean("key_wifi");
					 if(!onlyWifi || msg.arg1 == NetCheck.NET_MODE_WIFI) {
						 if(BookDownload.Instance().getDownStatus() != 1){
							 BookDownload.Instance().startDownloadBook();
						 }
					 }
					 // Runs on every connect, whatever the Wi-Fi-only setting.
					 AireaderData.getInstance().checkAndUploadPurchased();
					 break;
				 case NET_DISCONNECTED:
					 Log.i(TAG, "NET_DISCONNECTED : type=" + msg.arg1 + " DownStatus=" + BookDownload.Instance().getDownStatus());
					 if(BookDownload.Instance().getDownStatus() == 1){
						 BookDownload.Instance().stopDownloadBook();
					 }
					 break;
				 }
				 super.handleMessage(msg);
			 }
		 };

		// The observer and the receiver are added here and removed in onDestroy, and the two calls
		// must stay paired.
		ObSender.getInstance().addObserver(this);
		registerReceiver(netReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}

	@Override 
	public void onDestroy() { 
		Log.d(TAG,TAG +" onDestroy");
		ObSender.getInstance().deleteObserver(this);
		unregisterReceiver(netReceiver);
		// Drops any pending delayRun, so no network message is handled after destruction.
		msgHandler.removeCallbacksAndMessages(null);
		super.onDestroy(); 
	}
	
	/**
	 * Left empty. This service acts only through onUpdate.
	 */
	@Override
	public void onEvent(int msgCode, boolean isSuccess, Object obj,
			LanbenorError error) {

	}

	@Override
	public void onUpdate(Observable observable, Object data) {
		Log.d(TAG, TAG + " onUpdate observable:" + observable + " data:" + data);

		if (data instanceof MebTransOk) {
			MebTransOk mebTransOk = (MebTransOk) data;
			MyDownloadBookObject downObj = BookDownload.Instance().findDownloadBook(mebTransOk.getContentId());

			// Reports the transfer as a finished download with result 0. When ObSender delivers it
			// back to this observer, it reaches the FileDownloaderResult branch below.
			ObSender.getInstance().SendObj(new FileDownloaderResult(downObj, 0));
			ObSender.getInstance().SendObj(new CommonMessage(MessageCode.MSG_BOOKSHELF_UPDATE_UI, 0, "asdfadsf"));
		} 
		else if (data instanceof FileDownloaderResult) {
			FileDownloaderResult fileDownloaderResult = (FileDownloaderResult) data;
			BookDownload.Instance().DownloadFinished(fileDownloaderResult.getFileDown(),fileDownloaderResult.getResult());
		} 
		else if (data instanceof NetStateChanged) {
			NetStateChanged netStateChanged = (NetStateChanged) data;
			Log.i(TAG, TAG + " onUpdate NetStateChanged: Connected:" + netStateChanged.isConnected() + " Which:" + netStateChanged.getWhich() + " ? currNetMode=" + currNetMode);

			// Stored in fields because the delayed runnable reads them when it fires, not when it
			// is created.
			isConnected = netStateChanged.isConnected();
			changeType = netStateChanged.getWhich();
			
			// collapse network changes arriving within 2 seconds into one notification
			long now = System.currentTimeMillis();
			// Example: with changes at 0 ms and 1500 ms, the second cancels the first runnable,
			// and a single message fires at 3500 ms carrying the second change's state.
			if(now - netChangeTick < 2000){
				msgHandler.removeCallbacks(delayRun);
			}
			netChangeTick = now;

			delayRun = new Runnable() {
				@Override
				public void run() {
					Message m = msgHandler.obtainMessage();
					if(isConnected ){
						m.what = NET_CONNECTED;
					 }else{
						 m.what = NET_DISCONNECTED;
					 }
					m.arg1 = changeType;
					msgHandler.sendMessage(m);
				}
			};
			// Every change schedules a new runnable two seconds out.
			msgHandler.postDelayed(delayRun,2000);
		}
	}

	@Override
	public IBinder onBind(Intent arg0) {
		// Returning null means the service offers no binding.
		return null;
	}

}
