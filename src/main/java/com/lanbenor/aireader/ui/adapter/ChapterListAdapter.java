/*
 * Lists a book's chapters, mixing chapter rows and volume heading rows from one layout. A chapter
 * row shows the name and a status label, and the label's text depends on the charge mode and on
 * the chapter's price and purchase status. A volume row shows only the volume name. Rows are
 * recycled through a holder in the view tag. Small helpers toggle visibility and hide a view when
 * it has no text to show.
 */
package com.lanbenor.aireader.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.framework.winsland.R;
import com.lanbenor.aireader.ui.bean.BookTocItem;

import java.util.List;

public class ChapterListAdapter extends BaseAdapter {
	private static final String TAG = ChapterListAdapter.class.getSimpleName();
	private Context context;
	/**
	 * Values 1 and 2 select the two labelled modes in getView; any other value hides the status
	 * label.
	 */
	private int charge_mode;

	List<BookTocItem> chapterItemLst;
	LayoutInflater inflater;

	public ChapterListAdapter(Context ctxt, List<BookTocItem> ItemLst,
			int charge_mode) {
		this.context = ctxt;
		this.charge_mode = charge_mode;
		inflater = LayoutInflater.from(context);
		this.chapterItemLst = ItemLst;
	}

	public int getCharge_mode() {
		return charge_mode;
	}

	public void setCharge_mode(int charge_mode) {
		this.charge_mode = charge_mode;
	}

	@Override
	public int getCount() {
		return this.chapterItemLst.size();
	}

	@Override
	public Object getItem(int position) {
		return this.chapterItemLst.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Swaps only between VISIBLE and INVISIBLE. A view that is GONE stays GONE either way, and a
	 * view already in the requested state is left alone.
	 */
	private void setVisible(View view, boolean isVisible) {
		if (isVisible) {
			if (view.getVisibility() == View.INVISIBLE) {
				view.setVisibility(View.VISIBLE);
			}
		} else {
			if (view.getVisibility() == View.VISIBLE) {
				view.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * A resource id of 0 hides the view instead of setting text. The other setText overloads apply
	 * the same rule, hiding on 0 or on null.
	 */
	private void setText(Button btn, int textId) {
		if (textId != 0) {
			setVisible(btn, true);
			
			btn.setText(textId);
		} else {
			setVisible(btn, false);
		}
	}
	
	/**
	 * Only null hides the button; an empty string still shows it with no text.
	 */
	private void setText(Button btn, String text) {
		if (text != null) {
			setVisible(btn, true);
			
			btn.setText(text);
		} else {
			setVisible(btn, false);
		}
	}
	
	private void setText(TextView txtView, int textId) {
		if (textId != 0) {
			setVisible(txtView, true);
			
			txtView.setText(textId);
		} else {
			setVisible(txtView, false);
		}
	}
	
	private void setText(TextView txtView, String text) {
		if (text != null) {
			setVisible(txtView, true);
			
			txtView.setText(text);
		} else {
			setVisible(txtView, false);
		}
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		BookTocItem chapterItem = chapterItemLst.get(position);

		// A null entry makes getView return null instead of a row.
		if (chapterItem != null) {

			ChapterViewHolder holder;

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.ar_chapterlist_item,
						null);
				holder = new ChapterViewHolder();
				holder.name = (TextView) convertView
						.findViewById(R.id.chapter_name);

				holder.Volume = (TextView) convertView
						.findViewById(R.id.book_volume_shop);

				holder.status = (TextView) convertView
						.findViewById(R.id.chapter_status);
				convertView.setTag(holder);

			} else {
				holder = (ChapterViewHolder) convertView.getTag();
			}

			// Chapter rows hide the volume view and ask for the name and status to be visible.
			if (chapterItem.isItem()) {

				setVisible(holder.Volume, false);
				setVisible(holder.status, true);
				setVisible(holder.name, true);

				
					// The name and status are updated only for chapters that have a name.
					if (chapterItem.getMyChapter().getName() != null) {
					holder.name.setText(chapterItem.getMyChapter().getName());

					// In mode 1, only zero-price chapters show the free label, and every other
					// chapter hides the status.
					if (charge_mode == 1) {
						if (chapterItem.getMyChapter().getPrice().longValue() == 0) {
							setText(holder.status, R.string.free_detail);
						} else {
							setVisible(holder.status, false);
						}
					} else if (charge_mode == 2) {
						// In mode 2, a status of 1 takes precedence and shows the bought label;
						// otherwise zero-price chapters show the free label. Example: status 1
						// with price 5 shows the bought label, and status 0 with price 0 shows the
						// free label.
						if (chapterItem.getMyChapter().getStatus() == 1) {
							setText(holder.status, R.string.hadbuy);
						} else {
							if (chapterItem.getMyChapter().getPrice()
									.longValue() == 0) {
								setText(holder.status, R.string.free_detail);
							} else {
								setVisible(holder.status, false);
							}
						}

					} else {
						setVisible(holder.status, false);
					}
				}
			} else {

				setVisible(holder.status, false);
				setVisible(holder.name, false);
				// Set directly rather than through setVisible, so the volume view is shown even if
				// it was GONE.
				holder.Volume.setVisibility(View.VISIBLE);
				holder.Volume.setText(chapterItem.getVolume_name());
			}

			view = convertView;
		}

		return view;
	}

	class ChapterViewHolder {

		TextView name = null;
	
		TextView Volume = null;
		TextView status = null;

	}

}
