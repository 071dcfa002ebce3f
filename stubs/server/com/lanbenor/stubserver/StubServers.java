package com.lanbenor.stubserver;

/*
 * Stand-in for the three servers the app talks to (the reader server, the app store and the
 * cmread reading platform). Starts them on 127.0.0.1 and points the app's settings at them.
 */

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;

public class StubServers {

	public static ReaderServer reader;
	public static AppStoreServer appStore;
	public static CmreadServer cmread;

	/** The catalogue, books, images and apps of stubs/data/catalogue.json. */
	static JsonObject data;
	static File dataDir = new File(System.getProperty("stubs.data", "stubs/data"));

	/**
	 * Starts the three servers on free ports (once) and sets READER_SERVER, APP_SERVER and
	 * CMREAD_SERVER, which the app's settings expand from.
	 */
	public static synchronized void start() throws Exception {
		if (reader == null)
			start(0, 0, 0);
	}

	static void start(int readerPort, int appPort, int cmreadPort) throws Exception {
		data = JsonParser.parseReader(new InputStreamReader(
				new FileInputStream(new File(dataDir, "catalogue.json")), "UTF-8")).getAsJsonObject();
		reader = new ReaderServer();
		appStore = new AppStoreServer();
		cmread = new CmreadServer();
		System.setProperty("READER_SERVER", serve(reader, readerPort));
		System.setProperty("APP_SERVER", serve(appStore, appPort));
		System.setProperty("CMREAD_SERVER", serve(cmread, cmreadPort));
	}

	private static String serve(StubHandler handler, int port) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", handler);
		server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		server.start();
		handler.base = "http://127.0.0.1:" + server.getAddress().getPort();
		return handler.base;
	}

	/** For manual use: the ports of src/main/assets/configfile.properties, or the three given. */
	public static void main(String[] args) throws Exception {
		if (args.length == 3)
			start(Integer.parseInt(args[0]), Integer.parseInt(args[1]), Integer.parseInt(args[2]));
		else
			start(18080, 18081, 18082);
		System.out.println("reader server " + reader.base + ", app store " + appStore.base
				+ ", cmread " + cmread.base + " (Ctrl-C stops them)");
		Thread.currentThread().join();
	}
}
