/*
 * Integration tests of start-time data loading against a local content server started per test.
 * serve copies the shipped publishedData tree into a temp directory, runs a Python server on it
 * and points AppState.serverBaseURL there. edit then changes served files, so a test can make one
 * file look newer than the shipped copy. The tests walk the app to the menu with AppHost and check
 * which files were downloaded, that an unreachable server leaves the preloaded data in use, how
 * each version-check answer is prompted, how bodies without a length are read, and that screens
 * opened without data restart the app.
 */
package com.cyvara.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import com.cyvara.android.Activities.ApplicationLaunchActivity;
import com.cyvara.android.Activities.MenuListActivity;
import com.cyvara.android.CyvaRaObjects.TWUtilities;
import com.cyvara.android.DataManagement.AutoUpdatingPreloadedFile;
import com.cyvara.android.DataManagement.FileManager;
import com.cyvara.android.DataManagement.PreloadedFile;
import com.cyvara.android.DataManagement.Server;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Start-time refresh from a content server of the test's own, the version check and the restart on missing data. */
@RunWith(RobolectricTestRunner.class)
public class DataRefreshTest {

	/**
	 * The data's path is the same under the assets directory and under the served root, so a
	 * served file's URL matches its shipped path.
	 */
	private static final String DATA = "precache/capecod/arts/publishedData/";
	/**
	 * AppState.serverBaseURL as it was before pointAt; it is restored in stopServer, and null
	 * means it was never changed.
	 */
	private String mShippedBaseUrl;
	private Process mServer;
	private Path mRoot;

	/** Serves a copy of the shipped data from a stand-in of this test's own and points the app at it. */
	private void serve() throws Exception {
		mRoot = Files.createTempDirectory("served");
		Path from = Paths.get("src/main/assets", DATA);
		Files.createDirectories(mRoot.resolve(DATA).getParent());
		// Files.walk gives each directory before its contents, so a directory is copied, and
		// thereby created, before the files inside it. The root itself maps to DATA.
		for (Path p : (Iterable<Path>) Files.walk(from)::iterator) {
			Files.copy(p, mRoot.resolve(DATA + from.relativize(p)));
		}
		int port = freePort();
		// The port and the served root are passed as arguments to stubs/content-server.py.
		mServer = new ProcessBuilder("python3", "stubs/content-server.py", "" + port, mRoot.toString()).start();
		// Reading one line of the server's output waits for it to report in before the app is
		// pointed at it.
		new BufferedReader(new InputStreamReader(mServer.getInputStream())).readLine();
		pointAt(port);
	}
	private void pointAt(int port) {
		mShippedBaseUrl = AppState.serverBaseURL;
		// The served tree mirrors precache/..., so the base URL ends in /precache.
		AppState.serverBaseURL = "http://localhost:" + port + "/precache";
	}
	private void edit(String file, String from, String to) throws Exception {
		Path p = mRoot.resolve(DATA + file);
		// A plain text replace of every occurrence; if from is absent, the file is rewritten
		// unchanged.
		Files.write(p, new String(Files.readAllBytes(p), "UTF-8").replace(from, to).getBytes("UTF-8"));
	}

	private static int freePort() throws Exception {
		// Port 0 asks the OS for any free port. The socket closes on return, so the port is left
		// unbound for the caller.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** Stops the server and puts back the server setting, which outlives a test in this JVM. */
	@After
	public void stopServer() throws Exception {
		if (mServer != null) mServer.destroy();
		if (mShippedBaseUrl != null) AppState.serverBaseURL = mShippedBaseUrl;
	}

	private static MenuListActivity startToMenu() {
		return AppHost.follow(AppHost.launch(), MenuListActivity.class);
	}

	@Test
	public void updatedFileIsDownloadedAndShownUnchangedOnesAreNot() throws Exception {
		serve();
		edit("NewsItemList.json", "Extended summer hours", "Extended autumn hours");
		// Only the NewsItemList entry's date is moved far into the future, so that file alone
		// should look newer and be fetched.
		edit("FileUpdateList.json", "\"NewsItemList\", \"type\": \"json\", \"updated\": \"2013-06-21 08:15 AM",
				"\"NewsItemList\", \"type\": \"json\", \"updated\": \"2099-01-01 08:15 AM");
		startToMenu();
		assertEquals("Extended autumn hours", AppState.db.getVenueSpecificObjectForOid(301).title);
		Activity news = AppHost.start(TWUtilities.getTWIntentForUri(Uri.parse("cyvara://newsItemList")));
		assertTrue(AppHost.describe(news).contains("Extended autumn hours"));
		// A download is stored as a working copy beside the preloaded file, and Venue.json, left
		// unchanged, gets none.
		File working = CyvaRaApplication.getContext().getFileStreamPath(new PreloadedFile("NewsItemList.json").workingPath());
		assertTrue(working.exists());
		assertFalse(new PreloadedFile("Venue.json").workingFileExists());

		// next start: the server answers 304 for the working copy, which is kept and still used
		long downloaded = working.lastModified();
		// Waits more than a second, so that a rewrite would show in lastModified even at
		// one-second resolution.
		Thread.sleep(1100);
		startToMenu();
		assertEquals(downloaded, working.lastModified());
		assertEquals("Extended autumn hours", AppState.db.getVenueSpecificObjectForOid(301).title);
	}

	@Test
	public void unreachableServerStartsOnThePreloadedData() throws Exception {
		// The port was found free and then closed, so connections to it are refused.
		pointAt(freePort());
		startToMenu();
		assertEquals("Cape Cod Arts Center", AppState.venue.title);
		assertEquals("Extended summer hours", AppState.db.getVenueSpecificObjectForOid(301).title);
	}

	private AlertDialog prompt(String response) throws Exception {
		// Builds version XML carrying one answer and the message Say <answer>, which is also the
		// text the dialog is expected to show.
		return prompt("<Response>\n<UpgradeResponse>" + response + "</UpgradeResponse>\n<LatestVersion>2.0</LatestVersion>\n<UpgradeMessage>Say "
				+ response + "</UpgradeMessage>\n<UpgradeUrl>market://details?id=com.cyvara.android</UpgradeUrl>\n</Response>", "Say " + response);
	}
	private void version(String xml) throws Exception {
		Files.write(mRoot.resolve(DATA + "version/Android-1.0.xml"), xml.getBytes("UTF-8"));
	}
	private AlertDialog prompt(String xml, String message) throws Exception {
		version(xml);
		// The latest dialog so far is kept, so that a new one can be told apart from it by
		// identity.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		mLoading = AppHost.next(AppHost.launch());
		// Idles up to 100 rounds waiting for a new dialog. Each idle sleeps about 100 ms, so the
		// wait is bounded at over 10 seconds.
		for (int i = 0; i < 100 && ShadowAlertDialog.getLatestAlertDialog() == before; i++) AppHost.idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(before, dialog);
		assertEquals(message, shadowOf(dialog).getMessage().toString());
		return dialog;
	}
	/**
	 * The loading screen from the last prompt call, which the test then follows to the menu or
	 * checks for finishing.
	 */
	private Activity mLoading;

	@Test
	public void versionCheckPromptsAsTheServerAnswers() throws Exception {
		serve();
		startToMenu(); // the shipped UpgradeNotNeeded goes straight on

		// The negative button on an optional upgrade goes on to the menu.
		prompt("UpgradeOptional").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertTrue(AppHost.follow(mLoading, MenuListActivity.class) != null);

		prompt("MessageOnly").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(AppHost.follow(mLoading, MenuListActivity.class) != null);

		prompt("UpgradeRequired").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.idle();
		// A required upgrade opens the store link from UpgradeUrl and finishes the loading screen.
		Intent market = shadowOf(mLoading).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.cyvara.android", market.getDataString());
		assertTrue(mLoading.isFinishing());

		prompt("AppDisabled").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.idle();
		assertTrue(mLoading.isFinishing());
		// A disabled app finishes without starting anything.
		assertEquals(null, shadowOf(mLoading).getNextStartedActivity());

		// tags with no whitespace between them are all read; an upgrade with an empty URL is no prompt
		prompt("<Response><UpgradeResponse>MessageOnly</UpgradeResponse><UpgradeMessage>Packed</UpgradeMessage></Response>", "Packed")
				.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(AppHost.follow(mLoading, MenuListActivity.class) != null);
		version("<Response>\n<UpgradeResponse>UpgradeOptional</UpgradeResponse>\n<LatestVersion>2.0</LatestVersion>\n<UpgradeUrl></UpgradeUrl>\n</Response>");
		// With an empty UpgradeUrl no dialog is shown, and the start reaches the menu.
		assertTrue(startToMenu() != null);
	}

	@Test
	public void bodiesWithoutALengthAreReadAndAnEmptyOneKeepsTheLocalCopy() throws Exception {
		startToMenu();
		// A one-element array lets the handler see the body that is swapped in later in the test.
		final byte[][] body = { "[]".getBytes() };
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, body[0].length == 0 ? -1 : 0); // 0: chunked, -1: no body
			exchange.getResponseBody().write(body[0]);
			exchange.close();
		});
		server.start();
		try {
			String url = "http://localhost:" + server.getAddress().getPort() + "/";
			// The chunked body, sent with no length, is read in full.
			assertEquals("[]", new String(Server.getDataFromServer("NewsItemList.json", url), "UTF-8"));
			body[0] = new byte[0];
			AutoUpdatingPreloadedFile news = FileManager.autoUpdatingPreloadedFile("NewsItemList.json", url, false);
			// An empty body counts as no update, and no working copy is written, so the preloaded
			// file stays in use.
			assertFalse(news.syncCheckForUpdate());
			assertFalse(news.preloadedFile.workingFileExists());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void screensWithoutDataRestartTheApp() throws Exception {
		// Clearing the global venue leaves the list screen with no data, which is what makes it
		// restart the app.
		AppState.venue = null; // as after the process was killed on a detail screen
		Activity list = AppHost.start(TWUtilities.getTWIntentForUri(Uri.parse("cyvara://newsItemList")));
		assertEquals(ApplicationLaunchActivity.class.getName(), AppHost.nextIntent(list).getComponent().getClassName());

		startToMenu();
		Activity map = AppHost.start(TWUtilities.getTWIntentForUri(Uri.parse("cyvara://map/9")));
		// The map screen shows a dialog, and its neutral button leads to the restart.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		assertEquals(ApplicationLaunchActivity.class.getName(), AppHost.nextIntent(map).getComponent().getClassName());
	}
}
