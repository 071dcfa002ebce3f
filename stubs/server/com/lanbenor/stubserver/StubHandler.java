package com.lanbenor.stubserver;

/*
 * Shared plumbing of the stub servers (stand-ins for the reader server, the app store and cmread):
 * request parameters, JSON answers, files with Range, paging, the catalogue and book XHTML.
 */

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.lanbenor.aireader.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

abstract class StubHandler implements HttpHandler {

	/** http://127.0.0.1:port of this server. */
	String base;

	/** One request: its path, its query and form parameters together, and its raw body. */
	static class Call {
		HttpExchange ex;
		String path;
		String[] seg;
		Map<String, String> p = new HashMap<String, String>();
		byte[] body;

		String get(String name) {
			return p.get(name);
		}

		int getInt(String name, int dflt) {
			String v = p.get(name);
			return v == null || v.length() == 0 ? dflt : Integer.parseInt(v);
		}
	}

	abstract void serve(Call c) throws Exception;

	public void handle(HttpExchange ex) throws IOException {
		try {
			Call c = new Call();
			c.ex = ex;
			c.path = ex.getRequestURI().getPath();
			c.seg = c.path.substring(1).split("/");
			c.body = FileUtils.readStream(ex.getRequestBody());
			parse(c.p, ex.getRequestURI().getRawQuery());
			String type = ex.getRequestHeaders().getFirst("Content-type");
			if (type != null && type.startsWith("application/x-www-form-urlencoded"))
				parse(c.p, new String(c.body, "UTF-8"));
			serve(c);
		} catch (Exception e) {
			e.printStackTrace();
			status(ex, 500);
		} finally {
			ex.close();
		}
	}

	private static void parse(Map<String, String> map, String s) throws IOException {
		if (s == null || s.length() == 0)
			return;
		for (String pair : s.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0)
				map.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
		}
	}

	static void status(HttpExchange ex, int code) throws IOException {
		ex.sendResponseHeaders(code, -1);
	}

	static void send(HttpExchange ex, int code, byte[] bytes, String type) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = ex.getResponseBody();
		out.write(bytes);
		out.close();
	}

	/** Gson-serialises obj (a JsonElement or a bean) as the 200 answer. */
	static void json(Call c, Object obj) throws IOException {
		send(c.ex, 200, new Gson().toJson(obj).getBytes("UTF-8"), "application/json;charset=utf-8");
	}

	static JsonObject message(String msg) {
		return one("msg", msg);
	}

	static JsonObject one(String name, String value) {
		JsonObject o = new JsonObject();
		o.addProperty(name, value);
		return o;
	}

	/** A whole file, or from "Range: bytes=N-" on with 206, as the downloaders resume. */
	static void file(Call c, byte[] bytes, String type) throws IOException {
		String range = c.ex.getRequestHeaders().getFirst("Range");
		if (range == null || !range.startsWith("bytes=")) {
			send(c.ex, 200, bytes, type);
			return;
		}
		// This handles only the single "bytes=N-" or "bytes=N-M" form. Under HTTP, a suffix range
		// such as "bytes=-500" asks for the last 500 bytes, but here its empty first part makes
		// Integer.parseInt throw, so handle answers 500. A list of ranges such as
		// "bytes=0-9,20-29" also fails to parse instead of getting a multipart answer.
		String[] r = range.substring(6).split("-", -1);
		int from = Integer.parseInt(r[0].trim());
		int to = r[1].trim().length() > 0 ? Math.min(Integer.parseInt(r[1].trim()), bytes.length - 1) : bytes.length - 1;
		if (from > to) {
			c.ex.getResponseHeaders().set("Content-Range", "bytes */" + bytes.length);
			status(c.ex, 416);
			return;
		}
		c.ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + bytes.length);
		byte[] part = new byte[to - from + 1];
		System.arraycopy(bytes, from, part, 0, part.length);
		send(c.ex, 206, part, type);
	}

	/** items[o .. o+l) with offset, limit and total, as the paged lists answer. */
	static JsonObject page(Call c, List<? extends JsonElement> items) {
		int o = Math.min(c.getInt("o", 0), items.size());
		int l = c.getInt("l", items.size());
		JsonArray a = new JsonArray();
		for (JsonElement e : items.subList(o, Math.min(items.size(), o + l)))
			a.add(e);
		JsonObject r = new JsonObject();
		r.add("items", a);
		r.addProperty("offset", o);
		r.addProperty("limit", l);
		r.addProperty("total", items.size());
		return r;
	}

	static String now() {
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
	}

	static JsonArray books() {
		return StubServers.data.getAsJsonArray("books");
	}

	static JsonObject book(long bookId) {
		for (JsonElement e : books())
			if (e.getAsJsonObject().get("bookId").getAsLong() == bookId)
				return e.getAsJsonObject();
		return null;
	}

	static JsonObject bookByGuid(String guid) {
		for (JsonElement e : books())
			if (e.getAsJsonObject().get("guid").getAsString().equals(guid))
				return e.getAsJsonObject();
		return null;
	}

	static JsonArray chapters(JsonObject book) {
		return book.getAsJsonArray("chapters");
	}

	/** A chapter's itemId: its book's id times 100 plus its 1-based index. */
	static long itemId(JsonObject book, int idx) {
		return book.get("bookId").getAsLong() * 100 + idx;
	}

	/** The 1-based index of the chapter itemId names in book, or 0. */
	static int chapterIdx(JsonObject book, long itemId) {
		long idx = itemId - book.get("bookId").getAsLong() * 100;
		return idx >= 1 && idx <= chapters(book).size() ? (int) idx : 0;
	}

	/** The chapter's heading and paragraphs from index from (0 = heading too) to before to. */
	static String chapterBody(JsonObject chapter, int from, int to) {
		StringBuilder sb = new StringBuilder();
		if (from == 0)
			sb.append("<h1>").append(esc(chapter.get("name").getAsString())).append("</h1>\n");
		JsonArray text = chapter.getAsJsonArray("text");
		for (int i = from; i < Math.min(to, text.size()); i++)
			sb.append("<p>").append(esc(text.get(i).getAsString())).append("</p>\n");
		return sb.toString();
	}

	static String xhtml(String title, String body) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<html xmlns=\"http://www.w3.org/1999/xhtml\">"
				+ "<head><title>" + esc(title) + "</title></head>\n<body>\n" + body + "</body></html>\n";
	}

	/** The whole book, one heading per chapter. */
	static String bookXhtml(JsonObject book) {
		StringBuilder sb = new StringBuilder();
		for (JsonElement ch : chapters(book))
			sb.append(chapterBody(ch.getAsJsonObject(), 0, Integer.MAX_VALUE));
		return xhtml(book.get("title").getAsString(), sb.toString());
	}

	/** text (UTF-8) gzipped. */
	static byte[] gzip(String text) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		GZIPOutputStream out = new GZIPOutputStream(bytes);
		out.write(text.getBytes("UTF-8"));
		out.close();
		return bytes.toByteArray();
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
