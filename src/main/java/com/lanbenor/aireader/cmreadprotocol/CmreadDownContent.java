/*
 * Requests a book's download information from /portalapi and parses the XML reply. Given a
 * non-null contentId, the constructor adds the contentId and optional chapterId parameters,
 * installs a parser that delegates to responseParser, and issues the downloadContent GET. With a
 * null contentId nothing is sent. responseParser walks start tags with a small state value: it
 * waits for one of two root elements, then fills only that root's bean. It returns a
 * GetContentProductInfoRsp, a DownloadContentRsp, or null if neither root appeared.
 */
package com.lanbenor.aireader.cmreadprotocol;

import android.util.Log;
import android.util.Xml;

import com.framework.winsland.common.protocol.OnProtocolResponseListener;
import com.lanbenor.aireader.CmreadData;
import com.lanbenor.aireader.CmreadProtocol;
import com.lanbenor.aireader.OnProtResponseParser;
import com.lanbenor.aireader.cmreadprotocol.bean.DownloadContentRsp;
import com.lanbenor.aireader.cmreadprotocol.bean.DownloadInfo;
import com.lanbenor.aireader.cmreadprotocol.bean.GetContentProductInfoRsp;
import com.lanbenor.aireader.cmreadprotocol.bean.ProductInfo;

import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;

/**
 * 获取网络图书下载链接
 */
public class CmreadDownContent extends CmreadProtocol {
	private static final String TAG = CmreadDownContent.class.getSimpleName();
	CmreadData protData = CmreadData.getInstance();

	private CmreadDownContent() {}

	public CmreadDownContent(String contentId, String chapterId, int MessageCode, OnProtocolResponseListener callback) {
		super("/portalapi");

		if (contentId != null) {
			addParam("contentId", contentId);
			if (chapterId != null) addParam("chapterId", chapterId);

			// Exceptions from responseParser, such as a NumberFormatException from a non-numeric
			// chargeMode or size, are printed, and the parser returns null instead of a partly
			// filled bean.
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

			CmreadProtGet("downloadContent", MessageCode, callback);
		}
	}

	public Object responseParser(InputStream is) throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(is, "UTF-8");

		int eventType = parser.getEventType();
		// 0 means no root seen yet, 1 means inside GetContentProductInfoRsp, 2 means inside
		// DownloadContentRsp. Once set it never changes, so the first matching root decides the
		// result type.
		int FindRoot = 0;


		GetContentProductInfoRsp rsp = null;
		DownloadContentRsp downloadContent = null;

		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				Log.d(TAG, "START_TAG: " + parser.getName());

				// The first root name must match exactly, the second in any case; tags before
				// either root are ignored.
				if (FindRoot == 0) {
					if (parser.getName().equals("GetContentProductInfoRsp")) {
						FindRoot = 1;
						rsp = new GetContentProductInfoRsp();
						break;
					}
					if (parser.getName().equalsIgnoreCase("DownloadContentRsp")) {
						FindRoot = 2;
						downloadContent = new DownloadContentRsp();
						break;
					}
				} else if (FindRoot == 1) {
					if (parser.getName().equals("isOrdered")) {
						// next() steps onto the element's text so getText returns its content; the
						// loop's own next() then lands on the end tag.
						parser.next();

						// Any text other than false, in any case, counts as ordered.
						if (parser.getText().equalsIgnoreCase("false"))
							rsp.setOrdered(false);
						else
							rsp.setOrdered(true);
					} else if (parser.getName().equalsIgnoreCase("chargeMode")) {
						parser.next();

						rsp.setChargeMode(Integer.parseInt(parser.getText()));
					} else if (parser.getName().equalsIgnoreCase("ProductInfo")) {
						// Only the first ProductInfo creates a bean; later ones reuse it, so a
						// later productID overwrites the earlier value.
						if (rsp.getProductInfo() == null) {
							ProductInfo productInfo = new ProductInfo();
							rsp.setProductInfo(productInfo);
						}
					} else if (parser.getName().equalsIgnoreCase("productID")) {
						parser.next();
						ProductInfo productInfo = rsp.getProductInfo();
						if (productInfo != null) {
							productInfo.setProductID(parser.getText());
						}
					}
				} else if (FindRoot == 2) {
					if (parser.getName().equalsIgnoreCase("DownloadInfo")) {
						// The same rule holds for DownloadInfo: url, ticketURL, size and mimeType
						// seen before any DownloadInfo tag are dropped, and repeats overwrite.
						if (downloadContent.getDownInfo() == null) {
							DownloadInfo downloadInfo = new DownloadInfo();
							downloadContent.setDownInfo(downloadInfo);
						}
					} else if (parser.getName().equalsIgnoreCase("url")) {
						parser.next();
						DownloadInfo downloadInfo = downloadContent.getDownInfo();
						if (downloadInfo != null)
							downloadInfo.setUrl(parser.getText());
					} else if (parser.getName().equalsIgnoreCase("ticketURL")) {
						parser.next();
						DownloadInfo downloadInfo = downloadContent.getDownInfo();
						if (downloadInfo != null)
							downloadInfo.setTicketURL(parser.getText());
					} else if (parser.getName().equalsIgnoreCase("size")) {
						parser.next();
						DownloadInfo downloadInfo = downloadContent.getDownInfo();
						if (downloadInfo != null)
							downloadInfo.setSize(Long.parseLong(parser.getText()));
					} else if (parser.getName().equalsIgnoreCase("mimeType")) {
						parser.next();
						DownloadInfo downloadInfo = downloadContent.getDownInfo();
						if (downloadInfo != null)
							downloadInfo.setMimeType(parser.getText());
					}
				}

				break;

			default:
				break;
			}
			eventType = parser.next();
		}

		if (FindRoot == 1) return rsp;
		else if (FindRoot == 2) return downloadContent;
		else return null;
	}

}
