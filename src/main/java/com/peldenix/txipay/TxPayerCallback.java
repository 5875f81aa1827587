/*
 * Receives a payment result through intent extras, has the server confirm its signature, then
 * hands the result back to the calling app. onCreate forces the orientation from
 * TxPayerService.scrType and continues only once the current configuration matches it. It then
 * reads the extras into static fields, builds the string to sign and, if the context matches
 * TxPayerService.context, starts verifySign. verifySign calls the verify_ret API on a worker
 * thread and posts the outcome to dataHandler, which shows the install dialog for update codes or
 * sends orderNo and result to TxPayerService.callback.
 */
package com.peldenix.txipay;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.apache.http.conn.util.InetAddressUtils;
import org.json.JSONObject;

public class TxPayerCallback extends Activity {
	
	/**
	 * Codes that mean an update is needed; dataHandler routes them to the install dialog instead
	 * of the caller's callback.
	 */
	protected static final int TMP_UPDATE_FLAG = -999;
	protected static final int TMP_UPDATE_FORCE = -998;
	
	public static final int TMP_INSTALL_NEW = -1000;
	
	/**
	 * Shared by onCreate, the worker thread in verifySign and dataHandler; each onCreate that
	 * reaches the extras step overwrites them.
	 */
	protected static int code = 0;
	protected static String message = "";
	protected static String context = "";
	protected static String appID = "";
	protected static String sign = "";
	protected static String order = "";
	
	ProgressDialog progress = null;
	/**
	 * Must be set in onCreate before verifySign runs, since the worker signs it for the request.
	 */
	String forsign = "";

	Handler dataHandler = new Handler() {
		// Runs on the main thread; msg.what is the server's verify code, where 1 means verified
		// and any other value shows msg.obj as an error and closes.
		public void handleMessage(Message msg) {
			progress.dismiss();
			if (msg.what==1) {
				// recheck version
					if (code==TMP_UPDATE_FLAG || code==TMP_UPDATE_FORCE) {
						TxPayerService.mActivity = TxPayerCallback.this;
						TxPayerService.showInstallDialog(code);
					} else {
						// 1. UI orientation
						setRequestedOrientation(TxPayerService.scrType);
						
						// 2. Passto Main App
						LinkedHashMap<String,String> resultData = new LinkedHashMap<String,String>();
						resultData.put("orderNo", order);
						resultData.put("result", message);
						// The code from the original extras, not the server's code, becomes the
						// message's what for the caller.
						Message retMsg = TxPayerService.callback.obtainMessage(code, resultData);
						TxPayerService.callback.sendMessage(retMsg);
						finish();
					}
			} else {
				Toast.makeText(TxPayerCallback.this, "错误提示："+msg.obj.toString(),Toast.LENGTH_SHORT).show();
				finish();
			}
		}
	};
	
	
	/**
	 * Masks each byte to 0..255 and writes two lowercase hex digits, padding a leading zero under
	 * 0x10; {0x0A, 0xFF} gives "0aff". Null input returns null, empty returns "".
	 */
	protected static String bytesToHex(byte[] bytes){
		 String ret = null;
		 if (bytes!=null) {
			ret = "";
	        for (int i = 0, l = bytes.length; i < l; i++) {
	            if ((bytes[i] & 0xFF) < 0x10) {
	            	ret += "0";
	            }
	            ret += Integer.toHexString(bytes[i] & 0xFF);
	        }
		 }
        return ret;
	}
	
	/**
	 * Tries IMEI, SIM serial, subscriber ID, interface MAC, Wi-Fi MAC, then line number, stopping
	 * at the first non-empty one. Returns a source prefix plus the hex of its String.hashCode,
	 * e.g. "sn-" plus hash hex, or null if none is found.
	 */
	protected static String getDeviceId(Context context) {
		String devIDShort = "UnKnown";
		String devIDShortType = "un";
		
		//获取设备信息
		try {
			TelephonyManager telephonyManager = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE));
			devIDShort = telephonyManager.getDeviceId();
			devIDShortType = "im";
			if (devIDShort==null||devIDShort.length()==0) {
				devIDShort = telephonyManager.getSimSerialNumber();
				devIDShortType = "sn";
				if (devIDShort==null||devIDShort.length()==0) {
					devIDShort = telephonyManager.getSubscriberId();
					devIDShortType = "is";
					if (devIDShort==null||devIDShort.length()==0) {
						// Any exception here or later lands in the catch, which reports unknown
						// instead of trying the remaining sources.
						devIDShort = bytesToHex(NetworkInterface.getByInetAddress(InetAddress.getByName(getLocalIpAddress()))
				                 .getHardwareAddress());
						devIDShortType = "mc";
						if (devIDShort==null||devIDShort.length()==0) {
							WifiManager wiMan = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
							devIDShort = wiMan.getConnectionInfo().getMacAddress();
							devIDShortType = "wf";
							if (devIDShort==null||devIDShort.length()==0) {
								devIDShort = telephonyManager.getLine1Number();
								devIDShortType = "pn";
								if (devIDShort==null||devIDShort.length()==0) {
									devIDShort = "UnKnown";
									devIDShortType = "un";
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			devIDShort = "UnKnown";
			devIDShortType = "un";
		}
		
		return devIDShort.equals("UnKnown")?null : (devIDShortType+"-"+Integer.toHexString(devIDShort.hashCode()));
	}
	
	
	/**
	 * Returns the first non-loopback IPv4 address in enumeration order, or null if none exists or
	 * enumeration fails.
	 */
	protected static String getLocalIpAddress() {
		try {
		    for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
		        for (InetAddress inetAddress : Collections.list(intf.getInetAddresses())) {
		            if (!inetAddress.isLoopbackAddress()) {
		                String ip = inetAddress.getHostAddress();
		                if (InetAddressUtils.isIPv4Address(ip)) {
		                    return ip;
		                }	
		            }
		        }
		    }
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	

	/**
	 * Parses pairs of hex digits, ignoring an odd trailing character; "0aff" gives {10, -1}. Input
	 * shorter than 2 returns null, and non-hex digits throw NumberFormatException.
	 */
	protected static byte[] hexToBytes(String str) { 
		 byte[] bytes = null;
	     if (str != null && str.length() >= 2) { 
	         int len = str.length() / 2; 
	         bytes = new byte[len]; 
	         for (int i = 0; i < len; i++) { 
	              bytes[i] = (byte) Integer.parseInt(str.substring(i * 2, i * 2 + 2), 16); 
	         } 
	     }
	     return bytes; 
	}
	
	private void verifySign() {
		progress = ProgressDialog.show(this, "连接中", "正在处理, 请稍候...", true, true);
		// The dialog cannot be dismissed by the user; dataHandler dismisses it when the worker
		// posts its result.
		progress.setCancelable(false);
		new Thread(new Runnable() {
			public void run() {
				try {
					Thread.sleep(1000);
					LinkedHashMap<String,String> verifyData = new LinkedHashMap<String,String>();
					verifyData.put("code", code+"");
					verifyData.put("order", order);
					verifyData.put("app_id", appID);
					verifyData.put("context", context);
					verifyData.put("message", message);
					verifyData.put("retsign", sign);
					verifyData.put("sign", TxPayerService.sign( forsign ));
					String apiRet = TxPayerService.apiCall("verify_ret",verifyData);
   
					// An empty response is treated as a network failure and reported with code -1.
					if (apiRet.length() == 0 ) {						
						Message msg = dataHandler.obtainMessage(-1, "连接服务器失败， 请检查网络");
						dataHandler.sendMessage(msg); 
					} else {
						JSONObject apiJsonRet = new JSONObject(apiRet);
						Message msg = dataHandler.obtainMessage(Integer.parseInt(apiJsonRet.get("code").toString()), apiJsonRet.get("message").toString());
							dataHandler.sendMessage(msg); 
					}
				} catch (Exception e) {
					// Any failure, including JSON parsing, is reported as -1; String.valueOf turns
					// a null exception message into "null".
					Message msg = dataHandler.obtainMessage(-1, String.valueOf(e.getMessage()));
					dataHandler.sendMessage(msg);
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (getRequestedOrientation()!=TxPayerService.scrType) {
			setRequestedOrientation(TxPayerService.scrType);
		}
		// 屏幕已是所需方向时不会重建，直接处理；否则等转屏重建后再处理
		if (getResources().getConfiguration().orientation == (TxPayerService.scrType == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE)) {
		
			this.setContentView(newView.buildView(this));
			
			Bundle extras = this.getIntent().getExtras();
			
			code = extras.getInt("code");
			appID = extras.getString("app_id");
			context = extras.getString("context");
			message = extras.getString("message");
			order = extras.getString("order");
			sign = extras.getString("sign");
			    
		    // Indexed by TxPayerService.mode, so mode must be 0 or 1.
		    String keys[] = {"com.example.testsdk","com.peldenix.txipay"}; 
		    forsign = "app_id="+appID+"&context="+context+"&code="+code+"&message="+message+"&order="+order+"" +
						"&retsign="+sign+"||key="+TxPayerService.getKey(keys[TxPayerService.mode]);
	         
	        // A mismatched context only shows a toast; no verification runs and the activity stays
	        // open.
	        if (context.equals(TxPayerService.context)) {
	        	verifySign();
	        } else {
	        	Toast.makeText(this, "非法操作！",Toast.LENGTH_SHORT).show();
	        }
		}
	}
}
