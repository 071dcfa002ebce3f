/*
 * Requests one chapter's information from /portalapi and parses the reply. Both public
 * constructors go through init, the shorter one with pageOrder 0. Given a non-null contentId, init
 * adds the parameters, installs a parser that delegates to responseParser and issues the
 * getChapterInfo2 GET. In responseParser, the first GetContentProductInfoRsp or GetChapterInfo2Rsp
 * root decides which bean is filled and returned. It returns null if neither appears.
 */
package com.lanbenor.aireader.cmreadprotocol;

import android.util.Log;
import android.util.Xml;

import com.framework.winsland.common.protocol.OnProtocolResponseListener;
import com.lanbenor.aireader.CmreadData;
import com.lanbenor.aireader.CmreadProtocol;
import com.lanbenor.aireader.OnProtResponseParser;
import com.lanbenor.aireader.cmreadprotocol.bean.ChapterInfo;
import com.lanbenor.aireader.cmreadprotocol.bean.GetChapterInfo2Rsp;
import com.lanbenor.aireader.cmreadprotocol.bean.GetContentProductInfoRsp;
import com.lanbenor.aireader.cmreadprotocol.bean.ProductInfo;

import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;

/**
 * 获取章节信息
 */
public class CmreadGetChapterInfo extends CmreadProtocol {
	private static final String TAG = CmreadGetChapterInfo.class.getSimpleName();
	CmreadData protData = CmreadData.getInstance();

	private CmreadGetChapterInfo() {
	}

	public CmreadGetChapterInfo(String contentId, String chapterId, int MessageCode, OnProtocolResponseListener callback) {
		super("/portalapi");
		init(contentId, chapterId, 0, MessageCode, callback);
	}

	public CmreadGetChapterInfo(String contentId, String chapterId, int pageOrder, int MessageCode, OnProtocolResponseListener callback) {
		super("/portalapi");
		init(contentId, chapterId, pageOrder, MessageCode, callback);
	}

	public Object responseParser(InputStream is) throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(is, "UTF-8");

		int eventType = parser.getEventType();
		int FindRoot = 0;


		GetContentProductInfoRsp rsp = null;
		GetChapterInfo2Rsp getChapterInfo2Rsp = null;

		// The flag is set by a ProductInfo tag and cleared once a productID is stored, so only the
		// first productID after each ProductInfo is kept. For a ProductInfo holding productID A
		// followed by a stray productID B, the result is A.
		boolean isProductInfoNode = false;

		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				Log.d(TAG, "START_TAG: " + parser.getName());

				if (FindRoot == 0) {
					// GetContentProductInfoRsp must match in exact case, GetChapterInfo2Rsp in any
					// case.
					if (parser.getName().equals("GetContentProductInfoRsp")) {
						FindRoot = 1;
						rsp = new GetContentProductInfoRsp();
						break;
					}
					if (parser.getName().equalsIgnoreCase("GetChapterInfo2Rsp")) {
						FindRoot = 2;
						getChapterInfo2Rsp = new GetChapterInfo2Rsp();
					}
				} else if (FindRoot == 1) {
					if (parser.getName().equals("isOrdered")) {
						parser.next();

						String val = parser.getText();
						// Any text other than false, in any case, marks the content as ordered.
						if (val.equalsIgnoreCase("false"))
							rsp.setOrdered(false);
						else
							rsp.setOrdered(true);
					} else if (parser.getName().equalsIgnoreCase("chargeMode")) {
						parser.next();

						// A non-integer chargeMode throws, and the installed parser turns that
						// into a null result.
						rsp.setChargeMode(Integer.parseInt(parser.getText()));
					} else if (parser.getName().equalsIgnoreCase("ProductInfo")) {
						isProductInfoNode = true;

						if (rsp.getProductInfo() == null) {
							ProductInfo productInfo = new ProductInfo();
							rsp.setProductInfo(productInfo);
						}
					} else if (parser.getName().equalsIgnoreCase("productID")) {
						parser.next();
						ProductInfo productInfo = rsp.getProductInfo();
						if (productInfo != null && isProductInfoNode) {
							productInfo.setProductID(parser.getText());
							isProductInfoNode = false;
						}
					}
				} else if (FindRoot == 2) {
					if (parser.getName().equalsIgnoreCase("ChapterInfo")) {
						// Only the first ChapterInfo creates a bean; totalPage and content seen
						// before it are dropped, and repeats overwrite.
						if (getChapterInfo2Rsp.getChapterInfo() == null) {
							ChapterInfo chapterInfo = new ChapterInfo();
							getChapterInfo2Rsp.setChapterInfo(chapterInfo);
						}
					} else if (parser.getName().equalsIgnoreCase("totalPage")) {
						parser.next();
						ChapterInfo chapterInfo = getChapterInfo2Rsp.getChapterInfo();
						if (chapterInfo != null) {
							String val = parser.getText();
							chapterInfo.setTotalPage(Integer.parseInt(val));
						}
					} else if (parser.getName().equalsIgnoreCase("content")) {
						parser.next();
						ChapterInfo chapterInfo = getChapterInfo2Rsp.getChapterInfo();
						if (chapterInfo != null) {
							String val = parser.getText();
							chapterInfo.setContent(val);
						}
					}
				}

				break;

			default:
				break;
			}
			eventType = parser.next();
		}

		if (FindRoot == 1) return rsp;
		else if (FindRoot == 2) return getChapterInfo2Rsp;
		else return null;
	}

	/**
	 * Does nothing when contentId is null: no parameters, no parser, no request.
	 */
	public void init(String contentId, String chapterId, int pageOrder, int MessageCode,
			OnProtocolResponseListener callback) {
		if (contentId != null) {
			addParam("contentId", contentId);
			if (chapterId != null) {
				addParam("chapterId", chapterId);
				// pageOrder is sent only together with chapterId, so with a null chapterId the
				// page number is dropped even if it is nonzero.
				addParam("pageOrder", pageOrder);
			}
			// The parser's catch prints any exception and returns null in place of a partial bean.
			setOnProtResponseParser(new OnProtResponseParser() {
				public Object parseresponse(InputStream is) {
					Object ret = null;
					try {
						ret = responseParser(is);
					} catch (Exception e) {
						e.printStackTrace();
					}

					return ret;
				}
			});

			CmreadProtGet("getChapterInfo2", MessageCode, callback);
		}
	}
}
