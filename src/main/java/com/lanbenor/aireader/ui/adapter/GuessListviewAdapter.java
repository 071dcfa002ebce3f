/*
 * Feeds a horizontal list of suggested books, turning each GuessItemInfo in the caller's list into
 * a row with a cover image, a title and an author. The constructor stores the given list itself,
 * so the count and the rows follow whatever the caller later puts in it. getView inflates a row
 * layout once and looks up its three child views. It caches them in a holder kept as the view's
 * tag and reuses that holder when a recycled row comes back. The cover is handed to the shared
 * LoadingImage.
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

import java.util.ArrayList;

public class GuessListviewAdapter extends BaseAdapter {
	private static final String TAG = GuessListviewAdapter.class
			.getSimpleName();
	private ArrayList<GuessItemInfo> guessItemLst = null;
	Context mContext;
	LayoutInflater inflater;
	LoadingImage loader;

	public GuessListviewAdapter(Context ctxt, LoadingImage loadingImg,
			ArrayList<GuessItemInfo> guessItemList) {
		mContext = ctxt;
		inflater = LayoutInflater.from(mContext);
		loader = loadingImg;
		guessItemLst = guessItemList;
	}

	@Override
	public int getCount() {
		// The size is read from the caller's list on every call, so items the caller adds show up
		// at the next refresh.
		return guessItemLst.size();
	}

	@Override
	public Object getItem(int position) {
		return guessItemLst.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as the id, so an id stays with its item only while the list
		// order stays the same.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		GuessViewHolder holder = null;
		GuessItemInfo guessItemInfo = guessItemLst.get(position);

		if (guessItemInfo != null) {
			// A null convertView means no recycled row is available, so a fresh row is inflated
			// and its views are looked up once; otherwise the holder stored in the tag saves the
			// repeated lookups.
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.ar_guess_horlistview_item, null);

				holder = new GuessViewHolder();
				holder.cover_img = (ImageView) convertView
						.findViewById(R.id.guesslike_item_image);

				holder.name = (TextView) convertView
						.findViewById(R.id.guesslike_item_bookname);
				// With horizontal scrolling on, a long title stays on one line instead of
				// wrapping.
				holder.name.setHorizontallyScrolling(true);

				holder.author = (TextView) convertView
						.findViewById(R.id.guesslike_item_author);
				holder.author.setHorizontallyScrolling(true);

				convertView.setTag(holder);
			} else {
				holder = (GuessViewHolder) convertView.getTag();
			}

			// The loader is called in both branches, with null when the item has no URL, so every
			// row's image view is passed to it.
			if (guessItemInfo.getUrl() != null) {
				try {
					loader.loading(guessItemInfo.getUrl(), holder.cover_img);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				loader.loading(null, holder.cover_img);
			}
			holder.name.setText(guessItemInfo.getTitle());
			holder.author.setText(guessItemInfo.getAuthor());
			view = convertView;
		}
		return view;

	}

	/**
	 * Caches the three child views of one row and stays in that row's tag for as long as the view
	 * is recycled.
	 */
	class GuessViewHolder {
		ImageView cover_img = null;
		TextView name = null;
		TextView author = null;
	}

}
