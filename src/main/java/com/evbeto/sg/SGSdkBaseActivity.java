/*
 * Base Android activity that bridges a Unity game to a channel SDK that subclasses implement. Game
 * calls such as InitSDK, SdkLogin, PayWithAmount, the splash methods and SdkMsgHandle become
 * messages posted to mHandler, which runs the abstract onSdk* hooks and splash view changes on the
 * main thread. Subclasses report back through the Notify* methods, which call UnitySendMessage on
 * the "Game" object. On creation a background CheckVersionTask reads an XML update manifest, and
 * flags shared with the login path decide when an update dialog appears. mSdkInited holds back
 * login, logout and payment until the delayed timer in NotifyInitSuccess sets it.
 */
package com.evbeto.sg;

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
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.lorderio.sg.UnityPlayerNativeActivity;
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
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public abstract class SGSdkBaseActivity extends UnityPlayerNativeActivity{
	
	/**
	 * Written by CheckVersionTask on its worker thread and read on the main thread. It stays null
	 * until the check finishes, and also when getUpdataInfo returns null for a manifest without a
	 * root element.
	 */
	private UpdateInfo mCurUpdateInfo= null;
	/**
	 * Set by handler on either check result. NotifyLoginResult reads it to know whether it must
	 * show the dialog itself or leave that to handler.
	 */
	public boolean hasCheckFinish = false;
	/**
	 * Once true, the forced-update gate in mHandler lets later login attempts through, and
	 * NotifyLoginResult won't show the dialog a second time.
	 */
	public boolean hasShowUpdateDialog = false;
	public boolean hasSuccLogin = false;
	
	/**
	 * Built during field initialization, which runs on the main thread where the activity is
	 * created, so this Handler delivers on the main Looper. It receives what=1 after a completed
	 * check and what=2 after a failed one.
	 */
	Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			switch(msg.what){
			case 1://check finish
				hasCheckFinish = true;
				// The dialog needs both a finished check and a successful login. Whichever event
				// comes second shows it: this branch covers a check that finishes after login, and
				// NotifyLoginResult covers a login that succeeds after the check.
				if (hasSuccLogin==true)
				{
					if (mCurUpdateInfo!=null && mCurUpdateInfo.needUpdate==true)
					{
						showUpdataDialog();
					}
				}

				break;
				
			case 2://check error
				hasCheckFinish = true;
				break;
			}
		}
	};
	
	public static String TAG = "SGSdkBaseActivity";
	/**
	 * Manifest location that CheckVersionTask fetches over HTTPS.
	 */
	private static String update_check_url = "https://update.game.example/APKCheckUpdate.xml";
	
	/** 
	* @Description: 解析xml文件
	*/
	public UpdateInfo getUpdataInfo(InputStream is) throws Exception {
		
		// Root children are package elements. The one whose "package" attribute equals this app's
		// package name supplies url and desc. Its child elements are matched by their "name"
		// attribute as prefixes of the installed versionName. Example: versionName "1.2.3" with
		// name "1.2" gives needUpdate true. When no package matches, or one of the four caught
		// exceptions occurs, a default UpdateInfo with needUpdate false comes back. Any other
		// exception propagates to the caller.
		UpdateInfo result = new UpdateInfo();
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		        
		try {
			DocumentBuilder builder = factory.newDocumentBuilder();       
			// 不加载外部实体
			builder.setEntityResolver(new EntityResolver() {
				// Every external entity or DTD reference resolves to empty input, so parsing reads
				// nothing beyond the given stream.
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			Document document = builder.parse(is);       
			Element rootElement = document.getDocumentElement();
			
			if (rootElement==null)
			{
				return null;
			}
			
			NodeList packageNodes = rootElement.getChildNodes();
			
			if (packageNodes == null)
			{
				return null;
			}
			
			String curPackageName = getPackageManager().getPackageInfo(getPackageName(), 0).packageName;
			
			// There is no break after a match, so if several package elements carry this package
			// name, the last one's values are kept.
			for(int i=0; i<packageNodes.getLength(); i++)
			{
				Node packageNode = packageNodes.item(i);
				if (packageNode==null || packageNode.getNodeType()!=Node.ELEMENT_NODE)
				{
					continue;
				}
				
				Node curPackageNode = packageNode.getAttributes().getNamedItem("package");
				String curPackageValue = curPackageNode == null ? null : curPackageNode.getNodeValue();
				
				// equals(null) is false, so package elements without a "package" attribute are
				// skipped.
				if (curPackageName.equals(curPackageValue)==false)
				{
					continue;
				}
								
				Node node = packageNode.getAttributes().getNamedItem("url");
				String url = node.getNodeValue();
				Node desc_node = packageNode.getAttributes().getNamedItem("desc");
				String desc = desc_node.getNodeValue(); 
				
				result.url = url;
				result.description = desc;
				result.packageName = curPackageValue;
				
				// Reset for each matching package element, so an earlier match's flags can't carry
				// over.
				result.needUpdate = false;
				result.force = false;
				
				NodeList channelNodes = packageNode.getChildNodes();
				
				if (channelNodes == null)
				{
					return result;
				}
				
				//判断是否针对本版本更新
				for(int j=0; j<channelNodes.getLength(); j++)
				{
					Node channelNode = channelNodes.item(j);
					if (channelNode==null || channelNode.getNodeType()!=Node.ELEMENT_NODE)
					{
						continue;
					}
					
					Node node_name = channelNode.getAttributes().getNamedItem("name");
					String name = node_name == null ? null : node_name.getNodeValue();
					
					if (name !=null)
					{	
						// The first channel element whose name prefixes the version decides the
						// result, because of the break below. force counts only when its attribute
						// text starts with "true".
						if (getVersionName().startsWith(name)==true)
						{	
					    	result.needUpdate = true;
							//判断是否强制更新
							Node node_force = channelNode.getAttributes().getNamedItem("force");
							String force = node_force == null ? null : node_force.getNodeValue();
							if (force!=null && force.startsWith("true")==true)
							{
								result.force = true;
							}
							else
							{					
								result.force = false;
							}
							break;
						}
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
		
		return result;
	}	
	
	/**
	 * Installed versionName of this app, used for the prefix match against channel names.
	 */
	private String getVersionName() throws Exception {  

		  PackageManager packageManager = getPackageManager();  

		  PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(), 0);  

		  return packInfo.versionName;  
		} 
	
	/** 
	* @Description: 根据URL下载文件，保存为外部存储中的update.apk，并在对话框中显示下载进度
	*/  
	public static void getFileFromServer(String path, ProgressDialog pd) throws Exception { 
		//如果相等的话表示当前的sdcard挂载在手机上并且是可用的 
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) { 
			// Runs only when external storage is mounted; otherwise it returns without touching
			// the dialog. The file goes to update.apk at the external storage root and replaces
			// any existing file. The dialog maximum comes from the response's reported content
			// length.
			URL url = new URL(path); 
			HttpURLConnection conn = (HttpURLConnection) url.openConnection(); 
			conn.setConnectTimeout(5000);
			//获取到文件的大小  
			pd.setMax(conn.getContentLength());  
			InputStream is = conn.getInputStream(); 
			File file = new File(Environment.getExternalStorageDirectory(), "update.apk"); 
			FileOutputStream fos = new FileOutputStream(file);  
			BufferedInputStream bis = new BufferedInputStream(is); 
			byte[] buffer = new byte[1024]; 
			int len ; 
			// Cumulative byte count, so the progress shown is absolute against the maximum.
			// Example: after three full 1024-byte reads, progress is 3072.
			int total=0; 
			try {
			while((len =bis.read(buffer))!=-1){ 
				fos.write(buffer, 0, len); 
				total+= len; 
	            //获取当前下载量 
				pd.setProgress(total); 
			} 
			} finally {
			// Streams close even when a read throws; the exception still reaches the caller.
			fos.close(); 
			bis.close(); 
			is.close(); 
			}
		} 
	} 
	
	/**
	 * Started on its own thread from onCreate because it does network I/O. It posts what=1 on
	 * completion even when the parsed result is null, and what=2 on any exception, including those
	 * rethrown by getUpdataInfo.
	 */
	public class CheckVersionTask implements Runnable {

		   public void run() {
		    try {
		     //包装成url的对象  
		     URL url = new URL(update_check_url);     
		     HttpURLConnection conn = (HttpURLConnection) url.openConnection();   
		     conn.setConnectTimeout(5000);
		     InputStream is =conn.getInputStream();
			 // The stream is closed and the connection released before the result is posted,
			 // whether or not parsing succeeded.
			 try {
			 mCurUpdateInfo =getUpdataInfo(is);  
			 } finally {
			 is.close();
			 conn.disconnect();
			 }
			 Log.i(TAG, "版本号检查完成 ");
			 Message msg = new Message();
			 msg.what = 1;
			 handler.sendMessage(msg);
		     } catch (Exception e) {
			     Log.i(TAG, "版本号检查失败 ");
			     Message msg = new Message();
				 msg.what = 2;
				 handler.sendMessage(msg);
			     e.printStackTrace();
		     } 
	    }
	}
	  
	/**
	 * Callers must make sure mCurUpdateInfo is non-null. The flag is set first so the gate in
	 * mHandler and the check in NotifyLoginResult see the dialog as already shown. The download
	 * button opens the manifest URL with ACTION_VIEW and finishes this activity.
	 */
	protected void showUpdataDialog() {
		hasShowUpdateDialog = true;
		AlertDialog.Builder builder = new AlertDialog.Builder(this) ;
		builder.setTitle("新版本需要更新");
		builder.setMessage(mCurUpdateInfo.description);
		builder.setPositiveButton("下载版本", new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {            
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_VIEW);
						Uri content_url =   Uri.parse(mCurUpdateInfo.url);   
						intent.setData(content_url);    
						startActivity(intent);    
						finish();
					}
				});
		
		// Only a non-forced update gets a cancel button. Since the dialog can't be cancelled by
		// BACK or an outside touch, a forced update leaves download as the only way out.
		if (mCurUpdateInfo.force == false)
		{
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
									
							public void onClick(DialogInterface dialog, int which) {
										
									}
						});
		}
		AlertDialog dialog = builder.create();
		dialog.setCancelable(false);   // 禁用BACK键
		dialog.setCanceledOnTouchOutside(false);  // 禁止触碰空白区
	    dialog.show();
	}

	/**
	 * Defaults mean "no update". These are also what a caller gets when no package element
	 * matches.
	 */
	public class UpdateInfo{
		public boolean needUpdate = false;
		public boolean force = false;
		public String url = "";
		public String description = "";
		public String packageName = "";
	}
	
	protected enum ShowFloatWindowTime
	{
		NO_SHOW,
		AFTER_INIT,
		AFTER_LOGIN,
	}	
	
	protected enum SdkLogoutMethodMode
	{
		// Sdk的退出方法是立即返回
		INSTANT_RETURN,
	
		// Sdk的退出方法是通过CallBack来通知最终退出
		CALL_BACK,
	}
	
	/**
	 * Created once in onCreate through CreateSdkConfig. sdkLogoutMethodMode decides whether
	 * NotifyLogoutSuccess informs the game, and useDefaultQuitMenu decides how BACK_PRESSED is
	 * handled.
	 */
	protected class SdkConfig
	{
		public SdkLogoutMethodMode sdkLogoutMethodMode;
		public boolean useDefaultQuitMenu;
		
		public SdkConfig()
		{
			sdkLogoutMethodMode = SdkLogoutMethodMode.CALL_BACK;
			useDefaultQuitMenu = false;
		}
	}
	
	/**
	 * Called from onCreate before super.onCreate, so it must not rely on the Unity player being
	 * set up.
	 */
	protected abstract SdkConfig CreateSdkConfig();
	
	/**
	 * Unlike the other hooks, this one runs directly on the caller's thread through GetSDKChannel
	 * rather than through mHandler.
	 */
	protected abstract String onGetSdkChannel();
	protected abstract void onSdkInit();
	protected abstract void onSdkLogin();
	protected abstract void onSdkPay(String price,String billNo,String billTitle, String roleId, String zoneId, String itemID, String expend);
	protected abstract void onSdkSwitchUser();
	protected abstract void onSdkLogout();
	protected abstract void onBackKeyPressed();
	
	/**
	 * Matters only when useDefaultQuitMenu is true. Returning true suppresses both
	 * onBackKeyPressed and the built-in quit dialog.
	 */
	protected boolean subHasDealBack()
	{
		return false;
	}
	
	protected class SGUserInfo
	{
		public String uid;
		public String nickName;
		
		public SGUserInfo(){}
		public SGUserInfo(String uid,String nickName)
		{
			this.uid = uid;
			this.nickName = nickName;
		}
		
		/**
		 * Produces an object with "uid" and "nickName". org.json drops a key whose value is null.
		 */
		public String toJsonString() throws JSONException
		{
			JSONObject json = new JSONObject();
			json.put("uid", uid);
			json.put("nickName", nickName);
			
			return json.toString();
		}
	}
	
	protected boolean IsSdkInited()
	{
		return mSdkInited;
	}
	
	/**
	 * volatile because the NotifyInitSuccess timer thread sets mSdkInited while game-facing
	 * methods read it from other threads. mLoginInitCalled makes the retrying login paths call
	 * InitSDK only once.
	 */
	private volatile boolean mSdkInited;
	private volatile boolean mLoginInitCalled;
	private SdkConfig mSdkConfig;
	
	@Override
	protected void onCreate(Bundle saveInfo)
	{
		// State is reset before super.onCreate. The update check starts only afterwards and runs
		// alongside SDK init and login.
		mSdkInited = false;
		mRelLayout = null;
		mImg = null;
		mProgressBar = null;
		mSdkConfig = CreateSdkConfig();
		super.onCreate(saveInfo);
		
 		new Thread(new CheckVersionTask()).start();
	}
	
	private ImageView mImg;
	private ProgressBar mProgressBar;
	private RelativeLayout mRelLayout;
	
	private class IntSize
	{
		int width;
		int height;
	}
	
	private IntSize GetScreenSize()
	{
		DisplayMetrics dm = new DisplayMetrics();  
		getWindowManager().getDefaultDisplay().getMetrics(dm);  
		IntSize intSize = new IntSize();
		intSize.width = dm.widthPixels;
		intSize.height = dm.heightPixels;		
		
		return intSize;
	}
	
	private class SdkMsgInfo
	{
		public String msg;
		public JSONObject jsonObj;
	}
	
	private class PayInfo
	{
		public String price;
		public String billNo;
		public String billTitle;
		public String roleId;
		public String zoneId;
		public String itemID;
		public String expend;
	}
	
	private class SdkSpecificOperInfo
	{
		public int operId;
		public Object param;
	}
	
	/**
	 * what codes for mHandler. LOGINEX uses 102 so it can't collide with the single-digit codes.
	 */
	static private final int INIT_SDK = 1;
	static private final int LOGIN = 2;
	static private final int LOGINEX = 102;
	static private final int SWITCH_USER = 3;
	static private final int LOG_OUT = 4;
	static private final int PAY_MONEY = 5;
	static private final int BACK_PRESSED = 6;
	
	static private final int SHOW_SPLASH = 7;
	static private final int SET_SPLASH_PROGRESS = 8;
	static private final int HIDE_SPLASH = 9;
	
	static private final int SDK_MSG = 10;
	static private final int SDK_SPECIFIC_OPERATION = 11;
	
	/**
	 * Every game-facing entry point funnels through here, so subclass hooks and view changes run
	 * on the main thread in the order they were posted.
	 */
	private Handler mHandler =new Handler()
	{		
		@Override
		public void handleMessage(Message msg)
		{			
			if(msg.what == INIT_SDK)
			{
				onSdkInit();
			}else if(msg.what == LOGIN){
				// Login proceeds unless a forced update is known and its dialog hasn't been shown.
				// Example: needUpdate and force both true, dialog not yet shown → the dialog
				// appears and this login message is dropped. A later login passes because
				// hasShowUpdateDialog is now true.
				if (mCurUpdateInfo==null || mCurUpdateInfo.needUpdate==false || mCurUpdateInfo.force==false || hasShowUpdateDialog==true)
				{
					onSdkLogin();
				}
				else
				{
					showUpdataDialog();
				}
			}
			else if(msg.what == LOGINEX){
				if (mCurUpdateInfo==null || mCurUpdateInfo.needUpdate==false || mCurUpdateInfo.force==false || hasShowUpdateDialog==true)
				{
					onSdkLoginEx(msg.arg1);
				}
				else
				{
					showUpdataDialog();
				}
			}
			else if(msg.what == PAY_MONEY){
				PayInfo payInfo = (PayInfo)msg.obj;
				onSdkPay(payInfo.price,payInfo.billNo,payInfo.billTitle,payInfo.roleId,payInfo.zoneId,payInfo.itemID,payInfo.expend);
			}
			else if(msg.what == SWITCH_USER)
			{
				onSdkSwitchUser();
			}
			else if(msg.what == LOG_OUT)
			{
				onSdkLogout();
			}else if (msg.what == BACK_PRESSED)
			{
				// Without the default quit menu, the subclass alone handles BACK.
				if (mSdkConfig.useDefaultQuitMenu == false)
				{
					onBackKeyPressed();					
				}
				else
				{
					if (subHasDealBack()==false)
					{
					onBackKeyPressed();
					// onBackKeyPressed still runs before this dialog. Choosing quit reports true
					// to the subclass and then exits the process through
					// NotifySelectQuitInQuitMenu; cancelling only reports false.
					new AlertDialog.Builder(SGSdkBaseActivity.this).setMessage("是否要退出?").setPositiveButton("退出",new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog,int which) {
				        	   onUserOperationInDefaultQuitMenu(true);
				        	   NotifySelectQuitInQuitMenu();
				           }
				           }).setNegativeButton("取消",new DialogInterface.OnClickListener() {
				        	   public void onClick(DialogInterface dialog, int which) {
				        		   onUserOperationInDefaultQuitMenu(false);
				           		}
				           }).show();
					}
				}
			}
			else if (msg.what == SHOW_SPLASH)
			{
				// The null check stops a repeated SHOW_SPLASH from adding a second splash view.
				// HIDE_SPLASH clears the field so a later show can inflate again.
				if (mRelLayout==null)
				{
					Resources resources = getResources();
					String layout = "djsg_splash_ui";
					// The layout is looked up by name at runtime and its child views are found by
					// tag, so the resource must exist under these names in the app's package.
					int layout_id = resources.getIdentifier(layout, "layout", getPackageName());
					XmlResourceParser xmlParser = resources.getXml(layout_id);
					
					LayoutInflater inflater = LayoutInflater.from(SGSdkBaseActivity.this);
					View view = inflater.inflate(xmlParser, null);
					
					mRelLayout =(RelativeLayout) view;
					mRelLayout.setVisibility(View.VISIBLE);
					mImg = (ImageView) mRelLayout.findViewWithTag("djsg_imageview");
					mProgressBar = (ProgressBar) mRelLayout.findViewWithTag("djsg_progressbar");

					IntSize screenSize = GetScreenSize();
					
					// Integer division runs before multiplying. Example: width 1080 → 1080/5*3 =
					// 648 px bar width; height 1920 → 1920/5*4 = 1536 px top margin. The bar
					// height is 3 px.
					int progress_width = (screenSize.width/5*3);
					
					RelativeLayout.LayoutParams progressParams = (RelativeLayout.LayoutParams)mProgressBar.getLayoutParams();
					progressParams.width = progress_width;
					progressParams.height = 3;
					progressParams.topMargin = (screenSize.height/5*4);
					
					// Max 1000 lets SET_SPLASH_PROGRESS map a fraction to steps. Example: 0.25 →
					// round(1000*0.25) = 250.
					mProgressBar.setMax(1000);
					mProgressBar.setProgress(0);
					
					mImg.setVisibility(View.VISIBLE);
					mProgressBar.setVisibility(View.VISIBLE);
					
					ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,  
							ViewGroup.LayoutParams.MATCH_PARENT); 
					addContentView(mRelLayout, layoutParams);
				}
			}
			else if (msg.what == SET_SPLASH_PROGRESS)
			{
				if (mProgressBar==null)
				{
					Log.d("sgBase","In msg:SET_SPLASH_PROGRESS,mProgress == null");
				}
				else
				{
					int max = mProgressBar.getMax();
					FloatData data = (FloatData)msg.obj;
					// The float travels wrapped in FloatData because Message.obj needs an object.
					mProgressBar.setProgress( Math.round(max*data.data));
				}
			}
			else if (msg.what == HIDE_SPLASH)
			{
				// The children are removed and the container hidden, but the container stays in
				// the content view. Nulling the fields lets SET_SPLASH_PROGRESS log and ignore
				// late updates.
				if (mImg!=null)
				{
					mImg.setVisibility(View.GONE);
					mImg = null;
				}
				
				if (mProgressBar!=null)
				{
					mProgressBar.setVisibility(View.GONE);
					mProgressBar = null;
				}
				
				if (mRelLayout!=null) 
				{
					mRelLayout.removeAllViews();
					mRelLayout.setVisibility(View.GONE);
					mRelLayout = null;
				}
			}
			else if (msg.what == SDK_MSG)
			{
				// The full parsed JSON goes along with the msg name, so subclasses can read any
				// extra fields.
				SdkMsgInfo msgInfo = (SdkMsgInfo)msg.obj;
				onSdkMsg(msgInfo.msg,msgInfo.jsonObj);
			}
			else if (msg.what == SDK_SPECIFIC_OPERATION)
			{
				SdkSpecificOperInfo operInfo = (SdkSpecificOperInfo)msg.obj;
				onSDKSpecificOperation(operInfo.operId,operInfo.param);
			}
		}
	};	
	
	/**
	 * No-op by default. It receives every SdkMsgHandle message except the back-key one.
	 */
	protected void onSdkMsg(String msg,JSONObject jsonObj)
	{
		
	}
	
	/**
	 * Posted rather than called directly so that onSDKSpecificOperation runs on the main thread
	 * whatever thread calls this.
	 */
	protected void ExecuteSdkSpecificOperation(int operId,Object param)			
	{
		SdkSpecificOperInfo operInfo = new SdkSpecificOperInfo();
		operInfo.operId = operId;
		operInfo.param = param;
		
		Message msg =new Message();
		msg.what = SDK_SPECIFIC_OPERATION;
		msg.obj = operInfo;
		mHandler.sendMessage(msg);
	}
	
	protected void onSDKSpecificOperation(int operId,Object param)
	{
		
	}
	
	protected void onSdkLoginEx(int loginType){
		
	}
	
	protected void onUserOperationInDefaultQuitMenu(boolean isQuit){}
	
		protected void NotifyInitSuccess(boolean splash_showed)
		{
			
			// When a splash was shown, the game first gets SdkFuncCallBack with
			// {"loginWndLogout":true}. The payload stays an empty string if building the JSON
			// fails.
			if (splash_showed)
			{
				String msg = new String();
				
				try
				{
					JSONObject json = new JSONObject();
					json.put("loginWndLogout", true);
					msg = json.toString();	
				}catch(JSONException e) {
				} 
				
				Log.d("sgBase","Game.SdkFuncCallBack");
				UnityPlayer.UnitySendMessage("Game", "SdkFuncCallBack", msg);
			} 
				
				int initFinishDelay = 1000;
				
			// One-shot timer: after 1000 ms, on the timer's thread, it marks the SDK as
			// initialized and sends InitFinishCallBack. Cancelling inside run ends the timer
			// thread. Until then, the login paths keep retrying.
			final Timer timer = new Timer();
			TimerTask t = new TimerTask() {  
				     public void run() {  
				 		timer.cancel();
				 		Log.d("sgBase","Game.InitFinishCallBack");
				 		mSdkInited = true;
				 		UnityPlayer.UnitySendMessage("Game", "InitFinishCallBack", "");
				     }  
				};  
				timer.schedule(t, initFinishDelay);
				

		}

	
		
		protected void NotifyLoginResult(TaskResultType result,SGUserInfo userInfo)
		{
			switch(result)
			{
			case SUCCESS:
				
				// SUCCESS with a null userInfo, or with a failed JSON build, is reported to the
				// game as LoginFailCallBack.
				boolean isSendSuccess = false;
				String msg = "";
				try
				{
					if (userInfo!=null)
					{
						msg = userInfo.toJsonString();
						isSendSuccess = true;
					}
				}catch(JSONException e) 
				{
					
				}	 
				if (isSendSuccess)
				{
					hasSuccLogin = true;
					Log.d("sgBase","Game.LoginSuccessCallBack");
					
					// If the check hasn't finished yet, handler shows the dialog when what=1
					// arrives, because hasSuccLogin is already true.
					if (hasCheckFinish==true)
					{
						if (mCurUpdateInfo!=null && mCurUpdateInfo.needUpdate==true && hasShowUpdateDialog==false)
						{
							showUpdataDialog();
						}
					}
					UnityPlayer.UnitySendMessage("Game", "LoginSuccessCallBack", msg);	
				}
				else
				{
					Log.d("sgBase","Game.LoginFailCallBack");
					UnityPlayer.UnitySendMessage("Game", "LoginFailCallBack", "");
				}
				break;
			case CANCEL:
			case FAIL:
				Log.d("sgBase","Game.LoginFailCallBack");
				UnityPlayer.UnitySendMessage("Game", "LoginFailCallBack", "");
				break;
			}
		}
		
		protected void NotifyPayResult(TaskResultType result)
		{
			switch(result)
			{
			case SUCCESS:
				Log.d("sgBase","Game.PaySuccessCallBack");
				UnityPlayer.UnitySendMessage("Game", "PaySuccessCallBack", "");
				break;
			case CANCEL:
			case FAIL:
				Log.d("sgBase","Game.PayFailCallBack");
				UnityPlayer.UnitySendMessage("Game", "PayFailCallBack", "");
				break;
			}
		}
		
		public void NotifyLogoutSuccess()
		{
			// In INSTANT_RETURN mode the game gets no logout callback from here.
			if(mSdkConfig.sdkLogoutMethodMode == SdkLogoutMethodMode.CALL_BACK)
			{
				Log.d("sgBase","Game.LogoutCallBack");
				UnityPlayer.UnitySendMessage("Game", "LogoutCallBack", "");
			}
		}
		
		protected void NotifySelectQuitInQuitMenu()
		{
			// finish() is followed by System.exit(0), which ends the whole process, not only this
			// activity.
			finish();
			System.exit(0);
		}
		
		/**
		 * Lets subclasses call any method on the "Game" object with one string argument.
		 */
		protected void NotifyGame(String methodName,String param)
		{
			UnityPlayer.UnitySendMessage("Game", methodName, param);
		}
		
		public void InitSDK()
		{
			Log.d("sgBase","InitSDK");
			Message msg =new Message();
			msg.what = INIT_SDK;
			mHandler.sendMessage(msg);
		}	
		
		public String GetSDKChannel()
		{
			return onGetSdkChannel();
		}
		
		public void SdkLogin()
		{
			// Before init this triggers InitSDK only once, then retries every 1200 ms, each time
			// with a fresh one-shot Timer. Example: if init completes 1000 ms after
			// NotifyInitSuccess, a retry at 1200 ms posts LOGIN. The retries run on timer threads,
			// and posting to mHandler moves the work to the main thread.
			if(mSdkInited)
			{
				Log.d("sgBase","SdkLogin");
				Message msg =new Message();
				msg.what = LOGIN;
				mHandler.sendMessage(msg);
			}
			else
			{
				Log.d("sgBase","Call SdkLogin , but mSdkInited == false , so call Init First");
				if (!mLoginInitCalled)
				{
					mLoginInitCalled = true;
					InitSDK();
				}
				final Timer timer = new Timer();
				TimerTask t = new TimerTask() {  
				     public void run() {  
				      timer.cancel();
				      SdkLogin();
				     }  
				};  
				timer.schedule(t, 1200); 
				
			}
		}
		/**
		 * Same retry scheme as SdkLogin. loginType rides in arg1 and reaches onSdkLoginEx through
		 * the same forced-update gate.
		 */
		public void SdkLoginEx(final int loginType){
			if(mSdkInited)
			{
				Log.d("sgBase","SdkLoginEx");
				Message msg =new Message();
				msg.what = LOGINEX;
				msg.arg1 = loginType;
				mHandler.sendMessage(msg);
			}
			else
			{
				Log.d("sgBase","Call SdkLoginEx , but mSdkInited == false , so call Init First");
				if (!mLoginInitCalled)
				{
					mLoginInitCalled = true;
					InitSDK();
				}
				final Timer timer = new Timer();
				TimerTask t = new TimerTask() {  
				     public void run() {  
				      timer.cancel();
				      SdkLoginEx(loginType);
				     }  
				};  
				timer.schedule(t, 1200); 
				
			}
		}
		/**
		 * Posts the same LOGIN message as SdkLogin. Before init it reports a cancelled login
		 * instead of retrying.
		 */
		public void SdkUserRegister(){
			if(mSdkInited)
			{
				Log.d("sgBase","SdkUserRegister");
				Message msg =new Message();
				msg.what = LOGIN;
				mHandler.sendMessage(msg);
			}
			else
			{
				Log.d("sgBase","Call SdkUserRegister , but mSdkInited == false , so notify login cancel");
				NotifyLoginResult(TaskResultType.CANCEL,null);
			}
		}
		/**
		 * Before init the call is logged and dropped; the game gets no callback.
		 */
		public void SdkLogout()
		{
			if(mSdkInited)
			{
				Log.d("sgBase","SdkLogout");
				Message msg =new Message();
				msg.what = LOG_OUT;
				mHandler.sendMessage(msg);
			}
			else
			{
				Log.d("sgBase","Call SdkLogout , but mSdkInited == false");
			}
		}
		
		/**
		 * Before init the game gets PayFailCallBack through NotifyPayResult(CANCEL) instead of a
		 * payment attempt.
		 */
		public void PayWithAmount(String price,String billNo,String billTitle, String roleId, String zoneId, String itemID, String expend)
		{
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
				
				Message msg =new Message();
				msg.what = PAY_MONEY;	
				msg.obj = payInfo;
				mHandler.sendMessage(msg);
			}
			else
			{
				Log.d("sgBase","Call PayWithAmount , but mSdkInited == false, so notify pay cancel");
				NotifyPayResult(TaskResultType.CANCEL);
			}
		}
		
		private class FloatData
		{
			public float data;
			
			public FloatData(float v)
			{
				data = v;
			}
		}
		
		//SplashApi
		public void Game_HideSplashScreen()
		{
			Log.d("sgBase","Game_HideSplashScreen");
			Message msg = new Message();
			msg.what = HIDE_SPLASH;
			mHandler.sendMessage(msg);
		}

		/**
		 * The value is used as a fraction of the bar's maximum. Example: 0.5 fills 500 of 1000
		 * steps.
		 */
		public void Game_SplahScreenProgress(float percent)
		{
			Log.d("sgBase","Game_SplahScreenProgress");
			Message msg = new Message();
			msg.what = SET_SPLASH_PROGRESS;
			msg.obj = new FloatData(percent);
			mHandler.sendMessage(msg);
		}

		public void Game_ShowSplashScreen()
		{
			Log.d("sgBase","Game_ShowSplashScreen");
			Message msg = new Message();
			msg.what = SHOW_SPLASH;
			mHandler.sendMessage(msg);
		}
		
		/**
		 * Malformed JSON or a missing "msg" or "key" is ignored silently.
		 * {"msg":"keyPressed","key":"back"} posts BACK_PRESSED, and other key values do nothing.
		 * Any other msg is forwarded with its parsed object to onSdkMsg on the main thread.
		 */
		public void SdkMsgHandle(String _extData )
		{		
			
			Log.d("sgBase","SdkMsgHandle");
			
			JSONObject jsonObj;
			try	
			{
				jsonObj = new JSONObject(_extData);	
			}catch (JSONException e) {
				return;
			}

			String msg = null;
			try	{
				msg = jsonObj.getString("msg");
			}catch (JSONException e) {
				return;
			}

			if (msg.compareTo("keyPressed")==0)
			{
				String key = null;
				try	{
					 key = jsonObj.getString("key");
				}catch (JSONException e) {
					return;
				}	
				
				if (key.compareTo("back")==0)
				{
					Message msgPressed = new Message();
					msgPressed.what = BACK_PRESSED;
					mHandler.sendMessage(msgPressed);
					return;
				}
			}
			else
			{
				JSONObject dataObj = null;
				try	
				{
					dataObj = new JSONObject(_extData);	
				}catch (JSONException e) {
				}
				
				if (dataObj==null)
					return;
				
				SdkMsgInfo msgObj =new SdkMsgInfo();
				msgObj.msg = msg;
				msgObj.jsonObj = dataObj;
				
				Message msgSend =new Message();
				msgSend.what = SDK_MSG;
				msgSend.obj = msgObj;
				mHandler.sendMessage(msgSend);
			}
			return;
		}
		
		protected enum TaskResultType {
			SUCCESS,
			CANCEL,
			FAIL
		}
		
	//支持各种方式访问网络的类

	private class HttpRequestInfo
	{
		public HttpUriRequest httpRequest;
		public SdkHttpRequestMode httpRequestMode;
		public IHttpRequestFinishListener httpRequestFinishListener;
		public Object userData;
		
		public HttpRequestInfo(HttpUriRequest _httpRequest,SdkHttpRequestMode _httpRequestMode, IHttpRequestFinishListener _httpRequestFinishListener,Object _userData)
		{
			httpRequest = _httpRequest;
			httpRequestMode = _httpRequestMode;
			httpRequestFinishListener = _httpRequestFinishListener;
			userData = _userData;
		}
		
	}
	
	/**
	 * doInBackground runs on a worker thread and onPostExecute on the main thread. The listener
	 * receives a null response when the request info is null or execute throws a protocol or IO
	 * exception, together with the caller's userData.
	 */
	private class HttpRequestTask extends AsyncTask<HttpRequestInfo, Void, HttpResponse> {
	    
		
		private HttpRequestInfo mHttpRequestInfo;
		
		@Override
		protected void onPostExecute(HttpResponse result) {	
			
			if(mHttpRequestInfo!=null && mHttpRequestInfo.httpRequestFinishListener!=null){
				 mHttpRequestInfo.httpRequestFinishListener.Finish(result,mHttpRequestInfo.userData);
			}
		}
		
		/**
		 * https mode builds a client whose scheme registry holds only https on port 443 with the
		 * default SSL socket factory, behind a thread-safe connection manager. http mode uses
		 * DefaultHttpClient defaults.
		 */
		private HttpClient GetHttpClient(SdkHttpRequestMode _httpRequestMode)
		{
			switch(_httpRequestMode)
			{
			case http:
				return new DefaultHttpClient();
			case https:
				{
				HttpParams params = new BasicHttpParams();
				HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
				HttpProtocolParams.setContentCharset(params, HTTP.ISO_8859_1);
				HttpProtocolParams.setUseExpectContinue(params, true);
				 
				SchemeRegistry schReg = new SchemeRegistry();
				schReg.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
				 
				ClientConnectionManager conMgr = new ThreadSafeClientConnManager(params, schReg);
				return new DefaultHttpClient(conMgr, params);
				}
			}
			return new DefaultHttpClient();
		}
		
		
		@Override
		protected HttpResponse doInBackground(HttpRequestInfo... params) {

			// Kept in a field so that onPostExecute, which receives only the response, can reach
			// the listener and userData.
			mHttpRequestInfo = params[0];
			if (mHttpRequestInfo==null)
			{
				return null;
			}
			
			HttpClient httpclient = GetHttpClient(mHttpRequestInfo.httpRequestMode);
			 
			HttpResponse httpResp = null;
			try {
				httpResp = httpclient.execute(mHttpRequestInfo.httpRequest);
			} catch (ClientProtocolException e) {
				return null;
			} catch (IOException e) {
				return null;
			}
			
			return httpResp;
		}
	}
	
	
	protected enum SdkHttpRequestMode{
		 http,
		 https
	}
	
	protected interface IHttpRequestFinishListener
	{
		public void Finish(HttpResponse result,Object data);
	}
	
	
	/**
	 * Defaults to plain http with no userData.
	 */
	protected void ExecuteHttpRequest(HttpUriRequest _httpRequest,IHttpRequestFinishListener _httpRequestFinishListener)
	{
		ExecuteHttpRequest(_httpRequest,SdkHttpRequestMode.http,_httpRequestFinishListener,null);
	}
	
	protected void ExecuteHttpRequest(HttpUriRequest _httpRequest,SdkHttpRequestMode _httpRequestMode,IHttpRequestFinishListener _httpRequestFinishListener)
	{
		ExecuteHttpRequest(_httpRequest,_httpRequestMode,_httpRequestFinishListener,null);
	}
		
	protected void ExecuteHttpRequest(HttpUriRequest _httpRequest,SdkHttpRequestMode _httpRequestMode, IHttpRequestFinishListener _httpRequestFinishListener,Object _userData)
	{
		// Each call creates a new task, since an AsyncTask can be executed only once.
		new HttpRequestTask().execute(
			new HttpRequestInfo(
		    		_httpRequest,
		    		_httpRequestMode,
		    		_httpRequestFinishListener,
		    		_userData
		    		)
			);
	}
	
}
