/*
 * Stand-in for the channel SDK's (QuickSDK's) account service, which is not rebuilt here. Login is
 * a plain dialog with one account field: an account signs in (or switches, when another one is
 * signed in), an empty field fails, Cancel cancels. The SDK's account window is not rebuilt:
 * logout() stands for its sign-out. Role reports are logged.
 */
package com.quicksdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.EditText;

import com.quicksdk.entity.GameRoleInfo;
import com.quicksdk.entity.UserInfo;

public class User {
    private static final User INSTANCE = new User();

    private String account;

    public static User getInstance() {
        return INSTANCE;
    }

    public void login(Activity activity) {
        final EditText accountField = new EditText(activity);
        accountField.setHint("account");
        new AlertDialog.Builder(activity).setTitle("Login").setView(accountField).setCancelable(false)
                .setPositiveButton("Login", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        signIn(accountField.getText().toString().trim());
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        QuickSDK.getInstance().loginNotifier.onCancel();
                    }
                }).show();
    }

    private void signIn(String name) {
        QuickSDK sdk = QuickSDK.getInstance();
        if (name.isEmpty()) {
            sdk.loginNotifier.onFailed("-1", "no account");
            return;
        }
        UserInfo userInfo = new UserInfo(name, name);
        boolean switched = account != null && !account.equals(name);
        account = name;
        if (switched) {
            sdk.switchAccountNotifier.onSuccess(userInfo);
        } else {
            sdk.loginNotifier.onSuccess(userInfo);
        }
    }

    /** Signs the account out, as the SDK's account window does. */
    public void logout(Activity activity) {
        account = null;
        QuickSDK.getInstance().logoutNotifier.onSuccess();
    }

    public void setGameRoleInfo(Activity activity, GameRoleInfo roleInfo, boolean isCreateRole) {
        Log.i("QuickSDK", "setGameRoleInfo " + roleInfo + " newRole=" + isCreateRole);
    }
}
