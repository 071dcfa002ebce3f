/*
 * Runs the settings screen. It shows and edits the user's nickname and round avatar, toggles the
 * page-turn animation and the wifi-only download preference, opens the other screens, checks for a
 * new app version, and syncs the bookshelf from the server backup when it is first opened. The
 * sync is a chain of asynchronous replies: GetBackupBook pages fill the myBookInfo queue, and one
 * GetImage call maps cover ids to urls. Books already in the database are dropped, the rest are
 * inserted, and then the head book is downloaded through FeeAndDownloadBook and its bookmarks
 * fetched. Each MSG_SETUP_SYNC_BOOKSHELF_DOWN pops the head until the queue is empty. Protocol
 * replies arrive in onEvent and ObSender broadcasts in onUpdate, and the static startSync and
 * isActivityVisible flags let a sync outlive the activity, with the observer removed by whichever
 * of onDestroy or syncOnStop runs last.
 */
package com.lanbenor.aireader.ui;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.framework.winsland.R;
import com.framework.winsland.common.BaseActivity;
import com.framework.winsland.common.ObSender;
import com.framework.winsland.common.bean.LanbenorError;
import com.framework.winsland.common.download.DownloadProgressListener;
import com.framework.winsland.common.protocol.BaseProtocol;
import com.framework.winsland.common.protocol.OnProtocolResponseListener;
import com.framework.winsland.common.statistics.CFunctionList;
import com.umeng.analytics.MobclickAgent;
import com.lanbenor.aireader.AireaderData;
import com.lanbenor.aireader.AireaderPrefs;
import com.lanbenor.aireader.BookDownload;
import com.lanbenor.aireader.FileUtils;
import com.lanbenor.aireader.JasonTOBookMark;
import com.lanbenor.aireader.MessageCode;
import com.lanbenor.aireader.downLoader.DownLoader;
import com.lanbenor.aireader.protocol.CheckNewVersion;
import com.lanbenor.aireader.protocol.GetBackupBook;
import com.lanbenor.aireader.protocol.GetBackupBookmark;
import com.lanbenor.aireader.protocol.GetChapterList;
import com.lanbenor.aireader.protocol.GetImage;
import com.lanbenor.aireader.protocol.ModifyUser;
import com.lanbenor.aireader.protocol.UploadImage;
import com.lanbenor.aireader.protocol.bean.BookInfo;
import com.lanbenor.aireader.protocol.bean.BookmarkItem;
import com.lanbenor.aireader.protocol.bean.BookmarkList;
import com.lanbenor.aireader.protocol.bean.Chapter;
import com.lanbenor.aireader.protocol.bean.Chapters;
import com.lanbenor.aireader.protocol.bean.ImagePkg;
import com.lanbenor.aireader.protocol.bean.ImageResInd;
import com.lanbenor.aireader.protocol.bean.Rank;
import com.lanbenor.aireader.protocol.bean.Version;
import com.lanbenor.aireader.services.NewVersionDownloadService;
import com.lanbenor.aireader.ui.bean.BookItemInfo;
import com.lanbenor.aireader.ui.bean.CommonMessage;
import com.lanbenor.aireader.ui.bean.FeeDownResult;
import com.lanbenor.aireader.ui.bean.FileDownloaderResult;
import com.lanbenor.aireader.ui.bean.MyBookObject;
import com.lanbenor.android.fbreader.library.SQLiteBooksDatabase;
import com.lanbenor.fbreader.fbreader.ScrollingPreferences;
import com.lanbenor.fbreader.library.BooksDatabase;
import com.lanbenor.zlibrary.core.view.ZLView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Set;

/**
 * Handles its own clicks and pressed-state touches, and passes itself as the listener to every
 * protocol request it makes, so protocol replies come back through onEvent and ObSender broadcasts
 * through onUpdate.
 */
@SuppressLint("ResourceAsColor")
public class SetupActivity extends BaseActivity implements OnClickListener, OnTouchListener {

	/**
	 * Also the key under which this screen's FeeAndDownloadBook is stored in AireaderData and the
	 * group passed to GetImage.AddRecycle, so it must stay the same for setFeeAndDown,
	 * getFeeAndDown and clearFeeAndDown to meet.
	 */
	private final static String TAG = SetupActivity.class.getSimpleName();
	/**
	 * Set to this in onCreate and handed to the popups and to each FeeAndDownloadBook the sync
	 * creates.
	 */
	private Context myContext;
	
	/* 控件初始化 */
	private ImageButton myBookButton;
	/**
	 * These rows share click cases with their buttons in onClick, so tapping the row or the button
	 * does the same thing.
	 */
	private RelativeLayout setbuylist_layout,set_anmi_layout,set_net_layout,set_feed_back_layout,
	set_up_layout,set_recommend_layout,set_about_layout;
	private Button editNameOk,editNameCancle, editTextView,letterButton,updateButton,recommendButton,aboutButton;
	private Button buyBookListButton;
	private Button exitOrLoginButton;
	private EditText nameEditText;
	private TextView nameTextView;
	private CheckBox checkBox1, checkBox2;
	private ImageView picImageView,setbugimageview;
	/**
	 * True while the nickname editor is open; most row clicks then only close the editor and do
	 * not act.
	 */
	private boolean isEditVisible;
    /**
     * Last nickname accepted by the server or loaded from prefs; the label is reset to it on
     * cancel, empty input or a failed update.
     */
    private String name = "昵称";
    private Animation loadingAnimation;
    private Rank myRank;
    private ProgressDialog newVersionProgress;
    private Handler msgHandler;
    /**
     * Timeout task posted by startCheckNewVersion and removed when a version reply arrives.
     */
    private Runnable delayRun = null;
    /**
     * Message code for a timed-out version check; it must differ from 1000 and 1001, which
     * msgHandler uses for the two reply outcomes.
     */
    private final int MSG_APP_AUTH_TIMEOUT = 0;
    private ProgressDialog upNameProgress;
	/**
	 * Static, so a running sync survives this activity being destroyed and recreated; onCreate
	 * starts a new sync only while it is false, and only syncOnStop clears it.
	 */
	private static boolean startSync = false;
	/**
	 * Id of the book whose download the sync is waiting for; onUpdate compares its decimal string
	 * with each finished file's content id.
	 */
	private static long syncContentId = 0;
	/**
	 * Set in onCreate and cleared in onDestroy, so it tells whether an instance exists rather than
	 * whether it is on screen; syncOnStop uses it to decide who removes the observer.
	 */
	private static boolean isActivityVisible = false;
	
	/**
	 * Book library used to skip books already present, to insert synced books and to look up their
	 * row ids.
	 */
	private BooksDatabase myDatabase;
    /**
     * Size of the cover images requested during shelf sync; the same key book_icon is passed to
     * GetImage.
     */
    static final int ITEM_W = AireaderData.getInstance().getImageFixWidth(GetImage.book_icon);
    /**
     * Height paired with ITEM_W for the same book_icon kind.
     */
    static final int ITEM_H = AireaderData.getInstance().getImageFixHeight(GetImage.book_icon);
    private GetBackupBook myGetBackupBook;
    /**
     * One offset and page size shared by the shelf paging and the bookmark paging; the offset is
     * reset to 0 before each new bookmark run, so the two never run at once.
     */
    private int mystart = 0, myNum = 10;
    private UploadImage myUploadImage;
    private ModifyUser modifyUser;
    private ProgressDialog uploadImageProgress;
    private PopupWindow exitPopup;
    private PopupWindow setupSelect;
    private PopupWindow updatePopup;
    /**
     * Avatar directory in app-private storage; downloads land here under the url's file name
     * before being renamed.
     */
    private static final String ICON_PATH_NAME = "/data/data/com.lanbenor.zlibrary.ui.android/aireader";
    /**
     * Single avatar file: written after a pick or capture, replaced by a download, and read by
     * getimage.
     */
    private static final String ICON_FILE_NAME = "/data/data/com.lanbenor.zlibrary.ui.android/aireader/user.jpg";
    
    /**
     * Sync queue; index 0 is always the book being processed, and MSG_SETUP_SYNC_BOOKSHELF_DOWN
     * removes it when done.
     */
    private ArrayList<BookInfo> myBookInfo = new ArrayList<BookInfo>();
    /**
     * Cover image package id, as a string, to the cover uri returned by GetImage.
     */
    private HashMap<String, String> BookIconMap = new HashMap<String, String>();
	/**
	 * Refilled from each bookmark reply in case MSG_SETUP_SYNC_BOOKSHELF_DOWN_MARK; only its first
	 * item is used.
	 */
	private ArrayList<BookmarkItem> myBookmarkItem = new ArrayList<BookmarkItem>();
	
	/**
	 * Set true each time this screen starts a synced book's download.
	 */
	public static boolean startSyncDownBook = false;
	/**
	 * -1 marks "no sync total known yet"; case MSG_SETUP_SYNC_BOOKSHELF sets both counters on its
	 * first page.
	 */
	private static int curSync = -1;
	/**
	 * Counts books checked against totalSync: GETCOVER adds one per book already present,
	 * MSG_SETUP_SYNC_BOOKSHELF_DOWN adds one per finished book, and both are only logged.
	 */
	private static int totalSync = -1;
	
	/**
	 * Avatar downloader and its callbacks, kept in fields so the background thread in
	 * userImageDownLoad can reach them.
	 */
	private DownLoader fd;
	private DownloadProgressListener listener;
    private HashMap<String, String> userIconMap = new HashMap<String, String>();
    /**
     * Reset to 0 by every avatar download outcome and by the upload reply, whether it succeeded or
     * failed.
     */
    private int userImageLoading = 0; //0:有照片或者没有图片时,1:下载图片时,2:上传图片时

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, or the window feature request is rejected.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		myContext = this;
		// Set before the sync starts so that an early syncOnStop leaves the observer registration
		// alone while this instance exists.
		isActivityVisible = true;
		setContentView(R.layout.ar_setup);
		// 数据源Instance
		myDatabase = SQLiteBooksDatabase.Instance();

		if (myDatabase == null) {
			// No shared database instance yet, so one named "LIBRARY" is opened with this activity
			// as context.
			myDatabase = new SQLiteBooksDatabase(this, "LIBRARY");
		}
		isEditVisible = false;
		// 控件实例化
		setbuylist_layout = (RelativeLayout) findViewById(R.id.setbuylist_layout);//已购买图书列表
		set_anmi_layout=(RelativeLayout)findViewById(R.id.set_anmi_layout);
		set_net_layout=(RelativeLayout)findViewById(R.id.set_net_layout);
		set_feed_back_layout=(RelativeLayout)findViewById(R.id.set_feed_back_layout);
		set_up_layout=(RelativeLayout)findViewById(R.id.set_up_layout);
		set_recommend_layout=(RelativeLayout)findViewById(R.id.set_recommend_layout);
		set_about_layout = (RelativeLayout)findViewById(R.id.set_about_layout);
		setbugimageview=(ImageView)findViewById(R.id.setbugimageview);
		myBookButton = (ImageButton) findViewById(R.id.mybook);
		nameEditText = (EditText) findViewById(R.id.inputname_edittext);//输入昵称
		picImageView = (ImageView) findViewById(R.id.setimageview1);//修改头像
		editNameOk = (Button) findViewById(R.id.setok_button);//输入昵称确定
		editNameCancle = (Button) findViewById(R.id.setcancle_button);//输入昵称取消
		editTextView = (Button) findViewById(R.id.settextview3);//修改昵称
		nameTextView = (TextView) findViewById(R.id.settextview2);//我的昵称
		buyBookListButton=(Button) findViewById(R.id.setbuylistbutton);//已购买图书列表
		checkBox1 = (CheckBox) findViewById(R.id.setcheckbox1);//过渡动画
		// The editor stays unfocusable until it is tapped, when onClick makes it focusable in
		// touch mode.
		nameEditText.setFocusable(false);
		checkBox2 = (CheckBox) findViewById(R.id.setcheckbox2);//网络设置
		letterButton= (Button)findViewById(R.id.set_letter_button);//给书糖写信
		updateButton=(Button)findViewById(R.id.set_update_button);//检查更新
		recommendButton=(Button)findViewById(R.id.set_recommend_button);//推荐应用
		aboutButton=(Button)findViewById(R.id.set_about_button);//关于我们
		exitOrLoginButton=(Button)findViewById(R.id.setexitbutton);//退出/登录

		loadingAnimation = AnimationUtils.loadAnimation(this, R.anim.loading);
		//获取头像
		if(AireaderData.getInstance().get_loginMode()!=2)
		{			
			// A newer avatar on the server is fetched by its stored package id (case
			// MSG_SETUP_USER_GETIMG then downloads it). Until that finishes, taps on the avatar are
			// refused.
			if(AireaderData.getInstance().get_haveNewUserImg())
			{
				long imgpkg=AireaderPrefs.getInstance().getLong("user_img_pkg");
				GetImage mygetimage = new GetImage(
						MessageCode.MSG_SETUP_USER_GETIMG,
						String.valueOf(imgpkg),
						AireaderData
								.getInstance().getImageFixWidth(GetImage.user_icon),
						AireaderData
								.getInstance().getImageFixHeight(GetImage.user_icon), GetImage.user_icon,
						this);
				mygetimage.AddRecycle(TAG);
				userImageLoading = 1;
			}else
			{
				// No newer avatar on the server, so the cached user.jpg, if present, is shown
				// cropped to a circle.
				Bitmap icon = getimage();
				if(icon != null){
					Bitmap bmp = toRoundBitmap(icon);
					picImageView.setImageBitmap(bmp);
				}
			}
		}
		// Needed for the sync step messages, download results and the avatar File broadcast, all
		// of which arrive in onUpdate.
		ObSender.getInstance().addObserver(this);
		// The shelf sync from the server backup starts with the screen, unless one still runs.
		if (!startSync) {
			startSync = true;
			// Requests the first page (offset 0, 10 books); case MSG_SETUP_SYNC_BOOKSHELF in
			// onEvent pages on from there.
			myGetBackupBook = new GetBackupBook(MessageCode.MSG_SETUP_SYNC_BOOKSHELF, mystart, myNum, this);
		}
		// 单击事件实例
		setbuylist_layout.setOnClickListener(this);
		buyBookListButton.setOnClickListener(this);
		set_anmi_layout.setOnClickListener(this);
		set_net_layout.setOnClickListener(this);
		set_feed_back_layout.setOnClickListener(this);
		set_up_layout.setOnClickListener(this);
		set_recommend_layout.setOnClickListener(this);
		set_about_layout.setOnClickListener(this);
		
		// Touch listeners only swap the pressed look; onTouch returns false, so the click
		// listeners set below still fire.
		setbuylist_layout.setOnTouchListener(this);
		set_feed_back_layout.setOnTouchListener(this);
		letterButton.setOnTouchListener(this);
		set_up_layout.setOnTouchListener(this);
		updateButton.setOnTouchListener(this);
		set_recommend_layout.setOnTouchListener(this);
		recommendButton.setOnTouchListener(this);
		set_about_layout.setOnTouchListener(this);
		aboutButton.setOnTouchListener(this);	
		
		myBookButton.setOnClickListener(this);
		nameEditText.setOnClickListener(this);
		picImageView.setOnClickListener(this);
		editNameOk.setOnClickListener(this);
		editNameCancle.setOnClickListener(this);
		editTextView.setOnClickListener(this);
		nameTextView.setOnClickListener(this);
		checkBox1.setOnClickListener(this);
		checkBox2.setOnClickListener(this);
		
		letterButton.setOnClickListener(this);
		updateButton.setOnClickListener(this);
		recommendButton.setOnClickListener(this);
		aboutButton.setOnClickListener(this);
		exitOrLoginButton.setOnClickListener(this);
		
        //获取用户昵称
		if(AireaderData.getInstance().get_loginMode()!=2)
		{
	        // Prefs hold the last nickname the server accepted; with none saved, the default name
	        // is shown.
	        if(AireaderPrefs.getInstance().getString("user_nickname")!=null)
	        {
	        	name = AireaderPrefs.getInstance().getString("user_nickname");
	        }else
	        {
	    		name = "书糖用户";
	        }
		}else
		{
			name = "书糖用户";
		}

        nameTextView.setText(name);
		
		// Applies the stored animation choice to the reader on every creation: curl when
		// key_animation is true, slide otherwise.
		if (AireaderPrefs.getInstance().getBoolean("key_animation")) {
			checkBox1.setChecked(true);
			ScrollingPreferences.Instance().AnimationOption.setValue(ZLView.Animation.curl);
		} else {
			checkBox1.setChecked(false);
			ScrollingPreferences.Instance().AnimationOption.setValue(ZLView.Animation.slide);
		}

		// The checkbox only mirrors key_wifi here; the download side effects happen when it is
		// toggled in onClick.
		if (AireaderPrefs.getInstance().getBoolean("key_wifi")) {
			checkBox2.setChecked(true);
		} else {
			checkBox2.setChecked(false);
		}
		
	    // Created on the UI thread in onCreate, so version results sent from the protocol listener
	    // or the timeout are handled there and can touch views and dialogs.
	    msgHandler = new Handler() {
            public void handleMessage(Message msg) {
            	// Every message, including the timeout, closes the progress dialog. 1000 offers
            	// the update, 1001 means the version is current, and MSG_APP_AUTH_TIMEOUT is the
            	// timeout or failure.
            	newVersionProgress.dismiss();
            	if ( msg.what == 1000 ) {
            		//显示是否升级
            		showUpdatePopUpWindow(myContext);
            	}   
            	else if ( msg.what == 1001 ) {
                    //已经是最新版本
                    Toast toast = Toast.makeText(SetupActivity.this, "已经是最新版本", 2000);
                    toast.show();            	
            	} else if ( msg.what == MSG_APP_AUTH_TIMEOUT ) {
                    //检查失败
                    Toast toast = Toast.makeText(SetupActivity.this, "检查失败", 2000);
                    toast.show();
            	}
            	// Falls through to the default handling after the update popup or toast has been
            	// shown.
            	super.handleMessage(msg);
            }
        };
	}

	/**
	 * 设置编辑时界面可见
	 */	
	public void setEditVisible() {
		// Shows the editor and its two buttons and hides the name label, the edit button and the
		// purchased-books row; setEditUnVisible reverses exactly these six views.
		nameEditText.setVisibility(View.VISIBLE);
		editNameOk.setVisibility(View.VISIBLE);
		editNameCancle.setVisibility(View.VISIBLE);
        editTextView.setVisibility(View.GONE);
        nameTextView.setVisibility(View.GONE);
        setbuylist_layout.setVisibility(View.GONE);
	}

	/**
	 * 设置编辑时界面不可见
	 */
	public void setEditUnVisible() {
		nameEditText.setVisibility(View.GONE);
		editNameOk.setVisibility(View.GONE);
		editNameCancle.setVisibility(View.GONE);
        // Refreshes the label from name, so text typed but not yet accepted by the server is not
        // shown.
        nameTextView.setText(name);
        editTextView.setVisibility(View.VISIBLE);
        nameTextView.setVisibility(View.VISIBLE);
        setbuylist_layout.setVisibility(View.VISIBLE);
	}

	/**
	 * 设置软键 返回的实例。
	 */
	@Override
	public boolean onKeyUp(int keyCode, final KeyEvent event) {
		// Back is always consumed: it first closes an open editor, otherwise it starts
		// BookShelfActivity instead of letting this activity finish.
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (nameEditText.isShown()) {
				isEditVisible = false;
				setEditUnVisible();
			} else {
				Intent bookshelf = new Intent();
				bookshelf.setClass(SetupActivity.this, BookShelfActivity.class);
				startActivity(bookshelf);
			}
		} else {
			// Keys other than back get the default handling and its result.
			result = super.onKeyUp(keyCode, event);
		}
		return result;

	}

	@Override
	protected void onDestroy() {
		// Cleared first so that a sync still running will, in syncOnStop, remove the observer and
		// fee slot this instance leaves behind.
		isActivityVisible = false;
		// With no sync running nothing else will clean up, so the observer, the fee slot under TAG
		// and the backup-download flag are cleared here.
		if(!startSync){
			ObSender.getInstance().deleteObserver(this);
			AireaderData.getInstance().clearFeeAndDown(TAG);
			BookDownload.Instance().setIs_GetBackBook(false);
		}
		super.onDestroy();
	}
	
	/**
	 * Paired with onResume so the analytics agent can track each visible session of this screen.
	 */
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}	
	
	/**
	 * Ends a sync run on every path: finished, nothing to sync or failed. curSync and totalSync
	 * are not reset here, and case MSG_SETUP_SYNC_BOOKSHELF reinitialises them only while
	 * totalSync is below zero.
	 */
	private void syncOnStop(){
		Log.i(TAG, "SYNC_BOOKSHELF syncOnStop: "+curSync+"/"+totalSync);
		startSync = false;
		loadingAnimation.cancel();
		BookDownload.Instance().setIs_GetBackBook(false);
		// If the activity was already destroyed, onDestroy skipped this cleanup because the sync
		// was running, so it is done here.
		if(!isActivityVisible){
			ObSender.getInstance().deleteObserver(this);
			AireaderData.getInstance().clearFeeAndDown(TAG);
		}
	}
	
	@Override
    public void onUpdate(Observable observable, Object data){
		Log.d(TAG, TAG + " onUpdate observable:" + observable + " data:" + data);
		
		if (data instanceof CommonMessage) {
			CommonMessage setUpMsg = (CommonMessage) data;
			// MSG_SETUP_SYNC_BOOKSHELF_DOWN_MARK arrives once the non-cover file for syncContentId
			// has finished downloading. If a sync is running, the book's bookmarks are then fetched
			// from offset 0.
			if ( setUpMsg.getAppid() == MessageCode.MSG_SETUP_SYNC_BOOKSHELF_DOWN_MARK )
			{
				// Ignored unless a sync is running, since myBookInfo may be stale otherwise.
				if(startSync){
					mystart = 0;

					if(myBookInfo.size()>0){
							new GetBackupBookmark(
									MessageCode.MSG_SETUP_SYNC_DOWN_BOOKMARK
									, ""+(myBookInfo.get(0).getBookId())
									, -1
									, mystart
									, myNum, this);	
					}
					
				}
			} else if(setUpMsg.getAppid() == MessageCode.MSG_SETUP_SYNC_BOOKSHELF_DOWN){
				// MSG_SETUP_SYNC_BOOKSHELF_DOWN means the head book is finished, either synced or
				// skipped. It is removed, the next book is started the same way as in case
				// MSG_SETUP_SYNC_BOOKSHELF_GETCOVER, and an empty queue ends
				// the sync.
				if(myBookInfo.size()>0){
					// Counts the head book as finished before removing it.
					curSync++;
					myBookInfo.remove(0);
					if(myBookInfo.size()>0){
						String icon_url = null;
						// Non-serial books with status 1 are downloaded at once with no position
						// and a null cover url; other books first fetch their latest bookmark,
						// handled in case MSG_SETUP_SYNC_BOOKSHELF_DOWN_MARK.
						if(!myBookInfo.get(0).isIs_serial() && myBookInfo.get(0).getStatus() == 1){
							startSyncDownBook = true;
							syncContentId = myBookInfo.get(0).getBookId();	
							FeeAndDownloadBook feeAndDown = new FeeAndDownloadBook(
									myContext,
									this,
									myBookInfo.get(0).title,
									myBookInfo.get(0).getBookId(),
									myBookInfo.get(0).getGuid(),
									myBookInfo.get(0).getPrice(),
									myBookInfo.get(0).getCharge_mode(),
									myBookInfo.get(0).getCp(),
									myBookInfo.get(0).getCooperation_model(),
									myBookInfo.get(0).getStatus(),
									myBookInfo.get(0).getState(),
									0L,
									0L,
									null,
									0,
									0L,
									myBookInfo.get(0).getAuthor(),
									icon_url,
									false,
									myBookInfo.get(0).getCharge_channel(),
									myBookInfo.get(0).isIs_serial());
							// Registering under TAG lets onUpdate and onEvent forward fee and
							// download messages to this object.
							AireaderData.getInstance().setFeeAndDown(TAG, feeAndDown);
						}else{
							mystart = 0;
							// Asks for one page of bookmarks for the new head book with third
							// argument 1; the reply picks the resume point.
							new GetBackupBookmark(
									MessageCode.MSG_SETUP_SYNC_BOOKSHELF_DOWN_MARK
									, ""+(myBookInfo.get(0).getBookId())
									, 1
									, mystart
									, myNum, this);
						}
					}else{
						// Queue empty, so every book has been handled and the run ends.
						syncOnStop();
						Toast.makeText(SetupActivity.this, "同步完成",
								Toast.LENGTH_LONG).show();							
					}
				}
			} else if (AireaderData.getInstance().getFeeAndDown(TAG) != null) {
				AireaderData.getInstance().getFeeAndDown(TAG).onUpdate(observable, data);
			}
		} else if (data instanceof FeeDownResult) {
			FeeDownResult myFeeDownResult = (FeeDownResult) data;
			// Results raised by other screens are ignored. Result 0 only resets the bookmark
			// offset, because the download-finished message drives the next step; any other result
			// skips the book via MSG_SETUP_SYNC_BOOKSHELF_DOWN.
			if (myFeeDownResult.getContext() == this) {
				// Frees the TAG slot for this content and item so the next book can register its
				// own flow.
				AireaderData.getInstance().clearFeeAndDown(TAG,
						myFeeDownResult.getContentId(),
						myFeeDownResult.getItemId());
		
				int result = myFeeDownResult.getResult();
				if (result == 0) {
					mystart = 0;
				} else {
					ObSender.getInstance().SendObj(new CommonMessage(MessageCode.MSG_SETUP_SYNC_BOOKSHELF_DOWN, 0, "asdfadsf"));
				}
			}
		} else if (data instanceof FileDownloaderResult) {		
			FileDownloaderResult downRst = (FileDownloaderResult) data;
			// Cover downloads are skipped; only the book file whose content id equals
			// syncContentId moves the sync on.
			if(!downRst.getFileDown().isCoverImg()){
				if(downRst.getFileDown().getContend_id().equals(""+syncContentId))
					ObSender.getInstance().SendObj(new CommonMessage(MessageCode.MSG_SETUP_SYNC_BOOKSHELF_DOWN_MARK, 0, "asdfadsf"));				
			}
		}else if(data instanceof File){
			// A File broadcast comes from userImageDownLoad after it renames the download to
			// user.jpg, so the avatar is reloaded from that file.
			Bitmap icon = getimage();
			if(icon != null)
			{
				Bitmap bmp = toRoundBitmap(icon);
		        picImageView.setImageBitmap(bmp);
			}
		}
	}
	
	@Override
	public void onEvent(int msgCode, boolean success, Object data,
			LanbenorError error) {
		// Codes strictly between the fee base and max belong to the fee-and-download flow; they
		// are forwarded and return early so they never reach the switch below.
		if (msgCode > MessageCode.MSG_BOOKSHO0P_FEE_BASE && msgCode < MessageCode.MSG_BOOKSHO0P_FEE_MAX) {
			if (AireaderData.getInstance().getFeeAndDown(TAG) != null) {
				AireaderData.getInstance().getFeeAndDown(TAG)
						.onEvent(msgCode, success, data, error);
			}else{
				Log.e(TAG, TAG + "onEvent MSG_BOOKSHO0P_FEE_ " + msgCode);
			}
			return;
		}
		BookInfo bookInfo = null;
		switch (msgCode) {
		case MessageCode.MSG_SETUP_SYNC_BOOKSHELF:
			if (success) {
				if (data instanceof Rank) {
					myRank= (Rank) data;
					int i = 0;
					StringBuilder sb = new StringBuilder();
					// Appends the page to the queue; i ends at the number of items received.
					for (i = 0; i < myRank.items.size(); i++) {
                        myBookInfo.add(myRank.items.get(i));
                        
                    }
					// Set only on the first page of a run, while totalSync is still negative.
					if(totalSync<0){
						curSync = 0;
						totalSync = (int)(myRank.total);
					}
					// The offset advances by the items actually received. With total 23 and pages
					// of 10, 10 and 3 it goes 10, 20, 23, and since 23 is not above 23 paging
					// stops.
					mystart = mystart + i;
					if (myRank.total > mystart) {
						myGetBackupBook = new GetBackupBook(MessageCode.MSG_SETUP_SYNC_BOOKSHELF, mystart,myNum, this);
					}else {
	                    // Joins every queued book's image package id with commas, for example
	                    // "11,12,13", so one GetImage call fetches all covers.
	                    for (int j = 0; j < myBookInfo.size(); j++) {
	                        if (j != 0) {
	                            sb.append(',');
	                        }
	                        sb.append(myBookInfo.get(j).getImage_pkg());
	                    }
	                    
	                    if(myBookInfo.size()>0){
	                    new GetImage(
	                    		MessageCode.MSG_SETUP_SYNC_BOOKSHELF_GETCOVER,
	                                sb.toString(),
	                                ITEM_W,ITEM_H,
	                                GetImage.book_icon,
	                                this);
	                    }else{
							syncOnStop();
	                    	Toast.makeText(this, "无同步图书", Toast.LENGTH_LONG).show();	
	                    }
					}
				}
			} else {
				// A failed page ends the sync and keeps whatever has been queued so far unused.
				syncOnStop();
				Toast.makeText(this, "请求失败", Toast.LENGTH_LONG).show();
			}
			break;
		case MessageCode.MSG_SETUP_SYNC_BOOKSHELF_GETCOVER:
			if (success) {
				if(data instanceof Map) {
					// Keys are image package ids and values hold the cover uri for each.
					Map <String , ImageResInd > imgUrlMap = (Map <String , ImageResInd >) data;
					Set<String> set = imgUrlMap.keySet();
	                for (Iterator<String> imgMap = set.iterator(); imgMap.hasNext(); ) {
	                    Object key = imgMap.next();
	                    ImageResInd imgRes = imgUrlMap.get(key);
	                    BookIconMap.put((String)key, imgRes.getUri());
	                    
	                }
				}
				
                // Nothing queued, so there is nothing to download.
                if (myBookInfo.size() == 0) {
					syncOnStop();
					Toast.makeText(getApplicationContext(), "无同步图书", Toast.LENGTH_LONG).show();		

                	return;
                }
				
				// Books already in the library are collected first and removed after the loop, so
				// indexes stay valid while scanning; each counts toward curSync.
				ArrayList<BookInfo> removeIndex = new ArrayList<BookInfo>();
				for(int i = 0;i<myBookInfo.size();i++){
					if(myDatabase.checkBookContent_id(""+myBookInfo.get(i).getBookId())>=0){
						Log.i(TAG, "SYNC_BOOKSHELF progress: "+curSync+"/"+totalSync);
						curSync++;
						removeIndex.add(myBookInfo.get(i));

					}
				}
				for(BookInfo b:removeIndex){
					myBookInfo.remove(b);
				}

				// Every backed-up book was already present, so the run ends here.
				if(myBookInfo.size() == 0){
					syncOnStop();
                	Toast.makeText(this, "无同步图书",
							Toast.LENGTH_LONG).show();
					return;
				}
				
				Toast.makeText(getApplicationContext(), "书架图书已同步", Toast.LENGTH_LONG).show();		
                // For each new book: save its info file, insert it into the library, then put it
                // at the front of the in-memory shelf list.
                for (int j = 0; j < myBookInfo.size(); j++) {
                	bookInfo = myBookInfo.get(j);
                    String cover_url = BookIconMap.get(""+bookInfo.getImage_pkg());
                    saveBookInfo(bookInfo,cover_url);
                    // Kind is 4 for a non-serial book with status 1, 1 for a serial book with
                    // status 1, and 2 for any other status.
                    int kind;
                    if(!bookInfo.isIs_serial()){
                    	if(bookInfo.getStatus() == 1){
                    		kind = 4;
                    	}else{
                    		kind = 2;
                    	}
                    }else{
                    	if(bookInfo.getStatus() == 1){	
                    		kind = 1;
                    	}else{
                    		kind = 2;
                    	}
                    }
                    // A guid of "aa" is stored as an empty string, both in the database and on the
                    // book object used later.
                    if(bookInfo.getGuid().equals("aa"))
                    	bookInfo.setGuid("");
                    myDatabase.insertYzlBookInfo(
                    		bookInfo.getTitle(),
                    		""+bookInfo.getBookId(),
                    		kind,
                    		0L,
                    		cover_url,
                    		0L,
                    		null,
                    		0L,
                    		bookInfo.getAuthor(),
                    		bookInfo.getGuid()
							);
					// Called after the row exists, with the book's content id as a string.
					BookDownload.Instance().ioImage(myContext,
							""+bookInfo.getBookId());
	                // Reads back the row id the insert produced, to link the shelf entry to the
	                // database.
	                long bookid = myDatabase.checkBookContent_id(""+bookInfo.getBookId());
	                MyBookObject myBookObject = new MyBookObject();
	                myBookObject.setContentId(""+bookInfo.getBookId());
	                myBookObject.setBookAuthor(bookInfo.getAuthor());
	                myBookObject.setBookName(bookInfo.getTitle());
	                myBookObject.setDownpersent(0);
	                myBookObject.setIsdown(true);
	                myBookObject.setBookId(bookid);
	                // Inserted at index 0, so synced books appear first on the shelf.
	                BookDownload.Instance().myBookList.add(0, myBookObject);
				}	     
			   // Tells the bookshelf screen to redraw with the new entries.
			   ObSender.getInstance().SendObj(new CommonMessage(MessageCode.MSG_BOOKSHELF_UPDATE_UI, 0,
	                    "asdfadsf"));
			   // Starts the head book with the same rule as the MSG_SETUP_SYNC_BOOKSHELF_DOWN
			   // case, except that here the cover url is taken from BookIconMap.
			   if(!myBookInfo.get(0).isIs_serial() && myBookInfo.get(0).getStatus() == 1){
					String icon_url = BookIconMap.get(""+myBookInfo.get(0).getImage_pkg());
					syncContentId = myBookInfo.get(0).getBookId();	
					startSyncDownBook = true;
					FeeAndDownloadBook feeAndDown = new FeeAndDownloadBook(
							myContext,
							this,
							myBookInfo.get(0).title,
							myBookInfo.get(0).getBookId(),
							myBookInfo.get(0).getGuid(),
							myBookInfo.get(0).getPrice(),
							myBookInfo.get(0).getCharge_mode(),
							myBookInfo.get(0).getCp(),
							myBookInfo.get(0).getCooperation_model(),
							myBookInfo.get(0).getStatus(),
							myBookInfo.get(0).getState(),
							0L,
							0L,
							null,
							0,
							0L,
							myBookInfo.get(0).getAuthor(),
							icon_url,
							false,
							myBookInfo.get(0).getCharge_channel(),
							myBookInfo.get(0).isIs_serial());
					AireaderData.getInstance().setFeeAndDown(TAG, feeAndDown);
			   }else{
				   // Other books ask for their bookmarks with arguments 0, 0 and 1; the reply is
				   // handled in case MSG_SETUP_SYNC_BOOKSHELF_DOWN_MARK.
				   new GetBackupBookmark(
							MessageCode.MSG_SETUP_SYNC_BOOKSHELF_DOWN_MARK
							, ""+(myBookInfo.get(0).getBookId())
							, 0
							, 0
							, 1, this);	
			   }
			} else {
				syncOnStop();
				Toast.makeText(this, "请求失败", Toast.LENGTH_LONG).show();
			}
			break;
			
		case MessageCode.MSG_SETUP_SYNC_BOOKSHELF_DOWN_MARK:
			if (success) {
				if (data instanceof BookmarkList) {
					long item_id;
					String guid,icon_url;
					String postion;
					String chaperIndexs;
					long chapterIdex;
					BookmarkItem item;
					BookmarkList myBookmarkList = (BookmarkList) data;
					// Cleared first so entries from a previous book never mix with this reply.
					myBookmarkItem.clear();
					for(int i = 0; i < myBookmarkList.getItems().size(); i++) {
						myBookmarkItem.add(myBookmarkList.getItems().get(i));
					}
					if (myBookmarkItem.size()>0) {
						// Only the first bookmark sets the resume point.
						item = myBookmarkItem.get(0);
						item_id = item.getItemId();
						guid = item.getGuid();
						postion = item.getPostion();
						// 位置格式为 "章节序号|..."
						chaperIndexs = postion.substring(0,
								postion.indexOf("|"));
						chapterIdex = Long
								.parseLong(chaperIndexs);
						icon_url = BookIconMap.get(""+myBookInfo.get(0).getImage_pkg());
						if(icon_url==null || icon_url.length()<=0)
						{

						}
						syncContentId = myBookInfo.get(0).getBookId();
						startSyncDownBook = true;
						// Downloads the head book starting at the bookmarked chapter, passing the
						// bookmark's item id and guid.
						FeeAndDownloadBook feeAndDown = new FeeAndDownloadBook(
								myContext,
								this,
								myBookInfo.get(0).title,
								myBookInfo.get(0).getBookId(),
								myBookInfo.get(0).getGuid(),
								myBookInfo.get(0).getPrice(),
								myBookInfo.get(0).getCharge_mode(),
								myBookInfo.get(0).getCp(),
								myBookInfo.get(0).getCooperation_model(),
								myBookInfo.get(0).getStatus(),
								myBookInfo.get(0).getState(),
								chapterIdex,
								item_id,
								guid,
								1,
								0L,
								myBookInfo.get(0).getAuthor(),
								icon_url,
								false,
								myBookInfo.get(0).getCharge_channel(),
								myBookInfo.get(0).isIs_serial());

						AireaderData.getInstance().setFeeAndDown(TAG, feeAndDown);
					}else{
						// With no bookmark, the first chapter is requested instead, and case
						// MSG_SETUP_SYNC_BOOKSHELF_GETCHAPTERLIST starts the download at chapter 1.
						new GetChapterList(
								MessageCode.MSG_SETUP_SYNC_BOOKSHELF_GETCHAPTERLIST, 
								""+myBookInfo.get(0).getBookId(), 
								0, 
								1, 
								this);
					}
				} 

			} else {
				// On failure, MSG_SETUP_SYNC_BOOKSHELF_DOWN is sent, which drops the head book and
				// moves on to the next one.
				ObSender.getInstance().SendObj(new CommonMessage(MessageCode.MSG_SETUP_SYNC_BOOKSHELF_DOWN, 0, "asdfadsf"));				
			}
			break;			
		case MessageCode.MSG_SETUP_SYNC_DOWN_BOOKMARK:
			if (success) {
				if (data instanceof BookmarkList) {
					BookmarkList myBookmarkList = (BookmarkList) data;
					
					// Writes this page of server bookmarks into local storage.
					JasonTOBookMark.JasonToDataBookMarks(myBookmarkList);
					// Paging steps by myNum, not by the count returned. When total is not above
					// mystart, MSG_SETUP_SYNC_BOOKSHELF_DOWN moves the sync on to the next book.
					mystart = mystart + myNum;
					if (myBookmarkList.getTotal() > mystart) {
						// Asks for the next page of the same head book, starting at the advanced
						// offset.
						new GetBackupBookmark(
								MessageCode.MSG_SETUP_SYNC_DOWN_BOOKMARK
								, ""+(myBookInfo.get(0).getBookId())
								, 1
								, mystart
								, myNum, this);

					} else{
						ObSender.getInstance().SendObj(new CommonMessage(MessageCode.MSG_SETUP_SYNC_BOOKSHELF_DOWN, 0, "asdfadsf"));				
					}
					
				}
				
			} else {
				ObSender.getInstance().SendObj(new CommonMessage(MessageCode.MSG_SETUP_SYNC_BOOKSHELF_DOWN, 0, "asdfadsf"));				
			}
			break;
		case MessageCode.MSG_SETUP_SYNC_BOOKSHELF_GETCHAPTERLIST:
			// Handled only by data type; the success flag is not checked in this case.
			if(data instanceof Chapters){
				long item_id;
				String guid,icon_url;
				Chapters chapters = (Chapters) data;
				List<Chapter> chapterItemList = chapters.getItems();
				if (chapterItemList.size() > 0) {
					// The first chapter's item id and guid become the start point, with chapter
					// index fixed at 1.
					Chapter item = chapterItemList.get(0);
					item_id = item.getItemId();
					guid = item.getGuid();
					icon_url = BookIconMap.get(""+myBookInfo.get(0).getImage_pkg());
					if(icon_url==null || icon_url.length()<=0)
					{

					}
					syncContentId = myBookInfo.get(0).getBookId();
					startSyncDownBook = true;
					FeeAndDownloadBook feeAndDown = new FeeAndDownloadBook(
							myContext,
							this,
							myBookInfo.get(0).title,
							myBookInfo.get(0).getBookId(),
							myBookInfo.get(0).getGuid(),
							myBookInfo.get(0).getPrice(),
							myBookInfo.get(0).getCharge_mode(),
							myBookInfo.get(0).getCp(),
							myBookInfo.get(0).getCooperation_model(),
							myBookInfo.get(0).getStatus(),
							myBookInfo.get(0).getState(),
							1L,
							item_id,
							guid,
							1,
							0L,
							myBookInfo.get(0).getAuthor(),
							icon_url,
							false,
							myBookInfo.get(0).getCharge_channel(),
							myBookInfo.get(0).isIs_serial());
					AireaderData.getInstance().setFeeAndDown(TAG, feeAndDown);
				} else {
					// An empty chapter list is only logged, and no MSG_SETUP_SYNC_BOOKSHELF_DOWN
					// is sent from here.
					Log.e(TAG, "MSG_SETUP_SYNC_BOOKSHELF_GETCHAPTERLIST chapterItemList.size() == 0");
				}
			}else {
				Log.e(TAG, "onEvent instance error msgCode="
						+ msgCode);
			}
			break;
		case MessageCode.MSG_SETUP_MODIFYUSER:
			if (success) {
				// The accepted name is read back from the editor when the reply arrives, not from
				// the request, and is saved to prefs for the next onCreate.
				name = nameEditText.getText().toString();
				nameTextView.setText(name);
				AireaderPrefs.getInstance().setString("user_nickname", name);
				
			}else
			{
				// On failure the label goes back to the previous name.
				nameTextView.setText(name);
				Toast.makeText(SetupActivity.this, "上传昵称失败", Toast.LENGTH_LONG).show();
			}
			break;
		case MessageCode.MSG_SETUP_UPLOAD_USER_IMAGE:
			if(success)
			{
				if(data instanceof ImagePkg)
				{
					ImagePkg object = (ImagePkg)data;
					if(object.imagePkg!=null)
					{
						// Stores the server's package id for the new avatar, parsed as a long.
						AireaderData.getInstance().set_user_imgpkg(Long.valueOf(object.imagePkg));
					}
				}
			}else
			{
				Toast.makeText(SetupActivity.this, "上传头像失败", Toast.LENGTH_LONG).show();
			}
			// Reset on both outcomes so the avatar can be tapped again.
			userImageLoading = 0;
			break;
		case MessageCode.MSG_SETUP_USER_GETIMG:
			if(success)
			{
				if(data instanceof Map){
					Map <String , ImageResInd > imgUrlMap = (Map <String , ImageResInd >) data;
					Set<String> set = imgUrlMap.keySet();
	                for (Iterator<String> imgMap = set.iterator(); imgMap.hasNext(); ) {
	                    Object key = imgMap.next();
	                    ImageResInd imgRes = imgUrlMap.get(key);
	                    userIconMap.put((String)key, imgRes.getUri());
	                }
				}
				// Picks the uri for the stored avatar package id; if the reply had none,
				// userImageDownLoad receives null and does nothing.
				long imgpkg=AireaderPrefs.getInstance().getLong("user_img_pkg");
				userImageDownLoad(userIconMap.get(String.valueOf(imgpkg)));
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Writes a BookItemInfo object to BookFilePath + book id + "/bookinfo"; fields the sync does
	 * not know are filled with 0 or null, and FileUtils.saveObject's result is returned.
	 */
	private boolean saveBookInfo(BookInfo bookInfo,String cover_url)
	{
		String dstPath = BookShelfActivity.BookFilePath+bookInfo.bookId+"/bookinfo";
		return FileUtils.saveObject(dstPath, 
				new BookItemInfo(
						bookInfo.bookId,
						bookInfo.getCharge_mode(),
						bookInfo.getCp(),
						bookInfo.getCooperation_model(),
						bookInfo.getGuid(),
						bookInfo.getStatus(),
						bookInfo.getState(),
						0L,
						0L,
						bookInfo.getTitle(),
						null,
						bookInfo.getPrice(),
						0,
						bookInfo.getAuthor(),
						null,
						cover_url,
						bookInfo.getCharge_channel(),
						bookInfo.isIs_serial()));	
	}
	
	public ProgressDialog showProgress(Context context, CharSequence title, CharSequence message,
            boolean indeterminate, boolean cancelable) {
		// Builds and shows the dialog in one call; the cancel listener does nothing, so a
		// cancelable dialog just closes.
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setIndeterminate(indeterminate);
		dialog.setCancelable(cancelable);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
			}
		});
		dialog.show();
		return dialog;
    }
	
	/**
	 * Turns a picker result into a downscaled bitmap. It returns null when there is no data or
	 * Uri, when the scheme is neither file nor content, or when decoding throws.
	 */
	public Bitmap saveResultPic(Intent data)
	{
		Bitmap bitmap=null;
		if (data != null && data.getData() != null) {
			Uri uri = data.getData();
			Log.d(TAG, "onActivityResult:uri=" + uri);
			String scheme = uri.getScheme();
			Log.d(TAG, "onActivityResult:scheme=" + scheme);
			// A file Uri gives a path that is decoded directly with sampling.
			if (scheme.equalsIgnoreCase("file")) {
				String picPath = uri.getPath();
				Log.d(TAG, "onActivityResult:picPath=" + picPath);
				File f = new File(picPath);
				
				try {

					bitmap = convertBitmap(f);
				} catch (Exception e) {
					Log.d(TAG, "saveResultPic:error");
				}

			} else if (scheme.equalsIgnoreCase("content")) {
				// A content Uri need not name a file (a documents provider's does not), so its bytes
				// are read through the resolver into a cache file, which is decoded like a picked file.
				File f = new File(getCacheDir(), "picked");
				try {
					FileUtils.writeBuf2File(f.getPath(), FileUtils.readStream(getContentResolver().openInputStream(uri)));
					bitmap = convertBitmap(f);

				} catch (Exception e) {
					Log.d(TAG, "saveResultPic:error");
				}

			} else {
				Log.d(TAG, "onActivityResult:scheme error");
			}
		}
		return bitmap;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			// A pick closes any open nickname editor first.
			if (isEditVisible) {
				isEditVisible = false;
				setEditUnVisible();
			}
			Bitmap bitmap=null;
			String fileName = ICON_FILE_NAME;
			Log.d(TAG, "onActivityResult:requestCode=" + requestCode);
			if (requestCode == 1) {
				bitmap=saveResultPic(data);
				if(bitmap==null)
				{
					return;
				}
			} else {
				if(data==null)
				{
					return;
				}
				
				// The camera returns a small bitmap in the "data" extra; without extras the Uri
				// path is used, as for the album.
				Bundle bundle = data.getExtras();
				if (bundle != null) {
					bitmap = (Bitmap) bundle.get("data"); 
				} else {
					data.getData(); 
					bitmap=saveResultPic(data);	
				}
				if(bitmap==null)
				{
					return;
				}
			}
			
			Log.d(TAG, "onActivityResult:fileName="+fileName);
			
			FileOutputStream out=null;
			// Creates the avatar directory, if needed, before the file is written.
			new File(ICON_PATH_NAME).mkdirs();
			try {
				out = new FileOutputStream(fileName);
				// The image is written as JPEG at quality 100, replacing any earlier user.jpg.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} finally {
				if (out != null) {
					try {
						out.flush();
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
             
			// The source bitmap is freed once saved; the avatar is then reloaded from the file
			// just written.
			bitmap.recycle();
			//进行图片的截取
			Bitmap icon = getimage();
			if(icon != null)
			{
				Bitmap bmp = toRoundBitmap(icon);
		        picImageView.setImageBitmap(bmp);
			}
			//上传图片
			File imageFile = new File(fileName);
			// The whole file is read into one array sized from its length for the upload; loading
			// state 2 blocks a new pick until case MSG_SETUP_UPLOAD_USER_IMAGE resets it.
			byte[] imageData = new byte[(int)imageFile.length()];
			try {
				FileInputStream inStream = new FileInputStream(imageFile);
				inStream.read(imageData);
				inStream.close();	
				// Upload reply arrives in case MSG_SETUP_UPLOAD_USER_IMAGE.
				myUploadImage = new UploadImage(MessageCode.MSG_SETUP_UPLOAD_USER_IMAGE,"image/jpeg",imageData,this);
				userImageLoading = 2;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Decodes in two passes: the first reads only the image size, and the second decodes pixels at
	 * the chosen sample size.
	 */
	private Bitmap convertBitmap(File file) throws IOException {
		Bitmap bitmap = null;
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		FileInputStream in = new FileInputStream(file.getAbsolutePath());
		BitmapFactory.decodeStream(in, null, opts);
		in.close();
		// sampleSize becomes the power-of-two sample size. Halving stops once either side would drop
		// below 150; e.g. 1000x800 goes to 500x400 and then 250x200, so sampleSize is 4 and the
		// decoded bitmap is about 250x200.
		int sampleSize = 1;
		int minSide = 150;
		int width_tmp = opts.outWidth, height_tmp = opts.outHeight;
		// 按2的倍数缩小，直到宽或高小于150的两倍
		while (true) {
			if (width_tmp / 2 < minSide || height_tmp / 2 < minSide)
				break;
			width_tmp /= 2;
			height_tmp /= 2;
			sampleSize *= 2;
		}
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inSampleSize = sampleSize;
		// A fresh stream is opened because the first pass consumed the first one.
		FileInputStream in2 = new FileInputStream(file.getAbsolutePath());
		bitmap = BitmapFactory.decodeStream(in2, null, o);
		in2.close();
		return bitmap;
	}
	
	/**
	 * 将Bitmap对象变成一个圆的Bitmap
	 * @param bitmap 目标Bitmap
	 * @return  圆形的目标Bitmap
	 * 
	 */
	public Bitmap toRoundBitmap(Bitmap bitmap) { 
        // Crops the centered square of the shorter side and masks it to a circle. For 300x200,
        // clip is 50, src is (50,0,250,200), dst is 200x200 and the radius is 100.
        int width = bitmap.getWidth(); 
        int height = bitmap.getHeight(); 
        float roundPx; 
        float left, top, right, bottom, dst_left, dst_top, dst_right, dst_bottom; 
        if (width <= height) { 
                // Integer division then widening, so an odd side of 201 gives radius 100.
                roundPx = width / 2; 
                top = 0; 
                bottom = width; 
                left = 0; 
                right = width; 
                height = width; 
                dst_left = 0; 
                dst_top = 0; 
                dst_right = width; 
                dst_bottom = width; 
        } else { 
                roundPx = height / 2; 
                float clip = (width - height) / 2; 
                left = clip; 
                right = width - clip; 
                top = 0; 
                bottom = height; 
                width = height; 
                dst_left = 0; 
                dst_top = 0; 
                dst_right = height; 
                dst_bottom = height; 
        } 
 
        Bitmap output = Bitmap.createBitmap(width, 
                        height, Bitmap.Config.ARGB_8888); 
        Canvas canvas = new Canvas(output); 

        final int color = 0xff424242; 
        final Paint paint = new Paint(); 
        final Rect src = new Rect((int) left, (int) top, (int) right, (int) bottom); 
        final Rect dst = new Rect((int) dst_left, (int) dst_top, (int) dst_right, (int) dst_bottom); 
        final RectF rectF = new RectF(dst); 
        
        paint.setAntiAlias(true);

        // Starts from a fully transparent canvas so everything outside the circle stays clear.
        canvas.drawARGB(0, 0, 0, 0); 
        paint.setColor(color); 
        // A rounded rect whose radius is half its side is a circle; its pixels form the mask.
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint); 
 
        // SRC_IN keeps the bitmap only where the circle was drawn, scaling src into dst.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN)); 
        canvas.drawBitmap(bitmap, src, dst, paint); 
        return output; 
	
	} 
	
	/**
	* 获取图片 
	*/
	public Bitmap getimage() {  
		// Returns null when user.jpg does not exist; BitmapFactory also returns null for a file it
		// cannot decode.
		String image_path = ICON_FILE_NAME;
		BitmapFactory.Options imageoption = new BitmapFactory.Options();
        File imgFile = new File(image_path);
        if(imgFile.exists()){
        return BitmapFactory.decodeFile(image_path, imageoption);
        }else{
        	return null;
        }
	} 
	
    public static boolean isChinese(char c) {   
        // Matches one character against the CJK Unified Ideographs range U+4E00 to U+9FA5.
        return String.valueOf(c).matches("[\u4e00-\u9fa5]");   
    }   
	
    public static boolean isEnglish(char c) {   
    	 // Only the ASCII letters A to Z and a to z count.
    	 return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z');
    }
    
    public static boolean hasSpecialCharacter(String account) {   
    	// Returns true at the first character that is none of CJK ideograph, ASCII letter or
    	// Character.isDigit digit; "abc_1" stops at '_', and an empty string gives false.
    	boolean hasSpe = false;
    	for(int i=0;i<account.length();i++)
    	{
    		if (!isChinese(account.charAt(i)) && !isEnglish(account.charAt(i)) && !Character.isDigit(account.charAt(i))){
    			hasSpe = true;
    			break;
    		}
    	}
    	return hasSpe;
    }   

	@Override
	public void onClick(View v) {		
		Intent bookshelf = null;
		Intent purchasedIntent = null;	
		switch (v.getId()) {
		case R.id.mybook:
			bookshelf = new Intent();
			bookshelf.setClass(this, BookShelfActivity.class);
			startActivity(bookshelf);			
			break;
		// While the editor is open a tap only closes it; otherwise the source picker opens only
		// when no avatar download or upload is in progress.
		case R.id.setimageview1:
			if(isEditVisible){
				isEditVisible = false;
				setEditUnVisible();
			}else if(userImageLoading == 0){
			  	Log.i("debugtest","setimageview1");
				showSelectPopUpWindow(myContext);
							} else if(userImageLoading == 1)
	        {
	        	Toast.makeText(SetupActivity.this, "头像正在下载中，请稍候再试", Toast.LENGTH_LONG).show();	        	
	        }else if(userImageLoading == 2)
	        {
	        	Toast.makeText(SetupActivity.this, "头像正在上传中，请稍候再试", Toast.LENGTH_LONG).show();	        	
	        }
			break;
			
		case R.id.inputname_edittext:
			
			// Each tap makes the editor focusable and adds another MaxLengthWatcher limited to 6.
			nameEditText.setFocusableInTouchMode(true);
			nameEditText.addTextChangedListener(new MaxLengthWatcher(6, nameEditText));
			break;
		case R.id.setcancle_button:
			isEditVisible = false;
			setEditUnVisible();
			// Cancel also clears the typed text, so the next edit starts empty.
			nameEditText.setText("");
			break;
		case R.id.setok_button:
			String tempName = nameEditText.getText().toString();
			// The displayed nickname changes only when the server accepts it (case
			// MSG_SETUP_MODIFYUSER); until then nameTextView keeps the old name.
			if(tempName.length()>0){
				// Names with anything other than CJK ideographs, letters or digits are refused
				// with a toast and the editor stays open.
				if(hasSpecialCharacter(tempName))
				{
					Toast toast = Toast.makeText(SetupActivity.this, "昵称只支持中文、字母和数字，请重试", Toast.LENGTH_LONG);
            		toast.show();
				}else
				{
					isEditVisible = false;
					setEditUnVisible();
					// Sends the new name to the server; the result is handled in case
					// MSG_SETUP_MODIFYUSER.
					modifyUser = new ModifyUser(MessageCode.MSG_SETUP_MODIFYUSER,tempName,"玄幻",this);
					InputMethodManager imm = (InputMethodManager)  getSystemService(Context.INPUT_METHOD_SERVICE);
					// Closes the soft keyboard bound to the editor's window if an input method is
					// active.
					if(imm.isActive()){
					imm.hideSoftInputFromWindow(nameEditText.getWindowToken(), 0);
					}
				}
			}else
			{
				// Empty input keeps the editor open and restores the old label text.
				nameTextView.setText(name);
				Toast toast = Toast.makeText(SetupActivity.this, "昵称内容不能为空", Toast.LENGTH_LONG);
        		toast.show();
			}
			
			break;

		// Opens the nickname editor.
		case R.id.settextview3:
			isEditVisible = true;
			setEditVisible();
			break;
			
		case R.id.setbuylist_layout:
			case R.id.setbuylistbutton:
				purchasedIntent = new Intent();
				purchasedIntent.setClass(SetupActivity.this, PurchasedActivity.class);
				startActivity(purchasedIntent);
				break;	
				
		// A row tap flips the checkbox itself, saves key_animation and switches the reader
		// animation between curl and slide.
		case R.id.set_anmi_layout:
			if(isEditVisible){
				isEditVisible = false;
				setEditUnVisible();
			}else{
				if (!checkBox1.isChecked()) {
					checkBox1.setChecked(true);
					AireaderPrefs.getInstance().setBoolean("key_animation", true);
					ScrollingPreferences.Instance().AnimationOption
							.setValue(ZLView.Animation.curl);
				} else {
					checkBox1.setChecked(false);
					AireaderPrefs.getInstance().setBoolean("key_animation", false);
					ScrollingPreferences.Instance().AnimationOption
							.setValue(ZLView.Animation.slide);
				}
			}
			break;	
		case R.id.setcheckbox1:
			if(isEditVisible){
				isEditVisible = false;
				setEditUnVisible();
			}else{
				// The checkbox has already toggled before onClick runs, so its new state is read
				// and stored; the setChecked call repeats that state.
				if (checkBox1.isChecked()) {
					checkBox1.setChecked(true);
					AireaderPrefs.getInstance().setBoolean("key_animation", true);
					ScrollingPreferences.Instance().AnimationOption
					.setValue(ZLView.Animation.curl);
				} else {
					checkBox1.setChecked(false);
					AireaderPrefs.getInstance().setBoolean("key_animation", false);
					ScrollingPreferences.Instance().AnimationOption
					.setValue(ZLView.Animation.slide);
				}
			}
			break;			
			
		case R.id.set_net_layout:
			if(isEditVisible){
				isEditVisible = false;
				setEditUnVisible();
			}else{
				// Turning wifi-only on stops book downloads when getCurrNetMode() is not 1;
				// turning it off restarts them.
				if (!checkBox2.isChecked()) {
					checkBox2.setChecked(true);
					AireaderPrefs.getInstance().setBoolean("key_wifi", true);
					if(AireaderData.getInstance().getCurrNetMode()!=1)
					{
						BookDownload.Instance().stopDownloadBook();
					}
				} else {
					checkBox2.setChecked(false);
					AireaderPrefs.getInstance().setBoolean("key_wifi", false);
					BookDownload.Instance().startDownloadBook();
				}
			}
			break;		
			
		case R.id.setcheckbox2:
			if(isEditVisible){
				isEditVisible = false;
				setEditUnVisible();
			}else{
				// Same as the row case, but the box has already toggled, so its current state is
				// stored.
				if (checkBox2.isChecked()) {
					checkBox2.setChecked(true);
					AireaderPrefs.getInstance().setBoolean("key_wifi", true);
					if(AireaderData.getInstance().getCurrNetMode()!=1)
					{
						BookDownload.Instance().stopDownloadBook();
					}
				} else {
					checkBox2.setChecked(false);
					AireaderPrefs.getInstance().setBoolean("key_wifi", false);
					BookDownload.Instance().startDownloadBook();
				}
			}
			break;			
			
		// Feedback, update, recommend and about each serve both their row and their button, and
		// first close the editor if it is open.
		case R.id.set_feed_back_layout:
			case R.id.set_letter_button:
				if(isEditVisible){
					isEditVisible = false;
					setEditUnVisible();
				}else{
					Intent letterIntent = new Intent();
					letterIntent.setClass(this, FeedbackActivity.class);
					startActivity(letterIntent);	
				}
				break;
		case R.id.set_up_layout:
			case R.id.set_update_button:
				if(isEditVisible){
					isEditVisible = false;
					setEditUnVisible();
				}else{
					startCheckNewVersion();
				}
				break;	
				
		case R.id.set_recommend_layout:
			case R.id.set_recommend_button:
				if(isEditVisible){
					isEditVisible = false;
					setEditUnVisible();
				}else{
					Intent reCommendAppIntent = new Intent();
					reCommendAppIntent.setClass(this, RecommendAppActivity.class);
					startActivity(reCommendAppIntent);	
				}
				break;				
				
		case R.id.set_about_layout:
			case R.id.set_about_button:
				if(isEditVisible){
					isEditVisible = false;
					setEditUnVisible();
				}else{
					Intent aboutIntent = new Intent();
					aboutIntent.setClass(this, AboutActivity.class);
					startActivity(aboutIntent);
				}
				break;	
				
		case R.id.setexitbutton:
			// Exit and the bookshelf button act even while the editor is open.
			showExitPopUpWindow(myContext);
			break;					

		default:
			break;
		}
	}			
	    
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// A press shows the pressed look; any later action except MOVE, such as UP or CANCEL,
		// restores the normal look.
		if(event.getAction()==MotionEvent.ACTION_DOWN) {
			switch(v.getId()) {
			case R.id.setbuylist_layout:
				// A row press changes only its arrow and label colour, while a press on the button
				// also changes the row background.
				setbugimageview.setBackgroundResource(R.drawable.set_arrow_press);	
				buyBookListButton.setTextColor(Color.rgb(255, 255, 255));
				break;
			case R.id.setbuylistbutton:
				setbuylist_layout.setBackgroundResource(R.drawable.read_button_press);
				setbugimageview.setBackgroundResource(R.drawable.set_arrow_press);	
				buyBookListButton.setTextColor(Color.rgb(255, 255, 255));
				break;
				

			case R.id.set_feed_back_layout:
				case R.id.set_letter_button:
					Log.i("debugtest","set_feed_back_layout");
					letterButton.setBackgroundResource(R.drawable.set_arrow_press);
					
				break;
			case R.id.set_up_layout:
				case R.id.set_update_button:
					updateButton.setBackgroundResource(R.drawable.set_down);
					break;	
			case R.id.set_recommend_layout:
				case R.id.set_recommend_button:
					recommendButton.setBackgroundResource(R.drawable.set_arrow_press);
					break;		
			case R.id.set_about_layout:
				case R.id.set_about_button:
				aboutButton.setBackgroundResource(R.drawable.set_arrow_press);
				break;		
			default:
				break;
			}
		}else if(event.getAction()!=MotionEvent.ACTION_MOVE) {
			switch(v.getId()) {
			case R.id.setbuylist_layout:
				setbugimageview.setBackgroundResource(R.drawable.set_arrow_normal);	
				buyBookListButton.setTextColor(Color.rgb(124, 124, 124));
				break;
			case R.id.setbuylistbutton:
				setbuylist_layout.setBackgroundResource(R.drawable.read_button_normal);
				setbugimageview.setBackgroundResource(R.drawable.set_arrow_normal);	
				buyBookListButton.setTextColor(Color.rgb(124, 124, 124));
				break;

			case R.id.set_feed_back_layout:
				case R.id.set_letter_button:
					letterButton.setBackgroundResource(R.drawable.set_arrow_normal);
					break;
			case R.id.set_up_layout:
				case R.id.set_update_button:
					updateButton.setBackgroundResource(R.drawable.set_up);
					break;	
			case R.id.set_recommend_layout:
				case R.id.set_recommend_button:
					recommendButton.setBackgroundResource(R.drawable.set_arrow_normal);
					break;		
			case R.id.set_about_layout:
				case R.id.set_about_button:
					aboutButton.setBackgroundResource(R.drawable.set_arrow_normal);
					break;		
			default:
				break;
			}
		}
		// Returns false so the view still handles the event and delivers the click.
		return false;
	}
	
	/**
	 * 开始重新检查新版本
	 */
	private void startCheckNewVersion () {
		// Compares the server's version string with the installed versionName; any difference, not
		// only a higher version, offers the update.
		OnProtocolResponseListener NewVersionResponseListener = new OnProtocolResponseListener() {
            @Override
            public void onProtocolResponse(BaseProtocol obj, int result,
                    int errCode) {
                Version ver;
                Object curObj = obj.getResultData();
                if (curObj instanceof Version) {
                    ver = (Version) curObj;
                    PackageManager manager = getPackageManager();
                    PackageInfo info = null;
                    try{
                        info = manager.getPackageInfo(getPackageName(), 0);
                    }  catch (PackageManager.NameNotFoundException e)  {
                        e.printStackTrace();
                    }
                    Log.d("Version Response", ver.getVersion() + "---" + info.versionName );
                    // Cancels the pending timeout so the reply's message is the one that closes
                    // the dialog.
                    msgHandler.removeCallbacks(delayRun);
                    if ( !(ver.getVersion().equals(info.versionName)))
                    {
                        //显示是否升级
                        Message msg = msgHandler.obtainMessage();
                        msg.what = 1000;  
                        msgHandler.sendMessage(msg);                        
                    }
                    else
                    {
                        Message msg = msgHandler.obtainMessage();
                        msg.what = 1001;  
                        msgHandler.sendMessage(msg);                         
                    }
                    
                }
            }
        };
        // Fires only if no reply removed it within the 20 s delay set below.
        delayRun = new Runnable() {
            public void run() {
                //应用未回应
                Message message = msgHandler.obtainMessage();
                message.what = MSG_APP_AUTH_TIMEOUT;
                msgHandler.sendMessage(message);
            }
        };
        // No check is made while the download service is already running. Otherwise a 20 s timeout
        // posts MSG_APP_AUTH_TIMEOUT if no reply comes.
        if ( !isServiceRunning(this, NewVersionDownloadService.class.getName()) ) {
            newVersionProgress = showProgress(this, null, "正在检查新版本", false, false);
            msgHandler.postDelayed(delayRun, 20000);
            // Reply comes through the listener above, not through onEvent.
            new CheckNewVersion(MessageCode.MSG_SETUP_CHECKVERSION, NewVersionResponseListener);
        }
        else 
        {
            Toast toast = Toast.makeText(this, "新版本已经在下载", 2000);
            toast.show();
        }		
	}	
	
    /*
     * 用来判断服务是否运行.
     * @param mContext
     * @param className 判断的服务名字
     * @return true 在运行 false 不在运行
     */
    public static boolean isServiceRunning(Context mContext,String className) {
       // Looks through at most 30 running services for one whose class name equals className; an
       // empty list gives false.
       boolean IsRunning = false;
       Log.d(TAG, "className:" + className);
       ActivityManager activityManager = (ActivityManager)
                    mContext.getSystemService(Context.ACTIVITY_SERVICE);
       List<ActivityManager.RunningServiceInfo> serviceList
                = activityManager.getRunningServices(30);
       if (!(serviceList.size()>0)) {
           return false;
           }
       for (int i=0; i<serviceList.size(); i++) {
           Log.d(TAG, "isServiceRunning:" + serviceList.get(i).service.getClassName());
           if (serviceList.get(i).service.getClassName().equals(className)) {
                   IsRunning = true;
                   break;
               }
          }
       return IsRunning;
    }
    
    /**
     * 显示是否更新版本窗口
     */
    public void showUpdatePopUpWindow(Context mContext) {

        // 获取自定义布局文件ar_update_popup.xml的视图
        View popupView = ((LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.ar_update_popup, null);
        // The popup buttons close it; OK starts NewVersionDownloadService, after which
        // startCheckNewVersion refuses new checks while the service runs.
        Button updateOkButton = (Button) popupView
                .findViewById(R.id.updateButtonOk);
        Button updateCancelButton = (Button) popupView
                .findViewById(R.id.updateButtonCancel);
        updateOkButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                updatePopup.dismiss();
                //更新版本
                Intent newVersionIntent = new Intent();            	
                newVersionIntent.setClass(SetupActivity.this, NewVersionDownloadService.class);
                startService(newVersionIntent);
    			Toast toast = Toast.makeText(SetupActivity.this, "已经开始下载新版本", 2000);
    			toast.show();
            }
        });

        updateCancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	updatePopup.dismiss();
            }
        });

        // 定义PopuWindow的大小
        float scale = mContext.getResources().getDisplayMetrics().density;
        int popupWidth = (int) (257 * scale + 0.5f);
        int popupHeight = (int) (160 * scale + 0.5f);
        
        final DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int w = dm.widthPixels;
        int h = dm.heightPixels;
    
        // The popup covers the whole display and takes focus; the dp sizes computed above are not
        // passed to it.
        updatePopup = new PopupWindow(popupView,w, h, true);
        updatePopup.showAtLocation((View) this.findViewById(R.id.setup_main), Gravity.CENTER, 0, 0);
    }    
	
    /**
     * 显示退出窗口
     */
    public void showExitPopUpWindow(Context mContext) {

        // 获取自定义布局文件ar_exit_popup.xml的视图
        View popupView = ((LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.ar_exit_popup, null);
        Button exitOkButton = (Button) popupView
                .findViewById(R.id.exitButtonOk);
        Button exitCancelButton = (Button) popupView
                .findViewById(R.id.exitButtonCancel);
        exitOkButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	exitPopup.dismiss();
                // While books are downloading, OK sends the user to the home screen so downloads
                // continue; otherwise it reports the app stop and broadcasts the exit action
                // string.
                if (BookDownload.Instance().IsDownloading()) {
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addCategory(Intent.CATEGORY_HOME);
                    startActivity(intent);
                    Log.d(TAG, "Application exit, Home");
                } else {
                    CFunctionList.getInstance(getApplicationContext()).Appstop("aireader");
                    Intent mIntent = new Intent("com.lanbenor.sendBroadcast.exitApp");
                    sendBroadcast(mIntent);
                    Log.d(TAG, "Application exit");
                }
                
            }
        });

        exitCancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	exitPopup.dismiss();
            }
        });

        // 定义PopuWindow的大小
        float scale = mContext.getResources().getDisplayMetrics().density;
        int popupWidth = (int) (257 * scale + 0.5f);
        int popupHeight = (int) (160 * scale + 0.5f);
        
        final DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int w = dm.widthPixels;
        int h = dm.heightPixels;
    
        exitPopup = new PopupWindow(popupView,w, h, true);
        exitPopup.showAtLocation((View) this.findViewById(R.id.setup_main), Gravity.CENTER, 0, 0);
    } 
    
    /**
     * A null url does nothing. Otherwise the file is downloaded into ICON_PATH_NAME on a new
     * thread, and each outcome resets userImageLoading.
     */
    public void userImageDownLoad(String url){
    	if(url!=null)
    	{
    		//下载图片
    		File fileSaveDir = new File(ICON_PATH_NAME);
    		   
			fd=new DownLoader(url,fileSaveDir);

    		listener = new DownloadProgressListener() {
    		   @Override
    		   public void onDownloadStart(String downloadurl ,Object obj){
   	     	}
   		    
   	     	@Override
   	    	public void onDownloadSize(String downloadurl,int size,Object obj){
   	    	}

    	    @Override
    	    public void onDownloadFinish(String downloadurl,Object obj){ 
    			// The downloaded file is taken to be named after the last segment of the url, then
    			// renamed over user.jpg.
    			String fileName =downloadurl.substring(downloadurl.lastIndexOf('/') + 1);
    			File imgFile = new File(ICON_PATH_NAME+"/"+fileName);
    			File customImgFile = new File(ICON_FILE_NAME);
    			Log.d(TAG, "userImageDownLoad imgFile=" + imgFile);
    			Log.d(TAG, "userImageDownLoad customImgFile=" + customImgFile);
    			imgFile.renameTo(customImgFile);
    			// The File broadcast makes onUpdate redraw the avatar, and clearing the flag makes
    			// later onCreate calls load the local file instead.
    			ObSender.getInstance().SendObj(customImgFile);
    			AireaderData.getInstance().set_haveNewUserImg(false);
    			userImageLoading = 0;
    			}
    	    @Override
    	    public void onDownloadStop(final String downloadurl,final boolean isDelete, final Object obj) {
    	    	// A stopped or failed download frees the avatar for a new tap and shows a retry
    	    	// toast.
    	    	userImageLoading = 0;
    			Toast toast = Toast.makeText(SetupActivity.this, "头像下载失败！请再试一次", Toast.LENGTH_LONG);
				toast.show(); 
    	     }
    	    
    	    @Override
    	    public void onDownloadError(final Exception ex, final Object obj){
       		userImageLoading = 0;
            Toast toast = Toast.makeText(SetupActivity.this, "头像下载失败！请再试一次", Toast.LENGTH_LONG);
   			toast.show(); 
    	    	}
    		};
    		
    		// Runs the blocking download off the UI thread; any exception is only printed.
    		new Thread(){
    			 @Override 
    			 public void run(){
    				 try {
    	   	    	      fd.download(listener, null);
					 } catch (Exception e) {
						 e.printStackTrace();
					 }
    			 }
    		}.start();
    	}
    }
    
    /**
     * 显示选择图片来源
     */
    public void showSelectPopUpWindow(Context mContext) {

        // 获取自定义布局文件ar_setup_select.xml的视图
        View popupView = ((LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.ar_setup_select, null);
        Button setup_from_album = (Button) popupView
                .findViewById(R.id.setup_from_album);
        Button setup_from_camera = (Button) popupView
                .findViewById(R.id.setup_from_camera);
        Button setup_from_cancel = (Button) popupView
                .findViewById(R.id.setup_from_cancel);
        // The album option starts a picker for any image type with request code 1, which
        // onActivityResult decodes through saveResultPic.
        setup_from_album.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	setupSelect.dismiss();
            	Intent intent = new Intent();
                /* 开启Pictures画面Type设定为image */
                intent.setType("image/*");
                /* 使用Intent.ACTION_GET_CONTENT这个Action */
                intent.setAction(Intent.ACTION_GET_CONTENT);
                /* 取得相片后返回本画面 */
                startActivityForResult(intent, 1);          	
            }
        });
        // The camera option uses request code 2 and asks for the picture back as "data" in the
        // result extras.
        setup_from_camera.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	setupSelect.dismiss();
            	Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra("return-data", true);
                startActivityForResult(intent, 2);           	
            }
        });
        setup_from_cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	setupSelect.dismiss();
            }
        });

        // 定义PopuWindow的大小
        float scale = mContext.getResources().getDisplayMetrics().density;
        int popupWidth = (int) (257 * scale + 0.5f);
        int popupHeight = (int) (185 * scale + 0.5f);
        
        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int w = dm.widthPixels;

        // Full display width and 185 dp of height; at density 2.0 this gives (int)(370 + 0.5) =
        // 370 px.
        setupSelect = new PopupWindow(popupView, w, popupHeight, true);
        
        setupSelect.setAnimationStyle(R.style.SetupAnimation);
        setupSelect.update();  
        // Slides in from the bottom using the SetupAnimation style.
        setupSelect.showAtLocation((View) this.findViewById(R.id.setup_main), Gravity.BOTTOM, 0, 0);
        
    }
}
