/*
 * Stand-in for the channel SDK's (QuickSDK's) Application, which is not rebuilt here: a plain
 * Application.
 */
package com.quicksdk;

import android.app.Application;

public class QuickSdkApplication extends Application {
}
