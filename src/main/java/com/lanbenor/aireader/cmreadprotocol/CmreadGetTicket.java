/*
 * The constructor both builds and sends the request. It sets DRM_URL as the server, adds the
 * contentId parameter and the two headers, and installs a parser that copies the reply body into
 * the ticket file. CmreadProtGet is called last, after all of these are set. The parser returns
 * the path, or null when reading or writing fails.
 */
package com.lanbenor.aireader.cmreadprotocol;

import com.framework.winsland.common.protocol.OnProtocolResponseListener;
import com.lanbenor.aireader.CmreadData;
import com.lanbenor.aireader.CmreadProtocol;
import com.lanbenor.aireader.FileUtils;
import com.lanbenor.aireader.OnProtResponseParser;
import com.lanbenor.aireader.ui.BookShelfActivity;

import java.io.IOException;
import java.io.InputStream;

/**
 * 获取DRM票据: GET <DRM host>/drmc/cidticket?contentId=<guid> on the host CmreadDrmReg uses
 * (setting CMREAD_DRM_URL), tag "cidticket" (no Action, no encoding-type), with the headers Nonce
 * and CidDigest (CmreadData.gen_CidDigest). The reply body is the ticket; it is saved as
 * BookFilePath + bookId + ".ticket", which a book bought by phone bill needs before it is
 * converted. The result is the saved path.
 */
public class CmreadGetTicket extends CmreadProtocol {

	public CmreadGetTicket(long bookId, String guid, int MessageCode, OnProtocolResponseListener callback) {
		super("/drmc/cidticket");
		super.setServerUri(DRM_URL);

		// One timestamp string feeds both the Nonce header and the digest, so the two always
		// match.
		String nonce = "" + System.currentTimeMillis();
		addParam("contentId", guid);
		addHeader("Nonce", nonce);
		addHeader("CidDigest", CmreadData.getInstance().gen_CidDigest(nonce, guid));

		// For example, bookId 42 gives BookFilePath + "42.ticket"; an earlier ticket at that path
		// is overwritten.
		final String ticketPath = BookShelfActivity.BookFilePath + bookId + ".ticket";
		setOnProtResponseParser(new OnProtResponseParser() {
			public Object parseresponse(InputStream is) {
				try {
					FileUtils.writeBuf2File(ticketPath, FileUtils.readStream(is));
				} catch (IOException e) {
					e.printStackTrace();
					return null;
				}
				return ticketPath;
			}
		});
		CmreadProtGet("cidticket", MessageCode, callback);
	}
}
