/*
 * Stand-in for the channel SDK's (QuickSDK's) exit result, which is not rebuilt here.
 */
package com.quicksdk.notifier;

public interface ExitNotifier {
    void onSuccess();

    void onFailed(String code, String msg);
}
