/*
 * Bridges a Unity game and a channel SDK. Calls from the game, such as SdkLogin, PayWithAmount or
 * SdkMsgHandle, are packed into Messages for mHandler, which runs them on the main thread by
 * calling the abstract onSdk* hooks a subclass implements. Results go back to the Unity object
 * "Game" through UnitySendMessage. onCreate also starts a background version check that parses a
 * server XML into mCurUpdateInfo. A non-forced update dialog appears once both that check and a
 * login have completed, while a forced one replaces the login UI. A separate splash sequence fades
 * three tagged images in turn and closes once the game reports that loading has finished.
 */
package com.xd.sg;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.lorderio.sg.UnityPlayerNativeActivity;
import com.lorderio.xd.R;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Subclasses supply the abstract hooks, and the base class invokes them only from mHandler's
 * handleMessage, so they run on the thread whose looper mHandler was bound to when the activity
 * was constructed.
 */
public abstract class SGSdkBaseActivity extends UnityPlayerNativeActivity {

	// ***********************Channel的抽象接口(必现）************

	protected abstract SdkConfig CreateSdkConfig();

	/**
	 * Called for each INIT_SDK message. mSdkInited is set only by the timer that NotifyInitSuccess
	 * schedules, so login, logout and payment stay blocked until the implementation calls
	 * NotifyInitSuccess.
	 */
	protected abstract void onSdkInit();

	/**
	 * Called for LOGIN messages unless a forced update dialog is shown instead; outcomes are
	 * reported back through NotifyLoginResult.
	 */
	protected abstract void onSdkLogin();

	/**
	 * Reached from SdkSwitchUser without any mSdkInited check, unlike login, logout and pay.
	 */
	protected abstract void onSdkSwitchUser();

	/**
	 * Called only when the LOG_OUT message was queued while mSdkInited was true.
	 */
	protected abstract void onSdkLogout();

	// itemID是产品ID
	protected abstract void onSdkPay(String price, String billNo,
			String billTitle, String roleId, String zoneId, String itemID,
			String expend);

	/**
	 * Returned unchanged to the game by GetSDKChannel.
	 */
	protected abstract String onGetSdkChannel();

	// ********************** Channel 的抽象接口(扩展)*********************
	// channel可以具体重载；
	protected void onSdkMsg(String msg, JSONObject jsonObj) {
	}

	/**
	 * Receives the jumpTo value carried in Message.arg1 of a LOGINEX message; the default does
	 * nothing.
	 */
	protected void onSdkLoginEx(int jumpTo) {
	}

	// channel可以具体重载；
	protected void onSDKSpecificOperation(int operId, Object param) {
	}



	// channel可以具体重载；
	protected void onUserOperationInDefaultQuitMenu(boolean quitByUser) {
	}

	// 通知返回键被按下
	protected abstract void onBackKeyPressed();

	// ************** Android SDK 配置定义
	// *****************************************************************

	protected enum ShowFloatWindowTime {
		NO_SHOW, AFTER_INIT, AFTER_LOGIN
	}

	public enum SdkLogoutMethodMode {
		INSTANT_RETURN,
		CALL_BACK
	}

	// SdkConfig
	public class SdkConfig {
		/**
		 * Read when a BACK_PRESSED message is handled: true makes the base class show its own exit
		 * confirmation dialog, false only calls onBackKeyPressed.
		 */
		public boolean useDefaultQuitMenu = false;// 是否使用默认的退出菜单。
		public SdkLogoutMethodMode sdkLogoutMethodMode = SdkLogoutMethodMode.CALL_BACK;// 返回模式：立即/回调)
	}

	protected enum SdkHttpRequestMode {
		/**
		 * Chooses which client GetHttpClient builds for a request.
		 */
		http, https
	}

	// ********************Channel的默认实现(可选)**********************
	private static final int CHECK_UPDATE_FINISH = 1;
	private static final int CHECK_UNDATE_ERROR = 2;
	private static final int INIT_SDK = 1;
	private static final int LOGIN = 2;
	private static final int SWITCH_USER = 3;
	private static final int LOG_OUT = 4;
	private static final int PAY_MONEY = 5;
	private static final int BACK_PRESSED = 6;
	private static final int SHOW_SPLASH = 7;
	private static final int SET_SPLASH_PROGRESS = 8;
	private static final int HIDE_SPLASH = 9;
	private static final int SDK_MSG = 10;
	private static final int SDK_SPECIFIC_OPERATION = 11;

	private static final int LOGINEX = 102;

	/**
	 * mProgressBar and mRelLayout are created by SHOW_SPLASH and reset to null by splash message
	 * 2, so null means no splash is on screen.
	 */
	private ProgressBar mProgressBar;
	private RelativeLayout mRelLayout;
	private SdkConfig mSdkConfig;

	/**
	 * Volatile because the Timer thread in NotifyInitSuccess writes it, while calls from the game
	 * read it.
	 */
	private volatile boolean mSdkInited;
	/**
	 * Makes InitSDK get queued only once, even though SdkLogin and SdkLoginEx retry themselves
	 * every 1200 ms until init completes.
	 */
	private volatile boolean mLoginInitCalled;

	// 服务器端版本下载信息配置文件的路径
	private static String update_check_url = "https://update.example/APKCheckUpdate.xml";
	public static String TAG = "SGSdkBaseActivity";
	
	/**
	 * 单位版本信息类
	 */
	public class UpdateInfo {
		public boolean needUpdate = false;
		public boolean force = false;
		public String url = "";
		public String description = "";
		public String packageName = "";
	}

	/**
	 * Written by the CheckVersionTask thread. It stays null if the check fails or getUpdataInfo
	 * returns null, and every reader tests for null first.
	 */
	private UpdateInfo mCurUpdateInfo = null;

	/**
	 * 获取要下载APK中包含的信息
	 * 
	 * @param inputStream 服务器返回的版本配置XML
	 * 
	 * @return 当前包的更新信息
	 * @throws NameNotFoundException
	 */
	public UpdateInfo getUpdataInfo(InputStream inputStream) throws NameNotFoundException {
		// Expects a root whose element children carry package, url and desc attributes, each with
		// element children carrying name and an optional force attribute. needUpdate stays false
		// unless a child of the entry matching this app's package has a name that prefixes the
		// installed versionName; parse errors still return this object.
		UpdateInfo ret = new UpdateInfo();
		// 取得DocumentBuilderFactory实例
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// 禁止DOCTYPE声明，防止外部实体注入（不支持该特性时忽略）
		try {
			// Turns off DOCTYPE declarations so the parser does not resolve external entities;
			// parsers that lack this feature throw, and the empty catch lets parsing continue
			// without it.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
		}
		factory.setExpandEntityReferences(false);
		// 从factory获取DocumentBuilder实例
		DocumentBuilder builder;
		try {
			builder = factory.newDocumentBuilder();
			// 解析输入流 得到Document实例
			org.w3c.dom.Document doc = builder.parse(inputStream);
			Element root = doc.getDocumentElement();
			if (root == null) {
				// Only a document with no root element yields null; CheckVersionTask stores that
				// null and every later check treats it as "no update".
				return null;
			}
			NodeList children = root.getChildNodes();
			if (children == null) {
				return null;
			}
			// Throws NameNotFoundException to the caller if the package cannot be found; it is not
			// caught in this method.
			PackageInfo packInfo = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			String packageName = packInfo.packageName;
			for (int i = 0; i < children.getLength(); i++) {
				Node child = children.item(i);
				if (child == null
						|| child.getNodeType() != Element.ELEMENT_NODE) {
					continue;
				}
				NamedNodeMap attrs = child.getAttributes();
				Node packageNode = attrs.getNamedItem("package");
				String packageNameAttr = packageNode == null ? null : packageNode.getNodeValue();
				// Entries with no package attribute give null, and equals(null) is false, so they
				// are skipped like entries for other packages.
				if (!packageName.equals(packageNameAttr)) {
					continue;
				}
				// A matching entry missing url or desc throws NullPointerException here, which
				// escapes this method and ends in CheckVersionTask's general catch.
				String url = attrs.getNamedItem("url").getNodeValue();
				String description = attrs.getNamedItem("desc").getNodeValue();
				ret.url = url;
				ret.description = description;
				ret.packageName = packageNameAttr;
				// Reset for each matching entry and the outer loop does not stop, so if several
				// entries share this package, the last one decides the result.
				ret.needUpdate = false;
				ret.force = false;
				NodeList attrs_child = child.getChildNodes();
				if (attrs_child == null) {
					// 不需要更新
					return ret;
				}
				for (int j = 0; j < attrs_child.getLength(); j++) {
					Node aChild = attrs_child.item(j);
					if (aChild == null
							|| aChild.getNodeType() != Element.ELEMENT_NODE) {
						continue;
					}
					NamedNodeMap attr = aChild.getAttributes();
					Node nameNode = attr.getNamedItem("name");
					String versionName = nameNode == null ? null : nameNode.getNodeValue();
					if (versionName == null) {
						continue;
					}
					String curVersion = getVersionName();
					// Prefix comparison, so name="1.2" marks installed versions "1.2", "1.2.3" and
					// "1.20" as needing an update.
					if (curVersion.startsWith(versionName)) {
						ret.needUpdate = true;
						Node forceNode = attr.getNamedItem("force");
						String forceStr = forceNode == null ? null : forceNode.getNodeValue();
						// Any value beginning with "true" forces the update; a missing or other
						// value leaves it optional.
						if (forceStr != null && forceStr.startsWith("true")) {
							ret.force = true;
						} else {
							ret.force = false;
						}
						// The first matching version child decides force; later children of the
						// same entry are ignored.
						break;
					}
				}
			}
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * 获取版本号名称
	 *
	 * @return
	 * @throws NameNotFoundException
	 */
	private String getVersionName() throws NameNotFoundException {
		// 获取packagemanager的实例
		PackageManager packageManager = getPackageManager();
		// getPackageName()是当前应用的包名
		PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(),
				0);
		return packInfo.versionName;
	}
	
	/**
	 * 提示用户进行APK下载的AlertDialog
	 */
	protected void showUpdataDialog() {
		// Set before the dialog is built so NeedUpdate, NotifyLoginResult and the LOGIN handler do
		// not show it a second time.
		hasShowUpdateDialog = true;
		AlertDialog.Builder builder = new Builder(SGSdkBaseActivity.this);
		builder.setTitle("New Update Available");
		builder.setMessage(mCurUpdateInfo.description);
		// 点击下载时打开更新地址并关闭当前界面
		builder.setPositiveButton("Download", new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(mCurUpdateInfo.url));
				startActivity(intent);
				// Finishing the activity after launching the download link leaves the game, so the
				// old version cannot keep running from this dialog.
				finish();
			}
		});
		// A forced update gets no negative button; together with setCancelable(false), Download is
		// the only way to close the dialog.
		if (!mCurUpdateInfo.force) {
			builder.setNegativeButton("Canecl", new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					return;
				}
			});
		}
		AlertDialog dialog = builder.create();
		// 设置为不可点击回退
		dialog.setCancelable(false);
		// 取消从弹出框外 点击消失
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}
	

	/**
	 * 用于获取服务器apk包
	 * 
	 * @param path
	 * @param progressDialog
	 * @throws Exception
	 */
	public static void getFileFromServer(String path, ProgressDialog progressDialog)
			throws Exception {
		// 如果相等的话表示当前的sdcard挂载在手机上并且是可用的
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			// Runs only when external storage is mounted; otherwise it returns without downloading
			// or touching the dialog.
			URL url = new URL(path);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(5000);
			// getContentLength returns -1 when the server sends no length, in which case the
			// progress maximum is not a real size.
			progressDialog.setMax(conn.getContentLength());
			InputStream is = conn.getInputStream();
			// Always writes to the same update.apk in the external storage root, replacing any
			// earlier download.
			File file = new File(Environment.getExternalStorageDirectory(),
					"update.apk");
			FileOutputStream fos = new FileOutputStream(file);
			BufferedInputStream bis = new BufferedInputStream(is);
			byte[] buffer = new byte[1024];
			int hasread = 0;
			int len;
			try {
				// Progress is the running byte total. For example, three full reads and one of 200
				// bytes give 1024*3+200 = 3272.
				while ((len = bis.read(buffer)) != -1) {
					fos.write(buffer, 0, len);
					hasread = hasread + len;
					progressDialog.setProgress(hasread);
				}
			} finally {
				fos.close();
				bis.close();
				is.close();
			}
		}
	}


	// **************************SGSdk默认实现
	/**
	 * 执行http请求
	 * 
	 * @param request
	 * @param listener
	 */
	protected interface IHttpRequestFinishListener {
		/**
		 * Invoked on the main thread from onPostExecute, with a null response when the request
		 * failed with a protocol or I/O error.
		 */
		public void Finish(HttpResponse response, Object param);
	}

	protected void ExecuteHttpRequest(HttpUriRequest request,
			IHttpRequestFinishListener listener) {
		// Shorthand for a plain http client with no user data passed to the listener.
		ExecuteHttpRequest(request, SdkHttpRequestMode.http, listener, null);
	}

	protected void ExecuteHttpRequest(HttpUriRequest request,
			SdkHttpRequestMode httpRequestMode,
			IHttpRequestFinishListener listener) {
		ExecuteHttpRequest(request, httpRequestMode, listener, null);
	}

	protected void ExecuteHttpRequest(HttpUriRequest request,
			SdkHttpRequestMode httpRequestMode,
			IHttpRequestFinishListener listener, Object param) {
		// A new AsyncTask is created per call, because an AsyncTask instance can only be executed
		// once.
		new HttpRequestTask().execute(new HttpRequestInfo(request,
				httpRequestMode, listener, param));
	}

	private class FloatData {
		/**
		 * Boxes the float so it can travel in Message.obj to SET_SPLASH_PROGRESS.
		 */
		public FloatData(float f) {
			data = f;
		}

		public float data;
	}

	private class IntSize {
		public int width;
		public int height;
	}

	private class PayInfo {
		public String price;
		public String billNo;
		public String billTitle;
		public String roleId;
		public String zoneId;
		public String itemID;
		public String expend;
	}

	private class SdkMsgInfo {
		public String msg;
		public JSONObject jsonObj;
	}

	private class SdkSpecificOperInfo {
		public int operId;
		public Object param;
	}

	public class SGUserInfo {
		public String uid;
		public String nickName;

		public SGUserInfo() {
		}

		public SGUserInfo(String _uid, String _nickName) {
			uid = _uid;
			nickName = _nickName;
		}

		public String toJsonString() throws JSONException {
			JSONObject obj = new JSONObject();
			obj.put("uid", uid);
			obj.put("nickName", nickName);
			return obj.toString();
		}

		/**
		 * Same JSON as toJsonString plus otherUser "1", which lets the game tell a user switch
		 * from a fresh login.
		 */
		public String toswitchJsonString() throws JSONException {
			JSONObject obj = new JSONObject();
			obj.put("uid", uid);
			obj.put("nickName", nickName);
			obj.put("otherUser", "1");
			return obj.toString();
		}
	}

	/**
	 * Translates a login outcome into a Game callback. A SUCCESS or SWITCH without a user, or
	 * whose JSON cannot be built, is reported as a failure.
	 */
	protected void NotifyLoginResult(TaskResultType resultType,
			SGUserInfo userInfo) {
		if (resultType == TaskResultType.SUCCESS) {
			String juserInfo = "";
			boolean buserInfo = false;
			try {
				if (userInfo != null) {
					juserInfo = userInfo.toJsonString();
					buserInfo = true;
				}
			} catch (JSONException e) {
				buserInfo = false;
			}
			if (buserInfo == true) {
				Log.d("sgBase", "Game.LoginSuccessCallBack");
				// Recording a successful login lets a version check that finishes later show the
				// update dialog from its own handler.
				hasSuccLogin = true;
				// If the check already finished, the pending non-forced update dialog is shown
				// here, before the game receives the success callback.
				if (hasCheckFinish && mCurUpdateInfo != null
						&& mCurUpdateInfo.needUpdate && !hasShowUpdateDialog) {
					showUpdataDialog();
				}
				UnityPlayer.UnitySendMessage("Game", "LoginSuccessCallBack",juserInfo);
				return;
			}
			Log.d("sgBase", "Game.LoginFailCallBack");
			UnityPlayer.UnitySendMessage("Game", "LoginFailCallBack", "");
		} else if (resultType == TaskResultType.SWITCH) {
			String juserInfo = "";
			boolean buserInfo = false;
			try {
				if (userInfo != null) {
					juserInfo = userInfo.toswitchJsonString();
					buserInfo = true;
				}
			} catch (JSONException e) {
				buserInfo = false;
			}
			if (buserInfo == true) {
				hasSuccLogin = true;
				UnityPlayer.UnitySendMessage("Game", "LoginSuccessCallBack",
						juserInfo);
				return;
			}
			Log.d("sgBase", "Game.LoginFailCallBack");
			UnityPlayer.UnitySendMessage("Game", "LoginFailCallBack", "");
		} else if (resultType == TaskResultType.CANCEL
				|| resultType == TaskResultType.FAIL) {
			Log.d("sgBase", "Game.LoginFailCallBack");
			UnityPlayer.UnitySendMessage("Game", "LoginFailCallBack", "");
		}
	}
	
	// 判断是否需要更新
	protected boolean NeedUpdate() {
		// True only when an update was found, the check finished and the dialog has not yet been
		// shown.
		return (hasCheckFinish && mCurUpdateInfo != null && mCurUpdateInfo.needUpdate && !hasShowUpdateDialog);
	}

	/**
	 * SUCCESS sends the bill number, or an empty string if it is null; CANCEL and FAIL both
	 * produce PayFailCallBack, and SWITCH sends nothing.
	 */
	protected void NotifyPayResult(TaskResultType resultType, String billNo) {
		switch (resultType) {
		case SUCCESS:
			Log.d("sgBase", "Game.PaySuccessCallBack");
			if (billNo != null) {
				UnityPlayer.UnitySendMessage("Game", "PaySuccessCallBack", billNo);
			} else {
				UnityPlayer.UnitySendMessage("Game","PaySuccessCallBack", "");
			}
			break;

		case CANCEL:
		case FAIL:
			Log.d("sgBase", "Game.PayFailCallBack");
			UnityPlayer.UnitySendMessage("Game", "PayFailCallBack", "");
			break;
		}
	}

	public enum TaskResultType {
		SUCCESS, CANCEL, FAIL, SWITCH
	}

	/**
	 * The optional loginWndLogout message is sent immediately; the init-finished state follows
	 * 1000 ms later on a Timer thread.
	 */
	protected void NotifyInitSuccess(boolean bNotifyLogoutSucc) {
		if (bNotifyLogoutSucc) {
			String logoutSucc = new String();
			try {
				JSONObject obj = new JSONObject();
				obj.put("loginWndLogout", true);
				logoutSucc = obj.toString();
			} catch (JSONException e) {
			}
			Log.d("sgBase", "Game.SdkFuncCallBack");
			UnityPlayer.UnitySendMessage("Game", "SdkFuncCallBack", logoutSucc);
		}
		final Timer timer = new Timer();
		TimerTask timerTask = new TimerTask() {

			@Override
			public void run() {
				// Cancelling inside the task ends the Timer's background thread after this single
				// run.
				timer.cancel();
				Log.d("sgBase", "Game.InitFinishCallBack");
				// Marks init done before InitFinishCallBack goes out, so a login the game starts
				// from that callback is not sent back into the retry path.
				mSdkInited = true;
				UnityPlayer.UnitySendMessage("Game", "InitFinishCallBack", "");
			}
		};
		timer.schedule(timerTask, 1000);
	}

	public void NotifyLogoutSuccess() {
		Log.d("sgBase", "Game.LogoutCallBack");
		UnityPlayer.UnitySendMessage("Game", "LogoutCallBack", "");
	}

	/**
	 * Calls finish and then System.exit(0), which ends the whole process rather than only this
	 * activity.
	 */
	protected void NotifySelectQuitInQuitMenu() {
		finish();
		System.exit(0);
	}

	protected void NotifyGame(String msg, String param) {
		UnityPlayer.UnitySendMessage("Game", msg, param);
	}

	private IntSize GetScreenSize() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		IntSize ret = new IntSize();
		ret.width = dm.widthPixels;
		ret.height = dm.heightPixels;
		return ret;
	}

	/**
	 * splashIndex counts the images already shown, three in all. isLoadFinsh is set by HIDE_SPLASH
	 * and cleared by SHOW_SPLASH.
	 */
	private volatile int splashIndex = 0;
	private volatile boolean isLoadFinsh = false;
	/**
	 * Splash steps: 0 fades the current image in, 1 fades it out, 2 removes the splash and tells
	 * the game, 3 shows the progress bar while waiting for the load to finish.
	 */
	private Handler mSplashHandler = new Handler() {

		public void handleMessage(Message msg) {

			if (msg.what == 0) {
				// Tags are chosen by splashIndex % 3, so indexes 0, 1 and 2 select
				// djsg_imageview0, djsg_imageview1 and djsg_imageview2.
				ImageView iv = (ImageView) mRelLayout.findViewWithTag("djsg_imageview"
						+ String.format("%d", splashIndex % 3));
				AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
				alphaAnimation.setDuration(1000); // 设置时间为1000毫秒
				alphaAnimation.setFillAfter(true);
				iv.startAnimation(alphaAnimation);
			} else if (msg.what == 1) {
				// The third image (index 2) is not faded out, so it stays visible until the splash
				// is removed.
				if (splashIndex != 2) {
					ImageView iv = (ImageView) mRelLayout.findViewWithTag("djsg_imageview"
							+ String.format("%d", splashIndex % 3));
					AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f,
							0.0f);
					alphaAnimation.setDuration(1000); // 设置时间为1000毫秒
					alphaAnimation.setFillAfter(true);
					if (iv != null) {
						iv.startAnimation(alphaAnimation);
					}
				}
			} else if (msg.what == 2) {
				// Nulling the views after hiding them makes teardown idempotent if message 2
				// arrives more than once.
				if (mProgressBar != null) {
					mProgressBar.setVisibility(View.GONE);
					mProgressBar = null;
				}

				if (mRelLayout != null) {
					mRelLayout.removeAllViews();
					mRelLayout.setVisibility(View.GONE);
					mRelLayout = null;
				}

				UnityPlayer
						.UnitySendMessage("Game", "SplashShowFinish", "");

			} else if (msg.what == 3) { // 等待进度条
				// The bar is shown only if the game has not already reported that loading
				// finished.
				if (!isLoadFinsh) {
					if (mProgressBar != null) {
						mProgressBar.setVisibility(View.VISIBLE);
					}
				}
			}
		}
	};

	/**
	 * Each call with splashIndex below 3 starts a thread that fades in, waits 2 s, fades out,
	 * waits 1 s, then advances and recurses, so the three images take about 9 s. At index 3 it
	 * either removes the splash or shows the progress bar until HIDE_SPLASH arrives.
	 */
	public void ShowGameSplash() {
		if (splashIndex >= 3) {
			if (isLoadFinsh) {
				mSplashHandler.sendEmptyMessage(2);
			} else {
				mSplashHandler.sendEmptyMessage(3);
			}
			return;
		} else {
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						mSplashHandler.sendEmptyMessage(0);
						Thread.sleep(2000);
						mSplashHandler.sendEmptyMessage(1);
						Thread.sleep(1000);
					} catch (InterruptedException e) {

					}
					// Runs on the worker thread, which is why splashIndex is volatile for the
					// main-thread checks in HIDE_SPLASH and ShowGameSplash.
					splashIndex++;
					ShowGameSplash();
				}
			}).start();
		}
	}

	private void DealGameSplash() {
		splashIndex = 0;
		ShowGameSplash();
	}

	/**
	 * Not guarded, so each call queues another INIT_SDK and another onSdkInit.
	 */
	public void InitSDK() {
		Log.d("sgBase", "InitSDK");
		Message msg = new Message();
		msg.what = INIT_SDK;
		mHandler.sendMessage(msg);
	}

	public void SdkSwitchUser() {
		Message msg = new Message();
		msg.what = SWITCH_USER;
		mHandler.sendMessage(msg);

	}

	/**
	 * Differs from SdkLogout: it answers LogoutCallBack at once and does not reach onSdkLogout.
	 */
	public void SDKLogout() {
		// 直接 代码执行，不需要 加入到handler队列中
		UnityPlayer.UnitySendMessage("Game", "LogoutCallBack", "");
	}

	public String GetSDKChannel() {
		return onGetSdkChannel();
	}

	// 进入登陆界面
	public void SdkLogin() {
		// Before init, the method queues init once and re-calls itself every 1200 ms on a fresh
		// Timer. The LOGIN message goes out on the first retry after mSdkInited turns true, which
		// is at least 1000 ms after NotifyInitSuccess.
		if (mSdkInited) {
			Log.d("sgBase", "SdkLogin");
			Message msg = new Message();
			msg.what = LOGIN;
			mHandler.sendMessage(msg);
		} else {
			Log.d("sgBase",
					"Call SdkLogin , but mSdkInited == false , so call Init First");
			if (!mLoginInitCalled) {
				mLoginInitCalled = true;
				InitSDK();
			}
			final Timer timer = new Timer();
			TimerTask timerTask = new TimerTask() {

				@Override
				public void run() {
					timer.cancel();
					SdkLogin();
				}
			};
			timer.schedule(timerTask, 1200);
		}
	}

	public void SdkLoginEx(int jumpTo) {
		if (mSdkInited) {
			Log.d("sgBase", "SdkLoginEx");
			Message msg = new Message();
			msg.what = LOGINEX;
			msg.arg1 = jumpTo;
			mHandler.sendMessage(msg);
		} else {
			Log.d("sgBase",
					"Call SdkLoginEx , but mSdkInited == false , so call Init First");
			if (!mLoginInitCalled) {
				mLoginInitCalled = true;
				InitSDK();
			}
			final Timer timer = new Timer();
			TimerTask timerTask = new TimerTask() {

				@Override
				public void run() {
					timer.cancel();
					// jumpTo is captured by the timer task, so every retry carries the same jump
					// target.
					SdkLoginEx(jumpTo);
				}
			};
			timer.schedule(timerTask, 1200);
		}
	}


	/**
	 * Queues the same LOGIN message as SdkLogin. Before init, however, it reports a cancelled
	 * login instead of waiting.
	 */
	public void SdkUserRegister() {
		if (mSdkInited) {
			Log.d("sgBase", "SdkUserRegister");
			Message msg = new Message();
			msg.what = LOGIN;
			mHandler.sendMessage(msg);
		} else {
			Log.d("sgBase",
					"Call SdkUserRegister , but mSdkInited == false , so notify login cancel");
			NotifyLoginResult(TaskResultType.CANCEL, null);
		}
	}

	// 注销账号
	public void SdkLogout() {
		// Before init, the request is only logged and dropped, and the game receives no callback.
		if (mSdkInited) {
			Log.d("sgBase", "SdkLogout");
			Message msg = new Message();
			msg.what = LOG_OUT;
			mHandler.sendMessage(msg);
		} else {
			Log.d("sgBase",
					"Call SdkLogout , but mSdkInited == false");
		}
	}
	
	public void PayWithAmount(String price, String billNo, String billTitle,
			String roleId, String zoneId, String itemID, String expend) {
		// Payment arguments are boxed into a PayInfo for the PAY_MONEY message. Before init, the
		// game gets PayFailCallBack immediately through NotifyPayResult.
		if (mSdkInited) {
			Log.d("sgBase", "PayWithAmount");
			PayInfo info = new PayInfo();
			info.price = price;
			info.billNo = billNo;
			info.billTitle = billTitle;
			info.roleId = roleId;
			info.zoneId = zoneId;
			info.itemID = itemID;
			info.expend = expend;
			Message msg = new Message();
			msg.what = PAY_MONEY;
			msg.obj = info;
			mHandler.sendMessage(msg);
		} else {
			Log.d("sgBase",
					"Call PayWithAmount , but mSdkInited == false, so notify pay cancel");
			NotifyPayResult(TaskResultType.CANCEL, null);
		}
	}

	/**
	 * A subclass returns true when it has handled the back key itself, which suppresses both
	 * onBackKeyPressed and the default quit dialog.
	 */
	protected boolean subHasDealBack() {
		return false;
	}

	/**
	 * Expects JSON with a "msg" field, for example {"msg":"keyPressed","key":"back"}. Invalid
	 * JSON, or a missing msg or key, returns silently.
	 */
	public void SdkMsgHandle(String jsonString) {
		Log.d("sgBase", "SdkMsgHandle");
		JSONObject msgJson;
		String msg;
		try {
			msgJson = new JSONObject(jsonString);
			msg = msgJson.getString("msg");
		} catch (JSONException e) {
			return;
		}
		if (msg.compareTo("keyPressed") == 0) {
			String key;
			try {
				key = msgJson.getString("key");
			} catch (JSONException e) {
				return;
			}
			// Only the back key is forwarded; any other key value is ignored.
			if (key.compareTo("back") == 0) {
				Message backMsg = new Message();
				backMsg.what = BACK_PRESSED;
				mHandler.sendMessage(backMsg);
			}
		} else {
			JSONObject jobj = null;
			try {
				// Parsed again into a separate JSONObject, which is the one handed to onSdkMsg
				// along with the msg name.
				jobj = new JSONObject(jsonString);
			} catch (JSONException e) {
			}
			if (jobj != null) {
				SdkMsgInfo sdkMsgInfo = new SdkMsgInfo();
				sdkMsgInfo.msg = msg;
				sdkMsgInfo.jsonObj = jobj;
				Message sdkMsg = new Message();
				sdkMsg.what = SDK_MSG;
				sdkMsg.obj = sdkMsgInfo;
				mHandler.sendMessage(sdkMsg);
			}
		}
	}

	/**
	 * Queued like the other requests, so onSDKSpecificOperation always runs from mHandler,
	 * whichever thread calls this.
	 */
	protected void ExecuteSdkSpecificOperation(int operId, Object param) {
		SdkSpecificOperInfo operInfo = new SdkSpecificOperInfo();
		operInfo.operId = operId;
		operInfo.param = param;
		Message msg = new Message();
		msg.what = SDK_SPECIFIC_OPERATION;
		msg.obj = operInfo;
		mHandler.sendMessage(msg);
	}

	public void Game_HideSplashScreen() {
		Log.d("sgBase", "Game_HideSplashScreen");
		Message msg = new Message();
		msg.what = HIDE_SPLASH;
		mHandler.sendMessage(msg);
	}

	/**
	 * progress is a fraction from 0 to 1 that SET_SPLASH_PROGRESS scales to the bar's 0–1000
	 * range.
	 */
	public void Game_SplahScreenProgress(float progress) {
		Log.d("sgBase", "Game_SplahScreenProgress");
		Message msg = new Message();
		msg.what = SET_SPLASH_PROGRESS;
		msg.obj = new FloatData(progress);
		mHandler.sendMessage(msg);
	}

	public void Game_ShowSplashScreen() {
		Log.d("sgBase", "Game_ShowSplashScreen");
		Message msg = new Message();
		msg.what = SHOW_SPLASH;
		mHandler.sendMessage(msg);
	}

	protected boolean IsSdkInited() {
		return mSdkInited;
	}

	/**
	 * The config is created before super.onCreate so it exists during the rest of startup; the
	 * version check then runs off the main thread.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		mSdkInited = false;
		mRelLayout = null;
		mProgressBar = null;
		mSdkConfig = CreateSdkConfig();
		super.onCreate(savedInstanceState);

		// 判断服务器是否有版本更新
		new Thread(new CheckVersionTask()).start();
		
	}

	/**
	 * Downloads and parses the update XML, then reports to handler on success or failure so
	 * hasCheckFinish is set either way.
	 */
	public class CheckVersionTask implements Runnable {

		public void run() {

			try {

				// 从服务器获取版本配置文件信息
				URL url = new URL(update_check_url);
				// 开始连接网络获取数据
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();

				// 设置超时间为5秒
				conn.setConnectTimeout(5 * 1000);

				InputStream inputStream = conn.getInputStream();

				try {
					mCurUpdateInfo = getUpdataInfo(inputStream);
				} finally {
					inputStream.close();
					// The stream and connection are released even if parsing throws.
					conn.disconnect();
				}

				Log.i(TAG, "版本号检查完成 ");
				Message msg = new Message();
				msg.what = CHECK_UPDATE_FINISH;

				handler.sendMessage(msg);

			} catch (Exception e) {
				Log.i(TAG, "版本号检查失败 ");
				Message msg = new Message();
				msg.what = CHECK_UNDATE_ERROR;
				handler.sendMessage(msg);
				e.printStackTrace();
			}
		}

	}

	/**
	 * Shared flags between the version check and login: each side checks the other's flag so the
	 * dialog appears whichever finishes last.
	 */
	public boolean hasCheckFinish = false;
	public boolean hasShowUpdateDialog = false;
	public boolean hasSuccLogin = false;
	/**
	 * Created during activity construction, so its messages run on the main thread where dialogs
	 * can be shown.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case CHECK_UPDATE_FINISH:
				hasCheckFinish = true;
				// Login already succeeded before the check finished, so the dialog is shown now.
				// The forced flag does not matter on this path.
				if (hasSuccLogin && mCurUpdateInfo != null && mCurUpdateInfo.needUpdate) {
					showUpdataDialog();
				}
				break;
			case CHECK_UNDATE_ERROR:
				hasCheckFinish = true;
				break;
			}
		}
	};

	private class HttpRequestInfo {
		public HttpUriRequest httpRequest;
		public SdkHttpRequestMode httpRequestMode;
		public IHttpRequestFinishListener httpRequestFinishListener;

		public Object userData;

		public HttpRequestInfo(HttpUriRequest httpRequest,
				SdkHttpRequestMode httpRequestMode,
				IHttpRequestFinishListener httpRequestFinishListener,
				Object userData) {
			this.httpRequest = httpRequest;
			this.httpRequestMode = httpRequestMode;
			this.httpRequestFinishListener = httpRequestFinishListener;
			this.userData = userData;
		}
	}

	private class HttpRequestTask extends
			AsyncTask<HttpRequestInfo, Void, HttpResponse> {

		/**
		 * Saved in doInBackground so onPostExecute can reach the listener and user data.
		 */
		private HttpRequestInfo mHttpRequestInfo;

		@Override
		protected void onPostExecute(HttpResponse response) {
			if (mHttpRequestInfo != null
					&& mHttpRequestInfo.httpRequestFinishListener != null) {
				mHttpRequestInfo.httpRequestFinishListener.Finish(response,
						mHttpRequestInfo.userData);
			}
		}

		/**
		 * Builds a new client per request. The https client registers only the https scheme on
		 * port 443 with the default SSLSocketFactory, and uses HTTP/1.1, ISO-8859-1 content
		 * charset and expect-continue.
		 */
		private HttpClient GetHttpClient(SdkHttpRequestMode httpRequestMode) {
			switch (httpRequestMode) {
			case http:
				return new DefaultHttpClient();
			case https:
				HttpParams params = new BasicHttpParams();
				HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
				HttpProtocolParams.setContentCharset(params, "ISO-8859-1");
				HttpProtocolParams.setUseExpectContinue(params, true);
				SchemeRegistry schReg = new SchemeRegistry();
				schReg.register(new Scheme("https", SSLSocketFactory
						.getSocketFactory(), 443));
				ClientConnectionManager conMgr = new ThreadSafeClientConnManager(
						params, schReg);
				return new DefaultHttpClient(conMgr, params);
			default:
				return new DefaultHttpClient();
			}
		}

		@Override
		protected HttpResponse doInBackground(HttpRequestInfo... httpRequestinfo) {
			HttpResponse httpResponse = null;
			// Only the first argument is used; ExecuteHttpRequest always passes exactly one.
			mHttpRequestInfo = httpRequestinfo[0];
			if (mHttpRequestInfo == null) {
				return null;
			}
			try {
				httpResponse = GetHttpClient(mHttpRequestInfo.httpRequestMode)
						.execute(mHttpRequestInfo.httpRequest);
			} catch (ClientProtocolException e) {
				httpResponse = null;
			} catch (IOException e) {
				httpResponse = null;
			}
			return httpResponse;
		}
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case INIT_SDK:
				onSdkInit();
				break;
			case LOGIN:
				// Only a forced update blocks login; an optional one lets login proceed and is
				// offered after success in NotifyLoginResult.
				if (mCurUpdateInfo != null && mCurUpdateInfo.needUpdate
						&& mCurUpdateInfo.force && !hasShowUpdateDialog) {
					showUpdataDialog();
				} else {
					onSdkLogin();
				}
				break;
			case LOGINEX:
				if (mCurUpdateInfo != null && mCurUpdateInfo.needUpdate
						&& mCurUpdateInfo.force && !hasShowUpdateDialog) {
					showUpdataDialog();
				} else {
					onSdkLoginEx(msg.arg1);
				}
				break;
			case LOG_OUT:
				onSdkLogout();
				break;
				
			case SWITCH_USER:
				onSdkSwitchUser();
				break;
			case PAY_MONEY: {
				PayInfo info = (PayInfo) msg.obj;
				onSdkPay(info.price, info.billNo, info.billTitle, info.roleId,
						info.zoneId, info.itemID, info.expend);
			}
				break;
			case BACK_PRESSED:
				if (mSdkConfig.useDefaultQuitMenu) {
					// 显示退出提示框

					if (!subHasDealBack()) {
						// onBackKeyPressed runs before the dialog appears, whatever the user then
						// picks.
						onBackKeyPressed();
						new AlertDialog.Builder(SGSdkBaseActivity.this)
								.setMessage(R.string.exit_game_info)
								.setPositiveButton(
										R.string.exit_game_ok,
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												// The hook is told about the choice before
												// NotifySelectQuitInQuitMenu ends the process.
												onUserOperationInDefaultQuitMenu(true);
												NotifySelectQuitInQuitMenu();
											}
										})
								.setNegativeButton(
										R.string.exit_game_cancel,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												onUserOperationInDefaultQuitMenu(false);
											}
										}).show();
					}
				} else {
					onBackKeyPressed();
				}
				break;
			case SHOW_SPLASH: {
				// The splash is built only once while none is on screen; later SHOW_SPLASH
				// messages only clear isLoadFinsh.
				if (mRelLayout == null) {
					Resources r = SGSdkBaseActivity.this.getResources();
					int resId = r.getIdentifier("djsg_splash_ui", "layout",
							SGSdkBaseActivity.this.getPackageName());
					XmlResourceParser parser = r.getXml(resId);
					LayoutInflater inflater = LayoutInflater
							.from(SGSdkBaseActivity.this);
					View view = inflater.inflate(parser, null);
					mRelLayout = (RelativeLayout) view;
					mRelLayout.setVisibility(View.VISIBLE);
					mProgressBar = (ProgressBar) mRelLayout
							.findViewWithTag("djsg_progressbar");
					IntSize screenSize = GetScreenSize();
					// Integer arithmetic: on a 1080x1920 screen the bar is 1080/5*3 = 648 px wide
					// and sits 1920/10*9 = 1728 px from the top.
					int w = screenSize.width / 5 * 3;
					RelativeLayout.LayoutParams rParams = (RelativeLayout.LayoutParams) mProgressBar
							.getLayoutParams();
					rParams.width = w;
					rParams.height = 3;
					rParams.topMargin = screenSize.height / 10 * 9;
					// Max 1000 matches the scaling in SET_SPLASH_PROGRESS. The bar stays invisible
					// until splash step 3 shows it.
					mProgressBar.setMax(1000);
					mProgressBar.setProgress(0);
					mProgressBar.setVisibility(View.INVISIBLE);
					ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.FILL_PARENT,
							ViewGroup.LayoutParams.FILL_PARENT);
					SGSdkBaseActivity.this.addContentView(mRelLayout,
							layoutParams);
					DealGameSplash();
				}
				// Reset on every SHOW_SPLASH, so a later HIDE_SPLASH is needed before the splash
				// can close.
				isLoadFinsh = false;

			}

				break;
			case SET_SPLASH_PROGRESS: {
				// Progress updates that arrive before SHOW_SPLASH or after teardown are dropped.
				if (mProgressBar == null) {
					Log.d("sgBase",
							"In msg:SET_SPLASH_PROGRESS,mProgress == null");
					break;
				}
				int max = mProgressBar.getMax();
				FloatData fdata = (FloatData) msg.obj;
				// For example, 0.42 of max 1000 rounds to 420.
				int progress = Math.round(max * fdata.data);
				mProgressBar.setProgress(progress);
				break;
			}
			case HIDE_SPLASH:
				isLoadFinsh = true;
				// If images are still cycling, nothing is sent here; ShowGameSplash sees
				// isLoadFinsh when the index reaches 3 and sends the teardown itself.
				if (splashIndex >= 3) {
					mSplashHandler.sendEmptyMessage(2);
				}
				break;
			case SDK_MSG: {
				SdkMsgInfo msgInfo = (SdkMsgInfo) msg.obj;
				onSdkMsg(msgInfo.msg, msgInfo.jsonObj);
			}
				break;
			case SDK_SPECIFIC_OPERATION: {
				SdkSpecificOperInfo operInfo = (SdkSpecificOperInfo) msg.obj;
				onSDKSpecificOperation(operInfo.operId, operInfo.param);
			}
				break;
			}

		}
	};
}
