/*
 * Shows a paged list of recommended apps fetched from a server, each row with an icon and an
 * action button. The button label says whether the app is installed, sitting as a local APK,
 * queued in the download service, or still to download. onCreate sends the first list request and
 * starts a 20-second timeout; each reply comes back through onEvent, which appends the items,
 * requests icons for that page and resets the loading footer. Scrolling idle onto the footer while
 * the server reports more items arms the footer, and a pull-up past it on release sends the next
 * page request. A bound download service and a broadcast receiver keep button labels current, and
 * onStart and the "finish" broadcast rescan the installed packages and the APK folder that the
 * labels depend on.
 */
package com.lanbenor.aireader.ui;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.framework.winsland.R;
import com.framework.winsland.common.BaseActivity;
import com.framework.winsland.common.ObSender;
import com.framework.winsland.common.bean.LanbenorError;
import com.framework.lanbenor.common.media.LoadingImage;
import com.umeng.analytics.MobclickAgent;
import com.lanbenor.aireader.AireaderData;
import com.lanbenor.aireader.MessageCode;
import com.lanbenor.aireader.bitmapfun.util.DownLoadImgCache;
import com.lanbenor.aireader.protocol.DownloadApp;
import com.lanbenor.aireader.protocol.GetImage;
import com.lanbenor.aireader.protocol.GetPomotionAppList;
import com.lanbenor.aireader.protocol.bean.AppDetail;
import com.lanbenor.aireader.protocol.bean.AppList;
import com.lanbenor.aireader.protocol.bean.ImageResInd;
import com.lanbenor.aireader.services.AppDownloadService;
import com.lanbenor.aireader.ui.bean.CommonMessage;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Set;

public class RecommendAppActivity extends BaseActivity {
	private String TAG = "RecommendAppActivity";
	private LayoutInflater inflater;
	/**
	 * A DownLoadImgCache built in onCreate with the default icon and the 64x64 size; getView hands
	 * it an icon URL and the target ImageView.
	 */
	private LoadingImage loadAppIcon;//下载图标
	private LinearLayout freshView;
	private LinearLayout freshInsideView;
	private ImageButton goBackButton;//返回按钮
	private ListView myList; //推荐应用列表
	private Context myContext;
	private RotateAnimation mAnimation;//刷新动画
	AppList myAppList;
	GetImage myGetImage;
	private LinearLayout appListLoading;
	private ImageView loadingImage;
	private ImageView initloadingImage;
	/**
	 * Grows by each page's items in onEvent and is not cleared anywhere here; adapter positions
	 * and item-click positions index straight into it.
	 */
	ArrayList<AppDetail> myAppInfoList = new ArrayList<AppDetail>();//应用列表详细资料
	ArrayList<ImageResInd> AppImageList = new ArrayList<ImageResInd>();//封面图片URL
	/**
	 * Keyed by image_pkg as a string and filled from image responses in onEvent; getView and the
	 * item click read it, treating a missing or empty value as no icon.
	 */
	HashMap<String, String> AppIconMap = new HashMap<String, String>();//用于下载图标缓存
	/**
	 * visibleLast is the adapter position of the last visible row, so it equals getCount() only
	 * when the footer row (position == item count) is on screen.
	 */
	private int visibleLast,visibleCount;
	private int mLastMotionY;//记录手势的y坐标移动距离，用于判断刷新
	/**
	 * Set to the current item count when the list comes to rest on the footer, so the next page
	 * request starts right after the last loaded item.
	 */
	private int mystart=0;//请求的应用开始位置
	private int myNum=10;//请求的应用数量	
	String imageName=null;	
	private MyRecommendAppAdapter myAdapter;
	private ArrayList<String> localAppList = new ArrayList<String>();	
	/**
	 * Non-system installed packages from getAllApps; getButtonTitle matches package names against
	 * it to show the installed label.
	 */
	private List<PackageInfo> appList = new ArrayList<PackageInfo>();
	
	/**
	 * Used both for the icon cache and for the GetImage request, so requested and displayed icon
	 * sizes match.
	 */
	private static final int IMAGE_W = 64;
	private static final int IMAGE_H = 64;
	private Handler msgHandler = null;
	private Runnable delayRun = null;
	private final int MSG_APP_AUTH_TIMEOUT = 0;//请求超时
	/**
	 * Only two values are used: IDLESTATES lets scrolling arm the footer, and REFRESHING lets the
	 * touch handler drag it and send a page request.
	 */
	private int mRefreshState=0;
	private final int IDLESTATES=0;//空闲状态
	private final int REFRESHING=1;  //正在刷新的状态，置高
	/**
	 * Null until onServiceConnected runs; getButtonTitle and onDestroy check for that.
	 */
	private AppDownloadService.DownloadBinder binder;//下载服务
	private DownloadFinishReceiver finishReceiver;
	/**
	 * android 广播
	 * 用于下载完成后刷新页面使用
	 */
	public static final String ACTION_SEND = "com.lanbenor.aireader.ui.downloadApp.sendBroadcast";

	/**
	 * Measures the footer before any layout pass so getMeasuredHeight() already holds a value when
	 * the touch handler computes drag padding.
	 */
	private void measureView(View child) {
		ViewGroup.LayoutParams p = child.getLayoutParams();
		if (p == null) {
			p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}

		int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
		int lpHeight = p.height;
		int childHeightSpec;
		// A fixed positive height, e.g. 48, is measured exactly; wrap or fill heights are measured
		// unconstrained so the content decides.
		if (lpHeight > 0) {
			childHeightSpec = View.MeasureSpec.makeMeasureSpec(lpHeight, View.MeasureSpec.EXACTLY);
		} else {
			childHeightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		}
		child.measure(childWidthSpec, childHeightSpec);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 无标题
		myContext = this;
		setContentView(R.layout.ar_recommendapp);
		TextView title = (TextView) findViewById(R.id.sethead_textview);
		title.setText("精选应用");//设置标题
		// Rows show app_default_icon until the real icon loads.
		loadAppIcon = new DownLoadImgCache(this,R.drawable.app_default_icon,"iReader",IMAGE_W,IMAGE_H);
		// 注册返回按钮 按钮
		goBackButton = (ImageButton) findViewById(R.id.sethead_return_button);
		goBackButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Cancels a pending list request so its reply does not arrive after the
						// screen is gone.
						if(myGetPomotionAppList != null){
							myGetPomotionAppList.cancelRequest();
						}
						RecommendAppActivity.this.finish();
					}
				});
		myAdapter = new MyRecommendAppAdapter();
		myList = (ListView) findViewById(R.id.set_recommendapp_list);
		// Kept hidden behind the appListLoading spinner until onEvent receives the first page.
		myList.setVisibility(View.INVISIBLE);
		appListLoading = (LinearLayout) findViewById(R.id.applistloading);
		initloadingImage = (ImageView) appListLoading.findViewById(R.id.loading_image);
		inflater = LayoutInflater.from(this);
		freshView = (LinearLayout) inflater.inflate(R.layout.ar_list_footer, null);
		freshInsideView = (LinearLayout)freshView.findViewById(R.id.loading_inside_view);		
		loadingImage = (ImageView) freshView.findViewById(R.id.loading_image);
		// Added before setAdapter, which older Android versions require for footers.
		myList.addFooterView(freshView); // 设置列表底部视图
		measureView(freshView);
		freshView.setVisibility(View.GONE);
		freshInsideView.setVisibility(View.GONE);
		loadingImage.setVisibility(View.GONE);	
		
		// One full turn around the view's centre every 800 ms, repeated forever; the same
		// animation drives the initial spinner and the footer spinner.
		mAnimation = new RotateAnimation(0, +359.0f, Animation.RELATIVE_TO_SELF,
				0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		mAnimation.setInterpolator(new LinearInterpolator());
		mAnimation.setRepeatCount(Animation.INFINITE);
		mAnimation.setDuration(800);
		mAnimation.setFillAfter(true);
		initloadingImage.startAnimation(mAnimation);
		
		myList.setAdapter(myAdapter); // 设置列表适配器
		myList.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_MOVE)
				{
					// Drag handling applies only while the footer is armed and is the last visible
					// row.
					if (mRefreshState==REFRESHING && visibleLast == myAdapter.getCount())
					{
						int pointerCount = event.getHistorySize();
						for (int p = 0 ; p < pointerCount ; p++)							
						{
							int historicalY = (int) event.getHistoricalY(p);
							// The padding bottom should be:
							// (current position - last click position - footer height) / ratio
							// The bigger the ratio is, the faster the list will go back.
							int bottomMargin = (int) (((historicalY - mLastMotionY) - 
									freshView.getMeasuredHeight()) / 1.7);
							// Example: footer 60 px high, finger down at y 400 and moved to 300
							// gives (300-400-60)/1.7 = -94, so bottom padding becomes 94 and the
							// footer grows as the finger moves up.
							freshView.setPadding(freshView.getPaddingLeft(), 
									freshView.getPaddingTop(), freshView.getPaddingRight(), 
									-bottomMargin);
						}
						// Returning false leaves the event to the ListView, so it still scrolls
						// normally.
						return false;
					}
				}
				else if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					// The start point that the drag padding is measured from.
					mLastMotionY = (int) event.getY();
				}
				else if (event.getAction() == MotionEvent.ACTION_UP)
				{
					if ( mRefreshState==REFRESHING && visibleLast == myAdapter.getCount())
					{
						// A new page is requested only if the drag left positive bottom padding,
						// that is, the user pulled up past the footer, and no page request is
						// pending (onEvent clears it).
						if(freshView.getPaddingBottom()>0 && myGetPomotionAppList == null){
							myGetPomotionAppList=new GetPomotionAppList(MessageCode.MSG_RECOMMENDAPP_GETRECOMMENDLIST,"1",mystart,myNum,RecommendAppActivity.this);//请求应用列表数据
						}
						freshView.setPadding(freshView.getPaddingLeft(), 
								freshView.getPaddingTop(), freshView.getPaddingRight(), 0);
						// After the padding is reset, selects the last data row (the one just
						// above the footer) so the list settles there.
						myList.setSelection(visibleLast - 1);
					}
				}
				return false;
			}	
			
		});
		
		myList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				int itemsLastIndex = myAdapter.getCount() - 1; 
				// Equal to getCount(), which is the footer's adapter position.
				int lastIndex = itemsLastIndex + 1; // 数据集最后一项的索引
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && visibleLast == lastIndex) { 
					mystart = lastIndex ; //  next attempt to load
					// Only the idle state can arm a load; the state is set back to idle in onEvent.
					if (myAppList.getTotal() > mystart && mRefreshState==IDLESTATES )
					{ 
						// Only shows and spins the footer; the request itself is sent later by a
						// pull-up release in the touch handler.
						freshView.setVisibility(View.VISIBLE); 
						freshInsideView.setVisibility(View.VISIBLE);								
						loadingImage.setVisibility(View.VISIBLE);
						loadingImage.clearAnimation();
						loadingImage.startAnimation(mAnimation);
						mRefreshState=REFRESHING;
					}
				}
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				visibleCount = visibleItemCount;
                // Example: first visible row 5 with 6 rows shown gives visibleLast 10, the footer
                // position when 10 items are loaded.
                visibleLast = firstVisibleItem + visibleItemCount - 1;
			}
		});

		myList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {


				// position is used directly as an index into myAppInfoList; the footer row has no entry.
				if (position >= myAppInfoList.size()) {
					return;
				}
				// 点击后直接跳转到详细页面
				Intent intent = new Intent(RecommendAppActivity.this,
						RecommendAppDetailActivity.class);
				intent.putExtra("appId", String.valueOf(myAppInfoList.get(position).app));
				// Passes the row's current button label, so the detail screen starts in the same
				// download state.
				Button page = (Button) view.findViewById(R.id.recommend_app_down);	
				intent.putExtra("status", page.getText());
				intent.putExtra("packageName", myAppInfoList.get(position).package_name);
				String icon_key =  String.valueOf(myAppInfoList.get(position).image_pkg);
				// An empty string is sent when no icon URL has arrived yet.
				if((AppIconMap.get(icon_key) != null) &&(AppIconMap.get(icon_key).length() > 0)){
					intent.putExtra("iconUrl", AppIconMap.get(icon_key));
				}
				else{
					intent.putExtra("iconUrl", "");
				}
				
				startActivity(intent);
			}
		});

		// 注册监听器
		ObSender.getInstance().addObserver(this);
		
		//开始下载服务
		Intent intent = new Intent(this, AppDownloadService.class);
		// Started as well as bound so the service can outlive the unbind in onDestroy; it is
		// stopped there only when idle.
		startService(intent);
		bindService(intent, downConn, BIND_AUTO_CREATE);
		//注册下载完成的广播
		finishReceiver = new DownloadFinishReceiver();
		// The DownloadFinishReceiver handles these broadcasts and is unregistered in onDestroy.
		this.registerReceiver(finishReceiver, new IntentFilter(ACTION_SEND));
		
		// First page request. Its result arrives in onEvent under MSG_RECOMMENDAPP_GETRECOMMENDLIST.
		myGetPomotionAppList=new GetPomotionAppList(MessageCode.MSG_RECOMMENDAPP_GETRECOMMENDLIST,"1",mystart,myNum,this);//请求应用列表数据
		
		// Runs on the main thread, so the timeout can close the screen and show a toast.
		msgHandler =new Handler(){
			public void handleMessage(Message msg){
				if(msg.what==MSG_APP_AUTH_TIMEOUT){
					initloadingImage.clearAnimation();//加载超时提示加载失败
					RecommendAppActivity.this.finish();
					Toast toast = Toast.makeText(RecommendAppActivity.this, "加载失败", 2000);
					toast.show();
				}
				super.handleMessage(msg);
			}
		};
		
		// Posts the timeout message to msgHandler instead of acting itself; the delayed post is
		// removed on the paths noted below.
		delayRun=new Runnable(){
			@Override
			public void run() {
				Message message = msgHandler.obtainMessage();
				message.what = MSG_APP_AUTH_TIMEOUT;
				msgHandler.sendMessage(message);				
			}			
		};
		// If no list arrives within 20 seconds, the handler closes the screen with a failure
		// toast. Each successful list response, and each APP_ID_AISTOREAUTH message in onUpdate,
		// removes this runnable.
		msgHandler.postDelayed(delayRun, 20000);//超时时间20秒
	}
	
	 /**
	  * Keeps packages without the FLAG_SYSTEM bit; the masked value is 0 exactly when the bit is
	  * clear, so the <= 0 test selects user-installed apps.
	  */
	 public  List<PackageInfo> getAllApps(Context context) {
         List<PackageInfo> apps = new ArrayList<PackageInfo>();
         PackageManager pManager = context.getPackageManager();
         //获取手机内所有应用
         List<PackageInfo> paklist = pManager.getInstalledPackages(0);
         for (int i = 0; i < paklist.size(); i++) {
                 PackageInfo pak = paklist.get(i);
                 //判断是否为非系统预装的应用程序
                 if ((pak.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) <= 0) {
                         // customs applications
                         apps.add(pak);
                         Log.d("getAllApps", pak.packageName);
                 }
         }
         return apps;
	 }
	 /**
	  * 查找AppSoft目录下的apk文件
	  */
	 private void searchApkFile() {
		 // The full path is the folder string joined to the file name with no separator added, and
		 // paths are appended without clearing, so callers clear localAppList first.
		 String foldername = BookShelfActivity.AppSoftPath;
         File rootFile = new File(foldername);
         // 查找.apk当前目录下面的文件
         String[] files = rootFile.list();
         // list() gives null when the folder does not exist, and then nothing is added.
         if (files != null &&
                         files.length > 0) {
                 for (String filepath : files) {
                         if (filepath.toLowerCase().endsWith(".apk")) {
                                 Log.d("searchApkFile", filepath);
                                 String fullFileName =foldername+ filepath;
                                 localAppList.add(fullFileName);
                         }
                 }
         }
 }
	 
	 @Override
	 public void onStart()
	 {
	     super.onStart();
	     // Both lists are rebuilt each time the screen becomes visible, so labels reflect installs
	     // or downloads done meanwhile.
	     localAppList.clear();
	     searchApkFile();
	     appList.clear();
	     appList = getAllApps(this);
	     myAdapter.notifyDataSetChanged();
	 }
	 @Override
	    protected void onPause() {
	     super.onPause();   
	     // Pairs with the onResume call so the analytics library can time the screen.
	     MobclickAgent.onPause(this);
	    }
	    @Override
	    protected void onResume() {
	     super.onResume();
	     MobclickAgent.onResume(this);
	    }
	@Override
	public void onUpdate(Observable observable, Object data) {
		Log.d("RecommendAppActivity","onUpdate");
		
		if(data instanceof CommonMessage){
			CommonMessage  msg = (CommonMessage)data;
			// An auth message cancels the timeout and requests the page at the current offset
			// again.
			if(msg.getAppid() == MessageCode.APP_ID_AISTOREAUTH){
				msgHandler.removeCallbacks(delayRun);
				myGetPomotionAppList=new GetPomotionAppList(MessageCode.MSG_RECOMMENDAPP_GETRECOMMENDLIST,"1",mystart,myNum,this);//请求应用列表数据
			}			
		}
	}

	@Override
	public void onEvent(int msgCode, boolean success, Object data, LanbenorError error) {
		// Cleared for failures too, so a later pull-up can send a new request.
		if (msgCode == MessageCode.MSG_RECOMMENDAPP_GETRECOMMENDLIST) {
			myGetPomotionAppList = null;
		}
		if (success) {
			switch (msgCode) {
			case MessageCode.MSG_RECOMMENDAPP_GETRECOMMENDLIST: 				
				if(data instanceof AppList){
					myAppList = (AppList)data;
				}
								
				StringBuilder sb = new StringBuilder();
				// Appends this page's items after those already loaded, so adapter positions of
				// earlier rows stay the same.
				for(int i = 0; i < myAppList.getItems().size(); i++){
					myAppInfoList.add(myAppList.getItems().get(i));
					if (i != 0)
	                    sb.append(',');
	                // Builds a comma-separated list of image_pkg values, for example "12,15,18",
	                // for a single icon request (MSG_RECOMMENDAPP_GETRECOMMENDIMAGE).
	                sb.append(myAppList.getItems().get(i).image_pkg);
				}
				if(myAppInfoList.size() > 0){
					// One icon request covering this page's image_pkg values; the reply arrives
					// under MSG_RECOMMENDAPP_GETRECOMMENDIMAGE.
					new GetImage(MessageCode.MSG_RECOMMENDAPP_GETRECOMMENDIMAGE, sb.toString(),IMAGE_W, IMAGE_H, GetImage.app_icon, this);
				}
					
				myAdapter.notifyDataSetChanged();
				loadingImage.clearAnimation();
				// Back to idle so the scroll listener can arm the footer for the next page.
				mRefreshState=IDLESTATES;
				freshView.setVisibility(View.GONE); 
				freshInsideView.setVisibility(View.GONE);								
				loadingImage.setVisibility(View.GONE);
				
				initloadingImage.clearAnimation();
				initloadingImage.setVisibility(View.INVISIBLE);
				appListLoading.setVisibility(View.INVISIBLE);
				myList.setVisibility(View.VISIBLE);
				
				// Cancels the 20-second timeout once a list has arrived.
				msgHandler.removeCallbacks(delayRun);
				break;
			case MessageCode.MSG_RECOMMENDAPP_GETRECOMMENDIMAGE:
				// Keys are image_pkg values as strings and values hold icon URIs; after storing
				// them the adapter redraws so rows pick up the icons.
				if(data instanceof Map){
					Map<String, ImageResInd> imgUrlMap = (Map<String, ImageResInd>)data;
					Set<String> set = imgUrlMap.keySet();
					Iterator<String> it = set.iterator();
					while(it.hasNext()){
						Object key = it.next();
						ImageResInd imgRes = imgUrlMap.get(key);
						Log.i(TAG, "key=" + key + "imgRes" + imgRes.getUri());
						AppIconMap.put((String)key, imgRes.getUri());
					}
					myAdapter.notifyDataSetChanged();
				}
				break;
			default:
				break;
			}
		}
	}

	@SuppressWarnings("unused")
	private Bitmap getimage(String image,int maxwidth,int maxheight){
		String image_path = BookShelfActivity.AppIconPath;
		image_path = image_path + image;
		BitmapFactory.Options imageoption = new BitmapFactory.Options();		
		imageoption.outHeight=maxheight;
		imageoption.outWidth=maxwidth; 		
		File imageFile = new File(image_path);
		Bitmap bitmapimage = null;
		if(imageFile.exists())
		{
			bitmapimage =	 BitmapFactory.decodeFile(image_path,imageoption);	
		}
		return bitmapimage;
		
	}
	
	/**
	 * 下载精选应用的详细信息
	 */
	
	public void downRecommendApp(){
		String downContentUrl = null;		
				
		downContentUrl += "?access_token=" + AireaderData.getInstance().get_access_token();
		downContentUrl += "&device_token=" + AireaderData.getInstance().get_device_token();
		downContentUrl += "&ver=" + AireaderData.getInstance().getVersion();					
	}	
	
	/**
	 * Non-null while a list request is pending; set in onCreate, on pull-up release and in
	 * onUpdate, and cleared in onEvent.
	 */
	GetPomotionAppList myGetPomotionAppList;//获取应用列表
	

	@Override
	public void onDestroy() {
		super.onDestroy();
		//去除观察者
		ObSender.getInstance().deleteObserver(this);
		// Called before unbinding, while the binder is still connected (null if it never was).
		if (binder != null) {
			binder.closeActivity();
		}
		// Unbinding leaves binder set, so the idle check below still reads the service's download
		// state.
		unbindService(downConn);
		// The service is stopped only when nothing is known to be downloading, so a running
		// download continues after the screen closes.
		if(binder != null && !binder.getIsDownload()){//没有下载就直接停止下载服务
			Intent intent = new Intent(this, AppDownloadService.class);
			stopService(intent);
		}
		if(finishReceiver != null){
			unregisterReceiver(finishReceiver);
			finishReceiver = null;
		}				
		// Stops the spinner and drops a pending timeout so the handler cannot finish an already
		// destroyed screen.
		initloadingImage.clearAnimation();
		msgHandler.removeCallbacks(delayRun);
	}

	//下载服务的相关内容
	private ServiceConnection downConn = new ServiceConnection(){
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Set once here and read by getButtonTitle, the row buttons and onDestroy.
			binder = (AppDownloadService.DownloadBinder)service;
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {}
	};
	
	
	/**
	 * 内部类，
	 * 用于收到下载状态的广播后刷新页面
	 */
	public class DownloadFinishReceiver extends BroadcastReceiver {	    
		@Override
		public void onReceive(Context context, Intent intent) {
			String packageName = intent.getStringExtra("package_name");
			String status = intent.getStringExtra("status");
			if(status.equals("start")){
				myAdapter.notifyDataSetChanged();
				// Uses the first item with a matching package name to title the start toast.
				for(AppDetail ad:myAppInfoList){
					if(ad.package_name.equals(packageName)){
						Toast toast = Toast.makeText(RecommendAppActivity.this, ad.title+"  开始下载", 2000);
						toast.show();
						break;
					}
				}				
			}else if(status.equals("stop")){
				myAdapter.notifyDataSetChanged();
			}else if(status.equals("error")){
				myAdapter.notifyDataSetChanged();
				Toast toast = Toast.makeText(RecommendAppActivity.this, "下载异常，请稍候重试！", 1000);
				toast.show();
			}else if(status.equals("wait")){
				myAdapter.notifyDataSetChanged();
			}else if (status.equals("finish")) {
				localAppList.clear();
				searchApkFile();
				appList.clear();
				appList = getAllApps(RecommendAppActivity.this);
				myAdapter.notifyDataSetChanged();
			}
		}
		
	}

	/**
	 * Rows map one-to-one to myAppInfoList; the footer is added by the ListView itself and is not
	 * counted here.
	 */
	@SuppressLint("ResourceAsColor")
	class MyRecommendAppAdapter extends BaseAdapter implements
			AdapterView.OnItemClickListener {

		@Override
		public int getCount() {

			return myAppInfoList.size();
		}

		@Override
		public Object getItem(int position) {
			return myAppInfoList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		/**
		 * Checks in a fixed order, first match wins: installed package, then a local APK with the
		 * same package name, then an entry in the service's download list, else download.
		 */
		public String getButtonTitle(int position){
			AppDetail appDetail = myAppInfoList.get(position);
			for(PackageInfo pi:appList){
				if(pi.packageName.equals(appDetail.package_name)){
					return "已安装";//应用已安装
				}
			}
			// Parses every APK in localAppList on each call, so the cost grows with the folder
			// size and is paid for each row drawn.
			for(String apkPath:localAppList){
				PackageManager pm = RecommendAppActivity.this.getPackageManager();	               
				PackageInfo info = pm.getPackageArchiveInfo(apkPath,
			              PackageManager.GET_ACTIVITIES);
				if(info!=null && info.packageName.equals(appDetail.package_name)){
					return  "安  装";//已下载，且存在本地
				}
	         }
			
			// The list can arrive before the download service is connected.
			if(binder == null) return "下  载";
			Map<String, AppDetail> appmap=binder.getDownloadList();			
			for(Map.Entry<String, AppDetail> e:appmap.entrySet()){
				if(e.getValue().package_name.equals(appDetail.package_name)){
					return  "下载中";//正在下载
				}
			}
			return  "下  载";//需要下载
		}
		@SuppressLint("ResourceAsColor")
		@Override
		public View getView(final int position, View convertView,ViewGroup parent) {
			View view;
			if (convertView != null) {
				view = convertView;
			} else {
				view = LayoutInflater.from(
						RecommendAppActivity.this.getApplicationContext())
						.inflate(R.layout.ar_recommendapplist, null);
			}
			ImageView appcover = (ImageView) view.findViewById(R.id.recommend_item_imageview);
			TextView apptitle = (TextView) view.findViewById(R.id.recommend_app_name);
			TextView appcategory = (TextView) view.findViewById(R.id.recommend_app_category);
			Button appButton = (Button) view.findViewById(R.id.recommend_app_down);
			// A new listener is set on every bind so it captures the row's current position,
			// including for recycled views.
			appButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Button dl = (Button)v;
					//如果是下载，则直接生成下载路径，开始下载
					if(dl.getText().equals("下  载")){
						DownloadApp downloadApp = new DownloadApp(String.valueOf(myAppInfoList.get(position).app));
						String downloadAppUrl = downloadApp.getDownloadAppUrl("1", -1, -1, -1, -1);
						// An empty URL means no download is started and the user gets a failure
						// toast.
						if(downloadAppUrl.length() > 0){
							binder.start(downloadAppUrl, myAppInfoList.get(position));
						}else{
							Toast toast = Toast.makeText(RecommendAppActivity.this, 
								myAppInfoList.get(position).title + "下载失败",2000);
							toast.show();
						}
					}else if(dl.getText().equals("下载中")){
						
					}else if(dl.getText().equals("安  装")){
						AppDetail appDetail = myAppInfoList.get(position);
						// Opens the first local APK whose package name matches with the system
						// installer, then reports it to the service.
						for(String apkPath:localAppList){
							PackageManager pm = RecommendAppActivity.this.getPackageManager();	               
							PackageInfo info = pm.getPackageArchiveInfo(apkPath,PackageManager.GET_ACTIVITIES);
							if(info!=null && info.packageName.equals(appDetail.package_name)){
								Intent installIntent = new Intent(Intent.ACTION_VIEW);
								File apkFile = new File(apkPath);
								installIntent.setDataAndType(Uri.fromFile(apkFile),"application/vnd.android.package-archive"); 
								RecommendAppActivity.this.startActivity(installIntent);
								binder.installInfo(appDetail);
								return ;
							}
						}						
					}else if(dl.getText().equals("已安装")){
						return;
					}
				}
			});
			TextView appDescrip = (TextView) view.findViewById(R.id.recommend_app_descrip);
			AppDetail myapp = myAppInfoList.get(position);
			// Built the same way as the key in the item click and the keys stored in AppIconMap
			// from image responses.
			String icon_key =  ""+myapp.image_pkg;			
			Log.i(TAG, "key1=" + icon_key + "imgRes1" + AppIconMap.get(icon_key));
			if((AppIconMap.get(icon_key) != null) && (AppIconMap.get(icon_key).length() > 0)){
				try {
					// Exceptions from the cache are only logged; the row still gets its title,
					// category and description.
					loadAppIcon.loading(AppIconMap.get(icon_key), appcover);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else{ //图标url 为空，直接设置默认图片
				appcover.setImageResource(R.drawable.app_default_icon);				
			}			
			apptitle.setText(myAppInfoList.get(position).title);
			appcategory.setText(myAppInfoList.get(position).category);
			appDescrip.setText(myAppInfoList.get(position).desc);

			appButton.setText(getButtonTitle(position));
			
			// The downloading state gets its own background and text color; all other labels share
			// the second style.
			if(appButton.getText().equals("下载中")){
				appButton.setBackgroundResource(R.drawable.read_button_normal);
				appButton.setTextColor(R.color.comment_button_textcolor);				
			}else {
				appButton.setBackgroundResource(R.drawable.read_button_x);
				appButton.setTextColor(Color.rgb(127, 126, 126));
			}
			return view;
		}		
		/**
		 * Not registered with the list; item clicks go to the listener set in onCreate.
		 */
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3) {					
		}
	}
}
