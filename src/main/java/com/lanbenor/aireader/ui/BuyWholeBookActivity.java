/*
 * Full-screen page that offers to buy the whole book passed in the "bookInfo" extra. The buy
 * button starts a FeeAndDownloadBook and stores it in AireaderData under TAG. The result comes
 * back through ObSender as a FeeDownResult in onUpdate, which accepts only results whose context
 * is this activity. On success the local book folder is deleted, the reader layout is hidden and
 * the shelf is opened; other result codes show a popup or nothing. A right swipe or a tap on the
 * left quarter of the screen closes the page.
 */
package com.lanbenor.aireader.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.framework.winsland.R;
import com.framework.winsland.common.BaseActivity;
import com.framework.winsland.common.ObSender;
import com.framework.winsland.common.bean.LanbenorError;
import com.umeng.analytics.MobclickAgent;
import com.lanbenor.aireader.AireaderData;
import com.lanbenor.aireader.FileUtils;
import com.lanbenor.aireader.ui.bean.BookItemInfo;
import com.lanbenor.aireader.ui.bean.FeeDownResult;
import com.lanbenor.aireader.ui.widget.BuyPopWindow;
import com.lanbenor.android.fbreader.FBReader;

import java.io.IOException;
import java.util.Observable;

public class BuyWholeBookActivity extends BaseActivity{

	private static final String TAG = BuyWholeBookActivity.class.getSimpleName();
	private TextView buywhole_bookname;
	private Button buywhole_button;
	private View buywhole_splitview;
	private RelativeLayout buy_whole_layout;
	//滑动准则
	private static final int MOVE_PX = 10;
	//触摸开始值X
	private float x1;
	//触摸结束值X
	private float x2;
	//触摸开始值Y
	private float y1;
	//触摸结束值Y
	private float y2;
	//为true表示触摸时有移动，false则没有移动，相当于点击操作
	private boolean isMove = false;	
	//图书实体类
	private BookItemInfo bookItemInfo;
	//屏幕高宽
	private DisplayMetrics dm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.ar_buy_wholebook);		
		buywhole_bookname = (TextView)findViewById(R.id.buywhole_bookname);
		buywhole_button = (Button)findViewById(R.id.buywhole_button);
		buywhole_splitview = (View)findViewById(R.id.buywhole_splitview);
		buy_whole_layout = (RelativeLayout)findViewById(R.id.buy_whole_layout);
		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm); 
		//设置分割虚线
		Bitmap bm= BitmapFactory.decodeResource(getResources(), R.drawable.splitbg);
		// The split bitmap repeats along X only, drawing a dashed line as wide as the view.
		BitmapDrawable bd= new BitmapDrawable(bm);
		bd.setTileModeX(Shader.TileMode.REPEAT);
		buywhole_splitview.setBackgroundDrawable(bd);
		// Registers for ObSender updates, which is how purchase results reach onUpdate; onDestroy
		// removes it.
		ObSender.getInstance().addObserver(this);
		Intent intent = getIntent();		
		bookItemInfo = (BookItemInfo)intent.getSerializableExtra("bookInfo");			
		if(bookItemInfo != null){
			// Rebuilds the received item field by field from its getters, keeping the image URL
			// and item id.
			bookItemInfo = new BookItemInfo(bookItemInfo.getBookId(),bookItemInfo.getCharge_mode(),bookItemInfo.getCp(),
					bookItemInfo.getCooperation_model(), bookItemInfo.getGuid(),bookItemInfo.getStatus(),bookItemInfo.getState(), bookItemInfo.getImage_pkg(),
					bookItemInfo.getItemId(),bookItemInfo.getName(),bookItemInfo.getScore(), bookItemInfo.getPrice(), bookItemInfo.getLength(),
					bookItemInfo.getAuther(), bookItemInfo.getDescription(),bookItemInfo.getImgUrl(),
					bookItemInfo.getCharge_channel(),bookItemInfo.isIs_serial());
			buywhole_bookname.setText("《"+bookItemInfo.getName()+"》");			
		}
		buywhole_button.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				FeeAndDownloadBook flfb = new FeeAndDownloadBook(BuyWholeBookActivity.this, BuyWholeBookActivity.this, bookItemInfo.getName(), bookItemInfo.getBookId(), bookItemInfo.getGuid(), 
						bookItemInfo.getPrice(), bookItemInfo.getCharge_mode(),bookItemInfo.getCp(), bookItemInfo.getCooperation_model(), 
						bookItemInfo.getStatus(), bookItemInfo.getState(), 0, 0, null, 0, 0, bookItemInfo.getAuther()
						, bookItemInfo.getImgUrl(), false,bookItemInfo.getCharge_channel(),bookItemInfo.isIs_serial());
				// Stored under TAG so the activity's clearFeeAndDown calls can remove it.
				AireaderData.getInstance().setFeeAndDown(TAG, flfb);	
			}
		});
	}

	@Override
	protected void onDestroy() {
		// 删除监听器, 删除通知管道
		ObSender.getInstance().deleteObserver(this);
		// Drops whatever purchase is still stored under TAG.
		AireaderData.getInstance().clearFeeAndDown(TAG);
		super.onDestroy();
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
	public boolean onKeyUp(int keyCode, KeyEvent event){
		// Back closes the page on key release; the key is still passed to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyUp(keyCode, event);			
	}


	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A touch counts as a move once X or Y drifts past MOVE_PX (10 px) from the down point; x2
		// and y2 keep the last move position.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			x1=event.getX();
			y1=event.getY();		
			isMove = false;
		}	
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			x2=event.getX();
			y2=event.getY();				
			if(Math.abs(x2-x1)>MOVE_PX||Math.abs(y2-y1)>MOVE_PX)
				isMove = true;
		}
		if (event.getAction() == MotionEvent.ACTION_UP) {
			// A move closes only when it ends more than 10 px to the right, for example x1=100 and
			// x2=130; a left swipe to x2=50 stays open.
			if(isMove){
				if(x2-x1>MOVE_PX)
					finish();
			}else{
				// A tap closes only on the left quarter; on a 1080 px wide screen that is x below
				// 270.
				if(event.getX()<dm.widthPixels/4)
					finish();
			}						
		}
		// Returns true, so every touch on the activity is consumed here.
		return true;
	}

	@Override
	public void onUpdate(Observable observable, Object data) {
		Log.d(TAG, TAG+" onUpdate observable:"+observable +" data:"+data);	
		if(data instanceof FeeDownResult){
			FeeDownResult flr= (FeeDownResult) data;
			if(flr.getContext() == BuyWholeBookActivity.this){
				// Clears the stored purchase for this content and item once its result arrives,
				// whatever the outcome.
				AireaderData.getInstance().clearFeeAndDown(TAG, flr.getContentId(), flr.getItemId());
				int result = flr.getResult();
				if(result == 0)
				{
					// The success popup appears only when a fee was charged.
					if(flr.isNeedFee()){
						BuyPopWindow.BuySuccessPopUpWindow(BuyWholeBookActivity.this,buywhole_button );
					}
					try {
						// Deletes the book's folder under BookShelfActivity.BookFilePath; a failed
						// delete is printed and the flow continues to the shelf.
						FileUtils.deleteFolderFile(BookShelfActivity.BookFilePath+flr.getContentId(), true);
					} catch (IOException e) {
						e.printStackTrace();
					}								
					BuyWholeBookActivity.this.finish();
					// Hides the static reader layout before the shelf activity starts.
					FBReader.mylayout.setVisibility(View.GONE);						
					Intent homeIntent = new Intent();
					homeIntent.setClass(BuyWholeBookActivity.this, BookShelfActivity.class);
					BuyWholeBookActivity.this.startActivity(homeIntent);						
				}
				else if(result == 7){
					// 不弹出提示
				}
				else if(result == 8){
					// 不弹出提示
				}
				else if(result == 5){
					// Code 5 shows the failure popup with the server message; codes 7 and 8 above
					// show nothing.
					BuyPopWindow.BuyFailurePopUpWindow(BuyWholeBookActivity.this, buywhole_button, flr.getMsg());
				}
				else if(result == 9) {							
					BuyPopWindow.UnBuyResultPopUpWindow(BuyWholeBookActivity.this, buywhole_button);
				}
				else
				{							
					// Any other code gets the failure popup without a message.
					BuyPopWindow.BuyFailurePopUpWindow(BuyWholeBookActivity.this, buywhole_button);							
				}
			}
		}
	}

	@Override
	public void onEvent(int msgCode, boolean success, Object data,
			LanbenorError error) {
	}
}
