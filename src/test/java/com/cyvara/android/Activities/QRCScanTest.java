/*
 * Drives a QR scan from end to end under Robolectric. From the menu it opens the QR row and taps
 * the scan button, then feeds the reader's camera a generated frame holding a code and checks that
 * the decoded text opens the matching point-of-interest screen. It then hands the scanner
 * unmatched results and a cancelled scan, and checks that these fall back to the HTML screen and
 * to a retry message. Every step shares the one scanner activity qrc and its scan intent, so each
 * result is delivered back to qrc in turn.
 */
package com.cyvara.android.Activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvara.android.AppHost;
import com.cyvara.android.R;
import com.cyvara.android.CyvaRaObjects.MenuOption;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class QRCScanTest {

	@Test
	public void scannedCodeOpensItsScreen() throws Exception {
		// Launch, then the screen the launcher fires, then on through any intro screens until the
		// menu is showing.
		MenuListActivity menu = AppHost.follow(AppHost.next(AppHost.launch()), MenuListActivity.class);
		ListView rows = menu.getListView();
		// The QR row is found by the first title that contains QR, so the test does not depend on
		// the menu's order.
		int row = 0;
		while (!((MenuOption) rows.getAdapter().getItem(row)).title.contains("QR")) row++;
		rows.performItemClick(null, row, row);
		QRCScannerActivity qrc = (QRCScannerActivity) AppHost.next(menu);
		// The scan button is taken as the child at index 1 of the instructions' parent.
		View instructions = qrc.findViewById(R.id.qrc_scanner_instructions);
		((android.view.ViewGroup) instructions.getParent()).getChildAt(1).performClick();
		Intent scan = AppHost.nextIntent(qrc);

		// the camera shows a frame holding a QR code
		Activity reader = AppHost.start(scan);
		Camera camera = ReflectionHelpers.getField(reader, "mCamera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		BitMatrix code = new QRCodeWriter().encode("POI-103", BarcodeFormat.QR_CODE, size.width, size.height);
		// A YUV 4:2:0 buffer: width*height luma bytes followed by half as many chroma bytes, all
		// preset to 128, the midpoint.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		java.util.Arrays.fill(frame, (byte) 128);
		for (int y = 0; y < size.height; y++) {
			// Only the luma plane is written, dark for each set module and light otherwise. The
			// matrix was encoded at the preview size, so one cell maps to one pixel.
			for (int x = 0; x < size.width; x++) frame[y * size.width + x] = code.get(x, y) ? 16 : (byte) 235;
		}
		shadowOf(camera).invokePreviewCallback(frame);
		assertTrue(reader.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(reader).getResultCode());
		// The reader's result intent is handed back to qrc as the answer to the scan intent.
		shadowOf(qrc).receiveResult(scan, Activity.RESULT_OK, shadowOf(reader).getResultIntent());
		Activity poi = AppHost.next(qrc);
		assertTrue(poi instanceof PoiDetailActivity);
		assertEquals("cyvara://poi/103", poi.getIntent().getDataString());

		// no rule: a web page, or a cyvara screen that does not resolve, opens the HTML screen
		for (String text : new String[] { "http://example.com/a?b=1", "cyvara://nosuch/1" }) {
			// Results are fed in directly under the extra result, without running the reader.
			shadowOf(qrc).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("result", text));
			Intent html = AppHost.nextIntent(qrc);
			// The HTML screen gets the scanned text unchanged in its url query parameter, and it
			// is reached through manifest resolution, not a named class.
			assertEquals(text, html.getData().getQueryParameter("url"));
			assertEquals(HTMLContentActivity.class.getName(), qrc.getPackageManager()
					.resolveActivity(html, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);
		}

		Activity cancelled = AppHost.start(scan);
		// Back in the reader sets its result code, which is passed on to qrc with no data.
		cancelled.onBackPressed();
		shadowOf(qrc).receiveResult(scan, shadowOf(cancelled).getResultCode(), null);
		assertEquals("The QR Scan was cancelled. Please try again.", ((TextView) instructions).getText().toString());
	}
}
