/*
 * Bundles the output of a fee check: the Context, a result code, the content and item ids, a
 * price, a needFee flag and a message. The constructor sets all of them and each can be replaced
 * by its setter.
 */
package com.lanbenor.aireader.ui.bean;

import android.content.Context;

/*
 * desc: 保存下载书的时候，对于book/chapiter检测是否需要计费的结果
 * 
 */
public class FeeDownResult {
	Context context;
	int result;
	long contentId;
	long itemId;
	long price;
	/**
	 * needFee is set independently of price; this class does not relate the two.
	 */
	boolean needFee;
	String msg;

	/**
	 * Fields are taken in declaration order with no checks, so a null context or message and any
	 * price are stored as given.
	 */
	public FeeDownResult(Context context, int result, long contentId,
			long itemId, long price, boolean needFee, String msg) {
		this.context = context;
		this.result = result;
		this.contentId = contentId;
		this.itemId = itemId;
		this.price = price;
		this.needFee = needFee;
		this.msg = msg;

	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public int getResult() {
		return result;
	}

	public void setResult(int result) {
		this.result = result;
	}

	public long getContentId() {
		return contentId;
	}

	public void setContentId(long contentId) {
		this.contentId = contentId;
	}

	public long getItemId() {
		return itemId;
	}

	public void setItemId(long itemId) {
		this.itemId = itemId;
	}

	public long getPrice() {
		return price;
	}

	public void setPrice(long price) {
		this.price = price;
	}

	public boolean isNeedFee() {
		return needFee;
	}

	public void setNeedFee(boolean needFee) {
		this.needFee = needFee;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

}
