/*
 * Application class whose startup is entirely QuickSdkApplication's own onCreate.
 */
package com.lorderio.xd;

import com.quicksdk.QuickSdkApplication;

public class GameApplication extends QuickSdkApplication {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
