/*
 * Connects a host app to a separate payment app: it checks that the app is installed, installs or
 * updates it, and starts its payment screen with a signed order. All state lives in static fields,
 * so the constructor must run first; it stores the activity, handler, caller package and mode, and
 * for the demo package asks the server for authorization. initService either reports readiness or
 * opens the install dialog. That dialog copies the bundled APK from assets (Install) or downloads
 * it (installOnline), and downloadHandler then opens the system installer. gotoPay copies the
 * order map and calls txipay, which parses and checks the fields, signs them with MD5 and launches
 * TxEntrance.
 */
package com.peldenix.txipay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @name TxPayerService 
 * @description:  天下微支付开放时实现服务类
 */

public class TxPayerService {

	/** @param domain 服务器地址，按mode选择 */
	protected final static String[] domain = {"https://api-a.payservice.example","https://api-b.payservice.example"};
	/** @param payApk 独立支付组件名称 */
	protected final static String payApk = "com.peldenix.txipay";
	/** @param demoApk 调用测试DEMO名称 */
	protected final static String demoApk = "com.example.testsdk";
	/** @param apkSaveName 安装文件名称 */
	protected static final String apkSaveName = "txipay.apk";
	/** @param apkPath 安装文件存放目录 */
	protected final static String apkPath = Environment.getExternalStorageDirectory() + "/txipay/apk/";
	/** @param apkUrl Apk升级下载地址 */
	protected static String apkUrl     = "";
	/** @param context 当前调用方的包名 */
	protected static String context    = "";	
	/** @param phoneSerial 手机的序列号作为DEMO授权使用 */
	protected static String phoneSerial = "";
	/** @param tokenID 令牌串 */
	protected static String tokenID    = "";	
	/** @param mode 支付模式环境选择 0：线上，1：测试 */
	protected static int mode = 0;
	/** @param callback 当前调用activity的句柄对象 */
	protected static Handler callback   = null;
	/** @param mActivity 当前DEMO主进程ACTIVITY */
	protected static Activity mActivity = null;
	/** @param scrType 支付屏幕横竖屏选择，0:横 1:竖 */
	protected static int scrType = 0;
	/** @param mchID 商户ID */
	private static String mchID = "";
	/** @param mchName 商户名称 */
	private static String mchName = "";
	/** @param orderID 商户订单编号 */	
    private static String orderID = "";
    /** @param appID 商户APP_ID */
    private static String appID = "";
    /** @param totalPayFee 支付总金额，单位分 */
    private static int totalPayFee = 0;
    /** @param payPar 商户支付费率，与总金额呼应，单位分 */
    private static int payPar = 0;
	/** @param payNum 商户输出支付的购物数量 */
	private static int payNum = 0;
    /** @param payType 支付渠道类型，根据商户开通的渠道代码传递 */
    private static int payType = 0;
	/** @param subject 购物描述,需要拼接UTF-8编码后的字符串 */
	private static String subject = "";
	/** @param remark 购物备注,需要拼接UTF-8编码后的字符串 */
	private static String remark = "";
	/** @param notify 商户内部匹配串,需要拼接UTF-8编码后的字符串 */
	private static String notify = "";
	/** @param sign 商户最终支付前的加密串  */
	private static String sign = "";
	/** @param oldVersion 是否强制旧版本支付：是=Y, 否=N(默认)  */
	private static String oldVersion = "N";
	/** @param mProgress 进度条对象  */
	static ProgressDialog mProgress = null;
	/** @param exitTime 记录系统时间，防止用户点两下返回键就退出支付界面 */
	static long exitTime = 0L;
	/** @param demoAuth DEMO授权检查 */
	static boolean demoAuth = false;
	/** @param orderInfo 支付数据集合 */
	static LinkedHashMap orderInfo = null;
	/** @param dlStop 强制停止下载 */
	protected static boolean dlStop = false;
	/** @param dlNew 是否在线下载安装包，默认用本地资源 */
	protected static boolean dlNew = false;
	/** @param autoInstall 调用自动安装 */
	static boolean autoInstall = true;
    /** @param debugUrl API接口调试使用 */	
	protected static String debugUrl = "";	
	
    /**
     * @name TxPayerService 
     * @description: 天下微支付对外接口类
     * @param activity: 被访问的主进程
     * @param handler: 所在的主进程匹配的handle类
     * @param gateway: 模式指向，0:生产，1:测试
     * @param newDownload：是否在线下载独立支付安装包，否则使用本地资源中的安装包
     */	
	public TxPayerService(Activity activity, Handler handler, int gateway, boolean newDownload) {
		
		// These are static fields, so building a new service replaces the activity and handler
		// that every static helper and later txipay call reads.
		TxPayerService.mActivity = activity;
		TxPayerService.callback  = handler;
	    // The caller's package name decides below whether server authorization is needed, and is
	    // later sent to the payment app as mchContext.
	    TxPayerService.context   = TxPayerService.mActivity.getPackageName(); // 测试DEMO
	    TxPayerService.mode      = gateway;
	    // Reset on each construction; gotoPay copies this value into the order map.
	    TxPayerService.oldVersion = "N";
	    TxPayerService.dlNew = newDownload;
	    
	    // Any gateway other than 1 becomes 0, so mode always indexes inside the two-entry domain
	    // and key-seed arrays.
	    if (TxPayerService.mode != 1) {
	    	TxPayerService.mode = 0;
	    }
	    // Fetched before authorization because demo_authorization signs this serial.
	    TxPayerService.phoneSerial = TxPayerCallback.getDeviceId(TxPayerService.mActivity); // 获得手机序列号
	    
		// Only the demo package must pass the server check; any other caller is authorized at
		// once. demoAuth gates both initService and txipay.
		if (TxPayerService.context.equals(demoApk)) {
			TxPayerService.demoAuth = demo_authorization(); //测试需要测试授权，依赖序列号
		} else {
			TxPayerService.demoAuth = true;
		}    
	}
	
	/** 
	 *  API调用函数
	 *  @debugUrl API接口请求调用URL，测试调试使用
	 */
	protected static String apiCall(String action, LinkedHashMap paramLhmData) {
		
		// 生成http参数
		String params = buildQuery(paramLhmData);
		// The action goes in the query string and the encoded parameters go in the POST body, sent
		// to the host that mode selects.
		String url = domain[TxPayerService.mode] + "/mch/api/index";
		// buildQuery output already starts with "&", so it can be appended straight after the
		// action for this debug copy.
		debugUrl = url + "?action=" + action + params;
		
		// Returns "" when the request fails, because httpRequest swallows its exceptions.
		return  httpRequest(url + "?action="+action, "POST", params);
	}	
	
	/**
	 * @name: buildQuery 
	 * @description: 根据字符串map拼接URL字符串
     * @param data：字符串数据map类
     */
	protected static String buildQuery(LinkedHashMap data) {
		
		// Stays "" for a null or empty map.
		String query = "";
		try {
			if (null != data) {
				Iterator iterator = data.keySet().iterator();
				// Every pair gets a leading "&"; for example {serial:"A1", sign:"x y"} gives
				// "&serial=A1&sign=x+y". Keys are appended as they are.
				for (StringBuilder params = new StringBuilder(); iterator.hasNext();) {
					
					/***需要转换成UTF8，再编码***/	
					Object paramKey  = iterator.next();
					// Values must be Strings; form encoding turns a space into "+" and non-ASCII
					// text into UTF-8 percent escapes.
					String paramValue = URLEncoder.encode((String) data.get(paramKey),"utf-8");
					params.append("&").append(paramKey).append("=").append(paramValue);
					// Refreshed on each pass, so an exception leaves the pairs built so far.
					query = params.toString();
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return query;
	}
	
	/** 
	 *  安装DEMO独立组件函数，本地assets文件夹中
	 *  @param context：使用调用这句话的上下文，一般是activity
	 *  @return 调取安装程序，无任何返回值
	 */
	static void Install(Context context) {
		
		// The copy goes under external storage at apkPath/apkSaveName, the same path the download
		// and installer intent use.
		File file = new File(apkPath + apkSaveName);		
		Intent localIntent = new Intent();
		FileOutputStream fos;
		
		try {
			// Deleting any old copy first means the installer never sees leftover bytes.
			if (file.exists()) {
				file.delete();
			}
			// The asset has the same name as the saved file. If the asset is missing or any copy
			// step throws, the outer catch falls back to downloading.
			InputStream inputStream = context.getAssets().open(apkSaveName);
			file.createNewFile();
			fos = new FileOutputStream(apkPath + apkSaveName);
	        byte[] buf = new byte[10240 * 1000];
	        int ch;

    		while ((ch = inputStream.read(buf)) > 0) {
	                fos.write(buf, 0, ch);
	        }
	        fos.close();
	        inputStream.close();
	        
	        try {
				// Mode 666 makes the copied file readable by other processes, such as the package
				// installer.
				String cmd = "chmod 666 " + apkPath + "/" + apkSaveName;
				Runtime runtime = Runtime.getRuntime();
				runtime.exec(cmd);
	
				localIntent.setAction(Intent.ACTION_VIEW);
				localIntent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
				// NEW_TASK is needed because the context given may not be an activity.
				localIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(localIntent);
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			
			// On any copy failure the APK is downloaded instead; the toast explains the
			// double-back-press exit that installOnline's key listener handles.
			installOnline();
			
			Toast.makeText(TxPayerService.mActivity, "双击返回键可退出加载!", Toast.LENGTH_SHORT).show();
		}
	}
	
	/** 
	 *  检测是否存在DEMO独立组件函数 
	 *  @param context：使用调用这句话的上下文，一般是activity
	 *  @param packageName：被调用的安装包名称，与系统注册服务匹配 
	 *  @return 返回是否存在DEMO独立组件
	 */
	private boolean checkApkExist(Context context, String packageName) { 
		// Empty or null names return false without asking the package manager.
		if (packageName == null || "".equals(packageName)) {
			return false;
		}
			
		try { 
			// An unknown package throws NameNotFoundException, which is reported as not installed.
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES); 
			if (!info.equals("")) { 
				return true; 
			} else { 
				return false; 
			} 
		}catch (PackageManager.NameNotFoundException e) { 
			return false; 
		} 
	}
	
	
	/** 
	 *  门店DEMO测试授权函数
	 *  基于手机序列号生成签名，向服务器请求DEMO授权
	 *   @return 返回是否已授权
	 */
	private boolean demo_authorization() {
		
		// Stays false unless the server answers with code 1.
		boolean isDemoAuth = false;
		
		LinkedHashMap mchLhmData = new LinkedHashMap();
		// The seed for the current mode is turned into the key by getKey.
		String[] apiFileNames = {"YOUR_TX_KEY_SEED_0","YOUR_TX_KEY_SEED_1"};
		String txKey = getKey(apiFileNames[TxPayerService.mode]);
		
	    // The signed text is "serial=<serial>||tx_key=<key>"; only its MD5 is sent, next to the
	    // plain serial.
	    String mchMapKey = "serial" + "=" + phoneSerial + "||" + "tx_key" + "=" + txKey;
	    mchLhmData.put("serial", phoneSerial);
	    mchLhmData.put("sign", sign(mchMapKey));
		
		// Runs synchronously, so the constructor waits for this reply.
		String returnData = apiCall("demo_authorization", mchLhmData);
		
		// An empty reply means the request failed; the plain-text reply is also treated as a
		// connection failure.
		if (returnData.length() == 0 || returnData.equals("非法用户")) {
			showAlertDialog("fail", "连接天下支付服务失败");
		} else {
			try {
				JSONObject dataRet = new JSONObject(returnData);
				// code is compared through toString, so a numeric 1 and the string "1" both pass.
				// A missing code throws JSONException and shows the fail dialog.
				if (dataRet.get("code").toString().equals("1")) {
					isDemoAuth = true;
				} else {
					// noAuth adds a button that lets the user send the serial to request access.
					showAlertDialog("noAuth", "非法调用，授权码："+ phoneSerial);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				showAlertDialog("fail", "连接天下支付服务失败，原因：" + returnData);
			}
		}
		
		return isDemoAuth;
	}
	
	/** 
	 *  TX加密算法
	 *  @param str：需要加密的原生串
	 *  @return 最终加密后的结果字符串
	 */
	protected static String getKey(String str) {
	    // sign gives 32 hex characters; characters 8 to 23 are taken and reversed. For example,
	    // "0123456789abcdef0123456789abcdef" gives "89abcdef01234567", which becomes
	    // "76543210fedcba98". An empty sign result would make substring throw.
	    str = sign(str);
	    return new StringBuilder(str.substring(8, 24)).reverse().toString();
	}	
	
	/** 
	 *  TX网络请求函数
	 *  @param requestUrl：请求URL
     *  @param requestMethod：请求方式
     *  @param outputStr：请求参数与传递值"key=value&key2=value2"
	 *  @return 最终请求返回的结果字符串
	 */
	protected static String httpRequest(String requestUrl, String requestMethod, String outputStr) {
		StringBuffer buffer = new StringBuffer();
		HttpURLConnection httpUrlConn = null;
		
		try {
			URL url = new URL(requestUrl);
			httpUrlConn = (HttpURLConnection) url.openConnection();
			httpUrlConn.setRequestMethod(requestMethod.toUpperCase());
			// Only the connect phase has a 5-second limit; reading uses the default timeout.
			httpUrlConn.setConnectTimeout(5000);
			httpUrlConn.setUseCaches(false);
			httpUrlConn.setDoInput(true);
			// DoOutput must be set before connect for the body to be written.
			httpUrlConn.setDoOutput(true);
			
			httpUrlConn.connect();
			
			// An empty parameter string sends no body.
			if (!outputStr.equals("")) {
				DataOutputStream out = new DataOutputStream(httpUrlConn.getOutputStream());
				out.writeBytes(outputStr);
				out.flush();
				out.close();
			}
	
			// 将返回的输入流转换成字符串
			DataInputStream inputStream = new DataInputStream(httpUrlConn.getInputStream());
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
	
			String str = null;
			// readLine drops line breaks, so a multi-line reply is joined into one string.
			while ((str = bufferedReader.readLine()) != null) {
				buffer.append(str);
			}
		} catch (Exception e) {
			// Any failure is logged and the caller gets the text read so far, usually "".
			e.printStackTrace();
		} finally {

			// Disconnect runs on both success and failure.
			if (httpUrlConn != null)
			httpUrlConn.disconnect();
		}
		return buffer.toString();
	}	
		
	/** 
	 *  链接安装TX在线APK服务
	 *  如果DEMO没有捆绑下载，强制客户下载
	 */	
	protected static void installOnline() {
		
		try {
			// Cleared so that a cancel from an earlier download does not end this one.
			dlStop = false;
			// The dialog cannot be cancelled, so the back-key listener below is the only way for
			// the user to close it.
			mProgress = new ProgressDialog(TxPayerService.mActivity);
			mProgress.setIcon(android.R.drawable.stat_sys_download);
			mProgress.setTitle("正在加载, 请稍候……");
			mProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgress.setCancelable(false);
			mProgress.show();
			
			// The download URL is the mode's host plus "/downloads/apk/" and the APK file name.
			TxPayerService.apkUrl = TxPayerService.domain[TxPayerService.mode] + "/downloads/apk/" + TxPayerService.apkSaveName;
			
			// The download runs on a background thread and reports completion or failure through
			// downloadHandler messages.
			final Thread  mThread = new Thread(new Runnable() {
				public void run() {
					try {
						HttpURLConnection conn = (HttpURLConnection) (new URL(TxPayerService.apkUrl)).openConnection();
						if (conn == null) {
							Toast.makeText(TxPayerService.mActivity, "下载出现问题，请检查您的存储卡是否可用！", Toast.LENGTH_SHORT).show();
						}
						
						conn.setRequestMethod("GET");
						conn.setDoInput(true);
						conn.connect();
						int code = conn.getResponseCode();
						
						if (code == HttpURLConnection.HTTP_OK) {
							// getContentLength returns -1 when the server sends no length; that
							// case is handled after the loop.
							int nFileSize = conn.getContentLength();
							InputStream mInputStream = conn.getInputStream();
							// The progress bar counts kilobytes; for example, 2,048,000 bytes
							// gives a maximum of 2000.
							mProgress.setMax(nFileSize / 1024);
							
							File apkSave = new File(TxPayerService.apkPath, TxPayerService.apkSaveName);
							// mkdirs creates every missing parent folder of the target file.
							apkSave.getParentFile().mkdirs();
							FileOutputStream mFileOutputStream = new FileOutputStream(apkSave);
							byte[] buf = new byte[1024];
							int len = -1;
							int nCurSize = 0;
							// dlStop is checked before each read, so a back-key cancel ends the
							// loop after the current chunk.
							while (!dlStop && (len = mInputStream.read(buf)) != -1) {
								nCurSize = nCurSize + len;
								// The bar only moves when the whole-number percent is a multiple
								// of 3; for example, 30,720 of 1,024,000 bytes is 3.0%, so it
								// updates.
								double percent = nCurSize * 100.00 / nFileSize;
								if ((int)percent % 3 == 0) {
									mProgress.setProgress(nCurSize / 1024);
								}
								
								mFileOutputStream.write(buf, 0, len);
								synchronized (this) {
									// Completion is signalled inside the loop as soon as the byte
									// count reaches the declared length.
									if (nCurSize == nFileSize) {
										Message msg = new Message();
										msg.what = 1;
										msg.obj = "已下载完成";
										downloadHandler.sendMessage(msg);
									}
								}
							}
							
							mFileOutputStream.flush();
							mFileOutputStream.close();
							mInputStream.close();
							// With an unknown length, completion is signalled only after the
							// streams are closed.
							if (nFileSize < 0) { // 服务器未给出长度时，读完即完成
								downloadHandler.sendMessage(downloadHandler.obtainMessage(1, "已下载完成"));
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						// what = -1 makes the handler close the dialog and show the storage
						// warning.
						Message msg = downloadHandler.obtainMessage(-1, e.getMessage());
						downloadHandler.sendMessage(msg);
					}
				}
			});
			mThread.start();
			
			// 监听键盘
			mProgress.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
					// The first back press shows a toast and records the time; a second press
					// within 2000 ms cancels. For example, presses at 10,000 and 11,500 ms are
					// 1500 apart, so the download stops.
					if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
						if ((System.currentTimeMillis() - exitTime) > 2000) {
							Toast.makeText(mActivity.getApplicationContext(), "再按一次退出加载", Toast.LENGTH_SHORT).show();
							exitTime = System.currentTimeMillis();
				        } else {
				        	// Both the interrupt and dlStop are set; the read loop checks dlStop.
				        	mThread.interrupt();
				        	dlStop = true;
				        	mProgress.dismiss();
				        	// During an optional update, cancelling also closes the calling
				        	// activity.
				        	if (TxPayerCallback.TMP_UPDATE_FLAG == TxPayerCallback.code) {
	                    		TxPayerService.mActivity.finish();
							}
				        }
						// Back-key presses are not consumed, while every other key event returns
						// true and is consumed.
						return false;
					} else {
						return true;
					}
				}
			});

		} catch (Exception e) {
		}
	}
	
	/** 
	 *  下载完成后调起安装
	 */
	static Handler downloadHandler = new Handler() {
		
		public void handleMessage(Message msg) {
			
			// Messages are ignored if the thread handling them has been interrupted.
			if (!Thread.currentThread().isInterrupted()) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 1:
					// After a user cancel, a late completion message is ignored.
					if (!dlStop) {
						mProgress.dismiss();
						// download() clears autoInstall, so the APK is only saved and the
						// installer is not opened.
						if (autoInstall) {
							
							/**@param install 本地组件安装函数*/
							Intent install = new Intent(Intent.ACTION_VIEW);
							install.setDataAndType(Uri.fromFile(new File(apkPath, apkSaveName)), "application/vnd.android.package-archive");
							mActivity.startActivity(install);
							// The activity is closed when running inside the payment package
							// itself or when the update flag is set.
							if (mActivity.getPackageName().equals(payApk) || TxPayerCallback.TMP_UPDATE_FLAG == TxPayerCallback.code){
								TxPayerService.mActivity.finish();
							}
						}
					}
					break;
				// Download failure: close the progress dialog and warn about storage.
				case -1:
					mProgress.dismiss();
					Toast.makeText(mActivity, "下载出现问题，请检查您的存储卡是否可用！", Toast.LENGTH_SHORT).show();
					break;
				}
			}
	    }
	};		
	
	/** 
	 *  验证参数是否符合双方传递的格式
	 *  @return 参数是否全部有效
	 */
	private static boolean isValid() {
		
		boolean valid = false;
		
		// The map must hold exactly 13 entries: the 12 order keys txipay reads plus oldVersion,
		// which gotoPay adds. A wrong count only shows a toast and returns false.
		if (orderInfo.size() != 13) {
			Toast.makeText(mActivity, "支付数据不完整" + orderInfo.size(), Toast.LENGTH_SHORT).show();
		} else if (preg(mchID, "[1-9]{1}[0-9]{7,8}")) {
			valid = false;
		} else if (preg(mchName, "[\\w\\W]*")) {
			valid = false;
		} else if (preg(appID, "[1-9]{1}[0-9]{4,10}")) {
			valid = false;
		} else if (preg(orderID, "[a-zA-Z0-9_-]+")) {
			valid = false;
		} else if (preg(subject, "[\\w\\W]*")) {
			valid = false;
		} else if (preg(payNum+"", "[1-9]{1}[0-9]*")) {
			valid = false;
		} else if (preg(payPar+"", "[1-9]{1}[0-9]*")) {
			valid = false;
		} else if (preg(totalPayFee+"", "[1-9]{1}[0-9]*")) {
			valid = false;
		} else if (preg(payType+"", "[0-9]{1,4}")) {
			valid = false;
		} else if (preg(remark, "[\\w\\W]*")) {
			valid = false;
		} else if (preg(sign, "[a-zA-Z0-9]{32}")) {
			valid = false;
		} else if (preg(oldVersion, "[YN]{1}")) {
			valid = false;
		} else if (preg(tokenID, "[a-zA-Z0-9]{32}")) {
			valid = false;
		} else {
			valid = true;
		}		
		
		return valid;
	
	}
	
	/** 
	 *  验证参数是否符合双方传递的格式
	 *  @param regString: 传递的参数值
	 *  @param format: 参数值匹配的正则串
	 *  @return 格式有误时返回true
	 */
	private static boolean preg(String regString, String format) {
		
		// Every match of the pattern is removed and the remaining characters are counted. The
		// value passes only if nothing remains; for example, orderID "A-1 B" leaves " ", length 1,
		// and fails. A null value throws.
		int errorValue = regString.replaceAll(format, "").length();
		if (errorValue != 0) {
			// The toast shows the rejected value and how many characters did not match.
			Toast.makeText(mActivity, regString + "格式有误" + errorValue, Toast.LENGTH_SHORT).show();
			return true;
		} else {
			return false;
		}
	}
		
	/** 
	 *  系统提示窗口显示
	 *  @param type: 提示类型
	 *  @param messageContent: 提示内容
	 *  @return void
	 */
	private static void showAlertDialog(final String type, String messageContent) {
		
		AlertDialog alert = new AlertDialog.Builder(mActivity)
		.setTitle("提示").setMessage(messageContent).setCancelable(false)// 不能取消
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setPositiveButton("取消返回", new DialogInterface.OnClickListener() {// 设置返回按钮
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).create();
		// 未授权时增加请求授权按钮
		if (type.equals("noAuth")) {
			alert.setButton(DialogInterface.BUTTON_NEGATIVE, "请求授权", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The request is sent only when a serial is known, using a plain-text share
					// intent with recipients, subject and body, and a chooser to pick the app.
					if (type.equals("noAuth") && !phoneSerial.equals("")) {
						Intent intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");  // 分享发送的数据类型
						String emailAddress[] = {"support1@mail.example","support2@mail.example","support3@mail.example"};
						String emailTxt="天下支付DEMO请求授权" + "，授权码：" + phoneSerial + "，联系人及联系方式：" + "王先生(QQ:10000001/电话：020-00000000/邮箱：support2@mail.example)" + "，申请人的详细资料：（请在这里填写您的详情资料）" +"@客服小王";
						intent.putExtra(android.content.Intent.EXTRA_EMAIL, emailAddress);
						intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "天下支付DEMO请求授权"); // 主题
						intent.putExtra(android.content.Intent.EXTRA_TEXT, emailTxt); // 正文
						
						// 调用系统的接口，完成分享功能
						mActivity.startActivity(Intent.createChooser(intent, "将授权码通过以下方式发送给我为您开放授权！请先选择发送方式！"));
					}
				}
			});
		}
		alert.show();
	}	
	
	/** 
	 *  独立支付服务检查安装接口显示主提示窗口函数
	 *  @param errorCode: 错误代码
	 *  @return void
	 */
	protected static void showInstallDialog(final int errorCode) {
		
		String title = "";
		String message = "";
		String buttonOption = "取消返回";
		
		// The title and text depend on whether this is a new install or an update.
		if (errorCode == TxPayerCallback.TMP_INSTALL_NEW) {
			title = "安装提示";
			message = "为保证您的交易安全，需要您安装天下微支付服务，才能进行付款。"
					+ "\n\n" + "点击确定，立即安装！";
		} else if (errorCode == TxPayerCallback.TMP_UPDATE_FLAG||errorCode == TxPayerCallback.TMP_UPDATE_FORCE) {
			title = "升级提示";
			message = "天下微支付组件升级了，为保证您的交易安全，需要您同步升级天下微支付服务，才能进行付款。"
					+ "\n\n" + "点击确定，立即升级！";
			// A forced update keeps "cancel" as the label; an optional update offers the old
			// version instead.
			if (errorCode == TxPayerCallback.TMP_UPDATE_FORCE) {
				buttonOption = "取消返回";
			} else if (errorCode == TxPayerCallback.TMP_UPDATE_FLAG) {
				buttonOption = "使用旧版本";
			}
		}
		
		new AlertDialog.Builder(mActivity).setTitle(title)
		.setMessage(message).setIcon(android.R.drawable.ic_dialog_alert) // 设置图标
		.setCancelable(false)// 不能取消
		.setPositiveButton(buttonOption,
		new DialogInterface.OnClickListener() {// 设置返回按钮
			@Override
			public void onClick(DialogInterface dialog,
				int which) {
				dialog.dismiss();
				
				// This branches on TxPayerCallback.code, not on errorCode. With the update flag it
				// marks the order as old version, pays again, then closes the activity.
				if (TxPayerCallback.code == TxPayerCallback.TMP_UPDATE_FLAG) {
					// Removing before putting moves the key to the end of the LinkedHashMap; the
					// size stays 13.
					orderInfo.remove("oldVersion");
					orderInfo.put("oldVersion", "Y");
					txipay();
					TxPayerService.mActivity.finish();
				} else if (TxPayerCallback.code == TxPayerCallback.TMP_UPDATE_FORCE) {
					TxPayerService.mActivity.finish();
				}
			}
		})
		.setNegativeButton("确定安装",
		new DialogInterface.OnClickListener() {// 设置安装按钮
			@Override
			public void onClick(DialogInterface dialog,
				int which) {
				dialog.dismiss();
				// Turned back on because download() may have switched it off.
				TxPayerService.autoInstall = true;
				
				// mkdir creates only one level, so the parent folder is made before apkPath.
				File directory = new File(Environment.getExternalStorageDirectory() + "/txipay/");
				if (!directory.exists()) {
					directory.mkdir();
				}
				
				File apkDirectory = new File(apkPath);
				if (!apkDirectory.exists()) {
					apkDirectory.mkdir();
				}
				
				// Updates always download; a new install downloads only when dlNew is set,
				// otherwise it uses the bundled asset.
				if (errorCode == TxPayerCallback.TMP_UPDATE_FLAG||errorCode == TxPayerCallback.TMP_UPDATE_FORCE||dlNew) {
					installOnline();
				} else {
					/***** 如果安装程序捆绑在APP资源中******/
					Install(TxPayerService.mActivity);
				}
			}
		})
		.create().show();
	}
	
	/** 
	 *  MD5加密函数
	 *  @param value: 加密原串
	 *  @return 32位小写十六进制串，失败时为空串
	 */
	protected static String sign(String value) {
		MessageDigest md5;
		String backstr = "";

		try {
			md5 = MessageDigest.getInstance("MD5");
			// getBytes uses the platform's default charset, so the digest of non-ASCII text
			// depends on that charset.
			md5.update(value.getBytes());
			StringBuffer buf = new StringBuffer();
			for (byte b : md5.digest()) {
				// Each byte from -128 to 127 is shifted into 0 to 255 and padded to two hex
				// digits; for example, -6 becomes 250, giving "fa", and 10 gives "0a".
				int i = b;
				if (i < 0)
					i += 256;
				if (i < 16)
					buf.append("0");
				buf.append(Integer.toHexString(i));
			}
			backstr = buf.toString();
		} catch (NoSuchAlgorithmException e) {
			// Without MD5 the result is "".
			e.printStackTrace();
		}

		return backstr;
	}
	
	/** 
	 *  DEMO终端支付调用类
	 *  @return void
	 */
	static void txipay() {
		
		// Landscape (0) and portrait (1) are the accepted values; the orientation is applied even
		// before the authorization check.
		TxPayerService.mActivity.setRequestedOrientation(TxPayerService.scrType);
		if (!demoAuth) {
			return;
		} else if (scrType != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT && scrType != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
			showAlertDialog("screen", "屏幕不能为：" + scrType);
			return;
		}
		
		try {
			// Missing keys give null, which makes encode or parseInt throw; the catch below stops
			// the payment. The one-argument encode uses the platform's default charset.
			TxPayerService.mchID = (String)orderInfo.get("mchID");
			TxPayerService.mchName  = URLEncoder.encode((String)orderInfo.get("mchName"));
			TxPayerService.appID    = (String)orderInfo.get("appID");
			TxPayerService.orderID  = (String)orderInfo.get("orderID");
			TxPayerService.subject  = URLEncoder.encode((String)orderInfo.get("subject")); 
			TxPayerService.payNum   = Integer.parseInt((String)orderInfo.get("payNum"));
		
			TxPayerService.payPar  = Integer.parseInt((String)orderInfo.get("payPar"));

			// 选择支付类型
	        TxPayerService.payType  = Integer.parseInt((String)orderInfo.get("payType"));
		
			TxPayerService.totalPayFee   = Integer.parseInt((String)orderInfo.get("totalPayFee"));
			TxPayerService.remark   = URLEncoder.encode((String)orderInfo.get("remark"));
			TxPayerService.notify   = URLEncoder.encode((String)orderInfo.get("notify"));
			TxPayerService.sign     = (String)orderInfo.get("sign");
			TxPayerService.oldVersion = (String)orderInfo.get("oldVersion");
		} catch (Exception e) { // 缺少字段或数值字段非数字时，不能继续
			Toast.makeText(mActivity, "支付数据不完整或格式有误", Toast.LENGTH_SHORT).show();
			return;
		}
		
		// For example, appID "10001" and orderID "A1" give "app_id=10001&order_id=A1", and its MD5
		// becomes the 32-character tokenID.
		String tokenPlainText = "";
		tokenPlainText += "app_id" + "=" + appID + "&";
		tokenPlainText += "order_id" + "=" + orderID;
		TxPayerService.tokenID = sign(tokenPlainText);
		
		if (isValid()) {
			// The string chosen by mode is turned into a key by getKey, the same way as in demo
			// authorization.
			String[] apiFileNames = {"TxPayerService.class","TxPayerCallback.class"};
			
	    	// The check string is the MD5 of "<merchant sign>&token_id=<tokenID>||<key>"; the
	    	// bundle carries both the merchant sign (mchSign) and this value (sign).
	    	String mchMapKey = TxPayerService.sign + "&token_id=" + TxPayerService.tokenID + "||" + getKey(apiFileNames[TxPayerService.mode]);
	    	String mchSign   = sign(mchMapKey);

			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			// screen goes in as an int, and every other value as a String.
			bundle.putInt("screen", TxPayerService.scrType);
			bundle.putString("mode", TxPayerService.mode + "");								// 模式：0：线上，1：测试
			bundle.putString("mchID", TxPayerService.mchID);								// 商户ID
			bundle.putString("mchName", TxPayerService.mchName);							// 商户名称：url格式
			bundle.putString("appID", TxPayerService.appID);								// APP ID
			bundle.putString("orderID", TxPayerService.orderID);							// 客户订单编号
			bundle.putString("subject", TxPayerService.subject);							// 交易标题：url格式
			bundle.putString("payPar", TxPayerService.payPar + "");							// 单件费率,请以分为单位
			bundle.putString("payNum", TxPayerService.payNum + "");							// 支付数量
			bundle.putString("payType", TxPayerService.payType + "");						// 支付渠道
			bundle.putString("totalPayFee", TxPayerService.totalPayFee + "");				// 交易总金额，请以分为单位
			bundle.putString("remark", TxPayerService.remark);								// 交易备注：url格式
			bundle.putString("notify", TxPayerService.notify);								// 交易内部备注：url格式
			bundle.putString("mchSign", TxPayerService.sign);								// 商家签核串
			bundle.putString("oldVersion", TxPayerService.oldVersion);						// 是否使用支付旧版本  Y/N, Y是旧版本, N是新版本
			
			bundle.putString("mchContext", TxPayerService.context);							// 调用方包名
			bundle.putString("tokenID", TxPayerService.tokenID);							// 令牌字符串
			bundle.putString("sign", mchSign);												// 校验检测串
			
			// This targets an exact activity in the payment package; initService is where the
			// caller checks that this package is installed.
			ComponentName componentName = new ComponentName("com.peldenix.txipay", "com.peldenix.txipay.TxEntrance"); 
			intent.setComponent(componentName); 
			
			intent.putExtras(bundle);
			
			// The orientation is set again just before the payment screen opens.
			TxPayerService.mActivity.setRequestedOrientation(TxPayerService.scrType);
			TxPayerService.mActivity.startActivity(intent);
		}
	}
	
	/** 
	 *  仅下载独立支付安装包，不自动安装
	 *  @return void
	 */	
	public void download() {
		// Saves the APK without opening the installer; the install dialog turns autoInstall back
		// on.
		autoInstall = false;
		TxPayerService.installOnline();	
	}
	
	/** 
	 *  Demo使用天下微支付总接口
	 *  @screen 支付接入屏幕控制，0：横屏，1：竖屏
	 *  @data 支付LinkedHashMap数据表
	 *  @return void
	 */	
	public void gotoPay(LinkedHashMap data, int screen) {
		// A new map is filled from the caller's data, so the caller's later changes do not reach
		// this order; oldVersion replaces any value the caller gave.
		TxPayerService.orderInfo = new LinkedHashMap();
		TxPayerService.orderInfo.putAll(data);
		TxPayerService.orderInfo.put("oldVersion", TxPayerService.oldVersion);
		// Must be set before txipay, which reads it first.
		TxPayerService.scrType = screen;
		
		TxPayerService.txipay();
		
	}
	
	/** 
	 *  Demo使用天下微支付接口初始化
	 */	
	public boolean initService() {
		
		boolean isReadPerform = false;
		
		// Without authorization it returns false and shows no dialog.
		if (demoAuth) {
			// A missing payment app opens the install dialog and returns false; the caller has to
			// call again after installation.
			if (!checkApkExist(TxPayerService.mActivity, payApk)) {
				showInstallDialog(TxPayerCallback.TMP_INSTALL_NEW);
			} else {
				isReadPerform = true;
			}
		}		
		return isReadPerform;
	}	
}
