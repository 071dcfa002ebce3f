/*
 * Shows a fixed "about" screen whose header title is set in code and whose version label is built
 * from the app-store version held by the shared AireaderData instance. The header's return button
 * closes the activity. Each pause and resume is reported to the Umeng analytics agent, and the
 * observer and event callbacks inherited from BaseActivity are left empty.
 */
package com.lanbenor.aireader.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.framework.winsland.R;
import com.framework.winsland.common.BaseActivity;
import com.framework.winsland.common.bean.LanbenorError;
import com.umeng.analytics.MobclickAgent;
import com.lanbenor.aireader.AireaderData;

import java.util.Observable;

public class AboutActivity extends BaseActivity {
	private Context mycontext;
	private ImageView userImage;
	private ImageButton goBackSetWin;
	private TextView aboutTitle;
	private TextView ver_text;
	private TextView aboutTextView;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ar_about);
		mycontext = getApplicationContext();
		userImage = (ImageView) findViewById(R.id.about_imageview1);
		goBackSetWin = (ImageButton) findViewById(R.id.sethead_return_button);
		aboutTitle = (TextView) findViewById(R.id.sethead_textview);
		aboutTitle.setText("关于书糖");

		ver_text = (TextView) findViewById(R.id.ver_text);
		// The label reads "V" followed by the stored version string, so a stored "2.1" shows as
		// "V2.1".
		ver_text.setText("V"
				+ AireaderData.getInstance().get_appStoreVersion());

		aboutTextView = (TextView) findViewById(R.id.about_textview1);

		goBackSetWin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AboutActivity.this.finish();
			}
		});

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Umeng expects onPause and onResume to be reported in pairs, so both overrides forward to
		// the agent after the framework call.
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

}
