package com.lanbenor.stubserver;

/*
 * Stand-in for the app store (APP_AUTH_URL, APP_BASE_URL): tokens and register, the promotion
 * list (rank 70) paged, app details, the install report and the APK download (stubs/data/apps/<package_name>.apk, each
 * made by aapt from a manifest naming only that package). Icons and screenshots are served by
 * the reader server's /apps/image.
 */

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppStoreServer extends StubHandler {

	final Accounts accounts = new Accounts();
	/** For tests: while held, APK downloads wait; while broken, the connection closes unanswered. */
	private static boolean held, broken;

	public static synchronized void downloads(boolean hold, boolean broke) {
		held = hold;
		broken = broke;
		AppStoreServer.class.notifyAll();
	}

	private static final List<String> failing = new ArrayList<String>();

	/** A test's own call: the next request to this path answers 500 (once per call). */
	public static synchronized void failNext(String path) {
		failing.add(path);
	}

	private static synchronized boolean fails(String path) {
		return failing.remove(path);
	}

	public int registrations() {
		return accounts.registrations;
	}

	/** The catalogue's apps with their APK sizes, and each app's APK by its id. */
	private final List<JsonObject> apps = new ArrayList<JsonObject>();
	private final Map<String, JsonObject> details = new HashMap<String, JsonObject>();
	private final Map<String, byte[]> apks = new HashMap<String, byte[]>();

	AppStoreServer() throws Exception {
		for (JsonElement e : StubServers.data.getAsJsonArray("apps")) {
			JsonObject a = e.getAsJsonObject().deepCopy();
			byte[] file = Files.readAllBytes(new File(StubServers.dataDir, "apps/" + a.get("package_name").getAsString() + ".apk").toPath());
			a.addProperty("app_install_pkg", 0);
			a.addProperty("file_size", file.length);
			apps.add(a);
			details.put(a.get("app").getAsString(), a);
			apks.put(a.get("app").getAsString(), file);
		}
	}

	void serve(Call c) throws Exception {
		String id = c.seg.length > 2 ? c.seg[c.seg[0].equals("apps") ? 1 : 2] : null;
		JsonObject app = details.get(id);
		byte[] apk = apks.get(id);
		if (fails(c.path)) {
			status(c.ex, 500);
		} else if (c.path.equals("/oauth2/token")) {
			if (!accounts.token(c))
				status(c.ex, 401);
		} else if (c.path.equals("/users")) {
			if (!accounts.register(c))
				status(c.ex, 401);
		} else if (c.path.equals("/client/ranks/70")) {
			json(c, page(c, apps));
		} else if (c.path.startsWith("/content/details/") && app != null) {
			json(c, app);
		} else if (c.path.startsWith("/apps/pomotion/") && c.path.endsWith("/purchase")) {
			json(c, message("ok"));
		} else if (c.path.startsWith("/apps/") && c.path.endsWith("/download") && app != null) {
			synchronized (AppStoreServer.class) {
				while (held)
					AppStoreServer.class.wait();
			}
			if (!broken)
				file(c, apk, "application/vnd.android.package-archive");
		} else {
			status(c.ex, 404);
		}
	}
}
