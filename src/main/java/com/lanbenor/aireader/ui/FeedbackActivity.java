/*
 * Shows a feedback form whose text is handed to a Feedback protocol object together with this
 * activity. A blocking progress dialog stays up until onEvent receives the answer. onCreate wires
 * the back button to finish and the commit button to check and submit the text. onEvent then
 * dismisses the dialog held in feedProgressDialog and reports success or failure with a toast. The
 * pause and resume hooks forward to Umeng analytics.
 */
package com.lanbenor.aireader.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.framework.winsland.R;
import com.framework.winsland.common.BaseActivity;
import com.framework.winsland.common.bean.LanbenorError;
import com.umeng.analytics.MobclickAgent;
import com.lanbenor.aireader.MessageCode;
import com.lanbenor.aireader.protocol.Feedback;

import java.util.Observable;

/**
 * Screen for sending free-text feedback. The request result comes back through onEvent under
 * message code MSG_FEEDBACK_FEEDBACK.
 */
public class FeedbackActivity extends BaseActivity {

	private ImageButton goBackButton;
	private Button commitfButton;
	private EditText sendText;
	private Feedback myFeedback;
	private String myFeedText=null;
	private Context mycontext;
	private TextView titleTextview;	
	private ProgressDialog feedProgressDialog;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.ar_feedback);
    	
        goBackButton = (ImageButton)findViewById(R.id.sethead_return_button);
        commitfButton = (Button)findViewById(R.id.ideasbox_commit_button);
        sendText = (EditText)findViewById(R.id.ideasbox_edittext);
    	titleTextview = (TextView) findViewById(R.id.sethead_textview);   
    	titleTextview.setText("意见箱");
    	mycontext = this;
    	
    	goBackButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
    	
    	commitfButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				myFeedText=sendText.getText().toString();
				// Only an empty string is rejected; text made only of spaces or line breaks still
				// has a length above zero and is submitted.
				if (myFeedText.length() > 0) {
					// The code must match the case handled in onEvent, or the progress
					// dialog is never dismissed.
					myFeedback = new Feedback(MessageCode.MSG_FEEDBACK_FEEDBACK,myFeedText, FeedbackActivity.this);
					feedProgressDialog = showProgress(mycontext, null, "正在寄出意见", false, true);
				} else { 	
					Toast toast = Toast.makeText(FeedbackActivity.this, "意见内容不能为空", Toast.LENGTH_LONG);
					toast.show();
				}
			}
		});
    }
    
    /**
     * Builds and shows the dialog in one step and returns it so the caller can dismiss it later.
     * Cancelable is always set to false whatever is passed, so the back key cannot close it and
     * the empty cancel listener has no effect; the dialog stays up until onEvent dismisses it.
     */
    private ProgressDialog showProgress(Context context, CharSequence title
   										, CharSequence message, boolean indeterminate, boolean cancelable) {
		ProgressDialog dialog = new ProgressDialog(context);
	    dialog.setTitle(title);
	    dialog.setMessage(message);
	    dialog.setIndeterminate(indeterminate);
	    dialog.setCancelable(false);
	    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
			}
		});
        dialog.show();
        return dialog;
	}

	@Override
	public void onUpdate(Observable observable, Object data) {
		
	}

	@Override
	public void onEvent(int msg, boolean success, Object data,
			LanbenorError err) {
		// Codes other than MSG_FEEDBACK_FEEDBACK fall through the switch and are ignored.
		switch (msg) {
            case MessageCode.MSG_FEEDBACK_FEEDBACK: // 意见反馈接口
	            if (success) { // 成功
                	// The input is cleared only on success; on failure the text is kept so the
                	// user can submit it again.
                	sendText.setText("");
        			feedProgressDialog.dismiss();
					Toast.makeText(this, "我们收到了您的意见，已妥善保藏，感谢您的参与", 
									Toast.LENGTH_LONG).show();
	            	
	            } else { // 失败
	            	feedProgressDialog.dismiss();
					Toast.makeText(this, "提交失败", Toast.LENGTH_LONG).show();
	            }                          
	            break;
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
}
