/*
 * Application class whose onCreate does nothing beyond QuickSdkApplication's own startup.
 */
package com.xd.tianxiayingxiong;

import com.quicksdk.QuickSdkApplication;

public class GameApplication extends QuickSdkApplication {

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
