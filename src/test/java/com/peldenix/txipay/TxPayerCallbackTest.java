/*
 * Checks how TxPayerCallback handles a reply from the payment app. setUp builds a TxPayerService
 * so that the SDK's static state, such as context, is set before each reply. Each outcome then
 * depends on the local server's answer: confirmed, unpaid or unreachable. A confirmed reply
 * becomes a message on the merchant's Handler; every other case ends in a toast or dialog and
 * leaves the Handler empty.
 */
package com.peldenix.txipay;

import static com.peldenix.txipay.MerchantHost.click;
import static com.peldenix.txipay.MerchantHost.dialog;
import static com.peldenix.txipay.MerchantHost.reply;
import static com.peldenix.txipay.MerchantHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.telephony.TelephonyManager;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

import payserver.PayServerStub;

@RunWith(RobolectricTestRunner.class)
public class TxPayerCallbackTest {

	PayServerStub server;
	MerchantHost merchant;

	@Before
	public void setUp() throws Exception {
		server = MerchantHost.startServer();
		merchant = new MerchantHost();
		// The instance is dropped; only what the constructor leaves in TxPayerService's static
		// fields is needed.
		new TxPayerService(merchant.activity, merchant.handler, 0, false);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void aConfirmedResultReachesTheMerchantsHandler() throws Exception {
		server.confirmPayments();
		ActivityController<TxPayerCallback> callback = reply(1, TxPayerService.context);
		// The server check answers through the main looper, so the looper is pumped until the
		// Handler receives something.
		waitFor(() -> !merchant.received.isEmpty());

		assertEquals(1, merchant.received.get(0).what);
		Map<String, String> result = new LinkedHashMap<String, String>();
		result.put("orderNo", "ORDER-0001");
		result.put("result", "支付成功");
		assertEquals(result, merchant.received.get(0).obj);
		assertTrue(callback.get().isFinishing());

		Map<String, String> request = server.requests.get(0);
		assertEquals("verify_ret", request.get("action"));
		// The signed string lists the reply's fields in a fixed order, then appends the key
		// derived from com.example.testsdk, not from the merchant's own package.
		String forsign = "app_id=20001&context=com.example.merchant&code=1&message=支付成功&order=ORDER-0001"
				+ "&retsign=retsign0001||key=" + TxPayerService.getKey("com.example.testsdk");
		assertEquals(MerchantHost.md5(forsign), request.get("sign"));
	}

	@Test
	public void anUnpaidResultIsShownAndNotHandedOn() throws Exception {
		ActivityController<TxPayerCallback> callback = reply(1, TxPayerService.context);
		waitFor(() -> callback.get().isFinishing());
		assertEquals("错误提示：订单未支付", ShadowToast.getTextOfLatestToast());
		// Pumps any message still queued, so that an unwanted one would land before the assertion.
		MerchantHost.idle();
		assertTrue(merchant.received.isEmpty());
	}

	@Test
	public void aForeignOrUnansweredResultIsRefused() throws Exception {
		// A reply whose context differs from the SDK's is refused at once, with no waiting and, as
		// the empty request list later shows, no server call.
		reply(1, "com.example.other");
		assertEquals("非法操作！", ShadowToast.getTextOfLatestToast());

		// With the server down, the check cannot connect and ends with a network error toast.
		server.stop();
		ActivityController<TxPayerCallback> callback = reply(1, TxPayerService.context);
		waitFor(() -> callback.get().isFinishing());
		assertEquals("错误提示：连接服务器失败， 请检查网络", ShadowToast.getTextOfLatestToast());
		assertTrue(server.requests.isEmpty());
	}

	@Test
	public void anUpgradeResultOffersTheOldVersionOrClosing() throws Exception {
		server.confirmPayments();
		merchant.installPaymentApp();
		new TxPayerService(merchant.activity, merchant.handler, 0, false).gotoPay(MerchantHost.order(), 1);
		// A fresh gotoPay sends oldVersion N; after the upgrade dialog's positive button, the
		// payment app is started again with Y.
		assertEquals("N", shadowOf(merchant.activity).getNextStartedActivity().getStringExtra("oldVersion"));

		ActivityController<TxPayerCallback> callback = reply(TxPayerCallback.TMP_UPDATE_FLAG, TxPayerService.context);
		// Waits on the title because, until the callback's own dialog appears, the latest dialog
		// could still be an earlier one.
		waitFor(() -> dialog() != null && "升级提示".equals(shadowOf(dialog()).getTitle()));
		click(DialogInterface.BUTTON_POSITIVE);
		Intent again = shadowOf(callback.get()).getNextStartedActivity();
		assertEquals("com.peldenix.txipay/.TxEntrance", again.getComponent().flattenToShortString());
		assertEquals("Y", again.getStringExtra("oldVersion"));

		ActivityController<TxPayerCallback> forced = reply(TxPayerCallback.TMP_UPDATE_FORCE, TxPayerService.context);
		// The forced case is ready once the SDK points mActivity at the new callback; that
		// dialog's positive button only closes it.
		waitFor(() -> TxPayerService.mActivity == forced.get());
		assertEquals("取消返回", dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText());
		click(DialogInterface.BUTTON_POSITIVE);
		assertTrue(forced.get().isFinishing());
		assertNull(shadowOf(forced.get()).getNextStartedActivity());
		assertTrue(merchant.received.isEmpty());
	}

	@Test
	public void getDeviceIdTakesTheTelephonyIdFirst() {
		ShadowTelephonyManager telephony = shadowOf(merchant.activity.getSystemService(TelephonyManager.class));
		telephony.setSimSerialNumber("89860000000000000001");
		// With only the SIM serial set, the id gets the sn- prefix; once a device id is also set,
		// it takes precedence with im-.
		assertEquals("sn-" + Integer.toHexString("89860000000000000001".hashCode()), TxPayerCallback.getDeviceId(merchant.activity));
		telephony.setDeviceId("860000000000001");
		assertEquals("im-" + Integer.toHexString("860000000000001".hashCode()), TxPayerCallback.getDeviceId(merchant.activity));
	}
}
