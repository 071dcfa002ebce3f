/*
 * Shows a book's comments in a list that loads one page at a time. onStart clears the adapter,
 * shows a spinner, requests the first page and arms a 20-second timer that closes the screen if no
 * comment data arrives. When the list comes to rest on its footer row and more comments remain,
 * the footer spinner appears (REFRESHING). Dragging up and releasing then requests the next page
 * (LOADING). Responses arrive on a protocol listener and are handed to msgHandler, which appends
 * the items, returns the state to idle, cancels the timer and reveals the comment layouts.
 * Pressing back returns the displayed comment count as the activity result.
 */
package com.lanbenor.aireader.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.framework.winsland.R;
import com.framework.winsland.common.BaseActivity;
import com.framework.winsland.common.bean.LanbenorError;
import com.framework.winsland.common.protocol.BaseProtocol;
import com.framework.winsland.common.protocol.OnProtocolResponseListener;
import com.umeng.analytics.MobclickAgent;
import com.lanbenor.aireader.MessageCode;
import com.lanbenor.aireader.protocol.GetComment;
import com.lanbenor.aireader.protocol.bean.Comment;
import com.lanbenor.aireader.protocol.bean.CommentItem;
import com.lanbenor.aireader.ui.adapter.BookCommentAdapter;

import java.util.Observable;

public class GetBookCommentActivity extends BaseActivity {

	private TextView aboutTitle;
	private ImageButton goBackSetWin;
	private TextView commentcount;
	private Button CommentButton;
	private ListView lv;

	private RotateAnimation mAnimation;
	private ImageView loadingImage;
	private ImageView initloadingImage;

	/**
	 * Holds every comment loaded so far; its count doubles as the footer row's position and the
	 * next page's offset.
	 */
	private BookCommentAdapter bcAdapter;
	private LayoutInflater inflater;
	private LinearLayout freshView;
	private LinearLayout freshInsideView;
	private LinearLayout commentlistloading;
	private LinearLayout commentlayout;
	private RelativeLayout commentlayoutleft;
	private RelativeLayout commentlayoutright;
	private RatingBar bookStar;
	private TextView bookFen;
	private ImageView commentIcon;
	private String bookId;
	private Handler msgHandler;
	private Handler loadmsgHandler;
	private int commentTotal;

	/**
	 * Set by onScroll to the position of the last visible row, footer included; both listeners
	 * compare it with the adapter count to tell whether the footer is on screen.
	 */
	private int visibleCount;
	private int visibleLast;
	private final int PAGE_ITEMS = 10;
	/**
	 * Y position of the last ACTION_DOWN, the origin for the footer drag in the touch listener.
	 */
	private int mLastMotionY;
	private Runnable delayRun = null;
	private OnProtocolResponseListener getCommentResponseListener;

	/**
	 * Offset of the next page to request, set to the adapter count when the list stops on the
	 * footer.
	 */
	private int LstOff = 0;
	private int PageItems = PAGE_ITEMS;

	/**
	 * Moves from IDLESTATES to REFRESHING (footer shown, waiting for a pull), then to LOADING
	 * (request in flight), then back to IDLESTATES when a non-empty page arrives.
	 */
	private int mRefreshState = 0;

	private final int MSG_APP_AUTH_TIMEOUT = 0;
	private final int IDLESTATES = 0;
	private final int REFRESHING = 1;
	private final int LOADING = 2;

	/**
	 * Measures a view before it is laid out, so getMeasuredHeight() has a value the touch listener
	 * can subtract. A positive layout height is measured exactly; WRAP_CONTENT or FILL_PARENT
	 * heights are measured UNSPECIFIED, so the view reports its natural height.
	 */
	private void measureView(View child) {
		ViewGroup.LayoutParams p = child.getLayoutParams();
		if (p == null) {
			p = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}

		int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0 + 0, p.width);
		int lpHeight = p.height;
		int childHeightSpec;
		if (lpHeight > 0) {
			childHeightSpec = View.MeasureSpec.makeMeasureSpec(lpHeight,
					View.MeasureSpec.EXACTLY);
		} else {
			childHeightSpec = View.MeasureSpec.makeMeasureSpec(0,
					View.MeasureSpec.UNSPECIFIED);
		}
		child.measure(childWidthSpec, childHeightSpec);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.ar_readcomment);

		goBackSetWin = (ImageButton) findViewById(R.id.sethead_return_button);
		aboutTitle = (TextView) findViewById(R.id.sethead_textview);
		aboutTitle.setText("评论详情");
		goBackSetWin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		commentlistloading = (LinearLayout) findViewById(R.id.commentlistloading);
		commentlayout = (LinearLayout) findViewById(R.id.commentlayout);
		initloadingImage = (ImageView) findViewById(R.id.loading_image);
		commentlayoutleft = (RelativeLayout) findViewById(R.id.commentlayoutleft);
		commentlayoutright = (RelativeLayout) findViewById(R.id.commentlayoutright);

		bookStar = (RatingBar) findViewById(R.id.bookstar);
		bookFen = (TextView) findViewById(R.id.bookcommentfen);
		commentIcon = (ImageView) findViewById(R.id.commenticon);
		commentcount = (TextView) findViewById(R.id.bookcommentcount);
		CommentButton = (Button) findViewById(R.id.writebutton);

		Intent para = getIntent();
		bookId = para.getStringExtra("bookId");
		bookStar.setRating(Float.valueOf(para.getStringExtra("comment_rating")));
		bookFen.setText(para.getStringExtra("comment_rating"));

		CommentButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent it = new Intent(GetBookCommentActivity.this,
						AddBookCommentActivity.class);
				it.putExtra("bookId", bookId);
				startActivity(it);
			}
		});

		lv = (ListView) findViewById(R.id.commentlistview);
		bcAdapter = new BookCommentAdapter(GetBookCommentActivity.this);

		inflater = LayoutInflater.from(GetBookCommentActivity.this);
		freshView = (LinearLayout) inflater
				.inflate(R.layout.ar_list_footer, null);
		freshInsideView = (LinearLayout) freshView
				.findViewById(R.id.loading_inside_view);
		loadingImage = (ImageView) freshView.findViewById(R.id.loading_image);
		lv.addFooterView(freshView);

		measureView(freshView);

		// The footer stays attached but hidden until onScrollStateChanged finds more comments to
		// load.
		freshView.setVisibility(View.GONE);

		freshInsideView.setVisibility(View.GONE);
		loadingImage.setVisibility(View.GONE);

		// 开始刷新动画
		mAnimation = new RotateAnimation(0, +359, Animation.RELATIVE_TO_SELF,
				0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		mAnimation.setInterpolator(new LinearInterpolator());
		// Spins forever at 800 ms per turn, until clearAnimation() stops it.
		mAnimation.setRepeatCount(Animation.INFINITE);
		mAnimation.setDuration(800);
		mAnimation.setFillAfter(true);

		lv.setAdapter(bcAdapter);
		lv.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					if (mRefreshState == REFRESHING) {
						if (visibleLast == bcAdapter.getCount()) {
							// Only the batched historical samples are used, and each overwrites
							// the padding, so the last one wins.
							int pointerCount = event.getHistorySize();
							for (int p = 0; p < pointerCount; p++) {
								int historicalY = (int) event.getHistoricalY(p);
								// Bottom padding follows the drag past the footer's own height,
								// damped by 1.7. Example: height 60, down at y=500, moved to
								// y=300: (300-500-60)/1.7 = -152.9, cast to -152, giving a bottom
								// padding of 152.
								int mPadding = (int) ((historicalY
										- mLastMotionY - freshView
										.getMeasuredHeight()) / 1.7);
								freshView.setPadding(freshView.getPaddingLeft(),
										freshView.getPaddingTop(),
										freshView.getPaddingRight(), -mPadding);
							}
							// Returning false leaves the event to the ListView, so it still
							// scrolls.
							return false;
						}
					}
				} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
					mLastMotionY = (int) event.getY();
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					if (mRefreshState == REFRESHING) {
						if (visibleLast == bcAdapter.getCount()) {
							// 当freshView全部露出才进行网络请求加载新数据
							if (freshView.getPaddingBottom() > 0) {
								new GetComment(MessageCode.MSG_GETCOMMENT,
										bookId, LstOff, PageItems,
										getCommentResponseListener);
								mRefreshState = LOADING;
							}
							// The padding is always reset on release, whether or not a request was
							// sent.
							freshView.setPadding(freshView.getPaddingLeft(),
									freshView.getPaddingTop(),
									freshView.getPaddingRight(), 0);
							lv.setSelection(visibleLast - 1);
						}
					}
				}
				return false;
			}
		});

		lv.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				int itemsLastIndex = bcAdapter.getCount() - 1; // 数据集最后一项的索引
				// The footer is the row after the last data row, so its position equals the
				// adapter count. Example: 10 comments loaded means the footer is at 10, the next
				// page starts at offset 10, and it is requested only if commentTotal is above 10.
				int lastIndex = itemsLastIndex + 1; // 加上底部的loadMoreView项

				// 判断滚动到底部
				if (scrollState == SCROLL_STATE_IDLE) {
					if (visibleLast == lastIndex) {
						LstOff = lastIndex;
						if (commentTotal > LstOff && mRefreshState == IDLESTATES) {
							freshView.setVisibility(View.VISIBLE);
							freshInsideView.setVisibility(View.VISIBLE);
							loadingImage.setVisibility(View.VISIBLE);
							loadingImage.clearAnimation();
							loadingImage.startAnimation(mAnimation);
							mRefreshState = REFRESHING;
						}
					}
				}
			}
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				visibleCount = visibleItemCount;
				// Derives the last visible position; the footer counts as a row here.
				visibleLast = firstVisibleItem + visibleItemCount - 1;
			}
		});

		// 请求返回
		msgHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Comment comment = (Comment) msg.obj;
				// commentTotal is updated even when the page is empty, so it controls whether the
				// footer offers another page.
				commentTotal = comment.get_total();
				// An empty page leaves the state as it was, the footer visible and the count text
				// unchanged.
				if (comment.get_items().size() > 0) {
					for (CommentItem ci : comment.get_items()) {
						bcAdapter.addItem(ci);
						Log.d("GetComment", ci.getUserName() + ci.getComment_content());
					}
					bcAdapter.notifyDataSetChanged();
					loadingImage.clearAnimation();
					mRefreshState = IDLESTATES;
					freshView.setVisibility(View.GONE);
					freshInsideView.setVisibility(View.GONE);
					loadingImage.setVisibility(View.GONE);
					commentcount.setText(String.valueOf(comment.get_total()));
				}
				// Any response carrying comment data, even an empty page, cancels the timeout and
				// replaces the first-load spinner with the comment layouts.
				loadmsgHandler.removeCallbacks(delayRun);
				initloadingImage.clearAnimation();
				commentlayoutleft.setVisibility(View.VISIBLE);
				commentlayoutright.setVisibility(View.VISIBLE);
				commentlayout.setVisibility(View.VISIBLE);
				commentlistloading.setVisibility(View.INVISIBLE);
				super.handleMessage(msg);
			}
		};

		getCommentResponseListener = new OnProtocolResponseListener() {
			@Override
			public void onProtocolResponse(BaseProtocol obj, int result,
					int errCode) {
				// The listener does not touch views; it passes comment data to msgHandler for the
				// main thread.
				Object curObj = obj.getResultData();
				if (curObj instanceof Comment) {
					Comment comment = (Comment) curObj;
					Message msg = GetBookCommentActivity.this.msgHandler
							.obtainMessage();
					msg.obj = comment;
					msg.sendToTarget();
				} else if (mRefreshState == LOADING) {
					// A page that failed to load can be pulled for again.
					mRefreshState = REFRESHING;
				}
			}
		};

	}

	/**
	 * Runs on every start, including a return from AddBookCommentActivity. The list is cleared and
	 * reloaded from offset 0, so a new comment appears and the count is refreshed.
	 */
	@Override
	public void onStart() {
		Log.d("GetBookCommentActivity", "onStart");
		super.onStart();

		bcAdapter.clearItem();

		initloadingImage.startAnimation(mAnimation);
		commentlayout.setVisibility(View.INVISIBLE);
		commentlayoutleft.setVisibility(View.INVISIBLE);
		commentlayoutright.setVisibility(View.INVISIBLE);
		initloadingImage.setVisibility(View.VISIBLE);
		commentlistloading.setVisibility(View.VISIBLE);

		new GetComment(MessageCode.MSG_GETCOMMENT, bookId, 0, PageItems,
				getCommentResponseListener);
		// The timeout handler and runnable are recreated on each start.
		loadmsgHandler = new Handler() {
			public void handleMessage(Message msg) {
				// The timer fires only if msgHandler has not removed delayRun first. It closes the
				// screen and shows a failure toast.
				if (msg.what == MSG_APP_AUTH_TIMEOUT) {
					initloadingImage.clearAnimation();
					finish();
					Toast toast = Toast.makeText(GetBookCommentActivity.this,
							"加载失败", 2000);
					toast.show();
				}
				super.handleMessage(msg);
			}
		};
		delayRun = new Runnable() {
			public void run() {
				Message message = loadmsgHandler.obtainMessage();
				message.what = MSG_APP_AUTH_TIMEOUT;
				loadmsgHandler.sendMessage(message);
			}
		};
		loadmsgHandler.postDelayed(delayRun, 20000);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Result code 1 carries the shown count back as the "comment_count" string extra.
		// super.onKeyDown is still called afterwards.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent();    
            intent.putExtra("comment_count", commentcount.getText().toString());
            setResult(1, intent);
	        finish();
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onDestroy() {
		Log.d("GetBookCommentActivity", "onDestroy");
		initloadingImage.clearAnimation();
		// Cancels a pending timeout so it cannot fire after the activity is gone.
		loadmsgHandler.removeCallbacks(delayRun);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with MobclickAgent.onResume in onResume so the analytics session covers only the
		// time in the foreground.
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		MobclickAgent.onResume(this);
	}
	
	
	/**
	 * BaseActivity callbacks this screen does not use; data reaches it through the protocol
	 * listener instead.
	 */
	@Override
	public void onUpdate(Observable observable, Object data) {
	}

	@Override
	public void onEvent(int msgCode, boolean success, Object data, LanbenorError error) {
	}

}
