/*
 * QuickSDK splash screen on a white background. When the splash ends, it starts
 * MainUnityPlayerActivity and finishes itself, leaving it off the back stack.
 */
package com.xd.tianxiayingxiong;

import android.content.Intent;
import android.graphics.Color;

import com.quicksdk.QuickSdkSplashActivity;

public class SplashActivity extends QuickSdkSplashActivity {

    @Override
    public void onSplashStop() {
        startActivity(new Intent(SplashActivity.this, MainUnityPlayerActivity.class));
        finish();
    }

    @Override
    public int getBackgroundColor() {
        return Color.WHITE;
    }

}
