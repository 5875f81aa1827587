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

import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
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
		new TxPayerService(merchant.activity, merchant.handler, 0, false).initService();
		click(DialogInterface.BUTTON_NEGATIVE);
		assertInstallerStarted(shadowOf(merchant.activity).getNextStartedActivity());
		assertTrue(server.requests.isEmpty());

		new TxPayerService(merchant.activity, merchant.handler, 0, true).initService();
		click(DialogInterface.BUTTON_NEGATIVE);
		waitFor(() -> shadowOf(merchant.activity).peekNextStartedActivity() != null);
		assertInstallerStarted(shadowOf(merchant.activity).getNextStartedActivity());
		assertEquals("/downloads/apk/txipay.apk", server.requests.get(0).get("action"));
	}

	@Test
	public void downloadSavesThePackageOnAFreshDevice() throws Exception {
		File saved = new File(TxPayerService.apkPath, TxPayerService.apkSaveName);
		deleteTree(saved.getParentFile().getParentFile());

		new TxPayerService(merchant.activity, merchant.handler, 0, false).download();
		waitFor(() -> !TxPayerService.mProgress.isShowing());
		assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/txipay.apk")), Files.readAllBytes(saved.toPath()));
		assertNull(shadowOf(merchant.activity).getNextStartedActivity());
	}

	@Test
	public void backTwiceStopsADownloadAndTheNextOneStillCompletes() throws Exception {
		TxPayerService service = new TxPayerService(merchant.activity, merchant.handler, 0, false);
		service.download();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		TxPayerService.mProgress.dispatchKeyEvent(back);
		assertEquals("再按一次退出加载", ShadowToast.getTextOfLatestToast());
		assertTrue(TxPayerService.mProgress.isShowing());
		TxPayerService.mProgress.dispatchKeyEvent(back);
		assertFalse(TxPayerService.mProgress.isShowing());

		service.download();
		waitFor(() -> !TxPayerService.mProgress.isShowing());
	}

	private static void assertInstallerStarted(Intent installer) throws Exception {
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/txipay.apk")),
				Files.readAllBytes(Paths.get(installer.getData().getPath())));
	}

	private static void deleteTree(File file) {
		File[] children = file.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			deleteTree(children[i]);
		}
		file.delete();
	}
}
