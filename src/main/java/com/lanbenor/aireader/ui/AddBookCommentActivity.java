/*
 * Lets the user rate a book and optionally add a titled review, then posts it with an AddComment
 * protocol request for the book id passed in the launching intent. Two MyTextWatcher instances cap
 * the title and content lengths while the user types. Tapping commit validates the input, disables
 * both buttons and shows a progress dialog. The protocol response is turned into a Handler
 * message, and the handler reports success or failure, restores the buttons and dismisses the
 * dialog on the thread that created it.
 */
package com.lanbenor.aireader.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.framework.winsland.R;
import com.framework.winsland.common.BaseActivity;
import com.framework.winsland.common.bean.LanbenorError;
import com.framework.winsland.common.protocol.BaseProtocol;
import com.framework.winsland.common.protocol.OnProtocolResponseListener;
import com.umeng.analytics.MobclickAgent;
import com.lanbenor.aireader.AireaderPrefs;
import com.lanbenor.aireader.MessageCode;
import com.lanbenor.aireader.protocol.AddComment;

import java.util.Observable;

public class AddBookCommentActivity extends BaseActivity {
	private ImageButton goBackSetWin;
	private TextView aboutTitle;
	private RatingBar rateStar;
	private EditText CommentTitle;
	private EditText CommentContent;
	private String name;
	private Handler msgHandler;
	private ProgressDialog progressDialog;
	private Button CommentCancelButton;
	private Button CommentCommitButton;
	/**
	 * Maximum characters kept in the title field; anything typed past this is cut off by the
	 * watcher.
	 */
	private static final int TITLE_TEXT_LEN = 17;
	/**
	 * Maximum characters kept in the content field.
	 */
	private static final int CONTENT_TEXT_LEN = 231;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ar_addcomment);

		goBackSetWin = (ImageButton) findViewById(R.id.sethead_return_button);
		aboutTitle = (TextView) findViewById(R.id.sethead_textview);
		aboutTitle.setText("评分详情");
		goBackSetWin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AddBookCommentActivity.this.finish();
			}
		});

		rateStar = (RatingBar) findViewById(R.id.comment_rate_star);
		CommentTitle = (EditText) findViewById(R.id.comment_title);
		CommentContent = (EditText) findViewById(R.id.comment_content);

		MyTextWatcher twTitle = new MyTextWatcher(CommentTitle, TITLE_TEXT_LEN);
		MyTextWatcher twContent = new MyTextWatcher(CommentContent,
				CONTENT_TEXT_LEN);
		CommentTitle.addTextChangedListener(twTitle);
		CommentContent.addTextChangedListener(twContent);
		
		CommentCancelButton = (Button)findViewById(R.id.comment_cancel_button);
		CommentCancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		// Created in onCreate, so it handles messages on the main thread; the protocol listener
		// posts here rather than touching views itself. what 0 means the server returned a Message
		// bean, and any other value means failure.
		msgHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 0) {
					Toast toast = Toast.makeText(AddBookCommentActivity.this,
							"提交成功", 2000);
					toast.show();
					// Clearing the fields before finishing keeps a second tap from resending the
					// same review text.
					CommentTitle.setText("");
					CommentContent.setText("");
					AddBookCommentActivity.this.finish();
				} else {
					Toast toast = Toast.makeText(AddBookCommentActivity.this,
							"提交失败", 2000);
					toast.show();
				}
				// Runs on both outcomes, undoing the lock set when the request was sent, so a
				// failed submit can be retried.
				CommentCommitButton.setClickable(true);
				CommentCancelButton.setClickable(true);
				// The click handler assigns progressDialog before it returns, and this message can
				// only be handled after that because both run on the main thread.
				progressDialog.dismiss();
				super.handleMessage(msg);
			}
		};
		CommentCommitButton = (Button) findViewById(R.id.comment_commit_button);
		CommentCommitButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A rating is required. Title and content must be both filled or both empty, so a
				// rating with two empty fields passes to the submit branch.
				if(!(rateStar.getRating()>0)){
					Toast toast = Toast.makeText(AddBookCommentActivity.this,
							"请输入评分", 2000);
					toast.show();
				}else if(CommentTitle.getText().toString().length()>0 && CommentContent.getText().toString().length() == 0 ){
					Toast toast = Toast.makeText(AddBookCommentActivity.this,
							"请输入书评", 2000);
					toast.show();
				}else if(CommentTitle.getText().toString().length()==0 && CommentContent.getText().toString().length() > 0 ){
					Toast toast = Toast.makeText(AddBookCommentActivity.this,
							"请输入标题", 2000);
					toast.show();
				}else{
					OnProtocolResponseListener commentResponseListener = new OnProtocolResponseListener() {
		            	 @Override
		            	    public void onProtocolResponse(BaseProtocol obj,int result, int errCode) {
		            		 	// Only a Message bean counts as success; any other result data,
		            		 	// including null, takes the failure path with what 1.
		            		 	Object curObj = obj.getResultData();
	                      if (curObj instanceof com.lanbenor.aireader.protocol.bean.Message) {
	                		com.lanbenor.aireader.protocol.bean.Message msg = (com.lanbenor.aireader.protocol.bean.Message)curObj;
	                		Log.d("AddComment Response",msg.getMsg());
	                		Message msgqueue = msgHandler.obtainMessage();
	                		msgqueue.obj = msg;
	                		msgqueue.what = 0;
	                		msgqueue.sendToTarget();
	                	}else {
	                		Message msgqueue = msgHandler.obtainMessage();
	                		msgqueue.what = 1;
	                		msgqueue.sendToTarget();
						}
		            	 }       	 
		             };
				String bookId = AddBookCommentActivity.this.getIntent()
						.getStringExtra("bookId");
				Log.d("AddBookCommentActivity", bookId);
				// The stored nickname is sent as the author name, and a fixed default label is
				// used when none is saved.
				if (AireaderPrefs.getInstance().getString("user_nickname") != null) {
					name = AireaderPrefs.getInstance().getString(
							"user_nickname");
				} else {
					name = "书糖用户";
				}

				// The request is created with the listener and never kept, so the only way back to
				// this screen is through commentResponseListener.
				new AddComment(MessageCode.MSG_ADDCOMMENT,
						bookId,
						CommentTitle.getText().toString(),
						CommentContent.getText().toString(),
						rateStar.getRating(), name,
						commentResponseListener);
				// Blocks repeat submits and cancelling while the request is pending; the handler
				// turns both buttons back on.
				CommentCommitButton.setClickable(false);
				CommentCancelButton.setClickable(false);
				progressDialog = showProgress(
						AddBookCommentActivity.this, null, "正在 提交",
						false);
				}
				
			}
		});
	}

	/** Truncates the watched text to the given maximum length. */
	public class MyTextWatcher implements TextWatcher {
		/**
		 * Character limit passed in by the activity.
		 */
		private long length;
		/**
		 * The text handed to beforeTextChanged, read back in afterTextChanged to measure the new
		 * length.
		 */
		private CharSequence temp;
		private EditText et;
		private boolean isEdit = true;

		public MyTextWatcher(EditText et, long length) {
			this.et = et;
			this.length = length;
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Relies on beforeTextChanged having stored temp first, which the TextWatcher call
			// order provides for every edit.
			int num = temp.length();
			if (num > length) {
				// Cuts everything from the limit to the end. With a limit of 17 and 20 characters
				// typed, delete(17, 20) leaves the first 17.
				s.delete((int) length, num);
				// setText fires this watcher again, but by then the text is within the limit and
				// nothing more is deleted.
				et.setText(s);
				// Puts the cursor at the end of the shortened text.
				et.setSelection(et.getText().length());
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			temp = s;
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onUpdate(Observable observable, Object data) {

	}

	@Override
	public void onEvent(int msgCode, boolean isSucceed, Object obj,
			LanbenorError e) {

	}

	/**
	 * Builds and shows a dialog whose title may be null. Because it is cancelable, the user can
	 * dismiss it with back, but the buttons stay disabled until the response arrives.
	 */
	private ProgressDialog showProgress(Context context,
			CharSequence title, CharSequence message, boolean indeterminate) {
		ProgressDialog progressDialog = new ProgressDialog(context);
		progressDialog.setTitle(title);
		progressDialog.setMessage(message);
		progressDialog.setIndeterminate(indeterminate);
		// Cancelling the dialog does not cancel the request.
		progressDialog.setCancelable(true);
		progressDialog.show();
		return progressDialog;
	}
}
