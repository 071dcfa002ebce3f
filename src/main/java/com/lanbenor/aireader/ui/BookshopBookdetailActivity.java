/*
 * Shows one bookstore title: its cover, rating, author, length, price, buy and read buttons, the
 * first few chapters, a comment count and a row of related books. onCreate shows a loading spinner
 * and asks for the book detail. A good detail reply rebuilds the whole screen in setDetailView,
 * fills bookItemInfo and starts the Cmread content sync. The chapter list reply then asks for
 * related books, and that reply asks for their images. Buy, read and chapter taps wait for the
 * sync (CmreadSyncStatus), then register a FeeAndDownloadBook under TAG whose results return
 * through onUpdate and the fee-range onEvent codes.
 */
package com.lanbenor.aireader.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.framework.winsland.R;
import com.framework.winsland.common.BaseActivity;
import com.framework.winsland.common.ObSender;
import com.framework.winsland.common.bean.LanbenorError;
import com.framework.lanbenor.common.media.LoadingImage;
import com.framework.winsland.common.protocol.ProtRecycle;
import com.umeng.analytics.MobclickAgent;
import com.lanbenor.aireader.AireaderData;
import com.lanbenor.aireader.BookDownload;
import com.lanbenor.aireader.MessageCode;
import com.lanbenor.aireader.bitmapfun.util.DownLoadImgCache;
import com.lanbenor.aireader.cmreadprotocol.CmreadGetContentInfo;
import com.lanbenor.aireader.cmreadprotocol.bean.ContentInfo;
import com.lanbenor.aireader.cmreadprotocol.bean.GetContentInfoRsp;
import com.lanbenor.aireader.cmreadprotocol.bean.NormalMsg;
import com.lanbenor.aireader.protocol.GetBookDetail;
import com.lanbenor.aireader.protocol.GetChapterList;
import com.lanbenor.aireader.protocol.GetComment;
import com.lanbenor.aireader.protocol.GetGuessLike;
import com.lanbenor.aireader.protocol.GetImage;
import com.lanbenor.aireader.protocol.bean.BookInfo;
import com.lanbenor.aireader.protocol.bean.Chapter;
import com.lanbenor.aireader.protocol.bean.Chapters;
import com.lanbenor.aireader.protocol.bean.Comment;
import com.lanbenor.aireader.protocol.bean.GuessLikeItem;
import com.lanbenor.aireader.protocol.bean.ImageResInd;
import com.lanbenor.aireader.service.CmreadAuthThread;
import com.lanbenor.aireader.ui.adapter.DetailChapterListAdapter;
import com.lanbenor.aireader.ui.adapter.GuessListviewAdapter;
import com.lanbenor.aireader.ui.bean.BookItemInfo;
import com.lanbenor.aireader.ui.bean.CommonMessage;
import com.lanbenor.aireader.ui.bean.FeeDownResult;
import com.lanbenor.aireader.ui.bean.FeeDownStatus;
import com.lanbenor.aireader.ui.bean.GuessItemInfo;
import com.lanbenor.aireader.ui.widget.BuyPopWindow;
import com.lanbenor.android.fbreader.FBReader;
import com.lanbenor.fbreader.library.BooksDatabase;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Set;

public class BookshopBookdetailActivity extends BaseActivity {

	private final static String TAG = BookshopBookdetailActivity.class.getSimpleName();

	/**
	 * Shared by every instance and fetched once, when the class loads. It maps a book id string to
	 * a local row id and to per-book data such as kind and guid.
	 */
	public static final BooksDatabase myDatabase = AireaderData.getInstance().getMyDatabase();

	/**
	 * Posted by postUpdateTop; myHandler answers it by invalidating detail_top_view.
	 */
	static final int MSG_REFRESH = 1000;
	
	private View detail_top_view;
	
	private ListView detail_chapterlist;
	private DetailChapterListAdapter chapterListAdapter;
	/**
	 * Holds at most CHAPTER_ITEM_NUM preview chapters and is shared with chapterListAdapter. Index
	 * 0 is the chapter used by buy and read. It is created in setDetailView, so it is null until
	 * the first good detail reply.
	 */
	private List<Chapter> chapterItemList;

	/**
	 * Maps an image package id, as text, to the related-book item waiting for that image, so the
	 * image reply can set the item's URL. Two items with the same package keep only the later one
	 * here.
	 */
	private HashMap<String, GuessItemInfo> reqGuessMap;
	/**
	 * Backing list of guess_HorizonListAdapter; every change to it is followed by
	 * notifyDataSetChanged.
	 */
	private ArrayList<GuessItemInfo> guessItemList;
	private HorizontalListView guess_HorizonList;
	private GuessListviewAdapter guess_HorizonListAdapter;
	
	private ScrollView scrollViewLayout;
	/**
	 * Both loaders are built in setDetailView and destroyed when a related book is opened and in
	 * onDestroy.
	 */
	private LoadingImage loadGalleryBmp;
	private LoadingImage loadCoverBmp;

	private Context myContext;
	/**
	 * Stays null until setDetailView runs, so postUpdateTop does nothing before the first good
	 * detail reply.
	 */
	private Handler myHandler = null;
	private View.OnClickListener Back_OnClickListener = null;
	private View.OnClickListener Comment_OnClickListener = null;
	private View.OnClickListener Buy_OnClickListener = null;
	private View.OnClickListener Read_OnClickListener = null;
	private View.OnClickListener Expand_OnClickListener = null;
	
	private View.OnClickListener Chapter_OnClickListener = null;
	private AdapterView.OnItemClickListener Chapter_OnItemClickListener = null;
	private AdapterView.OnItemClickListener GuessLike_OnItemClickListener = null;
	private ImageButton backBtn;
	private TextView titleView;
	/**
	 * Book id as text, used for every request and database lookup; replaced when a related book is
	 * opened.
	 */
	private String bookId = null;
	private String bookName = null;
	private BookItemInfo bookItemInfo = null;
	/**
	 * Together with limit, the chapter list request asks for 4 entries starting at 0, which
	 * matches CHAPTER_ITEM_NUM.
	 */
	private int offset = 0;
	private int limit = 4;
	/**
	 * Shared by the expand button and the description text, so either one toggles the same 3- or
	 * 20-line state.
	 */
	private boolean isExpand = false;  	//图书简介
	private int CmreadSyncStatus = 0; 	//0: begin; 1: wait result; -1: failed; 2: success
	/**
	 * True only while a CmreadAuthThread run is pending. The handler path and the onUpdate path
	 * both clear it first, so only the first auth answer acts.
	 */
	private boolean waitAuth = false;
	/**
	 * The buy path sets 1 and the read and chapter paths set 2. The success popup needs 1, and
	 * every FeeDownResult sets it back to 0.
	 */
	private int waitFee = 0;			//购买结果更新: 0 none; 1 fee result; 2 down result
	/**
	 * When false, the next initDetail does the full widget setup and sets it true. Later calls
	 * only redraw price and buttons. setDetailView and the detail reply set it false to force a
	 * full setup.
	 */
	private boolean GotBookInfo = false;

    /**
     * Written to the database as the book's try-read flag when a fee or download succeeds.
     */
    private boolean isTryRead = false;
    /**
     * Lets the content-info reply call initDetail only once the widgets that initDetail writes to
     * exist.
     */
    private boolean hadSetDetailView = false;
    
    /**
     * Buy and chapter-list taps made before the sync finished. The content-info reply replays
     * them, or a failed reply drops them.
     */
    private boolean buyWait = false;
    private boolean chapterWait = false;
	private ProgressDialog waitingBar = null;
	
	/**
	 * Caps how many chapters from the chapter list reply go into the preview list.
	 */
	static final int CHAPTER_ITEM_NUM = 4;
	
	/**
	 * Pixel size used both for the image requests and for the two image loaders.
	 */
	static final int ITEM_W = AireaderData.getInstance().getImageFixWidth(GetImage.book_detailIcon);
	static final int ITEM_H = AireaderData.getInstance().getImageFixHeight(GetImage.book_detailIcon);
	
	private ImageView detail_cover;
	private RatingBar ratingBar1;
	private ImageView commentButton;
	private TextView commentCount;
    private TextView detail_author_txtview;
    private TextView detail_word_txtview;
    private TextView detail_price_txtview;
    private TextView price_unit_txtview;
    private Button detail_buy_btn;
    private Button detail_try_btn;
    private TextView detail_hadbuy_txtview;
    private TextView detail_name_txtview;
    private ImageView expandButton;
    private LinearLayout detail_introduce_layout;
    private TextViewMoreLines detail_introduce_txtview;
    private RelativeLayout detail_chapterlist_view;
    private Button detail_goto_chapterlist_btn;
	private LinearLayout bookdetailloading;// 微加载
	private ImageView initloadingImage;
	private TextView initloadingTxt;
	private RotateAnimation mAnimation;

	/**
	 * Sets up only the loading screen and sends the first detail request; the real widgets come
	 * from setDetailView. The intent holds either a serialized BookItemInfo or plain "bookId" and
	 * "bookName" strings. In the second case bookItemInfo stays null here and setDetailView
	 * creates an empty one.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, TAG + " onCreate begin");
		super.onCreate(savedInstanceState);
		// Must come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		myContext = this;		 
	    // Spinner for the loading view: one turn about its own center every 800 ms, repeating
	    // without end.
	    mAnimation = new RotateAnimation(0, 359, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		mAnimation.setInterpolator(new LinearInterpolator());// 匀速
		mAnimation.setRepeatCount(Animation.INFINITE);// 循环次数
		mAnimation.setDuration(800);
		mAnimation.setFillAfter(true);// 转到后面固定
		
		waitAuth = false;
		waitFee = 0;
		
	        Intent startBookDetailAty = getIntent();
		BookItemInfo tempBookInfo = (BookItemInfo) startBookDetailAty
				.getSerializableExtra("bookInfo");
		if (tempBookInfo != null) {
			// Builds the activity's own BookItemInfo from the extra's fields, because later
			// setters change price, status and charge mode on it.
			bookItemInfo = new BookItemInfo(tempBookInfo.getBookId(),tempBookInfo.getCharge_mode(), 
					     tempBookInfo.getCp(), tempBookInfo.getCooperation_model(),
							tempBookInfo.getGuid(), tempBookInfo.getStatus(), tempBookInfo.getState(), 
							tempBookInfo.getImage_pkg(), tempBookInfo.getItemId(), tempBookInfo.getName(), 
							tempBookInfo.getScore(), tempBookInfo.getPrice(),tempBookInfo.getLength(),tempBookInfo.getAuther(),
							tempBookInfo.getDescription(),tempBookInfo.getImgUrl(),tempBookInfo.getCharge_channel(),tempBookInfo.isIs_serial());
			bookId = "" + bookItemInfo.getBookId();
			bookName = bookItemInfo.getName();
			// Starts the sync before the detail arrives. Models 0 and 1 send a content-info
			// request now, and any other model is marked synced at once.
			beginCmreadSync(false);
		} else {
			bookId = startBookDetailAty.getStringExtra("bookId");
			bookName = startBookDetailAty.getStringExtra("bookName");
		}
		

	      // Temporary layout; setDetailView calls setContentView again when the detail arrives.
	      setContentView(R.layout.ar_bookshop_bookdetail);
		LayoutInflater flater = LayoutInflater.from(this);
		detail_top_view = flater.inflate(R.layout.ar_bookshop_bookdetail_top, null);
		scrollViewLayout = (ScrollView) findViewById(R.id.bookscrollviewlayout);
		// Kept hidden until a good detail reply switches the loading view off.
		scrollViewLayout.setVisibility(View.INVISIBLE);
		
		bookdetailloading = (LinearLayout) findViewById(R.id.bookdetailloading);
		initloadingImage = (ImageView) bookdetailloading.findViewById(R.id.loading_image);
		initloadingImage.startAnimation(mAnimation);
		initloadingTxt = (TextView) bookdetailloading.findViewById(R.id.loading_txt);
		titleView = (TextView) findViewById(R.id.sethead_textview);
		titleView.setText(bookName);

		if (Back_OnClickListener == null)
			Back_OnClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			};
		backBtn = (ImageButton) findViewById(R.id.sethead_return_button);
		backBtn.setOnClickListener(Back_OnClickListener);
		
		// Registers for observer updates such as fee results, download status and auth messages;
		// onDestroy removes it.
		ObSender.getInstance().addObserver(this);
		// The reply comes back in onEvent under the same code. TAG is the key that
		// ProtRecycle.remove(TAG) later uses to drop this screen's pending requests.
		new GetBookDetail(MessageCode.MSG_BOOKSHO0P_DETAIL_GETBOOKDETAIL, bookId, this)
				.AddRecycle(TAG);
	}

	/**
	 * Chooses how Buy acts. Price 0 with charge mode 2, or price 0 with mode 0 on a serial book,
	 * gets the first chapter. Mode 1, or price 0 with mode 0 on a book that is not serial, gets
	 * the whole book. Anything else, e.g. price 50 with mode 0, opens the chapter list screen.
	 */
	private void buyOnClick (){
    		if(bookItemInfo.getPrice() == 0 && (bookItemInfo.getCharge_mode() == 2 ||
    				( bookItemInfo.getCharge_mode() == 0 && bookItemInfo.isIs_serial()))){
	    		// With no preview chapters loaded, the tap only logs and nothing is started.
	    		if(chapterItemList != null && chapterItemList.size() > 0) {
					Chapter tempChapter = (Chapter)chapterItemList.get(0);
					if(tempChapter != null) {
						long itemId = tempChapter.getItemId();
						String guid = tempChapter.getGuid();
						int chapterStatus = tempChapter.getStatus();
						long type = tempChapter.getPrice();
						String bookImageUrl;
						if(bookItemInfo.getImgUrl() != null && bookItemInfo.getImgUrl().length() != 0) {
							bookImageUrl = bookItemInfo.getImgUrl();
						} else {
							bookImageUrl = null;
						}
						// Chapter index 1 and the first chapter's item id, guid, status and price
						// pick the chapter. An empty image URL is passed as null.
						FeeAndDownloadBook buyAndDown = new FeeAndDownloadBook(myContext,this, bookItemInfo.getName(),
		    							bookItemInfo.getBookId(), bookItemInfo.getGuid(), bookItemInfo.getPrice(), bookItemInfo.getCharge_mode(), 
		    							bookItemInfo.getCp(), bookItemInfo.getCooperation_model(),
		    							 bookItemInfo.getStatus(), bookItemInfo.getState(),
		    							1L, itemId, guid, 
		    							chapterStatus, type, bookItemInfo.getAuther(), bookImageUrl,false,
							    				bookItemInfo.getCharge_channel(),bookItemInfo.isIs_serial());
						// Hands the current preview chapters to BookShelfActivity under this book
						// id before the task is registered.
						BookShelfActivity.updateChapterLst(bookItemInfo.getBookId(),0, chapterItemList, 0);
						// Registered under TAG, so onEvent fee codes and onUpdate data are
						// forwarded to this task until clearFeeAndDown removes it.
						AireaderData.getInstance().setFeeAndDown(TAG, buyAndDown);
			            isTryRead = false;
						waitFee = 1;
					} else {
						Log.e(TAG, "目录信息未下载");
					}
				} else {
					Log.e(TAG, "目录信息未下载");
				}
    		} else if(bookItemInfo.getCharge_mode() == 1 || 
			(bookItemInfo.getPrice() == 0 && bookItemInfo.getCharge_mode() == 0)) {
    			String bookImageUrl;
				if(bookItemInfo.getImgUrl() != null && bookItemInfo.getImgUrl().length() != 0) {
					bookImageUrl = bookItemInfo.getImgUrl();
				} else {
					bookImageUrl = null;
				}
				// Whole-book request: chapter index, item id, chapter status and type are 0, and
				// the chapter guid is null.
				FeeAndDownloadBook buyAndDown = new FeeAndDownloadBook(myContext,this, bookItemInfo.getName(),
    							bookItemInfo.getBookId(), bookItemInfo.getGuid(), bookItemInfo.getPrice(), bookItemInfo.getCharge_mode(), 
    							bookItemInfo.getCp(), bookItemInfo.getCooperation_model(),
    							 bookItemInfo.getStatus(), bookItemInfo.getState(), 
    							 0, 0, null, 
    							 0, 0, bookItemInfo.getAuther(), bookItemInfo.getImgUrl(),false,
    							bookItemInfo.getCharge_channel(),bookItemInfo.isIs_serial());
	            AireaderData.getInstance().setFeeAndDown(TAG, buyAndDown);
	            waitFee = 1;
	            isTryRead = false;
			} else {
				// Paid chapters are bought on the chapter list screen, which gets the whole
				// bookItemInfo.
				Intent buyChapterAty = new Intent(BookshopBookdetailActivity.this,BookshopChapterlistActivity.class);
				Bundle buyInfo = new Bundle();
				buyInfo.putSerializable("bookInfo", bookItemInfo);
				buyChapterAty.putExtras(buyInfo);
				startActivity(buyChapterAty);
			} 
    }

	/**
	 * Rebuilds the full detail screen: layout, handler, every click listener, both image loaders
	 * and both adapters. It then asks for the preview chapters and the comment count. It runs on
	 * each good detail reply, including after a related book is opened, so every field it assigns
	 * is replaced. It sets GotBookInfo false so the next initDetail does a full setup.
	 */
	private void setDetailView() {
		GotBookInfo = false;
		setContentView(R.layout.ar_bookshop_bookdetail);
		LayoutInflater flater = LayoutInflater.from(this);
		detail_top_view = flater.inflate(R.layout.ar_bookshop_bookdetail_top, null);
		scrollViewLayout = (ScrollView) findViewById(R.id.bookscrollviewlayout);
		scrollViewLayout.setVisibility(View.INVISIBLE);
		
		bookdetailloading = (LinearLayout) findViewById(R.id.bookdetailloading);
		initloadingImage = (ImageView) bookdetailloading.findViewById(R.id.loading_image);
		initloadingImage.startAnimation(mAnimation);
		initloadingTxt = (TextView) bookdetailloading.findViewById(R.id.loading_txt);

		// A new list each time, and the chapter adapter below is bound to this instance.
		chapterItemList = new ArrayList<Chapter>();
		titleView = (TextView) findViewById(R.id.sethead_textview);
		// Gets the CmreadAuthThread result (arg1 of 0 means success) and the MSG_REFRESH redraw
		// requests.
		myHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {

				switch (msg.what) {
				case MessageCode.APP_ID_CMREADAUTH:
					if(waitAuth) {
						waitAuth = false;
						Log.d(TAG, " Receive CommonMessage");
						if (msg.arg1 == 0) {
							// Resends the content-info request only if the sync is still waiting.
							// forceSync is needed because status 1 would otherwise block it.
							if(CmreadSyncStatus == 1) {
								beginCmreadSync(true);
							}
						} else {
							Log.e(TAG, new StringBuilder(TAG).append(" Auth fail!").toString());
						}
					}
					break;

				case MSG_REFRESH:
					detail_top_view.invalidate();
					break;

				default:
					break;
				}
				super.handleMessage(msg);
			}
		};
		Back_OnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		};
		// Request code 100 is matched in onActivityResult to show the new comment count.
		Comment_OnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(myContext, "Book_comment", bookItemInfo.getName());
				Intent startGetCommAct = new Intent(BookshopBookdetailActivity.this,
						GetBookCommentActivity.class);
				startGetCommAct.putExtra("bookId", String.valueOf(bookItemInfo.getBookId()));
				startGetCommAct.putExtra("comment_rating", bookItemInfo.getScore());
				startActivityForResult(startGetCommAct, 100);

			}
		};
		// Runs buyOnClick at once only after the sync has succeeded. Otherwise the tap is recorded
		// and replayed by the content-info reply. While a request is already pending (status 1),
		// beginCmreadSync sends nothing and the pending reply replays it.
		Buy_OnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if(CmreadSyncStatus == 2) {
					buyOnClick();
				} else {
					buyWait = true;
					//同步 完成，才执行买点击，否则，就等同步完成再执行
					if(bookItemInfo.getCooperation_model() != 2) {
						showWaitingBar("正在查询最新价格，请稍候...");
					}
					beginCmreadSync(false);
				}
			}
		};
		// A book already in the database is opened, or a toast is shown if its row id is still 0.
		// A serial book with no preview chapters only logs. Otherwise a download task is
		// registered. Item id 0 asks for the whole book when status is 1 and the book is mode 1 or
		// not serial; in every other case the first chapter's fields are used.
		Read_OnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				long itemId = 0;
				String guid = null;
				int chapterStatus = 0;
				long type = 0;
				String bookImageUrl;
				if(bookItemInfo.getImgUrl() != null && bookItemInfo.getImgUrl().length() != 0) {
					bookImageUrl = bookItemInfo.getImgUrl();
				} else {
					bookImageUrl = null;
				}

				// A negative value means the book is not in the database, 0 that its row is still
				// being filled, and a positive value is its row id.
				long db_bookId = myDatabase.checkBookContent_id(bookId);
				if(db_bookId >= 0) {
					if (db_bookId > 0) {
						openBook(db_bookId);
					} else {
						Toast.makeText(BookshopBookdetailActivity.this, "亲，图书正在下载哦，稍等一下，马上就可以看啦~", Toast.LENGTH_SHORT).show();
					}
				} else if(bookItemInfo.isIs_serial() && (chapterItemList == null || chapterItemList.size() == 0)) {
					Log.e(TAG, "目录信息未下载");
				} else {
					if(bookItemInfo.getStatus() == 1 && (bookItemInfo.getCharge_mode() == 1 || !bookItemInfo.isIs_serial())) {
						itemId = 0;
					} else {
						if(chapterItemList != null && chapterItemList.size() > 0) {
							Chapter tempChapter = (Chapter)chapterItemList.get(0);
							if(tempChapter != null) {
								itemId = tempChapter.getItemId();
								guid = tempChapter.getGuid();
								chapterStatus = tempChapter.getStatus();
								type = tempChapter.getPrice();
							}
						} 
					}
					FeeAndDownloadBook buyAndDown = new FeeAndDownloadBook(myContext,
							BookshopBookdetailActivity.this, bookItemInfo.getName(),
							bookItemInfo.getBookId(), bookItemInfo.getGuid(),
							bookItemInfo.getPrice(), bookItemInfo.getCharge_mode(),
							bookItemInfo.getCp(), bookItemInfo.getCooperation_model(),
							bookItemInfo.getStatus(), bookItemInfo.getState(), 1L, itemId,
							guid, chapterStatus, type, bookItemInfo.getAuther(),
							bookItemInfo.getImgUrl(),false,bookItemInfo.getCharge_channel(),bookItemInfo.isIs_serial());
					BookShelfActivity
							.updateChapterLst(bookItemInfo.getBookId(),0, chapterItemList, 0);
					AireaderData.getInstance().setFeeAndDown(TAG, buyAndDown);
					 // isTryRead becomes true only when the button text equals this literal
					 // exactly.
					 if (detail_try_btn.getText().equals("免费试读")) {
				            isTryRead = true;
				        } else {
				            isTryRead = false;
				        }
					// Marks a read or download request, so a success raises no purchase popup.
					waitFee = 2;
				}

			}
		};

		// Same toggle as the description text's own listener set in initDetail; both use isExpand.
		Expand_OnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			      isExpand = !isExpand;
			        if (isExpand) {
			            expandButton.setImageDrawable(getResources().getDrawable(
			                    R.drawable.book_detail_fold));
			            detail_introduce_txtview.setMaxLines(20);
			        } else {
			            expandButton.setImageDrawable(getResources().getDrawable(
			                    R.drawable.book_detail_expand));
			            detail_introduce_txtview.setMaxLines(3);
			        }			
			}
		};

		// Same wait-for-sync pattern as Buy, replayed by the content-info reply through
		// chapterWait.
		Chapter_OnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if(CmreadSyncStatus == 2) {
					startChapterListActivity();
				} else {
					chapterWait = true;
					if(bookItemInfo.getCooperation_model() != 2) {
						showWaitingBar("正在查询最新价格，请稍候...");
					}
					beginCmreadSync(false);
				}
			}
		};

		// The tapped row's position is both the index into chapterItemList and, plus 1, the
		// chapter number. For example, the third row is chapter 3. The flag before the charge
		// channel is true here and false in the other callers.
		Chapter_OnItemClickListener = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

				long itemId = 0;
				String guid = null;
				int chapterStatus = 0;
				long type = 0;
				Chapter tempChapter = (Chapter) chapterItemList.get(arg2);
				if (tempChapter != null) {
					itemId = tempChapter.getItemId();
					guid = tempChapter.getGuid();
					chapterStatus = tempChapter.getStatus();
					type = tempChapter.getPrice();
				}
				Log.d(TAG, "onItemClick bookItemInfo: " + bookItemInfo.getBookId() + " arg2= " + arg2
						+ " arg3= " + arg3);
				
				String bookImageUrl;
				if(bookItemInfo.getImgUrl() != null && bookItemInfo.getImgUrl().length() != 0) {
					bookImageUrl = bookItemInfo.getImgUrl();
				} else {
					bookImageUrl = null;
				}

				FeeAndDownloadBook buyAndDown = new FeeAndDownloadBook(myContext,
						BookshopBookdetailActivity.this, bookItemInfo.getName(),
						bookItemInfo.getBookId(), bookItemInfo.getGuid(), bookItemInfo.getPrice(),
						bookItemInfo.getCharge_mode(), bookItemInfo.getCp(), bookItemInfo.getCooperation_model(),
						bookItemInfo.getStatus(), bookItemInfo.getState(), arg2 + 1L, itemId, guid,
						chapterStatus, type, bookItemInfo.getAuther(), bookItemInfo.getImgUrl(),true,bookItemInfo.getCharge_channel(),bookItemInfo.isIs_serial());
				BookShelfActivity.updateChapterLst(bookItemInfo.getBookId(),0, chapterItemList, 0);
				AireaderData.getInstance().setFeeAndDown(TAG, buyAndDown);
				isTryRead = false;
				waitFee = 2;

			}
		};

		// Switches the screen to a related book without a new activity. It clears the lists,
		// cancels this screen's requests, destroys both loaders, overwrites part of bookItemInfo,
		// resets the sync and asks for the new detail. Price and charge mode keep the old book's
		// values until the detail reply. That reply overwrites them because CmreadSyncStatus is no
		// longer 2.
		GuessLike_OnItemClickListener = new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				// Guard for a tap while the list is empty.
				if (guess_HorizonListAdapter.getCount() == 0) 
					return;
				GuessItemInfo guessItemInfo = (GuessItemInfo) guess_HorizonListAdapter.getItem(position);
				Log.d(TAG, "onItemClick guessItemList: " + guessItemInfo.getId()
						+ " arg2= " + position + " arg3= " + id);
				MobclickAgent.onEvent(myContext, "You_may_like_touch", guessItemInfo.getTitle());
				
				//清除所有数据，重新加载所有操作
				
				bookId ="" + guessItemInfo.getId();
				bookName = guessItemInfo.getTitle();
				titleView.setText(bookName);
				chapterItemList.clear();
				chapterListAdapter.notifyDataSetChanged();
				
				guessItemList.clear();
				reqGuessMap.clear();//清理请求图片url map
				guess_HorizonListAdapter.notifyDataSetChanged();
				
				// Drops every request tagged TAG before any request for the new book is sent.
				ProtRecycle.getInstance().remove(TAG);//清除所有请求回收
				loadCoverBmp.destroy();
				loadGalleryBmp.destroy();
				bookItemInfo.setAuther(guessItemInfo.getAuthor());
				bookItemInfo.setBookId(guessItemInfo.getId());
				bookItemInfo.setImage_pkg(guessItemInfo.getImage_pkg());
				bookItemInfo.setImgUrl(guessItemInfo.getUrl());
				bookItemInfo.setName(guessItemInfo.getTitle());
				// Placeholder values until the detail reply. The score must stay numeric because
				// initDetail parses it with Float.valueOf.
				bookItemInfo.setDescription("");
				bookItemInfo.setLength(0);
				bookItemInfo.setScore("5.0");
				CmreadSyncStatus = 0;
				// GotBookInfo is still true here, so this only redraws price and buttons from the
				// partly reset bookItemInfo.
				initDetail();
				//调接口
				new GetBookDetail(MessageCode.MSG_BOOKSHO0P_DETAIL_GETBOOKDETAIL, bookId, BookshopBookdetailActivity.this)
						.AddRecycle(TAG);
			}
			
		};

		// Cover loader and related-book loader: each has its own placeholder drawable and the
		// fixed item size.
		loadCoverBmp = new DownLoadImgCache(this, R.drawable.detail_cover_normal, "iReader",ITEM_W, ITEM_H) ;
		// Starts with the charge mode known now; initDetail updates it once the detail is in.
		chapterListAdapter = new DetailChapterListAdapter(this, chapterItemList,getRectifyChargeMode());
		loadGalleryBmp = new DownLoadImgCache(this, R.drawable.listbook_normal, "iReader",ITEM_W, ITEM_H) ;
		
		//图书详情
		//初始化BookDetailView的各个控件 
		//返回按钮button
		backBtn = (ImageButton) findViewById(R.id.sethead_return_button);
		backBtn.setOnClickListener(Back_OnClickListener);
		//imageview
		detail_cover = (ImageView) findViewById(R.id.detail_cover);//CoverImg
		//ratingbar
		ratingBar1 = (RatingBar) findViewById(R.id.ratingBar1);
		//comment
		commentCount = (TextView)findViewById(R.id.detail_comment_count);
		commentButton = (ImageView)findViewById(R.id.commentButton);
		commentButton.setClickable(true);
		commentButton.setOnClickListener(Comment_OnClickListener);
		detail_word_txtview = (TextView)findViewById(R.id.detail_word_txtview); 
		detail_name_txtview = (TextView)findViewById(R.id.detail_name_txtview);
		detail_name_txtview.setHorizontallyScrolling(true);
		detail_author_txtview = (TextView)findViewById(R.id.detail_author_txtview);
		detail_price_txtview = (TextView)findViewById(R.id.detail_price_txtview);
		price_unit_txtview = (TextView)findViewById(R.id.price_unit_txtview);
        detail_buy_btn = (Button) findViewById(R.id.detail_buy_btn);
        detail_buy_btn.setOnClickListener(Buy_OnClickListener);	
        detail_try_btn = (Button)findViewById(R.id.detail_try_btn);
        detail_try_btn.setOnClickListener(Read_OnClickListener);
        
        detail_introduce_layout = (LinearLayout) findViewById(R.id.detail_introduce_layout);
        // Built in code, not from the layout, and added into the introduction container.
        detail_introduce_txtview = new TextViewMoreLines(myContext);
        detail_introduce_layout.addView(detail_introduce_txtview);
        expandButton = (ImageView)findViewById(R.id.detail_introduce_ext);
        expandButton.setOnClickListener(Expand_OnClickListener);
        detail_chapterlist_view = (RelativeLayout) findViewById(R.id.detail_chapterlist_view);
        detail_chapterlist_view.setOnClickListener(Chapter_OnClickListener);
        detail_goto_chapterlist_btn = (Button)findViewById(R.id.detail_goto_chapterlist_btn);
        detail_goto_chapterlist_btn.setOnClickListener(Chapter_OnClickListener);
        detail_chapterlist = (ListView)findViewById(R.id.detail_chapterlist);
        detail_chapterlist.setAdapter(chapterListAdapter);
        
        guess_HorizonList = (HorizontalListView) findViewById(R.id.horizontal_listview);
        // Gives the horizontal list the enclosing ScrollView it is placed in.
        guess_HorizonList.setMyScrollView(scrollViewLayout);
        
		guessItemList = new ArrayList<GuessItemInfo>();
		reqGuessMap = new HashMap<String, GuessItemInfo>();
		guess_HorizonListAdapter = new GuessListviewAdapter(this, loadGalleryBmp, guessItemList);
		guess_HorizonList.setAdapter(guess_HorizonListAdapter);
		guess_HorizonList.setOnItemClickListener(GuessLike_OnItemClickListener);
		
	    // After this block bookItemInfo is never null, which the detail reply relies on when it
	    // sets fields right after calling setDetailView.
	    if (bookItemInfo != null) {
	      Log.d("", "bookItemInfo: " + bookItemInfo.getBookId());
	      titleView.setText(bookItemInfo.getName());
	      bookId = "" + bookItemInfo.getBookId();
	      
	      // With info from the intent the widgets are filled now, before the detail reply replaces
	      // it.
	      initDetail();
	    }  else {
	        titleView.setText(bookName);
	        bookItemInfo = new BookItemInfo();
	    } 
		//更新目录
		new GetChapterList(MessageCode.MSG_BOOKSHO0P_DETAIL_GETCHAPTERLIST, ""+bookId,
				offset, limit, this).AddRecycle(TAG);
		// 获取评论数
		new GetComment(MessageCode.MSG_GETCOMMENT, String.valueOf(bookId), 0, 10, this)
				.AddRecycle(TAG);
		Log.d(TAG, TAG + " onCreate finished");
        // From here the content-info reply may call initDetail.
        hadSetDetailView = true;				
	}
	// 切换到章节目录
	private void startChapterListActivity (){
		Intent startChapterListAty = new Intent(BookshopBookdetailActivity.this,
				BookshopChapterlistActivity.class);
		Bundle tempbookInfo = new Bundle();
		tempbookInfo.putSerializable("bookInfo", bookItemInfo);
		startChapterListAty.putExtras(tempbookInfo);
		startActivity(startChapterListAty);
	}
	//显示等待框
	private void showWaitingBar(String title) {
		
		waitingBar = new ProgressDialog(this);
		waitingBar.setMessage(title);
		waitingBar.show();

	}
	// 更新评论数
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Only the comment screen's result with resultCode 1 updates the count, read from its
		// "comment_count" extra.
		if (requestCode == 100 && 1 == resultCode) {
			String comment_count = data.getExtras().getString("comment_count");
			commentCount.setText(comment_count);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

    /**
     * Charge mode given to the chapter adapter. Price 0 gives 0 whatever the mode. Price 200 with
     * mode 0 gives 2, with mode 1 gives 1 and with mode 2 gives 2. A null bookItemInfo gives 0.
     */
    private int getRectifyChargeMode(){
        int rectifyChargeMode = 0;
        if (bookItemInfo != null){
            if(bookItemInfo.getPrice( ) == 0){
                rectifyChargeMode = 0;
            } else {
                rectifyChargeMode = bookItemInfo.getCharge_mode();
                if(rectifyChargeMode == 0){
                    rectifyChargeMode = 2;
                }
            }
        } 
        return rectifyChargeMode;
    }
	
	/**
	 * Cooperation models 0 and 1 need a content-info request (reply code 11540) before price and
	 * charge mode are final. Every other model is treated as synced at once. A failed sync is
	 * started again by the next call. forceSync is used only after a successful auth, to repeat a
	 * request that is still waiting.
	 */
	private void beginCmreadSync(boolean forceSync) {
		// Status 1 (pending) or 2 (done) blocks a new request, so repeated taps send one request.
		// Status 0 or -1 lets it through; for example, after a failure (-1) the next Buy tap sends
		// a fresh request.
		if (CmreadSyncStatus <= 0 || forceSync) {
			if(bookItemInfo.getCooperation_model() == 0 || bookItemInfo.getCooperation_model() == 1) {
				CmreadSyncStatus = 1;
				//CM拉取最新信息
				new CmreadGetContentInfo(bookItemInfo.getGuid(), MessageCode.MSG_BOOKSHO0P_DETAIL_CMREADGETCONTENT, this).AddRecycle(TAG);
			} else {
				CmreadSyncStatus = 2;
			}
		}
	}
	
	/**
	 * Switches only between VISIBLE and INVISIBLE. A view that is GONE is left as it is, and
	 * hidden views still take up their space.
	 */
	private void setVisible(View view, boolean flag) {
		if (flag) {
			if (view.getVisibility() == View.INVISIBLE)
				view.setVisibility(View.VISIBLE);
		} else {
			if (view.getVisibility() == View.VISIBLE)
				view.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Resource id 0 hides the button, and any other id shows it with that text.
	 */
	private void setText(Button view, int res) {
		if (res != 0) {
			setVisible(view, true);
			view.setText(res);
		} else {
			setVisible(view, false);
		}
	}
	
	/**
	 * null hides the button, which is how the buy button is removed once nothing is left to buy.
	 */
	private void setText(Button view, String text) {
		if (text != null) {
			setVisible(view, true);
			view.setText(text);
		} else {
			setVisible(view, false);
		}
	}

	private void setText(TextView view, int res) {
		if (res != 0) {
			setVisible(view, true);
			view.setText(res);
		} else {
			setVisible(view, false);
		}
	}
	
	private void setText(TextView view, String text) {
		if (text != null) {
			setVisible(view, true);
			view.setText(text);
		} else {
			setVisible(view, false);
		}
	}
	
    /**
     * Needs the widgets from setDetailView. With GotBookInfo set, it only redraws price, buttons
     * and the top view. Otherwise it fills every widget from bookItemInfo and sets GotBookInfo, so
     * the next call is the short one.
     */
    private void initDetail() {
        if (bookItemInfo == null) {
            Log.e(TAG, "initDetail error bookItemInfo == null");
            return;
        }
        
        if(GotBookInfo) {//已经下载过，不再重新下载
        	drawPrice();
        	setBuyButtonText();
        	setTryButtonText();
        	postUpdateTop();
            return;
        }
        
        GotBookInfo = true;

        // Keeps the preview rows' price display in line with the current price and charge mode.
        chapterListAdapter.setCharge_mode(getRectifyChargeMode());
//调用图书封面数据

        //imageview
        if(bookItemInfo.getImgUrl() != null && bookItemInfo.getImgUrl().length() > 0) {
        	try {
				loadCoverBmp.loading(bookItemInfo.getImgUrl(), detail_cover);
			} catch (Exception e) {
				e.printStackTrace();
			}
        } else {
			//图片拉取
			new GetImage(MessageCode.MSG_BOOKSHO0P_DETAIL_GETIMAGE, "" + bookItemInfo.getImage_pkg(), ITEM_W, ITEM_H,GetImage.book_detailIcon,this).AddRecycle(TAG);
		}
        //ratingbar
        String score_num = bookItemInfo.getScore();
        // Float.valueOf throws on a non-numeric or null score, so bookItemInfo's score must always
        // hold a number as text.
        ratingBar1.setRating(Float.valueOf(score_num));
        ratingBar1.setIsIndicator(true);
        //content
        detail_word_txtview.setText("" + bookItemInfo.getLength());
        detail_name_txtview.setText(bookItemInfo.getName());
        detail_author_txtview.setText(bookItemInfo.getAuther());
        
        drawPrice();
        setBuyButtonText();
        setTryButtonText();
        
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT);
        detail_introduce_txtview.setLayoutParams(params);
        detail_introduce_txtview.setTextSize(12.0f);
        detail_introduce_txtview.setTextColor(Color.rgb(149, 149, 149));
        detail_introduce_txtview.setText(bookItemInfo.getDescription());
        detail_introduce_txtview.setClickable(true);
        detail_introduce_txtview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	isExpand = !isExpand;
                if (isExpand) {
                    expandButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.book_detail_fold));
                    detail_introduce_txtview.setMaxLines(20);
                } else {
                    expandButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.book_detail_expand));
                    detail_introduce_txtview.setMaxLines(3);
                }
            }
        });
        // Applies the current isExpand, so a rebuilt screen keeps the folded or expanded state.
        if (isExpand) {
            expandButton.setImageDrawable(getResources().getDrawable(
                    R.drawable.book_detail_fold));
            detail_introduce_txtview.setMaxLines(20);
        } else {
            expandButton.setImageDrawable(getResources().getDrawable(
                    R.drawable.book_detail_expand));
            detail_introduce_txtview.setMaxLines(3);
        }
        postUpdateTop();
    }

    /**
     * Shows price divided by 100 as a float, e.g. 250 becomes "2.5". The unit is the whole-book
     * label for mode 1 and the per-chapter label otherwise. Price 0 shows the free label and hides
     * the unit.
     */
    private void drawPrice() {
        if (bookItemInfo.getPrice() == 0) {
            setText(detail_price_txtview, R.string.free);
            setText(price_unit_txtview, null);
        } else if (bookItemInfo.getCharge_mode() == 1) {
            setText(detail_price_txtview, "" + bookItemInfo.getPrice() / 100.0f);
            setText(price_unit_txtview, R.string.price_txt);
        } else {
            setText(detail_price_txtview, "" + bookItemInfo.getPrice() / 100.0f);
            setText(price_unit_txtview, R.string.chapterprice_txt);
        }
    }
    
    /**
     * Does nothing before setDetailView has made myHandler; the redraw runs later on the handler's
     * thread.
     */
    private void postUpdateTop(){
        if (myHandler != null) {
            final Message msg = myHandler.obtainMessage();
            msg.what = MSG_REFRESH;
            myHandler.sendMessage(msg);
        }    
    }
    
    /**
     * Finds its views again on each call, so it works after a layout rebuild. Status 1 shows
     * "continue buying" for mode 2 or a paid book not in mode 1, and otherwise the "had bought"
     * text. For other statuses, price 0 with mode 0 or 1 shows "had bought" if in the database,
     * else "add to shelf" for serial books or "download" for others. Mode 2 at price 0 acts the
     * same, without the serial split. Every paid book shows "buy".
     */
    private void setBuyButtonText() {
        detail_buy_btn = (Button) findViewById(R.id.detail_buy_btn);
        detail_hadbuy_txtview = (TextView) findViewById(R.id.detail_hadbuy_txtview);
        long db_bookId = myDatabase.checkBookContent_id(bookId);
        if (bookItemInfo.getStatus() == 1) {
            if (bookItemInfo.getCharge_mode() == 2) {
                setText(detail_buy_btn, R.string.continuebuy);
                setVisible(detail_hadbuy_txtview, false);
            } else if (bookItemInfo.getPrice() != 0
                    && bookItemInfo.getCharge_mode() != 1
                   ){
                setText(detail_buy_btn, R.string.continuebuy);
                setVisible(detail_hadbuy_txtview, false);
            } else {
                setText(detail_buy_btn, null);
                setVisible(detail_hadbuy_txtview, true);
            }
        } else {
            if (bookItemInfo.getPrice() == 0
                    && (bookItemInfo.getCharge_mode() == 1 || bookItemInfo
                            .getCharge_mode() == 0)) {// 免费
                if (db_bookId > 0) { // 图书已下载
                    setText(detail_buy_btn, null);
                    setVisible(detail_hadbuy_txtview, true);
                }else{// 图书未下载
                	if(bookItemInfo.isIs_serial()){
                		setText(detail_buy_btn, R.string.addtoshelf);
                		setVisible(detail_hadbuy_txtview, false);
                	}else{
                    setText(detail_buy_btn, R.string.downbook);
                    setVisible(detail_hadbuy_txtview, false);
                   }
                }
            } else if (bookItemInfo.getPrice() == 0
                    && bookItemInfo.getCharge_mode() == 2) {// 包月
                    if (db_bookId > 0) { // 图书已下载
                        setText(detail_buy_btn, null);
                        setVisible(detail_hadbuy_txtview, true);
                    }else{// 图书未下载
                        setText(detail_buy_btn, R.string.addtoshelf);
                        setVisible(detail_hadbuy_txtview, false);
                    }
            } else { // 收费
                setText(detail_buy_btn, R.string.buy);
                setVisible(detail_hadbuy_txtview, false);
            }
        }
    }
    
    /**
     * With status 1, the button is hidden once the book is in the database or is a free mode-2
     * book, and otherwise offers "add to shelf". With any other status, it is hidden for every
     * free book. A paid book in the database with kind 1 or 2 shows "read", and every other paid
     * case shows "try read".
     */
    void setTryButtonText() {
        long db_bookId = myDatabase.checkBookContent_id(bookId);
        long kind = 0;
        if (bookItemInfo.getStatus() == 1) {
            if (db_bookId > 0) {
                setVisible(detail_try_btn, false);
            } else {
                if (bookItemInfo.getPrice() == 0
                        && bookItemInfo.getCharge_mode() == 2) {
                    setVisible(detail_try_btn, false);
                } else {
                    setText(detail_try_btn, R.string.addtoshelf);
                }
            }
        } else {
            if (bookItemInfo.getPrice() == 0) {
                if (bookItemInfo.getCharge_mode() != 1
                        && bookItemInfo.getCharge_mode() != 0) {
                    setVisible(detail_try_btn, false);
                } else {
                    setVisible(detail_try_btn, false);
                }
            } else {
                if (db_bookId > 0) {
                    kind = myDatabase.getBookKind(db_bookId);
                }
                if (db_bookId > 0
                        && (kind == 1 || kind == 2)) {
                    setText(detail_try_btn, R.string.read);
                } else {
                    setText(detail_try_btn, R.string.tryread);
                }
            }
        }
    }
    
    /**
     * Builds the file path from the database kind and opens it in FBReader if the file exists,
     * else only logs. Kind 0 is one file, content id plus ".yzl1" when a guid is stored or ".yzl"
     * without one. Kinds 1 and 2 are chapter files: content id "123" at chapter 5 gives
     * BookFilePath + "123/chap5.cgz". Any other kind only logs.
     */
    private void openBook(long BookId){
        int kind = (int) myDatabase.getBookKind(BookId);
        Log.i("fangtest", "kind="+kind);
        String BookPath = BookShelfActivity.BookFilePath;
        // Stored on the BookDownload singleton before the reader starts.
        BookDownload.Instance().bookid = BookId;
        
        if(kind == 0){
            String guid = myDatabase.getBookGuid(BookId);
            BookPath += myDatabase.getBookContent_id(BookId);
            if(guid != null && guid.length() != 0) {
                BookPath += ".yzl1";
            } else {
                BookPath += ".yzl";
            }
            Log.d(TAG, "openBook " + BookId + " BookPath=" + BookPath);
            File bookFile = new File(BookPath);
            if (bookFile.exists()) {
                startActivity(new Intent(
                        getApplicationContext(), 
                       FBReader.class)
                       .setAction(Intent.ACTION_VIEW)
                       .putExtra("BookPath", BookPath)
                       .putExtra("BookDbId", BookId)
                       .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            } else {
                Log.e(TAG, "openBook BookPath=" + BookPath);
            }
        } else if(kind == 1 || kind == 2){
            long curChapter = myDatabase.getBookStateSubChapter(BookId);
            
            String contentId = myDatabase.getBookContent_id(BookId);
            BookShelfActivity.getCurBookItemInfo(contentId, true);
            List<Chapter> curChapterList = BookShelfActivity.getCurChapterList(contentId, (int)curChapter, true);
            // A saved chapter of 0, or one past the end of the cached chapter list, falls back to
            // chapter 1.
            if(curChapter == 0 || (curChapterList != null && (curChapterList.size() < curChapter))) {
                curChapter = 1;
            }
            
            BookPath += contentId;
            BookPath += "/chap" + curChapter + ".cgz";
            Log.d(TAG, "openBook " + BookId + " BookPath=" + BookPath);
            File bookFile = new File(BookPath);
            if (bookFile.exists()) {
                startActivity(new Intent(
                        getApplicationContext(), 
                       FBReader.class)
                       .setAction(Intent.ACTION_VIEW)
                       .putExtra("BookPath", BookPath)
                       .putExtra("BookDbId", BookId)
                       .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            } else {
                // If the saved chapter's file is missing, chapter 1's file is tried before giving
                // up.
                Log.e(TAG, "openBook BookPath=" + BookPath);
                
                // 当前章节不存在时退回第一章
                BookPath = BookShelfActivity.BookFilePath;
                BookPath += contentId;
                BookPath += "/chap1.cgz";
                bookFile = new File(BookPath);
                if (bookFile.exists()) {
                    startActivity(new Intent(
                            getApplicationContext(), 
                           FBReader.class)
                           .setAction(Intent.ACTION_VIEW)
                           .putExtra("BookPath", BookPath)
                           .putExtra("BookDbId", BookId)
                           .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                } else {
                    Log.e(TAG, "openBook BookPath=" + BookPath);
                }
            }
        } else {
            Log.e(TAG, "downing, can't open");
        }
    }

    
	/**
	 * Pairs the analytics session with the activity's pause and resume.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	/**
	 * Stops observing first so no late update touches the screen. It then drops the fee task, the
	 * list data, the pending tagged requests and both image loaders, before super.onDestroy.
	 */
	@Override
	protected void onDestroy() {
		Log.d(TAG, new StringBuilder(TAG).append(" onDestroy begin").toString());
		waitAuth = false;
		waitFee = 0;
		ObSender.getInstance().deleteObserver(this);

		AireaderData.getInstance().clearFeeAndDown(TAG);

		// 清除数据和请求
		if (chapterItemList != null)
			chapterItemList.clear();
		if (guessItemList != null)
			guessItemList.clear();
		if(reqGuessMap != null)
			reqGuessMap.clear();
		ProtRecycle.getInstance().remove(TAG);
		// 清除图片
		if (loadCoverBmp != null)
			loadCoverBmp.destroy();
		if (loadGalleryBmp != null)
			loadGalleryBmp.destroy();
		
		super.onDestroy();

		Log.d(TAG, new StringBuilder(TAG).append(" onDestroy end").toString());
	}		

	/**
	 * Observer entry for updates on the shared sender. Fee results and download status are acted
	 * on only when their context is this activity. Auth messages resend the sync. Everything
	 * except a fee result is also forwarded to the task registered under TAG.
	 */
	@Override
	public void onUpdate(Observable observable, Object data) {
		
		Log.d(TAG, new StringBuilder(TAG).append(" onUpdate observable:").append(observable).append(" data:").append(data).toString());
		
		if (data instanceof FeeDownResult) {
			FeeDownResult feeResult = (FeeDownResult)data;
			if(feeResult.getContext() == this)
			{
					// The finished task is removed by content id and item id before the UI
					// changes, so later updates are not forwarded to it.
					AireaderData.getInstance().clearFeeAndDown(TAG, feeResult.getContentId(), feeResult.getItemId());
			        int result = feeResult.getResult();
			        if(result == 0) {
			        	//set try read flag
			        	long bookIndex = myDatabase.checkBookContent_id(""+feeResult.getContentId());
			            if (bookIndex > 0) {
			                if (isTryRead)
			                	myDatabase.updateYzlBooksTryread(bookIndex,1);
			                else 
			                	myDatabase.updateYzlBooksTryread(bookIndex,0);
			            }
			            
			            // A success with a nonzero price or item id 0 (a whole-book request) marks
			            // the book status 1, which setBuyButtonText and setTryButtonText then
			            // show.
			            if(feeResult.getPrice() != 0 || feeResult.getItemId() == 0) {
			            	bookItemInfo.setStatus(1);
			            }
			            
			        	setBuyButtonText();
			            setTryButtonText();
				        postUpdateTop();
				        // The success popup appears only for a Buy request (waitFee 1) that really
				        // needed a fee.
				        if (waitFee == 1 && feeResult.isNeedFee()){
				        	BuyPopWindow.BuySuccessPopUpWindow(this, detail_buy_btn);	
				        }
							        
			        } else {
			        	// Results 7 and 8 raise no popup. Result 5 shows the failure popup with
			        	// the server message, 9 shows its own popup, and any other code shows the
			        	// plain failure popup.
			        	if (result != 7 && result != 8) {
			        		if (result == 5) {
		                        BuyPopWindow.BuyFailurePopUpWindow(this, detail_buy_btn,feeResult.getMsg());
			                } else if (result == 9) {
			                	BuyPopWindow.UnBuyResultPopUpWindow(this, detail_buy_btn);
			                } else {
			                	BuyPopWindow.BuyFailurePopUpWindow(this, detail_buy_btn);	
			                }
			        	}
			        	setTryButtonText();
			        	
			        } 
			}
			// Runs for every FeeDownResult, including one for another context, so any fee result
			// ends the wait.
			if(waitFee != 0)
				waitFee = 0;
		} else {
			if (data instanceof FeeDownStatus){
				FeeDownStatus feeDownStatus = (FeeDownStatus)data;
				if(feeDownStatus.getContext() == this) {
					if(feeDownStatus.getStatus() == 1) {
						// The "downloading" label replaces the text only while the try button is
						// visible.
						if (detail_try_btn.getVisibility() == View.VISIBLE) {
							setText(detail_try_btn, R.string.downloading);
					        postUpdateTop();
						}
					}
				}
			}
			if(waitAuth && data instanceof CommonMessage) {
				CommonMessage authMsg = (CommonMessage) data;
				// Same handling as the handler's auth case. Whichever path gets the auth first
				// clears waitAuth, and the other then does nothing.
				if (authMsg.getAppid() == MessageCode.APP_ID_CMREADAUTH && waitAuth) {
					waitAuth = false;
					Log.d(TAG, " Receive CommonMessage");
					if (authMsg.getResult() == 0) {
						if(CmreadSyncStatus == 1) {
							beginCmreadSync(true);
						}
					} else {
						Log.e(TAG, new StringBuilder(TAG).append(" Auth fail!").toString());
					}
				}
			}
			
			if(AireaderData.getInstance().getFeeAndDown(TAG) != null)
				AireaderData.getInstance().getFeeAndDown(TAG).onUpdate(observable, data);
		}
		
	}
	
	// 接收网络数据后返回
	@Override
	public 	void onEvent(int msgCode, boolean success, Object data, LanbenorError error) {
		
		if(msgCode > MessageCode.MSG_BOOKSHO0P_FEE_BASE && msgCode < MessageCode.MSG_BOOKSHO0P_FEE_MAX) {
			if(AireaderData.getInstance().getFeeAndDown(TAG) != null)
				AireaderData.getInstance().getFeeAndDown(TAG).onEvent(msgCode, success, data, error);
			else
				Log.e(TAG, new StringBuilder(TAG).append(" onEvent MSG_BOOKSHO0P_FEE_ ").append(msgCode).toString());
			return;
		}
		
		switch (msgCode) {
		case MessageCode.MSG_BOOKSHO0P_DETAIL_DOWNLOADBOOK: {
			String filename = null;
			String xhtml = (String) data;
			OutputStreamWriter osw = null;
			try {
				osw = new OutputStreamWriter(new FileOutputStream(filename), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			try {
				osw.write(xhtml);
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				osw.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			break;
		}
		// A BookInfo rebuilds the screen through setDetailView before any field is set. Price and
		// charge mode are taken from the detail only while the sync has not succeeded, so values
		// from a content-info reply that came first are kept.
		case MessageCode.MSG_BOOKSHO0P_DETAIL_GETBOOKDETAIL: {
			BookInfo bookInfo;
			boolean dataOk = false;
			if (data instanceof BookInfo) {
				bookInfo = (BookInfo)data;
				
				if (bookInfo == null) {
					Log.e(TAG, "MSG_BOOKSHO0P_DETAIL_GETBOOKDETAIL error bookId=" + bookId);
					break;
				} else {
					dataOk = true;
					setDetailView();
					bookItemInfo.setAuther(bookInfo.getAuthor());
					bookItemInfo.setBookId(bookInfo.getBookId());
					if(CmreadSyncStatus != 2) {
						bookItemInfo.setCharge_mode(bookInfo.getCharge_mode());
						bookItemInfo.setPrice(bookInfo.getPrice());
					}
					bookItemInfo.setCooperation_model(bookInfo.getCooperation_model());
					bookItemInfo.setCp(bookInfo.getCp());
					bookItemInfo.setDescription(bookInfo.getDescription());
					bookItemInfo.setGuid(bookInfo.getGuid());
					bookItemInfo.setImage_pkg(bookInfo.getImage_pkg());
					bookItemInfo.setScore("" + bookInfo.getComment_rating());
					bookItemInfo.setState(bookInfo.getState());
					bookItemInfo.setStatus(bookInfo.getStatus());
					bookItemInfo.setName(bookInfo.getTitle());
					bookItemInfo.setLength(bookInfo.getLength());
					bookItemInfo.setIs_serial(bookInfo.isIs_serial());
					
					// Forces initDetail to fill every widget anew on the rebuilt layout.
					GotBookInfo = false;
					initDetail();
					// Runs after cooperation model and guid are set, which matters when the screen
					// was opened with only a book id.
					beginCmreadSync(false);
					
					//hide load layout and show main layout
					initloadingImage.clearAnimation();
					initloadingImage.setVisibility(View.INVISIBLE);
					bookdetailloading.setVisibility(View.INVISIBLE);
					scrollViewLayout.setVisibility(View.VISIBLE);
					
				}
				
			}
			
			// On failure the spinner stops and the loading text becomes a button that shows the
			// spinner again and resends the same detail request.
			if(!dataOk){
				initloadingImage.clearAnimation();
				initloadingTxt.setText("加载失败，点我重试!");
				initloadingTxt.setClickable(true);
				initloadingTxt.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						initloadingImage.setVisibility(View.VISIBLE);
						initloadingImage.startAnimation(mAnimation);
						initloadingTxt.setText("加载中...");
						bookdetailloading.setVisibility(View.VISIBLE);
						scrollViewLayout.setVisibility(View.INVISIBLE);
						new GetBookDetail(MessageCode.MSG_BOOKSHO0P_DETAIL_GETBOOKDETAIL, bookId, BookshopBookdetailActivity.this)
						.AddRecycle(TAG);
					}
				});
			}
			

			break;
		}
		// Builds one GuessItemInfo per non-null entry, maps it by image package, and asks for all
		// images in one request. For example, packages 11, 12 and 13 become "11,12,13". The
		// adapter is notified at once, so the items show before their images arrive.
		case MessageCode.MSG_BOOKSHO0P_DETAIL_GETGUESSLIKE: {
			if (data instanceof List) {
				StringBuilder guessList = new StringBuilder();
				List<GuessLikeItem> guessLikeLst = (List<GuessLikeItem>) data;
				if (guessLikeLst.size() > 0) {
					for (int i = 0; i < guessLikeLst.size(); i++) {
						GuessItemInfo guessItem = new GuessItemInfo();
						GuessLikeItem guessLikeItem = guessLikeLst.get(i);
						if (guessLikeItem != null) {
							guessItem.setId(guessLikeItem.getId());
							guessItem.setAuthor(guessLikeItem.getAuthor());
							guessItem.setTitle(guessLikeItem.getTitle());
							guessItem.setId(guessLikeItem.getId());
							guessItemList.add(guessItem);
							reqGuessMap.put(""+guessLikeItem.getImage_pkg(), guessItemList.get(guessItemList.size()-1));
							if (i != 0) guessList.append(',');
							guessList.append(guessLikeItem.getImage_pkg());
						}
					}
					//图片拉取
					new GetImage(MessageCode.MSG_BOOKSHO0P_DETAIL_GETGUESSLIKEIMAGE, guessList.toString(), ITEM_W, ITEM_H,
							GetImage.book_detailIcon,this).AddRecycle(TAG);
					guess_HorizonListAdapter.notifyDataSetChanged();
				} else {
					Log.e(TAG, "MSG_BOOKSHO0P_DETAIL_GETGUESSLIKE guessLikeLst.size() == 0");
				}
			} else {
				Log.e(TAG, "onEvent instance error msgCode=" + msgCode);
			}
			break;
		}
		// Puts each returned URI on the waiting item found by image package, then removes each
		// reply key from reqGuessMap. An image with no waiting item is only logged.
		case MessageCode.MSG_BOOKSHO0P_DETAIL_GETGUESSLIKEIMAGE:
			if (data instanceof Map) {
			     Map<String, ImageResInd> imgUrlMap = (Map<String, ImageResInd>) data;
		            Iterator it = imgUrlMap.keySet().iterator();
		            ArrayList<String> delArr = new ArrayList<String>();
		            while(it.hasNext()){
		            	Object key = it.next();
		            	ImageResInd imgRes = imgUrlMap.get(key);
		            	GuessItemInfo guessItemInfo = reqGuessMap.get(""+imgRes.getImagePkg());
		            	if (guessItemInfo != null)
		            		guessItemInfo.setUrl(imgRes.getUri());
		            	else
		            		Log.e(TAG, "guessItemInfo is null, key=" + (String)key);
		            	delArr.add((String)key);
		            }
		            for (int i =0; i < delArr.size(); i++)
		            	reqGuessMap.remove(delArr.get(i));
			    	guess_HorizonListAdapter.notifyDataSetChanged();
			} else {
				Log.e(TAG, "onEvent instance error msgCode=" + msgCode);
			}
			break;
		// Replaces the preview with at most CHAPTER_ITEM_NUM chapters from the reply. An empty
		// reply leaves the preview empty.
		case MessageCode.MSG_BOOKSHO0P_DETAIL_GETCHAPTERLIST: {
			if (data instanceof Chapters) {
				Chapters chapterList = (Chapters) data;
				List<Chapter> tempChapterList = chapterList.getItems();
				if (chapterListAdapter != null) {
					if(chapterListAdapter.getCount() != 0)
						Log.e(TAG, "why chapterList count != 0 getCount=" + chapterListAdapter.getCount());
					chapterItemList.clear();
				}

				if (tempChapterList.size() > 0) {
					int cnt = 0;
					Iterator it = tempChapterList.iterator();
					while (it.hasNext()) {
						if (cnt >= CHAPTER_ITEM_NUM)
							break;
						Chapter bookChapter = (Chapter) it.next();
						chapterItemList.add(bookChapter);
						cnt++;
					}
					chapterListAdapter.notifyDataSetChanged();
				} else {
					Log.e(TAG, "MSG_BOOKSHO0P_DETAIL_GETCHAPTERLIST chapterItemList.size() == 0");
				}

			} else {
				Log.e(TAG, "onEvent instance error msgCode=" + msgCode);
			}
			//更新猜你喜欢
			new GetGuessLike(MessageCode.MSG_BOOKSHO0P_DETAIL_GETGUESSLIKE, "" + bookItemInfo.getBookId(), this)
					.AddRecycle(TAG);
			break;
		}
		// Takes the first non-empty URI the map iterates. With several entries, which one wins
		// depends on the map's order. The cover is then loaded from bookItemInfo's URL.
		case MessageCode.MSG_BOOKSHO0P_DETAIL_GETIMAGE:
			if (data instanceof Map) {
			     Map<String, ImageResInd> imgUrlMap = (Map<String, ImageResInd>) data;
		            Set<String> set = imgUrlMap.keySet();
		            Iterator it = set.iterator();
		            
		            while(it.hasNext()){
		            	Object key = it.next();
		            	ImageResInd imgRes = imgUrlMap.get(key);
		            	if (imgRes.getUri() != null && imgRes.getUri().length() > 0) {
		            		bookItemInfo.setImgUrl(imgRes.getUri());
		            		break;
		            	}
		            }
		            if(bookItemInfo.getImgUrl() != null) {
			            //imageview
			            if(bookItemInfo.getImgUrl() != null)
			            	try {
								loadCoverBmp.loading(bookItemInfo.getImgUrl(), detail_cover);
							} catch (Exception e) {
								e.printStackTrace();
							}
		            }
			} else {
				Log.e(TAG, "onEvent instance error msgCode=" + msgCode);
			}
			
			break;
		// Any content-info response ends the wait. On success, charge mode always follows the
		// server, and price follows only when the server's is above 0 and different. The screen is
		// redrawn only if something changed and the widgets exist. Deferred taps are then
		// replayed, buy first and chapter list second.
		case MessageCode.MSG_BOOKSHO0P_DETAIL_CMREADGETCONTENT: {
			if (data instanceof GetContentInfoRsp) {	
	            CmreadSyncStatus = 2;
	            GetContentInfoRsp getContentInfoRsp = (GetContentInfoRsp)data;
	            
	            ContentInfo cmreadBookInfo = getContentInfoRsp.getContentInfo();
	            if(cmreadBookInfo != null && bookItemInfo != null) {
	            	boolean bothWay = false;
	            	if(bookItemInfo.getCharge_mode() != cmreadBookInfo.getChargeMode()) {
		            	Log.w(TAG, "charge_mode adjust: " + bookItemInfo.getCharge_mode() + "?=" + cmreadBookInfo.getChargeMode());
		            	bookItemInfo.setCharge_mode(cmreadBookInfo.getChargeMode());
		            	bothWay = true;
	            	}
	            	if(cmreadBookInfo.getPrice() > 0 && cmreadBookInfo.getPrice() != bookItemInfo.getPrice()) {
		            	Log.w(TAG, "price adjust: " + bookItemInfo.getPrice() + "?=" + cmreadBookInfo.getPrice());
		            	bookItemInfo.setPrice(cmreadBookInfo.getPrice());
		            	bothWay = true;
	            	}
	            	if(bothWay && hadSetDetailView) {
	            		initDetail();
	            	}
	            }
	            if(buyWait || chapterWait) {
	            	if(waitingBar != null) {
	            		waitingBar.dismiss();
	            		waitingBar = null;
	            	}
	            	
	            	if(buyWait) 
	            		buyOnClick();
	            	if(chapterWait) 
	            		startChapterListActivity();
	            	buyWait = false;
	            	chapterWait = false;
	            }
			} else if (data instanceof NormalMsg){	
		        NormalMsg normalMsg = (NormalMsg) data;
		        // These result codes start an auth run on myHandler and leave CmreadSyncStatus at
		        // 1. A successful auth then resends the request with forceSync.
		        if(normalMsg.getResultCode() == 7071 || 
						normalMsg.getResultCode() == 9001 ||
						normalMsg.getResultCode() == 9002 ||
						normalMsg.getResultCode() == 9003) {
					waitAuth = true;
					new CmreadAuthThread(myHandler).start();
		        } else {
		        	// Any other code ends the wait as a failure. The toast appears only if a
		        	// waiting dialog was open.
		        	if(waitingBar != null) {
		        		waitingBar.dismiss();
		        		waitingBar = null;
		        		Toast.makeText(this, "获取最新价格失败！", Toast.LENGTH_SHORT).show();
		        	}
		        	buyWait = false;
		        	chapterWait = false;
		        	// -1 lets the next Buy or chapter-list tap start the sync again.
		        	CmreadSyncStatus = -1;
		        }
		    } else {
	        	// A response of any other type is handled the same as a failed sync.
	        	if(waitingBar != null) {
	        		waitingBar.dismiss();
	        		waitingBar = null;
	        		Toast.makeText(this, "获取最新价格失败！", Toast.LENGTH_SHORT).show();
	        	}
	        	buyWait = false;
	        	chapterWait = false;
				CmreadSyncStatus = -1;
				
		    }
			break;
		}

		case MessageCode.MSG_GETCOMMENT:
			if (data instanceof Comment) {
				Comment comment = (Comment) data;
				// Shows the reply's total count; the request asked for 10 comments from offset 0.
				commentCount.setText(String.valueOf(comment.get_total()));
			} else {
				Log.e(TAG, "MSG_GETCOMMENT:" + msgCode);
			}

			break;

		default: {
			Log.e(TAG, "unknown MessageCode: " + msgCode);
			break;
		}
		}
	}

}
