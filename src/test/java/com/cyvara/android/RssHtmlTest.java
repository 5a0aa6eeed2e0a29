/*
 * Drives the RSS list, RSS detail, HTML content and intro screens of the running app under
 * Robolectric, in the venue time zone that VenueZoneTest sets. Most tests reach a screen from the
 * menu or a cyvara URI, then check it through AppHost.describe text or the shadow WebView's last
 * load. The pull-to-refresh test starts its own python3 content server with serve() and rewrites
 * feed files with write() between refreshes; stopServer ends that process after each test. serve()
 * must run before write(), because write() puts files in the directory that serve() creates.
 */
package com.cyvara.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;

import com.cyvara.android.Activities.HTMLContentActivity;
import com.cyvara.android.Activities.MenuListActivity;
import com.cyvara.android.CyvaRaObjects.AppConfig;
import com.cyvara.android.CyvaRaObjects.TWRssItem;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView.LoadDataWithBaseURL;

/** RSS feed, HTML content and intro screens. */
@RunWith(RobolectricTestRunner.class)
public class RssHtmlTest extends VenueZoneTest {
	/**
	 * The content-server process started by serve(); it stays null in tests that never call
	 * serve(), and stopServer allows for that.
	 */
	private Process mServer;
	/**
	 * Temp directory the server serves. write() puts feed files here, and a test deletes one to
	 * make a fetch fail.
	 */
	private File mServed;
	private String mUrl;

	@After
	public void stopServer() {
		if (mServer != null) mServer.destroy();
	}

	/** This test's own content server, on a temp directory. */
	private void serve() throws Exception {
		mServed = Files.createTempDirectory("feeds").toFile();
		mServed.deleteOnExit();
		// Port 0 lets the OS pick a free port. The socket is closed when the block ends, so the
		// script can then bind that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			mUrl = "http://localhost:" + socket.getLocalPort() + "/";
		}
		mServer = new ProcessBuilder("python3", "stubs/content-server.py", mUrl.replaceAll("\\D", ""), mServed.getPath()).start();
		// Blocking on the first byte keeps the test from fetching before the server listens.
		mServer.getInputStream().read(); // it prints a line once serving
	}

	private void write(String name, String items) throws Exception {
		File file = new File(mServed, name);
		// Wraps the given item elements in a minimal RSS channel. The items string goes in as is,
		// so malformed items give a malformed file.
		Files.write(file.toPath(), ("<rss><channel><title>Feed</title>" + items + "</channel></rss>").getBytes("UTF-8"));
		file.deleteOnExit();
	}

	private static String loaded(Activity rss) {
		View empty = rss.findViewById(R.id.pull_to_refresh_list_empty);
		// Idles up to 200 rounds and stops early once the empty view is hidden or the screen text
		// shows the Unable error. A failed load therefore returns without waiting out every round.
		for (int i = 0; i < 200 && empty.isShown() && !AppHost.describe(rss).contains("Unable"); i++) AppHost.idle();
		return AppHost.describe(rss);
	}

	private static WebView web(Activity html) {
		return (WebView) html.findViewById(R.id.html_single_webview);
	}

	@Test
	public void rssTabListsTheServedFeedAndAnItemOpensItsDetailAndLink() {
		MenuListActivity menu = menu();
		// Menu row 5 opens the RSS tab. This test does not call serve().
		Activity rss = AppHost.start(tapRow(menu, menu.getListView(), 5));
		String shown = loaded(rss);
		assertTrue(shown, shown.contains("July 12 | Jul 1 9:00 AM\n  - Jazz on the Lawn returns | Jul 8 2:30 PM\n  - New etching"));
		// Row 2 opens the detail for the Jazz on the Lawn item, as the next assertion shows.
		Activity detail = AppHost.start(tapRow(rss, (ListView) rss.findViewById(android.R.id.list), 2));
		assertTrue(AppHost.describe(detail).contains("Jazz on the Lawn returns\n  Jul 8 2:30 PM\n"));
		assertTrue(shadowOf((WebView) detail.findViewById(R.id.rss_detail_webview)).getLastLoadDataWithBaseURL().data.contains("Trio"));
		// The external-link menu item opens the item's link in the HTML web view screen that
		// AppHost.next returns.
		shadowOf(detail).clickMenuItem(R.id.menu_external_link_button);
		assertEquals("http://localhost:8089/precache/capecod/arts/publishedData/visit.html",
				shadowOf(web(AppHost.next(detail))).getLastLoadedUrl());
	}

	@Test
	public void pullToRefreshShowsTheChangedFeedAndAFeedThatCannotBeFetchedOrParsedShowsNoItems() throws Exception {
		menu();
		serve();
		write("feed.xml", "<item><title>One</title></item>");
		// The rss URI carries the screen title and the feed URL. The title reappears later in the
		// error text.
		Activity rss = open("cyvara://rss?title=News&url=" + mUrl + "feed.xml");
		assertTrue(loaded(rss).contains("  - One\n"));
		write("feed.xml", "<item><title>One</title></item><item><title>Two</title></item>");
		View list = rss.findViewById(R.id.pull_to_refresh_list_view);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // lays the list out
		// Each event comes 50 ms after the last, at x=100: down at y=10, moves to 40, 60 and 400,
		// then up at 400, a 390-pixel drag downwards.
		int[] pull = {10, 40, 60, 400, 400}; // down, moves, up
		for (int i = 0; i < pull.length; i++) {
			// The first event is DOWN, the last is UP, and every other one is MOVE.
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == pull.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			list.dispatchTouchEvent(MotionEvent.obtain(0, i * 50, action, 100, pull[i], 0));
		}
		// Polls up to 200 idles until the refetched feed's second item appears.
		for (int i = 0; i < 200 && !AppHost.describe(rss).contains("Two"); i++) AppHost.idle();
		assertTrue(AppHost.describe(rss).contains("  - One\n  - Two\n"));
		// a refresh that cannot load the feed ends and says so
		new File(mServed, "feed.xml").delete();
		// The feed file is gone, so this refresh's fetch fails.
		shadowOf(rss).clickMenuItem(R.id.menu_refresh_button);
		for (int i = 0; i < 200 && !AppHost.describe(rss).contains("Unable"); i++) AppHost.idle();
		assertTrue(AppHost.describe(rss).contains("Unable to load News. Please check your internet connection"));
		// Even when it fails, the refresh must end the pull-to-refresh state.
		assertFalse(((PullToRefreshListView) list).isRefreshing());

		// A feed URL the server never had fails on first load, just as the deleted file fails on
		// refresh.
		String shown = loaded(open("cyvara://rss?title=News&url=" + mUrl + "gone.xml"));
		assertTrue(shown, shown.contains("Unable to load News. Please check your internet connection"));

		// parsing: an item without date or link is kept, a malformed feed gives no items
		write("bare.xml", "<link>http://localhost/</link><item><title>Bare</title></item>");
		write("bad.xml", "<item><title>Bare</title>");
		// Parsing is called directly on the served file, not through a screen.
		TWRssItem bare = TWRssItem.buildListFromUrl(mUrl + "bare.xml").get(0);
		// Joining title, link and date with | shows that the item keeps its title and has empty
		// strings for both link and date, giving Bare||. The channel-level link before the item is
		// not taken as the item's link.
		assertEquals("Bare||", bare.mTitle + "|" + bare.mLink + "|" + bare.getPublicationDateString());
		// The unclosed item and channel make bad.xml malformed, and the parse returns an empty
		// list rather than throwing.
		assertEquals(0, TWRssItem.buildListFromUrl(mUrl + "bad.xml").size());
	}

	private static void signIn(String name, String password) {
		// Fills in the latest alert dialog, the sign-in one the web view client shows, and
		// confirms it. The idle lets the click's work run.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.dialog_signin_username)).setText(name);
		((EditText) dialog.findViewById(R.id.dialog_signin_password)).setText(password);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.idle();
	}

	@Test
	public void htmlContentShowsLocalPagesImagesAndWebPagesBehindASignIn() {
		MenuListActivity menu = menu();
		// Menu row 8 opens a local HTML page. Its base URL is the venue's asset folder, so
		// relative links such as visit.html resolve there.
		LoadDataWithBaseURL page = shadowOf(web(AppHost.start(tapRow(menu, menu.getListView(), 8)))).getLastLoadDataWithBaseURL();
		assertEquals("file:///android_asset/precache/capecod/arts/publishedData/", page.baseUrl);
		assertTrue(page.data, page.data.contains("<a href=\"visit.html\">Plan your visit</a>"));
		// The image URI builds a page with the title as its heading and the file path relative to
		// the asset root.
		page = shadowOf(web(open("cyvara://image?file=harbor_light.png&title=Harbor"))).getLastLoadDataWithBaseURL();
		assertTrue(page.data.endsWith("<h2>Harbor</h2><img src=\"precache/capecod/arts/publishedData/harbor_light.png\"/></body>"));

		WebView webView = web(open("cyvara://externalhtml?url=http://localhost:8089/members/"));
		// The client is called directly, with a fake handler that records what the dialog passes
		// to it.
		WebViewClient client = shadowOf(webView).getWebViewClient();
		final StringBuilder handled = new StringBuilder();
		HttpAuthHandler handler = new HttpAuthHandler() {
			@Override
			public void proceed(String name, String password) {
				handled.append(name + "/" + password);
			}

			@Override
			public void cancel() {
				handled.append(" cancelled");
			}
		};
		// An auth request shows the sign-in dialog, and OK passes the typed name and password to
		// proceed.
		client.onReceivedHttpAuthRequest(webView, handler, "localhost", "Members");
		signIn("ann", "s3cret");
		assertEquals("ann/s3cret", handled.toString());
		// A second request, cancelled with the negative button, must call cancel on the handler.
		client.onReceivedHttpAuthRequest(webView, handler, "localhost", "Members");
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		AppHost.idle();
		assertEquals("ann/s3cret cancelled", handled.toString());
		// a 401 without an auth request: the sign-in, even with no name, loads the page again
		client.onReceivedError(webView, 401, "Unauthorized", "http://localhost:8089/members/list.html");
		signIn("", "s3cret");
		assertEquals("http://localhost:8089/members/list.html", shadowOf(webView).getLastLoadedUrl());
	}

	private static void tapOnPage(ViewPager pager, int page, int button) {
		((View) pager.findViewById(page).getParent()).findViewById(button).performClick();
		AppHost.idle();
	}

	@Test
	public void introScreensPageWithNextAndPreviousAndContinueOpensTheMenu() {
		// Launch, followed by two next screens, reaches the intro pager with the two configured
		// screens.
		Activity intro = AppHost.next(AppHost.next(AppHost.launch()));
		ViewPager pager = (ViewPager) intro.findViewById(R.id.html_viewpager);
		assertEquals(2, pager.getAdapter().getCount());
		String first = shadowOf((WebView) pager.findViewById(0)).getLastLoadDataWithBaseURL().data;
		assertTrue(first, first.contains("<img src=\"harbor_light.png\"")); // was images/harbor_light.png
		// Next on page 0 moves to page 1, Previous on page 1 moves back to 0, and Continue is
		// tapped on page 1, the last page.
		tapOnPage(pager, 0, R.id.intro_next_button);
		assertEquals(1, pager.getCurrentItem());
		tapOnPage(pager, 1, R.id.intro_previous_button);
		assertEquals(0, pager.getCurrentItem());
		tapOnPage(pager, 0, R.id.intro_next_button);
		tapOnPage(pager, 1, R.id.intro_continue_button);
		assertTrue(AppHost.next(intro) instanceof MenuListActivity);

		// more intro screens than the pager keeps: Next goes through to the last
		String[] four = { "intro1", "intro2", "intro1", "intro2" };
		// AppState's config is replaced so the activity sees four screens, while the menu and
		// favourites settings are kept.
		AppState.appConfig = new AppConfig(AppState.appConfig.menu, four, AppState.appConfig.favoritesEnabledForObjects);
		pager = (ViewPager) AppHost.start(new Intent(RuntimeEnvironment.getApplication(), HTMLContentActivity.class)
				.putExtra(HTMLContentActivity.INTRO_SCREENS_EXTRA, four)).findViewById(R.id.html_viewpager);
		// Each Next tap is made on the page that is current at that moment; three taps from page 0
		// end on the fourth page, index 3.
		for (int page = 0; page < 3; page++) tapOnPage(pager, page, R.id.intro_next_button);
		assertEquals(3, pager.getCurrentItem());
	}
}
