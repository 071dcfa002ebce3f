/*
 * Builds pay and notice popups for buying content, and shows short result toasts. An instance
 * inflates one of several layouts in its constructor and keeps references to its title, content,
 * buttons and payment radio buttons. Callers then set highlight colours, button texts and
 * listeners before show or show1 creates the PopupWindow over the reference view. The close
 * listener and dismiss act on that window, so they work only after a show call. The static methods
 * stand apart: they put a layout into a centred toast, or keep one wifi-limit dialog open at a
 * time through the shared wifiLimitAlert field.
 */
package com.lanbenor.aireader.ui.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.framework.winsland.R;
import com.lanbenor.aireader.AireaderPrefs;
import com.lanbenor.aireader.BookDownload;

import java.util.ArrayList;
import java.util.List;

public class BuyPopWindow{
	
	/**
	 * Holds the open wifi-limit dialog. While it is non-null, WifiLimitPopUpWindow builds no
	 * other, and each way out of the dialog sets it back to null.
	 */
	public static Dialog wifiLimitAlert = null;

	PopupWindow myPopupWindow;
	View myDisplayReferView = null;
	View myPopupParentView = null;
	TextView contentTextView = null;
	TextView titleTextView = null;
	Button closeBtn = null;
	Button button_1= null;
	Button button_2= null;
	RadioButton pay_path_radio_check =null;
	RadioButton pay_path_radio_alipay =null;
	RadioButton pay_path_radio_cmread =null;
	/**
	 * 2 selects the two-choice layouts and payment radios, and any other value selects the
	 * one-choice variants; getCheck reads it too.
	 */
	int	buttonNum = 0;
	private static PopupWindow mPopupDelBookWindow = null;
	private Context mycontext ;
	OnClickListener close_OnClick;
	
	private BuyPopWindow(){}
		
	/**
	 * Builds the icon popup from ar_bookdel_popup. Here button_1 is the cancel button and button_2
	 * the ok button. No close button is looked up, so setButton(0, ...) has no effect, and
	 * buttonNum is fixed at 2.
	 */
	public BuyPopWindow(Context mContext, View ReferView,int iconId,String title,String content) {

		mycontext = mContext;
		myDisplayReferView = ReferView;

		buttonNum = 2;

		LayoutInflater mLayoutInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		myPopupParentView = mLayoutInflater.inflate(R.layout.ar_bookdel_popup,
				null);

		RelativeLayout myRelativeLayout = (RelativeLayout) myPopupParentView
				.findViewById(R.id.bookdeletepopup_id);
		// Resource id 0 removes the layout's background.
		myRelativeLayout.setBackgroundResource(0);

		ImageView bookdel_popup_icon = (ImageView) myPopupParentView
				.findViewById(R.id.bookdel_popup_icon);
		titleTextView = (TextView) myPopupParentView
				.findViewById(R.id.bookdel_popup_title);
		contentTextView = (TextView) myPopupParentView
				.findViewById(R.id.bookdel_popup_content);
		button_2 = (Button) myPopupParentView
				.findViewById(R.id.bookdel_popup_ok);
		button_1 = (Button) myPopupParentView
				.findViewById(R.id.bookdel_popup_cancle);

		bookdel_popup_icon.setBackgroundResource(iconId);
		titleTextView.setText(title);
		contentTextView.setText(content);

	}

	public BuyPopWindow(Context mContext, View ReferView, String title,
			String content,int btnNum) {
		init(mContext,ReferView,title,content,btnNum,false);
	}
	
	/**
	 * buySelect true adds the payment choice radios; the shorter constructor passes false.
	 */
	public BuyPopWindow(Context mContext, View ReferView, String title,
			String content,int btnNum,boolean buySelect) {
		init(mContext,ReferView,title,content,btnNum,buySelect);
	}
	
	private void init(Context mContext, View ReferView, String title,
			String content,int btnNum,boolean buySelect) {

		mycontext = mContext;
		buttonNum = btnNum;
		myDisplayReferView = ReferView;

		LayoutInflater mLayoutInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Four layouts are possible. With buySelect, buy_popup shows the radio group when
			// buttonNum is 2, or else the single check radio. Without it, pay_path is used for 2
			// buttons and pay_path_one for any other count.
			if(buySelect){
				myPopupParentView = mLayoutInflater.inflate(
						R.layout.buy_popup, null);
				
				RadioGroup pay_mode_select_radioGroup = (RadioGroup) myPopupParentView.findViewById(R.id.pay_mode_select_radioGroup);
				pay_path_radio_check = (RadioButton) myPopupParentView.findViewById(R.id.pay_path_radio_check);
				if(buttonNum == 2){
					pay_mode_select_radioGroup.setVisibility(View.VISIBLE);
					pay_path_radio_check.setVisibility(View.GONE);
				}else{
					pay_mode_select_radioGroup.setVisibility(View.GONE);
					pay_path_radio_check.setVisibility(View.VISIBLE);
				}
			}else{
				if (buttonNum == 2) {
					myPopupParentView = mLayoutInflater.inflate(
							R.layout.pay_path, null);
				} else {
					myPopupParentView = mLayoutInflater.inflate(
							R.layout.pay_path_one, null);
				}
			}
		titleTextView = (TextView) myPopupParentView
				.findViewById(R.id.pay_content_name);
		titleTextView.setText(title);

		contentTextView = (TextView) myPopupParentView
				.findViewById(R.id.pay_content);
		contentTextView.setText(content);
		
		closeBtn = (Button) myPopupParentView.findViewById(R.id.pay_path_buttonclose);
		// The listener dismisses myPopupWindow, which exists only after show or show1 has run.
		close_OnClick = new OnClickListener() {
		    @Override  
		    public void onClick(View v) {  	
		    	myPopupWindow.dismiss();
		    }
		};
		
		// A layout may have no close button, in which case the lookup returns null.
		if(closeBtn != null)
			closeBtn.setOnClickListener(close_OnClick);
		
		button_1 = (Button) myPopupParentView.findViewById(R.id.pay_path_button_ok);
		button_2 = (Button) myPopupParentView
				.findViewById(R.id.pay_path_button_cancel);
		// The payment radios, like the check radio, are looked up only in the buySelect layout;
		// otherwise they stay null and getCheck returns -1.
		if (buySelect) {
			pay_path_radio_alipay = (RadioButton) myPopupParentView
					.findViewById(R.id.pay_path_radio_alipay);
			pay_path_radio_cmread = (RadioButton) myPopupParentView
						.findViewById(R.id.pay_path_radio_cmread);
		}

	}

	/**
	 * Colours only the first occurrence of each target, and skips targets that are not found.
	 * Colours set by an earlier call are kept. Example: in "Pay 5 coins", target "5" is spanned
	 * over 4..5.
	 */
	void setHighLight(TextView textview,List<String> target,int color){
		// Positions are found in the plain text. The builder holds the same characters, so the
		// indices match the builder, and the spans already on the text carry over.
		String fullText = textview.getText().toString();
		SpannableStringBuilder spannable = new SpannableStringBuilder(textview.getText());	
		for(int i = 0; i < target.size() ; i++){
			String str = target.get(i);
			int start = fullText.indexOf(str);
			if(start >= 0){
				CharacterStyle span = new ForegroundColorSpan(color);  
				
				spannable.setSpan(span, start, str.length() + start, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);  
			}
		}	
		textview.setText(spannable);  
	}

	void setHighLight(TextView textview,String hlTxt,int color){
		List<String> highcontent = new ArrayList<String>();
		highcontent.add(hlTxt);
		setHighLight(textview,highcontent,color);
	}
	
	public void setTitleHighLight(String hlText){
		setHighLight(titleTextView, hlText,Color.rgb(71, 152, 190));
	}
	public void setContentHighLight(String hlText){
		setHighLight(contentTextView, hlText,Color.BLACK);
	}
	public void setContentHighLight(List<String> target){	
		setHighLight(contentTextView, target,Color.BLACK);
		
	}

	/**
	 * Index 0 is the close button, 1 is button_1 and any other value is button_2. A null or empty
	 * text keeps the layout's label, but the listener is always replaced, even by null. A button
	 * absent from the layout is skipped.
	 */
	public void setButton(int btnIdx,String btnText,	OnClickListener btnOnClick){
		Button btn = null;
		
		if(btnIdx == 0)
			btn = closeBtn;
		else if(btnIdx == 1)
			btn = button_1;
		else 
			btn = button_2;
		
		if(btn != null){
			if(btnText != null && btnText.length() > 0)
				btn.setText(btnText);
			
			btn.setOnClickListener(btnOnClick);
		}	
	}

	public void setCheckText(String text) {
		if (pay_path_radio_check != null){
			pay_path_radio_check.setText(text);

		}
	}
	/**
	 * Returns 0 or 1 for the checked payment choice when buttonNum is 2. Otherwise it returns 0
	 * when the single check radio is ticked. It returns -1 when nothing is checked or the radios
	 * were not looked up.
	 */
	public int getCheck(){
		int check =-1;
		if(buttonNum == 2){
			if(pay_path_radio_alipay != null && pay_path_radio_alipay.isChecked()){
				check =0;
			}else if(pay_path_radio_cmread != null&& pay_path_radio_cmread.isChecked()){
				check =1;
			}
		}else{
			if(pay_path_radio_check != null && pay_path_radio_check.isChecked()){
				check =0;
			}
		}
		return check;
	}
	
	/**
	 * Both shortcuts target button_1; the one without text keeps the current label.
	 */
	public void setButton(String btnText, OnClickListener btnOnClick){
		setButton(1, btnText, btnOnClick);
	}

	public void setButton(OnClickListener btnOnClick){
		setButton(1, null, btnOnClick);
	}

	public void show() {
	
		DisplayMetrics dm = new DisplayMetrics();
		dm = mycontext.getResources().getDisplayMetrics();
		
		int w = dm.widthPixels;
		int h = dm.heightPixels;
		
		// The window covers the full display size in pixels. Focus is turned on before
		// showAtLocation because PopupWindow applies that setting when the window is shown.
		myPopupWindow = new PopupWindow(myPopupParentView,w,h,false) ;
		
		myPopupWindow.setFocusable(true);
		myPopupWindow.showAtLocation(myDisplayReferView, Gravity.CENTER, 0,	0);
		
	}
    public void dismiss(){
    	myPopupWindow.dismiss();
    }
	/**
	 * Builds a custom toast from buy_suc_or_fail with the given image and text, centred on screen.
	 */
	public static void BuyResultPopUpWindow(Context mContext, String count,
			Drawable drawable, View referView) {
		LayoutInflater mLayoutInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View popupView = mLayoutInflater.inflate(
				R.layout.buy_suc_or_fail, null);

		ImageView buy_sucess_img = (ImageView) popupView
				.findViewById(R.id.buy_sucess_img);
		buy_sucess_img.setBackgroundDrawable(drawable);
		TextView popupContent = (TextView) popupView
				.findViewById(R.id.buy_sucess_str);
		popupContent.setText(count);
		
		Toast toast = new Toast(mContext);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setDuration(2000);
		toast.setView(popupView);
		toast.show();
	}

	/**
	 * The success and failure variants load their text and image from resources; the
	 * three-argument failure variant shows the caller's hint instead.
	 */
	public static void BuySuccessPopUpWindow(Context mContext, View referView) {
		BuyResultPopUpWindow(mContext, mContext.getResources().getString(
				R.string.buy_suc_str), mContext.getResources().getDrawable(
				R.drawable.buy_sucess), referView);
	}

	public static void BuyFailurePopUpWindow(Context mContext, View referView) {
		BuyResultPopUpWindow(mContext, mContext.getResources().getString(
				R.string.buy_fail_str), mContext.getResources().getDrawable(
				R.drawable.buy_failure), referView);
	}
	public static void BuyFailurePopUpWindow(Context mContext, View referView,String failHint) {
		BuyResultPopUpWindow(mContext, failHint, mContext.getResources().getDrawable(
				R.drawable.buy_failure), referView);
	}
	
	/**
	 * Shows the same centred toast with the fixed unbuy_fail layout and no text to set.
	 */
	public static void UnBuyResultPopUpWindow(Context mContext, View referView) {
		LayoutInflater mLayoutInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View popupView = mLayoutInflater.inflate(
				R.layout.unbuy_fail, null);
		Toast toast = new Toast(mContext);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setDuration(2000);
		toast.setView(popupView);
		toast.show();

	}

	/**
	 * Shows the last_chapter_notice layout as a centred toast.
	 */
	public static void LastChapterNotciePopUpWindow(Context mContext, View referView) {
		LayoutInflater mLayoutInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View popupView = mLayoutInflater.inflate(
				R.layout.last_chapter_notice, null);
		
		Toast toast = new Toast(mContext);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setDuration(2000);
		toast.setView(popupView);
		toast.show();
	}
	
	
    public static void WifiLimitPopUpWindow(Context mContext){
    	
    	
		// curContext is the final copy of the caller's context that the anonymous listeners
		// capture for the toast.
		final  Context curContext = mContext;
		// Builds and shows the dialog only when none is open, so repeated calls while it is up do
		// nothing.
		if( wifiLimitAlert == null){
			wifiLimitAlert = 
			new AlertDialog.Builder(curContext)
			.setTitle("提醒")
			.setMessage("是否关掉\"仅在wifi环境下下载图书\"设置项?")
			.setPositiveButton("是",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// cancel also fires the cancel listener below, so the field is cleared
							// there as well.
							dialog.cancel();
							wifiLimitAlert = null;
							// Turns off the wifi-only preference, then starts the download unless
							// getDownStatus reports 1.
							AireaderPrefs.getInstance().setBoolean("key_wifi",
									false);
							if (BookDownload.Instance().getDownStatus() != 1) {
								BookDownload.Instance().startDownloadBook();
							}
						}
					}).setNegativeButton("否", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
					wifiLimitAlert = null;
					Toast.makeText(curContext, "下载失败，目前设置仅能切换到wifi下载！",
							Toast.LENGTH_SHORT).show();
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				// The back key closes the dialog too, so it can be shown again.
				public void onCancel(DialogInterface dialog) {
					wifiLimitAlert = null;
				}
			}).show();		
		}
    }
    
	/**
	 * Sizes the window at 257 by 160 density-independent pixels, rounded to the nearest pixel; at
	 * density 2.0 that is 514 by 320. The true flag makes the window focusable from the start.
	 */
	public void show1() {    	
        
		float scale = mycontext.getResources().getDisplayMetrics().density;	
		int w = (int)(257  * scale + 0.5f);
		int h = (int)(160 * scale + 0.5f);
		
		myPopupWindow = new PopupWindow(myPopupParentView,w, h, true);		
		myPopupWindow.showAtLocation(myDisplayReferView, Gravity.CENTER, 0, 0);
	}

}
