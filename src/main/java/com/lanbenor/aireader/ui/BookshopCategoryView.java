/*
 * Shows the bookshop's category grid and manages loading it. onStart, or an onUpdate carrying
 * "navChanged", requests the catalog, hides the grid and spins a loading image. The reply arrives
 * in onEvent, which fills the CatalogAdapter and swaps the grid in; on failure it turns the
 * loading text into a tap-to-retry prompt. Two boolean fields mirror which container is shown, so
 * setVisibility is only called on a real change. Tapping a category opens
 * BookshopCategoryRankActivity for it, and onDestory removes entries kept under TAG and resets the
 * views to the loading state.
 */
package com.lanbenor.aireader.ui;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.framework.winsland.R;
import com.framework.winsland.common.actionbarsherlock.app.SherlockActivity;
import com.framework.winsland.common.bean.LanbenorError;
import com.framework.winsland.common.protocol.ProtRecycle;
import com.umeng.analytics.MobclickAgent;
import com.lanbenor.aireader.AireaderPrefs;
import com.lanbenor.aireader.MessageCode;
import com.lanbenor.aireader.protocol.GetCatalog;
import com.lanbenor.aireader.protocol.bean.CategoryItem;
import com.lanbenor.aireader.ui.adapter.CatalogAdapter;

import java.util.List;
import java.util.Observable;

public class BookshopCategoryView implements BookshopPageView {
	private static final String TAG = BookshopCategoryView.class.getSimpleName();

	SherlockActivity curActivity = null;
	View curView = null;
	GridView gridview = null;

	/**
	 * True while a catalog request is outstanding. It is cleared only when onEvent receives the
	 * catalog message code, so retry taps are ignored until a reply arrives.
	 */
	private boolean GettingDataNow = false;

	/**
	 * Turns the loading image through 0 to 359 degrees about its own centre, linearly, once every
	 * 800 ms, repeating until clearAnimation is called.
	 */
	private RotateAnimation mAnimation; //加载没完成之前，顺时针旋转的图。
	
	private LinearLayout gridView_at_LinearLayout;
	private LinearLayout loading_at_LinearLayout;
	private ImageView loadingImage_new;
	private TextView loadingTxt_new;
	/**
	 * These two flags must start out matching the layout's initial state: grid hidden and loading
	 * shown. Every visibility change below trusts them instead of reading the views.
	 */
	private boolean gridView_at_LinearLayout_Visible;
	private boolean loading_at_LinearLayout_Visible;
	
	CatalogAdapter catalogAdapter;
	
	public BookshopCategoryView(SherlockActivity activity, View view) {
		curActivity = activity;

		curView = view;

		mAnimation = new RotateAnimation(0, 359, Animation.RELATIVE_TO_SELF,
				0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		mAnimation.setInterpolator(new LinearInterpolator());
		mAnimation.setRepeatCount(Animation.INFINITE);
		mAnimation.setDuration(800);
		mAnimation.setFillAfter(true);
		
		gridView_at_LinearLayout = (LinearLayout) curView.findViewById(R.id.gridView_at_LinearLayout);
		loading_at_LinearLayout = (LinearLayout) curView.findViewById(R.id.loading_at_LinearLayout);
		loadingImage_new = (ImageView) curView.findViewById(R.id.loading_image);
		loadingTxt_new = (TextView) curView.findViewById(R.id.loading_txt);
		gridView_at_LinearLayout_Visible = false;
		loading_at_LinearLayout_Visible = true;
		loadingTxt_new.setClickable(true);
		
		// Retry path: the loading text can be tapped after a failure to request the catalog again.
		// A tap does nothing while a request is outstanding.
		loadingTxt_new.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!GettingDataNow){
					GettingDataNow = true;
					getCatalog();
					loadingImage_new.clearAnimation();
					loadingImage_new.startAnimation(mAnimation);
					loadingTxt_new.setText("加载中 ...");
				}
			}
		});

		gridview = (GridView) curView.findViewById(R.id.catalogGridview);

		catalogAdapter = new CatalogAdapter(curActivity);

		gridview.setAdapter(catalogAdapter);
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				// This guards against a position beyond the adapter's current count, for example
				// after the adapter has been cleared. Such a tap is logged and otherwise ignored.
				if (gridview.getCount() <= position) {
					Log.e(TAG, "gridview.getCount() error "
							+ gridview.getCount() + "<=" + position);
				} else {
					CategoryItem categoryItem = (CategoryItem) gridview
							.getItemAtPosition(position);
					// The analytics event name depends on the same preference that getCatalog uses
					// to choose its request argument.
					if (AireaderPrefs.getInstance().curFavoriteOrg()) {
						MobclickAgent.onEvent(curActivity,
								"Original_category_touch", categoryItem.getName());
					} else {
						MobclickAgent.onEvent(curActivity, "Publish_category_touch", categoryItem.getName());
					}
					Intent intent = new Intent(curActivity,BookshopCategoryRankActivity.class);
					// Both values are turned into strings by concatenation; the receiving activity
					// must read the same extra keys, spelling included.
					intent.putExtra("catagroyid", "" + categoryItem.getRankId());
					intent.putExtra("catagroyname", "" + categoryItem.getName());
					intent.putExtra("description", "");
					curActivity.startActivity(intent);
				}
			}
		});
	}

	// /--------------------------------------开始 与 Bookshop Activity 相关的回调
	private void getCatalog() {
		// 获取分类列表
		if (AireaderPrefs.getInstance().curFavoriteOrg()) {
			new GetCatalog(MessageCode.MSG_BOOKSHO0P_GETCATALOG, "11", curActivity).AddRecycle(TAG);
		} else {
			new GetCatalog(MessageCode.MSG_BOOKSHO0P_GETCATALOG, "10", curActivity).AddRecycle(TAG);
		}
	}

	@Override
	public void onStart() {
		// The flag is set without checking it, so onStart can issue a request even while another
		// is already outstanding.
		this.GettingDataNow = true;
		getCatalog();
		
		if(gridView_at_LinearLayout_Visible){
			gridView_at_LinearLayout.setVisibility(View.GONE);
			gridView_at_LinearLayout_Visible = false;
		}
		
		if(!loading_at_LinearLayout_Visible){
			loading_at_LinearLayout.setVisibility(View.VISIBLE);
			loading_at_LinearLayout_Visible = true;
		}		
		
		// After the two blocks above, the loading container is always visible here, so the spinner
		// and loading text are always restarted.
		if(loading_at_LinearLayout_Visible){
			loadingImage_new.clearAnimation();
			loadingImage_new.startAnimation(mAnimation);
			loadingTxt_new.setText("加载中 ...");
		}
	}

	@Override
	public void onDestory() {

		Log.d(TAG, TAG+" onDestroy begin");
		
		// This removes entries kept under TAG, the same key that getCatalog passes to AddRecycle.
		ProtRecycle.getInstance().remove(TAG);

		catalogAdapter.clear();
		
		if(gridView_at_LinearLayout_Visible){
			gridView_at_LinearLayout.setVisibility(View.GONE);
			gridView_at_LinearLayout_Visible = false;
		}
		
		if(!loading_at_LinearLayout_Visible){
			loading_at_LinearLayout.setVisibility(View.VISIBLE);
			loading_at_LinearLayout_Visible = true;
		}
		
		Log.d(TAG, TAG+" onDestroy end");
		
	}

	@Override
	public void onUpdate(Observable observable, Object data) {
		Log.d(TAG, TAG+" onUpdate observable:"+observable+" data:"+data);
		if(data instanceof String){
			if(((String)data).equals("navChanged")){
				onStart();
				// onStart has already hidden the grid, so this refresh only affects the hidden
				// view until the new catalog arrives.
				catalogAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onEvent(int msgCode, boolean success, Object data,
			LanbenorError err) {
		
		if(msgCode==MessageCode.MSG_BOOKSHO0P_GETCATALOG){
			// The flag is cleared for failures as well as successes, which re-enables the retry
			// tap.
			this.GettingDataNow = false;
			if(success == false){
				if(loading_at_LinearLayout_Visible){
					loadingImage_new.clearAnimation();
					loadingTxt_new.setText("获取数据失败，想重试就点我吧。");
				}
			}
		}
		
		if (success) {
			switch (msgCode) {
			case MessageCode.MSG_BOOKSHO0P_GETCATALOG: {
				if (data instanceof List<?>) {
					@SuppressWarnings("unchecked")
					List<CategoryItem> categoryLst = (List<CategoryItem>) data;

					catalogAdapter.clear();
					
					// With an empty list, both containers end up hidden and only a toast is shown.
					// The retry text is no longer visible, so nothing on this view can reload
					// until onStart runs again.
					if (categoryLst.size() <= 0) {
						if(loading_at_LinearLayout_Visible){
							loading_at_LinearLayout.setVisibility(View.GONE);
							loading_at_LinearLayout_Visible = false;
						}
						Toast.makeText(curActivity, "无分类", Toast.LENGTH_SHORT).show();
						return;
					}
					
					if(!gridView_at_LinearLayout_Visible){
						gridView_at_LinearLayout.setVisibility(View.VISIBLE);
						gridView_at_LinearLayout_Visible = true;
					}
					
					if(loading_at_LinearLayout_Visible){
						loading_at_LinearLayout.setVisibility(View.GONE);
						loading_at_LinearLayout_Visible = false;
					}


					// The adapter is refilled item by item and then notified once, so the grid
					// redraws a single time for the whole list.
					for (int i = 0; i < categoryLst.size(); i++) {
						catalogAdapter.addItem(categoryLst.get(i));
					}
					
					catalogAdapter.notifyDataSetChanged();

				} else {
					Log.e(TAG, "onEvent instance error msgCode=" + msgCode);
				}
				break;
			}
			default:
				// Reached for any successful event that carries a different message code.
				Log.e(TAG, "unknown MessageCode: " + msgCode);
				break;
			}
		}
	}

}
