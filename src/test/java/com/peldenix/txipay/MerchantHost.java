package com.peldenix.txipay;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import payserver.PayServerStub;

/** The host's part around the SDK: a merchant's activity and Handler, the payment app, the main looper. */
class MerchantHost {

	final Activity activity;
	/**
	 * Messages the SDK sent to this Handler, in arrival order. Each is a copy, because the looper
	 * recycles a Message once handleMessage returns and a kept original would lose its fields.
	 */
	final List<Message> received = new ArrayList<Message>();
	final Handler handler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			received.add(Message.obtain(msg));
		}
	};

	MerchantHost(Activity activity) {
		this.activity = activity;
		// A device's external storage stays put; Robolectric gives each test its own.
		File storage = new File(TxPayerService.apkPath).getParentFile().getParentFile();
		storage.mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
	}

	MerchantHost() {
		this(Robolectric.setupActivity(Activity.class));
	}

	/** Points the SDK's server setting at the stand-in. */
	static PayServerStub startServer() throws Exception {
		PayServerStub server = new PayServerStub();
		TxPayerService.domain[0] = server.url();
		return server;
	}

	void installPaymentApp() {
		PackageInfo payApp = new PackageInfo();
		payApp.packageName = TxPayerService.payApk;
		shadowOf(activity.getPackageManager()).installPackage(payApp);
	}

	/**
	 * A consistent order: totalPayFee 600 = payNum 1 × payPar 600. appID and orderID match the
	 * app_id and order that reply() sends back.
	 */
	static LinkedHashMap<String, String> order() {
		LinkedHashMap<String, String> order = new LinkedHashMap<String, String>();
		order.put("mchID", "10000001");
		order.put("mchName", "示例商户");
		order.put("appID", "20001");
		order.put("orderID", "ORDER-0001");
		order.put("subject", "会员月卡");
		order.put("payNum", "1");
		order.put("payPar", "600");
		order.put("payType", "1");
		order.put("totalPayFee", "600");
		order.put("remark", "示例");
		order.put("notify", "user=42");
		order.put("sign", "0123456789abcdef0123456789abcdef");
		return order;
	}

	/** The payment app's reply: starts TxPayerCallback, the screen already in the orientation the SDK asks for. */
	static ActivityController<TxPayerCallback> reply(int code, String context) {
		Intent intent = new Intent().putExtra("code", code).putExtra("app_id", "20001")
				.putExtra("context", context).putExtra("message", "支付成功")
				.putExtra("order", "ORDER-0001").putExtra("sign", "retsign0001");
		// Set before create(), so TxPayerCallback is built in this orientation and is not
		// recreated by a later change: scrType 1 gives portrait, anything else landscape.
		RuntimeEnvironment.setQualifiers(TxPayerService.scrType == 1 ? "+port" : "+land");
		return Robolectric.buildActivity(TxPayerCallback.class, intent).create();
	}

	/** MD5 in lower-case hex, computed apart from the SDK. */
	static String md5(String value) throws Exception {
		byte[] digest = MessageDigest.getInstance("MD5").digest(value.getBytes(StandardCharsets.UTF_8));
		// Signum 1 keeps the digest positive. %032x restores leading zeros that BigInteger drops,
		// so a digest starting 0x0f still gives 32 characters.
		return String.format("%032x", new BigInteger(1, digest));
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void click(int button) {
		dialog().getButton(button).performClick();
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until done, as the SDK's threads answer through it. */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int tries = 0; !done.getAsBoolean(); tries++) {
			if (tries == 500) {
				fail("timed out");
			}
			Thread.sleep(20);
			idle();
		}
	}
}
