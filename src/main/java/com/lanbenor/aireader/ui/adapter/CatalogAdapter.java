/*
 * Shows categories in a list, each row with the category's name and book count, and with
 * background stripes that switch every two positions. The adapter starts with its own empty list.
 * Callers fill it one item at a time through addItem and empty it with clear, then refresh the
 * view.
 */
package com.lanbenor.aireader.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.framework.winsland.R;
import com.lanbenor.aireader.protocol.bean.CategoryItem;

import java.util.ArrayList;

public class CatalogAdapter extends BaseAdapter {
	private static final String TAG = CatalogAdapter.class.getSimpleName();

	private Context context;

	private ArrayList<CategoryItem> catalogArr = null;
	LayoutInflater inflater;

	public CatalogAdapter(Context ctxt) {
		this.context = ctxt;
		inflater = LayoutInflater.from(context);
		catalogArr = new ArrayList<CategoryItem>();
	}

	public void addItem(CategoryItem catagoryItem) {
		// Null items are dropped, so the count covers only real categories.
		if (catagoryItem != null)
			catalogArr.add(catagoryItem);
	}

	public void clear() {
		catalogArr.clear();

	}

	@Override
	public int getCount() {
		return catalogArr.size();
	}

	@Override
	public Object getItem(int position) {
		return catalogArr.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View contentView, ViewGroup parent) {
		CategoryItem categoryItem = catalogArr.get(position);
		// A new row is inflated on every call, and the recycled view passed in is not reused.
		View view = inflater.inflate(R.layout.ar_catalog_item, null);

		RelativeLayout catalog_layout = (RelativeLayout) view.findViewById(R.id.catalog_item_layout);
		TextView nameView = (TextView) view.findViewById(R.id.catalogGriditem);
		TextView catalog_bookcount_textview = (TextView) view.findViewById(R.id.catalog_book_num_textview);

		if (catalogArr.size() > position) {

			int line_num = position / 2;
			if (line_num % 2 == 1) {
				catalog_layout.setBackgroundResource(R.drawable.catalog_item_back_color);
			} else {
				catalog_layout.setBackgroundResource(R.drawable.catalog_item_back_1_color);

			}

			// With a null name, neither the name nor the count is set, so both keep their layout
			// defaults.
			if (categoryItem.getName() != null) {
				nameView.setText(categoryItem.getName());
				// The count is followed by a fixed suffix character.
				catalog_bookcount_textview.setText(categoryItem.getBook_count() + "本");
			}
		} else {
			nameView.setClickable(false);
			nameView.setVisibility(View.INVISIBLE);
		}

		return view;
	}
}
