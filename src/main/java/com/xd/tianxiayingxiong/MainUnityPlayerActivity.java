/*
 * Connects the game's SDK base activity to QuickSDK in both directions. onCreate checks runtime
 * permissions. If all are granted, it registers the QuickSDK notifiers and then calls init.
 * Otherwise it requests the permissions, and onRequestPermissionsResult does the same
 * notifier-then-init step or exits the process. The notifiers turn QuickSDK results into
 * base-class notifications for init, login, account switch, logout, payment and exit. Calls from
 * the game (login, role reports in onSdkMsg, orders in onSdkPay) become QuickSDK entities handed
 * to User or Payment, and activity lifecycle hooks are forwarded to the Sdk singleton.
 */
package com.xd.tianxiayingxiong;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;

import com.quicksdk.Payment;
import com.quicksdk.QuickSDK;
import com.quicksdk.Sdk;
import com.quicksdk.User;
import com.quicksdk.entity.GameRoleInfo;
import com.quicksdk.entity.OrderInfo;
import com.quicksdk.entity.UserInfo;
import com.quicksdk.notifier.ExitNotifier;
import com.quicksdk.notifier.InitNotifier;
import com.quicksdk.notifier.LoginNotifier;
import com.quicksdk.notifier.LogoutNotifier;
import com.quicksdk.notifier.PayNotifier;
import com.quicksdk.notifier.SwitchAccountNotifier;
import com.unity3d.player.UnityPlayer;
import com.xd.sg.SGSdkBaseActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class MainUnityPlayerActivity extends SGSdkBaseActivity
{
	private String path = "";
	static public MainUnityPlayerActivity instance = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{		
		super.onCreate(savedInstanceState);
		// The landscape flag is set on QuickSDK before init is attempted on any path.
		QuickSDK.getInstance().setIsLandScape(true);

		try{
			// Init goes ahead here only when all nine checks pass. A single missing permission
			// sends control to the request branch, and init then waits for
			// onRequestPermissionsResult.
			if  (ContextCompat.checkSelfPermission(this,
					Manifest.permission.READ_PHONE_STATE)
					== PackageManager.PERMISSION_GRANTED
					&&
					ContextCompat.checkSelfPermission(this,
							Manifest.permission.SYSTEM_ALERT_WINDOW)
							== PackageManager.PERMISSION_GRANTED
							&&
							ContextCompat.checkSelfPermission(this,
									Manifest.permission.ACCESS_COARSE_LOCATION)
									== PackageManager.PERMISSION_GRANTED
									&&
									ContextCompat.checkSelfPermission(this,
											Manifest.permission.ACCOUNT_MANAGER)
											== PackageManager.PERMISSION_GRANTED
											&&
											ContextCompat.checkSelfPermission(this,
													Manifest.permission.READ_EXTERNAL_STORAGE)
													== PackageManager.PERMISSION_GRANTED
													&&
													ContextCompat.checkSelfPermission(this,
															Manifest.permission.ACCESS_FINE_LOCATION)
															== PackageManager.PERMISSION_GRANTED
															&&
															ContextCompat.checkSelfPermission(this,
																	Manifest.permission.GET_ACCOUNTS)
																	== PackageManager.PERMISSION_GRANTED
																	&&
																	ContextCompat.checkSelfPermission(this,
																			Manifest.permission.MODIFY_AUDIO_SETTINGS)
																			== PackageManager.PERMISSION_GRANTED
																			&&
																			ContextCompat.checkSelfPermission(this,
																					Manifest.permission.WRITE_EXTERNAL_STORAGE)
																					== PackageManager.PERMISSION_GRANTED){
				// Notifiers are registered before init on both the direct and the post-grant path,
				// so the InitNotifier is in place when init is called.
				initQkNotifiers();
				Sdk.getInstance().init(this, "YOUR_PRODUCT_CODE", "YOUR_PRODUCT_KEY");
			}
			else{
				// Request code 1. The result handler never checks the code, so any permission
				// result goes through the same init-or-exit logic.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
						Manifest.permission.SYSTEM_ALERT_WINDOW, Manifest.permission.ACCOUNT_MANAGER,
						Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
						Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_FINE_LOCATION,
						Manifest.permission.GET_ACCOUNTS, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
			}
		} catch (Exception e){
			// Any exception thrown by the permission checks falls back to requesting the same
			// list.
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
					Manifest.permission.SYSTEM_ALERT_WINDOW, Manifest.permission.ACCOUNT_MANAGER,
					Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
					Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_FINE_LOCATION,
					Manifest.permission.GET_ACCOUNTS, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
		}


		// Runs on every path, so Sdk receives onCreate even while permissions are still pending
		// and init has not yet been called.
		Sdk.getInstance().onCreate(this);

	}

	@Override
	public void onRequestPermissionsResult(int requestCode,String[] permissions,int[] grantResults){
		// Only grantResults[0] decides, which is the first entry of the request array
		// (READ_PHONE_STATE). For example, {GRANTED, DENIED, ...} still initializes, while
		// {DENIED, GRANTED, ...}, an empty array or null ends the process with System.exit(0).
		if(grantResults != null){
			if(grantResults.length > 0){
				if(grantResults[0] == PackageManager.PERMISSION_GRANTED){
					initQkNotifiers();
					Sdk.getInstance().init(this, "YOUR_PRODUCT_CODE", "YOUR_PRODUCT_KEY");
				}
				else{
					System.exit(0);
					finish();
				}
			}
			else{
				Log.e("PermissionsResult","length = = 0");
				System.exit(0);
				finish();
			}
		}
		else{
			Log.e("PermissionsResult","length = = 0");
			System.exit(0);
			finish();
		}
	}

	/**
	 * Chains six notifier setters on the QuickSDK singleton. Each callback either forwards to a
	 * base-class notification, re-enters the SDK, or does nothing.
	 */
	private void initQkNotifiers(){
		QuickSDK.getInstance()
				.setInitNotifier(new InitNotifier(){
					@Override
					public void onSuccess() {
						// Init success reaches the base class through onSdkInit, which reports
						// NotifyInitSuccess(true).
						onSdkInit();
					}
					@Override
					public void onFailed(String code, String msg) {

						// A failed init is retried at once with the same code and key, with no
						// counter or delay.
						Sdk.getInstance().init(MainUnityPlayerActivity.this, "YOUR_PRODUCT_CODE", "YOUR_PRODUCT_KEY");
					}
				})
				.setLoginNotifier(new LoginNotifier(){
					@Override
					public void onSuccess(UserInfo userInfo) {
						// A null userInfo sends no login result to the base class.
						if(null != userInfo)
						{
							String UId = userInfo.getUID();
							String userName = userInfo.getUserName();
							SGUserInfo SgInfo = new SGUserInfo(UId, userName);
							NotifyLoginResult(TaskResultType.SUCCESS, SgInfo);
						}
					}

					@Override
					public void onCancel() {
						// Cancelling login opens it again through onSdkLogin, which rechecks
						// NeedUpdate first.
						onSdkLogin();
					}

					@Override
					public void onFailed(String code, String msg) {
						// A failed login is only logged; no NotifyLoginResult is sent.
						Log.d(TAG,"onFailed: "+code);
					}
				})
				.setLogoutNotifier(new LogoutNotifier(){
					@Override
					public void onSuccess() {
						// Logout success is passed on to the base class's SDKLogout.
						SDKLogout();
					}

					@Override
					public void onFailed(String code, String msg) {

					}
				})
				.setSwitchAccountNotifier(new SwitchAccountNotifier(){
					@Override
					public void onSuccess(UserInfo userInfo) {
						if(null != userInfo)
						{
							String UId = userInfo.getUID();
							String userName = userInfo.getUserName();
							SGUserInfo SgInfo = new SGUserInfo(UId, userName);
							// Uses the same UID and name mapping as login, but tagged SWITCH
							// instead of SUCCESS.
							NotifyLoginResult(TaskResultType.SWITCH, SgInfo);
						}
					}

					@Override
					public void onCancel() {

					}

					@Override
					public void onFailed(String code, String msg) {

					}
				})
				.setPayNotifier(new PayNotifier() {
					// All three payment outcomes pass an empty message, and the order ids and
					// extras from QuickSDK are not forwarded.
					@Override
					public void onSuccess(String orderId, String cpOrderId,
										  String extrasParams) {
						//购买成功
						NotifyPayResult(TaskResultType.SUCCESS, "");
					}

					@Override
					public void onCancel(String orderId) {
						//购买取消
						NotifyPayResult(TaskResultType.CANCEL, "");
					}

					@Override
					public void onFailed(String orderId, String code, String msg) {
						NotifyPayResult(TaskResultType.FAIL, "");
					}
				})
				.setExitNotifier(new ExitNotifier() {

					@Override
					public void onSuccess() {
						// An exit confirmed in QuickSDK's dialog is reported as a quit selected in
						// the quit menu.
						NotifySelectQuitInQuitMenu();
					}

					@Override
					public void onFailed(String code, String msg) {
					}

				});

		//end initQkNotifiers
	}

	/**
	 * The value is read through string concatenation, so non-string meta-data comes back as text,
	 * e.g. an integer 123 gives "123". A missing key gives "".
	 */
	public static String getManifestMeta(Context context, String key)
	{
		String result = "";
		try
		{
			// metaData is null when the manifest declares no meta-data, so the resulting
			// NullPointerException lands in the catch and yields an empty string.
			Object value = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.get(key);
			if (value != null) result += value;
		}
		catch(Exception e)
		{
			Log.i("getManifestMeta", e.getMessage());
			return "";
		}
		// A value whose text is empty, such as empty-string meta-data, is logged and also returned
		// as an empty string.
		if(result == null || result.length() == 0)
		{
			Log.i("getManifestMeta", "result null");
			return "";
		}
		return result;
	}

	/**
	 * Each lifecycle override calls super first, then forwards to the matching Sdk method.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Sdk.getInstance().onDestroy(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Sdk.getInstance().onResume(this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// onNewIntent is the one forwarded hook that passes the intent but not the activity.
		Sdk.getInstance().onNewIntent(intent);
	}

	@Override
	protected void onStop() {
		super.onStop();
		Sdk.getInstance().onStop(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Sdk.getInstance().onPause(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Sdk.getInstance().onActivityResult(this, requestCode, resultCode, data);
	}

	/**
	 * Read by the base class to choose its logout mode and quit-menu behaviour.
	 */
	@Override
	protected SdkConfig CreateSdkConfig() {
		SdkConfig sdkConfig = new SdkConfig();
		sdkConfig.sdkLogoutMethodMode = SdkLogoutMethodMode.INSTANT_RETURN;
		sdkConfig.useDefaultQuitMenu = true; // 使用渠道的通用退出界面的开关
		return sdkConfig;
	}

	@Override
	protected String onGetSdkChannel() {
		// Fixed channel tag handed to the base class.
		return "lyandxd4";
	}

	@Override
	protected void onStart() {
		super.onStart();
		Sdk.getInstance().onStart(this);
	}


	@Override
	protected void onRestart() {
		super.onRestart();
		Sdk.getInstance().onRestart(this);
	}


	/**
	 * Empty; back presses are handled in onKeyDown instead.
	 */
	@Override
	protected void onBackKeyPressed() {

	}
	@Override
	protected void onSdkInit() {
		NotifyInitSuccess(true);
	}


	@Override
	protected void onSdkLogin() {
		// When the base class reports that an update is needed, the update dialog is shown and
		// QuickSDK login is not started.
		if (!NeedUpdate()) {
			User.getInstance().login(MainUnityPlayerActivity.this);
		}else {
			showUpdataDialog();
		}
	}

	/**
	 * These empty overrides do nothing; logout and account switches reach the base class through
	 * the notifiers in initQkNotifiers.
	 */
	@Override
	protected void onSdkLoginEx(int loginType) {

	}

	@Override
	protected void onSdkLogout() {

	}

	@Override
	protected void onSdkSwitchUser() {

	}

	@Override
	protected void onUserOperationInDefaultQuitMenu(boolean quit) {

	}

	@Override
	protected void onSdkMsg(String msgName, JSONObject jsonParam) {

		// The three message names are checked with separate ifs. Each builds the same GameRoleInfo
		// from zoneId, zoneName, roleName, roleId, roleLevel, vipLevel and cTime, and fills the
		// other fields with the fixed text 无. Any other name does nothing, and a null msgName
		// throws.
		if(msgName.compareTo("Login")==0)
		{
			//进入游戏
			try{
				// A missing key makes getString throw before setGameRoleInfo runs, so nothing is
				// reported. For example, a payload without cTime only logs "jsonParam error".
				GameRoleInfo info = new GameRoleInfo();
				info.setServerID(jsonParam.getString("zoneId"));
				info.setServerName(jsonParam.getString("zoneName"));
				info.setGameRoleName(jsonParam.getString("roleName"));
				info.setGameRoleID(jsonParam.getString("roleId"));
				info.setGameUserLevel(jsonParam.getString("roleLevel"));
				info.setVipLevel(jsonParam.getString("vipLevel"));
				info.setGameBalance("无");
				info.setPartyName("无");
				info.setRoleCreateTime(jsonParam.getString("cTime"));
				info.setPartyId("无");
				info.setGameRoleGender("无");
				info.setGameRolePower("无");
				info.setPartyRoleId("无");
				info.setPartyRoleName("无");
				info.setProfessionId("无");
				info.setProfession("无");
				info.setFriendlist("无");
				//上报游戏角色信息
				User.getInstance().setGameRoleInfo(this,info, false);



			} catch (JSONException e) {
				Log.d("onSdkMsg","jsonParam error");
			}
		}
        // CreateRole is the one message reported with the last argument true; Login and UserInfo
        // pass false.
        if(msgName.compareTo("CreateRole")==0){
            try{
				GameRoleInfo info = new GameRoleInfo();
				info.setServerID(jsonParam.getString("zoneId"));
				info.setServerName(jsonParam.getString("zoneName"));
				info.setGameRoleName(jsonParam.getString("roleName"));
				info.setGameRoleID(jsonParam.getString("roleId"));
				info.setGameUserLevel(jsonParam.getString("roleLevel"));
				info.setVipLevel(jsonParam.getString("vipLevel"));
				info.setGameBalance("无");
				info.setPartyName("无");
				info.setRoleCreateTime(jsonParam.getString("cTime"));
				info.setPartyId("无");
				info.setGameRoleGender("无");
				info.setGameRolePower("无");
				info.setPartyRoleId("无");
				info.setPartyRoleName("无");
				info.setProfessionId("无");
				info.setProfession("无");
				info.setFriendlist("无");
				//上报游戏角色信息
				User.getInstance().setGameRoleInfo(this,info, true);

			} catch (JSONException e) {
				Log.d("onSdkMsg","jsonParam error");
			}
        }

		// UserInfo is reported exactly as Login is.
		if(msgName.compareTo("UserInfo")==0)
		{
			try{
				GameRoleInfo info = new GameRoleInfo();
				info.setServerID(jsonParam.getString("zoneId"));
				info.setServerName(jsonParam.getString("zoneName"));
				info.setGameRoleName(jsonParam.getString("roleName"));
				info.setGameRoleID(jsonParam.getString("roleId"));
				info.setGameUserLevel(jsonParam.getString("roleLevel"));
				info.setVipLevel(jsonParam.getString("vipLevel"));
				info.setGameBalance("无");
				info.setPartyName("无");
				info.setRoleCreateTime(jsonParam.getString("cTime"));
				info.setPartyId("无");
				info.setGameRoleGender("无");
				info.setGameRolePower("无");
				info.setPartyRoleId("无");
				info.setPartyRoleName("无");
				info.setProfessionId("无");
				info.setProfession("无");
				info.setFriendlist("无");
				//上报游戏角色信息
				User.getInstance().setGameRoleInfo(this,info, false);
			} catch (JSONException e) {
				Log.d("onSdkMsg","jsonParam error");
			}
		}

	}


	@Override
	protected void onSdkPay(String price, String billNo,
							String productDesc, String curRole, String curServer, String itemID,
							String ext) {

		try {
			// ext must be JSON with rolelevel, viplevel, productname and productcount. Bad JSON, a
			// missing key or a count that is no integer skips payment and answers PayFailCallBack.
			JSONObject jsonExt = new JSONObject(ext);

			GameRoleInfo info = new GameRoleInfo();
			// The current server string fills both server id and server name, and the role string
			// fills both role name and role id.
			info.setServerID(curServer);
			info.setServerName(curServer);
			info.setGameRoleName(curRole);
			info.setGameRoleID(curRole);
			info.setGameUserLevel(jsonExt.getString("rolelevel"));
			info.setVipLevel(jsonExt.getString("viplevel"));
			info.setGameBalance("无");
			info.setPartyName("无");
			info.setPartyId("无");
			info.setGameRoleGender("无");
			info.setGameRolePower("无");
			info.setPartyRoleId("无");
			info.setPartyRoleName("无");
			info.setProfessionId("无");
			info.setProfession("无");
			info.setFriendlist("无");

			OrderInfo oinfo = new OrderInfo();
			// billNo is sent as both the CP order id and the extras, and itemID goes into the
			// goods id. For example, billNo "A1" and itemID "gem60" give CpOrderID "A1",
			// ExtrasParams "A1" and GoodsID "gem60".
			oinfo.setCpOrderID(billNo);
			oinfo.setGoodsName(jsonExt.getString("productname"));
			oinfo.setCount(Integer.parseInt(jsonExt.getString("productcount")));
			// price must be a whole-number string. "6" gives amount 6, while "6.00" throws
			// NumberFormatException, so the order is reported as failed and pay is never called.
			oinfo.setAmount(Integer.parseInt(price));
			oinfo.setGoodsID(itemID);
			oinfo.setExtrasParams(billNo);

			// Payment outcomes reach the base class through the PayNotifier set in
			// initQkNotifiers.
			Payment.getInstance().pay(this, oinfo, info);
		} catch (JSONException | NumberFormatException e) {
			e.printStackTrace();
			// Parse errors produce the same FAIL result that PayNotifier.onFailed sends.
			NotifyPayResult(TaskResultType.FAIL, "");
		}
	}

	/**
	 * Forwards msg to the Unity object named Game, invoking its PayItemInfoBack method.
	 */
	public void OnPayItemInfoBack(String msg){
		UnityPlayer.UnitySendMessage("Game", "PayItemInfoBack", msg);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		//按退出键时
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			//isShowExitDialog返回false时，使用游戏自己的退出提示框
			if (QuickSDK.getInstance().isShowExitDialog()) {
				Sdk.getInstance().exit(MainUnityPlayerActivity.this);
			} else {
				new AlertDialog.Builder(MainUnityPlayerActivity.this)
						// 设置标题
						.setTitle("退出")
						// 显示内容
						.setMessage("是否退出游戏?")
						// 设置确定按钮
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								//执行退出代码，即退出QuickSDK和CP的游戏界面
								Sdk.getInstance().exit(MainUnityPlayerActivity.this);
							}
						})
						// 设置取消按钮
						.setNegativeButton("取消", null).show();
			}
			// Back presses always return here without reaching super.onKeyDown; every other key
			// falls through to it.
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
}
