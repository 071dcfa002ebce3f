/*
 * Binds a list of bookmarks to rows that show each bookmark's text and creation time, rendered in
 * one of two modes chosen by a flag. In selection mode, rows whose position is a key in the shared
 * deletion map get a grey background and a visible select image, and all other rows get a
 * transparent background with the image hidden. In normal mode, rows alternate between two
 * background drawables by position parity, and the image is hidden. The caller owns both the list
 * and the map, so changes to them or to the flag appear only when the list redraws.
 */
package com.lanbenor.aireader.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.framework.winsland.R;
import com.lanbenor.fbreader.library.Bookmark;

import java.util.List;
import java.util.Map;

public class BookMarkAdapter extends BaseAdapter {
	private LayoutInflater mInflater = null;
	/**
	 * Keyed by row position, and only key membership is read here; the mapped bookmarks are never
	 * used by this adapter.
	 */
	private Map<Integer, Bookmark> delBookMarkMap;
	private List<Bookmark> myThisBookBookmarks;
	private boolean bookmark_sel_status;
	private Context context;

	public BookMarkAdapter(Context context, Map<Integer, Bookmark> del_map,
			List<Bookmark> bookmarks, boolean status) {
		this.mInflater = LayoutInflater.from(context);
		this.context = context;
		this.delBookMarkMap = del_map;
		this.myThisBookBookmarks = bookmarks;
		this.bookmark_sel_status = status;

	}

	/**
	 * Takes effect the next time rows are bound, so the owning list has to redraw for the new mode
	 * to show.
	 */
	public void set_bookmark_sel_status(boolean status) {
		bookmark_sel_status = status;
	}

	@Override
	public int getCount() {
		return this.myThisBookBookmarks.size();
	}

	@Override
	public Bookmark getItem(int position) {
		// A negative position yields null instead of an exception, but a position past the end
		// still throws from the list.
		return position >= 0 ? this.myThisBookBookmarks.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		if (rowView == null) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			rowView = inflater.inflate(R.layout.ar_bookmarklist, parent, false);
		}
		TextView textView = (TextView) rowView.findViewById(R.id.bookmark_text);
		TextView timeView = (TextView) rowView.findViewById(R.id.bookmark_time);
		RelativeLayout myLayout = (RelativeLayout) rowView.findViewById(R.id.bookmark_item_layout);
		ImageView bookmark_select = (ImageView) rowView.findViewById(R.id.bookmark_select);

		// Each branch sets both the background and the image visibility, so a recycled row never
		// carries over the previous row's look.
		if (bookmark_sel_status) {
			if (delBookMarkMap.containsKey(position)) {
				myLayout.setBackgroundColor(Color.rgb(0xdb, 0xdb, 0xdb));
				bookmark_select.setVisibility(View.VISIBLE);
			} else {
				myLayout.setBackgroundResource(R.color.ReadSetTransColor);
				bookmark_select.setVisibility(View.GONE);
			}

		} else {

			// Example: position 3 gives parity 1 and the bookmark_color drawable, while position 4
			// gives parity 0 and bookmark_color_normal.
			int parity = position % 2;

			if (parity != 0) {
				myLayout.setBackgroundResource(R.drawable.bookmark_color);
			} else {
				myLayout.setBackgroundResource(R.drawable.bookmark_color_normal);

			}

			bookmark_select.setVisibility(View.GONE);
		}

		Bookmark b = getItem(position);
		if (b != null) {
			textView.setText(this.myThisBookBookmarks.get(position).getText());
			timeView.setText(this.myThisBookBookmarks.get(position).getCreateTimeForList());
		}
		return rowView;
	}
}
