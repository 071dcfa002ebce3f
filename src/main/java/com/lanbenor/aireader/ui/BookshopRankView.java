/*
 * Shows a paged ranking list of books, loaded from the server a page at a time and followed by a
 * cover image request for each page. The constructor wires the views, one shared spinning
 * animation and the list listeners. onStart resets to offset 0 and requests the first page.
 * onEvent appends each page's books to bookItemList, indexes them in reqBookMap by image package,
 * and then fills in cover URLs when the image reply arrives. GetLstOff acts as an in-flight
 * marker: -1 means no rank request is outstanding, the retry, scroll and footer paths check it
 * before calling getRank, and any rank reply sets it back to -1.
 */
package com.lanbenor.aireader.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.framework.winsland.R;
import com.framework.winsland.common.actionbarsherlock.app.SherlockActivity;
import com.framework.winsland.common.bean.LanbenorError;
import com.framework.lanbenor.common.media.LoadingImage;
import com.framework.winsland.common.protocol.ProtRecycle;
import com.lanbenor.aireader.AireaderData;
import com.lanbenor.aireader.AireaderPrefs;
import com.lanbenor.aireader.MessageCode;
import com.lanbenor.aireader.bitmapfun.util.DownLoadImgCache;
import com.lanbenor.aireader.protocol.GetImage;
import com.lanbenor.aireader.protocol.GetRank;
import com.lanbenor.aireader.protocol.bean.BookInfo;
import com.lanbenor.aireader.protocol.bean.ImageResInd;
import com.lanbenor.aireader.protocol.bean.Rank;
import com.lanbenor.aireader.ui.adapter.BookListAdapter;
import com.lanbenor.aireader.ui.bean.BookItemInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Set;

public class BookshopRankView implements BookshopPageView{

	private static final String TAG = BookshopRankView.class.getSimpleName();
	private SherlockActivity curActivity = null;
	private View curView = null;
	/**
	 * Fixed cover size, used both for the image cache and for each GetImage request.
	 */
	static final int ITEM_W=AireaderData.getInstance().getImageFixWidth(GetImage.book_icon);
	static final int ITEM_H=AireaderData.getInstance().getImageFixHeight(GetImage.book_icon);
	final int PAGE_ITEMS = 10;

	/**
	 * Offset of the page to request next; on a scroll-triggered load it becomes the number of
	 * books already in the adapter.
	 */
	private int LstOff = 0;
	private int PageItems = PAGE_ITEMS;
	/**
	 * Total book count reported by the last rank reply; paging stops once bookItemList reaches it.
	 */
	private int bookLstTotal = 0;
	private int visibleLast = 0;
	private int visibleCount = 0;
	/**
	 * Offset of the rank request in flight, or -1 when none is outstanding.
	 */
	private int GetLstOff = -1;

	private LinearLayout listView_at_LinearLayout;
	private LinearLayout loading_at_LinearLayout;

	private ImageView loadingImage_new;
	private TextView loadingTxt_new;
	private ImageView footerLoadingImage;
	private TextView footerLoadingTxt;
	private RotateAnimation mAnimation;

	/**
	 * Track which of the two panels is shown; every show or hide below checks and updates these
	 * flags with the visibility.
	 */
	private boolean listView_at_LinearLayout_Visible;
	private boolean loading_at_LinearLayout_Visible;

	private View footerView;

	private ListView listView;
	private BookListAdapter booklistAdapter;
	ArrayList<BookItemInfo> bookItemList;
	HashMap<String, BookItemInfo> reqBookMap;

	private LoadingImage loadCoverIcon;

	public BookshopRankView(final SherlockActivity activity,View my_view){
		curActivity = activity;
		curView = my_view;

		//设置点击重新加载的动画功能
		mAnimation = new RotateAnimation(0, 359, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,	0.5f);
		mAnimation.setInterpolator(new LinearInterpolator());
		// An infinite repeat count spins forever, one linear turn every 800 ms. The loading image and
		// the footer image share this one animation.
		mAnimation.setRepeatCount(Animation.INFINITE);
		mAnimation.setDuration(800);
		mAnimation.setFillAfter(true);

		//首先初始化两种布局
		listView_at_LinearLayout = (LinearLayout)curView.findViewById(R.id.listView_at_LinearLayout);
		loading_at_LinearLayout = (LinearLayout)curView.findViewById(R.id.loading_at_LinearLayout);

		loadingImage_new =(ImageView)curView.findViewById(R.id.loading_image);
		loadingTxt_new =(TextView)curView.findViewById(R.id.loading_txt);

		listView_at_LinearLayout_Visible = false;
		loading_at_LinearLayout_Visible = true;

		loadingTxt_new.setClickable(true);
		loadingTxt_new.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Retry from the loading panel only when no rank request is in flight, so repeated
				// taps send a single request.
				if(GetLstOff < 0){
					GetLstOff = LstOff;
					getRank();
					loadingImage_new.clearAnimation();
					loadingImage_new.startAnimation(mAnimation);
					loadingTxt_new.setText("加载中 ...");
				}
			}

		});

		//初始化list和footer
		footerView = LayoutInflater.from(activity).inflate(R.layout.ar_list_footer, null);
		footerLoadingImage = (ImageView)footerView.findViewById(R.id.loading_image);
		footerLoadingTxt = (TextView)footerView.findViewById(R.id.loading_txt);


		bookItemList = new ArrayList<BookItemInfo>();
		reqBookMap = new HashMap<String, BookItemInfo>();
		// Covers are cached at the fixed cover size, with listbook_normal as the image shown until
		// a cover is available.
		loadCoverIcon = new DownLoadImgCache(curActivity, R.drawable.listbook_normal, "iReader",ITEM_W,ITEM_H);
		listView = (ListView)curView.findViewById(R.id.rank_listView);
		booklistAdapter = new BookListAdapter(curActivity, loadCoverIcon, bookItemList);
		booklistAdapter.setAdapterType(1);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				int lastIndex = booklistAdapter.getCount();
				Log.d(TAG, "onScrollStateChanged lastIndex= "+lastIndex+" ?= "+visibleLast +" bookLstTotal="+bookLstTotal);
				// The footer sits after the adapter items, so visibleLast-1 equal to the adapter
				// count means the footer is the last visible row. With 10 books, first visible 4
				// and 7 visible, visibleLast is 11; 11-1 == 10, so the next page is requested at
				// offset 10.
				if( (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE ||
						scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) &&
						(visibleLast-1) == lastIndex ){
					LstOff = lastIndex;
					// Loads only while the server total exceeds what is loaded, and only if no
					// request is already pending.
					if(bookLstTotal>lastIndex){
						if(GetLstOff < 0){
							GetLstOff = LstOff;
							getRank();
							footerLoadingImage.clearAnimation();
							footerLoadingImage.startAnimation(mAnimation);
							footerLoadingTxt.setText("加载中 ...");
						}
						else{
							Log.e(TAG, TAG +" GetLstOff="+GetLstOff);
						}
					}
				}
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				visibleCount = visibleItemCount;
				// Index one past the last visible row; this counts the footer too.
				visibleLast = firstVisibleItem+visibleCount;
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// A footer tap is a manual load of the next page, using the current LstOff.
				if (view == footerView) {
					Log.i(TAG, "click footerView");
					//点击footer手动加载下一页,正在加载时不重复请求
					if(GetLstOff < 0){
						GetLstOff = LstOff;
						getRank();
						footerLoadingImage.clearAnimation();
						footerLoadingImage.startAnimation(mAnimation);
						footerLoadingTxt.setText("加载中 ...");
					}
				} else if(listView.getCount() <= position){
					Log.e(TAG, "listView.getCount() error "+listView.getCount()+"<="+position);
				} else {
					// 只跳转进书籍详情页，不做任何处理
					BookItemInfo bookItemInfo = (BookItemInfo)listView.getItemAtPosition(position);
					Log.d("BookshopFineView", "onItemClick bookItemInfo: " + bookItemInfo.getBookId()+" arg2= "+position+" arg3= "+id);

					final Intent intent = new Intent(curActivity,BookshopBookdetailActivity.class);
					final Bundle bundle = new Bundle();
					bundle.putSerializable("bookInfo", bookItemInfo);

					intent.putExtras(bundle);
					curActivity.startActivity(intent);
				}
			}
		});
	}
	/**
	 * Requests PageItems books starting at LstOff; the preference flag picks which of the two list
	 * codes is sent. The request is tagged with TAG, the same key given to ProtRecycle.remove in
	 * onUpdate and onDestory.
	 */
	private void getRank(){
		GetLstOff = LstOff;
		if(AireaderPrefs.getInstance().curFavoriteOrg()){
			new GetRank(MessageCode.MSG_BOOKSHO0P_RANK_GETRANK,"1007",LstOff,PageItems,curActivity).AddRecycle(TAG);
		}else{
			new GetRank(MessageCode.MSG_BOOKSHO0P_RANK_GETRANK,"1003",LstOff,PageItems,curActivity).AddRecycle(TAG);
		}
	}

	@Override
	public void onStart() {
		// Always starts from page 0 and marks that request as in flight without checking the
		// marker.
		LstOff = 0;
		GetLstOff = LstOff;

		if(listView_at_LinearLayout_Visible){
			listView_at_LinearLayout.setVisibility(View.GONE);
			listView_at_LinearLayout_Visible = false;
		}
		if(!loading_at_LinearLayout_Visible){
			loading_at_LinearLayout.setVisibility(View.VISIBLE);
			loading_at_LinearLayout_Visible = true;
		}
		if(loading_at_LinearLayout_Visible){//在重新加载界面显示获取动画
			loadingImage_new.clearAnimation();
			loadingImage_new.startAnimation(mAnimation);
			loadingTxt_new.setText("加载中 ...");
		}

		// The footer is removed once every book is loaded or on an empty page, so a restart puts
		// it back; it is added before setAdapter, the order older ListView versions require.
		if(listView.getFooterViewsCount()<=0){//footer已被移除时重新添加
			listView.addFooterView(footerView);
		}

		listView.setAdapter(booklistAdapter);
		getRank();
	}

	@Override
	public void onUpdate(Observable observable, Object data) {
		Log.d(TAG, TAG+" onUpdate observable:"+observable +" data:"+data);
		// On a navigation change, pending requests, loaded books and cover lookups are dropped so
		// the new list starts empty.
		if (data instanceof String && ((String)data).equals("navChanged")) {
			ProtRecycle.getInstance().remove(TAG);
			LstOff = 0;
			bookItemList.clear();
			reqBookMap.clear();
			onStart();
			// onStart has already asked for page 0; this redraws the now empty list.
			booklistAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onDestory() {
		Log.d(TAG, TAG+" onDestroy begin");
		ProtRecycle.getInstance().remove(TAG);

		bookItemList.clear();
		reqBookMap.clear();
		LstOff = 0;
		// Also puts the loading panel back, so the next onStart begins from the loading state.
		PageItems = PAGE_ITEMS;

		if(listView_at_LinearLayout_Visible){
			listView_at_LinearLayout.setVisibility(View.GONE);
			listView_at_LinearLayout_Visible = false;
		}
		if(!loading_at_LinearLayout_Visible){
			loading_at_LinearLayout.setVisibility(View.VISIBLE);
			loading_at_LinearLayout_Visible = true;
		}

		Log.d(TAG, TAG+" onDestroy end");
	}

	@Override
	public void onEvent(int msgCode, boolean success, Object data,
			LanbenorError error) {
		if(msgCode == MessageCode.MSG_BOOKSHO0P_RANK_GETRANK){
			// Cleared on failure as well, so the retry text can start a new request.
			GetLstOff = -1;
			if(!success){
				// The failure text turns the visible loading text into the retry control handled
				// by the click listeners.
				if(listView_at_LinearLayout_Visible){
					footerLoadingImage.clearAnimation();
					footerLoadingTxt.setText("获取数据失败，想重试就点我吧。");
				}
				if(loading_at_LinearLayout_Visible){
					loadingImage_new.clearAnimation();
					loadingTxt_new.setText("获取数据失败，想重试就点我吧。");
				}
			}
		}
		// Failed cover replies, and failed rank replies after the retry text is set, stop here
		// with nothing else changed.
		if(!success) {
			return;
		}

		StringBuilder sb = new StringBuilder();
		switch (msgCode) {
		case MessageCode.MSG_BOOKSHO0P_RANK_GETIMAGE://封面图片
			// Keys are image package ids as strings, the same keys put into reqBookMap; ids with
			// no matching book are skipped.
			if (data instanceof Map){
				@SuppressWarnings("unchecked")
				Map<String, ImageResInd> imgUrlMap = (Map<String, ImageResInd>)data;
				Set<String> set = imgUrlMap.keySet();
				Iterator<String> it = set.iterator();
				while(it.hasNext()){
					String itemId = it.next();
					ImageResInd imgRes = imgUrlMap.get(itemId);
					BookItemInfo bookItemInfo = reqBookMap.get(itemId);
					if (bookItemInfo != null)
						bookItemInfo.setImgUrl(imgRes.getUri());
				}
				booklistAdapter.notifyDataSetChanged();
			}else{
				Log.e(TAG, "onEvent instance error msgCode=" + msgCode);
			}
			break;
		case MessageCode.MSG_BOOKSHO0P_RANK_GETRANK://排行榜
			if (data instanceof Rank){
				Rank rank = (Rank) data;
				List<BookInfo> listBooks = rank.items;
				// Stored before the empty check, so the scroll listener's total always follows the
				// latest reply.
				bookLstTotal = (int) rank.total;
				// An empty page removes the footer, hides the loading panel and shows a toast.
				if(listBooks.size() <= 0){
					if(listView_at_LinearLayout_Visible){
						footerLoadingImage.clearAnimation();
						listView.removeFooterView(footerView);
					}
					if(loading_at_LinearLayout_Visible){
						loading_at_LinearLayout.setVisibility(View.GONE);
						loading_at_LinearLayout_Visible = false;
					}
					Toast.makeText(curActivity, "无图书", Toast.LENGTH_SHORT).show();
					break;
				}
				else{
					if(!listView_at_LinearLayout_Visible){
						listView_at_LinearLayout.setVisibility(View.VISIBLE);
						listView_at_LinearLayout_Visible = true;
					}
					if(loading_at_LinearLayout_Visible){
						loading_at_LinearLayout.setVisibility(View.GONE);
						loading_at_LinearLayout_Visible = false;
					}
					for(int i=0;i<listBooks.size();i++){
						BookInfo bookInfo = listBooks.get(i);
						if(bookInfo == null){
							Log.e(TAG, "MSG_BOOKSHO0P_RANK_GETRANK bookInfo is null i="+i);
						}
						else{
							// Rating is passed as a string; item id is 0 and the image URL is null
							// until the cover reply fills it in.
							BookItemInfo bookItemInfo = new BookItemInfo(bookInfo.getBookId(),bookInfo.getCharge_mode(),bookInfo.getCp(),
									bookInfo.getCooperation_model(),
									bookInfo.getGuid(),bookInfo.getStatus(),bookInfo.getState(),bookInfo.getImage_pkg(),0,
									bookInfo.getTitle(),""+bookInfo.getComment_rating(),bookInfo.getPrice(),bookInfo.getLength(),
									bookInfo.getAuthor(),bookInfo.getDescription(),null,
									bookInfo.getCharge_channel(),bookInfo.isIs_serial());
							bookItemList.add(bookItemInfo);
							// A later book with the same image package replaces the earlier map
							// entry, so only that book gets the cover URL.
							reqBookMap.put(""+bookInfo.getImage_pkg(), 
									bookItemList.get(bookItemList.size()-1));
							// Builds a comma-separated id list, for example three books give
							// "a,b,c".
							if(0 != sb.length()){
								sb.append(',');
							}
							sb.append(bookInfo.getImage_pkg());
						}
					}
					// With a total of 25 and pages of 10, the third page brings the list to 25 and
					// the footer is removed.
					if(bookLstTotal <= bookItemList.size()){//所列书都已获取到
						footerLoadingImage.clearAnimation();//关闭footer
						listView.removeFooterView(footerView);
					}
					booklistAdapter.notifyDataSetChanged();
					// Covers are requested only for the books of this page, with the same TAG so
					// they are dropped with the rank requests.
					new GetImage(MessageCode.MSG_BOOKSHO0P_RANK_GETIMAGE,sb.toString(),ITEM_W,ITEM_H,GetImage.book_icon,curActivity).AddRecycle(TAG);
				}
			} else{
				Log.e(TAG, "onEvent instance error msgCode=" + msgCode);
			}
			break;
		default:
			Log.e(TAG, "unknown MessageCode: " + msgCode);
		}
	}

}
