/*
 * Renders a finished book's table of contents, with chapter rows and volume heading rows drawn
 * from one layout. The chapter containing a given paragraph index is highlighted. A chapter row
 * counts as selected when that index is at or past its own paragraph index and below the next
 * entry's. Volume rows show only the volume name over a different divider. Rows are recycled
 * through a holder kept in each view's tag.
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
import com.lanbenor.aireader.ui.bean.FinishedBookTocItem;

import java.util.List;

public class BookTocAdapter extends BaseAdapter {

	private LayoutInflater mInflater = null;
	private List<FinishedBookTocItem> myFinishedBookTocItem = null;
	/**
	 * This is the paragraph index of the reading position, fixed at construction; no setter
	 * exists, so a new position needs a new adapter.
	 */
	private int select_item;
	private Context context;

	public BookTocAdapter(Context context, List<FinishedBookTocItem> tocItems,
			int select_item) {
		this.mInflater = LayoutInflater.from(context);
		this.myFinishedBookTocItem = tocItems;
		this.select_item = select_item;
		this.context = context;
	}

	@Override
	public int getCount() {
		return this.myFinishedBookTocItem.size();
	}

	@Override
	public Object getItem(int position) {
		return this.myFinishedBookTocItem.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;

		if (convertView == null) {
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

			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		FinishedBookTocItem myBookTocItem = myFinishedBookTocItem.get(position);

		if (myBookTocItem.isItem()) {

			// Here 0 means selected and 1 means not selected.
			int select = 0;
			// The range is bounded by the next entry whatever its kind, so a following volume row
			// also ends it. Example: if this row starts at paragraph 10 and the next entry at 25,
			// a select_item of 17 selects it and 25 does not.
			if (position + 1 < this.myFinishedBookTocItem.size()) {

				if (select_item >= myBookTocItem.getParagraphIndex()
						&& select_item < myFinishedBookTocItem.get(position + 1)
								.getParagraphIndex()) {
					select = 0;
				} else {
					select = 1;
				}

			} else {
				// The last entry has no upper bound, so any index at or past its start selects it.
				if (select_item >= myBookTocItem.getParagraphIndex()) {
					select = 0;
				} else {
					select = 1;
				}
			}

			// A selected row shows the layout with the selection colour, while an unselected row
			// hides the layout instead of resetting its colour.
			if (select == 0) {

				holder.itemLayout.setVisibility(View.VISIBLE);
				holder.itemLayout.setBackgroundColor(context.getResources()
						.getColor(R.color.BookTocSelctBackColor));
				holder.item_icon.setVisibility(View.VISIBLE);

			} else {

				holder.itemLayout.setVisibility(View.INVISIBLE);
				holder.item_icon.setVisibility(View.INVISIBLE);

			}

			holder.volume_text.setVisibility(View.GONE);
			holder.item_text.setVisibility(View.VISIBLE);

			// The price view is hidden for every chapter row of this book type, but it keeps its
			// space.
			holder.item_price.setVisibility(View.INVISIBLE);

			holder.item_text.setText(myBookTocItem.getItemName());

			holder.item_line
					.setBackgroundResource(R.drawable.book_toc_item_line);

		} else {

			holder.itemLayout.setVisibility(View.INVISIBLE);
			holder.volume_text.setVisibility(View.VISIBLE);
			holder.volume_text.setText(myBookTocItem.getVolumeName());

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
