/*
 * Builds the authenticate4 XML request and posts it to /portalapi as soon as the object is
 * constructed. req_xmlstr reads identity values such as the client hash, catalog timestamp,
 * counter and IMSI from the shared CmreadData and AireaderData singletons. Field initializers run
 * right after super(), so protData is already set when the constructor calls req_xmlstr. If
 * serialization throws, the method returns null, and CmreadProtPost receives that null as the
 * body.
 */
package com.lanbenor.aireader.cmreadprotocol;

import android.util.Xml;

import com.framework.winsland.common.protocol.OnProtocolResponseListener;
import com.lanbenor.aireader.AireaderData;
import com.lanbenor.aireader.CmreadData;
import com.lanbenor.aireader.CmreadProtocol;
import com.lanbenor.aireader.NetCheck;
import com.lanbenor.mebsplit.CryptoUtils;

import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

public class CmreadAuth4 extends CmreadProtocol {
	CmreadData protData = CmreadData.getInstance();

	private CmreadAuth4() {
	}

	public CmreadAuth4(int MessageCode, OnProtocolResponseListener callback) {
		super("/portalapi");

		CmreadProtPost("authenticate4", req_xmlstr(), MessageCode, callback);
	}
	
	public String req_xmlstr() {
		String result = null;

		try {
			try {
				StringWriter stringWriter = new StringWriter();

				XmlSerializer serializer = Xml.newSerializer();
				serializer.setOutput(stringWriter);
				serializer.startDocument("UTF-8", true);

				serializer.startTag(null, "Request");
				serializer.startTag(null, "Authenticate4Req");

				serializer.startTag(null, "channel");
				serializer.text("M2340048");
				serializer.endTag(null, "channel");

				serializer.startTag(null, "clientHash");
				// The hash source depends on stored state. With a stored user id, that id is
				// hashed. Without one, a login mode other than 2 on a CMCC IMSI hashes USER_ID,
				// and every other case uses the no-argument get_clienthash.
				if (null == protData.get_userid()) {
					// MSISDN为认证手机号码，如有多个用户，需要任选一个
					if(AireaderData.getInstance().get_loginMode() != 2 &&
							NetCheck.getCarrier(protData.get_imsi()) == NetCheck.CMCC ) {
						serializer.text(protData.get_clienthash(USER_ID));
					} else {
						serializer.text(protData.get_clienthash());
					}
				} else {
					serializer.text(protData.get_clienthash(protData.get_userid()));
				}
				serializer.endTag(null, "clientHash");

				serializer.startTag(null, "cataloglist");
				serializer.text("true");
				serializer.endTag(null, "cataloglist");

				serializer.startTag(null, "systembookmark");
				serializer.text("true");
				serializer.endTag(null, "systembookmark");

				serializer.startTag(null, "catalogTimestamp");
				serializer.text(protData.get_timestamp());
				serializer.endTag(null, "catalogTimestamp");

				serializer.startTag(null, "includeResponse");
				serializer.text("true");
				serializer.endTag(null, "includeResponse");

				// Counter, simsi and stoken are sent only outside NET_MODE_MOBI_WAP. The counter
				// is read once, so the value written here and the one handed to gen_stoken are the
				// same.
				if( AireaderData.getInstance().getCurrNetMode() != NetCheck.NET_MODE_MOBI_WAP ){
					int couter = protData.getCouter();
					serializer.startTag(null, "counter");
					serializer.text("" + couter);
					serializer.endTag(null, "counter");

					serializer.startTag(null, "simsi");
					// The IMSI goes through CryptoUtils.encMd5ToHex rather than being sent as
					// read.
					serializer.text(CryptoUtils.encMd5ToHex(protData.get_imsi()));
					serializer.endTag(null, "simsi");

					serializer.startTag(null, "stoken");
					serializer.text(protData.gen_stoken(couter));
					serializer.endTag(null, "stoken");
				}

				serializer.startTag(null, "homeChannelID");
				serializer.text("48");
				serializer.endTag(null, "homeChannelID");
				serializer.endTag(null, "Authenticate4Req");
				serializer.endTag(null, "Request");

				serializer.endDocument();

				result = stringWriter.toString();

			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Throwable e) {
		}
		return result;
	}
}
