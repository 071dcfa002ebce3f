/*
 * Opens SetupActivity; when a book is loaded it adds that book file's path as the SelectedBookPath
 * extra, and otherwise it starts the screen with no extra.
 */
package com.lanbenor.android.fbreader;

import android.content.Intent;

import com.lanbenor.aireader.ui.SetupActivity;
import com.lanbenor.fbreader.bookmodel.BookModel;
import com.lanbenor.fbreader.fbreader.FBReaderApp;

class ShowLibraryAction extends FBAndroidAction {
	ShowLibraryAction(FBReader baseActivity, FBReaderApp fbreader) {
		super(baseActivity, fbreader);
	}

	@Override
	protected void run(Object... params) {
		final BookModel model = Reader.Model;
		Intent intent = new Intent(
				BaseActivity.getApplicationContext(),
				SetupActivity.class);
		if (model != null && model.Book != null) {
			intent.putExtra("SelectedBookPath", model.Book.File.getPath());
		}
		BaseActivity.startActivity(intent);
	}
}
