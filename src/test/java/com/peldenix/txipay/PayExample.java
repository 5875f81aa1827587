/*
 * Walks one merchant through the SDK end to end, printing each step rather than asserting it. With
 * no payment app present, initService() shows its install dialog, whose negative button starts the
 * package installer, and download() then fetches the package from the local PayServerStub. Once
 * the package is registered, gotoPay() launches the payment app with the order, and a reply drives
 * TxPayerCallback until it finishes with a toast.
 */
package com.peldenix.txipay;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.util.LinkedHashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import payserver.PayServerStub;

/** The example: a merchant's app uses the SDK, then the payment app replies. Run: mvn -B -q test -Dtest=PayExample */
@RunWith(RobolectricTestRunner.class)
public class PayExample {

	@Test
	public void run() throws Exception {
		// Runs first so that every server call the SDK makes in this run goes to the local server.
		PayServerStub server = MerchantHost.startServer();
		System.out.println("payment server stand-in: " + server.url());
		MerchantHost merchant = new MerchantHost();
		Handler handler = new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				System.out.println("merchant's Handler got: what=" + msg.what + " obj=" + msg.obj);
			}
		};

		// The merchant's app
		TxPayerService service = new TxPayerService(merchant.activity, handler, 0, false);
		System.out.println("initService(): " + service.initService() + ", dialog: " + shadowOf(MerchantHost.dialog()).getTitle());
		// The negative button is the one that starts the installer, as the next started activity
		// shows.
		MerchantHost.click(DialogInterface.BUTTON_NEGATIVE);
		Intent installer = shadowOf(merchant.activity).getNextStartedActivity();
		System.out.println("确定安装 started: " + installer.getAction() + " " + installer.getData() + " " + installer.getType()
				+ " (" + new File(installer.getData().getPath()).length() + " bytes)");

		service.download();
		// download() finishes on another thread, and its progress dialog hiding marks completion,
		// so the looper is pumped until then.
		MerchantHost.waitFor(() -> !TxPayerService.mProgress.isShowing());
		File saved = new File(TxPayerService.apkPath, TxPayerService.apkSaveName);
		System.out.println("download() saved: " + saved + " (" + saved.length() + " bytes)");

		// Until the package is registered, initService() returns false; after that, the same
		// service reports ready.
		merchant.installPaymentApp();
		System.out.println("payment app installed, initService(): " + service.initService());

		LinkedHashMap<String, String> order = new LinkedHashMap<String, String>();
		order.put("mchID", "10000002");
		order.put("mchName", "示例书店");
		order.put("appID", "30002");
		order.put("orderID", "BOOK-2026-0001");
		order.put("subject", "小说一本");
		order.put("payNum", "2");
		order.put("payPar", "1500");
		order.put("payType", "3");
		order.put("totalPayFee", "3000");
		order.put("remark", "周末送达");
		order.put("notify", "reader=7");
		order.put("sign", "fedcba9876543210fedcba9876543210");
		service.gotoPay(order, 1);
		Intent pay = shadowOf(merchant.activity).getNextStartedActivity();
		System.out.println("gotoPay() started: " + pay.getComponent().flattenToShortString());
		for (String key : pay.getExtras().keySet()) {
			System.out.println("  " + key + " = " + pay.getExtras().get(key));
		}

		// The payment app's reply
		ActivityController<TxPayerCallback> callback = MerchantHost.reply(1, TxPayerService.context);
		// The callback checks the result with the server, which answers unpaid because
		// confirmPayments() is never called, so the toast carries that error.
		MerchantHost.waitFor(() -> callback.get().isFinishing());
		System.out.println("TxPayerCallback toast: " + ShadowToast.getTextOfLatestToast());
		server.stop();
	}
}
