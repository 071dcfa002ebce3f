/*
 * Shows the user's purchased books in a paged list, ten orders per request. Each GetOrderList
 * request carries a start offset and page size, and its reply reaches onEvent under the same
 * message code. A list reply appends rows to two parallel lists and then requests cover addresses
 * for that page by its image keys. The image reply fills BookIconMap and redraws the rows. A
 * footer row works as a pull-up "load more" control, driven by the scroll and touch listeners
 * through mRefreshState and mIsDownloading. A 20-second timer closes the screen if no successful
 * first page arrives.
 */
package com.lanbenor.aireader.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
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
import com.lanbenor.aireader.protocol.GetImage;
import com.lanbenor.aireader.protocol.GetOrderList;
import com.lanbenor.aireader.protocol.bean.ImageResInd;
import com.lanbenor.aireader.protocol.bean.OrderList;
import com.lanbenor.aireader.protocol.bean.PurchasedBookInfo;
import com.lanbenor.aireader.ui.bean.MyPurchasedBookInfo;
import com.lanbenor.aireader.ui.widget.LoadingPage;
import com.lanbenor.android.fbreader.library.SQLiteBooksDatabase;
import com.lanbenor.fbreader.library.BooksDatabase;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Observable;
import java.util.Set;

public class PurchasedActivity extends BaseActivity{
	/**
	 * Fixed cover size for the book_icon image type, used both for the image cache and for the
	 * cover address request.
	 */
	static final int ITEM_W = AireaderData.getInstance().getImageFixWidth(GetImage.book_icon);
	static final int ITEM_H = AireaderData.getInstance().getImageFixHeight(GetImage.book_icon);
	PurchasedAdapter myAdapter ; 
	private ListView boughtBookList;
	private HashMap<Long, Bitmap> book_coverList = new HashMap<Long, Bitmap>();
	private LoadingPage loadingPage;
	private TextView titleTextview;
	private LayoutInflater inflater;
	private ImageButton goBackButton;
	/**
	 * Backs getCount, so its size is the number of book rows, not counting the footer; every reply
	 * page is appended, never replaced.
	 */
	private ArrayList<PurchasedBookInfo> myPurchasedBookInfoList  =  new ArrayList<PurchasedBookInfo>();
	private BooksDatabase myDatabase;
	private RotateAnimation mAnimation;
	/**
	 * Parallel to myPurchasedBookInfoList: onEvent appends to both together, and getView reads
	 * this one by row position.
	 */
	private ArrayList<MyPurchasedBookInfo> myBookList = new ArrayList<MyPurchasedBookInfo>();
	/**
	 * Cover address per image key, where the key is a book's getImage_pkg value as a string;
	 * filled by the image reply and read in getView.
	 */
	private  HashMap<String,String>BookIconMap = new HashMap<String,String>();
	private LoadingImage loadBookIcon;
	/**
	 * Latest order page reply; its getTotal is compared with the loaded row count to decide
	 * whether more pages exist.
	 */
	OrderList PurchasedL = null;
	GetOrderList prot = null;
	ArrayList<ImageResInd> AppImageList = new ArrayList<ImageResInd>();
	ArrayList<Bitmap> AppIcon = new ArrayList<Bitmap>();
	private LinearLayout loading_LinearLayout;
	// 加载初始化的时候 需要的组件
	private ImageView initloadingImage;
	private TextView loadingTxt; 
	 /*------------以下是和换页相关的-----------------------*/
	  private LinearLayout freshView;
	  private LinearLayout freshInsideView;
	  private ImageView loadingImage;
	  private int mLastMotionY;
	  private int visibleCount;
	  private int visibleLast;

	 /**
	  * Offset of the next request; later pages set it to the adapter count, so offsets follow the
	  * rows already loaded.
	  */
	 private int mystart = 0;
	 private int myNum = 10;
	 
	  // 网络请求是否超时
	  private final int MSG_APP_AUTH_TIMEOUT = 0;
	  private Handler loadmsgHandler;
	  private Runnable delayRun = null;
	  /**
	   * Becomes REFRESHING when the footer is in view and the server reports more orders; a
	   * successful list reply resets it to IDLESTATES.
	   */
	  private int mRefreshState = 0;
	  
	  private final int IDLESTATES = 0;
	  private final int REFRESHING = 1;
	  /**
	   * Set while a next-page request is in flight and cleared by a successful list reply, so
	   * scroll and touch cannot send the same page twice.
	   */
	  private boolean mIsDownloading = false;
	/**
	 * Measures a view that has no parent yet, so getMeasuredHeight is valid before layout; the
	 * touch handler uses the footer's measured height.
	 */
	private void measureView(View child) 
	{
	    ViewGroup.LayoutParams p = child.getLayoutParams();
	    if (p == null) {
	        p = new ViewGroup.LayoutParams(
	                ViewGroup.LayoutParams.FILL_PARENT,
	                ViewGroup.LayoutParams.WRAP_CONTENT);
	    }

	    // A parent spec of 0 is UNSPECIFIED with size 0, which lets the width follow the layout
	    // params without a real parent width.
	    int childWidthSpec = ViewGroup.getChildMeasureSpec(0,
	            0, p.width);
	    int lpHeight = p.height;
	    int childHeightSpec;
	    // Only a fixed positive height is forced exactly; WRAP_CONTENT (-2) or FILL_PARENT (-1)
	    // falls to UNSPECIFIED, so the view takes its content height.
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
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ar_purchased);
		boughtBookList = (ListView)findViewById(R.id.set_alreadybuybook_list);
		// Stays hidden behind the loading panel until the first page arrives.
		boughtBookList.setVisibility(View.INVISIBLE);
		goBackButton = (ImageButton) findViewById(R.id.sethead_return_button);
		titleTextview = (TextView) findViewById(R.id.sethead_textview);
		titleTextview.setText("已购书单");
        inflater = LayoutInflater.from(this);
        freshView = (LinearLayout)inflater.inflate(R.layout.ar_list_footer, null);
        freshInsideView = (LinearLayout)freshView.findViewById(R.id.loading_inside_view);
        loadingImage = (ImageView) freshView.findViewById(R.id.loading_image);
 	    // The footer is added before setAdapter, which older ListView versions require. Its
 	    // position is always getCount(), one past the last book row.
 	    boughtBookList.addFooterView(freshView);
 	    measureView(freshView);
 	   freshView.setVisibility(View.GONE);
 	    freshInsideView.setVisibility(View.GONE);
 	    loadingImage.setVisibility(View.GONE);
		loading_LinearLayout = (LinearLayout)findViewById(R.id.purchaseloading);
	    initloadingImage = (ImageView) loading_LinearLayout.findViewById(R.id.loading_image);
		loadingTxt =(TextView) loading_LinearLayout.findViewById(R.id.loading_txt);
		loadingTxt.setClickable(true);
		// Turns the loading text into a retry button: it resends the request at the current offset
		// and restarts the spinner. It becomes a prompt after a failed first load.
		loadingTxt.setOnClickListener(new View.OnClickListener()
		{

			public void onClick(View v) 
			{
				prot = new GetOrderList(MessageCode.MSG_PURCHASED_GETPURCHASEDLIST, mystart, myNum, PurchasedActivity.this);
				initloadingImage.clearAnimation();
				initloadingImage.startAnimation(mAnimation);
				loadingTxt.setText("加载中 ...");
				
			}
			
		});
		// A full turn about the view's centre every 800 ms, linear and endless. Both the
		// first-load spinner and the footer spinner share this animation.
		mAnimation =  new RotateAnimation(0f, 359f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);//旋转
		mAnimation.setInterpolator(new LinearInterpolator());
		mAnimation.setRepeatCount(RotateAnimation.INFINITE);
		mAnimation.setDuration(800);
		mAnimation.setFillAfter(true);
		initloadingImage.startAnimation(mAnimation);
		// Reuses the shared books database if one exists; getView asks it whether each purchased
		// book is already stored locally.
		myDatabase = SQLiteBooksDatabase.Instance();
		if (myDatabase == null) {
			myDatabase = new SQLiteBooksDatabase(PurchasedActivity.this,
					"LIBRARY");
		}
		loadBookIcon= new DownLoadImgCache(this,R.drawable.listbook_normal,"iReader",ITEM_W,ITEM_H);
		myAdapter = new PurchasedAdapter(this);
		boughtBookList.setAdapter(myAdapter);
		boughtBookList.setOnScrollListener(new AbsListView.OnScrollListener()
		 {

			public void onScrollStateChanged(AbsListView view, int scrollState) 
			{   
				  
				   // Fires the next page only when scrolling has stopped, onScroll has armed
				   // REFRESHING, and no request is pending; the footer spinner then shows.
				   if(scrollState==SCROLL_STATE_IDLE&&mRefreshState == REFRESHING&&!mIsDownloading)
				   {
				    	  mystart=myAdapter.getCount();
				    	 prot = new GetOrderList(MessageCode.MSG_PURCHASED_GETPURCHASEDLIST, mystart, myNum, PurchasedActivity.this);
							mIsDownloading = true;
							freshView.setVisibility(View.VISIBLE);
				    		freshInsideView.setVisibility(View.VISIBLE);
				    		loadingImage.setVisibility(View.VISIBLE);
				    		loadingImage.clearAnimation();
				    		loadingImage.startAnimation(mAnimation);
				   }
				
			}

			 
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) 
			{      
				   visibleCount=visibleItemCount;
				   // Index of the last visible row. The footer counts as a row, so with 10 books
				   // loaded, the footer in view gives visibleLast 10.
				   visibleLast=firstVisibleItem+visibleItemCount-1;
				   int itemsLastIndex = myAdapter.getCount() - 1;
				   // The footer's position. With 10 loaded and getTotal 25, 25 > 10 arms the
				   // refresh; with getTotal 10 nothing more is fetched.
				   int lastIndex = itemsLastIndex + 1;
				   // The footer in view with more orders on the server arms the next page.
				   if (visibleLast == lastIndex && PurchasedL != null && PurchasedL.getTotal() > lastIndex)
					   mRefreshState = REFRESHING;
			}
			 
		});
		
		// Pull-up gesture on the footer: the drag stretches its bottom padding, and release loads
		// the next page if the footer was stretched. Every path returns false, so the list still
		// scrolls normally.
		boughtBookList.setOnTouchListener(new View.OnTouchListener() 
		{       
			
					public boolean onTouch(View v, MotionEvent event) 
					{
						 if(event.getAction()==MotionEvent.ACTION_MOVE) 
			  	          {
				                if (mRefreshState == REFRESHING&&visibleLast==myAdapter.getCount()) 
				                { 
				                int top; 
				                for (int i = 0, z = event.getHistorySize(); i < z; i++)
				              		{ 
					                    top = (int) event.getHistoricalY(i); 
					                    // Drag distance past the footer's height, damped by 1.7.
					                    // Down at Y 800, move to Y 600, footer 60 high:
					                    // (600-800-60)/1.7 = -152.9, cast to -152. The bottom
					                    // padding becomes 152.
					                    top = (int) ((top - mLastMotionY - freshView.getMeasuredHeight()) / 1.7); 
					                    freshView.setPadding(freshView.getPaddingLeft(), freshView.getPaddingTop(), freshView.getPaddingRight(), -top); 
				                }
					              return false; 
	                  } 
			  	          } else if (event.getAction() == MotionEvent.ACTION_DOWN)
			  	        {
			  	        	// The press point is the baseline that the move handler measures drag
			  	        	// distance from.
			  	        	mLastMotionY = (int) event.getY(); 
			  	        }else if(event.getAction()==MotionEvent.ACTION_UP&&mRefreshState == REFRESHING&&visibleLast==myAdapter.getCount())
			  	        {
			  	        	// Positive padding means the footer was dragged out during the move;
			  	        	// only then is the next page requested.
			  	        	if(freshView.getPaddingBottom()>0&&!mIsDownloading)
			  	        	{
			  		          mystart=myAdapter.getCount();
					    	 prot = new GetOrderList(MessageCode.MSG_PURCHASED_GETPURCHASEDLIST, mystart, myNum, PurchasedActivity.this);
						        mIsDownloading = true;

			  	        	}
			  	        	freshView.setPadding(freshView.getPaddingLeft(), freshView.getPaddingTop(), freshView.getPaddingRight(), 0); 
			  	        	// Collapses the footer and selects the row just above it, so the list
			  	        	// rests on the last book.
			  	        	boughtBookList.setSelection(visibleLast-1);
			  	        	
			  	        }
				               	
		 				return false;
				
			}
			 
		});
		
		// The observer is removed before finishing so the closed screen gets no further replies.
		goBackButton.setOnClickListener(new View.OnClickListener() {
 			public void onClick(View v) {
 				ObSender.getInstance().deleteObserver(PurchasedActivity.this);

				finish();
			}
		});
		
		// First page request, offset 0. The activity is then registered to receive replies.
		prot = new GetOrderList(MessageCode.MSG_PURCHASED_GETPURCHASEDLIST, mystart, myNum, PurchasedActivity.this);
	     ObSender.getInstance().addObserver(this);
		loadmsgHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {

				// Timeout path: stops the spinner, closes the screen and shows a load-failed
				// toast.
				if (msg.what == MSG_APP_AUTH_TIMEOUT) {
					initloadingImage.clearAnimation();
	 				finish();
					Toast toast = Toast.makeText(PurchasedActivity.this,
							"加载失败", 2000);
					toast.show();
				}
	 
				super.handleMessage(msg);
			}
		};
		
		  delayRun = new Runnable() {

	            public void run() {
	                Message message = loadmsgHandler.obtainMessage();
	                message.what = MSG_APP_AUTH_TIMEOUT;
	                loadmsgHandler.sendMessage(message);
	            }
	        };
	        // Only a successful list reply or onDestroy cancels this timer. After a failed reply
	        // it keeps running, so retries still fall under the same 20 seconds from onCreate.
	        loadmsgHandler.postDelayed(delayRun, 20 * 1000);
	}
	
	 
	protected void onPause() {
		super.onPause();  
		// Pauses the analytics session for this screen; paired with onResume below.
		MobclickAgent.onPause(this);// 在onPause中调用   
}
	   protected void onResume() {
		super.onResume();   
		MobclickAgent.onResume(this);// 在onResume中调用
}
  
	 
	public void onDestroy() { 
			super.onDestroy(); 
			// Drops the pending timeout so it cannot fire finish on a destroyed activity.
			loadmsgHandler.removeCallbacks(delayRun);
	}
		   
  public void onUpdate(Observable observable, Object data) {
	}

	class PurchasedAdapter extends BaseAdapter implements
	AdapterView.OnItemClickListener 
	{
	private LayoutInflater mInflater = null;

	PurchasedAdapter(Context context)
	{

		this.mInflater = LayoutInflater.from(context);
	}

	public int getCount() 
	{
		return myPurchasedBookInfoList .size();
	}

	public PurchasedBookInfo getItem(int position) 
	{
		// Shifts by one: position 0 gives null and position 3 gives list entry 2. getView does not
		// use this method.
		position -= 1;
		if (position >= 0)
		{
			return myPurchasedBookInfoList.get(position);
		}
		else
			return null;
	}

	public long getItemId(int position)
	{
		return position;
	}



	public View getView(final int position, View convertView, ViewGroup parent) 
	{
		View view;
		// Reuses a recycled row when one is offered; a recycled row keeps its old contents until
		// the fields below overwrite them.
		if (convertView != null)
			view = convertView;
		else
			view = mInflater.inflate(R.layout.ar_already_buy_booklist_item,
					parent, false);
		// Guards the first draw before any reply, when myBookList is still empty.
		if(myBookList.size()>0)
		{
			final MyPurchasedBookInfo mybook = myBookList.get(position);
            TextView bookTitle = (TextView)view.findViewById(R.id.already_buybook_title);
			TextView bookSeri =(TextView) view.findViewById(R.id.already_buybook_seri);
			TextView bookAuther =(TextView) view.findViewById(R.id.already_buybook_author);
			TextView buyTime =(TextView) view.findViewById(R.id.alread_buybook_time);
			ImageView imageCover =(ImageView) view.findViewById(R.id.already_buybook_cover);
			Button downBookButton = (Button) view.findViewById(R.id.already_buybook_down_button);
			// A result above -1 means the book's content is already in the local database, so the
			// download button is hidden. Otherwise the button opens the shop detail screen for
			// that book.
			if(myDatabase.checkBookContent_id(""+mybook.getMyPurchasedinfo().getBookId())>-1)
			{
				downBookButton.setVisibility(View.GONE);
			}else
			{
				downBookButton.setVisibility(View.VISIBLE);
			}
			downBookButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v) 
				{
					Intent intent = new Intent(PurchasedActivity.this,BookshopBookdetailActivity.class);
					intent.putExtra("bookId",""+mybook.getMyPurchasedinfo().getBookId());
					intent.putExtra("bookName", mybook.getMyPurchasedinfo().getTitle());
					startActivity(intent);
				}
				
			});
			String creatTime="购于";
			bookTitle.setText( mybook.getMyPurchasedinfo().getTitle());
			bookAuther.setText(mybook.getMyPurchasedinfo().getAuthor());     
			// Purchase time arrives as yyyyMMddHHmmss and is shown as yyyy/M/d after the prefix.
			// If parsing fails, the label is the bare prefix.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
			Date s_date;
			try {
				s_date = sdf.parse(mybook.getMyPurchasedinfo().getCreatedOn());
				SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy/M/d");
				String datetime= sdf1.format(s_date).toString();	
				creatTime +=datetime;
			} catch (ParseException e) 
			{
				e.printStackTrace();
			}
			buyTime.setText(creatTime);
			
			String icon_key =""+mybook.getMyPurchasedinfo().getImage_pkg();
			   // Loads the cover through the cache only when a non-empty address is known.
			   // Otherwise the placeholder is set explicitly, so a recycled row does not keep
			   // another book's cover.
			   if(BookIconMap.get(icon_key)!=null&&BookIconMap.get(icon_key).length()>0)
		        {
				   try {
					loadBookIcon.loading(BookIconMap.get(icon_key),imageCover);
				} catch (Exception e) {
					e.printStackTrace();
				}
		        }
		        else
		        {
		        	imageCover.setImageResource(R.drawable.listbook_normal);
		        }
		}
		return view;
	}
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
	}
	}
	public void onEvent(int msgCode, boolean success, Object data,
			LanbenorError error) 
			{
		if (success) 
		{
			switch (msgCode) 
			{
			// purchased book list
			case MessageCode.MSG_PURCHASED_GETPURCHASEDLIST:
			     // Any success data that is not an OrderList is treated as a failure and closes
			     // the screen.
			     if (data instanceof OrderList) 
			     {
			    	 PurchasedL  = (OrderList) data;
			    	 if(PurchasedL.getTotal()==0)
				         Toast.makeText(PurchasedActivity.this, "无图书", Toast.LENGTH_SHORT).show();
			    	StringBuilder sb = null;
			    	sb = new StringBuilder();
			       // Appends the page to both row lists and joins the image keys with commas. Keys
			       // 11, 12 and 13 become "11,12,13".
			       for(int  i=0; i<PurchasedL.getItems().size(); i++)
			       	{
			    	   myPurchasedBookInfoList.add(PurchasedL.getItems().get(i));
			    	   
			       	  MyPurchasedBookInfo  myinfo = new MyPurchasedBookInfo();
					  myinfo.setBookIcon_url(null);
					  myinfo.setMyPurchasedinfo(PurchasedL.getItems().get(i));
					  myBookList.add(myinfo);
			       		if(i!=0)
			       		{
			       			sb.append(',');
			       		}
			       		sb.append(PurchasedL.getItems().get(i).getImage_pkg());
			       	}
			        
			    	Log.d("MSG_PURCHASED_GETPURCHASEDLIST:",sb.toString() );
			 	   
			    	 // Cover addresses are requested once per page, for that page's keys only; the
			    	 // size test counts all pages loaded so far.
			    	 if (myBookList.size() > 0)
					    new GetImage(MessageCode.MSG_PURCHASED_GETPURCHASEDIMAGE,sb.toString(),ITEM_W,ITEM_H,GetImage.book_icon,PurchasedActivity.this);
				  
			    	  initloadingImage.clearAnimation();
			    	  initloadingImage.setVisibility(View.INVISIBLE);
						loading_LinearLayout.setVisibility(View.INVISIBLE);
						boughtBookList.setVisibility(View.VISIBLE);
						
			    	  loadingImage.clearAnimation();
						// Resets the footer state so the next pull can arm a new page.
						mRefreshState = IDLESTATES;
						mIsDownloading = false;
						freshView.setVisibility(View.GONE);
						freshInsideView.setVisibility(View.GONE);
						loadingImage.setVisibility(View.GONE);
						myAdapter.notifyDataSetChanged();
			     }else
			     {
			    	     Toast toast = Toast.makeText(PurchasedActivity.this, "加载失败", Toast.LENGTH_LONG);
					     toast.show(); finish();
			     }
			    // Any successful list reply, valid or not, cancels the timeout.
			    loadmsgHandler.removeCallbacks(delayRun);
			break;
		    // cover image addresses
		    case MessageCode.MSG_PURCHASED_GETPURCHASEDIMAGE:
		    	// The reply maps each image key string to its resource, and only the URI is kept.
		    	// Rows drawn before this point show the placeholder until the refresh below.
		    	if(data instanceof Map<?, ?>){
		    		 Map<String,ImageResInd> imgUrlMap = (Map<String, ImageResInd>) data;
		    		 Set<String> set = imgUrlMap.keySet();
		    		 for (Iterator<String> it = set.iterator(); it.hasNext();) {
		    			 String key = it.next();
		    			 ImageResInd imgRes = imgUrlMap.get(key);
		    			 BookIconMap.put(key, imgRes.getUri());
		             }
		    		  myAdapter.notifyDataSetChanged();
		    	}
		    	break;
			default:
				break;
			}
		} else {
			switch (msgCode) {
			case MessageCode.MSG_PURCHASED_GETPURCHASEDLIST:
				initloadingImage.clearAnimation();
				// The retry prompt; tapping the text sends the request again through the listener
				// set in onCreate.
				loadingTxt.setText("获取数据失败，想重试就点我吧。");
				break;
			default:
				break;
			}
		}
	}
}
