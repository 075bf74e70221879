/*
 * Empty subclass: it adds nothing to UnityPlayerNativeActivity's behaviour.
 */
package com.lorderio.sg;

public class UnityPlayerActivity extends UnityPlayerNativeActivity
{
   
}
