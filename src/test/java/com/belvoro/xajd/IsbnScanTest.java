/*
 * Reaches the catalogue's answer for one book in two ways: by scanning a barcode and by typing the
 * ISBN, starting from the home tab, the catalogue tab or the scanner host opened directly.
 * cameraSees writes a picture file and publishes its path in a system property, which the scanner
 * uses as its camera frame; it must run before scan runs the scanner. scan takes the scanner
 * request the screen recorded, runs the scanner, and hands its result back. showsTheBook then
 * takes the next started screen and checks the URL it loaded and the page that URL returns.
 */
package com.belvoro.xajd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.EditText;

import com.belvoro.capitallib.R;
import com.belvoro.capitallib.ui.BarcodeHostActivity;
import com.belvoro.capitallib.ui.BarcodeMenuPage;
import com.belvoro.capitallib.ui.CaptureISBNResult;
import com.belvoro.capitallib.ui.MainActivity;
import com.belvoro.capitallib.util.NetUtil;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.android.CaptureActivity2;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** The ISBN scan and the typed ISBN (J9) reach the book, from the signed-in main screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // as the start runs
public class IsbnScanTest {

	/** The ISBN of 中国历史概要 in the stand-in's books. */
	private static final String ISBN = "9787010000015";

	/**
	 * The signed-in main screen, set before each test; the tests use it to switch tabs and as the
	 * context for intents.
	 */
	private Activity main;

	@Before
	public void signIn() throws Exception {
		// Every test starts from a fresh sign-in, so none depends on what an earlier test opened.
		main = AppDriver.signIn("reader01", "pass01");
	}

	@After
	public void noImage() {
		// Clearing the property keeps a frame written by one test from being scanned in the next,
		// including tests that never call cameraSees.
		System.clearProperty(CaptureActivity2.IMAGE_SETTING);
	}

	/** The picture standing for the camera frame: an EAN-13 of isbn, or a blank one. */
	private static void cameraSees(String isbn) throws Exception {
		// Every pixel is written by the loop below, so the image's initial black does not matter.
		BufferedImage image = new BufferedImage(300, 120, BufferedImage.TYPE_INT_RGB);
		// For a null isbn, bars stays null and every pixel turns white, giving the scanner a frame
		// with no code in it; otherwise the bars are asked for at the image's own 300 by 120 size.
		BitMatrix bars = isbn == null ? null : new EAN13Writer().encode(isbn, BarcodeFormat.EAN_13, 300, 120);
		for (int x = 0; x < 300; x++)
			for (int y = 0; y < 120; y++)
				image.setRGB(x, y, bars != null && bars.get(x, y) ? 0 : 0xFFFFFF);
		// Written to a temporary file that is deleted when the JVM exits, so repeated runs leave
		// nothing behind.
		File png = File.createTempFile("frame", ".png");
		png.deleteOnExit();
		ImageIO.write(image, "png", png);
		System.setProperty(CaptureActivity2.IMAGE_SETTING, png.getPath());
	}

	/** Runs the scanner that from started for a result and hands its result back to from. */
	private static void scan(Activity from) {
		// Robolectric records startActivityForResult both here and in the plain started-activity
		// queue.
		IntentForResult request = shadowOf(from).getNextStartedActivityForResult();
		assertEquals(CaptureActivity2.class.getName(), request.intent.getComponent().getClassName());
		// Draining the copy from the plain queue lets showsTheBook take the next started screen
		// afterwards and get the result screen instead of the scanner.
		shadowOf(from).getNextStartedActivity();
		Activity scanner = AppDriver.open(request.intent);
		// The scanner must have finished by itself, having decoded a code or given up, before its
		// result code and intent are read.
		assertTrue(scanner.isFinishing());
		// Passing the request intent back lets the starting screen's onActivityResult match the
		// request it made.
		shadowOf(from).receiveResult(request.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
	}

	/** The ISBN result screen that from opened loads the catalogue's answer for the book. */
	private static void showsTheBook(Activity from) {
		// Consumes the next started screen, which must be the ISBN result screen.
		Intent started = shadowOf(from).getNextStartedActivity();
		assertEquals(CaptureISBNResult.class.getName(), started.getComponent().getClassName());
		Activity result = AppDriver.open(started);
		String url = shadowOf((WebView) result.findViewById(R.id.wvContent)).getLastLoadedUrl();
		// The loaded URL must carry the Field=4 parameter, the ISBN as sw and the catalogue's
		// domain; the URL itself is the failure message.
		assertTrue(url, url.contains("Field=4") && url.contains("sw=" + ISBN) && url.contains("gcdomain=203.0.113.31"));
		// Fetching that URL with NetUtil must return a page naming the book.
		assertTrue(NetUtil.getString(url).contains("中国历史概要"));
	}

	/**
	 * Walks two activity groups, the main screen's tab and then the home tab's host, to reach the
	 * screen showing the scan button.
	 */
	private Activity barcodeMenu() {
		Activity home = ((ActivityGroup) MainActivity.context).getLocalActivityManager().getCurrentActivity();
		home = ((ActivityGroup) home).getLocalActivityManager().getCurrentActivity();
		home.findViewById(R.id.scanne).performClick();
		// The barcode menu is started for a result; its copy in the plain queue is dropped as in
		// scan.
		IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(BarcodeMenuPage.class.getName(), request.intent.getComponent().getClassName());
		shadowOf(home).getNextStartedActivity();
		return AppDriver.open(request.intent);
	}

	@Test
	public void theHomeScanOfABarcodeReachesTheBookAndAPictureWithoutOneIsACancelledScan() throws Exception {
		Activity menu = barcodeMenu();
		cameraSees(null);
		menu.findViewById(R.id.btnBeginBarcodeScanner).performClick();
		scan(menu);
		// A scan that decodes nothing starts no result screen.
		assertNull(shadowOf(menu).getNextStartedActivity());

		cameraSees(ISBN);
		menu.findViewById(R.id.btnBeginBarcodeScanner).performClick();
		scan(menu);
		showsTheBook(menu);
	}

	@Test
	public void aTypedIsbnReachesTheBook() {
		Activity menu = barcodeMenu();
		menu.findViewById(R.id.btnManualInputISBN).performClick();
		// The ISBN input appears as an alert dialog, filled in and confirmed here.
		AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) input.findViewById(R.id.etISBN)).setText(ISBN);
		input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Peeking leaves the started result screen queued for showsTheBook to take.
		AppDriver.waitFor("the result screen", () -> shadowOf(menu).peekNextStartedActivity() != null);
		showsTheBook(menu);
	}

	@Test
	public void theCatalogueTabsScannerReachesTheBook() throws Exception {
		((MainActivity) main).setCurrentTabByTag(MainActivity.TAG_LIBRARY);
		Activity catalogue = ((ActivityGroup) main).getLocalActivityManager().getCurrentActivity();
		cameraSees(ISBN);
		catalogue.findViewById(R.id.ivScanner).performClick();
		scan(catalogue);
		showsTheBook(catalogue);
	}

	@Test
	public void theScannerHostStartedByItsIntentScansToo() throws Exception {
		cameraSees(ISBN);
		// Opened directly, the host starts the scanner by itself, so scan finds a request without
		// any click.
		Activity host = AppDriver.open(new Intent(main, BarcodeHostActivity.class));
		scan(host);
		showsTheBook(host);
	}

	@Test
	public void backInTheScannerHostAfterACancelledScanIsTaken() throws Exception {
		cameraSees(null);
		Activity host = AppDriver.open(new Intent(main, BarcodeHostActivity.class));
		scan(host);
		// A true return means the host handled Back after the cancelled scan.
		assertTrue(host.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
	}
}
