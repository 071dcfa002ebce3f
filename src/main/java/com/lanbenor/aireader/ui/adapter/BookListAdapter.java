/*
 * Adapter for book lists that draws one row per BookItemInfo from the list passed to its
 * constructor, which stays shared with the caller. adapterType selects plain titles (0) or ranked
 * titles prefixed with a position number (1). Each row takes its cover from the shared
 * LoadingImage when the item has an image URL, and a placeholder otherwise. The rest of the row
 * shows the status icon, price, author and a three-line description.
 */
package com.lanbenor.aireader.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.framework.winsland.R;
import com.framework.lanbenor.common.media.LoadingImage;
import com.lanbenor.aireader.AireaderPrefs;
import com.lanbenor.aireader.ui.TextViewMoreLines;
import com.lanbenor.aireader.ui.bean.BookItemInfo;

import java.util.ArrayList;

public class BookListAdapter extends BaseAdapter{
	private final static String TAG = BookListAdapter.class.getSimpleName();
	int adapterType = 0;//type 0 正常，1 排行榜
	
	Context mContext;
	
	LayoutInflater inflater;
		
	ArrayList<BookItemInfo> bookList;
	
	LoadingImage loader;
	/**
	 * Used only while building a new row, to attach its description view.
	 */
	private LinearLayout MultilineEllipse;
	
	public BookListAdapter(Context ctxt, LoadingImage hxloader, ArrayList<BookItemInfo> bookItemList) {
		this.mContext = ctxt;
		
		inflater = LayoutInflater.from(mContext);
		bookList = bookItemList;
		loader = hxloader;
	}
	/**
	 * type 0 正常，1 排行榜
	 * */
	public void setAdapterType(int type){
		adapterType = type;
	}
	
	@Override
	public int getCount() {
		return bookList.size();
	}
	
	@Override
	public Object getItem(int position) {
		return bookList.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		BookItemInfo bookInfo = bookList.get(position);
		int bookState = bookInfo.getState();
		
		if(bookInfo == null) {
			return null;
		}

		BookViewHolder bookHolder = null;  
        if (convertView == null) {  
        	// A new row is inflated once and its views are cached in a BookViewHolder tag, so
        	// recycled rows are only rebound.
        	convertView = inflater.inflate(R.layout.ar_book_listitem, null);  
        	bookHolder = new BookViewHolder();  
        	bookHolder.cover_img = (ImageView)convertView.findViewById(R.id.book_cover);
        	bookHolder.name = (TextView)convertView.findViewById(R.id.bookname);
        	bookHolder.name.setHorizontallyScrolling(true);
        	bookHolder.state = (ImageView)convertView.findViewById(R.id.book_state);
        	bookHolder.price = (TextView)convertView.findViewById(R.id.price);
        	bookHolder.price_yuan = (TextView)convertView.findViewById(R.id.price_uint);
        	bookHolder.auther = (TextView)convertView.findViewById(R.id.author);
        	MultilineEllipse = (LinearLayout)convertView.findViewById(R.id.description);
        	bookHolder.bookfree = (ImageView)convertView.findViewById(R.id.bookfree_icon);
        	bookHolder.priceIcon = (ImageView)convertView.findViewById(R.id.price_icon);
        	
        	// The description view is created in code, 100 pixels high with at most three lines,
        	// and added to the row's description container. This happens only on inflation, so
        	// each row holds exactly one such view.
        	LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 100);
        	bookHolder.description = new TextViewMoreLines(mContext);
        	bookHolder.description.setLayoutParams(lp);
        	bookHolder.description.setMaxLines(3);
        	bookHolder.description.setTextSize(11);
        	bookHolder.description.setTextColor(Color.rgb(82, 82, 82));
        	MultilineEllipse.addView(bookHolder.description);
            convertView.setTag(bookHolder);  
        } else {  
        	bookHolder = (BookViewHolder) convertView.getTag();  
        }  
        
        // Only a non-empty URL is handed to the loader. Otherwise the placeholder is set
        // explicitly, so a recycled row doesn't keep the previous book's cover.
        if (bookInfo.getImgUrl() != null && bookInfo.getImgUrl().length() >0 ) {
	        Log.d(TAG,"DownLoadImgCache.loading "+bookInfo.getBookId()+" pkgId:"+bookInfo.getImage_pkg()+" url:"+bookInfo.getImgUrl()+" to "+bookHolder.cover_img);
	        	
	        	try {
					loader.loading(bookInfo.getImgUrl(), bookHolder.cover_img);
				} catch (Exception e) {
					e.printStackTrace();
				}
        }else{
        	bookHolder.cover_img.setImageResource(R.drawable.listbook_normal);
        }

        if (adapterType == 0) { 
        	bookHolder.name.setText(bookInfo.getName());
        } else if (adapterType == 1) {
        	// Ranked lists number their rows from 1: position 0 shows "1.Title".
        	String title = String.valueOf(position+1)+"."+bookInfo.getName();
        	bookHolder.name.setText(title);
		} else {
			bookHolder.name.setText(bookInfo.getName());
		}
        //书籍状态
        if (AireaderPrefs.getInstance().curFavoriteOrg()) {
			bookHolder.state.setVisibility(View.VISIBLE);
			if(bookState != 0){
				bookHolder.state.setVisibility(View.GONE);
			}
        }else{
        	bookHolder.state.setVisibility(View.GONE);
        }
        //价格
        if (bookInfo.getPrice() == 0) {
        	bookHolder.price_yuan.setVisibility(View.GONE);
			bookHolder.price.setVisibility(View.GONE);
			bookHolder.bookfree.setVisibility(View.VISIBLE);
			bookHolder.priceIcon.setVisibility(View.INVISIBLE);
		}else{
			bookHolder.price.setVisibility(View.VISIBLE);
			bookHolder.bookfree.setVisibility(View.GONE);
			bookHolder.priceIcon.setVisibility(View.VISIBLE);
			// The stored price is divided by 100 for display, so 250 shows as 2.5.
			bookHolder.price.setText(bookInfo.getPrice()/100f+"");
			// Serial books get a per-chapter suffix after the price; other books hide it.
			if (bookInfo.isIs_serial()) {
				bookHolder.price_yuan.setText("/章");
				bookHolder.price_yuan.setVisibility(View.VISIBLE);
			}else{
				bookHolder.price_yuan.setVisibility(View.GONE);
			}
		}
        //作者
        bookHolder.auther.setText(bookInfo.getAuther());
        //描述
        bookHolder.description.setText(bookInfo.getDescription());
    return convertView;  
	}
	
	/**
	 * Caches the child views of one book row.
	 */
	class BookViewHolder {
		ImageView bookfree;
		ImageView state;
		ImageView priceIcon;
		ImageView cover_img;
		TextView name;
		TextView auther;
		TextViewMoreLines description;
		TextView price;
		TextView price_yuan;
		
		public BookViewHolder() {
			cover_img = null;
			name = null;
			state = null;
			price = null;
			price_yuan = null;
			auther = null;
			description = null;
		}
	}
}
