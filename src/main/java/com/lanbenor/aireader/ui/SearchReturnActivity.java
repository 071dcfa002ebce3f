/*
 * Runs a paged book search for one query and appends the results to a list as the user scrolls to
 * its bottom. onCreate builds the list with a hidden loading footer, wires the scroll and click
 * listeners, and sends the first page request. onEvent receives each page and appends its books to
 * bookItemList, which BookListAdapter shares. It records each book in reqBookMap under its image
 * package id and then asks for cover URLs for that page. The cover answer looks the books up in
 * that map and sets their image URLs. mRefreshState stops scrolling from sending a new page
 * request while one is pending.
 */
package com.lanbenor.aireader.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.framework.winsland.R;
import com.framework.winsland.common.bean.LanbenorError;
import com.framework.lanbenor.common.media.LoadingImage;
import com.umeng.analytics.MobclickAgent;
import com.lanbenor.aireader.AireaderData;
import com.lanbenor.aireader.MessageCode;
import com.lanbenor.aireader.bitmapfun.util.DownLoadImgCache;
import com.lanbenor.aireader.protocol.GetImage;
import com.lanbenor.aireader.protocol.Search;
import com.lanbenor.aireader.protocol.bean.BookInfo;
import com.lanbenor.aireader.protocol.bean.EBookItem;
import com.lanbenor.aireader.protocol.bean.ImageResInd;
import com.lanbenor.aireader.protocol.bean.SearchResult;
import com.lanbenor.aireader.ui.adapter.BookListAdapter;
import com.lanbenor.aireader.ui.bean.BookItemInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Set;

/**
 * Shows paged search results for the "query" extra. Pages of PageItems books are requested with
 * message code MSG_SEARCH and cover URLs with 11117, and both answers arrive in onEvent.
 */
public class SearchReturnActivity extends AireaderActionBarActivity{	
	private final static String TAG = SearchReturnActivity.class.getSimpleName();
	/**
	 * Cover size for image type book_icon. The same type is sent with GetImage in onEvent, so the
	 * cached size and the requested size stay in step.
	 */
	final static int ITEM_W = AireaderData.getInstance().getImageFixWidth(GetImage.book_icon);
	final static int ITEM_H = AireaderData.getInstance().getImageFixHeight(GetImage.book_icon);	
	
	private BookListAdapter booklistAdapter;
	private ListView listView;
	private LayoutInflater inflater;
	private LinearLayout freshView;
	private LinearLayout freshInsideView;
	private ImageView footLoadingImage;
	private RotateAnimation mAnimation;
	private LinearLayout loading_at_LinearLayout;
	private LinearLayout listView_at_LinearLayout;
	private ImageView loadingImage;
	
	ArrayList<BookItemInfo> bookItemList;
	HashMap<String, BookItemInfo> reqBookMap;
	private LoadingImage loadCoverIcon;
	
	private String query;
	/**
	 * Newest open instance. onCreate finishes any earlier instance it finds here, so a new search
	 * replaces the old screen. onDestroy clears this only if it still points at the destroyed
	 * instance.
	 */
	static SearchReturnActivity srActivityIns = null;
	
	final int PAGE_ITEMS = 10; 
	/**
	 * Offset of the next page request. It starts at 0 for the first page and is set to the adapter
	 * count when the footer comes into view.
	 */
	private int LstOff = 0;
	private int PageItems = 10;
	/**
	 * Total number of matches reported in the last page answer. More pages are requested only
	 * while it exceeds LstOff.
	 */
	private int bookLstTotal = 0;
	
	/**
	 * Index of the last visible list row, footer included, updated in onScroll.
	 */
	private int visibleLast = 0; 
	private int visibleCount = 0;
	/**
	 * Holds IDLESTATES or REFRESHING. It becomes REFRESHING when a further page is requested and
	 * returns to IDLESTATES when a page arrives or a request fails, so repeated idle scrolls at
	 * the bottom don't send the same request twice.
	 */
	private int mRefreshState = 0;
	private final int IDLESTATES = 0;
	private final int REFRESHING = 1;

	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setSearchViewDefaultOn(true);
        setContentView(R.layout.ar_search_return);
        if(srActivityIns == null)
		{
        	srActivityIns = this;
		}
		else{
			srActivityIns.finish();
			srActivityIns = this;
		}

        // Makes one full turn around the view's centre every 800 ms, linear and repeating forever.
        // The same animation drives both the full-screen spinner and the footer spinner.
        mAnimation = new RotateAnimation(0, +359, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		mAnimation.setInterpolator(new LinearInterpolator());
		mAnimation.setRepeatCount(RotateAnimation.INFINITE);
		mAnimation.setDuration(800);
		mAnimation.setFillAfter(true);
        
        Intent ibook = getIntent();
        this.query = ibook.getStringExtra("query");

        setQueryText(query);
        
        bookItemList = new ArrayList<BookItemInfo>();
        reqBookMap = new HashMap<String, BookItemInfo>();
        // Cover loader that uses listbook_normal as its placeholder and the book_icon size. The
        // adapter calls it for each row that has a cover URL.
        loadCoverIcon = new DownLoadImgCache(this, R.drawable.listbook_normal, "iReader", ITEM_W, ITEM_H);
        
        listView = (ListView) findViewById(R.id.rank_listView);
        booklistAdapter = new BookListAdapter(this, loadCoverIcon, bookItemList);
		
		inflater = LayoutInflater.from(this);
		
		freshView = (LinearLayout) inflater.inflate(R.layout.ar_list_footer, null);
		freshInsideView = (LinearLayout)freshView.findViewById(R.id.loading_inside_view);
		footLoadingImage = (ImageView)freshView.findViewById(R.id.loading_image);
		// The footer is added before setAdapter, which older ListView versions require. It starts
		// hidden and is shown only while a further page is loading.
		listView.addFooterView(freshView);
		freshView.setVisibility(View.GONE);
		freshInsideView.setVisibility(View.GONE);
		footLoadingImage.setVisibility(View.GONE);
		listView.setAdapter(booklistAdapter);
		
		loading_at_LinearLayout = (LinearLayout)findViewById(R.id.loading_at_LinearLayout);
		listView_at_LinearLayout = (LinearLayout)findViewById(R.id.listView_at_LinearLayout);
		// Until the first answer arrives, the list is hidden and the spinning full-screen loading
		// view is shown; onEvent swaps them.
		listView_at_LinearLayout.setVisibility(View.GONE);
		loadingImage = (ImageView)loading_at_LinearLayout.findViewById(R.id.loading_image);
        loadingImage.clearAnimation();
        loadingImage.startAnimation(mAnimation);
        
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
				int lastIndex = booklistAdapter.getCount()-1;
				// The footer follows the last book, so its position equals the adapter count: with
				// 10 books the footer is row 10.
				lastIndex=lastIndex+1; 
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					// This fires only when scrolling stops with the footer as the last visible
					// row. Example: with 10 books, firstVisibleItem 4 and 7 visible rows give
					// visibleLast 10, so LstOff becomes 10. If bookLstTotal is 25 and nothing is
					// pending, a request for books 10 to 19 is sent.
					if (visibleLast == lastIndex ) {
						LstOff=lastIndex;
						if (bookLstTotal > LstOff && mRefreshState==IDLESTATES) {
							// get more
							freshView.setVisibility(View.VISIBLE);
							freshInsideView.setVisibility(View.VISIBLE);
							footLoadingImage.setVisibility(View.VISIBLE);
							footLoadingImage.clearAnimation();
							footLoadingImage.startAnimation(mAnimation);
							mRefreshState=REFRESHING;
							new Search(MessageCode.MSG_SEARCH, query, "ebook", LstOff, PageItems, SearchReturnActivity.this);
						}
					}					
				}				
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				visibleCount = visibleItemCount;
				visibleLast = (firstVisibleItem+visibleItemCount)-1;				
			}
		});
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {        
        	
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

	        	BookItemInfo bookItemInfo = (BookItemInfo) listView.getItemAtPosition(position);
	        	// the loading footer carries no book
	        	if (bookItemInfo == null) {
	        		return;
	        	}
	        	Log.d("BookshopFineView","onItemClick bookItemInfo: "+bookItemInfo.getBookId()+" arg2= "+position+" arg3= "+id);

	        	Intent intent = new Intent(SearchReturnActivity.this, BookshopBookdetailActivity.class); 
	        	Bundle bundle = new Bundle();
	        	bundle.putSerializable("bookInfo", bookItemInfo);
	        	intent.putExtras(bundle);
	        	startActivity(intent);
			}   		
    	});
        
        // For the first page LstOff is still 0, so this asks for books 0 to PageItems-1; the
        // answer comes back through onEvent.
        new Search(MessageCode.MSG_SEARCH, query, "ebook", LstOff, PageItems, this);
    }
	
	public void onStart() {
        super.onStart();
    }
		
    public void onDestroy() {
        super.onDestroy();
        if (srActivityIns == this) {
        	srActivityIns = null;
        }
        loadingImage.clearAnimation();
        footLoadingImage.clearAnimation();
	}
	
	protected void onPause() {  
		super.onPause();
	    MobclickAgent.onPause(this);
	} 
	
	protected void onResume() {  
		super.onResume();
	    MobclickAgent.onResume(this);
	} 
	

	public void onUpdate(Observable observable, Object data) {
		Log.d(TAG, TAG+"onUpdate observable:"+observable+" data:"+data);
	}

	/**
	 * Callback for both request kinds. MSG_SEARCH delivers a SearchResult page, and 11117 delivers
	 * a map of cover URLs keyed by image package id. Any answer, failed or not, replaces the
	 * full-screen loading view with the list.
	 */
	public void onEvent(int msgCode, boolean success, Object data,	LanbenorError error) {	

		loading_at_LinearLayout.setVisibility(View.GONE);
		listView_at_LinearLayout.setVisibility(View.VISIBLE);

		if(!success) {
			Toast.makeText(this, "获取数据出错", Toast.LENGTH_SHORT).show();
			// A failed page request goes back to idle, so the next scroll to the footer asks again.
			if (msgCode == MessageCode.MSG_SEARCH) {
				mRefreshState = IDLESTATES;
				freshView.setVisibility(View.GONE);
			}
			return;
		}
		
		StringBuilder sb = new StringBuilder();
		switch (msgCode) {
			case MessageCode.MSG_SEARCH:
			if (data instanceof SearchResult) {
				
				SearchResult sr = (SearchResult)data;
				EBookItem ebookItem = sr.getEbooks(); 

				List<BookInfo> listBooks = ebookItem.getItems();  
            
            	// The total is refreshed from every page, so the scroll listener's more-pages
            	// check follows the latest count.
            	bookLstTotal = (int) ebookItem.getTotal();
				if (listBooks.size()>0) {
					
					BookInfo bookInfo;
					BookItemInfo bookItemInfo;
					
					for (int i=0; i<listBooks.size(); i++) {
	
						bookInfo = listBooks.get(i);
						bookItemInfo = new BookItemInfo(bookInfo.getBookId(),bookInfo.getCharge_mode(),bookInfo.getCp(),
								bookInfo.getCooperation_model(),bookInfo.getGuid(),bookInfo.getStatus(), bookInfo.getState(),
								bookInfo.getImage_pkg(),0,bookInfo.getTitle(),
								bookInfo.getComment_rating()+"",bookInfo.getPrice(),
								bookInfo.getLength(),bookInfo.getAuthor(),bookInfo.getDescription(),
								null,bookInfo.getCharge_channel(),bookInfo.isIs_serial());
						bookItemList.add(bookItemInfo);
						// The key is the image package id as a string, which is the key the cover
						// answer is looked up by. If two books share a package id, the later one
						// replaces the earlier entry and only it receives the URL.
						reqBookMap.put(bookInfo.getImage_pkg()+"",bookItemList.get(bookItemList.size()-1));
	
						// Builds a comma-separated id list; for example, ids 5, 8 and 9 become
						// "5,8,9".
						if( i != 0) sb.append(',');
					    sb.append(bookInfo.getImage_pkg());
					}
					
					// Books are shown at once with the placeholder cover. The real covers appear
					// after the 11117 answer fills in their URLs.
					booklistAdapter.notifyDataSetChanged();

					// Only this page's package ids are sent, so each cover answer covers just the
					// newly added books.
					new GetImage(11117, sb.toString(), ITEM_W, ITEM_H, GetImage.book_icon, SearchReturnActivity.this);
					
					
					// Resetting to idle here lets the next scroll to the footer ask for the
					// following page.
					mRefreshState = IDLESTATES;
					freshView.setVisibility(View.GONE);
					freshInsideView.setVisibility(View.GONE);
		    		footLoadingImage.clearAnimation();
		    		footLoadingImage.setVisibility(View.GONE);
		    		
		    		loadingImage.clearAnimation();
		    		loadingImage.setVisibility(View.GONE);
					
					return;
				}
				else{
					// An empty page adds no rows; the toast is the only feedback.
					Toast.makeText(this, "没有搜到结果", Toast.LENGTH_SHORT).show();
				}
							
            }
			else{
				Log.e(TAG, "onEvent instance error msgCode="+msgCode);
			}
			break;
			
			case 11117:
				if (data instanceof Map) {
					@SuppressWarnings("unchecked")
					Map<String, ImageResInd> imgUrlMap = (Map)data;
					Set<String> set = imgUrlMap.keySet();
					Iterator it = set.iterator();
					
					while (it.hasNext()) {
		                String key = (String)it.next();
		                ImageResInd imgRes = imgUrlMap.get(key);

		                // The URL is stored on the same BookItemInfo object that bookItemList
		                // holds, so the adapter picks it up after notifyDataSetChanged.
		                BookItemInfo bookItemInfo = reqBookMap.get(key);
		                bookItemInfo.setImgUrl(imgRes.getUri());
		            }
					booklistAdapter.notifyDataSetChanged();
					return;
				}
				else{
					Log.e(TAG, "onEvent instance error msgCode="+msgCode);
				}
				break;
			default:
			Log.e(TAG, "unknown MessageCode: "+msgCode);
		}
	}	
}
