package com.lanbenor.stubserver;

/*
 * Stand-in for the sign-in part of the reader server and of the app store: /oauth2/token and
 * /users (register), users and their tokens, kept in memory.
 */

import com.google.gson.JsonArray;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.UUID;

class Accounts {

	/** A registered device. Its first three fields are the Register answer. */
	static class User {
		String device_token;
		String nick_name;
		Long image_pkg;
		transient String imei, imsi, guid;
		/** "bookId/itemId" -> when it was bought. */
		transient Map<String, String> bought = new LinkedHashMap<String, String>();
		transient LinkedHashSet<Long> shelf = new LinkedHashSet<Long>();
		/** bookId -> the book's marks last backed up. */
		transient Map<Long, JsonArray> marks = new HashMap<Long, JsonArray>();
	}

	private final Map<String, User> byDevice = new HashMap<String, User>();
	/** How many register calls were answered. */
	int registrations = 0;
	/** access_token -> its user, or null for an anonymous token. */
	private final Map<String, User> byAccess = new HashMap<String, User>();

	/** POST /oauth2/token: client_credentials or device_token grant; false for 401. */
	synchronized boolean token(StubHandler.Call c) throws Exception {
		String grant = c.get("grant_type");
		User u = null;
		if ("device_token".equals(grant)) {
			u = byDevice.get(c.get("device_token"));
			if (u == null)
				return false;
		} else if (!"client_credentials".equals(grant)) {
			return false;
		}
		String token = UUID.randomUUID().toString().replace("-", "");
		byAccess.put(token, u);
		StubHandler.json(c, StubHandler.one("access_token", token));
		return true;
	}

	/** POST /users: finds the device by imei, imsi or guid, or registers it; false for 401. */
	synchronized boolean register(StubHandler.Call c) throws Exception {
		if (!issued(c))
			return false;
		User u = null;
		for (User v : byDevice.values())
			if (same(v.imei, c.get("imei")) || same(v.imsi, c.get("imsi")) || same(v.guid, c.get("guid")))
				u = v;
		if (u == null) {
			u = new User();
			u.device_token = UUID.randomUUID().toString().replace("-", "");
			u.nick_name = "reader" + (byDevice.size() + 1);
			u.imei = c.get("imei");
			u.imsi = c.get("imsi");
			u.guid = c.get("guid");
			byDevice.put(u.device_token, u);
		}
		registrations++;
		StubHandler.json(c, u);
		return true;
	}

	private static boolean same(String a, String b) {
		return a != null && a.length() > 0 && a.equals(b);
	}

	/** Whether the call's access_token is one this server issued (anonymous ones too). */
	synchronized boolean issued(StubHandler.Call c) {
		return byAccess.containsKey(c.get("access_token"));
	}

	/** The caller: the user of its access_token, else of its device_token, else null. */
	synchronized User me(StubHandler.Call c) {
		User u = byAccess.get(c.get("access_token"));
		return u != null ? u : byDevice.get(c.get("device_token"));
	}
}
