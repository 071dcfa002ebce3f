/*
 * A horizontal LinearLayout built in code. Its mExpanded flag is changed only by setSearchViewOn
 * and returnView and decides, through updateViewsVisibility, which children show; the search
 * button is visible in both states. Every submission path ends in submitQuery: the button while
 * expanded, the keyboard action, setQuery with submit, and a suggestion click. submitQuery records
 * whether the submission came from the keyboard and falls back to launchQuerySearch unless the
 * listener consumes it. mOldQueryText filters text-change callbacks so only real edits reach
 * onQueryTextChange. Listener fields may be set at any time and are checked for null when used.
 */
package com.framework.winsland.common.actionbarsherlock.widget;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 说明：ActionBar中的搜索框。收起时只显示搜索按钮，点击后展开为
 *      [提示图标][输入框][搜索按钮][关闭按钮]；展开时搜索按钮提交查询。
 *      联想词来自一个ArrayAdapter，显示在输入框的下拉框中。
 *      提交时若OnQueryTextListener.onQueryTextSubmit返回false，则以ACTION_SEARCH启动
 *      可搜索Activity，查询词放在SearchManager.QUERY中。
 */
public class SearchView extends LinearLayout {

	public interface OnQueryTextListener {
		boolean onQueryTextSubmit(String query);
		boolean onQueryTextChange(SearchAutoComplete view, String newText);
	}

	public interface OnCloseListener {
		boolean onClose();
	}

	public interface OnSuggestionListener {
		boolean onSuggestionSelect(int position);
		boolean onSuggestionClick(int position);
	}

	private ImageView mHintIcon;
	private SearchAutoComplete mQueryTextView;
	private ImageView mSearchButton;
	private ImageView mCloseButton;
	/**
	 * False at construction, so only the search button shows until setSearchViewOn.
	 */
	private boolean mExpanded = false;
	/**
	 * Takes effect only while expanded, because updateViewsVisibility ANDs it with mExpanded.
	 */
	private boolean mNeedDefaultIcon = true;
	/**
	 * Overwritten by every submitQuery: true from the editor action, false from the search button
	 * and from setQuery.
	 */
	private boolean mQueryByKey = false;
	/**
	 * Last text the watcher saw; setQueryText primes it so that its own write looks unchanged.
	 */
	private String mOldQueryText = "";
	/**
	 * Null means launchQuerySearch restricts the intent to this app's package instead of naming a
	 * component.
	 */
	private SearchableInfo mSearchable;
	private ArrayAdapter<String> mSuggestionsAdapter;
	private OnQueryTextListener mOnQueryChangeListener;
	private OnCloseListener mOnCloseListener;
	private OnSuggestionListener mOnSuggestionListener;
	private OnClickListener mOnSearchClickListener;

	public SearchView(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		mHintIcon = new ImageView(context);
		mHintIcon.setImageResource(android.R.drawable.ic_menu_search);
		mQueryTextView = new SearchAutoComplete(context);
		mQueryTextView.setSingleLine(true);
		mQueryTextView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		mSearchButton = new ImageView(context);
		mSearchButton.setImageResource(android.R.drawable.ic_menu_search);
		mCloseButton = new ImageView(context);
		mCloseButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
		addView(mHintIcon);
		// Weight 1 lets the input take the width left over by the three icons;
		// setSearchViewBackGround can replace this with a fixed width.
		addView(mQueryTextView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));
		addView(mSearchButton);
		addView(mCloseButton);

		// One button serves two roles: while collapsed it expands the view, while expanded it
		// submits whatever is typed, empty text included.
		mSearchButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (mExpanded) {
					submitQuery(false);
				} else {
					setSearchViewOn();
				}
			}
		});
		// 有输入时先清空输入，输入为空时才关闭
		mCloseButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (mQueryTextView.length() > 0) {
					mQueryTextView.setText("");
				} else {
					setSearchViewClose();
				}
			}
		});
		// 只有文本真正变化时才通知，程序回写同一文本（刷新下拉框）不再触发
		mQueryTextView.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String newText = s.toString();
				// mOldQueryText is updated before the listener runs, so a listener that writes the
				// same text back gets no second call.
				boolean changed = !newText.equals(mOldQueryText);
				mOldQueryText = newText;
				if (mOnQueryChangeListener != null && changed) {
					mOnQueryChangeListener.onQueryTextChange(mQueryTextView, newText);
				}
			}

			public void afterTextChanged(Editable s) {
			}
		});
		// 软键盘的搜索键（event为null）和硬键盘的回车键（按下和抬起各回调一次，只在按下时提交）
		mQueryTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
					submitQuery(true);
				}
				// Returning true for every action, including the key-up that is ignored, marks the
				// editor action as handled.
				return true;
			}
		});
		mQueryTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A listener returning true keeps the text as it is; otherwise the item becomes
				// the query and, if not empty, is submitted.
				if (mOnSuggestionListener == null || !mOnSuggestionListener.onSuggestionClick(position)) {
					setQuery(mSuggestionsAdapter.getItem(position), true);
				}
			}
		});
		mQueryTextView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The boolean returned by onSuggestionSelect is ignored.
				if (mOnSuggestionListener != null) {
					mOnSuggestionListener.onSuggestionSelect(position);
				}
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// Applies the collapsed state before the view is first shown.
		updateViewsVisibility();
	}

	public void setQueryHint(CharSequence hint) {
		mQueryTextView.setHint(hint);
	}

	/**
	 * 说明：设置初始查询词，不触发onQueryTextChange
	 */
	public void setQueryText(String text) {
		// With old text "" and a call of setQueryText("abc"), the watcher compares "abc" with the
		// primed "abc" and reports nothing.
		mOldQueryText = text;
		mQueryTextView.setText(text);
		// Moves the caret to the end so that typing continues after the preset text.
		mQueryTextView.setSelection(mQueryTextView.length());
	}

	/**
	 * 说明：设置查询词（触发onQueryTextChange），submit为true且查询词不为空时提交
	 */
	public void setQuery(CharSequence query, boolean submit) {
		// Unlike setQueryText, mOldQueryText is not primed here, so a changed query reaches
		// onQueryTextChange before any submit.
		mQueryTextView.setText(query);
		mQueryTextView.setSelection(mQueryTextView.length());
		// TextUtils.isEmpty treats null and empty text alike, so neither one submits.
		if (submit && !TextUtils.isEmpty(query)) {
			submitQuery(false);
		}
	}

	public void setQueryTextAttr(int size, int color) {
		mQueryTextView.setTextSize(size);
		mQueryTextView.setTextColor(color);
	}

	public void setQueryTextSize(int size) {
		mQueryTextView.setTextSize(size);
	}

	/**
	 * 说明：输入框的背景和高度；width大于0时固定输入框宽度，否则占满剩余空间
	 */
	public void setSearchViewBackGround(Drawable background, int height, int width) {
		mQueryTextView.setBackgroundDrawable(background);
		// The cast holds because the constructor added this child to the LinearLayout with
		// LinearLayout params.
		LayoutParams lp = (LayoutParams) mQueryTextView.getLayoutParams();
		lp.height = height;
		// Weight 0 stops the layout from stretching the fixed width; a width of 0 or less keeps
		// the previous width and weight.
		if (width > 0) {
			lp.width = width;
			lp.weight = 0;
		}
		mQueryTextView.setLayoutParams(lp);
	}

	/**
	 * 说明：展开时是否在输入框左侧显示放大镜提示图标
	 */
	public void setIsNeedDefautIcon(boolean need) {
		mNeedDefaultIcon = need;
		updateViewsVisibility();
	}

	public void setSearchButtonIcon(Drawable icon) {
		mSearchButton.setImageDrawable(icon);
	}

	public void setCloseButtonIcon(Drawable icon) {
		mCloseButton.setImageDrawable(icon);
	}

	public void setSearchableInfo(SearchableInfo searchable) {
		mSearchable = searchable;
	}

	public void setSuggestionsArrayAdapter(ArrayAdapter<String> adapter) {
		// Also kept in a field because the item-click handler reads the chosen string from this
		// field.
		mSuggestionsAdapter = adapter;
		mQueryTextView.setAdapter(adapter);
	}

	public void setOnQueryTextListener(OnQueryTextListener listener) {
		mOnQueryChangeListener = listener;
	}

	public void setOnCloseListener(OnCloseListener listener) {
		mOnCloseListener = listener;
	}

	public void setOnSuggestionListener(OnSuggestionListener listener) {
		mOnSuggestionListener = listener;
	}

	public void setOnSearchClickListener(OnClickListener listener) {
		mOnSearchClickListener = listener;
	}

	/**
	 * 说明：最近一次提交是否来自键盘（而非搜索按钮或联想词）
	 */
	public boolean getQueryByKey() {
		return mQueryByKey;
	}

	/**
	 * 说明：展开搜索框，同点击搜索按钮
	 */
	public void setSearchViewOn() {
		// Calling this while already expanded repeats the focus request and the notification.
		mExpanded = true;
		updateViewsVisibility();
		mQueryTextView.requestFocus();
		if (mOnSearchClickListener != null) {
			mOnSearchClickListener.onClick(this);
		}
	}

	/**
	 * 说明：关闭搜索框，先通知OnCloseListener，其返回true时不收起
	 */
	public void setSearchViewClose() {
		if (mOnCloseListener == null || !mOnCloseListener.onClose()) {
			returnView();
		}
	}

	/**
	 * 说明：收起搜索框，不通知OnCloseListener
	 */
	public void returnView() {
		// Order of collapse: drop the dropdown and focus, hide the soft keyboard for this view's
		// window, then hide the children. The text is kept, so reopening shows the last query.
		mExpanded = false;
		mQueryTextView.dismissDropDown();
		mQueryTextView.clearFocus();
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(getWindowToken(), 0);
		}
		updateViewsVisibility();
	}

	private void updateViewsVisibility() {
		// The search button is not touched here because it stays visible in both states.
		int visibility = mExpanded ? VISIBLE : GONE;
		mHintIcon.setVisibility(mExpanded && mNeedDefaultIcon ? VISIBLE : GONE);
		mQueryTextView.setVisibility(visibility);
		mCloseButton.setVisibility(visibility);
	}

	/**
	 * 提交前取出查询词，监听者在onQueryTextSubmit中收起搜索框也不影响默认搜索
	 */
	private void submitQuery(boolean byKey) {
		// Set before the listener runs, so getQueryByKey is already current inside
		// onQueryTextSubmit.
		mQueryByKey = byKey;
		String query = mQueryTextView.getText().toString();
		if (mOnQueryChangeListener == null || !mOnQueryChangeListener.onQueryTextSubmit(query)) {
			launchQuerySearch(query);
		}
	}

	/**
	 * 没有SearchableInfo时，在本应用内按ACTION_SEARCH解析目标Activity
	 */
	private void launchQuerySearch(String query) {
		Intent intent = new Intent(Intent.ACTION_SEARCH);
		if (mSearchable != null) {
			intent.setComponent(mSearchable.getSearchActivity());
		} else {
			intent.setPackage(getContext().getPackageName());
		}
		// The raw text, possibly empty, is sent as the query extra.
		intent.putExtra(SearchManager.QUERY, query);
		getContext().startActivity(intent);
	}

	/**
	 * 说明：搜索框的输入框。联想词由服务器按查询匹配，下拉框全部显示，不再按前缀过滤；
	 *      点击联想词时由SearchView的setQuery写入，不在这里改写文本。
	 */
	public static class SearchAutoComplete extends AutoCompleteTextView {

		public SearchAutoComplete(Context context) {
			super(context);
			// A threshold of 1 opens suggestions from the first typed character.
			setThreshold(1);
		}

		@Override
		protected void performFiltering(CharSequence text, int keyCode) {
			// Filtering with an empty constraint keeps every item; an ArrayAdapter filter given an
			// empty prefix returns the full list.
			super.performFiltering("", keyCode);
		}

		@Override
		protected void replaceText(CharSequence text) {
		}
	}
}
