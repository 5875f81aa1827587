package com.peldenix.txipay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TxPayerServiceTest {

	@Test
	public void initServiceIsReadyOnceThePaymentAppIsInstalled() {
		Activity merchant = Robolectric.setupActivity(Activity.class);
		TxPayerService service = new TxPayerService(merchant, new Handler(Looper.getMainLooper()), 7, false);
		assertEquals("com.example.merchant", TxPayerService.context);
		assertEquals(0, TxPayerService.mode);

		assertFalse(service.initService());
		assertEquals("安装提示", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

		PackageInfo payApp = new PackageInfo();
		payApp.packageName = TxPayerService.payApk;
		shadowOf(merchant.getPackageManager()).installPackage(payApp);
		assertTrue(service.initService());
	}
}
