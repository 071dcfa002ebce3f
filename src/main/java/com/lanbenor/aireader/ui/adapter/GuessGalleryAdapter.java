/*
 * Feeds a gallery of recommended books, binding each entry's cover, title and author into one row.
 * Cover images go through a LoadingImage supplied by the caller, which loads from the entry's URL
 * into the holder's image view. Rows are recycled through a holder stored in each view's tag. A
 * null entry yields a null view.
 */
package com.lanbenor.aireader.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.framework.winsland.R;
import com.framework.lanbenor.common.media.LoadingImage;
import com.lanbenor.aireader.ui.bean.GuessItemInfo;

import java.util.List;

public class GuessGalleryAdapter extends BaseAdapter {
	private static final String TAG = GuessGalleryAdapter.class
			.getSimpleName();
	Context mContext;
	LayoutInflater inflater;
	/**
	 * Supplied by the caller. This adapter only asks it to load a URL, or null, into an image
	 * view.
	 */
	LoadingImage loader;
	private List<GuessItemInfo> guessItemLst;

	public GuessGalleryAdapter(Context ctxt, LoadingImage loadingImg,
			List<GuessItemInfo> guessItemInfoLst) {
		this.mContext = ctxt;
		inflater = LayoutInflater.from(mContext);
		this.loader = loadingImg;
		this.guessItemLst = guessItemInfoLst;
	}

	@Override
	public int getCount() {
		return this.guessItemLst.size();
	}

	@Override
	public Object getItem(int position) {
		return this.guessItemLst.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		GuessItemInfo guessItemInfo = guessItemLst.get(position);
		if (guessItemInfo != null) {
			GuessViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.ar_guess_gallery_item,
						null);
				holder = new GuessViewHolder();
				holder.cover_img = (ImageView) convertView
						.findViewById(R.id.guesslike_item_image);
				holder.name = (TextView) convertView
						.findViewById(R.id.guesslike_item_bookname);
				holder.author = (TextView) convertView
						.findViewById(R.id.guesslike_item_author);

				convertView.setTag(holder);
			} else {
				holder = (GuessViewHolder) convertView.getTag();
			}

			// With no URL the loader shows its placeholder, so a recycled cell drops the cover it
			// last showed.
			if (guessItemInfo.getUrl() != null) {

				// Loader exceptions are caught and printed, so a failing cover still lets the
				// title and author be set.
				try {
					loader.loading(guessItemInfo.getUrl(),
							holder.cover_img);
				} catch (Exception e) {
					e.printStackTrace();
				}

			} else {
				loader.loading(null, holder.cover_img);
			}

			// The title and author are set on every bind, which overwrites the text left by a
			// recycled row.
			holder.name.setText(guessItemInfo.getTitle());
			holder.author.setText(guessItemInfo.getAuthor());

			view = convertView;

		}

		return view;
	}

	class GuessViewHolder {

		ImageView cover_img = null;

		TextView name = null;
		TextView author = null;
	}

}
