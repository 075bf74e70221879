package com.xd.sg;

/**
 * Empty subclass; every behaviour is inherited from UnityPlayerNativeActivity.
 */
public class UnityPlayerActivity extends UnityPlayerNativeActivity
{
}
