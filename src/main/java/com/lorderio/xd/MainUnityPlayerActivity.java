/*
 * Connects the Unity game, through the hooks it overrides from SGSdkBaseActivity, to QuickSDK for
 * init, login, role reporting, payment and exit. onCreate either initializes the SDK at once, when
 * all nine checked permissions are already granted, or requests permissions and initializes in
 * onRequestPermissionsResult. On both paths initQkNotifiers runs before Sdk.init, so the listeners
 * are in place when init reports back. Those listeners turn SDK events into the base class's
 * NotifyInitSuccess, NotifyLoginResult, NotifyPayResult and NotifySelectQuitInQuitMenu calls. The
 * onSdk* overrides go the other way, turning game requests into QuickSDK login, role reports and
 * pay orders. Each lifecycle override calls super first and then passes the same event to Sdk.
 */
package com.lorderio.xd;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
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
import com.lorderio.sg.SGSdkBaseActivity;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class MainUnityPlayerActivity extends SGSdkBaseActivity
{
	public static MainUnityPlayerActivity instance = null;
	private String path = "";
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Set before any Sdk call in this method, so the orientation is already chosen when init
        // and Sdk.onCreate run.
        QuickSDK.getInstance().setIsLandScape(true);//设置横竖屏(true 横屏)

        try {
            // Init happens here only when every one of the nine checked permissions is already
            // granted. If any is missing, the request below is sent with code 1, and init waits
            // for onRequestPermissionsResult.
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(this,
                    Manifest.permission.SYSTEM_ALERT_WINDOW) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCOUNT_MANAGER) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(this,
                    Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(this,
                    Manifest.permission.MODIFY_AUDIO_SETTINGS) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                // Listeners come first, so the InitNotifier exists before init can report success
                // or failure.
                initQkNotifiers();
                // 初始化
                Sdk.getInstance().init(this, "YOUR_PRODUCT_CODE", "YOUR_PRODUCT_KEY");
            } else {
                //进行权限请求
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_PHONE_STATE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.SYSTEM_ALERT_WINDOW,
                                Manifest.permission.ACCOUNT_MANAGER,
                                Manifest.permission.ACCESS_COARSE_LOCATION,
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.GET_ACCOUNTS,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            }
        }catch (Exception ex){
            // An exception from any check falls back to the same request, so init still goes
            // through onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_PHONE_STATE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.SYSTEM_ALERT_WINDOW,
                            Manifest.permission.ACCOUNT_MANAGER,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.GET_ACCOUNTS,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }
        // Runs on every path, including while the permission request is still pending and Sdk.init
        // has not been called yet.
        Sdk.getInstance().onCreate(this);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode,@NonNull String[] permissions,@NonNull  int[] grantResults) {
        // Only grantResults[0] decides, and requestCode is not checked. The first requested
        // permission is READ_PHONE_STATE; if it is granted the SDK is initialized even when later
        // entries were denied.
        if(grantResults != null && grantResults.length > 0){
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                initQkNotifiers();
                // 初始化
                Sdk.getInstance().init(this, "YOUR_PRODUCT_CODE", "YOUR_PRODUCT_KEY");
            }
            else {
                // Denial of the first permission terminates the whole process, not just this
                // activity.
                System.exit(0);
                finish();
            }
        }
        else{
            // An empty result array, which Android gives when the request is interrupted, is
            // handled like a denial and also ends the process.
            Log.e("PermissionsResult","length = = 0");
            System.exit(0);
            finish();
        }
    }
    /**
     * Registers one QuickSDK listener per event type through chained setters. Each listener
     * forwards its outcome to the base class's Notify methods or to one of this class's hooks.
     * Must run before Sdk.init, which both callers respect.
     */
    private void initQkNotifiers(){
        QuickSDK.getInstance()
                .setInitNotifier(new InitNotifier() {
                    @Override
                    public void onSuccess() {
                        // Goes through onSdkInit, which reports NotifyInitSuccess(true) to the
                        // base class.
                        onSdkInit();
                    }
                    @Override
                    public void onFailed(String code, String msg) {
                        // Each failure starts another init with the same codes, with no count or
                        // delay between attempts.
                        Sdk.getInstance().init(MainUnityPlayerActivity.this, "YOUR_PRODUCT_CODE", "YOUR_PRODUCT_KEY");
                    }
                })
                .setLoginNotifier(new LoginNotifier() {
                    @Override
                    public void onSuccess(UserInfo userInfo) {
                        // A null userInfo is dropped, and the base class gets no login result for
                        // that event.
                        if(userInfo!=null){
                            String acc = userInfo.getUID();
                            String userName = userInfo.getUserName();
                            // The SDK UID becomes the account and the SDK user name is passed
                            // along with it.
                            SGSdkBaseActivity.SGUserInfo sgUserInfo = new SGUserInfo(acc, userName);
                            // Reported as SUCCESS here. The same data from a switch-account event
                            // is reported as SWITCH.
                            NotifyLoginResult(SGSdkBaseActivity.TaskResultType.SUCCESS, sgUserInfo);
                        }
                    }
                    @Override
                    public void onCancel() {
                        // Cancelling login reopens it through onSdkLogin, which checks NeedUpdate
                        // again before calling login.
                        onSdkLogin();
                    }
                    @Override
                    public void onFailed(String code, String msg) {
                        //登录失败
                    }
                })
                .setLogoutNotifier(new LogoutNotifier() {
                    @Override
                    public void onSuccess() {
                        // A successful SDK logout is handed to the base class's SDKLogout.
                        SDKLogout();
                    }
                    @Override
                    public void onFailed(String code, String msg) {
                        //注销失败
                    }
                })
                .setSwitchAccountNotifier(new SwitchAccountNotifier() {
                    @Override
                    public void onSuccess(UserInfo userInfo) {
                        if(userInfo!=null){
                            String acc = userInfo.getUID();
                            String userName = userInfo.getUserName();
                            SGSdkBaseActivity.SGUserInfo sgUserInfo = new SGUserInfo(acc, userName);
                            // Same mapping as login, but tagged SWITCH so the base class can tell
                            // an account change from a first login.
                            NotifyLoginResult(SGSdkBaseActivity.TaskResultType.SWITCH, sgUserInfo);
                        }
                    }
                    @Override
                    public void onCancel() {

                    }
                    @Override
                    public void onFailed(String code, String msg) {
                        //切换账号失败
                    }
                })
                .setPayNotifier(new PayNotifier() {
                    @Override
                    public void onSuccess(String code, String msg, String tranCode) {
                        // Every pay outcome is passed on with an empty string; the SDK's code, msg
                        // and tranCode are not forwarded.
                        NotifyPayResult(SGSdkBaseActivity.TaskResultType.SUCCESS, "");

                    }
                    @Override
                    public void onCancel(String msg) {
                        //支付取消
                        NotifyPayResult(SGSdkBaseActivity.TaskResultType.CANCEL, "");

                    }
                    @Override
                    public void onFailed(String code, String msg, String tranCode) {
                        //支付失败
                        NotifyPayResult(SGSdkBaseActivity.TaskResultType.FAIL, "");

                    }
                })
                .setExitNotifier(new ExitNotifier() {
                    @Override
                    public void onSuccess() {
                        //退出成功
                        NotifySelectQuitInQuitMenu();
                    }
                    @Override
                    public void onFailed(String code, String msg) {
                        //退出失败
                    }
                });
    }
    /**
     * Reads one application meta-data entry as text. A missing key, or any exception, such as a
     * missing meta-data bundle, gives "".
     */
    public static String getManifestMeta(Context context, String key) {
        String result;
        try {
            PackageManager pm = context.getPackageManager();
            Object temp = pm.getApplicationInfo(context.getPackageName(),PackageManager.GET_META_DATA).metaData.get(key);
            // Non-string meta-data is turned into text by string concatenation, so an integer
            // value 123 gives "123".
            result = temp == null ? null : ""+temp;
        } catch (Exception e) {
            Log.i("getManifestMeta", e.getMessage());
            return "";
        }
        // A value that is present but empty falls through to the "" return below, the same as a
        // missing key.
        if (result!=null&&result.length() != 0) {
            return result;
        }
        Log.i("getManifestMeta", "result null");
        return "";
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Same order in every lifecycle override below: the Activity/base behaviour runs first,
        // then Sdk gets the event for this activity.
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
        // Gives Sdk the same request and result codes, so results of screens the SDK opened can
        // reach it.
        Sdk.getInstance().onActivityResult(this, requestCode, resultCode, data);
    }
    @Override
    protected SGSdkBaseActivity.SdkConfig CreateSdkConfig() {
        // Supplies the base class's config: logout mode INSTANT_RETURN, with the default quit menu
        // turned on.
        SdkConfig cfg = new SdkConfig();
        cfg.sdkLogoutMethodMode = SGSdkBaseActivity.SdkLogoutMethodMode.INSTANT_RETURN;
        cfg.useDefaultQuitMenu = true;
        return cfg;
    }
    @Override
    protected String onGetSdkChannel() {
        // Fixed channel string handed to the base class.
        return "lyandxd2";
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
    @Override
    protected void onSdkInit() {
        NotifyInitSuccess(true);//完成初始化则必须要调用该方法
    }
    @Override
    protected void onSdkLogin() {
        // When NeedUpdate is true the login is not started in this call; only the update dialog is
        // shown.
        if (!NeedUpdate()){
            User.getInstance().login(this);
        }else {
            showUpdataDialog(); //如果需要更新请使用此方法检查更新显隐
        }
    }
    @Override
    protected void onSdkLoginEx(int channelIndex) {
    }
    @Override
    protected void onSdkLogout() {

    }
    @Override
    protected void onSdkSwitchUser() {

    }
    @Override
    protected void onSdkMsg(String msgId, JSONObject jsonParam) {
        // Handles three message IDs, "Login", "CreateRole" and "UserInfo"; any other ID does
        // nothing. Each branch needs jsonParam to hold zoneId, zoneName, roleName, roleId,
        // roleLevel, vipLevel and cTime as strings. A missing key throws at that getString, so
        // setGameRoleInfo is skipped and only a debug log is written. The fields not read from
        // jsonParam are all filled with "无". A null msgId would throw at compareTo.
        if (msgId.compareTo("Login") == 0) {
            try {
                GameRoleInfo gameRoleInfo = new GameRoleInfo();//用户信息上传接口
                gameRoleInfo.setServerID(jsonParam.getString("zoneId"));//游戏区服ID，如果没有则填记为"1"。
                gameRoleInfo.setServerName(jsonParam.getString("zoneName"));//游戏区服名称，必传;如没有则填"1"。
                gameRoleInfo.setGameRoleName(jsonParam.getString("roleName"));// 游戏角色名称，必传;如没有则填"无"。
                gameRoleInfo.setGameRoleID(jsonParam.getString("roleId"));//游戏角色ID，必传;如没有则填"1"。
                gameRoleInfo.setGameUserLevel(jsonParam.getString("roleLevel"));//游戏用户等级，必传;如没有则填"1"。
                gameRoleInfo.setVipLevel(jsonParam.getString("vipLevel"));//VIP等级。不能则填"1"。
                gameRoleInfo.setGameBalance("无");//用户游戏币余额。如没有则填"1"。
                gameRoleInfo.setPartyName("无");//所加入帮派，如没有该功能等类似字，段则填"无"。
                gameRoleInfo.setRoleCreateTime(jsonParam.getString("cTime"));//游戏角色创建时间戳，单位为秒，必传;如没有则填"1388080333"
                gameRoleInfo.setPartyId("无");//所加入的帮派ID，如没有则填"1"。
                gameRoleInfo.setGameRoleGender("无");//游戏角色性别，必传;如没有则填"男"。
                gameRoleInfo.setGameRolePower("无");//游戏角色战力，必传;必须为int类型，如没有则填"1"。
                gameRoleInfo.setPartyRoleId("无");//角色所在帮派中的ID，如没有则填'1'。
                gameRoleInfo.setPartyRoleName("无");//角色所在帮派中的名称，必传;如没有则填"无"。
                gameRoleInfo.setProfessionId("无");//角色所在职业的ID，必传;如没有则填"1"。
                gameRoleInfo.setProfession("无");//代表玩家所在职业，必传;如没有则填"无"。
                gameRoleInfo.setFriendlist("无");//代表用户的好友关系，必传;如没有则填"无".
                // Third argument false; only the CreateRole branch passes true.
                User.getInstance().setGameRoleInfo(this, gameRoleInfo, false);
            } catch (JSONException e) {
                Log.d("onSdkMsg", "jsonParam error");
            }
        }
        // The if blocks are separate, not else-if, but the three IDs are distinct, so at most one
        // branch runs per message.
        if (msgId.compareTo("CreateRole") == 0) {
            try {
                GameRoleInfo gameRoleInfo = new GameRoleInfo();//用户信息上传接口
                gameRoleInfo.setServerID(jsonParam.getString("zoneId"));//游戏区服ID，如果没有则填记为"1"。
                gameRoleInfo.setServerName(jsonParam.getString("zoneName"));//游戏区服名称，必传;如没有则填"1"。
                gameRoleInfo.setGameRoleName(jsonParam.getString("roleName"));// 游戏角色名称，必传;如没有则填"无"。
                gameRoleInfo.setGameRoleID(jsonParam.getString("roleId"));//游戏角色ID，必传;如没有则填"1"。
                gameRoleInfo.setGameUserLevel(jsonParam.getString("roleLevel"));//游戏用户等级，必传;如没有则填"1"。
                gameRoleInfo.setVipLevel(jsonParam.getString("vipLevel"));//VIP等级。不能则填"1"。
                gameRoleInfo.setGameBalance("无");//用户游戏币余额。如没有则填"1"。
                gameRoleInfo.setPartyName("无");//所加入帮派，如没有该功能等类似字，段则填"无"。
                gameRoleInfo.setRoleCreateTime(jsonParam.getString("cTime"));//游戏角色创建时间戳，单位为秒，必传;如没有则填"1388080333"
                gameRoleInfo.setPartyId("无");//所加入的帮派ID，如没有则填"1"。
                gameRoleInfo.setGameRoleGender("无");//游戏角色性别，必传;如没有则填"男"。
                gameRoleInfo.setGameRolePower("无");//游戏角色战力，必传;必须为int类型，如没有则填"1"。
                gameRoleInfo.setPartyRoleId("无");//角色所在帮派中的ID，如没有则填'1'。
                gameRoleInfo.setPartyRoleName("无");//角色所在帮派中的名称，必传;如没有则填"无"。
                gameRoleInfo.setProfessionId("无");//角色所在职业的ID，必传;如没有则填"1"。
                gameRoleInfo.setProfession("无");//代表玩家所在职业，必传;如没有则填"无"。
                gameRoleInfo.setFriendlist("无");//代表用户的好友关系，必传;如没有则填"无".
                // The only call in this method that passes true as the third argument, for the
                // CreateRole message.
                User.getInstance().setGameRoleInfo(this, gameRoleInfo, true);
            } catch (JSONException e) {
                Log.d("onSdkMsg", "jsonParam error");
            }

        }
        if (msgId.compareTo("UserInfo") == 0) {
            try {
                GameRoleInfo gameRoleInfo = new GameRoleInfo();//用户信息上传接口
                gameRoleInfo.setServerID(jsonParam.getString("zoneId"));//游戏区服ID，如果没有则填记为"1"。
                gameRoleInfo.setServerName(jsonParam.getString("zoneName"));//游戏区服名称，必传;如没有则填"1"。
                gameRoleInfo.setGameRoleName(jsonParam.getString("roleName"));// 游戏角色名称，必传;如没有则填"无"。
                gameRoleInfo.setGameRoleID(jsonParam.getString("roleId"));//游戏角色ID，必传;如没有则填"1"。
                gameRoleInfo.setGameUserLevel(jsonParam.getString("roleLevel"));//游戏用户等级，必传;如没有则填"1"。
                gameRoleInfo.setVipLevel(jsonParam.getString("vipLevel"));//VIP等级。不能则填"1"。
                gameRoleInfo.setGameBalance("无");//用户游戏币余额。如没有则填"1"。
                gameRoleInfo.setPartyName("无");//所加入帮派，如没有该功能等类似字，段则填"无"。
                gameRoleInfo.setRoleCreateTime(jsonParam.getString("cTime"));//游戏角色创建时间戳，单位为秒，必传;如没有则填"1388080333"
                gameRoleInfo.setPartyId("无");//所加入的帮派ID，如没有则填"1"。
                gameRoleInfo.setGameRoleGender("无");//游戏角色性别，必传;如没有则填"男"。
                gameRoleInfo.setGameRolePower("无");//游戏角色战力，必传;必须为int类型，如没有则填"1"。
                gameRoleInfo.setPartyRoleId("无");//角色所在帮派中的ID，如没有则填'1'。
                gameRoleInfo.setPartyRoleName("无");//角色所在帮派中的名称，必传;如没有则填"无"。
                gameRoleInfo.setProfessionId("无");//角色所在职业的ID，必传;如没有则填"1"。
                gameRoleInfo.setProfession("无");//代表玩家所在职业，必传;如没有则填"无"。
                gameRoleInfo.setFriendlist("无");//代表用户的好友关系，必传;如没有则填"无".
                // Same report as the Login branch, with false as the third argument.
                User.getInstance().setGameRoleInfo(this, gameRoleInfo, false);
            } catch (JSONException e) {
                Log.d("onSdkMsg", "jsonParam error");
            }

        }
    }

    /**
     * expend must be JSON holding rolelevel, viplevel, productname and productcount. zoneId fills
     * both the server ID and the server name, and roleId fills both the role name and the role ID.
     */
    @Override
    protected void onSdkPay(final String amount,
                            final String cporderid, // 订单号无特殊需求请保持全局唯一
                            final String billTitle,
                            final String roleId,
                            final String zoneId,
                            final String product,
                            String expend) {
        try {
            // If expend is not valid JSON or lacks a key, pay is never called and the game gets
            // PayFailCallBack.
            JSONObject expendJson = new JSONObject(expend);

            // Unlike the role reports in onSdkMsg, this GameRoleInfo has no role create time set;
            // level and VIP come from expend, not from separate parameters.
            GameRoleInfo gameRoleInfo = new GameRoleInfo();
            gameRoleInfo.setServerID(zoneId);//游戏区服ID，如果没有则填记为"1"。
            gameRoleInfo.setServerName(zoneId);//游戏区服名称，必传;如没有则填"1"。
            gameRoleInfo.setGameRoleName(roleId);// 游戏角色名称，必传;如没有则填"无"。
            gameRoleInfo.setGameRoleID(roleId);//游戏角色ID，必传;如没有则填"1"。
            gameRoleInfo.setGameUserLevel(expendJson.getString("rolelevel"));//游戏用户等级，必传;如没有则填"1"。
            gameRoleInfo.setVipLevel(expendJson.getString("viplevel"));//VIP等级。不能则填"1"。
            gameRoleInfo.setGameBalance("无");//用户游戏币余额。如没有则填"1"。
            gameRoleInfo.setPartyName("无");//所加入帮派，如没有该功能等类似字，段则填"无"。
            gameRoleInfo.setPartyId("无");//所加入的帮派ID，如没有则填"1"。
            gameRoleInfo.setGameRoleGender("无");//游戏角色性别，必传;如没有则填"男"。
            gameRoleInfo.setGameRolePower("无");//游戏角色战力，必传;必须为int类型，如没有则填"1"。
            gameRoleInfo.setPartyRoleId("无");//角色所在帮派中的ID，如没有则填'1'。
            gameRoleInfo.setPartyRoleName("无");//角色所在帮派中的名称，必传;如没有则填"无"。
            gameRoleInfo.setProfessionId("无");//角色所在职业的ID，必传;如没有则填"1"。
            gameRoleInfo.setProfession("无");//代表玩家所在职业，必传;如没有则填"无"。
            gameRoleInfo.setFriendlist("无");//代表用户的好友关系，必传;如没有则填"无".

            OrderInfo orderInfo = new OrderInfo();
            // cporderid is used twice: as the order ID here and as the extras parameter below.
            orderInfo.setCpOrderID(cporderid);//订单号，唯一（不为空）。
            orderInfo.setGoodsName(expendJson.getString("productname"));//产品名称。
            // productcount and amount must be whole-number strings: "6" parses, but "6.00" throws
            // NumberFormatException, which fails the payment the same way.
            orderInfo.setCount(Integer.parseInt(expendJson.getString("productcount")));//购买数量。
            // A negative or zero string such as "0" parses without error and is passed to
            // setAmount unchanged.
            orderInfo.setAmount(Integer.parseInt(amount));//订单总金额，单位：元。默认比例1:10(如充值1元宝，则金额为：0.1)
            orderInfo.setGoodsID(product);//购买商品的ID。
            orderInfo.setExtrasParams(cporderid);//用户自定义信息。请使用Json透传到服务器端
            // The outcome arrives later through the PayNotifier registered in initQkNotifiers, not
            // from this call.
            Payment.getInstance().pay(this, orderInfo, gameRoleInfo);
        } catch (JSONException | NumberFormatException e) {
            e.printStackTrace();
            // Reports FAIL with an empty string, the same shape as the failure reported by
            // PayNotifier.
            NotifyPayResult(SGSdkBaseActivity.TaskResultType.FAIL, "");
        }
    }
    /**
     * Passes paramString unchanged to the Unity GameObject "Game" by calling its PayItemInfoBack
     * method through UnitySendMessage.
     */
    public void OnPayItemInfoBack(String paramString) {
        UnityPlayer.UnitySendMessage("Game", "PayItemInfoBack", paramString);
    }

    @Override
    protected void onUserOperationInDefaultQuitMenu(boolean isChooseYes) {

    }
    @Override
    protected void onBackKeyPressed() {

    }

    //退出游戏时调用：
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // If the SDK reports that it shows its own exit dialog, exit is handed straight to it.
        // Otherwise a local confirm dialog calls exit only from its positive button, and "取消" just
        // closes the dialog. In both cases the quit itself is reported later through the
        // ExitNotifier.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (QuickSDK.getInstance().isShowExitDialog()) {
                Sdk.getInstance().exit(this);
            } else {
                //显示自定义退出界面
                new AlertDialog.Builder(this).setTitle("退出")
                        .setMessage("是否退出游戏?")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Sdk.getInstance().exit(MainUnityPlayerActivity.this);
                            }
                        })
                        .setNegativeButton("取消", null).show();
            }
            // super.onKeyDown is not called for the back key, so the base class's handling for it
            // does not run.
            return false;//防止重复退出出现异常，请加上此行代码。
        }
        // Every key other than back goes to the base class unchanged.
        return super.onKeyDown(keyCode, event);
    }
}
