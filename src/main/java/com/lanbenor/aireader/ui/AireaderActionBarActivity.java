/*
 * Provides a Sherlock action bar with a two-entry list navigation and a search view that fetches
 * type-ahead suggestions from the server. Choosing the list entry that differs from the saved
 * favourite preference rewrites that preference and broadcasts "navChanged" through ObSender. As
 * the user types, a TypeAhead request runs. Its listener copies at most SUGGEST_NUM titles into
 * searchSuggestData and posts a message, and the Handler loads those titles into the adapter on
 * the main thread. Subclasses can configure the search view before the options menu is built, and
 * they can collapse it again through searchViewGoback.
 */
package com.lanbenor.aireader.ui;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.framework.winsland.R;
import com.framework.winsland.common.ObSender;
import android.app.ActionBar;
import com.framework.winsland.common.actionbarsherlock.app.SherlockActivity;
import android.view.Menu;
import android.view.MenuItem;
import com.framework.winsland.common.actionbarsherlock.widget.SearchView;
import com.framework.winsland.common.bean.LanbenorError;
import com.framework.winsland.common.protocol.BaseProtocol;
import com.framework.winsland.common.protocol.OnProtocolResponseListener;
import com.umeng.analytics.MobclickAgent;
import com.lanbenor.aireader.AireaderPrefs;
import com.lanbenor.aireader.protocol.TypeAhead;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

public class AireaderActionBarActivity extends SherlockActivity {
	private SearchView searchView;
	private static final String TAG = AireaderActionBarActivity.class.getSimpleName();
	/**
	 * Holds the latest suggestions. The protocol listener writes it, the handler copies it into
	 * the adapter, and suggestion clicks read it by position.
	 */
	ArrayList<String> searchSuggestData = new ArrayList<String>();
	ArrayAdapter<String> searchSuggestAdapter;
	/**
	 * Read only in onCreateOptionsMenu, so setSearchViewDefaultOn must be called before the menu
	 * is created.
	 */
	private boolean isSearchViewDefaultOn = false;
	/**
	 * True from the search-icon tap until the search view is closed or collapsed by
	 * searchViewGoback.
	 */
	private boolean isSearchViewExpand = false;
	private Handler msgHandler;
	/**
	 * Upper limit on suggestions kept from each type-ahead reply.
	 */
	private static final int SUGGEST_NUM = 3;
	private String queryText = null;
	private Context myContext;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate so that the views built there use it.
		setTheme(R.style.Theme_Sherlock_Light_DarkActionBar);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ar_bookshop_main);
		myContext = this;
		Context context = getSupportActionBar().getThemedContext();
		Bitmap b = BitmapFactory.decodeResource(getResources(),
				R.drawable.action_bar_back);
		Drawable d = new BitmapDrawable(b);
		getSupportActionBar().setBackgroundDrawable(d);
		ArrayAdapter<CharSequence> list = ArrayAdapter.createFromResource(
				context, R.array.bookshop,
				R.layout.sherlock_spinner_item);
		list.setDropDownViewResource(R.layout.search_dropdown_ayout);
		getSupportActionBar().setListNavigationCallbacks(list, new ActionBar.OnNavigationListener(){

			@Override
			public boolean onNavigationItemSelected(int itemPosition,
					long itemId) {
				boolean changed = false;
				Log.d(TAG,"onNavigationItemSelected: "+ itemPosition + " : "+itemId);
				// Position 1 matches a saved favourite for which curFavoriteOrg() is true, and
				// position 0 matches the other value (see onStart). Picking the entry that is
				// already saved changes nothing and sends no broadcast.
				if(AireaderPrefs.getInstance().curFavoriteOrg() && itemPosition != 1) {
					AireaderPrefs.getInstance().setString("cur_favorite", "publish");
					changed = true;
					MobclickAgent.onEvent(myContext, "Publish_touch");
				} else if (!AireaderPrefs.getInstance().curFavoriteOrg() && itemPosition != 0) {
					AireaderPrefs.getInstance().setString("cur_favorite", "original");
					changed = true;
					MobclickAgent.onEvent(myContext, "Original_touch");
				} 
				
				if (changed) {
					// Other observers learn about the change through ObSender instead of a direct
					// call.
					ObSender.getInstance().SendObj("navChanged");
				}
				return false;
			}});
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayUseLogoEnabled(true);
		getSupportActionBar().setIcon(R.drawable.fbreader);
		msgHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// 1000 is the code the type-ahead listener uses, and msg.obj carries the text view
				// that triggered the request.
				if (msg.what == 1000) {
					SearchView.SearchAutoComplete v = (SearchView.SearchAutoComplete) msg.obj;
					// The adapter wraps searchSuggestData, so it is cleared and refilled here on
					// the main thread rather than from the protocol callback.
					searchSuggestAdapter.clear();
					for (int i = 0; i < searchSuggestData.size(); i++) {
						searchSuggestAdapter.add(searchSuggestData.get(i));
						Log.e(TAG,
								"searchSuggestAdapter:"
										+ searchSuggestData.get(i));
					}
					searchSuggestAdapter.notifyDataSetChanged();
					// Assigns the current text again and moves the cursor to the end, so the user
					// keeps typing after the query.
					v.setText(v.getText().toString());
					v.setSelection(v.getText().toString().length());
				}

				super.handleMessage(msg);
			}
		};
	}
	
	@Override
	protected void onStart() {
		// Selects the list entry that matches the saved preference before the activity becomes
		// visible. Because the entry already matches, the navigation callback makes no change.
		if(AireaderPrefs.getInstance().curFavoriteOrg()) {
			getSupportActionBar().setSelectedNavigationItem(1);
		} else{
			getSupportActionBar().setSelectedNavigationItem(0);
		}
		super.onStart();
	}
	
	public void setSearchViewDefaultOn(boolean onOff) {
		isSearchViewDefaultOn = onOff;
	}

	/**
	 * Needs searchView, so it only works after onCreateOptionsMenu has run. With true, closing the
	 * search view finishes the activity; otherwise closing restores the logo-and-icon action bar.
	 */
	public void setSearchViewCloseListener(boolean isSet) {
		if (isSet) {
			searchView.setOnCloseListener(new SearchView.OnCloseListener() {

				@Override
				public boolean onClose() {
					finish();
					return false;
				}
			});
		} else {
			searchView.setOnCloseListener(new SearchView.OnCloseListener() {

				@Override
				public boolean onClose() {
					isSearchViewExpand = false;
					getSupportActionBar().setDisplayShowTitleEnabled(true);
					getSupportActionBar().setDisplayHomeAsUpEnabled(false);
					getSupportActionBar().setDisplayUseLogoEnabled(true);
	        		getSupportActionBar().setDisplayShowHomeEnabled(true);
	        		getSupportActionBar().setHomeButtonEnabled(false);
					getSupportActionBar().setTitle("");
					getSupportActionBar().setIcon(R.drawable.fbreader);
					getSupportActionBar().show();
					return false;
				}
			});
		}
	}

	/**
	 * Returns true only when the search view was expanded, after restoring the action bar and
	 * collapsing the view. When it was not expanded, it returns false and changes nothing.
	 */
	public boolean searchViewGoback() {
		if (isSearchViewExpand) {
			getSupportActionBar().setDisplayShowTitleEnabled(false);
			getSupportActionBar().setDisplayHomeAsUpEnabled(false);
			getSupportActionBar().setDisplayUseLogoEnabled(true);
    		getSupportActionBar().setDisplayShowHomeEnabled(true);
    		getSupportActionBar().setHomeButtonEnabled(false);
			getSupportActionBar().setTitle("");
			getSupportActionBar().setIcon(R.drawable.fbreader);
			getSupportActionBar().show();
			searchView.returnView();
			isSearchViewExpand = false;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Null is ignored. The text is applied only when onCreateOptionsMenu next builds the search
	 * view.
	 */
	public void setQueryText(String str) {
		if (str != null) {
			this.queryText = str;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// A new SearchView is made each time the menu is created, and every listener and adapter
		// below is attached to that instance.
		searchView = new SearchView(getSupportActionBar().getThemedContext());
		searchView.setQueryHint("搜索：书名 作者");
		if(queryText != null) {
			searchView.setQueryText(queryText);
		}
		searchView.setQueryTextAttr(16,
				this.getResources().getColor(R.color.TextColorWhite));
		searchView.setOnSearchClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			
				// Tapping the search icon hides the logo and shows the up arrow. It also marks the
				// view expanded so that searchViewGoback can undo this.
				getSupportActionBar().setIcon(null);
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
				getSupportActionBar().setDisplayShowTitleEnabled(false);
				getSupportActionBar().setDisplayShowHomeEnabled(false);
				getSupportActionBar().show();
				isSearchViewExpand = true;
			}
		});
		// Submitted queries are routed to SearchReturnActivity through its searchable
		// configuration.
		ComponentName cm = new ComponentName(this, SearchReturnActivity.class);
		SearchManager mSearchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		SearchableInfo searchableInfo = mSearchManager.getSearchableInfo(cm);
		int height = (int) this.getResources().getDimension(
				R.dimen.searchview_height);
		searchView.setSearchViewBackGround(getResources().getDrawable(
				R.drawable.actionbar_search_back), height, 0);
		searchView.setIsNeedDefautIcon(false);
		searchView.setSearchButtonIcon(getResources().getDrawable(
				R.drawable.actionbar_search_normal));
		searchView.setCloseButtonIcon(getResources().getDrawable(
				R.drawable.actionbar_search_press));
		searchView.setSearchableInfo(searchableInfo);
		searchSuggestAdapter = new ArrayAdapter<String>(this,
				R.layout.search_dropdown_ayout, searchSuggestData);
		searchView.setSuggestionsArrayAdapter(searchSuggestAdapter);
		searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {

			@Override
			public boolean onSuggestionSelect(int position) {
				return true;
			}

			@Override
			public boolean onSuggestionClick(int position) {
				// Passes true so the clicked suggestion is submitted at once, not just placed in
				// the box.
				searchView.setQuery(searchSuggestData.get(position), true);
				return true;
			}
		});
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String query) {
				// An empty query is consumed, and a prompt appears unless getQueryByKey() is true.
				// A non-empty query closes the view and returns false, so the view carries on with
				// its own submit handling.
				if (query.length() == 0) {
					if(!searchView.getQueryByKey()) {
						Toast.makeText(
								AireaderActionBarActivity.this,
								"请输入要搜索的内容", Toast.LENGTH_LONG).show();
					}
					
					return true;
				}
				searchView.setSearchViewClose();
				return false;
			}

			@Override
			public boolean onQueryTextChange(
					final SearchView.SearchAutoComplete view, String newText) {
				// Each non-empty change sends one TypeAhead request and logs an analytics event
				// with the text. Empty text sends nothing, so the old suggestions stay in
				// searchSuggestData.
				if (newText.length() > 0) {

					OnProtocolResponseListener typeAheadResponseListener = new OnProtocolResponseListener() {
				    	 @Override
				    	    public void onProtocolResponse(BaseProtocol obj,int result, int errCode) {
				    		 	Object curObj = obj.getResultData();
			             if (curObj instanceof List<?>) {
			            		ArrayList<String> suggestTitle = (ArrayList<String>) curObj;
								int maxNum;
								// Caps the copy, so five returned titles keep the first three and
								// two titles keep both.
								if (suggestTitle.size() > SUGGEST_NUM) {
									maxNum = SUGGEST_NUM;
								} else {
									maxNum = suggestTitle.size();
								}
								searchSuggestData.clear();
								for (int i = 0; i < maxNum; i++) {
									searchSuggestData.add(suggestTitle.get(i));
								}
								Message msg = msgHandler.obtainMessage();
								msg.what = 1000;
								msg.obj = view;
								// Sending the message passes the view to the main thread, where
								// the adapter is updated.
								msgHandler.sendMessage(msg);
							}
					}
			    	 };
			    	 new TypeAhead(12324, newText, "ebook",
				    		 typeAheadResponseListener); 
			    	 MobclickAgent.onEvent(myContext, "Book_search",newText);
				}

				return true;
			}
		});
		menu.add("搜索").setIcon(R.drawable.ic_search_button_x)
				.setActionView(searchView)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		// onOptionsItemSelected recognises this item by comparing its title with the same string
		// resource.
		menu.add(getText(R.string.books))
				.setIcon(R.drawable.actionbar_enter_bookshelf_x)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		// The default-on case opens the search view immediately, and closing it then finishes the
		// activity.
		if (isSearchViewDefaultOn) {
			searchView.setSearchViewOn();
			setSearchViewCloseListener(true);
		} else {
			setSearchViewCloseListener(false);
		}
		searchView.setQueryTextSize(14);
		return true;
	}

	private SearchableInfo SearchableInfo() {
		return null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.d("BookshopMain", "menu:" + item.getTitle());

		// Titles are compared rather than item ids because the items were added without ids. On a
		// match, this activity finishes and the bookshelf opens.
		if (item.getTitle().equals(getText(R.string.books))) {
			this.finish();
			Intent i = new Intent(this, BookShelfActivity.class);
			startActivity(i);
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onUpdate(Observable observable, Object data) {

	}

	@Override
	public void onEvent(int msgCode, boolean isSucceed, Object obj,
			LanbenorError e) {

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
