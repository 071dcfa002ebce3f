/*
 * Serialises the order into an XML string with XmlSerializer, then posts it with CmreadProtPost.
 * element() writes a child only when its value is not null, which is how the optional ids are left
 * out. If serialisation throws, the trace is printed, body stays null, and CmreadProtPost is still
 * called with that null body.
 */
package com.lanbenor.aireader.cmreadprotocol;

import android.util.Xml;

import com.framework.winsland.common.protocol.OnProtocolResponseListener;
import com.lanbenor.aireader.CmreadProtocol;

import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

/**
 * 话费订购: POST /portalapi with Action "subscribeContent" and the body
 * Request/SubscribeContentReq with productID, contentId, [chapterId], [catalogId], [volumeId],
 * orderType and, off WAP (stoken given), counter, simsi and stoken. Elements whose value is null
 * are left out; no chapterId orders the whole book. The result is the reply's result-code
 * (NormalMsg): 0 ordered, 9004 order again, 9009 not for sale by phone bill, 7071/9001-9003 sign
 * in again.
 */
public class CmreadSubscribeContent extends CmreadProtocol {

	public CmreadSubscribeContent(String productId, String contentId, String chapterId,
			String catalogId, String volumeId, int orderType, int counter, String simsi,
			String stoken, int MessageCode, OnProtocolResponseListener callback) {
		super("/portalapi");

		String body = null;
		try {
			StringWriter stringWriter = new StringWriter();
			XmlSerializer serializer = Xml.newSerializer();
			serializer.setOutput(stringWriter);
			// With standalone true, the declaration carries encoding UTF-8 and standalone="yes".
			serializer.startDocument("UTF-8", true);
			serializer.startTag(null, "Request");
			serializer.startTag(null, "SubscribeContentReq");
			element(serializer, "productID", productId);
			element(serializer, "contentId", contentId);
			element(serializer, "chapterId", chapterId);
			element(serializer, "catalogId", catalogId);
			element(serializer, "volumeId", volumeId);
			// orderType is an int turned into decimal text, so it is always written: orderType 1
			// gives <orderType>1</orderType>.
			element(serializer, "orderType", "" + orderType);
			// stoken alone decides this group: a non-null stoken writes counter even when it is 0,
			// while simsi is still skipped if null.
			if (stoken != null) {
				element(serializer, "counter", "" + counter);
				element(serializer, "simsi", simsi);
				element(serializer, "stoken", stoken);
			}
			serializer.endTag(null, "SubscribeContentReq");
			serializer.endTag(null, "Request");
			serializer.endDocument();
			body = stringWriter.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		CmreadProtPost("subscribeContent", body, MessageCode, callback);
	}

	private static void element(XmlSerializer serializer, String name, String value) throws Exception {
		if (value != null) {
			serializer.startTag(null, name);
			// text() escapes markup characters such as & and < in the value.
			serializer.text(value);
			serializer.endTag(null, name);
		}
	}
}
