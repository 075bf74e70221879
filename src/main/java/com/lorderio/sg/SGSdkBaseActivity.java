/*
 * Bridges a game object named "Game" with a channel SDK whose concrete steps a subclass supplies
 * through the abstract hooks. Public entry points called from the game side only post messages to
 * mHandler, so the subclass hooks run on the handler's thread, and results go back to the game
 * through the Notify methods via UnityPlayer.UnitySendMessage. At creation a background thread
 * reads an XML update list, and its result is combined with login state to show an update dialog
 * once. A splash sequence fades three tagged images in and out on worker threads and is torn down
 * when both the sequence and the game's loading have finished. mSdkInited, set by
 * NotifyInitSuccess after a one-second delay, gates login, register, logout and pay requests.
 */
package com.lorderio.sg;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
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

import com.lorderio.xd.R;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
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
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public abstract class SGSdkBaseActivity extends UnityPlayerNativeActivity
{
	/**
	 * Written from a Timer thread in NotifyInitSuccess and read on whatever thread calls SdkLogin,
	 * PayWithAmount and the others, hence volatile.
	 */
	private volatile boolean mSdkInited;
	/**
	 * Makes SdkLogin and SdkLoginEx post INIT_SDK at most once, even though they keep rescheduling
	 * themselves until init completes.
	 */
	private volatile boolean mLoginInitCalled;
	
	/**
	 * Built by CreateSdkConfig in onCreate, and read when BACK_PRESSED is handled to choose
	 * between the default quit menu and onBackKeyPressed alone.
	 */
	private SdkConfig mSdkConfig;
	
	/**
	 * 任务结果。成功，失败或取消
	 */
	public enum TaskResultType{
		/**
		 * NotifyLoginResult handles all four values; NotifyPayResult reaches its default branch
		 * for SWITCH and sends nothing.
		 */
		SUCCESS,
		CANCEL,
		FAIL,
		SWITCH,
	}
	
	/**
	 * 退出游戏逻辑的方式
	 */
	public enum SdkLogoutMethodMode{
		/**
		 * SdkConfig starts with CALL_BACK unless the subclass changes it.
		 */
		INSTANT_RETURN,
		CALL_BACK,
	}
	

	/**
	 * 何时显示浮点窗口
	 */
	protected enum ShowFloatWindowTime{
		//什么时候不显示
		NO_SHOW,
		//初始化之后显示
		AFTER_INIT,
			
		//登录之后显示
		AFTER_LOGIN,
	}

	
	/**
	 * Returned unchanged by GetSDKChannel.
	 */
	protected abstract String onGetSdkChannel();
	
	/**
	 * Runs on the handler thread after InitSDK; mSdkInited only becomes true through
	 * NotifyInitSuccess, so login and pay requests wait or cancel until the subclass calls it.
	 */
	protected abstract void onSdkInit();
	
	/**
	 * Reached from the LOGIN message, sent by both SdkLogin and SdkUserRegister, unless a forced
	 * update dialog is still pending; results go back through NotifyLoginResult.
	 */
	protected abstract void onSdkLogin();
	
	/**
	 * Reached only through SdkLogout once mSdkInited is true.
	 */
	protected abstract void onSdkLogout();
	
	/**
	 * Reached through SdkSwitchUser, which does not check mSdkInited.
	 */
	protected abstract void onSdkSwitchUser();
	

	/**
	 * @param price
	 * @param billNo
	 * @param billTitle
	 * @param roleId
	 * @param zoneId
	 * @param itemID
	 * @param expend
	 */
	protected abstract void onSdkPay(String price, String billNo, String billTitle, String roleId, String zoneId, String itemID, String expend);
	
	/**
	 * 在用默认的退出菜单时，当用户点击再次或退出时将触发此函数。
	 * 
	 * @param isQuit 是否选择退出？ true:退出； false：取消
	 */
	protected void onUserOperationInDefaultQuitMenu(boolean isQuit){
		//默认什么都没做
	}
		
	/**
	 * 处理游戏发来的SDK消息。
	 * 
	 * @param sdkMsg 消息名
	 * @param msgContet 完整的消息内容
	 */
	protected void onSdkMsg(String sdkMsg, JSONObject msgContet){
		//空函数，避免子类被迫继承此方法
	}
	
	/**
	 * 设置SDK配置参数。
	 * 
	 * @return
	 */
	protected abstract SdkConfig CreateSdkConfig();
	
	/**
	 * 子类已自行处理返回键时返回true，此时不显示默认的退出菜单
	 */
	protected boolean subHasDealBack(){
		// Only consulted when useDefaultQuitMenu is set; returning true there skips both
		// onBackKeyPressed and the quit dialog.
		return false;
	}
	
	/**
	 * 按下返回键时回调
	 */
	
	protected abstract void onBackKeyPressed();
	
	/**
	 * 执行SDK特殊操作
	 */
	protected void onSDKSpecificOperation(int specificOperId, Object specificOperParam){
		//空函数，避免子类被迫继承此方法
	}
	
	/**
	 * loginType arrives as msg.arg1 of the LOGINEX message.
	 */
	protected void onSdkLoginEx(int loginType){
		//空函数，避免子类被迫继承此方法
	}	
	
	//用户信息
	public class SGUserInfo
	{
		public String uid;
		public String nickName;
		public SGUserInfo(){
		}
		public SGUserInfo(String uid, String nickName){
			this.uid = uid;
			this.nickName = nickName;
		}
		/**
		 * org.json's put drops a key whose value is null, so uid "42" with nickName null gives
		 * {"uid":"42"}.
		 */
		public String toJsonString() throws JSONException {
			JSONObject jobj = new JSONObject();
			jobj.put("uid", this.uid);
			jobj.put("nickName", this.nickName);
			return jobj.toString();
		}
		/**
		 * The extra "otherUser":"1" marks a switched account in the LoginSuccessCallBack sent for
		 * SWITCH results.
		 */
		public String toswitchJsonString() throws JSONException {
			JSONObject jobj = new JSONObject();
			jobj.put("uid", this.uid);
			jobj.put("nickName", this.nickName);
			jobj.put("otherUser", "1");//其它用户
			return jobj.toString();
		}
	}
	
	public static String TAG="SGSdkBaseActivity";
	/**
	 * Fetched once per onCreate by CheckVersionTask.
	 */
	private static String update_check_url = "https://update.example/APKCheckUpdate.xml";
	
	 //服务端提供的 最新版本信息 
	    public class UpdateInfo{
	        /**
	         * Set only when a version element's name is a prefix of the installed versionName.
	         */
	        public boolean needUpdate=false;//当前game版本是否需要更新
	        public boolean force = false;//是否强制更新 
	        public String 	url="";
	        public String description="";
	        public String packageName = "";
	        
	    }
	   
	  //解析XML的文件内容，返回UpdateInfo对象  
		public UpdateInfo getUpdataInfo(InputStream is) throws Exception {
			// Expects root children that are elements with package, url and desc attributes, each
			// holding version elements with name and optional force. Returns defaults (needUpdate
			// false) when no element matches this app's package, and null only when the document
			// has no root or child list.
			UpdateInfo info = new UpdateInfo();
	        DocumentBuilderFactory factory = null;
	        DocumentBuilder builder = null;
	        Document doc = null;
	        Element root = null;
	         	            				
	        factory = DocumentBuilderFactory.newInstance();
	        try {
				builder = factory.newDocumentBuilder();
				//不加载外部实体
				builder.setEntityResolver(new EntityResolver() {
					@Override
					public InputSource resolveEntity(String publicId, String systemId) {
						return new InputSource(new StringReader(""));
					}
				});
				doc = builder.parse(is);
			    root = doc.getDocumentElement();
			    if(root == null)
			    	return null;
		        NodeList apk_list = root.getChildNodes();
		        if(apk_list == null)
		        	return null;
				// The package name read here must equal a package attribute exactly for that
				// element to be used.
				String packageName = getPackageManager().getPackageInfo(getPackageName(), 0).packageName;
				
			    for(int i=0;i<apk_list.getLength();i++){
			    	Node apk_node =  apk_list.item(i);
			    	if(apk_node == null)
			    		continue;
			    	if(apk_node.getNodeType()!=Node.ELEMENT_NODE)
			    		continue;  	
		    	    	    	
			    	Node package_node = apk_node.getAttributes().getNamedItem("package");
			    	String packageNameInFile = package_node == null ? null : package_node.getNodeValue();
			    	// A missing package attribute gives null, which never equals the name, so the
			    	// element is skipped.
			    	if(packageName.equals(packageNameInFile)==false)
			    		continue;
			    	
				    String url = apk_node.getAttributes().getNamedItem("url").getNodeValue();

				    String desc = apk_node.getAttributes().getNamedItem("desc").getNodeValue();
				    
				    // needUpdate and force are reset for each matching package element and the
				    // outer loop keeps going, so if the package appears twice the last element's
				    // values win.
				    info.url = url;
				    info.description = desc;
				    info.packageName = packageNameInFile;
				    info.needUpdate = false;
				    info.force = false;
			
			    	NodeList version_list = apk_node.getChildNodes();
			    	if(version_list == null)
			    		return info;
				    for(int index=0;index<version_list.getLength();index++){
				    	Node version_node = version_list.item(index);
					    	
				    	if(version_node == null)
				    		continue;
				    	if(version_node.getNodeType()!=Node.ELEMENT_NODE)
				    		continue;  

				    	Node name_node = version_node.getAttributes().getNamedItem("name");
				    	String version_name_file = name_node == null ? null : name_node.getNodeValue();
				    	if(version_name_file == null)
				    		continue;
				    	// Prefix test: installed "1.2.3" matches a version named "1.2"; it would
				    	// also match a version named "1".
				    	if(getVersionName().startsWith(version_name_file)==false)
				    		continue;

				    	info.needUpdate = true;
				    	
				    	Node force_node = version_node.getAttributes().getNamedItem("force");
				    	String forceStr = force_node == null ? null : force_node.getNodeValue();
				    	// Only a value starting with lowercase "true" forces the update; "TRUE" or
				    	// a missing attribute gives false.
				    	if(forceStr != null && forceStr.startsWith("true"))
				    		info.force = true;
				    	else
				    		info.force = false;
				    	// The first matching version element decides needUpdate and force for this
				    	// package element.
				    	break;
					}
			    }
			    
			} catch (ParserConfigurationException e) {
				// Parse and I/O errors are swallowed and info is returned as filled so far; other
				// exceptions, such as a missing package, reach the caller, which CheckVersionTask
				// reports as CHECK_UNDATE_ERROR.
				e.printStackTrace();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			return info;
	  }
	   
	  //获得当前包版本,不在主线程调用
	  private String getVersionName() throws PackageManager.NameNotFoundException {
	        // Called again for every version element visited in getUpdataInfo.
	        PackageManager packageManager = getPackageManager();
	        PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
	        return packageInfo.versionName;
	    }
	  
	  //下载更新包到外部存储的 update.apk，并在进度框中显示进度
	  public static void getFileFromServer(String path, ProgressDialog pd) throws IOException {
		  // When external storage is not mounted the method returns without downloading or
		  // touching pd.
		  if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			  URL url = new URL(path);
			  HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			  conn.setConnectTimeout(5000);
			  // The dialog's maximum is the reported content length, so progress is in bytes.
			  pd.setMax(conn.getContentLength());
			  InputStream is = conn.getInputStream();
			  // Writes to update.apk in the external storage root, replacing any earlier file of
			  // that name.
			  File file = new File(Environment.getExternalStorageDirectory(), "update.apk");
			  FileOutputStream fos = new FileOutputStream(file);
			  BufferedInputStream bis = new BufferedInputStream(is);
			  byte[] buffer = new byte[1024];
			  int len;
			  int total = 0;
			  try {
				  while((len = bis.read(buffer)) != -1){
					  fos.write(buffer, 0, len);
					  total += len;
					  // pd tracks the running byte total, e.g. after three full reads it shows
					  // 3072.
					  pd.setProgress(total);
				  }
			  } finally {
				  // Streams close even when a read or write throws, and the exception still
				  // propagates.
				  fos.close();
				  bis.close();
				  is.close();
			  }
		  }
	  }
	     
	  /**
	   * Assigned by the CheckVersionTask thread; stays null if the check fails or the document has
	   * no root.
	   */
	  private UpdateInfo mCurUpdateInfo=null;
	    
	    
	    /**
	     * hasCheckFinish and hasSuccLogin together decide when the update dialog can appear:
	     * whichever of the version check or a successful login happens last shows it.
	     */
	    public boolean hasCheckFinish = false;
	    public boolean hasShowUpdateDialog = false;
	    public boolean hasSuccLogin = false;
	    
	
	/**
	 * Receives CHECK_UPDATE_FINISH and CHECK_UNDATE_ERROR; these reuse the numbers 1 and 2 but go
	 * to a different handler than mHandler's codes.
	 */
	Handler handler =new Handler(){
		@Override
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			switch(msg.what){
			case CHECK_UPDATE_FINISH:
				hasCheckFinish = true;
				// Covers the case where login succeeded before the check finished; otherwise
				// NotifyLoginResult shows the dialog.
				if(hasSuccLogin && mCurUpdateInfo != null && mCurUpdateInfo.needUpdate){
					showUpdataDialog();
				}
				break;
			case CHECK_UNDATE_ERROR:
				// On error only the finished flag is set, and mCurUpdateInfo keeps its earlier
				// value, null in practice, so no dialog follows.
				hasCheckFinish = true;
				break;
			}
		}	
	};    
	
	   public class CheckVersionTask implements Runnable{
	        public void run() {
	        	   try{
		        	   URL url = new URL(update_check_url);
		        	   HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		        	   conn.setConnectTimeout(5000);
		        	    InputStream is =conn.getInputStream();
		        	    try {
		        	    	// The stream and connection are released in finally whether or not
		        	    	// parsing throws.
		        	    	mCurUpdateInfo= getUpdataInfo(is);
		        	    } finally {
		        	    	is.close();
		        	    	conn.disconnect();
		        	    }
		        	   	Log.i(TAG, "版本号检查完成 ");
		   				// The finish message is sent only after mCurUpdateInfo is assigned, so the
		   				// handler sees the result when it sets hasCheckFinish.
		   				Message msg =new Message();
		   					msg.what =CHECK_UPDATE_FINISH;
		   				handler.sendMessage(msg);
	        	   }
	        	   catch (Exception e) {
	        		   Log.i(TAG, "版本号检查失败 ");
	        		   Message msg =new Message();
   					msg.what =CHECK_UNDATE_ERROR;
						handler.sendMessage(msg);
						e.printStackTrace();
	        	   }
	       	}	
	   }
	
	private RelativeLayout mRelLayout;
	private ProgressBar mProgressBar;
	
	private class IntSize{
		public int width, height;
	}
	
	/**
	 * Returns the default display's size in pixels, used to size and place the splash progress
	 * bar.
	 */
	private IntSize GetScreenSize(){
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		
		IntSize intSize = new IntSize();
		intSize.width = metric.widthPixels;
		intSize.height = metric.heightPixels;
		return intSize;
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.mSdkInited = false;
		this.mRelLayout = null;
		this.mProgressBar = null;
		
		// mSdkConfig is assigned before the superclass setup and before any message can reach
		// mHandler, which reads it for BACK_PRESSED.
		this.mSdkConfig = CreateSdkConfig();
		
		super.onCreate(savedInstanceState);

		   // The version check runs alongside startup and reports through handler when done.
		   new Thread(new CheckVersionTask()).start();		
		
		   
	}
	
	protected boolean IsSdkInited(){
		return this.mSdkInited;
	}

	
	/**
	 * When needShowLogin is true, first sends SdkFuncCallBack with {"loginWndLogout":true}; then,
	 * one second later on a Timer thread, sets mSdkInited and sends InitFinishCallBack.
	 */
	protected void NotifyInitSuccess(boolean needShowLogin){
		if(needShowLogin)
		{
			JSONObject jsonObj = new JSONObject();
			// If building the JSON fails, the game still gets SdkFuncCallBack, with an empty
			// string.
			String callParams = new String();
			try {
				jsonObj.put("loginWndLogout", true);
				callParams =jsonObj.toString();
			}catch(JSONException e){
				
			}
			Log.d("sgBase","Game.SdkFuncCallBack");
			
			UnityPlayer.UnitySendMessage("Game", "SdkFuncCallBack", callParams);
		}
		
		final Timer timer = new Timer();
		TimerTask task = new TimerTask(){
			public void run() {
				// Cancelling inside the task lets the Timer's thread end after this single run.
				timer.cancel();
				Log.d("sgBase","Game.InitFinishCallBack");
				mSdkInited = true;
				UnityPlayer.UnitySendMessage("Game", "InitFinishCallBack", "");
			}
		};
		timer.schedule(task, 1000);
	}
	
	/**
	 *  LOGIN CALL BACK FUNC 
	 *  failed param: ""
	 *  success param: 用户信息JSON，切换用户时额外带 "otherUser":"1"
	 */
	protected void NotifyLoginResult(TaskResultType taskResult, SGUserInfo sgUserInfo){
		// SUCCESS and SWITCH send LoginSuccessCallBack only when sgUserInfo is non-null and
		// serializes; otherwise, like CANCEL and FAIL, they send LoginFailCallBack with "".
		switch(taskResult){
		case SWITCH:
			boolean isSwitchOK = false;
			String switchCallBackParam = "";
			try {
				if(sgUserInfo!=null ){
					switchCallBackParam =sgUserInfo.toswitchJsonString();
					isSwitchOK = true;
				}
			}catch(JSONException e){
				
			}
			if(isSwitchOK){
				// A switched login counts as logged in for the update dialog, but unlike SUCCESS
				// it does not show the dialog here.
				hasSuccLogin = true;
				UnityPlayer.UnitySendMessage("Game", "LoginSuccessCallBack", switchCallBackParam);
			}
			else{
				Log.d("sgBase","Game.LoginFailCallBack");
				UnityPlayer.UnitySendMessage("Game", "LoginFailCallBack", "");			
			}
			break;
			
		case SUCCESS:
			boolean isloginOK = false;
			String callbackParam = "";
			try {
				if(sgUserInfo!=null ){
					callbackParam =sgUserInfo.toJsonString();
					isloginOK = true;
				}
				
			}catch(JSONException e){
				
			}
			if(isloginOK){
				hasSuccLogin = true;
				Log.d("sgBase","Game.LoginSuccessCallBack");
				// Same test as NeedUpdate: the dialog appears here when the version check finished
				// first.
				if(hasCheckFinish && mCurUpdateInfo != null && mCurUpdateInfo.needUpdate && hasShowUpdateDialog == false){
					showUpdataDialog();
				}
				UnityPlayer.UnitySendMessage("Game", "LoginSuccessCallBack", callbackParam);
			}
			else{
				Log.d("sgBase","Game.LoginFailCallBack");
				UnityPlayer.UnitySendMessage("Game", "LoginFailCallBack", "");			
			}
			break;
			
		case CANCEL:
		case FAIL:
			Log.d("sgBase","Game.LoginFailCallBack");
			UnityPlayer.UnitySendMessage("Game", "LoginFailCallBack", "");
			break;
		default:
			break;
		}
	}

	/**
	 * True while an update is known to be needed and the dialog has not yet been shown, letting a
	 * subclass hold back its own flow.
	 */
	protected boolean NeedUpdate(){
		if(hasCheckFinish && mCurUpdateInfo != null && mCurUpdateInfo.needUpdate && hasShowUpdateDialog == false){
			
			return true;
		}
		
		return false;
		
	}
	
	/**
	 * Pay CallBack func
	 * failed param : ""
	 * 
	 */
	protected void NotifyPayResult(TaskResultType taskResult, String callBackParam){
		switch(taskResult){
		case SUCCESS:
			Log.d("sgBase","Game.PaySuccessCallBack");
			// A null parameter is sent as "" so the game always gets a string.
			if(callBackParam != null)
				UnityPlayer.UnitySendMessage("Game", "PaySuccessCallBack", callBackParam);
			else
				UnityPlayer.UnitySendMessage("Game", "PaySuccessCallBack", "");
			break;
			
		case CANCEL:
		case FAIL:
			Log.d("sgBase","Game.PayFailCallBack");
			UnityPlayer.UnitySendMessage("Game", "PayFailCallBack", "");
			break;
		default:
			break;
		}
	}
	
	/**
	 * 通知游戏登出成功
	 */
	
	public void NotifyLogoutSuccess(){
		// Sends the same LogoutCallBack that SDKLogout sends.
		Log.d("sgBase","Game.LogoutCallBack");
		UnityPlayer.UnitySendMessage("Game", "LogoutCallBack", "");
	}
	
	/**
	 * function call by user selected "Quit" when quit menu is displayed to user.
	 */
	

	protected void NotifySelectQuitInQuitMenu(){
		this.finish();
		// finish alone would leave the process running; System.exit ends it right after.
		System.exit(0);
	}
	
	/**
	 * Unity call body
	 */
	
	protected void NotifyGame(String strMethod, String strParam){
		// Sends any method name and parameter to the "Game" object unchanged.
		UnityPlayer.UnitySendMessage("Game", strMethod, strParam);
	}
	
	/**
	 * Message codes handled by mHandler; LOGINEX uses 0x66, outside the run 0x01 to 0x0B.
	 */
	private static final int INIT_SDK = 	0x01;
	private static final int LOGIN 	= 	0x02;
	private static final int SWITCH_USER 	= 	0x03;
	private static final int LOG_OUT	= 	0x04;
	private static final int PAY_MONEY	= 	0x05;
	private static final int BACK_PRESSED = 0x06;
	private static final int SHOW_SPLASH = 0x07;
	private static final int SET_SPLASH_PROGRESS = 0x08;
	private static final int HIDE_SPLASH = 0x09;
	private static final int SDK_MSG = 0x0A;
	private static final int SDK_SPECIFIC_OPERATION = 0x0B;
	private static final int LOGINEX = 0x66;
	
	
	/**
	 * Codes for handler only, sent by CheckVersionTask.
	 */
	private static final int CHECK_UPDATE_FINISH = 0x01;
	private static final int CHECK_UNDATE_ERROR = 0x02;
	
	/**
	 * Carries PayWithAmount's arguments in msg.obj to the PAY_MONEY case.
	 */
	private class PayInfo{
		public String price;
		public String billNo;
		public String billTitle;
		public String roleId;
		public String zoneId;
		public String itemID;
		public String expend;
	}
	
	private class SdkMsgInfo{
		public String msg;
		public JSONObject jsonObj;
	}
	
	private class SdkSpecificOperInfo{
		public int operId;
		public Object param;
	}
	
	/**
	 * Holds the splash progress fraction in msg.obj for SET_SPLASH_PROGRESS.
	 */
	private class FloatData{
		public FloatData(float _data){
			this.data = _data;
		}
		public float data;
	}

	/**
	 * Every SDK request funnels through here, so subclass hooks and dialogs run on this handler's
	 * thread whichever thread called the public method.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg){
			
			switch(msg.what){
			case LOGINEX:
				// A pending forced update takes the place of login; once the dialog has been
				// shown, later requests go to the subclass. A non-forced update never blocks login
				// here.
				if(mCurUpdateInfo != null && mCurUpdateInfo.needUpdate && mCurUpdateInfo.force && hasShowUpdateDialog == false ){
					showUpdataDialog();
				}
				else
				{
					onSdkLoginEx(msg.arg1);
				}
				break;
			case INIT_SDK:
				onSdkInit();
				break;
			case LOGIN:
				
				if(mCurUpdateInfo != null && mCurUpdateInfo.needUpdate && mCurUpdateInfo.force && hasShowUpdateDialog == false ){
					showUpdataDialog();
				}
				else
				{
					onSdkLogin();	
				}
				break;
			case SWITCH_USER:
				onSdkSwitchUser();
				break;
			case LOG_OUT:
				onSdkLogout();
				break;
			case PAY_MONEY:
			{
				final PayInfo payInfo = (PayInfo)msg.obj;
				onSdkPay(payInfo.price, payInfo.billNo, payInfo.billTitle, payInfo.roleId, payInfo.zoneId, payInfo.itemID, payInfo.expend);	
			}
				break;
			case BACK_PRESSED:
				// With the default menu, onBackKeyPressed runs before the dialog is built; without
				// it, onBackKeyPressed is the only action.
				if(mSdkConfig.useDefaultQuitMenu){
					if(subHasDealBack() == false){
						onBackKeyPressed();
						AlertDialog.Builder bd=new AlertDialog.Builder(SGSdkBaseActivity.this);
						bd.setMessage(R.string.exit_game_info);  
						bd.setPositiveButton(R.string.exit_game_ok, new DialogInterface.OnClickListener() {  
							@Override  
							public void onClick(DialogInterface dialog, int which) { 
								onUserOperationInDefaultQuitMenu(true);
								// The hook runs before the process exits, so it gets its chance to
								// react to a quit.
								NotifySelectQuitInQuitMenu();
							}  
		
						});  
						bd.setNegativeButton(R.string.exit_game_cancel, new DialogInterface.OnClickListener() {
							  
							@Override
							public void onClick(DialogInterface dialog, int which) {
								onUserOperationInDefaultQuitMenu(false);
							}  
						}).show();
					}
				}
				else{
					onBackKeyPressed();
				}
				break;
				
			case SHOW_SPLASH:
			{
				// The splash view is built only once; a repeat SHOW_SPLASH while it exists only
				// resets isLoadFinsh.
				if(mRelLayout == null){

					
					Resources res=getResources();
					// The layout is looked up by name at run time and inflated from its XML
					// parser.
					@SuppressLint("ResourceType") XmlResourceParser xrp = res.getXml(res.getIdentifier("djsg_splash_ui","layout",getPackageName()));
					View loadingView = LayoutInflater.from(SGSdkBaseActivity.this).inflate(xrp, null);
					mRelLayout = (RelativeLayout)loadingView;
					mRelLayout.setVisibility(View.VISIBLE);
					mProgressBar = (ProgressBar)mRelLayout.findViewWithTag("djsg_progressbar");
					IntSize intSize = GetScreenSize();
					// Integer division: a 1080×1920 screen gives width 1080/5*3 = 648 and top
					// margin 1920/10*9 = 1728.
					int w = intSize.width/5*3;
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mProgressBar.getLayoutParams();
					params.width = w;
					params.height = 3;
					params.topMargin = intSize.height/10*9;
					
					// With max 1000, a progress fraction of 0.25 becomes 250 in
					// SET_SPLASH_PROGRESS.
					mProgressBar.setMax(1000);
					mProgressBar.setProgress(0);
					
					// Stays hidden until the image sequence ends with loading still unfinished
					// (mSplashHandler code 3).
					mProgressBar.setVisibility(View.INVISIBLE);
					
					ViewGroup.LayoutParams vParams=new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT); 
					addContentView(mRelLayout,vParams);
					DealGameSplash();
				}
				isLoadFinsh = false;
			}
				break;
			case HIDE_SPLASH:
			{
				isLoadFinsh = true;
				// If the three images have already played, the splash is removed now; otherwise
				// ShowGameSplash removes it when splashIndex reaches 3.
				if(splashIndex >= 3)
				{
					mSplashHandler.sendEmptyMessage(2);
				}
			}
				break;
			case SET_SPLASH_PROGRESS:
			{
				// Progress sent before SHOW_SPLASH or after the splash is removed is dropped with
				// a log line.
				if(mProgressBar == null){
					Log.d("sgBase","In msg:SET_SPLASH_PROGRESS,mProgress == null");
					break;
				}
				int max = mProgressBar.getMax();
				FloatData data = (FloatData)msg.obj;
				// Scales the fraction by max, e.g. 0.5 gives 500; values outside 0..1 are clamped
				// by ProgressBar.
				mProgressBar.setProgress(Math.round(max*data.data));
			}
				break;
			case SDK_MSG:
			{
				SdkMsgInfo info = (SdkMsgInfo)msg.obj;
				// onSdkMsg gets the message name and the whole parsed object, including its "msg"
				// key.
				onSdkMsg(info.msg, info.jsonObj);
			}
				break;
			case SDK_SPECIFIC_OPERATION:
			{
				SdkSpecificOperInfo info = (SdkSpecificOperInfo)msg.obj;
				onSDKSpecificOperation(info.operId, info.param);
			}
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Advanced by the splash worker threads and read on the handler thread, hence volatile.
	 */
	private volatile int splashIndex = 0;
	private volatile boolean isLoadFinsh = false;
	
	private void DealGameSplash(){
		splashIndex = 0;
		ShowGameSplash();
	}
	
	
	
	/**
	 * Codes: 0 fades in image splashIndex%3, 1 fades it out, 2 removes the splash and sends
	 * SplashShowFinish, 3 reveals the progress bar.
	 */
	private Handler mSplashHandler = new Handler(){
		public void handleMessage(Message msg){
			if(msg.what == 0){
				// Images are found by the tags djsg_imageview0 to djsg_imageview2.
				ImageView imgView = (ImageView)mRelLayout.findViewWithTag( String.format("djsg_imageview%d",splashIndex%3));
				AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
				fadeIn.setDuration(1000);
				fadeIn.setFillAfter(true);
				imgView.startAnimation(fadeIn);
			}
			else if(msg.what == 1){
				// The third image (index 2) is not faded out, so it stays on screen behind the
				// progress bar while loading continues.
				if(splashIndex != 2)
				{
					ImageView imgView = (ImageView)mRelLayout.findViewWithTag( String.format("djsg_imageview%d",splashIndex%3));
					AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
					fadeOut.setDuration(1000);
					fadeOut.setFillAfter(true);
					if(imgView != null)
						imgView.startAnimation(fadeOut);
				}
			}
			else if(msg.what == 2){
				if(mProgressBar != null){
					mProgressBar.setVisibility(View.GONE);
					mProgressBar = null;
				}
				if(mRelLayout != null){
					// Children are removed and the container hidden; nulling the fields makes a
					// later SHOW_SPLASH build a new splash.
					mRelLayout.removeAllViews();
					mRelLayout.setVisibility(View.GONE);
					mRelLayout = null;
				}
				
				UnityPlayer.UnitySendMessage("Game", "SplashShowFinish", "");
			}
			else if(msg.what == 3){
				// If loading finished between sending code 3 and handling it, the bar stays
				// hidden.
				if(isLoadFinsh == false && mProgressBar != null)
				{
					mProgressBar.setVisibility(View.VISIBLE);
				}
			}
		}
	};
	
	/**
	 * Each round runs on a new thread: fade in, wait 2 s, fade out, wait 1 s, then advance and
	 * recurse, so the three images take about 9 s. At index 3 it removes the splash if loading is
	 * done, or shows the progress bar and leaves removal to HIDE_SPLASH.
	 */
	public void ShowGameSplash(){
		if(splashIndex >= 3){
			if(isLoadFinsh == true){
				mSplashHandler.sendEmptyMessage(2);
			}
			else{
				mSplashHandler.sendEmptyMessage(3);
			}
		}
		else{
			Thread thread = new Thread(new Runnable(){
				public void run() {
					try{
						mSplashHandler.sendEmptyMessage(0);
						Thread.sleep(2000);
						mSplashHandler.sendEmptyMessage(1);
						Thread.sleep(1000);
					
					}catch(InterruptedException e){
						
					}
					
					// The index advances even if a sleep is interrupted, so the sequence always
					// reaches 3.
					splashIndex++;
					ShowGameSplash();
				}
			});
			
			thread.start();
		}
	}
	
	/**
	 * The flag is set first so the login and check paths that test it do not open a second dialog.
	 * Download opens the update url in a viewer activity and finishes this one.
	 */
	protected void showUpdataDialog() {
		hasShowUpdateDialog = true;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("New Update Available");
		builder.setMessage(mCurUpdateInfo.description);
		builder.setPositiveButton("Download", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				//用浏览器打开更新地址
				Intent intent = new Intent();  
				intent.setAction(Intent.ACTION_VIEW);
			    Uri content_url = Uri.parse(mCurUpdateInfo.url);
			    intent.setData(content_url);
			    startActivity(intent);
			    finish();
			}
		});
		// A forced update offers only Download; Cancel just closes the dialog.
		if(mCurUpdateInfo.force==false)
		builder.setNegativeButton("Canecl", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				
			}
		});
		AlertDialog dialog = builder.create();
		// Back presses and outside touches cannot dismiss it, so a button must be chosen.
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}
		
	/**
	 * Passes operId and param unchanged to onSDKSpecificOperation on the handler thread.
	 */
	protected void ExecuteSdkSpecificOperation(int operId, Object param){
		SdkSpecificOperInfo specificInfo = new SdkSpecificOperInfo();
		specificInfo.operId = operId;
		specificInfo.param = param;
		
		Message msg = new Message();
		msg.what = SDK_SPECIFIC_OPERATION;
		msg.obj = specificInfo;
		
		mHandler.sendMessage(msg);	
	}
	
	/**
	 * No guard: every call posts another INIT_SDK.
	 */
	public void InitSDK() {	
		Log.d("sgBase","InitSDK");
		
		Message msg = new Message();
		msg.what = INIT_SDK;
		mHandler.sendMessage(msg);
	}
		
	/**
	 * Posted even when the SDK is not initialized.
	 */
	public void SdkSwitchUser(){
		Message msg = new Message();
		msg.what = SWITCH_USER;
		mHandler.sendMessage(msg);
	}

	/**
	 * Tells the game it logged out without calling onSdkLogout, unlike SdkLogout.
	 */
	public void SDKLogout(){
		UnityPlayer.UnitySendMessage("Game", "LogoutCallBack", "");
	}
	
	public String GetSDKChannel(){
		return onGetSdkChannel();
	}
	/**
	 * Before init it posts INIT_SDK once and retries every 1200 ms until mSdkInited is set. E.g.
	 * if the subclass calls NotifyInitSuccess at 500 ms, the flag is set at 1500 ms, the retry at
	 * 1200 ms fails and the one at 2400 ms posts LOGIN.
	 */
	public void SdkLogin()
	{		
		if(mSdkInited)
		{
			Log.d("sgBase","SdkLogin");
			Message msg = new Message();
			msg.what = LOGIN;
			mHandler.sendMessage(msg);
		}
		else
		{
			Log.d("sgBase","Call SdkLogin , but mSdkInited == false , so call Init First");
			
			if(!mLoginInitCalled){
				mLoginInitCalled = true;
				InitSDK();
			}
			final Timer timer = new Timer();
			TimerTask task = new TimerTask(){
				public void run() {
					timer.cancel();
					SdkLogin();
				}
			};
			timer.schedule(task, 1200);
		}
	}
	
	/**
	 * Same retry scheme as SdkLogin, with loginType captured for each retry and passed as
	 * msg.arg1.
	 */
	public void SdkLoginEx(final int loginType)
	{		
		if(mSdkInited)
		{
			Log.d("sgBase","SdkLoginEx");
			Message msg = new Message();
			msg.what = LOGINEX;
			msg.arg1 = loginType;
			mHandler.sendMessage(msg);
		}
		else
		{
			Log.d("sgBase","Call SdkLoginEx , but mSdkInited == false , so call Init First");
			
			if(!mLoginInitCalled){
				mLoginInitCalled = true;
				InitSDK();
			}
			final Timer timer = new Timer();
			TimerTask task = new TimerTask(){
				public void run() {
					timer.cancel();
					SdkLoginEx(loginType);
				}
			};
			timer.schedule(task, 1200);
		}
	}	
		
	/**
	 * Posts the same LOGIN message as SdkLogin, but before init it answers LoginFailCallBack at
	 * once instead of waiting.
	 */
	public void SdkUserRegister(){
		if(mSdkInited)
		{
			Log.d("sgBase","SdkUserRegister");
			Message msg = new Message();
			msg.what = LOGIN;
			mHandler.sendMessage(msg);
		}
		else
		{
			Log.d("sgBase","Call SdkUserRegister , but mSdkInited == false , so notify login cancel");
			NotifyLoginResult(TaskResultType.CANCEL, null);
		}
	}
	
	/**
	 * Before init the request is only logged, and the game gets no callback.
	 */
	public void SdkLogout(){
		
		if(mSdkInited)
		{
			Log.d("sgBase","SdkLogout");
			Message msg = new Message();
			msg.what = LOG_OUT;
			mHandler.sendMessage(msg);
		}
		else
		{
			Log.d("sgBase","Call SdkLogout , but mSdkInited == false");
		}
	}
		
	/**
	 * Before init the game gets PayFailCallBack with "" instead of a payment.
	 */
	public void PayWithAmount(String price, String billNo, String billTitle,String roleId,String zoneId,String itemID, String expend){
		if(mSdkInited)
		{
			Log.d("sgBase","PayWithAmount");
			PayInfo payInfo = new PayInfo();
			payInfo.price = price;
			payInfo.billNo = billNo;
			payInfo.billTitle = billTitle;
			payInfo.roleId = roleId;
			payInfo.zoneId = zoneId;
			payInfo.itemID = itemID;
			payInfo.expend = expend;
			
			Message msg = new Message();
			msg.what = PAY_MONEY;
			msg.obj = payInfo;
			mHandler.sendMessage(msg);
		}
		else
		{
			Log.d("sgBase","Call PayWithAmount , but mSdkInited == false, so notify pay cancel");
			NotifyPayResult(TaskResultType.CANCEL, null);
		}
	}

	public void Game_HideSplashScreen(){
		Log.d("sgBase","Game_HideSplashScreen");
		Message msg = new Message();
		msg.what = HIDE_SPLASH;
		mHandler.sendMessage(msg);
	}

	public void Game_SplahScreenProgress(float value){
		Log.d("sgBase","Game_SplahScreenProgress");
		Message msg = new Message();
		msg.what = SET_SPLASH_PROGRESS;
		msg.obj = new FloatData(value);
		mHandler.sendMessage(msg);
	}

	public void Game_ShowSplashScreen(){
		Log.d("sgBase","Game_ShowSplashScreen");
		Message msg = new Message();
		msg.what = SHOW_SPLASH;
		mHandler.sendMessage(msg);
	}
	
	/**
	 * {"msg":"keyPressed","key":"back"}
	 */
	public void SdkMsgHandle(String msgInfoStr){
		Log.d("sgBase","SdkMsgHandle");
		try {
			JSONObject jsonObj = new JSONObject(msgInfoStr);
			String msgName;
				msgName = jsonObj.getString("msg");
			
			if(msgName.compareTo("keyPressed") == 0){
				String keyName;
				try {
					keyName = jsonObj.getString("key");
					if(keyName.compareTo("back") == 0){
						Message msg = new Message();
						msg.what = BACK_PRESSED;
						mHandler.sendMessage(msg);
					}
				} catch (JSONException e) {
				}
			}
			else
			{
				JSONObject msgContent = null;
				try{
					// A second parse gives onSdkMsg its own object, separate from jsonObj.
					msgContent = new JSONObject(msgInfoStr);
				}catch(JSONException e){
				}
				
				if(msgContent != null){
					SdkMsgInfo info = new SdkMsgInfo();
					info.msg = msgName;
					info.jsonObj = msgContent;
					Message msgSdk = new Message();
					msgSdk.what = SDK_MSG;
					msgSdk.obj = info;
					mHandler.sendMessage(msgSdk);
				}
			}
		} catch (JSONException e) {
			
		}
	}
	
	
	protected enum SdkHttpRequestMode{
		http,
		https,
	}
	
	/**
	 * Finish runs on the main thread via onPostExecute; httpResp is null when the request threw a
	 * protocol or I/O error.
	 */
	protected interface IHttpRequestFinishListener{
		public void Finish(HttpResponse httpResp, Object userData);
	}
	
	private class HttpRequestInfo{
		public HttpRequestInfo(HttpUriRequest httprequest, SdkHttpRequestMode httpRequestMode, IHttpRequestFinishListener finishListener, Object userData){
			this.httpRequest = httprequest;
			this.httpRequestMode = httpRequestMode;
			this.httpRequestFinishListener = finishListener;
			this.userData = userData;
		}
		
		public HttpUriRequest httpRequest;
		public SdkHttpRequestMode httpRequestMode;
		public IHttpRequestFinishListener httpRequestFinishListener;
		public Object userData;
	}
	
	private class HttpRequestTask extends AsyncTask<HttpRequestInfo, Void, HttpResponse>{	
	
		/**
		 * https mode builds a client for HTTP/1.1 with an ISO-8859-1 content charset and
		 * expect-continue, whose scheme registry holds only https on port 443 with the default SSL
		 * socket factory.
		 */
		private HttpClient GetHttpClient(SdkHttpRequestMode httpRequestMode){
			switch(httpRequestMode){
			case http:
			{
				return new DefaultHttpClient();
				}
			case https:
			{
				  BasicHttpParams params = new BasicHttpParams();
				  
				  HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		          HttpProtocolParams.setContentCharset(params, "ISO-8859-1");
		          HttpProtocolParams.setUseExpectContinue(params, true);
		          
		          SchemeRegistry schReg = new SchemeRegistry();
		          
		          schReg.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		          ThreadSafeClientConnManager tsCCM = new ThreadSafeClientConnManager(params, schReg);
		          return new DefaultHttpClient(tsCCM, params);
			}
			default:
			{
				return new DefaultHttpClient();
			}
			}
		}
		
		private HttpRequestInfo mHttpRequestInfo;
		
		protected HttpResponse doInBackground(HttpRequestInfo... args){
			// Only the first argument is used.
			this.mHttpRequestInfo = args[0];
			
			// A null info makes onPostExecute return without calling any listener.
			if(this.mHttpRequestInfo == null){
				return null;
			}
			
			HttpResponse httpResponse = null;
			
			try{
				HttpClient httpClient = GetHttpClient(this.mHttpRequestInfo.httpRequestMode);
				httpResponse = httpClient.execute(this.mHttpRequestInfo.httpRequest);
			}
			catch(ClientProtocolException e){
				
			}
			catch(IOException e){
				
			}
			return httpResponse;
		}
		
		/**
		 * AsyncTask runs this on the main thread with doInBackground's result, so the listener can
		 * touch the UI.
		 */
		protected void onPostExecute(HttpResponse  httpResponse) {
			if(this.mHttpRequestInfo == null){
				return;
			}
			
			if(this.mHttpRequestInfo.httpRequestFinishListener == null){
				return;
			} 
			
			this.mHttpRequestInfo.httpRequestFinishListener.Finish(httpResponse, this.mHttpRequestInfo.userData);
		}
	}
	
	/**
	 * Uses plain http and null userData.
	 */
	protected void ExecuteHttpRequest(HttpUriRequest httpRequest, IHttpRequestFinishListener finishListener){
		ExecuteHttpRequest(httpRequest, SdkHttpRequestMode.http, finishListener, null);
	}
	
	protected void ExecuteHttpRequest(HttpUriRequest httpRequest, SdkHttpRequestMode httpRequestMode, IHttpRequestFinishListener finishListener){
		ExecuteHttpRequest(httpRequest, httpRequestMode, finishListener, null);
	}
	
	protected void ExecuteHttpRequest(HttpUriRequest httpRequest, SdkHttpRequestMode httpRequestMode, IHttpRequestFinishListener finishListener, Object userData){
		// A new task is created per call because an AsyncTask can only be executed once.
		AsyncTask<HttpRequestInfo, Void, HttpResponse> httpRequestTask = new HttpRequestTask();
		
		HttpRequestInfo hti = new HttpRequestInfo(httpRequest, httpRequestMode, finishListener, userData);
		
		httpRequestTask.execute(hti);
	}
	
	/**
	 * Defaults are CALL_BACK logout and no default quit menu; as an inner class it is created from
	 * a subclass instance, typically inside CreateSdkConfig.
	 */
	public class SdkConfig{
		public SdkLogoutMethodMode sdkLogoutMethodMode;
		public boolean useDefaultQuitMenu;
		
		public SdkConfig(){
			this.sdkLogoutMethodMode = SdkLogoutMethodMode.CALL_BACK;
			this.useDefaultQuitMenu = false;
		}
	}
}
