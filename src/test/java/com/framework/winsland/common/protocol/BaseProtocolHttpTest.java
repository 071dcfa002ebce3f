/*
 * Runs real HTTP requests from BaseProtocol against an in-process server on the loopback address.
 * The server echoes the method, raw query and body so each test can check exactly what was sent.
 * The listener puts each answer on a blocking queue that the test thread waits on. The tests cover
 * GET and POST, sending the same protocol again, an unwritable cache folder, recycling a protocol
 * that was never sent, and a non-200 status.
 */
package com.framework.winsland.common.protocol;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.framework.winsland.common.bean.ResponseEntity;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A request through BaseProtocol -> HttpReqManager -> HttpAction (httpclient 4.0.1) to a local server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BaseProtocolHttpTest {
	private HttpServer server;
	/**
	 * Lets the test wait, with a timeout, for an answer that may arrive on another thread.
	 */
	private final BlockingQueue<Object[]> answers = new LinkedBlockingQueue<Object[]>();

	/** The server echoes "method query body"; /fail answers 500; POST answers are gzipped. */
	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port; protocol() reads the chosen one back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws java.io.IOException {
				InputStream in = ex.getRequestBody();
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				// Reads the whole request body byte by byte until end of stream.
				for (int c; (c = in.read()) != -1;) body.write(c);
				// A GET with no body echoes "GET q=a+b&o=10 ", keeping the trailing space.
				byte[] out = (ex.getRequestMethod() + " " + ex.getRequestURI().getRawQuery() + " " + body.toString("UTF-8")).getBytes("UTF-8");
				boolean post = "POST".equals(ex.getRequestMethod());
				if (post) {
					ByteArrayOutputStream zipped = new ByteArrayOutputStream();
					GZIPOutputStream gz = new GZIPOutputStream(zipped);
					gz.write(out);
					gz.close();
					out = zipped.toByteArray();
					// Only POST answers are compressed, so the client must undo gzip before
					// parseResponse sees the text.
					ex.getResponseHeaders().add("Content-Encoding", "gzip");
				}
				// The length is that of the bytes actually sent, which for a POST is the
				// compressed size.
				ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/fail") ? 500 : 200, out.length);
				OutputStream os = ex.getResponseBody();
				os.write(out);
				os.close();
			}
		});
		server.start();
	}

	@After
	public void stopServer() {
		// Stops at once, without waiting for open exchanges.
		server.stop(0);
	}

	/** As the app's protocols do, the address and path are set once, when the protocol is made. */
	private BaseProtocol protocol(String path) {
		BaseProtocol p = new BaseProtocol() {
			protected boolean parseResponse(ResponseEntity rsp) {
				// The result is the body as text; the asserts expect plain text, so gzip is
				// already undone by this point.
				setResultData(new String(rsp.getContentbuf()));
				return true;
			}
		};
		p.setServerUri("http://127.0.0.1:" + server.getAddress().getPort());
		p.setUripath(path);
		return p;
	}

	private Object[] send(String path, boolean post) throws Exception {
		return send(protocol(path), post);
	}

	private Object[] send(BaseProtocol p, boolean post) throws Exception {
		// The space in "a b" goes out form-encoded as "a+b", and the int 10 as "10".
		p.addParam("q", "a b");
		p.addParam("o", 10);
		p.addHeader("accept-encoding", "gzip"); // as every app protocol does; a POST needs a header map
		if (post) p.setMethodPost();
		// A GET sends no content type and no body; a POST sends the form body "name=x", which the
		// server echoes after the query.
		p.SendReqToServer(post ? "application/x-www-form-urlencoded" : null, post ? "name=x".getBytes() : null, 10001,
				new OnProtocolResponseListener() {
					public void onProtocolResponse(BaseProtocol prot, int result, int errCode) {
						// Runs when the reply has been handled, carrying the result code, the
						// error code and the parsed text.
						answers.add(new Object[] {result, errCode, prot.getResultData()});
					}
				});
		// Waits up to 20 seconds; a missing answer fails the test instead of hanging it.
		Object[] answer = answers.poll(20, TimeUnit.SECONDS);
		if (answer == null) throw new AssertionError("no answer");
		return answer;
	}

	@Test
	public void getAndPostReachTheListenerParsed() throws Exception {
		Object[] get = send("echo", false);
		assertEquals(BaseProtocol.PROTOCOL_OK, get[0]);
		assertEquals("GET q=a+b&o=10 ", get[2]);
		Object[] post = send("echo", true);
		assertEquals(BaseProtocol.PROTOCOL_OK, post[0]);
		assertEquals("POST q=a+b&o=10 name=x", post[2]);
	}

	@Test
	public void aProtocolSentAgainAsksTheSameAddress() throws Exception {
		BaseProtocol p = protocol("echo");
		// The second send adds the same params again, and its query still holds each one once, so
		// the address and params do not pile up between sends.
		send(p, false);
		assertEquals("GET q=a+b&o=10 ", send(p, false)[2]);
	}

	@Test
	public void aCacheFolderThatCannotBeWrittenLeavesTheAnswerOk() throws Exception {
		BaseProtocol p = protocol("echo");
		// A regular file stands in the cache folder's place, so nothing can be created inside it.
		File file = File.createTempFile("cache", null); // a file, so nothing can be cached in it
		file.deleteOnExit();
		p.setCacheDir(file.getPath());
		assertEquals(BaseProtocol.PROTOCOL_OK, send(p, false)[0]);
	}

	@Test
	public void aRecycledProtocolNeverSentIsCancelledWithItsScreen() {
		// Registering under a key and then removing that key must not fail for a protocol that
		// never sent a request; the test passes when no exception is thrown.
		protocol("echo").AddRecycle("screen");
		ProtRecycle.getInstance().remove("screen");
	}

	@Test
	public void non200IsANetworkError() throws Exception {
		// The /fail path answers 500, which must arrive as PROTOCOL_ERR with ERRCODE_NET.
		Object[] answer = send("fail", false);
		assertEquals(BaseProtocol.PROTOCOL_ERR, answer[0]);
		assertEquals(ProtocolErrCode.ERRCODE_NET, answer[1]);
	}
}
