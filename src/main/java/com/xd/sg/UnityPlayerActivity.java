/*
 * Exposes the inherited native Unity player activity under this package, adding nothing of its
 * own.
 */
package com.xd.sg;

import com.lorderio.sg.UnityPlayerNativeActivity;

public class UnityPlayerActivity extends UnityPlayerNativeActivity
{
}
