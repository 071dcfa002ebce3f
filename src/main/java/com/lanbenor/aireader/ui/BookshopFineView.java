/*
 * Runs the featured page of the bookshop: a swiping gallery of promotions, one small promotion
 * image, two shortcut buttons and a paged list of ranked books below them. onStart resets state,
 * sends a recommend-list request and the first rank page, and starts a timer that advances the
 * gallery. Results come back through onEvent, which turns recommend items into gallery entries,
 * book pages into list rows, and image replies into URLs on those entries. GetLstOff marks a rank
 * request in flight, so scrolling, footer taps and retry taps never start a second one. onDestory
 * undoes onStart, and onUpdate chains the two when the navigation changes.
 */
package com.lanbenor.aireader.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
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
import com.umeng.analytics.MobclickAgent;
import com.lanbenor.aireader.AireaderData;
import com.lanbenor.aireader.AireaderPrefs;
import com.lanbenor.aireader.MessageCode;
import com.lanbenor.aireader.bitmapfun.util.DownLoadImgCache;
import com.lanbenor.aireader.protocol.GetCatalog;
import com.lanbenor.aireader.protocol.GetImage;
import com.lanbenor.aireader.protocol.GetRank;
import com.lanbenor.aireader.protocol.GetRecommendList;
import com.lanbenor.aireader.protocol.bean.BookInfo;
import com.lanbenor.aireader.protocol.bean.ImageResInd;
import com.lanbenor.aireader.protocol.bean.Rank;
import com.lanbenor.aireader.protocol.bean.RecommendItem;
import com.lanbenor.aireader.ui.adapter.BookGalleryAdapter;
import com.lanbenor.aireader.ui.adapter.BookListAdapter;
import com.lanbenor.aireader.ui.bean.BookItemInfo;
import com.lanbenor.aireader.ui.bean.GalleryItemInfo;
import com.lanbenor.aireader.ui.widget.PageGallery;
import com.lanbenor.aireader.ui.widget.PageIndicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class BookshopFineView implements BookshopPageView{
    /**
     * Besides logging, TAG is the key every request here is registered under with AddRecycle, and
     * the key onDestory passes to ProtRecycle.remove.
     */
    private static final String TAG = BookshopFineView.class.getSimpleName();
    private SherlockActivity curActivity = null;
    private View curView = null;
    private Context mycontext;
    
    /**
     * Fixed at class load from the book_promotionGraphic entry; the same key is sent with the
     * gallery image request, so decoded and requested sizes agree.
     */
    static final int GALLERY_W = AireaderData.getInstance().getImageFixWidth(GetImage.book_promotionGraphic);
    static final int GALLERY_H = AireaderData.getInstance().getImageFixHeight(GetImage.book_promotionGraphic);
    /**
     * The first recommend item with a non-zero crank category; null until a recommend list
     * supplies one, and the click listener does nothing while it is null.
     */
    private GalleryItemInfo smallRecommendItem;
    /**
     * Kept so the task can be cancelled before a new one is scheduled in onStart.
     */
    private MyTimerTask timerTask;
    private View headerView;
    private LoadingImage loadGalleryBmp;
    private BookGalleryAdapter galleryAdapter;
    private PageIndicator indic;
    private PageGallery viewFlow;
    private ArrayList<GalleryItemInfo> galleryItemList;
    /**
     * Maps an image package, as a string, to the gallery entry (or small recommend item) waiting
     * for its URL; matched entries are removed when the image reply arrives.
     */
    private HashMap<String, GalleryItemInfo> reqGalleryMap;
    private ImageView smallRecommendImageview;
    private LoadingImage smallRecommendBmp;
    private Button newbook_btn;
    private Button hotbook_btn;
    
    private View footerView;
    private ArrayList<BookItemInfo> bookItemList;
    /**
     * Same role as reqGalleryMap for list rows: image package string to the BookItemInfo whose
     * cover URL is still pending.
     */
    private HashMap<String, BookItemInfo> reqBookMap;
    static final int ITEM_W = AireaderData.getInstance().getImageFixWidth(
            GetImage.book_icon);
    static final int ITEM_H = AireaderData.getInstance().getImageFixHeight(
            GetImage.book_icon);
    /**
     * Rank page size; PageItems starts at this value and onDestory puts it back.
     */
    final int PAGE_ITEMS = 10;
    private LoadingImage loadCoverIcon;
    private ListView listView;
    private BookListAdapter booklistAdapter;
    private LinearLayout loading_at_LinearLayout,fine_LinearLayout; 
    private ImageView footerLoadingImage,loadingImage_new;
    private TextView footerLoadingTxt,loadingTxt_new;
    /**
     * Offset sent with the next rank request; it is set to the number of books already loaded, so
     * the next page follows them.
     */
    private int LstOff = 0;
    private int PageItems = PAGE_ITEMS;
    /**
     * Total book count reported by the last rank reply; while it exceeds the loaded count,
     * reaching the bottom loads another page.
     */
    private int bookLstTotal = 0;
    /**
     * One past the last visible row, header and footer included, as recorded by onScroll.
     */
    private int visibleLast = 0;
    private int visibleCount = 0;
    /**
     * -1 means no rank request is pending; otherwise it holds the offset of the pending one. Every
     * request path checks it first, and the rank reply resets it whether or not it succeeded.
     */
    private int GetLstOff = -1;
    /**
     * One spinning animation shared by the top loading image and the footer loading image.
     */
    private RotateAnimation mAnimation;
    private boolean galleryMoved;
    private Timer galleryAutoMoveTimer;
    private int galleryAutoMoveIndex;
    /**
     * The what value the timer task posts and the handler matches to advance the gallery.
     */
    private final int GALLERY_AUTO_MOVE_MESSAGE = 2;
    
    
    private ImageView leftView, rightView;
    
    
    
    
    /**
     * Builds and wires every view once; no request is sent here, since onStart does that.
     */
    public BookshopFineView(SherlockActivity activity, View view,ViewPager mainPager){
Log.d(TAG, TAG+" construct ");
        curActivity = activity;
        curView = view;
        mycontext = activity;
        // Turns 0 to 359 degrees about the view's centre, linearly, once every 800 ms, repeating
        // without end.
        mAnimation = new RotateAnimation(0, 359, Animation.RELATIVE_TO_SELF,
                (float)0.5, Animation.RELATIVE_TO_SELF, (float)0.5);
        mAnimation.setInterpolator(new LinearInterpolator());
        mAnimation.setRepeatCount(Animation.INFINITE);
        mAnimation.setDuration(800);
        mAnimation.setFillAfter(true);
        
        
        // The header starts invisible and is only shown once the first rank page arrives.
        LayoutInflater inflater = LayoutInflater.from(activity);
        //header
        headerView = inflater.inflate(R.layout.ar_bookshop_header,null);
        ((LinearLayout)headerView).setVisibility(View.INVISIBLE);
        //footer
        footerView = inflater.inflate(R.layout.ar_list_footer, null);
        footerLoadingImage = (ImageView)footerView.findViewById(R.id.loading_image);
        footerLoadingTxt = (TextView)footerView.findViewById(R.id.loading_txt);
        
        //gallery header
        galleryItemList = new ArrayList<GalleryItemInfo>();
        reqGalleryMap = new HashMap<String, GalleryItemInfo>();
        // Gallery images are cached and decoded at the promotion size; the small recommend loader
        // below uses its own fixed 225 by 120 size.
        loadGalleryBmp = new DownLoadImgCache(curActivity,
                R.drawable.small_recommend_back, "iReader",
                GALLERY_W, GALLERY_H);
        indic = (PageIndicator) headerView.findViewById(R.id.viewflowindic);
        indic.setVisibility(View.INVISIBLE);
        viewFlow = (PageGallery) headerView.findViewById(R.id.viewFlow);
        float gallery_image_w = activity.getResources().getDimension(
                R.dimen.recommend_gallery_image_width);
        float gallery_image_h = activity.getResources().getDimension(
                R.dimen.recommend_gallery_height);
     // The adapter is given galleryItemList itself, so onEvent clears and refills that list and
     // then notifies the adapter instead of building a new one.
     galleryAdapter = new BookGalleryAdapter(curActivity, galleryItemList,
                loadGalleryBmp, (int) gallery_image_w, (int) gallery_image_h);
        smallRecommendBmp = new DownLoadImgCache(curActivity, 
                R.drawable.small_recommend_back,
                "iReader", 225, 120);
        smallRecommendImageview = (ImageView)headerView.findViewById(R.id.smallrecommend_imageview);
        viewFlow.setFocusable(true);
        viewFlow.setmPager(mainPager);
        viewFlow.setAdapter(galleryAdapter);
        viewFlow.setOnItemClickListener(new OnItemClickListener(){

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1,
                    int position, long arg3) {
                // The guard avoids a modulo by zero when no gallery items have loaded yet.
                if(galleryItemList!=null&&galleryItemList.size()>0){
                    // Gallery positions may run past the item count and are wrapped back onto the
                    // list. For example, position 500 with 3 items gives index 2.
                    int i = position % galleryItemList.size();
                    Log.i(TAG, "position=:" + i); 
                    GalleryItemInfo galleryItem = galleryItemList.get(i) ;
                    // The analytics event name depends on which side the preference selects; the
                    // item name is sent as the event value.
                    if (AireaderPrefs.getInstance().curFavoriteOrg()) {
                        MobclickAgent
                        .onEvent(mycontext,
                                "Original_special_touch",
                                galleryItem.getName());
                    } else {// pub
                        MobclickAgent
                        .onEvent(mycontext,
                                "Publish_special_touch",
                                galleryItem.getName());
                    }
                    // Type 1 opens the category rank screen with the item id as category; any
                    // other type opens the book detail screen with the id as book id.
                    if(galleryItem.getType() == 1){// jump to catalog
                        Intent intent = new Intent(mycontext, BookshopCategoryRankActivity.class);
                        intent.putExtra("catagroyid", ""+galleryItem.getId());
                        intent.putExtra("catagroyname", ""+galleryItem.getName());
                        // The description extra is always present, as an empty string when the
                        // item has none.
                        if(galleryItem.getDescription()!=null)
                            intent.putExtra("description", galleryItem.getDescription());
                        else
                            intent.putExtra("description", "");
                        mycontext.startActivity(intent);
                    }
                    else{
                        Intent intent = new Intent(mycontext, BookshopBookdetailActivity.class);
                        intent.putExtra("bookId", ""+galleryItem.getId());
                        intent.putExtra("bookName", ""+galleryItem.getName());
                        mycontext.startActivity(intent);
                    }
                }
                
            }
            
        });
        // Keeps the page indicator in step with the gallery, using the same wrap as the click
        // handler.
        viewFlow.setOnItemSelectedListener(new OnItemSelectedListener(){

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                    int position, long arg3) {
                if(galleryItemList!=null&&galleryItemList.size()>0){
                    int i = position % galleryItemList.size();
                    Log.i(TAG, "position=:" + i); 
                    indic.setSelected(i);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                
            }
            
        });
        // Same routing as a gallery tap, applied to the single small recommend item.
        smallRecommendImageview.setOnClickListener(new OnClickListener(){

            @Override
            public void onClick(View v) {
                if(smallRecommendItem!=null){
                    if (AireaderPrefs.getInstance().curFavoriteOrg()) {
                        MobclickAgent
                        .onEvent(mycontext,
                                "Original_special_touch",
                                smallRecommendItem.getName());
                    } else {// pub
                        MobclickAgent
                        .onEvent(mycontext,
                                "Publish_special_touch",
                                smallRecommendItem.getName());
                    }
                    if(smallRecommendItem.getType() == 1){
                        Intent intent = new Intent(mycontext, BookshopCategoryRankActivity.class);
                        intent.putExtra("catagroyid", ""+smallRecommendItem.getId());
                        intent.putExtra("catagroyname", ""+smallRecommendItem.getName());
                        if(smallRecommendItem.getDescription()!=null)
                            intent.putExtra("description", smallRecommendItem.getDescription());
                        else
                            intent.putExtra("description", "");
                        mycontext.startActivity(intent);
                    }
                    else{
                        Intent intent = new Intent(mycontext, BookshopBookdetailActivity.class);
                        intent.putExtra("bookId", ""+smallRecommendItem.getId());
                        intent.putExtra("bookName", ""+smallRecommendItem.getName());
                        mycontext.startActivity(intent);
                    }
                }
                
            }
            
        });
        // Each shortcut button opens the category rank screen with a fixed category id chosen by
        // the preference and an empty description.
        newbook_btn = (Button)headerView.findViewById(R.id.newbook_btn);
        newbook_btn.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(curActivity, BookshopCategoryRankActivity.class);
                // The id depends on the preference, matching the two sides used elsewhere in this
                // class.
                if(AireaderPrefs.getInstance().curFavoriteOrg())
                    intent.putExtra("catagroyid", "1008");
                else
                    intent.putExtra("catagroyid", "1004");
                intent.putExtra("catagroyname", curActivity.getString(R.string.newbook_txt));
                intent.putExtra("description", "");
                curActivity.startActivity(intent);
            }
        });
        // Built like the new-book button, with its own pair of ids and the freebook_txt string as
        // the screen name.
        hotbook_btn = (Button) headerView.findViewById(R.id.hotbook_btn);
        hotbook_btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
              Intent intent = new Intent(curActivity, BookshopCategoryRankActivity.class);
              if(AireaderPrefs.getInstance().curFavoriteOrg())
                  intent.putExtra("catagroyid", "1009");
              else
                  intent.putExtra("catagroyid", "1005");
              intent.putExtra("catagroyname", curActivity.getString(R.string.freebook_txt));
              intent.putExtra("description", "");
              curActivity.startActivity(intent);
            }
        });
        
        // list
        bookItemList = new ArrayList<BookItemInfo>();
        reqBookMap = new HashMap<String, BookItemInfo>();
        loadCoverIcon = new DownLoadImgCache(curActivity,R.drawable.listbook_normal,
                "iReader", ITEM_W, ITEM_H);
        // The list and both loading layouts come from the page view passed in; the header and
        // footer are separate inflated views added in onStart.
        listView = (ListView) curView.findViewById(R.id.listView_main);
        booklistAdapter = new BookListAdapter(curActivity, loadCoverIcon,
                bookItemList);
        loading_at_LinearLayout = (LinearLayout)curView.findViewById(R.id.loading_at_LinearLayout);
        fine_LinearLayout = (LinearLayout)curView.findViewById(R.id.fine_LinearLayout);
        loadingImage_new = (ImageView) loading_at_LinearLayout.findViewById(R.id.loading_image);
        loadingTxt_new =(TextView) loading_at_LinearLayout.findViewById(R.id.loading_txt);

        // The top loading text doubles as a retry button once a failure message has been put on
        // it.
        loadingTxt_new.setClickable(true);
        loadingTxt_new.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Skipped while a rank request is pending. A retry refetches both the
                        // recommend list and the rank page at the current offset.
                        if (GetLstOff < 0) {
                            GetLstOff = LstOff;
                            getRecommend();
                            getRank();
                            
                            loadingImage_new.clearAnimation();
                            loadingImage_new.startAnimation(mAnimation);
                            loadingTxt_new.setText("加载中 ...");
                        }
                    }

                });
        // Loads the next rank page when the list settles with its footer row in view.
        listView.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Count of books in the adapter, without the header and footer rows.
                int lastIndex = booklistAdapter.getCount();
                Log.d("BookshopFineView", "onScrollStateChanged state=" + scrollState
                        + " lastIndex= " + lastIndex + " ?= " + visibleLast
                        + " bookLstTotal=" + bookLstTotal);
                if (scrollState == OnScrollListener.SCROLL_STATE_IDLE
                        || scrollState == OnScrollListener.SCROLL_STATE_FLING) {
                    // The header, the books and the footer make lastIndex + 2 rows, so this holds
                    // exactly when the footer is the last visible row. For example, with 10 books
                    // the footer is visible when visibleLast is 12, and 12 - 1 == 10 + 1.
                    if ((visibleLast - 1 == lastIndex + 1)) {
                        LstOff = lastIndex;
                        // Without this check, the footer shown after the final page would request
                        // past the end on every scroll.
                        if (bookLstTotal > lastIndex) {//in case of coming to the buttom repeatly
                            // 如果有一个启动获取就不在启动，否则就启动获取
                            if (GetLstOff < 0) {
                                GetLstOff = LstOff;
                                getRank();
                                footerLoadingImage.clearAnimation();
                                footerLoadingImage.startAnimation(mAnimation);
                                footerLoadingTxt.setText("加载中 ...");
                            } else {
                                // A page is already pending, so the scroll only logs that offset.
                                Log.e(BookshopFineView.TAG, TAG + " GetLstOff="
                                        + GetLstOff);
                            }

                        }
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
                // Only records the visible range; the load decision waits for
                // onScrollStateChanged, so it is made once per settle and not on every scroll
                // frame.
                visibleCount = visibleItemCount;
                visibleLast = firstVisibleItem + visibleItemCount;

            }
        });
        listView.setOnItemClickListener(new OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {
                        // The footer row is clicked here by identity. Tapping it reloads the
                        // recommend list and asks for the page after the books already loaded.
                        if (view == footerView) {
                            Log.i(TAG, "click footerView");
                            if (GetLstOff < 0) {
                                // Unlike the scroll path, a footer tap reloads the recommend list
                                // as well and recomputes the offset from the adapter here.
                                LstOff = booklistAdapter.getCount();
                                GetLstOff = LstOff;
                                getRecommend();
                                getRank();
                                footerLoadingImage.clearAnimation();
                                footerLoadingImage.startAnimation(mAnimation);
                                footerLoadingTxt
                                        .setText("加载中 ...");
                            }
                        } else {// list item on click

                            // position counts the header row, so the header and any position at or
                            // past the item count plus headers are not books. getItemAtPosition
                            // subtracts the header itself.
                            if (position < listView.getHeaderViewsCount() || bookItemList.size()
                                    + listView.getHeaderViewsCount() <= position) {
                                Log.e(BookshopFineView.TAG, "bookItemList.size() error "
                                        + bookItemList.size() + "<=" + position);
                            } else {
                                BookItemInfo bookItemInfo = (BookItemInfo) listView
                                        .getItemAtPosition(position);
                                Log.d("BookshopFineView", "onItemClick bookItemInfo: "
                                        + bookItemInfo.getBookId() + " arg2= " + position
                                        + " arg3= " + id);
                                if (AireaderPrefs.getInstance().curFavoriteOrg()) {
                                    MobclickAgent
                                            .onEvent(
                                                    mycontext,
                                                    "Original_editor_choice_touch",
                                                    bookItemInfo.getName());
                                } else {
                                    MobclickAgent
                                            .onEvent(
                                                    mycontext,
                                                    "Publish_editor_choice_touch",
                                                    bookItemInfo.getName());
                                }

                                Intent intent = new Intent(curActivity,
                                        BookshopBookdetailActivity.class);

                                // The whole row object travels as a serializable extra, where
                                // gallery taps pass only an id and a name.
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("bookInfo", bookItemInfo);
                                intent.putExtras(bundle);
                                curActivity.startActivity(intent);
                            }

                        }
                    }

                });
    
    }
    
    /**
     * Asks for the recommend list; the reply is handled in onEvent under
     * MSG_BOOKSHO0P_MAIN_GETRECOMMENDLIST. Both branches currently build the same request.
     */
    private void getRecommend(){
        if (AireaderPrefs.getInstance().curFavoriteOrg()) {
            new GetRecommendList(MessageCode.MSG_BOOKSHO0P_MAIN_GETRECOMMENDLIST,
                    curActivity).AddRecycle(TAG);
        } else {// pub
            new GetRecommendList(MessageCode.MSG_BOOKSHO0P_MAIN_GETRECOMMENDLIST,
                    curActivity).AddRecycle(TAG);
        }

    }
    /**
     * Asks for one rank page at LstOff with PageItems rows, under a category id chosen by the
     * preference; the reply is handled in onEvent under MSG_BOOKSHO0P_FINE_GETRANK.
     */
    private void getRank(){
        if (AireaderPrefs.getInstance().curFavoriteOrg()) {
            new GetRank(MessageCode.MSG_BOOKSHO0P_FINE_GETRANK, "1010",
                    LstOff, PageItems, curActivity).AddRecycle(TAG);
        } else {// pub
            new GetRank(MessageCode.MSG_BOOKSHO0P_FINE_GETRANK, "1006",
                    LstOff, PageItems, curActivity).AddRecycle(TAG);
        }
    }
    
    /**
     * Asks for the first 10 entries of another ranking, passing no activity, under
     * MSG_BOOKSHO0P_RANK_GETRANK; it is sent only after the first page of this list arrives.
     */
    private void getSort(){
        if (AireaderPrefs.getInstance().curFavoriteOrg()) {
            new GetRank(MessageCode.MSG_BOOKSHO0P_RANK_GETRANK, "1007", 0, 10,
                    null).AddRecycle(TAG);
        } else {// pub
            new GetRank(MessageCode.MSG_BOOKSHO0P_RANK_GETRANK, "1003", 0, 10,
                    null).AddRecycle(TAG);
        }
    }
    
    /**
     * Asks for the catalog of the side selected by the preference, passing no activity; it is also
     * sent only after the first rank page arrives.
     */
    private void getCatalog(){
        if (AireaderPrefs.getInstance().curFavoriteOrg()) {
            new GetCatalog(MessageCode.MSG_BOOKSHO0P_GETCATALOG, "11",null).AddRecycle(TAG);
         } else {
             // pub
         new GetCatalog(MessageCode.MSG_BOOKSHO0P_GETCATALOG, "10",null).AddRecycle(TAG);
         }
    }

    /**
     * Resets paging, shows the full-page loader and sends both initial requests. It can run again
     * after onDestory, so everything it adds must be guarded or recreated.
     */
    @Override
    public void onStart() {
Log.d(TAG, TAG+" onStart ");
        // GetLstOff is set to the offset, not -1, because the rank request sent below is pending;
        // scrolls and taps stay blocked until its reply.
        LstOff = 0;  
        GetLstOff = LstOff;
        // gallery init
        smallRecommendItem = null;
        indic.setVisibility(View.INVISIBLE);
        
        // Header and footer are added only when absent, so repeated starts do not stack them; the
        // footer may have been removed after a final page and is put back here.
        if (listView.getHeaderViewsCount() <= 0) {
            listView.addHeaderView(headerView);
        }
        if (listView.getFooterViewsCount() <= 0) {
            listView.addFooterView(footerView);
        }
        // Set after the header and footer are added, as older ListView versions require for added
        // rows to appear.
        listView.setAdapter(booklistAdapter);
        ((LinearLayout)headerView).setVisibility(View.INVISIBLE);
        // The loading layout covers the page until the first rank reply swaps it for the content
        // layout.
        loading_at_LinearLayout.setVisibility(View.VISIBLE);
        fine_LinearLayout.setVisibility(View.INVISIBLE);
        
        loadingImage_new.clearAnimation();
        loadingImage_new.startAnimation(mAnimation);
        loadingTxt_new.setText("加载中 ...");
        // Both requests go out together; their replies may arrive in either order, since each is
        // handled on its own message code.
        getRecommend();
        getRank();
        //gallery auto move timer init
        galleryAutoMoveTimer = new Timer(true); 
        if(galleryAutoMoveTimer!=null&&timerTask!=null)
            timerTask.cancel();
        timerTask = new MyTimerTask();
        // First gallery advance after 5 seconds, then every 10 seconds.
        galleryAutoMoveTimer.schedule(timerTask,5000, 10000); 
        
    }

    /**
     * Only the "navChanged" string triggers anything: a full teardown and restart, so the page
     * reloads for the newly selected side. Any other data is ignored.
     */
    @Override
    public void onUpdate(Observable observable, Object data) {
Log.d(TAG, TAG+" onUpdate observable:"+observable+" data:"+data);
        if(data instanceof String && ((String)data).equals("navChanged")){
            onDestory();
            onStart();
        }
    }

    /**
     * Undoes onStart: stops the timer, drops the requests registered under TAG, empties the list
     * data and pending image maps, and puts the loader back in front.
     */
    @Override
    public void onDestory() {
Log.d(TAG, TAG+" onDestroy begin");
        //gallery auto move timer destory
        ProtRecycle.getInstance().remove(TAG);
        // Stops the auto-advance; onStart creates a new Timer.
        galleryAutoMoveTimer.cancel();
        bookItemList.clear();
        reqBookMap.clear();
        // Paging starts from zero on the next onStart, and bookItemList has just been emptied to
        // match.
        LstOff = 0;
        PageItems = PAGE_ITEMS;
        reqGalleryMap.clear();
Log.d(TAG, TAG+" onDestroy end");  
        loadingImage_new.clearAnimation();
        footerLoadingImage.clearAnimation();
        
        ((LinearLayout) headerView).setVisibility(View.INVISIBLE);
        // The same visibility state onStart sets, so the page shows a loader and not stale
        // content.
        loading_at_LinearLayout.setVisibility(View.VISIBLE);
        fine_LinearLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Single callback for every request this page sends, routed by message code. The rank code is
     * first checked on its own, for both success and failure, before the success-only switch.
     */
    @Override
    public void onEvent(int msgCode, boolean success, Object data,LanbenorError error) {
        if (msgCode == MessageCode.MSG_BOOKSHO0P_FINE_GETRANK) {
            // Cleared before anything else, so the next scroll, footer tap or retry can request
            // again even after a failure.
            GetLstOff = -1;
            // The failure text goes on loadingTxt_new, and on the footer once the list is shown;
            // their click listeners retry both requests.
            if (!success) {
                loadingImage_new.clearAnimation();
                loadingTxt_new.setText("获取数据失败，想重试就点我吧。");
                if (fine_LinearLayout.getVisibility() == View.VISIBLE) {
                    footerLoadingImage.clearAnimation();
                    footerLoadingTxt.setText("获取数据失败，想重试就点我吧。");
                }
            }
            
        }
        // Failed replies for codes other than the rank code are ignored here.
        if (success) {
            Map<String, ImageResInd> imgUrlMap;
            StringBuilder sb;
            switch (msgCode) {
            // Splits the recommend list into gallery entries and at most one small recommend item,
            // then requests all their images in one call.
            case MessageCode.MSG_BOOKSHO0P_MAIN_GETRECOMMENDLIST:{
                if (data instanceof List<?>) {
                    List<RecommendItem> recommends = (List<RecommendItem>) data;
                    // An empty list leaves the current gallery untouched and only shows a short
                    // toast.
                    if (recommends.size() > 0) {
                        galleryItemList.clear();
                        smallRecommendItem = null;
                        int cnt = 0;
                        RecommendItem recommendItem;
                        sb = new StringBuilder();
                        for (int i = 0; i < recommends.size(); i++) {
                            recommendItem = recommends.get(i);
                            if (recommendItem == null) {
                                Log.e(BookshopFineView.TAG,
                                        "MSG_BOOKSHO0P_MAIN_GETRECOMMENDLIST recommendItem is null i="
                                                + i);
                                continue;
                            }
                            
                            // Keeps only items whose category matches the preference: 1 on one
                            // side, 0 on the other. Every other item is skipped with a log line.
                            if (AireaderPrefs.getInstance().curFavoriteOrg()) {
                                if (recommendItem.getCategory() != 1) {
                                    Log.i(BookshopFineView.TAG,
                                            "MSG_BOOKSHO0P_MAIN_GETRECOMMENDLIST ["
                                                    + i + "] "
                                                    + recommendItem.getName()
                                                    + " is not Orgin");
                                    continue;
                                }
                            } else {
                                if (recommendItem.getCategory() != 0) {
                                    Log.i(BookshopFineView.TAG,
                                            "MSG_BOOKSHO0P_MAIN_GETRECOMMENDLIST ["
                                                    + i + "] "
                                                    + recommendItem.getName()
                                                    + " is not Publish");
                                    continue;
                                }
                            }

                            // Crank category 0 goes to the swiping gallery; any other value is a
                            // candidate for the single small image.
                            if (recommendItem.getCrank_category() == 0) {// view pager recommend
                                GalleryItemInfo galleryItemInfo = new GalleryItemInfo();
                                galleryItemInfo.setId(recommendItem.getId());
                                galleryItemInfo.setCategory(recommendItem.getCategory());
                                galleryItemInfo.setImage_pkg(recommendItem.getImagePkg());
                                galleryItemInfo.setName(recommendItem.getName());
                                galleryItemInfo.setType(recommendItem.getType());
                                galleryItemInfo.setDescription(recommendItem.getDescription());
                                galleryItemList.add(galleryItemInfo);
                                // Registered under its image package so the image reply can find
                                // this entry and set its URL.
                                reqGalleryMap.put("" + recommendItem.getImagePkg(), galleryItemList.get(galleryItemList.size()-1));// before add to sb
                                
                                // Builds a comma-separated package list. For example, packages 11,
                                // 12 and 15 give "11,12,15", with no leading comma because cnt
                                // starts at 0.
                                if (cnt != 0) {
                                    sb.append(',');
                                }
                                sb.append(recommendItem.getImagePkg());
                                cnt++;
                            } else {// small recommend image at header
                                // Only the first qualifying item becomes the small recommend;
                                // later ones add neither an entry nor an image request.
                                if (smallRecommendItem == null) {
                                    smallRecommendItem = new GalleryItemInfo();
                                    smallRecommendItem.setId(recommendItem.getId());
                                    smallRecommendItem.setCategory(recommendItem.getCategory());
                                    smallRecommendItem.setImage_pkg(recommendItem.getImagePkg());
                                    smallRecommendItem.setName(recommendItem.getName());
                                    smallRecommendItem.setType(recommendItem.getType());
                                    smallRecommendItem.setDescription(recommendItem.getDescription());
                                    
                                    reqGalleryMap.put(""+recommendItem.getImagePkg(), smallRecommendItem);// before add to sb

                                    if (cnt != 0) {
                                        sb.append(',');
                                    }
                                    sb.append(recommendItem.getImagePkg());
                                    cnt++;
                                }
                            }

                        }
                        Log.d(TAG,"reqGalleryMap:" + sb.toString());  
                        // Images are requested at the book_promotionGraphic size, the same key used for GALLERY_W
                        // and GALLERY_H.
                        new GetImage(MessageCode.MSG_BOOKSHO0P_MAIN_GETIMAGE, sb.toString(),
                                GALLERY_W, GALLERY_H, GetImage.book_promotionGraphic,
                                curActivity).AddRecycle(TAG);

                    } else {
                        // Short toast saying there are no books.
                        Toast.makeText(curActivity, "无图书", Toast.LENGTH_SHORT)
                                .show();
                    }
                } else {
                    Log.e(TAG, "onEvent instance error msgCode=" + msgCode);
                }                
                break;
              }
            case MessageCode.MSG_BOOKSHO0P_MAIN_GETIMAGE: {
                // Puts the returned URLs on the pending gallery entries, then refreshes the
                // gallery, indicator and small image.
                if (data instanceof Map<?, ?>) {
                    imgUrlMap = (Map<String, ImageResInd>) data;
                    Set<String> set = imgUrlMap.keySet();
                    Iterator<String> it = set.iterator();
                    ImageResInd imgRes;
                    GalleryItemInfo galleryItemInfo;
                    ArrayList<String> delArr = new ArrayList<String>();
                    while (it.hasNext()) {
                        String key = it.next();
                        imgRes = imgUrlMap.get(key);
                        Log.d(TAG, "GETIMAGE "+imgRes.getImagePkg()+" find in reqGalleryMap");
                        // Matched by the package number carried in each reply value, turned back
                        // into the string form used as the map key.
                        galleryItemInfo = reqGalleryMap.get(""+imgRes.getImagePkg());
                        if (galleryItemInfo != null) {
                            
                            galleryItemInfo.setUrl(imgRes.getUri());
                            delArr.add(key);
                        } else {
                            Log.e(TAG, "MessageCode.MSG_BOOKSHO0P_MAIN_GETIMAGE " + key
                                    + "not found in reqGalleryMap");
                        }
                    }// end while
                    // Matched entries are removed after the loop, so unmatched packages stay
                    // pending.
                    for(int i = 0;i<delArr.size();i++)
                    {
                        reqGalleryMap.remove(delArr.get(i));
                    }
                    // The adapter is set again and the indicator is shown with one dot per gallery
                    // item.
                    if (galleryItemList != null && galleryItemList.size() > 0) {
                        viewFlow.setAdapter(galleryAdapter);
                        indic.setVisibility(View.VISIBLE);
                        indic.setCount(galleryItemList.size());
                        
                    }
                    // The small image is loaded only when its entry received a non-empty URL.
                    if(smallRecommendItem!=null&&smallRecommendItem.getUrl()!=null&&smallRecommendItem.getUrl().length()>0){
                        smallRecommendBmp.loading(smallRecommendItem.getUrl(), smallRecommendImageview);
                    }
                    // Starts the gallery at position 500, which the click and select handlers wrap
                    // back into the list by modulo.
                    viewFlow.setSelection(500);
                    galleryAdapter.notifyDataSetChanged();
                } else {
                    Log.e(TAG, "onEvent instance error msgCode=" + msgCode);
                }                
                break;
              }           
            case MessageCode.MSG_BOOKSHO0P_FINE_GETRANK: {
                // A rank page reply: reveal the content, append the books, request their covers
                // and drop the footer when no more pages remain.
                if (data instanceof Rank) {
                    loading_at_LinearLayout.setVisibility(View.INVISIBLE);
                    fine_LinearLayout.setVisibility(View.VISIBLE);
                    headerView.setVisibility(View.VISIBLE);
                    loadingImage_new.clearAnimation();
                    Rank rank = (Rank) data;
                    List<BookInfo> listBooks =rank.items;
                    // The server total is narrowed to int and decides whether more pages remain.
                    bookLstTotal = (int)rank.total;

                    // Null entries are skipped, so a page can add fewer rows than it returned.
                    if (listBooks.size() > 0) {
                        sb = new StringBuilder();

                        BookInfo bookInfo;
                        BookItemInfo bookItemInfo;
                        for (int i = 0; i < listBooks.size(); i++) {
                            bookInfo = listBooks.get(i);
                            if (bookInfo == null) {
                                Log.e(BookshopFineView.TAG,"MSG_BOOKSHO0P_FINE_GETRANK bookInfo is null i="+i);
                                continue;
                            }
                            bookItemInfo = new BookItemInfo(
                                    bookInfo.getBookId(),bookInfo.getCharge_mode(),bookInfo.getCp(),bookInfo.getCooperation_model(),bookInfo.getGuid(),bookInfo.getStatus(),
                                    bookInfo.getState(),bookInfo.getImage_pkg(),0L,bookInfo.getTitle(),
                                    ""+bookInfo.getComment_rating(),bookInfo.getPrice(),bookInfo.getLength(),bookInfo.getAuthor(),bookInfo.getDescription(),
                                    null,bookInfo.getCharge_channel(),bookInfo.isIs_serial());
                            bookItemList.add(bookItemInfo);
                            // Keyed by the image package as a string, the same form the cover
                            // reply is looked up by.
                            reqBookMap.put(String.valueOf(bookInfo.getImage_pkg()), bookItemList.get(bookItemList.size() - 1));
                            // sb stays empty until the first book is added, so no comma comes
                            // before the first package.
                            if (sb.length() != 0) {
                                sb.append(',');
                            }
                            sb.append(bookInfo.getImage_pkg());
                        }
                        Log.d(TAG,"reqBookMap:" + sb.toString());  
                        // Drops the footer once every reported book is loaded. For example, with a
                        // total of 23, pages of 10, 10 and 3 reach 23 rows, so the footer goes and
                        // scrolling stops requesting.
                        if (bookLstTotal <= bookItemList.size()) {
                            footerLoadingImage.clearAnimation();
                            listView.removeFooterView(footerView);
                        }
                        booklistAdapter.notifyDataSetChanged();
                        // Covers are requested at the book_icon size, the same key used for ITEM_W and
                        // ITEM_H.
                        new GetImage(MessageCode.MSG_BOOKSHO0P_FINE_GETIMAGE, sb.toString(),
                                ITEM_W, ITEM_H, GetImage.book_icon,
                                curActivity).AddRecycle(TAG);
                    } else {// no more books
                        // An empty page means no more books: a short toast, and the footer goes.
                        Toast.makeText(curActivity, "无图书",
                                Toast.LENGTH_SHORT).show();
                        footerLoadingImage.clearAnimation();
                        listView.removeFooterView(footerView);
                    }
                    // Only the first page (offset 0) also fires the catalog and sort requests.
                    if(rank.offset==0){ // first page
                        getCatalog();
                        getSort();
                    }
                } else {
                    Log.e(TAG, "onEvent instance error msgCode=" + msgCode);
                }
                break;
            }
            // Puts cover URLs on the pending rows and refreshes the list.
            case MessageCode.MSG_BOOKSHO0P_FINE_GETIMAGE: {
                if (data instanceof Map<?, ?>) {
                    imgUrlMap = (Map<String, ImageResInd>) data;
                    Set<String> set = imgUrlMap.keySet();
                    Iterator<String> it = set.iterator();
                    ImageResInd imgRes;
                    BookItemInfo bookItemInfo;
                    ArrayList<String> delArr = new ArrayList<String>();
                    while (it.hasNext()) {
                        String key = it.next();
                        imgRes = imgUrlMap.get(key);
                        // Unlike the gallery case, the lookup here uses the reply's map key
                        // directly.
                        bookItemInfo = reqBookMap.get(key);
                        if (bookItemInfo != null) {
                            
                            bookItemInfo.setImgUrl(imgRes.getUri());
                            delArr.add(key);
                        } else {
                            Log.e(TAG, "MessageCode.MSG_BOOKSHO0P_FINE_GETIMAGE " + key
                                    + "not found in reqBookMap");
                        }
                    }// end while
                    for(int i = 0;i<delArr.size();i++)
                    {
                        reqBookMap.remove(delArr.get(i));
                    }
               
                    // Rows whose URL was just set can now load their covers.
                    booklistAdapter.notifyDataSetChanged();
                } else {
                    Log.e(TAG, "onEvent instance error msgCode=" + msgCode);
                }                
                break;
              }
            // Codes this page does not handle are only logged.
            default:
                Log.e(TAG, "unknown MessageCode: " + msgCode);
                break;
            }
        }
        
    }
    
    /**
     * Runs on the Timer's background thread, so it only posts a message; the gallery is moved by
     * the handler.
     */
    class MyTimerTask extends TimerTask{  
        @Override  
        public void run() {  
            if(viewFlow.getCount()!=0){
                Message message = new Message();      
                message.what = GALLERY_AUTO_MOVE_MESSAGE;    
                // The next position is computed from the current selection before the message is
                // sent.
                galleryAutoMoveIndex = viewFlow.getSelectedItemPosition();  
                galleryAutoMoveIndex++;  
                galleryAutoMoveHandler.sendMessage(message);//向Handler发送消息,更新UI  
            }
        }  
        
    };  

    /**
     * Created while the view is being constructed, with no looper given, so it handles messages on
     * the constructing thread's looper.
     */
    private Handler galleryAutoMoveHandler = new Handler() {        
        @Override        
        public void handleMessage(Message msg) {

            super.handleMessage(msg);
            switch (msg.what) {  
            case GALLERY_AUTO_MOVE_MESSAGE:            
                if(viewFlow.getCount()!=0)
                {
                    // Advances the gallery by handing it a right d-pad key press, with a null
                    // event.
                    viewFlow.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
                }
                break;   
            }     
        }         
    };  
}
