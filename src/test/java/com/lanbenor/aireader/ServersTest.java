package com.lanbenor.aireader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.framework.winsland.common.protocol.BaseProtocol;
import com.framework.winsland.common.protocol.OnProtocolResponseListener;
import com.lanbenor.aireader.cmreadprotocol.CmreadGetContentInfo;
import com.lanbenor.aireader.cmreadprotocol.bean.ContentInfo;
import com.lanbenor.aireader.cmreadprotocol.bean.GetContentInfoRsp;
import com.lanbenor.aireader.downLoader.DownLoader;
import com.lanbenor.aireader.protocol.AddComment;
import com.lanbenor.aireader.protocol.GetComment;
import com.lanbenor.aireader.protocol.PurchaseBook;
import com.lanbenor.aireader.protocol.Search;
import com.lanbenor.aireader.protocol.bean.Comment;
import com.lanbenor.aireader.protocol.bean.SearchResult;
import com.lanbenor.aireader.ui.BookShelfActivity;
import com.lanbenor.aireader.ui.FeeAndDownloadBook;
import com.lanbenor.aireader.ui.FirstEnterTipsActivity;
import com.lanbenor.aireader.ui.LoadingActivity;
import com.lanbenor.mebsplit.MebSplit;
import com.lanbenor.stubserver.ReaderServer;
import com.lanbenor.stubserver.StubServers;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's own requests against the stub servers (issue 7). */
@RunWith(RobolectricTestRunner.class)
public class ServersTest {

	private volatile BaseProtocol answered;
	private volatile int result;
	private final OnProtocolResponseListener listener = new OnProtocolResponseListener() {
		public void onProtocolResponse(BaseProtocol from, int ret, int errCode) {
			result = ret;
			answered = from;
		}
	};

	@BeforeClass
	public static void servers() throws Exception {
		StubServers.start();
	}

	@Before
	public void signIn() throws Exception {
		((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
		assertEquals(FirstEnterTipsActivity.class.getName(), splash());
	}

	/** Runs the splash screen, which signs in, until it opens the next screen: that screen's class. */
	private String splash() throws Exception {
		LoadingActivity a = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Intent next = null;
		for (int i = 0; i < 2000 && next == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
			next = shadowOf(a).getNextStartedActivity();
		}
		return next == null ? null : next.getComponent().getClassName();
	}

	/** Waits for the request just sent: its result, or null when it failed. */
	private Object answer() throws Exception {
		for (int i = 0; i < 2000 && answered == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertNotNull("no answer", answered);
		Object data = result == BaseProtocol.PROTOCOL_OK ? answered.getResultData() : null;
		answered = null;
		return data;
	}

	@Test
	public void signInStoresBothTokensAndLaterSkipsRegister() throws Exception {
		String access = AireaderPrefs.getInstance().getString("aireader_access_code");
		String device = AireaderPrefs.getInstance().getString("aireader_device_code");
		assertNotNull(access);
		assertNotNull(device);
		int registered = StubServers.reader.registrations();
		assertEquals(FirstEnterTipsActivity.class.getName(), splash());
		assertEquals(registered, StubServers.reader.registrations());
		assertEquals(device, AireaderPrefs.getInstance().getString("aireader_device_code"));
		assertNotEquals(access, AireaderPrefs.getInstance().getString("aireader_access_code"));
	}

	@Test
	public void searchPagesTheMatchesAndFindsNothingForNoMatch() throws Exception {
		new Search(12324, "brandt", "ebook", 1, 1, listener);
		SearchResult found = (SearchResult) answer();
		assertEquals(2, found.getEbooks().getTotal());
		assertEquals(1, found.getEbooks().getItems().size());
		assertEquals("A Short Atlas of Winds", found.getEbooks().getItems().get(0).getTitle());
		new Search(12324, "no such book", "ebook", 0, 10, listener);
		assertEquals(0, ((SearchResult) answer()).getEbooks().getTotal());
	}

	@Test
	public void addedCommentIsListedFirst() throws Exception {
		new AddComment(11701, "1001", "Steady light", "Read it twice.", 4.0f, "tester", listener);
		assertNotNull(answer());
		new GetComment(11715, "1001", 0, 10, listener);
		Comment comments = (Comment) answer();
		assertEquals("Steady light", comments.get_items().get(0).getComment_title());
		assertEquals("Read it twice.", comments.get_items().get(0).getComment_content());
	}

	@Test
	public void paidChapterPurchaseIsRefusedUntilPaid() throws Exception {
		new PurchaseBook(12127, 1003, 100302, 20, FeeAndDownloadBook.FEE_MODE_ALIPAY, listener);
		assertNull(answer());
		ReaderServer.markPaid(1003, 100302);
		new PurchaseBook(12127, 1003, 100302, 20, FeeAndDownloadBook.FEE_MODE_ALIPAY, listener);
		assertNotNull(answer());
	}

	@Test
	public void freeChapterIsSavedAsAContainerTheReaderDecodes() throws Exception {
		new FeeAndDownloadBook(RuntimeEnvironment.getApplication(), null, "A Short Atlas of Winds", 1003, "", 20, 2, 1, 2, 0, 1,
				1, 100301, null, 1, 0, "Ivo Brandt", AireaderProtocol.BASE_URL + "/files/images/cover_1003.png", false, 1, false).start();
		String xhtml = MebSplit.yzl_DecryptXhtml(BookShelfActivity.BookFilePath + "1003/chap1.cgz", "CRYPTO_KEY_PLACEHOLDER".getBytes());
		assertTrue(xhtml.contains("<h1>Chapter 1 Why Air Moves</h1>"));
	}

	@Test
	public void interruptedBookDownloadResumesFromWhatIsOnDisk() throws Exception {
		String url = AireaderProtocol.BASE_URL + "/users/me/ireader/1002/download/0?access_token="
				+ AireaderData.getInstance().get_access_token() + "&device_token=" + AireaderData.getInstance().get_device_token();
		byte[] whole = new URL(url).openStream().readAllBytes();
		File dir = Files.createTempDirectory("dl").toFile();
		FileOutputStream part = new FileOutputStream(new File(dir, "1002.yzl.dwl"));
		part.write(whole, 0, 100);
		part.close();
		new DownLoader(url, dir, "1002.yzl").download(null, null);
		File done = new File(dir, "1002.yzl");
		for (int i = 0; i < 500 && !done.exists(); i++)
			Thread.sleep(10);
		assertArrayEquals(whole, Files.readAllBytes(done.toPath()));
	}

	@Test
	public void cmreadContentInfoGivesThePrice() throws Exception {
		new CmreadGetContentInfo("cm5001", 11540, listener);
		ContentInfo info = ((GetContentInfoRsp) answer()).getContentInfo();
		assertEquals(250, info.getPrice());
		assertEquals(1, info.getChargeMode());
	}
}
