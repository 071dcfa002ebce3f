/*
 * Adapter that renders a list of comments, each row showing a title, text, user name, date and
 * star rating. Callers fill its internal list through clearItem and addItem. Neither method
 * notifies the list view, so the caller must call notifyDataSetChanged afterwards for the change
 * to show.
 */
package com.lanbenor.aireader.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.framework.winsland.R;
import com.lanbenor.aireader.protocol.bean.CommentItem;

import java.util.ArrayList;

public class BookCommentAdapter extends BaseAdapter {
	private Context context;
	
	LayoutInflater inflater;
	
	private ArrayList<CommentItem> commentItem = null;
	
	public BookCommentAdapter(Context ctxt) {
		this.context = ctxt;
		inflater = LayoutInflater.from(context);
		commentItem = new ArrayList<CommentItem>();
	}
		
	public void clearItem() {
		commentItem.clear();
	}
	
	public void addItem(CommentItem comment) {
		commentItem.add(comment);
	}
	
	@Override
	public int getCount() {
		return commentItem.size();
	}
	
	@Override
	public Object getItem(int position) {
		return commentItem.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CommentViewHolder commentHolder = null;  
		 
	        if (commentItem.get(position) == null) {
	        	return null;
	        }  

            // Each row is inflated once and its views are cached in a CommentViewHolder tag, so a
            // recycled row only has its contents rebound.
            if (convertView == null) {  
            	convertView = inflater.inflate(R.layout.ar_comment_listitem, null);  
            	commentHolder = new CommentViewHolder();  
            	commentHolder.title = (TextView) convertView.findViewById(R.id.ctitle);
            	commentHolder.content = (TextView) convertView.findViewById(R.id.ccontent);
            	commentHolder.name = (TextView) convertView.findViewById(R.id.cname);            	
            	commentHolder.star = (RatingBar) convertView.findViewById(R.id.cstar); 
            	commentHolder.timeStr = (TextView) convertView.findViewById(R.id.ctimestr);
                convertView.setTag(commentHolder);  
            } else {  
            	commentHolder = (CommentViewHolder) convertView.getTag();  
            } 
            CommentItem comm = commentItem.get(position);

            		
            commentHolder.title.setText(comm.getComment_title());
            // The title is hidden when null or empty and shown otherwise. Both branches are needed
            // because a recycled row may carry the other state.
            if (comm.getComment_title()==null || comm.getComment_title().length()==0) {
            	commentHolder.title.setVisibility(View.GONE);
            }
            else{
            	commentHolder.title.setVisibility(View.VISIBLE);
            }				
            
            commentHolder.content.setText(comm.getComment_content());
            commentHolder.name.setText(comm.getUserName());

            String wDate = comm.getComment_date();
            // comment_date must have at least eight characters laid out as year, month and day; a
            // value abcdefgh becomes abcd/ef/gh.
            commentHolder.timeStr.setText(wDate.substring(0, 4) + "/" + wDate.substring(4, 6) + "/" + wDate.substring(6,8));
            // The rating is converted with Float.valueOf and sets the number of stars shown.
            commentHolder.star.setRating(Float.valueOf(comm.getComment_rating()));
            
    return convertView;  
	}	
	
	/**
	 * Caches the five child views of one comment row.
	 */
	class CommentViewHolder {
		TextView title;
		TextView content;
		TextView name;
		TextView timeStr;		
		RatingBar star;
		
		public CommentViewHolder() {
			title = null;
			content = null;
			name = null;			
			timeStr = null;
			star = null;
		}
	}
}
