/*
 * Drives TxPayerService from the merchant's side against the local PayServerStub. The tests cover
 * the readiness check, installing or downloading the payment app, launching it with an order,
 * refusing bad orders and the demo package, and the helpers sign, getKey and buildQuery. Each test
 * gets a fresh server and activity from setUp, and tearDown stops the server.
 */
package com.peldenix.txipay;

import static com.peldenix.txipay.MerchantHost.click;
import static com.peldenix.txipay.MerchantHost.dialog;
import static com.peldenix.txipay.MerchantHost.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import payserver.PayServerStub;

@RunWith(RobolectricTestRunner.class)
public class TxPayerServiceTest {

	PayServerStub server;
	MerchantHost merchant;

	@Before
	public void setUp() throws Exception {
		server = MerchantHost.startServer();
		merchant = new MerchantHost();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void initServiceIsReadyOnceThePaymentAppIsInstalled() {
		// The constructor fills context in from the activity's package.
		TxPayerService service = new TxPayerService(merchant.activity, merchant.handler, 7, false);
		assertEquals("com.example.merchant", TxPayerService.context);
		assertEquals(0, TxPayerService.mode);

		assertFalse(service.initService());
		assertEquals("安装提示", shadowOf(dialog()).getTitle());

		merchant.installPaymentApp();
		assertTrue(service.initService());
	}

	@Test
	public void installCopiesTheBundledPackageOrDownloadsItThenStartsTheInstaller() throws Exception {
		// With the last constructor flag false, the negative button installs the copy bundled with
		// the app, so no server request is made.
		new TxPayerService(merchant.activity, merchant.handler, 0, false).initService();
		click(DialogInterface.BUTTON_NEGATIVE);
		assertInstallerStarted(shadowOf(merchant.activity).getNextStartedActivity());
		assertTrue(server.requests.isEmpty());

		// With the flag true, the package is first fetched from the server, off the main thread,
		// hence the wait for the installer intent.
		new TxPayerService(merchant.activity, merchant.handler, 0, true).initService();
		click(DialogInterface.BUTTON_NEGATIVE);
		waitFor(() -> shadowOf(merchant.activity).peekNextStartedActivity() != null);
		assertInstallerStarted(shadowOf(merchant.activity).getNextStartedActivity());
		assertEquals("/downloads/apk/txipay.apk", server.requests.get(0).get("action"));
	}

	@Test
	public void downloadSavesThePackageOnAFreshDevice() throws Exception {
		File saved = new File(TxPayerService.apkPath, TxPayerService.apkSaveName);
		// Removes the external storage root so that download() must create its folders, as on a
		// device that never had them.
		deleteTree(saved.getParentFile().getParentFile());

		new TxPayerService(merchant.activity, merchant.handler, 0, false).download();
		waitFor(() -> !TxPayerService.mProgress.isShowing());
		assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/txipay.apk")), Files.readAllBytes(saved.toPath()));
		// download() only saves the file; it starts no installer.
		assertNull(shadowOf(merchant.activity).getNextStartedActivity());

		saved.delete();
		// The second round sends the file without a Content-Length; the saved bytes must still
		// match in full.
		server.streamDownloads();
		new TxPayerService(merchant.activity, merchant.handler, 0, false).download();
		waitFor(() -> !TxPayerService.mProgress.isShowing());
		assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/txipay.apk")), Files.readAllBytes(saved.toPath()));
	}

	@Test
	public void backTwiceStopsADownloadAndTheNextOneStillCompletes() throws Exception {
		TxPayerService service = new TxPayerService(merchant.activity, merchant.handler, 0, false);
		service.download();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// The first back press only warns and keeps the dialog showing; the second cancels the
		// download.
		TxPayerService.mProgress.dispatchKeyEvent(back);
		assertEquals("再按一次退出加载", ShadowToast.getTextOfLatestToast());
		assertTrue(TxPayerService.mProgress.isShowing());
		TxPayerService.mProgress.dispatchKeyEvent(back);
		assertFalse(TxPayerService.mProgress.isShowing());

		service.download();
		waitFor(() -> !TxPayerService.mProgress.isShowing());
	}

	@Test
	public void payStartsThePaymentAppWithTheSignedOrder() throws Exception {
		merchant.installPaymentApp();
		new TxPayerService(merchant.activity, merchant.handler, 0, false).gotoPay(MerchantHost.order(), 1);

		Intent pay = shadowOf(merchant.activity).getNextStartedActivity();
		assertEquals("com.peldenix.txipay/.TxEntrance", pay.getComponent().flattenToShortString());
		Bundle extras = pay.getExtras();
		assertEquals("10000001", extras.getString("mchID"));
		assertEquals("ORDER-0001", extras.getString("orderID"));
		assertEquals("600", extras.getString("totalPayFee"));
		assertEquals("com.example.merchant", extras.getString("mchContext"));
		// tokenID is the MD5 of the order's appID and orderID, here
		// app_id=20001&order_id=ORDER-0001.
		assertEquals(MerchantHost.md5("app_id=20001&order_id=ORDER-0001"), extras.getString("tokenID"));
		// Only the sign's shape is checked, not its value.
		assertTrue(extras.getString("sign").matches("[0-9a-f]{32}"));
	}

	@Test
	public void payRefusesAnIncompleteOrMalformedOrderOrScreen() {
		merchant.installPaymentApp();
		TxPayerService service = new TxPayerService(merchant.activity, merchant.handler, 0, false);
		LinkedHashMap<String, String> order = MerchantHost.order();
		order.remove("sign");
		// A missing field is reported in a toast and nothing is started.
		service.gotoPay(order, 1);
		assertEquals("支付数据不完整12", ShadowToast.getTextOfLatestToast());

		order = MerchantHost.order();
		order.put("mchID", "abcdefgh");
		service.gotoPay(order, 1);
		assertEquals("abcdefgh格式有误8", ShadowToast.getTextOfLatestToast());
		order.remove("payNum");
		// With one field missing and another malformed, the toast gives a combined message.
		service.gotoPay(order, 1);
		assertEquals("支付数据不完整或格式有误", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(merchant.activity).getNextStartedActivity());

		// A screen value of 2 is refused with a dialog rather than a toast.
		service.gotoPay(MerchantHost.order(), 2);
		assertEquals("屏幕不能为：2", shadowOf(dialog()).getMessage());
		assertNull(shadowOf(merchant.activity).getNextStartedActivity());
	}

	/** The demo app, which needs the server's licence. */
	public static class DemoActivity extends Activity {
		/**
		 * Reporting this package name is what makes the SDK treat the host as the demo app.
		 */
		@Override
		public String getPackageName() {
			return "com.example.testsdk";
		}
	}

	@Test
	public void theDemoAppIsRefusedWithoutTheServersLicence() throws Exception {
		MerchantHost demo = new MerchantHost(Robolectric.setupActivity(DemoActivity.class));
		demo.installPaymentApp();
		// A set device id makes the serial predictable: im- followed by the hex hash code of this
		// id.
		shadowOf(demo.activity.getSystemService(TelephonyManager.class)).setDeviceId("860000000000001");
		String serial = "im-" + Integer.toHexString("860000000000001".hashCode());

		// The constructor itself asks the server for demo_authorization, which PayServerStub
		// refuses, so a dialog with the serial appears at once.
		TxPayerService service = new TxPayerService(demo.activity, demo.handler, 0, false);
		assertEquals("非法调用，授权码：" + serial, shadowOf(dialog()).getMessage());
		assertEquals("demo_authorization", server.requests.get(0).get("action"));
		assertEquals(serial, server.requests.get(0).get("serial"));
		// The negative button offers the serial through an ACTION_SEND chooser.
		click(DialogInterface.BUTTON_NEGATIVE);
		Intent chooser = shadowOf(demo.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(serial));

		// Once refused, the instance stays unusable: it is not ready and launches nothing.
		assertFalse(service.initService());
		service.gotoPay(MerchantHost.order(), 1);
		assertNull(shadowOf(demo.activity).getNextStartedActivity());

		server.stop();
		// With the server down, the constructor shows a connection failure instead.
		new TxPayerService(demo.activity, demo.handler, 0, false);
		assertEquals("连接天下支付服务失败", shadowOf(dialog()).getMessage());
	}

	@Test
	public void signIsLowerCaseMd5AndGetKeyItsReversedMiddle() {
		// The MD5 of abc, in lower-case hex.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", TxPayerService.sign("abc"));
		// The middle sixteen characters of that digest, 3cd24fb0d6963f7d, reversed.
		assertEquals("d7f3696d0bf42dc3", TxPayerService.getKey("abc"));
	}

	@Test
	public void buildQueryEncodesValuesInInsertionOrder() {
		LinkedHashMap<String, String> data = new LinkedHashMap<String, String>();
		data.put("order", "A 1&2");
		data.put("message", "成功");
		// Each pair is prefixed with &, spaces become + and an & inside a value becomes %26;
		// non-ASCII text is UTF-8 percent-encoded, and null gives an empty string.
		assertEquals("&order=A+1%262&message=%E6%88%90%E5%8A%9F", TxPayerService.buildQuery(data));
		assertEquals("", TxPayerService.buildQuery(null));
	}

	private static void assertInstallerStarted(Intent installer) throws Exception {
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		// The installer must open a file whose bytes equal the bundled package.
		assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/txipay.apk")),
				Files.readAllBytes(Paths.get(installer.getData().getPath())));
	}

	private static void deleteTree(File file) {
		File[] children = file.listFiles();
		// listFiles returns null for a plain file or a missing path, so the loop then does
		// nothing.
		for (int i = 0; children != null && i < children.length; i++) {
			deleteTree(children[i]);
		}
		// Children are deleted first because File.delete fails on a directory that is not empty.
		file.delete();
	}
}
