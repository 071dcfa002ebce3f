/*
 * Adapter for a Gallery of promotion images that appears endless. While the list is non-empty, it
 * reports Integer.MAX_VALUE items and maps every position back onto the list by modulo. Each view
 * is a fresh ImageView sized to the width and height given to the constructor and filled by the
 * shared LoadingImage from the item's URL. A nested click listener records an analytics event and
 * opens either a category ranking or a book detail screen for an item.
 */
package com.lanbenor.aireader.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.framework.lanbenor.common.media.LoadingImage;
import com.umeng.analytics.MobclickAgent;
import com.lanbenor.aireader.AireaderData;
import com.lanbenor.aireader.AireaderPrefs;
import com.lanbenor.aireader.protocol.GetImage;
import com.lanbenor.aireader.ui.BookshopBookdetailActivity;
import com.lanbenor.aireader.ui.BookshopCategoryRankActivity;
import com.lanbenor.aireader.ui.bean.GalleryItemInfo;

import java.util.ArrayList;

public class BookGalleryAdapter extends BaseAdapter {

	private static final String TAG = BookGalleryAdapter.class.getSimpleName();

	static final int GALLERY_W = AireaderData.getInstance().getImageFixWidth(GetImage.book_promotionGraphic);
	static final int GALLERY_H = AireaderData.getInstance().getImageFixHeight(GetImage.book_promotionGraphic);

	Context mContext;
	
	LayoutInflater inflater;
	
	/**
	 * The caller's list is kept by reference, so items the caller adds later appear after a data
	 * change notification.
	 */
	ArrayList<GalleryItemInfo> imageList;
	LoadingImage loader;

	int height;
	int width;
	
	public BookGalleryAdapter(Context ctxt, ArrayList<GalleryItemInfo> galleryItemList, LoadingImage hxloader, int w, int h) {
		this.mContext = ctxt;
		
		inflater = LayoutInflater.from(mContext);
		imageList = galleryItemList;
		loader = hxloader;

		float density = ctxt.getResources().getDisplayMetrics().density;
		height = h;
		width = w;
	}

	@Override
	public int getCount() {
		
		int ret = 0;
		if (this.imageList == null || this.imageList.size() == 0) {
			Log.i(TAG, "getCount=0");
			ret = 0;
		}
		else{
			// Integer.MAX_VALUE lets the Gallery keep scrolling without reaching an end; getItem
			// and getView recover the real position by modulo.
			ret = Integer.MAX_VALUE;
		}
		return ret;
	}

	@Override
	public Object getItem(int position) {
		Object ret = null;
		if (this.imageList.size() == 0) {
			ret = null;
		}
		else{
			// With 3 images, position 7 maps to 7 % 3 = 1, the second image.
			int realPosition=position%this.imageList.size();
			ret = this.imageList.get(realPosition);
		}
		return ret;
	}

	public long getItemId(int position) {
		return position;
	}

	class OnClickListenerListener implements View.OnClickListener{
		GalleryItemInfo galleryItemInfo = null;
		public OnClickListenerListener(GalleryItemInfo galleryItemInfo) {
			this.galleryItemInfo = galleryItemInfo;
		}
		@Override
		public void onClick(View v) {
			Log.d(TAG,"onClick galleryItemInfo: "+galleryItemInfo.getId());
			// The analytics event name depends on the curFavoriteOrg preference, and the item's
			// name is sent as its value.
			if(AireaderPrefs.getInstance().curFavoriteOrg()){
				MobclickAgent.onEvent(BookGalleryAdapter.this.mContext, "Original_special_touch",galleryItemInfo.getName());
			}else{
				MobclickAgent.onEvent(BookGalleryAdapter.this.mContext, "Publish_special_touch",galleryItemInfo.getName());
			}
			// type 1 opens the category ranking, anything else the book detail
			if (this.galleryItemInfo.getType() == 1) {
				Intent intent = new Intent(mContext, BookshopCategoryRankActivity.class);
				intent.putExtra("catagroyid", this.galleryItemInfo.getId()+"");
				intent.putExtra("catagroyname", this.galleryItemInfo.getName()+"");
				mContext.startActivity(intent);
				return;
			}
			Intent intent = new Intent(mContext, BookshopBookdetailActivity.class);
			intent.putExtra("bookId", this.galleryItemInfo.getId()+"");
			intent.putExtra("bookName", this.galleryItemInfo.getName()+"");
			mContext.startActivity(intent);
		}
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
	    if(this.imageList.size() != 0){
			
			int realPosition = position%this.imageList.size();
			
				final GalleryItemInfo itemInfo = this.imageList.get(realPosition);
			    // A new ImageView is made on every call; convertView is not reused.
			    ImageView imageView = new ImageView(mContext);
				
				// Items without a URL keep an empty ImageView. Loader exceptions are caught and
				// printed, so getView still returns the view.
				if (itemInfo.getUrl() != null && itemInfo.getUrl().length() != 0) {
					try {
						loader.loading(itemInfo.getUrl(), imageView);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				// Width and height come from the constructor arguments w and h.
				Gallery.LayoutParams params = new Gallery.LayoutParams(width, height);
				
				imageView.setLayoutParams(params);
				imageView.setAdjustViewBounds(true);
				imageView.setScaleType(ImageView.ScaleType.FIT_XY);

			    return imageView;
	    }
		return convertView;
	}
}
