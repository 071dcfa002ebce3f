package com.lanbenor.stubserver;

/*
 * Stand-in for the cmread reading platform (CMREAD_BASE_URL /portalapi, CMREAD_DRM_URL /drmc):
 * sign-in (authenticate4, drmreg, getToken) accepts the client (a session a test expired answers
 * 9001 until getToken); getContentInfo, getChapterInfo2 and downloadContent serve the catalogue's books that have a guid
 * (getContentInfo gives a book's cmread_price, the platform's current price, where the catalogue has one); subscribeContent is billing
 * and refuses (9009) unless a test calls markPaid (the reader server takes the purchase notice of an order recorded here);
 * the DRM ticket and the .meb (gzipped XHTML). A code a test set with refuseNext answers an action's next request once.
 */

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lanbenor.mebsplit.CryptoUtils;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CmreadServer extends StubHandler {

	/** Refusal of a phone-bill order ("cannot buy with phone bill"). */
	static final int UNPAID = 9009;
	/** Paragraphs per getChapterInfo2 page. */
	static final int PAGE = 2;

	private static final Set<String> paid = new HashSet<String>();
	/** userIDs whose session ended: authenticate4 answers 9001 until they getToken. */
	private static final Set<String> expired = new HashSet<String>();

	/** A test's own call: the phone-bill order of this book or chapter guid goes through. */
	public static synchronized void markPaid(String guid) {
		paid.add(guid);
	}

	/** A test's own call: this user's session has expired. */
	public static synchronized void expire(String userId) {
		expired.add(userId);
	}

	private static synchronized boolean expired(String uid, boolean renew) {
		return renew ? expired.remove(uid) : expired.contains(uid);
	}

	/** Action (or drmreg) -> the result code its next request answers. */
	private static final Map<String, Integer> refusals = new HashMap<String, Integer>();

	/** A test's own call: the next request of this portalapi action, or drmreg (DRM registration), answers this code (with a short reply). */
	public static synchronized void refuseNext(String action, int code) {
		refusals.put(action, code);
	}

	private static synchronized Integer refusal(String action) {
		return refusals.remove(action);
	}

	/** "userID/guid" of every order. */
	private final Set<String> orders = new HashSet<String>();
	/** userID -> md5(RegCode + password + userID), the ticket key the client derives from its RegCode. */
	private final Map<String, byte[]> reks = new HashMap<String, byte[]>();
	private int users = 0;

	synchronized void serve(Call c) throws Exception {
		String header = c.get("userId") != null ? c.get("userId") : c.ex.getRequestHeaders().getFirst("user-id");
		String uid = header == null ? "guest" : header;
		Integer refused = refusal(c.path.equals("/drmc/authenticate") ? "drmreg" : c.ex.getRequestHeaders().getFirst("Action"));
		if (refused != null) {
			xml(c, refused, "<Refused/>");
			return;
		}
		if (c.path.equals("/drmc/authenticate")) {
			String regCode = UUID.randomUUID().toString().replace("-", "");
			reks.put(uid, CryptoUtils.encMd5(regCode + password(c) + (header == null ? "" : header)));
			c.ex.getResponseHeaders().set("RegCode", regCode);
			xml(c, 0, "");
			return;
		}
		String action = c.path.equals("/cmread/portalapi") ? c.ex.getRequestHeaders().getFirst("Action") : null;
		if ("getToken".equals(action)) {
			expired(uid, true);
		} else if ("authenticate4".equals(action) && expired(uid, false)) {
			xml(c, 9001, "");
			return;
		}
		if ("authenticate4".equals(action) || "getToken".equals(action)) {
			if ("authenticate4".equals(action) && (header == null || header.equals("00000")))
				uid = String.valueOf(100000001 + users++);
			c.ex.getResponseHeaders().set("Set-Cookie", "JSESSIONID=" + UUID.randomUUID() + "; Path=/");
			String root = Character.toUpperCase(action.charAt(0)) + action.substring(1) + "Rsp";
			xml(c, 0, "<" + root + "><UserInfo><userID>" + uid + "</userID><msisdn>1380000" + uid.substring(uid.length() - 4)
					+ "</msisdn><token>" + token(c) + "</token></UserInfo><timestamp>" + now() + "</timestamp></" + root + ">");
			return;
		}
		String content = c.path.startsWith("/cmread/files/") ? c.seg[3].replace(".meb", "") : param(c, "contentId");
		JsonObject book = bookByGuid(content == null ? "" : content);
		if (book == null || book.get("guid").getAsString().length() == 0) {
			status(c.ex, 404);
		} else if ("getContentInfo".equals(action)) {
			contentInfo(c, book);
		} else if ("getChapterInfo2".equals(action)) {
			chapterInfo(c, uid, book);
		} else if ("downloadContent".equals(action)) {
			if (!ordered(uid, book, null)) {
				product(c, book, null);
				return;
			}
			String guid = book.get("guid").getAsString();
			xml(c, 0, "<DownloadContentRsp><DownloadInfo><url>" + base + "/cmread/files/" + uid + "/" + guid + ".meb</url><ticketURL>"
					+ base + "/drmc/cidticket?contentId=" + guid + "&amp;userId=" + uid + "</ticketURL><size>" + meb(book).length
					+ "</size><mimeType>application/x-meb</mimeType></DownloadInfo></DownloadContentRsp>");
		} else if ("subscribeContent".equals(action)) {
			// Billing: the order is recorded only when a test marked it paid.
			String product = param(c, "productId");
			String guid = product != null ? product.substring(1) : param(c, "chapterId") != null ? param(c, "chapterId") : param(c, "contentId");
			if (!isPaid(guid)) {
				xml(c, UNPAID, "");
				return;
			}
			orders.add(uid + "/" + guid);
			xml(c, 0, "");
		} else if (c.path.equals("/drmc/cidticket") && ordered(uid, book, null) && reks.containsKey(uid)) {
			send(c.ex, 200, ticket(book, reks.get(uid)), "application/octet-stream");
		} else if (c.path.startsWith("/cmread/files/") && ordered(c.seg[2], book, null)) {
			file(c, meb(book), "application/x-meb");
		} else {
			status(c.ex, 404);
		}
	}

	private static synchronized boolean isPaid(String guid) {
		return paid.contains(guid);
	}

	/** contentId and the other request values: from the query, or from the XML body's element of that name. */
	private static String param(Call c, String name) throws Exception {
		for (String k : c.p.keySet())
			if (k.equalsIgnoreCase(name))
				return c.p.get(k);
		Matcher m = Pattern.compile("<" + name + ">([^<]+)</" + name + ">", Pattern.CASE_INSENSITIVE).matcher(new String(c.body, "UTF-8"));
		return m.find() ? m.group(1) : null;
	}

	private static void xml(Call c, int resultCode, String rsp) throws Exception {
		c.ex.getResponseHeaders().set("result-code", String.valueOf(resultCode));
		send(c.ex, 200, (rsp.length() == 0 ? "" : "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Response>" + rsp + "</Response>")
				.getBytes("UTF-8"), "application/xml;charset=UTF-8");
	}

	/** A new session token, encrypted as the client decrypts it: AES under md5(version + password), Base64. */
	private static String token(Call c) throws Exception {
		String agent = c.ex.getRequestHeaders().getFirst("Client-Agent");
		String key = agent.substring(0, agent.indexOf('/')) + password(c);
		return CryptoUtils.encBase64(CryptoUtils.encAES(UUID.randomUUID().toString().getBytes("UTF-8"), CryptoUtils.encMd5(key)));
	}

	/** The client password: the last part of the Client-Agent header (version/screen/password). */
	private static String password(Call c) {
		String agent = c.ex.getRequestHeaders().getFirst("Client-Agent");
		return agent.substring(agent.lastIndexOf('/') + 1);
	}

	/** Whether some user's order of this book or chapter guid was recorded (the reader server takes its purchase notice). */
	synchronized boolean ordered(String guid) {
		for (String order : orders)
			if (order.endsWith("/" + guid))
				return true;
		return false;
	}

	/** Free (price 0), or ordered by uid as a book or as this chapter. */
	private boolean ordered(String uid, JsonObject book, JsonObject chapter) {
		JsonObject item = chapter != null ? chapter : book;
		return item.get("price").getAsLong() == 0 || orders.contains(uid + "/" + book.get("guid").getAsString())
				|| chapter != null && orders.contains(uid + "/" + chapter.get("guid").getAsString());
	}

	private void contentInfo(Call c, JsonObject book) throws Exception {
		long price = book.get(book.has("cmread_price") ? "cmread_price" : "price").getAsLong();
		int free = 0;
		while (free < chapters(book).size() && chapters(book).get(free).getAsJsonObject().get("price").getAsLong() == 0)
			free++;
		xml(c, 0, "<GetContentInfoRsp><ContentInfo><contentID>" + book.get("guid").getAsString() + "</contentID><contentName>"
				+ esc(book.get("title").getAsString()) + "</contentName><authorName>" + esc(book.get("author").getAsString())
				+ "</authorName><canDownload>true</canDownload><isSerial>" + book.get("is_serial").getAsBoolean()
				+ "</isSerial><chargeMode>" + book.get("charge_mode").getAsInt() + "</chargeMode><chargeDesc>"
				+ (price == 0 ? "免费" : String.format("原价%d.%02d元", price / 100, price % 100)) + "</chargeDesc><totalChapterCount>"
				+ chapters(book).size() + "</totalChapterCount><isFinished>" + (book.get("state").getAsInt() == 0)
				+ "</isFinished><freeChapterSize>" + free + "</freeChapterSize></ContentInfo></GetContentInfoRsp>");
	}

	/** The chapter's page pageOrder (each page a whole XHTML document), or its product when not ordered. */
	private void chapterInfo(Call c, String uid, JsonObject book) throws Exception {
		JsonObject chapter = chapters(book).get(0).getAsJsonObject();
		for (JsonElement e : chapters(book))
			if (e.getAsJsonObject().get("guid").getAsString().equals(param(c, "chapterId")))
				chapter = e.getAsJsonObject();
		if (!ordered(uid, book, chapter)) {
			product(c, book, book.get("charge_mode").getAsInt() == 1 ? null : chapter);
			return;
		}
		int pages = Math.max(1, (chapter.getAsJsonArray("text").size() + PAGE - 1) / PAGE);
		int page = Math.min(c.getInt("pageOrder", 0), pages - 1);
		String content = xhtml(chapter.get("name").getAsString(), chapterBody(chapter, page * PAGE, page * PAGE + PAGE));
		xml(c, 0, "<GetChapterInfo2Rsp><ChapterInfo><chapterID>" + chapter.get("guid").getAsString() + "</chapterID><totalPage>"
				+ pages + "</totalPage><content>" + esc(content) + "</content></ChapterInfo></GetChapterInfo2Rsp>");
	}

	/** Not ordered: the product that subscribeContent orders (the book's, or the chapter's). */
	private static void product(Call c, JsonObject book, JsonObject chapter) throws Exception {
		JsonObject item = chapter != null ? chapter : book;
		xml(c, 0, "<GetContentProductInfoRsp><isOrdered>false</isOrdered><chargeMode>" + book.get("charge_mode").getAsInt()
				+ "</chargeMode><ProductInfo><productID>P" + item.get("guid").getAsString() + "</productID><fee>"
				+ item.get("price").getAsLong() + "</fee></ProductInfo></GetContentProductInfoRsp>");
	}

	/** The whole book as a .meb: its XHTML gzipped. */
	private static byte[] meb(JsonObject book) throws Exception {
		return gzip(bookXhtml(book));
	}

	/** 16-byte IV, then the ticket XML (with its KeyValue) AES-encrypted under md5(RegCode + password + userID). */
	private static byte[] ticket(JsonObject book, byte[] rek) throws Exception {
		byte[] iv = new byte[16];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(rek, "AES"), new IvParameterSpec(iv));
		byte[] body = cipher.doFinal(("<Ticket><contentID>" + book.get("guid").getAsString() + "</contentID><KeyValue>"
				+ CryptoUtils.encBase64(CryptoUtils.encMd5(book.get("guid").getAsString())) + "</KeyValue></Ticket>").getBytes("UTF-8"));
		byte[] all = new byte[16 + body.length];
		System.arraycopy(iv, 0, all, 0, 16);
		System.arraycopy(body, 0, all, 16, body.length);
		return all;
	}
}
