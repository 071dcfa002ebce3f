/*
 * Shows the detail screen for one promoted app. It takes appId, status, iconUrl and packageName
 * from the launching Intent, requests the app's detail and then its screenshot set, and fills the
 * views from the replies that arrive in onEvent. A spinning image shows while loading, and a
 * Runnable posted for 20 seconds closes the screen unless the detail reply removes it first. The
 * action button's text acts as its state: it is worked out from installed packages, APK files in
 * the app folder and the bound download service's list. The click handler branches on that same
 * text, and download broadcasts rewrite it.
 */
package com.lanbenor.aireader.ui;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.framework.winsland.R;
import com.framework.winsland.common.BaseActivity;
import com.framework.winsland.common.bean.LanbenorError;
import com.framework.lanbenor.common.media.LoadingImage;
import com.framework.winsland.common.util.Dip2pxUtil;
import com.umeng.analytics.MobclickAgent;
import com.lanbenor.aireader.MessageCode;
import com.lanbenor.aireader.bitmapfun.util.DownLoadImgCache;
import com.lanbenor.aireader.protocol.DownloadApp;
import com.lanbenor.aireader.protocol.GetImage;
import com.lanbenor.aireader.protocol.GetPomotionAppDetail;
import com.lanbenor.aireader.protocol.bean.AppDetail;
import com.lanbenor.aireader.protocol.bean.ImageResInd;
import com.lanbenor.aireader.services.AppDownloadService;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Set;

public class RecommendAppDetailActivity extends BaseActivity {

	private String TAG = "RecommendAppDetailActivity";
	
	/**
	 * Counts up from zero as screenshot URIs are added in onEvent; initPoint creates this many
	 * indicator dots.
	 */
	private int flipperImageNumber = 0;
	
	private Context myContext;
	
	private ImageView initloadingImage;
	
	private LinearLayout appdetailloading;
	
	/**
	 * Pixel size handed to the icon image cache.
	 */
	private final static int IMAGE_W = 64;
	private final static int IMAGE_H = 64;
	
	/**
	 * Pixel size for the screenshot cache, also sent in the GetImage request so the server returns
	 * images at this size.
	 */
	private final static int SHOTIMAGE_W = 210;
	private final static int SHOTIMAGE_H= 350;
	
	private AppDetailGalleryAdapter appDetailGalleryAdapter;
	
	private GetPomotionAppDetail getPomotionAppDetail;
		
	private LoadingImage loadAppIcon;
	
	/**
	 * Stays null until onServiceConnected runs after the asynchronous bind, which is why onStart
	 * checks it before asking getButtonTitle for a label.
	 */
	private AppDownloadService.DownloadBinder binder;
	/**
	 * The action DownloadFinishReceiver is registered for in onCreate.
	 */
	public final String ACTION_SEND = "com.lanbenor.aireader.ui.downloadApp.sendBroadcast";
	
	private RotateAnimation mAnimation;
	
	private Handler loadmsgHandler;
	
	/**
	 * Full paths of the .apk files found in the app folder; searchApkFile only appends, so every
	 * caller clears this list first.
	 */
	private ArrayList<String> localAppList = new ArrayList<String>();
	
	/**
	 * Installed packages without the system flag, refreshed on every onStart.
	 */
	private List<PackageInfo> appList = new ArrayList<PackageInfo>();
	
	private Runnable delayRun = null;
	
	/**
	 * The what-code the timeout Runnable sends to loadmsgHandler.
	 */
	private final int MSG_APP_AUTH_TIMEOUT = 0x0;
	
	// 跳转界面传递数据

	private AppDetail myAppDetail;
	
	private String appId;
	private String status;
	private String iconUrl;
	private String packageName;
	
	private TextView appName;
	private TextView appCategory;
	private Button appButton;
	private TextView appSize;
	private TextView appIntroduce;
	
	// 界面组件
	
	private MyGallery app_gallery;	
	private LinearLayout ll_point;
	private ArrayList<String> appGalleryItemList;
	private ArrayList<ImageView> pointImages;

	
	
	//屏幕组件
	private ImageView appDetailIcon;
	
	private ScrollView scrollViewLayout;
	
	
	private ImageButton goBackButton;
	
	
	private DownloadFinishReceiver finishReceiver;
	
	/**
	 * Returns with the list unchanged when the folder cannot be listed, since File.list gives null
	 * then. Names are joined to the folder with no separator, so the folder string must end with
	 * one for the paths to resolve.
	 */
	private void searchApkFile()
	{
		String foldername = BookShelfActivity.AppSoftPath;
		File rootFile = new File(foldername);
		String[] files = rootFile.list();

		if(files == null || files.length <= 0)
			return;//直接返回
		
		for(String filepath : files)
		{
			// The match ignores case, so "Game.APK" is kept as well as "game.apk".
			if(filepath.toLowerCase().endsWith(".apk"))
			{
				Log.d("searchApkFile",filepath);
				String fullFileName = foldername+filepath;
				localAppList.add(fullFileName);
			}
		}
	}
	
	
	/** 
	 * 获取所有非系统预装应用程序的信息 
	 */  
	public List<PackageInfo> getAllApps(Context context) {  
		List<PackageInfo> apps = new ArrayList<PackageInfo>();  
		PackageManager pManager = context.getPackageManager();  
		// 获取手机内所有应用  
		List<PackageInfo> paklist = pManager.getInstalledPackages(0);  
		for (int i = 0; i < paklist.size(); i++) {  
			PackageInfo pak = paklist.get(i);  
			// 判断是否为非系统预装的应用程序 
			if ((pak.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) <= 0) {
				// customs applications  
				apps.add(pak);  
				Log.d("getAllApps",pak.packageName);
			}  
		}  
		return apps;  
	}
	
	
	/**
	 * Checks in a fixed order: installed, then a matching local APK, then an entry in the
	 * service's download list, and otherwise the download label. An app that is installed and also
	 * has an APK on disk therefore shows as installed. The method calls binder, so the caller must
	 * make sure the service is bound.
	 */
	public String getButtonTitle()
	{
		for(PackageInfo pi : appList)
		{
			if(pi.packageName.equals(packageName))
			{
				return "已安装";
			}
		}
		
		for(String apkPath : localAppList)
		{
			// Reads the archive's manifest; this gives null for a file that is not a readable APK,
			// and the null check skips it.
			PackageInfo info = getPackageManager().getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
			if(info != null && info.packageName.equals(packageName))
			{
				return "安  装";
			}
		}
		
		Map<String, AppDetail> appmap = binder.getDownloadList();
		Set<Map.Entry<String, AppDetail>> set = appmap.entrySet();
		Iterator it = set.iterator();
	    while(it.hasNext()){
			Map.Entry<String, AppDetail> e = (Map.Entry<String, AppDetail>)it.next();
			// Entries are matched on the package_name of the AppDetail value, not on the map key.
			if(e.getValue().package_name.equals(packageName) )
			{
				return "下载中";
			}
	    }
		
		return "下  载";
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		myContext = this;
		setContentView(R.layout.ar_recommendappdetail);
			
		
		TextView headText = (TextView)findViewById(R.id.sethead_textview);
		headText.setText("应用详情");
		
		loadAppIcon = new DownLoadImgCache(this,R.drawable.app_default_icon,"iReader",IMAGE_W,IMAGE_H);
		
				
				
		// 返回按钮
		goBackButton = (ImageButton)findViewById(R.id.sethead_return_button);
		goBackButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		
		// 跳转界面传递数据
		appId = getIntent().getStringExtra("appId");
		status = getIntent().getStringExtra("status");		
		iconUrl = getIntent().getStringExtra("iconUrl");
		packageName = getIntent().getStringExtra("packageName");
		
		
		// 屏幕组件
		
		ll_point = (LinearLayout) findViewById(R.id.ll_point);		
		app_gallery = (MyGallery)findViewById(R.id.appdetail_gallery);
		appDetailIcon = (ImageView)findViewById(R.id.app_detail_icon);			
		try {
			loadAppIcon.loading(iconUrl,appDetailIcon);	
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		scrollViewLayout = (ScrollView)findViewById(R.id.appdetailscroll);
		scrollViewLayout.setVisibility(View.INVISIBLE);
		
		//---加载画面
		initloadingImage = (ImageView)findViewById(R.id.loading_image);
		appdetailloading = (LinearLayout)findViewById(R.id.appdetailloading);
		
		// Spins once every 800 ms around the image centre, with no easing and without end, until
		// clearAnimation is called.
		mAnimation=new RotateAnimation(0.0f,359.0f,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
		mAnimation.setInterpolator(new LinearInterpolator());//不停顿
		mAnimation.setRepeatCount(Animation.INFINITE);//设置重复次数
		mAnimation.setDuration(800);
		mAnimation.setFillAfter(true);//动画执行完后是否停留在执行完的状态
		
		initloadingImage.startAnimation(mAnimation);
		
		appName = (TextView)findViewById(R.id.detail_app_name);
		appCategory = (TextView)findViewById(R.id.detail_app_category);
		appButton = (Button)findViewById(R.id.detail_app_status);
		// Each branch compares the text exactly, spaces included, so these strings must stay
		// identical to the ones set in getButtonTitle and DownloadFinishReceiver.
		appButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				Button dl = (Button)v;
				if(dl.getText().equals("下  载"))
				{					
					String downloadAppUrl = new DownloadApp(appId).getDownloadAppUrl("1",-1,-1,-1,-1);
					// An empty URL from DownloadApp means no download can start, so a failure
					// toast with the app title is shown instead.
					if(downloadAppUrl.length() > 0)
					{
						// The AppDetail passed here comes from the detail reply stored in onEvent.
						binder.start(downloadAppUrl, myAppDetail);
					}
					else
					{
						Toast toast = Toast.makeText(RecommendAppDetailActivity.this, myAppDetail.title+"下载失败", 2000);	
						toast.show();
					}
				}
				else if(dl.getText().equals("下载中"))
				{
					binder.stop(myAppDetail);
					
				}
				else if(dl.getText().equals("安  装"))
				{
					AppDetail appDetail = myAppDetail;
					// Only the first APK whose manifest package matches is opened. The system
					// installer is started through ACTION_VIEW with the APK MIME type, and the
					// service is told of the install.
					for(String apkPath : localAppList)
					{
						PackageInfo info = getPackageManager().getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
						if(info != null && info.packageName.equals(appDetail.package_name))
						{
							Intent installIntent = new Intent(Intent.ACTION_VIEW);
							File apkFile = new File(apkPath);
							Uri uri = Uri.fromFile(apkFile);
							installIntent.setDataAndType(uri, "application/vnd.android.package-archive");
							startActivity(installIntent);
							binder.installInfo(appDetail);
							return;
						}
					}
				}		
				
				
			}});
		
		appSize = (TextView)findViewById(R.id.detail_app_size);
		appIntroduce = (TextView)findViewById(R.id.detail_app_introduce);
		
		appGalleryItemList = new ArrayList<String>();
	
		loadAppShot = new DownLoadImgCache(this,R.drawable.app_detail_shot,"iReader",SHOTIMAGE_W,SHOTIMAGE_H);
		
		// The adapter keeps this same list object, so the entries onEvent adds appear after
		// notifyDataSetChanged.
		appDetailGalleryAdapter = new AppDetailGalleryAdapter(this,loadAppShot,appGalleryItemList);
		app_gallery.setAdapter(appDetailGalleryAdapter);
		app_gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				// Keeps the highlighted dot in step with the gallery's selected screenshot.
				draw_Point(position);
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		
		});
		
		Intent intent = new Intent(RecommendAppDetailActivity.this,AppDownloadService.class);
		
		// BIND_AUTO_CREATE starts the service if needed; the binder reaches downConn later.
		bindService(intent, downConn, Context.BIND_AUTO_CREATE);
				
		finishReceiver = new DownloadFinishReceiver();
		
		registerReceiver(finishReceiver, new IntentFilter(ACTION_SEND));	
		
		// Until getButtonTitle can run with a bound service, the label is the status the caller
		// passed in.
		appButton.setText(status);
		
		// The request code is the case onEvent handles for the detail reply; the screenshot
		// request there uses MSG_RECOMMENDAPP_GETAPPSHOTIMAGE the same way.
		this.getPomotionAppDetail = new GetPomotionAppDetail(MessageCode.MSG_RECOMMENDAPP_GETAPPDETAIL,"1",appId,this);
		
		// The timeout message stops the spinner, closes the screen and shows the load-failed
		// toast.
		loadmsgHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				if(msg.what == MSG_APP_AUTH_TIMEOUT)
				{
					initloadingImage.clearAnimation();
					RecommendAppDetailActivity.this.finish();
					Toast toast = Toast.makeText(myContext, "加载失败", 2000);	
					toast.show();
				}
				super.handleMessage(msg);
			}
		};
		
		delayRun = new Runnable(){
			@Override
			public void run() {
				
				Message message = loadmsgHandler.obtainMessage();
				message.what = MSG_APP_AUTH_TIMEOUT;
				loadmsgHandler.sendMessage(message);
			}		
		};
		
		// Fires after 20000 ms, that is 20 s; the detail reply and onDestroy both remove it, so it
		// only acts if neither has happened.
		loadmsgHandler.postDelayed(delayRun, 20000);
	}
	
	
	@Override
	public void onStart() {
		super.onStart();
			
			appList.clear();
			
			// The list from getAllApps replaces the old one, so the installed check sees current
			// packages each time the screen returns.
			appList = getAllApps(this);
			
			localAppList.clear();
			
			// Rescanned here so that APKs downloaded or removed while the screen was hidden change
			// the label.
			searchApkFile();
			
			if(binder != null)
				appButton.setText(getButtonTitle());
				
			
	}
	
	/**
	 * 绘制指示标志
	 * @param currentFoucedImageIndex目前处在获得管里的下标
	 */
	private void draw_Point(int currentFoucedImageIndex){
		
		// Resets every dot and then highlights one. The index must be valid for pointImages; an
		// empty list skips the highlight.
		for(int index=0;index < pointImages.size();index++){
			pointImages.get(index).setImageResource(R.drawable.indicator);
		}
		
		if(pointImages.size()>0){
			pointImages.get(currentFoucedImageIndex).setImageResource(R.drawable.indicator_focused);
		}
	}
	/**
	 * 初始化指示标志
	 */
	void initPoint() {			
		
		pointImages = new ArrayList<ImageView>();

		// Each dot is 10 dp square, converted to pixels for the screen density, and appended to
		// ll_point.
		for (int i = 0; i < flipperImageNumber; i++) {
			ImageView imageView = new ImageView(this);
			imageView.setBackgroundResource(R.drawable.indicator);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.width = Dip2pxUtil.dip2px(this, 10);
			params.height = Dip2pxUtil.dip2px(this, 10);
			ll_point.addView(imageView, params);
			pointImages.add(imageView);
		}
	}
	
	/**
	 * Caches the screenshot ImageView on a recycled gallery item so findViewById runs once per
	 * inflated view.
	 */
	public class AppDetailViewHolder
	{
		ImageView shot_img = null;
	}
	
	public class AppDetailGalleryAdapter extends BaseAdapter
	{
		private LayoutInflater inflater;
		private LoadingImage loader;
		private Context mContext;
		private List<String> ItemList;
	
		public AppDetailGalleryAdapter(Context ctxt,LoadingImage loadingImg,List<String> ItemList)
		{
			mContext = ctxt;
			inflater = LayoutInflater.from(mContext);
			loader = loadingImg;
			this.ItemList = ItemList;
			
		}
		
		@Override
		public int getCount() {
			
			return ItemList.size();
		}

		@Override
		public Object getItem(int position) {
			return ItemList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			String url = ItemList.get(position);
			// A null URL yields a null view; otherwise a recycled view is reused through its tag
			// and the loader fills its image.
			if(url != null)
			{
				AppDetailViewHolder holder;
				if(convertView == null)
				{
					convertView = inflater.inflate(R.layout.ar_appdetail_gallery,null);
					
					holder = new AppDetailViewHolder();
					holder.shot_img = (ImageView)convertView.findViewById(R.id.shot_item_image);
					
					convertView.setTag(holder);
				}
				else
				{
					holder = (AppDetailViewHolder)convertView.getTag();
				}
				try {
					loader.loading(url, holder.shot_img);
				} catch (Exception e) {
					e.printStackTrace();
				}
				view = convertView;
			}
			return view;
		}
	}
	@Override
	public void onUpdate(Observable observable, Object data) {
	}

	@Override
	public void onEvent(int msgCode, boolean success, Object data, LanbenorError error) {
		// Replies with success false change nothing here, so a failed detail request ends only
		// through the 20-second timeout.
		if(success)
		{
			switch(msgCode)
			{
			case MessageCode.MSG_RECOMMENDAPP_GETAPPDETAIL:
				if(data instanceof AppDetail)
				{
					myAppDetail = (AppDetail)data;
					// Asks for the screenshot package named by image_pkg; its reply comes back
					// through the MSG_RECOMMENDAPP_GETAPPSHOTIMAGE case.
					new GetImage(true,MessageCode.MSG_RECOMMENDAPP_GETAPPSHOTIMAGE,String.valueOf(myAppDetail.image_pkg),SHOTIMAGE_W,SHOTIMAGE_H,"1",RecommendAppDetailActivity.this);
					
					appName.setText(myAppDetail.title);
					appCategory.setText(myAppDetail.category);
					// Turns bytes into megabytes rounded to two places; for 1,500,000 bytes the
					// value is 1.43051, times 100 gives 143.05, rounded to 143, divided by 100
					// gives "1.43M".
					double size = myAppDetail.file_size / (1024.0 *1024);
					double mSize = (Math.round(size * 100) /100.0);
					appSize.setText(String.valueOf(mSize)+"M");
					appIntroduce.setText(myAppDetail.desc);
					
				}
				else
				{
					Toast toast = Toast.makeText(this, "加载失败", Toast.LENGTH_LONG);	
					toast.show();
					
					finish();
					
				}
				
				// Runs on both branches: the loading views are hidden, the content is shown and
				// the pending timeout is removed.
				initloadingImage.clearAnimation();
				initloadingImage.setVisibility(View.INVISIBLE);
				appdetailloading.setVisibility(View.INVISIBLE);
				scrollViewLayout.setVisibility(View.VISIBLE);
				loadmsgHandler.removeCallbacks(delayRun);
				
				break;
			case MessageCode.MSG_RECOMMENDAPP_GETAPPSHOTIMAGE:
				if(data instanceof Map<?,?>)
				{
					// The list is cleared at the start of each key, so after the loop the gallery
					// holds only the URIs of the last key visited.
					Map<String,List<ImageResInd>> imgUrlMap = (Map<String,List<ImageResInd>>)data;
					Set<String> set = imgUrlMap.keySet();
					Iterator<String> it = set.iterator();
		    		while(it.hasNext())
					{
						Object key = it.next();
						List<ImageResInd> multiImage = imgUrlMap.get(key);
						appGalleryItemList.clear();
						for(int i = 0;i < multiImage.size(); i++)
						{
							ImageResInd imgRes = multiImage.get(i);
							Log.i(TAG, "key="+key+"imgRes"+imgRes.getUri());
							appGalleryItemList.add(imgRes.getUri());
							flipperImageNumber ++;
						}
					}
		    		// The dots are built only after all URIs have been counted; then the gallery
		    		// is refreshed.
		    		initPoint();
		    		appDetailGalleryAdapter.notifyDataSetChanged();
				}
				break;
			
			}
		
		}
	}
	
	private LoadingImage loadAppShot;
	
	@Override
	protected void onPause() {
		super.onPause();
		// Umeng analytics session tracking paired with onResume.
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	

	private ServiceConnection downConn = new ServiceConnection(){ 
		
		@Override 
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Only assigned here; a disconnect leaves the last binder in place.
			binder = (AppDownloadService.DownloadBinder)service;
		} 
		
		@Override 
		public void onServiceDisconnected(ComponentName name) {
		} 
	};
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unbinds, unregisters and drops the timeout so the delayed Runnable cannot finish an
		// already destroyed screen.
		unbindService(downConn);
		if(finishReceiver != null)
		{
			unregisterReceiver(finishReceiver);
			finishReceiver = null;
		}
		initloadingImage.clearAnimation();
		loadmsgHandler.removeCallbacks(delayRun);
	}

	/**
	 * Ignores broadcasts whose package_name extra differs from the packageName this screen
	 * received and maps each status to a button label.
	 */
	public class DownloadFinishReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent) {
			if(!packageName.equals(intent.getStringExtra("package_name")))
				return;
			String status = intent.getStringExtra("status");
			if(status.equals("start"))
			{
				appButton.setText("下载中");
				// The title is known only once the detail reply has come.
				if(myAppDetail != null)
				{
					Toast toast = Toast.makeText(RecommendAppDetailActivity.this, myAppDetail.title+"  开始下载", 2000);	
					toast.show();
				}
			}
			else if(status.equals("stop"))
			{
				appButton.setText("下  载");
			}
			else if(status.equals("error"))
			{
				appButton.setText("下  载");
				Toast toast = Toast.makeText(RecommendAppDetailActivity.this, "下载异常，请稍候重试！", 1000);	
				toast.show();
			}
			else if(status.equals("wait"))
			{
				// A queued download shows the same label as one in progress, so a click on it
				// stops the download.
				appButton.setText("下载中");
			}
			else if(status.equals("finish"))
			{				
				// The new package must be in the list the install click looks in.
				localAppList.clear();
				searchApkFile();
				appButton.setText("安  装");
			}
		}
		
	}
}
