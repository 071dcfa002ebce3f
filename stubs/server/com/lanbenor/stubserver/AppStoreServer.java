package com.lanbenor.stubserver;

/*
 * Stand-in for the app store (APP_AUTH_URL, APP_BASE_URL): tokens and register, the promotion
 * list (rank 70) paged, app details and the APK download. Icons and screenshots are served by
 * the reader server's /apps/image.
 */

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class AppStoreServer extends StubHandler {

	final Accounts accounts = new Accounts();

	void serve(Call c) throws Exception {
		byte[] apk = Files.readAllBytes(new File(StubServers.dataDir, "app.apk").toPath());
		List<JsonObject> apps = new ArrayList<JsonObject>();
		JsonObject app = null;
		for (JsonElement e : StubServers.data.getAsJsonArray("apps")) {
			JsonObject a = e.getAsJsonObject().deepCopy();
			a.addProperty("app_install_pkg", 0);
			a.addProperty("file_size", apk.length);
			apps.add(a);
			if (c.seg.length > 2 && a.get("app").getAsString().equals(c.seg[c.seg[0].equals("apps") ? 1 : 2]))
				app = a;
		}
		if (c.path.equals("/oauth2/token")) {
			if (!accounts.token(c))
				status(c.ex, 401);
		} else if (c.path.equals("/users")) {
			if (!accounts.register(c))
				status(c.ex, 401);
		} else if (c.path.equals("/client/ranks/70")) {
			json(c, page(c, apps));
		} else if (c.path.startsWith("/content/details/") && app != null) {
			json(c, app);
		} else if (c.path.startsWith("/apps/") && c.path.endsWith("/download") && app != null) {
			file(c, apk, "application/vnd.android.package-archive");
		} else {
			status(c.ex, 404);
		}
	}
}
