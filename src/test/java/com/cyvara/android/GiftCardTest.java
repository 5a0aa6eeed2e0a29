/*
 * Drives the gift card screen through the app's menu and calls the TenderCardAPI balance lookup
 * against HTTP servers. The first test walks the screen: the OK button appears once a number is
 * typed, and a balance is fetched. The balance is remembered across a pause and restart and
 * refreshed from the menu, and an unknown card shows its error both in the balance text and in a
 * dialog. The second test points AppState.tenderCardBaseURL at an in-process server whose status
 * and body are set before each call, and checks the error message getBalanceForCard yields for
 * each reply. It then round-trips a GiftCard through its JSON form.
 */
package com.cyvara.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvara.android.Activities.MenuListActivity;
import com.cyvara.android.CyvaRaObjects.GiftCard;
import com.cyvara.android.CyvaRaObjects.MenuOption;
import com.cyvara.android.CyvaRaObjects.TenderCardAPI;
import com.flurry.android.FlurryAgent;
import com.sun.net.httpserver.HttpServer;

import androidx.test.platform.app.InstrumentationRegistry;

import java.net.InetSocketAddress;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Gift card balance from the menu against stubs/tendercard-server.py on tenderCardBaseUrl (localhost:8090). */
@RunWith(RobolectricTestRunner.class)
public class GiftCardTest {

	@Test
	public void cardIsCheckedRememberedAndRefreshed() {
		// Launches the app and follows its first screens until the menu list is showing.
		MenuListActivity menu = AppHost.follow(AppHost.next(AppHost.launch()), MenuListActivity.class);
		ListView rows = menu.getListView();
		// The rows are scanned by title, so the test does not depend on where the Gift Card row
		// sits.
		int row = 0;
		while (!"Gift Card".equals(((MenuOption) rows.getItemAtPosition(row)).title)) row++;
		shadowOf(rows).performItemClick(row);
		Activity screen = AppHost.next(menu);
		View ok = screen.findViewById(R.id.gift_card_ok_button);
		// The OK button stays hidden while no number has been entered, and typing one makes it
		// visible.
		assertEquals(View.GONE, ok.getVisibility());

		enter(screen, "6035710012345678");
		assertEquals(View.VISIBLE, ok.getVisibility());
		ok.performClick();
		waitFor(screen, "Balance: $25.00");
		// The lookup has only just finished, so the time line reads as of one second ago.
		assertEquals("(as of 1 second ago)", text(screen, R.id.gift_card_balance_time_text));

		// Pausing and then starting the same intent on a new screen checks that the number is kept
		// and looked up again.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(screen);
		screen = AppHost.start(screen.getIntent());
		assertEquals("6035710012345678", text(screen, R.id.gift_card_balance_edit_text));
		waitFor(screen, "Balance: $25.00");

		shadowOf(screen).clickMenuItem(R.id.menu_refresh_button);
		// A refresh first replaces the balance with a placeholder, and the lookup then writes the
		// balance back.
		assertEquals("Checking for new data...", text(screen, R.id.gift_card_balance_text));
		waitFor(screen, "Balance: $25.00");

		// A number the balance server does not know fails the lookup, and the message appears in
		// the balance text and in a dialog.
		enter(screen, "1111");
		screen.findViewById(R.id.gift_card_ok_button).performClick();
		waitFor(screen, "Account Not Found");
		assertEquals("Account Not Found", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		// a lookup that fails after the screen was left shows no dialog
		ShadowAlertDialog.reset();
		// The event count taken before the click marks where the failure's event will land,
		// because once the screen is finished the logged event is the only thing left to wait on.
		int events = FlurryAgent.getLoggedEvents().size();
		screen.findViewById(R.id.gift_card_ok_button).performClick();
		screen.finish();
		// Idles up to 200 times until a new event is logged, then reads the one at index events.
		for (int i = 0; i < 200 && FlurryAgent.getLoggedEvents().size() == events; i++) AppHost.idle();
		assertTrue(FlurryAgent.getLoggedEvents().get(events).contains("An error occurred."));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void balanceReplyBranchesAndCardJson() throws Exception {
		// Shared between the handler and the test: index 0 holds the HTTP status and index 1 the
		// body, and both must be set before any request reaches the handler.
		final Object[] reply = new Object[2];
		// Port 0 lets the system pick a free port, which is read back through getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = ((String) reply[1]).getBytes("UTF-8");
			// The body's byte count is sent as the content length, so the reply is exactly those
			// bytes.
			exchange.sendResponseHeaders((Integer) reply[0], body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		String baseURL = AppState.tenderCardBaseURL;
		// The API reads its base URL from this static, so it is swapped here and restored in the
		// outer finally even when an assertion fails.
		AppState.tenderCardBaseURL = "http://localhost:" + server.getAddress().getPort();
		try {
			try {
				reply[0] = 200;
				reply[1] = "{\"RespCode\":\"Success\",\"Bal\":42}";
				TenderCardAPI.GiftCardBalanceCheckStatus status = TenderCardAPI.getBalanceForCard("77");
				assertFalse(status.getIsError());
				assertEquals(42, status.getGiftCard().getBalance());
				assertEquals("77", status.getGiftCard().getGiftCardNumber());
				assertEquals("Account Not Found", check(reply, 200, "{\"RespCode\":\"AccountNotFound\"}"));
				assertEquals("Unexpected error: Declined", check(reply, 200, "{\"RespCode\":\"Declined\"}"));
				// A 500 status yields the unable-to-connect message even though the body is a
				// success reply.
				assertEquals("Unable to connect to server. Please verify you have a cell or wifi network signal.",
						check(reply, 500, "{\"RespCode\":\"Success\",\"Bal\":42}"));
				assertEquals("An unexpected error occurred. Please try again later.", check(reply, 200, "<html>"));
			} finally {
				server.stop(0);
			}
			// With the server stopped the request cannot connect at all, and that gives a
			// different message from the 500 case.
			assertEquals("An unexpected error occurred. Please verify you have a cell or wifi network signal.", check(reply, 200, ""));
		} finally {
			AppState.tenderCardBaseURL = baseURL;
		}

		// Serialises a card to JSON and parses it back; the number, the balance and the
		// millisecond timestamp must all survive.
		GiftCard card = GiftCard.createGiftCardFromJSONString(new GiftCard(140, new Date(1700000000000L), "6035").getAsJSONString());
		assertEquals("6035", card.getGiftCardNumber());
		assertEquals(140, card.getBalance());
		assertEquals(1700000000000L, card.getBalanceAsOfDate().getTime());
	}

	/**
	 * Sets the next reply and returns the error message getBalanceForCard gives for it, always for
	 * card "77".
	 */
	private static String check(Object[] reply, int status, String body) {
		reply[0] = status;
		reply[1] = body;
		return TenderCardAPI.getBalanceForCard("77").getErrorMessage();
	}

	private static void enter(Activity screen, String number) {
		((TextView) screen.findViewById(R.id.gift_card_balance_edit_text)).setText(number);
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/**
	 * Polls up to 200 idles for the balance text, then asserts, so a timeout reports the text
	 * actually shown.
	 */
	private static void waitFor(Activity screen, String balance) {
		for (int i = 0; i < 200 && !balance.equals(text(screen, R.id.gift_card_balance_text)); i++) AppHost.idle();
		assertEquals(balance, text(screen, R.id.gift_card_balance_text));
	}
}
