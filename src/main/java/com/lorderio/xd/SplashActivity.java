/*
 * Splash screen on QuickSdkSplashActivity with a white background: when the splash ends it opens
 * MainUnityPlayerActivity and closes itself.
 */
package com.lorderio.xd;

import android.content.Intent;
import android.graphics.Color;

import com.quicksdk.QuickSdkSplashActivity;

public class SplashActivity extends QuickSdkSplashActivity {
    @Override
    public void onSplashStop() {
        //   "主要是跳转至你的游戏主界面操作。
        startActivity(new Intent(this, MainUnityPlayerActivity.class));
        // Closing the splash keeps back from returning to it.
        finish();
    }

    @Override
    public int getBackgroundColor() {
        //返回启动页面的Activity背景色, 此处使用默认的白色
        return Color.WHITE;
    }
}
