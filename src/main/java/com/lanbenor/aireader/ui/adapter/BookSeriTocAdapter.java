/*
 * Renders a serial book's table of contents in which each entry is either a chapter row or a
 * volume heading row, and both kinds use one layout. A chapter row gets a highlight background and
 * a marker when its chapter index equals the reader's static current chapter index. It shows the
 * price view only for zero-price chapters, and when the go-new flag is set the last entry's text
 * gets a distinct colour. A volume row hides the chapter parts and shows the volume name over a
 * different divider. Rows are recycled through a holder kept in each view's tag.
 */
package com.lanbenor.aireader.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.framework.winsland.R;
import com.lanbenor.aireader.ui.bean.BookTocItem;
import com.lanbenor.android.fbreader.FBReader;

import java.util.List;

public class BookSeriTocAdapter extends BaseAdapter {

	private LayoutInflater mInflater = null;
	private List<BookTocItem> myBookTocItemList = null;
	private Context context;

	/**
	 * When true, the last entry gets the selected text colour and every other chapter row gets the
	 * normal one. When false, the text colour is not touched at all.
	 */
	private boolean goto_new_chapter;

	public BookSeriTocAdapter(Context context, List<BookTocItem> tocItems,
			boolean go_new) {
		this.mInflater = LayoutInflater.from(context);
		this.myBookTocItemList = tocItems;
		this.context = context;
		this.goto_new_chapter = go_new;
	}

	/**
	 * Takes effect the next time rows are bound.
	 */
	public void set_goto_new_chapter(boolean go_new) {
		this.goto_new_chapter = go_new;
	}

	@Override
	public int getCount() {
		return this.myBookTocItemList.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null only for an empty list; any other out-of-range position still throws from
		// the list.
		return this.myBookTocItemList.size() > 0 ? this.myBookTocItemList
				.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;

		if (convertView == null) {
			// Inflated with no parent, so layout parameters declared on the layout's root are not
			// applied to the row.
			convertView = mInflater.inflate(R.layout.ar_booktoc_item, null);
			holder = new ViewHolder();
			holder.item_icon = (ImageView) convertView
					.findViewById(R.id.book_select_image);
			holder.item_text = (TextView) convertView
					.findViewById(R.id.book_item_name);
			holder.item_price = (TextView) convertView
					.findViewById(R.id.book_item_price);

			holder.item_line = (ImageView) convertView
					.findViewById(R.id.book_item_line);

			holder.volume_text = (TextView) convertView
					.findViewById(R.id.book_volume);
			holder.itemLayout = (RelativeLayout) convertView
					.findViewById(R.id.book_toc_item_layout);
	

			// The holder caches the view lookups so that recycled rows skip findViewById.
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		BookTocItem myBookTocItem = myBookTocItemList.get(position);

		if (myBookTocItem.isItem()) {

			// Compares against a static field on FBReader, so the highlight follows whatever
			// chapter index the reader last stored, not a value passed to this adapter.
			if (myBookTocItem.getMyChapter().getIdx() == FBReader.curChapIdx) {
				convertView.setBackgroundResource(R.drawable.chaplst_color);
				holder.itemLayout.setVisibility(View.VISIBLE);
				holder.item_icon.setVisibility(View.VISIBLE);

			} else {
				convertView
						.setBackgroundResource(R.drawable.chaplst_color_normal);
				holder.itemLayout.setVisibility(View.INVISIBLE);
				holder.item_icon.setVisibility(View.INVISIBLE);
			}

			holder.volume_text.setVisibility(View.GONE);
			holder.item_text.setVisibility(View.VISIBLE);

			// The price view is visible only when the price is exactly zero. Otherwise it is
			// INVISIBLE, which keeps its space so the chapter names stay aligned.
			if (myBookTocItem.getMyChapter().getPrice().longValue() == 0) {
				holder.item_price.setVisibility(View.VISIBLE);
			} else {

				holder.item_price.setVisibility(View.INVISIBLE);
			}

			if (goto_new_chapter) {
				int count = this.myBookTocItemList.size();

				// Example: with 8 entries, only position 7 gets BookTocTextSelectColor, and
				// positions 0 to 6 get BookTocTextColor.
				if (position == count - 1) {

					holder.item_text.setTextColor(context.getResources()
							.getColor(R.color.BookTocTextSelectColor));
				} else {
					holder.item_text.setTextColor(context.getResources()
							.getColor(R.color.BookTocTextColor));
				}
			}

			holder.item_text.setText(myBookTocItem.getMyChapter().getName());

			holder.item_line
					.setBackgroundResource(R.drawable.book_toc_item_line);

		} else {

			// Volume rows keep the space of the marker layout and icon by making them INVISIBLE,
			// but remove the price and name text with GONE.
			holder.itemLayout.setVisibility(View.INVISIBLE);
			holder.volume_text.setVisibility(View.VISIBLE);
			holder.volume_text.setText(myBookTocItem.getVolume_name());

			holder.item_icon.setVisibility(View.INVISIBLE);
			holder.item_price.setVisibility(View.GONE);
			holder.item_text.setVisibility(View.GONE);

			holder.item_line.setBackgroundResource(R.drawable.set_line);
		}

		return convertView;
	}

	static class ViewHolder {
		ImageView item_icon;
		TextView item_text;
		TextView item_price;
		ImageView item_line;
		TextView volume_text;

		RelativeLayout itemLayout;

	}
}
