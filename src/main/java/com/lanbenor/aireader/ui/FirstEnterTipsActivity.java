/*
 * Runs the first-launch choice between the publication and the original content sections. Tapping
 * either image records the choice in selectPublish and swaps the screen to a confirmation layout.
 * Confirming stores the choice, clears the first_enter preference, opens BookshopMainActivity and
 * finishes, while cancelling just finishes. When the network is up, confirming may also start a
 * network check and a CmreadAuthThread.
 */
package com.lanbenor.aireader.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.framework.winsland.R;
import com.framework.winsland.common.BaseActivity;
import com.framework.winsland.common.bean.LanbenorError;
import com.umeng.analytics.MobclickAgent;
import com.lanbenor.aireader.AireaderData;
import com.lanbenor.aireader.AireaderPrefs;
import com.lanbenor.aireader.AireaderProtocol;
import com.lanbenor.aireader.NetCheck;
import com.lanbenor.aireader.service.CmreadAuthThread;

import java.util.Observable;

public class FirstEnterTipsActivity extends BaseActivity {
	private ImageButton goBackButton;
	private TextView titleTextview;	

	private LinearLayout ly_enter_bookshop_publication = null;
	private LinearLayout ly_enter_bookshop_novel  = null;

	private Context mycontext;

	/**
	 * Defaults to true, but each image tap overwrites it before the confirmation layout appears,
	 * so it always holds the last image tapped.
	 */
	private boolean selectPublish = true;
	
	private ImageView publication_img;
    private ImageView native_img;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.ar_firstenter);
        mycontext = this;
    	    

        goBackButton = (ImageButton)findViewById(R.id.firstenter_head_return_button);
        goBackButton.setImageResource(R.drawable.head_logo);
    	titleTextview = (TextView) findViewById(R.id.firstenter_head_textview);     	    	
    	titleTextview.setText("书糖");
    	((LinearLayout)findViewById(R.id.ar_firstenterLayout)).setBackgroundColor(Color.WHITE);
        
        publication_img = (ImageView) findViewById(R.id.publication_image);
        native_img = (ImageView) findViewById(R.id.native_image);
        publication_img.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				selectPublish = true;
				enterRegConfirm();			
			}
		});
        
        native_img.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				selectPublish = false;
				enterRegConfirm();
			}
		});        
    }
    
    private void enterRegConfirm() {
    	// Replacing the content view swaps out the whole hierarchy set up in onCreate, so the two
    	// images can no longer be tapped and the choice is fixed at this point.
    	setContentView(R.layout.ar_firstenterreg);
        Button  FirstEnterRegButton_Ok  = (Button) findViewById(R.id.FirstEnterReg_Button_Ok);
        FirstEnterRegButton_Ok.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				startMainActivity();			
			}
		});
        Button FirstEnterReg_Button_Cancel = (Button) findViewById(R.id.FirstEnterReg_Button_Cancel);
        FirstEnterReg_Button_Cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Cancelling writes no preference, so first_enter keeps its value and cur_favorite
				// is not set.
				finish();
				
			}
		});

       
    } 
    
    /**
     * Logs the Umeng event Publish_touch and stores publish under cur_favorite; selectOriginal
     * does the same with Original_touch and original.
     */
    private void selectPublication() {
    	MobclickAgent.onEvent(mycontext, "Publish_touch");
		AireaderPrefs.getInstance().setString("cur_favorite", "publish");
		AireaderPrefs.getInstance().setString("cur_favorite", "publish"); 
    }
    
    private void selectOriginal() {
    	MobclickAgent.onEvent(mycontext, "Original_touch");
		AireaderPrefs.getInstance().setString("cur_favorite", "original");
		AireaderPrefs.getInstance().setString("cur_favorite", "original");   
    }
    
    private void startMainActivity() {
    	if (selectPublish) {
    		selectPublication();
    	} else {
    		selectOriginal();
    	}
    	AireaderPrefs.getInstance().setBoolean("first_enter", false);
		Intent intent = new  Intent(FirstEnterTipsActivity.this, BookshopMainActivity.class); 
		startActivity(intent);
		// finish() does not return from this method, so the network steps below still run; they
		// use the application context rather than the finishing activity.
		finish();
		if(NetCheck.isNetworkAvailable(getApplicationContext()))
		{
			NetCheck nc = new NetCheck(getApplicationContext(),"");
			// The check and auth thread run only when the network is available and either the
			// carrier is 1 or the login mode is 2; otherwise only the main screen is opened.
			if(nc.getCarrier() == 1 || AireaderData.getInstance().get_loginMode() == 2)
			{
				AireaderProtocol.checkCurrNet(getApplicationContext());
				CmreadAuthThread auththrd = new CmreadAuthThread(null);
				auththrd.start();
			}
		}
    }

    /**
     * Observable updates and protocol events are not used by this screen.
     */
    @Override
    public void onUpdate(Observable observable, Object data)  
    {  
    	
    }

	@Override
	public void onEvent(int msgCode, boolean success, Object data,LanbenorError error) 
	{	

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
}
