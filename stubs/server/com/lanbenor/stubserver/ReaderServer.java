package com.lanbenor.stubserver;

/*
 * Stand-in for the reader server (AUTH_URL, BASE_URL): tokens and register, the book catalogue
 * (ranks, categories, recommends, details, chapters, comments, guess-like, search; only to a token
 * it issued), images, the user's shelf, bookmark backup, nick name and avatar, purchases (billing:
 * unpaid unless a test calls markPaid or the cmread stub recorded the phone-bill order) and the
 * book files (.cgz chapters and .yzl books, made with MebSplit).
 */

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanbenor.aireader.FileUtils;
import com.lanbenor.mebsplit.MebSplit;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReaderServer extends StubHandler {

	private static final Set<String> paid = new HashSet<String>();

	/** A test's own call: the payment for this book (itemId 0) or chapter went through. */
	public static synchronized void markPaid(long bookId, long itemId) {
		paid.add(bookId + "/" + itemId);
	}

	/** A test's own call: the version /client/version offers (null: the app's own). */
	public static volatile String offeredVersion;
	private static final List<String> failing = new ArrayList<String>();

	/** A test's own call: the next request to this path answers 500 (once per call). */
	public static synchronized void failNext(String path) {
		failing.add(path);
	}

	/** Answers to paths holding this part wait; null holds none. */
	private static String held;
	/** A test's own call: book and chapter files come whole (200), as from a server that ignores Range. */
	public static volatile boolean wholeFiles;

	/** A test's own call: answers to paths holding this part (all: "/", downloads: "/download/") wait until hold(null). */
	public static synchronized void hold(String part) {
		held = part;
		ReaderServer.class.notifyAll();
	}

	final Accounts accounts = new Accounts();

	/** For tests: how many times a device registered. */
	public int registrations() {
		return accounts.registrations;
	}
	private final Map<Long, List<JsonObject>> comments = new HashMap<Long, List<JsonObject>>();
	private final Map<Long, byte[]> uploads = new HashMap<Long, byte[]>();
	private File tmp;

	ReaderServer() throws Exception {
		tmp = Files.createTempDirectory("stubserver").toFile();
		for (JsonElement e : books()) {
			List<JsonObject> list = new ArrayList<JsonObject>();
			if (e.getAsJsonObject().has("comments"))
				for (JsonElement ce : e.getAsJsonObject().getAsJsonArray("comments"))
					list.add(ce.getAsJsonObject());
			comments.put(e.getAsJsonObject().get("bookId").getAsLong(), list);
		}
	}

	void serve(Call c) throws Exception {
		String p = c.path;
		String[] s = c.seg;
		Accounts.User u = accounts.me(c);
		synchronized (ReaderServer.class) {
			while (held != null && p.contains(held))
				ReaderServer.class.wait();
			if (failing.remove(p)) {
				status(c.ex, 500);
				return;
			}
		}
		if (p.equals("/oauth2/token")) {
			if (!accounts.token(c))
				status(c.ex, 401);
		} else if (p.equals("/users")) {
			if (!accounts.register(c))
				status(c.ex, 401);
		} else if (p.equals("/client/version")) {
			json(c, one("version", offeredVersion != null ? offeredVersion : versionName()));
		} else if (p.equals("/client/package")) {
			file(c, Files.readAllBytes(new File(StubServers.dataDir, "app.apk").toPath()), "application/vnd.android.package-archive");
		} else if ((p.startsWith("/ireader/") || p.startsWith("/search")) && !accounts.issued(c)) {
			status(c.ex, 401);
		} else if (p.equals("/ireader/recommends")) {
			json(c, StubServers.data.get("recommends"));
		} else if (p.startsWith("/ireader/collection/")) {
			rank(c, u, Integer.parseInt(s[2]));
		} else if (p.startsWith("/ireader/category/")) {
			JsonArray a = new JsonArray();
			for (JsonElement e : StubServers.data.getAsJsonObject("categories").getAsJsonArray(s[2])) {
				JsonObject item = e.getAsJsonObject().deepCopy();
				item.addProperty("book_count", select(Integer.parseInt(s[2]), item.get("name").getAsString(), false).size());
				a.add(item);
			}
			json(c, a);
		} else if (p.startsWith("/ireader/details/") && book(Long.parseLong(s[2])) != null) {
			details(c, u, book(Long.parseLong(s[2])), s.length > 3 ? s[3] : "");
		} else if (p.equals("/search") || p.equals("/search/typeahead")) {
			search(c, u, p.endsWith("typeahead"));
		} else if (p.equals("/apps/image")) {
			image(c);
		} else if (p.startsWith("/files/images/")) {
			file(c, Files.readAllBytes(new File(new File(StubServers.dataDir, "images"), new File(s[2]).getName()).toPath()), "image/png");
		} else if (p.startsWith("/files/upload/") && uploads.containsKey(Long.valueOf(s[2].replace(".jpg", "")))) {
			file(c, uploads.get(Long.valueOf(s[2].replace(".jpg", ""))), "image/jpeg");
		} else if (p.startsWith("/users/me/")) {
			if (u == null)
				status(c.ex, 401);
			else
				synchronized (u) {
					me(c, u, s);
				}
		} else {
			status(c.ex, 404);
		}
	}

	/** The app's own versionName, from its manifest, so the client sees no update. */
	private static String versionName() throws Exception {
		String manifest = new String(Files.readAllBytes(new File("src/main/AndroidManifest.xml").toPath()), "UTF-8");
		Matcher m = Pattern.compile("android:versionName=\"([^\"]*)\"").matcher(manifest);
		return m.find() ? m.group(1) : "1.0";
	}

	/** Whether u may have the book (itemId 0) or the chapter: free, or bought. */
	private static boolean owns(Accounts.User u, JsonObject book, long itemId) {
		return item(book, itemId).get("price").getAsLong() == 0 || bought(u, book.get("bookId").getAsLong(), itemId);
	}

	/** The book (itemId 0) or its chapter itemId. */
	private static JsonObject item(JsonObject book, long itemId) {
		return itemId == 0 ? book : chapters(book).get(chapterIdx(book, itemId) - 1).getAsJsonObject();
	}

	/** Whether u bought the whole book, or this chapter (itemId). */
	private static boolean bought(Accounts.User u, long bookId, long itemId) {
		return u != null && (u.bought.containsKey(bookId + "/0") || u.bought.containsKey(bookId + "/" + itemId));
	}

	/** A book as the client's BookInfo, with this user's status. */
	private static JsonObject info(Accounts.User u, JsonObject book) {
		JsonObject o = book.deepCopy();
		for (String internal : new String[] { "chapters", "comments", "like", "sales", "tag", "cmread_price" })
			o.remove(internal);
		o.addProperty("status", bought(u, book.get("bookId").getAsLong(), 0) ? 1 : 0);
		return o;
	}

	private static List<JsonObject> infos(Accounts.User u, List<JsonObject> books) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonObject b : books)
			list.add(info(u, b));
		return list;
	}

	/** The books of a category (10, 11), of one tag if given, the finest only if asked. */
	private static List<JsonObject> select(int category, String tag, boolean fine) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonElement e : books()) {
			JsonObject b = e.getAsJsonObject();
			if (b.get("category").getAsInt() == category && (tag == null || tag.equals(b.get("tag").getAsString()))
					&& (!fine || b.get("comment_rating").getAsDouble() >= 4.4))
				list.add(b);
		}
		return list;
	}

	/** 1003-1006 publish, 1007-1010 original: sort, new, hot, fine; or a category's rankId. */
	private void rank(Call c, Accounts.User u, int rankId) throws Exception {
		int kind = (rankId - 1003) % 4;
		List<JsonObject> list = null;
		if (rankId >= 1003 && rankId <= 1010)
			list = select(rankId <= 1006 ? 10 : 11, null, kind == 3);
		for (String cat : new String[] { "10", "11" })
			for (JsonElement e : StubServers.data.getAsJsonObject("categories").getAsJsonArray(cat))
				if (e.getAsJsonObject().get("rankId").getAsInt() == rankId)
					list = select(Integer.parseInt(cat), e.getAsJsonObject().get("name").getAsString(), false);
		if (list == null) {
			status(c.ex, 404);
			return;
		}
		final String by = kind == 1 ? "bookId" : kind == 2 ? "sales" : "comment_rating";
		Collections.sort(list, new Comparator<JsonObject>() {
			public int compare(JsonObject a, JsonObject b) {
				return Double.compare(b.get(by).getAsDouble(), a.get(by).getAsDouble());
			}
		});
		json(c, page(c, infos(u, list)));
	}

	private void details(Call c, Accounts.User u, JsonObject book, String what) throws Exception {
		long bookId = book.get("bookId").getAsLong();
		if (what.equals("")) {
			json(c, info(u, book));
		} else if (what.equals("chapters")) {
			List<JsonObject> list = new ArrayList<JsonObject>();
			for (int i = 1; i <= chapters(book).size(); i++) {
				JsonObject ch = chapters(book).get(i - 1).getAsJsonObject().deepCopy();
				ch.remove("text");
				ch.addProperty("bookId", bookId);
				ch.addProperty("itemId", itemId(book, i));
				ch.addProperty("idx", i);
				ch.addProperty("status", bought(u, bookId, itemId(book, i)) ? 1 : 0);
				list.add(ch);
			}
			json(c, page(c, list));
		} else if (what.equals("comments")) {
			List<JsonObject> list = comments.get(bookId);
			synchronized (list) {
				if (c.ex.getRequestMethod().equals("POST")) {
					JsonObject item = new JsonObject();
					item.addProperty("comment_title", c.get("title"));
					item.addProperty("comment_content", c.get("comment"));
					item.addProperty("userName", c.get("nickName"));
					item.addProperty("comment_date", now());
					item.addProperty("comment_rating", Double.valueOf(c.get("rating")));
					list.add(0, item);
					json(c, message("ok"));
				} else {
					json(c, page(c, list));
				}
			}
		} else if (what.equals("correlationRecommend")) {
			JsonArray a = new JsonArray();
			for (JsonElement id : book.getAsJsonArray("like")) {
				JsonObject b = book(id.getAsLong());
				JsonObject item = new JsonObject();
				item.addProperty("id", b.get("bookId").getAsLong());
				for (String name : new String[] { "title", "author", "image_pkg" })
					item.add(name, b.get(name));
				a.add(item);
			}
			json(c, a);
		} else {
			status(c.ex, 404);
		}
	}

	/** q matched in titles and authors, ignoring case: SearchResult, or the typeahead titles. */
	private void search(Call c, Accounts.User u, boolean typeahead) throws Exception {
		String q = c.get("q") == null ? "" : c.get("q").toLowerCase();
		List<JsonObject> found = new ArrayList<JsonObject>();
		JsonArray titles = new JsonArray();
		for (JsonElement e : books()) {
			JsonObject b = e.getAsJsonObject();
			if (b.get("title").getAsString().toLowerCase().contains(q) || b.get("author").getAsString().toLowerCase().contains(q)) {
				found.add(info(u, b));
				titles.add(b.get("title"));
			}
		}
		if (typeahead) {
			json(c, titles);
			return;
		}
		JsonObject r = new JsonObject();
		r.add("apps", JsonParser.parseString("{\"items\":[],\"total\":0}"));
		r.add("ebooks", page(c, found));
		json(c, r);
	}

	/** { pkg: { type: [ {uri,id,idx,imagePkg,imageType,width,height} ] } }; type "2" when none asked. */
	private void image(Call c) throws Exception {
		String type = c.get("imageTypeIds") == null ? "2" : c.get("imageTypeIds");
		JsonObject images = StubServers.data.getAsJsonObject("images");
		JsonObject r = new JsonObject();
		for (String id : (c.get("imagePkgIds") == null ? "" : c.get("imagePkgIds")).split(",")) {
			List<String> uris = new ArrayList<String>();
			List<int[]> sizes = new ArrayList<int[]>();
			if (images.has(id)) {
				JsonObject types = images.getAsJsonObject(id);
				for (JsonElement f : types.getAsJsonArray(types.has(type) ? type : "*")) {
					uris.add(base + "/files/images/" + f.getAsString());
					sizes.add(pngSize(new File(new File(StubServers.dataDir, "images"), f.getAsString())));
				}
			} else if (id.matches("\\d+") && uploads.containsKey(Long.valueOf(id))) {
				uris.add(base + "/files/upload/" + id + ".jpg");
				sizes.add(new int[] { c.getInt("w", 0), c.getInt("h", 0) });
			}
			if (uris.isEmpty())
				continue;
			JsonArray a = new JsonArray();
			for (int i = 0; i < uris.size(); i++) {
				JsonObject img = new JsonObject();
				img.addProperty("uri", uris.get(i));
				img.addProperty("id", Long.parseLong(id) * 100 + i);
				img.addProperty("idx", i);
				img.addProperty("imagePkg", Long.parseLong(id));
				img.addProperty("imageType", Long.parseLong(type));
				img.addProperty("width", sizes.get(i)[0]);
				img.addProperty("height", sizes.get(i)[1]);
				a.add(img);
			}
			JsonObject byType = new JsonObject();
			byType.add(type, a);
			r.add(id, byType);
		}
		json(c, r);
	}

	private static int[] pngSize(File f) throws Exception {
		RandomAccessFile raf = new RandomAccessFile(f, "r");
		raf.seek(16);
		int[] wh = new int[] { raf.readInt(), raf.readInt() };
		raf.close();
		return wh;
	}

	/** /users/me/...: feedback, modify, upload, and ireader/{order, bookshelf, bookmark, {id}/...}. */
	private void me(Call c, Accounts.User u, String[] s) throws Exception {
		String what = s[2].equals("ireader") ? s[3] : s[2];
		if (what.equals("feedback")) {
			json(c, message("ok"));
		} else if (what.equals("modify")) {
			if (c.get("nickName") != null)
				u.nick_name = c.get("nickName");
			json(c, message("ok"));
		} else if (what.equals("upload")) {
			long pkg;
			synchronized (uploads) {
				pkg = 5001 + uploads.size();
				uploads.put(pkg, c.body);
			}
			u.image_pkg = pkg;
			json(c, one("imagePkg", String.valueOf(pkg)));
		} else if (what.equals("order")) {
			List<JsonObject> list = new ArrayList<JsonObject>();
			Set<Long> seen = new HashSet<Long>();
			for (Map.Entry<String, String> e : u.bought.entrySet()) {
				JsonObject b = book(Long.parseLong(e.getKey().split("/")[0]));
				if (seen.add(b.get("bookId").getAsLong())) {
					JsonObject item = new JsonObject();
					for (String name : new String[] { "bookId", "title", "author", "image_pkg" })
						item.add(name, b.get(name));
					item.addProperty("createdOn", e.getValue());
					list.add(0, item);
				}
			}
			json(c, page(c, list));
		} else if (what.equals("bookshelf")) {
			List<JsonObject> list = new ArrayList<JsonObject>();
			for (Long id : u.shelf)
				list.add(info(u, book(id)));
			json(c, page(c, list));
		} else if (what.equals("bookmark")) {
			backupBookmarks(c, u);
		} else if (book(Long.parseLong(what)) == null) {
			status(c.ex, 404);
		} else {
			item(c, u, book(Long.parseLong(what)), s[4], s.length > 5 ? Long.parseLong(s[5]) : 0);
		}
	}

	/** POST [{bookId, bookmark:[{category, created_on, extract, position, itemId}]}]: replaces each book's marks. */
	private void backupBookmarks(Call c, Accounts.User u) throws Exception {
		JsonArray ids = new JsonArray();
		for (JsonElement e : JsonParser.parseString(new String(c.body, "UTF-8")).getAsJsonArray()) {
			long bookId = e.getAsJsonObject().get("bookId").getAsLong();
			JsonObject book = book(bookId);
			JsonArray marks = new JsonArray();
			for (JsonElement m : e.getAsJsonObject().getAsJsonArray("bookmark")) {
				JsonObject mark = m.getAsJsonObject().deepCopy();
				long id = bookId * 1000 + marks.size();
				mark.addProperty("bookmarkId", id);
				mark.addProperty("bookId", bookId);
				int idx = book == null || !mark.has("itemId") ? 0 : chapterIdx(book, mark.get("itemId").getAsLong());
				if (idx > 0 && chapters(book).get(idx - 1).getAsJsonObject().has("guid"))
					mark.add("guid", chapters(book).get(idx - 1).getAsJsonObject().get("guid"));
				marks.add(mark);
				ids.add(id);
			}
			u.marks.put(bookId, marks);
		}
		JsonObject r = new JsonObject();
		r.add("success", ids);
		json(c, r);
	}

	/** /users/me/ireader/{bookId}/{bookmark | delete | purchase | download/{itemId}}. */
	private void item(Call c, Accounts.User u, JsonObject book, String what, long itemId) throws Exception {
		long bookId = book.get("bookId").getAsLong();
		if (what.equals("bookmark")) {
			List<JsonObject> list = new ArrayList<JsonObject>();
			int category = c.getInt("category", -1);
			if (u.marks.containsKey(bookId))
				for (JsonElement m : u.marks.get(bookId))
					if (category < 0 || m.getAsJsonObject().get("category").getAsInt() == category)
						list.add(m.getAsJsonObject());
			json(c, page(c, list));
		} else if (what.equals("delete")) {
			u.shelf.remove(bookId);
			json(c, message("ok"));
		} else if (what.equals("purchase")) {
			// Billing: only a free item, one bought before, one a test marked paid or a phone-bill
			// (charge_channel 0) order the cmread server recorded is recorded.
			itemId = c.getInt("itemId", 0);
			boolean ok;
			synchronized (ReaderServer.class) {
				ok = owns(u, book, itemId) || paid.contains(bookId + "/" + itemId);
			}
			JsonObject item = item(book, itemId);
			ok = ok || c.getInt("charge_channel", 1) == 0 && (StubServers.cmread.ordered(book.get("guid").getAsString())
					|| item.has("guid") && StubServers.cmread.ordered(item.get("guid").getAsString()));
			if (!ok) {
				send(c.ex, 402, message("unpaid").toString().getBytes("UTF-8"), "application/json;charset=utf-8");
				return;
			}
			if (!u.bought.containsKey(bookId + "/" + itemId))
				u.bought.put(bookId + "/" + itemId, now());
			u.shelf.add(bookId);
			json(c, message("ok"));
		} else if (what.equals("download") && (itemId == 0 || chapterIdx(book, itemId) > 0)) {
			if (!owns(u, book, itemId)) {
				status(c.ex, 403);
				return;
			}
			u.shelf.add(bookId);
			if (wholeFiles)
				send(c.ex, 200, container(book, chapterIdx(book, itemId)), "application/octet-stream");
			else
				file(c, container(book, chapterIdx(book, itemId)), "application/octet-stream");
		} else {
			status(c.ex, 404);
		}
	}

	/** Chapter idx (0: the whole book, the .yzl) gzipped and encrypted by MebSplit, as the reader opens it. */
	private synchronized byte[] container(JsonObject book, int idx) throws Exception {
		File cgz = new File(tmp, book.get("bookId").getAsLong() + "_" + idx + ".cgz");
		if (!cgz.exists()) {
			String x = idx == 0 ? bookXhtml(book) : xhtml(book.get("title").getAsString(),
					chapterBody(chapters(book).get(idx - 1).getAsJsonObject(), 0, Integer.MAX_VALUE));
			File gz = new File(tmp, book.get("bookId").getAsLong() + "_" + idx + ".gz");
			FileUtils.writeBuf2File(gz.getPath(), gzip(x));
			MebSplit.yzl_CryptoXhtml(gz.getPath(), "CRYPTO_KEY_PLACEHOLDER".getBytes());
			gz.delete();
		}
		return Files.readAllBytes(cgz.toPath());
	}
}
