/*
 * Runs one purchase-and-download of a whole book or a single chapter. The constructor decides
 * whether payment is still needed and which payment channels are allowed. start() then opens an
 * already shelved copy, downloads straight away, or shows a BuyPopWindow so the user can pick a
 * channel; the choice goes through startAliPay or startCmreadPay and into startDownBook. Server
 * replies reach onEvent through protRspCallback, and payment and authentication results arrive as
 * handler messages 2100 and 1800 (or through onUpdate); both move the run forward using shared
 * instance fields such as waitFee, waitAuth, the page counters and the retry counters. Every path
 * ends in notifyFinishStatus, which broadcasts a FeeDownResult through ObSender, while
 * notifyPurchased2YzlSvr reports each purchase to the server with PurchaseBook.
 */
package com.lanbenor.aireader.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.framework.winsland.R;
import com.framework.winsland.common.BaseActivity;
import com.framework.winsland.common.ObSender;
import com.framework.winsland.common.bean.LanbenorError;
import com.framework.winsland.common.protocol.BaseProtocol;
import com.framework.winsland.common.protocol.OnProtocolResponseListener;
import com.umeng.analytics.MobclickAgent;
import com.lanbenor.aireader.AireaderData;
import com.lanbenor.aireader.AireaderPrefs;
import com.lanbenor.aireader.AireaderProtocol;
import com.lanbenor.aireader.BookDownload;
import com.lanbenor.aireader.CmreadData;
import com.lanbenor.aireader.FileUtils;
import com.lanbenor.aireader.NetCheck;
import com.lanbenor.aireader.alix.AlixDemo;
import com.lanbenor.aireader.alix.BaseHelper;
import com.lanbenor.aireader.alix.ResultChecker;
import com.lanbenor.aireader.cmreadprotocol.CmreadDownContent;
import com.lanbenor.aireader.cmreadprotocol.CmreadGetChapterInfo;
import com.lanbenor.aireader.cmreadprotocol.CmreadGetTicket;
import com.lanbenor.aireader.cmreadprotocol.CmreadSubscribeContent;
import com.lanbenor.aireader.cmreadprotocol.bean.ChapterInfo;
import com.lanbenor.aireader.cmreadprotocol.bean.DownloadContentRsp;
import com.lanbenor.aireader.cmreadprotocol.bean.DownloadInfo;
import com.lanbenor.aireader.cmreadprotocol.bean.GetChapterInfo2Rsp;
import com.lanbenor.aireader.cmreadprotocol.bean.GetContentProductInfoRsp;
import com.lanbenor.aireader.cmreadprotocol.bean.NormalMsg;
import com.lanbenor.aireader.cmreadprotocol.bean.ProductInfo;
import com.lanbenor.aireader.protocol.PurchaseBook;
import com.lanbenor.aireader.protocol.bean.Chapter;
import com.lanbenor.aireader.service.CmreadAuthThread;
import com.lanbenor.aireader.ui.bean.BookItemInfo;
import com.lanbenor.aireader.ui.bean.ChapterLstInfo;
import com.lanbenor.aireader.ui.bean.CommonMessage;
import com.lanbenor.aireader.ui.bean.FeeDownResult;
import com.lanbenor.aireader.ui.bean.FeeDownStatus;
import com.lanbenor.aireader.ui.widget.BuyPopWindow;
import com.lanbenor.android.fbreader.FBReader;
import com.lanbenor.fbreader.library.BooksDatabase;
import com.lanbenor.mebsplit.CryptoUtils;
import com.lanbenor.mebsplit.MebSplit;
import com.lanbenor.mebsplit.Utils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.zip.GZIPOutputStream;

/**
 * One instance serves one run: downFinished, saveChapterTimes, the retry counters and the paging
 * fields are never reset, so a new request needs a new instance.
 */
public class FeeAndDownloadBook {
	private static final String TAG = FeeAndDownloadBook.class.getSimpleName();
	
	/**
	 * Shared by all instances and taken from AireaderData when the class is first loaded.
	 */
	public static final BooksDatabase myDatabase = AireaderData.getInstance().getMyDatabase();
	
	Context context;
	
	public static final int FEE_MODE_CMCC = 0;
	public static final int FEE_MODE_ALIPAY = 1;
	
	/**
	 * Joins name, bookId, itemId and chapterIdx with "_", so a request for book 12, item 3,
	 * chapter 4 of "Foo" gives "Foo_12_3_4".
	 */
	private String UUID_Key;
	
	String name;
	long bookId;
	String guid;
	long price;
	int charge_mode;
	long cp;
	long cooperation_model;
	int status;
	int state;
	long itemId;
	long chapterIdx;
	String itemGuid;
	int itemStatus;
	long itemPrice;
	String author;
	String cover_url;
	/**
	 * When true, openBook is called after start() finds the book already on the shelf, and the
	 * saved chapter is opened after download.
	 */
	boolean openChapter = false;
	String procuctId = null;
	int charge_channel = -1;
	/**
	 * True means no payment is needed; needFee() returns the opposite.
	 */
	boolean hasFee = false;
	/**
	 * Bit mask of allowed channels: value 1 is the FEE_MODE_ALIPAY path and value 2 is the
	 * FEE_MODE_CMCC path, so 3 means both may be offered.
	 */
	long supportFeeMode = 0;
	int selectedFeeMode = FEE_MODE_ALIPAY;
	/**
	 * Result of BookShelfActivity.bookInShelf: a negative value means not shelved, and a positive
	 * value is passed to openBook as the database id.
	 */
	int InShelfIdx = -1;
	boolean is_serial;
	
	/**
	 * AuthRetry allows at most two re-authentications after expired-auth codes; TicketRetry allows
	 * at most three ticket re-requests.
	 */
	int AuthRetry = 0;
	int TicketRetry = 0;
	
	/**
	 * Set by notifyFinishStatus; it also stops a late 12127 purchase reply from starting a second
	 * download.
	 */
	private boolean downFinished = false;
	private boolean notifyPurchasedFinished = false;
	/**
	 * Counts PurchaseBook attempts; notifyPurchased2YzlSvr gives up after three and saves a fail
	 * record.
	 */
	private int notifyPurchasedRetry = 0;
	
	private int downResult = 0;
	private boolean disableShowDialog = false;
	
	/**
	 * waitFee and waitAuth make sure a 2100 or 1800 result is acted on once, and only when this
	 * instance asked for it.
	 */
	private boolean waitFee = false;
	private boolean waitAuth = false;
	
	/**
	 * totalPage 0 means no chapter page has arrived yet; curPage is the next page index; Content
	 * holds the pages merged so far.
	 */
	private int totalPage = 0;
	private int curPage = -1;
	private String Content = null;
	
	/**
	 * Set by stop(); after that onEvent ignores every server reply, while handler messages are
	 * still processed.
	 */
	private boolean stopFlag = false;
	/**
	 * Set only by startAliPay, so the 12127 purchase confirmation starts the download on the
	 * Alipay path.
	 */
	private boolean AliPayDownFlag = false;
	
	/**
	 * savePageNo is the last page merged by cmreadAddContent; saveChapterTimes lets saveChapter
	 * write at most once.
	 */
	private int savePageNo = -1;
	private int saveChapterTimes = 0;

	/**
	 * Counts subscription attempts; it is reset to 0 whenever authentication restarts.
	 */
	int CmreadSubscribeTry = 0;
	String downContentUrl = null;
	String TicketURL = null;
	
	OnProtocolResponseListener protRspCallback;
	
	View rootView;
	
	private ProgressDialog progressDlg = null;
	
	/**
	 * Filled from AireaderProtocol.checkCurrNet: 0 stops startCmreadPay, and 2 makes subscription
	 * requests go without the auth parameters.
	 */
	int currNetMode = 0;
	
	/**
	 * Taken at construction and refreshed from AireaderData in startCmreadPay before it is hashed
	 * for subscription.
	 */
	String imsi = CmreadData.getInstance().get_imsi();
	
	/**
	 * Stores the request, works out hasFee and the allowed channels, and builds the reply callback
	 * and handler. A null callback leaves rootView null, which is the anchor later given to
	 * BuyPopWindow.
	 */
	public FeeAndDownloadBook(Context ctxt, BaseActivity callback,
			String name, long bookId, String guid, long price, int charge_mode,
			long cp, long cooperation_model, int status, int state,
			long chapterIdx, long itemId, String itemGuid, int itemStatus, 
			long itemPrice, String author, 
			String cover_url, boolean openChapter, int charge_channel, boolean is_serial) {
		
		this.context = ctxt;
		this.UUID_Key=name+"_"+bookId+"_"+itemId+"_"+chapterIdx;
		this.name = name;
		this.bookId = bookId;
		this.guid = guid;
		this.price = price;
		this.charge_mode = charge_mode;
		this.cp = cp;
		this.cooperation_model = cooperation_model;
		this.status = status;
		this.state = state;
		this.itemId = itemId;
		this.chapterIdx = chapterIdx;
		this.itemGuid = itemGuid;
		this.itemStatus = itemStatus;
		this.itemPrice = itemPrice;
		this.author = author;
		this.cover_url = cover_url;
		this.openChapter = openChapter;
		this.charge_channel = charge_channel;
		this.is_serial = is_serial;

		curPage = -1;
		totalPage = 0;
		Content = null;
		
		if (callback != null) {
			rootView = callback.getWindow().getDecorView();		
		}		
		// Example: charge_mode 2, price 50, itemId 7 and itemStatus 1 give hasFee true, so start()
		// downloads without a payment prompt. With charge_mode 1 (whole book), status 1 alone is
		// enough.
		if (status == 1 && price == 0) {
			hasFee = true;
		}
		else {
			if (charge_mode == 1) {
				if (price == 0 
						|| status == 1
						|| (itemId > 0 && itemPrice == 0)) {
					hasFee = true;
				}
			}
			else {
				if (price == 0 
						|| (itemId > 0 && (itemPrice == 0 || itemStatus == 1))) {
					hasFee = true;
				}
			}
		}
		
		// A nonzero result without an error object gets a generic error, and a null result is
		// always treated as failure with a server error, whatever the result code. Each reply is
		// then routed to onEvent by its message code.
		protRspCallback = new OnProtocolResponseListener(){
			@Override
			public void onProtocolResponse(BaseProtocol obj, int result,int errCode) {
				boolean Success = false;
				Object data = obj.getResultData();
				if (result == 0) {
					Success = true;				
				}
				
				LanbenorError err = obj.getError();
		        if (!Success && err == null) {
		        	err = new LanbenorError(-1, 0, "数据异常,请重新尝试!");
		        }
				
				if (data == null) {
					Success = false;
					err = new LanbenorError(-1, 0, "服务器异常,请稍后重试!");
				}
				
				onEvent(obj.getMessageCode(),Success,data,err);
			}
		};
		
		// Message 1 carries the raw Alipay result string and message 2 means Alipay failed; both
		// are turned into message 2100 by alipayResult. Message 1800 is the authentication result
		// from CmreadAuthThread, and 2100 is the common payment result.
		mHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				try {
					String strRet = (String) msg.obj;
					Log.e(TAG, strRet);
					switch (msg.what) {
					case 1:
						AlixDemo.Instance(context).closeProgress();
						BaseHelper.log(TAG, strRet);
						String result = strRet;
						// 处理交易结果
						try {
							// 获取交易状态码
							String tradeStatus = "resultStatus={";
							// Takes the text between "resultStatus={" and "};memo=", so
							// "resultStatus={9000};memo=..." yields "9000". If either marker is
							// missing, substring throws and the catch reports failure.
							int imemoStart = result.indexOf("resultStatus=");
							imemoStart += tradeStatus.length();
							int imemoEnd = result.indexOf("};memo=");
							tradeStatus = result.substring(imemoStart, imemoEnd);
	
							// 先验签通知
							ResultChecker resultChecker = new ResultChecker(result);
							int retVal = resultChecker.checkSign();
							// 验签失败
							if (retVal == 1) {
								BaseHelper.showDialog(context, "提示", context.getResources().getString(R.string.check_sign_failed),
										android.R.drawable.ic_dialog_alert);
								alipayResult(1,"支付失败");
							} else {
								// 验签成功。验签成功后再判断交易状态码
								if (tradeStatus.equals("9000")) // 判断交易状态码，只有9000表示交易成功
									alipayResult(0,"支付完成");
								else
									alipayResult(1,"支付失败");
							}
						} catch (Exception e) {
							e.printStackTrace();
							alipayResult(1,"支付失败");
						}
						break;
					case 2:
						alipayResult(2,"支付失败");
						break;
					// Posted by the CmreadAuthThread started in startCmreadPay or after an
					// expired-auth code in onEvent; success resumes the download.
					case 1800:
						// 鉴权结果
						if (waitAuth) {
							waitAuth = false;
							Log.d(TAG, " Receive CommonMessage");
							if (msg.arg1 == 0) {
								startDownBook();
							}
							else {
								notifyFinishStatus(1, "鉴权失败");
							}
						}
						break;
					case 2100:
						// 支付结果
						if (waitFee) {
							waitFee = false;
							Log.d(TAG, " Receive CommonMessage");							
							// On success the purchase is reported first; on the Alipay path the
							// 12127 reply then starts the download through AliPayDownFlag. arg1 2
							// comes from handler message 2 and is reported as a cancellation,
							// result 8.
							if (msg.arg1 == 0) {
								notifyPurchased2YzlSvr();
							}
							else if (msg.arg1 == 2) {
								notifyFinishStatus(8, "取消支付");
							}
							else {
								notifyFinishStatus(2, "支付失败");
							}
						}
						break;
					default:
						return false;
					}
				} catch (Exception e) {
					e.printStackTrace();
					ObSender.getInstance().SendObj(
							new CommonMessage(2100,
									1, "支付失败"));
				}

				return true;
			}
		});
		
		InShelfIdx = BookShelfActivity.bookInShelf(bookId, chapterIdx);
		
		// Example: model 1 with guid "g" and carrier 1 gives supportFeeMode 3 with FEE_MODE_CMCC
		// preselected. Model 0 requires a guid and allows only FEE_MODE_CMCC; without a guid the
		// run ends here with result 10 and the logs below are skipped. Any other model allows only
		// Alipay.
		if (cooperation_model == 1) {
			supportFeeMode |= 1;
			if (guid != null && guid.length() > 0) {
				supportFeeMode |= 2;

				if (NetCheck.getCarrier(CmreadData.getInstance().get_imsi()) == 1) {
					selectedFeeMode = FEE_MODE_CMCC;
				}
			}
			else {
				Log.e(TAG, "cooperation_model=1 but guid is null");
			}
		}
		else if (cooperation_model == 0) {
			if (guid == null || guid.length() == 0) {
				Log.e(TAG, "cooperation_model=0 but guid is null");
				notifyFinishStatus(10, "调用参数错误");
				return;
			}

			supportFeeMode = 2;
			selectedFeeMode = FEE_MODE_CMCC;
		}
		else {
			supportFeeMode = 1;
			selectedFeeMode = FEE_MODE_ALIPAY;
		}
		
		Log.d(TAG, "FeeAndDownloadBook start:bookId=" + bookId
				+" guid="+guid+" charge_mode="+charge_mode
				+" supportFeeMode="+supportFeeMode);
		Log.d(TAG, "status="+status+" state="+state+" price="+price
				+" hasFee="+hasFee+" cover_url="+cover_url);
		Log.d(TAG, "chapterIdx="+chapterIdx+" itemId="+itemId+" itemGuid="+itemGuid
				+" itemStatus="+itemStatus+" itemPrice="+itemPrice);
		Log.d(TAG, "hasFee="+hasFee+" openChapter="+openChapter);
	}
	
	
	/**
	 * Result codes in use: 0 success, 1 auth failed, 2 payment failed, 3 download failed, 5
	 * network, 6 dialog failed, 7 already shelved, 8 cancelled, 9 channel unsupported, 10 bad
	 * parameters, 11 unknown. A repeat call is only logged and still broadcasts. The price sent is
	 * the chapter price when itemId > 0, otherwise the book price.
	 */
	private void notifyFinishStatus(int result, String msg) {
		if (downFinished) {
			Log.e(TAG, "notifyFinishStatus has called downResult="+downResult);
		}
		downResult = result;
		downFinished = true;
		
		closeProgressDlg();
		
		ObSender.getInstance().SendObj(new FeeDownResult(context, result, bookId, itemId, itemId>0 ? itemPrice : price, !hasFee, msg));
		
		Log.i(TAG, "notifyFinishStatus result=" + result + " msg:" + msg);
	}
	
	/**
	 * Progress notice only: it does not set downFinished. Every caller here uses status 1,
	 * "downloading".
	 */
	private void notifyDownStatus(int status, String msg) {
		if (downFinished) {
			Log.e(TAG, "notifyDownStatus has called downResult="+downResult);
		}
		
		ObSender.getInstance().SendObj(new FeeDownStatus(context, status, itemId, msg));
		
		Log.i(TAG, "notifyDownStatus status=" + status + " msg:" + msg);
	}
	
	private Handler mHandler;

    /**
     * Posts the result instead of handling it directly, so the Alipay outcome goes through the
     * same 2100 branch and waitFee check as other payment results.
     */
    private void alipayResult(int result, String msg) {
    	if (mHandler != null) {
	    	Message message = mHandler.obtainMessage(); 
	    	message.what = 2100;
	    	message.arg1 = result;
	    	message.obj = msg;	    	
	    	mHandler.sendMessage(message);
    	}
    }
    
    public String getUUID_Key(){
    	return UUID_Key;
    }
	
	public boolean needFee() {
		return !hasFee;
	}
	
	/**
	 * 调用此函数不显示支付方式选择框,需要手动调用setSelectedFeeMode指定支付方式
	 */
	public void disableShowDialog() {
		disableShowDialog = true;
	}
	
	/**
	 * @param selectedFeeMode 
	 * FEE_MODE_CMCC
	 * FEE_MODE_ALIPAY
	 * 设置支付方式
	 */
	public void setSelectedFeeMode(int selectedFeeMode) {		
		this.selectedFeeMode = selectedFeeMode;
	}
	
	/**
	 * Kind 0 books are one file named after the content id, with ".yzl" when there is no guid and
	 * ".yzl1" otherwise; chapter-based kinds 1 and 2 open one chapter file. A missing file is only
	 * logged.
	 */
	public void openBook(long db_bookId) {
		int kind = (int)myDatabase.getBookKind(db_bookId);
		Log.i("debugtest", "kind="+kind);
		String BookPath = BookShelfActivity.BookFilePath;
		BookDownload.Instance().bookid = db_bookId;
		
		if (kind == 0) {
			//yzl图书
			String guid = myDatabase.getBookGuid(db_bookId);
			BookPath += myDatabase.getBookContent_id(db_bookId);
			if (guid == null || guid.length() == 0) {
				BookPath += ".yzl";
			}
			else {
				BookPath += ".yzl1";
			}
			Log.d(TAG, "openBook "+db_bookId
					+ " BookPath=" + BookPath);
			if (new File(BookPath).exists()) {
				context.startActivity(new Intent(context.getApplicationContext(), FBReader.class)
						.setAction(Intent.ACTION_VIEW)
						.putExtra("BookPath", BookPath)
						.putExtra("BookDbId", db_bookId)
						.putExtra("BookChapter", chapterIdx + "")
						.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			}
			else {
				Log.e(TAG, "openBook BookPath=" + BookPath);
			}
		}
		else if (kind == 1 ||
				kind == 2) {
			// 按章节文件打开
			long curChapter = chapterIdx;
			String contentId = myDatabase.getBookContent_id(db_bookId);			
			BookShelfActivity.getCurBookItemInfo(contentId, true);
			List<Chapter> chapterList = BookShelfActivity.getCurChapterList(contentId, (int)curChapter, true);
			
			// Chapter 0, or a number larger than the chapter list, falls back to chapter 1. For
			// content id "88" and chapter 3 the path is BookFilePath + "88/chap3.cgz".
			if (curChapter == 0
					|| (chapterList != null && chapterList.size() < curChapter)) {
				curChapter = 1;
			}			

			BookPath = BookPath + contentId + "/chap" + curChapter + ".cgz";
			Log.d(TAG, "openBook "+db_bookId
					+ " BookPath=" + BookPath);
			if (new File(BookPath).exists()) {
				context.startActivity(new Intent(context.getApplicationContext(), FBReader.class)
						.setAction(Intent.ACTION_VIEW)
						.putExtra("BookPath", BookPath)
						.putExtra("BookDbId", db_bookId)
						.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			}
			else {
				Log.e(TAG, "openBook BookPath=" + BookPath + " fail!");
			}
		}
		else {
			Log.e(TAG, "downing, can't open");
		}
	}
	
	/**
	 * The shelf check comes first: index 0 counts as shelved but is not opened, and every shelved
	 * case ends with result 7.
	 */
	public void start() {		
		if (InShelfIdx >= 0) {
			if (InShelfIdx > 0 && openChapter) {
				// 已在书架,直接阅读							
				openBook(InShelfIdx);
			}
			notifyFinishStatus(7, "已加入书架");
			return;
		}
		
		Log.d(TAG, "FeeAndDownloadBook start:bookId=" + bookId);
		
		if (hasFee) {
			//不需要计费 开始下载
			notifyDownStatus(1, "下载中...");
			startDownBook();
			return;
		}
		
		if (disableShowDialog) {
			notifyFinishStatus(2, "支付失败");
			Log.e(TAG, "disableShowDialog="+disableShowDialog+",but hasFee="+hasFee);
			return;
		}		
		
		// In login mode 2, or when the carrier is not 1, the FEE_MODE_CMCC path is removed: a mask
		// of 3 becomes 1, and a mask of 2 ends with result 9.
		if (AireaderData.getInstance().get_loginMode() == 2
				|| NetCheck.getCarrier(CmreadData.getInstance().get_imsi()) != 1) {
			if ((supportFeeMode&1) == 0) {
				notifyFinishStatus(9, "抱歉，您暂时无法购买本书，请选择支持支付宝的图书哦");
				return;
			}
			else {
				supportFeeMode &= (~2);
			}
		}
		
		String title_start = "亲爱的";
		String userName = AireaderPrefs.getInstance().getString("user_nickname");
		if (userName == null || userName.length() == 0) {
			userName = "读者";
		}
		
		title_start += userName;		
		String bookname = "《"+name+"》";		
		String buy_method;
		String price_unit;
		if (charge_mode == 1) {
			buy_method = "整本购买";
			price_unit = context.getString(R.string.price_txt);
		}
		else {
			buy_method = "按章订购";
			price_unit = context.getString(R.string.chapterprice_txt);
		}
		
		String msg = new String("您将以"+buy_method+"的方式购买 "+bookname);
		// The price is divided by 100 for display, so 150 shows as 1.5 followed by the unit text.
		msg += "\n价格" + price/100.0f + price_unit + "。";
		
		// More than one bit set means both channels are offered; option 0 of the dialog is Alipay
		// and option 1 is FEE_MODE_CMCC.
		if (count_bit1(supportFeeMode) > 1) {
			//支付宝 话费
			if (!disableShowDialog) {
				try {					
					final BuyPopWindow popWin = createBuyPopWindow(title_start, msg, userName, buy_method, bookname, 2);
					popWin.setButton(new View.OnClickListener() {		
						@Override
						public void onClick(View v) {
							int select = popWin.getCheck();
							// A click with no valid option selected leaves the dialog open.
							if (select >= 0 && select <= 1) {
								popWin.dismiss();
								notifyDownStatus(1, "下载中...");
								if (select == 0) {
									startAliPay();
								}
								else {
									startCmreadPay();
								}
							}							
						}
					});
					popWin.show();
				}
				catch (Exception e) {
					notifyFinishStatus(6, "AlertDialog fail!");
					Log.e(TAG, "Show AlertDialog fail! supportFeeMode="+supportFeeMode);
					e.printStackTrace();
				}
			}
			else if (selectedFeeMode == FEE_MODE_ALIPAY) {
				notifyDownStatus(1, "下载中...");
				startAliPay();
			}
			else {
				notifyDownStatus(1, "下载中...");
				startCmreadPay();
			}
		}		
		else if (supportFeeMode == 1) {
			//支付宝
			if (!disableShowDialog) {
				try {					
					final BuyPopWindow popWin = createBuyPopWindow(title_start, msg, userName, buy_method, bookname, 1);
					popWin.setCheckText("支付宝");
					popWin.setButton(new View.OnClickListener() {		
						@Override
						public void onClick(View v) {
							if (popWin.getCheck() >= 0) {
								popWin.dismiss();
								notifyDownStatus(1, "下载中...");
								startAliPay();
							}							
						}
					});
					popWin.show();
				}
				catch (Exception e) {
					notifyFinishStatus(6, "AlertDialog fail!");
					Log.e(TAG, "Show AlertDialog fail! supportFeeMode="+supportFeeMode);
					e.printStackTrace();
				}
			}
			else {
				notifyDownStatus(1, "下载中...");
				startAliPay();
			}
		}
		else if (supportFeeMode == 2) {
			//话费
			if (!disableShowDialog) {
				try {					
					final BuyPopWindow popWin = createBuyPopWindow(title_start, msg, userName, buy_method, bookname, 1);
					popWin.setCheckText("话费扣费");
					popWin.setButton(new View.OnClickListener() {		
						@Override
						public void onClick(View v) {
							if (popWin.getCheck() >= 0) {
								popWin.dismiss();
								notifyDownStatus(1, "下载中...");
								startCmreadPay();
							}
						}
					});
					popWin.show();
				}
				catch (Exception e) {
					notifyFinishStatus(6, "AlertDialog fail!");
					Log.e(TAG, "Show AlertDialog fail! supportFeeMode="+supportFeeMode);
					e.printStackTrace();
				}
			}
			else {
				notifyDownStatus(1, "下载中...");
				startCmreadPay();
			}
		}
		else {
			// Reached for any mask other than the ones handled above; the run ends with result 10.
			Log.e(TAG, "unknown supportFeeMode:"+supportFeeMode);
			notifyFinishStatus(10, "调用参数错误");
		}
	}
	
	
	/**
	 * Only makes onEvent ignore later replies; requests already sent and handler messages are not
	 * cancelled.
	 */
	public void stop() {		
		stopFlag = true;
	}
	
	/**
	 * Builds the dialog with the user name highlighted in the title, and the purchase method and
	 * book title highlighted in the body. Button 2 is always cancel and ends the run with result
	 * 8; callers attach the confirm action through setButton(listener).
	 */
	private BuyPopWindow createBuyPopWindow(String title_start, String msg, String userName, 
			String buy_method, String bookname, int buttonNum) {
		final BuyPopWindow popWin = new BuyPopWindow(context, rootView, title_start , msg, buttonNum, true);
		popWin.setTitleHighLight(userName);
		ArrayList<String> strLst = new ArrayList<String>();
		if (buy_method != null) {
			strLst.add(buy_method);
		}
		strLst.add(bookname);
		popWin.setContentHighLight(strLst);
		
		final View.OnClickListener listener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				popWin.dismiss();
				notifyFinishStatus(8, "用户取消支付失败");
			}
		};
	    
		// 取消按钮
		popWin.setButton(2, "", listener);
	              
		return popWin;
	}

	private BuyPopWindow createBuyPopWindow(String title_start, String msg, String userName, 
			String buy_method, String bookname) {
		return createBuyPopWindow(title_start, msg, userName, 
				buy_method, bookname, 1);
	}
	
	/**
	 * Counts set bits, so 3 gives 2 and 1 gives 1; start() uses it to tell whether more than one
	 * channel is allowed.
	 */
	private int count_bit1(long n) {
		int count = 0;
		while (n != 0) {			
			count += (n & 1);
			n >>= 1;
		}
		
		return count;
	}
	
	/**
	 * Handles CommonMessage objects broadcast through ObSender, such as the no-SIM failure and the
	 * handler's exception path, with the same waitAuth and waitFee checks as the handler. Unlike
	 * the handler, any nonzero 2100 result is reported as result 2, with no separate cancel case.
	 */
	public void onUpdate(Observable observable, Object data) {
		Log.d(TAG, TAG + " onUpdate observable:" + observable + " data:" + data);
		
		if (data instanceof CommonMessage) {
			CommonMessage payMsg = (CommonMessage) data;
			if (payMsg.getAppid() == 1800) {
				if (waitAuth) {
					waitAuth = false;
					Log.d(TAG, " Receive CommonMessage");
					if (payMsg.getResult() == 0) {
						startDownBook();
					}
					else {
						notifyFinishStatus(1, "鉴权失败");
					}
				}
			}
			else if (payMsg.getAppid() == 2100
					&& waitFee) {
				waitFee = false;
				Log.d(TAG, " Receive CommonMessage");							
				if (payMsg.getResult() == 0) {
					notifyPurchased2YzlSvr();
				}
				else {
					notifyFinishStatus(2, "支付失败");
				}
			}
		}
		
	}
	
	/**
	 * Serializes the book details to BookFilePath/bookId/bookinfo, and returns whether FileUtils
	 * could save them.
	 */
	private boolean saveBookInfo() {
		String dstPath = BookShelfActivity.BookFilePath + bookId + "/" + "bookinfo";
		
		return FileUtils.saveObject(dstPath, new BookItemInfo(bookId, 
				charge_mode, cp, cooperation_model, guid, status, state, 0L, 
				itemId, name, null, price, 0, author, null, cover_url, 
				selectedFeeMode, is_serial));
	}
	
	/**
	 * Only for chapter downloads: it starts a chapter list fetch unless the saved list is
	 * complete. Example: total 10 and finish 8 gives 9 < 10, so the list is fetched; finish 9 does
	 * not fetch it.
	 */
	private void saveChapterList() {
		if (itemId > 0) {
			//分批下载
			String path = BookShelfActivity.BookFilePath + bookId + "/" + "chaplstinfo";
			ChapterLstInfo chapterLstInfo = (ChapterLstInfo) FileUtils.readObject(path);
			if (chapterLstInfo == null 
					|| chapterLstInfo.getTotal() == 0
					|| chapterLstInfo.getFinish()+1 < chapterLstInfo.getTotal()) {
				AireaderData.getInstance().startDownChapterList(bookId+"");
			}
		}
	}
	
	/**
	 * Gives 0 for free books, 2 plus the fee mode (2 FEE_MODE_CMCC, 3 Alipay) when paid now or
	 * earlier through a known charge_channel, and 1 otherwise. Example: price 200, payment needed,
	 * Alipay selected gives 3.
	 */
	private int getDbChargeMode() {
		int charge = 1;
		if (price == 0) {
			charge = 0;
		}
		else {				
			if (needFee()) {
				//电子书付费模式
				if (selectedFeeMode == FeeAndDownloadBook.FEE_MODE_ALIPAY) {
					charge = FeeAndDownloadBook.FEE_MODE_ALIPAY+2;
				}
				else if (selectedFeeMode == FeeAndDownloadBook.FEE_MODE_CMCC) {
					charge = FeeAndDownloadBook.FEE_MODE_CMCC+2;
				}
			}
			else if (status == 1) {
				if (charge_channel == 1) {
					charge = FeeAndDownloadBook.FEE_MODE_ALIPAY+2;
				}
				else if (charge_channel == 0) {
					charge = FeeAndDownloadBook.FEE_MODE_CMCC+2;
				}
			}
		}
		
		return charge;
	}
	
	/**
	 * The write counter is raised before writing, so a failed save cannot be retried on this
	 * instance. In the encrypted branch the content is gzipped to chapN.gz, passed to
	 * MebSplit.yzl_CryptoXhtml with a fixed key, and the .gz is deleted. The plain branch writes
	 * the raw bytes to chapN.cgz. Both register chapN.cgz with BookDownload.
	 */
	private boolean saveChapter(byte[] chapterContent, boolean needCrypt, boolean open) {
		boolean saveOk = false;
		if (saveChapterTimes > 0) {
			Log.e(TAG, "saveChapter error, saveChapterTimes="+saveChapterTimes);			
			return saveOk;
		}
		
		saveChapterTimes++;
		String savepath = BookShelfActivity.BookFilePath + bookId + "/";
		File file = new File(savepath);
		// Creates only the book folder, and the result is ignored; an existing folder is fine.
		file.mkdir();			
		savepath += "chap" + chapterIdx;
		if (needCrypt) {
			BufferedOutputStream out = null;
			try {				
				out = new BufferedOutputStream(new GZIPOutputStream(new FileOutputStream(savepath + ".gz"))); 
			} catch (FileNotFoundException e) {				
				e.printStackTrace();
				return saveOk;
			} catch (IOException e) {				
				e.printStackTrace();
				return saveOk;
			}
			try {				
				out.write(chapterContent);
				out.close();
			} catch (IOException e) {				
				e.printStackTrace();
				try {
					out.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				return saveOk;
			}
			
			MebSplit.yzl_CryptoXhtml(savepath + ".gz","CRYPTO_KEY_PLACEHOLDER".getBytes());			
			Utils.deleteFile(savepath + ".gz");
			
			saveOk = true;
		}
		else {
			FileOutputStream fos = null;
			try {				
				fos = new FileOutputStream(new File(savepath + ".cgz"));
			} catch (FileNotFoundException e) {				
				e.printStackTrace();
				return saveOk;
			}
			try {				
				fos.write(chapterContent);
				fos.close();				
				saveOk = true;
			} catch (IOException e) {				
				e.printStackTrace();
				try {
					fos.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
		
		// The book info must also save for success; the chapter list fetch runs either way and
		// does not affect the result.
		if (saveOk) {
			saveOk = saveBookInfo();
			saveChapterList();
		}
		
		if (saveOk) {
			// Whole-book charge mode is registered as type 2 and per-chapter as 1, the guid is
			// passed only on the FEE_MODE_CMCC path, and state 1 maps to 0 and anything else to 1.
			BookDownload.Instance().saveChapterContent(context.getApplicationContext(), null, name, 
					bookId+"", charge_mode==1 ? 2L : 1L,	0L, cover_url, 0L, savepath + ".cgz", chapterIdx, itemId,
					selectedFeeMode == FeeAndDownloadBook.FEE_MODE_CMCC ? guid : null, author, open, (state == 1 ? 0 : 1), getDbChargeMode());
		}		
		
		return saveOk;
	}
	
	/**
	 * All server replies come through here. The FEE_MODE_CMCC error-code checks run before the
	 * success switch, so they apply to a reply with any message code.
	 */
	public void onEvent(int msgCode, boolean success, Object data, LanbenorError error) {
		Log.d(TAG, TAG + " onEvent msgCode=" + msgCode +
				" success=" + success + " data=" + data + " error=" + error);
		
		if (stopFlag) {
			Log.i(TAG, "onEvent stopFlag="+stopFlag);
			return;
		}
		
		/*
		 * 处理话费订购的鉴权错误码
		 */
		if(selectedFeeMode == FeeAndDownloadBook.FEE_MODE_CMCC && currNetMode != 2) {
			if (data instanceof NormalMsg) {
				NormalMsg msg = (NormalMsg) data;
				// These codes mean the authentication expired: re-authenticate at most twice,
				// resetting the subscription attempts. 9004 re-subscribes at most twice, and 9009
				// ends the run with result 9.
				if (msg.getResultCode() == 7071
						|| msg.getResultCode() == 9001
						|| msg.getResultCode() == 9002
						|| msg.getResultCode() == 9003) {
					if (AuthRetry < 2) {
						AuthRetry++;
						//重新认证后继续订购
						showProgress(context, "认证过期", "正在重新认证", false, false);
						
						CmreadSubscribeTry = 0;
						waitAuth = true;
						new CmreadAuthThread(mHandler).start();
					}
					else {
						//鉴权失败 结束下载
						notifyFinishStatus(1, "鉴权失败");
					}
					return;
				}
				else if (msg.getResultCode() == 9004) {
					if (CmreadSubscribeTry < 2) {
						CmreadSubscribeTry++;
						//重新订购
						CmreadSubscribe();
					}
					else {
						//鉴权失败 结束下载
						notifyFinishStatus(1, "鉴权失败");
					}
					return;
				}
				else if (msg.getResultCode() == 9009) {
					notifyFinishStatus(9, "抱歉，您暂时无法购买本书，请选择支持支付宝的图书哦");
					return;
				}
			}
		}
		
		if (success) {
			switch (msgCode) {
			case 12145: {				
				// MSG_BOOKSHO0P_FEE_CMREADGETTICKET
				Log.d(TAG, "MSG_BOOKSHO0P_FEE_CMREADGETTICKET down ok");
			} break;
			
			// The purchase has been acknowledged. On the Alipay path this is what starts the
			// download, and it does so once, because the flag is cleared here.
			case 12127: {
				// MSG_BOOKSHO0P_FEE_PURCHASEBOOK
				notifyPurchasedFinished = true;
				if (!downFinished && AliPayDownFlag) {
					AliPayDownFlag = false;
					startDownBook();
				}
			} break;
			
			// The whole-book request returns either product info, meaning a subscription is needed
			// first (allowed once, since the counter must be 0), or download info with the content
			// URL.
			case 12108: {
				// 从中国移动平台下载图书
				if (data instanceof GetContentProductInfoRsp) {
					GetContentProductInfoRsp contentProductInfo = (GetContentProductInfoRsp)data;
					if (CmreadSubscribeTry == 0) {
						CmreadSubscribeTry++;
						ProductInfo productInfo = contentProductInfo.getProductInfo();
						if (productInfo != null) {
							procuctId = productInfo.getProductID();
							//资费代码获取成功 执行话费订购
							CmreadSubscribe();
						}
						else {
							//获取下载地址失败 结束下载
							Log.e(TAG, "MSG_BOOKSHO0P_FEE_DOWNLOADBOOK productInfo is null");
							notifyFinishStatus(3, "下载章节失败");
						}
					}
					else {
						Log.e(TAG, "MSG_BOOKSHO0P_FEE_DOWNLOADBOOK fail, "
								+"CmreadSubscribeTry="+CmreadSubscribeTry);
						//获取下载地址失败 结束下载
						notifyFinishStatus(3, "下载章节失败");
					}
				}
				else if (data instanceof DownloadContentRsp) {
					DownloadContentRsp downloadContent = (DownloadContentRsp)data;
					DownloadInfo downloadInfo = downloadContent.getDownInfo();
					if (downloadInfo != null) {
						downContentUrl = downloadInfo.getUrl();
						TicketURL = downloadInfo.getTicketURL();
						Log.i(TAG, "downContentUrl:" + downContentUrl);
						Log.i(TAG, "TicketURL:" + TicketURL);
						// A ticket URL containing "://" is fetched directly into
						// BookFilePath/bookId.ticket; otherwise a priced book asks for the ticket
						// through CmreadGetTicket, with its reply under 12145.
						if (TicketURL != null && TicketURL.contains("://")){
							try {
								FileUtils.downloadFile(TicketURL,BookShelfActivity.BookFilePath + bookId + ".ticket");
							} catch (Exception e) {
								e.printStackTrace();
							}
						}else{
							if(price != 0){
								new CmreadGetTicket(bookId, guid, 12145, protRspCallback);
							}
						}
						
						notifyPurchased2YzlSvr();						
						//下载
						String cmread_guid = null;
						if (selectedFeeMode == FeeAndDownloadBook.FEE_MODE_CMCC) {
							cmread_guid = guid;
						}
						
						BookDownload.Instance().setIntoDownBookList(context.getApplicationContext(), 
								name, bookId+"", 3L, 0L, cover_url, 0L, downContentUrl, itemId, 
								cmread_guid, author, getDbChargeMode());
						notifyFinishStatus(0, "计费成功，开始下载图书");
					}
					else {
						//获取下载地址失败 结束下载
						Log.e(TAG, "MSG_BOOKSHO0P_FEE_DOWNLOADBOOK fail, downloadInfo is null");
						notifyFinishStatus(3, "下载章节失败");
					}
				}
				else {
					Log.e(TAG, "MSG_BOOKSHO0P_FEE_DOWNLOADBOOK unknown data instance "+data.getClass());
					notifyFinishStatus(2, "支付失败");
				}
			} break;
			
			// The subscription reply: for a chapter it may already carry the first page; any other
			// data means the subscription succeeded without content, so the normal download
			// request is sent.
			case 12148: {
				//电子书部分下载章节				
				if (success) {
					if (totalPage == 0) {
						// Reports the purchase only before the first page is counted, so later
						// pages do not report it again.
						notifyPurchased2YzlSvr();
					}
					
					if (data instanceof GetChapterInfo2Rsp) {						
						boolean finished = true;
						boolean ok = false;
						if (itemId != 0) {
							ChapterInfo chapterInfo = ((GetChapterInfo2Rsp) data).getChapterInfo();
							if (chapterInfo != null) {
								if (chapterInfo.getContent() != null) {
									if (totalPage == 0) {
										totalPage = chapterInfo.getTotalPage();
										curPage = 0;
									}
									// Example with totalPage 3: pages 0, 1 and 2 are merged, later
									// pages are requested under 12143, and once curPage reaches 3
									// the merged Content is saved. A single-page chapter is saved
									// straight away.
									if (totalPage == 1) {
										//一次取到整本
										ok = saveChapter(chapterInfo.getContent().getBytes(), true, openChapter);
									}
									else {
										//分批取内容
										cmreadAddContent(curPage, chapterInfo.getContent());
										
										curPage++;
										
										if (curPage < totalPage) {
											finished = false;
											new CmreadGetChapterInfo(guid, itemGuid, curPage, 
													12143, protRspCallback);
										}
										else {
											//保存整章内容
											ok = saveChapter(Content.getBytes(), true, openChapter);
										}
									}
								}
							}
						}
						else {
							//只下载一本,不该到这里
							Log.e(TAG, "MSG_BOOKSHO0P_FEE_CMREASUBSCRIBECONTENT why down chapter?");
						}
						if (finished) {
							if (ok) {
								notifyFinishStatus(0, "保存章节成功");
							}
							else {
								notifyFinishStatus(3, "下载章节失败");
							}
						}
					}
					else {
						startDownBookFromCmread();
					}
				}
				else {
					Log.e(TAG, "MSG_BOOKSHO0P_FEE_CMREASUBSCRIBECONTENT fail");
					//获取下载地址失败 结束下载
					notifyFinishStatus(3, "下载章节失败");
				}
			} break;
			
			// Chapter download replies: product info means the chapter must be subscribed first
			// (at most two attempts); chapter content is paged the same way as under 12148.
			case 12143: {
				//电子书章节下载				
				if ((data instanceof GetContentProductInfoRsp)) {
					GetContentProductInfoRsp contentProductInfo = (GetContentProductInfoRsp)data;
					if (CmreadSubscribeTry < 2) {
						CmreadSubscribeTry++;
						ProductInfo productInfo = contentProductInfo.getProductInfo();
						if (productInfo != null) {
							procuctId = productInfo.getProductID();
							//资费代码获取成功 执行话费订购
							CmreadSubscribe();
						}
						else {
							//获取下载地址失败 结束下载
							Log.e(TAG, "MSG_BOOKSHO0P_FEE_CMREADGETCHAPTERINFO productInfo is null");
							notifyFinishStatus(3, "下载章节失败");
						}
					}
					else {
						Log.e(TAG, "MSG_BOOKSHO0P_FEE_CMREADGETCHAPTERINFO fail, "
								+"CmreadSubscribeTry="+CmreadSubscribeTry);
						//获取下载地址失败 结束下载
						notifyFinishStatus(3, "下载章节失败");
					}
				}
				else if (data instanceof GetChapterInfo2Rsp) {
					boolean finished = true;
					boolean ok = false;
					if (totalPage == 0) {
						notifyPurchased2YzlSvr();
					}
					
					ChapterInfo chapterInfo = ((GetChapterInfo2Rsp) data).getChapterInfo();
					if (chapterInfo != null) {
						if (chapterInfo.getContent() != null) {
							if (totalPage == 0) {
								totalPage = chapterInfo.getTotalPage();
								curPage = 0;
							}
							if (totalPage == 1) {
								//一次取到整本
								ok = saveChapter(chapterInfo.getContent().getBytes(), true, openChapter);
							}
							else {
								//分批取内容
								cmreadAddContent(curPage, chapterInfo.getContent());
								
								curPage++;
								
								if (curPage < totalPage) {
									finished = false;
									new CmreadGetChapterInfo(guid, itemGuid, curPage, 
											12143, protRspCallback);
								}
								else {
									//保存整章内容
									ok = saveChapter(Content.getBytes(), true, openChapter);
								}
							}
						}
					}
					
					if (finished) {
						if (ok) {
							notifyFinishStatus(0, "下载章节成功");
						}
						else {
							notifyFinishStatus(3, "下载章节失败");
						}
					}
				}
				else {
					Log.e(TAG, "MSG_BOOKSHO0P_FEE_CMREADGETCHAPTERINFO unknown data instance "+data.getClass());
					notifyFinishStatus(3, "下载章节失败");
				}
			} break;
			default:
				break;
			}
		}
		else {
			Log.e(TAG, "onEvent not success");
			switch (msgCode) {
			// A failed acknowledgement is retried through notifyPurchased2YzlSvr; once it gives up
			// and saves the fail record, the run ends with result 11.
			case 12127: {
				//通知在线订购服务器失败
				if (!notifyPurchased2YzlSvr()) {
					notifyFinishStatus(11, "未知错误");
				}
				Log.e(TAG, "MSG_BOOKSHO0P_FEE_PURCHASEBOOK fail!");
			} break;
			
			// Ticket failures are retried up to three times; after that nothing more is done and
			// the run's result is unchanged.
			case 12145: {
				if(TicketRetry<3){
					TicketRetry++;
					Log.d(TAG, "MSG_BOOKSHO0P_FEE_CMREADGETTICKET fail, retry:"+TicketRetry);
					new CmreadGetTicket(bookId, guid, 12145, protRspCallback);
				}
			} break;
			default:
				// protRspCallback turns a missing reply into null data, so null is reported as a
				// network problem (result 5) and anything else as unknown (result 11).
				if (data == null) {
					String notify_msg = "网络不给力，请稍后重试";
					notifyFinishStatus(5, notify_msg);
				}
				else {
					String notify_msg = "未知错误";
					notifyFinishStatus(11, notify_msg);
				}
				break;
			}
		}
	}
	
	/**
	 * Page 0 becomes the base document, and each later page's body content is put before the last
	 * closing body tag. Example: "<html><body>A</body></html>" plus "<html><BODY
	 * x>B</BODY></html>" gives "<html><body>AB</body></html>". Pages at or below savePageNo are
	 * ignored, and a gap is only logged.
	 */
	private void cmreadAddContent(int pageNo, String httpContent) {
		if (pageNo <= savePageNo) {
			Log.e(TAG, "cmreadAddContent error pageNo=" + pageNo +
					" > savePageNo=" + savePageNo);
			return;
		}
		
		if (pageNo != savePageNo + 1) {
			Log.e(TAG, "cmreadAddContent error pageNo=" + pageNo +
					" != 1+savePageNo=" + savePageNo);
		}
		
		// Moved forward before the tag checks, so a page that fails to merge below is dropped and
		// not taken again.
		savePageNo = pageNo;
		if (pageNo == 0) {
			if (Content != null) {
				Log.e(TAG, "pageNo==0 but Content not null");
			}
			Content = httpContent;
		}
		else {
			StringBuilder sb = new StringBuilder();
			if (Content == null) {
				Log.e(TAG, "pageNo!=0 but Content is null");
			}

			int insPos = Content.lastIndexOf("</body>");
			// A tag position of 0 is treated as not found, as is -1.
			if (insPos <= 0) {
				insPos = Content.lastIndexOf("</BODY>");
			}

			if (insPos <= 0) {
				Log.e(TAG, "Content not found </body> Content:"+Content);
				return;
			}

			int start = httpContent.indexOf("<BODY");
			if (start <= 0) {
				start = httpContent.indexOf("<body");
			}

			if (start <= 0) {
				Log.e(TAG, "httpContent not found <body> httpContent:"+httpContent);
				return;
			}

			// Skips the five characters of "<BODY", then everything up to and including the next
			// ">", so attributes on the body tag are left out.
			start += 5;
			start += httpContent.substring(start).indexOf(">") + 1;

			int end = httpContent.lastIndexOf("</body>");
			if (end <= 0) {
				end = httpContent.lastIndexOf("</BODY>");
			}
			if (end <= 0) {
				Log.e(TAG, "httpContent not found </body> httpContent:"+httpContent);
				return;
			}
			
			sb.append(Content.substring(0, insPos));
			sb.append(httpContent.substring(start, end));
			sb.append(Content.substring(insPos));
			
			Content = sb.toString();
		}
	}
	
	/**
	 * The amount is price / 100, so 250 is sent as 2.5. The outcome returns to mHandler as message
	 * 1 or 2.
	 */
	private void startAliPay() {
		Log.i(TAG, "startAliPay");
		waitFee  = true;
		selectedFeeMode = FEE_MODE_ALIPAY;
		AliPayDownFlag = true;
		float p = price/ 100.0f;		
		AlixDemo.Instance(context).aLiPay(mHandler, name, name, p, "");
	}
	
	/**
	 * Hashes the imsi as MD5 hex for the subscription request; it returns null if the algorithm is
	 * unavailable.
	 */
	private String get_simsi(String imsi) {
		String hashCode = null;
		try {
			hashCode = CryptoUtils.encMd5ToHex(imsi);
			Log.d(TAG, "get_simsi ret " + hashCode);
		} catch (NoSuchAlgorithmException e) {			
			e.printStackTrace();
		}
		return hashCode;
	}
	
	/**
	 * 由token、密钥串和counter拼接后经CryptoUtils.encBase64Md5生成订购用的加密串
	 * @param counter
	 * @return
	 */
	public String gen_stoken(int counter) {
		String val  = CmreadData.getInstance().get_token() 
				+ "STOKEN_SECRET_PLACEHOLDER"
				+ counter;
		String stoken = null;
		try {
			stoken = CryptoUtils.encBase64Md5(val);
		} catch (NoSuchAlgorithmException e) {			
			e.printStackTrace();
		}
		Log.d(TAG, "gen_stoken ret " + (stoken != null ? "ok" : "null"));
		return stoken;
	}
	
	private void closeProgressDlg() {
		if (progressDlg != null) {
			progressDlg.dismiss();
			progressDlg = null;
		}
	}
	
	/**
	 * Displays nothing: it only closes any open progress dialog and always returns null.
	 */
	public ProgressDialog showProgress(Context context, CharSequence title,
            CharSequence message, boolean indeterminate, boolean cancelable) {
		Log.d(TAG, TAG + " showProgress context=" + context + 
				" msg:" + message);
		closeProgressDlg();
		return null;
	}
	
	/**
	 * Needs an imsi and a connection. With a saved regcode the download starts at once, and
	 * product info in the reply leads to subscription; otherwise CmreadAuthThread runs first. With
	 * no connection it only logs. Without an imsi it sets waitFee and broadcasts a 2100 failure,
	 * which onUpdate turns into result 2.
	 */
	private void startCmreadPay() {
		Log.i(TAG, "startCmreadPay");
		selectedFeeMode = FEE_MODE_CMCC;
		
		imsi = AireaderData.getInstance().get_imsi();
		if (imsi != null && imsi.length() != 0) {
			currNetMode = AireaderProtocol.checkCurrNet(context);
			
			if (currNetMode != 0) {
				String regCode = CmreadData.getInstance().get_regcode();
				if (regCode != null && regCode.length() != 0) {
					//已认证 可以话费定购
					startDownBook();
				}
				else {
					showProgress(context, "认证过期", "正在重新认证", false, false);
					CmreadSubscribeTry = 0;
					waitAuth = true;
					new CmreadAuthThread(mHandler).start();
				}
			}
			else {
				Log.e(TAG, "no net connection");
				//网络不可用
			}
		}
		else {
			//sim卡不可用
			Log.e(TAG, "no sim card, why cmread pay?");
			waitFee = true;
			ObSender.getInstance().SendObj(new CommonMessage(2100,
																1, "无sim卡"));
		}
	}
	
	/**
	 * Sends the subscription with its reply under 12148. itemGuid is included only for chapter
	 * requests, and curPage is reset to 0 so the content that follows is paged from the start.
	 */
	private void CmreadSubscribe() {
		if (currNetMode == 0) {
			currNetMode = AireaderProtocol.checkCurrNet(context);
		}
		
		int counter = CmreadData.getInstance().getCouter();
		showProgress(context, null, "正在话费支付", false, false);
		curPage = 0;
		
		if (currNetMode != 2) {
			new CmreadSubscribeContent(procuctId, guid, 
					itemId > 0 ? itemGuid : null, null, null, 1, 
					counter, get_simsi(imsi), 
					gen_stoken(counter),
					12148, protRspCallback);
		}
		else {
			//wifi下不带鉴权参数
			new CmreadSubscribeContent(procuctId, guid, 
					itemId > 0 ? itemGuid : null, null, null, 
					1, 0, null, null,
					12148, protRspCallback);
		}
	}
	
	/**
	 * Routes by the chosen channel; both startAliPay and startCmreadPay set selectedFeeMode before
	 * reaching here.
	 */
	private void startDownBook() {
			if (itemId > 0) {
				showProgress(context, null, "准备下载章节", false, false);
			}
			else {
				showProgress(context, null, "准备下载图书", false, false);
			}
		
		if (selectedFeeMode == FEE_MODE_ALIPAY) {
			startDownBookFromAireader();
		}
		else if(selectedFeeMode == FEE_MODE_CMCC) {
			startDownBookFromCmread();
		}		
	}
	
	/**
	 * Builds the download URL from the access token, device token and app version. A whole book is
	 * queued to BookDownload; a chapter is read into memory on the calling thread and saved
	 * unencrypted as chapN.cgz.
	 */
	private void startDownBookFromAireader() {
		downContentUrl = AireaderProtocol.BASE_URL + "/users/me/ireader/" + bookId + "/download/" + itemId;
		downContentUrl += "?access_token=" + AireaderData.getInstance().get_access_token();
		downContentUrl += "&device_token=" + AireaderData.getInstance().get_device_token();
		downContentUrl += ("&ver=" + AireaderData.getInstance().getVersion());
		Log.i(TAG, "startDownBookFromAireader:" + AireaderProtocol.BASE_URL + "/users/me/ireader/" + bookId + "/download/" + itemId);
		
		if (itemId == 0) {
			notifyPurchased2YzlSvr();
			BookDownload.Instance().setIntoDownBookList(context, name, bookId + "", 3L, 0L, cover_url, 0L, downContentUrl, itemId, null, author, getDbChargeMode());
			notifyFinishStatus(0, "支付完成，正在下载图书");
		}
		else {
			notifyPurchased2YzlSvr();
			boolean ok = false;
			InputStream is = null;  
			URL url;
			try {
				url = new URL(downContentUrl);
				is = url.openConnection().getInputStream();
			} catch (IOException e) {				
				e.printStackTrace();
			}
	        
			byte[] bs = new byte[1024];  
	        int len = 0;  
	        ByteArrayOutputStream bos = new ByteArrayOutputStream();  
	        if(is != null) {  
	            try {
					while ((len = is.read(bs)) != -1) {				
						bos.write(bs, 0, len);	
					}
					bos.close();
					is.close();
					ok = true;
				} catch (IOException e) {					
					e.printStackTrace();
				}
	            
	            if (ok) {
	            	ok = saveChapter(bos.toByteArray(), false, openChapter);
	            }
	        }
	         
	        if (ok) {
	        	notifyFinishStatus(0, "下载章节完成");	        	
	        }
	        else {
	        	notifyFinishStatus(3, "下载章节失败");
	        }
		}
	}
	
	/**
	 * A chapter is fetched from page 0 with its reply under 12143; a whole book asks for a
	 * download address with its reply under 12108.
	 */
	private void startDownBookFromCmread() {
		if (itemId > 0) {
			curPage = 0;
			new CmreadGetChapterInfo(guid, itemGuid, 
					12143, protRspCallback);
		}
		else
			new CmreadDownContent(guid, itemGuid, 12108, protRspCallback);
	}
	
	/**
	 * Records the book, item, price and channel with AireaderData when the purchase could not be
	 * acknowledged.
	 */
	private boolean savePurchasedFailRecord() {
		return AireaderData.getInstance().addPurchaseBookRecord(bookId, itemId, 
				price, selectedFeeMode);
	}
	
	/**
	 * Analytics events fire only on the first call for an unpaid item. An already-bought book
	 * sends one PurchaseBook with price 0. Free, already-bought or free-chapter cases return true
	 * on the first call without a request. Paid items send PurchaseBook with the price, up to
	 * three times in all; a fourth call saves a fail record and returns false.
	 */
	private boolean notifyPurchased2YzlSvr() {
		boolean result = false;
		if (status != 1 && notifyPurchasedRetry == 0) {
			MobclickAgent.onEvent(context,
					"Buy_book_touch", name);
			if (selectedFeeMode == FEE_MODE_CMCC) {
				MobclickAgent.onEvent(context, 
						"Pay_sms");				
			}
			else if (selectedFeeMode == FEE_MODE_ALIPAY) {
				MobclickAgent.onEvent(context, // 支付宝购买
						"Pay_ali");
			}
		}
		
		if (status == 1 && notifyPurchasedRetry == 0) {
			notifyPurchasedRetry++;
			// charge_channel values 0 and 1 match FEE_MODE_CMCC and FEE_MODE_ALIPAY, so the
			// earlier channel is reused.
			if (charge_channel == 0 || charge_channel == 1) {
				selectedFeeMode = charge_channel;
			}
			new PurchaseBook(12127, bookId, itemId,
					0L, selectedFeeMode, protRspCallback);
			result = true;
		}
		//免费的，按章订购的，单章免费的返回true
		else if (notifyPurchasedRetry < 1 
				&& (itemId != 0
						|| status == 1
						|| (charge_mode != 1 && charge_mode != 0))
				&& (itemId == 0
						|| itemStatus == 1
						|| charge_mode == 1
						|| itemPrice <= 0)) {
			result = true;
		}
		//按章订购，收费章节
		else if (notifyPurchasedRetry < 3) {
			if (notifyPurchasedRetry == 0 && itemId != 0 && itemStatus != 1) {
				//按章订购，更新单章订购状态到数据库
				if (charge_mode != 1) {
					List<Chapter> chapLst = BookShelfActivity.getCurChapterList(bookId+"", 0, false);
					if (chapLst != null) {
						// chapterIdx is 1-based, so chapter 1 is at list index 0.
						Chapter chap = chapLst.get((int)chapterIdx-1);
						if (chap != null) {
							BookShelfActivity.updateChapterStatus(bookId, (int)chapterIdx-1);
						}
					}
				}
			}
			
			notifyPurchasedRetry++;
			// The book or chapter is marked bought in this instance before the server confirms it.
			if (itemId == 0) {
				status = 1;
			}
			else {
				itemStatus = 1;
			}
			
			new PurchaseBook(12127, bookId, itemId,
					price, selectedFeeMode, protRspCallback);
			result = true;
		}
		else {
			savePurchasedFailRecord();
		}
		
		return result;
	}
}
