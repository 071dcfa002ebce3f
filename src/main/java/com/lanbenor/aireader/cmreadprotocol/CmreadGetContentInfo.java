/*
 * Requests a book's details from /portalapi with a getContentInfo GET and parses the reply into a
 * GetContentInfoRsp. The constructor sends nothing when contentId is null. responseParser ignores
 * everything until the GetContentInfoRsp root, matched in exact case, then fills the ContentInfo
 * bean from its child tags. The local contentInfo is set when the first ContentInfo tag is seen,
 * so fields before it are dropped. The chargeDesc text is turned into a price in hundredths of a
 * yuan.
 */
package com.lanbenor.aireader.cmreadprotocol;

import android.util.Log;
import android.util.Xml;

import com.framework.winsland.common.protocol.OnProtocolResponseListener;
import com.lanbenor.aireader.CmreadData;
import com.lanbenor.aireader.CmreadProtocol;
import com.lanbenor.aireader.OnProtResponseParser;
import com.lanbenor.aireader.cmreadprotocol.bean.ContentInfo;
import com.lanbenor.aireader.cmreadprotocol.bean.GetContentInfoRsp;

import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;

/**
 * 获取书籍信息
 */
public class CmreadGetContentInfo extends CmreadProtocol {
	private static final String TAG = CmreadGetContentInfo.class.getSimpleName();
	CmreadData protData = CmreadData.getInstance();

	private CmreadGetContentInfo() {
	}

	public CmreadGetContentInfo(String contentId, int MessageCode, OnProtocolResponseListener callback) {
		super("/portalapi");
		if (contentId != null) {
			addParam("contentId", contentId);
			setOnProtResponseParser(new OnProtResponseParser() {
				public Object parseresponse(InputStream is) {
					Object ret = null;
					try {
						// Parse exceptions, such as a non-integer chargeMode or chapter count, are
						// printed and the parser returns null.
						ret = responseParser(is);
					} catch (Exception e) {
						e.printStackTrace();
					}

					return ret;
				}
			});
			
			CmreadProtGet("getContentInfo", MessageCode, callback);
		}
	}

	public Object responseParser(InputStream is) throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(is, "UTF-8");

		int eventType = parser.getEventType();
		int FindRoot = 0;

		
		GetContentInfoRsp getContentInfoRsp = null;
		ContentInfo contentInfo = null;
		
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				Log.d(TAG, "START_TAG: " + parser.getName());

				if (FindRoot == 0) {
					if (parser.getName().equals("GetContentInfoRsp")) {
						FindRoot = 1;
						getContentInfoRsp = new GetContentInfoRsp();
					}
				} else if (FindRoot == 1) {
					if (parser.getName().equalsIgnoreCase("ContentInfo")) {	
						if (getContentInfoRsp.getContentInfo() == null) {
							contentInfo = new ContentInfo();
							getContentInfoRsp.setContentInfo(contentInfo);
						}
					} else if (parser.getName().equalsIgnoreCase("canDownload")) {
						parser.next();
						if (contentInfo != null) {
							if (parser.getText().equalsIgnoreCase("true"))
								contentInfo.setCanDownload(true);
							else
								contentInfo.setCanDownload(false);
						}
					} else if (parser.getName().equalsIgnoreCase("isSerial")) {
						parser.next();

						if (contentInfo != null) {
							if (parser.getText().equalsIgnoreCase("true"))
								contentInfo.setSerial(true);
							else
								contentInfo.setSerial(false);
						}
					} else if (parser.getName().equalsIgnoreCase("chargeMode")) {
						parser.next();

						if (contentInfo != null) {
							String val = parser.getText();
							contentInfo.setChargeMode(Integer.parseInt(val));
						}
					} else if (parser.getName().equalsIgnoreCase("chargeDesc")) {
						parser.next();
						if (contentInfo != null) {
							String val = parser.getText();
							Log.w(TAG, "chargeDesc:" + val);
							if (val != null){
								// The text is cut at the first full-width opening parenthesis, or
								// failing that the first ASCII one, but only when that parenthesis
								// is past index 0. For 原价9.94元 现促销价4.97元（原价9.94元，2本免1本） this
								// leaves 原价9.94元 现促销价4.97元.
								int end = val.indexOf("（");
								if (end < 0) end = val.indexOf("(");
								if (end > 0) val = val.substring(0, end);

								// 匹配：
								// 促销价15.50元(包月10元 2免1 限优惠10号或11号) 第(\（| ]+
								// 刘慈欣6部忠作组合包（三体1-6部）【80年代】原价45.20元 
								// 原价9.94元 现促销价4.97元（原价9.94元，2本免1本）
								// 原价25.00元
								String pattern_chuxiao = "促销价\\D*((\\d+)(\\.\\d+)?)元.*";
								String pattern_yuanjia = "\\D*((\\d+)(\\.\\d+)?)元.*";
								// A promotional price is preferred: in the trimmed example above,
								// the first pattern captures 4.97. Plain 原价25.00元 fails that
								// pattern and falls through to the second one, which takes the
								// first number followed by 元, giving 25.00.
								Pattern pattern = Pattern.compile(pattern_chuxiao);
								Matcher m = pattern.matcher(val);

								if (m.find()) {
									Log.d(TAG, "pattern_chuxiao group(0)=" + m.group(0) + " group(1)=" + m.group(1));
									String price = m.group(1); //获取第一个分组的匹配结果
									// The yuan value is scaled by 100 and 0.1 is added before
									// truncation, because float products can fall just short. 4.97
									// times 100 comes out just under 497 and would truncate to
									// 496; with the extra 0.1 it becomes 497.
									Float f = Float.parseFloat(price) * 100 + 0.1f;
									contentInfo.setPrice(f.longValue());
									Log.w(TAG, "price=" + price + " "+ f + " ? " + contentInfo.getPrice());
								} else {

									pattern = Pattern.compile(pattern_yuanjia);
									m = pattern.matcher(val);
		
									if (m.find()) {
										Log.d(TAG, "pattern_yuanjia group(0)=" + m.group(0) + " group(1)=" + m.group(1));
										String price = m.group(1); //获取第一个分组的匹配结果
										// The scaling is the same here: 25.00 gives 2500, and 9.94
										// times 100 is just under 994, so the added 0.1 keeps it
										// at 994.
										Float f = Float.parseFloat(price) * 100 + 0.10f;
										contentInfo.setPrice(f.longValue());
										Log.w(TAG, "price=" + price + " "+ f + " ? " + contentInfo.getPrice());
									}else {
										// When neither pattern matches, no price is set here and
										// only an error is logged.
										Log.e(TAG, "Pattern match error chargeDesc:" + val);
									}
								}
									
							}
						}
					} else if (parser.getName().equalsIgnoreCase("totalChapterCount")) {
						// totalChapterCount and freeChapterSize must be integers. isFinished, like
						// canDownload and isSerial, is true only for the text true in any case.
						parser.next();
						
						if (contentInfo != null) {
							String val = parser.getText();
							contentInfo.setTotalChapterCount(Integer.parseInt(val));
						}
					} else if (parser.getName().equalsIgnoreCase("isFinished")) {
						parser.next();
						
						if (contentInfo != null) {
							if (parser.getText().equalsIgnoreCase("true"))
								contentInfo.setFinished(true);
							else
								contentInfo.setFinished(false);
						}
					} else if (parser.getName().equalsIgnoreCase("freeChapterSize")) {
						parser.next();
						
						if (contentInfo != null) {
							String val = parser.getText();
							contentInfo.setFreeChapterSize(Integer.parseInt(val));
						}
					}
				}

				break;

			default:
				break;
			}
			eventType = parser.next();
		}

		if (FindRoot == 1) return getContentInfoRsp;
		else return null;
	}
}
