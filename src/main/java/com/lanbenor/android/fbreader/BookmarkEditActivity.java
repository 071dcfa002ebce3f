/*
 * Activity showing one SimpleContainer view without a title bar; the no-title feature must be
 * requested before setContentView.
 */
package com.lanbenor.android.fbreader;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

public class BookmarkEditActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(new SimpleContainer(this));
	}

}
