/*
 * Stand-in for the channel SDK's (QuickSDK's) logout result, which is not rebuilt here.
 */
package com.quicksdk.notifier;

public interface LogoutNotifier {
    void onSuccess();

    void onFailed(String code, String msg);
}
